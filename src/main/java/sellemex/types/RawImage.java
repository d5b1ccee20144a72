package sellemex.types;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

/** Uncompressed 16-bit gray data of an image or volume, one array per frame. */
public class RawImage implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_Width;
	private int m_Height;
	private int m_NumFrames;
	private short[][] m_Data16;
	private String m_SourceFile;
	private int m_RawPixelSize;
	private int m_MinValue;
	private int m_MaxValue;

	/**
	 * @param sourceFile the file the data was read from, null if made in memory
	 */
	public RawImage(int width, int height, int numFrames, short[][] data, String sourceFile) {
		m_Width = width;
		m_Height = height;
		m_NumFrames = numFrames;
		m_Data16 = data;
		m_SourceFile = sourceFile;
	}

	/** Replaces the volume by another of the given size (e.g. a cropped part of it). */
	public void setData(int width, int height, int numFrames, short[][] data) {
		m_Width = width;
		m_Height = height;
		m_NumFrames = numFrames;
		m_Data16 = data;
	}

	/** The frames given one after another in one array. */
	public RawImage(int width, int height, int numFrames, short[] data, String sourceFile) {
		this(width, height, numFrames, new short[numFrames][width * height], sourceFile);
		for (int z = 0; z < numFrames; z++) {
			System.arraycopy(data, z * width * height, m_Data16[z], 0, width * height);
		}
	}

	/** A copy with its own data. */
	public RawImage(RawImage other) {
		this(other.m_Width, other.m_Height, other.m_NumFrames, (short[][]) null, other.m_SourceFile);
		if (other.m_Data16 != null) {
			m_Data16 = new short[other.m_Data16.length][];
			for (int z = 0; z < m_Data16.length; z++) {
				m_Data16[z] = other.m_Data16[z].clone();
			}
		}
		m_RawPixelSize = other.m_RawPixelSize;
		m_MinValue = other.m_MinValue;
		m_MaxValue = other.m_MaxValue;
	}

	/**
	 * Reads a raw volume file of 16-bit samples, frame after frame, whose header gives the size.
	 *
	 * @see #readRawImage(String, boolean, int, int, int, boolean)
	 */
	public static RawImage readRawImage(String fileName, boolean withHeader) throws IOException {
		return readRawImage(fileName, withHeader, 0, 0, 0, false);
	}

	/**
	 * Reads a raw volume file of 16-bit samples, frame after frame. With a header the file starts
	 * with four little-endian ints: width, height, number of frames and voxel size (micrometres),
	 * which then replace the given size.
	 *
	 * @param bigEndian the samples are big-endian (else little-endian)
	 */
	public static RawImage readRawImage(String fileName, boolean withHeader, int width, int height, int numFrames, boolean bigEndian) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)))) {
			int pixelSize = 0;
			if (withHeader) {
				width = Integer.reverseBytes(in.readInt());
				height = Integer.reverseBytes(in.readInt());
				numFrames = Integer.reverseBytes(in.readInt());
				pixelSize = Integer.reverseBytes(in.readInt());
			}
			if (width <= 0 || height <= 0 || numFrames <= 0) {
				throw new IOException("No size for the raw image " + fileName);
			}
			short[][] data = new short[numFrames][width * height];
			for (int z = 0; z < numFrames; z++) {
				for (int i = 0; i < data[z].length; i++) {
					short v = in.readShort();
					data[z][i] = bigEndian ? v : Short.reverseBytes(v);
				}
			}
			RawImage raw = new RawImage(width, height, numFrames, data, fileName);
			raw.m_RawPixelSize = pixelSize;
			return raw;
		}
	}

	public int getWidth() {
		return m_Width;
	}

	public int getHeight() {
		return m_Height;
	}

	public int getNumFrames() {
		return m_NumFrames;
	}

	public short[][] getData16() {
		return m_Data16;
	}

	/** The voxel size (micrometres) the file gave, 0 if unknown. */
	public int getRawPixelSize() {
		return m_RawPixelSize;
	}

	public void setMinValue(int minValue) {
		m_MinValue = minValue;
	}

	/** 0 makes the next getMaxValue measure the data. */
	public void setMaxValue(int maxValue) {
		m_MaxValue = maxValue;
	}

	/** The highest value of the data; measured when not set. */
	public int getMaxValue() {
		if (m_MaxValue <= 0 && m_Data16 != null) {
			int max = 0;
			for (short[] frame : m_Data16) {
				for (short v : frame) {
					max = Math.max(max, v);
				}
			}
			m_MaxValue = max;
		}
		return m_MaxValue;
	}

	/**
	 * A 16-bit gray image of the frame.
	 *
	 * @param thickness number of frames around it that are averaged (1: the frame alone)
	 */
	public BufferedImage getFrameAsBufferedImage(int frame, int thickness) {
		int first = Math.max(0, Math.min(frame - thickness / 2, m_NumFrames - thickness));
		int last = Math.min(m_NumFrames, first + Math.max(1, thickness));
		int size = m_Width * m_Height;
		short[] pixels = new short[size];
		for (int i = 0; i < size; i++) {
			int sum = 0;
			for (int z = first; z < last; z++) {
				sum += m_Data16[z][i];
			}
			pixels[i] = (short) Math.max(0, sum / (last - first));
		}
		BufferedImage image = new BufferedImage(m_Width, m_Height, BufferedImage.TYPE_USHORT_GRAY);
		image.getRaster().setDataElements(0, 0, m_Width, m_Height, pixels);
		return image;
	}
}
