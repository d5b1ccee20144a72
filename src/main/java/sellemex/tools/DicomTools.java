package sellemex.tools;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

import sellemex.types.CImage;

/** DICOM helpers of the client. */
public class DicomTools {

	private static final SecureRandom m_Random = new SecureRandom();

	/**
	 * A new unique identifier in the UUID-derived form 2.25.n; the id (e.g. an image ID) and the
	 * time make the high half, a random number the low half.
	 */
	public static String generateUID(int id) {
		ByteBuffer b = ByteBuffer.allocate(16);
		b.putLong(((long) id << 32) ^ System.nanoTime());
		b.putLong(m_Random.nextLong());
		return "2.25." + new BigInteger(1, b.array());
	}

	/** Gives the image a new SOP instance UID (attribute 3) and returns it. */
	public static String generateImageInstanceUID(CImage cimage) {
		String uid = generateUID(cimage.getImageID());
		cimage.replaceAttribute(3, uid);
		return uid;
	}
}
