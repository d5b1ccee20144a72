/*
 * Tests DcmImage against the dcmtk tools of DicomFixtures, which make the input files and print
 * the saved attributes. It covers loading plain, JPEG and JPEG-LS files, saving a gray image and a
 * three-frame volume, and anonymizing. It also covers choosing the codec by mode and the
 * command-line modes of main, run in a separate JVM.
 */
package valroro.service;

import static org.junit.jupiter.api.Assertions.*;
import static valroro.service.DicomFixtures.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lansazo.dicom.TagFromName;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;

/** Loading DICOM files (plain and through the codec), saving images and volumes, the codec modes of main. */
class DcmImageTest {

	/**
	 * These are transfer syntax UIDs, compared with the (0002,0010) value that dcmdump prints.
	 */
	private static final String EXPLICIT_LE = "1.2.840.10008.1.2.1";
	private static final String JPEG_LOSSLESS = "1.2.840.10008.1.2.4.70";
	private static final String JPEG_LS = "1.2.840.10008.1.2.4.80";

	@TempDir
	Path m_Dir;

	private File file(String name) {
		return m_Dir.resolve(name).toFile();
	}

	private static CPatient patient() {
		Person person = new Person();
		person.setLastName("Doe");
		person.setFirstName("John");
		person.setExternalID("P-1001");
		person.setDateOfBirth(19800115);
		return new CPatient(person, null, null);
	}

