package sellemex.iserver;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

import ralradex.types.CCertificate;
import romexis_lib_proxy.iserver.IRomexisProxy;
import romexis_lib_resource.types.CPatient;
import sellemex.types.CDicomActivity;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CLogEntry;
import sellemex.types.CStudy;
import sellemex.types.CImageGroup;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.SurfaceOverlay;
import sellemex.types.CTemplate;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Overlay;
import sellemex.typesg.PlanImage;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;
import sellemex.typesg.Template;

/** The server's imaging services: images, studies, overlays and their files. */
public interface IImagingProxy extends IRomexisProxy {

	/** Stores a new DICOM activity; returns it with its activity ID. */
	CDicomActivity insertCDicomActivity(CDicomActivity activity) throws RemoteException, Exception;

	void updateCDicomActivity(CDicomActivity activity) throws RemoteException, Exception;

	void insertCDicomLog(CLogEntry log) throws RemoteException, Exception;

	/** The certificates trusted for DICOM connections. */
	LinkedList<CCertificate> selectDicomCertificates() throws RemoteException, Exception;

	/** The rows of the images that match the query's patient (and type, when it is set), deleted ones left out. */
	LinkedList<ImageInfo> getImageInfos(ImageInfo query) throws RemoteException, Exception;

	/**
	 * The image with its attributes, annotations and operations. With pixels it carries the image
	 * file; else with thumbnail its stored thumbnail (marked so), or the image file when it has none.
	 */
	CImage getCImage(ImageInfo imageInfo, boolean pixels, boolean thumbnail) throws RemoteException, Exception;

	/** A preview of a volume image: the given slice, -1 for the middle one. */
	CImage getPreviewCImage(CImage cimage, int slice) throws RemoteException, Exception;

	/**
	 * Stores the image's row, attributes, annotations and operations; an image sent as thumbnail
	 * leaves its bytes as the stored thumbnail. Returns the stored image (new annotations have their IDs).
	 */
	CImage updateImage(CImage cimage) throws RemoteException, Exception;

	/** The studies of the query's patient. */
	ArrayList<CStudy> selectCStudies(Study query) throws RemoteException, Exception;

	Template selectTemplate(int templateID) throws RemoteException, Exception;

	CTemplate selectCTemplate(int templateID) throws RemoteException, Exception;

	StudyImage insertStudyImage(StudyImage studyImage) throws RemoteException, Exception;

	/** Stores the changed row of an image; returns the stored row. */
	ImageInfo updateImageInfo(ImageInfo oldImageInfo, ImageInfo newImageInfo) throws RemoteException, Exception;

	/** Removes the image, its row and its files. */
	void deleteImage(CImage cimage) throws RemoteException, Exception;

	/**
	 * Stores a new image of the patient (in the study, when one is given) with its image
	 * parameters, attributes and surface overlays, and the image file arrImage (none when
	 * withoutData). With imagePath (the image folder of getImagePath) the client writes the file
	 * itself: attribute 1 of the stored image names the file to write there. Returns the stored
	 * image with its image ID, and with its data when returnData.
	 */
	CImage insertImage(CPatient cpatient, CStudy cstudy, CImage cimage, LinkedList<ImageParam> params, byte[] arrImage,
			int workstationID, boolean returnData, boolean withoutData, String imagePath) throws RemoteException, Exception;

	/** Stores the surface overlay of its image (new when it has no ID), with its geometry when withData; returns it with its ID. */
	CSurfaceOverlay upsertCSurfaceOverlay(CSurfaceOverlay cso, boolean withData) throws RemoteException, Exception;

	/** Stores the image's rows and puts its data (arrImage, a DICOM file) in place of its stored file. */
	CImage replaceDicomImageData(CPatient cpatient, CStudy cstudy, CImage cimage) throws RemoteException, Exception;

	/** Stores a new surface overlay row of its image; returns it with its ID. */
	SurfaceOverlay insertSurfaceOverlay(SurfaceOverlay surfaceOverlay) throws RemoteException, Exception;

