package torrotor.module;

import java.awt.Cursor;
import java.util.HashMap;
import java.util.LinkedList;

import javax.media.j3d.Transform3D;
import javax.swing.JFrame;

import belsatec.imodule.IRxImagingModule;
import belsatec.tools.SettingsDelegator;
import ralradex.tools.RxLogWriter;
import ralradex.iserver.IBaseProxy;
import romexis_lib_resource.types.CUser;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.MeshObject;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.SurfaceModel;
import sellemex.types.CView3d;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Implant;
import sellemex.typesg.Overlay;
import torrotor.implant.ImplantModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.panoramic.PanoramicCurve;
import torrotor.panoramic.SplineModel;
import torrotor.event.ImageChangeEvent;
import torrotor.event.ImageChangeListener;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCube;

/**
 * The images of the 3D module and their volumes: slot 0 holds the image in view, slot 1 the one
 * superimposed on it. Opening a slot's image makes its volume from the image's raw frames, puts
 * the explorer's and the panoramic view's slice planes of that slot back to the centre, sets the
 * window and level to the volume's range and tells the listeners.
 */
public class ImageController {

	public static final int SLOTS = 2;

	private final JFrame m_Frame;
	private final IImagingProxy m_ImagingProxy;
	private final IBaseProxy m_BaseProxy;
	private final CUser m_CUser;
	private final boolean m_RenderingEnabled;
	private final SettingsDelegator m_SettingsDelegator;
	private final IRxImagingModule m_Module;

	private final CImage[] m_CImages = new CImage[SLOTS];
	private final VoxelCube[] m_Cubes = new VoxelCube[SLOTS];
	private final CrossCubeOrientation[] m_ExplorerOrientations = new CrossCubeOrientation[SLOTS];
	private final CubeOrientation[] m_PanoramicOrientations = new CubeOrientation[SLOTS];
	private int m_Window;
	private int m_Level;
	private final HashMap<Integer, int[]> m_StoredWindowLevel = new HashMap<Integer, int[]>();
	private final LinkedList<ImageChangeListener> m_Listeners = new LinkedList<ImageChangeListener>();
	private final HashMap<Integer, SplineModel> m_Nerves = new HashMap<Integer, SplineModel>();
	private LinkedList<PanoramicCurve> m_PanoramicCurves = new LinkedList<PanoramicCurve>();
	private int m_CurrentPanoramic = -1;

	public ImageController(JFrame frame, IImagingProxy imagingProxy, IBaseProxy baseProxy, CUser cuser, boolean renderingEnabled,
			SettingsDelegator settingsDelegator, IRxImagingModule module) {
		m_Frame = frame;
		m_ImagingProxy = imagingProxy;
		m_BaseProxy = baseProxy;
		m_CUser = cuser;
		m_RenderingEnabled = renderingEnabled;
		m_SettingsDelegator = settingsDelegator;
		m_Module = module;
	}

	public IImagingProxy getImagingProxy() {
		return m_ImagingProxy;
	}

	public void addImageChangeListener(ImageChangeListener listener) {
		if (!m_Listeners.contains(listener))
			m_Listeners.add(listener);
	}

	private void fire(int id) {
		ImageChangeEvent event = new ImageChangeEvent(this, id);
		for (ImageChangeListener l : new LinkedList<ImageChangeListener>(m_Listeners))
			l.imageChangePerformed(event);
	}

	public CImage getCImage() {
		return getCImage(0);
	}

	public CImage getCImage(int slot) {
		return m_CImages[slot];
	}

	/** Puts the image in the slot without opening it; null empties the slot. The same image (by ID) keeps its volume. */
	public void setCImage(CImage cimage, int slot) {
		if (cimage == null || m_CImages[slot] == null || cimage.getImageID() != m_CImages[slot].getImageID())
			m_Cubes[slot] = null;
		m_CImages[slot] = cimage;
	}

