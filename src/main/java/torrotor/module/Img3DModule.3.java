/*
 * Switches the 3D imaging workspace between its sub-views (explorer, panoramic, sections or
 * implants, TMJ, superimpose, surface scan, jaw tracking, surgery), which share one card-layout
 * panel, one image controller and one renderer panel. selectSubModule drives each switch: it
 * checks whether the requested view is already shown, runs the current view's leave tasks, stores
 * the view state, swaps feature licenses, then builds the target UI on first use and shows its
 * card. Each sub-UI is created lazily, registered as a module-change and image-change listener,
 * and primed with an image-change event so it starts in step with the loaded image. getIndex maps
 * a UI key back to the integer index that selectSubModule and the license map use.
 */
package torrotor.module;
import java.awt.Cursor;
import java.util.HashMap;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.FadeBoxPanel;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxProgressMonitor;
import torrotor.compare.SuperimposeUI;
import torrotor.event.ImageChangeEvent;
import torrotor.implant.SectionUI;
import torrotor.jawtracking.JawTrackingUI;
import torrotor.panoramic.ActionController;
import torrotor.panoramic.PanoramicUI;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.surgery.SurgeryUI;
import torrotor.tmj.TMJUI;
import torrotor.ui.VoxelCubeUI;
import romexis_laf.RomexisSplitPaneUI;
import romexis_laf.WindowGlue;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;

