/*
 * Checks SelectionSet as it grows past its initial size, how it reads unset and out-of-range
 * indexes, and how it tracks the last selected index.
 */
package belsatec.uikit;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SelectionSetTest {

	@Test
	void selectDeselectAndGrowPastInitialSize() {
		SelectionSet ss = new SelectionSet(2);
		// Index 5 lies past the initial size of 2, so the set grows and pads the indexes in
		// between.
		ss.setSelected(5, true);
		assertTrue(ss.isSelected(5));
		assertFalse(ss.isSelected(3), "padded slots read as unselected");
		assertFalse(ss.isSelected(40), "past the end reads as unselected");
		assertEquals(5, ss.getLastSelected());

		ss.setSelected(1, true);
		assertEquals(1, ss.getLastSelected());
		ss.setSelected(5, false);
		assertFalse(ss.isSelected(5));
		assertTrue(ss.isSelected(1));
		// Only a newer selection changes the last selected index; deselecting does not.
		assertEquals(1, ss.getLastSelected(), "deselecting another index keeps the last selected");

		ss.clear();
		assertFalse(ss.isSelected(1));
	}
}
