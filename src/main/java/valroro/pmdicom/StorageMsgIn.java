package valroro.pmdicom;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.PixelDataAttribute;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.AttributeTag;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageInfo;

/**
 * Reads a received or loaded DICOM object into the program's patient and image: the patient from
 * the patient module, the image info and attributes (UIDs, series, slice geometry) from the
 * study, series and image modules, and the pixels (16-bit gray as raw frames).
 */
public class StorageMsgIn {

	/** The image type of each modality: 1 panoramic, 2 cephalometric, 3 intraoral, 4 photo, 5 volume; any other is 7. */
	static final String[] MODALITIES = { null, "PX", "DX", "IO", "XC", "CT" };

	/**
	 * The patient of the list (or of an empty one): name parts from PN "last^first^middle^prefix",
	 * patient ID as external ID, other patient IDs, birth date and sex.
	 */
	public static CPatient patientFromAttribList(AttributeList list) {
		Person person = new Person();
		if (list != null) {
			String[] name = string(list, TagFromName.PatientName, "").split("\\^", -1);
			person.setLastName(name[0].trim());
			person.setFirstName(name.length > 1 ? name[1].trim() : "");
			if (name.length > 2 && !name[2].trim().isEmpty())
				person.setSecondName(name[2].trim());
			if (name.length > 3 && !name[3].trim().isEmpty())
				person.setTitle(name[3].trim());
			person.setExternalID(string(list, TagFromName.PatientID, null));
			person.setOtherID(string(list, TagFromName.OtherPatientIDs, null));
			person.setDateOfBirth(number(string(list, TagFromName.PatientBirthDate, ""), 8));
			person.setGender(string(list, TagFromName.PatientSex, null));
		}
		return new CPatient(person, null, null);
	}

