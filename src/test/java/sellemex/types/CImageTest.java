/*
 * Tests the attribute store of CImage. Attributes are replaced by number or by a whole row and
 * read through typed getters with or without defaults. A null value hides an attribute without
 * removing it, so a later value brings the same object back.
 */
package sellemex.types;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

class CImageTest {

	private static CImage newImage() {
		ImageInfo info = new ImageInfo();
		info.setImageID(42);
		return new CImage(info, null);
	}

	@Test
	void replaceKeepsOneAttributePerNumberAndReadsByType() {
		CImage cimage = newImage();
		cimage.replaceAttribute(3, "1.2.3");
		// A second value under number 3 leaves one attribute holding the later value, so three
		// numbers give three attributes.
		cimage.replaceAttribute(3, "1.2.4");
		cimage.replaceAttribute(180, 400);
		cimage.replaceAttribute(191, 2.5);
		assertEquals(3, cimage.getAttributes().size());
		assertEquals("1.2.4", cimage.getStringAttrib(3));
		// The new attribute takes its image ID, 42, from the image.
		assertEquals(42, cimage.getAttrib(3).getImageID(), "a new attribute belongs to the image");
		assertEquals(400, cimage.getIntAttrib(180));
		assertEquals(2.5, cimage.getDoubleAttrib(191), 0.0);
		assertTrue(cimage.isDirty());

		// a replaced value is the only one the attribute holds (a double reset by an int 0)
		cimage.replaceAttribute(191, 0);
		assertEquals(0.0, cimage.getDoubleAttrib(191), 0.0);

		// A missing number gives null for strings and 0 for ints, or the default when one is
		// supplied.
		assertNull(cimage.getStringAttrib(2));
		assertEquals("", cimage.getStringAttrib(2, ""));
		assertEquals(0, cimage.getIntAttrib(10));
		assertEquals(1.5, cimage.getDoubleAttrib(301, 1.5), 0.0);
	}

	@Test
	void nullDeletesAndAValueRevivesTheSameAttribute() {
		CImage cimage = newImage();
		cimage.replaceAttribute(199, "12.5");
		ImageAttrib attrib = cimage.getAttrib(199);
		// The null keeps the object but with status 3, and getAttrib and the getters then treat it
		// as absent; the value 7.0 revives that same object, so the count stays 1.
		cimage.replaceAttribute(199, (String) null);
		assertEquals(3, attrib.getStatus());
		assertNull(cimage.getAttrib(199));
		assertNull(cimage.getStringAttrib(199));
		cimage.replaceAttribute(199, "7.0");
		assertSame(attrib, cimage.getAttrib(199));
		assertEquals(1, cimage.getAttributes().size());
	}

	@Test
	void replacingByRowTakesThePlaceOfTheNumbersAttribute() {
		CImage cimage = newImage();
		cimage.replaceAttribute(2, "old comment");
		ImageAttrib row = new ImageAttrib();
		row.setAttribType(2);
		row.setStatus(1);
		row.setStringValue("new comment");
		// A row with the same number takes the place of the existing attribute instead of adding a
		// second.
		cimage.replaceAttribute(row);
		assertEquals(1, cimage.getAttributes().size());
		assertEquals("new comment", cimage.getStringAttrib(2));
	}
}
