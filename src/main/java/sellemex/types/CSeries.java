package sellemex.types;

import java.io.Serializable;

import sellemex.typesg.Series;

/** A series of a capture, with its row. */
public class CSeries implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Series m_Series;

	public CSeries(Series series) {
		m_Series = series;
	}

	public Series getSeries() {
		return m_Series;
	}
}
