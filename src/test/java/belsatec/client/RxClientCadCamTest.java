/*
 * Runs the CAD/CAM module against a StandInServer seeded with a launch entry that points at a stub
 * design program. Before each test, start() redirects user.home to a temp folder, starts the
 * server, builds the client, logs in and activates the patient; stop() undoes each of these steps.
 * The first test starts a new case and later reopens it, checking the stored case, models,
 * snapshots and the arguments the stub wrote. The other two call the CadCamImporter directly: one
 * checks when a changed STL replaces a stored model, the other a case whose zip cannot be written.
 */
package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.tools.CadCamImporter;
import net.lingala.zip4j.ZipFile;
import ralradex.tools.FileTools;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import sellemex.cadcam.ExistingStlFile;
import sellemex.tools.ImageTools;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import standin.StandInServer;
import torrotor.module.ImgCadCamModule;

/** The CAD/CAM module behind its licence check: the design program's case is imported, reopened and saved again. */
class RxClientCadCamTest {

	/**
	 * A new folder per test; it also stands in for the user's home folder.
	 */
	@TempDir
	Path m_Dir;
	private Registry m_Registry;
	private RxClient m_Client;
	/**
	 * The real user.home, restored in stop().
	 */
	private String m_Home;

	@BeforeEach
	void start() throws Exception {
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		// the launcher's working folders are under the user's home
		m_Home = System.getProperty("user.home");
		// Set before the client is built, so the launcher's folders go under the temp folder; the
		// first test reads the stub's args.txt from there.
		System.setProperty("user.home", m_Dir.toString());
		File seed = m_Dir.resolve("seed.txt").toFile();
		// The launch record's path is resolved against the working directory, so the tests must
		// run from the project root where the stub script lives.
		Files.writeString(seed.toPath(), "group|Dentists|73\nuser|alice|secret|Dentists|Alice|Smith\npatient|Doe|John|P-1001|19800115\n"
				+ "launch|PRESET_PLANCAD|" + new File("stubs/cadcam/design-program.sh").getAbsolutePath() + "||0\n");
		int port = freePort();
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		server.seed(seed);
		m_Registry = server.start(port);
		SwingUtilities.invokeAndWait(() -> {
			try {
				m_Client = new RxClient("127.0.0.1", Integer.toString(port));
				m_Client.show();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Login and patient selection happen in one EDT task. Unlike the CBCT test, the patient
		// lookup also runs on the EDT.
		onEdt(() -> {
			find(m_Client.getMainFrame(), JTextField.class, "username").setText("alice");
			find(m_Client.getMainFrame(), JTextComponent.class, "password").setText("secret");
			find(m_Client.getMainFrame(), AbstractButton.class, "OK").doClick();
			m_Client.setActivePatient(m_Client.getResourceProxy().selectCPatient("P-1001", 1).get(0));
			return null;
		});
	}

	@AfterEach
	void stop() throws Exception {
		// Only the main frame is disposed here, and user.home is restored last.
		SwingUtilities.invokeAndWait(() -> m_Client.getMainFrame().dispose());
		UnicastRemoteObject.unexportObject(m_Registry, true);
		System.setProperty("user.home", m_Home);
	}

	/**
	 * Loads every image of the current patient with the given type, including its attributes.
	 * Returns an empty list when the server has none.
	 */
	private List<CImage> images(int type) throws Exception {
		ImageInfo query = new ImageInfo();
		query.setPatientID(m_Client.getCurrentPatient().getPersonID());
		query.setImageType(type);
		List<CImage> found = new LinkedList<CImage>();
		for (ImageInfo info : m_Client.getImagingProxy().getImageInfos(query))
			found.add(m_Client.getImagingProxy().getCImage(info, false, false));
		return found;
	}

	/**
	 * An image belongs to a case when its attribute 625 holds the case's image ID. A missing
	 * attribute means it does not belong.
	 */
	private static boolean childOf(CImage cimage, CImage caseImage) {
		ImageAttrib parent = cimage.getAttrib(625);
		return parent != null && parent.getIntValue() == caseImage.getImageID();
	}

	/** Waits until the module's launchers have ended (the design program exited, its case saved). */
	private void waitForLaunchers(ImgCadCamModule module) throws Exception {
		// Polls canClose every 100 ms for up to 30 s. The final assert turns a timeout into a
		// plain failure.
		for (int n = 0; n < 300 && !onEdt(() -> module.canClose()); n++)
			Thread.sleep(100);
		assertTrue(onEdt(() -> module.canClose()));
	}

	/**
	 * Downloads the case's original data, unzips it and returns the crown's text. nanoTime makes
	 * each zip and folder name unique, so the two calls in one test cannot collide.
	 */
	private String crownInZip(CImage caseImage) throws Exception {
		File zip = m_Dir.resolve("case-" + System.nanoTime() + ".zip").toFile();
		Files.write(zip.toPath(), m_Client.getImagingProxy().getOrigImageData(caseImage));
		File out = m_Dir.resolve("unzipped-" + System.nanoTime()).toFile();
		try (ZipFile zf = new ZipFile(zip)) {
			zf.extractAll(out.getPath());
		}
		// Throws if the zip has no stl/crown.stl, which fails the calling test.
		return Files.readString(new File(out, "stl/crown.stl").toPath());
	}

	@Test
	void newCaseOfTheDesignProgramIsImportedAndReopenedFromTheServer() throws Exception {
		// The module comes from the module table by name, not from a service lookup.
		ImgCadCamModule module = (ImgCadCamModule) m_Client.getModuleTable().get(ImgCadCamModule.NAME);
		onEdt(() -> {
			// Runs the stub design program for a new case; its end is awaited next, since the
			// import happens when it exits.
			module.runNewCase(true, false);
			return null;
		});
		waitForLaunchers(module);

		// Exactly one type-9, subtype-130 image must be stored for the new case.
		List<CImage> cases = images(9).stream().filter(c -> c.getImageInfo().getImageSubType() == 130).collect(Collectors.toList());
		assertEquals(1, cases.size());
		CImage caseImage = cases.get(0);
		// The case's scan ID is read back later as the case timestamp passed to the reopened
		// program.
		String scanId = caseImage.getStringAttrib(1103);
		assertTrue(scanId.startsWith("case-"), scanId);
		// Exactly one model and one PNG snapshot must point at the new case.
		List<CImage> models = images(8).stream().filter(m -> childOf(m, caseImage)).collect(Collectors.toList());
		assertEquals(1, models.size());
		List<CImage> snapshots = images(4).stream().filter(s -> childOf(s, caseImage)).collect(Collectors.toList());
		assertEquals(1, snapshots.size());
		assertEquals("png", snapshots.get(0).getImageInfo().getImageFormat());
		// The stub writes a crown whose text contains "vertex 0 0 6" on the first run.
		assertTrue(crownInZip(caseImage).contains("vertex 0 0 6"));
		// The stub's per-patient folder under the redirected home; args.txt in it records the
		// arguments, one per line, quoted as the program receives them.
		File data = m_Dir.resolve("Taltalor/Romexis/CadCamTemp/patients/" + m_Client.getCurrentPatient().getPersonID()).toFile();
		List<String> args = Files.readAllLines(new File(data, "args.txt").toPath());
		assertTrue(args.contains("\"-startupmode='new'\""), args.toString());
		assertTrue(args.contains("\"-patientname='DOE JOHN'\""), args.toString());

		// opened on a workstation without the case: it is fetched from the server
		FileTools.deleteFolderAndContents(data);
		// The case is taken from the server list, after the local folder has been deleted, so
		// opening it has to fetch it again.
		onEdt(() -> {
			module.runOpenCase(images(9).get(0), true, false);
			return null;
		});
		waitForLaunchers(module);

		// The second run must have been started in open mode with the stored scan ID.
		args = Files.readAllLines(new File(data, "args.txt").toPath());
		assertTrue(args.contains("\"-startupmode='open'\""), args.toString());
		assertTrue(args.contains("\"-casetimestamp='" + scanId + "'\""), args.toString());
		CImage reopened = images(9).get(0);
		List<CImage> newModels = images(8).stream().filter(m -> childOf(m, reopened)).collect(Collectors.toList());
		// The changed crown is stored as a new model image that replaces the first, so there is
		// still one model under the case, now with a different ID.
		assertEquals(1, newModels.size(), "the changed crown replaces the first one");
		assertNotEquals(models.get(0).getImageID(), newModels.get(0).getImageID());
		// On the second run the stub writes "vertex 0 0 8".
		assertTrue(crownInZip(reopened).contains("vertex 0 0 8"));
		// The snapshot from each run stays, so the case now has two.
		assertEquals(2, images(4).stream().filter(s -> childOf(s, reopened)).count());
	}

	@Test
	void existingCaseModelIsImportedAgainOnlyWhenItsFileChanged() throws Exception {
		// A bare case record is inserted with one byte of data; only its ID is needed, as the
		// parent of the imported models.
		ImageInfo info = new ImageInfo();
		info.setImageType(9);
		info.setImageSubType(130);
		info.setImageFormat("zip");
		CImage caseImage = ImageTools.insertImage(m_Client.getImagingProxy(), m_Client.getCurrentPatient(), null, new CImage(info, (byte[]) null), new byte[] { 1 }, 0, false);
		File folder = m_Dir.resolve("case").toFile();
		File crown = new File(folder, "stl/crown.stl");
		crown.getParentFile().mkdirs();
		// A one-facet ASCII STL, enough for the importer to take as a model.
		Files.writeString(crown.toPath(), "solid c\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 1 0 0\nvertex 0 1 0\nendloop\nendfacet\nendsolid c\n");
		CadCamImporter importer = new CadCamImporter(null);
		LinkedList<CImage> imported = new LinkedList<CImage>();
		// A new-mode import fills the given list with the created model images.
		importer.importSTLdir(m_Client, m_Client.getCurrentPatient(), caseImage, m_Client.getCurrentUser(), imported, folder.getPath(), "c1", CadCamImporter.RUN_MODE_NEW, null);
		assertEquals(1, imported.size());
		// The map stands for the models already known when a case is reopened, keyed by file name
		// and carrying the MD5 the file had when it was imported.
		ExistingStlFile original = new ExistingStlFile(imported.get(0), "crown.stl");
		original.setOrigStlMd5(FileTools.getMD5Checksum(crown));
		HashMap<String, ExistingStlFile> originals = new HashMap<String, ExistingStlFile>();
		originals.put("crown.stl", original);

		// Existing mode with the file unchanged: the MD5 still matches, so no new model is made.
		importer.importSTLdir(m_Client, m_Client.getCurrentPatient(), caseImage, m_Client.getCurrentUser(), new LinkedList<CImage>(), folder.getPath(), "c1", CadCamImporter.RUN_MODE_EXISTING, originals);
		// The exact list comparison fails on any added model as well as on a replaced one.
		assertEquals(List.of(imported.get(0).getImageID()), images(8).stream().map(CImage::getImageID).collect(Collectors.toList()), "unchanged: kept");

		// One vertex is changed, so the file's MD5 no longer matches the stored one.
		Files.writeString(crown.toPath(), Files.readString(crown.toPath()).replace("vertex 0 1 0", "vertex 0 2 0"));
		importer.importSTLdir(m_Client, m_Client.getCurrentPatient(), caseImage, m_Client.getCurrentUser(), new LinkedList<CImage>(), folder.getPath(), "c1", CadCamImporter.RUN_MODE_EXISTING, originals);
		List<CImage> models = images(8);
		assertEquals(1, models.size(), "changed: the original is replaced");
		// The replacement has a new ID, and the importer writes the new checksum back into the
		// same map entry.
		assertNotEquals(imported.get(0).getImageID(), models.get(0).getImageID());
		assertEquals(FileTools.getMD5Checksum(crown), originals.get("crown.stl").getOrigStlMd5());
	}

	@Test
	void caseWhoseZipCannotBeWrittenIsNotStored() throws Exception {
		File folder = m_Dir.resolve("case").toFile();
		folder.mkdirs();
		// A plain file is used as the zip's parent folder below, so the zip path cannot be
		// created.
		File plainFile = m_Dir.resolve("plain.txt").toFile();
		Files.writeString(plainFile.toPath(), "x");
		CImage caseImage = new CadCamImporter(null).importCadcamContents(m_Client, null, m_Client.getCurrentPatient(), new LinkedList<CImage>(), folder.getPath(),
				null, null, "c1", new File(plainFile, "c1.zip").getPath(), CadCamImporter.RUN_MODE_NEW, null, 0, true, true);
		// When the zip cannot be written, the importer returns null and no type-9 image reaches
		// the server.
		assertNull(caseImage);
		assertTrue(images(9).isEmpty());
	}
}
