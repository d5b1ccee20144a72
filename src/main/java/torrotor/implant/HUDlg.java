/*
 * Shows in a non-modal dialog the HU value at the cross of the image controller's first explorer
 * orientation, read from its voxel cube. The value is recomputed on model changes and change
 * events from the action controller, on image opens and clears from the image controller, and on
 * change events from the cross itself. Each update hooks any cross object it has not seen before,
 * so the cross of a newly opened volume is followed too.
 */
package torrotor.implant;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JLabel;
import javax.vecmath.Point3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.RxDialog;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.VoxelCube;

/**
 * The HU dialog of the section view: the Hounsfield value at the explorer's cross, the voxel's
 * value with the volume's offset of -1000; it follows the cross of each volume opened.
 */
public class HUDlg extends RxDialog implements ModelChangeListener, ImageChangeListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Added to the raw voxel value, so a stored voxel of 1040 reads as 40 HU.
	 */
	static final int HU_OFFSET = -1000;

	private final ImageController m_ImageController;
	private final JLabel m_Value = new JLabel();
	private CrossCubeOrientation m_Cross;

	public HUDlg(Frame owner, ImageController imageController, ActionController actionController) {
		super(owner, "HU", false);
		m_ImageController = imageController;
		m_OutermostPanel.add(m_Value, BorderLayout.CENTER);
		actionController.addModelChangeListener(this);
		actionController.addChangeListener(e -> update());
		imageController.addImageChangeListener(this);
		addOkCancelPanel();
		update();
		pack();
	}

	/** The value at the cross, or null without a volume. */
	Integer getHUValue() {
		VoxelCube cube = m_ImageController.getVoxelCube();
		CrossCubeOrientation cross = m_ImageController.getExplorerOrientations()[0];
		if (cube == null || cross == null)
			return null;
		Point3d p = cross.getCrossPositionInData();
		// The cross position is rounded to the nearest voxel on each axis, so a cross at (10.4,
		// 20.6, 5.5) reads voxel (10, 21, 6).
		return cube.getVoxel((int) Math.round(p.x), (int) Math.round(p.y), (int) Math.round(p.z)) + HU_OFFSET;
	}

	private void update() {
		CrossCubeOrientation cross = m_ImageController.getExplorerOrientations()[0];
		// Only a cross object other than the last one seen gets a listener, so repeated updates do
		// not register the same cross again.
		if (cross != null && cross != m_Cross)
			(m_Cross = cross).addChangeListener(e -> update());
		Integer hu = getHUValue();
		m_Value.setText(hu == null ? "HU: -" : "HU: " + hu);
	}

	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		update();
	}

	@Override
	public void imageChangePerformed(ImageChangeEvent event) {
		update();
	}
}
