/*
 * A call to startRecovery starts one new thread that fetches the raw pixels through Pm3DAPI,
 * widens them into a 16-bit gray BufferedImage, encodes that as PNG bytes, inserts them through
 * the imaging proxy and hands the result to the 2D services on the event thread. Every outcome,
 * success or failure, reaches the user through message, which queues a dialog on the event thread,
 * so the worker itself never touches Swing. The constructor only keeps its collaborators.
 */
package torrotor.capture;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import pm3dapi.Pm3DAPI;
import ralradex.tools.RxTimeTools;
import romexis_lib_resource.types.CPatient;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

/**
 * Recovers a SmartPan exposure whose image did not arrive: has the reconstruction PC make the
 * panoramic image of the exposure's data set on a worker thread, stores it as a new panoramic
 * image (type 2, 16-bit PNG) of the patient and shows it in the 2D module.
 */
public class SmartPanRecoverer {

	private final Pm3DAPI m_PM3DAPI;
	private final IImagingServices m_DidapiServices;
	private final IImagingProxy m_ImagingProxy;
	private final I3DImagingServices m_Module;
	private final int m_DeviceID;

	public SmartPanRecoverer(Pm3DAPI pm3dapi, IImagingServices didapiServices, IImagingProxy imagingProxy, I3DImagingServices module, String host, int port,
			int deviceID) {
		m_PM3DAPI = pm3dapi;
		m_DidapiServices = didapiServices;
		m_ImagingProxy = imagingProxy;
		m_Module = module;
		m_DeviceID = deviceID;
	}

	/**
	 * Returns at once; each call starts its own worker, so two calls for one data set run side by
	 * side.
	 */
	public void startRecovery(final String datasetID, final int userID, final CPatient cpatient, final boolean pregnant) {
		Thread worker = new Thread(() -> {
			try {
				// Filled by getSmartPanImage: as read below, slot 0 is the result code, 1 the
				// width and 2 the height.
				int[] retVal = new int[3];
				short[] data = m_PM3DAPI.getSmartPanImage(retVal, datasetID);
				if (data == null) {
					message("No SmartPan image of data set " + datasetID + " was received from the reconstruction PC (code " + retVal[0] + ").",
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				// The loop below takes width times height values from data; a shorter array
				// throws, and the catch reports it.
				BufferedImage image = new BufferedImage(retVal[1], retVal[2], BufferedImage.TYPE_USHORT_GRAY);
				short[] pixels = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
				// Keeps the low 12 bits and shifts them up 4, so 0 to 4095 becomes 0 to 65520
				// across the 16-bit range.
				for (int i = 0; i < pixels.length; i++)
					pixels[i] = (short) ((data[i] & 0xfff) << 4);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				byte[] arrImage = png.toByteArray();
				ImageInfo info = new ImageInfo();
				info.setPatientID(cpatient.getPersonID());
				info.setImageType(2);
				info.setImageSource(1);
				info.setImageFormat("png");
				info.setBitDepth(16);
				info.setImageSize(arrImage.length);
				// Date and time come from the first 14 characters of the data set ID; a shorter or
				// non-digit ID throws and ends in the failure message.
				info.setImageDate(Integer.parseInt(datasetID.substring(0, 8)));
				info.setImageTime(Integer.parseInt(datasetID.substring(8, 14)));
				info.setOperatorID(userID);
				info.setUpdatedBy(userID);
				CImage cimage = m_ImagingProxy.insertImage(cpatient, null, new CImage(info, arrImage), null, arrImage, m_DeviceID, false, false, null);
				// The stored image gets the BufferedImage already built here instead of decoding
				// the PNG bytes again.
				CDecodedImage saved = new CDecodedImage(cimage);
				saved.setImage(image);
				LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
				images.add(saved);
				// The selection runs later on the event thread, while the success message is
				// queued right after it.
				SwingUtilities.invokeLater(() -> m_DidapiServices.setSelectedWithCDImages(images));
				message("SmartPan image of data set " + datasetID + " saved (" + RxTimeTools.formatDate(info.getImageDate()) + ").",
						JOptionPane.INFORMATION_MESSAGE);
			} catch (Exception e) {
				message("SmartPan recovery failed: " + e, JOptionPane.ERROR_MESSAGE);
			}
		}, "SmartPan recovery");
		worker.start();
	}

	private void message(String text, int type) {
		// The module is the dialog's parent only when it is itself a Component; otherwise the
		// dialog has no parent.
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(m_Module instanceof Component ? (Component) m_Module : null, text, "SmartPan", type));
	}
}
