/*
 * Hosts the 3D imaging module as a Swing panel. It builds the module's toolbar buttons, groups
 * them per sub-view, shows a tool popup and switches the active image. setCImage is the central
 * path: it saves the outgoing image through ImageController, SurfaceController and the surgery
 * container, then clears them. It then hands the incoming image to the matching controller, writes
 * a status-bar summary and picks a tab through selectSubModule. The renderer panel's m_InSetCImage
 * flag stays true for the whole switch and is cleared only in a later event-queue pass, just
 * before ray tracing and then Java3D are refreshed. The button arrays hold references taken when
 * fillButtonArrays runs, so the buttons must exist before it is called.
 */
package torrotor.module;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.event.ModuleChangeEvent;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.surgery.SurgeryUI;
import torrotor.ui.IPopupMenuButtons;
import torrotor.ui.ToolPopup;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;
import vallanix.tools.GlobalStatusText;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import valroro.pmdicom.PMDcmTools;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.tools.ImageTools;
import sellemex.types.CBoneSegment;
import sellemex.types.CImage;
import sellemex.types.SurfaceModel;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import romexis_lib_resource.types.CUser;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {

	/**
	 * Tab indices handed to selectSubModule when a surface-scan or jaw-tracking image is opened;
	 * setCImage uses index 1 for image type 5 and 0 otherwise.
	 */
	protected int m_SurfaceScanIndex = 6;
	protected int m_JawTrackingIndex = 7;

	/**
	 * Image list that setCImage prepends a copy of the new ImageInfo to when addToList is set; it
	 * is created on the first such call and passed to setImageList.
	 */
	public LinkedList<ImageInfo> m_CTImages = null;
	public IRxApplication m_App;

	public VoxelCubeUI m_VoxelCubeUI = null;
	public SurfaceScanUI m_SurfaceScanUI = null;
	public SurgeryUI m_SurgeryUI = null;
	
	public ImageController m_ImageController;
	
	protected RendererPanelRT m_RendererPanel;
	protected CUser m_CUser;

	//Imaging button fields
	protected AbstractButton m_ButtonExport;
	protected AbstractButton m_ButtonExportSTL;
	protected AbstractButton m_ButtonPrint;
	protected AbstractButton m_ButtonReset3DView;
	protected AbstractButton m_ButtonIOScanImport;
	
	public AbstractButton m_ButtonProperties;
	protected AbstractButton m_ButtonRadiology;

	//Surface scan button fields
	private AbstractButton m_ButtonCaptureCBCT;
	private AbstractButton m_ButtonCaptureImpression;
	private AbstractButton m_ButtonEliminateArtifacts;

	protected AbstractButton m_ButtonStitch;
	protected AbstractButton m_ButtonDicomPrint;
	protected AbstractButton m_ButtonDicomStorage;
	
	protected AbstractButton m_ButtonLaunchApp;
	protected AbstractButton m_ButtonLaunchCodiagnostix;
	protected AbstractButton m_ButtonLaunchDolphin;
	protected AbstractButton m_ButtonLaunchNobel;
	protected AbstractButton m_ButtonLaunchSimplant;
	
	protected AbstractButton m_ButtonSave2D;
	protected AbstractButton m_ButtonSave3DView;
	protected AbstractButton m_ButtonExportTo3DDiagnostix;
	protected AbstractButton m_ButtonExportTo360Imaging;
	protected AbstractButton m_ButtonExportToMaestro;
	protected AbstractButton m_ButtonCeph;
	protected AbstractButton m_ButtonCloud;
	protected AbstractButton m_ButtonDDXCloud;

	protected AbstractButton m_ButtonViewImage;
	protected AbstractButton m_ButtonDeleteImage;
	
	/**
	 * Buttons passed to every ToolPopup that showPopup builds.
	 */
	protected LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();

	/**
	 * Per-view button groups filled by fillButtonArrays; one button object can sit in several
	 * groups, so changing it through one group changes it in every group it belongs to.
	 */
	protected AbstractButton [] m_ImagingButtons;
	protected AbstractButton [] m_ExplorerButtons;
	protected AbstractButton [] m_ProFaceButtons;
	protected AbstractButton [] m_CompareButtons;
	protected AbstractButton [] m_SurgeryButtons;
	
	public ProgressMonitor m_ProgressMonitor;
	public VolumePreview m_VolumePreview;
	
	
	private Module3dFeatureQueryHelper m_featureQueryHelper;
	
	private String m_CurrentImage;
	ActionController m_ActionController;
	
	private SurfaceController m_SurfaceController;
	
	/**
	 * When true, setCImage skips clearing the controllers' old images and surface models.
	 */
	private boolean m_isMPRClient;
	
	ToolPopup m_ToolPopUp;
	
	/**
	 * Lets the first setCImage call clear state even when no image is current; it is turned off
	 * once an image whose ImageInfo type is 5 is passed in.
	 */
	protected boolean first = true;
	
	/**
	 * Set by openToJawTracking; while true, setCImage does not hand a non-type-5 image to
	 * SurfaceController, and it selects the jaw-tracking tab when that feature is enabled.
	 */
	private boolean m_UseJawTrackingTab = false;
	
	
	/**
	 * Replaces any open popup with a new ToolPopup for the current UI, adding the source's own
	 * buttons when it implements IPopupMenuButtons. The passed Point is moved in place: with a
	 * usable height of 1000, loc.y 900 and a popup height of 300, the overflow is 200, so loc.y
	 * becomes 700.
	 */
	public void showPopup(Point loc, Object src)
	{
		closePopup();
		
		IPopupMenuButtons additionalButtons = null;
		
		if(src instanceof IPopupMenuButtons)
		{
			additionalButtons = (IPopupMenuButtons)src;
		}
		 
		m_ToolPopUp = new ToolPopup(m_App, m_ViewButtons, getCurrentUI(), additionalButtons);

		int usableHeight = UITools.getUsableScreenSize(m_App.getMainFrame()).height;

		// Keep the popup inside the usable screen area
		if ((loc.y + m_ToolPopUp.getPreferredSize().height) > usableHeight)
			loc.y -= (loc.y + m_ToolPopUp.getPreferredSize().height - usableHeight);

		m_ToolPopUp.setLocation(loc);
		m_ToolPopUp.setVisible(true);
	}
	
	/**
	 * Cancels and disposes the open popup, if any, and drops the reference so that a second call
	 * does nothing.
	 */
	public void closePopup()
	{
		if(m_ToolPopUp!=null)
		{
			m_ToolPopUp.onCancel();
			m_ToolPopUp.dispose();
			m_ToolPopUp = null;
		}
		
	}
	
	/**
	 * Builds a toolbar button bound to the action: a JToggleButton when isCheckable, else a
	 * JButton. The tooltip is written into the action's SHORT_DESCRIPTION, so every button sharing
	 * that action shows it. The selected icon also serves as the pressed icon. Buttons start
	 * disabled and stay inert until something enables them.
	 */
	public static AbstractButton createButton(Action action,
			ImageIcon normalIcon, 
			ImageIcon selectedIcon, 
			ImageIcon rolloverIcon, 
			String toolTipText,
			String iDescriptorName,
			boolean isCheckable)
	{
		action.putValue(Action.SHORT_DESCRIPTION, toolTipText);
		
		AbstractButton returnButton;

		if(isCheckable)
		{
			returnButton = new JToggleButton(action);
		}
		else
		{
			returnButton = new JButton(action);
		}
		
		if(normalIcon != null)
			returnButton.setIcon(normalIcon);
		
		if(selectedIcon != null)
		{	
			returnButton.setSelectedIcon(selectedIcon);
			returnButton.setPressedIcon(selectedIcon);
		}
		
		if(rolloverIcon != null)
			returnButton.setRolloverIcon(rolloverIcon);
		
		
		returnButton.setAlignmentX(LEFT_ALIGNMENT);
		returnButton.setEnabled(false);
		
	
		returnButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", Boolean.TRUE);
	
		// The trackName property falls back to the tooltip text when no descriptor name is given.
		if(iDescriptorName != null)
		{
			returnButton.putClientProperty("trackName", iDescriptorName);
		}
		else
		{
			returnButton.putClientProperty("trackName", toolTipText);
		}
		
		
		// Button size follows the icon size
		Image img = normalIcon.getImage();
		// Minimum, preferred and maximum size are all fixed to the icon's pixel size, so layouts
		// never stretch the button; Image.getWidth(null) returns -1 while the image's size is not
		// yet known.
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		
		
		returnButton.setMinimumSize(new Dimension(w, h));
		returnButton.setPreferredSize(new Dimension(w, h));
		returnButton.setMaximumSize(new Dimension(w, h));
		
		returnButton.setOpaque(false);
		
		return returnButton;
	}
	
	/**
	 * Snapshots the button fields into the per-view arrays. Each array holds the field values at
	 * the time of the call, so a field that is still null stays null in the array. A button
	 * created later is not picked up until this runs again.
	 */
	protected void fillButtonArrays()
	{
		AbstractButton preArray[] = new AbstractButton[]{
				m_ButtonDicomPrint,
	    		m_ButtonDicomStorage, 
	    		m_ButtonLaunchApp,
	    		m_ButtonExportTo3DDiagnostix,
	    		m_ButtonExportTo360Imaging,
	    		m_ButtonExportToMaestro,
	    		m_ButtonLaunchCodiagnostix,
	    		m_ButtonLaunchDolphin,
	    		m_ButtonLaunchNobel,
	    		m_ButtonLaunchSimplant, 
	    		
	    		m_ButtonExport, 
	    		m_ButtonSave2D,
	    		m_ButtonCeph,
	    		m_ButtonPrint,
	    		m_ButtonProperties,
	    		m_ButtonDeleteImage,
	    		m_ButtonSave3DView,
	    		m_ButtonReset3DView,
	    		m_ButtonIOScanImport,
	    		m_ButtonRadiology,
	    		m_ButtonCloud,
	    		m_ButtonDDXCloud,
	    		m_ButtonExportSTL
	    		};
		 m_ImagingButtons = preArray;
		 
		 preArray = new AbstractButton[]{
				    m_ButtonCaptureCBCT,
		    		m_ButtonCaptureImpression,
		    		m_ButtonEliminateArtifacts,
		    		m_ButtonStitch,
		    		m_ButtonViewImage
		    		};
		 m_ExplorerButtons = preArray;
		
		 preArray = new AbstractButton[]{
				 	m_ButtonCaptureCBCT,
		    		m_ButtonCaptureImpression,
		    		m_ButtonSave2D,
		    		m_ButtonPrint,
		    		m_ButtonViewImage,
		    		m_ButtonProperties,
		    		m_ButtonDeleteImage,
		    		m_ButtonExport,
		    		m_ButtonLaunchApp,
		    		m_ButtonReset3DView,
		    		m_ButtonCloud,
		    		m_ButtonDDXCloud,
		    		m_ButtonExportToMaestro,
		    		m_ButtonExportSTL
		    		};
		 m_ProFaceButtons = preArray;
		 
		 preArray = new AbstractButton[]{
					m_ButtonExport, 
					m_ButtonExportSTL,
					m_ButtonCloud,
					m_ButtonReset3DView,
					m_ButtonProperties,
					m_ButtonDeleteImage,
		    		};
		 m_SurgeryButtons = preArray;
	    
		 preArray = new AbstractButton[]{
				 	m_ButtonSave2D,
		    		m_ButtonPrint,
		    		m_ButtonDicomPrint,
		    		m_ButtonSave3DView,
		    		m_ButtonReset3DView
		    		};
		 m_CompareButtons = preArray;
		 
	}

	/**
	 * Raises the jaw-tracking flag before opening the preview's selected image, so a later
	 * setCImage routes a non-type-5 image to the jaw-tracking tab rather than to the surface
	 * controller.
	 */
	public void openToJawTracking()
	{
		m_UseJawTrackingTab = true;
		m_VolumePreview.openSelectedImage();
	}
	
	/**
	 * Counts setCImage calls; setcimage_start_time holds the nanoTime taken at the start of a
	 * switch for the closing duration log.
	 */
	int call_count = 0;
	long setcimage_start_time = 0;
	
	/**
	 * Overlays that setCImage adds to SurfaceController the next time an image becomes available
	 * through ImageController; the list is discarded after that.
	 */
	ArrayList<CImage> m_ImportedProfaceOverlays;
	
	/**
	 * Last status-bar summary built by setCImage and the label that shows it; the text is null
	 * when no image is open.
	 */
	String m_GlobalStatusText = null;
	JLabel m_GlobalStatusLabel = null;
	
	/**
	 * Sets the active 3D image. Saves pending changes of the previous image, clears it,
	 * loads the new one, updates the status text and selects the matching tab.
	 */
	@Override
	public void setCImage(CImage cimage, boolean addToList) 
	{	
		// Nothing is switched until the voxel cube UI exists.
		if(m_VoxelCubeUI == null)
			return;
		
		call_count++;
		
		
		// The outgoing image comes from ImageController, or from SurfaceController when only a
		// surface scan is open.
		CImage currentImage =  m_ImageController.getCImage();
		
		if(currentImage == null)
			currentImage =  m_SurfaceController.getCurrentScan();
		
		if(currentImage==null && cimage==null)
		{
			System.out.println("Img3DModule:setCImage:called with null but was already null... do nothing");
			return;
		}
		
		// Held true until the deferred refresh at the end of the method clears it.
		if(m_RendererPanel != null)
 	        m_RendererPanel.m_InSetCImage=true;
		
		setcimage_start_time = System.nanoTime();
		
		// Save the previous image if it is fully loaded and not a surface image
	     if((currentImage != null && currentImage.getImageInfo().getStatus() == 1 && currentImage.getImageType() != 8)) 
	     {
	    	 // PM images get an autostorage attribute carrying the current user's person ID, or 0
	    	 // when there is no user.
	    	 if(currentImage.isPmImage())
	    	 {
	    		 PMDcmTools.addAutostorageAttrib(currentImage, (m_CUser != null? m_CUser.getPersonID():0));
	    	 }
	    	 
	    	 
	    	 System.out.println("Img3DModule:setCImage()");
	    	 // Stores the current view first; every write below also goes through ImageController
	    	 // while it still holds the outgoing image.
	    	 m_ImageController.storeCurrentView();
	    	 
	    	 byte[] cleaned = null;
	    	 
	    	 if (m_RendererPanel != null && m_RendererPanel.m_RayTracingPanel!=null)
	    	 {
	    		 
	    		// Edited voxel data from the ray-tracing panel, if any, is saved into image
	    		// attribute 1900; failures are printed and do not stop the switch.
	    		cleaned = m_RendererPanel.m_RayTracingPanel.getCleanedVolumeBytes();
	    		 
	    	 }
	    	 
	    	 if(cleaned!=null)
	    	 {
	    		 try 
	    		 {
		    		 System.out.println("Img3DModule:setCImage:writing cleaned volume data...");
		    		 m_ImageController.saveBinaryFileToImageAttrib(1900, cleaned);
		    		 System.out.println("Img3DModule:setCImage:writing cleaned volume data done.");
	    		 }
	    		 catch(Exception ex)
	    		 {
	    			 ex.printStackTrace(System.out);
	    		 }
	    	 }
	    	 //if the previous edits were reverted, the attrib that stored the edited data
	    	 //has to be deleted
	    	 else 
	    	 {
	    		 try
	    		 {
		    		 ImageAttrib attr = currentImage.getAttrib(1900);  
		    		 
		    		 // Deletion happens only when attribute 1900 exists and the panel reports
		    		 // reverted edits; the attribute is then given status 3 rather than being
		    		 // removed from the image.
		    		 if(attr!=null && m_RendererPanel != null && m_RendererPanel.m_RayTracingPanel!=null && m_RendererPanel.m_RayTracingPanel.revertedPreviousEdits())
		    		 {
		    			 System.out.println("Img3DModule:setCImage:deleting cleaned volume data...");
		    			 m_ImageController.getImagingProxy().deleteImageSpecificBinaryFile(currentImage, 1900);
		    			 attr.setStatus(3);
		    		 }
	    		 }
	    		 catch(Exception ex)
	    		 {
	    			 ex.printStackTrace(System.out);
	    		 }
	    	 }
	    	 
	    	 
	    	 // This is for segmentation data
	    	 ImageAttrib attr =  currentImage.getAttrib(1802);
	    	 // Surgery segments are saved when the image is a CBoneSegment with children or
	    	 // already carries attribute 1802.
	    	 boolean saveSurgerySegmentGroups = (
	    			 (currentImage instanceof CBoneSegment) && ((CBoneSegment)currentImage).hasSegmentChilds())
	    			 || (attr != null);
	    	 
	    	 // In a development environment the surgery save is skipped, and the image falls
	    	 // through to the plain dirty-image update below.
	    	 boolean isDev = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);
	    	 
	    	 if (!isDev && saveSurgerySegmentGroups && m_SurgeryUI != null && m_SurgeryUI.getSurgeryContainer() != null
	    			 && m_SurgeryUI.getSurgeryContainer().getRootSegment() != null)
	    	 {
	    		 // Only dirty surgery data is written. The current intermediate op step is brought
	    		 // up to date first, then the segment tree under the outgoing image is saved with
	    		 // its pixel size as spacing.
	    		 boolean isAnyDataDirty = m_SurgeryUI.getSurgeryContainer().isAnyDataDirty();
	    		 
	    		 if(isAnyDataDirty)
	    		 {
	    			 RxLogWriter.writeLogMsg("Updating current Surgery data before image change/close");
	    			 
	    			 double spacing = currentImage.getPixelSize_mm();
	    			 
	    			 m_SurgeryUI.getSurgeryContainer().updateIfCurrentIsIntermedOpStep();
	    			 
	    			 m_SurgeryUI.getSurgeryContainer().saveTreeChildsRecursivelyInReversedOrder((CBoneSegment) currentImage, true, spacing, 0, null, null);
	    		 }
	    		 else
	    		 {
	    			 RxLogWriter.writeLogMsg("Current Surgery data already uptodate - no need to re-save before image change/close");
	    		 }
	    	 }
	    	 else
	    	 {
	    		 if(currentImage.isDirty())
	    		 {
	    			 System.out.println("Img3DModule:setCImage:updating image");
	    			 m_ImageController.updateCurrentImage();
	    		 }
	    		 else
	    		 {
	    			 System.out.println("Img3DModule:setCImage:no image update needed");
	    		 }
	    	 }
	     }
	     else if(currentImage != null)
	     {
	    	 // An image of type 8 is not saved here, but if it is a PM image it still gets the
	    	 // autostorage attribute.
	    	 if(currentImage.getImageType() == 8)
	    	 {
	    		 if(currentImage.isPmImage())
		    	 {
		    		 PMDcmTools.addAutostorageAttrib(currentImage, (m_CUser != null? m_CUser.getPersonID():0));
		    	 }
	    	 }
	     }
	     
	     
	     // Clearing runs only in non-MPR clients, and only when there is an outgoing image or this
	     // is still the first switch.
	     if((currentImage != null || first) && !m_isMPRClient)  //Clear old CImages
	     {
	    	 
	    	 if(cimage != null && cimage.getImageInfo() != null && cimage.getImageInfo().getImageType() == 5)
	    	 {
	    		 first = false;
	    	 }
	    	 
	    	if(currentImage != null)
	    	{    	
	    		m_ImageController.clearImage(0);
	    		m_ImageController.clearImage(1);
	    		m_ImageController.clearSurfaceImages();
	    	}
	    	
	    	// Surface models are dropped only when no surface-scan UI exists.
	    	if(m_SurfaceScanUI == null)
	    	{
	    		m_SurfaceController.clearSurfaceModels();
	    	}
	     }
	    
	     if(currentImage != null)
	     {
	    	 // Drops the local reference and requests finalization of objects already pending, so
	    	 // their finalizers run before the new image loads.
	    	 currentImage = null;
	    	 System.runFinalization();
	     }
	     
	     if(cimage != null)
	     {
	    	 //Check for images with non-supported orientation
	    	 if (!ImageTools.check3DImageOrientation(cimage) )  	    		 
	    	 {
		 			
				String [] options = {ResImg3D.L_ACCEPT_AND_CONTINUE, RxText.L_CANCEL};
				
				int ret = JOptionPane.showOptionDialog(this,  ResImg3D.MSG_NON_SUPPORTED_ORIENTATION,
						ResImg3D.ERR_NON_SUPPORTED_ORIENTATION,
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.ERROR_MESSAGE,
						null, options, options[1]);
				
				// Only the first option, accept and continue, returns YES_OPTION; choosing Cancel,
				// which is the default, or closing the dialog returns any other value.
				if(ret != JOptionPane.YES_OPTION)
				{
					m_CurrentImage = null;
					return;
				}
			}
	    	
	    	 if(addToList)
		     {
	    		 // A copy of the ImageInfo goes to the head of the list, which is then reapplied
	    		 // with the current image reset.
	    		 ImageInfo newInfo1 = new ImageInfo(cimage.getImageInfo());
	    		 if(m_CTImages == null)
	    			 m_CTImages = new LinkedList<ImageInfo>();
	    		 m_CTImages.addFirst(newInfo1);
	    		 boolean resetCurrentImage = true;
	    		 setImageList(m_CTImages, true, resetCurrentImage); 
	    	 
		     }
	     }
	     
	     // A null image or one whose ImageInfo type is 5 goes to ImageController slot 0 with slot
	     // 1 emptied; any other image is handled as a surface scan.
	     if(cimage == null || (cimage.getImageInfo() != null && cimage.getImageInfo().getImageType() == 5))
	     {
	    	 m_ImageController.setCImage(cimage, 0);
	    	 m_ImageController.setCImage(null, 1);

	    	 if(m_ImageController.imageAvailable())
	    	 {
	    		 //Add the imported ProFace overlays
		    	 if(m_ImportedProfaceOverlays!=null && m_ImportedProfaceOverlays.size()>0)
		    	 { 
		    		 
		    		 for(CImage imported : m_ImportedProfaceOverlays)
		    		 { 
			    		 m_SurfaceController.addOverlay(imported);
		    		 }
		    		 
		    		 m_ImportedProfaceOverlays = null;
		    	 }
		    	 
		    	 
	    		 // Surface models are loaded once if not yet present, and the first model's owner
	    		 // becomes the current scan when none is set.
	    		 if(m_SurfaceController.getSurfaceModels() == null)
	    		 {
	    			m_SurfaceController.loadSurfaceModels(null);
	    		 }
	    		 
	    		 if(m_SurfaceController.hasSurfaceModels() && m_SurfaceController.getCurrentScan() == null)
	    		 {
	    			SurfaceModel firstSurfaceModel = (SurfaceModel) m_SurfaceController.getSurfaceModels().get(0);
	    			CImage firstCImage = firstSurfaceModel.getOwnerCImage();
	    			m_SurfaceController.setCImage(firstCImage);
	    		 }
	    		 
	    		 
	    		 byte [] binary = null;
	    		 try
	    		 {
		    		 // Edits saved earlier in attribute 1900 are read back and handed to the
		    		 // ray-tracing panel, the reverse of the save above; a read failure is printed
		    		 // and the volume opens unedited.
		    		 if(cimage.getAttrib(1900)!=null) //first check is there any edit data?
		    		 {
		    			 System.out.println("Img3DModule:setCImage:trying to load edited volume data");
		    			 binary = m_ImageController.getImageAttribBinaryFile(1900);
		    		 }
		    		 else
		    		 {
		    			 System.out.println("Img3DModule:setCImage:image has no edited volume data");
		    		 }
	    		 }
	    		 catch(Exception ex)
	    		 {
	    			ex.printStackTrace(System.out);
	    		 }
		    	 
		    	 if(binary!=null && m_RendererPanel!=null && m_RendererPanel.m_RayTracingPanel!=null)
		    	 {
		    		 m_RendererPanel.m_RayTracingPanel.setCleanedVolumeBytes(binary);
		    	 }
	    		 
	    	 }
	     }
	     else
	     {
	    	 // Surface scan image
	    	 if((m_featureQueryHelper.isSurfaceScanEnabled() || m_featureQueryHelper.isJawTrackingEnabled())
	    			 && !m_UseJawTrackingTab && cimage.getImageInfo().getImageSubType() != 112)
	    	 {
	    		 m_SurfaceController.setCImage(cimage);
	    		 
	    		 if(m_SurfaceController.getSurfaceModels() == null)
	    		 {
	    			 m_SurfaceController.loadSurfaceModels(cimage);
	    		 }
	    	 }
	     }
	     
     	// Explorer and panoramic orientations are reset on every switch, including a switch to
     	// null.
     	m_ImageController.resetExplorerOrientations();
     	m_ImageController.resetPanoramicOrientations();
     	
     	// Imaging buttons are enabled for a type-5 image and disabled for null; other image types
     	// leave them as they are.
     	if(cimage == null || cimage.getImageType() == 5)
     	{
     		enableImagingButtons(cimage != null, false);
     	}
     	
     	int tabindex = 0;
     	
       	if(cimage != null)
        {
     		// Opening through ImageController takes priority; a surface-only image instead closes
     		// the progress monitor and fires the surface-open event.
     		if(m_ImageController.imageAvailable())
     		{
     			m_ImageController.openImage();
     		}
     		else if(m_SurfaceController.imageAvailable())
     		{
     			if(m_ProgressMonitor != null)
     				m_ProgressMonitor.close();
     			m_ImageController.fireOpenSurfaceImageEvent();
     	    	
     		}
     		
     		if(cimage.getImageType() == 5)
     		{
     			// Write the volume info to the status bar
     			double pixelsize =  cimage.getPixelSize_mm();
     			
     			// Dimensions come from attributes 140 to 142 and fall back to the raw image's
     			// width, height and frame count when an attribute is zero or negative.
     			int x = cimage.getIntAttrib(140);
     			if(x <= 0)
     				x = cimage.getRawImage().getWidth();
     			
     			int y = cimage.getIntAttrib(141);
     			if(y <= 0)
     				y = cimage.getRawImage().getHeight();
     			
     			int z = cimage.getIntAttrib(142);
     			if(z <= 0)
     				z = cimage.getRawImage().getNumFrames();
     			
     			double voltage = cimage.getDoubleParam(100);
     			double current = cimage.getDoubleParam(101);
     			double exptime = cimage.getDoubleParam(102);
     			double dap = cimage.getDoubleParam(107);
     			
     			String m_VoltageField = null;
     			String m_CurrentField = null;
     			String m_ExpTimeField = null;
     			String m_DapField = null;
     			
     			// Numeric exposure values are used only when time, current and voltage are all
     			// positive; otherwise string attributes 11 to 14 are used as they are.
     			if(exptime > 0 && current > 0 && voltage > 0)
     			{
     				m_VoltageField = String.format(Locale.US, "%.0f", voltage);
     				m_CurrentField = String.format(Locale.US, "%.1f", current);
     				m_ExpTimeField = String.format(Locale.US, "%.3f", exptime);
     				
     				if(dap > 0)
     					m_DapField = String.format(Locale.US, "%.0f", dap);
     			}
     			else
     			{
     				m_VoltageField = cimage.getStringAttrib(11, "");
     				m_CurrentField = cimage.getStringAttrib(12, "");
     				m_ExpTimeField = cimage.getStringAttrib(13, "");
     				m_DapField = cimage.getStringAttrib(14, "");
     			}
     			 
     			// Pixel size is in millimetres, so dividing by 10 gives centimetres. For 400 × 400
     			// × 300 voxels at 0.2 mm, circ is 400 × 0.2 / 10 = 8.0 and height is 300 × 0.2 /
     			// 10 = 6.0, so size reads 8.0 × 6.0 cm (400 × 400 × 300).
     			double circ = (Math.max(x,y) * pixelsize) / 10;
     			double height = (z * pixelsize) / 10;
     			
     			String size = "\u00D8" 	+ String.format(Locale.US, "%.01f", circ) + " \u00D7 "
 								     	+ String.format(Locale.US, "%.01f", height) + " cm (" 
     									+ x + " \u00D7 " + y + " \u00D7 "+z +")";
     			
     			m_GlobalStatusText = cimage.getImageDateTime() + " - "
     							   + size + " - " 
     							   + String.format(Locale.US, "%.03f", pixelsize) + " mm - "
     							   + m_VoltageField + " kV " 
     							   + m_CurrentField + " mA "
     							   + m_ExpTimeField + " s - " 
     							   + cimage.getStringAttrib(2, "" ) ;
     		}
     		else
     		{
     			m_GlobalStatusText = cimage.getImageDateTime() +  " - " + cimage.getStringAttrib(2, "" ) ;
     			
     		}
     		
     		m_GlobalStatusLabel.setText(m_GlobalStatusText);
     		
     		setCurrentUI(m_VoxelCubeUI);
     		
     		// Type 5 goes to tab 1. Otherwise jaw tracking wins over surface scan when its flag or
     		// subtype 112 applies, and each enables its own buttons; everything else uses tab 0.
     		if(cimage.getImageType() == 5)
     		{
     			tabindex = 1;
     		}
     		else if(m_featureQueryHelper.isSurfaceScanEnabled() || m_featureQueryHelper.isJawTrackingEnabled())
	        {
     			if(m_featureQueryHelper.isJawTrackingEnabled() && (m_UseJawTrackingTab || cimage.getImageInfo().getImageSubType() == 112))
     			{
     				enableJawTrackingButtons(true);
     				
         			tabindex = m_JawTrackingIndex;
         		}
         		else if(m_featureQueryHelper.isSurfaceScanEnabled())
	        	{
	        		enableProFaceButtons(true);
	        		
	        		tabindex = m_SurfaceScanIndex; 
	        	}
         		else
         		{
         			tabindex = 0;
         		}
	        }
	        else
	        {
	        		tabindex = 0; 
	       }
          
        }
       	else
        {
       		// Without an image, the status label and global status are cleared and tab 0 is
       		// chosen.
       		if(m_GlobalStatusLabel != null)
       			m_GlobalStatusLabel.setText(" ");
       		
       		m_GlobalStatusText = null;
       		GlobalStatusText.clearStatus();
       		
       		tabindex = 0; 
        }
       	
       	try
        {
       		if(m_ProgressMonitor != null)
       			m_ProgressMonitor.close();
       		
        	// When selectSubModule returns false, the current UI is resized and the renderer gets
        	// a ModuleChangeEvent with arguments 3 and E instead; any exception here is printed
        	// and the method goes on.
        	if(selectSubModule(tabindex) == false)
        	{
        		getCurrentUI().setSizes();
        		
        		if(m_RendererPanel != null )
            	{
            		ModuleChangeEvent updateDetails = new ModuleChangeEvent(this, 3, "E", null);
            		
            		m_RendererPanel.moduleChangePerformed(updateDetails); 
            	}
        	}
        } 
        catch (Exception e) 
        {
        	e.printStackTrace(System.out);
        }
       	
       	if(cimage!=null)
       	{
       		System.out.println("Img3DModule:setCImage: imageID: " + cimage.getImageID());
       	}
       	
       	cimage = null;
       	
     	// Renderer switches are refreshed only when the image list was changed.
     	if(addToList && m_RendererPanel!=null)
     	{
     		m_RendererPanel.updateSwitches();
     	}
		
     	if(m_RendererPanel!=null)
     	{
     		// The refresh is queued on the event thread. The first pass clears m_InSetCImage and
     		// updates ray tracing; a second queued pass then updates Java3D and sets generation
     		// state E, so the two renderers update in separate events in that order.
     		SwingUtilities.invokeLater(new Runnable() 
     		{
     			public void run() 
     			{
		     		m_RendererPanel.m_InSetCImage=false;
		     		
		     		
		     		m_RendererPanel.updateRaytracing();
		     		
		     		SwingUtilities.invokeLater(new Runnable() 
		     		{
		     			public void run() 
		     			{
				     		m_RendererPanel.updateJava3D();
		
							m_ActionController.setGenerationState("E", true);  
		     			}
		     		});
     			}
     		});
     	}
     	
     	// Logs the elapsed time in seconds from the nanoTime difference; for example, 2.5E9 ns
     	// prints 2.5 s.
     	System.out.println("Img3DModule:setCImage:took:" + (float) ((System.nanoTime() - setcimage_start_time) / 1E09) + " s");
	}
}
