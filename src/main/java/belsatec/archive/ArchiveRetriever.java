package belsatec.archive;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;

import belsatec.imodule.IRxApplication;
import romexis_lib_resource.types.CPatient;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

/**
 * Brings an image moved to the long-term archive back: its file is read from the archive folder
 * (the medium the archive was written to), stored as the image's file again, and the image's
 * archive mark (attribute 131) is deleted.
 */
public class ArchiveRetriever {

	private static final int AT_IMAGE_PATH = 1;
	private static final int AT_ARCHIVE_ID = 131;

	private final IImagingProxy m_ImagingProxy;
	private final IRxApplication m_App;

	public ArchiveRetriever(IImagingProxy imagingProxy, IRxApplication app) {
		m_ImagingProxy = imagingProxy;
		m_App = app;
	}

	/** Asks for the folder of the archive; null when the user cancels. */
	public File showFileChooser(Component parent, String defaultPath, int archiveId) {
		JFileChooser chooser = new JFileChooser(defaultPath);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setDialogTitle("Select the folder of archive " + archiveId);
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getSelectedFile();
	}

	/**
	 * Stores the archived file of the image (found by its file name in the folder or below it) as
	 * the image's file and clears the archive mark. With returnData the image keeps the file's bytes.
	 */
	public CImage retrieveImage(CPatient cpatient, CImage cimage, File archiveDir, boolean returnData) throws Exception {
		String path = cimage.getStringAttrib(AT_IMAGE_PATH);
		if (path == null)
			throw new Exception("The image " + cimage.getImageID() + " has no file name.");
		String name = new File(path.replace('\\', '/')).getName();
		File file = find(archiveDir, name);
		if (file == null)
			throw new Exception("The file " + name + " is not in " + archiveDir);
		byte[] data = Files.readAllBytes(file.toPath());
		CImage stored = m_ImagingProxy.updateExistingImage(cimage, data, null);
		if (stored == null)
			stored = cimage;

		ImageAttrib oldMark = stored.getAttrib(AT_ARCHIVE_ID);
		if (oldMark != null) {
			ImageAttrib deleted = new ImageAttrib(oldMark);
			deleted.setStatus(3);
			stored.replaceAttribute(m_ImagingProxy.updateImageAttrib(oldMark, deleted));
		}
		if (returnData)
			stored.setArrImage(data);
		return stored;
	}

	private static File find(File dir, String name) {
		File[] files = dir.listFiles();
		if (files == null)
			return null;
		for (File f : files) {
			if (f.isFile() && f.getName().equalsIgnoreCase(name))
				return f;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				File found = find(f, name);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Reads the patient's images anew in the 2D module, so that the retrieved ones are shown as such. */
	public void loadPatientWithImages(CPatient cpatient, boolean flushOldImages) {
		Object services = m_App.getServiceProvider(IImagingServices.class);
		if (cpatient != null && services instanceof IImagingServices)
			((IImagingServices) services).refreshImageList(flushOldImages);
	}
}
