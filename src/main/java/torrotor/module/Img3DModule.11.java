/*
 * Provides the 3D imaging module's panel: it exports surface scans and volumes for cloud packages,
 * asks a user to approve an export, and drives reconstructions through the m_PM3DAPI client.
 * Surface-scan export first tries the live SurfaceScanUI and falls back to reading the model from
 * the database through m_ImagingProxy. fetchDataSet and partialReconstruction both create
 * m_PM3DAPI on first use from the host and port at settings index 1, then reuse it. Their long
 * calls run on worker threads that share m_ImageController, m_VolumePreview and m_ProgressMonitor
 * with the UI. Full and re-reconstruction clear the current image, open view 0 and hand the
 * dataset ID to onCaptureCBCT.
 */
package torrotor.module;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.vecmath.Point3d;

import pm3dapi.Pm3DAPI;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.tools.SettingsDelegator;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.ControllableShape3D;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;
import vallanix.tools.LoginDialog;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import valroro.pmdicom.PMDcmTools;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ExportCase;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

public class Img3DModule extends RxPanel 
  implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle
{
  public IImagingProxy m_ImagingProxy;
  
  public IRxApplication m_App;
  /**
   * Source of the reconstruction host and port, both read at settings index 1.
   */
  private SettingsDelegator m_SettingsDelegator;
  
  public CWorklistEntry  m_WorklistEntry; //Added to support full DICOM tag exporting
  
  public VoxelCubeUI m_VoxelCubeUI;
  public SurfaceScanUI m_SurfaceScanUI;
  

  public ImageController m_ImageController;
  
  protected CrossCubeOrientation[] m_ExplorerOrientations;
  
  /**
   * Created lazily by fetchDataSet or partialReconstruction and reused by later calls, so the host
   * and port read at creation stay in effect.
   */
  private Pm3DAPI m_PM3DAPI;
  
  public CPatient m_CPatient;
  protected CUser m_CUser;
  
/**
 * Replaced on each partialReconstruction call and updated from its worker thread, which sets it to
 * 100 and closes it whether or not data came back.
 */
public ProgressMonitor m_ProgressMonitor;


	  public VolumePreview m_VolumePreview;

  /**
   * Every value in this map is released as a licensed feature by releaseLicenses; the keys play no
   * part in the shown code.
   */
  private HashMap<Integer, Integer> m_MapIndexToFeatureCode = new HashMap<Integer, Integer>();

	/**
	 * Must be true, with m_SurfaceScanUI non-null, before surface-scan export uses the live UI
	 * instead of the database.
	 */
	public boolean m_SurfaceScanInitDone = false;


	
	
