package belsatec.localunit;

import com.google.gson.JsonObject;

/**
 * Builds the camera message that the program sends to the dental unit; only what is set is sent.
 */
public interface ILocalRomexisCameraEventBuilder {
	void setAllFromState(RomexisCameraState state);

	void setCameraStatus(int status);

	void setCameraSerial(String serial);

	void setFeed(boolean feed);

	void setFreeze(boolean freeze);

	void setRecordingLeft(int seconds);

	void setDisplay(int display);

	/** Asks the unit to take the photo (the unit answers with a save request). */
	void setAskPhotoCommand();

	JsonObject build();
}
