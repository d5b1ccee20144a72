/*
 * Holds one surface overlay of an image as a serializable row and tracks whether it was edited.
 * Each setter stores its value and raises a transient dirty flag, and setClean lowers it again. A
 * new, copied or deserialized instance starts clean because the flag is transient and the copy
 * constructor skips it. The model, comment, index, normal, texture and vertex colour files,
 * updating user and update time are write-only through this class; the other fields have getters.
 */
package sellemex.typesg;

import java.io.Serializable;

/** The stored row of a surface overlay (a 3D model) of an image: kind, files of its geometry, colour. */
public class SurfaceOverlay implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_SurfaceOverlayID;
	private int m_ImageID;
	/**
	 * Another ID stored next to the image ID; this class does not check it against any other row.
	 */
	private int m_ParentID;
	private int m_OverlayType;
	private int m_Status;
	private int m_Color;
	private String m_Model;
	private String m_CommentText;
	private int m_DataPosition;
	/**
	 * The six file names are kept as separate strings, each null until set; only the original and
	 * vertices file names can be read back here.
	 */
	private String m_OriginalFile;
	private String m_VerticesFile;
	private String m_IndicesFile;
	private String m_NormalsFile;
	private String m_TextureFile;
	private String m_VertexColorsFile;
	private int m_UpdatedBy;
	private int m_UpdatedDate;
	private int m_UpdatedTime;
	/** Set by the setters; a row that came over the wire is clean. */
	private transient boolean m_Dirty;

	public SurfaceOverlay() {
	}

	/**
	 * Copies all eighteen stored fields but not the flag, so new SurfaceOverlay(edited).isDirty()
	 * is false even when edited.isDirty() is true.
	 */
	public SurfaceOverlay(SurfaceOverlay other) {
		m_SurfaceOverlayID = other.m_SurfaceOverlayID;
		m_ImageID = other.m_ImageID;
		m_ParentID = other.m_ParentID;
		m_OverlayType = other.m_OverlayType;
		m_Status = other.m_Status;
		m_Color = other.m_Color;
		m_Model = other.m_Model;
		m_CommentText = other.m_CommentText;
		m_DataPosition = other.m_DataPosition;
		m_OriginalFile = other.m_OriginalFile;
		m_VerticesFile = other.m_VerticesFile;
		m_IndicesFile = other.m_IndicesFile;
		m_NormalsFile = other.m_NormalsFile;
		m_TextureFile = other.m_TextureFile;
		m_VertexColorsFile = other.m_VertexColorsFile;
		m_UpdatedBy = other.m_UpdatedBy;
		m_UpdatedDate = other.m_UpdatedDate;
		m_UpdatedTime = other.m_UpdatedTime;
	}

	public int getSurfaceOverlayID() {
		return m_SurfaceOverlayID;
	}

	public void setSurfaceOverlayID(int value) {
		m_SurfaceOverlayID = value;
		// Raised on every call, even when the value is unchanged, so setting the same ID again
		// still marks the row as edited.
		m_Dirty = true;
	}

	public int getImageID() {
		return m_ImageID;
	}

	public void setImageID(int value) {
		m_ImageID = value;
		m_Dirty = true;
	}

	public int getParentID() {
		return m_ParentID;
	}

	public void setParentID(int value) {
		m_ParentID = value;
		m_Dirty = true;
	}

	public int getOverlayType() {
		return m_OverlayType;
	}

	public void setOverlayType(int value) {
		m_OverlayType = value;
		m_Dirty = true;
	}

	public int getStatus() {
		return m_Status;
	}

	public void setStatus(int value) {
		m_Status = value;
		m_Dirty = true;
	}

	public int getColor() {
		return m_Color;
	}

	public void setColor(int value) {
		m_Color = value;
		m_Dirty = true;
	}

	public void setModel(String value) {
		m_Model = value;
		m_Dirty = true;
	}

	public void setCommentText(String value) {
		m_CommentText = value;
		m_Dirty = true;
	}

	public int getDataPosition() {
		return m_DataPosition;
	}

	public void setDataPosition(int value) {
		m_DataPosition = value;
		m_Dirty = true;
	}

	public String getOriginalFile() {
		return m_OriginalFile;
	}

	public void setOriginalFile(String value) {
		m_OriginalFile = value;
		m_Dirty = true;
	}

	public String getVerticesFile() {
		return m_VerticesFile;
	}

	public void setVerticesFile(String value) {
		m_VerticesFile = value;
		m_Dirty = true;
	}

	public void setIndicesFile(String value) {
		m_IndicesFile = value;
		m_Dirty = true;
	}

	public void setNormalsFile(String value) {
		m_NormalsFile = value;
		m_Dirty = true;
	}

	public void setTextureFile(String value) {
		m_TextureFile = value;
		m_Dirty = true;
	}

	public void setVertexColorsFile(String value) {
		m_VertexColorsFile = value;
		m_Dirty = true;
	}

	public void setUpdatedBy(int value) {
		m_UpdatedBy = value;
		m_Dirty = true;
	}

	public int getUpdatedDate() {
		return m_UpdatedDate;
	}

	public void setUpdatedDate(int value) {
		m_UpdatedDate = value;
		m_Dirty = true;
	}

	public void setUpdatedTime(int value) {
		m_UpdatedTime = value;
		m_Dirty = true;
	}

	/**
	 * True after any setter call since construction, deserialization or the last setClean.
	 */
	public boolean isDirty() {
		return m_Dirty;
	}

	/** Marks the row as matching the stored one. */
	public void setClean() {
		// Only the flag changes; the field values stay as they are, and the next setter call
		// raises the flag again.
		m_Dirty = false;
	}
}
