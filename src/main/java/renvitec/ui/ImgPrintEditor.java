/*
 * Holds the print choices for a list of images and paints pages from them. All output paths share
 * paintPage: print() for a page printer, getPageImages() for DICOM film, and the preview of page
 * 0. Layout, orientation and header are read from the combo boxes and check box each time a page
 * is painted, so a change applies to the next print or preview. Any control change repaints the
 * preview.
 */
package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.imodule.IRxApplication;
import belsatec.ui.IntraNavigatorState;
import ralradex.iserver.IBaseProxy;
import renvitec.module.XRayModule;
import romexis_lib_dr.iclient.IDentalRecordServices;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

/**
 * The print layout of the given images: how many go on a page and how they are placed, the page's
 * orientation and a header with the patient and the date, with a preview of the first page. It
 * prints itself as a Printable (the Print module runs the printing).
 */
public class ImgPrintEditor extends JPanel implements Printable {

	private static final long serialVersionUID = 1L;

	private static final int LAYOUT_ONE_A_PAGE = 0;
	private static final int LAYOUT_SIDE_BY_SIDE = 1;
	/**
	 * Only index 0 puts one image on a page; index 2, stacked, has no constant and is simply the
	 * case that is neither 0 nor side by side.
	 */
	private static final String[] LAYOUTS = { "One image a page", "Side by side", "One above the other" };
	/**
	 * Index 1, landscape, is tested directly wherever orientation matters.
	 */
	private static final String[] ORIENTATIONS = { "Portrait", "Landscape" };

	private final CPatient m_Patient;
	private final CUser m_User;
	private final LinkedList<CDecodedImage> m_Images;
	private final boolean m_FitImages;
	private final boolean m_DicomPrint;
	private final JComboBox<String> m_Layout = new JComboBox<String>(LAYOUTS);
	private final JComboBox<String> m_Orientation = new JComboBox<String>(ORIENTATIONS);
	private final JCheckBox m_Header = new JCheckBox("Patient and date", true);
	private final JPanel m_Preview;

