/*
 * One end of a JSON command link. It wraps a JsonConnection that it creates with itself as
 * listener. Outgoing commands become {"command":n,"payload":{"stringList":[...]}} objects, and
 * inbound ones are unpacked into a number plus a string list for the subclass's
 * handleInboundCommand. Requests wait in a FIFO queue and go out only while connected and while no
 * request is marked active; responses skip the queue. Callers set a bearer and then call start(),
 * which begins I/O and sends the first waiting request.
 */
package com.taltalor.romexis.solanna.stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taltalor.romexis.jsontcp.IBearer;
import com.taltalor.romexis.jsontcp.JsonConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A bidirectional JSON client to SOLANNA.
 */
public abstract class StreamProcessConnection implements JsonConnection.Listener {

	public final static String SOLANNA_RMI_SERVER = "ROMEXIS_SOLANNA";

	/* message definitions */
	public final static int SOLANNA_NO_REQUEST = -1;
	public final static int SOLANNA_START_REQUEST = 1;
	public final static int SOLANNA_STOP_REQUEST = 2;
	public final static int SOLANNA_PHOTO_REQUEST = 3;
	public final static int SOLANNA_FREEZE_ON_REQUEST = 4;
	public final static int SOLANNA_FREEZE_OFF_REQUEST = 5;
	public final static int SOLANNA_CLOSE_REQUEST = 6;
	public final static int SOLANNA_PHOTO_TAKEN = 7;
	public final static int SOLANNA_START_RECORDING_REQUEST = 8;
	public final static int SOLANNA_STOP_RECORDING_REQUEST = 9;
	public final static int SOLANNA_VIDEO_CLIP_TAKEN = 10;

	public final static int SOLANNA_PATIENT_CHANGED_REQUEST = 12;
	public final static int SOLANNA_GENERIC_COMMAND_REQUEST = 13;
	public final static int SOLANNA_MODE_REQUEST = 14;
	public final static int SOLANNA_ASK_PHOTO_REQUEST = 15;
	public final static int SOLANNA_NEXTMODE_REQUEST = 16;

	public final static int SOLANNA_STATUS_FREEZE_REQUEST = 51;
	public final static int SOLANNA_STATUS_RECORDING_REQUEST = 52;
	public final static int SOLANNA_STATUS_SWITCH_DISPLAY_REQUEST = 53;
	public final static int SOLANNA_STATUS_VIDEO_STREAM_REQUEST = 54;
	

	/**
	 * Each response is this base plus its request code: SOLANNA_START_REQUEST 1 gives 701, and
	 * SOLANNA_STATUS_FREEZE_REQUEST 51 gives 751.
	 */
	public final static int SOLANNA_RESPONSE_BASE = 700;
	public final static int SOLANNA_START_RESPONSE = SOLANNA_RESPONSE_BASE + SOLANNA_START_REQUEST;
	public final static int SOLANNA_STOP_RESPONSE = SOLANNA_RESPONSE_BASE + SOLANNA_STOP_REQUEST;
	public final static int SOLANNA_PHOTO_RESPONSE = SOLANNA_RESPONSE_BASE + SOLANNA_PHOTO_REQUEST;
	public final static int SOLANNA_FREEZE_ON_RESPONSE = SOLANNA_RESPONSE_BASE + SOLANNA_FREEZE_ON_REQUEST;
	public final static int SOLANNA_FREEZE_OFF_RESPONSE = SOLANNA_RESPONSE_BASE + SOLANNA_FREEZE_OFF_REQUEST;
	public final static int SOLANNA_CLOSE_RESPONSE = SOLANNA_RESPONSE_BASE + SOLANNA_CLOSE_REQUEST;
	public final static int SOLANNA_PHOTO_TAKEN_RESPONSE = SOLANNA_RESPONSE_BASE + SOLANNA_PHOTO_TAKEN;
	public final static int SOLANNA_START_RECORDING_RESPONSE = SOLANNA_RESPONSE_BASE + SOLANNA_START_RECORDING_REQUEST;
	public final static int SOLANNA_STOP_RECORDING_RESPONSE = SOLANNA_RESPONSE_BASE + SOLANNA_STOP_RECORDING_REQUEST;
	public final static int SOLANNA_VIDEO_CLIP_TAKEN_RESPONSE = SOLANNA_RESPONSE_BASE + SOLANNA_VIDEO_CLIP_TAKEN;

