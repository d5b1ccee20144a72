/*
 * Checks how ImgPrintEditor lays images onto pages and how PrintModule prints a handed editor to a
 * PostScript file. Each image is a flat-coloured 100x100 picture, so the colour of a page pixel
 * shows which image landed there. The first test renders straight into a BufferedImage through
 * print. The second calls initModule, createUI and setPrintEditor, in that order, before
 * printToFile.
 */
package renvitec.module;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import renvitec.ui.ImgPrintEditor;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

class PrintModuleTest {

	@TempDir
	Path m_Dir;

	private static CDecodedImage image(Color color) {
		// The CImage has an empty ImageInfo and no data; only the display image is set, and that
		// is what the page shows.
		CDecodedImage cd = new CDecodedImage(new CImage(new ImageInfo(), null));
		BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 100, 100);
		g.dispose();
		cd.setDisplayImage(img);
		return cd;
	}

	private static ImgPrintEditor editor(CDecodedImage... images) {
		// Every other constructor argument is null or false; only the image list and the final
		// true vary the result here.
		return new ImgPrintEditor(null, null, null, null, null, null, false, null, null, null, null, null, null, null,
				new LinkedList<CDecodedImage>(Arrays.asList(images)), null, true);
	}

	@Test
	void twoImagesGoSideBySideOnOnePageOrOneAPage() {
		ImgPrintEditor editor = editor(image(Color.RED), image(Color.BLUE));
		PageFormat format = new PageFormat();
		Paper paper = new Paper();
		// A 420x200 page with no margins, so each half is 210 wide; the probe points (100,120) and
		// (320,120) fall in the left and right half.
		paper.setSize(420, 200);
		paper.setImageableArea(0, 0, 420, 200);
		format.setPaper(paper);
		format.setOrientation(PageFormat.PORTRAIT);
		BufferedImage page = new BufferedImage(420, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		assertEquals(Printable.PAGE_EXISTS, editor.print(g, format, 0));
		// In the default layout both images share page 0, so page 1 does not exist.
		assertEquals(Printable.NO_SUCH_PAGE, editor.print(g, format, 1));
		assertEquals(Color.RED.getRGB(), page.getRGB(100, 120), "first image fitted into the left half");
		assertEquals(Color.BLUE.getRGB(), page.getRGB(320, 120), "second into the right half");

		((JComboBox<?>) ((java.awt.Container) editor.getComponent(0)).getComponent(1)).setSelectedIndex(0);
		assertEquals(Printable.PAGE_EXISTS, editor.print(g, format, 1), "one image a page: two pages");
		assertEquals(Printable.NO_SUCH_PAGE, editor.print(g, format, 2));
		g.dispose();
	}

	@Test
	void printsTheHandedEditorIntoAPostScriptFile() throws Exception {
		PrintModule module = new PrintModule();
		module.initModule(null);
		module.createUI();
		ImgPrintEditor editor = editor(image(Color.RED));
		module.setPrintEditor(editor, "Smile Design");
		assertSame(module.getMainPanel(), editor.getParent(), "the editor is shown");
		File file = m_Dir.resolve("print.ps").toFile();
		module.printToFile(file);
		// ISO-8859-1 maps every byte to one char, so binary image data in the file cannot break
		// the decode.
		String ps = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(ps.startsWith("%!PS"), ps.substring(0, Math.min(40, ps.length())));
		// A split limit of -1 keeps trailing pieces, so the count of pieces less one is the number
		// of %%Page: markers.
		assertEquals(1, ps.split("%%Page: ", -1).length - 1, "one page");
		assertTrue(file.length() > 2000, "the image is in it");
	}
}
