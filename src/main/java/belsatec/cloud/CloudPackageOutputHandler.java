/*
 * Builds the local half of a cloud package in three steps that share the handler's state. The
 * constructor fixes the image folder. compileCloudContent2DAndFiles and compileCloudContent3D then
 * load each image through the imaging proxy, make sure it has an instance UID, write its file into
 * the folder under that UID, and add its description to m_Content2D or m_Content3D.
 * writeCloudCaseXmlToCaseFolder serializes both content objects, so it must run after the compile
 * steps. Failures are written to RxLogWriter and are not thrown to the caller.
 */
package belsatec.cloud;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;

import javax.imageio.ImageIO;

import belsatec.imodule.IRxApplication;
import ralradex.tools.CloudTools;
import ralradex.tools.RxLogWriter;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;
import sellemex.cadcam.CadCamCaseObj;
import sellemex.cloud.CImplantPOJO;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CImageContent;
import sellemex.tools.CImageOpPOJO;
import sellemex.tools.CImagePOJOLists;
import sellemex.tools.CloudContent;
import sellemex.tools.CloudContent3D;
import sellemex.tools.DicomTools;
import sellemex.tools.TransferTools;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

/**
 * The export side of a cloud case: writes the files of the case's images into the package's image
 * folder (named by their instance UID, attribute 3) and gathers the content (rows, attributes,
 * annotations, operations, implants) that the content XML carries.
 */
public class CloudPackageOutputHandler {

	private CCloudCase m_CaseObj;
	private IImagingProxy m_ImagingProxy;
	private ICloudSteward m_CloudSteward3d;
	/**
	 * Always ends with the file separator, so a file name can be appended to it directly.
	 */
	private String m_ImagesFolder;
	/**
	 * Null until compileCloudContent2DAndFiles creates it; the XML writer passes it on as it is.
	 */
	private CloudContent m_Content2D;
	/**
	 * Null until compileCloudContent3D creates it; addSeparateModel writes into it, so it only
	 * runs after that.
	 */
	private CloudContent3D m_Content3D;

	public CloudPackageOutputHandler(CCloudCase caseObj, IRxApplication app, ICloudSteward cloudSteward2d, ICloudSteward cloudSteward3d, String imagesFolder,
			long caseTimestamp, boolean bwCompatible, boolean sendToMobile) {
		m_CaseObj = caseObj;
		m_ImagingProxy = app.getImagingProxy();
		m_CloudSteward3d = cloudSteward3d;
		// Appends the separator when it is missing, e.g. "/tmp/pkg" becomes "/tmp/pkg/" where the
		// separator is "/", so uid plus extension lands inside the folder.
		m_ImagesFolder = imagesFolder.endsWith(File.separator) ? imagesFolder : imagesFolder + File.separator;
		// Creates the folder and any parents; the result of mkdirs is not checked, so a failure
		// only shows when the files are written.
		new File(m_ImagesFolder).mkdirs();
	}

	public void compileCloudContent2DAndFiles(boolean sendAsEmailLink, boolean includeViewer, String comment, boolean sendAsProcessed,
			boolean sendSDMainImageElink, boolean sendInDicomFormat, boolean anonymizeNameOnly) {
		// Forwards with the CAD/CAM case, both summary files, the pts file and smile design
		// switched off.
		compileCloudContent2DAndFiles(sendAsEmailLink, includeViewer, comment, sendAsProcessed, false, false, false, false, sendSDMainImageElink, sendInDicomFormat,
				false, anonymizeNameOnly);
	}

