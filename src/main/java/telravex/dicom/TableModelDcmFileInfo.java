package telravex.dicom;

import java.util.AbstractList;
import java.util.LinkedList;

import belsatec.res.ResViewer;
import belsatec.uikit.RxTableModel;

import ralradex.res.RxText;

/**
 * This table model has a list of DICOM related properties in the format of 
 * {@link DcmFileInfo}. These are shown in a table.
 * 
 * @see DcmFileInfo
 */
public class TableModelDcmFileInfo extends RxTableModel <DcmFileInfo> {
	
	private static final long serialVersionUID = 6689820981009233102L;
	
	// column size
	private static final int CW_PatientName = 320;
	private static final int CW_ImageDate = 140;
	private static final int CW_ImageTime = 140;
	private static final int CW_FileName = 400;
	// column order
	private static final int COL_PatientName = 1;
	private static final int COL_ImageDate = 2;
	private static final int COL_ImageTime = 3;
	private static final int COL_FileName = 4;
	
	/**
	 * header titles
	 */
	public final static String TITLE_PATIENT = ResViewer.L_PATIENT_NAME;
	public final static String TITLE_DATE = RxText.L_DATE;
	public final static String TITLE_TIME = RxText.L_TIME;
	public final static String TITLE_FILENAME = RxText.L_FILENAME;
	
	private int[] m_colNumbers;
	
	/**
	 * Constructor. The passed data is added to the model. In addition columns
	 * are addded according to the passed argument.  
	 * 
	 * 
	 * @param columnHeaders
	 *            A string array where each string represents a possible column.
	 *            
	 */
	public TableModelDcmFileInfo(String[] columnHeaders, LinkedList<DcmFileInfo> dcmInfos) {
		// The list is kept by reference, not copied, so removeRow() also removes the entry from
		// the caller's list.
		m_listData = dcmInfos;
		createColumns(columnHeaders);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see belsatec.uikit.RxTableModel#createColumns(java.lang.String[])
	 */
	@Override
	protected void createColumns(String[] columnHeaders) {
		// Maps each view column to a COL_ constant. A header matching none of the titles keeps the
		// default 0, so its cells match no branch in getValueAt() and show "".
		m_colNumbers = new int[columnHeaders.length];
		
		ColumnData[] columns = new RxTableModel.ColumnData[columnHeaders.length];
		
		int nWidth = 0;
		int nAlign = 0;
		
		String strTitle = null;
		
		for (int i = 0; i < columnHeaders.length; i++) {
			// left alignment
			nAlign = 2;
			strTitle = columnHeaders[i];
			
			// Headers must be non-null; a null entry throws here before any column is built.
			if (columnHeaders[i].equals(TITLE_PATIENT)) {
				m_colNumbers[i] = COL_PatientName;
				nWidth = CW_PatientName;
				strTitle = TITLE_PATIENT;
			} else if (columnHeaders[i].equals(TITLE_DATE)) {
				m_colNumbers[i] = COL_ImageDate;
				nWidth = CW_ImageDate;
				strTitle = TITLE_DATE;
			} else if (columnHeaders[i].equals(TITLE_TIME)) {
				m_colNumbers[i] = COL_ImageTime;
				nWidth = CW_ImageTime;
				strTitle = TITLE_TIME;
			} else if (columnHeaders[i].equals(TITLE_FILENAME)) {
				m_colNumbers[i] = COL_FileName;
				nWidth = CW_FileName;
				strTitle = TITLE_FILENAME;
			}
			
			columns[i] = new ColumnData(strTitle, nWidth, nAlign);
		}
		
		m_columns = columns;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * return the value at the passed coordinates
	 * 
	 * @param rowIndex
	 *            Number of the row
	 * @param columnIndex
	 *            Number of the column
	 * 
	 * @see belsatec.uikit.RxTableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Any failure is printed and the cell shows "". This covers a row index out of range, a
		// missing file or a bad column index.
		try {
			if (m_listData == null)
				return "";
			String text;
			DcmFileInfo dcm = m_listData.get(rowIndex);
			
			text = null;
			
			// Choose the correct indexer value and return the text.
			if (m_colNumbers[columnIndex] == COL_PatientName) {
				text = dcm.getPatientName();
			} else if (m_colNumbers[columnIndex] == COL_ImageDate) {
				text = dcm.getDateAsString();
			} else if (m_colNumbers[columnIndex] == COL_ImageTime) {
				text = dcm.getTimeAsString();
			} else if (m_colNumbers[columnIndex] == COL_FileName) {
				// A non-null frame list prefixes the path with its size. For example, 12 single
				// frames give "(12) " followed by the absolute path.
				if (dcm.getSingleFrames() != null) {
					text = "(" + dcm.getSingleFrames().size() + ") " + dcm.getFile().getAbsolutePath();
				} else {
					text = dcm.getFile().getAbsolutePath();
				}
			}
			// A getter returning null still shows as an empty cell.
			return text != null ? text : "";
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Get the DcmFileInfo at the passed row. The row arguments has to be the same index as the
	 * index of the DcmFileInfo within the list.
	 * 
	 * @param rowIndex
	 * @return The DcmFileInfo at the passed row.
	 */
	public DcmFileInfo getItemAt(int rowIndex) {
		// Only a missing list yields null. A row index out of range still throws, because nothing
		// is caught here.
		if (m_listData == null)
			return null;
		
		return m_listData.get(rowIndex);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * If the row object is a {@link DcmFileInfo} an attempt to remove it is done. For this to work
	 * correct the provided list at the construction must to be a pointer to the same list as the
	 * parent. The removal is done directly. Returns true if the removal was successfull. 
	 * 
	 * @see belsatec.uikit.RxTableModel#removeRow(java.lang.Object)
	 */
	@Override
	public boolean removeRow(Object object) {
		boolean bRemoved = false;
		
		if (object instanceof DcmFileInfo) {
			if (m_listData != null) {
				// Removes only the first element that equals the object and reports whether one
				// was found. Objects of any other type are ignored and return false.
				bRemoved = m_listData.remove(object);
			}
		}
		return bRemoved;
	}

	
	/**
	 * Setting the new data invokes the sorting again.
	 */
	@Override
	public void setData (AbstractList<DcmFileInfo> data)
	{
		super.setData (data);
		// sortData() is empty, so rows keep the order of the list passed in.
		sortData();
	}
	
	/*
	 * No sorting is done at the moment.
	 */
	@Override
	public void sortData() {

	}
}
