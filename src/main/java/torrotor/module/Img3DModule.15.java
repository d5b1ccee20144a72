/*
 * Exports the volume loaded in the 3D imaging module, with optional overlays, metadata and a
 * viewer. The target is a folder, an ISO image, a CD/DVD, or a new image re-imported into the
 * database. export3DCase either shows Export3DDlg or fills that dialog with caller-supplied
 * values, then copies every choice into an ExportCase. It prepares a private copy of the raw
 * volume through ImageController, writes it with exportVolumeAndMetadata, and hands the result to
 * ExportTools or re-imports it. m_ExportFolder, m_ProgressMonitor and alternativeImagePathList are
 * reset on every call, and the image's raw data is restored before the method returns.
 */
package torrotor.module;
import java.awt.Cursor;
import java.io.File;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.vecmath.Point3d;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.tools.ExportTools;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.ui.CrossCubeOrientation;
import torrotor.ui.CubeOrientation;
import torrotor.ui.Export3DDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import valroro.pmdicom.DicomImportMediator;
import valroro.pmdicom.PMDcmTools;
import valroro.service.DcmImage;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ExportCase;
import sellemex.tools.IDicomImportMediator;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

/**
 * Panel of the 3D imaging module; besides the UI role it acts as image load listener, 3D imaging
 * service, cloud steward and module life cycle participant.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener,I3DImagingServices, ICloudSteward, IModuleLifeCycle
{	
	public IImagingProxy m_ImagingProxy;
	public IBaseProxy m_BaseProxy;
	
	/**
	 * Volumes offered in the volume select list; created on demand when an exported image is
	 * re-imported, and new entries go to the front.
	 */
	public LinkedList<ImageInfo> m_CTImages;	

	public IRxApplication m_App;
	public Device m_ClientWorkstation;
	public CWorklistEntry m_WorklistEntry;	
	
	/**
	 * Its current card is compared with "SU" to decide whether the export runs in surgery mode.
	 */
	private MyCardLayout 			m_MainCardLayout;
	public ImageController          m_ImageController;
	/**
	 * Only element 0 of this array or of m_PanoramicOrientations is used here, as the orientation
	 * for a rescaled export, chosen by the current UI key.
	 */
	protected CrossCubeOrientation[] m_ExplorerOrientations;
	protected CubeOrientation[]      m_PanoramicOrientations;
	public CPatient m_CPatient;
	protected CUser m_CUser;
	
	protected AbstractButton 		m_ButtonExport;
	
	protected static final Cursor WAIT_CURSOR    = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	
	/**
	 * Created anew for each export with a range of 0 to 100, and closed through
	 * closeProgressMonitor once the export finishes.
	 */
	public ProgressMonitor 			m_ProgressMonitor;
	
	//export to Romexis Viewer
	protected boolean               m_AutoStart = false;
	
	ActionController m_ActionController;
	/**
	 * Recreated on every export, passed to ExportCase through setPathList and returned to the
	 * caller of export3DCase.
	 */
	LinkedList<String> alternativeImagePathList;

	/**
	 * Root folder of the current export; always ends with a file separator, because image and
	 * viewer paths are appended to it directly.
	 */
	String m_ExportFolder;
	
	
	/**
	 * Returns null when the dialog is cancelled or the volume cannot be prepared; otherwise
	 * returns alternativeImagePathList. That list is returned even when writing the files failed,
	 * and in cloud mode it gets an extra marker entry.
	 */
	private LinkedList<String> export3DCase(boolean use_defaults
												,String path_in, String name_in, boolean multiframe_in, boolean include_pro, boolean pro_format, boolean include_fitted
												,boolean skip_volume,int binning_in, boolean bDDXCloud, boolean includeJaws, 
												boolean includeViewer, int platformTypeForViewer, String viewerLanguage, 
												boolean skipViewerLauncher, boolean include4DPOICoords)
	{
		alternativeImagePathList = new LinkedList<String>();
		Export3DDlg exportDlg = new Export3DDlg(m_App, m_ActionController, m_ButtonExport
                                                                                  ,m_ImageController.getPixelSizeMM(), 
                                                                                  bDDXCloud, this.isRenderingEnabled());

        boolean isSurgeryModule = false;
        
        // the current card of the main layout tells whether the export comes from the surgery module
        if (m_MainCardLayout.getCurrentCard().equals("SU")){isSurgeryModule=true;}

		// The dialog is skipped only when defaults are requested and both path and name are given;
		// for example, use_defaults true with name_in null still shows the dialog.
		boolean showdialog = (!use_defaults || path_in == null || name_in == null);

		if (showdialog)
		{
			// In cloud mode the dialog opens prefilled with the caller's folder, name and
			// multiframe choice (type 0 multiframe, type 1 otherwise).
			if (bDDXCloud)
			{
				exportDlg.setFolder(path_in);
				exportDlg.setFileName(name_in);
				exportDlg.setExportType(multiframe_in ? 0 : 1);
			}
			
			if (isSurgeryModule)
			{
				RxLogWriter.writeLogMsg("3DExport initiated from Surgery module");
				exportDlg.setSurgeryMode();
			}
			
			
			UITools.centerOnComponent(this, exportDlg);
			exportDlg.setVisible(true);

			// Any return value other than 0 cancels the export before any folder is created or
			// anything is written.
			if (exportDlg.getReturnValue() != 0)
					return null;
		}
		else
		{
			// Without a dialog, the dialog object still serves as the settings holder, because
			// later steps read the folder, file name, export type, viewer platform and language
			// back from it.
			exportDlg.setFolder(path_in);
			exportDlg.setFileName(name_in);
			exportDlg.setExportType(multiframe_in ? 0 : 1);
			
			// ddx cloud viewer stuff
			exportDlg.setViewerPlatform(platformTypeForViewer);
			exportDlg.setExportLanguage(viewerLanguage);
			exportDlg.setLauncherAutostart(skipViewerLauncher);
		}
              
		// Silent exports use binning_in, 12-bit depth, no annotations, cropping or anonymizing,
		// and split include_pro by pro_format: include_pro true with pro_format false gives the
		// OBJ variant only.
		int  factor = showdialog ? exportDlg.getRescaleFactor() : binning_in;
		int bitdepth = showdialog ? exportDlg.getBitDepth() : 12;	

		boolean includeAnnotations = showdialog ? exportDlg.getIncludeAnnotations() : false;
		boolean burnNervesAndImplants = showdialog ? exportDlg.getBurnNervesAndImlants(): false;
		boolean includeNervesAndImplants = showdialog ? exportDlg.getIncludeImplantsAndNerves(): false;
		
		boolean exportcropped = showdialog ? exportDlg.getExportCropped(): false;
		boolean anonymize = showdialog ? exportDlg.getAnonymize() : false;
		boolean includeproface = showdialog ? exportDlg.getExportProface() : (include_pro&&pro_format);
		boolean includeprofaceObj = showdialog ?  exportDlg.getExportProfaceObj(): 	(include_pro&&!pro_format);
		boolean includeFitted = showdialog ?    exportDlg.getExportIoScan()  : include_fitted;
		boolean includeSegmentedTeeth = showdialog ? exportDlg.getExportSegmentedTooth(): include_fitted;
		boolean includeSegmentedJaws = showdialog ? exportDlg.getExportSegmentedJaws(): includeJaws;
		boolean burnOutSegmentedTooth = showdialog ? exportDlg.getBurnOffSegmentedTooth(): false; 
			
		ExportCase exportCase = new ExportCase(m_ImagingProxy);
		exportCase.setPathList(alternativeImagePathList);
		exportCase.setIncludeAnnotations(includeAnnotations);
		// Implants and nerves are exported only if feature 103 or 104 is licensed; segmented teeth
		// need feature 156 and segmented jaws need segmentation to be enabled.
		exportCase.setIncludeImplantsAndNerves(includeNervesAndImplants &&
			(m_App.isFeatureLicensed(103) ||
			 m_App.isFeatureLicensed(104)) );
		exportCase.setIncludeIOScans(includeFitted);
		exportCase.setIncludeSegmetedTooth(includeSegmentedTeeth && m_App.isFeatureLicensed(156), false);
		exportCase.setIncludeSegmentedJaws(includeSegmentedJaws && isSegmentationEnabled());
		exportCase.setIncludeJawTrackingPOICoordinates(include4DPOICoords);
		
		//Prepare the export case
		m_AutoStart = exportDlg.getLauncherAutostart();
		int exportType = exportDlg.getExportType();
		exportDlg.getViewSelection();
		boolean exportOriginal = showdialog ? exportDlg.getExportOriginal()  : true; 
		boolean compressImage = showdialog ? exportDlg.getExportCompressed()	  : false;
		boolean createNewImage = showdialog ? exportDlg.getExportAsNewImage(): false; 
		// Multiframe DICOM is written for export type 0 and always when a new image is created,
		// because the re-import step only turns .dcm files into database images.
		boolean enhancedCT = (exportType == 0) ||  createNewImage;
 		
 		boolean createISOImage = showdialog ? exportDlg.getExportToISOImage(): false;
 		// Silent exports and new-image exports take the viewer choice from includeViewer instead
 		// of the dialog checkbox.
 		boolean exportWithViewer = (!showdialog || createNewImage) ? includeViewer : exportDlg.getExportWithViewer(); 
 		int viewerType = exportDlg.getViewerPlatform();
 		boolean writeToCD = showdialog ? exportDlg.getExportToCD():false;
 		// -1 is the burning speed passed on when no dialog was shown.
 		int burningSpeed = showdialog ? exportDlg.getBurningSpeed(): -1;	
 		String exportLanguage = exportDlg.getExportLanguage();
		// check where data has to be exported to
 		// If CD/DVD has to de burned, we export to a predefined temporary folder
		if (!writeToCD && !createISOImage && !createNewImage)
		{
			// use the path from the Export3D dialog
			m_ExportFolder = exportDlg.getFolder();
			// The separator is appended so that later concatenations such as m_ExportFolder +
			// image folder form valid paths.
			if (!m_ExportFolder.endsWith(File.separator))
				m_ExportFolder += File.separator;
			
			// create the folder
			File fExportFolder = new File(m_ExportFolder);
			fExportFolder.mkdirs();
		}
		else	// export to temp folder
		{
			// CD, ISO and new-image exports use a fixed temp subfolder, and it is emptied first so
			// that only this export's files are burned, packed or re-imported.
			m_ExportFolder = System.getProperty("java.io.tmpdir") + "viewer" + File.separator; 
			File fExportFolder = new File(m_ExportFolder);
			if (fExportFolder.exists())
				FileTools.deleteAllFiles(fExportFolder);
			fExportFolder.mkdirs();
		}
    	
		boolean success = false;
    	
    	m_ProgressMonitor = new ProgressMonitor(this, ResImg3D.L_EXPORT, 
							                         ResImg3D.MSG_WRITING_DATA, 0, 100);
    	// Zero delays make the progress dialog appear at once instead of after the default
    	// decision time.
    	m_ProgressMonitor.setMillisToDecideToPopup(0);
    	m_ProgressMonitor.setMillisToPopup(0);
    	m_ProgressMonitor.setProgress(1); 
    	
        RawImage original = null;
        boolean newalloc  = false; 
        CImage cimage     = null;
        try
        {
            if (exportOriginal)
            {
            	// At factor 1 the controller's own image is used directly; any other factor yields
            	// a downsampled copy, so newalloc marks it as already private.
            	if (factor == 1)
            	  {
            		cimage = m_ImageController.getCImage();
            	  }
            	else 
            	{
            		System.out.println("Img3DModule:onExportImage:getting downsampled:"+factor);
            		cimage = m_ImageController.getDownSampledCImage(factor);
            		newalloc = true;
            	}
            }
            else
            {
            	// A non-original export is rescaled using the orientation of the explorer UI when
            	// the current UI key is "E", otherwise the panoramic one.
            	cimage = m_ImageController.getScaledCImage(factor, 2, getCurrentUI().getUIKey().equals(
						 "E") ? m_ExplorerOrientations[0] : m_PanoramicOrientations[0]);
            	newalloc = true;	
            }
            m_ProgressMonitor.setProgress(10); 
         }
         catch(Throwable e)
         {
         	e.printStackTrace(System.out);
			//error
			String msg  = ResImg3D.MSG_EXPORT_FAILED_TO_PREPROCESS;
			RxLogWriter.writeLogMsg( msg ,e);
        	msg += "\n";
        	msg += e;
			JOptionPane.showMessageDialog(this, msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			return null;     	
         }
        
		System.runFinalization();

		if (cimage != null)
		{
			original = cimage.getRawImage();
			// When cimage still holds the displayed volume's raw data, a copy replaces it so that
			// burning and cropping never alter the on-screen volume; the finally block at the end
			// puts original back.
			if (original != null && !newalloc )
			{
				RawImage tmpRawImage = new RawImage(original);
				cimage.setRawImage(tmpRawImage);
				newalloc = true;
			}

			// Overlays are burned for 12-bit output or when nerves, implants or segmented teeth
			// are requested; otherwise only the maximum value is set to 32767.
			if(bitdepth == 12   || burnNervesAndImplants || burnOutSegmentedTooth )
			{
				burnOverlayModels( cimage,  bitdepth,  burnNervesAndImplants,  burnOutSegmentedTooth ,  exportOriginal,   factor,  newalloc  );
			}
			else
			{
				// nothing to burn in: only reset the maximum value
				cimage.getRawImage().setMaxValue(32767);
			}

            if (exportcropped)
            {
				Point3d cropOrigin = m_ActionController.getCropOrigin();
				Point3d crop       = m_ActionController.getCrop();
			    // The crop box from ActionController is applied together with factor, so a
			    // downsampled volume is cropped in its own voxel scale.
			    ImageTools.cropRawImage(cimage.getRawImage(), cropOrigin, crop, factor);
            }            
            
			CStudy cstudy = null;
			setCursor( WAIT_CURSOR);
			// path of the exported image
			String imagePath = null;
			String imageFolder  =
				m_ExportFolder + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER + FileTools.getFileSeparator() + 
				exportDlg.getFileName() + FileTools.getFileSeparator();
			String imageStem = null;
			try
			{
				// define if we have to recreate the image and the metadata
				boolean exportCImageData = 
					!exportcropped 
					&& exportOriginal
					&& factor == 1;

				// exporting the current image as it is: store the current view and pending changes first
				if (exportCImageData)
				{
					// Only an unmodified full-resolution original exports the image's own data, so
					// the current view and pending actions are stored first and a dirty image is
					// saved before export.
					m_ImageController.storeCurrentView();
					m_ActionController.onExport(false);

					if(  cimage.isDirty())
					{
						m_ImageController.updateImage(this, cimage);
					}
				}

				CDecodedImage cdi = new CDecodedImage(cimage);
				// The window center is the voxel cube level minus 1000; for example, a level of
				// 1400 gives a center of 400, and the width is taken unchanged.
				cdi.m_WindowCenter = m_ImageController.getVoxelCubeLevel() + java.lang.Integer.parseInt("-1000");
				cdi.m_WindowWidth  = m_ImageController.getVoxelCubeWindow();
				cdi.setMaxValue(cimage.getRawImage().getMaxValue());
				exportCase.setCDecodedImage(cdi);

				// we're in surgery - export mesh matrix
				if(isSurgeryModule)
				{
					// In surgery mode the surgery case and mesh matrix are exported only when the
					// image carries attribute 1802.
					ImageAttrib surgeryAttr = cimage.getAttrib(1802);
					if(surgeryAttr!=null){
						exportCase.setEnableSurgeryCaseExport(true);
						exportCase.setIncludeMeshOrientationAsMatrix(true);
					}
				}

				imageStem = exportDlg.getFileName();


				if (exportWithViewer)
				{
                    // with the viewer, the image goes to its own sub folder of the export folder
                    File fImageFolder = new File(imageFolder);
                    fImageFolder.mkdirs();
				}
				else
				{
					// Without a viewer, an empty file name falls back to the stem "foo", so the
					// written files still get a name.
					if (imageStem.length() == 0)
						imageStem = "foo";

					imageFolder = m_ExportFolder;        					
				}


				// When "Writing as DICOM Multiframe" is selected
				if (enhancedCT)
				{
					// Example: stem "Case" becomes path imageFolder + "Case.dcm"; stem "Case.DCM"
					// keeps its path unchanged and the stem is cut to "Case", because the
					// comparison ignores case.
					if (!imageStem.toLowerCase().endsWith(".dcm"))
						imagePath = imageFolder + imageStem + ".dcm";
					else
					{
						imagePath = imageFolder + imageStem;
						imageStem = imageStem.substring(0, imageStem.length() - 4);
					}
				}
				else  // When "Writing as PRO files" is selected
					imagePath = imageFolder + imageStem + "_";


				if (exportWithViewer)
				{
					m_ProgressMonitor.setNote(ResImg3D.MSG_CDR_PREPARE_VOLUME);
				}
				
				exportCase.setPathName(imagePath);
				double pixelSize   = m_ImageController.getPixelSizeMM();
				// The cube voxel size is the largest dimension; a 400×400×300 volume gives 400.
				int cubeVoxelSize = Math.max(m_ImageController.getSizeX(),Math.max(m_ImageController.getSizeY(), m_ImageController.getSizeZ()));
				exportCase.setProfacePixelSizeMM(pixelSize);
				exportCase.setProfaceCubeVoxelSize(cubeVoxelSize);
				exportCase.setCpatient(m_CPatient);
				
				int nCompressMode      = 0;
				// Compression selects mode 195; 0 means uncompressed.
				if(compressImage)
					nCompressMode = 195;

				// cstudy is still null here, and exportCImageData tells the writer whether the
				// image's own metadata is exported or must be recreated.
				exportVolumeAndMetadata(skip_volume 	, anonymize, false,  includeproface, 	includeprofaceObj,
										exportCase   	, nCompressMode,enhancedCT, cstudy,		imageFolder,
										imageStem	 	, exportCImageData, bDDXCloud, true);
				success = true;
			}

			catch(Throwable e)
			{
				e.printStackTrace(System.out);
				//error
				String msg  = ResImg3D.MSG_IMAGE_EXPORT_FAILED + "\n" + imagePath + "\n" + e;
				RxLogWriter.writeLogMsg(msg,true);
				JOptionPane.showMessageDialog(this, msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			}
			finally
			{
				setCursor(DEFAULT_CURSOR);	
			}

			try
			{

				// Delivery is exclusive and checked in order: CD burn, then ISO image, then plain
				// viewer export, then re-import as a new image.
				if (writeToCD)
				{
					// Burning reports progress from 25 to 100 and deletes the temp files
					// afterwards.
					ExportTools.exportWithViewerAndBurn(this, m_ExportFolder, m_App, m_ProgressMonitor, 25, 100, 
							exportWithViewer, viewerType, 
							m_AutoStart, exportLanguage, burningSpeed);
					deleteExportTempFiles();
				}
				else if (createISOImage)
				{
					// The ISO file is placed in the dialog folder and named after the stem, with
					// ".iso" appended unless already present in any case.
					String isoImageFilename = exportDlg.getFolder() + File.separator + imageStem;
					String isoFolder = exportDlg.getFolder() + File.separator;
					File fExportFolder = new File(isoFolder);
					fExportFolder.mkdirs();
					if (!isoImageFilename.toLowerCase().endsWith(".iso"))
						isoImageFilename += ".iso";
					ExportTools.exportWithViewerToISO(this, isoImageFilename, m_ExportFolder, m_App, m_ProgressMonitor, 25, 100, 
							exportWithViewer , 
							viewerType, 
							m_AutoStart, exportLanguage);
					deleteExportTempFiles();
				}
				else if (exportWithViewer)
				{
					// A plain viewer export keeps its files in the chosen folder; progress runs
					// from 99 to 100 only.
					ExportTools.exportWithViewer(this, m_ExportFolder, m_App, m_ProgressMonitor, 99, 100,
							                     viewerType, 
							                     m_AutoStart, exportLanguage);
				}
				else if (createNewImage)
				{
					try
					{
						// Every .pro file in the temp folder is imported as a ProFace image. Every
						// .dcm file is loaded, tagged with patient and user, inserted into the
						// database, filled from the DICOM file, given the comment and a new
						// instance UID, and shown through updateImage.
						File expFolder = new File(m_ExportFolder);
						if (expFolder.exists())
						{
							File[] files = expFolder.listFiles();
							CImage importedCImage = null;
							for (File f : files)
							{
								if (f.getName().toLowerCase().endsWith(".pro"))
									onImportProFaceImage(f, false);
								else if (f.getName().toLowerCase().endsWith(".dcm"))
								{
									DcmImage dicom = new DcmImage();
									dicom.loadFile(f);
									importedCImage = dicom.getCDImage().getCImage();

									// get meta data
									importedCImage.getImageInfo().setPatientID(m_CPatient.getPersonID());
									importedCImage.getImageInfo().setUpdatedBy(m_CUser.getPersonID());
									String comment = importedCImage.getStringAttrib(2); 
									// set comment
									if (comment != null)
									{
										// A non-null comment from the file is prefixed with the
										// export file name, and it later overwrites attribute 2
										// through replaceAttribute.
										comment = exportDlg.getFileName() + " " + comment;
									}
									// set worklist info
									if (m_WorklistEntry != null)
									{
										// Worklist data is attached when the module has a worklist
										// entry; otherwise workstation data is attached instead.
										PMDcmTools.addWorklistInfo(importedCImage, m_WorklistEntry);
									}
									else
									{
										PMDcmTools.addWorkstationInfo(importedCImage);
									}

									// add image to Romexis DB
									importedCImage = ImageTools.insertImage(m_ImagingProxy, m_CPatient, null, importedCImage,
											importedCImage.getArrImage(), 0, false, false);
									// import image data from original DICOM file
									IDicomImportMediator dicomImporter = new DicomImportMediator();
									TransferTools.importCImageValues(dicomImporter, m_ImagingProxy, importedCImage, f.getAbsolutePath(), false, m_CPatient, m_CUser, false);
									// overwrite comment field
									ImageAttrib commentAttrib = new ImageAttrib();
									commentAttrib.setAttribType(2);
									commentAttrib.setStringValue(comment);
									importedCImage.replaceAttribute(commentAttrib);
									
									// generate instance UID
									DicomTools.generateImageInstanceUID(importedCImage);
									
									// update the image in the viewer
									m_ImageController.updateImage(this, importedCImage);
								}
							}	 
							
							// Only the last DICOM image imported in the loop is offered for
							// viewing or added to the list, and temp files are deleted only when a
							// DICOM image was imported.
							if (importedCImage != null) // a image have been imported
							{
								if (m_ProgressMonitor != null)
									closeProgressMonitor();
								
								// ask the user if he wants to display the new image or not
								int opt = JOptionPane.showConfirmDialog(this, ResImg3D.MSG_IMAGE_ADDED_TO_VOLUMES_LIST + ". " + ResImg3D.MSG_OPEN_IMAGE_FOR_VIEWING + "?", ResImg3D.L_EXPORT, JOptionPane.YES_NO_OPTION);
								// Yes clears the current image first, then reloads the new one
								// from the database and displays it.
								if (opt == JOptionPane.YES_OPTION)
								{
									// load the new image
									setCImage(null, false);
									CImage img = readImageFromDB(importedCImage.getImageInfo(), false);
									setCImage(img, true);
								}
								else // add the imported image to the volume select list
								{
									// create image info to be added to the list of images
									ImageInfo imageInfo = new ImageInfo(importedCImage.getImageInfo());

									// updating the select volume list
									if (m_CTImages == null)
										m_CTImages = new LinkedList<ImageInfo>();
									// The new volume is put at the front of the select list, and
									// resetCurrentImage false keeps the volume being viewed.
									m_CTImages.addFirst(imageInfo);
									boolean resetCurrentImage = false;
									setImageList(m_CTImages, false, resetCurrentImage);
								}
								
								deleteExportTempFiles();
							}
						} 
					}
					catch (Exception e)
					{
						e.printStackTrace(System.out);
					} 
				} 
			} 
			catch (Throwable e)
			{
				e.printStackTrace(System.out);
			}
			finally
			{
				// Restores the raw image on every outcome, so the displayed volume gets back its
				// original data after the copy made for export.
				cimage.setRawImage(original);
			}
		} // if we manage to create a image

		if(m_ProgressMonitor != null)
			closeProgressMonitor();

		if (success)
		{
			try
			{
				// Dialog settings are saved per client workstation, and only after the volume and
				// metadata were written without error.
				exportDlg.updateSettings(m_BaseProxy, m_ClientWorkstation.getDeviceID());
			}
			catch(Throwable e)
			{
				e.printStackTrace(System.out);

				String msg  = e.getMessage();
				RxLogWriter.writeLogMsg(msg,true);
				JOptionPane.showMessageDialog(this, msg, ResImg3D.L_EXPORT, JOptionPane.ERROR_MESSAGE);
			}
		}
		if (bDDXCloud)
		{
			// In cloud mode a fixed marker entry is appended, so the returned list is never empty
			// for cloud callers.
			String dummy = "DDXExport_dummy";
			alternativeImagePathList.add(dummy);
		}
		return alternativeImagePathList;
	}
}
