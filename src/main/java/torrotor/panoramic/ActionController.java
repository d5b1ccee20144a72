package torrotor.panoramic;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Point3d;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.AnatomicLandmark;
import sellemex.typesg.SurfaceOverlay;
import torrotor.ceph.AnatomicLandmarkAnnotationModel;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.jawtracking.JawTrackingController;
import torrotor.module.ImageController;
import torrotor.renderer.RendererPanelRT;
import torrotor.surfacescan.SurfaceController;
import torrotor.surgery.SurgeryContainer;

/**
 * The actions of the 3D module's views that reach beyond one view: the display options the user
 * settings set (numbers and scale per view, the slice lines per axis, turning around the cross,
 * the grid of slices per view), the crop box of the volume, and the listeners of the planning
 * models. The views register as change listeners and read the options back. Everything is shown
 * at first, as the settings' boxes start ticked; turning around the cross is off.
 */
public class ActionController {

	/** Model change id of fireModelChanges: the models were changed as a whole. */
	public static final int MODELS_CHANGED = 0;

	private final ImageController m_ImageController;
	private final JFrame m_Frame;
	private final JawTrackingController m_JawTrackingController;
	private final SurfaceController m_SurfaceController;
	private final boolean m_RenderingEnabled;

	private final HashSet<String> m_HiddenNumbers = new HashSet<String>();
	private final HashSet<String> m_HiddenScales = new HashSet<String>();
	private final HashSet<String> m_HiddenCursors = new HashSet<String>();
	private final HashSet<String> m_HiddenAllSlices = new HashSet<String>();
	private boolean m_RotateAroundCross;
	/** Per view: {cells, rows, focused cell} of its grid of slices. */
	private final HashMap<String, int[]> m_GridSizes = new HashMap<String, int[]>();
	private Point3d m_CropOrigin;
	private Point3d m_Crop;

	private final LinkedList<ChangeListener> m_ChangeListeners = new LinkedList<ChangeListener>();
	private final LinkedList<ModelChangeListener> m_ModelListeners = new LinkedList<ModelChangeListener>();
	private final LinkedList<ModelChangeListener> m_LibraryListeners = new LinkedList<ModelChangeListener>();
	private final LinkedList<ModelChangeListener> m_SurfaceModelListeners = new LinkedList<ModelChangeListener>();
	private RendererPanelRT m_RendererPanel;
	private final ImplantPlanModel m_ImplantPlanModel = new ImplantPlanModel();
	private SurgeryContainer m_SurgeryContainer;
	private boolean m_ShowCephPoints = true;
	private final ArrayList<AnatomicLandmarkAnnotationModel> m_LandmarkMeasurements = new ArrayList<AnatomicLandmarkAnnotationModel>();
	/** Landmark sets of getAnatomicLandmarks: 3 those of the mandible, 4 those of the maxilla. */
	private static final EnumSet<AnatomicLandmark.Type> MANDIBLE = EnumSet.of(AnatomicLandmark.Type.LEFT_CONDYLION, AnatomicLandmark.Type.RIGHT_CONDYLION);
	private static final EnumSet<AnatomicLandmark.Type> MAXILLA = EnumSet.of(AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE,
			AnatomicLandmark.Type.CENTER_OF_UPPER_INCISIVES, AnatomicLandmark.Type.OCCLUSION_POINT_FRONT, AnatomicLandmark.Type.OCCLUSION_POINT_LEFT,
			AnatomicLandmark.Type.OCCLUSION_POINT_RIGHT);
	/** Per view: whether its 3D view is to be generated anew. */
	private final HashMap<String, Boolean> m_GenerationStates = new HashMap<String, Boolean>();
	private static final double NERVE_DIAMETER_MM = 2.0;
	private SplineModel m_CurrentNerve;

	public ActionController(ImageController imageController, JFrame frame, JawTrackingController jawTrackingController,
			SurfaceController surfaceController, boolean renderingEnabled) {
		m_ImageController = imageController;
		m_Frame = frame;
		m_JawTrackingController = jawTrackingController;
		m_SurfaceController = surfaceController;
		m_RenderingEnabled = renderingEnabled;
	}

