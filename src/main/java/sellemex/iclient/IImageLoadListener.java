package sellemex.iclient;

import sellemex.types.ImgContext;

/** Hears when the 2D module has loaded the current patient's images. */
public interface IImageLoadListener {

	void imagesLoaded(ImgContext imgContext);
}
