package sellemex.types;

import java.io.Serializable;
import java.util.ArrayList;

import javax.vecmath.Matrix4d;

/** A jaw tracking recording: per frame its time and the lower jaw's pose relative to the upper jaw. */
public class Record implements Serializable {

	private static final long serialVersionUID = 1L;

	private String m_Comment;
	private final ArrayList<Long> m_Times = new ArrayList<Long>();
	private final ArrayList<Matrix4d> m_LowerJawMatrices = new ArrayList<Matrix4d>();

	public String getComment() {
		return m_Comment;
	}

	public void setComment(String comment) {
		m_Comment = comment;
	}

	public void addFrame(long timeMs, Matrix4d lowerJawToUpperJaw) {
		m_Times.add(timeMs);
		m_LowerJawMatrices.add(lowerJawToUpperJaw);
	}

	public int getFrameCount() {
		return m_Times.size();
	}

	public long getTime(int frame) {
		return m_Times.get(frame);
	}

	public Matrix4d getLowerJawMatrix(int frame) {
		return m_LowerJawMatrices.get(frame);
	}
}
