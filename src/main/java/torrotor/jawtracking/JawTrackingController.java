package torrotor.jawtracking;

import java.util.LinkedList;

import javax.vecmath.Matrix4d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import sellemex.types.Record;
import torrotor.module.ImageController;

/**
 * Jaw tracking of the 3D module: a tracking run reads the results of a tracking source
 * (IJawTrackingAlgorithm) on its own thread until it is stopped or the source closes; the
 * segmentation of the volume into the upper and lower jaw is kept here and handed to the
 * listeners (event 39), e.g. the surgery plan.
 */
public class JawTrackingController {

	private final ImageController m_ImageController;
	private final LinkedList<ModelChangeListener> m_Listeners = new LinkedList<ModelChangeListener>();
	private final LinkedList<JawTrackingAlgorithmResult> m_Results = new LinkedList<JawTrackingAlgorithmResult>();
	private IJawTrackingAlgorithm m_Algorithm;
	private Thread m_TrackingThread;
	private volatile boolean m_Tracking;
	private volatile boolean m_Segmenting;
	private short[][] m_UpperJawSegmentation;
	private short[][] m_LowerJawSegmentation;

	public JawTrackingController(ImageController imageController) {
		m_ImageController = imageController;
	}

	public void addModelChangeListener(ModelChangeListener listener) {
		m_Listeners.add(listener);
	}

	/** Starts capturing with the source; false when it does not start. */
	public synchronized boolean startTracking(IJawTrackingAlgorithm algorithm) {
		if (m_Tracking || !algorithm.startCapture())
			return false;
		m_Algorithm = algorithm;
		m_Tracking = true;
		m_TrackingThread = new Thread(() -> {
			while (m_Tracking && !algorithm.connectionClosed()) {
				JawTrackingAlgorithmResult result = algorithm.getResultsBlocking();
				if (result != null) {
					synchronized (m_Results) {
						m_Results.add(result);
					}
				}
			}
			m_Tracking = false;
		}, "jaw tracking");
		m_TrackingThread.start();
		return true;
	}

	public boolean isTracking() {
		return m_Tracking;
	}

	/** Ends the run and the capture; the results read stay. */
	public synchronized void stopTracking() {
		m_Tracking = false;
		if (m_TrackingThread != null) {
			try {
				m_TrackingThread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			m_TrackingThread = null;
		}
		if (m_Algorithm != null) {
			m_Algorithm.stopCapture();
			m_Algorithm = null;
		}
	}

	/** The results of the runs so far, oldest first. */
	public LinkedList<JawTrackingAlgorithmResult> getResults() {
		synchronized (m_Results) {
			return new LinkedList<JawTrackingAlgorithmResult>(m_Results);
		}
	}

	/** The tracked frames of the results as a recording: each frame's lower jaw pose relative to the upper jaw. */
	public Record createRecord(String comment) {
		Record record = new Record();
		record.setComment(comment);
		for (JawTrackingAlgorithmResult r : getResults()) {
			if (r.status != 0 || r.upperJawTransformation == null || r.lowerJawTransformation == null)
				continue;
			Matrix4d pose = new Matrix4d(r.upperJawTransformation);
			pose.invert();
			pose.mul(new Matrix4d(r.lowerJawTransformation));
			record.addFrame(r.timeStamp, pose);
		}
		return record;
	}

	public boolean isSegmenting() {
		return m_Segmenting;
	}

	/** Marks the segmentation of the volume in view as running (the module then cannot be left). */
	public void setSegmenting(boolean segmenting) {
		m_Segmenting = segmenting;
	}

	/** Takes the segmented jaws (volumes of labels, frame by frame) and tells the listeners. */
	public void setJawSegmentation(short[][] upper, short[][] lower) {
		m_UpperJawSegmentation = upper;
		m_LowerJawSegmentation = lower;
		m_Segmenting = false;
		ModelChangeEvent event = new ModelChangeEvent(this, ModelChangeEvent.JAWS_SEGMENTED);
		for (ModelChangeListener l : new LinkedList<ModelChangeListener>(m_Listeners))
			l.modelChangePerformed(event);
	}

	public short[][] getUpperJawSegmentation() {
		return m_UpperJawSegmentation;
	}

	public short[][] getLowerJawSegmentation() {
		return m_LowerJawSegmentation;
	}

	public void resetSegmentationData() {
		m_UpperJawSegmentation = null;
		m_LowerJawSegmentation = null;
	}
}
