package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import sellemex.tools.ImageTools;
import sellemex.tools.STLObjectJ3D;
import sellemex.types.CBoneSegment;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import standin.StandInServer;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.jawtracking.JawTrackingController;
import torrotor.module.Img3DModule;
import torrotor.renderer.RendPreset;
import torrotor.surgery.SurgeryContainer;
import valroro.service.DcmImage;

/**
 * The surgery plan of the 3D module, behind its licence (190, which the stand-in refuses): the
 * module's surgery view is built as the module builds it after the licence check, on a volume the
 * client opened from the stand-in server.
 */
class RxClientSurgeryTest {

	/** Volume: soft tissue (300) in a head box, bone (2000) of the upper jaw above z 10, of the lower one below. */
	private static final int X = 24, Y = 24, Z = 20, CUT = 10;

	@TempDir
	Path m_Dir;
	private Registry m_Registry;
	private RxClient m_Client;
	private Img3DModule m_Module;
	private SurgeryContainer m_Surgery;
	private short[][] m_Frames;

	@BeforeEach
	void start() throws Exception {
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		File seed = m_Dir.resolve("seed.txt").toFile();
		Files.writeString(seed.toPath(), "group|Dentists|73\nuser|alice|secret|Dentists|Alice|Smith\npatient|Doe|John|P-1001|19800115\n");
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
		onEdt(() -> {
			find(m_Client.getMainFrame(), JTextField.class, "username").setText("alice");
			find(m_Client.getMainFrame(), JTextComponent.class, "password").setText("secret");
			find(m_Client.getMainFrame(), AbstractButton.class, "OK").doClick();
			return null;
		});
		onEdt(() -> {
			m_Client.setActivePatient(m_Client.getResourceProxy().selectCPatient("P-1001", 1).get(0));
			return null;
		});

		m_Frames = new short[Z][X * Y];
		for (int z = 0; z < Z; z++)
			for (int y = 2; y < Y - 2; y++)
				for (int x = 2; x < X - 2; x++)
					m_Frames[z][y * X + x] = (short) ((x >= 6 && x < X - 6 && y >= 6 && y < Y - 6 && (z >= 3 && z < 8 || z >= 12 && z < 17)) ? 2000 : 300);
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageFormat("dcm");
		info.setPixelSize(500);
		CImage volume = new CImage(info, (byte[]) null);
		volume.setRawImage(new RawImage(X, Y, Z, m_Frames, null));
		File file = m_Dir.resolve("volume.dcm").toFile();
		DcmImage.saveImage("TEST", m_Client.getCurrentPatient(), new CDecodedImage(volume), false, true, null, file.getAbsolutePath(), null, false, false, null, null, 0);
		CImage sent = ImageTools.insertImage(m_Client.getImagingProxy(), m_Client.getCurrentPatient(), null, new CImage(new ImageInfo(info), (byte[]) null),
				Files.readAllBytes(file.toPath()), 0, false, (sellemex.iclient.IDicomServices) null);
		onEdt(() -> {
			m_Client.openImage(sent.getImageInfo());
			return null;
		});
		m_Module = (Img3DModule) onEdt(() -> m_Client.getCurrentModule());
		for (int n = 0; n < 100 && onEdt(() -> m_Module.getImageController().getSizeZ()) == 0; n++)
			Thread.sleep(100);
		// what the module does once the licence is acquired: the surgery view is built on the volume in view
		m_Surgery = onEdt(() -> {
			m_Module.initSurgeryUI("surgery").close();
			return m_Module.getActionController().getSurgeryContainer();
		});
	}

	@AfterEach
	void stop() throws Exception {
		SwingUtilities.invokeAndWait(() -> m_Client.getMainFrame().dispose());
		UnicastRemoteObject.unexportObject(m_Registry, true);
	}

