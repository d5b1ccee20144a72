package renvitec.smiledesign;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class SmileDesignReportDlgTest {

	static JButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText()))
				return (JButton) child;
			if (child instanceof Container) {
				JButton b = button((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	@Test
	void saveGivesZeroAndCancelTwo() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			SmileDesignReportDlg dlg = new SmileDesignReportDlg(frame, "Smile Design Report", false);
			dlg.setClinic("Clinic A");
			dlg.setVisible(true);
			button(dlg, "Save Report").doClick();
			assertEquals(0, dlg.getReturnValue());
			assertFalse(dlg.isVisible());
			assertEquals("Clinic A", dlg.getClinic());

			dlg.setVisible(true);
			button(dlg, "Cancel").doClick();
			assertEquals(2, dlg.getReturnValue());
			dlg.dispose();
			frame.dispose();
		});
	}
}