	/** Whether the image in view has a volume (raw frames) to show. */
	public boolean imageAvailable() {
		return imageAvailable(0);
	}

	public boolean imageAvailable(int slot) {
		CImage cimage = m_CImages[slot];
		return cimage != null && cimage.getRawImage() != null && cimage.getRawImage().getNumFrames() > 0;
	}

	public void openImage() {
		openImage(0);
	}

	/** Opens the slot's image; an image without raw frames leaves the slot without a volume. */
	public void openImage(int slot) {
		if (!imageAvailable(slot)) {
			m_Cubes[slot] = null;
			return;
		}
		CImage cimage = m_CImages[slot];
		RawImage raw = cimage.getRawImage();
		VoxelCube cube = new VoxelCube(raw, cimage.getPixelSize_mm());
		m_Cubes[slot] = cube;
		m_ExplorerOrientations[slot] = (CrossCubeOrientation) getNewCubeOrientation(slot, true);
		m_PanoramicOrientations[slot] = getNewCubeOrientation(slot, false);
		if (slot == 0) {
			int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
			for (short[] frame : raw.getData16()) {
				for (short v : frame) {
					min = Math.min(min, v);
					max = Math.max(max, v);
				}
			}
			m_Window = Math.max(1, max - min);
			m_Level = (max + min) / 2;
			int[] stored = m_StoredWindowLevel.get(cimage.getImageID());
			if (stored != null)
				setVoxelCubeWindowLevel(stored[0], stored[1]);
		}
		fire(ImageChangeEvent.IMAGE_OPENED);
	}

	/** Empties the slot and tells the listeners. */
	public void clearImage(int slot) {
		m_CImages[slot] = null;
		m_Cubes[slot] = null;
		fire(ImageChangeEvent.IMAGE_CLEARED);
	}

	/** The volume in view, null when none is open. */
	public VoxelCube getVoxelCube() {
		return m_Cubes[0];
	}

	public int getSizeX() {
		return m_Cubes[0] != null ? m_Cubes[0].getSizeX() : 0;
	}

	public int getSizeY() {
		return m_Cubes[0] != null ? m_Cubes[0].getSizeY() : 0;
	}

	public int getSizeZ() {
		return m_Cubes[0] != null ? m_Cubes[0].getSizeZ() : 0;
	}

	public double getPixelSizeMM() {
		return m_Cubes[0] != null ? m_Cubes[0].getPixelSizeMM() : 0;
	}

	/** The explorer's slice planes per slot; the array stays the same, its entries change when an image opens. */
	public CrossCubeOrientation[] getExplorerOrientations() {
		return m_ExplorerOrientations;
	}

	public CubeOrientation[] getPanoramicOrientations() {
		return m_PanoramicOrientations;
	}

	public void resetExplorerOrientations() {
		for (CubeOrientation o : m_ExplorerOrientations) {
			if (o != null)
				o.resetView(true);
		}
	}

	public void resetPanoramicOrientations() {
		for (CubeOrientation o : m_PanoramicOrientations) {
			if (o != null)
				o.resetView(true);
		}
	}

	/** New slice planes through the centre of the slot's volume, crossing in one point when cross. */
	public CubeOrientation getNewCubeOrientation(int slot, boolean cross) {
		VoxelCube cube = m_Cubes[slot];
		int x = cube != null ? cube.getSizeX() : 1, y = cube != null ? cube.getSizeY() : 1, z = cube != null ? cube.getSizeZ() : 1;
		return cross ? new CrossCubeOrientation(x, y, z) : new CubeOrientation(x, y, z);
	}

	/** The window (width of the shown value range) of the slices, in the volume's values. */
	public int getVoxelCubeWindow() {
		return m_Window;
	}

	public void setVoxelCubeWindowLevel(int window, int level) {
		m_Window = Math.max(1, window);
		m_Level = level;
	}

