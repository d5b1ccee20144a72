package renvitec.ui;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.JFrame;

/** Which screen a window is on, and exclusive full screen on it. */
public class ScreenLocationUtil {

	/** The device of the screen that holds the window's centre (the default screen if none does). */
	public static GraphicsDevice getGraphicsDevice(Window w) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		if (w != null) {
			Rectangle b = w.getBounds();
			int cx = b.x + b.width / 2;
			int cy = b.y + b.height / 2;
			for (GraphicsDevice gd : ge.getScreenDevices()) {
				GraphicsConfiguration gc = gd.getDefaultConfiguration();
				if (gc.getBounds().contains(cx, cy))
					return gd;
			}
		}
		return ge.getDefaultScreenDevice();
	}

	public static Rectangle boundsOfScreen(Window w) {
		return getGraphicsDevice(w).getDefaultConfiguration().getBounds();
	}

	/** Exclusive full screen where the device offers it, else the frame is maximized on top. */
	public static void setFullScreenMode(JFrame frame) {
		GraphicsDevice gd = getGraphicsDevice(frame);
		if (gd.isFullScreenSupported()) {
			gd.setFullScreenWindow(frame);
		} else {
			frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
			frame.setAlwaysOnTop(true);
		}
	}

	public static void setFullScreenModeOff(JFrame frame) {
		GraphicsDevice gd = getGraphicsDevice(frame);
		if (gd.getFullScreenWindow() == frame)
			gd.setFullScreenWindow(null);
	}
}
