package belsatec.ui;

import java.util.List;

/**
 * Hears the network camera's stream: photos and clips taken, and its freeze, recording, display
 * and stream status.
 */
public interface CameraStatusListener {

	/** The files of the photos just taken. */
	default void snapshotTaken(List<String> filenames) {
	}

	default void videoClipTaken(String filename, String patient) {
	}

	/** Seconds of recording left, 0 when not recording. */
	default void recordingStateChanged(int recordingLeft) {
	}

	default void freezeStateChanged(boolean freeze) {
	}

	default void displayChanged(int display) {
	}

	/** 1 while the stream plays, 0 when it does not. */
	default void receivedStreamStatusChanged(int streamStatus) {
	}
}
