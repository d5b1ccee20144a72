/*
 * Checks how RxCommandExecutor runs the commands for a list of keys. Commands wrapped in
 * RxSwingCommand run on the Swing event thread in the order their keys are given, while a plain
 * lambda runs at once on the calling thread. A key with no registered command, here
 * SET_SHOW_COMPARE_ON, is passed over.
 */
package belsatec.imodule;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class RxCommandExecutorTest {

	@Test
	void registeredCommandsRunInOrderOnTheEventThread() throws Exception {
		// A copy-on-write list, because entries are added from both the event thread and the test
		// thread.
		List<String> ran = new CopyOnWriteArrayList<String>();
		RxCommandExecutor.register(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, new RxSwingCommand(() -> ran.add("open " + SwingUtilities.isEventDispatchThread())));
		RxCommandExecutor.register(RxCommandKey.SmileDesignUI.CREATE_SD_REPORT, new RxSwingCommand(() -> ran.add("report")));
		RxCommandExecutor.register(RxCommandKey.SmileDesignUI.SET_CALIBRATE_ON, () -> ran.add("calibrate " + SwingUtilities.isEventDispatchThread()));
		RxCommandExecutor.execute(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, RxCommandKey.SmileDesignUI.SET_SHOW_COMPARE_ON,
				RxCommandKey.SmileDesignUI.CREATE_SD_REPORT, RxCommandKey.SmileDesignUI.SET_CALIBRATE_ON);
		// The empty task is queued behind whatever the executor posted to the event thread, so
		// once it returns, that work has run and can be asserted.
		SwingUtilities.invokeAndWait(() -> {});
		assertTrue(ran.contains("calibrate false"), "a plain command runs on the caller's thread");
		// Calibrate entries are filtered out because their place relative to the event-thread
		// entries is not fixed.
		assertEquals(List.of("open true", "report"), ran.stream().filter(s -> !s.startsWith("calibrate")).toList(),
				"swing commands run in order on the event thread; an unregistered key is passed over");
	}
}
