/*
 * Exports the currently shown 3D surface scan to files, and to a cloud sender when bDDXCloud is
 * set. exportSurfaceImage first checks that a shape is selected and can be exported. It then fills
 * an ExportSurfaceScanDlg either from the caller's defaults or from the user, and works out a
 * folder and filename. All writing runs on a background thread that reports to a ProgressMonitor.
 * That thread writes the scan and then either hands image data to the DDX sender dialog or writes
 * a text info file beside the export. Two writeImageInfoFile variants turn a path into a ".txt"
 * info-file path and delegate to ImgExporter.writeInfoFile.
 */
package torrotor.module;
import com.lansazo.dicom.AttributeList;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import belsatec.cloud.ICloudSteward;
import belsatec.ddx.IDDXServices;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.ExportTools;
import belsatec.ui.DDXSenderTabDlg;
import belsatec.uikit.RxPanel;
import renvitec.tools.ImgExporter;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.ControllableShape3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.ExportSurfaceScanDlg;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import valroro.pmdicom.PMEncapsulatedSTLIOD;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CPerson;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

/**
 * Main Module class for 3D Imaging.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {

	/**
	 * Used to fetch CImage metadata without pixels or thumbnail, and to update UIDs before STL/PLY
	 * attribute lists are built.
	 */
	public IImagingProxy m_ImagingProxy;
	/**
	 * Passed to the dialog's updateSettings after every export attempt, whether it succeeded or
	 * not.
	 */
	public IBaseProxy    m_BaseProxy;
    
	/**
	 * Supplies the cloud export folder and receives the final export file name; it is dereferenced
	 * only on the bDDXCloud path.
	 */
	private IDDXServices m_DDXServices   = null;
	/**
	 * If this is still null when the export thread needs it, the thread waits once for one second,
	 * then logs and skips the sender update.
	 */
	protected DDXSenderTabDlg m_ddxSenderDlg    = null;
	
	public IRxApplication  m_App;
	
	/**
	 * Its device ID is the key passed to updateSettings when the dialog settings are saved.
	 */
	public Device		   m_ClientWorkstation;
	
	// This is the main UI, class which contains the panels and layers for
	// full 3D
	public SurfaceScanUI  m_SurfaceScanUI;

	/**
	 * The patient put into the DICOM attribute lists and into every info file.
	 */
	public CPatient		   m_CPatient;
	
	/**
	 * Its CPerson is written as the operator or provider in info files; it is dereferenced without
	 * a null check.
	 */
	protected CUser	       m_CUser;
	/**
	 * Handed to the export dialog's constructor.
	 */
	protected AbstractButton  m_ButtonExport;
	/**
	 * Replaced on each export and closed in the worker's finally block; it is also handed to
	 * ExportTools.exportWithViewer, which continues progress from 2 up to 100.
	 */
	public ProgressMonitor m_ProgressMonitor;		
    /**
     * Supplies the current scan that is encoded for export types 100 and 101.
     */
    private SurfaceController m_SurfaceController;
    
    /**
     * Holds only the most recently started export thread; a new export overwrites this reference
     * without waiting for the previous thread.
     */
    Thread                 export_progressthread;
    /**
     * Assigned from the worker thread, and only on the use_defaults branch, with the paths that
     * exportAllVisibleSurfaceScans returns.
     */
    LinkedList<String>     alternativeImagePathList;
    
        /**
         * Returns false when validation fails or the dialog is cancelled, and true otherwise; true
         * means the worker was started (or that m_SurfaceScanUI was null), not that files were
         * written, since all writing happens asynchronously.
         */
        public boolean exportSurfaceImage(boolean bDDXCloud, boolean use_defaults, String path_in, 
			String name_in, boolean multiframe_in, boolean include_pro, boolean pro_format, boolean include_fitted, boolean skip_volume, int binning_in) {

    
        // The cloud path needs a concrete shape, so a selection is forced before the dialog is
        // built.
        if (bDDXCloud)
        {
            int iSelectedPatID = m_SurfaceScanUI.getCImageIDForSelected();
            if (iSelectedPatID < 0)
            {
                // A negative CImage ID means nothing is selected, so setSelected is asked to pick
                // one.
                m_SurfaceScanUI.setSelected();      // select image, if none is selected
            }
            // If even after setSelected there is no selected or single shape, the user is warned
            // and the export stops.
            ControllableShape3D shapes = m_SurfaceScanUI.getSelectedOrOnlyShape();
            if (shapes == null)
            {
                JOptionPane.showMessageDialog(m_App.getMainFrame(),
                        ResImg3D.MSG_SELECT_IMAGE,
                        ResImg3D.MSG_WARNING,
                        JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
        }
        
        // The dialog is built in both modes; with defaults it is never shown and serves only as a
        // holder of export settings.
        final ExportSurfaceScanDlg exportSurfaceScanDlg = new ExportSurfaceScanDlg(this, m_ButtonExport,bDDXCloud);
        
		
		// These checks are skipped when use_defaults is true, and the exportability check is also
		// skipped for cloud exports.
		if (m_SurfaceScanUI != null && !use_defaults) {
			if (!m_SurfaceScanUI.isShapeSelected()) {
				JOptionPane.showMessageDialog(m_App.getMainFrame(),
						ResImg3D.MSG_SELECT_IMAGE,
						ResImg3D.MSG_WARNING,
						JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
			if (!m_SurfaceScanUI.isShapeExportable() && !bDDXCloud) {
				JOptionPane.showMessageDialog(m_App.getMainFrame(),
						ResImg3D.MSG_IMAGE_CANT_BE_EXPORTED,
						ResImg3D.MSG_WARNING,
						JOptionPane.INFORMATION_MESSAGE);
				return false;
			}
		}
		
		// The PRO type is offered only for grid-based PROFACE surfaces; any exception here is
		// logged and does not stop the export.
		try{
            SurfaceModel.SurfaceType sType = m_SurfaceScanUI.getSurfaceType();
            if(sType == SurfaceModel.SurfaceType.PROFACE && m_SurfaceScanUI.getSurfaceModel().isGridBasedProface()){
                    exportSurfaceScanDlg.enableProType(true);
            }
            else{
                    exportSurfaceScanDlg.enableProType(false);
            }
		}
		catch(Exception e){
			RxLogWriter.writeStackTrace(e);
		}

		// Defaults apply only when both path_in and name_in are non-null; otherwise the dialog is
		// shown even if use_defaults is true. Type 2 is the value that later maps to STL naming
		// and the "stl" info format.
		if(use_defaults && path_in != null && name_in != null){
			exportSurfaceScanDlg.setFolder(path_in);
			exportSurfaceScanDlg.setFilename(name_in);
			exportSurfaceScanDlg.setExportType(2);
			exportSurfaceScanDlg.setExportWithActiveOffset(true);
			exportSurfaceScanDlg.setExportWithViewer(false);
		}
		else{
			exportSurfaceScanDlg.setVisible(true);
			// dialog cancelled
			if (exportSurfaceScanDlg.getReturnValue() != JOptionPane.OK_OPTION) {
				return false;
			}
		}

        // The dialog's choices are copied into finals before the thread starts, so the anonymous
        // Thread can capture them and later dialog changes cannot affect the running export.
        final int exportType = exportSurfaceScanDlg.getExportType();
        final boolean useActiveOverlayOffset = exportSurfaceScanDlg.getExportWithActiveOffset();
        final boolean exportWithViewer = exportSurfaceScanDlg.getExportWithViewer();
        final boolean viewerAutoStart = exportSurfaceScanDlg.getViewerAutoStart();
        final String viewerLanguage = exportSurfaceScanDlg.getViewerLanguageAbbreviation();
        final int viewerPlatform = exportSurfaceScanDlg.getViewerPlatform();
        final boolean useCloud = bDDXCloud;
        final boolean includeModifications = exportSurfaceScanDlg.getIncludeModifications();
        
        
        String filename_tmp = null;
        String folder_tmp = null;
        ImageInfo iInfo = null;
        CImage cimage = null;
        // Cloud naming uses the DDX export folder and the first attribute of type 3 as the
        // filename; with attribute types [1, 3, 3] the first type-3 value wins.
        if (bDDXCloud)
        {
            int iSelectedPatID = m_SurfaceScanUI.getCImageIDForSelected();
            ImageInfo ii = new ImageInfo();
            ii.setImageID(iSelectedPatID);
            try {
                boolean getPixels    = false;
                boolean getThumbnail = false;
                // Metadata only; if the call fails, cimage and iInfo stay null and the name falls
                // back to a timestamp.
                cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
                iInfo = cimage.getImageInfo();
                
            }
            catch (Exception e) {
                RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to get CImage for surface scan. Surface not selected?", e);
            }
            
            folder_tmp = m_DDXServices.getExportFolderName();
            String fileName = "";
            if (cimage != null)
            {
                LinkedList<ImageAttrib> attribs = cimage.getAttributes();
                int nAttribLen = attribs.size();
                for (int j = 0; j < nAttribLen; j++)
                {
                    ImageAttrib imgAtt = attribs.get(j);
                    if (imgAtt.getAttribType() == 3)
                    {
                        fileName = imgAtt.getStringValue();
                        break;
                    }
                }
                // A type-3 attribute with an empty value also falls back to "image" followed by
                // the date and time.
                if (fileName.isEmpty())
                {
                    fileName = "image"+ RxTimeTools.getDateTime();
                }
                
            }
            else
            {
                fileName = "image"+ RxTimeTools.getDateTime();
            }
            filename_tmp = fileName;

        }
        else
        {
            // Outside the cloud path, the folder and filename are taken exactly as the dialog
            // holds them.
            folder_tmp = exportSurfaceScanDlg.getFolder();
            filename_tmp = exportSurfaceScanDlg.getFilename();
        }
        final String folder = folder_tmp;
        final String filename = filename_tmp;
        
        
		// When m_SurfaceScanUI is null nothing is exported, yet the method still returns true.
		if (m_SurfaceScanUI != null) {
			// Zero popup delays make the monitor appear at once, and progress 1 of 100 shows that
			// the export has started.
			m_ProgressMonitor = new ProgressMonitor(this, ResImg.L_EXPORT,
					ResImg3D.MSG_WRITING_DATA, 0, 100);
			m_ProgressMonitor.setMillisToDecideToPopup(0);
			m_ProgressMonitor.setMillisToPopup(0);
			m_ProgressMonitor.setProgress(1);

			// Final copies let the worker thread read the cloud image data.
			final ImageInfo iInfoForDDX = iInfo;
			final CImage cimageForDDX = cimage;
                        

			
			// The thread name carries a timestamp so that concurrent or repeated exports can be
			// told apart.
			export_progressthread = new Thread("ExportSurfaceScanThread "
					+ RxTimeTools.getDateTimeString()) {
				
    			@Override
    			public void run() {
                    
                    // create DICOM attribute lists for STL/PLY storage export
                    AttributeList[] lists = null;
                    // Types 100 and 101 encode the controller's current scan as STL or PLY bytes
                    // and wrap them in DICOM attribute lists; lists stays null for other types or
                    // when there is no current scan.
                    if(exportType == 100 || exportType == 101){
                        CImage currentImage = m_SurfaceController.getCurrentScan();
                        byte[] encapsulatedSTLData = null;
                        String mime = null;
                        
                        if(currentImage != null && exportType == 100){
                            mime = "model/stl";
                            encapsulatedSTLData = PMEncapsulatedSTLIOD.createSTLBytes(currentImage);
                        }
                        else if(currentImage != null && exportType == 101){
                            mime = "model/ply";
                            encapsulatedSTLData = PMEncapsulatedSTLIOD.createPLYBytes(currentImage);
                        }
                        
                        if(encapsulatedSTLData != null){
                            // UIDs are refreshed through the proxy before the attribute lists are
                            // built from the image.
                            PMEncapsulatedSTLIOD.updateNecessaryUIDs(m_ImagingProxy, currentImage);
                            lists = PMEncapsulatedSTLIOD.getAttributeLists(m_CPatient, 
                                    null, null, null, currentImage, false, null, mime, encapsulatedSTLData);
                        }
                    }
				
					try {
                        // A viewer export writes the scan into
                        // folder/VIEWER_EXPORT_IMAGE_FOLDER/filename/; for example folder "out"
                        // and filename "scan" give "out/<viewer folder>/scan/". The viewer bundle
                        // then goes into folder.
                        if (exportWithViewer){
                            String imagePath = folder
                            + FileTools.getFileSeparator()
                            + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER
                            + FileTools.getFileSeparator()
                            + filename
                            + FileTools.getFileSeparator();

                            m_SurfaceScanUI.exportSurfaceScan(
                                imagePath,
                                filename,
                                exportType,
                                useActiveOverlayOffset,
                                useCloud,
                                includeModifications,
                                lists);

                            ExportTools.exportWithViewer(Img3DModule.this, folder,
                                m_App, m_ProgressMonitor, 2,
                                100, viewerPlatform,
                                viewerAutoStart,
                                viewerLanguage);
                        } else if (use_defaults){
                            // The defaults path exports every visible scan and keeps the returned
                            // paths; it does not pass includeModifications or the DICOM lists.
                            alternativeImagePathList = m_SurfaceScanUI.exportAllVisibleSurfaceScans(
                                folder,
                                filename,
                                exportType,
                                useActiveOverlayOffset,
                                useCloud);

                        } else {
                            // A plain export writes the selected scan straight into the chosen
                            // folder.
                            m_SurfaceScanUI.exportSurfaceScan(folder,
                                filename, exportType,
                                useActiveOverlayOffset,
                                useCloud,
                                includeModifications,
                                lists);

                        }

                        // A cloud export builds the full file name from the type: 2 gives
                        // folder/filename.STL with image type 8, while 1 and 0 give OBJ and PRO
                        // and leave the type at -1.
                        if(useCloud){
                            String fileName = folder + FileTools.getFileSeparator() + filename + ".";
                            int imType = -1;
                            if(exportType == 2){
                                fileName += "STL";
                                imType = 8;
                            }
                            else if(exportType == 1){
                                fileName += "OBJ";
                            }
                            else if(exportType == 0){
                                fileName += "PRO";
                            }
                            m_DDXServices.setExportFileName(fileName);
                            int numImages   = 1;
                            ImageInfo[] imageInfos  = new ImageInfo[numImages];
                            // The sender dialog takes parallel arrays, here of length one for the
                            // single exported scan.
                            LinkedList<ImageAttrib> [] imageAttribs = new LinkedList[numImages];
                            
                            if (cimageForDDX != null)
                            {
                                imageInfos[0] = iInfoForDDX;
                                LinkedList<ImageAttrib> attribs = cimageForDDX.getAttributes();
                                imageAttribs[0] = attribs;
                            }
                            else
                            {   // In this case we have to fill data manually, since actual CImage is missing
                                // Built only when the CImage lookup failed earlier, using the
                                // image type chosen above.
                                ImageInfo ii = new ImageInfo();
                                ii.setImageType(imType);
                                imageInfos[0] = ii;
                                ImageAttrib att = new ImageAttrib();
                                att.setStringValue("surface not selected");
                                LinkedList<ImageAttrib> attribs = new LinkedList<>();
                                attribs.add(att);
                                imageAttribs[0] = attribs;

                            }
                            
                            // This is a single one-second wait; an interruption during it is
                            // swallowed.
                            if (m_ddxSenderDlg == null)
                            {   // try to wait a while for the dialog to init
                                try
                                {
                                    Thread.sleep(1000);
                                }
                                catch(Exception e){}
                            }
                            if (m_ddxSenderDlg != null)
                            {
                                m_ddxSenderDlg.setImageData(imageInfos, imageAttribs);
                                // createDDXInfo receives the original iInfoForDDX, which is null
                                // when the fallback ImageInfo was used.
                                createDDXInfo(iInfoForDDX, imageAttribs);
                            }
                            else
                            {
                                RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Sender dialog does not exists yet. Cannot update file data");
                            }
                        }
                        else
                        {
                            // The info file goes beside the exported scan, so the viewer subfolder
                            // is repeated here.
                            String imagePath = folder;
                            if (exportWithViewer){
                                imagePath = imagePath 
                                
                                + FileTools.getFileSeparator()
                                + ExportTools.VIEWER_EXPORT_IMAGE_FOLDER
                                + FileTools.getFileSeparator()
                                + filename
                                + FileTools.getFileSeparator();
                            }
                            
                            
                            // The CImage is fetched again at thread time, using whatever is
                            // selected now, to supply the patient image data for the info file.
                            int iSelectedPatID =  m_SurfaceScanUI.getCImageIDForSelected();
                            ImageInfo ii = new ImageInfo();
                            ii.setImageID(iSelectedPatID);
                            CImage cimage = null;
                            try {
                                boolean getPixels    = false;
                                boolean getThumbnail = false;
                                cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);

                            }
                            catch (Exception e) {
                                RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to get CImage for surface scan", e);
                            }
                            
                            // The last extension is dropped only when the dot is not the first
                            // character: "scan.v2" gives "scan.txt", while ".hidden" gives
                            // ".hidden.txt".
                            String infoPath = imagePath + FileTools.getFileSeparator() + filename + ".txt";
                            int suffixIndex = filename.lastIndexOf(".");
                            if(suffixIndex > 0) {
                                infoPath = imagePath + FileTools.getFileSeparator() + filename.substring(0, suffixIndex) +  ".txt";
                            }
                            ImageInfo infoToWrite = cimage.getImageInfo();
                            // Types 0 to 3 map to pro, obj, stl and ply; any other type, including
                            // 100 and 101, keeps the format already stored in the ImageInfo.
                            switch(exportType){
                                case 0:  infoToWrite.setImageFormat("pro"); break;
                                case 1:  infoToWrite.setImageFormat("obj"); break;
                                case 2:  infoToWrite.setImageFormat("stl"); break;
                                case 3:  infoToWrite.setImageFormat("ply"); break;
                                default: break;
                            }
                            // A failure to write the info file is logged and printed, but the
                            // export itself still counts as finished.
                            try{
                                ExportTools.writeImageInfoFile(cimage, 
                                                               m_CPatient, 
                                                               m_CUser.getCPerson(), 
                                                               infoPath, 
                                                               infoToWrite, 
                                                               false);
                            }
                            catch(Exception e){
                                e.printStackTrace(System.out);
                                RxLogWriter.writeLogMsg("Img3DModule:onExportImage() - Failed to write image info file for surface scan - " + infoPath, e);
                            }
                        }

					} catch (Throwable e1) {
						// Any Throwable from the export is reported in a dialog; a null message or
						// the literal text "null" is shown as "N/A".
						e1.printStackTrace(System.out);
						String decoratedErrorMsg = e1.getMessage();
						if (decoratedErrorMsg == null || decoratedErrorMsg.equalsIgnoreCase("null")) {
							decoratedErrorMsg = "N/A";
						}
						String msg = ResImg3D.MSG_ERROR_DURING_EXPORT + " " + decoratedErrorMsg;
						RxLogWriter.writeLogMsg(msg, true);
						JOptionPane.showMessageDialog(Img3DModule.this,
								msg, ResImg.L_EXPORT,
								JOptionPane.ERROR_MESSAGE);
					} finally {
						// Always closes the monitor and saves the dialog settings for this
						// workstation, whatever the outcome; a failure while saving settings is
						// only logged.
						m_ProgressMonitor.close();

						try {
							exportSurfaceScanDlg.updateSettings(
									m_BaseProxy, m_ClientWorkstation.getDeviceID());
						} catch (Throwable e1) {
							e1.printStackTrace(System.out);
							String msg = e1.getMessage();
							RxLogWriter.writeLogMsg(msg, true);
						}

					}
				}
			};

			export_progressthread.start();
		}
		return true;
        }
    
	/**
	 * Appends ".txt" to the given base path and passes a null operator when user is null; it
	 * always passes false for the anonymize flag.
	 */
	@Override
	public void writeImageInfoFile(CDecodedImage cdimage,String format,
                                       CPatient cpatient, String infoFileWithoutSuffix, boolean anonymizeNameOnly, 
                                       String caseDescription, CUser user) {
            CPerson operator    = user == null ? null : user.getCPerson();
            String infofilePath = infoFileWithoutSuffix + ".txt";
            RxLogWriter.writeLogMsg("Cloud: Writing info file " + infofilePath);
            ImgExporter.writeInfoFile(cdimage, format, cpatient, operator, infofilePath, false, anonymizeNameOnly, caseDescription);
        }
    
    
        /**
         * Strips the last extension from imgPath, so "img.dcm" gives "img.txt", writes the info
         * file as format "dcm", and uses the current user's CPerson as provider.
         */
        private void writeImageInfoFile(String imgPath,
                                    CDecodedImage cdi, boolean anonymize, boolean anonymizeNameOnly, 
                                    boolean enhancedCT, LinkedList<String> alternativeImagePathList, String description) {        
            String infoPath = imgPath + ".txt";
            int suffixIndex = imgPath.lastIndexOf(".");
            if(suffixIndex > 0){
                infoPath = imgPath.substring(0, suffixIndex) + ".txt";
            }
            
            CPerson provider = m_CUser.getCPerson();
            ImgExporter.writeInfoFile(cdi, "dcm", m_CPatient, provider, infoPath, anonymize, anonymizeNameOnly, enhancedCT, alternativeImagePathList, description);

	}

}
