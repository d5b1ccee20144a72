/*
 * Exports the bone surface of a 16-voxel cube volume through ExportSTLDlg and reads the STL back
 * with RxVersionConverter. It then checks the triangle count and how far the vertices reach in
 * millimetres.
 */
package torrotor.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellemex.tools.RxVersionConverter;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;

class ExportSTLDlgTest {

	@TempDir
	Path m_Dir;

	@Test
	void boneSurfaceOfTheVolumeIsWrittenAsStlInMillimetres() throws Exception {
		int n = 16;
		short[][] frames = new short[n][n * n];
		for (int z = 4; z < 12; z++)
			for (int y = 4; y < 12; y++)
				for (int x = 4; x < 12; x++)
					frames[z][y * n + x] = 2000;	// a bone block of 8 voxels a side in soft tissue (0)
		ImageInfo info = new ImageInfo();
		// 250 per voxel gives the 0.25 mm voxel that, taken at every second voxel, makes the 0.5
		// mm cells of the check below.
		info.setPixelSize(250);
		CImage volume = new CImage(info, (byte[]) null);
		volume.setRawImage(new RawImage(n, n, n, frames, null));
		ExportSTLDlg dlg = new ExportSTLDlg(null, volume, null, 0, 1000, 0);
		File stl = m_Dir.resolve("bone.stl").toFile();

		int triangles = dlg.export(stl, 1000, 2);

		CImage read = RxVersionConverter.loadCImageFromOrigFile(Files.readAllBytes(stl.toPath()), null, "stl", 1, null);
		float[] v = read.getCSurfaceOverlays().getFirst().getVerticesF();
		// There are three indices per triangle, so the count that export returns must match the
		// triangles read back.
		assertEquals(triangles * 3, read.getCSurfaceOverlays().getFirst().getAllIndices().length);
		float max = 0;
		for (float f : v)
			max = Math.max(max, f);
		// every second voxel: the block covers cells 2 to 5 (0.5 mm each); the level is crossed halfway to cell 6
		assertEquals(2.75f, max, 1e-4);
	}
}