	/**
	 * Returns the exported file path, or null or empty if both the UI export and the database
	 * export failed. For example, a first overlay of type 8 selects proface (0), and with the
	 * module not initialised the database proface export is used.
	 */
	@Override
	 public String exportStlOrProfaceToCloudPackage(String exportPath, CImage originalImage, 
	             String exportFileName, boolean fileNameIsForEmail)
	{
	  boolean _3DModuleInited = m_SurfaceScanInitDone && m_SurfaceScanUI != null;
	  int imageID = -1;
	  // Only the first surface overlay decides the format; any type other than 8 or 9, or no
	  // overlay at all, keeps STL.
	  int exportType = 2; //2 = STL, 0 = proface
	  String filePathName = "";
	  boolean ok = false;
	  
	  imageID = originalImage.getImageID();
	  
	  int modelType = -1;
	  if(originalImage.getCSurfaceOverlays()!= null 
        && originalImage.getCSurfaceOverlays().getFirst() != null)
      {
	    modelType = ((CSurfaceOverlay) originalImage.getCSurfaceOverlays().getFirst()).getType();
	  }
	  if(modelType == 8 || modelType == 9)
	  {
	    exportType = 0;
	  }
	  
	  // The live export is tried first; a null or empty path from it leaves ok false, so the
	  // database path below still runs.
	  if(_3DModuleInited)
	  {
	    ControllableShape3D selectedCS = m_SurfaceScanUI.getControllableShapeWithImageId(imageID);
	    filePathName = m_SurfaceScanUI.exportSurfaceScan(exportPath, exportFileName, 
          exportType, true, true, false, selectedCS, null);
	    
	    if(filePathName == null || filePathName.isEmpty())
	    {
	      RxLogWriter.writeLogMsg("ERROR Surface scan export failed");
	    }
	    else
	    {
	      ok = true;
	    }
	  }
	  
	  // Reached both when the module was never initialised and when the live export failed.
	  if(!ok){
        
        
        if(exportType == 2){
          //This calls the method that handles STL
          filePathName = TransferTools.exportStlFromDb(this, m_ImagingProxy, originalImage, exportPath, exportFileName);
        }
        else{
          //This is proface
          filePathName = TransferTools.exportProfaceFromDB(m_ImagingProxy, exportPath, exportFileName, originalImage);
        }
        
        
        if(filePathName == null || filePathName.isEmpty())
        {
          RxLogWriter.writeLogMsg("ERROR Surface scan export (from DB) failed");
        }
        else
        {
          ok = true;
        }
	   
	  }
	  
	  // The info file is written only after a successful export, and its failure is logged without
	  // changing the returned path.
	  if(ok && fileNameIsForEmail)
	  {
	    // exportPath and exportFileName are joined with no separator, so exportPath must already
	    // end with one for the file to land in that folder.
	    String tmpS = exportPath+exportFileName+".txt";
	    try
	    {
	      
	      ExportTools.writeImageInfoFile(originalImage,m_CPatient,m_CUser.getCPerson(),tmpS,false);
	    }
	    catch(Exception ex)
	    {
	      
	      RxLogWriter.writeLogMsg("Img3DModule.exportSTLToCloudPackage() - Failed to write " +
	          "image info file for surface scan - "+tmpS, ex);
	    }
	  }
	  
	  return filePathName;
	}

	/**
	 * Returns the paths collected in exportCase during exportVolumeAndMetadata; on an exception
	 * the list holds whatever was added before it.
	 */
	@Override
	  public LinkedList<String> export3x3DforCloudPackage(String exportPath, String caseFileName, ExportCase exportCase,
	          boolean anonymizeNameOnly)
	{
	  // A new list is set first, so paths from an earlier export of the same case never leak into
	  // this result.
	  exportCase.setPathList(new LinkedList<String>());	  
	  
	  // The view is stored only when the case's image is the one on display, so the export picks
	  // up the current on-screen view state.
	  if(m_ImageController != null && m_ImageController.getCImage() != null && m_ImageController.getCImage().getImageID() == exportCase.getCImage().getImageID())
	  {
	    m_ImageController.storeCurrentView();
	  }
	  try
      {
	    
          exportVolumeAndMetadata(
                  false, false, anonymizeNameOnly, true, true, exportCase, 0, true, 
                  null, exportPath, caseFileName, true, true, false);
      } catch (Exception e)
    {
          // Failures are only printed; the caller still gets the possibly partial path list.
          e.printStackTrace(System.out);
    }
	  return exportCase.getPathList();
	}


	/**
	 * Shows an approval login dialog over the main frame and returns the approving user from
	 * getApproval.
	 */
	@Override
   public CUser getCUserApprovalForExport(boolean pwdRequired)
   {
       LoginDialog approveDlg = new LoginDialog(m_App.getMainFrame(), m_App.getResourceProxy(), true, 
               	pwdRequired, ResImg.L_APPROVAL_FOR_EXPORT,
               	RxText.T_ERR_APPROVAL, true, false);
       CUser cuser = approveDlg.getApproval(this);
       
       return cuser;
   }

   @Override
   public void exportDicomImage(CPatient cpatient, IRxApplication app, 
		   CDecodedImage cdImage, File targetImgFolder, String fileName, 
		   boolean useProcImage, boolean anonymize)
   {
   }
	
