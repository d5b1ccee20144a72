package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.uikit.RxDialog;
import sellemex.iclient.I3DImagingServices;

/** The radiology findings window of the 3D module (feature 125): its panel is filled by the radiology control. */
public class RadiologyDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	private final JPanel m_Panel = new JPanel(new BorderLayout());

	public RadiologyDlg(Frame owner, I3DImagingServices module, IRxApplication app) {
		super(owner, "Radiology", false);
		m_OutermostPanel.add(m_Panel, BorderLayout.CENTER);
		setSize(360, 480);
	}

	public JPanel getPanel() {
		return m_Panel;
	}
}
