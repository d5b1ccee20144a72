package com.taltalor.romexis.solanna.stream;

import com.taltalor.romexis.solanna.camera.RenderedImageProvider;
import com.taltalor.romexis.solanna.camera.StreamSource;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Takes stream snapshots, either from an image provider or
 * asynchronously from the snapshot URLs of a stream source.
 *
 * Taken snapshots are stored in a file named by
 * SnapshotTaker.defaultFilename().
 *
 * Registered listeners are called for each stage.
 */
public class SnapshotTaker {
	
	private static final Logger logger = Logger.getLogger(SnapshotTaker.class);

	public static interface Listener {
		/**
		 * Called when a RenderedImage (in-memory image object) is available
		 * from stream source.
		 * @param parent
		 * @param image Captured RenderedImage
		 */
		default public void snapshotTaken(SnapshotTaker parent, RenderedImage image) {}
		
		/**
		 * Called after a snapshot has been taken and stored.
		 *
		 * @param parent SnapshotTaker that took the snapshot
		 * @param mappingUrl URL that was retrieved, or null if taken from an image provider
		 * @param filename Filename where it was stored in filesystem
		 */
		void snapshotTaken(SnapshotTaker parent, String mappingUrl, String filename);

		/**
		 * Called when retrieving a snapshot URL did not return HTTP 200 OK.
		 */
		void snapshotFailed(SnapshotTaker parent, String mappingUrl, String filename, int responseCode, String responseMessage);
	}
	
	/**
	 * Starts at zero so that countDown() in async callbacks does nothing when no caller is
	 * waiting. takeFromAndWait() replaces it, and every retrieval still in flight then counts down
	 * the new latch.
	 */
	private CountDownLatch m_urlTakingLatch = new CountDownLatch(0);

	public SnapshotTaker() {
	}
	
	/**
	 * Takes a snapshot image from provider and stores it in file.
	 * Also, all registered listeners are called when snapshot is taken
	 * and when it has been persisted (written to filesystem).
	 * @param provider
	 * @param listeners
	 */
	public void takeFrom(RenderedImageProvider provider, Listener... listeners) {
		// A null image means no file is written and no listener is called.
		RenderedImage image = takeWithoutSavingFrom(provider, listeners);
		if (image == null) return;

		// The name is only precise to the second, so two snapshots in the same second get the same
		// filename.
		String filename = defaultFilename("stream", "png");
		storeImage(image, filename);
		if (!new File(filename).exists()) return;
		
		for (Listener l: listeners) {
			l.snapshotTaken(this, null, filename);
		}
	}

	/**
	 * Takes a snapshot image from provider but doesn't store it into file.
	 * Registered snapshot listeners are notified when captured image is available.
	 *
	 * @param provider Stream source that is queried for image
	 * @param listeners OPTIONAL: If image is taken successfully, snapshotTaken method is called for all listeners. When null image is returned, no listeners are called.
	 * @return Captured RenderedImage for caller's disposal, or null if image was unavailable
	 */
	public RenderedImage takeWithoutSavingFrom(RenderedImageProvider provider, Listener... listeners) {
		RenderedImage image = provider.provide();
		if (image == null) {
			logger.debug("Unable to take stream snapshot--no image");
			return null;
		}

		for (Listener l: listeners) {
			l.snapshotTaken(this, image);
		}

		return image;
	}
	
	/**
	 * Takes a snapshot image from StreamSource and stores it in file.
	 * Snapshot will be taken asynchronously.
	 *
	 * Also, all registered listeners are called when snapshot is taken
	 * and when it has been persisted (written to filesystem).
	 * @param source StreamSource to query
	 * @param listeners Called when snapshot is taken and when saved or if failed
	 */
	public void takeFrom(StreamSource source, Listener... listeners) {
		if (source == null) {
			return;
		}
		List<String> snapshotUrls = source.getSnapshotUrls();
		if (snapshotUrls == null || snapshotUrls.size() == 0) {
			logger.debug("Unable to take snapshot--no snapshot urls found");
			return;
		}
		
		// The list position becomes the camera tag (cam0, cam1, ...). Every retrieval is started
		// without waiting for the previous one.
		for (int i=0;i<snapshotUrls.size();i++) {
			String snapshotUrl = snapshotUrls.get(i);
			takeFrom(snapshotUrl, i, listeners);
		}
	}