	/** A visible lower dental model of the volume (as the AI segmentation gives the mandible). */
	private CSurfaceOverlay addLowerModel() throws Exception {
		CSurfaceOverlay model = new CSurfaceOverlay(new sellemex.typesg.SurfaceOverlay());
		model.getSurfaceOverlay().setOverlayType(4);
		model.getSurfaceOverlay().setDataPosition(2);
		model.getSurfaceOverlay().setStatus(1);
		model.setVisible(true);
		model.setVertices(new Point3f[] { new Point3f(5, 5, 2), new Point3f(6, 5, 2), new Point3f(5, 6, 2) });
		model.setVerticesF(new float[] { 5, 5, 2, 6, 5, 2, 5, 6, 2 });
		model.setAllIndices(new int[] { 0, 1, 2 });
		m_Surgery.getRootSegment().addSurfaceOverlay(model);
		onEdt(() -> {
			m_Module.getActionController().addSurfaceOverlay(model);
			return null;
		});
		return model;
	}

	/** The jaws as the segmentation hands them on: the volume's voxels of each side of the cut. */
	private void segmentJaws() throws Exception {
		short[][] upper = new short[Z][], lower = new short[Z][];
		for (int z = 0; z < Z; z++) {
			upper[z] = z >= CUT ? m_Frames[z].clone() : new short[X * Y];
			lower[z] = z < CUT ? m_Frames[z].clone() : new short[X * Y];
		}
		java.lang.reflect.Field f = Img3DModule.class.getDeclaredField("m_JawTrackingController");
		f.setAccessible(true);
		JawTrackingController jtc = (JawTrackingController) f.get(m_Module);
		onEdt(() -> {
			jtc.setJawSegmentation(upper, lower);
			return null;
		});
	}

	@Test
	void segmentedJawsAreSavedAsTheVolumesTreeAndLoadedBack() throws Exception {
		CBoneSegment root = m_Surgery.getRootSegment();
		assertNotNull(root, "the surgery view loads the volume in view as the root");
		CSurfaceOverlay model = addLowerModel();
		segmentJaws();

		ArrayList<CBoneSegment> jaws = root.getChildSegments(false);
		assertEquals(2, jaws.size());
		int rootId = root.getImageID();
		int maxillaId = m_Surgery.getSpecificSegment(2).getImageID(), mandibleId = m_Surgery.getSpecificSegment(7).getImageID();
		assertTrue(maxillaId > rootId && mandibleId > rootId, "stored");

		CBoneSegment loaded = reload();
		assertEquals(rootId, loaded.getImageID());
		ArrayList<CBoneSegment> children = loaded.getChildSegments(false);
		assertEquals(2, children.size());
		CBoneSegment maxilla = m_Surgery.getSpecificSegment(2), mandible = m_Surgery.getSpecificSegment(7);
		assertEquals(maxillaId, maxilla.getImageID());
		assertEquals(mandibleId, mandible.getImageID());
		assertSame(loaded, mandible.getParent());
		// each jaw holds its box of the head, cropped: the upper from z 10 up, the lower below
		assertTrue(maxilla.checkIfContainsVoxelPoint(new Point3d(10, 10, 14)));
		assertFalse(maxilla.checkIfContainsVoxelPoint(new Point3d(10, 10, 5)));
		assertTrue(mandible.checkIfContainsVoxelPoint(new Point3d(10, 10, 5)));
		assertEquals(20, maxilla.getXS());
		assertEquals(Z - CUT, maxilla.getZS());
		assertEquals(2000, maxilla.getRawData()[14 - CUT][10 * 20 + 8]);
		CSurfaceOverlay copy = mandible.getActiveCSurfaceOverlays().getFirst();
		assertEquals(model.getId(), copy.getSurfaceOverlay().getParentID(), "the lower model copied into the mandible, refering to the stored one");
		assertTrue(maxilla.getActiveCSurfaceOverlays().isEmpty());
		Point3f[] v = new STLObjectJ3D(m_Client.getImagingProxy().getBinaryFile(copy.getSurfaceOverlay().getOriginalFile()), java.awt.Color.WHITE).getVerticesPoint3f();
		assertEquals(new Point3f(6, 5, 2), v[1]);
	}

