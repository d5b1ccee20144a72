package torrotor.surfacescan;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/** The left canvas of a surface scan mode: the mode's own view (such as the list of the scans) over the mode panel's gradient. */
public class SurfaceCanvas3D extends JPanel {

	private static final long serialVersionUID = 1L;

	public SurfaceCanvas3D(Component view) {
		super(new BorderLayout());
		setOpaque(false);
		setAlignmentX(LEFT_ALIGNMENT);
		add(view, BorderLayout.CENTER);
	}
}
