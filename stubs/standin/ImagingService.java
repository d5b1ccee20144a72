// Stand-in for the program's server: its imaging services (IImagingProxy), also served as the DICOM proxy (IDicomProxy).
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedList;

import javax.imageio.ImageIO;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import sellemex.types.CAnnotation;
import sellemex.types.CDicomActivity;
import sellemex.types.CImage;
import sellemex.types.CLogEntry;
import sellemex.types.RawImage;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.CImageGroup;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageGroup;
import sellemex.typesg.SurfaceOverlay;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Overlay;
import sellemex.typesg.StudyImage;
import sellemex.typesg.PlanImage;
import sellemex.types.CImageOp;
import romexis_lib_resource.types.CPatient;
import sellemex.typesg.Study;
import sellemex.typesg.Template;
import valroro.service.DcmImage;

/**
 * DICOM activities, the DICOM log and the 2D images (rows with their attributes, annotations and
 * operations; the image files and thumbnails in the data folder), kept in the stand-in's store.
 */
public class ImagingService {

	private final StandInData m_Data;

	ImagingService(StandInData data) {
		m_Data = data;
	}

	public CDicomActivity insertCDicomActivity(CDicomActivity activity) {
		activity.getRawActivity().setActivityID(m_Data.nextID());
		m_Data.m_DicomActivities.add(activity);
		return activity;
	}

	/** Puts the activity in place of the stored one of its ID. */
	public void updateCDicomActivity(CDicomActivity activity) throws Exception {
		int id = activity.getRawActivity().getActivityID();
		if (!m_Data.m_DicomActivities.removeIf(a -> a.getRawActivity().getActivityID() == id))
			throw new Exception("No DICOM activity " + id);
		m_Data.m_DicomActivities.add(activity);
	}

	public void insertCDicomLog(CLogEntry log) {
		m_Data.m_DicomLog.add(log);
	}

	private File imageFile(ImageInfo info) {
		return new File(m_Data.getFolder(), "images/" + info.getImageID() + "." + info.getImageFormat());
	}

	private File thumbnailFile(int imageID) {
		return new File(m_Data.getFolder(), "thumbs/" + imageID + ".jpg");
	}

	/** Active images of the query's patient (any patient's for an image ID alone), and of its type, sub type and image ID when these are set. */
	public LinkedList<ImageInfo> getImageInfos(ImageInfo query) {
		LinkedList<ImageInfo> infos = new LinkedList<ImageInfo>();
		for (CImage cimage : m_Data.m_Images.values()) {
			ImageInfo info = cimage.getImageInfo();
			if ((info.getPatientID() == query.getPatientID() || query.getPatientID() == 0 && query.getImageID() != 0) && info.getStatus() == 1
					&& (query.getImageType() == 0 || query.getImageType() == info.getImageType())
					&& (query.getImageSubType() == 0 || query.getImageSubType() == info.getImageSubType())
					&& (query.getImageID() == 0 || query.getImageID() == info.getImageID()))
				infos.add(info);
		}
		return infos;
	}

	public CImage getCImage(ImageInfo imageInfo, boolean pixels, boolean thumbnail) throws Exception {
		CImage stored = m_Data.m_Images.get(imageInfo.getImageID());
		if (stored == null)
			throw new Exception("No image " + imageInfo.getImageID());
		CImage cimage = new CImage(stored);
		File thumb = thumbnailFile(stored.getImageID());
		if (!pixels && thumbnail && thumb.isFile()) {
			cimage.setArrImage(Files.readAllBytes(thumb.toPath()));
			cimage.setIsThumbnail(true);
		} else if ((pixels || thumbnail) && imageFile(stored.getImageInfo()).isFile()) {
			cimage.setArrImage(Files.readAllBytes(imageFile(stored.getImageInfo()).toPath()));
			// the server decodes a volume's DICOM file (not a 2D image of a volume) for the client unless setting 1400 has the client do it
			if (pixels && stored.getImageType() == 5 && "dcm".equalsIgnoreCase(stored.getImageInfo().getImageFormat()) && !m_Data.m_GlobalSettings.stream().anyMatch(g -> g.getSettingID() == 1400 && g.getPersonID() == 0 && g.getIntValue() == 0)) {
				DcmImage dicom = new DcmImage();
				dicom.loadImage(cimage.getArrImage());
				cimage.setRawImage(dicom.getCDImage().getCImage().getRawImage());
			}
		}
		return cimage;
	}

