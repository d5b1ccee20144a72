package belsatec.ui;

/** Told when the user changes a parameter of the image being taken. */
public interface IImageParamListener {

	/** @param orientation the new rotation in degrees (0, 90, 180 or 270) */
	void orientationChanged(int orientation);
}
