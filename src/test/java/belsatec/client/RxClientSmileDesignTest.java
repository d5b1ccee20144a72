/*
 * Drives the client's smile design tab against a StandInServer started for each test. Setup seeds
 * a user and a patient, logs in, opens the tab and imports a generated 120 by 90 gradient photo
 * through its import button, then waits until the shown image has a server ID. Tests press the
 * workspace's numbered buttons through click, queue anything that opens a modal window with
 * invokeLater, and poll with waitFor, which runs each check on the EDT. Results are read from the
 * Shell's layers, from paints of the image view into images, from the files the exports write, and
 * from the server through the client's proxies.
 */
package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.ui.ImageControl;
import renvitec.module.SmileDesignModule;
import renvitec.module.XRayModule;
import renvitec.smiledesign.SmileDesignUI;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import romexis_lib_resource.types.CPatient;
import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import standin.StandInServer;
import vallanix.module.LoginModule;

/** The smile design tab of the client: a face photo imported there and opened in it again. */
class RxClientSmileDesignTest {

	@TempDir
	Path m_Dir;

	/**
	 * The view is sized to 400 by 300 and painted into an image of that size, so two paints can be
	 * compared pixel by pixel whatever the window's own size.
	 */
	private static BufferedImage paint(SmileDesignUI ui) {
		sellemex.tools.ImageView view = ui.getImageControl().getImageView();
		view.setSize(400, 300);
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		view.paint(g);
		g.dispose();
		return image;
	}

	private Registry m_Registry;
	private RxClient m_App;
	private CPatient m_Patient;
	private SmileDesignModule m_Module;
	private SmileDesignUI m_UI;
	private CImage m_Shown;
	private int m_Port;

