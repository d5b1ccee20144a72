/*
 * Keeps the surgery plan as a tree of CBoneSegment nodes under m_rootSegment. loadSurgeryData
 * builds the tree by following type 2 image groups and creates the SegmentTreeModel, and a jaw
 * segmentation event adds upper and lower jaw segments and saves them.
 * saveTreeChildsRecursivelyInReversedOrder writes each segment after its children. With a positive
 * step type it stores a copy of the tree as an operation step, whose matrices and models
 * loadOperationStepStateToCurrentData later puts back on the tree. Saves fill the
 * surfIdsBeforeAfter map of temporary to saved overlay IDs until updateSurfIdsInActionController
 * hands it on. STL export and import, landmark moves and head orientation all work on the same
 * tree.
 */
package torrotor.surgery;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.Sphere;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import belsatec.imodule.IRxApplication;
import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;

import torrotor.ceph.AnatomicLandmarkAnnotationModel;
import torrotor.implant.ImplantPlanModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.jawtracking.JawTrackingController;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.OverlayPlanModel;
import torrotor.renderer.ControlledShape3D;
import torrotor.renderer.MarchingCubes;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;

import sellemex.cloud.ISegmentChangeListener;
import sellemex.iclient.IDicomServices;
import sellemex.iserver.IImagingProxy;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.spline.SplineFactory;
import sellemex.surgery.SegmentAnnex;
import sellemex.surgery.SegmentRotationEntity;
import sellemex.surgery.SegmentTreeModel;
import sellemex.surgery.SurgeryConstants;
import sellemex.tools.ImageTools;
import sellemex.tools.IndsAndVerts;
import sellemex.tools.MeshObject;
import sellemex.tools.RxMeshTools;
import sellemex.tools.RxNormalGenerator;
import sellemex.tools.STLObjectJ3D;
import sellemex.tools.SurgeryOperators;
import sellemex.types.AnatomicLandmark;
import sellemex.types.AnatomicLandmarkCollection;
import sellemex.types.CAnnotation;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CRxMatrix4d;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;
import sellemex.types.LabeledTissueContainer;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.SurfaceOverlay;

import romexis_lib_resource.types.CPatient;

/**
 * This class is the main controller or logic object for surgery module
 */
public class SurgeryContainer implements ModelChangeListener {

    // These are the main data related
	// container classes among others
	CBoneSegment m_rootSegment; // Root segment of the segment tree hierarchy (== mandible / maxilla skull combination)
	private CImage m_selectedOperationStepCImage = null; // Root segment of the selected operation step (usually a clone of m_rootSegment referenced from the opstep in the DB)
    private CImage m_selectedOperationStepMandible = null; //Mandible segment of the selected surgery plan
	ImageController m_ImageController; // Image controller
	ActionController m_ActionController; // Action controller
	ImplantPlanModel m_ImplantPlanModel; // Implant model
	IImagingProxy m_ImagingProxy; // Image server proxy (used for surface overlay upserts and segment related data queries)
	/**
	 * The application handle supplies the current patient and user, the DICOM service provider
	 * used by saveNewSegmentToDB, the resource proxy for fetching a patient again, and the main
	 * frame that owns the disk space error dialog.
	 */
	IRxApplication m_App;
    /**
     * Built from m_rootSegment by initTreeModel, which loadMainVolumeData calls.
     * moveLandmarkToTargetSegment reads landmark annexes from it, so landmarks can only be moved
     * after a root has been loaded. resetData sets it to null.
     */
    private SegmentTreeModel m_SegmentTreeModel;
	RendererPanelRT m_RendererPanel; // 3D rendering panel

	public SurgeryUI m_surgeryUI; // Surgery UI main object reference
    /**
     * Starts at 123. In this class only setTransparency and getTransparency touch it, and neither
     * checks the range.
     */
    protected int m_Transparency = 123;
    /**
     * Keeps the disk space dialog from repeating; it is reset when
     * saveTreeChildsRecursivelyInReversedOrder starts on the main image.
     */
    private boolean diskSpaceWarningShown = false;
	
	/**
	 * Created on the first rotateAroundAxis call around the segment of type 7, or replaced by
	 * loadMandibleRotationFromOpStep. resetData and loadSurgeryData set it to null, so the next
	 * rotation builds it again from the current tree.
	 */
	private SegmentRotationEntity m_mandibleRotationEntity = null;

	/**
	 * Takes the implant plan model from the action controller. It registers this object as a jaw
	 * tracking model change listener, so modelChangePerformed can receive segmentation results
	 * from construction on.
	 */
	public SurgeryContainer(
			SurgeryUI surgeryUI,
			ImageController imageController,
			ActionController actionController,
			IImagingProxy imagingProxy,
			RendererPanelRT rendererPanel,
			IRxApplication app) {

		m_surgeryUI = surgeryUI;
		m_ImageController = imageController;
		m_ActionController = actionController;
		m_ImplantPlanModel = m_ActionController.getImplantPlanModel();
		m_ImagingProxy = imagingProxy;
		m_App = app;
		m_ActionController.addJawTrackingModelChangeListener(this);

		m_RendererPanel = rendererPanel;
	}
	
	/**
	 * Only replaces the reference. Slice panel listeners that the previous UI added to segments
	 * stay where they are.
	 */
	public void setSurgeryUI(SurgeryUI surgeryUI){
		m_surgeryUI = surgeryUI;
	}

	public IRxApplication getDialogOwner() {
		return m_App;
	}
	
    /**
     * Wraps a plain CImage in a CBoneSegment (a CBoneSegment is used as is) and makes it the root.
     * It loads the sub segments unless children are already attached, then rebuilds landmark
     * measurements from type 7 image groups, creates the tree model and registers the UI panels. A
     * null argument changes nothing and returns the current root, which may itself be null.
     */
    public CBoneSegment loadMainVolumeData(CImage cimage) 
    {
        //Load all images in the tree structure
        if (cimage != null) {
            if (cimage instanceof CBoneSegment) {
                m_rootSegment = (CBoneSegment) cimage;
            } else {
                m_rootSegment = new CBoneSegment(cimage);
            }
            
            m_rootSegment.setRootSegment();
            cimage = m_rootSegment;
            m_rootSegment.resetPlanes();
            
            // A segment passed in again with its children already attached is not reloaded.
            // Reloading would attach a second copy of every child.
            if (! m_rootSegment.hasSegmentChilds()) {
                loadSegmentsRecursively(m_rootSegment);
            }
            else {
                System.out.println("Segment childs were already loaded -> no need to reload...");
            }
            
            // Each type 7 group lists annotation IDs, and a landmark belongs to the measurement
            // when its annotation ID equals a positive element ID. Two matches add a two-point
            // measurement, three add a three-point one, more print an error and fewer than two add
            // nothing. Example: elements 0, 12 and 15 and landmarks 12, 15 and 20 give a two-point
            // measurement of 12 and 15. The 0 is skipped and 20 is not listed.
            LinkedList<CImageGroup> measurementGroups = m_rootSegment.getImageGroupsByType(7);

            for(CImageGroup surgeryGroup : measurementGroups)
            {
                if(surgeryGroup != null)
                {
                    LinkedList<ImageGroupElem> elements = surgeryGroup.getGroupElements();

                    if(elements == null || elements.isEmpty())
                        continue;

                    ArrayList<AnatomicLandmark> landmarksInMeasurement = new ArrayList<AnatomicLandmark>();
                    
                    // A root without landmarks skips every group through the continue below, so no
                    // measurement is rebuilt.
                    AnatomicLandmarkCollection landmarkCollection = m_rootSegment.getAnatomicLandmarkCollection();
                    ArrayList<AnatomicLandmark> landmarks = landmarkCollection.getLandmarks(); 

                    if(landmarks == null || landmarks.isEmpty())
                        continue;

                    for(AnatomicLandmark landmark : landmarks)
                    {
                        for(ImageGroupElem element : elements){
                            // The check runs for every landmark and element pair. A landmark whose
                            // annotation ID is listed by two elements is added twice and counts
                            // twice toward the two-point or three-point choice.
                            if(landmark.getCAnnotation().getAnnotationID() == element.getAnnotationID() && element.getAnnotationID() > 0){
                                landmarksInMeasurement.add(landmark);
                            }
                        }
                    }

                    if(landmarksInMeasurement != null && landmarksInMeasurement.size() > 1)
                    {
                        if(landmarksInMeasurement.size() == 2)
                            m_ActionController.addAnatomicLandmarkMeasurementAnnotation(surgeryGroup.getGroup().getGroupName(), landmarksInMeasurement.get(0), landmarksInMeasurement.get(1));
                        else if(landmarksInMeasurement.size() == 3)
                            m_ActionController.addAnatomicLandmarkMeasurementAnnotation(surgeryGroup.getGroup().getGroupName(), landmarksInMeasurement.get(0), landmarksInMeasurement.get(1), landmarksInMeasurement.get(2));
                        else
                            System.err.println("Exception: encountered unknown measurement annotation with too many landmarks: " + landmarksInMeasurement.size());
                    }
                }
            }
 
            // The tree model is created only after all children have been attached, from the root
            // as it stands now.
            initTreeModel();

            // The analysis panel listens to the root only. Slice panels are added to the root here
            // and to every loaded child inside loadSegmentsRecursively.
            m_rootSegment.addListenerPanel(m_surgeryUI.getAnalysisPanel());
            
            // Add specific fixed listeners for slice panels
            m_surgeryUI.addSlicePanelsToSegmentChangeListener(m_rootSegment);

        }
        
        return m_rootSegment;
    }
    
    public ImageController getImageController(){
        return m_ImageController;
    }
    public ActionController getActionController(){
        return m_ActionController;
    }
    public CBoneSegment getRootSegment(){
    	return m_rootSegment;
    }
    
    
    public SurgeryUI getGUI(){
    	return m_surgeryUI;
    }

    /**
     * Loads surgery segments recursively
     */
    public void loadSegmentsRecursively(CBoneSegment parentSegment){
        // Follows the first type 2 image group of the parent. Each element with a positive group
        // position, status 1 and an image ID other than the parent's own is fetched from the
        // imaging proxy, wrapped in a CBoneSegment and loaded depth first. A failed fetch prints
        // the stack trace and skips that element. A parent without such a group stays a leaf.
        System.out.println("Loading segment data for: " + parentSegment.getImageID());
        
        CImageGroup surgeryGroup = parentSegment.getFirstImageGroupByType(2);
        
        if(surgeryGroup != null){
            
            LinkedList<ImageGroupElem> firstLevelSubSegments = surgeryGroup.getGroupElements(); // Get segment data for each main part
            
            if(firstLevelSubSegments != null && !firstLevelSubSegments.isEmpty()){
                
                for(ImageGroupElem element : firstLevelSubSegments){
                    int segmImageId = element.getImageID();
                    
                    // Skipping the parent's own image ID keeps a segment from being loaded again
                    // as its own child.
                    if(element.getGroupPosition() > 0 && segmImageId != parentSegment.getImageID() && element.getStatus() == 1){
                        // Found a valid segment element:
                        // Load its data:
                        CImage cimage = null;
                        CBoneSegment segment = null;
                        
                        // Image IDs of zero or below are never fetched. The segment stays null and
                        // only the debug line below is printed.
                        if (segmImageId > 0) {
                            System.out.println("Loading sub segment im data: " + segmImageId + " element ID: " + element.getElementID() + ", parent ID: " + parentSegment.getImageID());
                             ImageInfo imInfo = new ImageInfo();
                             imInfo.setImageID(segmImageId);
                             // The request asks for image sub type 150, the sub type this class
                             // also gives to new child segments and step copies.
                             imInfo.setImageSubType(150);
                             
                             try {
                                 cimage = m_ImagingProxy.getCImage(imInfo, true, false);
                                 segment = new CBoneSegment(cimage);
                             }
                             catch(Exception e){
                                e.printStackTrace(System.out);
                             }
                        }
                        
                        if (segment != null) {
                            segment.setParent(parentSegment);
                            
                            // Add specific fixed listeners for slice panels
                            m_surgeryUI.addSlicePanelsToSegmentChangeListener(segment);
                            // The child's own subtree is loaded before the child is attached, so a
                            // parent only ever gains fully loaded children.
                            loadSegmentsRecursively(segment);
                            
                            parentSegment.addChildSegment(segment);
                        }
                        else {
                            System.out.println("DEBUG Surg: no data found with image id: " + segmImageId);
                        }
                    }
                }
            }
        }

        // After the recursion of sub segment above is finished...
        // We can reset the image data for the segments recursively as it is often not needed all the time
        // This helps keep down the number of open resources
        
        boolean hasSegmentChilds = parentSegment.hasSegmentChilds();
        
        // Only intermediate segments drop their image data here, and only after all their children
        // are loaded. The root and leaf segments keep theirs.
        if(!parentSegment.isRootSegment() && hasSegmentChilds){
            parentSegment.resetImageData();
        }
    }

    /**
     * Adds the slice panels as listeners on each segment returned by
     * getChildSegmentsRecursively(true) of the given segment.
     */
    public void addListenerPanelsForAllChildSegments(CBoneSegment rootSegment){
        ArrayList<CBoneSegment> childSegments = rootSegment.getChildSegmentsRecursively(true);
        
        for(CBoneSegment segment : childSegments){
            m_surgeryUI.addSlicePanelsToSegmentChangeListener(segment);
        }
    }

	/**
	 * Clears the tree, the tree model, the rotation entity and the selected operation step state.
	 * surfIdsBeforeAfter, previousFolder and the disk space flag keep their values.
	 */
	public void resetData() {
		m_rootSegment = null;
        m_SegmentTreeModel = null;
        m_mandibleRotationEntity = null;
        m_selectedOperationStepCImage = null;
        m_selectedOperationStepMandible = null;
	}

    /**
     * Replaces any previous model on each call, built from the root as it is at that moment.
     */
    public void initTreeModel(){
        m_SegmentTreeModel = new SegmentTreeModel(m_rootSegment);
    }

    /*
	 * Load data from DB or elsewhere
	 */
    public CBoneSegment loadSurgeryData(int cubeId){
        // The root and rotation entity are cleared first, so a failure before loadMainVolumeData
        // leaves the root null and the method returns null. The loaded root is written back into
        // the image controller at index 0. addUpperAndLowerJawsToSegmentTree later reads the
        // volume from there through getCImage(0). Exceptions are printed, not thrown.
        try {
            try {
                m_rootSegment = null;
                m_mandibleRotationEntity = null;

                CImage mainCimage = m_ImageController.getCImage(cubeId);
                mainCimage.getIntAttrib(1802);

                CBoneSegment segment = loadMainVolumeData(mainCimage);
                m_ImageController.setCImage(segment, 0);
            }
            catch(Exception e){
                e.printStackTrace(System.out);
            }
        }
        finally {}

        return m_rootSegment;
    }

	/**
	 * Only event ID 39 is handled. Its source must be a JawTrackingController, because it is cast
	 * without a check. The image is made visible before the jaw segments are added.
	 */
	@Override
	public void modelChangePerformed(ModelChangeEvent event) {
		int id = event.getID();
		
		if(id == 39){
			
			// Segmentation of upper and lower jaw was done in the JawTrackingController and the results were sent here
			
			JawTrackingController controller = (JawTrackingController)event.getSource();
			
			m_surgeryUI.setImageVisible();
			addUpperAndLowerJawsToSegmentTree(controller);
		}
	}
	
	
	/**
	 * This method inserts the segmented upper & lower jaw as new segments into the surgery tree
	 * AND saves them to DB.
	 * It also copies the visible dental models to the new segments.
	 */
	private void addUpperAndLowerJawsToSegmentTree(JawTrackingController controller) {
		
		// Builds the maxilla (type 2) and mandible (type 7) segments from the controller's two
		// segmentation arrays, or refills existing ones. It then saves the whole tree, hides the
		// root and refreshes the tree view. If either array is missing, the method returns before
		// anything changes.
		short[][] segmentedDataUpper = controller.getUpperJawSegmentation(); 
		short[][] segmentedDataLower = controller.getLowerJawSegmentation(); 
		
		if(segmentedDataUpper == null || segmentedDataLower == null)
			return;
		
		int sizeX = m_ImageController.getSizeX();
		int sizeY = m_ImageController.getSizeY();
		int sizeZ = m_ImageController.getSizeZ();
		
		CBoneSegment maxilla = null;
		CBoneSegment mandible = null;
		
		boolean addNewMaxilla = false;
		boolean addNewMandible = false;
		
		// Check for existing segments:
		if(this.getSpecificSegment(2) != null){
			// Existing segments of type 2 and 7 anywhere in the tree, the root included, are
			// reused. Only newly created ones are flagged, because only those are attached to the
			// root further down.
			maxilla = getSpecificSegment(2);
		}
		if(this.getSpecificSegment(7) != null){
			mandible = getSpecificSegment(7);
		}
		
		// A new segment is parented to the root and given sub type 150, but it is not yet in the
		// root's child list. Its listeners are reset here.
		if(maxilla == null){
			// New segment: create a new child
			maxilla = new CBoneSegment(m_rootSegment, 2);
			maxilla.getImageInfo().setImageSubType(150);
			maxilla.setParent(m_rootSegment);
			
			maxilla.resetListeners();
			addNewMaxilla = true;
		}
		
		if(mandible == null){
			// New segment: create a new child
			mandible = new CBoneSegment(m_rootSegment, 7);
			mandible.getImageInfo().setImageSubType(150);
			mandible.setParent(m_rootSegment);
			
			mandible.resetListeners();
			addNewMandible = true;
		}
		
		short[][] origData = m_ImageController.getCImage(0).getRawImage().getData16();
		
		// Both raw images take the root's dimensions, so each segmentation array must be laid out
		// for the root's full X, Y and Z size.
		maxilla.generateRawImage(m_rootSegment.getSizeX(), m_rootSegment.getSizeY(), m_rootSegment.getSizeZ(), segmentedDataUpper);
		mandible.generateRawImage(m_rootSegment.getSizeX(), m_rootSegment.getSizeY(), m_rootSegment.getSizeZ(), segmentedDataLower);
		
		origData = new short[0][0];
		segmentedDataUpper = new short[0][0];
		segmentedDataLower = new short[0][0];
		
		// The controller's segmentation data is reset only after both raw images have been
		// generated from the arrays.
		controller.resetSegmentationData();
		
		// Try to compact the resulting segment data arrays
        boolean compact = ! RxProperties.getBoolProperty(RxProperties.KEY_B_NO_COMPACT); // reversed logic in property String
        // Compaction runs before the isValid checks below, so validity is judged on the compacted
        // data.
        if(compact){
            maxilla.compact();
            mandible.compact();
        }
		
		// Only add the resulting segments to the parent segment if they contain a respective segment part (not empty arrays)
		if(addNewMaxilla && maxilla.isValid()){
	        // Reused segments are already in the tree, so for them the else branch prints its
	        // message even though nothing was cut. A new segment that is not valid is never
	        // attached.
	        m_rootSegment.addChildSegment(maxilla);
	        m_RendererPanel.addSegment(maxilla);
		}
		else{
			System.out.println("Maxilla was not cut as the other part would have been empty");
		}
		
		if(addNewMandible && mandible.isValid()){
	        m_rootSegment.addChildSegment(mandible);
	        m_RendererPanel.addSegment(mandible);
		}
		else{
			System.out.println("Mandible was not cut as the other part would have been empty");
		}
		
		// Accuracy test mode skips copying dental models and moving landmarks, but the save below
		// still runs.
		boolean isAccuracyMode = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_ACCURACY_TEST_MODE);
		
