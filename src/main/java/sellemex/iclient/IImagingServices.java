package sellemex.iclient;

import java.awt.Component;

import java.util.LinkedList;

import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageInfo;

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

	/** Loads the patient's images anew now, on the calling thread, and shows the shown ones again. */
	void refreshImageListInCurrentThread(boolean flushOldImageList, boolean reselect);

	/** Shows these images (adding them to the patient's images); null or empty shows none. */
	void setSelectedWithCDImages(LinkedList<CDecodedImage> cdimages);

	/** Shows the loaded images of these IDs. */
	void setSelectedWithImages(LinkedList<ImageInfo> imageInfos);

	void registerImageLoadListener(IImageLoadListener listener);

	/** Tells the load listeners of the loaded images. */
	void notifyImageLoadListeners();

	/** Whether the x-ray device layer (DIDAPI) answers. */
	boolean isDidapiAvailable();

	/** Captures with a Viso unit through the 2D module's capture. */
	void onCaptureViso();

	/** The DICOM storage peer the user names (null when cancelled); parent owns the question. */
	CDicomAe getStorageAE(Component parent);
}
