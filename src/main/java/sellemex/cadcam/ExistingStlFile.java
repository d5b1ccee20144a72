package sellemex.cadcam;

import sellemex.types.CImage;

/** A model file of an existing CAD/CAM case: its stored image, its name, where it lies now and its MD5 when it was stored. */
public class ExistingStlFile {

	private CImage m_OrigStlCimage;
	private String m_StlName;
	private String m_StlFilePath;
	private String m_OrigStlMd5;

	public ExistingStlFile() {
	}

	public ExistingStlFile(CImage origStlCimage, String stlName) {
		m_OrigStlCimage = origStlCimage;
		m_StlName = stlName;
	}

	public CImage getOrigStlCimage() {
		return m_OrigStlCimage;
	}

	public void setOrigStlCimage(CImage origStlCimage) {
		m_OrigStlCimage = origStlCimage;
	}

	public String getStlName() {
		return m_StlName;
	}

	public String getStlFilePath() {
		return m_StlFilePath;
	}

	public void setStlFilePath(String stlFilePath) {
		m_StlFilePath = stlFilePath;
	}

	public String getOrigStlMd5() {
		return m_OrigStlMd5;
	}

	public void setOrigStlMd5(String origStlMd5) {
		m_OrigStlMd5 = origStlMd5;
	}
}
