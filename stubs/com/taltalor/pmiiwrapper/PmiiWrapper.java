// Stand-in for the jaw tracker vendor's capture API and its device: a jaw motion capture delivers generated frames of a jaw opening and closing.
package com.taltalor.pmiiwrapper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.taltalor.pmiiwrapper.exceptions.PmiiApiLoadingException;
import com.taltalor.pmiiwrapper.exceptions.PmiiCaptureException;
import com.taltalor.pmiiwrapper.image.PmiiJawMotionData;
import com.taltalor.pmiiwrapper.xml.options.JawMotionTrackingPiece;
import com.taltalor.pmiiwrapper.xml.options.Sphere;

/**
 * The device films the markers of both jaws with two cameras (240 x 376, PNG) at 30 frame sets a
 * second. The upper jaw stays still; the lower jaw opens and closes about the hinge axis (the x
 * axis) up to 20 degrees every two seconds. A jaw without its five marker spheres is not found.
 */
public class PmiiWrapper {

	private static PmiiWrapper s_Instance;
	private CompletableFuture<Void> m_Capture;

	public static synchronized PmiiWrapper getInstance() throws PmiiApiLoadingException {
		if (s_Instance == null)
			s_Instance = new PmiiWrapper();
		return s_Instance;
	}

	public synchronized CompletableFuture<Void> captureForJawMotion(Consumer<PmiiJawMotionData> callback, CaptureOptions options) {
		CompletableFuture<Void> capture = new CompletableFuture<Void>();
		if (!options.enabledFeatures.contains(EnabledFeature.FEATURE_JAW_MOTION)) {
			capture.completeExceptionally(new PmiiCaptureException("jaw motion is not enabled"));
			return capture;
		}
		m_Capture = capture;
		Thread t = new Thread(() -> {
			long start = System.currentTimeMillis();
			try {
				while (!capture.isDone()) {
					long now = System.currentTimeMillis();
					callback.accept(frameSet(options, now, (now - start) / 1000.0));
					Thread.sleep(33);
				}
			} catch (Exception e) {
				capture.completeExceptionally(e);
			}
		}, "jaw motion capture");
		t.setDaemon(true);
		t.start();
		return capture;
	}

	public synchronized void stopCapture() throws PmiiCaptureException {
		if (m_Capture == null)
			throw new PmiiCaptureException("no capture running");
		m_Capture.complete(null);
		m_Capture = null;
	}

	private static boolean found(JawMotionTrackingPiece piece) {
		return piece != null && piece.spheres != null && piece.spheres.size() == 5;
	}

	private PmiiJawMotionData frameSet(CaptureOptions options, long now, double seconds) throws IOException {
		double angle = Math.toRadians(10 * (1 - Math.cos(Math.PI * seconds)));
		PmiiJawMotionData.Frameset fs = new PmiiJawMotionData.Frameset();
		fs.timestampMs = now;
		List<byte[]> frames = new ArrayList<byte[]>();
		fs.frameUpper.itemIndex = 0;
		frames.add(frame(options.jawMotionTrackingPieceUpper, 0));
		fs.frameLower.itemIndex = 1;
		frames.add(frame(options.jawMotionTrackingPieceLower, angle));
		if (!found(options.jawMotionTrackingPieceUpper) || !found(options.jawMotionTrackingPieceLower)) {
			fs.status = PmiiJawMotionData.Status.ERROR_MARKERS_NOT_FOUND;
			return new PmiiJawMotionData(frames, fs);
		}
		fs.status = PmiiJawMotionData.Status.SUCCESS;
		fs.trackingUpper.transformation4x4 = matrix(0);
		fs.trackingLower.transformation4x4 = matrix(angle);
		fs.trackingUpper.reprojectionError = 0.1;
		fs.trackingLower.reprojectionError = 0.1 + angle / 2;
		return new PmiiJawMotionData(frames, fs);
	}

	/** The rotation about the x axis by angle, row by row. */
	private static String matrix(double angle) {
		double c = Math.cos(angle), s = Math.sin(angle);
		double[] m = { 1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0, 0, 0, 0, 1 };
		StringBuilder sb = new StringBuilder();
		for (double v : m)
			sb.append(String.format(Locale.ROOT, "%.9f,", v));
		return sb.toString();
	}

	/** A camera frame: the piece's spheres (x, y in mm, rotated by angle) as bright dots. */
	private static byte[] frame(JawMotionTrackingPiece piece, double angle) throws IOException {
		BufferedImage img = new BufferedImage(240, 376, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		if (piece != null && piece.spheres != null)
			for (Sphere s : piece.spheres) {
				double y = s.center.y * Math.cos(angle) - s.center.z * Math.sin(angle);
				g.fillOval(120 + (int) (s.center.x * 2) - 4, 188 + (int) (y * 2) - 4, 8, 8);
			}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
