/*
 * Gives ImageFittingDlg two face points and two intraoral points, and lets updateMatch derive an
 * offset, an angle and a scale. These are copied onto a LayerImage, and IntraImageOverlay builds
 * its transform from that layer. Each intraoral point must then land on its face point. The
 * inverse mapping, which rotates about the intraoral image's centre, must bring each face point
 * back.
 */
package renvitec.smiledesign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import renvitec.smiledesign.controls.IntraImageOverlay;
import renvitec.smiledesign.ui.LayerImage;

class ImageFittingTest {

	/**
	 * Two point pairs give the overlay that lays the intraoral points onto the face points, and the
	 * workspace's way back (face to intraoral pixels) finds them again.
	 */
	@Test
	void twoPointPairsFitTheIntraoralPhotoOntoTheFace() {
		BufferedImage intraImg = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		ImageFittingDlg dlg = new ImageFittingDlg();
		dlg.setLeftImage(new BufferedImage(1200, 1000, BufferedImage.TYPE_INT_RGB));
		dlg.setRightImage(intraImg);
		Point f1 = new Point(500, 600), f2 = new Point(700, 640), i1 = new Point(100, 150), i2 = new Point(300, 180);
		dlg.setFacePoints(new ArrayList<>(Arrays.asList(f1, f2)));
		dlg.setIntraPoints(new ArrayList<>(Arrays.asList(i1, i2)));
		dlg.updateMatch();

		LayerImage intra = new LayerImage(intraImg);
		intra.setType(1);
		intra.setIntraImageOffset(dlg.getOverlayOffsetX(), dlg.getOverlayOffsetY());
		intra.setIntraImageAngle(dlg.getOverlayAngle());
		intra.setIntraImageScale(dlg.getOverlayScale());
		IntraImageOverlay overlay = new IntraImageOverlay(null, intraImg);
		overlay.restoreIntraPosition(intra, null);

		for (Point[] pair : new Point[][] { { i1, f1 }, { i2, f2 } }) {
			// Two point pairs fix a rotation, a scale and a shift exactly, so a 1e-6 tolerance
			// leaves room only for rounding.
			Point2D onFace = overlay.getTransform().transform(pair[0], null);
			assertEquals(pair[1].x, onFace.getX(), 1e-6);
			assertEquals(pair[1].y, onFace.getY(), 1e-6);
			// as adjustTeethHolderToIntraImage maps a face point into the intraoral photo
			double ox = (pair[1].x - intra.getIntraImageOffsetX()) / intra.getIntraImageScale();
			double oy = (pair[1].y - intra.getIntraImageOffsetY()) / intra.getIntraImageScale();
			double a = intra.getIntraImageAngle();
			assertEquals(pair[0].x, ox * Math.cos(a) - oy * Math.sin(a) + intraImg.getWidth() / 2, 1e-6);
			assertEquals(pair[0].y, ox * Math.sin(a) + oy * Math.cos(a) + intraImg.getHeight() / 2, 1e-6);
		}
	}
}
