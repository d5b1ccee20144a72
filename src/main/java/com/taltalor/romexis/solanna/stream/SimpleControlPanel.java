/*
 * A horizontal Swing strip for manual testing. It holds two fixed-width URL combo boxes, then
 * Start stream, Stop stream, Freeze, Photo and a Rec toggle, and each control forwards its event
 * to the single Listener passed to the constructor. The constructor builds nothing, so init() must
 * run once before the panel is shown or setRecording is called. setStreamSource refills both
 * combos, and the stream and photo buttons send whichever URL is selected at click time.
 */
package com.taltalor.romexis.solanna.stream;

import com.taltalor.romexis.solanna.camera.StreamSource;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.apache.log4j.Logger;

/**
 * A simple little control panel with some buttons for testing / debugging stream process functions.
 * Only suitable for debugging, not for production or even in use at all unless really needed.
 *
 */
public class SimpleControlPanel extends JPanel {

	private static final long serialVersionUID = -4280781328759617178L;
	
	private static final Logger logger = Logger.getLogger(SimpleControlPanel.class);
	
	private static final int COMBO_WIDTH = 250;
	private static final int BUTTON_WIDTH = 80;
	private static final int X_SPACING = 50;
	
	/**
	 * URL arguments are the current combo selections, so they are null when a combo holds no
	 * items.
	 */
	public static interface Listener {
		void buttonStartStreaming(String url);
		void buttonStopStreaming();
		void buttonTakePhoto(String snapshotUrl);
		void buttonFreeze();

		void selectedSnapshotUrlChanged(String snapshotUrl);

		void buttonStartRecording();
		void buttonStopRecording();
	}
	
	final private Listener m_listener;
	
	JToggleButton m_recButton = null;
	JComboBox<String> m_streamUrls = new JComboBox<>();
	JComboBox<String> m_snapshotUrls = new JComboBox<>();
	
	protected SimpleControlPanel(Listener listener) {
		m_listener = listener;
	}
	
	protected void init() {
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		// Keeps the look-and-feel height but fixes the width at COMBO_WIDTH. Setting the maximum
		// equal to the preferred size stops BoxLayout from stretching the combo over spare width.
		Dimension d = m_streamUrls.getPreferredSize();
		m_streamUrls.setPreferredSize(new Dimension(COMBO_WIDTH, d.height));
		m_streamUrls.setMaximumSize(m_streamUrls.getPreferredSize());
		add(m_streamUrls);
		
		d = m_snapshotUrls.getPreferredSize();
		m_snapshotUrls.setPreferredSize(new Dimension(COMBO_WIDTH, d.height));
		m_snapshotUrls.setMaximumSize(m_snapshotUrls.getPreferredSize());
		// Fires on every selection change, including while setStreamSource clears and refills the
		// list, so the listener may see intermediate values or null.
		m_snapshotUrls.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String target = (String)m_snapshotUrls.getSelectedItem();
				m_listener.selectedSnapshotUrlChanged(target);
			}
		});
		add(m_snapshotUrls);
		
		add(Box.createRigidArea(new Dimension(X_SPACING, 0)));

		JButton streamButton = new JButton("Start stream");
		streamButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				String target = (String)m_streamUrls.getSelectedItem();
				logger.debug("Starting stream "+target);
				
				// Listener exceptions are printed and swallowed here and in the next three
				// buttons, so they do not propagate into the event dispatch; the Rec handler has
				// no such catch.
				try {
					m_listener.buttonStartStreaming(target);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		add(streamButton);
		
		JButton stopStreamButton = new JButton("Stop stream");
		stopStreamButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				logger.debug("Stopping stream");
				try {
					m_listener.buttonStopStreaming();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		add(stopStreamButton);
		
		JButton freezeButton = new JButton("Freeze");
		freezeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				logger.debug("Freezing");
				try {
					m_listener.buttonFreeze();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		
		add(freezeButton);

		JButton photoButton = new JButton("Photo");
		photoButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				logger.debug("Taking photo");
				try {
					String snapshotUrl = (String)m_snapshotUrls.getSelectedItem();
					m_listener.buttonTakePhoto(snapshotUrl);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		
		add(photoButton);
		
		m_recButton = new JToggleButton("Rec");
		m_recButton.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// One toggle drives both start and stop recording, because the ItemListener sees
				// both transitions.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					logger.debug("Start recording");
					m_listener.buttonStartRecording();
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					logger.debug("Stop recording");
					m_listener.buttonStopRecording();
				}
			}
		});
		
		add(m_recButton);
		
		
		setSize(330, streamButton.getHeight());
	}
	
	/**
	 * Needs init() to have created the toggle. setSelected fires the ItemListener above only when
	 * the state actually changes, so this calls the listener's start or stop only when the toggle
	 * changes.
	 */
	public void setRecording(boolean recording) {
		m_recButton.setSelected(recording);
	}

	public void setStreamSource(StreamSource source) {
		// Clearing first makes this a replacement rather than an append; source must be non-null.
		m_streamUrls.removeAllItems();
		for (String url: source.getStreamUrls()) {
			m_streamUrls.addItem(url);
		}
		m_snapshotUrls.removeAllItems();
		for (String url: source.getSnapshotUrls()) {
			m_snapshotUrls.addItem(url);
		}
	}
}
