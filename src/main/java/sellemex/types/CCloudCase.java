/*
 * Keeps one cloud case on the client, layering local state over the record held in CCloudCaseBase.
 * The constructor copies the server record and, when that record carries a case password, stores
 * it in memory and decrypts the patient name and description. Every status change refreshes the
 * status text from the label map. An encrypted content XML is decrypted with the same password and
 * parsed into 2D and 3D content. Loaded image objects and the ids of imported images are kept
 * apart: cleanCaches and tearDownImageData act on the objects, and the id lists survive. Transient
 * fields come back as null or defaults after deserialization, so the labels and password must be
 * supplied again.
 */
package sellemex.types;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import ralradex.tools.CloudCaseParams;
import ralradex.tools.CloudTools;
import ralradex.tools.RxLogWriter;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import sellemex.cadcam.CadCamCaseObj;
import sellemex.cloud.UnimportedCloudContent;
import sellemex.tools.CloudContent;
import sellemex.tools.CloudContent3D;
import sellemex.typesg.ImageInfo;

/**
 * A cloud case on the client: the server's record plus the decrypted texts, the status text, the
 * local patient, the images being sent and the ids of the images imported from it.
 */
public class CCloudCase extends CCloudCaseBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is null after deserialization, and deriveStatusText then yields an empty
	 * text for every status.
	 */
	private transient HashMap<Integer, String> m_StatusLabels;
	private transient CCloudMultiCase m_ParentMultiCase;
	/**
	 * Transient, so a deserialized case has no password until setTrasientCasePwd; both
	 * decryptAndParseViewValues and setEncryptedContentXML depend on it.
	 */
	private transient String m_TrasientCasePwd;
	/**
	 * Written only by deriveStatusText, which substitutes "" for a missing label, so
	 * getFileStatusStr never returns null.
	 */
	private String m_StatusText = "";
	private String m_DecPatientName;
	private String m_DecDescription;
	private CPatient m_CPatient;
	private CUser m_CaseCreator;
	private boolean m_ListeningTransfer;
	private boolean m_Is2dCase;
	private boolean m_SurfaceScanCase;
	private boolean m_UpdateToExistingCaseInChain;
	private ModalityType m_ModalityType;
	/**
	 * Stored here and also forwarded, keyed by case id, to the parent multicase when one is set.
	 */
	private int m_NonCloudProgress;

	// content being sent, or loaded for viewing
	private LinkedList<CDecodedImage> m_ImageList = new LinkedList<CDecodedImage>();
	private LinkedList<CDecodedImage> m_AttachmentList = new LinkedList<CDecodedImage>();
	private LinkedList<CImage> m_SurfaceModels = new LinkedList<CImage>();
	private ArrayList<CSurfaceOverlay> m_FittedSTLs = new ArrayList<CSurfaceOverlay>();
	private ArrayList<CImage> m_FittedProfaces = new ArrayList<CImage>();
	private CImage m_Image3D;
	private CImage m_OrthoCase;
	private CImage m_SmileDesignCase;
	private CImage m_CadcamCaseCImage;

	// ids of the images imported from the case, by kind
	private ArrayList<Integer> m_ImageIDs2d = new ArrayList<Integer>();
	private ArrayList<Integer> m_ImageIDs3d = new ArrayList<Integer>();
	private ArrayList<Integer> m_ImageIDsBinary = new ArrayList<Integer>();
	private ArrayList<Integer> m_ImageIDsCADCAMcase = new ArrayList<Integer>();
	private ArrayList<Integer> m_ImageIDsOrthoCase = new ArrayList<Integer>();
	private ArrayList<Integer> m_ImageIDsSmileDesignCase = new ArrayList<Integer>();
	private ArrayList<Integer> m_ImageIDsSTL = new ArrayList<Integer>();

	// the content XML of a received case, its encryption parameters, the CAD/CAM case being sent
	private transient CloudContent m_Content;
	private transient CloudContent3D m_Content3D;
	/**
	 * Becomes true only after a parse that succeeds; a failed parse leaves it and the previous
	 * content unchanged.
	 */
	private transient boolean m_ContentParsingDone;
	private CloudCaseParams m_CaseParams;
	private transient CadCamCaseObj m_TransientCadCamCase;
	/**
	 * Transient, so it is null after deserialization; getUnimportedContent recreates it before
	 * use.
	 */
	private transient ArrayList<UnimportedCloudContent> m_UnimportedContent = new ArrayList<UnimportedCloudContent>();

	/** A case from the server's list (or a new one when base is null); statusLabels gives the text of each internal status. */
	public CCloudCase(CCloudCaseBase base, HashMap<Integer, String> statusLabels) {
		// Assigned first because deriveStatusText, at the end of the constructor, reads it.
		m_StatusLabels = statusLabels;
		if (base != null) {
			setValues(base);
		}
		// The password is read from the record copied above. Without one, the decrypted texts stay
		// null, and toString falls back to the case id.
		if (getCasePassword() != null) {
			m_TrasientCasePwd = getCasePassword();
			parseCaseStrings();
		}
		// Runs last so the label matches the status taken from base.
		deriveStatusText();
	}

	public CCloudCase(CCloudCaseBase base, boolean isReceivingCase, HashMap<Integer, String> statusLabels) {
		this(base, statusLabels);
		setReceivingCase(isReceivingCase);
	}

	public void deriveStatusText() {
		// A null map, or a status with no entry, gives "" rather than null.
		String text = m_StatusLabels != null ? m_StatusLabels.get(getInternalStatus()) : null;
		m_StatusText = text != null ? text : "";
	}

	public String getFileStatusStr() {
		return m_StatusText;
	}

	@Override
	public void setInternalStatus(int internalStatus) {
		// Keeps the status text in step with every status change made through this object.
		super.setInternalStatus(internalStatus);
		deriveStatusText();
	}

	/** Not sent or received yet: made on this client in this session. */
	public boolean isNewCase() {
		return getInternalStatus() == 0;
	}

	/** Received and not imported yet. */
	public boolean isIncomingNewCase() {
		// A case not marked as receiving never counts, whatever its status value.
		return isReceivingCase() && (getInternalStatus() == 25 || getInternalStatus() == 29);
	}

	public boolean isCaseObsolete() {
		return getInternalStatus() == 34;
	}

	public void setParentMultiCase(CCloudMultiCase parentMultiCase) {
		m_ParentMultiCase = parentMultiCase;
	}

	/** Progress in percent of a step done outside the cloud transfer; the multicase averages it. */
	public void setNonCloudProgress(int progress) {
		// Without a parent the value is only stored here.
		m_NonCloudProgress = progress;
		if (m_ParentMultiCase != null) {
			m_ParentMultiCase.updateSubProcessStatus(getCaseId(), m_NonCloudProgress);
		}
	}

	public String getDecPatientName() {
		return m_DecPatientName;
	}

	public void setDecPatientName(String decPatientName) {
		m_DecPatientName = decPatientName;
	}

	public String getDecDescription() {
		return m_DecDescription;
	}

	public void setDecDescription(String decDescription) {
		m_DecDescription = decDescription;
	}

	/** The case password; kept only in memory. */
	public String getTrasientCasePwd() {
		return m_TrasientCasePwd;
	}

	public void setTrasientCasePwd(String trasientCasePwd) {
		m_TrasientCasePwd = trasientCasePwd;
	}

	public CPatient getCPatient() {
		return m_CPatient;
	}

	/** Also makes the patient's person the case patient. */
	public void setCPatient(CPatient cpatient) {
		m_CPatient = cpatient;
		// A null patient clears m_CPatient but leaves the record's patient untouched.
		if (cpatient != null) {
			setPatient(cpatient.getPerson());
		}
	}

	public CUser getCaseCreator() {
		return m_CaseCreator;
	}

	public void setCaseCreator(CUser caseCreator) {
		m_CaseCreator = caseCreator;
	}

	public boolean isListeningTransfer() {
		return m_ListeningTransfer;
	}

	public void setListeningTransfer(boolean listeningTransfer) {
		m_ListeningTransfer = listeningTransfer;
	}

	public boolean is2dCase() {
		return m_Is2dCase;
	}

	public void setIs2dCase(boolean is2dCase) {
		m_Is2dCase = is2dCase;
	}

	public boolean isSurfaceScanCase() {
		return m_SurfaceScanCase;
	}

	public void setSurfaceScanCase(boolean surfaceScanCase) {
		m_SurfaceScanCase = surfaceScanCase;
	}

	public boolean isModelAnalyzerCase() {
		// Derived from the ortho case image, so cleanCaches or removeImageFromCase turning that
		// image null also turn this false.
		return m_OrthoCase != null;
	}

	public boolean isUpdateToExistingCaseInChain() {
		return m_UpdateToExistingCaseInChain;
	}

	public void setUpdateToExistingCaseInChain(boolean updateToExistingCaseInChain) {
		m_UpdateToExistingCaseInChain = updateToExistingCaseInChain;
	}

	public ModalityType getModalityType() {
		return m_ModalityType;
	}

	/** 2D images, else a volume, else separate surface models. */
	public void deriveModalityType() {
		// The checks run in order, so the 2D flag wins even when a volume is set. For example, no
		// 2D flag and a null m_Image3D give SEPARATE_SM_FILE.
		if (m_Is2dCase) {
			m_ModalityType = ModalityType.FILE_2D;
		} else if (m_Image3D != null) {
			m_ModalityType = ModalityType.FILE_3D;
		} else {
			m_ModalityType = ModalityType.SEPARATE_SM_FILE;
		}
	}

	public LinkedList<CDecodedImage> getImageList() {
		return m_ImageList;
	}

	public void setImageList(LinkedList<CDecodedImage> imageList) {
		// Holds the caller's list itself. The readers here tolerate null, but addToImageList needs
		// a non-null list.
		m_ImageList = imageList;
	}

	public void addToImageList(CDecodedImage cdimage) {
		m_ImageList.add(cdimage);
	}

	public LinkedList<CDecodedImage> getAttachmentList() {
		return m_AttachmentList;
	}

	public void setAttachmentList(LinkedList<CDecodedImage> attachmentList) {
		m_AttachmentList = attachmentList;
	}

	public void addBinaryOrAttachmentToList(CDecodedImage cdimage) {
		m_AttachmentList.add(cdimage);
	}

	public LinkedList<CImage> getSurfaceModels() {
		return m_SurfaceModels;
	}

	public void setSurfaceModels(LinkedList<CImage> surfaceModels) {
		m_SurfaceModels = surfaceModels;
	}

	public void addSurfaceModel(CImage surfaceModel) {
		m_SurfaceModels.add(surfaceModel);
	}

	public ArrayList<CSurfaceOverlay> getFittedSTLs() {
		return m_FittedSTLs;
	}

	public void setFittedSTLs(ArrayList<CSurfaceOverlay> fittedSTLs) {
		m_FittedSTLs = fittedSTLs;
	}

	public void addFittedSTL(CSurfaceOverlay fittedSTL) {
		m_FittedSTLs.add(fittedSTL);
	}

	public ArrayList<CImage> getFittedProfaces() {
		return m_FittedProfaces;
	}

	public void setFittedProfaces(ArrayList<CImage> fittedProfaces) {
		m_FittedProfaces = fittedProfaces;
	}

	public void addFittedProface(CImage fittedProface) {
		m_FittedProfaces.add(fittedProface);
	}

	public CImage getImage3D() {
		return m_Image3D;
	}

	public void setImage3D(CImage image3D) {
		m_Image3D = image3D;
	}

	public CImage getOrthoCase() {
		return m_OrthoCase;
	}

	public void setOrthoCase(CImage orthoCase) {
		m_OrthoCase = orthoCase;
	}

	public CImage getCadcamCaseCImage() {
		return m_CadcamCaseCImage;
	}

	public CImage getSmileDesignCase() {
		return m_SmileDesignCase;
	}

	public void setSmileDesignCase(CImage smileDesignCase) {
		m_SmileDesignCase = smileDesignCase;
	}

	public ArrayList<Integer> getImageIDs2d() {
		return m_ImageIDs2d;
	}

	public ArrayList<Integer> getImageIDs3d() {
		return m_ImageIDs3d;
	}

	public void setImageIDs3d(ArrayList<Integer> imageIDs3d) {
		m_ImageIDs3d = imageIDs3d;
	}

	public ArrayList<Integer> getImageIDsBinary() {
		return m_ImageIDsBinary;
	}

	public ArrayList<Integer> getImageIDsCADCAMcase() {
		return m_ImageIDsCADCAMcase;
	}

	public ArrayList<Integer> getImageIDsOrthoCase() {
		return m_ImageIDsOrthoCase;
	}

	public void setImageIDsOrthoCase(ArrayList<Integer> imageIDsOrthoCase) {
		m_ImageIDsOrthoCase = imageIDsOrthoCase;
	}

	public ArrayList<Integer> getImageIDsSmileDesignCase() {
		return m_ImageIDsSmileDesignCase;
	}

	public ArrayList<Integer> getImageIDsSTL() {
		return m_ImageIDsSTL;
	}

	public void setImageIDsSTL(ArrayList<Integer> imageIDsSTL) {
		m_ImageIDsSTL = imageIDsSTL;
	}

	public void add2dImage(ImageInfo info) {
		addId(m_ImageIDs2d, info);
	}

	public void add3dImageId(ImageInfo info) {
		addId(m_ImageIDs3d, info);
	}

	public void addBinaryFile(ImageInfo info) {
		addId(m_ImageIDsBinary, info);
	}

	public void addCADCAMFile(ImageInfo info) {
		addId(m_ImageIDsCADCAMcase, info);
	}

	public void addOrthoFile(ImageInfo info) {
		addId(m_ImageIDsOrthoCase, info);
	}

	public void addSmileDesignFile(ImageInfo info) {
		addId(m_ImageIDsSmileDesignCase, info);
	}

	public void addSTLImage(ImageInfo info) {
		addId(m_ImageIDsSTL, info);
	}

	private static void addId(ArrayList<Integer> ids, ImageInfo info) {
		// Skips null info and ids already present, so each id is recorded once per kind. Adding id
		// 7 twice leaves [7], but the same id can still appear under two different kinds.
		if (info != null && !ids.contains(info.getImageID())) {
			ids.add(info.getImageID());
		}
	}

	/** Imported images opened in the 2D side: images, attachments, CAD/CAM and smile design cases. */
	public boolean has2dData() {
		// Ortho cases count as 3D here, while CAD/CAM and smile design cases count as 2D.
		return !m_ImageIDs2d.isEmpty() || !m_ImageIDsBinary.isEmpty() || !m_ImageIDsCADCAMcase.isEmpty()
				|| !m_ImageIDsSmileDesignCase.isEmpty();
	}

	/** Imported volumes, surface models and ortho cases. */
	public boolean has3dData() {
		return !m_ImageIDs3d.isEmpty() || !m_ImageIDsSTL.isEmpty() || !m_ImageIDsOrthoCase.isEmpty();
	}

	/** Images held in the case itself. */
	public boolean hasImageData() {
		// Checks loaded objects rather than recorded ids. Fitted STLs and fitted profaces are not
		// counted.
		return isNotEmpty(m_ImageList) || isNotEmpty(m_AttachmentList) || isNotEmpty(m_SurfaceModels)
				|| m_Image3D != null || m_OrthoCase != null || m_SmileDesignCase != null;
	}

	public boolean hasDataOrReferences() {
		return hasImageData() || has2dData() || has3dData();
	}

	private static boolean isNotEmpty(Collection<?> list) {
		return list != null && !list.isEmpty();
	}

	public boolean isImageIDinCase(int imageID) {
		// Each null list or null holder is treated as not containing the id.
		return indexOf(m_ImageList, imageID) >= 0 || indexOf(m_AttachmentList, imageID) >= 0
				|| isImage(m_Image3D, imageID) || isImage(m_OrthoCase, imageID) || isImage(m_SmileDesignCase, imageID)
				|| (m_SurfaceModels != null && m_SurfaceModels.stream().anyMatch(c -> isImage(c, imageID)));
	}

	/** Takes the image out of every place of the case that holds it; true if it was there. */
	public boolean removeImageFromCase(int imageID) {
		boolean removed = false;
		// Repeats indexOf until it finds nothing, since one id may occur several times. Each pass
		// removes by index outside any iteration, so no iterator is modified while in use.
		for (LinkedList<CDecodedImage> list : Arrays.asList(m_ImageList, m_AttachmentList)) {
			int index;
			while ((index = indexOf(list, imageID)) >= 0) {
				list.remove(index);
				removed = true;
			}
		}
		// Fitted STLs and fitted profaces are not searched or removed.
		if (m_SurfaceModels != null && m_SurfaceModels.removeIf(c -> isImage(c, imageID))) {
			removed = true;
		}
		if (isImage(m_Image3D, imageID)) {
			m_Image3D = null;
			removed = true;
		}
		if (isImage(m_OrthoCase, imageID)) {
			m_OrthoCase = null;
			removed = true;
		}
		if (isImage(m_SmileDesignCase, imageID)) {
			m_SmileDesignCase = null;
			removed = true;
		}
		return removed;
	}

	private static int indexOf(LinkedList<CDecodedImage> list, int imageID) {
		if (list != null) {
			int index = 0;
			for (CDecodedImage cdimage : list) {
				// Entries with a null CImage never match, but they still advance the index. For
				// [null, A with id 5], id 5 gives 1, the position list.remove needs.
				if (cdimage != null && cdimage.getCImage() != null && cdimage.getImageID() == imageID) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}

	private static boolean isImage(CImage cimage, int imageID) {
		return cimage != null && cimage.getImageID() == imageID;
	}

	/** Drops the images held in the case; the ids of imported images stay, to load them again. */
	public void cleanCaches() {
		// Fresh lists replace the old ones rather than clearing them, so a list returned earlier
		// by a getter keeps its contents. Fitted STLs, fitted profaces and all id lists stay.
		m_ImageList = new LinkedList<CDecodedImage>();
		m_AttachmentList = new LinkedList<CDecodedImage>();
		m_SurfaceModels = new LinkedList<CImage>();
		m_Image3D = null;
		m_OrthoCase = null;
		m_SmileDesignCase = null;
	}

	/** Frees the pixel data and shapes of the images held in the case. */
	public void tearDownImageData() {
		// Gathers every image, nulls included, and filters nulls once in the final loop. The
		// holders and lists stay filled, so hasImageData is unchanged. Fitted STLs are overlays
		// and are not reset here.
		ArrayList<CImage> images = new ArrayList<CImage>();
		for (LinkedList<CDecodedImage> list : Arrays.asList(m_ImageList, m_AttachmentList)) {
			if (list != null) {
				for (CDecodedImage cdimage : list) {
					if (cdimage != null) {
						images.add(cdimage.getCImage());
					}
				}
			}
		}
		if (m_SurfaceModels != null) {
			images.addAll(m_SurfaceModels);
		}
		if (m_FittedProfaces != null) {
			images.addAll(m_FittedProfaces);
		}
		images.add(m_Image3D);
		images.add(m_OrthoCase);
		images.add(m_SmileDesignCase);
		for (CImage cimage : images) {
			if (cimage != null) {
				cimage.resetImageData();
				cimage.resetShapes();
			}
		}
	}

	public CloudContent getContent() {
		return m_Content;
	}

	public CloudContent3D getContent3D() {
		return m_Content3D;
	}

	public boolean has2dContent() {
		// Content that parsed with no image infos counts as having no 2D content.
		return m_Content != null && !m_Content.getImageInfos().isEmpty();
	}

	public boolean has3dContent() {
		return m_Content3D != null;
	}

	public boolean isContentParsingDone() {
		return m_ContentParsingDone;
	}

	/** Reads the 2D and 3D content of the case from its content XML. */
	public void populateContentDataFromXml(byte[] xml) {
		if (xml == null)
			return;
		try {
			// Element 0 is read as the 2D content and element 1 as the 3D content. If the second
			// cast throws, m_Content is already replaced while m_Content3D and the done flag keep
			// their old values.
			Object[] content = CloudContent.fromXml(xml);
			m_Content = (CloudContent) content[0];
			m_Content3D = (CloudContent3D) content[1];
			m_ContentParsingDone = true;
		} catch (Exception e) {
			// Failures are only logged. Callers learn of them through isContentParsingDone.
			RxLogWriter.writeLogMsg("Parsing the content of case " + getCaseId() + " failed: " + e.getMessage());
		}
	}

	/** Reads the content XML as the cloud keeps it, encrypted with the case password. */
	public void setEncryptedContentXML(InputStream encXml) {
		if (encXml == null)
			return;
		// Try-with-resources closes the caller's stream on success and on failure. The whole
		// stream is read into memory and decrypted with the in-memory password; if decryption
		// throws, nothing is parsed.
		try (InputStream in = encXml) {
			populateContentDataFromXml(CloudTools.decryptBytes(in.readAllBytes(), m_TrasientCasePwd));
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Decrypting the content of case " + getCaseId() + " failed: " + e.getMessage());
		}
	}

	public CloudCaseParams getCaseParams() {
		return m_CaseParams;
	}

	public void setCaseParams(CloudCaseParams caseParams) {
		m_CaseParams = caseParams;
	}

	public CadCamCaseObj getTransientCadCamCase() {
		return m_TransientCadCamCase;
	}

	public void setTransientCadCamCase(CadCamCaseObj cadCamCase) {
		m_TransientCadCamCase = cadCamCase;
	}

	public boolean isCadcamCase() {
		// True either for a CAD/CAM object attached for sending or for the CADCAM_FILE modality.
		return m_TransientCadCamCase != null || getModalityType() == ModalityType.CADCAM_FILE;
	}

	public ArrayList<UnimportedCloudContent> getUnimportedContent() {
		// Recreated lazily because the transient field is null after deserialization.
		if (m_UnimportedContent == null)
			m_UnimportedContent = new ArrayList<UnimportedCloudContent>();
		return m_UnimportedContent;
	}

	public void addUnimportedContent(UnimportedCloudContent content) {
		getUnimportedContent().add(content);
	}

	public void resetUnimportedContent() {
		// Replaced rather than cleared, so a list got earlier keeps its entries.
		m_UnimportedContent = new ArrayList<UnimportedCloudContent>();
	}

	/** Takes the server's record again (when given) and drops the decrypted texts, to be decrypted anew. */
	public void resetValues(CCloudCaseBase base, String privKey) {
		// A null base keeps the current record, but the decrypted texts are still dropped. They
		// stay null until decryptAndParseViewValues runs, and until then toString shows the case
		// id.
		if (base != null)
			setValues(base);
		m_DecPatientName = null;
		m_DecDescription = null;
		deriveStatusText();
	}

	/** Decrypts the patient name and the comment with the case password. */
	public void decryptAndParseViewValues(String privKey) {
		// Without a password nothing changes, and earlier decrypted values remain.
		if (m_TrasientCasePwd == null)
			return;
		// During construction m_CaseParams is still null, because only setCaseParams assigns it.
		m_DecPatientName = CloudTools.decryptString(getPatientName(), m_TrasientCasePwd, m_CaseParams);
		m_DecDescription = CloudTools.decryptString(getCaseDescription(), m_TrasientCasePwd, m_CaseParams);
	}

	public void parseCaseStrings() {
		// The null key has no effect, since decryptAndParseViewValues uses only the case password
		// and m_CaseParams.
		decryptAndParseViewValues(null);
	}

	@Override
	public String toString() {
		// Before decryption, a case with id 42 shows as "42".
		return m_DecPatientName != null ? m_DecPatientName : String.valueOf(getCaseId());
	}
}