   /**
    * Fetches a dataset from the reconstruction host and saves it as a file the user chooses; the
    * download and save run on a worker thread.
    */
   @Override
   public void fetchDataSet()
   {
     String host = m_SettingsDelegator.getStringVal(1,true);
     int port = m_SettingsDelegator.getIntVal(1);
     // An empty host or a negative port means no reconstruction host is configured, and only a
     // warning is shown.
     if(host != null && host.length() != 0 && port >= 0)
     {
       // A busy cube UI stops the fetch before any client is created or flag changed.
       if(m_VoxelCubeUI.isBusy())
       {
         JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
         return;
       }
       if(m_PM3DAPI == null)
       {
         m_PM3DAPI = new Pm3DAPI(null, host, port);
       }
       // Set before getDataSetID, so the flag is already true when the ID is resolved for the
       // current image.
       m_VoxelCubeUI.m_ReReconstruct = true;
       String datasetID= getDataSetID(m_ImageController.getCImage(),m_PM3DAPI,host, port,false, true);
       // A null or empty ID shows an error and starts no thread.
       if(datasetID != null && datasetID.length() >= 1)
       {
         //fetch dataset from recopc in a separate thread
         Thread fetcher = new Thread(new Runnable()
         {
           @Override
           public void run()
           {
             // A non-modal dialog is used so this worker thread keeps running while the wait
             // message is visible.
             JOptionPane pleaseWait = new JOptionPane(ResImg.L_PLEASE_WAIT+"...", JOptionPane.INFORMATION_MESSAGE);
             JDialog d=pleaseWait.createDialog(m_App.getMainFrame(),ResImg3D.L_FETCHING_DATASET);
             d.setModal(false);
             d.setVisible(true);

             long starttime = System.nanoTime();
             System.out.println("Img3DModule:fetchDataSet:calling PM3DAPI:getDebugDataset("+host+", "+port+", "+datasetID+")");
             byte[] data = m_PM3DAPI.getDebugDataset(host, port, datasetID);
             System.out.println("Img3DModule:fetchDataSet:PM3DAPI:getDebugDataset() took:"+(float)((System.nanoTime()-starttime)/1.0E9)+" s");

             // The wait dialog is hidden before the save dialog or any error appears, on success
             // and failure alike.
             d.setVisible(false);
             if(data != null)
             {
               // The system look and feel is in effect only while the file chooser is open; the
               // application look and feel is restored right after it closes.
               UITools.setSystemLookAndFeel();
               JFileChooser chooser = null;
               chooser = new JFileChooser();
               chooser.setMultiSelectionEnabled(false);
               chooser.setDialogType(JFileChooser.SAVE_DIALOG);
               chooser.setSelectedFile(new File(datasetID+".tar.gz"));
               int returnVal = chooser.showSaveDialog(m_App.getMainFrame());
               UITools.setRomexisLookAndFeel();
               if(returnVal == JFileChooser.APPROVE_OPTION)
               {
                 File file = chooser.getSelectedFile(); 
                 // Declining to overwrite ends the worker without writing anything.
                 if(file.exists())
                 {
                   int opt = JOptionPane.showConfirmDialog(Img3DModule.this, 
                       RxText.Q_FILE_EXISTS_OVERWRITE+"\n\n"+
                       file.getPath(), ResImg3D.L_FETCH_DATASET, JOptionPane.YES_NO_OPTION);
                   if(opt != JOptionPane.YES_OPTION)
                   {
                     return;
                   }
                 }
                 try
                 {
                   FileOutputStream output = new FileOutputStream(file);
                   final int _1MB = 1024*1024; //one megabyte
                   // Data is written in 1 MB blocks plus one remainder block; for 2.5 MB, steps is
                   // 2, written reaches 2 MB, and the last 0.5 MB is written by the if below.
                   int steps = data.length/_1MB;
                   int written = 0;
                   for(int i = 0;i < steps; i++)
                   {
                     output.write(data, written, _1MB);
                     written += _1MB;
                   }
                   if(written < data.length)
                   {
                     output.write(data, written, data.length-written);
                   }
                   output.close();
                 }catch(Exception e)
                 {
                   JOptionPane.showMessageDialog(Img3DModule.this, e.getMessage(), 
                       ResImg3D.MSG_FETCH_DATASET_ERROR_WRITING, JOptionPane.ERROR_MESSAGE);
                 }
               }
             }
             else
             {
               // A null result from getDebugDataset shows this error and no save dialog.
               JOptionPane.showMessageDialog(Img3DModule.this, null, 
                   ResImg3D.MSG_FETCH_DATASET_NO_DATA, JOptionPane.ERROR_MESSAGE);
             }
           }
         }); 
         fetcher.start();
       }  
       else
       {
         JOptionPane.showMessageDialog(this, ResImg3D.MSG_FETCH_DATASET_ERROR, 
             ResImg3D.L_FETCH_DATASET_ERROR, JOptionPane.ERROR_MESSAGE);
       }
     }
     else
     {
       JOptionPane.showMessageDialog(this, ResImg3D.MSG_RECO_NOT_CONFIGURED, 
           null, JOptionPane.WARNING_MESSAGE);
     }
   }
   
