/*
 * Keeps one TCP link to a dental unit through JsonConnection and turns its JSON messages into
 * LocalUnitEvent calls to a single Listener. connect opens the socket and starts the connection.
 * handleJson then reads the unit's greeting, which records name, serial and attached camera and
 * marks the link connected, and after that the event messages. closeConnection reports the loss at
 * most once, and sendRomexisEvent sends the messages the camera builder makes, one sender at a
 * time.
 */
package belsatec.localunit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taltalor.romexis.jsontcp.JsonConnection;
import com.taltalor.romexis.jsontcp.SocketBearer;
import com.taltalor.romexis.solanna.camera.StreamSource;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import ralradex.tools.RxLogWriter;

/**
 * The dental unit at this workstation, reached over TCP with JSON messages. The unit first sends
 * {"unit":name,"serial":serial,"camera":{"name","serial","streamUrls":[],"snapshotUrls":[]}}, then
 * events {"event":type,"text":text} (type: a LocalUnitEvent.Types name); any message may carry the
 * camera feed's "resolution". The program sends it
 * {"camera":{...}} messages made by the camera event builder.
 */
public class LocalUnit implements JsonConnection.Listener {

	public interface Listener {
		void unitEvent(LocalUnit unit, LocalUnitEvent event);
	}

	private final Listener m_Listener;
	/**
	 * Created with this object as its listener, so incoming JSON arrives in handleJson and the
	 * closing callback in closeConnection.
	 */
	private final JsonConnection m_Connection = new JsonConnection(this);
	private String m_UnitName = null;
	private String m_UnitSerial = null;
	private StreamSource m_Camera = null;
	/**
	 * Volatile, like m_Connected, because handleJson writes them on the connection's thread while
	 * other threads read them.
	 */
	private volatile String m_FeedResolution = null;
	private volatile boolean m_Connected = false;

	public LocalUnit(Listener listener) {
		m_Listener = listener;
	}

	/** Connects to the unit at host:port; events reach the listener on the connection's thread. */
	public void connect(String host, int port) throws IOException {
		// The Socket constructor connects at once, so an unreachable host throws IOException here,
		// before start.
		m_Connection.setBearer(new SocketBearer(new Socket(host, port)));
		m_Connection.start();
	}

	public String getUnitName() {
		return m_UnitName;
	}

	public String getUnitSerial() {
		return m_UnitSerial;
	}

	/** The camera feed's resolution as the unit last gave it (e.g. 4K), or null. */
	public String getFeedResolution() {
		return m_FeedResolution;
	}

	public boolean isConnected() {
		// True only from the handled greeting until a reported loss, and only while the connection
		// itself reports connected.
		return m_Connected && m_Connection.isConnected();
	}

	/** The network camera attached to the unit, or null. */
	public StreamSource findAttachedCamera() {
		return m_Camera;
	}

	public ILocalRomexisCameraEventBuilder createLocalRomexisCameraEventBuilder() {
		return new CameraEventBuilder();
	}

	public void sendRomexisEvent(JsonObject event) {
		try {
			// Locking on the connection keeps messages from several threads from being written at
			// once.
			synchronized (m_Connection) {
				m_Connection.send(event);
			}
		} catch (IOException e) {
			RxLogWriter.writeLogMsg("Cannot send to the dental unit: " + e);
		}
	}

	public void close() {
		try {
			m_Connection.close();
		} catch (IOException e) {
			RxLogWriter.writeLogMsg("Closing the dental unit connection: " + e);
		}
	}