	/** Client logged in, patient open, a face photo imported through the tab's import button. */
	@BeforeEach
	void importFacePhoto(org.junit.jupiter.api.TestInfo test) throws Exception {
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		BufferedImage face = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		// Red is 2x and green 2y, with blue fixed. For example, pixel (10, 20) is 20, 40, 0x40,
		// and the export test checks drawn teeth against exactly these values.
		for (int y = 0; y < 90; y++)
			for (int x = 0; x < 120; x++)
				face.setRGB(x, y, (x * 2) << 16 | (y * 2) << 8 | 0x40);
		File photo = m_Dir.resolve("face.png").toFile();
		ImageIO.write(face, "png", photo);
		File seed = m_Dir.resolve("seed.txt").toFile();
		// A setting line is added only for tests whose display name contains Ada, and a cloud
		// account only for those containing Cloud: reportTableNumbersTeethAdaInTheUs and the two
		// cloud export tests.
		Files.writeString(seed.toPath(), "group|Dentists|73\nuser|alice|secret|Dentists|Alice|Smith\npatient|Doe|John|P-1001|19800115\n"
				+ (test.getDisplayName().contains("Ada") ? "setting|61|0|US\n" : "")
				+ (test.getDisplayName().contains("Cloud") ? "cloud|alice|alice@clinic.test|a-pw|100\n" : ""));
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		server.seed(seed);
		int port = freePort();
		// The port is kept so the restart test can connect a second client to the same server.
		m_Port = port;
		m_Registry = server.start(port);
		SwingUtilities.invokeAndWait(() -> {
			try {
				m_App = new RxClient("127.0.0.1", Integer.toString(port));
				m_App.show();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		RxClient app = m_App;
		m_Patient = app.getResourceProxy().selectCPatient("P-1001", 1).get(0);
		// The module and its UI come from the client's module table before login. Tests keep using
		// this UI object through all their steps.
		m_Module = (SmileDesignModule) app.getModuleTable().get(SmileDesignModule.NAME);
		m_UI = m_Module.getUI();
		onEdt(() -> {
			app.loginDone(LoginModule.login(app.getResourceProxy(), app.getClientWorkstation(), "alice", "secret"));
			app.setActivePatient(m_Patient);
			app.selectModule(m_Module, true);
			return null;
		});

		// the import button's file chooser takes the photo
		SwingUtilities.invokeLater(m_UI::onImportButton);
		// The import button was queued with invokeLater because its chooser is modal. The test
		// thread waits for the chooser here instead of being blocked by it.
		JFileChooser chooser = shown(JFileChooser.class, null);
		onEdt(() -> {
			chooser.setSelectedFile(photo);
			chooser.approveSelection();
			return null;
		});
		// A positive image ID shows that the photo was stored on the server, not only displayed.
		ImageControl ctrl = waitFor(() -> {
			ImageControl c = m_UI.getImageControl();
			return c != null && c.getImageView().getCImage() != null && c.getImageView().getCImage().getImageID() > 0 ? c : null;
		});
		m_Shown = ctrl.getImageView().getCImage();
	}

	@AfterEach
	void close() throws Exception {
		// Every window is disposed, including any a test left open, before the registry is
		// forcibly unexported.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
		UnicastRemoteObject.unexportObject(m_Registry, true);
	}

	/** Polls on the EDT for up to 10 s until the answer is not null. */
	private static <T> T waitFor(java.util.concurrent.Callable<T> f) throws Exception {
		// Runs the check on the EDT up to 100 times with 100 ms pauses. fail throws, and its
		// return only satisfies the generic type.
		for (int n = 0; n < 100; n++) {
			T t = onEdt(f::call);
			if (t != null)
				return t;
			Thread.sleep(100);
		}
		return fail("timed out");
	}

	/** Waits for a showing window's component of the type and name (any name when null). */
	private static <T extends java.awt.Component> T shown(Class<T> type, String name) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, type, name) != null)
					return find(w, type, name);
			return null;
		});
	}

	/**
	 * The numbered buttons are the workspace's smile design buttons. doClick runs their action
	 * before onEdt returns, so a button that opens a modal dialog is clicked with invokeLater
	 * instead, as in the AI tests.
	 */
	private void click(int id) throws Exception {
		onEdt(() -> {
			m_UI.getMainImageFrame().getSmileDesignButton(id).doClick();
			return null;
		});
	}

	@Test
	void importedFacePhotoOpensInTheSmileDesignTab() throws Exception {
		RxClient app = m_App;
		SmileDesignModule module = m_Module;
		SmileDesignUI ui = m_UI;
		CImage shown = m_Shown;
		ImageControl ctrl = ui.getImageControl();
		assertTrue(shown.getImageID() > 0, "the photo is stored as a new image");
		assertEquals(4, shown.getImageType());
		assertEquals(120, ctrl.getImageView().getImageWidth());

		// the teeth silhouette step places teeth that the view paints over the photo
		BufferedImage before = onEdt(() -> paint(ui));
		onEdt(() -> {
			ui.getMainImageFrame().getSmileDesignButton(101).doClick();
			return null;
		});
		assertNotNull(onEdt(() -> ui.getShell().getTeethHolder()));
		BufferedImage after = onEdt(() -> paint(ui));
		int changed = 0;
		for (int y = 0; y < after.getHeight(); y++)
			for (int x = 0; x < after.getWidth(); x++)
				if (after.getRGB(x, y) != before.getRGB(x, y))
					changed++;
		// More than 100 of the 400 by 300 painted pixels must change once the teeth are placed.
		assertTrue(changed > 100, "teeth painted: " + changed);

		// it is one of the patient's images in the 2D module too
		XRayModule xray = (XRayModule) app.getServiceProvider(IImagingServices.class);
		// The 2D module's image context finds the photo by its server ID.
		CDecodedImage again = xray.getImageContext().findImage(shown.getImageID());
		assertNotNull(again);

		// opened from elsewhere with {photo, "SmileDesign"}, the tab comes to the front with it
		onEdt(() -> {
			app.selectModule(xray, true);
			// The Object array pairs the decoded image with the module name. The client is
			// expected to switch from the 2D module to the smile design one and show that image.
			app.openImage(new Object[] { again, SmileDesignModule.NAME });
			return null;
		});
		assertSame(module, onEdt(() -> app.getCurrentModule()));
		assertEquals(shown.getImageID(), onEdt(() -> ui.getImageControl().getImageView().getCImage().getImageID()));
	}

	/** The patient opened in the client's smile design tab (or while it is in view), and the thumbnail of the imported photo chosen there. */
	private SmileDesignUI openFromTheWorkspace(RxClient app) throws Exception {
		SmileDesignModule module = (SmileDesignModule) app.getModuleTable().get(SmileDesignModule.NAME);
		onEdt(() -> {
			app.setActivePatient(m_Patient);
			// selectModule is skipped when the tab is already in view, so the patient change alone
			// has to refresh it.
			if (app.getCurrentModule() != module)
				app.selectModule(module, true);
			return null;
		});
		// Waits until the workspace's thumbnail list holds a LayerImage whose ID is the imported
		// photo's. The row is then selected in a separate EDT task.
		javax.swing.JList<?> list = waitFor(() -> {
			javax.swing.JList<?> l = find(module.getMainPanel(), javax.swing.JList.class, null);
			for (int i = 0; i < l.getModel().getSize(); i++)
				if (((renvitec.smiledesign.ui.LayerImage) l.getModel().getElementAt(i)).getId() == m_Shown.getImageID())
					return l;
			return null;
		});
		onEdt(() -> {
			for (int i = 0; i < list.getModel().getSize(); i++)
				if (((renvitec.smiledesign.ui.LayerImage) list.getModel().getElementAt(i)).getId() == m_Shown.getImageID())
					list.setSelectedIndex(i);
			return null;
		});
		return module.getUI();
	}

	/** The teeth's place, the smile area's and the photo's crop and angle. */
	private static String design(SmileDesignUI ui) throws Exception {
		// Returns null, so waitFor keeps polling, until the shell has both its teeth and its face
		// layer. The string joins the teeth location, the smile area bounds, the crop and the
		// rotation, so a whole design compares with one equality.
		return waitFor(() -> {
			renvitec.smiledesign.Shell shell = ui.getShell();
			if (shell == null || shell.getTeethHolder() == null || shell.getFaceImage() == null)
				return null;
			renvitec.smiledesign.ui.LayerImage face = (renvitec.smiledesign.ui.LayerImage) shell.getFaceImage();
			java.awt.geom.Point2D at = shell.getTeethHolder().getLocation();
			// %.1f and %.3f round away small differences. For example, teeth at 60.04 and 60.01
			// both print 60.0.
			return String.format("teeth %.1f,%.1f smile area %s crop %s angle %.3f", at.getX(), at.getY(),
					shell.getSmileArea() == null ? null : shell.getSmileArea().getBounds2D().getBounds(), face.getDecodedImage().getImageCrop(), face.getRotationAngle());
		});
	}

	@Test
	void savedDesignOpensAgainFromTheWorkspaceAfterAPatientChangeAndARestart() throws Exception {
		alignAndCropByHand();
		waitFor(() -> m_UI.getShell().getTeethHolder());
		click(102);
		click(102);
		String made = design(m_UI);
		// The string must hold a smile area rectangle and a crop rectangle, so the design being
		// compared includes both.
		assertTrue(made.contains("java.awt.Rectangle") && made.contains("crop java.awt.Rectangle"), made);
		Object placed = onEdt(() -> m_UI.getShell().getTeethHolder());
		// Closing the patient must succeed and empty the view. The design is then rebuilt when the
		// patient is opened again from the workspace.
		assertTrue(onEdt(() -> m_App.closePatientAndUpdatePanel()));
		assertNull(onEdt(() -> m_UI.getImageControl().getImageView().getViewImage()), "the photo left with its patient");
		assertEquals(made, design(openFromTheWorkspace(m_App)));
		// A different teeth object with equal printed values shows that the design was rebuilt,
		// not reused.
		assertNotSame(placed, onEdt(() -> m_UI.getShell().getTeethHolder()), "rebuilt from the image's annotations");

		// a client started again (closing the window would end the test's JVM; the design was stored at the patient change)
		onEdt(() -> {
			m_App.getMainFrame().dispose();
			// The new client connects to the same port, so it can only get the design from what
			// the first client stored.
			RxClient again = new RxClient("127.0.0.1", Integer.toString(m_Port));
			again.show();
			again.loginDone(LoginModule.login(again.getResourceProxy(), again.getClientWorkstation(), "alice", "secret"));
			m_App = again;
			return null;
		});
		assertEquals(made, design(openFromTheWorkspace(m_App)));
	}

	@Test
	void undoRemovesThePlacedTeethAndRedoBringsThemBack() throws Exception {
		click(101);
		assertNotNull(onEdt(() -> m_UI.getShell().getTeethHolder()));
		// In this test button 204 takes the teeth away and 205 brings them back.
		click(204);
		assertNull(onEdt(() -> m_UI.getShell().getTeethHolder()));
		click(205);
		assertNotNull(onEdt(() -> m_UI.getShell().getTeethHolder()));
	}

	@Test
	void smileDesignAIReportsThatNoFaceWasFound() throws Exception {
		// The click is queued because the answer comes as a modal option pane. The plain gradient
		// photo yields the exact message checked below.
		SwingUtilities.invokeLater(() -> m_UI.getMainImageFrame().getSmileDesignButton(207).doClick());
		javax.swing.JOptionPane pane = shown(javax.swing.JOptionPane.class, null);
		assertEquals("Face analysis is not reliable, can't create Smile Design AI", pane.getMessage());
		onEdt(() -> {
			pane.setValue(javax.swing.JOptionPane.OK_OPTION);
			return null;
		});
	}

	@Test
	void smileDesignAIRefusalKeepsTheHandAlignment() throws Exception {
		alignAndCropByHand();
		waitFor(() -> m_UI.getShell().getTeethHolder());
		// The hand alignment is captured first, so any change made by the refused AI step would
		// show in the comparison.
		String aligned = design(m_UI);
		SwingUtilities.invokeLater(() -> m_UI.getMainImageFrame().getSmileDesignButton(207).doClick());
		javax.swing.JOptionPane pane = shown(javax.swing.JOptionPane.class, null);
		onEdt(() -> {
			pane.setValue(javax.swing.JOptionPane.OK_OPTION);
			return null;
		});
		assertEquals(aligned, design(m_UI));
		CDecodedImage cd = onEdt(() -> ((renvitec.smiledesign.ui.LayerImage) m_UI.getShell().getFaceImage()).getDecodedImage());
		assertTrue(cd.imageCropEnabled() && cd.getCImage().getCImageOpByCode(14) != null, "cropped and levelled");
	}

	@Test
	void projectXmlExportAndImportRoundTrip() throws Exception {
		click(101);
		renvitec.smiledesign.Shell shell = onEdt(() -> m_UI.getShell());
		String file = m_Dir.resolve("project.xml").toString();
		renvitec.smiledesign.SmileDesignXML xml = new renvitec.smiledesign.SmileDesignXML();
		// The project is written to XML and loaded into a new Project. That project's own shell is
		// compared with the live one: 14 teeth, points within 0.01, and an equal location for
		// tooth 3.
		xml.exportToFile(shell.getProject(), file);
		renvitec.smiledesign.Project back = xml.loadFromFile(file);
		renvitec.smiledesign.controls.TeethHolder th = shell.getTeethHolder(), th2 = back.getShell().getTeethHolder();
		assertEquals(14, th2.getTeeth().size());
		assertEquals(th.MiddlePoint.getX(), th2.MiddlePoint.getX(), 0.01);
		assertEquals(th.LeftPoint.getY(), th2.LeftPoint.getY(), 0.01);
		assertEquals(th.getTooth(3).getLocation(), th2.getTooth(3).getLocation());
	}

	@Test
	void deactivatedDesignLeavesThePatientsImages() throws Exception {
		click(101);
		renvitec.smiledesign.Shell shell = onEdt(() -> m_UI.getShell());
		// Deactivation asks for confirmation in a modal pane, so it is queued and then answered
		// YES.
		SwingUtilities.invokeLater(() -> m_UI.onDeactivateImage(shell, shell.getFaceImage()));
		javax.swing.JOptionPane pane = shown(javax.swing.JOptionPane.class, null);
		onEdt(() -> {
			pane.setValue(javax.swing.JOptionPane.YES_OPTION);
			return null;
		});
		XRayModule xray = (XRayModule) m_App.getServiceProvider(IImagingServices.class);
		// waitFor wants a non-null answer, so the check maps true to TRUE and false to null. The
		// 2D module must stop finding the photo.
		assertEquals(Boolean.TRUE, waitFor(() -> xray.getImageContext().findImage(m_Shown.getImageID()) == null ? true : null));
		assertNull(onEdt(() -> shell.getTeethHolder()));
		assertEquals(0, onEdt(() -> shell.getImageCount()));
	}

	/** The first showing window of this type, waited for. */
	private static <T extends Window> T window(Class<T> type) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && type.isInstance(w))
					return type.cast(w);
			return null;
		});
	}

	/** Clicks the workspace's toolbar button of this (tracking) name later on the EDT: it may open a modal dialog. */
	private void press(String name) throws Exception {
		// The button is found by its name through EDT checks, then clicked later, so a modal
		// dialog it opens does not block the test.
		javax.swing.AbstractButton button = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, javax.swing.AbstractButton.class, name) != null)
					return find(w, javax.swing.AbstractButton.class, name);
			return null;
		});
		SwingUtilities.invokeLater(button::doClick);
	}

	@Test
	void reportIsWrittenAndStoredAsThePatientsAttachment() throws Exception {
		click(101);
		press("ResImg.L_CREATE_REPORT");
		renvitec.smiledesign.SmileDesignReportDlg2 dlg = window(renvitec.smiledesign.SmileDesignReportDlg2.class);
		File pdf = m_Dir.resolve("report.pdf").toFile();
		onEdt(() -> {
			dlg.setClinic("Smile Clinic");
			dlg.setComments("Veneers 12-22");
			// setFolder receives the full report.pdf path. The test then waits for that file to
			// grow past 1000 bytes and checks that it starts with %PDF.
			dlg.setFolder(pdf.getPath());
			find(dlg, javax.swing.JButton.class, "Save Report").doClick();
			return null;
		});
		waitFor(() -> pdf.length() > 1000 ? true : null);
		assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), 0, 4));
		sellemex.typesg.ImageInfo query = new sellemex.typesg.ImageInfo();
		query.setPatientID(m_Patient.getPersonID());
		// Type 9 is the same image type the attachment test expects of a stored report, and
		// exactly one such image must appear for the patient.
		query.setImageType(9);
		assertEquals(Boolean.TRUE, waitFor(() -> m_App.getImagingProxy().getImageInfos(query).size() == 1 ? true : null), "stored as attachment");
	}

	private static JFileChooser chooser() throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, JFileChooser.class, null) != null)
					return find(w, JFileChooser.class, null);
			return null;
		});
	}

	@Test
	void designImageIsExportedWithTheTeeth() throws Exception {
		click(101);
		press("ResImg.L_EXPORT");
		JFileChooser chooser = chooser();
		File out = m_Dir.resolve("out").toFile();
		out.mkdirs();
		onEdt(() -> {
			// The chooser is given a folder. The export is expected to write one .jpg and a .txt
			// of the same name into it.
			chooser.setSelectedFile(out);
			chooser.approveSelection();
			return null;
		});
		File[] files = waitFor(() -> {
			File[] f = out.listFiles((d, n) -> n.endsWith(".jpg"));
			return f != null && f.length == 1 ? f : null;
		});
		BufferedImage design = ImageIO.read(files[0]);
		// The exported design keeps the photo's 120 px width.
		assertEquals(120, design.getWidth());
		int teeth = 0;
		// A pixel counts as drawn when its red and green differ from the photo's 2x and 2y by more
		// than 60 in sum. For example, at (10, 20) a white 255, 255 gives 235 + 215 = 450.
		for (int y = 0; y < 90; y++)
			for (int x = 0; x < 120; x++)
				if (Math.abs((design.getRGB(x, y) >> 16 & 0xff) - x * 2) + Math.abs((design.getRGB(x, y) >> 8 & 0xff) - y * 2) > 60)
					teeth++;
		assertTrue(teeth > 50, "teeth drawn on the photo: " + teeth);
		assertTrue(new File(out, files[0].getName().replace(".jpg", ".txt")).exists(), "info file beside it");
	}

	@Test
	void beforeAndAfterArePrintedThroughThePrintTabToAFile() throws Exception {
		click(101);
		press("Print");
		renvitec.module.PrintModule print = (renvitec.module.PrintModule) m_App.getModuleTable().get(renvitec.module.PrintModule.NAME);
		// The Print button is expected to switch the client to the print module. Its editor is
		// waited for before that module's own Print... button is queued, since that button opens a
		// modal chooser.
		renvitec.ui.ImgPrintEditor editor = waitFor(() -> m_App.getCurrentModule() == print ? find(print.getMainPanel(), renvitec.ui.ImgPrintEditor.class, null) : null);
		assertNotNull(editor);
		SwingUtilities.invokeLater(() -> find(print.getMainPanel(), javax.swing.JButton.class, "Print...").doClick());
		JFileChooser chooser = chooser();
		File ps = m_Dir.resolve("print.ps").toFile();
		onEdt(() -> {
			chooser.setSelectedFile(ps);
			chooser.approveSelection();
			return null;
		});
		waitFor(() -> ps.length() > 1000 ? true : null);
		// The print goes to the chosen file, which must exceed 1000 bytes and start with %!PS.
		assertEquals("%!PS", new String(Files.readAllBytes(ps.toPath()), 0, 4));
	}

	@Test
	void beforeAfterWindowShowsThePhotoAndTheDesign() throws Exception {
		click(101);
		// Button 119 is expected to open a frame titled Before / after that holds a slider.
		click(119);
		javax.swing.JFrame frame = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof javax.swing.JFrame && "Before / after".equals(((javax.swing.JFrame) w).getTitle()))
					return (javax.swing.JFrame) w;
			return null;
		});
		javax.swing.JSlider slider = find(frame, javax.swing.JSlider.class, null);
		java.awt.Component view = frame.getContentPane().getComponent(0);
		// Sets the slider and paints the frame's first content component into an image of its
		// size. Values 100 and 0 are the two ends compared.
		java.util.function.IntFunction<BufferedImage> at = v -> {
			slider.setValue(v);
			BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = image.createGraphics();
			view.paint(g);
			g.dispose();
			return image;
		};
		BufferedImage before = onEdt(() -> at.apply(100)), after = onEdt(() -> at.apply(0));
		int changed = 0;
		for (int y = 0; y < before.getHeight(); y++)
			for (int x = 0; x < before.getWidth(); x++)
				if (after.getRGB(x, y) != before.getRGB(x, y))
					changed++;
		// More than 1000 pixels must differ between the two ends of the slider.
		assertTrue(changed > 1000, "the design differs from the photo: " + changed);
	}

	@Test
	void projectZipOfTheExportTasksImportsAtAnotherSiteWithItsDesign() throws Exception {
		click(101);
		java.awt.geom.Point2D placed = onEdt(() -> m_UI.getShell().getTeethHolder().getLocation());
		// the export task "Project export" writes the zip named in its chooser
		SwingUtilities.invokeLater(() -> {
			// Breadth-first collection. The index loop also visits the children appended during
			// the walk, so every descendant of the main panel is reached.
			java.util.List<java.awt.Component> all = new java.util.ArrayList<>(java.util.List.of(m_UI.getMainPanel()));
			for (int i = 0; i < all.size(); i++)
				if (all.get(i) instanceof java.awt.Container)
					all.addAll(java.util.List.of(((java.awt.Container) all.get(i)).getComponents()));
			for (java.awt.Component c : all)
				if (c instanceof belsatec.ui.PseudoButtonPanel && "Project export".equals(find((java.awt.Container) c, javax.swing.JLabel.class, null).getText()))
					for (java.awt.event.MouseListener l : c.getMouseListeners())
						l.mouseClicked(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		});
		JFileChooser chooser = chooser();
		File zip = m_Dir.resolve("design.zip").toFile();
		onEdt(() -> {
			// The chooser is given design without an extension. The export is expected to write
			// design.zip, which the wait below reads.
			chooser.setSelectedFile(m_Dir.resolve("design").toFile());
			chooser.approveSelection();
			return null;
		});
		waitFor(() -> zip.length() > 0 ? true : null);

		// another site: a server of its own with the patient, who has no photo there, and a client
		StandInServer server = new StandInServer(m_Dir.resolve("data2").toFile());
		// The same seed file gives the second server the same patient number, P-1001, but its own
		// empty data folder.
		server.seed(m_Dir.resolve("seed.txt").toFile());
		int port = freePort();
		Registry registry = server.start(port);
		try {
			RxClient there = onEdt(() -> new RxClient("127.0.0.1", Integer.toString(port)));
			SmileDesignModule module = (SmileDesignModule) there.getModuleTable().get(SmileDesignModule.NAME);
			onEdt(() -> {
				there.show();
				there.loginDone(LoginModule.login(there.getResourceProxy(), there.getClientWorkstation(), "alice", "secret"));
				there.setActivePatient(there.getResourceProxy().selectCPatient("P-1001", 1).get(0));
				there.selectModule(module, true);
				return null;
			});
			SwingUtilities.invokeLater(module.getUI()::onImportButton);
			JFileChooser chooser2 = chooser();
			onEdt(() -> {
				chooser2.setSelectedFile(zip);
				chooser2.approveSelection();
				return null;
			});
			// Opening the zip asks a question, answered YES before the design can appear.
			javax.swing.JOptionPane open = shown(javax.swing.JOptionPane.class, null);
			onEdt(() -> {
				open.setValue(javax.swing.JOptionPane.YES_OPTION);
				return null;
			});
			// Stays null until the shell and its teeth exist. The location must then lie within
			// 0.5 of where the teeth were placed at the first site.
			java.awt.geom.Point2D back = waitFor(() -> module.getUI().getShell() == null || module.getUI().getShell().getTeethHolder() == null ? null
					: module.getUI().getShell().getTeethHolder().getLocation());
			assertEquals(0, placed.distance(back), 0.5, "the design came with the photo");
			assertTrue(onEdt(() -> module.getUI().getImageControl().getImageView().getCImage().getImageID()) > 0, "stored there");
		} finally {
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}

	@Test
	void shownDesignIsWrittenAsPng() throws Exception {
		click(101);
		String name = m_Dir.resolve("shown").toString();
		onEdt(() -> {
			// onExportImage gets a name without an extension and is expected to write that name
			// with .png.
			new renvitec.smiledesign.SmileDesignProjectExport(m_UI).onExportImage(name);
			return null;
		});
		BufferedImage shown = ImageIO.read(new File(name + ".png"));
		assertTrue(shown.getWidth() > 100 && shown.getHeight() > 50, shown.getWidth() + "x" + shown.getHeight());
	}

	private java.util.List<String> reportToothNumbers() throws Exception {
		// createReportContent is private, so it is reached by reflection and invoked on the EDT.
		// The tooth numbers of its measurements are then listed.
		java.lang.reflect.Method m = SmileDesignUI.class.getDeclaredMethod("createReportContent");
		m.setAccessible(true);
		sellemex.smiledesign.SmileDesignReportData data = (sellemex.smiledesign.SmileDesignReportData) onEdt(() -> m.invoke(m_UI));
		return data.getToothMeasurements().stream().map(sellemex.smiledesign.ToothMeasurements::getToothNumber).toList();
	}

	@Test
	void reportTableNumbersTeethFdi() throws Exception {
		click(101);
		java.util.List<String> numbers = reportToothNumbers();
		// Without the extra setting the numbers are FDI: 11 and 21 are the upper central incisors,
		// 13 and 23 the upper canines.
		assertTrue(numbers.containsAll(java.util.List.of("11", "21", "13", "23")), numbers.toString());
	}

	@Test
	void reportTableNumbersTeethAdaInTheUs() throws Exception {
		click(101);
		java.util.List<String> numbers = reportToothNumbers();
		// With the US setting the same four teeth take Universal numbers: 11, 21, 13 and 23 become
		// 8, 9, 6 and 11.
		assertTrue(numbers.containsAll(java.util.List.of("8", "9", "6", "11")), numbers.toString());
	}

	@Test
	void photoZoomedAndMovedComesBackSoAfterAnotherPhotoWasShown() throws Exception {
		for (int n = 0; n < 8; n++) // the fit to the view that the import queues, some event-queue turns on
			onEdt(() -> null);
		onEdt(() -> {
			// The zoom-in button is picked by its component name among the frame's zooming
			// buttons.
			for (javax.swing.AbstractButton b : m_UI.getMainImageFrame().m_ZoomingButtons)
				if ("zoomIn".equals(b.getName()))
					b.doClick();
			sellemex.tools.ImageView view = m_UI.getImageControl().getImageView();
			// The view is then moved 30 px right and 20 px up, away from where any fit would place
			// it.
			view.setOffset(new java.awt.Point(view.getOffset().x + 30, view.getOffset().y - 20));
			return null;
		});
		double zoom = onEdt(() -> m_UI.getImageControl().getImageView().getZoomFactor());
		// The offset is kept as a new Point, so the later comparison uses the values at this
		// moment.
		java.awt.Point offset = onEdt(() -> new java.awt.Point(m_UI.getImageControl().getImageView().getOffset()));
		SwingUtilities.invokeLater(m_UI::onImportButton);
		JFileChooser chooser = shown(JFileChooser.class, null);
		File other = m_Dir.resolve("other.png").toFile();
		// A second photo, 80 by 60, is imported so the view leaves the face photo. Width 80 shows
		// the switch has happened.
		ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "png", other);
		onEdt(() -> {
			chooser.setSelectedFile(other);
			chooser.approveSelection();
			return null;
		});
		waitFor(() -> m_UI.getImageControl().getImageView().getImageWidth() == 80 ? true : null);
		// Choosing the face thumbnail again must bring back the offset exactly and the zoom within
		// 0.001.
		openFromTheWorkspace(m_App);
		// the scale is kept in the photo's annotations to a thousandth
		waitFor(() -> offset.equals(m_UI.getImageControl().getImageView().getOffset()) ? true : null);
		assertEquals(zoom, onEdt(() -> m_UI.getImageControl().getImageView().getZoomFactor()), 0.001);
	}

	/** The showing dialog of this title, waited for; its button of this text is clicked later on the EDT (it is modal). */
	private static void answer(String title, String button) throws Exception {
		javax.swing.JDialog dlg = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof javax.swing.JDialog && title.equals(((javax.swing.JDialog) w).getTitle()))
					return (javax.swing.JDialog) w;
			return null;
		});
		// The button is found on the EDT but clicked later, since the dialog is modal and its
		// answer may open the next window.
		javax.swing.JButton b = onEdt(() -> find(dlg, javax.swing.JButton.class, button));
		SwingUtilities.invokeLater(b::doClick);
	}

	private void importIntraPhoto(File photo, String button) throws Exception {
		// Button 103 is queued because it leads to a modal chooser. The fit dialog that follows is
		// then answered with the given button.
		SwingUtilities.invokeLater(() -> m_UI.getMainImageFrame().getSmileDesignButton(103).doClick());
		JFileChooser chooser = chooser();
		onEdt(() -> {
			chooser.setSelectedFile(photo);
			chooser.approveSelection();
			return null;
		});
		answer("Fit intraoral photo", button);
	}

	@Test
	void intraoralPhotoIsFittedByTwoPointPairsAndCancelDeletesIt() throws Exception {
		File photo = m_Dir.resolve("intra.png").toFile();
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", photo);
		renvitec.smiledesign.Shell shell = onEdt(() -> m_UI.getShell());
		importIntraPhoto(photo, "Cancel");
		// Cancel must remove the intraoral layer and release button 103. The half-second pause
		// then shows that the layer stays removed.
		waitFor(() -> shell.getIntraImage() == null && !m_UI.getMainImageFrame().getSmileDesignButton(103).isSelected() ? true : null);
		Thread.sleep(500);
		assertNull(onEdt(() -> shell.getIntraImage()), "cancel deletes it");
		importIntraPhoto(photo, "OK");
		renvitec.smiledesign.ui.LayerImage intra = waitFor(() -> (renvitec.smiledesign.ui.LayerImage) shell.getIntraImage());
		// face points 12 px apart (45% and 55% of 120), intraoral ones 60 px (35% and 65% of 200)
		assertEquals(0.2, waitFor(() -> intra.getIntraImageScale() != 1.0 ? intra.getIntraImageScale() : null), 1e-6);
		assertTrue(intra.getDecodedImage().getImageID() > 0, "stored as the patient's photo");
	}

	@Test
	void replacedIntraoralPhotoWhoseSaveFailsKeepsTheOldOneStored() throws Exception {
		File photo = m_Dir.resolve("intra.png").toFile();
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", photo);
		importIntraPhoto(photo, "OK");
		renvitec.smiledesign.ui.LayerImage intra = waitFor(() -> (renvitec.smiledesign.ui.LayerImage) m_UI.getShell().getIntraImage());
		// The old photo's ID, once the photo is stored, is kept so the server can be asked for it
		// after the failed replacement.
		int oldId = waitFor(() -> intra.getDecodedImage().getImageID() > 0 ? intra.getDecodedImage().getImageID() : null);
		// the server's image folder taken by a file, so storing the new photo fails
		Path images = m_Dir.resolve("data").resolve("images");
		Files.move(images, m_Dir.resolve("images.moved"));
		Files.createFile(images);
		// With an intraoral photo present, button 103 reopens the fit dialog, whose replace button
		// leads to a new chooser.
		SwingUtilities.invokeLater(() -> m_UI.getMainImageFrame().getSmileDesignButton(103).doClick());
		answer("Fit intraoral photo", "Replace intraoral photo...");
		JFileChooser chooser = chooser();
		onEdt(() -> {
			chooser.setSelectedFile(photo);
			chooser.approveSelection();
			return null;
		});
		answer("Fit intraoral photo", "OK");
		// The failure is reported in a modal pane. It is answered OK before the old ID is looked
		// up.
		javax.swing.JOptionPane failed = shown(javax.swing.JOptionPane.class, null);
		onEdt(() -> {
			failed.setValue(javax.swing.JOptionPane.OK_OPTION);
			return null;
		});
		sellemex.typesg.ImageInfo query = new sellemex.typesg.ImageInfo();
		query.setImageID(oldId);
		assertEquals(1, m_App.getImagingProxy().getImageInfos(query).size(), "the old intraoral photo is still stored");
	}


	/** A mouse event of this id on the image view at the photo's pixel (x, y). */
	private void mouse(int id, double x, double y, int clicks) throws Exception {
		// Photo pixels become view coordinates as offset + pixel × zoom, rounded. For example,
		// offset (5, 10), zoom 2 and pixel (72, 36) give (149, 82). Drags carry the button-1 down
		// mask, so they arrive as drags with the left button held.
		onEdt(() -> {
			sellemex.tools.ImageView v = m_UI.getImageControl().getImageView();
			java.awt.Point o = v.getOffset();
			double z = v.getZoomFactor();
			v.dispatchEvent(new java.awt.event.MouseEvent(v, id, System.currentTimeMillis(), id == java.awt.event.MouseEvent.MOUSE_DRAGGED ? java.awt.event.InputEvent.BUTTON1_DOWN_MASK : 0,
					(int) Math.round(o.x + x * z), (int) Math.round(o.y + y * z), clicks, false, java.awt.event.MouseEvent.BUTTON1));
			return null;
		});
	}

	/** Align face: the right eye's handle (60% across, 40% down) dragged 10 px lower, then a double click. */
	private void alignAndCropByHand() throws Exception {
		// Button 100 starts the alignment. The press at (72, 36) is on the handle named above, and
		// the double click at (20, 80) ends the step.
		click(100);
		mouse(java.awt.event.MouseEvent.MOUSE_PRESSED, 72, 36, 1);
		mouse(java.awt.event.MouseEvent.MOUSE_DRAGGED, 72, 46, 0);
		mouse(java.awt.event.MouseEvent.MOUSE_RELEASED, 72, 46, 1);
		mouse(java.awt.event.MouseEvent.MOUSE_CLICKED, 20, 80, 2);
	}

	@Test
	void faceIsAlignedAndCroppedByHand() throws Exception {
		alignAndCropByHand();
		renvitec.smiledesign.ui.LayerImage face = onEdt(() -> (renvitec.smiledesign.ui.LayerImage) m_UI.getShell().getFaceImage());
		// Waits for image op 15 to appear on the face image before the other checks read it.
		waitFor(() -> face.getDecodedImage().getCImage().getCImageOpByCode(15));
		assertNotNull(face.getDecodedImage().getCImage().getCImageOpByCode(14), "levelled");
		// The expected angle is -atan2(10, 24), about -0.395 rad, checked within 0.02.
		assertEquals(-Math.atan2(10, 24), face.getRotationAngle(), 0.02);
		java.awt.Rectangle r = onEdt(() -> face.getDecodedImage().getImageCrop());
		// The crop must be narrower than the 120 px photo and no taller than 90 px, with cropping
		// enabled.
		assertTrue(r.width < 120 && r.height <= 90 && face.getDecodedImage().imageCropEnabled(), "cropped: " + r);
		assertNotNull(waitFor(() -> m_UI.getShell().getTeethHolder()), "teeth placed from the face");
	}


	@Test
	void cadCamFaceOfACroppedPhotoHasTheTeethWhereTheyWerePlaced() throws Exception {
		alignAndCropByHand();
		renvitec.smiledesign.controls.TeethHolder th = waitFor(() -> m_UI.getShell().getTeethHolder());
		java.awt.Rectangle box = onEdt(() -> th.getBoundBox());
		// The teeth's bound box, grown by 2 px on every side, is the only area where the exported
		// face may differ from the shown photo.
		box.grow(2, 2);
		// The shown, cropped picture is the reference that the exported face is compared with,
		// pixel for pixel.
		BufferedImage photo = onEdt(() -> m_UI.getImageControl().getImageView().getViewImage().getDisplayImage(true));
		press("ResImg.L_CADCAM_EXPORT");
		JFileChooser chooser = chooser();
		File out = m_Dir.resolve("cadcam").toFile();
		out.mkdirs();
		onEdt(() -> {
			chooser.setSelectedFile(out);
			chooser.approveSelection();
			return null;
		});
		File file = new File(out, "smiledesign_face.png");
		waitFor(() -> file.length() > 0 ? true : null);
		BufferedImage face = ImageIO.read(file);
		assertEquals(photo.getWidth(), face.getWidth(), "cropped as shown");
		int inside = 0, outside = 0;
		for (int y = 0; y < face.getHeight(); y++)
			for (int x = 0; x < face.getWidth(); x++)
				if (Math.abs((face.getRGB(x, y) & 0xff) - (photo.getRGB(x, y) & 0xff)) > 40) {
					if (box.contains(x, y))
						inside++;
					else
						outside++;
				}
		assertTrue(inside > 20 && outside == 0, "teeth in " + box + ": " + inside + " inside, " + outside + " outside");
	}

	@Test
	void harnessOpensTheWorkspaceOnTwoPhotoFiles() throws Exception {
		File face = m_Dir.resolve("left.png").toFile(), intra = m_Dir.resolve("right.jpg").toFile();
		// A new TYPE_BYTE_GRAY image is all zero, so the 3200 by 2000 face is black. The 1000 by
		// 600 image is filled white before it is written as JPEG.
		ImageIO.write(new BufferedImage(3200, 2000, BufferedImage.TYPE_BYTE_GRAY), "png", face);
		BufferedImage white = new BufferedImage(1000, 600, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = white.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, 1000, 600);
		g.dispose();
		ImageIO.write(white, "jpg", intra);
		// The test application is started with the two files and opens a frame of its own, told
		// apart from the client's main frame.
		renvitec.smiledesign.test.SmileDesignApplication.main(new String[] { face.getPath(), intra.getPath() });
		sellemex.tools.ImageView view = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w != m_App.getMainFrame() && w instanceof javax.swing.JFrame && find(w, sellemex.tools.ImageView.class, null) != null)
					return find(w, sellemex.tools.ImageView.class, null);
			return null;
		});
		assertEquals(3200, onEdt(() -> view.getImageWidth()));
		// the intraoral photo is laid over the black face photo where the harness fits it
		BufferedImage shown = onEdt(() -> {
			BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g2 = image.createGraphics();
			view.paint(g2);
			g2.dispose();
			return image;
		});
		// Pixels whose blue exceeds 60 are counted. On the black face, such pixels come from the
		// white intraoral photo.
		int light = 0;
		for (int y = 0; y < shown.getHeight(); y++)
			for (int x = 0; x < shown.getWidth(); x++)
				if ((shown.getRGB(x, y) & 0xff) > 60)
					light++;
		assertTrue(light > 100, "intraoral photo shown: " + light);
	}


	/** Pixels that differ between two paints of the view. */
	private static int changed(BufferedImage a, BufferedImage b) {
		int n = 0;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = 0; x < a.getWidth(); x++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					n++;
		return n;
	}

	@Test
	void eachTeethShapeAndTheLibraryPlaceTheirOwnTeeth() throws Exception {
		click(101);
		java.util.Map<Integer, BufferedImage> painted = new java.util.LinkedHashMap<>();
		// Shapes 113 to 117 are applied one after another and each result is painted. All ten
		// pairs among the five must differ in more than 50 pixels.
		for (int id = 113; id <= 117; id++) {
			click(id);
			painted.put(id, onEdt(() -> paint(m_UI)));
		}
		for (int a = 113; a <= 117; a++)
			for (int b = a + 1; b <= 117; b++)
				assertTrue(changed(painted.get(a), painted.get(b)) > 50, "shapes " + a + " and " + b + " look alike");
		// the library's window, from the workspace's button, places its oval set as shape 118
		onEdt(() -> {
			for (javax.swing.AbstractButton b : m_UI.getMainImageFrame().m_SmileDesignButtons)
				if ("smileDesignLibrary".equals(b.getName()))
					b.doClick();
			return null;
		});
		renvitec.smiledesign.ui.TeethSelectionListDialog library = window(renvitec.smiledesign.ui.TeethSelectionListDialog.class);
		onEdt(() -> {
			javax.swing.JList<?> list = find(library, javax.swing.JList.class, null);
			// Selecting row 2 of the library's list applies its set. The holder's style must be
			// what teethShapeIdFromLibrary gives for 2, and the paint must equal shape 115's
			// exactly.
			list.setSelectedIndex(2);
			return null;
		});
		renvitec.smiledesign.controls.TeethHolder th = onEdt(() -> m_UI.getShell().getTeethHolder());
		assertEquals(th.teethShapeIdFromLibrary(2), th.getTeethShapeLibraryStyle());
		assertEquals(0, changed(painted.get(115), onEdt(() -> paint(m_UI))), "the library's oval set");
	}

	/** Drags the teeth 10 px down at a point of their box between the teeth, then their right end halfway to the middle. */
	private void moveAndScale(renvitec.smiledesign.controls.TeethHolder th) throws Exception {
		// the row dragged 10 px down at a point of its box between the teeth
		java.awt.geom.Rectangle2D box = th.getBounds2D();
		java.awt.geom.Point2D grip = null;
		// Scans right from the box centre in 0.25 px steps, 1 px above the bottom edge, for a
		// point inside no tooth shape, so the press grabs the whole row and not a single tooth.
		for (double gx = box.getCenterX(); grip == null && gx < box.getMaxX(); gx += 0.25) {
			java.awt.geom.Point2D p = new java.awt.geom.Point2D.Double(gx, box.getMaxY() - 1);
			if (th.getTeeth().stream().noneMatch(t -> ((renvitec.smiledesign.controls.Tooth) t).getShape().contains(p)))
				grip = p;
		}
		mouse(java.awt.event.MouseEvent.MOUSE_PRESSED, grip.getX(), grip.getY(), 1);
		mouse(java.awt.event.MouseEvent.MOUSE_DRAGGED, grip.getX(), grip.getY() + 10, 0);
		mouse(java.awt.event.MouseEvent.MOUSE_RELEASED, grip.getX(), grip.getY() + 10, 1);
		// the right end handle dragged halfway to the middle
		java.awt.geom.Point2D right = th.RightPoint, mid = th.getLocation();
		// The halfway point between the right end and the middle. For example, right end (80, 50)
		// and middle (60, 50) give (70, 50).
		double x = (right.getX() + mid.getX()) / 2, y = (right.getY() + mid.getY()) / 2;
		mouse(java.awt.event.MouseEvent.MOUSE_PRESSED, right.getX(), right.getY(), 1);
		mouse(java.awt.event.MouseEvent.MOUSE_DRAGGED, x, y, 0);
		mouse(java.awt.event.MouseEvent.MOUSE_RELEASED, x, y, 1);
	}

	@Test
	void teethAreMovedAndScaledWithUndoAndRedoOfEachStep() throws Exception {
		click(101);
		click(114);
		renvitec.smiledesign.controls.TeethHolder th = onEdt(() -> m_UI.getShell().getTeethHolder());
		java.awt.geom.Point2D at = th.getLocation();
		double width = th.getWidth();
		moveAndScale(th);
		// The move is checked within 0.5 px of 10 px down.
		assertEquals(at.getY() + 10, th.getLocation().getY(), 0.5, "moved");
		double scaled = th.getWidth();
		// Dragging the right end halfway toward the middle must cut the width below 80% of what it
		// was.
		assertTrue(scaled < width * 0.8, "scaled: " + width + " -> " + scaled);
		// Undo goes back one step at a time, the scale first and then the move. The two redos must
		// restore both.
		click(204);
		assertEquals(width, onEdt(() -> m_UI.getShell().getTeethHolder().getWidth()), 0.5, "scale undone");
		assertEquals(at.getY() + 10, onEdt(() -> m_UI.getShell().getTeethHolder().getLocation().getY()), 0.5, "still moved");
		click(204);
		assertEquals(at.getY(), onEdt(() -> m_UI.getShell().getTeethHolder().getLocation().getY()), 0.5, "move undone");
		click(205);
		click(205);
		assertEquals(at.getY() + 10, onEdt(() -> m_UI.getShell().getTeethHolder().getLocation().getY()), 0.5, "move redone");
		assertEquals(scaled, onEdt(() -> m_UI.getShell().getTeethHolder().getWidth()), 0.5, "scale redone");
	}

	@Test
	void redoneTeethCreationKeepsTheLaterMoveAndScale() throws Exception {
		click(101);
		renvitec.smiledesign.controls.TeethHolder th = onEdt(() -> m_UI.getShell().getTeethHolder());
		moveAndScale(th);
		java.awt.geom.Point2D at = th.getLocation();
		double width = th.getWidth();
		// Three undos take back the scale, the move and the teeth creation. Three redos must
		// restore all three, with the location and width reached after the move and scale.
		for (int i = 0; i < 3; i++)
			click(204);
		assertNull(onEdt(() -> m_UI.getShell().getTeethHolder()), "creation undone");
		for (int i = 0; i < 3; i++)
			click(205);
		assertEquals(0, at.distance(onEdt(() -> m_UI.getShell().getTeethHolder().getLocation())), 0.5, "moved again");
		assertEquals(width, onEdt(() -> m_UI.getShell().getTeethHolder().getWidth()), 0.5, "scaled again");
	}

	@Test
	void smileAreaIsAddedAndTheSlidersChangeThePicture() throws Exception {
		click(101);
		click(102);
		assertNotNull(onEdt(() -> m_UI.getShell().getSmileArea()), "smile area added");
		click(102);
		renvitec.smiledesign.controls.TeethHolder th = onEdt(() -> m_UI.getShell().getTeethHolder());
		// Seven slider setters, each set to a value meant to change the picture.
		java.util.List<java.util.function.Consumer<SmileDesignUI>> sliders = java.util.List.of(u -> u.setTransparencySliderValue(0),
				u -> u.setSimTransparencySliderValue(80), u -> u.setSimTempSliderValue(100), u -> u.setWhiteningSliderValue(100),
				u -> u.setHighlightsSliderValue(0), u -> u.setBrightnessSliderValue(60), u -> u.setUpperLipShadowSliderValue(100));
		BufferedImage before = onEdt(() -> paint(m_UI));
		// Each change is compared with the paint just before it, so every slider has to alter more
		// than 20 pixels on its own.
		for (int n = 0; n < sliders.size(); n++) {
			java.util.function.Consumer<SmileDesignUI> slider = sliders.get(n);
			BufferedImage after = onEdt(() -> {
				slider.accept(m_UI);
				return paint(m_UI);
			});
			assertTrue(changed(before, after) > 20, "slider " + n + " changes the picture");
			before = after;
		}
		// the slider steps are undone and redone: the last is the simulation colour
		click(204);
		assertEquals(50, th.getSimTemp());
		click(204);
		assertEquals(0, th.getSimTransparency());
		click(205);
		click(205);
		assertEquals(100, th.getSimTemp());
		// undoing the three slider steps and the smile area's takes it away
		for (int n = 0; n < 4; n++)
			click(204);
		assertNull(onEdt(() -> m_UI.getShell().getSmileArea()));
		click(205);
		assertNotNull(onEdt(() -> m_UI.getShell().getSmileArea()), "redone");
		// deleted, the undo brings it back and the redo deletes it again
		onEdt(() -> {
			m_UI.deleteSmileArea();
			return null;
		});
		click(204);
		assertNotNull(onEdt(() -> m_UI.getShell().getSmileArea()));
		click(205);
		assertNull(onEdt(() -> m_UI.getShell().getSmileArea()));
	}

	@Test
	void wizardCommandsOpenTheImportAndTheReport() throws Exception {
		// Commands sent through RxCommandExecutor: the import command opens the chooser, cancelled
		// here, and the report command opens the report dialog once teeth are placed.
		belsatec.imodule.RxCommandExecutor.execute(belsatec.imodule.RxCommandKey.SmileDesignUI.OPEN_SD_IMPORT_DLG);
		JFileChooser chooser = chooser();
		onEdt(() -> {
			chooser.cancelSelection();
			return null;
		});
		click(101);
		belsatec.imodule.RxCommandExecutor.execute(belsatec.imodule.RxCommandKey.SmileDesignUI.CREATE_SD_REPORT);
		assertNotNull(window(renvitec.smiledesign.SmileDesignReportDlg2.class));
	}

	@Test
	void designReachesTheCloudSendWindow() throws Exception {
		click(101);
		press("ResImg.L_CLOUD_EXPORT");
		vallanix.cloud.CloudSenderDlg dlg = window(vallanix.cloud.CloudSenderDlg.class);
		// This test's name gives it a seeded cloud account, and the send window's case must hold
		// the design's photo by its ID.
		assertTrue(onEdt(() -> dlg.getCloudCaseManager().isImageInCase(m_Shown.getImageID())), "the design's photo is in the case");
	}

	@Test
	void faceLayerKeepsItsOwnPictureAfterTheCloudExport() throws Exception {
		click(101);
		CDecodedImage face = onEdt(() -> ((renvitec.smiledesign.ui.LayerImage) m_UI.getShell().getFaceImage()).getDecodedImage());
		// The face layer's processed picture is taken before the export and compared pixel for
		// pixel with the one after it.
		BufferedImage before = onEdt(face::getProcessedImage);
		press("ResImg.L_CLOUD_EXPORT");
		window(vallanix.cloud.CloudSenderDlg.class);
		assertEquals(0, changed(before, onEdt(face::getProcessedImage)), "no teeth burned into the layer's picture");
	}

	@Test
	void cadCamExportWritesTheTeethAndTheFaceIntoTheFolderPicked() throws Exception {
		click(101);
		press("ResImg.L_CADCAM_EXPORT");
		JFileChooser chooser = chooser();
		File out = m_Dir.resolve("cadcam").toFile();
		out.mkdirs();
		onEdt(() -> {
			chooser.setSelectedFile(out);
			chooser.approveSelection();
			return null;
		});
		File face = new File(out, "smiledesign_face.png");
		// Both files are waited for in one check. The face must keep the photo's 120 px width.
		waitFor(() -> face.length() > 0 && new File(out, "smiledesign_teeth.png").length() > 0 ? true : null);
		assertEquals(120, ImageIO.read(face).getWidth());
	}

}
