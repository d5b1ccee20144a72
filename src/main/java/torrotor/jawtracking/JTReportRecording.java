/*
 * Collects one recording's share of the jaw tracking report: a comment, three blocks of statistic
 * rows built up one row at a time, and eight plot images. The getters hand these back for the
 * report template. Rows are only ever appended, so the order of the add calls is the order of the
 * lines in each block.
 */
package torrotor.jawtracking;

import java.awt.Image;

import sellemex.types.Record;

/** One recording's part of the jaw tracking report: its comment, statistics and plots (the template's fields). */
public class JTReportRecording {

	private String m_RecordingComment;
	/**
	 * Each block grows only through addRow and is never cleared, so a part's rows accumulate for
	 * its whole life.
	 */
	private final StringBuilder m_PointStatistics = new StringBuilder();
	private final StringBuilder m_DistanceStatistics = new StringBuilder();
	private final StringBuilder m_AngularStatistics = new StringBuilder();
	/**
	 * Each plot stays null until its setter is called, so readers must allow for missing plots.
	 */
	private Image m_XtPlot, m_YtPlot, m_ZtPlot, m_XyPlot, m_YzPlot, m_ZxPlot, m_LengthTimePlot, m_AngleTimePlot;

	public JTReportRecording(Record record) {
	}

	/** A part without a recording that only shows the text. */
	public JTReportRecording(String text) {
		m_RecordingComment = text;
	}

	/**
	 * The newline goes only between rows, so "a" then "b" gives "a\nb", with no leading or
	 * trailing newline.
	 */
	private static void addRow(StringBuilder rows, String row) {
		rows.append(rows.length() > 0 ? "\n" : "").append(row);
	}

	public void addPointStatistic(String row) {
		addRow(m_PointStatistics, row);
	}

	public void addDistanceStatistic(String row) {
		addRow(m_DistanceStatistics, row);
	}

	public void addAngularStatistic(String row) {
		addRow(m_AngularStatistics, row);
	}

	/**
	 * An empty string when no row was added.
	 */
	public String getPointStatistics() {
		return m_PointStatistics.toString();
	}

	public String getDistanceStatistics() {
		return m_DistanceStatistics.toString();
	}

	public String getAngularStatistics() {
		return m_AngularStatistics.toString();
	}

	/**
	 * Null for a part built from a Record until setRecordingComment is called.
	 */
	public String getRecordingComment() {
		return m_RecordingComment;
	}

	public void setRecordingComment(String comment) {
		m_RecordingComment = comment;
	}

	public Image getXtPlot() {
		return m_XtPlot;
	}

	public void setXtPlot(Image plot) {
		m_XtPlot = plot;
	}

	public Image getYtPlot() {
		return m_YtPlot;
	}

	public void setYtPlot(Image plot) {
		m_YtPlot = plot;
	}

	public Image getZtPlot() {
		return m_ZtPlot;
	}

	public void setZtPlot(Image plot) {
		m_ZtPlot = plot;
	}

	public Image getXyPlot() {
		return m_XyPlot;
	}

	public void setXyPlot(Image plot) {
		m_XyPlot = plot;
	}

	public Image getYzPlot() {
		return m_YzPlot;
	}

	public void setYzPlot(Image plot) {
		m_YzPlot = plot;
	}

	public Image getZxPlot() {
		return m_ZxPlot;
	}

	public void setZxPlot(Image plot) {
		m_ZxPlot = plot;
	}

	public Image getLengthTimePlot() {
		return m_LengthTimePlot;
	}

	public void setLengthTimePlot(Image plot) {
		m_LengthTimePlot = plot;
	}

	public Image getAngleTimePlot() {
		return m_AngleTimePlot;
	}

	public void setAngleTimePlot(Image plot) {
		m_AngleTimePlot = plot;
	}
}
