package torrotor.panoramic;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import torrotor.res.ResImg3D;

class UserSettingsDlgTabTest {

	private static JCheckBox box(JPanel panel, String text) {
		for (java.awt.Component c : panel.getComponents())
			if (c instanceof JCheckBox && text.equals(((JCheckBox) c).getText()))
				return (JCheckBox) c;
		return null;
	}

	@Test
	void boxesReachTheControllerAndTheStoredValues() {
		ActionController controller = new ActionController(null, null, null, null, true);
		UserSettingsDlgTab tab = new UserSettingsDlgTab(null, controller, 0xff, "E");
		JPanel panel = tab.createGeneralSettings();
		assertTrue(controller.isShowCursor("Z"), "ticked at first, shown at first");

		box(panel, ResImg3D.L_AXIAL_LINE).setSelected(false);
		box(panel, ResImg3D.L_SECONDARY_SAGITTAL_LINES).setSelected(false);

		assertFalse(controller.isShowCursor("Z"));
		assertTrue(controller.isShowCursor("X"));
		assertFalse(controller.isShowAllSlices("X"));
		assertEquals(0xff & ~4 & ~0x20, tab.getValues());
	}

	@Test
	void pickedGridFocusesItsMiddleCell() {
		ActionController controller = new ActionController(null, null, null, null, true);
		UserSettingsDlgTab tab = new UserSettingsDlgTab(null, controller, 0, "E");
		tab.new GridSizeReceiver("P").setGridSize(3, 4, true);
		assertArrayEquals(new int[] { 12, 4, 4 }, controller.getGridSize("P"), "row 1 (of 0-3), column 1");
		tab.new GridSizeReceiver("T").setGridSize(0, 2, true);
		assertNull(controller.getGridSize("T"), "cancelled");
	}
}