	public ImageController getImageController() {
		return m_ImageController;
	}

	public void addChangeListener(ChangeListener l) {
		m_ChangeListeners.add(l);
	}

	private void fireChanged() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : new LinkedList<ChangeListener>(m_ChangeListeners))
			l.stateChanged(e);
	}

	private void set(HashSet<String> set, String key, boolean in) {
		if (in ? set.add(key) : set.remove(key))
			fireChanged();
	}

	/** Shows the slice numbers of the view with the UI key. */
	public void showNumbers(String uiKey, boolean show) {
		set(m_HiddenNumbers, uiKey, !show);
	}

	public boolean isShowNumbers(String uiKey) {
		return !m_HiddenNumbers.contains(uiKey);
	}

	/** Shows the rulers of the view with the UI key. */
	public void showScale(String uiKey, boolean show) {
		set(m_HiddenScales, uiKey, !show);
	}

	public boolean isShowScale(String uiKey) {
		return !m_HiddenScales.contains(uiKey);
	}

	/** Shows the line of the slice across the axis ("X", "Y" or "Z") in the other slices. */
	public void showCursor(String axis, boolean show) {
		set(m_HiddenCursors, axis, !show);
	}

	public boolean isShowCursor(String axis) {
		return !m_HiddenCursors.contains(axis);
	}

	/** Shows the lines of all slices across the axis, not only the current one. */
	public void showAllSlices(String axis, boolean show) {
		set(m_HiddenAllSlices, axis, !show);
	}

	public boolean isShowAllSlices(String axis) {
		return !m_HiddenAllSlices.contains(axis);
	}

	/** Turns the 3D view around the cross instead of the volume's centre. */
	public void rotateAroundCross(boolean around) {
		if (m_RotateAroundCross != around) {
			m_RotateAroundCross = around;
			fireChanged();
		}
	}

	public boolean isRotateAroundCross() {
		return m_RotateAroundCross;
	}

	/** The view with moduleKey shows cells slices in rows rows, focus (row by row) the main one. */
	public void gridSizeChanged(int cells, int rows, int focus, boolean store, String moduleKey) {
		m_GridSizes.put(moduleKey, new int[] { cells, rows, focus });
		fireChanged();
	}

	/** {cells, rows, focused cell} of the view's grid, null when never set. */
	public int[] getGridSize(String moduleKey) {
		return m_GridSizes.get(moduleKey);
	}

	/** Sets the crop box (voxels) of the volume in view; a null origin removes it. */
	public void setCrop(Point3d origin, Point3d size) {
		m_CropOrigin = origin;
		m_Crop = size;
	}

	public Point3d getCropOrigin() {
		return m_CropOrigin;
	}

	/** The size of the crop box (voxels along x, y and z). */
	public Point3d getCrop() {
		return m_Crop;
	}

	public void addModelChangeListener(ModelChangeListener listener) {
		m_ModelListeners.add(listener);
	}

	/** Listeners of the jaw tracking models (e.g. the segmented jaws). */
	public void addJawTrackingModelChangeListener(ModelChangeListener listener) {
		m_JawTrackingController.addModelChangeListener(listener);
	}

	/** Tells the model listeners that the models changed, e.g. so a new dialog shows them. */
	public void fireModelChanges() {
		ModelChangeEvent e = new ModelChangeEvent(this, MODELS_CHANGED);
		for (ModelChangeListener l : new LinkedList<ModelChangeListener>(m_ModelListeners))
			l.modelChangePerformed(e);
	}

	public void addLibraryChangeListener(ModelChangeListener listener) {
		m_LibraryListeners.add(listener);
	}

	/** Tells the library listeners that the implant library changed, e.g. so a new dialog shows it. */
	public void fireLibraryChanges() {
		ModelChangeEvent e = new ModelChangeEvent(this, MODELS_CHANGED);
		for (ModelChangeListener l : new LinkedList<ModelChangeListener>(m_LibraryListeners))
			l.modelChangePerformed(e);
	}

	/** Listeners of the surface models (scans and fitted models), e.g. the 3D view. */
	public void addSurfaceModelChangeListener(ModelChangeListener listener) {
		m_SurfaceModelListeners.add(listener);
	}

	private void fireSurfaceModelChanges() {
		ModelChangeEvent e = new ModelChangeEvent(this, MODELS_CHANGED);
		for (ModelChangeListener l : new LinkedList<ModelChangeListener>(m_SurfaceModelListeners))
			l.modelChangePerformed(e);
	}

	public void setRendererPanel(RendererPanelRT rendererPanel) {
		m_RendererPanel = rendererPanel;
	}

	/** Marks the view's 3D view to be generated anew (or not) and updates the renderer. */
	public void setGenerationState(String uiKey, boolean generate) {
		m_GenerationStates.put(uiKey, generate);
		if (generate && m_RendererPanel != null)
			m_RendererPanel.update();
	}

	/** The view's display data back to its start: grid of slices and crop box. */
	public void resetData(String uiKey) {
		m_GridSizes.remove(uiKey);
		m_CropOrigin = null;
		m_Crop = null;
		fireChanged();
	}

	public ImplantPlanModel getImplantPlanModel() {
		return m_ImplantPlanModel;
	}

	/** The surface models placed in the volume, by overlay ID. */
	public HashMap<Integer, SurfaceOverlayModel> getSurfaceOverlayModels() {
		return m_ImplantPlanModel.getSurfaceOverlayModels();
	}

	/** Places the model in the plan; with notify the model listeners are told. */
	public void addSurfaceOverlay(SurfaceOverlayModel model, boolean notify) {
		model.setImplantPlanModel(m_ImplantPlanModel);
		m_ImplantPlanModel.getSurfaceOverlayModels().put(model.getId(), model);
		if (notify) {
			fireModelChanges();
			fireSurfaceModelChanges();
		}
	}

	public void removeSurfaceOverlay(SurfaceOverlayModel model, boolean notify) {
		m_ImplantPlanModel.getSurfaceOverlayModels().values().remove(model);
		if (notify) {
			fireModelChanges();
			fireSurfaceModelChanges();
		}
	}

	/** The models placed before their overlays were stored are kept under the stored overlays' IDs (temporary ID to stored row). */
	public void replaceSavedSurfaceOverlayIDs(HashMap<Integer, SurfaceOverlay> savedIDs) {
		HashMap<Integer, SurfaceOverlayModel> models = m_ImplantPlanModel.getSurfaceOverlayModels();
		for (Integer temporary : savedIDs.keySet()) {
			SurfaceOverlayModel model = models.remove(temporary);
			if (model != null)
				models.put(savedIDs.get(temporary).getSurfaceOverlayID(), model);
		}
	}

	/**
	 * Before an export: the export coordinates of the placed models are prepared (the millimetres
	 * where each stands); onExportDone clears them again.
	 */
	public void onExport(boolean original) {
		for (SurfaceOverlayModel model : m_ImplantPlanModel.getSurfaceOverlayModels().values())
			model.updateExportCoordinates(false);
	}

	public void onExportDone() {
		for (SurfaceOverlayModel model : m_ImplantPlanModel.getSurfaceOverlayModels().values())
			model.getSurfaceOverlay().setExportCoords(null);
	}

	/** A surface overlay made here (e.g. a segmentation) placed in the plan as a model, in the volume's voxels. */
	public void addSurfaceOverlay(CSurfaceOverlay surfaceOverlay) {
		if (surfaceOverlay.getId() == 0)
			surfaceOverlay.getSurfaceOverlay().setSurfaceOverlayID(OverlayPlanModel.getNewId());
		SurfaceOverlayModel model = new SurfaceOverlayModel(surfaceOverlay, m_ImageController.getPixelSizeMM());
		model.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());
		addSurfaceOverlay(model, true);
	}

	/** Starts drawing a new nerve on the view (uiKey), or ends it: a nerve with points joins the image's nerves. */
	public void setNerveDrawing(String uiKey, boolean drawing) {
		if (drawing) {
			if (m_CurrentNerve == null)
				m_CurrentNerve = new SplineModel(NERVE_DIAMETER_MM);
			return;
		}
		if (m_CurrentNerve != null && m_CurrentNerve.getLength() > 0)
			m_ImageController.getNerves().put(m_ImageController.getNerves().size(), m_CurrentNerve);
		m_CurrentNerve = null;
		fireModelChanges();
	}

	public SplineModel getCurrentNerve() {
		return m_CurrentNerve;
	}

	public void setSurgeryContainer(SurgeryContainer surgeryContainer) {
		m_SurgeryContainer = surgeryContainer;
	}

	public SurgeryContainer getSurgeryContainer() {
		return m_SurgeryContainer;
	}

	public boolean getShowCephPoints() {
		return m_ShowCephPoints;
	}

	/**
	 * The anatomic landmarks of the surgery plan's root segment: conf 3 those of the mandible, 4
	 * those of the maxilla, else all (surgery 0, explorer 2).
	 */
	public ArrayList<AnatomicLandmark> getAnatomicLandmarks(int conf) {
		ArrayList<AnatomicLandmark> landmarks = new ArrayList<AnatomicLandmark>();
		if (m_SurgeryContainer == null || m_SurgeryContainer.getRootSegment() == null)
			return landmarks;
		for (AnatomicLandmark landmark : m_SurgeryContainer.getRootSegment().getAnatomicLandmarkCollection().getLandmarks()) {
			if (conf == 3 ? MANDIBLE.contains(landmark.getType()) : conf != 4 || MAXILLA.contains(landmark.getType()))
				landmarks.add(landmark);
		}
		return landmarks;
	}

	/** The first landmark of the type, null when there is none. */
	public AnatomicLandmark getLandmarkOfType(AnatomicLandmark.Type type) {
		for (AnatomicLandmark landmark : getAnatomicLandmarks(0)) {
			if (landmark.getType() == type)
				return landmark;
		}
		return null;
	}

	/** The root tip landmarks; no landmark type marks a root tip, so there are none. */
	public ArrayList<AnatomicLandmark> getRootTips() {
		return new ArrayList<AnatomicLandmark>();
	}

	/** Drops the landmarks whose annotation was deleted. */
	public void updateAnatomicLandmarkCollection() {
		if (m_SurgeryContainer != null && m_SurgeryContainer.getRootSegment() != null)
			m_SurgeryContainer.getRootSegment().refreshAnatomicLandmarkCollection();
	}

	/** Drops the measurements of deleted landmarks and tells the views. */
	public void updateAnatomicLandmarkAnnotations() {
		m_LandmarkMeasurements.removeIf(m -> !isActive(m.getAnnotation().getP1()) || !isActive(m.getAnnotation().getP2()));
		fireChanged();
	}

	private static boolean isActive(AnatomicLandmark landmark) {
		return landmark != null && (landmark.getCAnnotation() == null || landmark.getCAnnotation().isActive());
	}

	/** A distance measurement between the landmarks. */
	public void addAnatomicLandmarkMeasurementAnnotation(String name, AnatomicLandmark p1, AnatomicLandmark p2) {
		addAnatomicLandmarkMeasurementAnnotation(name, p1, p2, null);
	}

	/** An angle measurement at p2 between the landmarks (a distance without p3). */
	public void addAnatomicLandmarkMeasurementAnnotation(String name, AnatomicLandmark p1, AnatomicLandmark p2, AnatomicLandmark p3) {
		m_LandmarkMeasurements.add(new AnatomicLandmarkAnnotationModel(name, p1, p2, p3));
		fireChanged();
	}

	public ArrayList<AnatomicLandmarkAnnotationModel> getAnatomicLandmarkAnnotationMeasurementModels() {
		return m_LandmarkMeasurements;
	}
}
