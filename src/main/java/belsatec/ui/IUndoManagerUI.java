/*
 * Declares what a view of an undo manager's history must offer: the manager, current command,
 * parent, frame, panel and showing.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JComponent;

/** The view of an undo manager's history. */
public interface IUndoManagerUI {

	void setVisible(boolean b);

	void setCurrentCmd(int currentCmd);

	void setUndoManager(UndoManager mgr);

	void setParent(Component c);

	void setFrame(Frame frame);

	JComponent getPanel();

	void createUI();
}
