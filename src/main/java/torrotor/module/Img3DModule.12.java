/*
 * Runs the 3D imaging module's CBCT capture flow, artefact elimination, volume stitching and
 * SmartPan recovery, all through one shared Pm3DAPI instance and shared module state. A capture
 * begins in onCaptureCBCT, which switches the UI and after a short delay calls onCaptureCBCTInner
 * on the event dispatch thread. That method checks the reconstruction settings, prepares either a
 * new capture or an artefact pass, and shows CBCTCaptureDlg. When the dialog has closed,
 * finishCaptureCBCT loads the saved images, or passes them to initStitching and onStitch when more
 * than one CBCT volume has arrived. The fields m_CTImages, m_VerticalStitchingMode and
 * m_MinStitch* carry state between these steps.
 */
package torrotor.module;
import java.awt.Component;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import pm3dapi.Pm3DAPI;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.tools.SettingsDelegator;
import belsatec.uikit.RxPanel;

import torrotor.capture.CBCTCaptureDlg;
import torrotor.capture.IArtefactCtrl;
import torrotor.capture.SmartPanRecoverer;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.VoxelCubeUI;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import valroro.types.CWorklistEntry;

import romexis_lib_dr.iclient.IDentalRecordServices;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {
 public IImagingProxy m_ImagingProxy;
 public LinkedList<ImageInfo> m_CTImages;
 public IRxApplication m_App;
 public Device m_ClientWorkstation;
 private SettingsDelegator m_SettingsDelegator;
 public CWorklistEntry m_WorklistEntry;
 private IImagingServices m_ImagingServices;
 private IPermissionService m_PermissionService;
 public VoxelCubeUI m_VoxelCubeUI;
 public SurfaceScanUI m_SurfaceScanUI;
 private JPanel m_MainPanel;
 private JPanel m_ToolPanel;
 public ImageController m_ImageController;
 private Pm3DAPI m_PM3DAPI;
 public CPatient m_CPatient;
 protected CUser m_CUser;
 public JPanel m_ToolBarPanel;
 /**
  * Set to true by initStitching when any captured image's param 1000 matches one of its listed
  * values. It is cleared only at the start of onCaptureCBCTInner, and finishCaptureCBCT passes it
  * to onStitch.
  */
 protected boolean m_VerticalStitchingMode = false;
 /**
  * Together with m_MinStitchY, holds the smallest param 601/602 value over the captured images.
  * Both are reset to 1000.0 before each scan, so if no image carries the param the value stays
  * 1000.0.
  */
 private double m_MinStitchX = 1000.0;
 private double m_MinStitchY = 1000.0;
 private Module3dFeatureQueryHelper m_featureQueryHelper;
 private String m_CurrentImage;
 private SurfaceController m_SurfaceController;
 /**
  * True from the moment the capture dialog is shown until finishCaptureCBCT starts.
  */
 private boolean m_3DCapturing = false;
 
 /**
  * The permission dialog is shown only for a new capture; artefact elimination skips it. The
  * method returns right away, and the capture itself runs later on the event dispatch thread.
  */
 public void onCaptureCBCT(final boolean reReconstruct,final boolean artefactElim,final String datasetID,final boolean impression) {
  if(!artefactElim) {
   if(!m_PermissionService.checkPermissionsToCaptureXRayImagesWithAuthDlg(m_CPatient)) {
    return;
   }
  }
  
  // In the surface-scan view with surface models but no CT image, the current image is cleared and
  // the view stays. Every other case switches to sub-module 1.
  if(getCurrentUI() == m_SurfaceScanUI && m_SurfaceController.hasSurfaceModels() && m_ImageController.getCImage() == null) {    
   setCImage(null,false);
  } else {
   selectSubModule(1);
  }
  //start the capture after a short delay on the event dispatch thread
  Thread initwaiter = new Thread(  new Runnable() {
   @Override
   public void run() {
    try {
     Thread.sleep(200);
    } catch (Exception e) {     
    }
      
    SwingUtilities.invokeLater(  new Runnable() {
     @Override
     public void run() {
      onCaptureCBCTInner(reReconstruct,artefactElim,datasetID,impression);
     }      
    });      
   }      
  });      
  initwaiter.start();
 } 
 
 /**
  * Aborts while the voxel cube is busy, resolves host and port, chooses the new-capture or
  * artefact path and shows the capture dialog. The dialog's outcome is always handled by
  * finishCaptureCBCT, either directly or after polling.
  */
 public void onCaptureCBCTInner(boolean reReconstruct, boolean artefactElim, String datasetID,boolean impression) {
        
  if(m_VoxelCubeUI.isBusy()) {
   JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
   return;
  }
  String host = m_SettingsDelegator.getStringVal(1, true);
  int port = m_SettingsDelegator.getIntVal(1);
  /* viewer mode uses a fixed host and port */
  Boolean isViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
  // Outside viewer mode, a null or empty host or a negative port stops the capture with a warning;
  // port 0 passes.
  if (!isViewer && (host == null || host.length() == 0 || port < 0)) {
   JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
   return;
  }
  if(isViewer) {
   host = "10.0.0.5";
   port = 5000;
  }
  m_VerticalStitchingMode = false;
  try {
   IArtefactCtrl artefactCtrl = null;
   Component parent = null;
   
   // Created once and then reused. Later calls with a different host or port keep the first
   // instance.
   if( m_PM3DAPI == null) {
    m_PM3DAPI = new Pm3DAPI(null,host,port);
   }
   // For a new capture, the current image and cube data are cleared and the panels are hidden. The
   // finally block below shows the panels again on every exit.
   if(!artefactElim) { //if not elim artifacts, visibility of main panel has to be set
    setCImage(null,false);
    m_CurrentImage = null;
    m_VoxelCubeUI.getController().resetData(m_VoxelCubeUI.getUIKey());
    m_MainPanel.setVisible(false);
    m_ToolPanel.setVisible(false);  
    m_ToolBarPanel.setVisible(false);
   } else {
    // With an image loaded, artefact elimination refuses images whose attribute 8 is positive. The
    // dataset id comes from param 605, or from getDataSetID when that param is blank.
    CImage cimage = m_ImageController.getCImage();
    if(cimage != null) {
     m_VoxelCubeUI.m_ReReconstruct = false;
     int oldimageID = cimage.getIntAttrib(8);
     if(oldimageID > 0) {
      JOptionPane.showMessageDialog(this, ResImg3D.MSG_UNABLE_RUN_ARTIFACT_REMOVAL, ResImg3D.L_ELIMINATE_ARTIFACTS, JOptionPane.ERROR_MESSAGE);
      return;
     }
     datasetID = cimage.getStringParam(605);
     if(datasetID == null || datasetID.trim().length() < 1) {
      datasetID = getDataSetID(cimage,m_PM3DAPI,host,port,false,false);      
     }
     if(datasetID == null) {
      JOptionPane.showMessageDialog(this, ResImg3D.MSG_CBCT_CAPTURE_NO_FRAMESET_ID, ResImg3D.L_ELIMINATE_ARTIFACTS, JOptionPane.ERROR_MESSAGE);
      return;
     }
    } else {
     // With no image loaded, this becomes a re-reconstruction. When reReconstruct is set, the
     // user's choice sets HU correction, and a given datasetID is kept instead of being looked up.
     m_VoxelCubeUI.m_ReReconstruct = true;
     if (reReconstruct) {
      String[] opts = {ResImg3D.L_RERECONSTRUCTION_WITH_HU_CORRECTION, ResImg3D.L_RERECONSTRUCTION_WITHOUT_HU_CORRECTION};
      Object o = JOptionPane.showInputDialog(m_VoxelCubeUI,
                                             ResImg3D.MSG_RERECONSTRUCTION,
                                             ResApp.L_RERECONSTRUCTION,
                                             JOptionPane.QUESTION_MESSAGE,null,opts, opts[0]);
      if(o == null) {
       m_MainPanel.setVisible(true);
       m_ToolPanel.setVisible(true);
       m_ToolBarPanel.setVisible(true);
       return;
      }
      // An identity comparison works here because showInputDialog returns one of the option
      // objects passed to it.
      if(o == opts[0]) {
       m_VoxelCubeUI.m_HUCorrection = true;
      } else {
       m_VoxelCubeUI.m_HUCorrection = false;
      }
      if (datasetID == null) {
       datasetID = getDataSetID(cimage,m_PM3DAPI,host,port,false,false);
      }
     } else {
      datasetID = getDataSetID(cimage,m_PM3DAPI,host,port,false,false);
     }
     // A missing id returns silently here, while the loaded-image branch shows an error.
     if(datasetID == null) {
      return;
     }
    }
    // Only the artefact path gives the dialog the voxel cube as artefact control and a slice panel
    // as parent; a new capture passes null for both.
    artefactCtrl = m_VoxelCubeUI;
    parent = m_VoxelCubeUI.getPanel(CubeOrientation.DIR_Z).getSlicePanelPainter();
   }
   // Whether feature 108 is licensed is passed to the dialog as dicomfullEnabled.
   boolean dicomfullEnabled = m_App.isFeatureLicensed(108);
   
   final CBCTCaptureDlg captureDlg = new CBCTCaptureDlg(m_App.getMainFrame(),parent,this,
                                                        m_PM3DAPI,m_ImagingProxy,host,port,
                                                        m_CPatient,m_CUser,m_WorklistEntry,
                                                        m_ClientWorkstation.getDeviceID(),
                                                        artefactElim, artefactCtrl,datasetID,dicomfullEnabled,impression);
   m_3DCapturing = true;
   System.out.println("Img3DModule:onCaptureCBCTInner:calling captureDlg.setVisible(true):" + captureDlg.m_DialogClosed);
   captureDlg.setVisible(true);
   System.out.println("Img3DModule:onCaptureCBCTInner:return from captureDlg.setVisible(true):" + captureDlg.m_DialogClosed);

   // If setVisible returned while the dialog is still open, a worker thread polls m_DialogClosed
   // every 100 ms and then finishes on the event dispatch thread. An interrupt ends the poll early
   // and finishes at once.
   if(!captureDlg.m_DialogClosed) {
    System.out.println("Img3DModule:onCaptureCBCTInner:dialog is still showing, waiting for it to close...");

    //wait for the dialog to close before finishing the capture
    Thread waiter = new Thread(  new Runnable() {
     @Override
     public void run() {
      
      try {
       do {
        Thread.sleep(100);
       } while(!captureDlg.m_DialogClosed);
      } catch (Exception e) {
       
      }

      SwingUtilities.invokeLater( () -> finishCaptureCBCT(artefactElim, impression,captureDlg) );
     }
    });
    waiter.start();
   } else {
    finishCaptureCBCT(artefactElim, impression,captureDlg);
   }
  } catch(Throwable e) {
   e.printStackTrace(System.out);
   JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED+"\n"+e, ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
   return;
  } finally {
   m_MainPanel.setVisible(true);
   m_ToolPanel.setVisible(true); 
   m_ToolBarPanel.setVisible(true);
  }
 }  
 
 /**
  * Processes the images saved by the dialog. A single volume becomes the current image or joins
  * the list; several volumes are queued for stitching in the finally block.
  */
 private void finishCaptureCBCT(boolean artefactElim,boolean impression, CBCTCaptureDlg captureDlg) {
  LinkedList<Integer> imagesToOpen = new LinkedList<Integer>();
  boolean multicapture = false;
  System.out.println("Img3DModule:finishCaptureCBCT:" + captureDlg.getReturnValue());
  try {
   m_3DCapturing = false;

   if(!artefactElim) { //restore the panels hidden for the capture
    m_MainPanel.setVisible(true);
    m_ToolPanel.setVisible(true); 
    m_ToolBarPanel.setVisible(true);
   }
   // For a 2D result, the cube UI is shown again and the selection is cleared. The finally block
   // still runs, so lookupTableChanged is always called.
   if(m_PM3DAPI.wasIt2DImage()) {
    m_VoxelCubeUI.setVisible(true);
    m_ImagingServices.setSelectedWithCDImages(null);
    return; //2D images are not handled in this module
   }
   // Any return value other than 0 just switches to sub-module 0.
   if(captureDlg.getReturnValue() == 0) {
   
    // An empty result shows an error and clears the dialog's saved images before returning.
    if(captureDlg.getSavedImages().size() < 1) {
     System.out.println("SAVED:" + captureDlg.getSavedImage());
     JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED+"\n"+ResImg3D.MSG_NO_IMAGE_RECEIVED,
       ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
     captureDlg.resetSavedImage();
     return;
    }

    // Impression captures skip the list update entirely.
    if(!impression) {
     setCImage(null,false);

     // Fills imagesToOpen with every saved image id when more than one CBCT volume has raw data.
     multicapture = initStitching(captureDlg.getSavedImages(), imagesToOpen);
     if(!multicapture) {
      System.out.println("Img3DModule:finishCaptureCBCT:only one volume:calling setCImage");
      CImage proface_scan = null;
      boolean profaceCaptured = false; //check if ProFace image captured
      boolean cbctCaptured = false; //check if CBCT image captured
      boolean proface_in_list = false;
      int c = 0;
      // Finds the ProFace (type 8) and type 5 images. For a ProFace image, it checks by id whether
      // m_CTImages already lists it, creating the list if it is null.
      for(CImage caps:captureDlg.getSavedImages()) {
       if(caps.getImageType() == 8) {
        profaceCaptured = true;
        System.out.println("Img3DModule:finishCaptureCBCT:ProFace image found in SavedImages:" + c);
        proface_scan = caps;
        if(m_CTImages != null) {
         for(ImageInfo ii:m_CTImages) {
          if(ii.getImageID() == proface_scan.getImageID()) {
           proface_in_list = true;
           break;
          }
         }
        } else {
         m_CTImages = new LinkedList<ImageInfo>();
        }
       } else if(caps.getImageType() == 5) {
        cbctCaptured = true;
       }
       ++c;
      }
      boolean combinedCapture = false; //combined capture when both CBCT and ProFace images are taken at once
      if(profaceCaptured && cbctCaptured) {
       combinedCapture = true;                             
      }
      // A combined capture puts the ProFace scan at the front of the list and keeps the current
      // image.
      if(combinedCapture) { //if combined scan, add ProFace scan to image list
       ImageInfo imageInfo = new ImageInfo(proface_scan.getImageInfo());              
       if(m_CTImages == null) {
        m_CTImages = new LinkedList<ImageInfo>();
       }
       m_CTImages.addFirst(imageInfo);
       boolean resetCurrentImage = false; //keep current scan
       setImageList(m_CTImages, false, resetCurrentImage);
             
      } else if(profaceCaptured && proface_scan != null) { //single capture ProFace scan case
       setCImage(proface_scan,!proface_in_list); //add only if not already in the list
      }
      // Chooses the image to show. For example, with saved [ProFace, CBCT] and ProFace enabled,
      // get(1), the CBCT, is shown. If the first image is ProFace and the feature is disabled, no
      // image is set here.
      if(captureDlg.getSavedImages().getFirst() == null || captureDlg.getSavedImages().getFirst().getImageType() != 8 || m_featureQueryHelper.isProFaceEnabled()) {
       if(captureDlg.getSavedImages().getFirst().getImageType() == 8 && captureDlg.getSavedImages().size() > 1 ) {
        setCImage((CImage)captureDlg.getSavedImages().get(1),true);
       } else if(!profaceCaptured || proface_scan == null || combinedCapture) {
        setCImage((CImage)captureDlg.getSavedImages().getFirst(),true);
       }
      }
      // Every saved image, ProFace included, is reported to the file module before the saved list
      // is cleared.
      for(CImage cimage:captureDlg.getSavedImages()) {
       CDecodedImage cdimage = new CDecodedImage(cimage);
       updateFileModuleCaseList(cdimage);
      }
      captureDlg.resetSavedImage();
     } else {
      System.out.println("Img3DModule:finishCaptureCBCT:multiple volumes:adding to list:" + captureDlg.getSavedImages().size());
      // Each image is added at the front, so saved [A, B] gives a list starting B, A. ProFace
      // images are skipped while the feature is disabled.
      for(CImage cimage:captureDlg.getSavedImages()) {
       ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());              

       if(m_CTImages == null) {
        m_CTImages = new LinkedList<ImageInfo>();
       }
       if(imageInfo.getImageType() == 8 && !m_featureQueryHelper.isProFaceEnabled()) {
        continue;
       }
       m_CTImages.addFirst(imageInfo);
      }
      boolean resetCurrentImage = false; //keep current image
      setImageList(m_CTImages, false, resetCurrentImage);
     }
    } //end if(!impression)
   } else {
    selectSubModule(0);
   }
  } catch(Throwable e) {
   e.printStackTrace(System.out);
   JOptionPane.showMessageDialog(this, ResImg3D.MSG_CAPTURE_FAILED + "\n" + e, ResImg3D.L_CAPTURE_CBCT, JOptionPane.ERROR_MESSAGE);
   return;
  } finally {
   // In the multi-volume case, stitching is posted to run after this method returns. The
   // file-module update and resetSavedImage wait in the callback until stitching has finished.
   m_VoxelCubeUI.setVisible(true);         
   if(multicapture) {      
    Runnable onStitchingFinished = () -> {
      System.out.println("Img3DModule.finishCaptureCBCT(): update captured images to File module after stitching");
      for(CImage cimage : captureDlg.getSavedImages()) {
       CDecodedImage cdimage = new CDecodedImage(cimage);
       updateFileModuleCaseList(cdimage);
      }
      captureDlg.resetSavedImage();
    };
    
    SwingUtilities.invokeLater(new Runnable() {
     @Override
     public void run() {    
      onStitch(imagesToOpen,m_VerticalStitchingMode,onStitchingFinished);
     }      
    });      
   }   
   m_VoxelCubeUI.lookupTableChanged();
 }
 }
 
 /**
  * Returns false when at most one type 5 image has raw data. Otherwise it scans every image, CBCT
  * or not, for the stitch mode and minimum offsets, and adds every id to returnList. For example,
  * two CBCT volumes plus a ProFace image give three ids.
  */
 protected boolean initStitching(LinkedList<CImage> capturedImages, LinkedList<Integer> returnList) {
  try {
   int cbctCount = 0;
   for(CImage cimage : capturedImages) {
    if(cimage.getImageType() == 5 && cimage.getRawImage() != null) {
     ++cbctCount;
    }
   }
   if(cbctCount <= 1) {
    return false;
   }
   m_MinStitchX = 1000.0;
   m_MinStitchY = 1000.0;
   for(CImage cimage : capturedImages) {
    ImageParam ip = cimage.getImageParam(1000);
    if(ip != null) {
     // The cast truncates the value, so a stored 203.7 also counts as 203.
     if((int) ip.getDoubleValue() == 203 || (int) ip.getDoubleValue() == 216 || (int) ip.getDoubleValue() == 225 || (int) ip.getDoubleValue() == 320) {
      m_VerticalStitchingMode = true;
     }
    }
    ImageParam ipxpos = cimage.getImageParam(601);
    ImageParam ipypos = cimage.getImageParam(602);                     
    if(ipxpos != null) {
     if(ipxpos.getDoubleValue() < m_MinStitchX) {
      m_MinStitchX = ipxpos.getDoubleValue();
     }
    }
    if(ipypos != null) {
     if(ipypos.getDoubleValue() < m_MinStitchY) {
      m_MinStitchY = ipypos.getDoubleValue();
     }
    }                   
    returnList.add(new Integer(cimage.getImageID()));
   }
  } catch(Exception e) {
   RxLogWriter.writeLogMsg("Init stitching failed!",e);
  }
  return true;
 }
 
 @Override
 public CImage stitchForViewer(final LinkedList<CImage> imagesToStitch) {
  return null;
 }
 
 /**
  * Returns null at once; all the work is posted to the event dispatch thread. The images go to the
  * front of the list with the current image reset. A worker then polls every 100 ms until the
  * module is showing, ignoring interrupts, and starts a vertical stitch.
  */
 @Override
 public CImage stitchForViso(final LinkedList<CImage> imagesToStitch) {
  SwingUtilities.invokeLater(new Runnable() {
   @Override
   public void run() {
    if(m_CTImages == null) {
     m_CTImages = new LinkedList<ImageInfo>();
    }
    boolean resetCurrentImage = true;
     LinkedList<Integer> imagesToOpen = new LinkedList<Integer>();
    for(CImage image:imagesToStitch) {
     imagesToOpen.add(image.getImageID());
     ImageInfo imageInfo = new ImageInfo(image.getImageInfo());
     m_CTImages.addFirst(imageInfo);
    }
    
    setImageList(m_CTImages, true, resetCurrentImage);
    //wait until the module is showing before stitching
    Thread waiter = new Thread(  new Runnable() {
     @Override
     public void run() {
      
      while (!Img3DModule.this.isShowing()) {
       try {
        Thread.sleep(100);
       } catch (InterruptedException e) {
       
       }
      }

      SwingUtilities.invokeLater(new Runnable() {
       @Override
       public void run() {
          onStitch(imagesToOpen,true);
       }
      });
     }
    });
    waiter.start();
   }
  });
  return null;
 }
 
 /**
  * Unlike a capture, there is no viewer-mode exception, and it requires a reachable DIDAPI; null
  * services count as unavailable. A null or empty dataset id from getDataSetID ends the call
  * silently.
  */
 @Override
 public void reconstructSmartPan(final IImagingServices didapiServices) {    
  
  String host = m_SettingsDelegator.getStringVal(1, true);
  int port  = m_SettingsDelegator.getIntVal(1);
  
  if(host == null || host.length() == 0 || port < 0) {
   JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, null, JOptionPane.WARNING_MESSAGE);
   return;
  }
    
  boolean didapiOk = false;
  if(didapiServices != null) {
   didapiOk =  didapiServices.isDidapiAvailable();
  }
  if(!didapiOk) {
   JOptionPane.showMessageDialog(this, ResImg.MSG_DIDAPI_NOT_AVAILABLE, null, JOptionPane.ERROR_MESSAGE);
   return;
  }  
  if(m_PM3DAPI == null) {
   m_PM3DAPI = new Pm3DAPI(null,host,port);
  }  
  String id = getDataSetID(null,m_PM3DAPI,host,port,true,false);
  if(id != null && id.length() > 0) {
   SmartPanRecoverer recoverer;
   recoverer = new SmartPanRecoverer(m_PM3DAPI,didapiServices,m_ImagingProxy,this,
                                     host,port,m_ClientWorkstation.getDeviceID());
   recoverer.startRecovery(id,m_CUser.getPersonID(),m_CPatient, isPatientPregnant());
  }
 }

 /**
  * Returns false when there is no patient or no dental-record service. The service is asked
  * without passing m_CPatient.
  */
 private boolean isPatientPregnant() {
  boolean isPregnant = false;
  IDentalRecordServices dentalRecord = (IDentalRecordServices) m_App.getServiceProvider(IDentalRecordServices.class);
  if(m_CPatient != null && dentalRecord != null) {
   isPregnant = dentalRecord.isPatientPregnant();
  }
  return isPregnant;
 }
}
