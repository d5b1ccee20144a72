/*
 * Checks that createVmParameters turns the global setting into separate VM arguments, leaves out
 * any -D whose property is already set locally, and adds -Dsolanna.mode=lowlatency when low
 * latency is wanted and the setting names no mode.
 */
package renvitec.solanna;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;

class SolannaClientPropertiesTest {

	@Test
	void streamVmParametersFromTheGlobalSettingLessLocalOnes() {
		RxSettings.setGlobalSettings(List.of(new GlobalSetting(670, 0, 0, "-Xmx1g  -Dsct.alpha=1 -Dsct.beta=2")));
		System.setProperty("sct.beta", "local");
		SolannaClientProperties props = SolannaClientProperties.getInstance();
		props.setLowLatencyDesired(true);
		List<String> params = props.createVmParameters();
		assertTrue(params.containsAll(List.of("-Xmx1g", "-Dsct.alpha=1", "-Dsolanna.mode=lowlatency")), params.toString());
		assertFalse(params.contains("-Dsct.beta=2"), "a parameter set locally is left out");

		RxSettings.setGlobalSettings(List.of(new GlobalSetting(670, 0, 0, "-Dsolanna.mode=quality")));
		// When the setting names a mode, the result is exactly that one argument and the
		// low-latency wish adds nothing.
		assertEquals(List.of("-Dsolanna.mode=quality"), props.createVmParameters(), "an explicit mode wins");
		System.clearProperty("sct.beta");
	}
}
