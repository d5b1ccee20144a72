package sellemex.tools;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

import ralradex.tools.RxLogWriter;
import renvitec.axceph.CephXmlElement;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import sellemex.cloud.CImplantPOJO;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CAnnotation;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;
import valroro.pmdicom.PMEncapsulatedSTLIOD;

/** Moves an image's contents (attributes, annotations, operations, implants, views) between the database and a case's content. */
public class TransferTools {

	/**
	 * The annotations (children included) as the content carries them: each annotation with its
	 * vertices, numbered in this order, a child with its parent's number.
	 */
	public static Hashtable<Annotation, LinkedList<AnnotationVertex>> exportAnnotationsAndChildAnnos(Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash,
			LinkedList<CAnnotation> annotations) {
		return exportAnnotationsAndChildAnnos(annoHash, annotations, 0);
	}

	private static Hashtable<Annotation, LinkedList<AnnotationVertex>> exportAnnotationsAndChildAnnos(Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash,
			LinkedList<CAnnotation> annotations, int parentID) {
		if (annoHash == null)
			annoHash = new Hashtable<Annotation, LinkedList<AnnotationVertex>>();
		if (annotations != null) {
			for (CAnnotation canno : annotations) {
				if (!canno.isActive())
					continue;
				Annotation anno = new Annotation(canno.getAnnotation());
				anno.setAnnotationID(annoHash.size() + 1);
				anno.setParentID(parentID);
				annoHash.put(anno, new LinkedList<AnnotationVertex>(canno.getVertices()));
				exportAnnotationsAndChildAnnos(annoHash, canno.getChildren(), anno.getAnnotationID());
			}
		}
		return annoHash;
	}

	/** New annotations of the image made from the content's annotations (stored when the image is updated). */
	public static LinkedList<CAnnotation> importCAnnotationsCloud(IImagingProxy imagingProxy, int imageId, boolean imageExists,
			Hashtable<Annotation, LinkedList<AnnotationVertex>> annoHash, CUser caseCreator) {
		LinkedList<CAnnotation> cannos = new LinkedList<CAnnotation>();
		if (annoHash == null)
			return cannos;
		// in the content's order, a child after its parent, under which it goes again
		ArrayList<Map.Entry<Annotation, LinkedList<AnnotationVertex>>> entries = new ArrayList<Map.Entry<Annotation, LinkedList<AnnotationVertex>>>(annoHash.entrySet());
		entries.sort(Comparator.comparingInt(e -> e.getKey().getAnnotationID()));
		HashMap<Integer, CAnnotation> made = new HashMap<Integer, CAnnotation>();
		for (Map.Entry<Annotation, LinkedList<AnnotationVertex>> entry : entries) {
			Annotation incoming = entry.getKey();
			CAnnotation canno = new CAnnotation(imageId, incoming.getAnnotationType());
			Annotation anno = canno.getAnnotation();
			anno.setAnnotationNumber(incoming.getAnnotationNumber());
			anno.setText(incoming.getText());
			anno.setColor(incoming.getColor());
			if (entry.getValue() != null) {
				for (AnnotationVertex v : entry.getValue())
					canno.addVertex(v.getX(), v.getY(), v.getZ(), v.getVertexType());
			}
			CAnnotation parent = incoming.getParentID() != 0 ? made.get(incoming.getParentID()) : null;
			if (parent != null)
				parent.addChild(canno);
			else
				cannos.add(canno);
			made.put(incoming.getAnnotationID(), canno);
		}
		return cannos;
	}

	/** The image's annotations and the new ones that it does not hold yet (same type, number, text and vertices). */
	public static LinkedList<CAnnotation> subtractExistingCAnnotations(CImage cimage, LinkedList<CAnnotation> newCannos) {
		LinkedList<CAnnotation> result = new LinkedList<CAnnotation>();
		if (cimage.getCAnnotations() != null)
			result.addAll(cimage.getCAnnotations());
		if (newCannos == null)
			return result;
		for (CAnnotation canno : newCannos) {
			boolean exists = false;
			for (CAnnotation old : result)
				exists |= old.isActive() && sameAnnotation(old, canno);
			if (!exists) {
				canno.getAnnotation().setImageID(cimage.getImageID());
				result.add(canno);
			}
		}
		return result;
	}

