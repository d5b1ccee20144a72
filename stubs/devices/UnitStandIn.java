// Stand-in for the dental unit (a device): sends its camera controls' events to the program and prints the camera state the program sends back.
package devices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.taltalor.romexis.jsontcp.JsonConnection;
import com.taltalor.romexis.jsontcp.SocketBearer;
import com.taltalor.romexis.jsontcp.TcpServer;

/**
 * Listens on a loopback port for the program (see belsatec.localunit.LocalUnit); on connection it
 * names itself and its camera, then sends the events asked for. When the program asks for a
 * photo, it answers with a save request, as the unit's photo key would.
 */
public class UnitStandIn implements TcpServer.Listener, JsonConnection.Listener {
	private final TcpServer m_server;
	private final JsonObject m_hello = new JsonObject();
	private JsonConnection m_connection = null;
	/** The camera messages received from the program. */
	public final BlockingQueue<JsonObject> m_received = new LinkedBlockingQueue<>();

	/** The camera's URLs may be null (no camera attached). */
	public UnitStandIn(int port, String streamUrl, String snapshotUrl) throws IOException {
		m_hello.addProperty("unit", "Unit 1");
		m_hello.addProperty("serial", "U-0001");
		if (streamUrl != null) {
			JsonObject camera = new JsonObject();
			camera.addProperty("name", "Camera 1");
			camera.addProperty("serial", "C-0001");
			JsonArray stream = new JsonArray();
			stream.add(streamUrl);
			camera.add("streamUrls", stream);
			JsonArray snapshot = new JsonArray();
			snapshot.add(snapshotUrl);
			camera.add("snapshotUrls", snapshot);
			m_hello.add("camera", camera);
		}
		m_server = new TcpServer(InetAddress.getLoopbackAddress(), port);
		m_server.start(this);
	}

	/** Tells the program the camera feed's resolution (e.g. 4K). */
	public synchronized void sendResolution(String resolution) throws IOException {
		JsonObject message = new JsonObject();
		message.addProperty("resolution", resolution);
		m_connection.send(message);
	}

	/** Sends an event, type a LocalUnitEvent.Types name, text may be null. */
	public synchronized void send(String type, String text) throws IOException {
		JsonObject event = new JsonObject();
		event.addProperty("event", type);
		if (text != null)
			event.addProperty("text", text);
		m_connection.send(event);
	}

	@Override
	public synchronized void onConnection(Socket socket) {
		try {
			m_connection = new JsonConnection(this);
			m_connection.setBearer(new SocketBearer(socket));
			m_connection.start();
			m_connection.send(m_hello);
			System.out.println("Program connected");
		} catch (IOException e) {
			System.out.println("Connection failed: " + e);
		}
	}

	@Override
	public void onError(Exception e) {
		System.out.println("Server error: " + e);
	}

	@Override
	public void handleJson(JsonObject data) {
		System.out.println("Camera state from program: " + data);
		m_received.add(data);
		JsonObject camera = data.getAsJsonObject("camera");
		if (camera != null && camera.has("command") && "askPhoto".equals(camera.get("command").getAsString())) {
			try {
				send("SOLANNA_IMAGE_SAVE_REQUESTED", null);
			} catch (IOException e) {
				System.out.println("Send failed: " + e);
			}
		}
	}

	@Override
	public void closeConnection() {
		System.out.println("Program disconnected");
	}

	/**
	 * Arguments: port [stream URL snapshot URL]. Then one event a line: activate, deactivate,
	 * freeze on, freeze off, save, record on, record off, mode VALUE, command VALUE, resolution VALUE.
	 */
	public static void main(String[] args) throws IOException {
		UnitStandIn unit = new UnitStandIn(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			String word = line.contains(" ") ? line.substring(0, line.indexOf(' ')) : line;
			String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : null;
			String type;
			switch (line.equals("freeze on") || line.equals("freeze off") || line.equals("record on") || line.equals("record off") ? line : word) {
				case "activate": type = "SOLANNA_CAMERA_ACTIVATED"; break;
				case "deactivate": type = "SOLANNA_CAMERA_DEACTIVATED"; break;
				case "freeze on": type = "SOLANNA_IMAGE_FREEZE_ON_REQUESTED"; rest = null; break;
				case "freeze off": type = "SOLANNA_IMAGE_FREEZE_OFF_REQUESTED"; rest = null; break;
				case "save": type = "SOLANNA_IMAGE_SAVE_REQUESTED"; break;
				case "record on": type = "SOLANNA_START_RECORDING_REQUESTED"; rest = null; break;
				case "record off": type = "SOLANNA_STOP_RECORDING_REQUESTED"; rest = null; break;
				case "mode": type = "SOLANNA_MODE_REQUESTED"; break;
				case "command": type = "SOLANNA_GENERIC_COMMAND_REQUESTED"; break;
				case "resolution": type = null; break;
				default: System.out.println("Unknown: " + line); continue;
			}
			if (unit.m_connection == null) {
				System.out.println("Program not connected");
				continue;
			}
			if (type == null)
				unit.sendResolution(rest);
			else
				unit.send(type, rest);
		}
	}
}
