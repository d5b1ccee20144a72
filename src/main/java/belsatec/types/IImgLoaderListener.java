package belsatec.types;

/** Hears how far the image loader has come. */
public interface IImgLoaderListener {

	void setNumImages(int numImages);

	void setNumImagesLoaded(int numImagesLoaded);
}
