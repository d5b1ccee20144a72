/*
 * Draws the status column of the cloud case table: a label with the latest sub case's status text
 * and, below it, a progress bar that shows only while that case's internal status marks a
 * transfer. Each call reuses one panel and resets every part of it.
 */
package belsatec.cloud;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import sellemex.types.CCloudCase;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CloudMultiCaseChain;

/** The status cell of a case chain: the status text of its latest case, and a progress bar while a transfer runs. */
public class ProgressCellRenderer implements TableCellRenderer {

	/**
	 * One panel serves every cell, so each call has to set the label text, the bar's visibility
	 * and its value anew.
	 */
	private final JPanel m_Panel = new JPanel(new BorderLayout());
	private final JLabel m_Label = new JLabel();
	private final JProgressBar m_Progress = new JProgressBar(0, 100);

	public ProgressCellRenderer() {
		m_Panel.setOpaque(false);
		m_Panel.add(m_Label, BorderLayout.CENTER);
		m_Panel.add(m_Progress, BorderLayout.SOUTH);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The table model hands over the whole chain for this column; a null value gives an empty
		// label and a hidden bar.
		CloudMultiCaseChain chain = (CloudMultiCaseChain) value;
		CCloudCase caseObj = chain != null ? chain.getLatestSubCase() : null;
		m_Label.setText(caseObj != null ? caseObj.getFileStatusStr() : "");
		// 22 upload, 26 download in progress
		boolean transfer = caseObj != null && (caseObj.getInternalStatus() == 22 || caseObj.getInternalStatus() == 26);
		CCloudMultiCase multiCase = chain != null ? chain.getLatestMulticase() : null;
		m_Progress.setVisible(transfer);
		// The percentage comes from the latest multi case; without one, or outside a transfer, the
		// bar is reset to 0.
		m_Progress.setValue(transfer && multiCase != null ? multiCase.getProgress() : 0);
		m_Panel.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		return m_Panel;
	}
}
