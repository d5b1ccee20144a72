/*
 * Shows one image's operations as text rows, with undo and redo buttons that call the given undo
 * controller. The rows are built at construction and rebuilt only when update is called, which the
 * image control's undo controller does after each change. The base panel and a parent scroll pane
 * let the content be embedded elsewhere, with the buttons hidden.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

/** The steps (operations) of an image, undone ones marked, with undo and redo. */
public class ImageOpHistoryDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	private final CDecodedImage m_Image;
	private final DefaultListModel<String> m_Steps = new DefaultListModel<String>();
	private final JPanel m_BasePanel = new JPanel(new BorderLayout());
	private final JPanel m_LowerButtons = new JPanel();
	private JScrollPane m_ParentScrollPane;

	public ImageOpHistoryDlg(Frame owner, CDecodedImage image, ImageControl.UndoController undo) {
		super(owner, ResImg.L_TB_V_G5, false);
		m_Image = image;
		JList<String> list = new JList<String>(m_Steps);
		list.setName("history");
		m_BasePanel.add(new JScrollPane(list), BorderLayout.CENTER);
		JButton undoBtn = new JButton(ResImg.L_EDIT_UNDO);
		undoBtn.addActionListener(e -> undo.undo());
		JButton redoBtn = new JButton(ResImg.L_EDIT_REDO);
		redoBtn.addActionListener(e -> undo.redo());
		m_LowerButtons.add(undoBtn);
		m_LowerButtons.add(redoBtn);
		m_BasePanel.add(m_LowerButtons, BorderLayout.SOUTH);
		m_OutermostPanel.add(m_BasePanel, BorderLayout.CENTER);
		// Filling the rows before pack lets the dialog size itself to the steps present.
		update();
		pack();
	}

	public JPanel getBasePanel() {
		return m_BasePanel;
	}

	public void hideLowerButtons() {
		m_LowerButtons.setVisible(false);
	}

	public void setParentScrollPanel(JScrollPane sp) {
		m_ParentScrollPane = sp;
	}

	/** Lists the image's operations anew. */
	public void update() {
		m_Steps.clear();
		// A dialog made for no image lists nothing.
		LinkedList<CImageOp> ops = m_Image != null ? m_Image.getCImage().getImageOps() : null;
		if (ops != null) {
			for (CImageOp op : ops)
				m_Steps.addElement(describe(op));
		}
		// When the content is embedded, the outer scroll pane lays itself out again for the new
		// number of rows.
		if (m_ParentScrollPane != null)
			m_ParentScrollPane.revalidate();
	}

	static String describe(CImageOp op) {
		String text;
		switch (op.getOperationCode()) {
		case 2:
			text = "Levels " + op.getMinVal() + "-" + op.getMaxVal() + ", gamma " + op.getGamma() + ", sharpness " + (int) op.getFilterAmount();
			break;
		case 14:
			text = "Rotate and scale";
			break;
		case 15:
			text = "Crop";
			break;
		default:
			text = "Operation " + op.getOperationCode();
		}
		// An operation counts as active only at status 1; any other status is marked as undone, so
		// a crop at status 0 reads "Crop (undone)".
		return op.getStatus() == 1 ? text : text + " (undone)";
	}
}