	private static boolean sameAnnotation(CAnnotation a, CAnnotation b) {
		if (a.getType() != b.getType() || a.getAnnotationNumber() != b.getAnnotationNumber() || a.getVertices().size() != b.getVertices().size()
				|| (a.getText() == null ? b.getText() != null : !a.getText().equals(b.getText())))
			return false;
		for (int i = 0; i < a.getVertices().size(); i++) {
			AnnotationVertex va = a.getVertices().get(i);
			AnnotationVertex vb = b.getVertices().get(i);
			if (va.getX() != vb.getX() || va.getY() != vb.getY() || va.getZ() != vb.getZ())
				return false;
		}
		return true;
	}

	/** The content's image operations as operations of the image. */
	public static LinkedList<CImageOp> importImageOperations(IImagingProxy imagingProxy, int imageId, boolean imageExists, LinkedList<CImageOpPOJO> opPojos,
			CDecodedImage cdimage, CUser caseCreator) {
		LinkedList<CImageOp> ops = new LinkedList<CImageOp>();
		if (opPojos == null)
			return ops;
		for (CImageOpPOJO pojo : opPojos) {
			if (pojo.getImageOp() == null)
				continue;
			CImageOp op = pojo.getImageOp().cloneImageOp();
			op.setImageID(imageId);
			ops.add(op);
		}
		return ops;
	}

	/** The new operations whose operation the image does not hold yet. */
	public static LinkedList<CImageOp> subtractExistingImageOperations(CImage cimage, LinkedList<CImageOp> newOps) {
		LinkedList<CImageOp> result = new LinkedList<CImageOp>();
		if (newOps == null)
			return result;
		for (CImageOp op : newOps) {
			CImageOp old = cimage.getCImageOpByCode(op.getOperationCode());
			if (old == null || old.getStatus() == 3) {
				op.setImageID(cimage.getImageID());
				result.add(op);
			}
		}
		return result;
	}

	/** The content's implants as implants of an image. */
	public static LinkedList<CImplant> importImplants2d(LinkedList<CImplantPOJO> implantPOJOs, CUser caseCreator) {
		LinkedList<CImplant> implants = new LinkedList<CImplant>();
		if (implantPOJOs == null)
			return implants;
		for (CImplantPOJO pojo : implantPOJOs) {
			implants.add(new CImplant(pojo.getImplant()));
		}
		return implants;
	}

	/** The new implants, unless the image already holds implants (then the case's were taken from it). */
	public static LinkedList<CImplant> subtractExistingImplants2d(CImage cimage, LinkedList<CImplant> newImplants) {
		if (cimage.getImplants() != null && !cimage.getImplants().isEmpty())
			return new LinkedList<CImplant>();
		return newImplants;
	}

