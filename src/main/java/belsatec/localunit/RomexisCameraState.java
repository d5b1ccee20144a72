package belsatec.localunit;

/**
 * What the program tells the dental unit about its camera.
 */
public class RomexisCameraState {
	/** 1 when a camera is attached, 0 when none is. */
	public int cameraStatus = 0;
	public String cameraSerial = null;
	public boolean feed = false;
	public boolean freeze = false;
	/** Seconds of recording left, 0 when not recording. */
	public int record = 0;
	public int displayNumber = 1;

	/** True when the camera with this serial is already known as attached. */
	public boolean hasCamera(String serial) {
		return cameraStatus != 0 && (cameraSerial == null ? serial == null : cameraSerial.equals(serial));
	}
}
