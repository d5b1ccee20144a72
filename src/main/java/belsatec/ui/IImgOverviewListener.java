package belsatec.ui;

/** Owner of an image frame's overview of the patient's images. */
public interface IImgOverviewListener {
}