	/**
	 * The 2D images and attachments of the case: each image's file (its original file, or the
	 * processed image as PNG when sendAsProcessed) and its lists.
	 */
	public void compileCloudContent2DAndFiles(boolean sendAsEmailLink, boolean includeViewer, String comment, boolean sendAsProcessed, boolean sendCadcamCase,
			boolean includeSummaryFile, boolean include3ShapeSummaryFile, boolean includePtsFile, boolean sendSDMainImageElink, boolean sendInDicomFormat,
			boolean smileDesign, boolean anonymizeNameOnly) {
		// Images and attachments are handled alike; a null list simply adds nothing.
		LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
		if (m_CaseObj.getImageList() != null)
			images.addAll(m_CaseObj.getImageList());
		if (m_CaseObj.getAttachmentList() != null)
			images.addAll(m_CaseObj.getAttachmentList());
		// the CAD/CAM case itself, which the receiver's import stores before the models of its zip
		if (sendCadcamCase && m_CaseObj.getTransientCadCamCase() != null)
			images.add(new CDecodedImage(m_CaseObj.getTransientCadCamCase().getCaseImgObj()));
		// With nothing to send, the method returns before creating m_Content2D, which keeps its
		// earlier value (null on a new handler).
		if (images.isEmpty())
			return;
		m_Content2D = new CloudContent();
		m_Content2D.setPatient(contentPatient(anonymizeNameOnly));
		for (CDecodedImage cdimage : images) {
			try {
				// Uses the image's bytes in memory unless they are missing or only a thumbnail;
				// otherwise the full image is fetched through the proxy.
				CImage cimage = loadWithData(cdimage.getCImage());
				String uid = ensureInstanceUID(cimage);
				// A copy of the image info, so changing its format below leaves the image itself
				// as it was.
				ImageInfo info = new ImageInfo(cimage.getImageInfo());
				byte[] data = cimage.getArrImage();
				// Images of type 9 keep their stored file even when sendAsProcessed is set.
				if (sendAsProcessed && cimage.getImageType() != 9) {
					CDecodedImage processed = new CDecodedImage(cimage);
					processed.decode();
					// Each stored operation is added to the freshly decoded copy, and
					// regenerateImage then renders them together.
					for (CImageOp op : cimage.getImageOps())
						processed.addImageOp(op, false);
					processed.regenerateImage();
					File file = new File(m_ImagesFolder + uid + ".png");
					// Falls back to the decoded image when no processed image was produced.
					ImageIO.write(processed.getProcessedImage() != null ? processed.getProcessedImage() : processed.getImage(), "png", file);
					// The listed format follows the PNG that was written, and clearing data keeps
					// the original bytes from also being written below.
					info.setImageFormat("png");
					data = null;
				}
				if (data != null)
					Files.write(new File(m_ImagesFolder + uid + "." + info.getImageFormat()).toPath(), data);
				m_Content2D.getImageInfos().add(info);
				// The lists carry both the image ID and the UID, and the UID matches the file name
				// written above.
				CImagePOJOLists lists = new CImagePOJOLists(cimage.getImageID(), uid);
				for (ImageAttrib attrib : cimage.getAttributes())
					lists.getImageAttribs().add(new ImageAttrib(attrib));
				if (cimage.getImageParams() != null)
					lists.getImageParams().addAll(cimage.getImageParams());
				TransferTools.exportAnnotationsAndChildAnnos(lists.getAnnotations(), cimage.getCAnnotations());
				// Operations are listed only for unprocessed sends; a processed PNG already has
				// them rendered in.
				if (!sendAsProcessed) {
					for (CImageOp op : cimage.getImageOps())
						lists.getImageOpPOJOs().add(new CImageOpPOJO(op));
				}
				if (cimage.getImplants() != null) {
					for (CImplant implant : cimage.getImplants())
						lists.getImplantPOJOs().add(new CImplantPOJO(implant.getImplant()));
				}
				m_Content2D.getImagePOJOLists().add(lists);
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("Cloud: image " + cdimage.getImageID() + " not added to the package: " + e.getMessage());
				RxLogWriter.writeStackTrace(e);
			}
		}
	}

