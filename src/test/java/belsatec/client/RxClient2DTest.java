/*
 * Runs the client's 2D imaging module end to end against a StandInServer over plain RMI. Before
 * each test, a seed file creates a group, the user alice, the patient P-1001 and two 64 by 48
 * images: a gray gradient and a two-colour RGB image. A client is then shown, logged in and given
 * that patient. Tests drive Swing components on the event thread through onEdt, find them by name
 * or label, and check the shown pixels, the CImage operations and what the server stored. After
 * each test every window is disposed and the registry is unexported.
 */
package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.res.img.ResImg;
import belsatec.ui.ImageControl;
import renvitec.module.XRayModule;
import renvitec.ui.AnnotationObjectBrowserGroup;
import renvitec.ui.MainImageFrame;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import romexis_lib_resource.types.CPatient;
import sellemex.iclient.IImagingServices;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.typesg.ImageInfo;
import standin.StandInServer;
import vallanix.module.LoginModule;

/** The 2D module as the client hosts it, against the stand-in server with two seeded images. */
class RxClient2DTest {

	/**
	 * JUnit provides a fresh directory for each test; it holds the seed file, the PNG files and
	 * the server's data directory.
	 */
	@TempDir
	Path m_Dir;
	private Registry m_Registry;
	private RxClient m_Client;
	private XRayModule m_Module;
	/**
	 * Kept so that a test can start a second client against the same server.
	 */
	private int m_Port;

