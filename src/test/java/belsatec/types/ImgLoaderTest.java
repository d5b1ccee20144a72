/*
 * Checks what ImgLoader does with the image list and images the server returns. The proxy answers
 * by method name and throws on any method the test does not expect. Placeholder subtypes are left
 * out of the patient's list, the images are grouped by type, and a thumbnail is made and sent back
 * for each image that lacks one. A failing list request still ends the loading state.
 */
package belsatec.types;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

/** The image loader's rules on what the server gives it. */
class ImgLoaderTest {

	/**
	 * Each info belongs to patient 7, matching the person id the tests give the patient.
	 */
	private static ImageInfo info(int id, int type, int subType) {
		ImageInfo info = new ImageInfo();
		info.setImageID(id);
		info.setPatientID(7);
		info.setImageType(type);
		info.setImageSubType(subType);
		info.setStatus(1);
		return info;
	}

	@Test
	void placeholderSubtypesAreLeftOutAndAnImageWithoutThumbnailGetsOneStored() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		List<CImage> stored = new ArrayList<CImage>();
		IImagingProxy proxy = (IImagingProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IImagingProxy.class },
				(p, m, args) -> {
					switch (m.getName()) {
					case "getImageInfos":
						// Image 1 is type 1, and images 2, 3 and 4 are type 5 with subtypes 150,
						// 152 and 2; only 1 and 4 are expected to be kept.
						return new LinkedList<ImageInfo>(List.of(info(1, 1, 0), info(2, 5, 150), info(3, 5, 152), info(4, 5, 2)));
					case "selectCStudies":
						return new ArrayList<>();
					case "getCImage":
						// Any image request gets the same 40×30 grey PNG, from which the loader
						// can make a thumbnail.
						return new CImage((ImageInfo) args[0], png.toByteArray());
					case "updateImage":
						// Records every image the loader writes back.
						stored.add((CImage) args[0]);
						return args[0];
					default:
						throw new UnsupportedOperationException(m.getName());
					}
				});
		Person person = new Person();
		person.setPersonID(7);
		CPatient patient = new CPatient(person, null, null);
		ImgLoader loader = new ImgLoader(patient);

		loader.loadImages(proxy, null, false);

		List<Integer> ids = new ArrayList<Integer>();
		for (ImageInfo i : patient.getImageList())
			ids.add(i.getImageID());
		assertEquals(List.of(1, 4), ids, "subtypes 150 and 152 of type 5 are left out");
		assertEquals(1, loader.getImages(1).size());
		assertEquals(1, loader.getImages(5).size(), "type 5 subtype 2 keeps its own list");
		assertFalse(loader.isLoading());
		// One stored image for each of the two kept images.
		assertEquals(2, stored.size(), "the thumbnails made while loading are stored");
		assertTrue(stored.get(0).isThumbnail());
		assertNotNull(loader.findImage(1).getImageThumbnail());
	}

	@Test
	void aFailedImageListLeavesTheLoaderNoLongerLoading() {
		// Here the image list request fails with a remote exception.
		IImagingProxy proxy = (IImagingProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IImagingProxy.class },
				(p, m, args) -> {
					switch (m.getName()) {
					case "selectCStudies":
						return new ArrayList<>();
					case "getImageInfos":
						throw new java.rmi.RemoteException("server gone");
					default:
						throw new UnsupportedOperationException(m.getName());
					}
				});
		Person person = new Person();
		person.setPersonID(7);
		ImgLoader loader = new ImgLoader(new CPatient(person, null, null));
		// Puts the loader into the loading state first, so the assertion below shows that the
		// failure clears it.
		loader.initLoading();

		// The failure reaches the caller, and the loading flag is still reset.
		assertThrows(Exception.class, () -> loader.loadImages(proxy, null, false));
		assertFalse(loader.isLoading());
	}
}