	public final static int SOLANNA_PATIENT_CHANGED_RESPONSE = SOLANNA_RESPONSE_BASE + SOLANNA_PATIENT_CHANGED_REQUEST;
	public final static int SOLANNA_GENERIC_COMMAND_RESPONSE = SOLANNA_RESPONSE_BASE + SOLANNA_GENERIC_COMMAND_REQUEST;
	public final static int SOLANNA_MODE_RESPONSE = SOLANNA_RESPONSE_BASE + SOLANNA_MODE_REQUEST;
	public final static int SOLANNA_ASK_PHOTO_RESPONSE = SOLANNA_RESPONSE_BASE + SOLANNA_ASK_PHOTO_REQUEST;
	public final static int SOLANNA_NEXTMODE_RESPONSE = SOLANNA_RESPONSE_BASE + SOLANNA_NEXTMODE_REQUEST;
		
	public final static int SOLANNA_STATUS_FREEZE_RESPONSE = SOLANNA_RESPONSE_BASE + SOLANNA_STATUS_FREEZE_REQUEST;
	public final static int SOLANNA_STATUS_RECORDING_RESPONSE = SOLANNA_RESPONSE_BASE + SOLANNA_STATUS_RECORDING_REQUEST;
	public final static int SOLANNA_STATUS_SWITCH_DISPLAY_RESPONSE = SOLANNA_RESPONSE_BASE + SOLANNA_STATUS_SWITCH_DISPLAY_REQUEST;
	
	
	
	/**
	 * A message holds an integer under "command" and, optionally, an object under "payload" whose
	 * "stringList" array carries the string arguments.
	 */
	public final static String KEY_COMMAND = "command";
	public final static String KEY_PAYLOAD = "payload";
	public final static String KEY_STRINGLIST = "stringList";


	
	private static final Logger logger = Logger.getLogger(StreamProcessConnection.class);
	
	
	/**
	 * m_jsonConnection is the jsonconnection handling the inbound
	 * requests from the client
	 */
	final protected JsonConnection m_jsonConnection;
	
	protected List<JsonObject> m_requestQueue = new ArrayList<JsonObject>();
	/**
	 * Command last passed to sendRequest, or SOLANNA_NO_REQUEST. While it holds any other value,
	 * processQueue sends nothing, so it must be set back before the next queued request can leave.
	 */
	protected int m_activeRequestType = SOLANNA_NO_REQUEST;
	
	public StreamProcessConnection() {
		m_jsonConnection = new JsonConnection(this);
	}
	
	/**
	 * Sets the IBearer connection to this objects' JsonConnection object.
	 * @param bearer
	 */
	public void setConnectedBearer(IBearer bearer) {
		m_jsonConnection.setBearer(bearer);
	}

	/**
	 * Start processes data of this object. Since setConnectedBearer() and queueing
	 * does not start connection io / processing, it must be started via start().
	 * @throws IOException
	 */
	public void start() throws IOException {
		logger.trace("Sending start to jsonconn");
		m_jsonConnection.start();
		// Requests enqueued before the bearer was connected were held back by the isConnected
		// check in processQueue; this sends the first of them.
		processQueue();
	}
	
	public void stop() {
		m_jsonConnection.stop();
	}
	