	@BeforeEach
	void start() throws Exception {
		// SSL is turned off on both socket factories, so the client and the server talk plain RMI.
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		BufferedImage gray = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY);
		BufferedImage colour = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				// Each gray sample is x*4, so column 8 reads 32 and column 63 reads 252; gray(cdi)
				// at (8,8) therefore starts at 32.
				gray.getRaster().setSample(x, y, 0, x * 4);
				// Columns 0 to 31 are 0xC03020 and columns 32 to 63 are 0x2040A0; the colour
				// picker test relies on this at x=10.
				colour.setRGB(x, y, x < 32 ? 0xC03020 : 0x2040A0);
			}
		}
		ImageIO.write(gray, "png", m_Dir.resolve("gray.png").toFile());
		ImageIO.write(colour, "png", m_Dir.resolve("colour.png").toFile());
		File seed = m_Dir.resolve("seed.txt").toFile();
		// Seed lines are pipe-separated records, and both image records name the patient ID
		// P-1001, so that patient's list holds two images.
		Files.writeString(seed.toPath(), "group|Dentists|73\nuser|alice|secret|Dentists|Alice|Smith\n"
				+ "patient|Doe|John|P-1001|19800115\nimage|P-1001|gray.png\nimage|P-1001|colour.png\n");
		m_Port = freePort();
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		server.seed(seed);
		m_Registry = server.start(m_Port);
		startClient(m_Port);
	}

	private void startClient(int port) throws Exception {
		// The client is built and shown on the event thread; a checked exception is rethrown
		// unchecked so that invokeAndWait passes it on wrapped.
		SwingUtilities.invokeAndWait(() -> {
			try {
				m_Client = new RxClient("127.0.0.1", Integer.toString(port));
				m_Client.show();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		m_Module = (XRayModule) m_Client.getServiceProvider(IImagingServices.class);
		// Looks the patient up through the resource proxy before switching to the event thread,
		// and takes the first match.
		CPatient chosen = m_Client.getResourceProxy().selectCPatient("P-1001", 1).get(0);
		onEdt(() -> {
			m_Client.loginDone(LoginModule.login(m_Client.getResourceProxy(), m_Client.getClientWorkstation(), "alice", "secret"));
			m_Client.setActivePatient(chosen);
			return null;
		});
		// Polls up to 50 times, 100 ms apart, for about 5 seconds until the list shows both
		// images; it does not fail on timeout, and the tests' own assertions report it instead.
		for (int n = 0; n < 50 && onEdt(() -> imageList().getModel().getSize()) < 2; n++)
			Thread.sleep(100);
	}

	@AfterEach
	void stop() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (java.awt.Window w : java.awt.Window.getWindows())
				w.dispose();
		});
		// A forced unexport removes the registry that server.start returned, even with calls still
		// in progress.
		UnicastRemoteObject.unexportObject(m_Registry, true);
	}

	private JList<?> imageList() {
		return find(m_Client.getMainFrame(), JList.class, "images");
	}

	private MainImageFrame frame() {
		return m_Module.getImageFrame();
	}

	/** Chooses the images at the indices in the list and waits for the work queued on the event thread. */
	private ImageControl show(int... indices) throws Exception {
		// Selecting indices in the list is what opens those images in the frame; the active
		// control is read in a separate onEdt call after the selection.
		onEdt(() -> {
			imageList().setSelectedIndices(indices);
			return null;
		});
		return onEdt(() -> frame().getActiveControl());
	}

	private JSlider slider(String type) {
		return find(m_Module.getImageAdjustment().cbPanel, JSlider.class, type);
	}

	/**
	 * Reads the image back from the server by ID, so assertions see what was stored and not the
	 * client's copy.
	 */
	private CImage stored(int imageID) throws Exception {
		ImageInfo info = new ImageInfo();
		info.setImageID(imageID);
		return m_Client.getImagingProxy().getCImage(info, false, false);
	}

	@Test
	void afterLoginAndPatientTheTabListsTheImagesAndShowsTheChosenOne() throws Exception {
		assertSame(m_Module, m_Client.getCurrentModule());
		assertEquals(2, onEdt(() -> imageList().getModel().getSize()));
		CDecodedImage first = (CDecodedImage) onEdt(() -> imageList().getModel().getElementAt(0));
		assertNotNull(first.getImageThumbnail(), "the list shows thumbnails");
		ImageControl ic = show(0);
		assertEquals(1, frame().getImageControls().size());
		// 64 is the source width, so the view holds the full image and not the thumbnail.
		assertEquals(64, ic.getImageView().getViewImage().getImage().getWidth(), "the full image is shown");
		assertSame(ic, m_Module.getImageAdjustment().getImageControl());
	}

	@Test
	void theClientHandsImagesToOpenToThe2DModule() throws Exception {
		CDecodedImage second = (CDecodedImage) onEdt(() -> imageList().getModel().getElementAt(1));
		ImageInfo info = new ImageInfo();
		info.setImageID(second.getImageID());
		info.setImageType(second.getImageType());
		onEdt(() -> {
			m_Client.openImage(info);
			return null;
		});
		assertEquals(second.getImageID(), onEdt(() -> frame().getActiveControl().getImageView().getViewImage().getImageID()));
	}

	@Test
	void contrastChangesTheImageAndIsStoredAsItsLevelsOperation() throws Exception {
		ImageControl ic = show(0);
		CDecodedImage cdi = ic.getImageView().getViewImage();
		// Sample at (8,8) of the display image before the slider moves; the levels operation must
		// change it.
		int before = cdi.getDisplayImage(true).getRaster().getSample(8, 8, 0);
		onEdt(() -> {
			slider("C").setValue(30);
			return null;
		});
		onEdt(() -> null);
		assertNotEquals(before, cdi.getDisplayImage(true).getRaster().getSample(8, 8, 0), "the shown image changes");
		// Operation code 2 is the levels operation, as the undo-order test asserts; a contrast of
		// 30 must move both of its limits inside 0 to 255.
		CImageOp op = cdi.getCImage().getCImageOpByCode(2);
		assertTrue(op.getMinVal() > 0 && op.getMaxVal() < 255, "levels narrowed: " + op.getMinVal() + "-" + op.getMaxVal());

		// Switching to the other image is what stores the first image's operations on the server.
		show(1);
		CImageOp kept = stored(cdi.getImageID()).getCImageOpByCode(2);
		assertEquals(op.getMinVal(), kept.getMinVal(), "stored on the server when the image is left");
		assertEquals(op.getMaxVal(), kept.getMaxVal());

		// a new client reads it back: the sliders show it again
		onEdt(() -> {
			m_Client.getMainFrame().dispose();
			return null;
		});
		// Starts a second client on the same port, which loads the image and its stored operation
		// from the server again.
		startClient(m_Port);
		show(0);
		// Waits up to 20 times 50 ms for the slider to leave 0, because the stored operation
		// reaches the sliders only after the image is shown.
		for (int n = 0; n < 20 && onEdt(() -> slider("C").getValue()) == 0; n++)
			Thread.sleep(50);
		assertEquals(30, onEdt(() -> slider("C").getValue()), "reopened with the stored contrast");
	}

	private AbstractButton button(String text) {
		return find(m_Module.getImageAdjustment().getInnerPanel(), AbstractButton.class, text);
	}

	private void click(AbstractButton b) throws Exception {
		onEdt(() -> {
			b.doClick();
			return null;
		});
		onEdt(() -> null);
	}

	private int gray(CDecodedImage cdi) {
		return cdi.getDisplayImage(true).getRaster().getSample(8, 8, 0);
	}

	@SuppressWarnings("unchecked")
	private String history(int row) throws Exception {
		JList<String> list = find(m_Module.getImageAdjustment().m_HistoryPanel, JList.class, "history");
		return onEdt(() -> list.getModel().getSize() > row ? list.getModel().getElementAt(row) : null);
	}

	/**
	 * Depth-first search for the first component whose class name ends with the given text, such
	 * as "$Histogram" for a nested class.
	 */
	private static Component findByClass(Container c, String simpleName) {
		for (Component child : c.getComponents()) {
			if (child.getClass().getName().endsWith(simpleName))
				return child;
			if (child instanceof Container && findByClass((Container) child, simpleName) != null)
				return findByClass((Container) child, simpleName);
		}
		return null;
	}

	@Test
	void histogramLevelsAndSharpnessChangeTheImageAndItsOperation() throws Exception {
		ImageControl ic = show(0);
		CDecodedImage cdi = ic.getImageView().getViewImage();
		// Column 8 of the gradient holds 8*4 = 32.
		assertEquals(32, gray(cdi));
		Component histogram = findByClass(m_Module.getImageAdjustment().histoPanel, "$Histogram");
		onEdt(() -> {
			// A click at a third of the histogram's width sets the low level near a third of 255,
			// which is above 60, while the high level stays 255; the pixel of value 32 then falls
			// below the low level and shows black.
			int x = histogram.getWidth() / 3;
			histogram.dispatchEvent(new MouseEvent(histogram, MouseEvent.MOUSE_PRESSED, 0, 0, x, 5, 1, false, MouseEvent.BUTTON1));
			histogram.dispatchEvent(new MouseEvent(histogram, MouseEvent.MOUSE_RELEASED, 0, 0, x, 5, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		CImageOp op = cdi.getCImage().getCImageOpByCode(2);
		assertTrue(op.getMinVal() > 60 && op.getMaxVal() == 255, "the low end dragged to a third: " + op.getMinVal());
		assertEquals(0, gray(cdi), "values below the low end turn black");
		onEdt(() -> {
			slider("S").setValue(50);
			return null;
		});
		// Sharpness is stored as the filter amount of that same levels operation, so the image
		// still has only one operation.
		assertEquals(50, (int) cdi.getCImage().getCImageOpByCode(2).getFilterAmount(), "sharpness kept in the same operation");
		assertEquals(1, cdi.getCImage().getImageOps().size());
	}

	@Test
	void undoRedoAndRevertOfTheAdjustmentAndTheHistoryListsTheSteps() throws Exception {
		ImageControl ic = show(0);
		CDecodedImage cdi = ic.getImageView().getViewImage();
		int original = gray(cdi);
		onEdt(() -> {
			slider("B").setValue(20);
			return null;
		});
		onEdt(() -> null);
		int adjusted = gray(cdi);
		assertNotEquals(original, adjusted);
		// Row 0 of the history list names the newest step.
		assertTrue(history(0).startsWith("Levels"), history(0));

		// The undo, redo and revert buttons belong to the adjustment panel and are found by their
		// label text.
		click(button(ResImg.L_EDIT_UNDO));
		assertEquals(original, gray(cdi), "undo shows the image without the step");
		assertTrue(history(0).endsWith("(undone)"));
		assertEquals(0, onEdt(() -> slider("B").getValue()), "the sliders follow");

		click(button(ResImg.L_EDIT_REDO));
		assertEquals(adjusted, gray(cdi), "redo brings it back");
		assertEquals(20, onEdt(() -> slider("B").getValue()));

		click(button(ResImg.L_EDIT_REVERT));
		assertEquals(original, gray(cdi), "revert to the original");
		// After revert, a new contrast step discards the undone steps, leaving one operation
		// instead of adding to them.
		onEdt(() -> {
			slider("C").setValue(10);
			return null;
		});
		assertEquals(1, cdi.getCImage().getImageOps().size(), "a new step drops the undone ones");
	}

	@Test
	void undoTakesBackTheLastStepFirstAndRedoGoesForwardInOrder() throws Exception {
		ImageControl ic = show(0);
		CImage cimage = ic.getImageView().getViewImage().getCImage();
		// A rotate operation with code 14, about the image centre 32,24, is added straight to the
		// CImage without any slider, so it comes before the levels step in the list.
		CImageOp rotate = new CImageOp(14);
		rotate.setRotateAndScale(0.1, 32, 24, 1.0);
		cimage.addImageOp(rotate);
		onEdt(() -> {
			slider("C").setValue(10);
			return null;
		});
		// The slider adds the levels operation last, after the rotation.
		CImageOp levels = cimage.getImageOps().getLast();
		assertEquals(2, levels.getOperationCode());
		ImageControl.UndoController undo = ic.getUndoController();
		onEdt(() -> {
			undo.undo();
			return null;
		});
		// The first undo changes only the levels step's status, to 0, while the rotation keeps 1.
		assertEquals(0, levels.getStatus());
		assertEquals(1, rotate.getStatus());
		// The second undo reaches the rotation, and redo restores it first, so levels stays at 0.
		onEdt(() -> {
			undo.undo();
			undo.redo();
			return null;
		});
		assertEquals(1, rotate.getStatus(), "redo brings back the earlier step first");
		assertEquals(0, levels.getStatus());
	}

	private JFrame fullScreenFrame() throws Exception {
		// Returns the last displayable frame with the full-screen title, or null once full screen
		// is closed.
		return onEdt(() -> {
			JFrame found = null;
			for (Frame f : Frame.getFrames())
				if (f.isDisplayable() && "Romexis FullScreen".equals(f.getTitle()))
					found = (JFrame) f;
			return found;
		});
	}

	private void releaseKey(Component c, int key) throws Exception {
		// Sends the key release straight to the component, then runs four empty onEdt rounds so
		// the work it queues has run before the caller checks.
		onEdt(() -> {
			c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
		for (int n = 0; n < 4; n++)
			onEdt(() -> null);
	}

	@Test
	void fullScreenShowsTheImageAloneArrowsStepAndEscReturns() throws Exception {
		show(0, 1);
		LinkedList<ImageControl> controls = frame().getImageControls();
		ImageControl first = controls.get(0);
		ImageControl second = controls.get(1);
		click(find(m_Client.getMainFrame(), AbstractButton.class, "fullScreen"));
		JFrame full = fullScreenFrame();
		assertNotNull(full);
		// A control whose parent is a JLayeredPane is the one on the full-screen frame.
		assertTrue(first.getParent() instanceof JLayeredPane, "the image is on the full-screen frame");
		// A second maximize is refused while one image is already full screen, and the frame count
		// below confirms that only one frame exists.
		assertFalse(onEdt(() -> frame().maximizeFullScreenImageCtrl(second)), "one image at a time");
		int frames = 0;
		for (Frame f : Frame.getFrames())
			if (f.isDisplayable() && "Romexis FullScreen".equals(f.getTitle()))
				frames++;
		assertEquals(1, frames, "no second full-screen frame is made");

		// The right arrow moves the second control onto the full-screen frame and takes the first
		// one off it.
		releaseKey(full, KeyEvent.VK_RIGHT);
		assertTrue(second.getParent() instanceof JLayeredPane, "right arrow shows the next image");
		assertFalse(first.getParent() instanceof JLayeredPane);

		releaseKey(full, KeyEvent.VK_ESCAPE);
		assertNull(fullScreenFrame(), "Esc closes full screen");
		assertFalse(second.getParent() instanceof JLayeredPane);
		assertSame(first.getParent(), second.getParent(), "both images are back in the frame");
	}

	@Test
	void zoomInAndOutKeepTheCentrePanMovesTheImageAndZoomToFitFitsItAgain() throws Exception {
		ImageControl ic = show(0);
		sellemex.tools.ImageView view = ic.getImageView();
		// The fitted zoom and offset are kept to compare with after zoom-to-fit.
		double fitted = onEdt(() -> view.getZoomFactor());
		Point fittedOffset = onEdt(() -> new Point(view.getOffset()));
		assertTrue(overviewRepaintedBy(ic, () -> find(m_Client.getMainFrame(), AbstractButton.class, "zoomIn").doClick()), "the overview follows the zoom");
		// Zooming in multiplies the factor by 1.25.
		assertEquals(fitted * 1.25, onEdt(() -> view.getZoomFactor()), 1e-9);
		// The image x shown at the view's centre is (view width / 2 - offset x) / zoom, and it
		// must stay at 32, half the image width.
		double centreX = onEdt(() -> (view.getWidth() / 2.0 - view.getOffset().x) / view.getZoomFactor());
		assertEquals(32, centreX, 1.0, "the image's centre stays at the view's centre");
		AbstractButton zoomIn = find(m_Client.getMainFrame(), AbstractButton.class, "zoomIn");
		AbstractButton zoomOut = find(m_Client.getMainFrame(), AbstractButton.class, "zoomOut");
		Point zoomed = onEdt(() -> new Point(view.getOffset()));
		for (int n = 0; n < 20; n++)
			click(n < 10 ? zoomOut : zoomIn);
		assertEquals(fitted * 1.25, onEdt(() -> view.getZoomFactor()), 1e-9);
		assertEquals(zoomed.getX(), onEdt(() -> view.getOffset().getX()), 1.0, "10 zooms out and 10 in leave the image where it was");
		assertEquals(zoomed.getY(), onEdt(() -> view.getOffset().getY()), 1.0);
		click(zoomOut);
		click(zoomOut);
		// Two more clicks out give fitted * 1.25 * 0.8 * 0.8 = fitted * 0.8.
		assertEquals(fitted * 0.8, onEdt(() -> view.getZoomFactor()), 1e-9);

		click(find(m_Client.getMainFrame(), AbstractButton.class, "pan"));
		Point before = onEdt(() -> new Point(view.getOffset()));
		assertTrue(overviewRepaintedBy(ic, () -> {
			// A drag from 50,50 to 80,70 must shift the offset by 30,20.
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, 50, 50, 1, false, MouseEvent.BUTTON1));
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, 0, 80, 70, 1, false, MouseEvent.BUTTON1));
		}), "the overview follows the pan");
		assertEquals(new Point(before.x + 30, before.y + 20), onEdt(() -> view.getOffset()), "the drag moves the image");

		assertTrue(overviewRepaintedBy(ic, () -> find(m_Client.getMainFrame(), AbstractButton.class, "zoomToFit").doClick()), "the overview follows the fit");
		assertEquals(fitted, onEdt(() -> view.getZoomFactor()), 1e-9);
		assertEquals(fittedOffset, onEdt(() -> view.getOffset()));
		int whole = overviewFrameWidth(ic);
		// Distance from the image's centre column, at offset x + 32 * zoom, to the view's right
		// edge; dragging by it puts that centre on the edge.
		int toRightEdge = onEdt(() -> view.getWidth() - (int) Math.round(view.getOffset().x + 32 * view.getZoomFactor()));
		onEdt(() -> {
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, 50, 50, 1, false, MouseEvent.BUTTON1));
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, 0, 50 + toRightEdge, 50, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		// With half the image out of view, the overview's frame is half as wide as it was for the
		// whole image, within 2 pixels.
		assertEquals(whole / 2.0, overviewFrameWidth(ic), 2, "with the image's right half out of view the frame holds its left half");
		// Zooms in until the maximum factor is reached; one more click must then leave the offset
		// untouched.
		while (onEdt(() -> view.getZoomFactor()) < view.getMaxZoomFactor())
			click(zoomIn);
		Point atMax = onEdt(() -> new Point(view.getOffset()));
		click(zoomIn);
		assertEquals(atMax, onEdt(() -> view.getOffset()), "a click at the limit does not move the image");
	}

	@Test
	void panTurnedOnAndOffBeforeAnImageIsShownLeavesTheToolsWorking() throws Exception {
		assertNull(onEdt(() -> frame().getActiveControl()), "no image shown yet");
		AbstractButton pan = find(m_Client.getMainFrame(), AbstractButton.class, "pan");
		// Pan toggled on and off while no control is active must still work once an image is
		// shown.
		click(pan);
		click(pan);
		sellemex.tools.ImageView view = show(0).getImageView();
		click(pan);
		Point before = onEdt(() -> new Point(view.getOffset()));
		onEdt(() -> {
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, 50, 50, 1, false, MouseEvent.BUTTON1));
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, 0, 80, 70, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		assertEquals(new Point(before.x + 30, before.y + 20), onEdt(() -> view.getOffset()), "the drag moves the image");
	}

	/** Whether the action, done on the EDT, asks for a repaint of the control's overview. */
	private boolean overviewRepaintedBy(ImageControl ic, Runnable action) throws Exception {
		return onEdt(() -> {
			javax.swing.JPanel panel = ic.m_OverviewDlg.getInnerPanel();
			// The panel is marked clean and the action runs in the same event-thread task, so no
			// repaint can clear the dirty region before it is read.
			javax.swing.RepaintManager.currentManager(panel).markCompletelyClean(panel);
			action.run();
			return !javax.swing.RepaintManager.currentManager(panel).getDirtyRegion(panel).isEmpty();
		});
	}

	/** The width of the overview's orange frame. */
	private int overviewFrameWidth(ImageControl ic) throws Exception {
		return onEdt(() -> {
			javax.swing.JPanel panel = ic.m_OverviewDlg.getInnerPanel();
			BufferedImage shot = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
			panel.paint(shot.getGraphics());
			// Finds the outermost columns of all Color.ORANGE pixels in a painted snapshot; if
			// there are none, right stays -1 and the result is -width.
			int left = shot.getWidth(), right = -1;
			for (int y = 0; y < shot.getHeight(); y++)
				for (int x = 0; x < shot.getWidth(); x++)
					if (shot.getRGB(x, y) == Color.ORANGE.getRGB()) {
						left = Math.min(left, x);
						right = Math.max(right, x);
					}
			return right - left + 1;
		});
	}

	/** The colour the view paints at the image point (on a line through it). */
	private Color painted(ImageControl ic, int x, int y) throws Exception {
		return onEdt(() -> {
			sellemex.tools.ImageView view = ic.getImageView();
			BufferedImage shot = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
			view.paint(shot.getGraphics());
			Point o = view.getOffset();
			double z = view.getZoomFactor();
			// Maps an image point to a view pixel as offset plus the image coordinate times zoom,
			// truncated.
			return new Color(shot.getRGB((int) (o.x + x * z), (int) (o.y + y * z)));
		});
	}

	@Test
	void objectBrowserRowsSelectHideColourAndDeleteTheImagesAnnotations() throws Exception {
		CDecodedImage listed = (CDecodedImage) onEdt(() -> imageList().getModel().getElementAt(0));
		CImage ci = stored(listed.getImageID());
		// The code 1 annotation is a yellow line at y = 20 from x 4 to x 60, so image point 30,20
		// lies on it; the code 20 annotation with the text "5.0 mm" must appear in the measurement
		// group.
		CAnnotation line = new CAnnotation(ci.getImageID(), 1);
		line.setColor(Color.YELLOW);
		line.addVertex(4, 20, 0, 0);
		line.addVertex(60, 20, 0, 0);
		ci.addAnnotation(line);
		CAnnotation length = new CAnnotation(ci.getImageID(), 20);
		length.setText("5.0 mm");
		ci.addAnnotation(length);
		// The copy the server returns carries the assigned annotation IDs that the row names use.
		ci = m_Client.getImagingProxy().updateImage(ci);
		int lineID = ci.getCAnnotations().get(0).getAnnotationID();

		ImageControl ic = show(0);
		AnnotationObjectBrowserGroup draw = frame().getAnnotationBrowser(AnnotationObjectBrowserGroup.DRAW);
		// Browser rows are labels named "element:" followed by the annotation ID.
		JLabel row = find(draw.getBasePanel(), JLabel.class, "element:" + lineID);
		assertNotNull(row);
		assertNotNull(find(frame().getAnnotationBrowser(AnnotationObjectBrowserGroup.MEASURE).getBasePanel(), JLabel.class,
				"element:" + ci.getCAnnotations().get(1).getAnnotationID()), "the length is a measurement row");
		CAnnotation shown = ic.getImageView().getViewImage().getCImage().getCAnnotations().get(0);
		assertEquals(Color.YELLOW, painted(ic, 30, 20));

		onEdt(() -> {
			row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		assertTrue(shown.isSelected(), "the row selects its annotation");

		Container rowPanel = row.getParent();
		// The first eye click hides the annotation, and the second shows it again before the
		// colour check.
		click(find(rowPanel, AbstractButton.class, "eye"));
		assertNotEquals(Color.YELLOW, painted(ic, 30, 20), "the eye hides it");
		click(find(rowPanel, AbstractButton.class, "eye"));

		onEdt(() -> {
			draw.elementColorChanged(lineID, Color.RED, 0);
			return null;
		});
		assertEquals(Color.RED, painted(ic, 30, 20), "drawn in the new colour");

		// The check button marks the row, and the group's delete button then removes it.
		click(find(rowPanel, AbstractButton.class, "check"));
		click(find(draw.getBasePanel(), AbstractButton.class, "delete"));
		assertNull(find(draw.getBasePanel(), JLabel.class, "element:" + lineID), "the row is gone");
		assertNotEquals(Color.RED, painted(ic, 30, 20));
		// Leaving the image stores the deletion, which the server keeps as an inactive annotation
		// rather than removing it.
		show(1);
		assertFalse(stored(listed.getImageID()).getCAnnotations().get(0).isActive(), "stored deleted");
	}

	@Test
	void colourPickerReportsThePickedPixelsColour() throws Exception {
		ImageControl ic = show(1);
		AbstractButton pick = find(m_Client.getMainFrame(), AbstractButton.class, "pickColor");
		click(pick);
		sellemex.tools.ImageView view = ic.getImageView();
		onEdt(() -> {
			Point o = view.getOffset();
			double z = view.getZoomFactor();
			// 10.5 aims at the middle of pixel 10,10 in the red left half, so truncation cannot
			// land on a neighbouring pixel.
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, (int) (o.x + 10.5 * z), (int) (o.y + 10.5 * z), 1, false,
					MouseEvent.BUTTON1));
			return null;
		});
		onEdt(() -> null);
		assertEquals(new Color(0xC03020), pick.getBackground());
	}

	@Test
	void mouseListenersRegisteredWithTheControlsHandlerGetTheImagesClicks() throws Exception {
		ImageControl ic = show(0);
		LinkedList<MouseEvent> pressed = new LinkedList<MouseEvent>();
		onEdt(() -> {
			ic.getImageControlHandler().registerExternalMouseListener((MouseListener) new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					pressed.add(e);
				}
			});
			sellemex.tools.ImageView view = ic.getImageView();
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		assertEquals(1, pressed.size());
	}

	@Test
	void implantToolsStayRefusedWithoutTheirLicence() throws Exception {
		// Neither feature number is licensed for this client, so the implant section label is
		// absent while the drawing section label is shown.
		assertFalse(m_Client.isFeatureLicensed(126));
		assertFalse(m_Client.isFeatureLicensed(104));
		Container panel = m_Module.getImageAdjustment().getInnerPanel();
		assertNotNull(findText(panel, ResImg.L_TB_V_G3), "the drawing section is there");
		assertNull(findText(panel, ResImg.L_TB_V_G4), "the implant section is not");
	}

	@Test
	void inactivatedAndDeletedImagesLeaveThePatientsImages() throws Exception {
		CDecodedImage a = (CDecodedImage) onEdt(() -> imageList().getModel().getElementAt(0));
		CDecodedImage b = (CDecodedImage) onEdt(() -> imageList().getModel().getElementAt(1));
		show(0, 1);
		// Inactivating the first image removes it from the list, the frame and the server's
		// patient query, but it stays readable by ID.
		assertTrue(onEdt(() -> m_Module.inactivateImage(null, new java.util.ArrayList<>(List.of(a)), false, false)));
		assertEquals(1, onEdt(() -> imageList().getModel().getSize()));
		assertEquals(1, frame().getImageControls().size(), "no longer shown");
		ImageInfo query = new ImageInfo();
		query.setPatientID(a.getImageInfo().getPatientID());
		assertEquals(List.of(b.getImageID()), m_Client.getImagingProxy().getImageInfos(query).stream().map(ImageInfo::getImageID).toList());
		assertEquals(5, stored(a.getImageID()).getImageInfo().getStatus(), "kept inactive on the server");

		// Deleting removes the image on the server, so reading it by ID throws.
		assertTrue(onEdt(() -> m_Module.deleteImage(null, new java.util.ArrayList<>(List.of(b)), false)));
		assertEquals(0, onEdt(() -> imageList().getModel().getSize()));
		assertThrows(Exception.class, () -> stored(b.getImageID()), "gone from the server");
	}

	/**
	 * Returns the direct child of c that is, or contains, a JLabel with the text; for a nested
	 * label it returns the containing child, not the label itself.
	 */
	private static Component findText(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JLabel && text.equals(((JLabel) child).getText()))
				return child;
			if (child instanceof Container && findText((Container) child, text) != null)
				return child;
		}
		return null;
	}
}
