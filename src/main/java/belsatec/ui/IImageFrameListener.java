package belsatec.ui;

import java.util.LinkedList;

import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;

/** Hears when an image frame shows other images or another study. */
public interface IImageFrameListener {

	void imageListChanged(LinkedList<CDecodedImage> images);

	void studyChanged(CStudy study);
}
