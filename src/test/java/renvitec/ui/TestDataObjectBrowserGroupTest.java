/*
 * Drives the test-data group of the object browser through a real MainImageFrame.
 * createObjectBrowserGroup fills rows from the frame's own test set, and updateAnnotations
 * replaces them from a given list. The select, colour and delete callbacks, given a row, are
 * expected to change the annotation behind that row.
 */
package renvitec.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

import sellemex.types.CAnnotation;

/** The test-data rows of the object browser act on their annotations through the image frame. */
class TestDataObjectBrowserGroupTest {

	@Test
	void rowsSelectColourAndDeleteTheirAnnotations() {
		MainImageFrame frame = new MainImageFrame(new JFrame(), null, null, null, null, null);
		TestDataObjectBrowserGroup group = new TestDataObjectBrowserGroup(frame.getMainFrame(), 300);
		group.setMainImageFrame(frame);
		group.createObjectBrowserGroup();
		assertEquals(10, group.getElements().size(), "the test set's ten drawings get rows, its measurements none");

		LinkedList<CAnnotation> annos = new LinkedList<CAnnotation>();
		for (int n = 0; n < 2; n++) {
			CAnnotation a = new CAnnotation(1, 1);
			a.setAnnotationNumber(n);
			annos.add(a);
		}
		// Type 20 is expected to get no row, so these three annotations make two rows.
		CAnnotation length = new CAnnotation(1, 20);
		length.setAnnotationNumber(2);
		annos.add(length);
		group.updateAnnotations(annos);
		assertEquals(2, group.getElements().size());

		// Row 0 is selected first, so after deleting row 0 the deleted annotation can be
		// recognised by its selection flag, which ties row 0 to the same annotation across both
		// calls.
		group.elementSelected(0, 1);
		assertEquals(1, annos.stream().filter(CAnnotation::isSelected).count());
		group.elementColorChanged(1, Color.RED, 0);
		assertEquals(1, annos.stream().filter(a -> Color.RED.equals(a.getColor())).count());
		group.deleteElement(0, 0);
		List<CAnnotation> deleted = annos.stream().filter(a -> !a.isActive()).toList();
		assertEquals(1, deleted.size(), "deleted through the frame");
		assertTrue(deleted.get(0).isSelected(), "the row ids stay with their annotations");
	}
}