	/**
	 * Takes snapshot(s) of source and waits for them to be finished.
	 * This is intended for tests and non-GUI usage, for GUIs always use
	 * the asynchronous version.
	 *
	 * Don't run this in the EDT thread or it will block!
	 *
	 * @param source
	 * @param listeners
	 */
	public void takeFromAndWait(StreamSource source, Listener... listeners) {
		// One count per snapshot URL, matched by one countDown() per retrieveComplete callback. It
		// is created before takeFrom() so that fast callbacks hit this latch.
		m_urlTakingLatch = new CountDownLatch(source.getSnapshotUrls().size());
		takeFrom(source, listeners);
		try {
			// Waits at most 10 seconds. On timeout it just returns, and late retrievals still
			// notify listeners afterwards.
			boolean ok = m_urlTakingLatch.await(10, TimeUnit.SECONDS);
			if (!ok) {
				logger.debug("Timed out waiting for snapshot image(s)");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Takes a snapshot.
	 *
	 * The snapshot is taken asynchronously.
	 * @param snapshotUrl Snapshot URL from which to retrieve image
	 * @param cameraIndex Camera index to use in filename generation. If negative, a generic "cam" is used.
	 * @param listeners
	 */
	protected void takeFrom(String snapshotUrl, int cameraIndex, Listener... listeners) {
		HttpRetriever ret = new HttpRetriever();
		ret.setForceLocalFilename(true);
		ret.setDeleteAfterwards(true);
		ret.setListener(new HttpRetriever.Listener() {
			@Override
			public void retrieveComplete(int responseCode, String message, String filename) {
				for (Listener l: listeners) {
					// Only HTTP 200 counts as success; any other code goes to snapshotFailed with
					// the same filename.
					if (responseCode == 200) {
						l.snapshotTaken(SnapshotTaker.this, snapshotUrl, filename);
					} else {
						l.snapshotFailed(SnapshotTaker.this, snapshotUrl, filename, responseCode, message);						
					}
				}
				// Counted down for both success and failure so a waiting takeFromAndWait() is
				// released either way.
				m_urlTakingLatch.countDown();
			}
		});
		
		try {
			// A negative index gives "cam"; for example, index 2 gives "cam2".
			String camTag = cameraIndex < 0 ? "cam" : "cam"+cameraIndex;
			// The extension comes from the URL, defaulting to jpg: ".../snap.png" gives "png" and
			// ".../snapshot" gives "jpg".
			ret.retrieve(snapshotUrl, defaultFilename(camTag, pickFileExtension(snapshotUrl, "jpg")));
		} catch (IOException e) {
			e.printStackTrace();
			for (Listener l: listeners) {
				l.snapshotFailed(SnapshotTaker.this, snapshotUrl, null, -1, e.toString());
			}
			m_urlTakingLatch.countDown();
		}
	}

	/**
	 * Takes a snapshot.
	 *
	 * The snapshot is taken asynchronously.
	 * @param snapshotUrl Snapshot URL from which to retrieve image
	 * @param listeners
	 */
	public void takeFrom(String snapshotUrl, Listener... listeners) {
		takeFrom(snapshotUrl, -1, listeners);
	}
	
	protected void storeImage(RenderedImage image, String filename) {
		try {
			// Always encoded as PNG, whatever extension the filename has.
			ImageIO.write(image, "png", new File(filename));
		} catch (IOException e) {
			e.printStackTrace();
			new File(filename).delete();
		}
	}

	/**
	 * Generates a timestamped filename in the system temp dir
	 * @param modifiablePart
	 * @param extension
	 */
	public static String defaultFilename(String modifiablePart, String extension) {
		Calendar c = Calendar.getInstance();
		String dotExtension = "";
		if (extension != null && !extension.isEmpty()) {
			dotExtension = String.format(".%s", extension);
		}
		// Calendar.MONTH is zero-based, hence the +1. The fields are zero-padded, giving for
		// example "<tmp>PmSolanna-cam0-YYYYMMDD-HHMMSS.jpg". A null or empty extension adds no
		// dot.
		String fname = String.format("%sPmSolanna-%s-%04d%02d%02d-%02d%02d%02d%s", getTempDir(), modifiablePart, c.get(Calendar.YEAR), (c.get(Calendar.MONTH)+1), c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), dotExtension);
		return fname;
	}
	
	/**
	 * Returns system-specific temp dir with one trailing separator
	 */
	public static String getTempDir() {
		String path = System.getProperty("java.io.tmpdir");
		String separator = System.getProperty("file.separator");
		// A trailing "/" is also accepted, so a tmpdir like "C:/temp/" does not get a second
		// separator.
		if (!path.endsWith(separator) && !path.endsWith("/")) {
			path += separator;
		}

		return path;
	}

	/**
	 * Returns evaluated file extension from url
	 * @param url
	 * @param defaultExtension
	 */
	protected static String pickFileExtension(String url, String defaultExtension) {
		if (url == null || url.isEmpty()) {
			return defaultExtension;
		}
		
		// A trailing dot would otherwise produce an empty extension.
		if (url.endsWith(".")) {
			return defaultExtension;
		}
		
		int dotIndex = url.lastIndexOf('.');
		if (dotIndex < 0) {
			// no extension
			return defaultExtension;
		}

		int slashIndex = url.lastIndexOf('/');
		if (slashIndex > dotIndex) {
			// e.g. /path/to.kernel/filename (no extension)
			return defaultExtension;
		}
		// For example, ".../a/snap.jpeg" gives "jpeg".
		return url.substring(dotIndex+1);
	}
}
