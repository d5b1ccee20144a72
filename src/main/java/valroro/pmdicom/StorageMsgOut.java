package valroro.pmdicom;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeFactory;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.OtherWordAttribute;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.AttributeTag;

import romexis_lib_resource.types.CPatient;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;

/**
 * Builds the DICOM object of an image for storing or sending: patient, study, series, image and
 * pixel modules. Study, series and frame of reference UIDs the image lacks are made and kept in
 * its attributes, so that every slice of a volume shares them.
 */
public class StorageMsgOut {

	/** Default SOP classes by image type (see StorageMsgIn.MODALITIES); other types are secondary capture. */
	private static final String[] SOP_CLASSES = { null, "1.2.840.10008.5.1.4.1.1.1.1", "1.2.840.10008.5.1.4.1.1.1.1", "1.2.840.10008.5.1.4.1.1.1.3",
			"1.2.840.10008.5.1.4.1.1.77.1.4", "1.2.840.10008.5.1.4.1.1.2" };
	private static final String SECONDARY_CAPTURE = "1.2.840.10008.5.1.4.1.1.7";
	private static final String ENHANCED_CT = "1.2.840.10008.5.1.4.1.1.2.1";

	/**
	 * Fills the list with the DICOM object of the image.
	 *
	 * @param useProcessedImage send the processed image (levels and rotation applied) rather than the original
	 * @param frameNum of a volume, the frame (from 1) to send as one slice; 0 or less sends all frames
	 * @param frameX number of a sagittal slice (from 1), else 0
	 * @param frameY number of a coronal slice (from 1), else 0
	 * @param frameZ number of an axial slice (from 1), else 0
	 * @param sendRotated not used: the processed image is the rotated one
	 * @param sendAnnotations not used: annotations are not burnt into the pixels
	 * @param anonymize patient name "ANONYMOUS^index"; unless anonymizeNameOnly also patient ID "ANONindex" and no birth date or sex
	 * @param sendLUT add the window (center and width) of gray images
	 * @param forcedSOPClasses SOP class UID by image type, replacing the default where set
	 * @param forcedModalities modality by image type, replacing the default where set
	 * @param imagingProxy not needed for the object
	 */
	public static void makeStorageMsg(CPatient cpatient, CDecodedImage cdimage, boolean useProcessedImage, int frameNum, int frameX, int frameY, int frameZ,
			CStudy cstudy, AttributeList list, boolean sendRotated, boolean sendAnnotations, boolean anonymize, int anonymizingIndex, boolean anonymizeNameOnly,
			boolean sendLUT, String[] forcedSOPClasses, String[] forcedModalities, IImagingProxy imagingProxy) throws Exception {
		CImage cimage = cdimage.getCImage();
		ImageInfo info = cimage.getImageInfo();
		int type = info.getImageType();
		RawImage raw = cimage.getRawImage();
		boolean multiFrame = raw != null && frameNum <= 0 && raw.getNumFrames() > 1;

		// patient
		if (anonymize) {
			put(list, TagFromName.PatientName, "ANONYMOUS^" + anonymizingIndex);
		} else {
			put(list, TagFromName.PatientName, nonNull(cpatient.getLastName()) + "^" + nonNull(cpatient.getFirstName()));
		}
		if (anonymize && !anonymizeNameOnly) {
			put(list, TagFromName.PatientID, "ANON" + anonymizingIndex);
			put(list, TagFromName.PatientBirthDate, "");
			put(list, TagFromName.PatientSex, "");
		} else {
			put(list, TagFromName.PatientID, nonNull(cpatient.getDispID(0)));
			int birth = cpatient.getPerson().getDateOfBirth();
			put(list, TagFromName.PatientBirthDate, birth > 0 ? Integer.toString(birth) : "");
			put(list, TagFromName.PatientSex, nonNull(cpatient.getGender()));
		}

		// study and series
		int date = cstudy != null ? cstudy.getStudy().getStudyDate() : info.getImageDate();
		int time = cstudy != null ? cstudy.getStudy().getStudyTime() : info.getImageTime();
		put(list, TagFromName.StudyInstanceUID, uid(cimage, 4));
		put(list, TagFromName.StudyDate, date > 0 ? Integer.toString(date) : "");
		put(list, TagFromName.StudyTime, time > 0 ? String.format("%06d", time) : "");
		put(list, TagFromName.StudyID, cstudy != null ? Integer.toString(cstudy.getStudy().getStudyID()) : "");
		put(list, TagFromName.AccessionNumber, cimage.getStringAttrib(5, ""));
		put(list, TagFromName.ReferringPhysicianName, "");
		String modality = forced(forcedModalities, type);
		if (modality == null)
			modality = cimage.getStringAttrib(6, type > 0 && type < StorageMsgIn.MODALITIES.length ? StorageMsgIn.MODALITIES[type] : "OT");
		put(list, TagFromName.Modality, modality);
		put(list, TagFromName.SeriesInstanceUID, uid(cimage, 16));
		put(list, TagFromName.SeriesNumber, cimage.getStringAttrib(17, "1"));
		if (cimage.getStringAttrib(186) != null)
			put(list, TagFromName.SeriesDescription, cimage.getStringAttrib(186));

		// image
		String sopClass = forced(forcedSOPClasses, type);
		if (sopClass == null)
			sopClass = multiFrame ? ENHANCED_CT : type > 0 && type < SOP_CLASSES.length ? SOP_CLASSES[type] : SECONDARY_CAPTURE;
		String instanceUID = cimage.getStringAttrib(3);
		if (instanceUID == null)
			instanceUID = DicomTools.generateUID(cimage.getImageID());
		else if (frameNum > 0)
			instanceUID = instanceUID + "." + frameNum;
		put(list, TagFromName.SOPClassUID, sopClass);
		put(list, TagFromName.SOPInstanceUID, instanceUID);
		put(list, TagFromName.InstanceNumber, Integer.toString(Math.max(1, Math.max(frameX, Math.max(frameY, frameZ)))));
		put(list, TagFromName.ContentDate, info.getImageDate() > 0 ? Integer.toString(info.getImageDate()) : "");
		put(list, TagFromName.ContentTime, info.getImageDate() > 0 ? String.format("%06d", info.getImageTime()) : "");
		if (cimage.getStringAttrib(2) != null)
			put(list, TagFromName.ImageComments, cimage.getStringAttrib(2));
		if (cimage.getPixelSize_mm() > 0)
			put(list, TagFromName.PixelSpacing, cimage.getPixelSize_mm() + "\\" + cimage.getPixelSize_mm());

		if (raw == null && cdimage.getOrigImage() == null)
			cdimage.decode();
		if (raw != null)
			putVolume(list, cdimage, raw, frameNum, frameX, frameY, frameZ, multiFrame);
		else
			putImage(list, useProcessedImage ? cdimage.getProcessedImage() : cdimage.getOrigImage(), info);
		if (sendLUT && cdimage.m_WindowWidth > 0) {
			put(list, TagFromName.WindowCenter, Integer.toString(cdimage.m_WindowCenter));
			put(list, TagFromName.WindowWidth, Integer.toString(cdimage.m_WindowWidth));
		}
	}