	/**
	 * Puts the content (attributes, annotations, views and implants) on the image and stores it;
	 * then each child content (images made from this one, e.g. a segment or an exported slice set)
	 * is read from its file in the input folder, stored as a new image of the patient and filled
	 * the same way. Returns the stored image.
	 */
	public static CImage importCImageContentsRecursively(IDicomImportMediator dicomImporter, IImagingProxy imagingProxy, CImage cimage, boolean isChild,
			CImage parentCImage, CImageContent content, String inputFolder, CPatient cpatient, HashMap<CImageContent, Integer> contentToImageMap,
			boolean isExistingImage, CUser caseCreator, HashMap<Integer, Integer> surfIdFixMap, boolean withSurfaceOverlays) throws Exception {
		for (ImageAttrib attrib : content.getImageAttribs()) {
			ImageAttrib copy = new ImageAttrib(attrib);
			copy.setAttribID(0);
			copy.setImageID(cimage.getImageID());
			if (caseCreator != null)
				copy.setUpdatedBy(caseCreator.getPersonID());
			cimage.replaceAttribute(copy);
		}
		LinkedList<CAnnotation> cannos = importCAnnotationsCloud(imagingProxy, cimage.getImageID(), isExistingImage, content.getAnnotations(), caseCreator);
		for (CAnnotation canno : content.getCAnnotations()) {
			CAnnotation copy = new CAnnotation(canno);
			copy.getAnnotation().setImageID(cimage.getImageID());
			cannos.add(copy);
		}
		cimage.setCAnnotations(subtractExistingCAnnotations(cimage, cannos));
		if (!isExistingImage && !content.getCViews().isEmpty())
			cimage.set3DViews(content.getCViews());
		for (CImplant implant : subtractExistingImplants2d(cimage, content.getImplants()))
			cimage.addImplant(implant);
		CImage stored = imagingProxy.updateImage(cimage);
		if (contentToImageMap != null)
			contentToImageMap.put(content, stored.getImageID());

		for (CImageContent child : content.getChildren()) {
			try {
				String uid = null;
				for (ImageAttrib attrib : child.getImageAttribs()) {
					if (attrib.getAttribType() == 3)
						uid = attrib.getStringValue();
				}
				File file = new File(inputFolder + uid + "." + child.getImageInfo().getImageFormat());
				CDecodedImage childImage = uid != null && file.isFile() ? dicomImporter.load3DImageFromFile(file.getPath()) : null;
				if (childImage == null) {
					RxLogWriter.writeLogMsg("Cloud: file of a child image not found: " + file);
					continue;
				}
				CImage childCImage = childImage.getCImage();
				childCImage.setImageInfo(child.getImageInfo());
				childCImage.getImageInfo().setPatientID(cpatient.getPersonID());
				childCImage.getImageInfo().setHistoryID(0);
				childCImage = ImageTools.insertImage(imagingProxy, cpatient, null, childCImage, childCImage.getArrImage(), 0, false);
				importCImageContentsRecursively(dicomImporter, imagingProxy, childCImage, true, stored, child, inputFolder, cpatient, contentToImageMap, false,
						caseCreator, surfIdFixMap, withSurfaceOverlays);
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("Cloud: importing a child image failed: " + e.getMessage());
			}
		}
		return stored;
	}