		if(!isAccuracyMode){
	        if (maxilla.isValid() && mandible.isValid()) {
				// Dental models are copied only when both jaws are valid. The map values are
				// copied into a list before the loop, which then adds new models to the action
				// controller.
				HashMap<Integer, SurfaceOverlayModel> soms = m_ActionController.getSurfaceOverlayModels();
				
				if(soms != null && soms.size() > 0){
					List<SurfaceOverlayModel> models = new ArrayList<SurfaceOverlayModel>(soms.values());
		
					// Create the surgery dental models	in the jaws
					for(SurfaceOverlayModel som : models){
						// Only visible overlays of type 4 are copied. Data position 2 sends the
						// copy to the mandible and every other position sends it to the maxilla.
						// The copy is marked as not belonging to the root and the source as
						// belonging to it.
						if(som.isVisible() && som.getSurfaceOverlay().getType() == 4){
							// Copy dental model to segments
							
							if(som.getDataPosition() == 2){
								SurfaceOverlayModel new_som = createSurgerySurfaceOverlayModels(mandible, som);
								if(new_som != null) {
								    new_som.getSurfaceOverlay().setBelongsToRoot(false);
								    som.getSurfaceOverlay().setBelongsToRoot(true);
								}
							}
							else{
								SurfaceOverlayModel new_som = createSurgerySurfaceOverlayModels(maxilla, som);
								if(new_som != null) {
		                            new_som.getSurfaceOverlay().setBelongsToRoot(false);
		                            som.getSurfaceOverlay().setBelongsToRoot(true);
		                        }
							}
						}
					}
				}
	        }
	
			// Move anatomic landmarks to respective segments
			for(AnatomicLandmark landmark : m_ActionController.getAnatomicLandmarks(4)){
				// Each landmark of list 4 is moved by type to the maxilla, and each of list 3 to
				// the mandible. This goes through moveLandmarkToTargetSegment, which needs the
				// tree model that loadMainVolumeData built.
				moveLandmarkToTargetSegment(landmark.getType(), maxilla);
			}
	
			for(AnatomicLandmark landmark : m_ActionController.getAnatomicLandmarks(3)){
				moveLandmarkToTargetSegment(landmark.getType(), mandible);
			}
		}
		
		// IMPORTANT
		// Update the data in DB:
		// The surgery tree must be fully saved in the DB so we can retrieve
		// it later if changes are made to the main images etc.
		this.saveDataAndUpdateReferences();

		// Do not show ROOT anymore
		m_rootSegment.setVisible(false);

		// Final update of the UI after the segment tree hierarchy was
		// updated in DB
		m_surgeryUI.refreshTreeNow();

