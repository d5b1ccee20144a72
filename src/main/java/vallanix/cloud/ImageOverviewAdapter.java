/*
 * A no-op image overview listener: every event method does nothing, every boolean method answers
 * false, the image context is null, and getApp returns the application given to the constructor.
 * Subclasses override only the calls they need.
 */
package vallanix.cloud;

import java.awt.Component;
import java.util.AbstractList;
import java.util.ArrayList;

import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;

/** A listener of an image overview that ignores everything; its users override what they hear. */
public class ImageOverviewAdapter implements IImgOverviewListener {

	private IRxApplication m_App;

	public ImageOverviewAdapter(IRxApplication app) {
		m_App = app;
	}

	@Override
	public void selectionChanged() {
	}

	@Override
	public void viewSelected(boolean studyView) {
	}

	@Override
	public void viewStudy(CStudy cstudy) {
	}

	/**
	 * Like the inactivate and move methods below, answers false unless a subclass overrides it.
	 */
	@Override
	public boolean deleteStudy(CStudy cstudy) {
		return false;
	}

	@Override
	public void imageRightClicked(Object cdimage, int x, int y) {
	}

	@Override
	public void imageDblClicked(Object cdimage) {
	}

	@Override
	public void prepareImageDblClicked(Object cdimage) {
	}

	@Override
	public void setOverviewImages(boolean resetImageFrame) {
	}

	@Override
	public void refreshImageList(boolean flushOldImageList) {
	}

	@Override
	public void showOverview(boolean show) {
	}

	@Override
	public boolean getSelectedAsFullSized() {
		return false;
	}

	@Override
	public boolean deleteImage(Component source, CDecodedImage cdimage) {
		return false;
	}

	@Override
	public boolean inactivateImage(Component source, CDecodedImage cdimage) {
		return false;
	}

	@Override
	public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimageStack) {
		return false;
	}

	@Override
	public boolean moveImage(Component source, CDecodedImage cdimage) {
		return false;
	}

	@Override
	public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack) {
		return false;
	}

	@Override
	public void exportImages(AbstractList<CDecodedImage> cdimages) {
	}

	@Override
	public ImgContext getImageContext() {
		// Null, so users of an adapter that is not overridden get no image context.
		return null;
	}

	@Override
	public IRxApplication getApp() {
		// The only value this adapter keeps, so subclasses can reach the application through it.
		return m_App;
	}
}
