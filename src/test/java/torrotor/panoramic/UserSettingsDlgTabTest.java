package torrotor.panoramic;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The bits of the display options mask that the user settings' boxes keep. */
class UserSettingsDlgTabTest {

	@Test
	void eachBoxKeepsItsBitAndClearingKeepsTheMaskSixteenBitsWide() {
		ActionController controller = new ActionController(null, null, null, null, false);
		// a stored mask with bits above the options (from 16 up)
		UserSettingsDlgTab tab = new UserSettingsDlgTab(null, controller, 0x300ff, "E");
		tab.createGeneralSettings();

		tab.m_RulerCB.setSelected(false);
		assertEquals(0xfe, tab.getValues(), "a cleared bit drops the bits from 16 up");
		tab.m_CoronalAllLinesCB.setSelected(false);
		assertEquals(0x7e, tab.getValues());
		assertFalse(controller.isShowAllSlices("Y"));

		// nerves and implants are shown while their bit is clear
		tab.m_NervesCB.setSelected(false);
		tab.m_ImplantsCB.setSelected(false);
		assertEquals(0x37e, tab.getValues());
		tab = new UserSettingsDlgTab(null, controller, 0x303ff, "E");
		tab.createGeneralSettings();
		tab.m_NervesCB.setSelected(false);
		tab.m_NervesCB.setSelected(true);
		assertEquals(0x2ff, tab.getValues(), "ticking nerves clears 0x100 and the bits from 16 up");
		tab.m_ImplantsCB.setSelected(false);
		tab.m_ImplantsCB.setSelected(true);
		assertEquals(0xff, tab.getValues());
	}
}
