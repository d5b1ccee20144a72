package renvitec.smiledesign;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.IShell;
import renvitec.smiledesign.ui.LayerImage;
import sellemex.typesg.ImageAttrib;

/**
 * One design of a project: a face photo (type 0) with its intraoral photos (type 1, attribute 1114
 * naming the face photo), the teeth holder and the smile area placed on the face.
 */
public class Shell implements IShell {

	private static int s_NextId = 1;

	private final Project m_Project;
	private final int m_Id;
	private final ArrayList<IImage> m_Images = new ArrayList<>();
	private int m_SelectedIndex = -1;
	private TeethHolder m_TeethHolder;
	private SmileArea m_SmileArea;
	private boolean m_Loaded = false;
	private boolean m_Modified = false;
	private double m_RotateAngle = 0;

	public Shell(Project project) {
		m_Project = project;
		m_Id = s_NextId++;
	}

	public Project getProject() {
		return m_Project;
	}

	public int getId() {
		return m_Id;
	}

	@Override
	public void addImage(LayerImage image) {
		addImage(image, false);
	}

	/** Adds the photo; with select it becomes the selected one (the first photo always does). */
	public void addImage(LayerImage image, boolean select) {
		if (image == null)
			return;
		if (!m_Images.contains(image))
			m_Images.add(image);
		if (image.getType() == 1 && image.getParentImage() == null)
			image.setParentImage((LayerImage) getFaceImage());
		if (select || m_SelectedIndex < 0)
			m_SelectedIndex = m_Images.indexOf(image);
		m_Modified = true;
	}

	/** Adds the photo with the thumbnail it is shown with. */
	public void addImage(LayerImage image, BufferedImage thumb, boolean select) {
		if (thumb != null)
			image.getDecodedImage().setImageThumbnail(thumb);
		addImage(image, select);
	}

	/** Makes the photo's thumbnail from its shown picture when it has none; true when made. */
	public boolean checkForThumb(LayerImage image) {
		if (image.getDecodedImage().getImageThumbnail() != null)
			return false;
		BufferedImage img = image.getDecodedImage().getDisplayImage(true);
		if (img == null)
			return false;
		double f = 128.0 / Math.max(img.getWidth(), img.getHeight());
		int w = Math.max(1, (int) (img.getWidth() * f)), h = Math.max(1, (int) (img.getHeight() * f));
		BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		thumb.createGraphics().drawImage(img, 0, 0, w, h, null);
		image.getDecodedImage().setImageThumbnail(thumb);
		return true;
	}

	public void deleteImage(LayerImage image) {
		IImage selected = getSelectedImage();
		m_Images.remove(image);
		m_SelectedIndex = selected != null && selected != image ? m_Images.indexOf(selected) : (m_Images.isEmpty() ? -1 : 0);
		m_Modified = true;
	}

	public void deleteImageWithId(int imageId) {
		for (IImage img : new ArrayList<>(m_Images))
			if (img.getId() == imageId)
				deleteImage((LayerImage) img);
	}

	public ArrayList<IImage> getImages() {
		return m_Images;
	}

	public int getImageCount() {
		return m_Images.size();
	}

	public IImage getSelectedImage() {
		if (m_SelectedIndex >= 0 && m_SelectedIndex < m_Images.size())
			return m_Images.get(m_SelectedIndex);
		return getFaceImage();
	}

	public int getSelectedIndex() {
		return m_SelectedIndex;
	}

	public void setSelectedImage(LayerImage image) {
		if (m_Images.contains(image))
			m_SelectedIndex = m_Images.indexOf(image);
	}

	/** The shell's face photo. */
	public IImage getFaceImage() {
		for (IImage img : m_Images)
			if (img.getType() == 0)
				return img;
		return null;
	}

	public ArrayList<LayerImage> getFaceImages() {
		ArrayList<LayerImage> list = new ArrayList<>();
		for (IImage img : m_Images)
			if (img.getType() == 0)
				list.add((LayerImage) img);
		return list;
	}