	/**
	 * 16-bit frames of a volume with its geometry. A slice lies at -(n-1) spacings along the axis of
	 * its plane (axial z, coronal y, sagittal x); coronal and sagittal slices start at the height of
	 * attribute 199.
	 */
	private static void putVolume(AttributeList list, CDecodedImage cdimage, RawImage raw, int frameNum, int frameX, int frameY, int frameZ, boolean multiFrame)
			throws DicomException {
		CImage cimage = cdimage.getCImage();
		double pixelSize = cimage.getPixelSize_mm();
		double thickness = cimage.getDoubleAttrib(191, 0) > 0 ? cimage.getDoubleAttrib(191) : pixelSize;
		double spacing = cimage.getDoubleAttrib(192, 0) > 0 ? cimage.getDoubleAttrib(192) : pixelSize;
		short[][] frames = raw.getData16();
		short[] pixels;
		if (frameNum > 0) {
			pixels = frames[frameNum - 1];
		} else {
			pixels = new short[raw.getWidth() * raw.getHeight() * raw.getNumFrames()];
			for (int f = 0; f < raw.getNumFrames(); f++)
				System.arraycopy(frames[f], 0, pixels, f * frames[f].length, frames[f].length);
		}
		put(list, TagFromName.FrameOfReferenceUID, uid(cimage, 187));
		put(list, TagFromName.SliceThickness, Double.toString(thickness));
		put(list, TagFromName.SpacingBetweenSlices, Double.toString(spacing));
		put(list, TagFromName.ImageOrientationPatient, cimage.getStringAttrib(197, "1.0;0.0;0.0").replace(';', '\\') + "\\"
				+ cimage.getStringAttrib(198, "0.0;1.0;0.0").replace(';', '\\'));
		double top = cimage.getDoubleAttrib(199, 0);
		double x = frameX > 0 ? -(frameX - 1) * spacing : 0;
		double y = frameY > 0 ? -(frameY - 1) * spacing : 0;
		double z = frameZ > 0 ? -(frameZ - 1) * spacing : (frameX > 0 || frameY > 0 ? top : 0);
		put(list, TagFromName.ImagePositionPatient, x + "\\" + y + "\\" + z);
		put(list, TagFromName.SliceLocation, Double.toString(frameX > 0 ? x : frameY > 0 ? y : z));
		put(list, TagFromName.RescaleIntercept, "-1000");
		put(list, TagFromName.RescaleSlope, "1");
		if (multiFrame) {
			put(list, TagFromName.NumberOfFrames, Integer.toString(raw.getNumFrames()));
			AttributeList measures = new AttributeList();
			put(measures, TagFromName.PixelSpacing, pixelSize + "\\" + pixelSize);
			put(measures, TagFromName.SliceThickness, Double.toString(thickness));
			put(measures, TagFromName.SpacingBetweenSlices, Double.toString(spacing));
			SequenceAttribute pixelMeasures = new SequenceAttribute(TagFromName.PixelMeasuresSequence);
			pixelMeasures.addItem(measures);
			AttributeList shared = new AttributeList();
			shared.put(pixelMeasures);
			SequenceAttribute sharedGroups = new SequenceAttribute(TagFromName.SharedFunctionalGroupsSequence);
			sharedGroups.addItem(shared);
			list.put(sharedGroups);
		}
		putPixelModule(list, raw.getWidth(), raw.getHeight(), 1, 16, 16);
		Attribute pixelData = new OtherWordAttribute(TagFromName.PixelData);
		pixelData.setValues(pixels);
		list.put(pixelData);
	}

