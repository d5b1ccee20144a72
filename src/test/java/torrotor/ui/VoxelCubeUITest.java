/*
 * Runs VoxelCubeUI with a real ImageController: once the controller opens a volume, the slices
 * start in the middle. The mouse wheel, keys and moveSlice then move them without leaving the
 * volume, and the axial panel paints its voxels. A named view then brings back the slice and the
 * controller's window and level after a reset.
 */
package torrotor.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;

class VoxelCubeUITest {

	@Test
	void explorerShowsTheSlicesThroughTheCrossAndMovesThem() {
		ImageController ic = new ImageController(null, null, null, null, true, null, null);
		ActionController ac = new ActionController(ic, null, null, null, true);
		VoxelCubeUI ui = new VoxelCubeUI(null, false, null, null, ic, ac);
		ic.addImageChangeListener(ui);
		// The volume is four wide, three high and five frames deep, all 0 but voxel (0, 0) of
		// frame 4.
		short[][] frames = new short[5][4 * 3];
		frames[4][0] = 3000;
		CImage volume = new CImage(new ImageInfo(), (byte[]) null);
		volume.setRawImage(new RawImage(4, 3, 5, frames, null));
		ic.setCImage(volume, 0);
		ic.openImage();

		assertEquals(2, ui.getSliceIndex(CubeOrientation.DIR_Z), "the middle of 5 frames");
		// A unit-scroll wheel event of rotation 2, the last argument, moves the axial slice from 2
		// to 4.
		ui.getPanel(CubeOrientation.DIR_Z).getSlicePanelPainter().dispatchEvent(
				new java.awt.event.MouseWheelEvent(ui.getPanel(CubeOrientation.DIR_Z).getSlicePanelPainter(), java.awt.event.MouseEvent.MOUSE_WHEEL,
						0, 0, 1, 1, 0, false, java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 2));
		assertEquals(4, ui.getSliceIndex(CubeOrientation.DIR_Z));
		ui.keyPressed(KeyEvent.VK_UP, false, false);
		assertEquals(4, ui.getSliceIndex(CubeOrientation.DIR_Z), "kept inside the volume");
		ui.keyPressed(KeyEvent.VK_DOWN, true, false);
		assertEquals(0, ui.getSliceIndex(CubeOrientation.DIR_Z));

		// Starting from the middles 2 and 1 of width 4 and height 3, these moves put the cross at
		// x = 0, y = 0 on frame 0 + 4 = 4, the bright voxel's frame.
		ui.moveSlice(CubeOrientation.DIR_Z, 4);
		ui.moveSlice(CubeOrientation.DIR_X, -2);
		ui.moveSlice(CubeOrientation.DIR_Y, -1);
		javax.swing.JComponent axial = ui.getPanel(CubeOrientation.DIR_Z).getSlicePanelPainter();
		axial.setSize(40, 30);
		BufferedImage shot = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		axial.paint(shot.getGraphics());
		assertEquals(0xFFFFFF, shot.getRGB(8, 8) & 0xFFFFFF, "the bright voxel (0, 0) of frame 4, beside the lines through the cross at (0, 0)");
	}

	@Test
	void namedViewBringsBackTheCrossAndTheWindow() {
		ImageController ic = new ImageController(null, null, null, null, true, null, null);
		VoxelCubeUI ui = new VoxelCubeUI(null, false, null, null, ic, null);
		CImage volume = new CImage(new ImageInfo(), (byte[]) null);
		volume.setRawImage(new RawImage(8, 8, 8, new short[8][64], null));
		ic.setCImage(volume, 0);
		ic.openImage();
		// The middle of 8 frames is 4, so 3 more gives 7.
		ui.moveSlice(CubeOrientation.DIR_Z, 3);
		ic.setVoxelCubeWindowLevel(400, 1200);

		// as the module saves a named view: the main plane's view with the UI's attributes first
		sellemex.types.CView3d view = ui.getOrientations()[0].getView(ui);
		java.util.LinkedList<sellemex.typesg.ViewAttrib> attribs = ui.getViewAttributes(view.getViewID(), true);
		attribs.addAll(view.getViewAttributes());
		view.setViewAttributes(attribs);
		ic.addVoxelCubeView(0, view, 1);
		// The reset and the new window and level undo both, so the checks below pass only if
		// setView restores them from the stored view.
		ui.resetView();
		ic.setVoxelCubeWindowLevel(1, 1);
		assertEquals(4, ui.getSliceIndex(CubeOrientation.DIR_Z), "back in the middle");

		ui.setView(0, ic.getViews(true).getFirst(), true, true);

		assertEquals(7, ui.getSliceIndex(CubeOrientation.DIR_Z));
		assertEquals(400, ic.getVoxelCubeWindow());
		assertEquals(1200, ic.getVoxelCubeLevel());
		assertEquals("E", ic.getViews(true).getFirst().getViewAttribute(28).getStringValue());
	}
}