	/** A 20 x 10 8-bit gray intraoral image. */
	private static CDecodedImage grayImage() {
		ImageInfo info = new ImageInfo();
		info.setImageType(3);
		info.setPixelSize(40);
		info.setImageDate(20240131);
		BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < 20; x++)
			image.getRaster().setSample(x, 5, 0, x * 10);
		CDecodedImage cdimage = new CDecodedImage(new CImage(info, null));
		cdimage.setImage(image);
		return cdimage;
	}

	@Test
	void loadsPlainJpegAndJpegLsFiles() throws Exception {
		// dcmcjpeg and dcmcjpls write a JPEG copy and a JPEG-LS copy of the plain file.
		File plain = ctImage(m_Dir.toFile(), "plain.dcm", "1.2.3.1");
		run("dcmcjpeg", plain.getPath(), file("jpeg.dcm").getPath());
		run("dcmcjpls", plain.getPath(), file("jls.dcm").getPath());
		for (File f : new File[] { plain, file("jpeg.dcm"), file("jls.dcm") }) {
			DcmImage dcm = new DcmImage();
			// loadFile gives false for the plain file and true for both compressed ones.
			assertEquals(f != plain, dcm.loadFile(f), f.getName());
			assertEquals("1.2.3.1", dcm.getAttributeList().get(TagFromName.SOPInstanceUID).getSingleStringValueOrEmptyString());
			assertEquals("Doe", dcm.getPatient().getLastName());
			assertEquals("P-1001", dcm.getPatient().getExternalID());
			assertEquals(5, dcm.getCDImage().getImageType());
			RawImage raw = dcm.getCDImage().getRawImage();
			// Pixel (200, 100) is (200 x 13 + 100 x 7) % 4096 = 3300, at index 100 x 256 + 200 of
			// the one frame; getting the same value from all three files shows both codecs kept
			// it.
			assertEquals(pixel(200, 100), raw.getData16()[0][100 * SIZE + 200], f.getName());
			assertEquals(SIZE, dcm.getImage().getWidth());
		}
	}

	@Test
	void savesAnImage() throws Exception {
		String path = file("image.dcm").getPath();
		// saveImage returns the paths it wrote; a single image gives the given path itself.
		assertEquals(path, DcmImage.saveImage("OURAE", patient(), grayImage(), false, false, null, path, null, false, false, null, null, 0).getFirst());
		assertEquals("Doe^John", dump(new File(path), "0010,0010"));
		assertEquals("IO", dump(new File(path), "0008,0060"));
		DcmImage dcm = new DcmImage();
		dcm.loadFile(new File(path));
		assertEquals(10, dcm.getImage().getHeight());
		assertEquals(190, dcm.getImage().getRaster().getSample(19, 5, 0));
		assertEquals(40, dcm.getCDImage().getImageInfo().getPixelSize());
	}

	@Test
	void savesAVolumeAsOneFilePerSliceTopFirst() throws Exception {
		short[][] frames = new short[3][16];
		for (int z = 0; z < 3; z++)
			frames[z][0] = (short) (100 + z);
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setPixelSize(250);
		CImage cimage = new CImage(info, null);
		cimage.setRawImage(new RawImage(4, 4, 3, frames, null));
		String path = file("vol").getPath();
		// A three-frame volume instead gives one file per frame, named after the path with 001 to
		// 003.
		LinkedList<String> files = DcmImage.saveImage("OURAE", patient(), new CDecodedImage(cimage), false, false, null, path, null, false, false, null, null, 0);
		assertEquals(java.util.List.of(path + "001.dcm", path + "002.dcm", path + "003.dcm"), files);
		String series = dump(new File(files.get(0)), "0020,000e");
		for (int n = 0; n < 3; n++) {
			DcmImage slice = new DcmImage();
			slice.loadFile(new File(files.get(n)));
			// Frame z holds 100 + z at voxel 0 and file n holds 102 - n, so frame 2 is written
			// first, with instance number (0020,0013) 1.
			assertEquals(102 - n, slice.getCDImage().getRawImage().getData16()[0][0]);
			assertEquals(series, dump(new File(files.get(n)), "0020,000e"));
			assertEquals(Integer.toString(n + 1), dump(new File(files.get(n)), "0020,0013"));
		}
		// Each file gets its own SOP instance UID (0008,0018) within the one series UID
		// (0020,000e).
		assertNotEquals(dump(new File(files.get(0)), "0008,0018"), dump(new File(files.get(1)), "0008,0018"));
	}

	@Test
	void saveImageDicomAnonymizes() throws Exception {
		String path = file("anon.dcm").getPath();
		// Saved with anonymizing on and number 7, the name (0010,0010) and ID (0010,0020) become
		// ANONYMOUS^7 and ANON7.
		new DcmImage().saveImageDicom("OURAE", patient(), grayImage(), false, false, null, path, null, false, true, 7, false, false, null, null, 0);
		assertEquals("ANONYMOUS^7", dump(new File(path), "0010,0010"));
		assertEquals("ANON7", dump(new File(path), "0010,0020"));
	}

	@Test
	void compressModeChoosesJpegOrJpegLs() throws Exception {
		String jpeg = file("c195.dcm").getPath();
		String jls = file("c1.dcm").getPath();
		// The last argument is the mode: 195 gives JPEG lossless and 1 gives JPEG-LS, as the
		// transfer syntaxes below show.
		DcmImage.saveImage("OURAE", patient(), grayImage(), false, false, null, jpeg, null, false, false, null, null, 195);
		DcmImage.saveImage("OURAE", patient(), grayImage(), false, false, null, jls, null, false, false, null, null, 1);
		assertEquals(JPEG_LOSSLESS, dump(new File(jpeg), "0002,0010"));
		assertEquals(JPEG_LS, dump(new File(jls), "0002,0010"));
		DcmImage dcm = new DcmImage();
		dcm.loadFile(new File(jls));
		assertEquals(190, dcm.getImage().getRaster().getSample(19, 5, 0));
	}

	/**
	 * Starts DcmImage.main in a new JVM with this JVM's java binary, library path and class path;
	 * run fails unless the process exits with 0.
	 */
	private void main(String... args) throws Exception {
		LinkedList<String> command = new LinkedList<String>(java.util.List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"), DcmImage.class.getName()));
		command.addAll(java.util.List.of(args));
		run(command.toArray(new String[0]));
	}

	@Test
	void mainCompressesDecompressesAndConvertsRecFiles() throws Exception {
		File plain = ctImage(m_Dir.toFile(), "plain.dcm", "1.2.3.1");
		// Mode 0 compresses to JPEG lossless and mode 1 decompresses to explicit little endian,
		// keeping the 256 rows (0028,0010).
		main("0", plain.getPath(), file("c.dcm").getPath());
		assertEquals(JPEG_LOSSLESS, dump(file("c.dcm"), "0002,0010"));
		main("1", file("c.dcm").getPath(), file("d.dcm").getPath());
		assertEquals(EXPLICIT_LE, dump(file("d.dcm"), "0002,0010"));
		assertEquals("256", dump(file("d.dcm"), "0028,0010"));

		// A raw 8 x 8 x 4 volume of little-endian 16-bit values; given width, height, depth and
		// 250, main writes 4 frames (0028,0008) with 0.25 mm pixel spacing (0028,0030).
		ByteBuffer rec = ByteBuffer.allocate(8 * 8 * 4 * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < 8 * 8 * 4; i++)
			rec.putShort((short) i);
		Files.write(m_Dir.resolve("vol.rec"), rec.array());
		main(file("vol.rec").getPath(), file("vol.dcm").getPath(), "8", "8", "4", "250");
		assertEquals("4", dump(file("vol.dcm"), "0028,0008"));
		assertEquals("0.25\\0.25", dump(file("vol.dcm"), "0028,0030"));
	}
}
