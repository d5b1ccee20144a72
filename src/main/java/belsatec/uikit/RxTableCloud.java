package belsatec.uikit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import belsatec.cloud.TableModelCloudCase;
import sellemex.types.CloudMultiCaseChain;

/** The table of cloud case chains: shows the patient, status, date and sender columns of its model. */
public class RxTableCloud extends JTable {

	private static final long serialVersionUID = 1L;

	private static final int[] SHOWN_COLUMNS = { 0, TableModelCloudCase.COL_STATUS, 3, 8 };

	public RxTableCloud(TableModelCloudCase model) {
		super(model);
		for (int col = model.getColumnCount() - 1; col >= 0; col--) {
			final int c = col;
			if (Arrays.stream(SHOWN_COLUMNS).noneMatch(shown -> shown == c)) {
				TableColumn column = getColumnModel().getColumn(convertColumnIndexToView(col));
				removeColumn(column);
			}
		}
	}

	@Override
	public TableModelCloudCase getModel() {
		return (TableModelCloudCase) super.getModel();
	}

	public TableModelCloudCase getTableModel() {
		return getModel();
	}

	/** Shows the chains as the rows (on the event thread). */
	public void setTableData(final List<CloudMultiCaseChain> chains) {
		final ArrayList<CloudMultiCaseChain> rows = new ArrayList<CloudMultiCaseChain>(chains != null ? chains : new ArrayList<CloudMultiCaseChain>());
		Runnable set = () -> {
			getTableModel().setData(rows);
			getTableModel().sortData();
			getTableModel().fireTableDataChanged();
		};
		if (SwingUtilities.isEventDispatchThread())
			set.run();
		else
			SwingUtilities.invokeLater(set);
	}

	/** Sorts the rows by the model column. */
	public void setSortingColumn(int modelColumn, boolean descending) {
		RowSorter<?> sorter = getRowSorter();
		if (sorter != null)
			sorter.setSortKeys(List.of(new RowSorter.SortKey(modelColumn, descending ? SortOrder.DESCENDING : SortOrder.ASCENDING)));
	}

	/** The view row of the chain, or -1 when it is not shown. */
	public int getRowOfCaseChain(CloudMultiCaseChain chain) {
		for (int row = 0; row < getRowCount(); row++) {
			if (getModel().getCaseObjAtRow(convertRowIndexToModel(row)) == chain)
				return row;
		}
		return -1;
	}
}