	/**
	 * The image of the list, which must have a SOP class. Unless only the header is wanted its pixels are decoded: 16-bit gray
	 * frames become the raw image (the first frame also the original image), 8-bit gray or RGB
	 * the original image.
	 *
	 * @param arrImage the encoded object the list was read from, kept as the image's bytes (may be null)
	 */
	public static CDecodedImage cdimageFromAttribList(AttributeList list, byte[] arrImage, boolean headerOnly) throws DicomException {
		if (list.get(TagFromName.SOPClassUID) == null)
			throw new DicomException("Not a DICOM object: no SOP class");
		CImage cimage = cimageFromAttribList(list, arrImage);
		CDecodedImage cdimage = new CDecodedImage(cimage);
		cdimage.m_WindowCenter = (int) Attribute.getSingleDoubleValueOrDefault(list, TagFromName.WindowCenter, 0);
		cdimage.m_WindowWidth = (int) Attribute.getSingleDoubleValueOrDefault(list, TagFromName.WindowWidth, 0);
		Attribute pixelData = list.get(TagFromName.PixelData);
		if (headerOnly || pixelData == null)
			return cdimage;

		int rows = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Rows, 0);
		int columns = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Columns, 0);
		int samples = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.SamplesPerPixel, 1);
		if (pixelData instanceof PixelDataAttribute && samples == 1 && Attribute.getSingleIntegerValueOrDefault(list, TagFromName.BitsAllocated, 16) == 16) {
			short[][] frames = ((PixelDataAttribute) pixelData).getPixelValues();
			RawImage raw = new RawImage(columns, rows, frames.length, frames, null);
			cimage.setRawImage(raw);
			cdimage.setImage(raw.getFrameAsBufferedImage(0, 1));
			return cdimage;
		}
		byte[] bytes;
		if (pixelData instanceof PixelDataAttribute) {
			// 8-bit samples in 16-bit words, low byte first
			short[] words = pixelData.getShortValues();
			bytes = new byte[words.length * 2];
			ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(words);
		} else {
			bytes = pixelData.getByteValues();
		}
		BufferedImage image;
		if (samples == 1) {
			image = new BufferedImage(columns, rows, BufferedImage.TYPE_BYTE_GRAY);
			image.getRaster().setDataElements(0, 0, columns, rows, Arrays.copyOf(bytes, columns * rows));
		} else {
			boolean planar = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.PlanarConfiguration, 0) == 1;
			int n = columns * rows;
			image = new BufferedImage(columns, rows, BufferedImage.TYPE_INT_RGB);
			for (int i = 0; i < n; i++) {
				int r = bytes[planar ? i : i * 3] & 0xff;
				int g = bytes[planar ? n + i : i * 3 + 1] & 0xff;
				int b = bytes[planar ? 2 * n + i : i * 3 + 2] & 0xff;
				image.setRGB(i % columns, i / columns, r << 16 | g << 8 | b);
			}
		}
		cdimage.setImage(image);
		return cdimage;
	}

	/** The image info and attributes of the list, without pixels. */
	static CImage cimageFromAttribList(AttributeList list, byte[] arrImage) throws DicomException {
		ImageInfo info = new ImageInfo();
		String modality = string(list, TagFromName.Modality, "");
		info.setImageType(7);
		for (int type = 1; type < MODALITIES.length; type++) {
			if (MODALITIES[type].equals(modality))
				info.setImageType(type);
		}
		// a CT of several frames is a volume (subtype 1), as the program stores its volumes
		if (info.getImageType() == 5 && Attribute.getSingleIntegerValueOrDefault(list, TagFromName.NumberOfFrames, 1) > 1)
			info.setImageSubType(1);
		info.setImageFormat("DCM");
		String date = firstOf(list, TagFromName.AcquisitionDate, TagFromName.ContentDate, TagFromName.StudyDate);
		String time = firstOf(list, TagFromName.AcquisitionTime, TagFromName.ContentTime, TagFromName.StudyTime);
		info.setImageDate(number(date, 8));
		info.setImageTime(number(time, 6));
		double[] spacing = doubles(list, TagFromName.PixelSpacing);
		if (spacing == null)
			spacing = doubles(list, TagFromName.ImagerPixelSpacing);
		if (spacing != null && spacing.length > 0)
			info.setPixelSize((int) Math.round(spacing[0] * 1000.0));
		info.setBitDepth(Attribute.getSingleIntegerValueOrDefault(list, TagFromName.BitsStored, 8));

		CImage cimage = new CImage(info, arrImage);
		copy(list, TagFromName.ImageComments, cimage, 2);
		copy(list, TagFromName.SOPInstanceUID, cimage, 3);
		copy(list, TagFromName.StudyInstanceUID, cimage, 4);
		copy(list, TagFromName.AccessionNumber, cimage, 5);
		copy(list, TagFromName.Modality, cimage, 6);
		copy(list, TagFromName.SeriesInstanceUID, cimage, 16);
		copy(list, TagFromName.SeriesNumber, cimage, 17);
		copy(list, TagFromName.SeriesDescription, cimage, 186);
		copy(list, TagFromName.FrameOfReferenceUID, cimage, 187);
		if (list.get(TagFromName.SliceThickness) != null)
			cimage.replaceAttribute(191, Attribute.getSingleDoubleValueOrDefault(list, TagFromName.SliceThickness, 0));
		if (list.get(TagFromName.SpacingBetweenSlices) != null)
			cimage.replaceAttribute(192, Attribute.getSingleDoubleValueOrDefault(list, TagFromName.SpacingBetweenSlices, 0));
		double[] orientation = doubles(list, TagFromName.ImageOrientationPatient);
		if (orientation != null && orientation.length == 6) {
			cimage.replaceAttribute(197, orientation[0] + ";" + orientation[1] + ";" + orientation[2]);
			cimage.replaceAttribute(198, orientation[3] + ";" + orientation[4] + ";" + orientation[5]);
		}
		double[] position = doubles(list, TagFromName.ImagePositionPatient);
		if (position != null && position.length == 3)
			cimage.replaceAttribute(199, Double.toString(position[2]));
		return cimage;
	}

	private static void copy(AttributeList list, AttributeTag tag, CImage cimage, int attribType) {
		String value = string(list, tag, null);
		if (value != null)
			cimage.replaceAttribute(attribType, value);
	}

	private static String string(AttributeList list, AttributeTag tag, String dflt) {
		Attribute a = list.get(tag);
		String value = a != null ? a.getSingleStringValueOrNull() : null;
		return value != null && !value.trim().isEmpty() ? value.trim() : dflt;
	}

	private static String firstOf(AttributeList list, AttributeTag... tags) {
		for (AttributeTag tag : tags) {
			String value = string(list, tag, null);
			if (value != null)
				return value;
		}
		return "";
	}

	private static double[] doubles(AttributeList list, AttributeTag tag) throws DicomException {
		Attribute a = list.get(tag);
		return a != null ? a.getDoubleValues() : null;
	}

	/** The leading digits (at most count) of a DA or TM value as a number, 0 if none. */
	private static int number(String value, int count) {
		String digits = value.replaceAll("[^0-9].*$", "");
		digits = digits.length() > count ? digits.substring(0, count) : digits;
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}
}
