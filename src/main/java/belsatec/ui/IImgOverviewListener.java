package belsatec.ui;

import java.awt.Component;
import java.util.AbstractList;
import java.util.ArrayList;

import belsatec.imodule.IRxApplication;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;

/** Owner of an overview of the patient's images: it hears what the user does with them there. */
public interface IImgOverviewListener {

	void selectionChanged();

	/** @param studyView the overview shows studies rather than images */
	void viewSelected(boolean studyView);

	void viewStudy(CStudy cstudy);

	boolean deleteStudy(CStudy cstudy);

	void imageRightClicked(Object cdimage, int x, int y);

	void imageDblClicked(Object cdimage);

	void prepareImageDblClicked(Object cdimage);

	void setOverviewImages(boolean resetImageFrame);

	void refreshImageList(boolean flushOldImageList);

	void showOverview(boolean show);

	/** Whether the chosen images are to be opened at full size. */
	boolean getSelectedAsFullSized();

	boolean deleteImage(Component source, CDecodedImage cdimage);

	boolean inactivateImage(Component source, CDecodedImage cdimage);

	boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimageStack);

	boolean moveImage(Component source, CDecodedImage cdimage);

	boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack);

	void exportImages(AbstractList<CDecodedImage> cdimages);

	ImgContext getImageContext();

	IRxApplication getApp();
}