	@Test
	void subSegmentsAreStoredBeforeTheGroupOfTheirParentAndLoadedBackUnderItInOrder() throws Exception {
		segmentJaws();
		CBoneSegment maxilla = m_Surgery.getSpecificSegment(2);
		CBoneSegment right = cut(maxilla, 0, X / 2), left = cut(maxilla, X / 2, X);
		onEdt(() -> {
			m_Surgery.saveDataAndUpdateReferences();
			return null;
		});
		assertTrue(right.getImageID() > 0 && left.getImageID() > right.getImageID(), "stored in tree order");
		assertArrayEquals(new int[] { right.getImageID(), left.getImageID() }, maxilla.getFirstImageGroupByType(2).getSubImageIds());

		// the right part is deleted
		right.getImageInfo().setStatus(3);
		onEdt(() -> {
			m_Surgery.saveDataAndUpdateReferences();
			return null;
		});
		CBoneSegment root = reload();
		CBoneSegment loadedMaxilla = m_Surgery.getSpecificSegment(2);
		ArrayList<CBoneSegment> parts = loadedMaxilla.getChildSegments(false);
		assertEquals(1, parts.size());
		assertEquals(left.getImageID(), parts.get(0).getImageID());
		assertEquals(3, parts.get(0).getType());
		assertTrue(parts.get(0).checkIfContainsVoxelPoint(new Point3d(15, 10, 14)));
		assertFalse(parts.get(0).checkIfContainsVoxelPoint(new Point3d(8, 10, 14)));
		assertNull(loadedMaxilla.getRawImage(), "a segment with parts lets its voxels go");
		assertNotNull(root.getRawImage());
		assertEquals(2, root.getChildSegments(false).size());
	}

	/** A part of the segment (type 3): its voxels from x0 up to x1, as the cutting tools hand them on. */
	private static CBoneSegment cut(CBoneSegment segment, int x0, int x1) {
		Point3d corner = new Point3d(segment.getCornerMM());
		corner.scale(1 / segment.getPixelSizeMM());
		short[][] part = new short[Z][X * Y];
		for (int z = 0; z < segment.getZS(); z++)
			for (int y = 0; y < segment.getYS(); y++)
				for (int x = 0; x < segment.getXS(); x++) {
					int gx = x + (int) Math.round(corner.x);
					if (gx >= x0 && gx < x1)
						part[z + (int) Math.round(corner.z)][(y + (int) Math.round(corner.y)) * X + gx] = segment.getRawData()[z][y * segment.getXS() + x];
				}
		CBoneSegment child = new CBoneSegment(segment, 3);
		child.generateRawImage(X, Y, Z, part);
		child.compact();
		segment.addChildSegment(child);
		return child;
	}

	private CBoneSegment reload() throws Exception {
		m_Surgery.resetData();
		return onEdt(() -> {
			m_Module.getImageController().setCImage(m_Client.getImagingProxy().getCImage(m_Module.getImageController().getCImage().getImageInfo(), true, false), 0);
			return m_Surgery.loadSurgeryData(0);
		});
	}

	@Test
	void operationStepsAreAddedLoadedAndRemoved() throws Exception {
		segmentJaws();
		CBoneSegment mandible = m_Surgery.getSpecificSegment(7);
		Matrix4d moved = new Matrix4d();
		moved.setIdentity();
		moved.setTranslation(new Vector3d(0, 0, -2));
		mandible.setMatrixOfType(moved, 5);

		onEdt(() -> {
			m_Surgery.extractOperationStep("Advancement", 1, null);
			m_Surgery.extractOperationStep("Initial", 6, null);
			m_Surgery.extractOperationStep("Initial again", 6, null);
			return null;
		});
		CImage step = m_Surgery.getOpStepCImage(1);
		assertEquals("Advancement", step.getStringAttrib(1804));
		assertEquals("Initial again", m_Surgery.getOpStepCImage(6).getStringAttrib(1804), "one initial step: the older is removed");
		assertEquals(2, activeSteps());

		// the plan moves on; loading the step puts its state back
		Matrix4d identity = new Matrix4d();
		identity.setIdentity();
		mandible.setMatrixOfType(identity, 5);
		onEdt(() -> {
			m_Surgery.loadOperationStepStateToCurrentData(step);
			return null;
		});
		assertEquals(moved, mandible.getMatrixOfType(5));
		// the mandible turns about its hinge axis by the slider's tenths of a degree: a quarter turn
		m_Surgery.setSelectedOpStepCImage(step);
		m_Surgery.getGUI().getMandibleRotationAxis().setAxis(new Point3d(0, 0, 0), new Vector3d(1, 0, 0));
		m_Surgery.rotateAroundAxis(900);
		Point3d p = new Point3d(0, 1, 0);
		mandible.getMatrixOfType(5).transform(p);
		assertTrue(p.epsilonEquals(new Point3d(0, 2, 1), 1e-9), p.toString());
		assertEquals(900, step.getDoubleAttrib(1805));

		onEdt(() -> {
			m_Surgery.deleteSegmentsRecursively(step);
			m_Surgery.deleteOpStepGroupReference(step);
			m_Surgery.saveDataAndUpdateReferences();
			return null;
		});
		assertNull(m_Surgery.getOpStepCImage(1));
		reload();
		assertEquals(1, activeSteps(), "kept so by the server");
		assertNull(m_Surgery.getOpStepCImage(1));
		assertNotNull(m_Surgery.getOpStepCImage(6));
	}

