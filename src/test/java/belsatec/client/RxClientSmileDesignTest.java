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

	private static BufferedImage paint(SmileDesignUI ui) {
		sellemex.tools.ImageView view = ui.getImageControl().getImageView();
		view.setSize(400, 300);
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		view.paint(g);
		g.dispose();
		return image;
	}

	@Test
	void importedFacePhotoOpensInTheSmileDesignTab() throws Exception {
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		BufferedImage face = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 90; y++)
			for (int x = 0; x < 120; x++)
				face.setRGB(x, y, (x * 2) << 16 | (y * 2) << 8 | 0x40);
		File photo = m_Dir.resolve("face.png").toFile();
		ImageIO.write(face, "png", photo);
		File seed = m_Dir.resolve("seed.txt").toFile();
		Files.writeString(seed.toPath(), "group|Dentists|73\nuser|alice|secret|Dentists|Alice|Smith\npatient|Doe|John|P-1001|19800115\n");
		StandInServer server = new StandInServer(m_Dir.resolve("data").toFile());
		server.seed(seed);
		int port = freePort();
		Registry registry = server.start(port);
		RxClient[] client = new RxClient[1];
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					client[0] = new RxClient("127.0.0.1", Integer.toString(port));
					client[0].show();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			RxClient app = client[0];
			CPatient patient = app.getResourceProxy().selectCPatient("P-1001", 1).get(0);
			SmileDesignModule module = (SmileDesignModule) app.getModuleTable().get(SmileDesignModule.NAME);
			SmileDesignUI ui = module.getUI();
			onEdt(() -> {
				app.loginDone(LoginModule.login(app.getResourceProxy(), app.getClientWorkstation(), "alice", "secret"));
				app.setActivePatient(patient);
				app.selectModule(module, true);
				return null;
			});

			// the import button's file chooser takes the photo
			SwingUtilities.invokeLater(ui::onImportButton);
			JFileChooser chooser = null;
			for (int n = 0; n < 100 && chooser == null; n++) {
				Thread.sleep(100);
				chooser = onEdt(() -> {
					for (Window w : Window.getWindows())
						if (w.isShowing() && find(w, JFileChooser.class, null) != null)
							return find(w, JFileChooser.class, null);
					return null;
				});
			}
			assertNotNull(chooser);
			JFileChooser c = chooser;
			onEdt(() -> {
				c.setSelectedFile(photo);
				c.approveSelection();
				return null;
			});
			ImageControl ctrl = null;
			for (int n = 0; n < 100; n++) {
				Thread.sleep(100);
				ctrl = onEdt(() -> ui.getImageControl());
				if (ctrl != null && ctrl.getImageView().getCImage() != null && ctrl.getImageView().getCImage().getImageID() > 0)
					break;
			}
			CImage shown = ctrl.getImageView().getCImage();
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
			assertTrue(changed > 100, "teeth painted: " + changed);

			// it is one of the patient's images in the 2D module too
			XRayModule xray = (XRayModule) app.getServiceProvider(IImagingServices.class);
			CDecodedImage again = xray.getImageContext().findImage(shown.getImageID());
			assertNotNull(again);

			// opened from elsewhere with {photo, "SmileDesign"}, the tab comes to the front with it
			onEdt(() -> {
				app.selectModule(xray, true);
				app.openImage(new Object[] { again, SmileDesignModule.NAME });
				return null;
			});
			assertSame(module, onEdt(() -> app.getCurrentModule()));
			assertEquals(shown.getImageID(), onEdt(() -> ui.getImageControl().getImageView().getCImage().getImageID()));
		} finally {
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : Window.getWindows())
					w.dispose();
			});
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}
}