	/** Stores the image group (new when it has no ID); returns it with its ID. */
	CImageGroup upsertImageGroup(CImageGroup group) throws RemoteException, Exception;

	/** Stores a file (e.g. a model's original file) for the image; returns its path on the server. */
	String saveBinaryFile(CImage cimage, String fileNameBase, byte[] data, String fileFormat) throws RemoteException, Exception;

	/** Replaces an attribute of an image (adds it when oldAttrib is null); returns the stored attribute. */
	ImageAttrib updateImageAttrib(ImageAttrib oldAttrib, ImageAttrib newAttrib) throws RemoteException, Exception;

	/** The overlays that place surface scans on the volume with the image ID. */
	LinkedList<Overlay> getOverlays(int imageID) throws RemoteException, SQLException;

	/** Stores a new overlay; returns it with its ID. */
	Overlay insertOverlay(Overlay overlay) throws RemoteException, Exception;

	/** Stores the changed row of a plan exposure (oldImage: the row as read). */
	void updatePlanImage(PlanImage oldImage, PlanImage newImage) throws RemoteException, Exception;

	/** The size in bytes of the image's stored file of the given kind (1: the original); null when unknown. */
	Long getImageSizeOnDisk(CImage image, int kind) throws RemoteException, Exception;

	/** The image's original file as stored. */
	byte[] getOrigImageData(CImage image) throws RemoteException, Exception;

	/** A file of the image store by its path. */
	byte[] getBinaryFile(String path) throws RemoteException, Exception;

	/** The file that the image's attribute of the given type names. */
	byte[] getImageSpecificBinaryFile(CImage image, int attribType) throws RemoteException, Exception;
	/**
	 * The active image attributes like the filter: of its image when the image ID is set, of its
	 * type when one is set, and with its integer and text values where they are set.
	 */
	LinkedList<ImageAttrib> selectImageAttrib(ImageAttrib filter) throws RemoteException, Exception;

	/** The image rows like the query: its image ID, patient, type, subtype and status where they are set. */
	LinkedList<ImageInfo> selectImageInfo(ImageInfo query) throws RemoteException, Exception;

	/** The MD5 (hex) of a file of the image store by its path, null when there is none. */
	String getFileMD5OnServer(String path) throws RemoteException, Exception;

	/** Replaces the image file of a stored image (and its operations, when given); returns the stored image. */
	CImage updateExistingImage(CImage cimage, byte[] arrImage, LinkedList<CImageOp> imageOps) throws RemoteException, Exception;

	/** Stores the changed overlay (oldOverlay: the row as read); returns it. */
	Overlay updateOverlay(Overlay oldOverlay, Overlay newOverlay) throws RemoteException, Exception;

	/** The image file's bytes decoded by the server (formats the client can't read). */
	TransferImage readAsTransferImage(byte[] arrImage, String imageFormat) throws RemoteException, Exception;

	/** The server's image folder as the client sees it (a share), where the client may write an image's file itself. */
	String getImagePath(ImageInfo imageInfo) throws RemoteException, Exception;

	/** Where the image's thumbnail of the format is kept, as the client sees it. */
	String getThumbnailPath(ImageInfo imageInfo, String format) throws RemoteException, Exception;

	/** Takes note of the image file the client wrote into the image folder itself. */
	void refreshNotFoundSyncFiles(int imageID) throws RemoteException, Exception;

	/** How far (percent) the server is in preparing the image's data for getCImage. */
	int getCImageProgress(int imageID) throws RemoteException, Exception;

	/** The overlay with its geometry. */
	CSurfaceOverlay loadBinaryData(CSurfaceOverlay cso) throws RemoteException, Exception;

	/** Stores a file of the image under the attribute type (e.g. the volume's edits, 1900), by the user; returns the attribute naming it. */
	ImageAttrib saveImageSpecificBinaryFile(int userID, CImage cimage, int attribType, byte[] data) throws RemoteException, Exception;

	void deleteImageSpecificBinaryFile(CImage cimage, int attribType) throws RemoteException, Exception;
}
