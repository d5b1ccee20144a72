/*
 * Tests CBoneSegment on an 8x8x8 volume. rootAndCut builds a root segment and one child cut out by
 * a mask. The tests check compacting to the mask's bounding box, writing labels into a full tissue
 * array, parent and child links, moving the bulky data out and back, and downsampling for a
 * surface.
 */
package sellemex.types;

import static org.junit.jupiter.api.Assertions.*;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import sellemex.typesg.ImageInfo;

class CBoneSegmentTest {

	/** A root volume of 8^3 voxels and a maxilla cut from it: the box x 1..6, y 3..4, z 2..5. */
	private static CBoneSegment[] rootAndCut() {
		ImageInfo info = new ImageInfo();
		info.setPixelSize(200);
		CImage volume = new CImage(info, null);
		// Slices are indexed [z][y*8+x], the same layout the mask below uses.
		volume.setRawImage(new RawImage(8, 8, 8, new short[8][64], null));
		CBoneSegment root = new CBoneSegment(volume);
		root.setRootSegment();
		short[][] mask = new short[8][64];
		for (int z = 2; z < 6; z++)
			for (int y = 3; y < 5; y++)
				for (int x = 1; x < 7; x++)
					mask[z][y * 8 + x] = 1000;
		// The child is created with type 2, as treeAndTemporaryChildren checks.
		CBoneSegment cut = new CBoneSegment(root, 2);
		cut.generateRawImage(8, 8, 8, mask);
		root.addChildSegment(cut);
		return new CBoneSegment[] { root, cut };
	}

	@Test
	void compactKeepsTheVoxelsWhereTheyWereInTheVolume() {
		CBoneSegment[] rc = rootAndCut();
		CBoneSegment cut = rc[1];
		cut.compact();
		// The extents 6, 2 and 4 match the box x 1..6, y 3..4, z 2..5, while getSizeX still
		// reports the full 8.
		assertEquals(6, cut.getXS());
		assertEquals(2, cut.getYS());
		assertEquals(4, cut.getZS());
		assertEquals(8, cut.getSizeX());
		// Opposite corners of the box are inside; one step past it in x or in y is outside.
		assertTrue(cut.checkIfContainsVoxelPoint(new Point3d(1, 3, 2)));
		assertTrue(cut.checkIfContainsVoxelPoint(new Point3d(6, 4, 5)));
		assertFalse(cut.checkIfContainsVoxelPoint(new Point3d(0, 3, 2)));
		assertFalse(cut.checkIfContainsVoxelPoint(new Point3d(6, 5, 5)));
		// the copy taken when the image is opened again keeps the place
		assertTrue(new CBoneSegment(cut).checkIfContainsVoxelPoint(new Point3d(6, 4, 5)));

		LabeledTissueContainer tissue = new LabeledTissueContainer();
		tissue.setFullTissueArray(new byte[512], 8, 8, 8);
		rc[0].mapVoxelsInFullTissueArrayRecursively(tissue, (short) 1, (short) 500);
		// The flat index x + 8·(y + 8·z) for voxel (6,4,5) is 6 + 8·44 = 358; the label expected
		// there is 2, the same number as the cut's type, while voxel 0 outside the box stays 0.
		assertEquals(2, tissue.getFullTissueArray()[6 + 8 * (4 + 8 * 5)]);
		assertEquals(0, tissue.getFullTissueArray()[0]);
	}

	@Test
	void treeAndTemporaryChildren() {
		CBoneSegment[] rc = rootAndCut();
		assertTrue(rc[0].hasSegmentChilds());
		assertSame(rc[0], rc[1].getParent());
		assertEquals(1, rc[0].getType());
		assertEquals(2, rc[1].getType());

		// A segment made from a copy of the root's image starts without children; after the
		// temporary list is set, hasSegmentChilds sees it while getChildSegments(false) stays
		// empty.
		CBoneSegment copy = new CBoneSegment(new CImage(rc[0]));
		assertFalse(copy.hasSegmentChilds());
		copy.setTemporaryChildSegmentsReference(rc[0].getChildSegments(true));
		assertTrue(copy.hasSegmentChilds());
		assertTrue(copy.getChildSegments(false).isEmpty());
	}

	@Test
	void heavyLoadGoesAndComesBack() {
		CBoneSegment cut = rootAndCut()[1];
		RawImage raw = cut.getRawImage();
		cut.setArrImage(new byte[] { 1, 2 });
		// extractHeavyLoad clears the raw image and byte array on the cut, and reloadHeavyLoad
		// puts back the very same objects.
		CBoneSegment heavy = cut.extractHeavyLoad(true, false);
		assertNull(cut.getRawImage());
		assertNull(cut.getArrImage());
		cut.reloadHeavyLoad(heavy, true, true, false);
		assertSame(raw, cut.getRawImage());
		assertArrayEquals(new byte[] { 1, 2 }, cut.getArrImage());
	}

	@Test
	void downsampledDataPutsTheSurfaceBetweenBoneAndRest() {
		CBoneSegment cut = rootAndCut()[1];
		// Each axis is halved: 8 slices become 4, and 8x8 slices become 4x4 = 16 values.
		short[][] half = cut.getNormalizedAndDownsampledData(500);
		assertEquals(4, half.length);
		assertEquals(16, half[0].length);
		assertEquals(-8, half[0][0]);
		// cell (1,1,1) covers voxels 2..3, of which y 3 is bone: half, right on the surface level
		assertEquals(-4, half[1][1 * 4 + 1]);
	}
}