	/** The level (centre of the shown value range) of the slices, in the volume's values. */
	public int getVoxelCubeLevel() {
		return m_Level;
	}

	/**
	 * Stores the changed image (e.g. its properties) through the server, for the module it is
	 * changed in, and takes over what the server kept.
	 */
	public void updateImage(IRxImagingModule module, CImage cimage) {
		try {
			cimage.updateContents(m_ImagingProxy.updateImage(cimage));
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("ImageController: image " + cimage.getImageID() + " could not be stored", e);
		}
	}

	/** The saved views of the image in view, with withSubViews also those of its sub images; empty without image. */
	public LinkedList<CView3d> getViews(boolean withSubViews) {
		LinkedList<CView3d> views = new LinkedList<CView3d>();
		CImage cimage = m_CImages[0];
		if (cimage != null && cimage.get3DViews() != null)
			views.addAll(cimage.get3DViews());
		return views;
	}

	/** Adds a view of the given type to the slot's image; it is stored with the image. */
	public void addVoxelCubeView(int slot, CView3d view, int viewType) {
		CImage cimage = m_CImages[slot];
		if (cimage == null)
			return;
		view.setViewType(viewType);
		if (cimage.get3DViews() == null)
			cimage.set3DViews(new LinkedList<CView3d>());
		cimage.get3DViews().add(view);
	}

	/** Gives the module's window its normal cursor back. */
	public void resetCursor() {
		if (m_Frame != null)
			m_Frame.setCursor(Cursor.getDefaultCursor());
	}

	/** Stores a view made for a radiology finding with the image in view; null without image. */
	public CView3d addRadiologyView(CView3d view) {
		if (m_CImages[0] == null)
			return null;
		addVoxelCubeView(0, view, view.getViewType());
		return view;
	}

	/** Tells the listeners that the surface scans of the image are to be shown. */
	public void fireOpenSurfaceImageEvent() {
		fire(ImageChangeEvent.SURFACE_IMAGE_OPENED);
	}

	/** Tells the listeners that the surface scans are gone with the image. */
	public void clearSurfaceImages() {
		fire(ImageChangeEvent.SURFACE_IMAGES_CLEARED);
	}

	public int getWindowValue() {
		return m_Window;
	}

	public int getLevelValue() {
		return m_Level;
	}

	/** The slices are shown linearly between the window's ends. */
	public double getGammaValue() {
		return 1.0;
	}

	/** The image-specific binary file of the image in view (e.g. its edits, attribute 1900), null without one. */
	public byte[] getImageAttribBinaryFile(int attribType) throws Exception {
		CImage cimage = m_CImages[0];
		if (cimage == null || cimage.getAttrib(attribType) == null)
			return null;
		return m_ImagingProxy.getImageSpecificBinaryFile(cimage, attribType);
	}

	/** Stores the data as the image-specific binary file of the image in view and keeps the attribute the server made. */
	public void saveBinaryFileToImageAttrib(int attribType, byte[] data) throws Exception {
		CImage cimage = m_CImages[0];
		if (cimage == null)
			return;
		ImageAttrib attrib = m_ImagingProxy.saveImageSpecificBinaryFile(m_CUser != null ? m_CUser.getPersonID() : 0, cimage, attribType, data);
		if (attrib != null)
			cimage.replaceAttribute(attrib);
	}

	/** Stores the changes of the image in view through the server. */
	public void updateCurrentImage() {
		if (m_CImages[0] != null)
			updateImage(m_Module, m_CImages[0]);
	}

	/** Keeps the window and level of the slices of the image in view; its next opening takes them. */
	public void storeCurrentView() {
		CImage cimage = m_CImages[0];
		if (cimage == null)
			return;
		m_StoredWindowLevel.put(cimage.getImageID(), new int[] { m_Window, m_Level });
	}

