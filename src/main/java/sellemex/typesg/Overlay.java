/*
 * Holds one overlay placement as a serializable row: the image it belongs to, a second image ID, a
 * type, an enable flag, a display name, a colour, geometry and texture paths, transparency, a
 * position in X, Y and Z, and rotations about the three axes. The copy constructor duplicates all
 * nineteen fields, so a caller can edit the copy without touching the source. Only the IDs, type,
 * enable flag, position and rotation can be read back here; the display and update fields are
 * write-only through this class.
 */
package sellemex.typesg;

import java.io.Serializable;

/** The stored row of a face scan placed on a volume: which scan, where, how turned, how shown. */
public class Overlay implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_OverlayID;
	private int m_ImageID;
	private int m_PfImageID;
	private int m_Type;
	/**
	 * Stored as an int rather than a boolean; any value passes through unchanged.
	 */
	private int m_Enabled;
	private String m_Name;
	private int m_Color;
	private String m_GeometryPath;
	private String m_TexturePath;
	private double m_Transparency;
	/**
	 * Position and rotation are six independent doubles stored as given. This class applies no
	 * unit, range or normalisation, so a rotation of 370 stays 370.
	 */
	private double m_X;
	private double m_Y;
	private double m_Z;
	private double m_RotX;
	private double m_RotY;
	private double m_RotZ;
	/**
	 * Written by setters and carried over by the copy constructor, but no getter here returns it.
	 */
	private int m_UpdatedBy;
	private int m_UpdatedDate;
	private int m_UpdatedTime;

	public Overlay() {
	}

	/**
	 * Strings are shared by reference, which is harmless since Java strings are immutable; every
	 * primitive is copied by value.
	 */
	public Overlay(Overlay other) {
		m_OverlayID = other.m_OverlayID;
		m_ImageID = other.m_ImageID;
		m_PfImageID = other.m_PfImageID;
		m_Type = other.m_Type;
		m_Enabled = other.m_Enabled;
		m_Name = other.m_Name;
		m_Color = other.m_Color;
		m_GeometryPath = other.m_GeometryPath;
		m_TexturePath = other.m_TexturePath;
		m_Transparency = other.m_Transparency;
		m_X = other.m_X;
		m_Y = other.m_Y;
		m_Z = other.m_Z;
		m_RotX = other.m_RotX;
		m_RotY = other.m_RotY;
		m_RotZ = other.m_RotZ;
		m_UpdatedBy = other.m_UpdatedBy;
		m_UpdatedDate = other.m_UpdatedDate;
		m_UpdatedTime = other.m_UpdatedTime;
	}

	public void setOverlayID(int value) {
		m_OverlayID = value;
	}

	public int getImageID() {
		return m_ImageID;
	}

	public int getOverlayID() {
		return m_OverlayID;
	}

	public void setImageID(int value) {
		m_ImageID = value;
	}

	public int getPfImageID() {
		return m_PfImageID;
	}

	public void setPfImageID(int value) {
		m_PfImageID = value;
	}

	public int getType() {
		return m_Type;
	}

	public void setType(int value) {
		m_Type = value;
	}

	public int getEnabled() {
		return m_Enabled;
	}

	public void setEnabled(int value) {
		m_Enabled = value;
	}

	public void setName(String value) {
		m_Name = value;
	}

	public void setColor(int value) {
		m_Color = value;
	}

	public void setGeometryPath(String value) {
		m_GeometryPath = value;
	}

	public void setTexturePath(String value) {
		m_TexturePath = value;
	}

	public void setTransparency(double value) {
		m_Transparency = value;
	}

	public double getX() {
		return m_X;
	}

	public void setX(double value) {
		m_X = value;
	}

	public double getY() {
		return m_Y;
	}

	public void setY(double value) {
		m_Y = value;
	}

	public double getZ() {
		return m_Z;
	}

	public void setZ(double value) {
		m_Z = value;
	}

	public double getRotX() {
		return m_RotX;
	}

	public void setRotX(double value) {
		m_RotX = value;
	}

	public double getRotY() {
		return m_RotY;
	}

	public void setRotY(double value) {
		m_RotY = value;
	}

	public double getRotZ() {
		return m_RotZ;
	}

	public void setRotZ(double value) {
		m_RotZ = value;
	}

	public void setUpdatedBy(int value) {
		m_UpdatedBy = value;
	}

	public void setUpdatedDate(int value) {
		m_UpdatedDate = value;
	}

	public void setUpdatedTime(int value) {
		m_UpdatedTime = value;
	}
}