	/**
	 * @param images the images to print, as shown (cropped)
	 * @param bFitImages scale each image to its place on the page; else print it at one pixel a
	 *        point, scaled down only where it does not fit
	 */
	public ImgPrintEditor(Frame parent, JComponent mainPanel, Device workstation, IBaseProxy baseProxy, IImagingProxy imagingProxy,
			IDentalRecordServices dentalRecordServices, boolean bDicomPrint, IRxApplication app, IntraNavigatorState navigatorState,
			ImgContext imageContext, MainImageFrame imageFrame, XRayModule xrayModule, CPatient patient, CUser user,
			LinkedList<CDecodedImage> images, Component stlSplitter, boolean bFitImages) {
		super(new BorderLayout());
		m_Patient = patient;
		m_User = user;
		// A null list becomes empty, which still yields one page carrying only the header.
		m_Images = images != null ? images : new LinkedList<CDecodedImage>();
		m_FitImages = bFitImages;
		m_DicomPrint = bDicomPrint;
		// The defaults depend on the count: two or more images start side by side in landscape,
		// and a single image starts one a page in portrait.
		m_Layout.setSelectedIndex(m_Images.size() > 1 ? LAYOUT_SIDE_BY_SIDE : LAYOUT_ONE_A_PAGE);
		m_Orientation.setSelectedIndex(m_Images.size() > 1 ? 1 : 0);
		JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT));
		tools.add(new JLabel("Layout:"));
		tools.add(m_Layout);
		tools.add(new JLabel("Orientation:"));
		tools.add(m_Orientation);
		tools.add(m_Header);
		add(tools, BorderLayout.NORTH);
		m_Preview = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				paintPreview((Graphics2D) g);
			}
		};
		m_Preview.setBackground(Color.GRAY);
		add(m_Preview, BorderLayout.CENTER);
		m_Layout.addActionListener(e -> m_Preview.repaint());
		m_Orientation.addActionListener(e -> m_Preview.repaint());
		m_Header.addActionListener(e -> m_Preview.repaint());
	}

	/** The page format of the layout: the default page in the chosen orientation. */
	public PageFormat getPageFormat(PageFormat defaultFormat) {
		// The default is cloned, so the caller's format keeps its orientation.
		PageFormat format = (PageFormat) defaultFormat.clone();
		format.setOrientation(m_Orientation.getSelectedIndex() == 1 ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
		return format;
	}

	private int getImagesPerPage() {
		return m_Layout.getSelectedIndex() == LAYOUT_ONE_A_PAGE ? 1 : 2;
	}

	private int getNumberOfPages() {
		int perPage = getImagesPerPage();
		// This is ceiling division with a minimum of one page. For example, 5 images at two a page
		// gives (5+1)/2 = 3 pages, and 0 images gives 1 page.
		return Math.max(1, (m_Images.size() + perPage - 1) / perPage);
	}

	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
		// Returning NO_SUCH_PAGE tells the printing job that there are no more pages.
		if (pageIndex >= getNumberOfPages())
			return NO_SUCH_PAGE;
		// A copy is painted on, so the translation and hints do not reach the caller's Graphics;
		// the copy is disposed afterwards.
		Graphics2D g = (Graphics2D) graphics.create();
		g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		paintPage(g, pageIndex, pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
		g.dispose();
		return PAGE_EXISTS;
	}

	/** Printed on a DICOM printer rather than a page printer. */
	public boolean isDicomPrint() {
		return m_DicomPrint;
	}

	/** The pages as film images (width x height pixels, white, 2 % margins): the DICOM print. */
	public LinkedList<BufferedImage> getPageImages(int width, int height) {
		LinkedList<BufferedImage> pages = new LinkedList<BufferedImage>();
		for (int page = 0; page < getNumberOfPages(); page++) {
			boolean landscape = m_Orientation.getSelectedIndex() == 1;
			// Landscape swaps the requested size: 1000x1500 becomes 1500 wide and 1000 high. The
			// gray type turns painted colours into gray levels.
			BufferedImage image = new BufferedImage(landscape ? height : width, landscape ? width : height, BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			// The margin is 2 % of the width on all four sides. For a 1500-wide page that is 30,
			// leaving a 1440x940 area on a 1000-high page.
			int margin = image.getWidth() / 50;
			g.translate(margin, margin);
			paintPage(g, page, image.getWidth() - 2 * margin, image.getHeight() - 2 * margin);
			g.dispose();
			pages.add(image);
		}
		return pages;
	}

	/** Paints the page's header and images into the area (0, 0, width, height). */
	private void paintPage(Graphics2D g, int pageIndex, double width, double height) {
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		double top = 0;
		if (m_Header.isSelected()) {
			g.setColor(Color.BLACK);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
			String text = (m_Patient != null ? m_Patient.getName(0) + "  (" + m_Patient.getPersonID() + ")   " : "")
					+ new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + (m_User != null ? "   " + m_User.getName() : "");
			g.drawString(text, 0, 12);
			// The header's baseline sits at 12, and images start 20 below the area's top.
			top = 20;
		}
		int perPage = getImagesPerPage();
		boolean sideBySide = m_Layout.getSelectedIndex() == LAYOUT_SIDE_BY_SIDE;
		double gap = 10;
		double cellW = sideBySide ? (width - gap) / perPage : width;
		// Cell sizes in a 555x802 area with the header: side by side gives 272.5x782, stacked
		// gives 555x386 (from (802-20-10)/2), and one a page gives 555x782.
		double cellH = sideBySide || perPage == 1 ? height - top : (height - top - gap) / perPage;
		for (int n = 0; n < perPage; n++) {
			int index = pageIndex * perPage + n;
			// On the last page a missing second image ends the loop, leaving that cell empty.
			if (index >= m_Images.size())
				break;
			BufferedImage image = m_Images.get(index).getDisplayImage(true);
			// A null image leaves its cell blank but still uses up its slot.
			if (image == null)
				continue;
			double x = sideBySide ? n * (cellW + gap) : 0;
			double y = top + (sideBySide ? 0 : n * (cellH + gap));
			// The smaller ratio keeps the aspect. For example, a 1000x800 image in a 272.5x782
			// cell scales by 0.2725 and is drawn 272x218.
			double scale = Math.min(cellW / image.getWidth(), cellH / image.getHeight());
			if (!m_FitImages)
				scale = Math.min(1.0, scale);
			int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
			// The image is centred in its cell.
			g.drawImage(image, (int) (x + (cellW - w) / 2), (int) (y + (cellH - h) / 2), w, h, null);
		}
	}

	/** The first page on white paper (A4 proportions, 20 point margins), fitted into the preview. */
	private void paintPreview(Graphics2D g) {
		boolean landscape = m_Orientation.getSelectedIndex() == 1;
		// These are A4 sizes in points, 595x842, with the sides swapped for landscape.
		double pw = landscape ? 842 : 595, ph = landscape ? 595 : 842, margin = 20;
		// This leaves a 10-pixel gray border on each side. For example, a 400x600 preview gives
		// min(380/595, 580/842) ≈ 0.639.
		double scale = Math.min((m_Preview.getWidth() - 20) / pw, (m_Preview.getHeight() - 20) / ph);
		if (scale <= 0)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate((m_Preview.getWidth() - pw * scale) / 2, (m_Preview.getHeight() - ph * scale) / 2);
		g2.scale(scale, scale);
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, (int) pw, (int) ph);
		g2.translate(margin, margin);
		// The preview always shows page 0, whatever the page count.
		paintPage(g2, 0, pw - 2 * margin, ph - 2 * margin);
		g2.dispose();
	}
}
