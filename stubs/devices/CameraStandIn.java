// Stand-in for the network intraoral camera (a device): serves a snapshot image and an MJPEG video stream over HTTP on loopback.
package devices;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * GET /snapshot.jpg gives the current picture, GET /stream.mjpg the pictures at 10 per second as
 * multipart/x-mixed-replace. Each picture shows a moving bar, a counter and the time.
 */
public class CameraStandIn {
	public static final String SNAPSHOT_PATH = "/snapshot.jpg";
	public static final String STREAM_PATH = "/stream.mjpg";
	private static final String BOUNDARY = "frame";

	private final HttpServer m_server;
	private int m_frame = 0;

	public CameraStandIn(int port) throws IOException {
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_server.setExecutor(Executors.newCachedThreadPool());
		m_server.createContext(SNAPSHOT_PATH, this::snapshot);
		m_server.createContext(STREAM_PATH, this::stream);
		m_server.start();
	}

	public int getPort() {
		return m_server.getAddress().getPort();
	}

	public String getSnapshotUrl() {
		return "http://127.0.0.1:" + getPort() + SNAPSHOT_PATH;
	}

	public String getStreamUrl() {
		return "http://127.0.0.1:" + getPort() + STREAM_PATH;
	}

	public void stop() {
		m_server.stop(0);
	}

	private synchronized byte[] picture() throws IOException {
		int n = m_frame++;
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(200, 120, 110));
		g.fillRect(0, 0, 640, 480);
		g.setColor(Color.WHITE);
		g.fillRect((n * 8) % 640, 0, 40, 480);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
		g.drawString("Camera " + n, 40, 80);
		g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()), 40, 140);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}

	private void snapshot(HttpExchange exchange) throws IOException {
		byte[] body = picture();
		exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private void stream(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream os = exchange.getResponseBody()) {
			while (true) {
				byte[] body = picture();
				os.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("US-ASCII"));
				os.write(body);
				os.write("\r\n".getBytes("US-ASCII"));
				os.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the viewer went away
		}
	}

	/** Arguments: the loopback port. */
	public static void main(String[] args) throws IOException {
		CameraStandIn camera = new CameraStandIn(Integer.parseInt(args[0]));
		System.out.println("Snapshot " + camera.getSnapshotUrl() + " stream " + camera.getStreamUrl());
	}
}