	/**
	 * Closes any bearer connection associated with this flow.
	 * You can check if still connected with isConnected().
	 */
	public void close() {
		// Stops and then closes. An IOException from close is printed, not thrown.
		if (m_jsonConnection != null) {
			stop();
			try {
				m_jsonConnection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isConnected() {
		return m_jsonConnection != null && m_jsonConnection.isConnected();
	}
	
	protected JsonObject createRequest(int command, List<String> payload) {
		JsonObject req = new JsonObject();
		req.addProperty(KEY_COMMAND, command);
		
		// An empty list omits the payload key, and handleJson then yields an empty list, not null.
		if (!payload.isEmpty()) {
			JsonArray stringList = new JsonArray();
			payload.forEach(stringItem -> stringList.add(stringItem));
			
			JsonObject payloadObject = new JsonObject();
			payloadObject.add(KEY_STRINGLIST, stringList);

			req.add(KEY_PAYLOAD, payloadObject);
		}
		return req;
	}

	/**
	 * Creates a request object with empty payload
	 * @param command
	 */
	protected JsonObject createRequest(int command) {
		return createRequest(command, Collections.emptyList());
	}
	
	/**
	 * Appends and then tries to send. The request waits in the queue if the link is down or
	 * another request is active.
	 */
	public void enqueue(JsonObject req) {
		m_requestQueue.add(req);
		processQueue();
	}
	
	public void enqueue(int command) throws IOException {
		enqueue(createRequest(command));
	}

	public void enqueue(int command, List<String> payload) throws IOException {
		m_requestQueue.add(createRequest(command, payload));
		processQueue();
	}
	
	protected void processQueue() {
		if (m_requestQueue == null) {
			return;
		}
		
		if (!isConnected()) {
			return;
		}

		logger.trace("Process queue of "+m_requestQueue.size());
		try {
			// Sends at most one request per call. With three queued and none active, the first
			// goes out and the other two wait for later calls.
			if (!m_requestQueue.isEmpty() && m_activeRequestType == SOLANNA_NO_REQUEST) {
				JsonObject req = m_requestQueue.remove(0);
				sendRequest(req);
			}
		} catch (IOException e) {
			// A failed send closes the JsonConnection and calls the subclass's closeConnection.
			// Errors while closing are discarded, and the removed request is not put back.
			logger.debug("Error sending: "+ e.toString());
			try {
				if (m_jsonConnection != null) {
					m_jsonConnection.close();
				}
				closeConnection();
			} catch (IOException e1) {}
		}
	}

	/**
	 * Goes straight to the connection, without touching the queue or m_activeRequestType.
	 */
	public void sendResponse(int command) throws IOException {
		logger.trace("Send response "+command);
		JsonObject data = new JsonObject();
		data.addProperty(KEY_COMMAND, command);
		m_jsonConnection.send(data);
	}

	protected void sendRequest(JsonObject req) throws IOException {
		// The command is recorded before sending, so the queue is blocked from here on, even when
		// a subclass calls this directly instead of enqueue.
		m_activeRequestType = req.get(KEY_COMMAND).getAsInt();
		sendMessage(req);
	}

	/**
	 * Send JSON message. 
	 * @param message
	 * @throws IOException
	 */
	public void sendMessage(JsonObject message) throws IOException {
		m_jsonConnection.send(message);
		
	}
	
	/**
	 * Handles inbound request from the connection
	 */
	@Override
	public void handleJson(JsonObject data) {
		logger.trace("Handle json "+data.toString());
		// {"command":12,"payload":{"stringList":["A"]}} reaches handleInboundCommand as (12,
		// ["A"]), and {"command":6} reaches it as (6, []).
		int command = data.get(KEY_COMMAND).getAsInt();
		
		ArrayList<String> stringArrayList = new ArrayList<>();
		
		if (data.has(KEY_PAYLOAD)) {
			JsonObject payload = data.get(KEY_PAYLOAD).getAsJsonObject();
			JsonArray stringList = payload.get(KEY_STRINGLIST).getAsJsonArray();
			stringList.forEach((jsonElement) -> {
				String s = jsonElement.getAsString();
				stringArrayList.add(s);
			});
		}
		
		handleInboundCommand(command, stringArrayList);
	}

	/**
	 * Do something with the command just received
	 * from connection.
	 * This must return fast so other bearer message(s) can be processed.
	 * @param command
	 * @param payload
	 */
	protected abstract void handleInboundCommand(int command, List<String> payload);

	/**
	 * processQueue calls this after a failed send, once the JsonConnection has been closed.
	 */
	@Override
	public abstract void closeConnection() throws IOException;

}
