package sellemex.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import romexis_lib_resource.typesg.Person;
import sellemex.typesg.ImageInfo;

/**
 * The 2D content of a cloud case: the patient and each image's row with its lists. The content
 * XML of a case carries the 2D and 3D content as elements whose text is the serialized content.
 */
public class CloudContent implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Pattern ELEMENT = Pattern.compile("<(content2D|content3D)>([A-Za-z0-9+/=\\s]*)</\\1>");

	/** The classes of the content that toXml writes; a content element with any other class is refused. */
	private static final ObjectInputFilter CONTENT_CLASSES = ObjectInputFilter.Config.createFilter("sellemex.tools.CloudContent;sellemex.tools.CloudContent3D;"
			+ "sellemex.tools.CImageContent;sellemex.tools.CImagePOJOLists;sellemex.tools.CImageOpPOJO;sellemex.cloud.CImplantPOJO;romexis_lib_resource.typesg.Person;"
			+ "sellemex.typesg.ImageInfo;sellemex.typesg.ImageAttrib;sellemex.typesg.ImageParam;sellemex.typesg.Annotation;sellemex.typesg.AnnotationVertex;"
			+ "sellemex.typesg.Implant;sellemex.typesg.ViewAttrib;sellemex.types.AnatomicLandmark;sellemex.types.AnatomicLandmark$Type;sellemex.types.CAnnotation;sellemex.types.CImageOp;"
			+ "sellemex.types.CImplant;sellemex.types.CView3d;java.lang.Enum;java.lang.Number;java.lang.Integer;java.lang.Double;java.util.Hashtable;"
			+ "java.util.HashMap;java.util.Map$Entry;java.util.LinkedList;java.awt.Color;javax.vecmath.Tuple3d;javax.vecmath.Point3d;!*");

	private Person m_Patient;
	private LinkedList<ImageInfo> m_ImageInfos = new LinkedList<ImageInfo>();
	private LinkedList<CImagePOJOLists> m_ImagePOJOLists = new LinkedList<CImagePOJOLists>();

	public Person getPatient() {
		return m_Patient;
	}

	public void setPatient(Person patient) {
		m_Patient = patient;
	}

	public LinkedList<ImageInfo> getImageInfos() {
		return m_ImageInfos;
	}

	public LinkedList<CImagePOJOLists> getImagePOJOLists() {
		return m_ImagePOJOLists;
	}

	/** The content XML of a case with the 2D and/or 3D content (either may be null). */
	public static byte[] toXml(CloudContent content2D, CloudContent3D content3D) throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cloudCaseContent version=\"1\">\n");
		if (content2D != null)
			sb.append("<content2D>").append(serialize(content2D)).append("</content2D>\n");
		if (content3D != null)
			sb.append("<content3D>").append(serialize(content3D)).append("</content3D>\n");
		return sb.append("</cloudCaseContent>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The 2D (index 0) and 3D (index 1) content of a content XML; null entries where it has none. */
	public static Object[] fromXml(byte[] xml) throws Exception {
		Object[] result = new Object[2];
		Matcher m = ELEMENT.matcher(new String(xml, StandardCharsets.UTF_8));
		while (m.find()) {
			byte[] data = Base64.getMimeDecoder().decode(m.group(2).trim());
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
				in.setObjectInputFilter(CONTENT_CLASSES);
				result[m.group(1).equals("content2D") ? 0 : 1] = in.readObject();
			}
		}
		return result;
	}

	private static String serialize(Object content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(content);
		}
		return Base64.getMimeEncoder().encodeToString(bytes.toByteArray());
	}
}