	/** One slice (-1: the middle one) of the stored volume: its pixels as the raw image, and as a PNG. */
	public CImage getPreviewCImage(CImage cimage, int slice) throws Exception {
		CImage stored = m_Data.m_Images.get(cimage.getImageID());
		if (stored == null || !imageFile(stored.getImageInfo()).isFile())
			throw new Exception("No file of image " + cimage.getImageID());
		DcmImage dicom = new DcmImage();
		dicom.loadImage(Files.readAllBytes(imageFile(stored.getImageInfo()).toPath()));
		RawImage volume = dicom.getCDImage().getCImage().getRawImage();
		int z = slice >= 0 && slice < volume.getNumFrames() ? slice : volume.getNumFrames() / 2;
		CImage preview = new CImage(stored);
		preview.setRawImage(new RawImage(volume.getWidth(), volume.getHeight(), 1, new short[][] { volume.getData16()[z] }, null));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(volume.getFrameAsBufferedImage(z, 1), "png", png);
		preview.setArrImage(png.toByteArray());
		return preview;
	}

	public CImage updateImage(CImage cimage) throws Exception {
		if (!m_Data.m_Images.containsKey(cimage.getImageID()))
			throw new Exception("No image " + cimage.getImageID());
		// an image that carries its row alone (e.g. moved to another patient) updates the row and keeps the rest
		if ((cimage.getAttributes() == null || cimage.getAttributes().isEmpty()) && cimage.getCSurfaceOverlays().isEmpty() && (cimage.getCAnnotations() == null || cimage.getCAnnotations().isEmpty())
				&& cimage.getArrImage() == null) {
			CImage stored = m_Data.m_Images.get(cimage.getImageID());
			stored.setImageInfo(cimage.getImageInfo());
			return new CImage(stored);
		}
		if (cimage.isThumbnail() && cimage.getArrImage() != null) {
			File thumb = thumbnailFile(cimage.getImageID());
			thumb.getParentFile().mkdirs();
			Files.write(thumb.toPath(), cimage.getArrImage());
		}
		if (cimage.getCAnnotations() != null) {
			for (CAnnotation annotation : cimage.getCAnnotations()) {
				if (annotation.getAnnotationID() == 0)
					annotation.getAnnotation().setAnnotationID(m_Data.nextID());
			}
		}
		if (cimage.getCSurfaceOverlays() != null) {
			for (CSurfaceOverlay cso : cimage.getCSurfaceOverlays())
				storeOverlay(cso, cimage.getImageID());
		}
		CImage kept = new CImage(cimage);
		kept.setArrImage(null);
		kept.setIsThumbnail(false);
		m_Data.m_Images.put(kept.getImageID(), kept);
		return kept;
	}

	/** Puts the new row in place of the image's stored row. */
	public ImageInfo updateImageInfo(ImageInfo oldImageInfo, ImageInfo newImageInfo) throws Exception {
		CImage stored = m_Data.m_Images.get(oldImageInfo.getImageID());
		if (stored == null || newImageInfo.getImageID() != oldImageInfo.getImageID())
			throw new Exception("No image " + oldImageInfo.getImageID());
		stored.setImageInfo(newImageInfo);
		return newImageInfo;
	}

	public void deleteImage(CImage cimage) throws Exception {
		CImage stored = m_Data.m_Images.remove(cimage.getImageID());
		if (stored == null)
			throw new Exception("No image " + cimage.getImageID());
		Files.deleteIfExists(imageFile(stored.getImageInfo()).toPath());
		Files.deleteIfExists(thumbnailFile(stored.getImageID()).toPath());
	}

	public ArrayList<CStudy> selectCStudies(Study query) {
		ArrayList<CStudy> studies = new ArrayList<CStudy>();
		for (CStudy cstudy : m_Data.m_Studies) {
			if (cstudy.getStudy().getPatientID() == query.getPatientID())
				studies.add(cstudy);
		}
		return studies;
	}

