package renvitec.smiledesign.interfaces;

/** A photo of a smile design shell. */
public interface IImage {

	/** The image's id on the server. */
	int getId();

	/** 0 face photo, 1 intraoral photo. */
	int getType();
}
