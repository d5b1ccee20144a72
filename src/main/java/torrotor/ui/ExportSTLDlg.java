/*
 * A modal dialog takes a threshold, a downsample factor and a target file, and on OK writes the
 * surface of the volume at that threshold as STL, then reports the triangle count. The export
 * method does the whole job by itself and can be called without showing the dialog. It samples
 * every factor-th voxel into a short grid and runs MarchingCubes at the threshold, with a voxel
 * spacing of the pixel size times the factor. It then passes the resulting vertices and indices to
 * StlFileWriter. On failure the error is logged and shown, and the dialog stays open; success or
 * Cancel disposes it.
 */
package torrotor.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import javax.vecmath.Point3f;

import belsatec.res.img.ResImg;
import ralradex.tools.RxLogWriter;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import torrotor.renderer.MarchingCubes;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

/**
 * Exports the surface of the volume at a threshold (e.g. the bone as the 3D view shows it) as an
 * STL file: the threshold starts at the 3D view's, the volume may be downsampled first, points are
 * in millimetres.
 */
public class ExportSTLDlg extends JDialog {

	private static final long serialVersionUID = 1L;

	private final CImage m_CImage;
	private final JSpinner m_Threshold;
	private final JComboBox<String> m_Downsample = new JComboBox<String>(new String[] { "1", "2", "4" });
	private final JTextField m_File = new JTextField(28);

	/** mode, threshold and transparency: the 3D view's before the export changed them. */
	public ExportSTLDlg(JFrame owner, CImage cimage, RendererPanelRT renderer, int mode, int threshold, double transparency) {
		super(owner, ResImg3D.L_EXPORT, true);
		m_CImage = cimage;
		// The starting threshold is the renderer's when it is positive; otherwise it is the
		// threshold passed in.
		int start = renderer != null && renderer.getThreshold() > 0 ? renderer.getThreshold() : threshold;
		// The spinner spans the full signed 16-bit range, the same type as the sampled voxels, and
		// steps by 50.
		m_Threshold = new JSpinner(new SpinnerNumberModel(start, -32768, 32767, 50));
		// Index 1 preselects a downsample factor of 2.
		m_Downsample.setSelectedIndex(1);
		JPanel fields = new JPanel(new GridLayout(0, 2, 6, 4));
		fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		fields.add(new JLabel("Threshold"));
		fields.add(m_Threshold);
		fields.add(new JLabel("Downsample"));
		fields.add(m_Downsample);
		fields.add(new JLabel("File"));
		JPanel file = new JPanel(new BorderLayout());
		file.add(m_File, BorderLayout.CENTER);
		JButton browse = new JButton("...");
		browse.addActionListener(e -> {
			JFileChooser fc = new JFileChooser();
			fc.setSelectedFile(new File("surface.stl"));
			if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
				m_File.setText(fc.getSelectedFile().getAbsolutePath());
		});
		file.add(browse, BorderLayout.EAST);
		fields.add(file);
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			try {
				// Index i maps to a factor of 1 << i, that is 1, 2 or 4.
				int triangles = export(new File(m_File.getText()), (Integer) m_Threshold.getValue(), 1 << m_Downsample.getSelectedIndex());
				JOptionPane.showMessageDialog(this, triangles + " triangles", ResImg3D.L_EXPORT, JOptionPane.INFORMATION_MESSAGE);
				dispose();
			} catch (Exception ex) {
				RxLogWriter.writeLogMsg("ExportSTLDlg: export failed", ex);
				JOptionPane.showMessageDialog(this, ex.getMessage(), ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			}
		});
		JButton cancel = new JButton(ResImg.L_CANCEL);
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	/** Writes the surface at the threshold, every factor-th voxel, to file; returns the number of triangles. */
	public int export(File file, int threshold, int factor) throws Exception {
		RawImage raw = m_CImage.getRawImage();
		if (raw == null)
			throw new Exception("The volume is not loaded");
		// Ceiling division keeps the last partial block; for example, a width of 501 with factor 2
		// gives 251 samples, the last at x = 500.
		int sx = (raw.getWidth() + factor - 1) / factor, sy = (raw.getHeight() + factor - 1) / factor, sz = (raw.getNumFrames() + factor - 1) / factor;
		// Each slice is one row of the array, with voxels laid out as y * sx + x.
		short[][] data = new short[sz][sx * sy];
		for (int z = 0; z < sz; z++)
			for (int y = 0; y < sy; y++)
				for (int x = 0; x < sx; x++)
					data[z][y * sx + x] = raw.getData16()[z * factor][(y * factor) * raw.getWidth() + x * factor];
		// The spacing is in millimetres; for example, a 0.2 mm pixel with factor 2 gives 0.4 mm
		// along each axis.
		float d = (float) (m_CImage.getPixelSize_mm() * factor);
		MarchingCubes mc = new MarchingCubes(false, null);
		// The region passed covers the whole sampled grid on all three axes.
		mc.GenerateSurface(data, (short) threshold, sx, sy, sz, 0, sx, 0, sy, 0, sz, d, d, d);
		int[] indices = mc.getCopyOfIndices();
		Point3f[] vertices = mc.getCopyOfVertices();
		StlFileWriter.writeSTL(vertices, null, indices, file);
		// Each triangle takes three indices, so the count is the index count divided by 3.
		return indices.length / 3;
	}
}
