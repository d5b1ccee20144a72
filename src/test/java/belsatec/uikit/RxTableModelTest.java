/*
 * Checks RxTableModel through a small subclass. Rows come from the list the model holds, which is
 * the caller's own list, and columns come from the headers. Setting null data empties the table
 * and fires one change event.
 */
package belsatec.uikit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.AbstractList;
import java.util.LinkedList;

import javax.swing.SwingConstants;

import org.junit.jupiter.api.Test;

class RxTableModelTest {

	/** Rows are the strings of the list; one column per header. */
	private static class TextModel extends RxTableModel<String> {
		private static final long serialVersionUID = 1L;

		TextModel(String[] headers, LinkedList<String> data) {
			m_listData = data;
			// The list is assigned before the columns are built.
			createColumns(headers);
		}

		@Override
		protected void createColumns(String[] headers) {
			m_columns = new ColumnData[headers.length];
			for (int i = 0; i < headers.length; i++)
				m_columns[i] = new ColumnData(headers[i], 100, SwingConstants.LEFT);
		}

		@Override
		public Object getValueAt(int row, int column) {
			// Every column shows the row's whole string.
			return m_listData.get(row);
		}

		@Override
		public boolean removeRow(Object object) {
			return m_listData.remove(object);
		}

		@Override
		public void sortData() {
		}
	}

	@Test
	void rowsFollowTheListAndColumnsTheHeaders() {
		LinkedList<String> files = new LinkedList<String>();
		files.add("a.dcm");
		files.add("b.dcm");
		TextModel model = new TextModel(new String[] { "Name", "Date" }, files);
		assertEquals(2, model.getRowCount());
		assertEquals(2, model.getColumnCount());
		assertEquals("Date", model.getColumnName(1));

		assertTrue(model.removeRow("a.dcm"));
		assertEquals(1, model.getRowCount());
		// Removing through the model shrinks the caller's list too.
		assertEquals(1, files.size(), "the model shares the caller's list");

		int[] changes = { 0 };
		model.addTableModelListener(e -> changes[0]++);
		// Null data reads as zero rows, and one table-changed event is fired.
		model.setData((AbstractList<String>) null);
		assertEquals(0, model.getRowCount());
		assertEquals(1, changes[0], "new data is announced to the table");
	}
}
