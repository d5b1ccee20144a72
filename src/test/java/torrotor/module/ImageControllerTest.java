/*
 * Opens a 2x2x3 volume in an ImageController and checks what opening sets: slice count, pixel size
 * in mm, window and level, the explorer cross at the middle slice, and an IMAGE_OPENED event to
 * listeners. Before openImage the volume is only assigned, so the slice count is still 0. A CImage
 * without raw data in slot 1 is not available after opening, and clearing slot 0 fires
 * IMAGE_CLEARED.
 */
package torrotor.module;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedList;

import org.junit.jupiter.api.Test;

import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import torrotor.event.ImageChangeEvent;

class ImageControllerTest {

	@Test
	void openingAVolumeCentresItsPlanesSetsTheRangeAndTellsTheViews() {
		ImageController ic = new ImageController(null, null, null, null, true, null, null);
		LinkedList<Integer> events = new LinkedList<Integer>();
		ic.addImageChangeListener(e -> events.add(e.getID()));
		// The values run from 1000 to 3000. That is a range of 2000 and a midpoint of 2000, which
		// is what the window and level assertions expect.
		short[][] frames = { { 1000, 1100, 1200, 1300 }, { 1400, 1500, 1600, 3000 }, { 1000, 1000, 1000, 1000 } };
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		// 200 becomes 0.2 mm in getPixelSizeMM.
		info.setPixelSize(200);
		CImage volume = new CImage(info, (byte[]) null);
		volume.setRawImage(new RawImage(2, 2, 3, frames, null));

		ic.setCImage(volume, 0);
		assertTrue(ic.imageAvailable());
		assertEquals(0, ic.getSizeZ(), "not opened yet");
		ic.openImage();

		assertEquals(3, ic.getSizeZ());
		assertEquals(0.2, ic.getPixelSizeMM(), 1e-9);
		assertEquals(2000, ic.getVoxelCubeWindow());
		assertEquals(2000, ic.getVoxelCubeLevel());
		// The slices are z 0, 1 and 2, so the middle one is 1.
		assertEquals(1.0, ic.getExplorerOrientations()[0].getCrossPositionInData().z, 1e-9);
		assertEquals(ImageChangeEvent.IMAGE_OPENED, events.getLast());

		CImage noVolume = new CImage(new ImageInfo(), (byte[]) null);
		ic.setCImage(noVolume, 1);
		ic.openImage(1);
		assertFalse(ic.imageAvailable(1));
		ic.clearImage(0);
		assertFalse(ic.imageAvailable());
		assertEquals(ImageChangeEvent.IMAGE_CLEARED, events.getLast());
	}
}
