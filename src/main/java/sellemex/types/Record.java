package sellemex.types;

import java.io.Serializable;

/** A jaw tracking recording. */
public class Record implements Serializable {

	private static final long serialVersionUID = 1L;

	private String m_Comment;

	public String getComment() {
		return m_Comment;
	}
}