	/** The superimpose group of the two volumes: the ID of the image in view. */
	public int getCurrentSuperimposeGroupId() {
		CImage cimage = m_CImages[0];
		if (cimage == null)
			return 0;
		return cimage.getImageID();
	}

	/** Drops the image from the second slot when it is the one given (it is no longer the patient's). */
	public void removeImageFromCurrentSuperimposeGroup(int imageId) {
		if (m_CImages[1] != null && m_CImages[1].getImageID() == imageId)
			clearImage(1);
	}

	/** A copy of the image in view whose volume has every factor-th voxel in each direction. */
	public CImage getDownSampledCImage(int factor) {
		CImage cimage = m_CImages[0];
		if (cimage == null || cimage.getRawImage() == null || factor <= 1)
			return cimage;
		CImage copy = new CImage(cimage);
		copy.setRawImage(resample(cimage.getRawImage(), 1.0 / factor));
		ImageInfo info = new ImageInfo(cimage.getImageInfo());
		info.setPixelSize(info.getPixelSize() * factor);
		copy.setImageInfo(info);
		return copy;
	}

	/** Scales the slot's volume by the factor in each direction (nearest voxel), e.g. 0.5 halves it. */
	public void scaleData(double scale, int slot) {
		CImage cimage = m_CImages[slot];
		if (cimage == null || cimage.getRawImage() == null)
			return;
		cimage.setRawImage(resample(cimage.getRawImage(), scale));
		m_Cubes[slot] = null;
	}