	@Override
	public void handleJson(JsonObject data) {
		// Checked first and on its own, so a resolution is recorded from a greeting or an event
		// message alike.
		if (data.has("resolution"))
			m_FeedResolution = data.get("resolution").getAsString();
		// A message with unit is taken as the greeting even if it also has event, and a serial or
		// camera missing from it resets the old value to null; a message with neither key does
		// nothing beyond the resolution check.
		if (data.has("unit")) {
			m_UnitName = data.get("unit").getAsString();
			m_UnitSerial = data.has("serial") ? data.get("serial").getAsString() : null;
			m_Camera = data.has("camera") ? new AttachedCamera(data.getAsJsonObject("camera")) : null;
			// Set before the listener call, so isConnected is already true inside
			// CONNECTION_ESTABLISHED handlers.
			m_Connected = true;
			m_Listener.unitEvent(this, new LocalUnitEvent(LocalUnitEvent.Types.CONNECTION_ESTABLISHED, m_UnitName));
		} else if (data.has("event")) {
			// Enum.valueOf throws IllegalArgumentException for a name that is no
			// LocalUnitEvent.Types constant, so such a message reaches no listener.
			LocalUnitEvent.Types type = LocalUnitEvent.Types.valueOf(data.get("event").getAsString());
			String text = data.has("text") ? data.get("text").getAsString() : null;
			m_Listener.unitEvent(this, new LocalUnitEvent(type, text));
		}
	}

	@Override
	public void closeConnection() throws IOException {
		// The flag reports the loss once, and not at all when no greeting ever arrived.
		if (m_Connected) {
			m_Connected = false;
			m_Listener.unitEvent(this, new LocalUnitEvent(LocalUnitEvent.Types.CONNECTION_LOST, m_UnitName));
		}
	}

	/** The camera that the unit names in its first message. */
	private static class AttachedCamera implements StreamSource {
		private final String m_Name;
		private final String m_Serial;
		private final List<String> m_StreamUrls;
		private final List<String> m_SnapshotUrls;

		AttachedCamera(JsonObject camera) {
			// A missing name falls back to "Camera", a missing serial to null.
			m_Name = camera.has("name") ? camera.get("name").getAsString() : "Camera";
			m_Serial = camera.has("serial") ? camera.get("serial").getAsString() : null;
			m_StreamUrls = strings(camera.getAsJsonArray("streamUrls"));
			m_SnapshotUrls = strings(camera.getAsJsonArray("snapshotUrls"));
		}

		private static List<String> strings(JsonArray array) {
			List<String> result = new ArrayList<>();
			// getAsJsonArray gives null for an absent key, which yields an empty list here.
			if (array != null) {
				for (JsonElement e : array)
					result.add(e.getAsString());
			}
			return result;
		}

		public String getName() {
			return m_Name;
		}

		public List<String> getStreamUrls() {
			return m_StreamUrls;
		}

		public List<String> getSnapshotUrls() {
			return m_SnapshotUrls;
		}

		public String getSerialNumber() {
			return m_Serial;
		}

		@Override
		public String toString() {
			return m_Name + " " + m_Serial + " " + m_StreamUrls;
		}
	}

	private static class CameraEventBuilder implements ILocalRomexisCameraEventBuilder {
		/**
		 * Each setter writes one key of this object, and setting a key again replaces its value;
		 * only the keys that were set appear in the message.
		 */
		private final JsonObject m_Camera = new JsonObject();

		/**
		 * Writes every key of the state, so the message carries the whole camera state.
		 */
		public void setAllFromState(RomexisCameraState state) {
			setCameraStatus(state.cameraStatus);
			setCameraSerial(state.cameraSerial);
			setFeed(state.feed);
			setFreeze(state.freeze);
			setRecordingLeft(state.record);
			setDisplay(state.displayNumber);
		}

		public void setCameraStatus(int status) {
			m_Camera.addProperty("cameraStatus", status);
		}

		public void setCameraSerial(String serial) {
			m_Camera.addProperty("cameraSerial", serial);
		}

		public void setFeed(boolean feed) {
			m_Camera.addProperty("feed", feed);
		}

		public void setFreeze(boolean freeze) {
			m_Camera.addProperty("freeze", freeze);
		}

		public void setRecordingLeft(int seconds) {
			m_Camera.addProperty("record", seconds);
		}

		public void setDisplay(int display) {
			m_Camera.addProperty("display", display);
		}

		public void setAskPhotoCommand() {
			m_Camera.addProperty("command", "askPhoto");
		}

		/**
		 * Wraps the camera object under "camera": after setFeed(true) and setDisplay(1) the result
		 * is {"camera":{"feed":true,"display":1}}.
		 */
		public JsonObject build() {
			JsonObject event = new JsonObject();
			event.add("camera", m_Camera);
			return event;
		}
	}
}