	/**
	 * The 3D part of the case: the volume's original file with its contents, the separate surface
	 * models (exported by the 3D module, or their original files) and the CAD/CAM case.
	 */
	public void compileCloudContent3D(CCloudCase caseObj, boolean sendAsEmailLink, boolean isModelCase, String comment, boolean sendCadcamCase,
			boolean sendCadcamLabFiles, boolean sendCadcam3ShapeFiles, boolean isUpdateToExistingCase, boolean anonymizeNameOnly) {
		// Replaced on every call, so a second call discards the earlier 3D content.
		m_Content3D = new CloudContent3D();
		m_Content3D.setPatient(contentPatient(anonymizeNameOnly));
		try {
			// The 3D image is preferred; the ortho case is used only when there is no 3D image.
			CImage volume = caseObj.getImage3D() != null ? caseObj.getImage3D() : caseObj.getOrthoCase();
			if (volume != null) {
				// Reloaded through the proxy before its UID, content and file are produced from
				// it.
				volume = m_ImagingProxy.getCImage(volume.getImageInfo(), false, false);
				String uid = ensureInstanceUID(volume);
				fillContent(m_Content3D, volume);
				writeOrigFile(volume, uid);
				TransferTools.updateLocalCloudAttribForCImage(m_ImagingProxy, volume, caseObj);
			}
			if (caseObj.getSurfaceModels() != null) {
				for (CImage model : caseObj.getSurfaceModels())
					addSeparateModel(model);
			}
			CadCamCaseObj cadCam = caseObj.getTransientCadCamCase();
			if (cadCam != null && cadCam.getCaseImgObj() != null) {
				CImage caseImage = m_ImagingProxy.getCImage(cadCam.getCaseImgObj().getImageInfo(), false, false);
				String uid = ensureInstanceUID(caseImage);
				String fileName = writeOrigFile(caseImage, uid);
				TransferTools.updateLocalCloudAttribForCImage(m_ImagingProxy, caseImage, caseObj);
				// The case file is always written, but it is listed among the CAD/CAM case files
				// only when sendCadcamCase is set or when neither lab nor 3Shape files are asked
				// for. For example, asking for lab files alone leaves it unlisted.
				if (sendCadcamCase || (!sendCadcamLabFiles && !sendCadcam3ShapeFiles))
					m_Content3D.getCadcamCaseFiles().put(uid, fileName);
				// The CAD/CAM case's own surface models also become separate models, after those
				// of the case.
				for (CImage model : cadCam.getSurfaceModels())
					addSeparateModel(model);
			}
		} catch (Exception e) {
			// One try block covers every 3D step, so the first failure stops the rest; whatever
			// was added before it stays in m_Content3D.
			RxLogWriter.writeLogMsg("Cloud: 3D content of case " + caseObj.getCaseId() + " not complete: " + e.getMessage());
			RxLogWriter.writeStackTrace(e);
		}
	}

	/** Writes the content XML of the case into its assembly folder; returns its path. */
	public String writeCloudCaseXmlToCaseFolder(boolean is2dCase, String zipFilename) {
		// The XML path is built from the zip name and the case ID.
		String path = CloudTools.getXMLPathName(zipFilename, false, m_CaseObj.getCaseId());
		try {
			// For a 2D case the 3D content is left out, even when it was compiled.
			Files.write(new File(path).toPath(), CloudContent.toXml(m_Content2D, is2dCase ? null : m_Content3D));
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Cloud: writing the content XML failed: " + e.getMessage());
		}
		// The path is returned whether or not the write succeeded; a failure is only logged.
		return path;
	}

	/**
	 * Works on a new Person built from the patient's person, not on the case's own object; returns
	 * null when the case has no patient.
	 */
	private Person contentPatient(boolean anonymizeNameOnly) {
		CPatient cpatient = m_CaseObj.getCPatient();
		if (cpatient == null)
			return null;
		Person person = new Person(cpatient.getPerson());
		if (anonymizeNameOnly) {
			// Name-only anonymizing puts the external ID into both name fields and leaves the rest
			// of the person unchanged.
			person.setFirstName(person.getExternalID());
			person.setLastName(person.getExternalID());
		}
		return person;
	}

