package belsatec.uikit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import ralradex.res.RxText;

/** A progress monitor in a dialog of the frame that show() pops up at once; Cancel only when cancelable; usable from any thread. */
public class RxProgressMonitor extends ProgressMonitor {

	private final Frame m_Owner;
	private final Component m_Parent;
	private final String m_Message;
	private final boolean m_bCancelable;
	private final boolean m_bIndeterminate;
	private final long m_StartTime = System.currentTimeMillis();
	private String m_Note;
	private int m_Progress;
	private volatile boolean m_bCanceled = false;
	private volatile boolean m_bShown = false;
	/** Built and used on the event thread only. */
	private JDialog m_Dialog;
	private JProgressBar m_Bar;
	private JLabel m_NoteLabel;

	/** bIndeterminate shows a busy bar instead of the progress value. */
	public RxProgressMonitor(Frame owner, Component parent, String message, String note, int min, int max,
			boolean bCancelable, boolean bIndeterminate) {
		super(parent, message, note, min, max);
		m_Owner = owner;
		m_Parent = parent;
		m_Message = message;
		m_Note = note;
		m_Progress = min;
		m_bCancelable = bCancelable;
		m_bIndeterminate = bIndeterminate;
	}

	/** Pops the dialog up now, without waiting for the progress to tell how long the work lasts. */
	public void show() {
		m_bShown = true;
		SwingUtilities.invokeLater(() -> {
			if (!m_bShown)
				return;
			if (m_Dialog == null)
				createDialog();
			m_Dialog.setVisible(true);
		});
	}

	/** Pops the dialog up as ProgressMonitor does: once the work looks to last longer than getMillisToPopup. */
	@Override
	public void setProgress(int nv) {
		if (nv >= getMaximum()) {
			close();
			return;
		}
		m_Progress = nv;
		SwingUtilities.invokeLater(() -> {
			if (m_Bar != null)
				m_Bar.setValue(nv);
		});
		if (!m_bShown) {
			long elapsed = System.currentTimeMillis() - m_StartTime;
			if (elapsed >= getMillisToDecideToPopup()) {
				long predicted = nv > getMinimum() ? elapsed * (getMaximum() - getMinimum()) / (nv - getMinimum()) : getMillisToPopup();
				if (predicted >= getMillisToPopup())
					show();
			}
		}
	}

	@Override
	public void setNote(String note) {
		m_Note = note;
		SwingUtilities.invokeLater(() -> {
			if (m_NoteLabel != null)
				m_NoteLabel.setText(note);
		});
	}

	@Override
	public String getNote() {
		return m_Note;
	}

	@Override
	public boolean isCanceled() {
		return m_bCanceled;
	}

	@Override
	public void close() {
		m_bShown = false;
		SwingUtilities.invokeLater(() -> {
			if (m_Dialog != null) {
				m_Dialog.dispose();
				m_Dialog = null;
				m_Bar = null;
				m_NoteLabel = null;
			}
		});
	}

	private void createDialog() {
		m_Dialog = new JDialog(m_Owner, m_Message, false);
		m_Dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel(m_Message));
		m_Bar = new JProgressBar(getMinimum(), getMaximum());
		m_Bar.setValue(m_Progress);
		m_Bar.setIndeterminate(m_bIndeterminate);
		panel.add(m_Bar);
		m_NoteLabel = new JLabel(m_Note);
		panel.add(m_NoteLabel);
		m_Dialog.getContentPane().add(panel, BorderLayout.CENTER);
		if (m_bCancelable) {
			JButton cancel = new JButton(RxText.L_CANCEL);
			cancel.addActionListener(e -> {
				m_bCanceled = true;
				close();
			});
			m_Dialog.getContentPane().add(PanelFactory.createButtonPanel(new JButton[] { cancel }), BorderLayout.SOUTH);
		}
		m_Dialog.pack();
		m_Dialog.setLocationRelativeTo(m_Parent);
	}
}
