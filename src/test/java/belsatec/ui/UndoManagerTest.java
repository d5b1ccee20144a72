/*
 * Checks UndoManager's history for undo, redo, a new branch after undo, and merging of UPDATE
 * commands. Each command's executor logs the value it applies. Each test takes its manager under
 * its own name, and JUnit gives each test a fresh log.
 */
package belsatec.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.UndoCommand;

class UndoManagerTest {

	private final List<String> m_Log = new ArrayList<String>();

	/**
	 * Undo logs the command's UndoValue, while redo and dispose log its Value, so the log shows
	 * which value each step applied.
	 */
	private UndoCommand cmd(Object target, String id, int value, int undoValue) {
		UndoCommand cmd = UndoCommand.createCmd(target, id, value, undoValue);
		cmd.setExecutor(new IUndoCommandExecute() {
			public void Redo(UndoCommand c) { m_Log.add("redo " + c.getValue("Value")); }
			public void Undo(UndoCommand c) { m_Log.add("undo " + c.getValue("UndoValue")); }
			public void Dispose(UndoCommand c) { m_Log.add("dispose " + c.getValue("Value")); }
		});
		return cmd;
	}

	@Test
	void undoRedoOrderAndNewBranch() {
		UndoManager mgr = UndoManager.getInstance("TEST_IMAGE2D");
		Object slider = new Object();
		mgr.addCommand(cmd(slider, "A", 1, 0));
		mgr.addCommand(cmd(slider, "B", 2, 1));
		mgr.addCommand(cmd(slider, "C", 3, 2));
		mgr.UndoLast();
		mgr.UndoLast();
		mgr.RedoLast();
		// Undoing C logs its undo value 2, undoing B logs 1, and redoing B logs its value 2, which
		// leaves the current index at 2.
		assertEquals(List.of("undo 2", "undo 1", "redo 2"), m_Log);
		assertEquals(2, mgr.getCurrentCommandIndex());

		m_Log.clear();
		// Adding after an undo drops C, the step above the current point, and C's executor is told
		// to dispose it.
		mgr.addCommand(cmd(slider, "D", 4, 2));
		assertEquals(List.of("dispose 3"), m_Log, "the redo point above is dropped");
		assertEquals(4, mgr.getModel().size());

		m_Log.clear();
		// UndoAll undoes D, B and A and logs 2, 1 and 0; the extra UndoLast at the start logs
		// nothing.
		mgr.UndoAll();
		mgr.UndoLast();
		assertEquals(List.of("undo 2", "undo 1", "undo 0"), m_Log, "nothing before the start");
		assertEquals(0, mgr.getCurrentCommandIndex());
	}

	@Test
	void updateMergesTheSameCommand() {
		UndoManager mgr = UndoManager.getInstance("TEST_MERGE");
		Object slider = new Object();
		// The UPDATE with the same target and id joins the first step, while the same id on
		// another object becomes a step of its own.
		mgr.addCommand(cmd(slider, "S", 1, 0));
		mgr.addCommand(cmd(slider, "S", 5, 1), UndoManager.UPDATE);
		mgr.addCommand(cmd(new Object(), "S", 9, 0), UndoManager.UPDATE);
		assertEquals(3, mgr.getModel().size(), "another object's command is its own step");
		// Undoing the other object logs 0, and undoing the merged step logs 0 from its first
		// command; redo then applies 5, the value of the latest command.
		mgr.UndoLast();
		mgr.UndoLast();
		mgr.RedoLast();
		assertEquals(List.of("undo 0", "undo 0", "redo 5"), m_Log);
	}

	@Test
	void updateAfterUndoIsAStepOfItsOwn() {
		UndoManager mgr = UndoManager.getInstance("TEST_UPDATE_AFTER_UNDO");
		Object slider = new Object();
		// After its only step is undone, an UPDATE does not merge into that step, so undo
		// afterwards reverts only the new change.
		mgr.addCommand(cmd(slider, "S", 1, 0), UndoManager.UPDATE);
		mgr.UndoLast();
		mgr.addCommand(cmd(slider, "S", 7, 0), UndoManager.UPDATE);
		assertEquals(2, mgr.getModel().size(), "the new change is in the history");
		m_Log.clear();
		mgr.UndoLast();
		assertEquals(List.of("undo 0"), m_Log);
	}
}
