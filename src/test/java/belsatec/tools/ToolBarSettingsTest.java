/*
 * Saves toolbar setting items for one user through ToolBarSettings, then reads them back with a
 * second instance. The visibility flags can only be checked once a toolbar panel with the same
 * main and sub ids has been created. A second test encodes a fresh item to its hex form.
 */
package belsatec.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JButton;

import org.junit.jupiter.api.Test;

import belsatec.tools.ToolBarSettings.SettingItem;
import belsatec.ui.RomexisToolBar;
import ralradex.iserver.IBaseProxy;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Person;

class ToolBarSettingsTest {

	@Test
	void itemsAreSavedInTheUsersSettingRowsAndReadBack() throws Exception {
		// Starts from an empty global settings list, so only rows written by this test can be read
		// back.
		RxSettings.setGlobalSettings(new LinkedList<GlobalSetting>());
		// Each call on the proxy answers with its second argument, so whatever the settings code
		// passes there comes back as the result.
		IBaseProxy proxy = (IBaseProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IBaseProxy.class },
				(p, m, args) -> args[1]);
		Person person = new Person();
		person.setPersonID(42);
		CUser user = new CUser(new CPerson(person, null, null), null, null, null);

		ToolBarSettings settings = new ToolBarSettings(proxy);
		settings.setUser(user);
		// Main id 3, sub id 7, button ids 0 to 2.
		SettingItem item = new SettingItem(3, 7, new int[] { 0, 1, 2 });
		item.setShowButtonText(true);
		// Hides the panel at position 1, which is the only flag expected false after reading back.
		item.setPanelVisibe(1, false);
		settings.putSettingItem(item);
		// An item put and then removed before saving is not written, which is why one item is read
		// back.
		settings.putSettingItem(new SettingItem(3, 8, new int[] { 10 }));
		settings.removeSettingItem(3, 8);
		settings.saveSettings();

		ToolBarSettings again = new ToolBarSettings(proxy);
		again.setUser(user);
		assertEquals(1, again.getAllSettingItems().size());
		SettingItem read = again.getSettingItems(3, 7).getFirst();
		// the visibility is decoded once the toolbar with its button ids is there
		LinkedList<AbstractButton> buttons = new LinkedList<AbstractButton>();
		for (int n = 0; n < 3; n++)
			buttons.add(new JButton("b" + n));
		// Registers a toolbar with main 3 and sub 7 and three buttons, giving the read item the
		// button ids it decodes against.
		RomexisToolBar.createToolBarPanel("Group", buttons, 0, 3, 7, false, false);
		assertTrue(read.isPanelVisibe(0));
		assertFalse(read.isPanelVisibe(1));
		assertTrue(read.isShowButtonText());
		assertFalse(read.isShowGroupTitle());
	}

	@Test
	void aNewItemWithoutButtonIdsIsSavedWithItsIdsAndFlags() throws Exception {
		// Made with no button ids, so only its ids and flags go into the encoded string.
		SettingItem item = new SettingItem(5, 9, null);
		item.setShowGroupTitle(true);
		// main ID 5, sub ID 9, group titles on
		assertEquals("a250000", item.encodeToHexString());
	}
}
