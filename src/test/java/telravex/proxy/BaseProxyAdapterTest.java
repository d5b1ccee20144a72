/*
 * Writes local settings through one BaseProxyAdapter backed by a ViewerData file. It then reads
 * them through a second adapter built on the same file, as a restarted viewer would. It checks
 * that an update replaces a setting instead of adding one. It also checks that a selection with
 * setting ID 0 is expected to return every setting of one device.
 */
package telravex.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralradex.typesg.LocalSetting;
import telravex.model.ViewerData;

/** The stand-alone viewer's local settings, written and read through its base proxy. */
class BaseProxyAdapterTest {

	@TempDir
	Path m_Dir;

	/**
	 * Builds a device/setting-ID key with an int value. Selections and the old side of an update
	 * pass 0 as the value.
	 */
	private static LocalSetting setting(int device, int id, int value) {
		LocalSetting s = new LocalSetting();
		s.setDeviceID(device);
		s.setSettingID(id);
		s.setIntValue(value);
		return s;
	}

	@Test
	void localSettingsAreKeptAcrossViewerStarts() throws Exception {
		File file = m_Dir.resolve("viewer-settings.ser").toFile();
		BaseProxyAdapter proxy = new BaseProxyAdapter(new ViewerData(file));
		proxy.insertLocalSetting(setting(1, 560, 8554));
		proxy.insertLocalSetting(setting(1, 561, 1));
		proxy.insertLocalSetting(setting(2, 560, 9000));
		// The first argument names the setting to replace by device and ID. Its value 0 differs
		// from the stored 8554.
		proxy.updateLocalSetting(setting(1, 560, 0), setting(1, 560, 8555));

		// A fresh adapter and ViewerData on the same file, so every value read comes from what the
		// first adapter left in it.
		BaseProxyAdapter restarted = new BaseProxyAdapter(new ViewerData(file));
		assertEquals(8555, restarted.selectLocalSettings(setting(1, 560, 0)).getFirst().getIntValue());
		assertEquals(1, restarted.selectLocalSettings(setting(1, 560, 0)).size(), "the update replaces the setting");
		// Device 1 has settings 560 and 561. Device 2's entry must not be counted.
		assertEquals(2, restarted.selectLocalSettings(setting(1, 0, 0)).size(), "all settings of workstation 1");
	}
}
