package com.taltalor.romexis.solanna.stream;

import com.taltalor.romexis.jsontcp.IBearer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Handles a stream process client connected through a bearer.
 * The client can request image(s) etc. through a limited remote
 * command protocol of JSON messages.
 *
 */
public class StreamProcessClientConnection extends StreamProcessConnection {
	private static final Logger logger = Logger.getLogger(StreamProcessClientConnection.class);

	public static interface Listener  {
		/**
		 * Called when a command has been received from the network
		 * that is not a patient changed or start request.
		 * @param command See SOLANNA_* family of constants for a list of stream protocol commands
		 * @param payload Optional string parameter, or null
		 */
		void onStreamCommand(int command, String payload);
		void onStreamConnected();
		void onStreamDisconnected();

		/**
		 * Called when patient changed
		 * @param patientName
		 */
		void onPatientChanged(String patientName);

		/**
		 * Called on SOLANNA_START_REQUEST.
		 * @param cameraName Camera name, or "Default" if no camera name was specified.
		 */
		void onStartRequest(String cameraName);
	}

	/**
	 * When null, connect and disconnect events and all inbound commands are dropped.
	 */
	protected Listener m_listener = null;

	public StreamProcessClientConnection(Listener listener) {
		setListener(listener);
	}
	
	public StreamProcessClientConnection() {
		this(null);
	}

	public void setListener(Listener listener) {
		m_listener = listener;
	}
	
	/**
	 * A response carries only the command code, which is SOLANNA_RESPONSE_BASE plus the request
	 * code; start (1) answers as 701.
	 */
	public void sendStartResponse() throws IOException {
		sendResponse(SOLANNA_START_RESPONSE);
	}
	
	public void sendStopResponse() throws IOException{
		sendResponse(SOLANNA_STOP_RESPONSE);
	}
	
	public void sendFreezeOnResponse() throws IOException{
		sendResponse(SOLANNA_FREEZE_ON_RESPONSE);
	}

	public void sendFreezeOffResponse() throws IOException{
		sendResponse(SOLANNA_FREEZE_OFF_RESPONSE);
	}

	/**
	 * Answer to the client that photo has been taken
	 * @throws IOException
	 */
	public void sendPhotoResponse() throws IOException{
		sendResponse(SOLANNA_PHOTO_RESPONSE);
	}

	public void sendCloseResponse() throws IOException{
		sendResponse(SOLANNA_CLOSE_RESPONSE);
	}

	public void sendStartRecordingResponse() throws IOException{
		sendResponse(SOLANNA_START_RECORDING_RESPONSE);
	}

	public void sendStopRecordingResponse() throws IOException{
		sendResponse(SOLANNA_STOP_RECORDING_RESPONSE);
	}
	
	/**
	 * Tell that photo has been taken and stored into a file on this machine
	 * @param filename Absolute filename of photo taken
	 * @throws IOException
	 */
	public void sendSnapshotTaken(SnapshotTaker parent, String snapshotUrl, String filename) throws IOException {
		// Only the filename goes into the payload; parent and snapshotUrl are not sent. This is
		// sent directly rather than queued, and it becomes the active request type.
		sendRequest(createRequest(SOLANNA_PHOTO_TAKEN, Arrays.asList(filename)));
	}
	
	/**
	 * Tell that video clip has been taken and stored into a file on this machine
	 * @param filename Absolute filename of video clip taken
	 * @throws IOException
	 */
	public void sendVideoClipTaken(String filename, String patient) throws IOException {
		// Payload order is fixed: filename first, then patient.
		sendRequest(createRequest(SOLANNA_VIDEO_CLIP_TAKEN, Arrays.asList(filename, patient)));
	}
	
	/**
	 * Asks the client whether the photo was taken and stored into file successfully
	 * @throws IOException
	 */
	public void sendAskPhotoRequest() throws IOException {
		sendRequest(createRequest(SOLANNA_ASK_PHOTO_REQUEST));
	}

	public void sendPatientChangedResponse() throws IOException{
		sendResponse(SOLANNA_PATIENT_CHANGED_RESPONSE);
	}

	public void sendGenericCommandResponse() throws IOException{
		sendResponse(SOLANNA_GENERIC_COMMAND_RESPONSE);
	}

	public void sendModeResponse() throws IOException{
		sendResponse(SOLANNA_MODE_RESPONSE);
	}

	public void sendNextModeResponse() throws IOException{
		sendResponse(SOLANNA_NEXTMODE_RESPONSE);
	}
	
	/**
	 * Sends the current freeze status.
	 * @param freeze true if freeze is on, false when off.
	 * @throws IOException
	 */
	public void sendStatusFreeze(boolean freeze) throws IOException {
		// Sent as the string "true" or "false".
		sendRequest(createRequest(SOLANNA_STATUS_FREEZE_REQUEST, Arrays.asList(Boolean.toString(freeze))));
	}

	/**
	 * Sends the current recording status.
	 * @param secondsLeft the number of seconds of recording left
	 * @throws IOException
	 */
	public void sendStatusRecording(int secondsLeft) throws IOException {
		sendRequest(createRequest(SOLANNA_STATUS_RECORDING_REQUEST, Arrays.asList(Integer.toString(secondsLeft))));
	}


	/**
	 * Sends the currently chosen display output.
	 * @param currentDisplay index of the current display
	 * @throws IOException Upon network error
	 */
	public void sendStatusSwitchDisplay(int currentDisplay) throws IOException {
		sendRequest(createRequest(SOLANNA_STATUS_SWITCH_DISPLAY_REQUEST, Arrays.asList(Integer.toString(currentDisplay))));
	}

	/**
	 * Sends a video stream status
	 * @param streamStatus the video stream status
	 * @throws IOException Upon network error
	 */
	public void sendStatusVideoStream(int streamStatus) throws IOException {
		sendRequest(createRequest(SOLANNA_STATUS_VIDEO_STREAM_REQUEST, Arrays.asList(Integer.toString(streamStatus))));
	}
	
	

	@Override
	public void setConnectedBearer(IBearer bearer) {
		// The bearer is attached before the listener is told, so the listener can already send.
		super.setConnectedBearer(bearer);
		if (m_listener != null) {
			m_listener.onStreamConnected();
		}
	}

	@Override
	public void closeConnection() throws IOException {
		// Only notifies the listener; the bearer is not closed here. processQueue() closes the
		// JSON connection before calling this.
		if (m_listener != null) {
			m_listener.onStreamDisconnected();
		}
	}
	
	

	@Override
	protected void handleInboundCommand(int command, List<String> payload) {
		// Without a listener, inbound commands are discarded.
		if (m_listener == null) return;
		if (command== SOLANNA_PATIENT_CHANGED_REQUEST) {
			String patient = null;
			// An empty payload yields a null patient name.
			if (payload.size() > 0) {
				patient = payload.get(0);
			}
			m_listener.onPatientChanged(patient);
		} else if (command == SOLANNA_START_REQUEST) {
			String unitName = "Default";
			if (payload.size() > 0) {
				unitName = payload.get(0);
			}
			m_listener.onStartRequest(unitName);
		} else if ((command== SOLANNA_MODE_REQUEST || command == SOLANNA_GENERIC_COMMAND_REQUEST
				|| command == SOLANNA_NEXTMODE_REQUEST) && payload.size() > 0) {
			m_listener.onStreamCommand(command, payload.get(0));
		} else {
			m_listener.onStreamCommand(command, null);
		}
	}

}