		System.err.println("Store segmented mandible");
	}

	/**
	 * Copies the model's overlay onto the segment and registers the copy with the action
	 * controller. The null branch returns null when no copy is produced; otherwise the registered
	 * model is returned.
	 */
	public SurfaceOverlayModel createSurgerySurfaceOverlayModels(CBoneSegment segment, SurfaceOverlayModel som){
		
		SurfaceOverlayModel new_som = createCopySurfaceOverlayModel(segment, som);
		
		if(new_som != null){
			m_ActionController.addSurfaceOverlay(new_som, true);
		}
		else{
			return null;
		}
		return new_som;
	}
	
	   /**
	    * Works like the SurfaceOverlayModel variant but takes and returns the bare
	    * CSurfaceOverlay. The model built around it stays registered with the action controller.
	    */
	   public CSurfaceOverlay createSurgerySurfaceOverlayModels(CBoneSegment segment, CSurfaceOverlay csurf){
	        
        SurfaceOverlayModel new_som = createCopySurfaceOverlayModel(segment, csurf);
        
        if(new_som != null){
            m_ActionController.addSurfaceOverlay(new_som, true);
        }
        else{
            return null;
        }
        return new_som.getSurfaceOverlay();
    }
	
	private SurfaceOverlayModel createCopySurfaceOverlayModel(CBoneSegment segment, SurfaceOverlayModel som){
		return createCopySurfaceOverlayModel(segment, som.getSurfaceOverlay());
	}
	
	/**
	 * The copy gets a new ID from OverlayPlanModel.getNewId, image ID 0, zeroed dates, status 1,
	 * the surgery dental model colour and no file references, and its parent ID points at the
	 * source overlay. Image ID 0 is what the save path checks before copying an original file
	 * under a new name. The parent ID lets that save swap a temporary source ID for the saved one.
	 */
	private SurfaceOverlayModel createCopySurfaceOverlayModel(CBoneSegment segment, CSurfaceOverlay csurf){
		
		int zSize = m_ImageController.getVoxelCube(0).getSizeZ();
		double pixelSize = m_ImageController.getPixelSizeMM();
		
		CSurfaceOverlay newCSurf = new CSurfaceOverlay(csurf, true);
		int surfInt = OverlayPlanModel.getNewId();
		newCSurf.getSurfaceOverlay().setSurfaceOverlayID(surfInt);
		newCSurf.getSurfaceOverlay().setImageID(0);
		newCSurf.getSurfaceOverlay().setUpdatedDate(0);
		newCSurf.getSurfaceOverlay().setUpdatedTime(0);
		newCSurf.getSurfaceOverlay().setStatus(1);
		newCSurf.setColor(SurgeryConstants.COLOR_SURGERY_DENTAL_MODEL);
		newCSurf.getSurfaceOverlay().setIndicesFile(null); // No saving to DB at this point yet
		newCSurf.getSurfaceOverlay().setNormalsFile(null); // No saving to DB at this point yet
		newCSurf.getSurfaceOverlay().setTextureFile(null); // No saving to binary file
		newCSurf.getSurfaceOverlay().setVertexColorsFile(null); // No saving to binary file
		newCSurf.getSurfaceOverlay().setVerticesFile(null); // No saving to DB at this point yet
		newCSurf.getSurfaceOverlay().setParentID(csurf.getId());
		
		// The overlay is attached to the segment before the model is built, so the segment holds
		// it even if a later step throws.
		segment.addSurfaceOverlay(newCSurf);
		
		SurfaceOverlayModel surfModel = new SurfaceOverlayModel(newCSurf, pixelSize);
	    csurf.getMatrix(1);
	    
	    Matrix4d identity = new Matrix4d();
	    identity.setIdentity();
	    
	    // When the source has a type 1 matrix, the copy gets identity there instead of the source
	    // value; without one, type 1 stays as the copy constructor set it. The source's movement
	    // matrix is carried into type 2.
	    if (csurf.getMatrix(1) != null){
	      surfModel.getSurfaceOverlay().setMatrix(identity, 1);
	    }
	    
	    if(csurf.getMovementMatrix() != null){
	      surfModel.getSurfaceOverlay().setMatrix(csurf.getMovementMatrix(), 2);
	    }
	    
	    surfModel.setImplantPlanModel(m_ActionController.getImplantPlanModel());

	    // The mesh object is created after the type 2 matrix is set, so getMovementMatrix already
	    // returns the carried movement.
	    MeshObject meshobj = new MeshObject(pixelSize, zSize-1, surfModel.getMovementMatrix());
	    surfModel.convertVertices(null, zSize-1, pixelSize, meshobj, true, true);

	    Shape3D shape = surfModel.createShape3D();
	    surfModel.setInitValues(shape, meshobj);
	    surfModel.set3DShape(shape);

	    surfModel.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());

	    // Registered as a listener so that later changes to the segment reach the model.
	    segment.addListenerObject(surfModel);
	    
	    return surfModel;
	}

    public SegmentTreeModel getSegmentTreeModel(){
        return m_SegmentTreeModel;
    }


    /**
     * The order matters. A selected intermediate step is written first, then the whole tree. Only
     * after that does surfIdsBeforeAfter hold the temporary-to-saved overlay IDs that
     * updateSurfIdsInActionController passes on, and landmark references are refreshed last.
     */
    public void saveDataAndUpdateReferences(){
		long startTime = System.currentTimeMillis();
        // 1. Save all segments, surface overlays and references to DB and keep reference to the root segment
        updateIfCurrentIsIntermedOpStep();
        saveTreeChildsRecursivelyInReversedOrder(m_rootSegment, true, m_rootSegment.getPixelSizeMM(), 0, null, null);
		long endTime = System.currentTimeMillis();
		System.err.println("Surgery data save took: " + (endTime - startTime) + "ms");
        // 2. Update any lasting reference to the segments and model if necessary
        updateSurfIdsInActionController();
        updateLandmarkReferences();
    }


    /**
     * The filled map is handed to the action controller and then replaced by a new empty one
     * instead of being cleared. The instance passed on keeps its entries, and the next save starts
     * empty.
     */
    public void updateSurfIdsInActionController(){
        System.out.println("DEBUG updateSurfIdsInActionController...");
        m_ActionController.replaceSavedSurfaceOverlayIDs(surfIdsBeforeAfter);
        surfIdsBeforeAfter = new HashMap<Integer, SurfaceOverlay>();
    }

    /**
     * The root's landmark collection is refreshed before the action controller updates its
     * landmark collection and annotations.
     */
    public void updateLandmarkReferences(){
        m_rootSegment.refreshAnatomicLandmarkCollection();
        m_ActionController.updateAnatomicLandmarkCollection();
        m_ActionController.updateAnatomicLandmarkAnnotations();
    }

    /**
     * Written by the root overlay inserts in saveTreeChildsRecursivelyInReversedOrder and by
     * updateSegment. It is read when copied overlays get their parent IDs replaced, and replaced
     * in updateSurfIdsInActionController. Entries therefore build up across one whole save or step
     * extraction before being handed on.
     */
    HashMap<Integer, SurfaceOverlay> surfIdsBeforeAfter = new HashMap<Integer, SurfaceOverlay>(); //KEY: temporary overlay ID, VALUE: saved surface overlay

    /** Upserts all tree segments or sub trees recursively to the DB in bottom-up order
     * @param opStepType operation step type of the copy to extract (non-positive value saves the existing tree)
     */
    public CBoneSegment saveTreeChildsRecursivelyInReversedOrder(CBoneSegment	inputSegment,
                                                                 boolean 		isMainImage,
                                                                 double 	 	pixelSize,
                                                                 int 			opStepType,
                                                                 String         opStepName,
                                                                 HashMap<Integer, Integer> surfParentIdMap){	
        // Saves one segment and, by recursion, its subtree. With a positive opStepType, the copy
        // from copySurgeryContent is what gets inserted, grouped and updated. Children are still
        // taken from the original, and the original receives the step group. A root copy is
        // inserted before its children and any other new segment after them. Every segment is
        // updated only after its children, so its type 2 group can list their new image IDs. The
        // return value is the saved segment, which is the copy in a step extraction.
        if (isMainImage) {
            diskSpaceWarningShown = false;
        }
	    boolean saveNewOperationStep = opStepType > 0;
        CBoneSegment csegment = inputSegment;
        
        // Do first, the insertion of new segment AND all image level contents (annotations, sur overlay
        // and new or changed imagegroups) for the main image.
        // All other segments are handled further below.
        if(saveNewOperationStep){
            boolean extractOpStep = true;
            csegment = copySurgeryContent(inputSegment, surfParentIdMap, opStepType);
        }

        if(csegment.isRootSegment()){
        	// Only a root copy is inserted at this point, before any child is saved, with the step
        	// name stored in attribute 1804. A live root without an image ID is inserted further
        	// down like any other segment.
        	if(saveNewOperationStep){
	            try {

                // SAVE the segment to the DB
                System.out.println("Surgery save: save new ROOT segment image to DB...");

                if(saveNewOperationStep){

                    ImageAttrib nameAttrib = new ImageAttrib();
                    nameAttrib.setAttribType(1804);
                    nameAttrib.setStringValue(opStepName);

                    csegment.replaceAttribute(nameAttrib);
                }

                CPatient currentPatient = m_App.getCurrentPatient();

                int imageId = saveNewSegmentToDB(csegment, isMainImage, pixelSize, saveNewOperationStep, currentPatient, m_ImagingProxy);
                System.out.println("Surgery save: saved new ROOT segment image to DB -> ID:" + imageId);
            }
            catch(Exception e){
                e.printStackTrace(System.out);
            }
        }

            // We must also handle the surface overlays for ROOT!
            System.out.println("Surgery save: handle surface overlays for root segment...");

                // Root overlays with image ID 0 that are not yet stored are inserted under the
                // root's image ID, and each temporary ID is mapped to the saved overlay. This
                // happens before any child is saved. A child's copied dental model whose parent ID
                // is that temporary ID can then be updated in its own call: parent 1001 saved as
                // 57 becomes 57.
                LinkedList<CSurfaceOverlay> overlays = csegment.getActiveCSurfaceOverlays();
                if (overlays != null && !overlays.isEmpty()) {
                    for (CSurfaceOverlay csurf : overlays) {
                        if ((csurf != null && csurf.getImageID() == 0 && !csurf.isStoredToDB())) {
                            int surfTempId = csurf.getId();
                            try {
                                SurfaceOverlay surf = csurf.getSurfaceOverlay();
                                // Insert the CSurfaceOverlay in the DB
                                surf.setImageID(csegment.getImageID());
                                surf = m_ImagingProxy.insertSurfaceOverlay(csurf.getSurfaceOverlay());
                                csurf.setSurfaceOverlay(surf);
                                surf.setClean();
                                int surfFinalId = surf.getSurfaceOverlayID();
                                System.out.println("Surf id mapping, temp: " + surfTempId + " to final: " + surfFinalId);
                                surfIdsBeforeAfter.put(surfTempId, surf);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            // Handle the basic segment tree data (children non-leaf segments recursively)
            List<CBoneSegment> savedChildSegments = new ArrayList<>();

            // Children come from the original segment and get the same step type and name, so a
            // step extraction copies the whole subtree. isMainImage is false for them.
            if (!inputSegment.isSegmentLeaf(false)) {

                System.out.println("Surgery save: handle subsegments for non-leaf segment...");

                ArrayList<CBoneSegment> children = inputSegment.getChildSegments(false);
                for (CBoneSegment childSegment : children) {
                    CBoneSegment savedChildSegment = saveTreeChildsRecursivelyInReversedOrder(childSegment,
                            false, pixelSize, opStepType, opStepName, surfParentIdMap);
                    if (savedChildSegment != null) {
                        savedChildSegments.add(savedChildSegment);
                    }
                }

            }

            int imageId = csegment.getImageID();

                // Only segments without a positive image ID and with status 1 are inserted, so
                // deleted unsaved segments are never written. When the application has no current
                // patient, the patient is fetched again by the root's patient ID.
                if (imageId <= 0 && csegment.getImageInfo().getStatus() == 1) {
                    try {
                        System.out.println("Surgery save: save new segment image to DB... " + csegment.getName());

                        CPatient currentPatient = m_App.getCurrentPatient();

                        if(currentPatient == null){
                            System.err.println("Fetching the patient again...");
                            currentPatient = new CPatient(m_App.getResourceProxy().selectCPerson(m_rootSegment.getImageInfo().getPatientID()));
                            System.err.println("Fetching the patient again... DONE: " + (currentPatient != null));
                        }

                        imageId = saveNewSegmentToDB(csegment, isMainImage, pixelSize, saveNewOperationStep, currentPatient, m_ImagingProxy);

                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                    }
                }

            LinkedList<CSurfaceOverlay> cSurfaceOverlays = csegment.getActiveCSurfaceOverlays();

            if (cSurfaceOverlays != null && !cSurfaceOverlays.isEmpty()) {

                System.out.println("Surgery save: save/update surface overlays to DB for image... " + imageId);

                boolean detachCsoBytes = false;
                // Whatever extractHeavyLoad takes off the segment for the overlay work is given
                // back by reloadHeavyLoad after the loop.
                CBoneSegment heavyLoad = csegment.extractHeavyLoad(true, detachCsoBytes); // Remove potential heavy load

                long startMillis = new Date().getTime();

				// Overlays that are clean, stored and already have an original file are skipped.
				// In a normal save, an overlay with image ID 0 and an original file gets a server
				// copy of that file under a random UUID name. An overlay without a file gets an
				// STL written from its vertices. A step extraction does no file work here.
				for (CSurfaceOverlay sco : cSurfaceOverlays) {
						
					if(!sco.isDirty() && sco.isStoredToDB() && sco.getSurfaceOverlay().getOriginalFile() != null){
						RxLogWriter.writeLogMsg("Nothing to save for surfaceoverlay: " + sco.getId());
						continue;
					}
					System.out.println("Saving dental model to DB");
	                String newFilenamePathOnServer = null;
	                
                    if(! saveNewOperationStep){
						if(sco.getImageID() == 0 && sco.getSurfaceOverlay().getOriginalFile() != null){
						    newFilenamePathOnServer = m_ImageController.copyBinaryFile(sco.getSurfaceOverlay().getOriginalFile(), UUID.randomUUID().toString(), csegment, ".stl");
						}
						else if(sco.getSurfaceOverlay().getOriginalFile() == null){
	                        // The associated BLOB file does not yet exist -> the STL file is
	                        // created from the vertices in the local Java Object and its
	                        // server target path is set as the original file
						    newFilenamePathOnServer = saveVerticesFileToDb(csegment, sco, csegment.getRootSizeZ(), csegment.getPixelSizeMM());
	                    }

						if(newFilenamePathOnServer != null){
							sco.getSurfaceOverlay().setOriginalFile(newFilenamePathOnServer);
						}
                    }

                    // A copied overlay carries the source overlay's ID as its parent ID, and that
                    // ID is temporary (negative) while the source is unsaved. If surfIdsBeforeAfter
                    // already maps it, the parent ID is replaced by the saved overlay's ID. Unmapped
                    // or zero parent IDs are left as they are.
                    int surfTempId = sco.getSurfaceOverlay().getParentID();

					if (surfIdsBeforeAfter != null && !surfIdsBeforeAfter.isEmpty() && surfTempId != 0) {
						
	                    Integer surfFinalId = surfIdsBeforeAfter.get(surfTempId) != null ? surfIdsBeforeAfter.get(surfTempId).getSurfaceOverlayID() : 0;
	                    
	                    if(surfFinalId != null && surfFinalId > 0){
							sco.getSurfaceOverlay().setParentID(surfFinalId);
						    System.out.println("Surf id mapping, orig: " + surfTempId + " fixed to final: " + surfFinalId);
	                    }
					}
				}

				long endMillis = new Date().getTime();
				long durationMillis = (endMillis - startMillis);
				System.out.println("Surgery save: saved/updated surface overlays in " + durationMillis + "ms");

				csegment.reloadHeavyLoad(heavyLoad, true, true, detachCsoBytes);
				heavyLoad = null;

                inputSegment.getChildren();
            }


            System.out.println("Surgery save: save/update segment corner point... " + imageId);

            // The corner point is written after any insert above, when a new segment already has
            // its image ID.
            csegment.updateCornerPoint(m_ImagingProxy);

            System.out.println("Surgery save: save/update image group references...");

            // Find the image group for surgery subsegments
            CImageGroup groupOfCurrentSegment = csegment.getFirstImageGroupByType(2);

            // If no group for this segment was found, we should only create it if the segment has children (not a leaf segment)
            // i.e. segment that HAS children should be able to refer to all of its children through the image group system
            if (groupOfCurrentSegment == null && csegment.getImageInfo().getStatus() == 1 && !inputSegment.getChildSegments(true).isEmpty()) {
                String name = null;
                groupOfCurrentSegment = m_ImageController.createNewImageGroupForImage(csegment, 2, name);
            }

            // Children saved above are linked into this segment's type 2 group. An active child
            // not yet listed as an active element gets a new element. A deleted child (status 3)
            // sets its existing element to status 3, which loadSegmentsRecursively then skips. The
            // group is created above only when this segment is active and the original has
            // children.
            for (CBoneSegment savedSegment : savedChildSegments) {

            	if(savedSegment == null){
            		continue;
            	}
                // Update the references, no need to handle recursive iteration further for the image group elements
                if (savedSegment.getImageInfo().getStatus() == 1 && groupOfCurrentSegment != null && !groupOfCurrentSegment.hasActiveElement(savedSegment.getImageID())){
                    groupOfCurrentSegment.addNewGroupElement(savedSegment.getImageID());
                }
                else if (savedSegment.getImageInfo().getStatus() == 3 && groupOfCurrentSegment != null){
                    System.out.println("Found image group element of deleted segment");
                    ImageGroupElem subSegmentElement = groupOfCurrentSegment.getElement(savedSegment.getImageID());

                    if (subSegmentElement != null){
                        subSegmentElement.setStatus(3);
                    }
                }
            }

            // The group itself is marked deleted when no element is active or the segment is
            // deleted. Example: a segment whose two children were both deleted ends with both
            // elements at status 3 and its group deleted.
            boolean activeElementsFound = false;
            
            if(groupOfCurrentSegment != null){
	            for(ImageGroupElem groupElem : groupOfCurrentSegment.getGroupElements()){
	            	if(groupElem.getStatus() == 1){
	            		activeElementsFound = true;
	            	}
                    if(groupElem.getStatus() == 3) {
                        System.out.println("DEBUG: imagegroupelement DELETED");
                    }
	            }

                // Mark surgery sub segment image group deleted if no sub segments active found
	            if((!activeElementsFound || csegment.getImageInfo().getStatus() == 3) && groupOfCurrentSegment != null){
                    System.out.println("DEBUG surg: Group element deleted");
                    groupOfCurrentSegment.setDeleted();
                }
            }

            // Only the root stores measurement groups. Each measurement's P1 and P2 landmarks form
            // the list, and a measurement with an inactive landmark annotation is skipped. A
            // measurement that already has a matching type 7 group is skipped through continue l3;
            // otherwise a new group is created.
            if(csegment.isRootSegment()){
            	// Handle anatomic landmark measurements
            	ArrayList<AnatomicLandmarkAnnotationModel> measurements = m_ActionController.getAnatomicLandmarkAnnotationMeasurementModels();
            	if(measurements != null && !measurements.isEmpty()){
                l3: for(AnatomicLandmarkAnnotationModel measurement : measurements){
                		List<AnatomicLandmark> landmarks = new ArrayList<>();
                		landmarks.add(measurement.getAnnotation().getP1());
                		landmarks.add(measurement.getAnnotation().getP2());
                    	if(landmarks != null){
                            boolean landmarkDeleted = false;
                    		for(AnatomicLandmark landmark : landmarks){
                                if(landmark.getCAnnotation().getStatus() != 1){
                                    landmarkDeleted = true;
                                }
	                    	}
                    		if(landmarkDeleted){
                    			// Do not save dangling landmarks
                    			continue;
                    		}
                    		LinkedList<CImageGroup> groups = csegment.getImageGroupsByType(7);
                    		if(groups != null && !groups.isEmpty()){
	                    		for(CImageGroup group : groups){
	            					LinkedList<ImageGroupElem> elements = group.getGroupElements();
	                    			int matchingAnnotationsFound = 0;
                                    // One element is counted as the owner. A group matches when it
                                    // has exactly one element more than there are landmarks and
                                    // all the other elements match landmark annotation IDs.
                                    // Example: elements 0, 12 and 15 with landmarks 12 and 15 give
                                    // 2 == 2, a match. Elements 0, 12 and 18 give 1, no match.
                                    int elementsSizeMinusOwner = elements.size() - 1;
	                    			if(landmarks.size() == elementsSizeMinusOwner){
		                    			for(ImageGroupElem element : elements){
		            						for(AnatomicLandmark landmark : landmarks){
		            							if(element.getAnnotationID() > 0 && element.getAnnotationID() == landmark.getCAnnotation().getAnnotationID()){
		            	                    			matchingAnnotationsFound++;
		            							}
		            						}
		                    			}
	                    			}
	                    			if(matchingAnnotationsFound > 0 && matchingAnnotationsFound == elementsSizeMinusOwner){
	                    				continue l3;
	                    			}
	                    			else{
		                    			System.out.println("No matching measurement group found...");
	                    			}
	            				}
                    		}
                    		
            				// Each element stores the landmark annotation's image ID and
            				// annotation ID, which is what loadMainVolumeData matches against on
            				// the next load.
            				CImageGroup measurementGroup = m_ImageController.createNewImageGroupForImage(csegment, 7, measurement.getAnnotation().getName());

            				for(AnatomicLandmark landmark : landmarks){
            					ImageGroupElem imGroupElement = measurementGroup.addNewGroupElement(landmark.getCAnnotation().getAnnotation().getImageID());
	    	                    imGroupElement.setAnnotationID(landmark.getCAnnotation().getAnnotationID());
	    	                }
                    	}
                	}
            	}
            }

            System.out.println("Surgery save: save/update image after all references handled..." + imageId);

            try{
                
                // Update properties of the segment:
                if(csegment.isRootSegment()){
                	// The root gets type 1 before it is written. importExternalSTL looks the root
                	// up by this type through getSpecificSegment(1).
                	csegment.setType(1);
                }
                // The step group lists the original segment's image ID first and the copy's
                // second. It is upserted and also added to the original, so
                // loadOperationStepStateToCurrentDataRecursively can find each child's copy
                // through its type 3 groups.
                if(saveNewOperationStep) {

                    String groupName = opStepName;
                    CImageGroup opStepGroup = new CImageGroup(3, groupName);
                    opStepGroup.addNewGroupElement(inputSegment.getImageID());
                    opStepGroup.addNewGroupElement(csegment.getImageID());
                    opStepGroup = m_ImagingProxy.upsertImageGroup(opStepGroup);
                    opStepGroup.getGroup().setClean();
                    
                    // Add the same op step group to the original segment
                    inputSegment.addOwnedImageGroup(opStepGroup);
                }
                
                // updateSegment writes the segment with its groups and may record more overlay ID
                // mappings. Its exceptions are printed here, so a failed update still returns the
                // segment.
                this.updateSegment(csegment);
                
            }
            catch(Exception e){
                e.printStackTrace(System.out);
            }
        
        return csegment;
    }

    /**
     * Writes the segment through updateImage and copies the result back with updateContents.
     * Before the write, each overlay's original file path is mapped to its current ID. Afterwards,
     * saved overlays with the same path but a new ID go into surfIdsBeforeAfter. Example: x.stl
     * held ID 1001 before and 57 after, so 1001 maps to overlay 57. Overlays sharing a path
     * collapse to the last one listed. If updateImage throws, the heavy load is restored and the
     * exception propagates with no mapping done.
     */
    public void updateSegment(CBoneSegment csegment) throws RemoteException, Exception {

        long startUpdateSegmentMillis = new Date().getTime();

        // Need to know the surface overlay IDs and file paths in order to fix the parent IDs  from temporary to actual
        HashMap<String, Integer> filepathToId = new HashMap<>();
        // detachCsoBytes stays true only when every overlay is already stored. A single unsaved
        // overlay turns it off for both the extract and the reload.
        boolean detachCsoBytes = true;
        LinkedList<CSurfaceOverlay> activeOverlays = csegment.getCSurfaceOverlays();
        for(CSurfaceOverlay surf : activeOverlays){
            String path = surf.getSurfaceOverlay().getOriginalFile();
            Integer id = surf.getId();
            if(! surf.isStoredToDB()){
                detachCsoBytes = false;
            }
            filepathToId.put(path, id);
        }

        boolean useLightWeight = true;

        CBoneSegment heavyLoad = csegment.extractHeavyLoad(useLightWeight, detachCsoBytes);
        CImage savedCimage;
        try {
            savedCimage = m_ImagingProxy.updateImage(csegment);

            csegment.updateContents(savedCimage);
        }
        finally {
            csegment.reloadHeavyLoad(heavyLoad, useLightWeight, true, detachCsoBytes);
        }
        heavyLoad = null;

        if(filepathToId != null && ! filepathToId.isEmpty()){
            LinkedList<CSurfaceOverlay> savedOverlays = savedCimage.getCSurfaceOverlays();
            for(CSurfaceOverlay surf : savedOverlays){
                String path = surf.getSurfaceOverlay().getOriginalFile();
                int newId = surf.getId();

                if(filepathToId.containsKey(path)){
                    int oldId = filepathToId.get(path);

                    if(oldId != newId){
                        System.out.println("Update segment -> Surf id mapping, temp: " + oldId + " to final: " + newId);
                        surfIdsBeforeAfter.put(oldId, surf.getSurfaceOverlay());
                    }
                }
            }
        }


        csegment.getChildren();

        long endUpdateSegmentMillis = new Date().getTime();
        long durationUpdateSegmentMillis = (endUpdateSegmentMillis - startUpdateSegmentMillis);
        System.out.println("updateSegment() took " + durationUpdateSegmentMillis + "ms");
    }

    /**
     * The cast keeps the low 32 bits of System.nanoTime, and negative values are negated. So 0
     * stays 0, and Integer.MIN_VALUE, which has no positive counterpart, stays negative. Two calls
     * within the same nanoTime reading return the same value.
     */
    public static int getNewId(){
        int id = (int) System.nanoTime();

        if(id < 0){
            id *= -1;
        }
        return id;
    }

    /**
     * Writes the overlay's vertices and indices as STL bytes and stores them on the server as a
     * new binary file of ownerImage, named by a random UUID with the .stl extension. Callers set
     * the returned path as the overlay's original file. With no vertices, no bytes are built and a
     * null array still goes to saveBinaryFile. A failure of saveBinaryFile returns null.
     */
    public String saveVerticesFileToDb(CImage ownerImage, CSurfaceOverlay cso, int zSize, double pixelSize) {
	
		String newFilename = null;
		
		Point3f[] vertices =  cso.getVerticesAsPoint3f();
		int indices[] = cso.getAllIndices();

		byte[] stlBytes = null;
		try {
            if(vertices != null && vertices.length > 0){
                stlBytes = StlFileWriter.writeSTLtoBytes(vertices,null, indices);
            }
            else{
                System.out.println("Exception: vertices was " + (vertices == null ? "null" : "empty"));
            }
		}
		catch(Exception e){
		    e.printStackTrace(System.out);
		}
		
		try {
			// Save the new 3D model in .stl format to the server
			newFilename = m_ImagingProxy.saveBinaryFile(
					ownerImage, UUID.randomUUID().toString(), stlBytes, ".stl");

		} catch (Exception e) {
			System.out.println("Surgery: Failed to save STL file as bytes to server");
			e.printStackTrace();
		}
		finally{
			stlBytes = new byte[0];
			stlBytes = null;
		}
		System.out.println("Surgery: New 3D model saved, file target path: " + newFilename);
		return newFilename;
	}
	
	/**
	 * Inserts the CImage segment to DB based on the current image data, name etc.
	 * @param csegment the segment to save
     * @param saveNewOperationStep is a new operation step given as input
	 * 
	 */
	public int saveNewSegmentToDB(CBoneSegment csegment, boolean isMainImage, double pixelSize, boolean saveNewOperationStep, CPatient cpatient, IImagingProxy imagingProxy) throws RemoteException, Exception {
		
        // Fills the segment's ImageInfo in place and inserts the image with its bytes through
        // ImageTools.insertImage. updateContents then copies the inserted image back, which gives
        // the segment the image ID returned at the end. Sub type is 1 for a type 1 segment, 152
        // for a type 1 segment saved as a new step, and 150 for every other type. RemoteException
        // and other errors propagate after the heavy load is restored; an IOException is logged
        // and may show the disk space dialog.
        long startSaveNewSegmentMillis = new Date().getTime();

        ImageInfo imageInfo = csegment.getImageInfo();
		
		imageInfo.setPatientID(cpatient.getPersonID());
		imageInfo.setImageFormat("dcm");
		imageInfo.setImageDate(RxTimeTools.getDateInt());
		imageInfo.setImageTime(RxTimeTools.getTimeInt());	
		imageInfo.setImageType(5);
		imageInfo.setImageSubType(1);

        if(csegment.getType() != 1){
            imageInfo.setImageSubType(150);
        }
        else if(saveNewOperationStep){
            // set also root segment as an operation step
            imageInfo.setImageSubType(152);
        }

		imageInfo.setBitDepth(16);
		
		imageInfo.setImageFormat("dcm");
		imageInfo.setImageSource(6);

		System.out.println("saveNewSegmentToDB: CImage ImageInfo pixelsize: " + pixelSize);
		// Pixel size is stored in whole micrometres, truncated: 0.2 mm gives 200 and 0.1234 mm
		// gives 123.
		imageInfo.setPixelSize((int) (pixelSize * 1000));

		// The bytes are read before extractHeavyLoad runs, so the insert sends what the segment
		// held at that point.
		byte[] bytedata = csegment.getArrImage();
		
		boolean SAVE_WITHOUT_DATA = false;
		
        boolean detachCsoBytes = true;
        CBoneSegment heavyLoad = csegment.extractHeavyLoad(SAVE_WITHOUT_DATA, detachCsoBytes); // Remove potential heavy load

		if(SAVE_WITHOUT_DATA){
			bytedata = null; // = just insert into the database and skip save to file
		}
		
		try {

            long startInsertMillis = new Date().getTime();

            IDicomServices dicomServices = (IDicomServices)m_App.getServiceProvider(IDicomServices.class);

			CImage insertedCImage = ImageTools.insertImage(imagingProxy, cpatient, null, csegment, null, bytedata, 0, false, false, null, SAVE_WITHOUT_DATA, dicomServices);

            long endInsertMillis = new Date().getTime();
            long durationInsertMillis = (endInsertMillis - startInsertMillis);
            System.out.println("Inserting new segment to DB took " + durationInsertMillis + "ms");

			// On a caught IOException this copy-back is skipped, and the method returns the ID the
			// segment held before the insert.
			csegment.updateContents(insertedCImage);
		}
        catch (IOException e) {
            RxLogWriter.writeStackTrace(e);

            if (!diskSpaceWarningShown) {
                diskSpaceWarningShown = true;
                JOptionPane.showMessageDialog(m_App.getMainFrame(),
                        "<html>File system error occurred during the saving process. <br /><br />Please ensure that the target disk contains enough free space for the saving process.</html>",
                        ResImg3D.MSG_ERROR,
                        JOptionPane.ERROR_MESSAGE); 
            }
        }
        
        finally {
            // Revert the heavy data load
            csegment.reloadHeavyLoad(heavyLoad, SAVE_WITHOUT_DATA, true, detachCsoBytes);
        }
        heavyLoad = null;

        csegment.getChildren();

        long endSaveNewSegmentMillis = new Date().getTime();
        long durationSaveNewSegmentMillis = (endSaveNewSegmentMillis - startSaveNewSegmentMillis);
        System.out.println("saveNewSegmentToDB() took " + durationSaveNewSegmentMillis + "ms");
		
		return csegment.getImageID();
	}

	/**
	 * Collects segments with data only when the root has children, and returns the first one in
	 * that list whose data contains the point. With no children, or no match, the root itself is
	 * returned. A null root returns null.
	 */
	public CBoneSegment findVoxelOwnerSegment(Point3d voxelPoint) {
	
		if (m_rootSegment == null) return null;
		
		ArrayList<CBoneSegment> segments = new ArrayList<CBoneSegment>();
		CBoneSegment resultSegment = m_rootSegment;
		
		if(resultSegment.hasSegmentChilds()){
			m_rootSegment.getSegmentsWithNonNullDataRecursively(segments);
		}
		
		boolean segmentContainsVoxelPoint = false;
		
		for(CBoneSegment segment : segments){
			segmentContainsVoxelPoint = segment.checkIfContainsVoxelPoint(voxelPoint);
			if(segmentContainsVoxelPoint){
				resultSegment = segment;
				break;
			}
		}
	
		if((resultSegment == null)) {
			RxLogWriter.writeLogMsg("No owner segment found for target point: " + voxelPoint);
		}
	
		return resultSegment;
	}
	
	/**
	 * Needs a loaded root. Without child segments the list stays empty, whatever the root's own
	 * selection.
	 */
	public ArrayList<CBoneSegment> getAllSelectedSegments() {
		ArrayList<CBoneSegment> segments = new ArrayList<CBoneSegment>();
		CBoneSegment resultSegment = m_rootSegment;
		
		if(resultSegment.hasSegmentChilds()){
			m_rootSegment.getSelectedSegmentsRecursively(segments);
		}
		
		return segments;
	}

    /**
     * Needs a loaded root. Without child segments the list stays empty.
     */
    public ArrayList<CBoneSegment> getAllSegmentsWithoutChilds() {
        ArrayList<CBoneSegment> segments = new ArrayList<CBoneSegment>();
        CBoneSegment resultSegment = m_rootSegment;

        if(resultSegment.hasSegmentChilds()){
            m_rootSegment.getAllSegmentsWithoutChildsRecursively(segments);
        }

        return segments;
    }

    public void unselectParentsRecursively() {
        m_rootSegment.unselectParentsRecursively();
    }
	
	/**
	 * Start folder for both file choosers. Only the export stores the chosen folder here, so the
	 * import opens where the last export went.
	 */
	File previousFolder = null;

	/** Exports the segments and models of the surgery plan as STL files for ProModel:
	 *  once in final position into the selected folder and once in original orientation
	 *  into a subfolder, together with a combined model of all segments
	 */
	public void exportSurgeryPlanForProModel() {
		
		// Asks for a folder, creates it if missing, and writes every segment mesh and dental model
		// twice. The first pass writes them in final position into that folder, the second in
		// original orientation into its original_orientation subfolder. Only the second pass's
		// meshes are merged into full.stl in the subfolder. With no selection the method returns.
		// Any exception is printed, and the final message always prints.
		try{
			JFileChooser chooser = null;
			chooser = new JFileChooser(previousFolder);
			chooser.setApproveButtonText(RxText.L_SELECT);
			chooser.setDialogTitle(ResImg3D.L_FOLDER_TO_EXPORT_STLS);
			chooser.setDialogType(JFileChooser.OPEN_DIALOG);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.showDialog(null, ResImg.L_EXPORT);

			File folder = chooser.getSelectedFile();
			
			if(folder == null) {
			    System.out.println("Export Plan: No target output selected. Aborting...");
			    return;
			}
			if (!folder.exists() || !folder.isDirectory()) {
				folder.mkdirs();
			}
			
			previousFolder = folder;

            // This is the master segment from which we go through the whole tree and export all STLs for
			CBoneSegment segment = this.getRootSegment();

			// The root starts at level 1 with element number 1, so its file name starts with
			// segment_1-1_ followed by its name.
			int segNum = 1;
			ArrayList<IndsAndVerts> indicesAndVertices = new ArrayList<IndsAndVerts>();

			boolean exportInFinalPosition = true;
			exportSegmentAndContentsRecursively(folder, segment, segNum, 1, indicesAndVertices, exportInFinalPosition);
			
			// Create subfolder for untransformed model
			
			folder = new File(folder.getAbsoluteFile() + FileTools.getFileSeparator() + "original_orientation");
			
			if (!folder.exists() || !folder.isDirectory()) {
				folder.mkdirs();
			}
			
			indicesAndVertices = new ArrayList<IndsAndVerts>();
			exportInFinalPosition = false;
            exportSegmentAndContentsRecursively(folder, segment, segNum, 1, indicesAndVertices, exportInFinalPosition);
			
			// The name lacks the .stl ending, so it becomes full.stl.
			String fullSegmentFileName = "full";
			
			if(! fullSegmentFileName.toLowerCase().endsWith(".stl")){
				fullSegmentFileName += ".stl";
			}
			
			File output = new File(folder.getAbsolutePath() + FileTools.getFileSeparator() + fullSegmentFileName);
	
			SurgeryOperators.generateSTL(indicesAndVertices, output, null);
	
		} 
		catch (Exception e) {
			e.printStackTrace(System.out);
		} finally {
			System.out.println("SurgeryContainer.exportSurgeryPlanForProModel(): ALL DONE");
		}
	}
	
	/**
	 * Writes this segment's mesh, then walks its children. Segments recurse one level deeper, and
	 * dental models and segmented teeth are written as _MODEL files named after the parent. The
	 * counter e numbers every child, annexes included. Example: a level 1 root with children
	 * maxilla, a dental model and mandible gives segment_2-1_ for the maxilla, segment_1-2_ plus
	 * the root name plus _MODEL for the model, and segment_2-3_ for the mandible.
	 */
	public void exportSegmentAndContentsRecursively(File folder, CBoneSegment segment, int recursionLevel, int elementNroOnLevel, ArrayList<IndsAndVerts> indicesAndVertices, boolean exportInFinalPosition){

		System.out.println("Exporting surg plan data: " + recursionLevel);
		
        HashMap<Integer, SurfaceOverlayModel> soms = m_ImplantPlanModel.getSurfaceOverlayModels();
		
		if (segment == null) {
			System.out.println("Failed to export segment " + recursionLevel + ": null");
			return;
		}
		
        // Check if the segment has data, otherwise skip
        RawImage rawImage = segment.getRawImage();
        short[][] data = null;

        if(rawImage != null){
            data = rawImage.getData16();
        }
        else{
            System.out.println("rawImage was null");
        }

        String segmentFilename = "segment_" + recursionLevel + "-" + elementNroOnLevel + "_" + segment.getName();

        // A segment without 16-bit data writes no file, but its children are still walked. A root
        // with children is never meshed.
        if(rawImage == null || data == null || data.length < 1){
            System.out.println("Cannot export segment " + segmentFilename + " - data is missing (BUT continuing recursive iteration of the segment tree)");
        }
        else{
	        if(segment.isRootSegment() && segment.hasSegmentChilds()){
	            // Render omitted
	        }
	        else{
	            try{
			
					// generateSegmentMesh also adds a type 15 model to the view and the action
					// controller each time. An export therefore leaves those models loaded until
					// removeSegmentSurfaceOverlayModels drops them.
					SurfaceOverlayModel som = generateSegmentMesh(segment, getBoneSegmentDefaultColor(segment.getType()));
					
					
					int[] origIndices = som.getSurfaceOverlay().getAllIndices();
					// The indices are copied, so the STL file and the merged list get their own
					// array instead of the overlay's.
					int indices[] = new int[origIndices.length];
					System.arraycopy(origIndices, 0, indices, 0, indices.length);
					Point3f vertices[] = turnVerticesToFinalPosition(segment, som, exportInFinalPosition);
			
					try {
						String fileWithoutExt = folder.getAbsolutePath() + FileTools.getFileSeparator() + segmentFilename;
						// checkForIdenticalFilenames picks the output file for a name that may
						// already exist. The _MODEL files below are written to their fixed name.
						File output = FileTools.checkForIdenticalFilenames(fileWithoutExt, "stl");
						StlFileWriter.writeSTL(vertices,null,indices, output);
					} catch (Exception e) {
						e.printStackTrace(System.out);
					}
					
					IndsAndVerts indsAndVerts = new IndsAndVerts(indices, vertices);
					indicesAndVertices.add(indsAndVerts);
	
	            }
	            catch(Exception e){
	                System.out.println("Failed to export segment " + segmentFilename + " : " + e.getMessage());
                    e.printStackTrace(System.out);
	            }
	        }
        }
        
        int e = 1;
        for (ISegmentTreeElem elem : segment.getChildren()) {
        	
            if (elem instanceof CBoneSegment) {
            	exportSegmentAndContentsRecursively(folder, (CBoneSegment)elem, recursionLevel+1, e, indicesAndVertices, exportInFinalPosition);
            }
            else {
            	SegmentAnnex annexElem  = (SegmentAnnex)elem;
            	String annexFilename = "segment_" + recursionLevel + "-" + e + "_" + segment.getName() + "_MODEL";
            	
				if (annexElem.getType() == SegmentAnnex.Type.DENTAL_MODEL
						|| annexElem.getType() == SegmentAnnex.Type.SEGMENTED_TOOTH) {
					
	                CSurfaceOverlay csurfOverlay = annexElem.getSurfaceOverlay();
	                Point3f vertices[] = csurfOverlay.getVerticesAsPoint3f();
	                float[] verticesF = csurfOverlay.getVerticesF();
	                
	                if (vertices != null && vertices.length >= 1){
	            		System.err.println("No dental model vertices to export -> loading from the DB");
	            	}
		            else if(verticesF != null && verticesF.length >= 3 && verticesF.length % 3 == 0){
		                vertices = new Point3f[verticesF.length / 3];
		                
		                // Flat floats are grouped in threes, with point n taking floats 3n to
		                // 3n+2, so 9 floats give 3 points. Lengths not divisible by 3 fall to the
		                // message branch.
		                for(int i = 0, n = 0; n < vertices.length; n++){
		                    Point3f newPoint = new Point3f(verticesF[i], verticesF[i+1], verticesF[i+2]);
		                    vertices[n] = newPoint;
		                    i += 3;
		                }
		            }
		            else{
		                System.err.println("Could not export dental model for segment '" + segment.getName() + "': vertices f length: " + (verticesF != null ? verticesF.length : "null"));
		            }
		            
		            try {
						
	                	// A model already loaded under the overlay's ID is reused for the
	                	// transform. Otherwise a temporary model is built from the overlay at the
	                	// current pixel size.
	                	SurfaceOverlayModel selectedModel = soms.containsKey(csurfOverlay.getId()) ? soms.get(csurfOverlay.getId()) : new SurfaceOverlayModel(csurfOverlay, m_ImageController.getPixelSizeMM());
	                	vertices = turnVerticesToFinalPosition(segment, selectedModel, exportInFinalPosition);
	                	File outputFilePath = new File(folder.getAbsolutePath()
								+ FileTools.getFileSeparator() + annexFilename + ".stl");
						int indices[] = csurfOverlay.getAllIndices();
	                	StlFileWriter.writeSTL(vertices, null, indices, outputFilePath);
	                    
	                }
		            catch(Exception e1){
	                	e1.printStackTrace(System.out);
	                }
				}
				else if (annexElem.getType() == SegmentAnnex.Type.IMPLANT) {
				}
            }
        	e++;
		}
	}
	

	/** Moves the vertices of the surface overlay model with the segment transform
	 * @param segment the owner segment
	 * @param som the surface overlay model whose vertices are moved
	 * @return the moved vertices
	 */
	private Point3f[] turnVerticesToFinalPosition(CBoneSegment segment, SurfaceOverlayModel som, boolean applySegmentMovements){
	
		// The segment transform S (without applySegmentMovements, only the mesh's own placing) is
		// prefixed with a translation by minus the head-oriented reference centre c, so each vertex
		// v becomes S·v − c.
		Matrix4d segmentMatrix = som.getBoneSegmentTransform(applySegmentMovements ? segment : null);
		// Returns new points and leaves the model's own vertices unchanged, and a null head
		// orientation counts as identity. For type 15 overlays, which generateSegmentMesh creates,
		// the translation of the transform is replaced by the segment's corner in millimetres when
		// segment movements are not applied.
		if (!applySegmentMovements && som.getSurfaceOverlay().getType() == 15)
			segmentMatrix.setTranslation(segment.getCornerMM());
		
		Vector3d centerInHeadOrientation = segment.getCenterOfReferenceCoordinate();
		Matrix4d headOrientation = segment.getHeadOrientationInWorld();
		
		if(headOrientation == null){
			headOrientation = new Matrix4d();
			headOrientation.setIdentity();
		}
		
		// Matrix4d.transform on a Vector3d applies only the rotation and scale part, so the
		// reference centre is rotated into head orientation with no translation added.
		headOrientation.transform(centerInHeadOrientation);
	
		// Move center to refcoordinate system center and then back...
		Matrix4d centerInHeadOrientationMat = new Matrix4d();
		centerInHeadOrientationMat.setIdentity();
		centerInHeadOrientationMat.setTranslation(new Vector3d(centerInHeadOrientation));
		centerInHeadOrientationMat.invert();
		// mul(A, S) stores A·S, so the −c offset applies after the segment transform. Example:
		// with S identity and c = (50, 40, 30), a vertex at (60, 40, 30) ends at (10, 0, 0).
		segmentMatrix.mul(centerInHeadOrientationMat, segmentMatrix);

		Point3f[] origVertices = som.getSurfaceOverlay().getVerticesAsPoint3f();
		
		Point3f vertices[] = new Point3f[origVertices.length]; 
		
		// Each point is copied before it is transformed, so the arrays returned by
		// getVerticesAsPoint3f are not altered.
		for(int i = 0; i < vertices.length; i++){
			Point3f pnt = new Point3f(origVertices[i]);
			segmentMatrix.transform(pnt);
			vertices[i] = pnt; // Should be redundant: just to make sure that the reference holds
		}
        
        return vertices;
	}

    /**
     * A null landmark gives null. Otherwise the result is the owner of its annotation, or null
     * when no segment holds it.
     */
    public CBoneSegment getOwnerSegmentOfAnatomicLandmark(AnatomicLandmark landmark){
        if(landmark == null){
            return null;
        }

        return getOwnerSegmentOfAnnotation(landmark.getCAnnotation());
    }

    /**
     * Every landmark annex of the given type in the tree model, not only the first, is removed
     * from the tree, and a new annotation built from it is added to the target. When none is
     * found, the root's first active annotation of the matching sub type is copied to the target
     * and deleted from the root by its annotation number. With no such annotation nothing changes.
     */
    public void moveLandmarkToTargetSegment(AnatomicLandmark.Type landmarkType, CBoneSegment targetSegment){
		
		ArrayList<ISegmentTreeElem> anatomicLandmarks = m_SegmentTreeModel.getAllSegmentAnnexes(SegmentAnnex.Type.ANATOMIC_LANDMARK);
		boolean landmarkFound = false;
		for(ISegmentTreeElem elem : anatomicLandmarks){
			if(elem instanceof SegmentAnnex){
				SegmentAnnex annex = (SegmentAnnex) elem;
				AnatomicLandmark landmark = annex.getAnatomicLandmark();
				
				if(landmark != null && landmark.getType() == landmarkType){
					// We want to assign this landmark to the target segment
					// i.e. remove it from its current segment annex item and add its annotation to new segment
					m_SegmentTreeModel.removeNodeFromParent(elem);
					CAnnotation newAnno = landmark.createNewCAnnotation();
					targetSegment.addAnnotation(newAnno);
					landmarkFound = true;
				}
			}
		}
		
		if(!landmarkFound){
		    // Try to pick the landmark from the root segment
			System.err.println("DEBUG: find missing landmark anno frmo ROOT");
			CAnnotation cannoToRemoveFromRoot = null;
			for(CAnnotation canno : m_rootSegment.getCAnnotations()){
				if(canno.getStatus() == 1 && canno.getSubType() == landmarkType.getAnnotationType()){
					cannoToRemoveFromRoot = canno;
					targetSegment.addAnnotation(new CAnnotation(canno));
					break;
				}
			}
			
			if(cannoToRemoveFromRoot != null){
				m_rootSegment.deleteAnnotation(cannoToRemoveFromRoot.getAnnotationNumber());
			}
		}
	}

    /**
     * The maxilla list is checked first and the mandible list second, so a type listed in both
     * ends up on the mandible. A type in neither list is not moved.
     */
    public void moveLandmarkToMaxillaOrMandible(AnatomicLandmark landmark){

        boolean belongsToRoot = true;

        // Try to move to maxilla first
        CBoneSegment maxillaSegment = getSpecificSegment(2);
        if(maxillaSegment != null){
            for(AnatomicLandmark maxillaLandmark : m_ActionController.getAnatomicLandmarks(4)){
                if(landmark.getType() == maxillaLandmark.getType()){
                    moveLandmarkToTargetSegment(landmark.getType(), maxillaSegment);
                    belongsToRoot = false;
                }
            }
        }

        // Try to move to mandible next
        CBoneSegment mandibleSegment = getSpecificSegment(7);
        if(mandibleSegment != null){
            for(AnatomicLandmark maxillaLandmark : m_ActionController.getAnatomicLandmarks(3)){
                if(landmark.getType() == maxillaLandmark.getType()){
                    moveLandmarkToTargetSegment(landmark.getType(), mandibleSegment);
                    belongsToRoot = false;
                }
            }
        }
    }

    /**
     * Children are searched before the root, which is appended last, so an annotation held by a
     * child is reported there. Matching uses the list's contains check.
     */
    public CBoneSegment getOwnerSegmentOfAnnotation(CAnnotation annotation){
		if(m_rootSegment == null || annotation == null){
			return null;
		}
		ArrayList<CBoneSegment> segments = m_rootSegment.getChildSegmentsRecursively(false);
	    segments.add( m_rootSegment);
		for(CBoneSegment segment : segments){
			if(segment.getCAnnotations().contains(annotation)){
				return segment;
			}
		}
		return null;
	}
	
    /**
     * Searches the given segment and all its children. The root only has to be loaded; it need not
     * be the segment searched.
     */
    public boolean checkIfAnatomicLandmarkBelongsToSpecificSegment(AnatomicLandmark landmark, CBoneSegment segment){
        CAnnotation annotation = landmark.getCAnnotation();

        if(m_rootSegment == null || annotation == null){
            return false;
        }
        ArrayList<CBoneSegment> segments = segment.getChildSegmentsRecursively(false);
        segments.add(segment);
        for(CBoneSegment s : segments){
            if(s.getCAnnotations().contains(annotation)){
                return true;
            }
        }
        return false;
    }

	/**
	 * Looks at direct children only and returns the first dental model annex that neither belongs
	 * to the root nor is a post-op model. Any child that is not a CBoneSegment must be a
	 * SegmentAnnex, because it is cast without a check.
	 */
	public CSurfaceOverlay getCSurfaceOverlayOfSegment(CBoneSegment segment){
		for (ISegmentTreeElem elem : segment.getChildren()) {
			if (!(elem instanceof CBoneSegment)) {
				SegmentAnnex annexElem = (SegmentAnnex) elem;
				if(annexElem.getType() == SegmentAnnex.Type.DENTAL_MODEL){
					
					if(annexElem.getSurfaceOverlay() != null && ! (annexElem.getSurfaceOverlay().belongsToRoot()) && ! annexElem.getSurfaceOverlay().isPostOpDentalModel()){
						
						return annexElem.getSurfaceOverlay();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Only active overlays are searched, children before the root. An ID found nowhere returns
	 * null.
	 */
	public CBoneSegment getOwnerSegmentOfSurfaceOverlay(int overlayID){
		
		if(m_rootSegment == null){
			return null;
		}
		
		ArrayList<CBoneSegment> segments = m_rootSegment.getChildSegmentsRecursively(false);
		segments.add( m_rootSegment);
		
		for(CBoneSegment segment : segments){
			for(CSurfaceOverlay overlay : segment.getActiveCSurfaceOverlays()){
				if(overlay.getId() == overlayID){
					return segment;
				}
			}
		}
		
		return null;
	}

	/**
	 * Returns the first segment of the given type in child order, checking the root last. A null
	 * root gives null.
	 */
	public CBoneSegment getSpecificSegment(int type){
		
		if(m_rootSegment == null){
			return null;
		}
		
		ArrayList<CBoneSegment> segments = m_rootSegment.getChildSegmentsRecursively(false);
		segments.add( m_rootSegment);
		
		for(CBoneSegment segment : segments){
			if(segment.getType() == type){
				return segment;
			}
		}
		
		return null;
	}

	public CImage getOpStepMandibleCImage() {
		return m_selectedOperationStepMandible;
	}
	
	/**
	 * A landmark gets a sphere only if it is defined and the action controller's show-ceph-points
	 * flag is on. With the flag off, the list is empty.
	 */
	public ArrayList<BranchGroup> getCephPointsBranchGroups(int conf, boolean includeHeadOrientation, boolean includeSegmentTransform) {
		
		ArrayList<BranchGroup> bgs = new ArrayList<BranchGroup>();
		
		for(AnatomicLandmark landmark : m_ActionController.getAnatomicLandmarks(conf)){
			if(! landmark.isUndefined() && m_ActionController.getShowCephPoints()){
				BranchGroup bg = createSphereBranchGroup(landmark, includeHeadOrientation, includeSegmentTransform);
				bgs.add(bg);
			}
		}
		
		return bgs;
	}
	
    /**
     * Unlike getCephPointsBranchGroups, every root tip gets a sphere, with no defined check and no
     * show-flag check.
     */
    public ArrayList<BranchGroup> getRootTipBranchGroups(boolean includeHeadOrientation, boolean includeSegmentTransform) {
        
        ArrayList<BranchGroup> bgs = new ArrayList<BranchGroup>();
        
        for(AnatomicLandmark landmark : m_ActionController.getRootTips()){
            BranchGroup bg = createSphereBranchGroup(landmark, includeHeadOrientation, includeSegmentTransform);
            bgs.add(bg);
        }
        
        return bgs;
    }

    /** Gets the measurement branch groups for Surgery
     */
    public ArrayList<BranchGroup> getAnatomicLandmarkAnnotationBranchGroups() {
        
        // Only valid annotations of type 2 produce a shape, which the model builds with this
        // container passed in.
        ArrayList<BranchGroup> bgs = new ArrayList<BranchGroup>();
        
        for(AnatomicLandmarkAnnotationModel model : m_ActionController.getAnatomicLandmarkAnnotationMeasurementModels()){
        	if(model.getAnnotation().isValid() && model.getAnnotation().getType() == 2) {
                BranchGroup bg = model.getSurgeryDistanceMeasurementShape(this);
                bgs.add(bg);
        	}
        }
        
        return bgs;
    }
    
	/**
	 * The sphere of radius 1.5 sits at the landmark's coordinates as SurgeryOperators transforms
	 * them for the owner segment, with head orientation and segment transform included as
	 * requested. A landmark without an owner passes a null owner on.
	 */
	protected BranchGroup createSphereBranchGroup(AnatomicLandmark landmark, boolean includeHeadOrientation, boolean includeSegmentTransform){
		
		Sphere sphere = new Sphere(1.5f);
		Color3f color3f = new Color3f(landmark.getColor());
		
        Appearance sphereAppearance = ControlledShape3D.createAppearance(color3f.x, color3f.y, color3f.z);
        sphere.setCapability(19);
        sphere.setCapability(15);
        sphere.setAppearance(sphereAppearance);
        
		CBoneSegment ownerSegment = getOwnerSegmentOfAnatomicLandmark(landmark);
		Point3d point = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(landmark, ownerSegment, includeHeadOrientation, includeSegmentTransform);
		
		Transform3D t = new Transform3D();
	    t.setTranslation(new Vector3d(point.x, point.y, point.z));
	    
	    TransformGroup pointTransformGroup = new TransformGroup();
		pointTransformGroup.setCapability(18);
		pointTransformGroup.setCapability(14);
		pointTransformGroup.setCapability(12);
		pointTransformGroup.setCapability(13);
		
		pointTransformGroup.setTransform(t);
		pointTransformGroup.addChild(sphere);
	    
	    BranchGroup bg = new BranchGroup();
	    bg.setCapability(17);
	    bg.addChild(pointTransformGroup);
	    
	    return bg;
	}
	
	/**
	 * Converts each defined landmark from millimetres to voxel indices with the z axis flipped.
	 * The module key selects the landmark list: explorer gives 2 and surgery gives 0, with surgery
	 * winning when both match. Any other key returns an empty map. Example: pixel size 0.2 mm,
	 * point (10, 20, 30) mm and 400 slices give (50, 100, 150), then z = 400 − 150 = 250.
	 */
	public HashMap<AnatomicLandmark, Point3d> getAnatomicLandmarksAsTransformedVoxelPoints(String moduleKey){
		
		HashMap<AnatomicLandmark, Point3d> points = new HashMap<AnatomicLandmark, Point3d>();
        double pixelSize = m_ImageController.getPixelSizeMM();
        int sizeZ = m_ImageController.getSizeZ();
        
        int conf = -1;
        
        if(Constant3D.keyOfExplorer(moduleKey)){
            conf = 2;
        }
        if(Constant3D.keyOfSurgery(moduleKey)){
        	conf = 0;
        }
        		
        if(conf == -1){
        	return points;
        }
        
		for(AnatomicLandmark landmark : m_ActionController.getAnatomicLandmarks(conf)){
			if(! landmark.isUndefined()){
	            
				CBoneSegment owner = getOwnerSegmentOfAnatomicLandmark(landmark);
	            Point3d voxelPoint = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(landmark, owner, false, true);

	            voxelPoint.scale(1.0/pixelSize);
	            voxelPoint.z = (float) (sizeZ - voxelPoint.z);

	            points.put(landmark, voxelPoint);
			}
		}
		return points;
	}

    /**
     * Uses the same conversion as getAnatomicLandmarksAsTransformedVoxelPoints for all root tips,
     * without the defined check.
     */
    public HashMap<AnatomicLandmark, Point3d> getRootTipsAsTransformedVoxelPoints(){

        HashMap<AnatomicLandmark, Point3d> points = new HashMap<AnatomicLandmark, Point3d>();
        double pixelSize = m_ImageController.getPixelSizeMM();
        int sizeZ = m_ImageController.getSizeZ();

        for(AnatomicLandmark landmark : m_ActionController.getRootTips()){
            CBoneSegment owner = getOwnerSegmentOfAnatomicLandmark(landmark);
            Point3d voxelPoint = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(landmark, owner, false, true);

            voxelPoint.scale(1.0/pixelSize);
            voxelPoint.z = (float) (sizeZ - voxelPoint.z);

            points.put(landmark, voxelPoint);
        }
        return points;
    }

    /**
     * Extract current state of surgery plan as a new operation step or intermediate step
     * @param name
     * @param type
     * @param progressMonitor
     */
    public void extractOperationStep(String name, int type, ProgressMonitor progressMonitor){
        // Saves the tree first when any segment lacks a positive image ID; models are not checked.
        // Types 2 and 3 write a final copy as type 1 named name, plus a copy of the given type
        // named name plus " intermediate", linked by a type 5 group owned by the final copy. Type
        // 6 first removes an existing initial step. The finally block hands the overlay ID map on
        // even after the empty-name return or an exception.
        try{
            if(name == null || name.isEmpty()){
                System.out.println("Operation step extract cancelled -> no name specified...");
                return;
            }

            // If all segments are in DB, no need to save again
            boolean areAllSegmentsInDB = areAllSegmentsInDB(m_rootSegment, false);

            if(! areAllSegmentsInDB){
                System.out.println("DEBUG: Save original data in DB before Op Step extraction...");
                this.saveDataAndUpdateReferences();
                System.out.println("DEBUG: Save original data in DB before Op Step extraction... DONE");

                if(progressMonitor != null){
                    progressMonitor.setProgress(30);
                }
            }

            System.out.println("Generating copy of the segment tree...");

            HashMap<Integer, Integer> surfParentIdMap = new HashMap<Integer,Integer>();

            if(type == 3 || type == 2){
                // 1) First save the non intermediate step
                // 2) Save the intermediate step copy
                // 3) Stitch the two step together: refer to intermed from actual step only

                String opStepName = name + " intermediate";

                CBoneSegment finalStep = saveTreeChildsRecursivelyInReversedOrder(m_rootSegment, true, m_rootSegment.getPixelSizeMM(), 1, name, surfParentIdMap);
                CBoneSegment intermedStep = saveTreeChildsRecursivelyInReversedOrder(m_rootSegment, true, m_rootSegment.getPixelSizeMM(), type, opStepName, surfParentIdMap);

                // The link group belongs to the final step and lists the intermediate step's image
                // ID. An upsert failure is printed, and the unsaved group is still added to the
                // final step.
                CImageGroup opStepIntermedToFinalGroup = m_ImageController.createNewImageGroupForImage(finalStep, 5, null);
                opStepIntermedToFinalGroup.addNewGroupElement(intermedStep.getImageID());

                try {
                    opStepIntermedToFinalGroup = m_ImagingProxy.upsertImageGroup(opStepIntermedToFinalGroup);
                }
                catch(Exception e){
                    e.printStackTrace();
                }

                finalStep.addOwnedImageGroup(opStepIntermedToFinalGroup);

                if(progressMonitor != null){
                    progressMonitor.setProgress(50);
                }
            }
            // Types 1, 4, 5 and 6 each save a single copy of that type named name. Any type
            // outside 1 to 6 saves nothing but still passes through the finally block.
            if(type == 5){
                saveTreeChildsRecursivelyInReversedOrder(m_rootSegment, true, m_rootSegment.getPixelSizeMM(), 5, name, surfParentIdMap);
            }
            if(type == 4){
                saveTreeChildsRecursivelyInReversedOrder(m_rootSegment, true, m_rootSegment.getPixelSizeMM(), 4, name, surfParentIdMap);
            }
            if(type == 1) {
                saveTreeChildsRecursivelyInReversedOrder(m_rootSegment, true, m_rootSegment.getPixelSizeMM(), 1, name, surfParentIdMap);
            }
            
            // Save an original operation step
            if(type == 6){
            	
            	// Check if one exists, and if it does, delete it and its segments
            	tryToRemoveInitialOperationStep();
            	
                // tryToRemoveInitialOperationStep runs before the new copy is written, so any type
                // 6 step it finds is deleted first.
                saveTreeChildsRecursivelyInReversedOrder(m_rootSegment, true, m_rootSegment.getPixelSizeMM(), 6, name, surfParentIdMap);
            }

            System.out.println("Generating copy of the segment tree DONE");

            if(progressMonitor != null){
                progressMonitor.setProgress(75);
            }
        }
        finally {
            // Runs even after the early return for an empty name, passing on whatever earlier
            // saves left in surfIdsBeforeAfter.
            updateSurfIdsInActionController();
            if(progressMonitor != null){
                progressMonitor.setProgress(90);
            }
        }
    }


    /**
     * Reads the first sub image ID of each active type 3 group on the root and fetches those
     * images. It deletes the first one with attribute 1802 equal to 1 and step type 6, together
     * with its segment tree. The group reference is removed only when that deletion reports
     * success, and the search stops at that image either way. Exceptions are printed, including
     * the one from a group without sub image IDs.
     */
    public void tryToRemoveInitialOperationStep() {
        
        try {
            LinkedList<CImageGroup> rootOpStepGroups = m_rootSegment.getImageGroupsByType(3);
            
            HashMap<Integer, CImage> initialSegmentMap = new HashMap<Integer,CImage>();
            
            for (CImageGroup rootOpStepGroup : rootOpStepGroups) {
                if (rootOpStepGroup.getGroup().getStatus() != 1) {
                    continue;
                }

                int[] subImageIds = rootOpStepGroup.getSubImageIds();

                int opStepImageId = subImageIds[0];

                ImageInfo imInfoProto = new ImageInfo();
                imInfoProto.setPatientID(m_surgeryUI.getModule().getPatient().getPersonID());
                imInfoProto.setImageID(opStepImageId);
                LinkedList<ImageInfo> imageInfos = m_ImagingProxy.selectImageInfo(imInfoProto);

                for (ImageInfo imInfo : imageInfos) {
                    CImage cim = m_ImagingProxy.getCImage(imInfo, false, false);
                    // Check that we have an operation step of the original type
                    if (cim.getIntAttrib(1802) == 1
                            && cim.getAttrib(1803).getIntValue() == 6) {
                    	// Remove both the op step AND its segment tree completely
                    	// Deletion stops at the first matching type 6 step.
                    	if (deleteSegmentsRecursively(cim))
                    		deleteOpStepGroupReference(cim);
                    	return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Requires a positive image ID on the segment and, recursively, on every child from
     * getChildSegments(true); all children are visited even after one fails. With checkModels,
     * each active overlay must also be stored. An ID of 0 returns false quietly, and a negative ID
     * also prints a message.
     */
    public boolean areAllSegmentsInDB(CBoneSegment segment, boolean checkModels){

        boolean areSegmentsInDb = segment.getImageID() > 0;
        
        if (areSegmentsInDb) {
            ArrayList<CBoneSegment> childSegments = segment.getChildSegments(true);
            
            if(childSegments != null && ! childSegments.isEmpty()){
                for(CBoneSegment childSeg : childSegments){
                    boolean areChildSegmentsInDb = areAllSegmentsInDB(childSeg, checkModels);
                    areSegmentsInDb = areSegmentsInDb && areChildSegmentsInDb;
                }
            }
            if(checkModels && areSegmentsInDb){
                // If this part of the start segment non-model check succeeded, we do an additional check on the models of this segment:
                // Are they also saved to DB?
                boolean areModelsInDB = true;

                List<CSurfaceOverlay> csus = segment.getActiveCSurfaceOverlays();
                if(csus != null && ! csus.isEmpty()){
                    for (CSurfaceOverlay csu : csus) {
                        areModelsInDB = areModelsInDB && csu.isStoredToDB();
                    }
                }

                areSegmentsInDb = areSegmentsInDb && areModelsInDB;
            }
        }
        
        if(segment.getImageID() < 0){
        	System.out.println("Exception! segment id was " + segment.getImageID());
        }

        return areSegmentsInDb;
    }

    /**
     * Creates a copy of the segment with its active annotations and matrices for a new operation step
     */
    private CBoneSegment copySurgeryContent(CBoneSegment segment, HashMap<Integer, Integer> surfParentIdMap, int opStepType){
    	
    	// Builds the step copy keeping image path and UID, and records opStepType in attribute
    	// 1803 when it is positive. It copies active annotations and status 1 matrices. For type 5
    	// matrices of segments not of type 1, 2 or 7, step type 3 resets those below a type 2
    	// segment to identity, and step type 2 resets those below a type 7 segment. Example: in a
    	// type 3 step, a segment under the maxilla gets identity while the maxilla keeps its
    	// matrix.
    	boolean extractOpStep = opStepType > 0;
    	
        boolean keepImagePathAndUID = true;
        CBoneSegment newOperationStepSegment = new CBoneSegment(segment, segment.getType(), keepImagePathAndUID);

        if(extractOpStep){
            ImageAttrib stepAttrib = new ImageAttrib();
            stepAttrib.setAttribType(1803);
            stepAttrib.setIntValue(opStepType);
            newOperationStepSegment.replaceAttribute(stepAttrib);
        }

        if(segment.isRootSegment()){
            // Adjust attributes accordingly if needed when a new root is created
            newOperationStepSegment.setRootSegment();
        }
        else if(extractOpStep){
            // Mark the copied sub segments as operation step copies
            newOperationStepSegment.getImageInfo().setImageSubType(150);
        }

        LinkedList<CAnnotation> cannotatios = segment.getCAnnotations();
        segment.getImplants();
        segment.getCSurfaceOverlays();
        LinkedList<CRxMatrix4d> cRxMatrice4ds = segment.getCRxMatrices();

        for(CAnnotation canno : cannotatios){
            if(canno != null && canno.isActive()){
                CAnnotation newCanno = new CAnnotation(canno);
                newOperationStepSegment.addAnnotation(newCanno);
            }
        }

        for(CRxMatrix4d cmat : cRxMatrice4ds){
            if(cmat != null && cmat.getRxMatrix().getStatus() == 1){
                Matrix4d newMat = new Matrix4d(cmat.getMatrix());
                
                if(cmat.getRxMatrix().getMatrixType() == 5 &&
                        segment.getType() != 7 &&
                   segment.getType() != 2 &&
                   segment.getType() != 1){

                	// Reset the matrices of the sub segments of the jaw that stays in place in the intermediate step
                	if(opStepType == 3 && segmentBelongsToMaxilla(segment)){
                		newMat.setIdentity();
                	}
                	if(opStepType == 2 && segmentBelongsToMandible(segment)){
                		newMat.setIdentity();
                	}
                	
                }

                newOperationStepSegment.setMatrixOfType(newMat, cmat.getRxMatrix().getMatrixType());
            }
        }

        if(segment.hasSegmentChilds()){
        }

        return newOperationStepSegment;
    }
    
    /** Iterates back to the root segment to see if any of the parents belongs to maxilla
     */
    public boolean segmentBelongsToMaxilla(CBoneSegment segment) { 
		// Walks up through parents until it reaches a segment of type 2 or 7, or one without a
		// parent. It returns true only if it stopped on type 2. A segment under a type 7 segment
		// returns false even if a type 2 segment lies further up.
		CBoneSegment parent = segment.getParent();
  	   
	    if (segment.getType() != 2 && segment.getType() != 7 && parent != null) {
	         return  segmentBelongsToMaxilla(parent);
	    }
	    if(segment.getType() == 2){
	    	return true;
	   }
	    
	    return false;
    }
    
    
    /** Iterates back to the root segment to see if any of the parents belongs to mandible
     */
    public boolean segmentBelongsToMandible(CBoneSegment segment) { 
		// Mirrors segmentBelongsToMaxilla, returning true only when the walk stops on a type 7
		// segment.
		CBoneSegment parent = segment.getParent();

	    if (segment.getType() != 2 && segment.getType() != 7 && parent != null) {
	         return  segmentBelongsToMandible(parent);
	    }
	    if(segment.getType() == 7){
	    	return true;
	   }
	    
	    return false;
    }
    

    /*
     *
     * Operation loading
     *
     */

    public CImage getOpStepCImage(int opStepType) {

        // Reads the first sub image ID of each active type 3 group on the root and fetches those
        // images for the UI module's patient. It returns the first whose attribute 1802 is 1 and
        // whose attribute 1803 equals opStepType. Returns null when none match or on any
        // exception.
        try {
            LinkedList<CImageGroup> rootOpStepGroups = m_rootSegment.getImageGroupsByType(3);
            
            for (CImageGroup rootOpStepGroup : rootOpStepGroups) {
                if (rootOpStepGroup.getGroup().getStatus() != 1) {
                    continue;
                }

                int[] subImageIds = rootOpStepGroup.getSubImageIds();

                int opStepImageId = subImageIds[0];

                ImageInfo ii = new ImageInfo();
                ii.setPatientID(m_surgeryUI.getModule().getPatient().getPersonID());
                ii.setImageID(opStepImageId);
                LinkedList<ImageInfo> imageInfos = m_ImagingProxy.selectImageInfo(ii);

                for (ImageInfo imInfo : imageInfos) {
                    CImage cim = m_ImagingProxy.getCImage(imInfo, false, false);
                    if (cim.getIntAttrib(1802) == 1) {
                        int groupType = cim.getIntAttrib(1803);

                        if (groupType == opStepType) {
                            return cim;
                        }
                    }
                }
            }
       }
       catch (Exception e) {
           e.printStackTrace(System.out);
       }
       return null;
    }

    public void updateIfCurrentIsIntermedOpStep() {
        // Saves the selected operation step and its mandible unless the step type is 1, 5 or 6
        if(m_selectedOperationStepMandible != null && m_selectedOperationStepCImage != null &&
               m_selectedOperationStepCImage.getIntAttrib(1803) != 1 &&
               m_selectedOperationStepCImage.getIntAttrib(1803) != 5 &&
               m_selectedOperationStepCImage.getIntAttrib(1803) != 6){

            // The mandible step image is written first and the step image second, and the step
            // image is replaced by what updateImage returns. If the first write throws, the second
            // is skipped.
            try {
                m_ImagingProxy.updateImage(m_selectedOperationStepMandible);
                m_selectedOperationStepCImage = m_ImagingProxy.updateImage(m_selectedOperationStepCImage);
            }
            catch(Exception e){
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * Sets the operation step selected by the user; clearing it also clears the op step mandible
     * @param cimage
     */
    public void setSelectedOpStepCImage(CImage cimage) {
        // A new step does not clear the previous mandible.
        // loadOperationStepStateToCurrentDataRecursively sets it when it reaches the type 7
        // segment.
        m_selectedOperationStepCImage = cimage;

        if(cimage == null){
            m_selectedOperationStepMandible = null;
        }
    }

    public CImage getSelectedOpStepCImage(){
        return m_selectedOperationStepCImage;
    }


    /**
     * Loads the state of the data segments from the new operation step cimage to the current selected segment
     * @param cimOpStep
     */
    public void loadOperationStepStateToCurrentData(CImage cimOpStep) {

        // Models of types 10, 16, 17 and 14 are removed from the view and collected, so the
        // recursion can detach them from every segment before the step's own models of those types
        // are loaded. Listeners on the root are refreshed at the end.
        LinkedList<SurfaceOverlayModel> oldSomIdList = removeSurgerySplintFromView();
        oldSomIdList.addAll(removeModelOfTypeFromView(10));
        oldSomIdList.addAll(removeModelOfTypeFromView(16));
        oldSomIdList.addAll(removeModelOfTypeFromView(17));
        oldSomIdList.addAll(removeModelOfTypeFromView(14));
        loadOperationStepStateToCurrentDataRecursively(m_rootSegment, cimOpStep, oldSomIdList);
        
        m_rootSegment.refreshListeners();
    }
    
    /**
     * Matching models are collected in a list first and removed in a second loop, after the walk
     * over the map's values has finished.
     */
    public LinkedList<SurfaceOverlayModel> removeSurgerySplintFromView(){

        HashMap<Integer, SurfaceOverlayModel> somsMap = m_ActionController.getSurfaceOverlayModels();

        LinkedList<SurfaceOverlayModel> oldSomIdList = new LinkedList<SurfaceOverlayModel>();
        
        if(somsMap != null && somsMap.values() != null){
            for(SurfaceOverlayModel som : somsMap.values()){
                if(som.getSurfaceOverlay().getType() == 10){
                    // Found a splint overlay on segment
                    oldSomIdList.add(som);
                    System.out.println("DEBUG: Removing previous splint from view: " + som.getId());
                }
            }
        }
        
        for(SurfaceOverlayModel oldSom : oldSomIdList){
            m_ActionController.removeSurfaceOverlay(oldSom, true);
        }
        
        return oldSomIdList;
    }
    
    /**
     * Uses the same two-pass removal as removeSurgerySplintFromView for any model type, and
     * returns the removed models.
     */
    public LinkedList<SurfaceOverlayModel> removeModelOfTypeFromView(int modelType){

        HashMap<Integer, SurfaceOverlayModel> somsMap = m_ActionController.getSurfaceOverlayModels();

        LinkedList<SurfaceOverlayModel> oldSomIdList = new LinkedList<SurfaceOverlayModel>();
        
        if(somsMap != null && somsMap.values() != null){
            for(SurfaceOverlayModel som : somsMap.values()){
                if(som.getSurfaceOverlay().getType() == modelType){
                    // Found a model overlay of the specified type on segment
                    oldSomIdList.add(som);
                    System.out.println("DEBUG: Removing previous motel of type '" + modelType + "' from view: " + som.getId());
                }
            }
        }
        
        for(SurfaceOverlayModel oldSom : oldSomIdList){
            m_ActionController.removeSurfaceOverlay(oldSom, true);
        }
        
        return oldSomIdList;
    }


    /*
     *
     * Method that loads the matrix data from the selected operation step to the current segments
     *
     */

    private void loadOperationStepStateToCurrentDataRecursively(CBoneSegment segment, CImage cimOpStepCounterpart, LinkedList<SurfaceOverlayModel> oldSomIdList) {

        // Copies the step segment's matrices onto the live segment, swaps the step-only models,
        // then recurses into each child whose counterpart is found. A type 8 matrix is held back
        // for a type 7 segment and applied through loadMandibleRotationFromOpStep. Every other
        // matrix type is set directly.
        LinkedList<Integer> counterpartSubsegmentIds = new LinkedList<Integer>();

        // 1) First load the matrices from op step segment to the segment
        boolean segmentNodeMatrixWasFound = false;
        Matrix4d mandibleRotation = null;
        
        for(CRxMatrix4d mat : cimOpStepCounterpart.getCRxMatrices()){
            if(mat != null){
                // Set matrices of given type to segment
            	if(mat.isType(8)){
            		if(segment.getType() == 7){
	            		mandibleRotation = mat.getMatrix();
	            		segmentNodeMatrixWasFound = true;
            		}
            		else{
            			System.out.println("UNEXPECTED: Mandible rotation matrix was found but segment type does not match: " + segment.getType());
            		}
            	}
            	else{
            		segment.setMatrixOfType(new Matrix4d(mat.getMatrix()), mat.getRxMatrix().getMatrixType());
            		
            		if(mat.isType(5)){
	            		segmentNodeMatrixWasFound = true;
	            	}
            	}
            }
        }
        
        // The mandible rotation is applied after the other matrices have been set
        if(mandibleRotation != null){
        	if(segment.getType() == 7){
        		loadMandibleRotationFromOpStep(segment, mandibleRotation);
        		segmentNodeMatrixWasFound = true;
        	}
        	else{
        		System.err.println("Exception loading mandible rotation: segment type  " + segment.getType());
        	}
        }

        // No matrix was found. Assume default position / identity
        if(! segmentNodeMatrixWasFound){
            // When neither a type 5 nor a mandible rotation matrix was found, type 5 falls back to
            // identity. A segment's type 5 matrix therefore never keeps the value of a previously
            // loaded step.
            Matrix4d zeroPos = new Matrix4d(); // All segments expected to have a data node reference
            zeroPos.setIdentity();

            segment.setMatrixOfType(zeroPos, 5);
        }
        
        if (segment.getType() == 7){
            // This step image becomes the op step mandible that rotateAroundAxis and
            // updateIfCurrentIsIntermedOpStep use.
            m_selectedOperationStepMandible = cimOpStepCounterpart;
		}
        
        // Each removed model is taken off every visited segment. Overlays with its ID are dropped
        // through the iterator's remove, which lets the list shrink during the walk, and the model
        // stops listening to the segment.
        for(SurfaceOverlayModel oldSom : oldSomIdList){
            LinkedList<CSurfaceOverlay> overlays = segment.getCSurfaceOverlays();
            Iterator<CSurfaceOverlay> iter = overlays.iterator();
            while(iter.hasNext()){
                CSurfaceOverlay csurfToRemove = iter.next();
                
                if(csurfToRemove.getSurfaceOverlay().getSurfaceOverlayID() == oldSom.getId()){
                    System.out.println("Successfully unloaded som from segment: " + oldSom.getId());
                    iter.remove();
                }
            }
            segment.removeListenerObject(oldSom);
        }

        // Handle the surface overlay load for model types that might be related to op step only (splints and tissue simulations)
        for(CSurfaceOverlay cso : cimOpStepCounterpart.getActiveCSurfaceOverlays()){
            // Step-only models of types 10, 16, 17 and 14 are loaded from file, marked as not
            // belonging to the root, coloured and added to the view on this segment. Missing
            // colours are filled with the overlay colour for every vertex. An overlay without
            // vertices is logged and skipped.
            if(cso.getType() == 10 || cso.getType() == 16 || cso.getType() == 17 || cso.getType() == 14){
                System.out.println("Loading splint or tissue simulation to view: " + cso.getId() + " - " + cso.getType());

                cso = loadVerticesFromFile(cso);
                cso.setBelongsToRoot(false);

                float[] surfaceColors = cso.getSurfaceColorsF();
                
                if(surfaceColors == null || surfaceColors.length < 1){
                    // Generate the surface colors into a float[]
                    float[] vertices_f = cso.getVerticesF();
                    if(vertices_f == null){
                        RxLogWriter.writeLogMsg("Overlay data missing, not shown: " + cso.getId());
                        continue;
                    }
                    surfaceColors = new float[vertices_f.length];
                    Color3f surfaceColor = new Color3f(cso.getColor());
                    
                    // One colour triple is written per vertex triple, so 9 vertex floats give 3
                    // colours.
                    for(int i = 0; i < surfaceColors.length / 3; i++){
                    	surfaceColors[3*i] = surfaceColor.x;
                    	surfaceColors[3*i+1] = surfaceColor.y;
                    	surfaceColors[3*i+2] = surfaceColor.z;
                    }
                    
                    cso.setSurfaceColorsF(surfaceColors);
                }
                
                SurfaceOverlayModel surfModel = m_RendererPanel.addSurfaceOverlayModelToView(segment, cso, true, true);
                segment.addListenerObject(surfModel);
            }
        }
        
        // 2) Iterate recursively the sub segments of counterpart image

        cimOpStepCounterpart.getStringAttrib(1801);
        // A counterpart without a type 2 group has no child segments, so the recursion ends here.
        CImageGroup counterPartGroup = cimOpStepCounterpart.getFirstImageGroupByType(2);

        if (counterPartGroup == null) {
            System.out.println("Debug: No sub group was found for segment: " + segment.getImageID() + " -> This is normal");
            return; 
        }

        int[] counterpartSubSegmentIds = counterPartGroup.getSubImageIds();

        // 3) For each sub segment, find the matching sub segment of the counterpart through the operation step groups

        for(CBoneSegment subSegment : segment.getChildSegments(true)){
            // A live child's counterpart is the first positive image ID that appears both in the
            // child's type 3 step groups and in the counterpart's type 2 group. Example: the
            // child's step group lists 12 and 40 and the counterpart lists 40 and 41, so 40 is
            // loaded next. The breaks leave all three loops once an ID is found. An unmatched
            // child keeps its state, and only an error line prints.
            LinkedList<CImageGroup> opStepGroups = subSegment.getImageGroupsByType(3);

            int counterpartSubsegmentId = 0;

            for(CImageGroup opStepGroup : opStepGroups){

                int[] counterpartIds = opStepGroup.getSubImageIds();

                for(int counterpartSubId : counterpartSubSegmentIds){
                    for(int counterpartId : counterpartIds){
                        if(counterpartSubId > 0 && counterpartSubId == counterpartId){
                            counterpartSubsegmentId = counterpartSubId;
                            break;
                        }
                    }
                    if(counterpartSubsegmentId > 0){
                        break;
                    }
                }
                if(counterpartSubsegmentId > 0){
                    break;
                }
            }

            if(counterpartSubsegmentId > 0){
                // 4) Load the counterpart sub segment and continue recursively
                System.out.println("Matching counterpartSubsegmentId was found: " + counterpartSubsegmentId);

                try {
                    ImageInfo imInfo = new ImageInfo();
                    imInfo.setImageID(counterpartSubsegmentId);
                    CImage subSegmentCounterpartCim = m_ImagingProxy.getCImage(imInfo, false, false);
                    loadOperationStepStateToCurrentDataRecursively(subSegment, subSegmentCounterpartCim, oldSomIdList);
                }
                catch(Exception e){
                    e.printStackTrace(System.out);
                }
            }
            else{
                System.err.println("Unexpected: Matching counterpartSubsegmentId was NOT FOUND for segment: " + subSegment.getImageID());
            }
        }
    }


    /**
     * Prefers the vertices file through loadBinaryData, which may return a different object.
     * Otherwise it parses the STL of the original file into vertices, flat floats and indices.
     * When neither path is set or the proxy load fails, the overlay comes back as it was.
     */
    private CSurfaceOverlay loadVerticesFromFile(CSurfaceOverlay cso) {
        String origpath = cso.getSurfaceOverlay().getOriginalFile();
        String verticesPath = cso.getSurfaceOverlay().getVerticesFile();

        if ((verticesPath != null && !verticesPath.isEmpty())){
            try {
                cso = m_ImagingProxy.loadBinaryData(cso);
            } catch (Exception e) {
               RxLogWriter.writeStackTrace(e);
            }
        }
        else if ((origpath != null && !origpath.isEmpty())) {
            // NOTE: binary file load from the server is required
            System.out.println("Load overlay data from original file:  " + origpath);

            byte[] stlBytes = m_ImageController.getBinaryFileBytes(origpath);
            STLObjectJ3D stlo = new STLObjectJ3D(stlBytes, cso.getColor());
            GeometryInfo gi = stlo.getGeometryInfo();

            try {
                Point3f[] vertices = gi.getCoordinates();
                int[] indices = gi.getCoordinateIndices();

                float[] verticesf = RxMeshTools.convertPoint3fToFloatArray(vertices);

                cso.setVertices(vertices);
                cso.setVerticesF(verticesf);
                cso.setAllIndices(indices);
            }
            catch (Exception ee) {
                System.err.println("Failed to store indices and vertices!");
                ee.printStackTrace(System.out);
            }
        }
        else {
            RxLogWriter.writeLogMsg("EXCEPTION: Failed to load overlay data, both vertices path and original file path missing.");
        }
       return cso;
    }

    /**
     * Delegates to SurgeryOperators with this container's imaging proxy.
     * tryToRemoveInitialOperationStep checks the returned flag before removing the group
     * reference.
     */
    public boolean deleteSegmentsRecursively(CImage cimage) {
        return SurgeryOperators.deleteSegmentsRecursively(cimage, m_ImagingProxy);
    }

    public void deleteOpStepGroupReference(CImage cim) {
       SurgeryOperators.deleteOpStepGroupReference(m_rootSegment, cim);
    }


    /**
     * On a failed upsert the error is printed and the input overlay is returned unchanged.
     */
    public CSurfaceOverlay insertNewSurfaceOverlay(CSurfaceOverlay cSurfaceOverlay){

        try {
            cSurfaceOverlay = m_ImageController.getImagingProxy().upsertCSurfaceOverlay(cSurfaceOverlay, true);
        }
        catch(Exception e){
            e.printStackTrace(System.out);
        }
        return cSurfaceOverlay;
    }
    
	/**
	 * Removes the segment's direct dental model annexes: all of them when limitType is 0,
	 * otherwise only those of that overlay type. The loaded model, matched by equal overlay or
	 * equal ID, leaves the action controller, the overlay leaves the segment, and the model stops
	 * listening. Returns the overlays for which removeSurfaceOverlay reported a change.
	 */
	public ArrayList<CSurfaceOverlay> removeSegmentModelsFromView(CBoneSegment segment, int limitType, boolean refreshImplantPlanModelListeners) {
        ArrayList<CSurfaceOverlay> updatedCSOs = new ArrayList<CSurfaceOverlay>();
        ArrayList<ISegmentTreeElem> oldElements = segment.getChildren();

        if(oldElements != null && ! oldElements.isEmpty()){
            for (ISegmentTreeElem elem : oldElements) {

                if(elem instanceof SegmentAnnex){
                    SegmentAnnex annex = (SegmentAnnex)elem;

                    if(annex.getType().equals(SegmentAnnex.Type.DENTAL_MODEL)) {
                        
                        CSurfaceOverlay cso = annex.getSurfaceOverlay();
                        
                        if(cso != null){
                        	if(limitType != 0 && cso.getType() != limitType){
                        		continue;
                        	}
                            System.out.println("Removing old model from parent segment and from the plan, id " + cso.getId() + ", type " + cso.getType());

                            HashMap<Integer, SurfaceOverlayModel> somsMap = m_ActionController.getSurfaceOverlayModels();

                            SurfaceOverlayModel oldSom = null;

                            if(somsMap != null && somsMap.values() != null){

                                for(SurfaceOverlayModel som : somsMap.values()){

                                    if(som.getSurfaceOverlay().equals(cso) || som.getId() == cso.getId()){
                                        // Found the related model as loaded into the render panel of the viewmodel
                                        oldSom = som;
                                        break;
                                    }
                                }
                            }
                            if(oldSom != null){
                                m_ActionController.removeSurfaceOverlay(oldSom, refreshImplantPlanModelListeners);
                            }

                            boolean updatedCSO = segment.removeSurfaceOverlay(cso, false);
                            if(updatedCSO) {
                                updatedCSOs.add(cso);
                            }

                            if(segment != null){
                                segment.removeListenerObject(oldSom);
                            }
                        }
                        else{
                            System.out.println("Exception: removing dental model: moved/new cso was empty for segment: " + segment.getImageID());
                        }
                    }
                }
            }
        }
        return updatedCSOs;
    }

    /**
     * Counts type 3 groups whatever their status, so inactive step groups also make this true.
     */
    public boolean doOperationStepsExist() {
        LinkedList<CImageGroup> opStepImageGroups = m_rootSegment.getImageGroupsByType(3);
        return opStepImageGroups != null && !opStepImageGroups.isEmpty();
    }

    /**
     * Passes the application's current patient to SurgeryOperators together with this container's
     * imaging proxy.
     */
    public void deleteAllOperationSteps(CImage segment) {
        SurgeryOperators.deleteAllOperationSteps(segment, m_ImagingProxy, m_App.getCurrentPatient());
    }

    /**
     * Static form that takes the proxy, patient and user from the given application instead of
     * from this container.
     */
    public static void inactivateAllOperationSteps(CImage segment, IRxApplication app) {
       SurgeryOperators.inactivateAllOperationSteps(segment, app.getImagingProxy(), app.getCurrentPatient(), app.getCurrentUser());
    }

    /**
     * Uses the current user of this container's application. Any exception propagates to the
     * caller.
     */
    public void inactivateSurgerySegmentsRecursively(CImage cimage) throws RemoteException, Exception {
       SurgeryOperators.inactivateSurgerySegmentsRecursively(cimage, m_ImagingProxy, m_App.getCurrentUser());
    }
    
    public static void inactivateSurgerySegmentsRecursively(CImage cimage, IRxApplication app) throws RemoteException, Exception {
        SurgeryOperators.inactivateSurgerySegmentsRecursively(cimage, app.getImagingProxy(), app.getCurrentUser());
     }

    /**
     * Rotates the mandible by an angle taken from the slider value. The rotation entity is built
     * on first use around the type 7 segment. With a loaded step mandible, the rotation is also
     * stored as its type 8 matrix and the raw slider value as attribute 1805 of the selected step,
     * so loading that step later brings the rotation back. Without a rotation axis nothing rotates
     * and an error prints.
     */
    public void rotateAroundAxis(double newValue)
    {
      // In this case, the value is taken to be from the mandible rotation slider in UI
      double angle = 0.1 * newValue;
      
      // The slider value is scaled by 0.1, so 150 gives 15 degrees, dAngle = 15 / 180 · π ≈ 0.262.
      double dAngle = angle / 180 * Math.PI;

      if(m_mandibleRotationEntity == null){
          CBoneSegment mandible = getSpecificSegment(7);
          
          ArrayList<CBoneSegment> mandibleSegments = new ArrayList<CBoneSegment>(); 
          mandibleSegments.add(mandible);
          m_mandibleRotationEntity = new SegmentRotationEntity(mandibleSegments);
        }
      
      RotationAxis mandibleRotationAxis = m_surgeryUI.getMandibleRotationAxis();
      if ( mandibleRotationAxis != null )
      {
        Matrix4d rotation = mandibleRotationAxis.getRotationAroundRotationAxis(dAngle);
        
        // For op step data position must be updated as well to the data matrix
        CImage opStepMandible = getOpStepMandibleCImage();
        if (opStepMandible != null) {
           opStepMandible.setMatrixOfType(rotation, 8);
           m_selectedOperationStepCImage.replaceAttribute(1805, newValue);
        }
        
        m_mandibleRotationEntity.rotateAroundAxis(rotation);
      }
      else
      {
        System.err.println("rotateAroundAxis: cannot rotate, axis info missing...");
      }
    }


    /**
     * Reloads mandible rotation from the given op step matrix
     * @param mandible
     * @param rotation
     */
    public void loadMandibleRotationFromOpStep(CBoneSegment mandible, Matrix4d rotation) {
        
    	// Builds a new rotation entity for the given mandible on every call and applies the stored
    	// rotation once. A null argument leaves the current entity unchanged.
    	if(mandible != null && rotation != null){
    	  ArrayList<CBoneSegment> mandibleSegments = new ArrayList<CBoneSegment>();

          mandibleSegments.add(mandible);
          m_mandibleRotationEntity = new SegmentRotationEntity(mandibleSegments);
          
          m_mandibleRotationEntity.rotateAroundAxis(rotation);
        }
    	else{
    		System.out.println("loadMandibleRotationFromOpStep, nothing to load");
    	}
    }

    
	/**
	 * Opens the file chooser at the last export folder and imports one STL as a step model. A read
	 * failure leaves the bytes null, which importExternalSTL reports as a load failure. The chosen
	 * folder is not remembered.
	 */
	public void importProModelDataToSurgeryPlan() {
		
		JFileChooser chooser = null;
		chooser = new JFileChooser(previousFolder);
		chooser.setApproveButtonText(RxText.L_SELECT);
		chooser.setDialogTitle("Select ProModel files to Import");
		chooser.setDialogType(JFileChooser.OPEN_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.showDialog(null, ResImg.L_IMPORT);
		
		File proModelFile = chooser.getSelectedFile();
		
		if(proModelFile == null) {
		    System.out.println("Import Plan: No source file(s) selected. Aborting...");
		    return;
		}
        
        try{
            byte[] stlBytes = null;
            try {
            	stlBytes = FileTools.readAsBytes(proModelFile.getAbsolutePath());
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }

            importExternalSTL(stlBytes, DEFAULT_COLOR, null);

        }
        catch(Exception ex){
            ex.printStackTrace(System.out);
        }
	}

	/**
	 * Saves a generated model as an overlay of the selected operation step and shows it on the
	 * root segment. Without vertices or indices nothing happens. Without a selected step, the
	 * overlay is only prepared and is neither saved nor shown. For types 16 and 17, earlier active
	 * models of the same type in the step are deleted in the DB and removed from the view first.
	 */
	public void saveTissueSimulationToOpStep(CSurfaceOverlay cSurf, int surfaceOverlayType, String modelNameBase) {

	    if(cSurf == null || cSurf.getVerticesF() == null || cSurf.getAllIndices() == null){
	        return;
		}
		cSurf.getSurfaceOverlay().setOverlayType(surfaceOverlayType);
		cSurf.getSurfaceOverlay().setModel(ResImg.L_DENTAL_MODEL);

		// A new ID, and a name made of modelNameBase plus the date and time strings, are set on
		// every call, so any ID set by the caller is replaced.
		cSurf.setId(SurgeryOperators.getNewId());
		String name = modelNameBase + RxTimeTools.getDateString() + "_" + RxTimeTools.getTimeString();
		cSurf.getSurfaceOverlay().setCommentText(name);
		cSurf.setVisible(true);
		cSurf.setBelongsToRoot(false);

        Matrix4d orientation_matrix = getRootSegment().getHeadOrientationInWorld();
        if(orientation_matrix != null){
            orientation_matrix.invert();
        }

		CImage selectedOpStepCImage = getSelectedOpStepCImage();
		CBoneSegment selectedSegment = getRootSegment();
        
		if(selectedOpStepCImage != null){
			
			// For model types 17 and 16, all existing models of the same type in the current operation step are inactivated
			
			if(surfaceOverlayType == 17 || surfaceOverlayType == 16){
				
				try {
				
					LinkedList<CSurfaceOverlay> existingModels = selectedOpStepCImage.getActiveCSurfaceOverlays();
					
					if(existingModels != null && ! existingModels.isEmpty()){
						for(CSurfaceOverlay cso : existingModels){
							if(cso != null && cso.getType() == surfaceOverlayType){
								
								RxLogWriter.writeLogMsg("Generate splint: inactivating the old simulation: " + cso.getId());
								// Inactivate existing model of same type
								cso.delete();
								this.getImagingProxy().upsertCSurfaceOverlay(cso, false);
							}
						}
					}
					
		            LinkedList<SurfaceOverlayModel> oldSomIdList = removeModelOfTypeFromView(surfaceOverlayType);
		            
		            for(SurfaceOverlayModel oldSom : oldSomIdList){
		                selectedSegment.removeListenerObject(oldSom);
		            }
				}
				catch(Exception e) {
					RxLogWriter.writeStackTrace(e);
				}
			}
			
			try {
				// The STL is stored under the step image, its server path becomes the original
				// file, and the overlay is inserted with the step's image ID. A failure here is
				// printed, and the overlay is still added to the step and the view.
				String modelFilePath = this.saveVerticesFileToDb(selectedOpStepCImage, cSurf, 0, 1.0);
				System.out.println("Model of type " + surfaceOverlayType + " saved to " + modelFilePath);
				cSurf.getSurfaceOverlay().setOriginalFile(modelFilePath);
				
				
				cSurf.setImageID(selectedOpStepCImage.getImageID());
				cSurf = this.insertNewSurfaceOverlay(cSurf);

			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			
			selectedOpStepCImage.addSurfaceOverlay(cSurf);
		
			SurfaceOverlayModel surfModel = m_surgeryUI.getRenderingPanel().addSurfaceOverlayModelToView(selectedSegment, cSurf, true, true);

			selectedSegment.addListenerObject(surfModel);

			// Update renderer branchgroup
			selectedSegment.refreshListeners();

			// Update operation step manager table
			m_surgeryUI.refreshTreeNow();
			m_surgeryUI.updateOperationStepObjectBrowser();
			surfModel.segmentTransformChanged(selectedSegment);
		}
	}

	public static int DEFAULT_COLOR = 0x8080F0;

	/**
	 * Turns STL bytes into a locked, visible type 14 overlay and moves its vertices to the data
	 * position of the type 1 segment. It builds the mesh and saves the result to the selected step
	 * through saveTissueSimulationToOpStep. A given matrix is stored as type 1, and null bytes
	 * only log an error. The ID set here is replaced by the one saveTissueSimulationToOpStep
	 * assigns.
	 */
	public void importExternalSTL(byte[] stlbytes, int color, Matrix4d matrix) {
		
		SurfaceOverlay surf = new SurfaceOverlay();
		surf.setOverlayType(14);
		surf.setModel(ResImg.L_DENTAL_MODEL);
		surf.setCommentText("ProModel implant plan");
        
        CSurfaceOverlay csurf = new CSurfaceOverlay(surf);
        csurf.setVisible(true);
        csurf.setLocked(true);
        csurf.setColor(SurgeryConstants.COLOR_PROMODEL_IMPLANT);
        
        if(matrix != null){
        	csurf.setMatrix(matrix, 1);
        }
        
        
		// The imported STL is moved from its original transform to the data position of the root segment
        CBoneSegment rootSegment = getSpecificSegment(1);
        
        if (stlbytes != null) {
        	
			double pixelSize = m_ImageController.getPixelSizeMM();
			// The type 1 segment must exist, because its Z size is read here without a null check.
			int zSize = rootSegment.getSizeZ();

			SurfaceOverlayModel surfModel = new SurfaceOverlayModel(csurf, pixelSize);
			
			STLObjectJ3D stlo = new  STLObjectJ3D(stlbytes, SurgeryConstants.COLOR_PROMODEL_IMPLANT, false);
			Point3f[] vertices = stlo.getVerticesPoint3f();
			
			// Move center to refcoordinate system center and then back...
            vertices = turnVerticesToDataPosition(rootSegment, vertices);
            
            // Recreates the geometry from the moved vertices
            stlo.createGeometry(vertices, false);

            // The geometry was rebuilt from the moved points, so the flat vertices, indices and
            // colours copied here already reflect the data position.
            surfModel.getSurfaceOverlay().setVerticesF(stlo.getVerticesF());
            surfModel.getSurfaceOverlay().setAllIndices(stlo.getIndices());
            surfModel.getSurfaceOverlay().setSurfaceColorsF(stlo.getSurfaceColorsF());
            
			int surfInt = OverlayPlanModel.getNewId();

			surfModel.setDataDimensions(m_ImageController.getSizeX(), m_ImageController.getSizeY(), m_ImageController.getSizeZ());
			surfModel.getSurfaceOverlay().getSurfaceOverlay().setSurfaceOverlayID(surfInt);
			
            stlo = null;
            
			MeshObject meshobj = new MeshObject(pixelSize, zSize-1, null);
			surfModel.convertVertices(null, zSize-1, pixelSize, meshobj, true, false);

            Shape3D shape = surfModel.createShape3D();
            surfModel.setInitValues(shape, meshobj);
            surfModel.set3DShape(shape);
            
            surfModel.getSurfaceOverlay().setVertices(vertices);

			saveTissueSimulationToOpStep(csurf, 14, "ProModel_Implant_");
			
			System.out.println("Added ProModel model to view...");
			
		}
		else{
			String errMsg = "SurgeryContainer.insertSTL() - Failed to load geometry file";
			RxLogWriter.writeLogMsg(errMsg, true);
			System.err.println(errMsg);
		}
	}
	
	   /** Moves the given vertices with the inverted head orientation of the segment to the data position
	    * @param segment
	    * @param vertices
	    * @return the moved vertices
	    */
	   private Point3f[] turnVerticesToDataPosition(CBoneSegment segment, Point3f[] vertices){
	       
	       // Moves the points in place and returns the same array. The transform is H⁻¹·T(c),
	       // where c is the reference centre rotated into head orientation, so each point p
	       // becomes H⁻¹(p + c). This undoes the −c offset that turnVerticesToFinalPosition
	       // applies. Example: H identity, c = (50, 40, 30) and p = (10, 0, 0) give (60, 40, 30).
	       // A null head orientation counts as identity.
	       Vector3d centerInHeadOrientation = segment.getCenterOfReferenceCoordinate();      
	       Matrix4d headOrientation = segment.getHeadOrientationInWorld();
	       
	       if(headOrientation == null){
	           headOrientation = new Matrix4d();
	           headOrientation.setIdentity();
	       }
	       
	       headOrientation.transform(centerInHeadOrientation);
	       
	       // Move center to refcoordinate system center and then back...
	       Matrix4d centerInHeadOrientationMat = new Matrix4d();
	       centerInHeadOrientationMat.setIdentity();
	       centerInHeadOrientationMat.setTranslation(new Vector3d(centerInHeadOrientation));
	       
	       headOrientation.invert();
	       headOrientation.mul(centerInHeadOrientationMat);
	       
	       for(Point3f pnt : vertices){
	         headOrientation.transform(pnt);
	       }

	       return vertices;
	   }
	   
    /**
     * Creates rotation axes based on anatomic landmark data & data resolution
     */
    public void initializeCephPointRelatedObjects(ArrayList<AnatomicLandmark> landmarks) {

        // Picks the last landmark of each of eight types and updates the head orientation, the
        // reference coordinate and the mandible rotation axis. All eight types must be in the
        // list, because isUndefined is called on them without null checks. Accuracy test mode does
        // nothing. For an automatic head orientation, five defined points compute it and an
        // incomplete set resets it. A manual orientation is only reported to the image controller
        // again.
        boolean isAccuracyMode = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_ACCURACY_TEST_MODE);

        if(isAccuracyMode){
            return;
        }

        AnatomicLandmark orL = null;
        AnatomicLandmark poL = null;
        AnatomicLandmark poR = null;
        AnatomicLandmark ans = null;
        AnatomicLandmark sella = null;
        
        AnatomicLandmark incisive = null;
        AnatomicLandmark coL = null;
        AnatomicLandmark coR = null;

        for (AnatomicLandmark landmark : landmarks) {
            if (landmark.getType() == AnatomicLandmark.Type.LEFT_ORBITALE) {
                orL = landmark;
            }
            else if (landmark.getType() == AnatomicLandmark.Type.LEFT_PORION) {
                poL = landmark;
            }
            else if (landmark.getType() == AnatomicLandmark.Type.RIGHT_PORION) {
                poR = landmark;
            }
            else if (landmark.getType() == AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE) {
                ans = landmark;
            }
            else if (landmark.getType() == AnatomicLandmark.Type.SELLA) {
                sella = landmark;
            }
            else if (landmark.getType() == AnatomicLandmark.Type.CENTER_OF_UPPER_INCISIVES) {
                incisive = landmark;
            }
            else if (landmark.getType() == AnatomicLandmark.Type.LEFT_CONDYLION) {
                coL = landmark;
            }
            else if (landmark.getType() == AnatomicLandmark.Type.RIGHT_CONDYLION) {
                coR = landmark;
            }
        }

        if (! m_rootSegment.headOrientationSetManually()) {
            if (!orL.isUndefined()
                    && !poL.isUndefined()
                    && !poR.isUndefined()
                    && !ans.isUndefined()
                    && !sella.isUndefined()) {

                Matrix4d headOrientation = getHeadOrientationUsingCephPoints(orL, poL, poR, ans, sella);

                if (headOrientation != null) {
                    m_rootSegment.setHeadOrientation(headOrientation, false);
                    m_ImageController.headOrientationChanged(m_rootSegment, true, false);
                }
            }
            else {
                // Reset head orientation -> incomplete set of landmarks
                m_rootSegment.setHeadOrientation(null, false);
                m_ImageController.resetHeadOrientation();
            }
        }
        else{
            m_ImageController.headOrientationChanged(m_rootSegment, true, false);
        }

        // Update reference coord
        if(!incisive.isUndefined()) {
            m_ImageController.referenceCoordinateChanged();
        }

        // Update rotation axis
        if(!coL.isUndefined() && !coR.isUndefined()) {
            m_ImageController.mandibleRotationAxisChanged();
        }
        
    }

    // Updates the head orientation, reference coordinate and rotation axis when a relevant landmark has changed
    public void updateCephPointRelatedObjects(ArrayList<AnatomicLandmark> landmarks, boolean resetCenter, AnatomicLandmark newLandmark) {
        // Works like initializeCephPointRelatedObjects but reacts to the changed landmark, and it
        // also needs licence feature 190. The head orientation is recomputed only when newLandmark
        // is one of the five orientation points and all five are defined. It is reset only when
        // newLandmark is null and one point is undefined. Example: moving the sella with all five
        // defined recomputes it, while moving the incisive point only updates the reference
        // coordinate.
        boolean isAccuracyMode = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_ACCURACY_TEST_MODE);

        if(isAccuracyMode){
            return;
        }
        if(!m_ImageController.getModule().m_App.isFeatureLicensed(190)){
            // Currently not available if no license feature available
            return;
        }

        AnatomicLandmark orL = null;
        AnatomicLandmark poL = null;
        AnatomicLandmark poR = null;
        AnatomicLandmark ans = null;
        AnatomicLandmark sella = null;
        
        AnatomicLandmark incisive = null;
        AnatomicLandmark coL = null;
        AnatomicLandmark coR = null;

        for (AnatomicLandmark landmark : landmarks) {
            if (landmark.getType() == AnatomicLandmark.Type.LEFT_ORBITALE) {
                orL = landmark;
            }
            else if (landmark.getType() == AnatomicLandmark.Type.LEFT_PORION) {
                poL = landmark;
            }
            else if (landmark.getType() == AnatomicLandmark.Type.RIGHT_PORION) {
                poR = landmark;
            }
            else if (landmark.getType() == AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE) {
                ans = landmark;
            }
            else if (landmark.getType() == AnatomicLandmark.Type.SELLA) {
                sella = landmark;
            }
            else if (landmark.getType() == AnatomicLandmark.Type.CENTER_OF_UPPER_INCISIVES) {
                incisive = landmark;
            }
            else if (landmark.getType() == AnatomicLandmark.Type.LEFT_CONDYLION) {
                coL = landmark;
            }
            else if (landmark.getType() == AnatomicLandmark.Type.RIGHT_CONDYLION) {
                coR = landmark;
            }
        }

        // Update head orientation (only if not currently manually set)
        if(m_rootSegment != null){
            if (! m_rootSegment.headOrientationSetManually()) {
                if (newLandmark != null && (
                        newLandmark.getType() == AnatomicLandmark.Type.LEFT_ORBITALE ||
                                newLandmark.getType() == AnatomicLandmark.Type.LEFT_PORION ||
                                newLandmark.getType() == AnatomicLandmark.Type.RIGHT_PORION ||
                                newLandmark.getType() == AnatomicLandmark.Type.ANTERIOR_NASAL_SPINE ||
                                newLandmark.getType() == AnatomicLandmark.Type.SELLA)
                        && !orL.isUndefined()
                        && !poL.isUndefined()
                        && !poR.isUndefined()
                        && !ans.isUndefined()
                        && !sella.isUndefined()) {

                    Matrix4d headOrientation = getHeadOrientationUsingCephPoints(orL, poL, poR, ans, sella);

                    if (headOrientation != null) {
                        m_rootSegment.setHeadOrientation(headOrientation, false);
                        m_ImageController.headOrientationChanged(m_rootSegment, true, resetCenter);
                    }
                }

                if (newLandmark == null && (
                        orL.isUndefined() ||
                                poL.isUndefined() ||
                                poR.isUndefined() ||
                                ans.isUndefined() ||
                                sella.isUndefined())) {
                    // Reset head orientation -> incomplete set of landmarks
                    m_rootSegment.setHeadOrientation(null, false);
                    m_ImageController.resetHeadOrientation();
                }
            }
        }

        // Update reference coord
        if(!incisive.isUndefined() && (
                (newLandmark != null && newLandmark.getType() == AnatomicLandmark.Type.CENTER_OF_UPPER_INCISIVES) ||
                        newLandmark == null)) {
            m_ImageController.referenceCoordinateChanged();
        }

        // Update rotation axis
        if(!coL.isUndefined() && !coR.isUndefined()
                && (
                (newLandmark != null && newLandmark.getType() == AnatomicLandmark.Type.LEFT_CONDYLION) ||
                        (newLandmark != null && newLandmark.getType() == AnatomicLandmark.Type.RIGHT_CONDYLION) ||
                        newLandmark == null)) {
            m_ImageController.mandibleRotationAxisChanged();
        }
    }

    /**
     * Derives the head orientation from five landmarks. It returns null when any landmark is
     * missing or undefined, or when the Frankfurt plane cannot be built. The midline plane passes
     * through sella, ANS, and ANS shifted by the Frankfurt normal, so it contains the normal's
     * direction. The x translation is the rotated ANS x minus half the width, and the z
     * translation is the rotated orbitale z minus half the depth. Example: 500 voxels at 0.2 mm
     * give xs = 100, and a rotated ANS at x = 53 gives m03 = 3.
     */
    public Matrix4d getHeadOrientationUsingCephPoints(AnatomicLandmark orL, AnatomicLandmark poL, AnatomicLandmark poR, AnatomicLandmark ans, AnatomicLandmark sella){
        SurgeryOperators.ParametricPlane frankfurtPlane = null;
        SurgeryOperators.ParametricPlane midLinePlane = null;

        if (orL == null || orL.isUndefined()
                || poL == null || poL.isUndefined()
                || poR == null || poR.isUndefined()
                || ans == null || ans.isUndefined()
                || sella == null || sella.isUndefined()) {
            return null;
        }

        frankfurtPlane = SurgeryOperators.getParametricPlane(orL.getPoint(), poL.getPoint(), poR.getPoint());

        if(frankfurtPlane == null){
            return null;
        }

        // The volume's size in millimetres is its voxel count times the root's pixel size on each
        // axis.
        double xs = m_rootSegment.getSizeX() * m_rootSegment.getPixelSizeMM();
        double ys = m_rootSegment.getSizeY() * m_rootSegment.getPixelSizeMM();
        double zs = m_rootSegment.getSizeZ() * m_rootSegment.getPixelSizeMM();

        Vector3d normalFP = new Vector3d(frankfurtPlane.a_, frankfurtPlane.b_, frankfurtPlane.c_);

        Point3d thirdPoint = new Point3d(ans.getPoint());
        thirdPoint.add(normalFP);

        midLinePlane = SurgeryOperators.getParametricPlane(sella.getPoint(), ans.getPoint(), thirdPoint);

        // Calculate rotation matrix from these planes.
        Matrix4d headOrientation = SurgeryMath.findRefCoordinateRotationMatrix(frankfurtPlane, midLinePlane);

        // Rotate ANS (anterior nasal spine) to center of headOrientationMat
        Matrix4d headOrientationInWorld = getHeadOrientationInWorld(headOrientation, new Vector3d(xs/2, ys/2, zs/2));
        Point3d rotated_ans = ans.getPoint();
        headOrientationInWorld.transform(rotated_ans);

        headOrientation.m03 = rotated_ans.x - (xs / 2);

        // The orbitale of the Frankfurt plane defines the z-center of the head
        Point3d rotated_orL_ = new Point3d(orL.getPoint());
        headOrientationInWorld.transform(rotated_orL_);

        headOrientation.m23 = rotated_orL_.z - (zs / 2);

        return headOrientation;
    }

    /**
     * Returns T(c)·H⁻¹·T(−c), the inverse head orientation applied about the cube centre c. The
     * input matrix is left untouched, and a null matrix gives null.
     */
    public Matrix4d getHeadOrientationInWorld(Matrix4d headOrientMat, Vector3d cubeCenter) {
        if(headOrientMat == null){
            return null;
        }

        Matrix4d headOrientation = new Matrix4d(headOrientMat);

        // Move center to refcoordinate system center and then back...
        Matrix4d center = new Matrix4d();
        center.setIdentity();

        center.setTranslation(cubeCenter);

        Matrix4d centerInv = new Matrix4d(center);
        centerInv.invert();

        headOrientation.invert();
        headOrientation.mul(centerInv);
        headOrientation.mul(center, headOrientation);

        return headOrientation;
    }

    /**
     * Returns the four corners, in millimetres, of the plane at x = half the volume width,
     * spanning the full Y and Z extent. A width of 500 voxels at 0.2 mm puts the plane at x = 50.
     */
    public Vector3d[] getVerticalPlane(){

        double xs = m_rootSegment.getSizeX() * m_rootSegment.getPixelSizeMM();
        double ys = m_rootSegment.getSizeY() * m_rootSegment.getPixelSizeMM();
        double zs = m_rootSegment.getSizeZ() * m_rootSegment.getPixelSizeMM();

        Vector3d[] corners = new Vector3d[4];

        Vector3d corner1 = new Vector3d(xs / 2, 0.0, 0.0);
        Vector3d corner2 = new Vector3d(xs / 2, 0.0, zs);
        Vector3d corner3 = new Vector3d(xs / 2, ys, 0);
        Vector3d corner4 = new Vector3d(xs / 2, ys, zs);

        corners[0] = corner1;
        corners[1] = corner2;
        corners[2] = corner3;
        corners[3] = corner4;

        return corners;
    }

    /**
     * Returns the corners of the plane at z = half the volume depth, spanning the full X and Y
     * extent.
     */
    public Vector3d[] getHorizontalPlane() {

        double xs = m_rootSegment.getSizeX() * m_rootSegment.getPixelSizeMM();
        double ys = m_rootSegment.getSizeY() * m_rootSegment.getPixelSizeMM();
        double zs = m_rootSegment.getSizeZ() * m_rootSegment.getPixelSizeMM();

        Vector3d[] corners = new Vector3d[4];

        Vector3d corner1 = new Vector3d(0.0, 0.0, zs / 2);
        Vector3d corner2 = new Vector3d(xs, 0.0, zs / 2);
        Vector3d corner3 = new Vector3d(0.0, ys, zs / 2);
        Vector3d corner4 = new Vector3d(xs, ys, zs / 2);

        corners[0] = corner1;
        corners[1] = corner2;
        corners[2] = corner3;
        corners[3] = corner4;

        return corners;
    }

    // Creates a line shape of the occlusion curve as a Catmull-Rom spline through the occlusion points
    public Shape3D createOcclusionPlaneShape() {

        // The three occlusion points are taken in head orientation without segment transforms.
        // They are fed to the spline in left, front, right order.
        AnatomicLandmark occL = m_ActionController.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_LEFT);
        AnatomicLandmark occR = m_ActionController.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_RIGHT);
        AnatomicLandmark occF = m_ActionController.getLandmarkOfType(AnatomicLandmark.Type.OCCLUSION_POINT_FRONT);

        Point3d occL_InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occL, m_rootSegment, true, false);
        Point3d occR_InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occR, m_rootSegment, true, false);
        Point3d occF_InHeadOrientation = SurgeryOperators.getTransformedCoordinatesOfAnatomicLandmark(occF, m_rootSegment, true, false);

        Vector3f occlusionNormal = SurgeryMath.getPlaneNormal(new Vector3f(occF_InHeadOrientation), new Vector3f(occL_InHeadOrientation), new Vector3f(occR_InHeadOrientation));
        occlusionNormal.normalize();

        double[] occlusionControlPoints = new double[9];

        occlusionControlPoints[0] = occL_InHeadOrientation.x;
        occlusionControlPoints[1] = occL_InHeadOrientation.y;
        occlusionControlPoints[2] = occL_InHeadOrientation.z;
        
        occlusionControlPoints[3] = occF_InHeadOrientation.x;
        occlusionControlPoints[4] = occF_InHeadOrientation.y;
        occlusionControlPoints[5] = occF_InHeadOrientation.z;
        
        occlusionControlPoints[6] = occR_InHeadOrientation.x;
        occlusionControlPoints[7] = occR_InHeadOrientation.y;
        occlusionControlPoints[8] = occR_InHeadOrientation.z;
        
        int segmentCount = 10;
        double[] spline = SplineFactory.createCatmullRom(occlusionControlPoints, segmentCount);
        // The spline's n points give n − 1 line segments of two vertices each, with three floats
        // per vertex. Example: 4 spline points give 18 floats, and the loop runs for i = 0, 2 and
        // 4, writing the pairs (p0, p1), (p1, p2) and (p2, p3).
        float[] coords = new float[((spline.length / 3) - 1) * 2 * 3];

        int j = 0;
        for (int i = 0; i < coords.length / 3 - 1; i += 2) {
            coords[i * 3] = (float) spline[j * 3];
            coords[i * 3 + 1] = (float) spline[j * 3 + 1];
            coords[i * 3 + 2] = (float) spline[j * 3 + 2];

            coords[i * 3 + 3] = (float) spline[j * 3 + 3];
            coords[i * 3 + 4] = (float) spline[j * 3 + 4];
            coords[i * 3 + 5] = (float) spline[j * 3 + 5];
            j++;
        }

        // The vertex count equals the coordinate array's vertex count, so every pair is drawn.
        // setCoordRefFloat makes the line array use the float array by reference.
        LineArray lineArray = new LineArray(coords.length / 3, 129);

        lineArray.setCapability(0);
        lineArray.setCapability(1);
        lineArray.setCapability(21);
        lineArray.setCapability(19);
        lineArray.setCoordRefFloat(coords);

        LineAttributes atrApp = new LineAttributes();

        atrApp.setLineWidth(3.0f);
        Color color = Color.GREEN;
        ColoringAttributes atrCol = new ColoringAttributes(new Color3f(color), 2);
        atrCol.setCapability(1);
        Appearance ap = new Appearance();
        ap.setColoringAttributes(atrCol);
        ap.setLineAttributes(atrApp);
        ap.setCapability(8);
        ap.setCapability(9);

        Shape3D shape = new Shape3D(lineArray, ap);
        shape.setCapability(19);

        return shape;
    }


    /*
     * Methods used for save state handling on the surgery data
     */

    public IImagingProxy getImagingProxy() {
        return m_ImagingProxy;
    }


    /**
     * Returns true on every call, so any caller that uses it treats the surgery data as dirty.
     */
    public boolean isAnyDataDirty() {
        return true;
    }


    /**
     * Replaces the DICOM image data of an already saved segment in the DB
     */
    public void replaceDicomImageData(CBoneSegment selectedSegment) {

        // Only acts on a saved segment (positive image ID) whose attribute 1 string is not empty.
        // It replaces the DICOM data through the imaging proxy for the module's patient, and
        // errors are printed.
        if(selectedSegment.getImageID() > 0) {
            String imagePath = selectedSegment.getStringAttrib(1);
            if(imagePath == null || imagePath.isEmpty()){
                System.out.println("'joinSubSegmentsAsOne': Cannot replace image Data in DB, no image path available (image not saved yet? -> no need to update here)");
                return; // No source filepath to replace DICOM contents
            }

            try {
                System.out.println("'joinSubSegmentsAsOne': Replace image Data in DB...");

                CStudy cstudy = null; // No study information is replaced
                
                m_ImagingProxy.replaceDicomImageData(m_ImageController.getModule().getPatient(), cstudy, selectedSegment);
            }
            catch(Exception e){
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * Creates a byte voxel grid of the root's full size and passes it to
     * mapVoxelsInFullTissueArrayRecursively on the root, with bone threshold 1 and soft tissue
     * threshold 500. The X·Y·Z product is computed as an int, so it must stay below
     * Integer.MAX_VALUE, about 2.1 billion voxels.
     */
    public LabeledTissueContainer generateLabeledVolumeDataForTissueSimulation() {
        
        LabeledTissueContainer segCont = new LabeledTissueContainer();
        
        byte[] voxelGrid = new byte[m_rootSegment.getSizeX() * m_rootSegment.getSizeY() * m_rootSegment.getSizeZ()];
        
        segCont.setFullTissueArray(voxelGrid, m_rootSegment.getSizeX(), m_rootSegment.getSizeY(), m_rootSegment.getSizeZ());
        
        short softTissueThreshold = 500;
        short boneThreshold = 1;
        m_rootSegment.mapVoxelsInFullTissueArrayRecursively(segCont, boneThreshold, softTissueThreshold);
        
        return segCont;
    }

    /** Generates surface mesh for the segment
     */
	public SurfaceOverlayModel generateSegmentMesh(CBoneSegment segment, Color color) {

		// Builds a surface mesh from the segment's data at the UI render threshold and wraps it in
		// a type 15 overlay named Segment, with a new ID and the given colour. The overlay is
		// added to the view, the action controller and the segment's listeners. The grid is half
		// the segment size at twice the pixel size: a 400×400×300 segment at 0.2 mm gives
		// 200×200×150 at 0.4 mm, with odd sizes rounded down.
		MarchingCubes mc = new MarchingCubes(false, null);
		
		int threshold = m_surgeryUI.getRendThreshold();
		System.out.println("Segment export as STL: Rend threshold set to " + threshold);
		
		short[][] temp = segment.getNormalizedAndDownsampledData(threshold);

        mc.GenerateSurface(temp,  (short)-4, (segment.getXS() / 2),
                (segment.getYS() / 2), (segment.getZS() / 2),
                0, (segment.getXS() / 2),
                0, (segment.getYS() / 2),
                0, (segment.getZS() / 2),
                (float) segment.getPixelSize_mm()*2f, (float) segment.getPixelSize_mm()*2f, (float) segment.getPixelSize_mm()*2f);
	        
        int[] indices = mc.getCopyOfIndices();
        Point3f[] vertices = mc.getCopyOfVertices();
        
        // A null vertex or normal leaves its three floats at 0.
        float[] vertices_f = new float[3*vertices.length];
        
        for(int i = 0; i < vertices.length; i++){
        	if(vertices[i] != null){
	        	vertices_f[3*i] = vertices[i].x;
	        	vertices_f[3*i+1] = vertices[i].y;
	        	vertices_f[3*i+2] = vertices[i].z;
        	}
        }

        Vector3f normals[] = RxNormalGenerator.generateNormals(vertices, indices);
        
        float[] normals_f = new float[3*normals.length];
        
        for(int i = 0; i < normals.length; i++){
        	if(normals[i] != null){
	        	normals_f[3*i] = normals[i].x;
	        	normals_f[3*i+1] = normals[i].y;
	        	normals_f[3*i+2] = normals[i].z;
        	}
        }
        
        // Create a CSurfaceOverlay object (as in the surgery module) for the segment
		SurfaceOverlay surf = new SurfaceOverlay();
		surf.setOverlayType(15);
		surf.setModel("Segment");
		surf.setColor(color.getRGB());

		CSurfaceOverlay csurf = new CSurfaceOverlay(surf);
		csurf.setId(SurgeryOperators.getNewId());
		csurf.setVertices(vertices);
		csurf.setVerticesF(vertices_f);
		csurf.setNormalsF(normals_f);
		csurf.setAllIndices(indices);
		csurf.setVisible(true);
		csurf.setBelongsToRoot(false);
        
        try {
            // The overlay is tied to the segment's image only when the segment is saved. An
            // unsaved segment leaves the overlay's default image ID.
            if (segment.getImageID() > 0){
                csurf.setImageID(segment.getImageID());
            }
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
        }
        
        
		// Add the segment surface overlay to view
        SurfaceOverlayModel surfModel = m_RendererPanel.addSurfaceOverlayModelToView(segment, csurf, false, false);
        m_ActionController.addSurfaceOverlay(surfModel, false);
        
        surfModel.getBranchGroup_SurgeryVolumeRend();
        surfModel.updateSurgeryTransform(segment);
        
		segment.addListenerObject(surfModel);
		
		return surfModel;
	}

	/**
	 * For each child segment, listener models of type 15 are collected first and removed
	 * afterwards, so the listener list is not changed during the walk. Each one is then taken off
	 * the segment and out of the action controller.
	 */
	public void removeSegmentSurfaceOverlayModels() {
		ArrayList<CBoneSegment> childSegments = this.getRootSegment().getChildSegmentsRecursively(true);
		
        // remove all created segment surface overlay models from the segments and from the view
		for(CBoneSegment segment : childSegments){
			LinkedList<SurfaceOverlayModel> oldSomIdList = new LinkedList<SurfaceOverlayModel>();
			
			for(ISegmentChangeListener listener : segment.getListenerObjects()){
				if(listener instanceof SurfaceOverlayModel){
					SurfaceOverlayModel som = (SurfaceOverlayModel)listener;
					if(som.getSurfaceOverlay().getType() == 15){
						oldSomIdList.add(som);
					}
				}
			}

			for(SurfaceOverlayModel oldSom : oldSomIdList){
				
				segment.removeListenerObject(oldSom);
				m_ActionController.removeSurfaceOverlay(oldSom, true);
			}
		}
	}

	/** Creates the segment surface overlay models for all child segments that have raw data
	 */
	public void regenerateSegmentSurfaceOverlayModels() {

		// Adds a new mesh for each segment with raw data and does not remove earlier type 15
		// models; removeSegmentSurfaceOverlayModels does that.
		ArrayList<CBoneSegment> childSegments = this.getRootSegment().getChildSegmentsRecursively(true);
		
		for(CBoneSegment segment : childSegments){
			if(segment.getRawData() != null)
				generateSegmentMesh(segment, getBoneSegmentDefaultColor(segment.getType()));
		}
	}

    /**
     * Types 7, 12 and 15 give cyan, and types 4, 5, 6, 8, 9, 10 and 20 give magenta. Every other
     * type gives light gray. The two sets do not overlap, so the order of the checks does not
     * matter.
     */
    private Color getBoneSegmentDefaultColor(int type) {

        Color color = Color.LIGHT_GRAY;
        if(type == 7 || type == 12 || type == 15){
            color = Color.CYAN;
        }
        if(type == 8 || type == 9 || type == 10 ||
           type == 4 || type == 5 || type == 6 || type == 20){
            color = Color.MAGENTA;
        }
        return color;
    }

    public void setTransparency(int value){
    	m_Transparency = value;
    }
    public int getTransparency(){
    	return m_Transparency;
    }
}
