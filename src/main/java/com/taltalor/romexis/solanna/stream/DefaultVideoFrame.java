/*
 * Window that shows a video component above an optional control panel and sizes itself to the
 * incoming media. updateComponents rebuilds the content whenever the video component or the panel
 * is replaced, or fullscreen changes. Media dimension callbacks store the latest ProcessInfo,
 * which handleMediaDimensions uses either to fit the window to the video plus the panel or to
 * maximize it. Switching fullscreen disposes and reshows the frame so that its decoration can
 * change.
 */
package com.taltalor.romexis.solanna.stream;

import com.taltalor.romexis.solanna.stream.client.StreamingClient;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Toolkit;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * JFrame for displaying video stream output.
 * 
 */
public class DefaultVideoFrame extends JFrame implements StreamingClient.MediaDimensionsListener {
	private static final long serialVersionUID = 4687704604856252510L;
	private static final Logger logger=Logger.getLogger(DefaultVideoFrame.class);
	
	private Component m_videoComponent=null;
	private int m_controlPanelWidth;
	private int m_controlPanelHeight;
	private JPanel m_controlPanel=null;
	
	private boolean m_fullscreen=false;
	
	protected StreamingClient.ProcessInfo m_processInfo=null;
		
	public DefaultVideoFrame(String title, GraphicsConfiguration gc) {
		super(title, gc);
		// A vertical box stacks components in the order they are added, so the video sits above
		// the control panel.
		this.getContentPane().setLayout(new BoxLayout(this.getContentPane(), BoxLayout.Y_AXIS));
		this.setResizable(true);
		this.setAlwaysOnTop(true);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.pack();
		this.setFocusable(true);
	}
	
	/**
	 * Update the JPanel which contains GUI for controlling video stream.
	 * @param controlPanel GUI for controlling the video
	 */
	public void updateControlPanel(JPanel controlPanel) {
		logger.debug("updateControlPanel()");
		m_controlPanel=controlPanel;
		this.updateComponents();
	}
	
	public void setVideoComponent(Component c) {
		m_videoComponent=c;
		logger.debug("Add video comp");
		this.updateComponents();
	}

	protected void updateComponents() {
		// Clearing and re-adding keeps the video first, whatever order the setters were called in.
		this.getContentPane().removeAll();
		if (m_videoComponent!=null) {
			this.add(m_videoComponent);
		}
		// In fullscreen the control panel is left out so that the video fills the window.
		if (m_controlPanel!=null && !m_fullscreen) {
			m_controlPanelHeight=m_controlPanel.getPreferredSize().height;
			m_controlPanelWidth=0;
			this.add(m_controlPanel);
		} else {
			m_controlPanelHeight=0;
			m_controlPanelWidth=0;
		}
		this.pack();
	}

	@Override
	public void onMediaDimensions(int width, int height, StreamingClient.ProcessInfo processInfo) {
		// Stored even while in fullscreen, so that leaving fullscreen can resize the window from
		// the latest dimensions.
		m_processInfo=processInfo;
		if (!m_fullscreen) {
			this.handleMediaDimensions(m_processInfo);
		}
	}
	
	protected void handleMediaDimensions(StreamingClient.ProcessInfo processInfo) {
		if (processInfo==null) {
			return;
		}
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		
		logger.debug("Check screen "+processInfo.m_originalWidth+" "+screenSize.getWidth());
		// A displayed width of 0 means it is unknown. The content is then sized to the video plus
		// the panel height, for example 640x480 with a 40 px panel gives 640x520. This branch and
		// the last one read m_controlPanel, so it must be set before they run.
		if (processInfo.m_displayedWidth==0) {
			// displayed width unknown
			this.getContentPane().setPreferredSize(new Dimension(
					processInfo.m_originalWidth,
					processInfo.m_originalHeight+m_controlPanel.getPreferredSize().height)
				);
			this.pack();
			this.setExtendedState(JFrame.NORMAL);
			logger.debug("W "+processInfo.m_originalWidth+", H "+processInfo.m_originalHeight);
		} else if (processInfo.m_originalWidth>processInfo.m_displayedWidth) {
			// video is wider than the displayed area
			this.pack();
			// Reached when, for example, the original width is 1920 and the displayed width is
			// 1280. The OR keeps any other state bits already set.
			this.setExtendedState(this.getExtendedState() | JFrame.MAXIMIZED_BOTH);
			logger.debug("Use full screen for this");
		} else {
			this.getContentPane().setPreferredSize(new Dimension(
					processInfo.m_originalWidth,
					processInfo.m_originalHeight+m_controlPanel.getPreferredSize().height)
				);
			this.pack();
			this.setExtendedState(JFrame.NORMAL);
			logger.debug("W "+processInfo.m_originalWidth+", H "+processInfo.m_originalHeight);
		}
	}
	
	public void toggleFullScreen() {
		logger.debug("Toggling full screen");
		m_fullscreen=!m_fullscreen;
		// Flips the mode unconditionally, unlike setFullScreen.
		this.setFullScreenState(m_fullscreen);
	}

	public void setFullScreen(boolean fullscreen) {
		// Returning early here avoids disposing and reshowing the frame when nothing would change.
		if (m_fullscreen==fullscreen) {
			logger.debug("Already full screen");
			return;
		}
		logger.debug("Set full screen "+fullscreen);
		m_fullscreen=fullscreen;
		this.setFullScreenState(m_fullscreen);
	}
	
	protected void setFullScreenState(boolean fullscreen) {
		// Swing allows setUndecorated only on a frame that is not displayable, so the frame is
		// disposed first and made visible again at the end.
		this.dispose();
		if (fullscreen) {
			// Resetting to NORMAL first means the maximize below is applied from a known state.
			this.setExtendedState(JFrame.NORMAL);
			this.setUndecorated(m_fullscreen);
			this.updateComponents();
			this.setExtendedState(this.getExtendedState() | JFrame.MAXIMIZED_BOTH);
		} else {
			this.setUndecorated(m_fullscreen);
			this.updateComponents();
			// Restores the windowed size from the last stored dimensions; this does nothing if
			// none have arrived yet.
			this.handleMediaDimensions(m_processInfo);
		}
		this.setFocusable(true);
		this.setVisible(true);
	}
	

	
	public void close() {
		logger.debug("Close");
	}
}