	private int activeSteps() {
		return (int) m_Surgery.getRootSegment().getImageGroupsByType(3).stream().filter(g -> g.getGroup().getStatus() == 1).count();
	}

	@Test
	void planIsExportedAsOneStlFileASegmentNamedByItsPlaceInTheTree() throws Exception {
		addLowerModel();
		segmentJaws();
		RendPreset bone = new RendPreset();
		bone.setThreshold(1000);
		m_Surgery.getGUI().getRenderingPanel().setPreset(bone);
		Matrix4d moved = new Matrix4d();
		moved.setIdentity();
		moved.setTranslation(new Vector3d(0, 0, -2));
		m_Surgery.getSpecificSegment(7).setMatrixOfType(moved, 5);
		File out = m_Dir.resolve("plan").toFile();
		out.mkdirs();

		SwingUtilities.invokeLater(m_Surgery::exportSurgeryPlanForProModel);
		choose(out);
		File full = new File(out, "original_orientation/full.stl");
		waitFor(() -> full.isFile() ? full : null);

		// the models of a segment are named after it, counted with its children: the volume's and the mandible's
		assertEquals("[original_orientation, segment_1-3_segment1_MODEL.stl, segment_2-1_segment2.stl, segment_2-1_segment7_MODEL.stl, segment_2-2_segment7.stl]",
				java.util.Arrays.toString(new java.util.TreeSet<String>(java.util.Arrays.asList(out.list())).toArray()));
		assertEquals("[full.stl, segment_1-3_segment1_MODEL.stl, segment_2-1_segment2.stl, segment_2-1_segment7_MODEL.stl, segment_2-2_segment7.stl]",
				java.util.Arrays.toString(new java.util.TreeSet<String>(java.util.Arrays.asList(full.getParentFile().list())).toArray()));
		// about the centre of the volume (6, 6, 5 mm): the upper jaw above, the lower below; the plan moves the lower one down 2 mm
		float[] upper = zRange(new File(out, "segment_2-1_segment2.stl")), lower = zRange(new File(out, "original_orientation/segment_2-2_segment7.stl"));
		float[] lowerMoved = zRange(new File(out, "segment_2-2_segment7.stl"));
		assertTrue(upper[0] > 0 && lower[1] < 0, java.util.Arrays.toString(upper) + java.util.Arrays.toString(lower));
		assertEquals(triangles(new File(out, "original_orientation/segment_2-1_segment2.stl")) + triangles(new File(out, "original_orientation/segment_2-2_segment7.stl")),
				triangles(full), "both segments in one");
		assertEquals(lower[0] - 2, lowerMoved[0], 1e-4);
		assertEquals(lower[1] - 2, lowerMoved[1], 1e-4);
		assertEquals(2 - 5, zRange(new File(out, "original_orientation/segment_2-1_segment7_MODEL.stl"))[0], 1e-4, "the model at z 2 mm");
		assertEquals(2 - 5 - 2, zRange(new File(out, "segment_2-1_segment7_MODEL.stl"))[0], 1e-4, "the model moves with the mandible");
		assertEquals(2 - 5, zRange(new File(out, "segment_1-3_segment1_MODEL.stl"))[0], 1e-4);
	}

