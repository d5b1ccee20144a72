package belsatec.imodule;

/** A module of images (2D, 3D) that the host runs like any module. */
public interface IRxImagingModule extends IRxModule {
}
