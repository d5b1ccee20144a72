/*
 * Imports, reads and displays volume and surface images for the current patient inside a Swing
 * panel. A DICOM import goes through onImportDicomImageMF, which collects parameters in a dialog,
 * stores the image through the imaging proxy and passes it to onModelImportFinished to show it or
 * list it. Opening goes through readImageFromDB for the main image or readSubImageFromDB for the
 * controller's second slot, while startImageProgress polls server progress on a background thread
 * into the shared m_ProgressMonitor. Archived images ask the user first and are restored by
 * retrieveImage on a worker thread. readImageFromDB indexes m_CTImages with the selected index of
 * m_ComboImageList, so both must stay in the same order.
 */
package torrotor.module;
import java.awt.Cursor;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import belsatec.archive.ArchiveRetriever;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.ImportTools;
import belsatec.ui.ImageParamDlg;
import belsatec.uikit.RxPanel;

import renvitec.module.XRayModule;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.ui.VoxelCubeUI;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;
import valroro.pmdicom.DicomImportMediator;
import valroro.pmdicom.PMEncapsulatedSTLIOD;
import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IDicomServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.IDicomImportMediator;
import sellemex.tools.ImageTools;
import sellemex.tools.SurfaceOverlayLoader;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices,  ICloudSteward, IModuleLifeCycle
{
  /**
   * Remote proxy behind every database read and write here; readImageFromDB returns null and
   * readSubImageFromDB returns false when it is null, but the import path uses it unchecked.
   */
  public IImagingProxy m_ImagingProxy;

  public IDicomServices m_DicomServices;
  /**
   * Images listed for the patient. onModelImportFinished creates it lazily and puts new imports at
   * the front, and both read methods return early when it is null.
   */
  public LinkedList<ImageInfo> m_CTImages;
  public IRxApplication m_App;
  public Device m_ClientWorkstation;
  public CWorklistEntry m_WorklistEntry;
  /**
   * Used only as an XRayModule for imports that carry no raw pixel data; when null, such imports
   * are not handed on.
   */
  private IImagingServices m_ImagingServices;
  
  public VoxelCubeUI    m_VoxelCubeUI;
  public ImageController m_ImageController;

  public CPatient m_CPatient;
  protected CUser m_CUser;

  public JComboBox<String> m_ComboImageList;
  
  /**
   * Last image of type 8 read by readImageFromDB, stored whether or not its surface binary data
   * could be loaded.
   */
  private CImage m_saveSTL;
/**
 * Cursor
 */
  protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
/**
 * Progress monitor
 */
  public ProgressMonitor m_ProgressMonitor;

  /**
   * Combo text of the image being opened; cleared when an open fails or the image is archived, and
   * set again by the retrieve thread after a successful restore.
   */
  private String       m_CurrentImage;
  
  private SurfaceController m_SurfaceController;
  /**
   * When true, readImageFromDB treats surface binary data as already present and never calls
   * loadBinaryData.
   */
  private Boolean            m_IsViewer = false;
  
  /**
   * Set while an archived image is being restored; the retrieve thread clears it on success and on
   * failure, and declining the restore clears both flags.
   */
  boolean m_ReadingImage = false;
  boolean m_RetreavingImage = false;

  /**
   * Shows the imported model in the view or adds it to the image list,
   * then updates the file module case list.
   * 
   * @param importedModel
   * @param bAddToViewAfterInit
   */
  public void onModelImportFinished(CImage importedModel, boolean bAddToViewAfterInit)
  {
    // check if the model should be shown within this reference image
    if (bAddToViewAfterInit)
    {
      // Closing the current image first means the import replaces it instead of being opened
      // alongside it.
      setCImage(null, false);
      setCImage(importedModel, true);

    }
    else if (importedModel != null)
    { 
      // The list gets a new ImageInfo built from the model's info, added at the front so the
      // newest import is listed first.
      ImageInfo imageInfo = new ImageInfo(importedModel.getImageInfo());
      if (m_CTImages == null)
      {
        m_CTImages = new LinkedList<ImageInfo>();
      }
      m_CTImages.addFirst(imageInfo);

      boolean resetCurrentImage = false;
      // Passing false for the reset keeps the currently displayed image while the list is rebuilt.
      setImageList(m_CTImages, true, resetCurrentImage);
    }
    
    // tell the file module static list that we have a new import
    try
    {
    	// convert CImage to CDecodedImage
    	CDecodedImage cdimage = new CDecodedImage(importedModel);
    	// updates file module case static list
    	updateFileModuleCaseList(cdimage);
    }
    catch (Exception err)
    {
    	// A null model skips both branches above; any failure building the decoded image or
    	// updating the case list is only logged, so the import still ends normally.
    	RxLogWriter.writeStackTrace(err);
    }
  }

  @Override
  public void onDigitalCast()
  {
    // The digital cast request is ignored until a voxel cube view exists.
    if (m_VoxelCubeUI != null) {
        m_VoxelCubeUI.onDigitalCast();
    }
  }


  /**
   * This will import the DICOM image into database. 
   * Then displays image(s) in select list and displays selected image.
   * @param file
   * @param launchAfterImport
   * @return success or failure
   */
  private boolean onImportDicomImageMF(File file, boolean launchAfterImport)
  {
    // A null file ends the import at once with false and leaves the current image open.
    if (file == null) return false;

    // The open image is closed and pending finalizers are run so memory held by the previous
    // volume can be reclaimed before the new one is decoded.
    setCImage(null, false); // close the Image and free the memory
    Runtime r = Runtime.getRuntime();
    r.runFinalization();

    ImageParamDlg importDlg = new ImageParamDlg(m_App.getMainFrame(), ResImg.L_IMPORT_DICOM, file, true, m_ImagingProxy, m_CPatient, m_CUser,
        m_ClientWorkstation.getDeviceID(), false, false, -1, null, -1.0, m_WorklistEntry,
        false, null, -1, false, 0, m_DicomServices);
    importDlg.setVisible(true);
    // Any dialog return value other than 0 cancels the import with false, before any progress is
    // shown.
    if (importDlg.getReturnValue() != 0) return false;
    // display progress
    DcmImage.setProgressMonitor(new ProgressMonitor(this, ResImg.L_IMPORT_DICOM, ResImg3D.MSG_READING_DATA, 0, 100));
    // The popup delays are set to 0 on the event thread so the shared DcmImage monitor appears
    // immediately instead of after its usual decision delay.
    SwingUtilities.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        DcmImage.getProgressMonitor().setMillisToDecideToPopup(0);
        DcmImage.getProgressMonitor().setMillisToPopup(0);
        DcmImage.getProgressMonitor().setProgress(5);
      }
    });

    // The image is taken before resetImage is called on the dialog; a null image ends the import
    // with false.
    CDecodedImage cdimage = importDlg.getImage();
    importDlg.resetImage();
    if (cdimage == null) return false;

    boolean addToList = true;
    CImage cimage = cdimage.getCImage();
    // Values are written to the database through the import mediator only when the dialog did not
    // import an XML file; otherwise the dialog's image is used as it is.
    if (!importDlg.hasXMLFileBeenImported())
    {
      IDicomImportMediator dicomImporter = new DicomImportMediator();
      // save imported values to database
      cimage = TransferTools.importCImageValues(dicomImporter, m_ImagingProxy, cimage, file.getAbsolutePath(), false, m_CPatient, m_CUser, false);
    }

    // Images of type 8 take the model path: a patient ID of 0 is replaced with the current
    // patient's, progress is closed, and the model is saved and given a thumbnail before its UIDs
    // are handled.
    if (cimage.getImageType() == 8)
    {
      if (cimage.getImageInfo().getPatientID() == 0) cimage.getImageInfo().setPatientID(m_CPatient.getPersonID());
      DcmImage.getProgressMonitor().close();
      // Save Image (Surface data + image)
      cimage = ImportTools.import3dModel(m_App, m_CPatient, cimage, 4, null, null);
      // generate and add thumbnail
      ImportTools.generateAndUpdateThumbnailForSurfaceScan(cimage, m_ImagingProxy);

      ArrayList<ImageAttrib> newImageAttributes = new ArrayList<ImageAttrib>();
      // if the DICOM object is PMEncapsulatedSTL, there are surface attributes to update
      if (PMEncapsulatedSTLIOD.populateNecessaryUIDs(cimage, newImageAttributes))
      {
        try {
        for (ImageAttrib attr : newImageAttributes)
        {
          // save the generated Image and Surface UIDs
          ImageAttrib savedAttrib = m_ImagingProxy.updateImageAttrib(null, attr);
          // update the new attribs to cimage as well
          cimage.replaceAttribute(savedAttrib);
        }
        } catch (Exception e)
        {
          RxLogWriter.writeLogMsg("onImportDicomImageMF: error while updating image attribs", e);
        }
      }

      // addToList is passed as bAddToViewAfterInit, so the imported model replaces the open image
      // rather than only being listed.
      onModelImportFinished(cimage, addToList);
    }
    else
    {
      // Other types without raw pixels are handed to the imaging module for display; those with
      // pixels are shown here like models.
      if (cimage.getRawImage() == null)
      {
        if (m_ImagingServices != null) ((XRayModule) m_ImagingServices).setSelectedWithImage(cdimage);
      }
      else
      {
        onModelImportFinished(cimage, addToList);
      }
    }
    // Imports that went through onModelImportFinished update the case list a second time here.
    updateFileModuleCaseList(cdimage);
    // For type 8 the monitor was already closed earlier, so these calls act on an already closed
    // monitor.
    DcmImage.getProgressMonitor().setProgress(99);
    DcmImage.getProgressMonitor().close();
    return true;
  }
  
  public CImage readImageDataForStitching(ImageInfo info)
  {
	  // Reads the given image without displaying it; returns null when the proxy or list is
	  // missing, and otherwise whatever readImageFromDB holds on failure.
	  return readImageFromDB(info, false);
  }

  /**
   * Decodes the stored image data into a raw image when setting 1400 is off
   * and the image has no raw data yet.
   * @param im image to decode
   */
  private void decompressImageIfNeeded(CImage im) throws Exception{

	  // Decoding happens only when setting 1400, read with default 1, is 0 and the image has no
	  // raw data: the stored bytes are decoded and the resulting raw image is attached to im.
	  // Otherwise im is left unchanged, and decoding errors propagate to the caller's catch block.
	  if (RxSettings.getGN(1400, 1) == 0 && !im.isRawImage()){
		  
		  DcmImage DicomImage = new DcmImage();
		  DicomImage.loadImage(im.getArrImage());
		  CDecodedImage CDImage = DicomImage.getCDImage();	 

	      RawImage ri = CDImage.getCImage().getRawImage();
	      
	      im.setRawImage(ri);	      
	  }
  }
  
  /**
   * Reads sub image data from database and opens it as the second image of the image controller
   * @param imageId
   * @return true when the image was opened
   */
  public boolean readSubImageFromDB(int imageId)
  {
    boolean success = false;
    CImage im = null;
    // Without a proxy or image list nothing is read and the result is false.
    if (m_ImagingProxy != null && m_CTImages != null)
    {
      ImageInfo info=null;
      // Linear search by image ID; the first match is used.
      for(ImageInfo i:m_CTImages)
      {
        if(i.getImageID() == imageId)
        {
          info=i;
          break;
        }
      }
    
      if(info==null)
      {
        // An ID that is no longer in the patient's list is dropped from the superimpose group and
        // the result stays false.
        m_ImageController.removeImageFromCurrentSuperimposeGroup(imageId);
      }
      else
      {
        // The monitor is shared with readImageFromDB and the polling thread, so it is created only
        // when none exists.
        if (m_ProgressMonitor == null) {
          m_ProgressMonitor = new ProgressMonitor(null, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0, 100);
        }

        m_ProgressMonitor.setMillisToDecideToPopup(0);
        m_ProgressMonitor.setMillisToPopup(0);
        m_ProgressMonitor.setProgress(1);

        ImageInfo imageInfo = info;
        try
        {
          m_CurrentImage = (String)m_ComboImageList.getSelectedItem();

          startImageProgress(imageInfo);

          // The second argument is what readImageFromDB names getPixels, so here the pixel data is
          // requested in the first fetch.
          im = m_ImagingProxy.getCImage(imageInfo, true, false);
          if (im != null)
          {
            ImageAttrib ia = im.getAttrib(1);
            if (ia != null && ia.getStringValue() != null)
            {
              new File(ia.getStringValue());
              // Only type 5 images with a string in attribute 1 are opened; any other image leaves
              // success false.
              if (im.getImageType() == 5)
              {
                System.out.println("Img3DModule:readImageFromDB:reading local file:" + ia.getStringValue());
                decompressImageIfNeeded(im);
                RawImage ri = im.getRawImage();
                if (ri != null)
                {
                  System.out.println("Img3DModule:readImageFromDB:frames in buffer:" + ri.getData16().length + ":framel:" + ri.getData16()[0].length
                      + ":header frames:" + ri.getNumFrames() + ":header framel:" + (ri.getWidth() * ri.getHeight()));
                  m_ProgressMonitor.setProgress(90);
                  // Slot 1 holds the sub image. Slot 0 must already hold an image, because its
                  // pixel size is read next; otherwise the exception ends up in the catch below.
                  m_ImageController.setCImage(im,1);

                  // The scale is the ratio of pixel sizes, e.g. a 0.2 mm sub image over a 0.4 mm
                  // main image gives 0.5 and slot 1 is scaled by 0.5; equal sizes give 1 and
                  // scaling is skipped.
                  double scale = im.getPixelSize_mm()/m_ImageController.getCImage(0).getPixelSize_mm();
                  if(scale!=1)
                  {
                    m_ImageController.scaleData(scale,1);
                  }
                  m_ImageController.openImage(1);
                  m_ProgressMonitor.close();
                  success=true;
                }
              }
            }
          }
        }
        catch (Throwable e)
        {
          // Any Throwable is printed to the console and shown in an error dialog; the method then
          // returns false.
          System.out.println("Img3DModule:readImageFromDB:" + e);
          for (StackTraceElement ste : e.getStackTrace())
          {
            System.out.println(ste);

            // close progress bar dialog
            if (m_ProgressMonitor != null) {
              m_ProgressMonitor.close();
            }
          }
          JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_OPEN_FAILED + "\n" + e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
        }
      }
    }
    
    // Closing here covers every exit path, including the early ones.
    if (m_ProgressMonitor != null) {
      m_ProgressMonitor.close();
    }
    
    return success;
  }


  /**
   * Reads image data from database within a CImage Object
   * @param info image to read, or null for the image selected in the list
   * @param set true when open image in viewer
   * @return image data or null when open failed
   */
  public CImage readImageFromDB(ImageInfo info, boolean set)
  {
    CImage im = null;

    // An existing monitor is reused as it is, without resetting its popup delays or progress.
    if (m_ProgressMonitor == null)
    {
      // display progress
      m_ProgressMonitor = new ProgressMonitor(null, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0, 100);
      m_ProgressMonitor.setMillisToDecideToPopup(0);
      m_ProgressMonitor.setMillisToPopup(0);
      m_ProgressMonitor.setProgress(1);
    }
    
    
    if (m_ImagingProxy == null || m_CTImages == null)
    {
      if (m_ProgressMonitor != null)
      {
        m_ProgressMonitor.close();
      }
      return null;
    }

    int index = m_ComboImageList.getSelectedIndex();
    // An explicit info takes precedence; only without one is a selection in the combo box
    // required.
    if (index < 0 && info==null)
    {
      if (m_ProgressMonitor != null)
      {
        m_ProgressMonitor.close();
      }
      return null;
    }

    ImageInfo imageInfo = (info!=null)? info:m_CTImages.get(index);

    try
    {
      m_CurrentImage = (String)m_ComboImageList.getSelectedItem();
      
      // This first fetch passes getPixels false, enough to check archive state, type and
      // attributes; pixels are fetched later only if the type-specific paths below do not return.
      im = m_ImagingProxy.getCImage(imageInfo, false, false);
      
      if (im != null)
      {
        // For an archived image the archive ID from attribute 131 is shown, or "unknown" when
        // absent. Both answers return the archived image at once, and a restore continues on its
        // own thread.
        if (im.isArchived())
        {
          m_CurrentImage = null;
          // close progress bar dialog
          if (m_ProgressMonitor != null)
          {
            m_ProgressMonitor.close();
          }
          String strArchiveID = "unknown";
          ImageAttrib attId = im.getAttrib(131);
          if (attId != null) strArchiveID = Integer.toString(attId.getIntValue());
          int option = JOptionPane.showConfirmDialog(this, ResImg.L_IMAGE_ARHIVED_INTO + " ID " + strArchiveID + ". " + ResImg.L_RETRIEVE_IMAGE_QUERY, ResBase.L_LTA, JOptionPane.YES_NO_OPTION);
          if (option == JOptionPane.YES_OPTION)
          {
            //  start in separate Thread to return immediately to open viewer
            m_RetreavingImage = true;
            m_ReadingImage = false;
            
            final CImage cimage = im;

            // retrieves the archived image, run on the event dispatch thread
            class RetriverImage implements Runnable
            {
              private CImage m_cimage;
              private CImage m_cimageRetrieved = null;

              RetriverImage(CImage archivedImage)
              {
                m_cimage = archivedImage;
              }

              @Override
              public void run()
              {
                try
                {
                  m_cimageRetrieved = retrieveImage(m_cimage);
                }
                catch (Exception e)
                {
                  RxLogWriter.writeLogMsg("Img3DModule: RetriverImage: ", e);
                }
              }

              public CImage getImage()
              {
                return m_cimageRetrieved;
              }
            }
            
            // The worker waits on invokeAndWait for the restore, then clears the flag. A null or
            // still archived result becomes an exception whose message is shown in an error dialog
            // over the main frame.
            final Thread  retrieveThread = new Thread("ImageRetrieveThread " + RxTimeTools.getDateTimeString())
            {
              @Override
              public void run()
              {
                try
                {
                  RetriverImage rr = new RetriverImage(cimage);
                  SwingUtilities.invokeAndWait(rr);
                  CImage retrievedImage = rr.getImage();
                  // retrieving has finished
                  m_RetreavingImage = false;
                  
                  if (retrievedImage == null || retrievedImage.isArchived()) throw new Exception(ResBase.E_IMAGE_RETRIEVE_FAILED);
                  
                  // show the image after it has been restored
                  onViewImage();
                  // the current image will not be retreaved anymore when viewing again.
                  m_CurrentImage = (String)m_ComboImageList.getSelectedItem();
                }
                catch (Exception e)
                {
                  m_RetreavingImage = false;
                  RxLogWriter.writeLogMsg("Img3DModule: retrieveThread: ", e);
                  RxLogWriter.writeAllStackTraces();
                  String msg = e.getMessage();
                  JOptionPane.showMessageDialog(m_App.getMainFrame(), msg, ResBase.L_LTA, JOptionPane.ERROR_MESSAGE);
                }
              }
            };
            retrieveThread.start();
          }
          else
          {
            // Declining clears both flags and restores the default cursor without touching the
            // image.
            m_RetreavingImage = false;
            m_ReadingImage = false;
            this.setCursor(DEFAULT_CURSOR);
          }
          return im;
        }

        // A type 5 image whose attribute 1 names a readable local file is decoded from that file
        // instead of from the server.
        if (im.getImageType() == 5)
        {
          ImageAttrib ia = im.getAttrib(1);
          if (ia != null && ia.getStringValue() != null)
          {
            File pf = new File(ia.getStringValue());
            if (pf.exists() && pf.canRead())
            {
              System.out.println("Img3DModule:readImageFromDB:reading local file:" + ia.getStringValue());

              m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
              DcmImage DicomImage = new DcmImage();
              
              // DcmImage keeps its progress monitor in a static, so ours is installed for loadFile
              // and then closed and cleared, which keeps later decodes from reporting into it.
              DcmImage.setProgressMonitor(m_ProgressMonitor);
              DicomImage.loadFile(pf);
              CDecodedImage CDImage = DicomImage.getCDImage();

              RawImage ri = CDImage.getCImage().getRawImage();
              if( DcmImage.getProgressMonitor()!= null)
              {
                DcmImage.getProgressMonitor().close();
                DcmImage.setProgressMonitor(null);
              }

              // With raw data present, the image gets its raw data, overlay binaries and jaw
              // tracking records and returns here. With none, m_CurrentImage is cleared and the
              // full fetch below is tried; a missing file goes straight to that fetch.
              if (ri != null)
              {
                System.out.println("Img3DModule:readImageFromDB:frames in buffer:" + ri.getData16().length + ":framel:" + ri.getData16()[0].length
                    + ":header frames:" + ri.getNumFrames() + ":header framel:" + (ri.getWidth() * ri.getHeight()));
                m_ProgressMonitor.setProgress(90);
                m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_95);

                im.setRawImage(ri);

                LinkedList<CSurfaceOverlay> csurfs = im.getActiveCSurfaceOverlays();
                for(CSurfaceOverlay cso:csurfs)
                {
                  SurfaceOverlayLoader.loadCSurfaceOverlayBinaryData(cso,true);
                }
                // read jawtracking record
                ImageTools.readJawTrackingRecords(im);

                // When set is true, the image is displayed and the volume imaging buttons are
                // enabled.
                if (set)
                {
                  boolean addToList = false;
                  setCImage(im, false);
                  enableImagingButtons(im != null , false);
                }

                m_ProgressMonitor.close();
                
                return im;
              }
              m_CurrentImage = null;
            }
          }
        }
        else if (im.getImageType() == 8)
        {
          // For type 8 the first active overlay's binary data is moved from the proxy's copy into
          // cso; the image returns here only when data is present, and otherwise falls through to
          // the full fetch.
          LinkedList<CSurfaceOverlay> csurfs = im.getActiveCSurfaceOverlays();
          if (csurfs != null && !csurfs.isEmpty())
          {
            CSurfaceOverlay cso = csurfs.getFirst();
            boolean dataLoaded = m_IsViewer;
            if (!dataLoaded)
            {
              CSurfaceOverlay tmpCso = m_ImagingProxy.loadBinaryData(cso);
              if(tmpCso!=null)
              {
                cso.attachBinaryData(tmpCso.detachBinaryData());
                dataLoaded = true;
              } 
            }

            if (set)
            {
              boolean addToList = false;
              setCImage(im, false);
              // Surface images enable the surface buttons instead of the volume ones, and the next
              // buttons follow whether m_SurfaceController has a current scan.
              enableImagingButtons(false, im != null);
              enableProFaceButtons(m_SurfaceController.getCurrentScan() != null);

            }

            m_saveSTL = im;
            if (dataLoaded)
            {
              return im;
            }
          }
        }
      } else
      {
        System.out.println("Img3DModule:readImageFromDB:no cimages");
      }

      // Reached when no earlier path returned: progress polling starts and the image is fetched
      // again, with pixels unless subtype is 112.
      startImageProgress(imageInfo);

      boolean getPixels = true;
      boolean getThumbnail = false;
      if(imageInfo.getImageSubType()==112)
      {
        getPixels=false;
      }
      
      
      im = m_ImagingProxy.getCImage(imageInfo, getPixels, getThumbnail);
      
      // A null result from getCImage throws here and is handled by the catch below.
      decompressImageIfNeeded(im);
      
      if (m_ProgressMonitor != null)
      {
          m_ProgressMonitor.setProgress(95);
          m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_95);
      }

      if (set)
      {
        boolean addToList = false;
        setCImage(im, false);
        enableImagingButtons(im != null, false);
      }
    }
    catch (Throwable e)
    {
      System.out.println("Img3DModule:readImageFromDB:" + e);
      for (StackTraceElement ste : e.getStackTrace())
      {
        System.out.println(ste);
      }
      JOptionPane.showMessageDialog(this, ResImg3D.MSG_IMAGE_OPEN_FAILED + "\n" + e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
      m_CurrentImage = null;
    }

    // close progress bar dialog
    if (m_ProgressMonitor != null)
    {
      m_ProgressMonitor.close();
    }
    return im;

  }
  
  /**
   * Every 100 ms, reads the server's progress stage for the image and moves the shared monitor:
   * stages 0, 10, 20, 30, 40 and 50 map to 5, 10, 15, 40, 50 and 60, so stage 30 shows 40. Stage
   * 60 shows 70 and ends polling; any other value, including -1 after a failed call, ends it too.
   * While the monitor is null the thread only keeps sleeping.
   */
  private void startImageProgress(final ImageInfo imageInfo)
  {
    // initialize the image progress updating thread, which sleeps 100 ms between checks
      Thread progressthread = new Thread("ImageProgressUpdaterThread " + RxTimeTools.getDateTimeString())
      {
        @Override
        public void run()
        {
          while (true)
          {
            if (m_ProgressMonitor != null)
            {
              int server_progress = -1;

                try
                {
                    server_progress = m_ImagingProxy.getCImageProgress(imageInfo.getImageID());

                } catch (RemoteException re)
                {
                } catch (Exception e)
                {
                }
              switch (server_progress)
              {
                case 0:
                    m_ProgressMonitor.setProgress(5);
                    m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_0);
                  break;
                case 10:
                    m_ProgressMonitor.setProgress(10);
                    m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_10);
                  break;
                case 20:
                    m_ProgressMonitor.setProgress(15);
                    m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_20);
                  break;
                case 30:
                    m_ProgressMonitor.setProgress(40);
                    m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_30);
                  break;
                case 40:
                    m_ProgressMonitor.setProgress(50);
                    m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_40);
                  break;
                case 50:
                    m_ProgressMonitor.setProgress(60);
                    m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_50);
                  break;
                case 60:
                    m_ProgressMonitor.setProgress(70);
                    m_ProgressMonitor.setNote(ResImg3D.MSG_IMAGE_PROGRESS_60);
                  return;
                default:
                  return;
              }
            }
            try
            {
              Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
            }
          }
        }
      };
      progressthread.start();
  }

  /**
   * Asks for the archive folder and retrieves the archived image from it.
   */
  final CImage retrieveImage(CImage cimage) throws Exception
  {
    File archiveDir = null;
    CImage retrievedImage = null;

    // A null image gives null without asking for a folder.
    if (cimage == null) return null;

    ArchiveRetriever retriever = new ArchiveRetriever(m_ImagingProxy, m_App);
    // The archive ID is read from attribute 131; its absence is raised as an exception, which
    // RetriverImage only logs.
    ImageAttrib attID = cimage.getAttrib(131);
    if (attID == null)
    {
      throw new Exception("Could not find Archive ID. Cannot retrieve image.");
    }

    int archiveId = attID.getIntValue();

    ImageAttrib attDefPath = cimage.getAttrib(132);
    // Attribute 132 supplies the folder the chooser starts in; "." is used when it is missing.
    String strDefPath = ".";
    if (attDefPath != null) strDefPath = attDefPath.getStringValue();

    archiveDir = retriever.showFileChooser(this, strDefPath, archiveId);

    // Cancelling the chooser is reported as an exception, so the retrieve thread shows this
    // message.
    if (archiveDir == null) throw new Exception("Select folder to retrieve image.");

    boolean returnData = false;
    // returnData false is passed to the retriever, and afterwards the patient is reloaded through
    // it so the patient's images reflect the restore.
    retrievedImage = retriever.retrieveImage(m_CPatient, cimage, archiveDir, returnData);
    retriever.loadPatientWithImages(m_CPatient, true);

    return retrievedImage;
  }
}