/**
 * The Img3DModule represents the UI and relavant components and data to do 3D
 * Processing.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward,IModuleLifeCycle {

    /**
     * Built by initJawTrackingPanel, which is gated by m_JawTrackingInitDone rather than by a null
     * check like the other sub-UIs.
     */
    public JawTrackingUI m_JawTrackingUI;

    public IImagingProxy m_ImagingProxy;
    
    public IRxApplication m_App;
    public VoxelCubeUI 		m_VoxelCubeUI; // Explorer
    
    public PanoramicUI 		m_PanoramicUI; // Panoramic
    
    public SectionUI 		m_SectionUI; 	// Cross Section / Implants
    
    public TMJUI			m_TMJUI; // TMJ
        
    public SuperimposeUI 	m_CompareUI; // Misc
    
    public SurfaceScanUI    m_SurfaceScanUI; // Surface Scan
    
    public SurgeryUI 		m_SurgeryUI; // navigated Surgery

    
    /**
     * Holds one card per created sub-UI under short names ("E", "P", "C", "T", "M", "S", "J",
     * "SU"); a sub-UI is added here only the first time it is selected.
     */
    private JPanel 			m_MainPanel;
    private MyCardLayout 	m_MainCardLayout;
    public ImageController 	m_ImageController;
    protected RendererPanelRT 		m_RendererPanel;

    /**
     * Set while a switch is in progress; every return after it is set, apart from the early
     * refusals above it, restores the default cursor.
     */
    protected final static Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR); 
    
    /**
	 * To get the available features
	 */
	private Module3dFeatureQueryHelper m_featureQueryHelper;
	
    // EXPLORER = Image Explorer (without any overlay)
    // PANORAMIC  = Panoramic MPR image
    // CROSS_SECTION = Multi-planar (MPR) images
    // MISC = Images compare and image fusion, ROI edit, SNC registration
    // SURFACE_SCAN = 3D surface model of the teeth and jaws, for implants model to tissues

    // IMPLANT = Dental implants
    // TMJ = TMJ image analysis - calculate condyle pos.. examine TMJ bone and articular disc
    // SURGERY = Render the components for RT surgery navigation (navigable surgery)
    protected int m_ExplorerIndex = 1; // equal to module index
    /**
     * These values must match what getIndex returns and the keys of m_MapIndexToFeatureCode, or
     * the already-selected check and license release will pick the wrong view.
     */
    protected int m_PanoramicIndex = 2; // equal to module index
    protected int m_SectionIndex = 3; // equal to module index
    protected int m_TMJIndex = 4; // equal to module index
    protected int m_CompareIndex = 5; // equal to module index, compare and 3D superposition
    protected int m_SurfaceScanIndex = 6; // equal to module index
    protected int m_JawTrackingIndex = 7; // equal to module index, jaw tracking
    protected int m_SurgeryIndex = 8; // equal to module index
    
    /**
     * Maps a sub-module index to the license feature code acquired on entering it and released on
     * leaving it; an index with no entry needs no license swap.
     */
    private HashMap <Integer, Integer> m_MapIndexToFeatureCode = new HashMap<Integer, Integer>();
    
    ActionController m_ActionController;
	private SurfaceController m_SurfaceController;

    /**
     * Made visible after each switch whenever FadeBoxPanel.m_BlackMode is set.
     */
    private JPanel m_BlackModeBuffer;

    /**
     * Go to one of the sub modules. CalledBy: ModuleChanger - to select
     * one of the sub modules Panel.ButtonListener - when some of the 3D widget
     * nav buttons are pressed ImageTree - when the user clicks on some of the
     * ImageTreeNode.
     * 
     * @param the_currentSubModule
     * @return true if the sub module was changed.
     *         false if not.
     */
    public boolean selectSubModule(int the_currentSubModule)
    {
        // Every path below dereferences the current UI, so one must already be set before the
        // first call.
        assert(getCurrentUI() != null);
        System.out.println("Img3DModule:selectSubModule:"+the_currentSubModule+":called:"+getCurrentUI().getUIKey());
        
    	boolean already = false;
    	// Both 0 and 1 mean the explorer, so either value is treated as a repeat while the
    	// explorer is showing; a repeat returns false without running leave tasks or touching
    	// licenses.
    	if((the_currentSubModule == 0 || the_currentSubModule == 1) && getCurrentUI() == m_VoxelCubeUI)
    		already = true;
    	if( the_currentSubModule == m_PanoramicIndex && getCurrentUI() == m_PanoramicUI)
    		already = true;
    	if( the_currentSubModule == m_SectionIndex && getCurrentUI() == m_SectionUI)
    		already = true;
    	if( the_currentSubModule == m_TMJIndex && getCurrentUI() == m_TMJUI)
    		already = true;
    	if( the_currentSubModule == m_CompareIndex && getCurrentUI() == m_CompareUI)
    		already = true;
    	if( the_currentSubModule == m_SurfaceScanIndex && getCurrentUI() == m_SurfaceScanUI)
    		already = true;
    	if( the_currentSubModule == m_JawTrackingIndex && getCurrentUI() == m_JawTrackingUI) {
    		already = true;
    	}
    	if( the_currentSubModule == m_SurgeryIndex && getCurrentUI() == m_SurgeryUI)
    		already = true;
    	if(already) {
    		System.out.println("Img3DModule:selectSubModule:sub module already selected, do nothing.");

    		return false;
    	}
        // Leave tasks run before canChangeModule is asked, so they run even when the current view
        // then refuses to change.
        runOnLeaveModuleTasks(getCurrentUI());
        
    	if(!(getCurrentUI()).canChangeModule())
    		return false;
    	
        // Saves the current view state before any license or card change.
        m_ImageController.storeCurrentView();

        boolean has3dimage = m_ImageController.getCImage() != null;
        
        // surface models without a 3D volume
        boolean hasProImage = !has3dimage && m_SurfaceController.hasSurfaceModels();
    
        // Surgery needs the selected index, the feature flag and a loaded volume; this flag also
        // decides below whether the module-change event is fired here or later from the surgery
        // thread.
        boolean isReadyForSurgery = the_currentSubModule == m_SurgeryIndex && m_featureQueryHelper.isSurgeryEnabled() && has3dimage;
        
        // assign previous UI key
        String previousUIKey = getCurrentUI().getUIKey();
        
        // Taken before setCurrentUI changes the current view, so it still names the view being
        // left.
        int previousIdx = getIndex(previousUIKey);
        String subModule = null; 

        // acquire license for the new selected UI
        if (m_MapIndexToFeatureCode.containsKey(the_currentSubModule)) {
          // Acquiring before releasing the old feature means a failed acquisition returns with the
          // previous license still held and the current view unchanged.
          int featureCode = m_MapIndexToFeatureCode.get(the_currentSubModule);
          boolean licenseAcquired = false;
          // Feature code 104 is never requested from the application; it is only released when
          // some other feature is acquired.
          if( featureCode == 104 ) {
        	  licenseAcquired = true; // the 3D module license is always to be assumed acquired
          }
          else {
        	  licenseAcquired = m_App.acquireLicensedFeature(featureCode);
          }
          if (!licenseAcquired) {
            JOptionPane.showMessageDialog(this,
            		ResApp.MSG_MAX_NUM_USERS_REACHED,
            		ResApp.T_CANT_GET_LICENSE,
              JOptionPane.WARNING_MESSAGE);
            return false;
          }
    	        if( featureCode != 104) {
    		        // another feature was acquired, so the 3D module license is released
    		        m_App.releaseLicensedFeature(104);
    	        }
        }

        // release license for the previous UI
        if (the_currentSubModule != previousIdx && m_MapIndexToFeatureCode.containsKey(previousIdx)) {
          // Example: from TMJ (4) to panoramic (2), the code for 2 is acquired first, then the
          // code for 4 is released; reselecting the same index releases nothing.
          m_App.releaseLicensedFeature(m_MapIndexToFeatureCode.get(previousIdx));
        }

        setCursor(WAIT_CURSOR);

    	// Index 0 opens the explorer even without a volume, while index 1 needs one; with no
    	// volume, index 1 falls to the final else and returns false.
    	if(the_currentSubModule == 0 || (the_currentSubModule == 1 && has3dimage)) {
    		enableExplorerButtons(true);
    		enableImagingButtons(has3dimage, false);
    		setCurrentUI(m_VoxelCubeUI);
    		m_MainCardLayout.show(m_MainPanel, "E");
    		if(FadeBoxPanel.m_BlackMode) {
    			m_BlackModeBuffer.setVisible(true);
    		}
            subModule = "ResImg3D.L_EXPLORER"; 
    	}
    	else if( the_currentSubModule == m_PanoramicIndex && m_featureQueryHelper.isPanoramicEnabled() && has3dimage ) {
    		if( m_PanoramicUI == null) {
    			// The static black flag is raised only while the split panes inside the new UI are
    			// built, then lowered so later panes are unaffected.
    			RomexisSplitPaneUI.m_Black = true;
    			m_PanoramicUI = new PanoramicUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController, m_ActionController);

                this.addModuleChangeListener(m_PanoramicUI);
    			m_ImageController.addImageChangeListener(m_PanoramicUI);
    			if( isRenderingEnabled() ) {
    				m_PanoramicUI.addAnnotationListener(m_RendererPanel);
    			}
    			m_MainPanel.add(m_PanoramicUI, "P");
    			RomexisSplitPaneUI.m_Black = false;
    			// Event type 2 pushes the current image into the freshly created UI, since it
    			// missed earlier image-change events.
    			m_PanoramicUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
    		}
    		setCurrentUI(m_PanoramicUI);
    		enableImagingButtons(has3dimage, false);
    		enableExplorerButtons(false);
    		m_MainCardLayout.show(m_MainPanel, "P");
    		if(FadeBoxPanel.m_BlackMode) {
    			m_BlackModeBuffer.setVisible(true);
    		}
            subModule = "ResImg3D.L_PANORAMIC"; 
    	}
    	else if( the_currentSubModule == m_SectionIndex && m_featureQueryHelper.isSectionalEnabled() && has3dimage ) {
    		if( m_SectionUI == null) {
                initSectionUI();
    		}
    		setCurrentUI(m_SectionUI);
    		enableImagingButtons(has3dimage, false);
    		enableExplorerButtons(false);
    		m_MainCardLayout.show(m_MainPanel, "C");
    		if(FadeBoxPanel.m_BlackMode) {
    			m_BlackModeBuffer.setVisible(true);
    		}
            subModule = m_featureQueryHelper.isImplantEnabled()?"ResImg3D.L_IMPLANTS":"ResImg3D.L_CROSS_SECTION";
    	}
    	else if( the_currentSubModule == m_SectionIndex && m_featureQueryHelper.isImplantEnabled() && has3dimage ) {
    		// Reached only when the sectional feature is off but implants are on; both branches
    		// share m_SectionUI and differ in the card name and the page-view label.
    		if( m_SectionUI == null) {
                initSectionUI();
    		}
    		setCurrentUI(m_SectionUI);
    		enableImagingButtons(has3dimage, false);
    		enableExplorerButtons(false);
    		// "IMPL" is never added to m_MainPanel in this class; the sections UI is added by
    		// initSectionUI.
    		m_MainCardLayout.show(m_MainPanel, "IMPL");
    		if(FadeBoxPanel.m_BlackMode) {
    			m_BlackModeBuffer.setVisible(true);
    		}
            subModule = "ResImg3D.L_IMPLANTS";
    	}
    	else if( the_currentSubModule == m_TMJIndex && m_featureQueryHelper.isTMJEnabled() && has3dimage ) {
    		if( m_TMJUI == null) {
    			RomexisSplitPaneUI.m_Black = true;
    			
    			// we will pass the image controller to the TMJ as the current image receiver
    			m_TMJUI = new TMJUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController, m_ActionController);
    			this.addModuleChangeListener(m_TMJUI);
    			m_ImageController.addImageChangeListener(m_TMJUI);

    			m_MainPanel.add(m_TMJUI, "T");
    			RomexisSplitPaneUI.m_Black = false;
    			m_TMJUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
    		}
    		setCurrentUI(m_TMJUI);
    		enableImagingButtons(has3dimage, false);
    		enableExplorerButtons(false);

    		m_MainCardLayout.show(m_MainPanel, "T");
    		if(FadeBoxPanel.m_BlackMode) {
    			m_BlackModeBuffer.setVisible(true);
    		}
            subModule = "ResImg3D.L_TMJ";
    	}
        
    	else if(the_currentSubModule == m_CompareIndex && m_featureQueryHelper.isCompareEnabled() && has3dimage) {
    		if( m_CompareUI == null) {
    			RomexisSplitPaneUI.m_Black = true;
    			m_CompareUI = new SuperimposeUI(m_App.getMainFrame(),
                        isRenderingEnabled(),
                        m_RendererPanel,
                        this, m_ImageController, m_ActionController);
                this.addModuleChangeListener(m_CompareUI);
                m_ImageController.addImageChangeListener(m_CompareUI);

    			m_MainPanel.add(m_CompareUI, "M");
    			RomexisSplitPaneUI.m_Black = false;
                if( isRenderingEnabled() ) {
                    m_CompareUI.addAnnotationListener(m_RendererPanel);
                }
    			m_CompareUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
    		}
    		setCurrentUI(m_CompareUI);
    		enableImagingButtons(has3dimage, false);
    		enableExplorerButtons(false);

    		enableCompareButtons(true);
    		m_MainCardLayout.show(m_MainPanel, "M");
    		if(FadeBoxPanel.m_BlackMode) {
    			m_BlackModeBuffer.setVisible(true);
    		}
    		// if there is no image loaded in superimpose module mode, then we need to import some other volume
    		if( !m_ImageController.imageAvailable(1)){
    			// With no second volume, the import runs on its own thread so the Swing thread is
    			// not blocked; throwables raised while creating or starting that thread are
    			// ignored.
    			try {
    				Thread thread = new Thread("ImageReaderThread "+RxTimeTools.getDateTimeString()) {
    					@Override
    					public void run() {
    						m_CompareUI.importVolume();
    					}
    				};
    				// One step below the caller's priority, but never below Thread.MIN_PRIORITY.
    				thread.setPriority( Math.max( Thread.currentThread().getPriority()-1, Thread.MIN_PRIORITY) );
    				thread.start();

    			} catch(Throwable e) {

    			}
    		}
            subModule = "ResImg3D.L_SUPERIMPOSE"; 
    	}
        
    	else if( isReadyForSurgery ) {
			// Building the surgery UI runs off the calling thread; the card switch, button states
			// and module-change event are then posted to the Swing thread, so this method returns
			// true before the surgery view is actually visible.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
	    	    	if(m_SurgeryUI == null) {
    		    	    	initSurgeryUI(ResImg3D.MSG_PREPARING_SURGERY);
	    	    	}
	    	    	// The current UI is set only inside this posted task, so until it runs
	    	    	// getCurrentUI still returns the previous view.
	    	    	SwingUtilities.invokeLater(() -> {
    	        		enableExplorerButtons(false);
    	        		enableImagingButtons(m_ImageController.imageAvailable(), false);
    	        		enableSurgeryButtons(true);
    	        		m_MainCardLayout.show(m_MainPanel, "SU");
    	        		setCurrentUI(m_SurgeryUI);
    		    		if(FadeBoxPanel.m_BlackMode) {
    		    			m_BlackModeBuffer.setVisible(true);
    		    		}
    		    		// notice that this must be after all of ui's has been shown
    		    		fireModuleChangeEvent(3, getCurrentUI().getUIKey(), previousUIKey);
		    	});
				}});
			thread.start();
	    	subModule = "ResImg3D.L_SURGERY";
    	}
        
        else if(the_currentSubModule == m_SurfaceScanIndex && m_featureQueryHelper.isSurfaceScanEnabled() && (has3dimage||hasProImage)) {
            // The first visit builds the panel and fires the surface-image event once; later
            // visits skip both.
            if( !m_SurfaceScanInitDone ) {
            	initSurfaceScanPanel();
            	m_ImageController.fireOpenSurfaceImageEvent();
            }
    		setCurrentUI(m_SurfaceScanUI);
    		enableExplorerButtons(false);
    		enableImagingButtons(false, true);
    		
    		// When models exist but none is current, the first model's owner image becomes current
    		// and the event is fired again so listeners see that image.
    		if(m_SurfaceController.hasSurfaceModels() && m_SurfaceController.getCurrentScan() == null) {
    			//select first scan by default
    			final SurfaceModel firstSurfaceModel = (SurfaceModel) m_SurfaceController.getSurfaceModels().get(0);
    			final CImage firstCImage = firstSurfaceModel.getOwnerCImage();
				m_SurfaceController.setCImage(firstCImage);
				m_ImageController.fireOpenSurfaceImageEvent();
    		}

    		m_MainCardLayout.show(m_MainPanel, "S");
    		if(FadeBoxPanel.m_BlackMode) {
    			m_BlackModeBuffer.setVisible(true);
    		}
      subModule = "ResImg3D.L_SURFACE";
    	}
    	else if( the_currentSubModule == m_JawTrackingIndex && m_featureQueryHelper.isJawTrackingEnabled() && has3dimage ) {
            if(!m_JawTrackingInitDone) {
            	initJawTrackingPanel();
            }
        		setCurrentUI( m_JawTrackingUI );
        		enableExplorerButtons(false);
        		enableImagingButtons(false, false);
        		enableJawTrackingButtons(m_JawTrackingUI.getCurrentScan() != null);


        		m_MainCardLayout.show(m_MainPanel, "J");
        		if(FadeBoxPanel.m_BlackMode) {
        			m_BlackModeBuffer.setVisible(true);
        		}
                subModule = "Jaw Motion"; 

        } 
		else 
    	{
        	// Every unmet combination of index, feature flag and available data ends here, with
        	// false returned; by this point the current view's leave tasks and the license swap
        	// have already run.
        	System.out.println("Img3DModule:selectSubModule:no change to index:"+the_currentSubModule+":finished:"+getCurrentUI().getUIKey()+":"+m_MainCardLayout.getCurrentCard());

    		// The data-type warning is shown only when leaving surface scan, the only view that
    		// can be open without a volume; because the surgery case was already handled above,
    		// isReadyForSurgery is false here and the condition holds whenever the previous view
    		// was surface scan.
    		if( previousIdx == m_SurfaceScanIndex && the_currentSubModule != m_SurfaceScanIndex
    				&& (!has3dimage ||  !isReadyForSurgery )) {
    			JOptionPane.showMessageDialog(WindowGlue.getAlwaysOnTopFrame(),
    				ResImg.MSG_OPEN_CBCT,
    				ResImg.L_INVALID_DATA_TYPE,
    				JOptionPane.WARNING_MESSAGE);
    		}    		

        	this.setCursor(Cursor.getDefaultCursor());
        	return false;
    	}

    	System.out.println("Img3DModule:selectSubModule:"+the_currentSubModule+":finished:"+getCurrentUI().getUIKey()+":"+m_MainCardLayout.getCurrentCard());

        // send page view
        if (subModule != null) {
          // The label is sent with its literal text, for example "ResImg3D.L_EXPLORER", or "Jaw
          // Motion" for jaw tracking.
          UsageTrackingTools.sendPageView(subModule, true);
        }

        // The surgery path fires its own module-change event from the Swing thread once the UI
        // exists, so it is skipped here to avoid firing it twice.
        if( !isReadyForSurgery ) {
                	
            if( m_RendererPanel != null) {
            	// The flag stays true while listeners react to the module-change event and the
            	// view is shown, and is cleared about 100 ms later by the waiter thread.
            	m_RendererPanel.m_InSelectSubModule = true;
            }
            fireModuleChangeEvent(3, getCurrentUI().getUIKey(), previousUIKey);
            showCurrentSubModuleOnSwingEDT();
            // The flag is cleared and the renderer updated from this background thread after the
            // sleep; an interrupt is logged and the reset still runs.
            Thread waiter = new Thread(() -> {
                try {
                	Thread.sleep(100);
                } catch (InterruptedException e) {
    				RxLogWriter.writeStackTrace(e);
                }
                if( m_RendererPanel != null) {
	                m_RendererPanel.m_InSelectSubModule = false;
	                m_RendererPanel.update();
                }
            });
            waiter.start();
        }
        
        this.setCursor(Cursor.getDefaultCursor());
        return true; 
    }

    /**
     *
     * @param the_progressMonitorMessage Message to display under the bar chart label.
     * @return RxProgressMonitor object that can be closed.
     */
    public RxProgressMonitor initSurgeryUI(String the_progressMonitorMessage) {
        // Runs from 0 to 100 and is not cancelable; the caller receives the monitor and owns
        // closing it, since this method stops at 80.
        RxProgressMonitor progressMonitor = new RxProgressMonitor(m_App.getMainFrame(),
                this,
                the_progressMonitorMessage,
                ResImg.L_PLEASE_WAIT,
                0,
                100,
                false,
                false);
        // Unlike the other sub-UIs, this one also receives the imaging proxy, the application and
        // the progress monitor.
        m_SurgeryUI = new SurgeryUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController, m_ActionController, m_ImagingProxy, m_App, progressMonitor);
        // Zero delays make the monitor pop up at once instead of waiting to judge the task's
        // length.
        progressMonitor.setMillisToDecideToPopup(0);
        progressMonitor.setMillisToPopup(0);
        // now show the progress bar.
        progressMonitor.setProgress(0);
        progressMonitor.show();
        // Added to the card panel under "SU", the name selectSubModule later shows.
        m_MainPanel.add(m_SurgeryUI, "SU");
        progressMonitor.setProgress(25);
        this.addModuleChangeListener(m_SurgeryUI);
        progressMonitor.setProgress(45);
        m_ImageController.addImageChangeListener(m_SurgeryUI);
        if( isRenderingEnabled() ) {
            m_SurgeryUI.addAnnotationListener(m_RendererPanel);
        }
        // Event type 2 primes the new UI with the current image, as is done for the other lazily
        // built views.
        m_SurgeryUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
        progressMonitor.setProgress(80);
        return progressMonitor;
    }

    /**
     * Called for each imaging sub module and retrun the main sub module. To
     * Highlight the correct buttons on the toolbar
     *
     * @param the_UIKey to get the corresponding index
     * @return index of the corresponding module
     */
    public int getIndex(String the_UIKey) {
		// Checks run in this order and the first matching key wins, so a key matching two
		// predicates maps to the earlier index.
		if (Constant3D.keyOfExplorer(the_UIKey)) {
			return m_ExplorerIndex;
		} else
			if (Constant3D.keyOfPanoramic(the_UIKey)) {
				return m_PanoramicIndex;
			}
			else
				if (Constant3D.keyOfCrossSec(the_UIKey)) {
					return m_SectionIndex;
				} else
					if (Constant3D.keyOfTMJ(the_UIKey)) {
						return m_TMJIndex;
					} else
						if (Constant3D.keyOfSuperimpose(the_UIKey)) {
							return m_CompareIndex;
						} else
							if (Constant3D.keyOfSurfaceScan(the_UIKey)) {
								return m_SurfaceScanIndex;
							} else
								if ( Constant3D.keyOfJawTracking(the_UIKey)) {
									return m_JawTrackingIndex;
								} else if (Constant3D.keyOfSurgery(the_UIKey)) {
									return m_SurgeryIndex;
								} else {
									// An unrecognized key returns 1, the same value as
									// m_ExplorerIndex, so unknown views are treated as the
									// explorer.
									return 1;
								}
    }

    /**
     * Read through createUIDone; nothing here sets it to true.
     */
    boolean m_CreateUIDone = false;
    /**
     * Set once the surface scan panel has been built, so the first-visit setup in selectSubModule
     * runs only once.
     */
    public boolean m_SurfaceScanInitDone = false;
    public boolean m_JawTrackingInitDone = false;

	@Override
	public boolean createUIDone() {
		return m_CreateUIDone;
	}

}