   /**
    * Builds a half-size region around the current cross position and asks m_PM3DAPI to reconstruct
    * it at half the voxel size from the original dataset; the result is saved as a new image.
    */
   @Override
   public void partialReconstruction()
   {
     //get image params and forward to recopc
     //store the returned partial volume as a new image if successful
     if(!m_ImageController.imageAvailable())
     {
       JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_NO_VOLUME, 
           ResImg3D.L_ROI_RECO_NO_VOLUME, JOptionPane.INFORMATION_MESSAGE);
       return;
     }
     //get dataset id from image
     int roi = m_ImageController.getCImage().getIntAttrib(610);
     // An attribute 610 of 1 is what this method itself writes onto its result, so running it on
     // such an image is refused.
     if(roi == 1)
     {
       JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_ALREADY_ROI, 
           ResImg3D.L_ROI_RECO_ALREADY_ROI, JOptionPane.INFORMATION_MESSAGE);
       return;
     }
     String stitchedID = m_ImageController.getCImage().getStringAttrib(611);
     // The stitched ID from attribute 611 wins; param 605 is used only when that attribute is
     // null.
     String datasetID = stitchedID == null ? m_ImageController.getCImage().getStringParam(605) : stitchedID;
     System.out.println("Img3DModule:partialReconstruction:datasetID:"+datasetID+":stitchedID:"+stitchedID);
     if(datasetID == null)
     {
       JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_NO_ID, 
           ResImg3D.L_ROI_RECO_NO_ID, JOptionPane.INFORMATION_MESSAGE);
       return;
     }
     boolean cuon = m_ImageController.getCImage().getDoubleParam(619) > 0d;
     if(m_PM3DAPI == null)
     {
       String host = m_SettingsDelegator.getStringVal(1,true);
       int port = m_SettingsDelegator.getIntVal(1);
       m_PM3DAPI = new Pm3DAPI(null, host, port);
     }
     int detailedResults[] = new int[10];
     // Only a true result from the client lets the worker start; detailedResults is filled by the
     // call but not read here.
     if(!m_PM3DAPI.fastPartialHighResPossible(datasetID,detailedResults))
     {
       JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROI_RECO_NON_SUPPORTED_PROGRAM, 
           ResImg3D.L_ROI_RECO_NON_SUPPORTED_PROGRAM, JOptionPane.INFORMATION_MESSAGE);
       return;
     }
   //spawn a thread
     Thread partial = new Thread(new Runnable()
     {
       // Every read of the source image is done before setCImage(null, false) below clears the
       // displayed image.
       @Override
       public void run()
       {
         boolean fullskull = false;
         ImageInfo ii = m_ImageController.getCImage().getImageInfo();
         int sourceimageid = ii.getImageID();
         if((int)m_ImageController.getCImage().getDoubleParam(1000) == 211)
         {
           fullskull = true;
         }
         LinkedList<ImageAttrib> ia = m_ImageController.getCImage().cloneAttributes();
         LinkedList<ImageParam> ip = m_ImageController.getCImage().getImageParams();
         int origVoxelSize = ii.getPixelSize();
         int newVoxelSize = origVoxelSize/2;
         int cx = m_ImageController.getSizeX();
         int cy = m_ImageController.getSizeY();
         int cz = m_ImageController.getSizeZ();
         int prestitchedframes = 0;
         int prestitchedwidth = 0;
         int prestitchedheight = 0;
         
         try
         {
           // A positive value here starts a search of the preview table for the image that holds
           // the pre-stitch sizes; the first image matching by ID or by dataset ID ends the
           // search.
           int stitchedID = m_ImageController.getCImage().getIntAttrib(611);
           System.out.println("stitchedID:"+stitchedID);
           if(stitchedID > 0)
           {
            //find the stitched image from the table model
             for(CImage ci:m_VolumePreview.m_VolumeTableModel.m_CImages)
             {
               System.out.println("ci:"+ci.getImageID());
               if(ci.getImageID() == stitchedID)
               {
                 prestitchedframes = ci.getIntAttrib(142);
                 prestitchedwidth = ci.getIntAttrib(140);
                 prestitchedheight = ci.getIntAttrib(141);
                 System.out.println("prestitchedframes:found1:"+prestitchedframes);
                 break;
               }
               //or match by dataset id
               else if(datasetID.equals(ci.getStringParam(605)))
               {
                 prestitchedframes = ci.getIntAttrib(142);
                 prestitchedwidth = ci.getIntAttrib(140);
                 prestitchedheight = ci.getIntAttrib(141);
                 System.out.println("prestitchedframes:found2:"+prestitchedframes);
                 break;
               }
             }
           }
         }catch (Exception exx) {exx.printStackTrace(System.out);}
         //get current view
         Point3d focusPnt = m_ExplorerOrientations[0].getCrossPositionInData();
         //calculate original voxel size coordinates of the cube
         int posx = (int)focusPnt.x,posy = (int)focusPnt.y,posz = (int)focusPnt.z;
         System.out.println("Img3DModule:partialReconstruction:cube center: "+focusPnt+" cube dimensions "+cx+" "+cy+" "+cz);
         // A positive attribute 142 is used as a depth smaller than cz; half the difference is
         // removed so the cross position becomes relative to that depth. For cz 500 and 400
         // frames, posz drops by 50.
         int oframes = m_ImageController.getCImage().getIntAttrib(142); 
         if(oframes > 0)
         {
           posz -=  (cz - oframes)/2; //half the offset
         }
         int oheight = m_ImageController.getCImage().getIntAttrib(141);
         if(oheight > 0)
         {
           posy -=  (cy - oheight)/2; //half the offset
         }
         int owidth = m_ImageController.getCImage().getIntAttrib(140);
         if(owidth > 0)
         {
           posx -= (cx - owidth)/2; //half the offset
         }
         System.out.println("Img3DModule:partialReconstruction:pos:x:"+posx+":y:"+posy+":z:"+posz+
             ":oframes:"+oframes+":oheight:"+oheight+":owidth:"+owidth);
         // When a pre-stitch size is known, the whole difference between the current and
         // pre-stitch size is removed as well, for each axis separately.
         if(prestitchedframes > 0)
         {
           posz -= oframes-prestitchedframes;
         }
         if(prestitchedwidth > 0)
         {
           posx -= owidth-prestitchedwidth;
         }
         if(prestitchedheight > 0)
         {
           posy -= oheight-prestitchedheight;
         }
         System.out.println("Img3DModule:partialReconstruction:pos:x:"+posx+":y:"+posy+":z:"+posz+
             ":psframes:"+prestitchedframes+":psheight:"+prestitchedheight+":pswidth:"+prestitchedwidth);
         
         // The region is half the cube on each axis, starting a quarter cube before the position
         // and clamped to lie inside it. For cx 400 and posx 300, nx is 200, the upper limit, so x
         // runs from 200 to 400.
         int nx = posx - cx/4;
         if(nx < 0) nx = 0;
         if(nx > (cx - cx/2)) nx = (cx - cx/2);
         int ny = posy - cy/4;
         if(ny < 0) ny = 0;
         if(ny > (cy - cy/2)) ny = (cy - cy/2);
         int nz = posz - cz/4;
         if(nz < 0) nz = 0;
         if(nz >= (cz - cz/2)) nz = (cz - cz/2);
         // The current image is cleared and the 3D view selected before the long fetch, so nothing
         // on screen refers to the source while the new volume arrives.
         setCImage(null, false);
         selectSubModule(0); //open the view
         m_App.selectModule(Img3DModule.this, false); //and enable it
         System.out.println("Img3DModule:partialReconstruction:x:"+(nx)+"-"+(nx+(cx/2))+":y:"+(ny)+"-"+(ny+(cy/2))+":z:"+(nz)+"-"+(nz+(cz/2))+":vso:"+origVoxelSize+":vsn:"+newVoxelSize+":ID:"+datasetID);
         int retVal[] = new int[5];
         // retVal gets a status code in index 0, read when data is null, and the x, y and z sizes
         // in indexes 1 to 3, used for the RawImage below.
         short data [][] =  m_PM3DAPI.getPartOfAnOldReconstruction(retVal,nx, nx+cx/2, 
             ny, ny+cy/2, nz, nz+cz/2, 
             origVoxelSize, newVoxelSize, datasetID);
         if(data != null)
         {
           System.out.println("Img3DModule:partialReconstruction:got data dimensions:x:"+retVal[1]+":y:"+retVal[2]+":z:"+retVal[3]);
           // Progress is moved to 50 only after data arrives; on failure it jumps from 1 straight
           // to 100.
           m_ProgressMonitor.setProgress(50);
           m_ProgressMonitor.setNote(ResImg3D.MSG_CBCT_CAPTURE_SAVING);
           RawImage ri = new RawImage(retVal[1], retVal[2], retVal[3], data, null);
           // A copy of the image info with ID 0 and half the voxel size describes the new volume;
           // for a voxel size of 200 the new one is 100.
           ii = new ImageInfo(ii);
           ii.setPixelSize(newVoxelSize);
           ii.setImageID(0); //reset imageID
           if(m_CUser != null)
           {
              ii.setUpdatedBy(m_CUser.getPersonID());
              ii.setOperatorID(m_CUser.getPersonID());
           }
           LinkedList<ImageParam> newpars= new LinkedList<ImageParam>();
           for(ImageParam par:ip) //skip parameter 107
           {
             // Every parameter except number 107 is carried over to the new image.
             if(par.getParamNumber() != 107)
             {
               newpars.add(par);
             }
           }
           CImage cimage = new CImage(ii, newpars, ia);
           cimage.setRawImage(ri);
           //set original image id into attributes
           cimage.replaceAttribute(8, sourceimageid);
           // Attribute 8 now holds the source image ID, and 610 set to 1 makes a later
           // partialReconstruction call on this image refuse to run.
           cimage.replaceAttribute(610, 1); //mark as partial reconstruction
           try
           {
             if(m_CUser != null)
             {
               cimage.replaceAttribute(23, m_CUser.getPersonID());
             }
             if(m_WorklistEntry != null)
             {
                //Replace worklist info with stuff known from worklist entry
                PMDcmTools.addWorklistInfo(cimage, m_WorklistEntry);
             }
             PMDcmTools.addWorkstationInfo(cimage);
             // After insertImage the saved contents are copied back, and the fetched voxels are
             // attached again so the displayed image keeps them.
             CImage savedImage = insertImage(cimage);
             cimage.updateContents(savedImage);
             cimage.setRawImage(ri);
           }
           catch(Exception ex)
           {
             ex.printStackTrace(System.out);
           }
           // Reached even when saving threw, in which case the image is shown without the saved
           // contents copied back.
           setCImage(cimage,true);
         }
         else
         {
           System.out.println("Img3DModule:partialReconstruction:no data from recopc:"+retVal[0]);
           String errmsg1 = ResImg3D.MSG_FAILED_TO_GET_IMAGE_FROM_RECOPC;
           String errmsg2 = "Code:"+retVal[0];
           // Codes -1 to -6 get their own message; any other code is shown as the raw number.
           switch(retVal[0])
           {
             case -1:
               errmsg2 = ResImg3D.MSG_ROI_RECO_ERROR_1; break;
             case -2:
               errmsg2 = ResImg3D.MSG_ROI_RECO_ERROR_2; break;
             case -3:
               errmsg2 = ResImg3D.MSG_ROI_RECO_ERROR_3; break;
             case -4:
               errmsg2 = ResImg3D.MSG_ROI_RECO_ERROR_4; break;
             case -5:
               errmsg2 = ResImg3D.MSG_ROI_RECO_ERROR_5; break;
             case -6:
               errmsg2 = ResImg3D.MSG_ROI_RECO_ERROR_6; break;
           }
           JOptionPane.showMessageDialog(Img3DModule.this, errmsg2, 
             errmsg1, JOptionPane.WARNING_MESSAGE);
         }
         m_ProgressMonitor.setProgress(100);
         m_ProgressMonitor.close();
       }
     });//Thread
     
     // The monitor is created before the thread starts, so m_ProgressMonitor is already set when
     // the worker updates it.
     m_ProgressMonitor = new ProgressMonitor(this,
               ResApp.L_PARTIAL_RECONSTRUCTION, ResImg3D.MSG_ROI_RECO_FETCHING,
               0, 100);
     // Zero delays make the monitor appear at once instead of after the default wait.
     m_ProgressMonitor.setMillisToDecideToPopup(0);
     m_ProgressMonitor.setMillisToPopup(0);
     m_ProgressMonitor.setProgress(1);
     partial.start(); 
   }
	
   /**
    * Starts a new reconstruction of the displayed image's dataset through onCaptureCBCT with false
    * as its first argument.
    */
   @Override
   public void reconstructVolume()
   {
     // The dataset ID must be read before setCImage(null, false) clears the image; with no image
     // available, null is passed on.
     String datasetID = null;
       if(m_ImageController.imageAvailable())
       {
         datasetID = m_ImageController.getCImage().getStringParam(605);
       }
       setCImage(null, false);
       selectSubModule(0); //open the view
       m_App.selectModule(Img3DModule.this, false); //and enable it
       onCaptureCBCT(false,true,datasetID,false);   
   }
   
   /**
    * Same steps as reconstructVolume except that onCaptureCBCT gets true as its first argument.
    */
   @Override
   public void reReconstructVolume()
   {
     String datasetID = null;
       if(m_ImageController.imageAvailable())
       {
         datasetID = m_ImageController.getCImage().getStringParam(605);
       }
       setCImage(null, false);
       selectSubModule(0); //open the view
       m_App.selectModule(Img3DModule.this, false); //and enable it
       onCaptureCBCT(true,true,datasetID,false);  
   }
   
   /**
    * Releases every feature code stored in m_MapIndexToFeatureCode and leaves the map unchanged,
    * so a second call releases the same codes again.
    */
   @Override
   public void releaseLicenses()
   {
	   for (int featureCode : m_MapIndexToFeatureCode.values())
	   {
		   m_App.releaseLicensedFeature(featureCode);
	   }
   }
}