	/** The intraoral photo fitted onto the face photo. */
	public IImage getIntraImage() {
		IImage face = getFaceImage();
		ArrayList<LayerImage> list = getIntraImages(face != null ? face.getId() : -1);
		if (!list.isEmpty())
			return list.get(0);
		for (IImage img : m_Images)
			if (img.getType() == 1)
				return img;
		return null;
	}

	/** The intraoral photos of the face photo with that id. */
	public ArrayList<LayerImage> getIntraImages(int faceImageId) {
		ArrayList<LayerImage> list = new ArrayList<>();
		for (IImage img : m_Images) {
			if (img.getType() != 1)
				continue;
			LayerImage li = (LayerImage) img;
			ImageAttrib att = li.getDecodedImage().getCImage().getAttrib(1114);
			LayerImage parent = li.getParentImage();
			if ((att != null && att.getIntValue() == faceImageId) || (parent != null && parent.getId() == faceImageId))
				list.add(li);
		}
		return list;
	}

	/** Takes a teeth holder or smile area as the shell's one of its kind. */
	public void addControls(IControl control) {
		if (control instanceof TeethHolder)
			m_TeethHolder = (TeethHolder) control;
		else if (control instanceof SmileArea)
			m_SmileArea = (SmileArea) control;
		m_Modified = true;
	}

	/** The shell's teeth holder and smile area, those that exist. */
	public ArrayList<IControl> getControls() {
		ArrayList<IControl> list = new ArrayList<>();
		if (m_TeethHolder != null)
			list.add(m_TeethHolder);
		if (m_SmileArea != null)
			list.add(m_SmileArea);
		return list;
	}

	public void replaceTeethHolder(TeethHolder th) {
		m_TeethHolder = th;
		m_Modified = true;
	}

	@Override
	public TeethHolder getTeethHolder() {
		return m_TeethHolder;
	}

	public SmileArea getSmileArea() {
		return m_SmileArea;
	}

	public void removeTeethHolder() {
		m_TeethHolder = null;
		m_Modified = true;
	}

	public void removeSmileArea() {
		m_SmileArea = null;
		m_Modified = true;
	}

	/** True once the controls were read from the face photo's annotations. */
	public boolean isLoaded() {
		return m_Loaded;
	}

	public void setLoaded(boolean loaded) {
		m_Loaded = loaded;
	}

	public void setModified() {
		m_Modified = true;
	}

	public boolean isModified() {
		return m_Modified || (m_TeethHolder != null && m_TeethHolder.isModified()) || (m_SmileArea != null && m_SmileArea.isModified());
	}

	public void clearModified() {
		m_Modified = false;
	}

	@Override
	public double getRotateAngle() {
		return m_RotateAngle;
	}

	public void setRotateAngle(double angle) {
		m_RotateAngle = angle;
	}

	/** Turns the teeth and the smile area by angle (radians) about the teeth's middle point. */
	@Override
	public void scalableRotate(double angle) {
		if (m_TeethHolder != null) {
			Point2D m = m_TeethHolder.getLocation();
			m_TeethHolder.calcRotatePoint();
			m_TeethHolder.rotate(angle);
			if (m_SmileArea != null) {
				Point2D l = m_SmileArea.getLocation();
				double c = Math.cos(angle), s = Math.sin(angle), dx = l.getX() - m.getX(), dy = l.getY() - m.getY();
				m_SmileArea.setLocation(m.getX() + c * dx - s * dy, m.getY() + s * dx + c * dy);
				m_SmileArea.setAngleTotal(m_SmileArea.getAngleTotal() + angle);
			}
		} else if (m_SmileArea != null)
			m_SmileArea.setAngleTotal(m_SmileArea.getAngleTotal() + angle);
		m_Modified = true;
	}
}
