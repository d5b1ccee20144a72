/*
 * Sends synthetic mouse events to an ImageView that a TeethHolderController listens on. It first
 * drags the teeth by a tooth's centre, then drags the right end handle outward, and checks the
 * holder's location and width after each drag. The controller records each drag on the
 * smile-design UndoManager: two undos return to the start and one redo repeats the move.
 */
package renvitec.smiledesign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import belsatec.ui.ImageControl;
import belsatec.ui.UndoManager;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.TeethHolder;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

class TeethHolderControllerTest {

	/**
	 * Maps an image point to view pixels with the view's zoom and offset, the reverse of the
	 * controller's mapping; e.g. zoom 0.5 and offset (0,0) put image point (400,300) at (200,150).
	 */
	private static void mouse(ImageView view, int id, Point2D imagePoint) {
		double z = view.getZoomFactor();
		Point o = view.getOffset();
		int x = (int) Math.round(o.x + imagePoint.getX() * z), y = (int) Math.round(o.y + imagePoint.getY() * z);
		MouseEvent e = new MouseEvent(view, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
		view.dispatchEvent(e);
	}

	/** Dragging the teeth moves them, dragging an end handle scales them; each drag is undone and redone. */
	@Test
	void dragMovesAndScalesTheTeethWithUndo() {
		CDecodedImage cd = new CDecodedImage(new CImage(new ImageInfo(), null));
		cd.setImage(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), false);
		ImageControl ctrl = new ImageControl(null, cd);
		ImageView view = ctrl.getImageView();
		view.setSize(400, 300);

		TeethHolder th = new TeethHolder(null);
		th.setCaliber(0.1);
		th.createDefaultList(0);
		th.setLocation(400, 300);
		TeethHolderController controller = new TeethHolderController(ctrl, th);
		// the workspace hands it the view's mouse events once it enables it
		view.addMouseListener(controller);
		view.addMouseMotionListener(controller);
		// The controller is given the view's zoom after the view has its size.
		controller.setViewScale(view.getZoomFactor());
		controller.enableUndoManager();
		UndoManager undo = UndoManager.getInstance(UndoManager.UNDO_MANAGER_MODULE_SMILEDESIGN);

		// Pressing on tooth 6's centre hits the teeth and starts a move; a 40,20 drag moves the
		// location from (400,300) to (440,320).
		Point2D start = th.getTooth(6).getCenter();
		mouse(view, MouseEvent.MOUSE_PRESSED, start);
		mouse(view, MouseEvent.MOUSE_DRAGGED, new Point2D.Double(start.getX() + 40, start.getY() + 20));
		mouse(view, MouseEvent.MOUSE_RELEASED, new Point2D.Double(start.getX() + 40, start.getY() + 20));
		assertEquals(440, th.getLocation().getX(), 1.0);
		assertEquals(320, th.getLocation().getY(), 1.0);

		double width = th.getWidth();
		Point2D right = (Point2D) th.RightPoint.clone();
		mouse(view, MouseEvent.MOUSE_PRESSED, right);
		// Pushes the handle 1.5 times as far from the moved location (440,320), so the width
		// should grow by the same factor within 3%.
		Point2D further = new Point2D.Double(440 + (right.getX() - 440) * 1.5, 320 + (right.getY() - 320) * 1.5);
		mouse(view, MouseEvent.MOUSE_DRAGGED, further);
		mouse(view, MouseEvent.MOUSE_RELEASED, further);
		assertEquals(width * 1.5, th.getWidth(), width * 0.03);

		// Undo goes newest first: the scale, then the move; redo then repeats the move.
		undo.UndoLast();
		assertEquals(width, th.getWidth(), 0.5);
		undo.UndoLast();
		assertEquals(400, th.getLocation().getX(), 1e-6);
		undo.RedoLast();
		assertEquals(440, th.getLocation().getX(), 1.0);
		controller.unregister();
	}
}
