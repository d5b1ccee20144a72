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
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CTemplate;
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
	 * withoutData); fileName names the stored file, null for the server's own name. Returns the
	 * stored image with its image ID, and with its data when returnData.
	 */
	CImage insertImage(CPatient cpatient, CStudy cstudy, CImage cimage, LinkedList<ImageParam> params, byte[] arrImage,
			int workstationID, boolean returnData, boolean withoutData, String fileName) throws RemoteException, Exception;

	/** Stores the surface overlay of its image (new when it has no ID), with its geometry when withData; returns it with its ID. */
	CSurfaceOverlay upsertCSurfaceOverlay(CSurfaceOverlay cso, boolean withData) throws RemoteException, Exception;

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
}