	/** The file of an image's values beside its exported file: the path without extension, plus ".xml". */
	static File valuesFile(String path) {
		int dot = path.lastIndexOf('.');
		int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar));
		return new File((dot > sep ? path.substring(0, dot) : path) + ".xml");
	}

	/**
	 * Writes the values of the exported image (its row, attributes, views and implants, and the
	 * patient) as content XML beside the exported file, so that importing the file brings them back.
	 */
	public static void exportCImageValues(ExportCase exportCase) throws Exception {
		CImage cimage = exportCase.getCImage();
		if (cimage == null || exportCase.getPathName() == null)
			return;
		CloudContent3D content = new CloudContent3D();
		content.setImageInfo(cimage.getImageInfo());
		content.getImageAttribs().addAll(cimage.getAttributes());
		if (cimage.get3DViews() != null)
			content.getCViews().addAll(cimage.get3DViews());
		if (cimage.getImplants() != null)
			content.getImplants().addAll(cimage.getImplants());
		if (exportCase.getCpatient() != null)
			content.setPatient(exportCase.getCpatient().getPerson());
		Files.write(valuesFile(exportCase.getPathName()).toPath(), CloudContent.toXml(null, content));
	}

	/**
	 * Gives an imported image its patient and importing user, and, when the file has a values file
	 * beside it (see exportCImageValues), its attributes (other than the stored ones of the file) and
	 * views. Returns the image.
	 */
	public static CImage importCImageValues(IDicomImportMediator dicomImporter, IImagingProxy imagingProxy, CImage cimage, String path,
			boolean isChild, CPatient cpatient, CUser cuser, boolean withSurfaceOverlays) {
		if (cpatient != null)
			cimage.getImageInfo().setPatientID(cpatient.getPersonID());
		if (cuser != null)
			cimage.getImageInfo().setUpdatedBy(cuser.getPersonID());
		File values = path != null ? valuesFile(path) : null;
		if (values == null || !values.isFile())
			return cimage;
		CloudContent3D content;
		try {
			content = (CloudContent3D) CloudContent.fromXml(Files.readAllBytes(values.toPath()))[1];
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Failed to read " + values + ": " + e);
			return cimage;
		}
		if (content == null)
			return cimage;
		for (ImageAttrib attrib : content.getImageAttribs()) {
			if (cimage.getAttrib(attrib.getAttribType()) != null)
				continue;
			ImageAttrib copy = new ImageAttrib(attrib);
			copy.setAttribID(0);
			copy.setImageID(cimage.getImageID());
			cimage.replaceAttribute(copy);
		}
		if (!content.getCViews().isEmpty())
			cimage.set3DViews(content.getCViews());
		return cimage;
	}

	/**
	 * Writes the values the ortho program is launched with (patient, image and its file) as XML
	 * into the folder; returns the file's path.
	 */
	public static String exportOrthoStudioLauchValues(CPatient cpatient, CImage cimage, String path, IImagingProxy imagingProxy) throws IOException {
		File file = new File(path, "launch.xml");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<launch>\n"
				+ "<patient id=\"" + CephXmlElement.validateElement(cpatient.getDispID(0)) + "\" lastName=\"" + CephXmlElement.validateElement(cpatient.getLastName()) + "\" firstName=\""
				+ CephXmlElement.validateElement(cpatient.getFirstName()) + "\"/>\n"
				+ "<image id=\"" + (cimage != null ? cimage.getImageID() : 0) + "\"/>\n</launch>\n";
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/** Writes the model of the stored image (read from the server) as path + name + ".stl"; returns the file's path, null on failure. */
	public static String exportStlFromDb(Component parent, IImagingProxy imagingProxy, CImage cimage, String path, String name) {
		try {
			CImage stored = imagingProxy.getCImage(cimage.getImageInfo(), true, false);
			byte[] stl = PMEncapsulatedSTLIOD.createSTLBytes(stored);
			if (stl == null)
				return null;
			File file = new File(path, name + ".stl");
			Files.write(file.toPath(), stl);
			return file.getPath();
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("TransferTools: model of image " + cimage.getImageID() + " not exported", e);
			return null;
		}
	}

	/** Writes the face scan's original data as path + name + ".pro"; returns the file's path, null on failure. */
	public static String exportProfaceFromDB(IImagingProxy imagingProxy, String path, String name, CImage cimage) {
		try {
			File file = new File(path, name + ".pro");
			Files.write(file.toPath(), imagingProxy.getOrigImageData(cimage));
			return file.getPath();
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("TransferTools: face scan " + cimage.getImageID() + " not exported", e);
			return null;
		}
	}

	/** The face scan image that the overlay places (its face scan image ID), with its data; null if there is none. */
	public static CImage getProFaceCImage(IImagingProxy imagingProxy, Overlay overlay) {
		try {
			ImageInfo query = new ImageInfo();
			query.setImageID(overlay.getPfImageID());
			LinkedList<ImageInfo> infos = imagingProxy.selectImageInfo(query);
			return infos == null || infos.isEmpty() ? null : imagingProxy.getCImage(infos.getFirst(), true, false);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("TransferTools: face scan of overlay " + overlay.getOverlayID() + " not read", e);
			return null;
		}
	}

	/** Writes the face scan that the overlay places to the file; returns its image, null on failure. */
	public static CImage exportProFace(IImagingProxy imagingProxy, String filePath, Overlay overlay, ExportCase exportCase) {
		CImage proface = getProFaceCImage(imagingProxy, overlay);
		if (proface == null)
			return null;
		try {
			Files.write(new File(filePath).toPath(), imagingProxy.getOrigImageData(proface));
			return proface;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("TransferTools: face scan " + proface.getImageID() + " not exported", e);
			return null;
		}
	}

	/** Marks the image as part of the cloud case: attribute 105 with the case ID and its creation time, stored. */
	public static void updateLocalCloudAttribForCImage(IImagingProxy imagingProxy, CImage cimage, CCloudCase cloudCase) {
		if (cimage == null || cloudCase == null || cloudCase.getCaseId() == null)
			return;
		try {
			ImageAttrib old = cimage.getAttrib(105);
			ImageAttrib attrib = old != null ? new ImageAttrib(old) : new ImageAttrib();
			attrib.setAttribType(105);
			attrib.setImageID(cimage.getImageID());
			attrib.setStringValue(String.valueOf(cloudCase.getCaseId()));
			attrib.setDoubleValue(cloudCase.getCreateTimestamp());
			cimage.replaceAttribute(imagingProxy.updateImageAttrib(old, attrib));
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("TransferTools: cloud case of image " + cimage.getImageID() + " not stored", e);
		}
	}
}
