package sellemex.iclient;

import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

/** The 2D module's services to the other modules: the current patient's images. */
public interface IImagingServices {

	/** Adds an image (already stored on the server) to the patient's images. */
	void addImage(CDecodedImage cdimage);

	/**
	 * Loads the patient's images from the server anew.
	 *
	 * @param flushOldImageList forget the loaded images first, so that changed ones are read anew
	 */
	void refreshImageList(boolean flushOldImageList);

	/** The current patient's loaded images and studies. */
	ImgContext getImageContext();
}
