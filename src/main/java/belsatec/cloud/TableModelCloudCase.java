/*
 * Feeds the cloud case table from a list of case chains. Each row's values come from the chain's
 * latest existing sub case, except the case and status columns, which hand out the chain itself
 * for their renderers. sortData orders the rows newest first by that sub case's creation time.
 * removeRow refreshes the table only when something was actually removed.
 */
package belsatec.cloud;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxTableModel;
import ralradex.res.RxText;
import sellemex.types.CCloudCase;
import sellemex.types.CloudMultiCaseChain;

/**
 * The cloud case list: one row per case chain, described by its latest existing sub case.
 * Columns: 0 patient, 1 the chain itself, 2 status, 3 date, 4 description, 5 receiver, 6 case id,
 * 7 incoming or sent, 8 sender.
 */
public class TableModelCloudCase extends RxTableModel<CloudMultiCaseChain> {

	private static final long serialVersionUID = 1L;

	public static final int COL_CHAIN = 1;
	public static final int COL_STATUS = 2;
	private static final String[] DEFAULT_TITLES = { ResBase.L_PATIENT, "Case", ResImg.L_CloudCaseStatus, RxText.L_DATE,
			ResBase.L_COMMENT, ResBase.L_TO_RECEIVERS, "Case ID", "Type", ResBase.L_FROM_SENDER };

	/** columnHeaders: one {title} per column, or null for the default columns. */
	public TableModelCloudCase(String[][] columnHeaders, List<CloudMultiCaseChain> chains) {
		// Copies the given list, so later changes to it do not change the rows; null gives an
		// empty table.
		m_listData = new ArrayList<CloudMultiCaseChain>(chains != null ? chains : new ArrayList<CloudMultiCaseChain>());
		String[] titles = DEFAULT_TITLES;
		if (columnHeaders != null) {
			// Custom headers take the first entry of each inner array, and the number of arrays
			// sets the number of columns.
			titles = new String[columnHeaders.length];
			for (int i = 0; i < titles.length; i++)
				titles[i] = columnHeaders[i][0];
		}
		createColumns(titles);
	}

	@Override
	protected void createColumns(String[] columnHeaders) {
		m_columns = new ColumnData[columnHeaders.length];
		for (int i = 0; i < columnHeaders.length; i++)
			m_columns[i] = new ColumnData(columnHeaders[i], 100, 2);
	}

	public CloudMultiCaseChain getCaseObjAtRow(int row) {
		// Out-of-range rows, including -1 when nothing is selected, return null instead of
		// throwing.
		return row >= 0 && row < getRowCount() ? m_listData.get(row) : null;
	}

	@Override
	public Object getValueAt(int row, int column) {
		CloudMultiCaseChain chain = m_listData.get(row);
		CCloudCase caseObj = chain.getLatestExistingSubCase();
		if (column == COL_CHAIN || column == COL_STATUS)
			return chain;
		// A chain without an existing sub case shows blanks in every other column.
		if (caseObj == null)
			return "";
		switch (column) {
		case 0:
			if (caseObj.getDecPatientName() != null)
				return caseObj.getDecPatientName();
			// Falls back to the chain's patient, as "Last, First", when the case has no decoded
			// name.
			return chain.getCPatient() != null ? chain.getCPatient().getLastName() + ", " + chain.getCPatient().getFirstName() : "";
		case 3:
			// A new formatter is made on each call; the timestamp is read as milliseconds and
			// shown in the default time zone.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(caseObj.getCreateTimestamp()));
		case 4:
			return caseObj.getDecDescription() != null ? caseObj.getDecDescription() : "";
		case 5:
			return caseObj.getReceiverEmail() != null ? caseObj.getReceiverEmail() : "";
		case 6:
			return caseObj.getCaseId();
		case 7:
			return caseObj.isReceivingCase() ? "In" : "Out";
		case 8:
			return caseObj.getSenderEmail() != null ? caseObj.getSenderEmail() : "";
		default:
			return "";
		}
	}

	@Override
	public boolean removeRow(Object object) {
		boolean removed = m_listData.remove(object);
		if (removed)
			fireTableDataChanged();
		return removed;
	}

	/** Newest chains first. */
	@Override
	public void sortData() {
		m_listData.sort(Comparator.comparingLong((CloudMultiCaseChain chain) -> {
			// Chains without an existing sub case count as time 0, so they end up last after the
			// order is reversed.
			CCloudCase caseObj = chain.getLatestExistingSubCase();
			return caseObj != null ? caseObj.getCreateTimestamp() : 0L;
		}).reversed());
	}
}
