/*
 * Loads GlobalSetting rows into RxSettings' static store and checks number and text lookups with
 * their defaults. It then stores a value too long for one row across several keys through a
 * recording IBaseProxy and reads it back joined. Each test replaces the static store first,
 * because it persists between tests.
 */
package ralradex.types;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

import ralradex.iserver.IBaseProxy;
import ralradex.typesg.GlobalSetting;

class RxSettingsTest {

	@Test
	void lookupGivesStoredValueElseCallersDefault() {
		RxSettings.setGlobalSettings(Arrays.asList(new GlobalSetting(3, 0, 90, null), new GlobalSetting(22, 0, 0, "dc1.local"),
				new GlobalSetting(23, 7, 0, "personal")));
		assertEquals(90, RxSettings.getGN(3, -1));
		assertEquals(-1, RxSettings.getGN(17, -1));
		assertEquals("dc1.local", RxSettings.getGS(22, ""));
		assertEquals("", RxSettings.getGS(23, ""), "a person's row is not the global value");
		assertEquals("fallback", RxSettings.getGS(3, "fallback"), "a row without text gives the default");
	}

	@Test
	void multiRowValueIsSplitStoredAndJoined() throws Exception {
		RxSettings.setGlobalSettings(new LinkedList<GlobalSetting>());
		List<Object[]> calls = new LinkedList<Object[]>();
		// The proxy records every call and answers with the call's second argument, so the first
		// recorded call shows the row list that upsertMultiRowGlobalSetting sent.
		IBaseProxy proxy = (IBaseProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IBaseProxy.class },
				(p, m, args) -> {
					calls.add(args);
					return args[1];
				});
		List<Integer> keys = Arrays.asList(710, 711, 712);
		// MULTI_ROW_LENGTH characters fill the first row and the five-character rest fills the
		// second. The third key still gets a row, with empty text.
		String value = "x".repeat(RxSettings.MULTI_ROW_LENGTH) + "tail;";
		RxSettings.upsertMultiRowGlobalSetting(proxy, keys, value, 5, 5);

		@SuppressWarnings("unchecked")
		LinkedList<GlobalSetting> sent = (LinkedList<GlobalSetting>) calls.get(0)[1];
		assertEquals(3, sent.size());
		assertEquals("tail;", sent.get(1).getStringValue());
		assertEquals("", sent.get(2).getStringValue());
		assertEquals(value, RxSettings.getMultiRowGlobalSetting(keys, 5));
		assertEquals("", RxSettings.getMultiRowGlobalSetting(keys, 6));

		// A single key cannot hold a value longer than one row.
		assertThrows(IllegalArgumentException.class,
				() -> RxSettings.upsertMultiRowGlobalSetting(proxy, Arrays.asList(710), value, 5, 5));
	}
}
