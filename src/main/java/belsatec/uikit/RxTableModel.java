package belsatec.uikit;

import java.util.AbstractList;

import javax.swing.table.AbstractTableModel;

/** A table model whose rows are the items of a list and whose columns a subclass creates from header titles. */
public abstract class RxTableModel<T> extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	/** A column: its title, width in pixels and alignment (a SwingConstants value, e.g. LEFT). */
	public static class ColumnData {
		public String m_Title;
		public int m_Width;
		public int m_Alignment;

		public ColumnData(String title, int width, int alignment) {
			m_Title = title;
			m_Width = width;
			m_Alignment = alignment;
		}
	}

	protected AbstractList<T> m_listData;
	protected ColumnData[] m_columns = new ColumnData[0];

	/** Fills m_columns from the header titles. */
	protected abstract void createColumns(String[] columnHeaders);

	/** Removes the row's item; true when it was there. */
	public abstract boolean removeRow(Object object);

	/** Puts the rows in their order. */
	public abstract void sortData();

	/** Shows the items of the list as the rows. */
	public void setData(AbstractList<T> data) {
		m_listData = data;
		fireTableDataChanged();
	}

	@Override
	public int getRowCount() {
		return m_listData == null ? 0 : m_listData.size();
	}

	@Override
	public int getColumnCount() {
		return m_columns.length;
	}

	@Override
	public String getColumnName(int column) {
		return m_columns[column].m_Title;
	}
}
