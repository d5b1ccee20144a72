/*
 * Exports a small volume from the client's 3D module as a viewer bundle, opens the bundle in
 * RxViewer, and checks that the slices, a marker voxel and the patient come through. It then
 * checks that the folder chosen in Export3DDlg is written to the viewer's settings file and read
 * back. Setup logs in alice and selects patient P-1001 in one event-thread call. Teardown disposes
 * both frames and clears RxProperties.KEY_B_IS_VIEWER, so a value left there does not carry into
 * later tests in the same JVM.
 */
package belsatec.client;

import static belsatec.client.SwingTestTools.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ralradex.types.RxProperties;
import ralradex.typesg.LocalSetting;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;
import standin.StandInServer;
import telravex.model.ViewerData;
import telravex.proxy.BaseProxyAdapter;
import telravex.ui.RxViewer;
import torrotor.module.Img3DModule;
import torrotor.ui.Export3DDlg;
import valroro.service.DcmImage;

/** A volume exported with the viewer from the client's 3D module, opened by the stand-alone viewer. */
class RxViewerTest {

	@TempDir
	Path m_Dir;
	private Registry m_Registry;
	private RxClient m_Client;
	private RxViewer m_Viewer;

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
			// Selects the first of at most one patient matching P-1001.
			m_Client.setActivePatient(m_Client.getResourceProxy().selectCPatient("P-1001", 1).get(0));
			return null;
		});
	}

	@AfterEach
	void stop() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			m_Client.getMainFrame().dispose();
			if (m_Viewer != null)
				m_Viewer.getMainFrame().dispose();
		});
		System.clearProperty(RxProperties.KEY_B_IS_VIEWER);
		UnicastRemoteObject.unexportObject(m_Registry, true);
	}

	/**
	 * Polls the slice count on the event thread up to 200 times at 100 ms, about 20 s, until it is
	 * non-zero. The module is returned even on timeout, so a missing volume fails the asserts that
	 * follow.
	 */
	private static Img3DModule waitForVolume(Img3DModule module) throws Exception {
		for (int n = 0; n < 200 && onEdt(() -> module.getImageController().getSizeZ()) == 0; n++)
			Thread.sleep(100);
		return module;
	}

	@Test
	void volumeExportedWithTheViewerIsShownByTheViewerWhoseExportChoicesAreKeptInItsSettings() throws Exception {
		// Four 8x8 frames of 16-bit data, all zero except index 9 of frame 2, a marker checked
		// again after the round trip.
		short[][] frames = new short[4][8 * 8];
		frames[2][9] = 1500;
		ImageInfo info = new ImageInfo();
		info.setImageType(5);
		info.setImageFormat("dcm");
		info.setPixelSize(300);
		// The image starts with no encoded bytes; the raw frames are attached next.
		CImage volume = new CImage(info, (byte[]) null);
		volume.setRawImage(new RawImage(8, 8, 4, frames, null));
		File file = m_Dir.resolve("volume.dcm").toFile();
		DcmImage.saveImage("TEST", m_Client.getCurrentPatient(), new CDecodedImage(volume), false, true, null, file.getAbsolutePath(), null, false, false, null, null, 0);
		// The saved DICOM bytes are inserted for the current patient under a copy of the info, and
		// the returned image's info is what openImage opens.
		CImage sent = ImageTools.insertImage(m_Client.getImagingProxy(), m_Client.getCurrentPatient(), null, new CImage(new ImageInfo(info), (byte[]) null),
				Files.readAllBytes(file.toPath()), 0, false, (sellemex.iclient.IDicomServices) null);
		onEdt(() -> {
			m_Client.openImage(sent.getImageInfo());
			return null;
		});
		// The cast needs openImage to have made the 3D module current.
		Img3DModule module = waitForVolume((Img3DModule) onEdt(() -> m_Client.getCurrentModule()));

		File bundle = m_Dir.resolve("bundle").toFile();
		// The bundle is named "vol"; viewer.ini is polled for up to about 20 s because it may
		// appear only after the call returns.
		onEdt(() -> module.onExport4D(bundle.getPath(), "vol", true, 0, "en", false, false));
		File ini = new File(bundle, "viewer.ini");
		for (int n = 0; n < 200 && !ini.isFile(); n++)
			Thread.sleep(100);
		// The ini must list the image under data/images/vol, built with the platform separator.
		assertTrue(Files.readString(ini.toPath()).contains("Image1=data" + File.separator + "images" + File.separator + "vol"));

		File settings = m_Dir.resolve("viewer-settings.ser").toFile();
		// The viewer keeps its settings in a file in the temporary folder, wrapped by ViewerData.
		m_Viewer = onEdt(() -> new RxViewer(new ViewerData(settings)));
		onEdt(() -> {
			m_Viewer.openBundle(bundle);
			return null;
		});
		Img3DModule shown = waitForVolume((Img3DModule) onEdt(() -> m_Viewer.getCurrentModule()));
		assertEquals(4, onEdt(() -> shown.getImageController().getSizeZ()));
		// The marker voxel must still be 1500 in frame 2 after export and reopening.
		assertEquals((short) 1500, (short) onEdt(() -> shown.getImageController().getCImage().getRawImage().getData16()[2][9]));
		assertEquals("Doe", m_Viewer.getCurrentPatient().getLastName());

		Export3DDlg dlg = onEdt(() -> new Export3DDlg(m_Viewer, null, null, 0.3, false, true));
		onEdt(() -> {
			dlg.setFolder(m_Dir.resolve("out").toString());
			return null;
		});
		// The folder is stored through the viewer's base proxy under its workstation's device ID;
		// a second dialog must then offer it.
		dlg.updateSettings(m_Viewer.getBaseProxy(), m_Viewer.getClientWorkstation().getDeviceID());
		assertEquals(m_Dir.resolve("out").toString(), onEdt(() -> new Export3DDlg(m_Viewer, null, null, 0.3, false, true)).getFolder());
		// Setting 440 is read for the same device through a new adapter over a new ViewerData on
		// the same file, so the value must have reached the file, not only the running viewer.
		LocalSetting folder = new LocalSetting();
		folder.setDeviceID(m_Viewer.getClientWorkstation().getDeviceID());
		folder.setSettingID(440);
		assertEquals(m_Dir.resolve("out").toString(),
				new BaseProxyAdapter(new ViewerData(settings)).selectLocalSettings(folder).getFirst().getStringValue(), "kept for the next start");
	}
}