	/**
	 * Seed line study|patient external ID|template description|slots (image type:orientation:tooth
	 * mask, ','): a new study of the patient on a new template, unless the patient has a study on a
	 * template of that description.
	 */
	void seedStudy(String[] f) {
		int patientID = 0;
		for (int id : m_Data.m_Patients) {
			if (f[1].equals(m_Data.m_Persons.get(id).getExternalID()))
				patientID = id;
		}
		if (patientID == 0)
			throw new IllegalArgumentException("No patient " + f[1]);
		for (CStudy cstudy : m_Data.m_Studies) {
			if (cstudy.getStudy().getPatientID() == patientID && f[2].equals(cstudy.getCTemplate().getDescription()))
				return;
		}
		CTemplate template = new CTemplate(new Template(m_Data.nextID(), f[2]));
		int order = 0;
		for (String slot : f[3].split(",")) {
			String[] v = slot.trim().split(":");
			template.getCTemplateImages().add(new CTemplateImage(m_Data.nextID(), Integer.parseInt(v[0]), ++order, Integer.parseInt(v[1]), Integer.parseInt(v[2])));
		}
		LocalDateTime now = LocalDateTime.now();
		m_Data.m_Studies.add(new CStudy(new Study(m_Data.nextID(), patientID, now.getYear() * 10000 + now.getMonthValue() * 100 + now.getDayOfMonth(),
				now.getHour() * 10000 + now.getMinute() * 100 + now.getSecond()), template));
	}

	/**
	 * Seed line image|patient external ID|image file[|image type]: the file is stored as a new
	 * image of the patient unless the patient has one with the same bytes.
	 */
	void seedImage(String[] f, File seedFolder) throws IOException {
		CPerson patient = null;
		for (int id : m_Data.m_Patients) {
			if (f[1].equals(m_Data.m_Persons.get(id).getExternalID()))
				patient = m_Data.m_Persons.get(id);
		}
		if (patient == null)
			throw new IllegalArgumentException("No patient " + f[1]);
		File file = new File(f[2]);
		if (!file.isAbsolute())
			file = new File(seedFolder, f[2]);
		byte[] bytes = Files.readAllBytes(file.toPath());
		for (CImage cimage : m_Data.m_Images.values()) {
			ImageInfo info = cimage.getImageInfo();
			if (info.getPatientID() == patient.getPersonID() && Arrays.equals(bytes, Files.readAllBytes(imageFile(info).toPath())))
				return;
		}
		BufferedImage image = ImageIO.read(file);
		if (image == null)
			throw new IllegalArgumentException("Not an image: " + file);
		LocalDateTime now = LocalDateTime.now();
		ImageInfo info = new ImageInfo();
		info.setImageID(m_Data.nextID());
		info.setPatientID(patient.getPersonID());
		info.setImageType(f.length > 3 ? Integer.parseInt(f[3]) : 1);
		info.setImageFormat(file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase());
		info.setImageDate(now.getYear() * 10000 + now.getMonthValue() * 100 + now.getDayOfMonth());
		info.setImageTime(now.getHour() * 10000 + now.getMinute() * 100 + now.getSecond());
		info.setImageSize(bytes.length);
		info.setBitDepth(image.getColorModel().getPixelSize());
		info.setStatus(1);
		File stored = imageFile(info);
		stored.getParentFile().mkdirs();
		Files.write(stored.toPath(), bytes);
		m_Data.m_Images.put(info.getImageID(), new CImage(info, (byte[]) null));
	}

	// ---- 3D images: volumes (type 5) and surface models (type 8) with their overlays and files