	/** 8-bit gray or RGB, or 16-bit gray pixels of a 2D image. */
	private static void putImage(AttributeList list, BufferedImage image, ImageInfo info) throws DicomException {
		int w = image.getWidth();
		int h = image.getHeight();
		Raster raster = image.getRaster();
		Attribute pixelData = AttributeFactory.newAttribute(TagFromName.PixelData);
		if (raster.getNumBands() == 1 && raster.getSampleModel().getSampleSize(0) > 8) {
			int[] samples = raster.getSamples(0, 0, w, h, 0, (int[]) null);
			short[] pixels = new short[samples.length];
			for (int i = 0; i < samples.length; i++)
				pixels[i] = (short) samples[i];
			putPixelModule(list, w, h, 1, 16, info.getBitDepth() > 8 && info.getBitDepth() <= 16 ? info.getBitDepth() : 16);
			pixelData = new OtherWordAttribute(TagFromName.PixelData);
			pixelData.setValues(pixels);
		} else if (raster.getNumBands() == 1) {
			byte[] pixels = new byte[w * h];
			raster.getDataElements(0, 0, w, h, pixels);
			putPixelModule(list, w, h, 1, 8, 8);
			pixelData.setValues(pixels);
		} else {
			byte[] pixels = new byte[w * h * 3];
			for (int i = 0; i < w * h; i++) {
				int rgb = image.getRGB(i % w, i / w);
				pixels[i * 3] = (byte) (rgb >> 16);
				pixels[i * 3 + 1] = (byte) (rgb >> 8);
				pixels[i * 3 + 2] = (byte) rgb;
			}
			putPixelModule(list, w, h, 3, 8, 8);
			put(list, TagFromName.PlanarConfiguration, "0");
			pixelData.setValues(pixels);
		}
		list.put(pixelData);
	}

	private static void putPixelModule(AttributeList list, int columns, int rows, int samples, int bitsAllocated, int bitsStored) throws DicomException {
		put(list, TagFromName.Rows, Integer.toString(rows));
		put(list, TagFromName.Columns, Integer.toString(columns));
		put(list, TagFromName.SamplesPerPixel, Integer.toString(samples));
		put(list, TagFromName.PhotometricInterpretation, samples == 1 ? "MONOCHROME2" : "RGB");
		put(list, TagFromName.BitsAllocated, Integer.toString(bitsAllocated));
		put(list, TagFromName.BitsStored, Integer.toString(bitsStored));
		put(list, TagFromName.HighBit, Integer.toString(bitsStored - 1));
		put(list, TagFromName.PixelRepresentation, "0");
	}

	/** The image's UID of the attribute number, made and kept there if it has none. */
	private static String uid(CImage cimage, int attribType) {
		String uid = cimage.getStringAttrib(attribType);
		if (uid == null || uid.isEmpty()) {
			uid = DicomTools.generateUID(cimage.getImageID());
			cimage.replaceAttribute(attribType, uid);
		}
		return uid;
	}

	private static String forced(String[] values, int type) {
		return values != null && type >= 0 && type < values.length && values[type] != null && !values[type].isEmpty() ? values[type] : null;
	}

	private static String nonNull(String s) {
		return s != null ? s : "";
	}

	private static void put(AttributeList list, AttributeTag tag, String value) throws DicomException {
		Attribute a = AttributeFactory.newAttribute(tag);
		if (!value.isEmpty())
			a.addValue(value);
		list.put(a);
	}
}
