/*
 * Checks RomexisToolBar's rule for buttons per row and the panel it builds for a button group. The
 * panel is a grid, and button texts move into tooltips. Building a group again for the same main
 * and sub ids leaves one entry in the toolbar info list, with the new button ids.
 */
package belsatec.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GridLayout;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class RomexisToolBarTest {

	@Test
	void buttonsPerRowRule() {
		// Eight buttons: 0 gives one row of 8, -6 gives rows of at most 6, and 3 gives 3 per row.
		assertEquals(8, RomexisToolBar.getButtonsPerRow(0, 8), "0 puts all in one row");
		assertEquals(6, RomexisToolBar.getButtonsPerRow(-6, 8), "-n puts at most n in a row");
		assertEquals(3, RomexisToolBar.getButtonsPerRow(3, 8), "n spreads them over n rows");
	}

	@Test
	void groupIsLaidOutAndListedWithItsButtonIds() {
		LinkedList<AbstractButton> buttons = new LinkedList<AbstractButton>();
		for (int i = 0; i < 8; i++)
			buttons.add(new JButton("B" + i));
		// Eight buttons with -6 yield a grid six columns wide holding all eight buttons.
		JPanel group = RomexisToolBar.createToolBarPanel("View", buttons, -6, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
				RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S1, true, false);
		JPanel grid = (JPanel) group.getComponent(0);
		assertEquals(6, ((GridLayout) grid.getLayout()).getColumns());
		assertEquals(8, grid.getComponentCount());
		assertNull(buttons.get(0).getText(), "without button texts the text becomes the tooltip");
		assertEquals("B0", buttons.get(0).getToolTipText());

		// made again, e.g. for the next image: the toolbar settings find one group with the new ids
		buttons.removeLast();
		// Seven buttons this time; the entry for this main and sub id is replaced rather than
		// added to, so its ids are positions 0 to 6.
		RomexisToolBar.createToolBarPanel("View", buttons, -6, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
				RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S1, true, false);
		LinkedList<ToolBarInfo> infos = RomexisToolBar.m_ToolbarInfos.getToolbarInfos(RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
				RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S1);
		assertEquals(1, infos.size());
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 6 }, infos.get(0).button_ids);
	}
}