	/** A new image row of the patient, its file when data is sent; overlays get their IDs. */
	public CImage insertImage(CPatient cpatient, CStudy cstudy, CImage cimage, LinkedList<ImageParam> params, byte[] arrImage,
			int workstationID, boolean returnData, boolean withoutData, String imagePath) throws IOException {
		LocalDateTime now = LocalDateTime.now();
		ImageInfo info = new ImageInfo(cimage.getImageInfo());
		info.setImageID(m_Data.nextID());
		info.setPatientID(cpatient.getPersonID());
		info.setStatus(1);
		if (info.getImageDate() == 0) {
			info.setImageDate(now.getYear() * 10000 + now.getMonthValue() * 100 + now.getDayOfMonth());
			info.setImageTime(now.getHour() * 10000 + now.getMinute() * 100 + now.getSecond());
		}
		CImage kept = new CImage(cimage);
		kept.setImageInfo(info);
		if (params != null)
			kept.setImageParams(params);
		// overlays without ID are stored with the image; those with a temporary one at the image's first update
		if (kept.getCSurfaceOverlays() != null) {
			for (CSurfaceOverlay cso : kept.getCSurfaceOverlays()) {
				cso.setImageID(info.getImageID());
				if (cso.getId() == 0)
					storeOverlay(cso, info.getImageID());
			}
		}
		// cloud: the attribute rows belong to the new image
		for (ImageAttrib attrib : kept.getAttributes() != null ? kept.getAttributes() : new LinkedList<ImageAttrib>()) {
			attrib.setImageID(info.getImageID());
			if (attrib.getAttribID() == 0)
				attrib.setAttribID(m_Data.nextID());
		}
		if (arrImage != null && !withoutData) {
			info.setImageSize(arrImage.length);
			File stored = imageFile(info);
			stored.getParentFile().mkdirs();
			Files.write(stored.toPath(), arrImage);
		}
		// the file's path for a client that writes it itself (an empty file sent: e.g. the CAD/CAM case zip)
		if (imagePath != null || (arrImage != null && arrImage.length == 0))
			kept.replaceAttribute(1, imageFile(info).getAbsolutePath());
		kept.setArrImage(null);
		kept.setIsThumbnail(false);
		m_Data.m_Images.put(info.getImageID(), kept);
		CImage answer = new CImage(kept);
		if (returnData)
			answer.setArrImage(arrImage);
		return answer;
	}

	public CSurfaceOverlay upsertCSurfaceOverlay(CSurfaceOverlay cso, boolean withData) throws Exception {
		CImage stored = m_Data.m_Images.get(cso.getImageID());
		if (stored == null)
			throw new Exception("No image " + cso.getImageID());
		storeOverlay(cso, cso.getImageID());
		LinkedList<CSurfaceOverlay> overlays = new LinkedList<CSurfaceOverlay>();
		CSurfaceOverlay old = null;
		if (stored.getCSurfaceOverlays() != null) {
			for (CSurfaceOverlay o : stored.getCSurfaceOverlays()) {
				if (o.getId() == cso.getId())
					old = o;
				else
					overlays.add(o);
			}
		}
		CSurfaceOverlay kept = new CSurfaceOverlay(cso, withData);
		if (!withData && old != null)
			kept.attachBinaryData(new CSurfaceOverlay(old, true).detachBinaryData());
		overlays.add(kept);
		stored.setCSurfaceOverlays(overlays);
		return cso;
	}

	/** An overlay stored with the image: a new one (no ID or a temporary negative one) gets its ID and is active; each its update time. */
	private void storeOverlay(CSurfaceOverlay cso, int imageID) {
		cso.setImageID(imageID);
		if (cso.getId() <= 0) {
			cso.setId(m_Data.nextID());
			if (cso.getSurfaceOverlay().getStatus() == 0)
				cso.getSurfaceOverlay().setStatus(1);
		}
		LocalDateTime now = LocalDateTime.now();
		cso.getSurfaceOverlay().setUpdatedDate(now.getYear() * 10000 + now.getMonthValue() * 100 + now.getDayOfMonth());
		cso.getSurfaceOverlay().setUpdatedTime(now.getHour() * 10000 + now.getMinute() * 100 + now.getSecond());
	}