	private static RawImage resample(RawImage raw, double scale) {
		int w = Math.max(1, (int) Math.round(raw.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(raw.getHeight() * scale));
		int n = Math.max(1, (int) Math.round(raw.getNumFrames() * scale));
		short[][] src = raw.getData16();
		short[][] data = new short[n][w * h];
		for (int z = 0; z < n; z++) {
			short[] from = src[Math.min(raw.getNumFrames() - 1, (int) (z / scale))];
			for (int y = 0; y < h; y++) {
				int sy = Math.min(raw.getHeight() - 1, (int) (y / scale));
				for (int x = 0; x < w; x++)
					data[z][y * w + x] = from[sy * raw.getWidth() + Math.min(raw.getWidth() - 1, (int) (x / scale))];
			}
		}
		return new RawImage(w, h, n, data, null);
	}

	/** The slot's volume, null when none is open. */
	public VoxelCube getVoxelCube(int slot) {
		return m_Cubes[slot];
	}

	/** The implants planned in the image in view. */
	public LinkedList<Implant> getCurrentImplants() {
		LinkedList<Implant> implants = new LinkedList<Implant>();
		if (m_CImages[0] != null && m_CImages[0].getImplants() != null) {
			for (CImplant cimplant : m_CImages[0].getImplants())
				implants.add(cimplant.getImplant());
		}
		return implants;
	}

	/** The implant models of the image in view, by their place in its list. */
	public HashMap<Integer, ImplantModel> getImplants() {
		HashMap<Integer, ImplantModel> models = new HashMap<Integer, ImplantModel>();
		if (m_CImages[0] != null && m_CImages[0].getImplants() != null) {
			int key = 0;
			for (CImplant cimplant : m_CImages[0].getImplants())
				models.put(key++, new ImplantModel(cimplant));
		}
		return models;
	}

	/** The nerves traced in the image in view (drawn in this session; the image's data here holds none). */
	public HashMap<Integer, SplineModel> getNerves() {
		return m_Nerves;
	}

	/** The models of the active surface overlays (with their meshes) of the image in view, in its voxels, by overlay ID. */
	public HashMap<Integer, SurfaceOverlayModel> getSurfaceOverlays() {
		HashMap<Integer, SurfaceOverlayModel> models = new HashMap<Integer, SurfaceOverlayModel>();
		CImage cimage = m_CImages[0];
		if (cimage == null || m_Cubes[0] == null)
			return models;
		MeshObject mesh = null;
		for (CSurfaceOverlay cso : cimage.getActiveCSurfaceOverlays()) {
			if (cso.getVerticesF() == null)
				continue;
			SurfaceOverlayModel model = new SurfaceOverlayModel(cso, cimage.getPixelSize_mm());
			model.setDataDimensions(getSizeX(), getSizeY(), getSizeZ());
			mesh = new MeshObject(cimage.getPixelSize_mm(), getSizeZ() - 1, cso.getMovementMatrix());
			model.convertVerticesToFittingPosition(getSizeZ() - 1, cimage.getPixelSize_mm(), mesh, true, true);
			models.put(cso.getId(), model);
		}
		return models;
	}

	/** Where the face scan stands in the volume: the placement of its overlay (millimetres). */
	public static Transform3D getProfaceToCbctTransform(SurfaceModel sm, CImage cbct) {
		return new Transform3D(sm.getOverlayOffset());
	}

	/** The image in view resampled by 1/factor (mode and orientation: the volume's own axes are kept). */
	public CImage getScaledCImage(int factor, int mode, CubeOrientation orientation) {
		return getDownSampledCImage(factor);
	}

	/** The new placement of an overlay of the image in view: it belongs to that image. */
	public Overlay updateOverlay(Overlay oldOverlay, Overlay newOverlay) {
		if (m_CImages[0] != null)
			newOverlay.setImageID(m_CImages[0].getImageID());
		return newOverlay;
	}

	/** A file of the server's image store, null (logged) when it can't be read. */
	public byte[] getBinaryFileBytes(String path) {
		try {
			return m_ImagingProxy.getBinaryFile(path);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Failed to read " + path + ": " + e);
			return null;
		}
	}

	/** The head orientation of the surgery plan was set back; the views are told. */
	public void resetHeadOrientation() {
		fire(ImageChangeEvent.HEAD_ORIENTATION_RESET);
	}

	public void referenceCoordinateChanged() {
		fire(ImageChangeEvent.REFERENCE_COORDINATE_CHANGED);
	}

	public void mandibleRotationAxisChanged() {
		fire(ImageChangeEvent.MANDIBLE_ROTATION_AXIS_CHANGED);
	}

	public LinkedList<PanoramicCurve> getPanoramicCurves() {
		return m_PanoramicCurves;
	}

	public void setPanoramicCurves(LinkedList<PanoramicCurve> curves) {
		m_PanoramicCurves = curves;
	}

	public void setCurrentPanoramic(int index) {
		m_CurrentPanoramic = index;
	}

	/** The default slab thickness of the view (tenths of mm): 2 mm in every view. */
	public int getDefaultThicknessValue(String uiKey) {
		return 20;
	}

	/** The module that shows this controller's images. */
	public Img3DModule getModule() {
		return (Img3DModule) m_Module;
	}

	/** Tells the views that the head orientation of the segment's plan was set (with notify). */
	public void headOrientationChanged(CBoneSegment root, boolean notify, boolean resetCenter) {
		if (notify)
			fire(ImageChangeEvent.HEAD_ORIENTATION_CHANGED);
	}

	/** Stores a copy of the server file under the new name (with the extension) for the segment; returns the copy's path, null (logged) on failure. */
	public String copyBinaryFile(String path, String newName, CBoneSegment segment, String extension) {
		String format = extension != null && extension.startsWith(".") ? extension.substring(1) : extension;
		try {
			return m_ImagingProxy.saveBinaryFile(segment, newName, m_ImagingProxy.getBinaryFile(path), format);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("Failed to copy " + path + ": " + e);
			return null;
		}
	}

	/** A new group of the type that the image owns, with the image as its first element. */
	public CImageGroup createNewImageGroupForImage(CImage owner, int groupType, String name) {
		CImageGroup group = new CImageGroup(groupType, name);
		group.addNewGroupElement(owner.getImageID());
		owner.addOwnedImageGroup(group);
		return group;
	}
}
