package renvitec.smiledesign;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Hands the design to a CAD/CAM program: the teeth picture (outlines with measurements) and the
 * face with the designed smile go as PNG files into a folder the user picks.
 */
public class SmileDesignCadCamExport {

	private final SmileDesignUI m_UI;
	private JFileChooser m_Chooser;

	public SmileDesignCadCamExport(SmileDesignUI ui) {
		m_UI = ui;
	}

	public void create() {
		m_Chooser = new JFileChooser();
		m_Chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		m_Chooser.setDialogTitle("CAD/CAM export folder");
		if (m_Chooser.showSaveDialog(m_UI.getMainPanel()) != JFileChooser.APPROVE_OPTION)
			return;
		File folder = m_Chooser.getSelectedFile();
		try {
			BufferedImage teeth = m_UI.getTeethImage();
			m_UI.createSmileImagesForExport();
			BufferedImage after = m_UI.getAfterImage();
			if (teeth != null)
				ImageIO.write(teeth, "png", new File(folder, "smiledesign_teeth.png"));
			if (after != null)
				ImageIO.write(after, "png", new File(folder, "smiledesign_face.png"));
			JOptionPane.showMessageDialog(m_UI.getMainPanel(), "Exported to " + folder.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(m_UI.getMainPanel(), "Export failed: " + e.getMessage());
		}
	}

	public void onCloseCadCamExport() {
		m_Chooser = null;
	}
}