	public CImage replaceDicomImageData(CPatient cpatient, CStudy cstudy, CImage cimage) throws Exception {
		byte[] data = cimage.getArrImage();
		CImage kept = updateImage(cimage);
		if (data != null) {
			File file = imageFile(kept.getImageInfo());
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), data);
		}
		return kept;
	}

	public SurfaceOverlay insertSurfaceOverlay(SurfaceOverlay surfaceOverlay) throws Exception {
		CSurfaceOverlay cso = new CSurfaceOverlay(new SurfaceOverlay(surfaceOverlay));
		cso.setId(0);
		upsertCSurfaceOverlay(cso, false);
		surfaceOverlay.setSurfaceOverlayID(cso.getId());
		return surfaceOverlay;
	}

	/**
	 * A new group gets its ID and is kept with its owner image (the element at position 0); a
	 * stored one (kept with its owner image) takes the new status, name and elements.
	 */
	public CImageGroup upsertImageGroup(CImageGroup group) {
		ImageGroup row = group.getGroup();
		boolean isNew = row.getImageGroupID() == 0;
		if (isNew)
			row.setImageGroupID(m_Data.nextID());
		for (CImage stored : m_Data.m_Images.values()) {
			for (CImageGroup kept : stored.getImageGroupsByType(row.getGroupType())) {
				if (kept != group && kept.getGroup().getImageGroupID() == row.getImageGroupID()) {
					kept.getGroup().setStatus(row.getStatus());
					kept.getGroup().setGroupName(row.getGroupName());
					kept.getGroupElements().clear();
					kept.getGroupElements().addAll(group.getGroupElements());
				}
			}
		}
		if (isNew) {
			for (sellemex.typesg.ImageGroupElem elem : group.getGroupElements()) {
				CImage owner = m_Data.m_Images.get(elem.getImageID());
				if (elem.getGroupPosition() == 0 && owner != null)
					owner.addOwnedImageGroup(group);
			}
		}
		row.setClean();
		return group;
	}

	/** Writes files/<image ID>/<name>.<format>; the path is given relative to the data folder. */
	public String saveBinaryFile(CImage cimage, String fileNameBase, byte[] data, String fileFormat) throws IOException {
		String format = fileFormat != null && fileFormat.startsWith(".") ? fileFormat.substring(1) : fileFormat;
		String path = "files/" + cimage.getImageID() + "/" + fileNameBase + (format == null || format.isEmpty() ? "" : "." + format);
		File file = new File(m_Data.getFolder(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data != null ? data : new byte[0]);
		return path;
	}

	/** Reads a file that saveBinaryFile wrote (path relative to the data folder). */
	public byte[] getBinaryFile(String path) throws IOException {
		File file = new File(m_Data.getFolder(), path);
		if (!file.getCanonicalPath().startsWith(m_Data.getFolder().getCanonicalPath() + File.separator))
			throw new IOException("Not a file of the server: " + path);
		return Files.readAllBytes(file.toPath());
	}

	public ImageAttrib updateImageAttrib(ImageAttrib oldAttrib, ImageAttrib newAttrib) throws Exception {
		CImage stored = m_Data.m_Images.get(newAttrib.getImageID());
		if (stored == null)
			throw new Exception("No image " + newAttrib.getImageID());
		if (newAttrib.getAttribID() == 0)
			newAttrib.setAttribID(m_Data.nextID());
		stored.replaceAttribute(newAttrib);
		return newAttrib;
	}

	public LinkedList<Overlay> getOverlays(int imageID) {
		LinkedList<Overlay> overlays = new LinkedList<Overlay>();
		for (Overlay o : m_Data.m_Overlays) {
			if (o.getImageID() == imageID)
				overlays.add(o);
		}
		return overlays;
	}

	public Overlay insertOverlay(Overlay overlay) {
		overlay.setOverlayID(m_Data.nextID());
		m_Data.m_Overlays.add(overlay);
		return overlay;
	}

	/** Links an image to a study slot: the row gets its place in the store. */
	public StudyImage insertStudyImage(StudyImage studyImage) throws Exception {
		if (!m_Data.m_Images.containsKey(studyImage.getImageID()))
			throw new Exception("No image " + studyImage.getImageID());
		StudyImage kept = new StudyImage(studyImage);
		m_Data.m_StudyImages.add(kept);
		return new StudyImage(kept);
	}

	public void updatePlanImage(PlanImage oldImage, PlanImage newImage) {
		m_Data.m_PlanImages.put(newImage.getPlanImageID(), new PlanImage(newImage));
	}

	/** Stored image rows like the query (image ID, patient, type, subtype and status when set). */
	public LinkedList<ImageInfo> selectImageInfo(ImageInfo query) {
		LinkedList<ImageInfo> found = new LinkedList<ImageInfo>();
		for (CImage cimage : m_Data.m_Images.values()) {
			ImageInfo info = cimage.getImageInfo();
			if ((query.getImageID() == 0 || query.getImageID() == info.getImageID()) && (query.getPatientID() == 0 || query.getPatientID() == info.getPatientID())
					&& (query.getImageType() == 0 || query.getImageType() == info.getImageType())
					&& (query.getImageSubType() == 0 || query.getImageSubType() == info.getImageSubType())
					&& (query.getStatus() == 0 || query.getStatus() == info.getStatus()))
				found.add(info);
		}
		return found;
	}

	/** The attributes of the filter's image (of every image when its ID is 0) of its type when set, with its integer and text values when set. */
	public LinkedList<ImageAttrib> selectImageAttrib(ImageAttrib filter) throws Exception {
		if (filter.getImageID() != 0 && !m_Data.m_Images.containsKey(filter.getImageID()))
			throw new Exception("No image " + filter.getImageID());
		LinkedList<ImageAttrib> found = new LinkedList<ImageAttrib>();
		for (CImage stored : m_Data.m_Images.values()) {
			if (filter.getImageID() != 0 && stored.getImageID() != filter.getImageID())
				continue;
			for (ImageAttrib a : stored.getAttributes()) {
				if ((filter.getAttribType() == 0 || a.getAttribType() == filter.getAttribType())
						&& (filter.getIntValue() == 0 || filter.getIntValue() == a.getIntValue())
						&& (filter.getStringValue() == null || filter.getStringValue().equals(a.getStringValue())))
					found.add(a);
			}
		}
		return found;
	}

	/** The size of the image's file (kind 1: the original, the only file the stand-in keeps); null when it has none. */
	public Long getImageSizeOnDisk(CImage image, int kind) {
		CImage stored = m_Data.m_Images.get(image.getImageID());
		File file = stored != null ? imageFile(stored.getImageInfo()) : null;
		// a surface model's original is the file its overlay was imported from
		if (file != null && !file.isFile() && kind == 1 && stored.getCSurfaceOverlays() != null && !stored.getCSurfaceOverlays().isEmpty()) {
			String original = stored.getCSurfaceOverlays().getFirst().getSurfaceOverlay().getOriginalFile();
			file = original != null ? new File(m_Data.getFolder(), original) : null;
		}
		return file != null && file.isFile() ? Long.valueOf(file.length()) : null;
	}

	/** The image's file as stored. */
	public byte[] getOrigImageData(CImage image) throws Exception {
		CImage stored = m_Data.m_Images.get(image.getImageID());
		if (stored == null || !imageFile(stored.getImageInfo()).isFile())
			throw new Exception("No file of image " + image.getImageID());
		return Files.readAllBytes(imageFile(stored.getImageInfo()).toPath());
	}

	/** The MD5 (hex) of a file of the server, e.g. the one an image's attribute 1 names; null when there is none. */
	public String getFileMD5OnServer(String path) throws Exception {
		File file = new File(path);
		return file.isFile() ? HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) : null;
	}

	/** The data folder's images/, which a client on this machine can write. */
	public String getImagePath(ImageInfo imageInfo) {
		File folder = new File(m_Data.getFolder(), "images");
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	public String getThumbnailPath(ImageInfo imageInfo, String format) {
		File thumb = thumbnailFile(imageInfo.getImageID());
		thumb.getParentFile().mkdirs();
		return thumb.getAbsolutePath();
	}

	/** Takes the size of the file the client wrote as the image's size. */
	public void refreshNotFoundSyncFiles(int imageID) throws Exception {
		CImage stored = m_Data.m_Images.get(imageID);
		if (stored == null)
			throw new Exception("No image " + imageID);
		File file = imageFile(stored.getImageInfo());
		if (file.isFile())
			stored.getImageInfo().setImageSize((int) file.length());
	}

	/** The stand-in has every image's data at hand. */
	public int getCImageProgress(int imageID) {
		return 100;
	}

	public CSurfaceOverlay loadBinaryData(CSurfaceOverlay cso) throws Exception {
		CImage stored = m_Data.m_Images.get(cso.getImageID());
		if (stored != null && stored.getCSurfaceOverlays() != null) {
			for (CSurfaceOverlay o : stored.getCSurfaceOverlays()) {
				if (o.getId() == cso.getId())
					return o;
			}
		}
		throw new Exception("No surface overlay " + cso.getId() + " of image " + cso.getImageID());
	}

	public ImageAttrib saveImageSpecificBinaryFile(int userID, CImage cimage, int attribType, byte[] data) throws Exception {
		CImage stored = m_Data.m_Images.get(cimage.getImageID());
		if (stored == null)
			throw new Exception("No image " + cimage.getImageID());
		String path = saveBinaryFile(cimage, "attrib-" + attribType, data, "bin");
		stored.replaceAttribute(attribType, path);
		return stored.getAttrib(attribType);
	}

	public void deleteImageSpecificBinaryFile(CImage cimage, int attribType) {
		CImage stored = m_Data.m_Images.get(cimage.getImageID());
		if (stored == null || stored.getStringAttrib(attribType) == null)
			return;
		new File(m_Data.getFolder(), stored.getStringAttrib(attribType)).delete();
		stored.replaceAttribute(attribType, (String) null);
	}
}