	private CImage loadWithData(CImage cimage) throws Exception {
		if (cimage.getArrImage() != null && !cimage.isThumbnail())
			return cimage;
		return m_ImagingProxy.getCImage(cimage.getImageInfo(), true, false);
	}

	/** The image's instance UID (attribute 3); a new one is made and stored when it has none. */
	private String ensureInstanceUID(CImage cimage) throws Exception {
		String uid = cimage.getStringAttrib(3);
		// An empty string counts as missing, the same as null.
		if (uid == null || uid.isEmpty()) {
			// The new UID is derived from the image ID and saved through the proxy. The saved
			// attribute then replaces the image's copy, so later reads of attribute 3 find it.
			uid = DicomTools.generateUID(cimage.getImageID());
			ImageAttrib attrib = new ImageAttrib();
			attrib.setImageID(cimage.getImageID());
			attrib.setAttribType(3);
			attrib.setStatus(1);
			attrib.setStringValue(uid);
			cimage.replaceAttribute(m_ImagingProxy.updateImageAttrib(null, attrib));
		}
		return uid;
	}

	private String writeOrigFile(CImage cimage, String uid) throws Exception {
		// Named the same way as the 2D files: the UID plus the format from the image info.
		String fileName = uid + "." + cimage.getImageInfo().getImageFormat();
		byte[] data = m_ImagingProxy.getOrigImageData(cimage);
		// When the proxy returns no original data, an empty file is written under the same name.
		Files.write(new File(m_ImagesFolder + fileName).toPath(), data != null ? data : new byte[0]);
		return fileName;
	}

	private void fillContent(CImageContent content, CImage cimage) {
		// The info and the attributes are copied; annotations, views and implants are added as the
		// same objects.
		content.setImageInfo(new ImageInfo(cimage.getImageInfo()));
		for (ImageAttrib attrib : cimage.getAttributes())
			content.getImageAttribs().add(new ImageAttrib(attrib));
		if (cimage.getCAnnotations() != null)
			content.getCAnnotations().addAll(cimage.getActiveCAnnotations());
		if (cimage.get3DViews() != null)
			content.getCViews().addAll(cimage.get3DViews());
		if (cimage.getImplants() != null)
			content.getImplants().addAll(cimage.getImplants());
	}

	/** A surface model as a separate file of the package: the 3D module's export of it, else its original file. */
	private void addSeparateModel(CImage model) throws Exception {
		// Reloaded through the proxy first, so the steps below use the proxy's image and not the
		// one passed in.
		model = m_ImagingProxy.getCImage(model.getImageInfo(), false, false);
		String uid = ensureInstanceUID(model);
		String fileName = null;
		if (m_CloudSteward3d != null) {
			// The 3D steward may write its own export of the model; only the file name of the
			// returned path is kept.
			String path = m_CloudSteward3d.exportStlOrProfaceToCloudPackage(m_ImagesFolder, model, uid, false);
			fileName = path != null ? new File(path).getName() : null;
		}
		// Without a steward, or when its export returns null, the original file is written
		// instead.
		if (fileName == null)
			fileName = writeOrigFile(model, uid);
		TransferTools.updateLocalCloudAttribForCImage(m_ImagingProxy, model, m_CaseObj);
		// Models are keyed by file name, so two models that get the same file name keep only the
		// later entry.
		m_Content3D.getSeparateSMs().put(fileName, model.getImageSubType());
		// Each file gets its annotation table on first use; a table already present for that name
		// is reused.
		TransferTools.exportAnnotationsAndChildAnnos(m_Content3D.getSeparateSMsAnnotations().computeIfAbsent(fileName, k -> new java.util.Hashtable<>()),
				model.getCAnnotations());
	}
}
