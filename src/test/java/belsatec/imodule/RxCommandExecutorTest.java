package belsatec.imodule;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class RxCommandExecutorTest {

	@Test
	void registeredCommandsRunInOrderOnTheEventThread() throws Exception {
		List<String> ran = new ArrayList<String>();
		RxCommandExecutor.register(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, new RxSwingCommand(() -> ran.add("open " + SwingUtilities.isEventDispatchThread())));
		RxCommandExecutor.register(RxCommandKey.SmileDesignUI.CREATE_SD_REPORT, () -> ran.add("report"));
		RxCommandExecutor.execute(RxCommandKey.OPEN_SMILE_DESIGN_MODULE, RxCommandKey.SmileDesignUI.SET_CALIBRATE_ON,
				RxCommandKey.SmileDesignUI.CREATE_SD_REPORT);
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(List.of("report", "open true"), ran, "swing commands run later on the event thread; an unregistered key is passed over");
	}
}