	@Test
	void dentalModelOfASegmentIsExportedAlsoWhenItIsNotPlacedInThePlan() throws Exception {
		addLowerModel();
		segmentJaws();
		// as in a later session, where the segments' models are loaded with the tree but not placed in the plan
		CSurfaceOverlay copy = m_Surgery.getSpecificSegment(7).getActiveCSurfaceOverlays().getFirst();
		onEdt(() -> {
			m_Module.getActionController().removeSurfaceOverlay(m_Module.getActionController().getSurfaceOverlayModels().get(copy.getId()), false);
			return null;
		});
		File out = m_Dir.resolve("plan").toFile();
		out.mkdirs();

		SwingUtilities.invokeLater(m_Surgery::exportSurgeryPlanForProModel);
		choose(out);
		File full = new File(out, "original_orientation/full.stl");
		waitFor(() -> full.isFile() ? full : null);
		assertEquals(2 - 5, zRange(new File(out, "original_orientation/segment_2-1_segment7_MODEL.stl"))[0], 1e-4, "the model at z 2 mm");
	}

	@Test
	void outsideStlIsImportedIntoTheSelectedStepInThePlacesOfTheVolume() throws Exception {
		segmentJaws();
		CImage step = onEdt(() -> {
			m_Surgery.extractOperationStep("Plan", 1, null);
			return m_Surgery.getOpStepCImage(1);
		});
		m_Surgery.setSelectedOpStepCImage(step);
		File stl = m_Dir.resolve("implant.stl").toFile();
		Files.writeString(stl.toPath(), "solid s\nfacet normal 0 0 1\nouter loop\nvertex 0 0 0\nvertex 1 0 0\nvertex 0 1 0\nendloop\nendfacet\nendsolid s\n");

		SwingUtilities.invokeLater(m_Surgery::importProModelDataToSurgeryPlan);
		choose(stl);
		CSurfaceOverlay cso = waitFor(() -> m_Client.getImagingProxy().getCImage(step.getImageInfo(), false, false).getActiveCSurfaceOverlays().stream()
				.filter(o -> o.getType() == 14).findFirst().orElse(null));

		Point3f[] v = new STLObjectJ3D(m_Client.getImagingProxy().getBinaryFile(cso.getSurfaceOverlay().getOriginalFile()), java.awt.Color.WHITE).getVerticesPoint3f();
		assertEquals(3, v.length);
		assertEquals(new Point3f(6, 6, 5), v[0], "moved by the centre of the volume (24 x 24 x 20 voxels of 0.5 mm)");
		assertEquals(new Point3f(7, 6, 5), v[1]);
		// the step brings it into the plan when loaded, read from its file
		CImage stored = m_Client.getImagingProxy().getCImage(step.getImageInfo(), false, false);
		reload();
		onEdt(() -> {
			m_Surgery.loadOperationStepStateToCurrentData(stored);
			return null;
		});
		assertTrue(m_Surgery.getRootSegment().getListenerObjects().stream().anyMatch(l -> l instanceof SurfaceOverlayModel
				&& ((SurfaceOverlayModel) l).getSurfaceOverlay().getType() == 14 && ((SurfaceOverlayModel) l).getSurfaceOverlay().getVerticesAsPoint3f().length == 3));
	}

	private static int triangles(File stl) throws Exception {
		return new STLObjectJ3D(Files.readAllBytes(stl.toPath()), java.awt.Color.WHITE).getIndices().length / 3;
	}

	private static float[] zRange(File stl) throws Exception {
		Point3f[] v = new STLObjectJ3D(Files.readAllBytes(stl.toPath()), java.awt.Color.WHITE).getVerticesPoint3f();
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (Point3f p : v) {
			min = Math.min(min, p.z);
			max = Math.max(max, p.z);
		}
		return new float[] { min, max };
	}

	private static void choose(File file) throws Exception {
		JFileChooser chooser = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && find(w, JFileChooser.class, null) != null)
					return find(w, JFileChooser.class, null);
			return null;
		});
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
			return null;
		});
	}

	private static <T> T waitFor(java.util.concurrent.Callable<T> f) throws Exception {
		for (int n = 0; n < 100; n++) {
			T t = onEdt(f::call);
			if (t != null)
				return t;
			Thread.sleep(100);
		}
		return fail("timed out");
	}
}
