package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import javafx.concurrent.Task;

/**
 * Runs the work a sub-view leaves behind (its leave task) on a thread of its own while a wait
 * window over the frame shows it; when the work is done the window closes and onDone runs on
 * the event thread.
 */
public class SubModuleChangeWorker extends Thread {

	private final Task<Void> m_Task;
	private final Runnable m_OnDone;
	private final JDialog m_Wait;

	public SubModuleChangeWorker(Frame owner, Frame parent, Task<Void> task, Runnable onDone) {
		super("sub-module change");
		m_Task = task;
		m_OnDone = onDone;
		m_Wait = new JDialog(owner);
		m_Wait.setUndecorated(true);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		JLabel title = new JLabel(task.getTitle() != null && !task.getTitle().isEmpty() ? task.getTitle() : "Please wait");
		title.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		m_Wait.getContentPane().add(title, BorderLayout.NORTH);
		m_Wait.getContentPane().add(bar, BorderLayout.CENTER);
		m_Wait.pack();
		m_Wait.setLocationRelativeTo(parent);
	}

	@Override
	public void run() {
		SwingUtilities.invokeLater(() -> {
			if (!m_Task.isDone())
				m_Wait.setVisible(true);
		});
		m_Task.run();
		SwingUtilities.invokeLater(() -> {
			m_Wait.dispose();
			if (m_OnDone != null)
				m_OnDone.run();
		});
	}
}
