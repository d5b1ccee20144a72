/*
 * Connects the 3D imaging views to the imaging server proxy. It fills an image combo box from
 * ImageInfo lists, switches tab-specific button groups on and off, runs the stitch dialog under a
 * progress monitor, opens property dialogs and inactivates images after permission, confirmation
 * and collection checks. Image lists arrive through setImageList, which stores m_CTImages, passes
 * the list to m_RadiologyCtrl and rebuilds m_ComboImageList. setSelectedWithImage later searches
 * that stored list to choose a combo index. Delete and properties take the current image from
 * m_ImageController, or from m_SurfaceController when the card layout shows card "S". Dialog and
 * combo work is done on the Swing event thread, either directly or through invokeLater.
 */
package torrotor.module;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.uikit.RxPanel;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanPropertiesDlg;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.surgery.SurgeryContainer;
import torrotor.ui.Img3DPropertiesDlg;
import torrotor.ui.StitchDialog;
import torrotor.ui.VolumePreview;
import torrotor.ui.VoxelCubeUI;
import vallanix.tools.LoginDialog;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import valroro.types.CWorklistEntry;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

/**
 * One instance serves as imaging module, image load listener, 3D imaging service, cloud steward
 * and life-cycle participant, so all those roles share the fields below.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule,
		IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {

	// Instance objects
	public IImagingProxy m_ImagingProxy;
	/**
	 * Holds the list reference last passed to setImageList, not a copy, and may be null.
	 * setSelectedWithImage searches it and StitchDialog receives it.
	 */
	public LinkedList<ImageInfo> m_CTImages;
	public IRxApplication m_App;
	/**
	 * Only its device ID is used here, passed to a new StitchDialog.
	 */
	public Device m_ClientWorkstation;
	public CWorklistEntry m_WorklistEntry;
	
    /** Reference to the imaging services of the application */
    private IImagingServices m_ImagingServices;

	/**
	 * deleteImage asks this before anything else and returns false without any dialog when delete
	 * is not authorized.
	 */
	private IPermissionService m_PermissionService;
	// Controls
	public VoxelCubeUI m_VoxelCubeUI;
	/**
	 * onShowProperties asks it whether a shape is selected and which image ID the selection
	 * belongs to.
	 */
	public SurfaceScanUI m_SurfaceScanUI;
	/**
	 * Its current card name "S" is treated as the surface scan tab by onDelete and
	 * onShowProperties.
	 */
	private MyCardLayout m_MainCardLayout;
	
	/**
	 * Supplies the current CImage, and receives updateImage after a properties dialog returns 0.
	 */
	public ImageController m_ImageController;
	/**
	 * On delete the inactivated image is removed from this patient's decoded-image cache. The
	 * patient is also passed to StitchDialog.
	 */
	public CPatient m_CPatient;
	/**
	 * Its person ID is written as the updatedBy value of an inactivated image.
	 */
	protected CUser m_CUser;
	// Buttons
	protected AbstractButton m_ButtonReset3DView;
	/**
	 * enableCompareButtons always sets this to the opposite of the Compare group's state.
	 */
	protected AbstractButton m_ButtonIOScanImport;
	/**
	 * Only enableImagingButtons changes it, and only when the image buttons are being disabled.
	 */
	protected AbstractButton m_ButtonDicomStorage;
	// Button to store current 2D image to file module
	protected AbstractButton m_ButtonSave2D;
	/**
	 * Forced off by enableProFaceButtons whenever the module runs as a viewer.
	 */
	protected AbstractButton m_ButtonSave3DView;
	// Buttons
	protected AbstractButton[] m_ImagingButtons;
	protected AbstractButton[] m_ExplorerButtons;
	protected AbstractButton[] m_ProFaceButtons;
	protected AbstractButton[] m_CompareButtons;
	protected AbstractButton[] m_SurgeryButtons;

	/**
	 * When this is null, setImageList stores the list and returns without any UI update.
	 */
	public JComboBox<String> m_ComboImageList;

	// Progress shown while stitching
	public ProgressMonitor m_ProgressMonitor;

	// Volume preview
	public VolumePreview m_VolumePreview;
	
	/**
	 * Receives every list passed to setImageList, before the hidden subtypes are filtered out;
	 * skipped when null.
	 */
	private RadiologyCtrl3d m_RadiologyCtrl;
	/**
	 * Its current scan is the target of delete and properties when the surface card is showing.
	 */
	private SurfaceController m_SurfaceController;
	// Set when used as a frame viewer 
	private Boolean m_IsViewer = false;
	// Stitching dialog
	protected StitchDialog m_StitchDialog;
	/**
	 * Kept only so that a second request while it is showing returns early. Otherwise a new dialog
	 * replaces it on each call.
	 */
	Img3DPropertiesDlg m_PropertiesDlg;
	SurfaceScanPropertiesDlg m_SurfaceScanPropertiesDlg;
	
	/**
	 * Builds the label "date time" or "date time - comment" and appends it to the combo box. With
	 * no comment given, it asks the proxy for attribute type 2 of the image and uses the first
	 * returned string. A failing query is logged and the label is built without a comment.
	 */
	private void addImageToCombo(ImageInfo imageInfo, String comment) {

		if (comment == null) {
			try {
				ImageAttrib attrib = new ImageAttrib();
				attrib.setImageID(imageInfo.getImageID());
				// Attribute type 2: comment
				attrib.setAttribType(2);
				LinkedList<ImageAttrib> attribs = m_ImagingProxy.selectImageAttrib(attrib);
				if (attribs != null && !attribs.isEmpty()) {
					comment = attribs.getFirst().getStringValue();
				}
			} catch (Throwable e) {
				RxLogWriter.writeLogMsg("Failed to get 3D image attribute (comment)", e);
			}
		}
		
		String text = RxTimeTools.formatDate(imageInfo.getImageDate()) + " " +
				RxTimeTools.formatTimeWithSecs(imageInfo.getImageTime());
		
		if (comment != null) {
			text +=  " - " + comment;
		}

		// Check if combo already has an entry like this
		int j = m_ComboImageList.getItemCount();
		// Each existing entry equal to the current label appends "(2)", and later entries are
		// compared with the extended text. For example, with "X" and "X(2)" already listed, a
		// third "X" becomes "X(2)(2)".
		for (int i =0; i<j; i++) {
			String s = m_ComboImageList.getItemAt(i);
			if (s.equals(text)) {
				text +=  "(2)";
			}
		}
		
		
		m_ComboImageList.addItem(text);
	}
	
	public SurfaceController getSurfaceController() {
		return m_SurfaceController;
	}
	
	/**
	 * Passes no decoded images, so every comment is looked up from the server inside
	 * addImageToCombo.
	 */
	public void setImageList(LinkedList<ImageInfo> imageList, boolean selectFirst, boolean resetCurrentImage) {
		setImageList(imageList, null, selectFirst, resetCurrentImage);
	}
	
	/**
	 * Sets the list of image available.
	 *  
	 * @param imageList List of ImageInfos to set into the combobox.
	 * @param images The decoded versions of image list given
	 */
	public void setImageList(LinkedList<ImageInfo> imageList, 
			ArrayList<CDecodedImage> images, boolean selectFirst, boolean resetCurrentImage) {
		// Storing imagelist for reference
		m_CTImages = imageList;
		
		// Set datas to combobox in case it exists
		if (m_ComboImageList == null) {
			// m_CTImages is updated even in this case, so later searches already see the new list.
			return;
		}
		
		// Remove all elements from the combobox
		m_ComboImageList.removeAllItems();
		// Passing false for storage as well means the DICOM storage button is also disabled.
		if (resetCurrentImage) {
			
			// No 3D image yet, disable 3D buttons
			// but save potential storage enability
			enableImagingButtons(false, false);
			
		}
		// Provide changed data to module
		if (m_RadiologyCtrl != null) {
			m_RadiologyCtrl.set3DImageList(imageList);
		}
		if (imageList != null && !imageList.isEmpty()) {
			
			// Add image into combobox
			ImageInfo iinfo;
	    	// The local variable is reassigned to a shallow clone, so the loop walks a snapshot
	    	// while m_CTImages keeps the caller's list.
	    	Iterator<ImageInfo> iterator = 
	    			(imageList = 
	    			(LinkedList<ImageInfo>)imageList.clone()).iterator();
			
			String comment;
			while (iterator.hasNext()) {
				comment = null;
				iinfo = iterator.next();
				boolean showImage = true;
				// Images of subtype 150 or 152 stay in m_CTImages and in the radiology
				// controller's list but get no combo entry.
				if(iinfo.getImageSubType() == 150 || iinfo.getImageSubType() == 152)
				{
					showImage = false;
				}
				// A decoded image with the same ID supplies its string attribute 2 as the comment.
				// If no decoded image matches, comment stays null and addImageToCombo asks the
				// server instead.
				if (images != null) {
					for (CDecodedImage cdi : images) {
						if (cdi.getImageID() == iinfo.getImageID()) {
							comment = cdi.getCImage().
							getStringAttrib(2);
							break;
						}
					}
				}
				if (showImage) {
					addImageToCombo(iinfo, comment);
				}
			}
			// Select first item, if requested
			if (selectFirst && m_ComboImageList.getItemCount() > 0) {
				m_ComboImageList.setSelectedIndex(0);
			}
		}
		// Clears the current image and the voxel controller's data for this UI key. This is
		// skipped when the combo box is null, because of the early return above.
		if (resetCurrentImage) {
			// No current image
			setCImage(null, false);
			// Clear reference
			m_VoxelCubeUI.getController().resetData(m_VoxelCubeUI.getUIKey());
		}
		repaint();
	}
	
	/**
	 * This method is called when a 3D image is going to be edited.
	 * Ensures that 3D tool will get activated and the given CT image
	 * is chosen in the combo box, and calls 'onViewImage()'.
	 * This is done by looping the image list to find the
	 * index for the given image ID, then using this index it sets
	 * combobox index into same state and calls onView to load the
	 * image into edit view.
	 *  
	 * @param imageID The ID of the 3D image to be activated on the 
	 * edit view.
	 */
	@Override
	public boolean setSelectedWithImage(final int imageID) {

		// The module is selected first. The search and combo change are queued with invokeLater,
		// so they run on the event thread after events already queued. The method returns true
		// before the search runs.
		m_App.selectModule(this, true);
		
		SwingUtilities.invokeLater(() -> {
			// Initialize auxiliary parameters
			int nIndexFound = -1;
			int nIndex = -1;
			// Go through ImageInfos attached to this module
			if (m_CTImages != null && !m_CTImages.isEmpty()) {
				for (ImageInfo image: m_CTImages) {
					nIndex++;
					if (image.getImageID() == imageID) {
						nIndexFound = nIndex;
						break;
					}
				}
		    }
			// Act according to search outcome
			if (nIndexFound == -1) {
				System.out.println("(setSelectedWithImage) 3D image having" +
						" the given ID NOT found!\r\n");
				// If not found, just return
				return;
			}
			// JComboBox.setSelectedIndex throws IllegalArgumentException for an index outside the
			// item range. That case is caught here and onViewImage is not called.
			try {
				// Try to set the detected index as current
				// combo index
				m_ComboImageList.setSelectedIndex(nIndexFound);
			} catch (Throwable e) {
				// If could not be done, return
				System.out.println("(setSelectedWithImage) The given 3D" +
						" Combo box index out of range!\r\n");
				return;
			}
			// Otherwise a success, call onViewImage to perform 
			// image loading etc
			onViewImage();
			
		});
		
		// Return true to indicate success
		return true;
	}
	/**
	 * Enables or disables the buttons that operate on 3D image in focus,
	 * and the 3D storage button.
	 * 
	 * @param enableImageButtons The boolean enabling / disabling all image focused editing
	 * 			operation and UI buttons. 
	 * @param enableStorageButton The boolean enabling / disabling 3D image storage button
	 * 			when the image buttons are disabled. 
	 */
	protected void enableImagingButtons(boolean enableImageButtons, boolean enableStorageButton) {
		System.out.println("Img3DModule:enableImagingButtons:" + enableImageButtons);
		// Every button in the group gets the same state. The storage button is handled separately
		// below.
		if (m_ImagingButtons != null) {
			for (int n = 0; n < m_ImagingButtons.length; n++) {
				m_ImagingButtons[n].setEnabled(enableImageButtons);
			}
		}
		/* Set the storage button only if focused operation buttons 
		 * are disabled. Otherwise the storage button is left as it is.
		 */
		if (!enableImageButtons) {
			// Enable storage button by parameter given value, even
			// when imaging buttons are disabled.
			m_ButtonDicomStorage.setEnabled(enableStorageButton);
		}
	} 
	/**
	 * Enables or disables the buttons that operate on Explore tab.
	 * 
	 * @param enableExplorerButtons The boolean enabling / disabling Explorer tab
	 * 			operation and UI buttons. 
	 */
	private void enableExplorerButtons(boolean enableExplorerButtons) {
		System.out.println("Img3DModule:enableExploreButtons:" + enableExplorerButtons);
		if (m_ExplorerButtons != null) {
			for (int n = 0; n < m_ExplorerButtons.length; n++) {
				// Only the Explorer group changes. No other button is touched.
				m_ExplorerButtons[n].setEnabled(enableExplorerButtons);
			}
		}
	}
	/**
	 * Enables or disables the buttons that operate on FACE tabs.
	 * 
	 * @param enableFaceButtons The boolean enabling / disabling FACE tab
	 * 			operation and UI buttons. 
	 */
	public void enableProFaceButtons(boolean enableFaceButtons) {
		System.out.println("Img3DModule:enableProFaceButtons:" + enableFaceButtons);
		if (m_ProFaceButtons != null) {
			for (int n = 0; n < m_ProFaceButtons.length; n++) {
				m_ProFaceButtons[n].setEnabled(enableFaceButtons);
			}
		}
		// Special case: this module activated as a frame viewer
		if (m_IsViewer) {
			// In viewer mode these three states are applied after the group loop, whatever the
			// argument, so they override anything the loop set on the same buttons.
			m_ButtonSave3DView.setEnabled(false);
			m_ButtonReset3DView.setEnabled(true);
			m_ButtonSave2D.setEnabled(true);
		}
	}	
	/**
	 * Enables or disables the buttons that operate on Compare tab.
	 * 
	 * @param enableCompareButtons The boolean enabling / disabling Compare tab
	 * 			operation and UI buttons. 
	 */
	private void enableCompareButtons(boolean enableCompareButtons) {
		System.out.println("Img3DModule:enableCompareButtons:" + enableCompareButtons);
		if (m_CompareButtons != null) {
			for (int n = 0; n < m_CompareButtons.length; n++) {
				m_CompareButtons[n].setEnabled(enableCompareButtons);
			}
		}
		// Special case: IO Scan import button is disabled
		// while the Compare buttons are enabled.
		m_ButtonIOScanImport.setEnabled(!enableCompareButtons);

	}
	/**
	 * Enables or disables the buttons that operate on Surgery tab.
	 * 
	 * @param enableSurgeryButtons The boolean enabling / disabling Surgery tab
	 * 			operation and UI buttons. 
	 */
	private void enableSurgeryButtons(boolean enableSurgeryButtons) {
		System.out.println("Img3DModule:enableSurgeryButtons:" + enableSurgeryButtons);
		if (m_SurgeryButtons != null) {
			for (int n = 0; n < m_SurgeryButtons.length; n++) {
				// Only the Surgery group changes. No other button is touched.
				m_SurgeryButtons[n].setEnabled(enableSurgeryButtons);
			}
		}
	}
	/**
	 * Enables or disables the buttons that operate on Jaw tracking tab.
	 *
	 * @param enableJawTrackingButtons The boolean enabling / disabling Jaw tracking tab
	 * 			operation and UI buttons.
	 */
	private void enableJawTrackingButtons(boolean enableJawTrackingButtons) {
		System.out.println("Img3DModule:enableJawTrackingButtons:" + enableJawTrackingButtons);
		if (m_ProFaceButtons != null) {
			for (int n = 0; n < m_ProFaceButtons.length; n++) {
				m_ProFaceButtons[n].setEnabled(enableJawTrackingButtons);
			}
		}
	}
	/**
	 * Start stitching dialog.
	 */
	protected void onStitch(final LinkedList<Integer> imagesToOpen, final boolean vertical) {
		// Runs without a completion callback.
		onStitch(imagesToOpen, vertical, null);
	}
	/**
	 * Start stitching dialog.
	 */
	protected void onStitch(final LinkedList<Integer> imagesToOpen, final boolean vertical, 
			final Runnable onStitchingFinished) {
		// If the stitch dialog does not exist yet, create it
		if (m_StitchDialog == null) {
			// An existing dialog is reused, so imagesToOpen and vertical take effect only when the
			// dialog is created. The retry path below passes null for imagesToOpen and therefore
			// relies on the dialog that already exists.
			m_StitchDialog = 
					new StitchDialog(this, m_App.getMainFrame(),  
					m_CTImages, m_ComboImageList, 
					m_CPatient, m_CUser, m_WorklistEntry, m_ClientWorkstation.getDeviceID(), 
					imagesToOpen, vertical);
		} 
		
		// Attempt to place stitch dialog in the center of 3D module panel
		// bounds.
		try {
			// A failure to center is only printed, and the dialog still opens.
			LoginDialog.centerOnComponent(this, m_StitchDialog);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		// Open the stitch dialog
		m_StitchDialog.setVisible(true);
		// Act on the situation, if stitchthread started
		if (StitchDialog.m_StitchThread != null) {
			// The monitor runs from 0 to 100. The caption and note come from the resource strings.
			m_ProgressMonitor = new ProgressMonitor(this,
			        ResImg3D.MSG_STITCHING_IMAGE +
			        "                        ",
			        ResImg3D.MSG_FILTERING_SOURCE, 0, 100);
			// With both delays at 0, the setProgress(1) call below makes the monitor decide to pop
			// up right away.
			m_ProgressMonitor.setMillisToDecideToPopup(0);
			m_ProgressMonitor.setMillisToPopup(0);
			m_ProgressMonitor.setProgress(1);
			// Start stitching thread
			StitchDialog.m_StitchThread.start();
			// The join runs on a separate thread so the event thread is not blocked. The result is
			// handed back to the event thread with invokeLater.
			Thread stitchwait = new Thread(() -> {
				try {
					// Wait for the stitch thread to finish
					StitchDialog.m_StitchThread.join();
				} catch (InterruptedException ex) {
					ex.printStackTrace(System.out);
				}
				// Close progress monitor and handle the result in EDT
				SwingUtilities.invokeLater(() -> {
					m_ProgressMonitor.close();
					// A negative return code reopens the dialog with the same orientation and
					// callback. m_StitchDialog is not released on that path, so the same dialog is
					// shown again, and the callback runs only after a later attempt ends without a
					// negative code.
					if (StitchDialog.m_StitchReturnCode < 0) {
						// Open stitch dialog again, allowing the user
						// to adjust the stitching and try again
						onStitch(null, vertical, onStitchingFinished);
					} else {
						// In case the stitched image was saved, add it
						// to the case list and open it
						if (m_StitchDialog.getSavedImage() != null) {
						    // The saved stitched image is wrapped as a decoded image for the case
						    // list, then set as the current image.
						    CDecodedImage cdimage = new CDecodedImage(m_StitchDialog.getSavedImage());
                            updateFileModuleCaseList(cdimage);
						    setCImage(m_StitchDialog.getSavedImage(), true);
						}
						// If stitching done, release reference
						m_StitchDialog = null;
						if (onStitchingFinished != null) {
							onStitchingFinished.run();
						}
					}	
				});
			});
			stitchwait.start();
		} else {
			// No stitch thread was started, so the callback runs at once and the dialog is
			// released right after it.
			if (onStitchingFinished != null) {
				onStitchingFinished.run();
			}
			// If stitching thread does not exist, release reference
			m_StitchDialog = null;
		}
	}

	/**
	 * Asks the user to confirm and, for planning images, also inactivates operation steps and
	 * surgery segments.
	 */
	@Override
	public boolean deleteImage(CImage cimage) {
		return deleteImage(cimage, true, true);
	}

	/**
	 * Inactivates the provided image without inactivating its operation steps
	 * and surgery segments.
	 *
	 * @param cimage The image to be inactivated.
	 * @param confirmDelete Flag indicating whether a confirmation dialog will pop up or not.
	 * @return false if not authorized, cancelled or the image may not be inactivated, otherwise true
	 */
	public boolean deleteImage(CImage cimage, boolean confirmDelete) {
		// Confirmation is up to the caller, and dependent operation steps and segments are left
		// active.
		return deleteImage(cimage, confirmDelete, false);
	}

	/**
	 * Inactivates the provided image.
	 *
	 * Note: if inactivate recursively is set and the image attribute segment_type is planning (1), then the method also:
	 * - inactivates all the operation steps belonging to the provided image
	 * - inactivates surgery segment collections belonging to the operation steps found above
	 * - inactivates surgery segments belonging to the surgery segment collections above
	 *
	 * @param cimage The image to be inactivated.
	 * @param confirmDelete Flag indicating whether a confirmation dialog will pop up or not.
	 * @param inactivateRecursively Flag indicating whether the relevant operation steps and segment collections will be inactivated
	 * @return false if not authorized, cancelled or the image may not be inactivated, otherwise true
	 */
	public boolean deleteImage(CImage cimage, boolean confirmDelete, boolean inactivateRecursively) {

		// Checked before any dialog, so an unauthorized user sees no prompt.
		if (!m_PermissionService.authorizedForDelete()) {
			return false;
		}

		// Confirm the delete
		if (confirmDelete) {
			int ret = JOptionPane.showConfirmDialog(this,
					ResImg.Q_INACTIVATE_IMAGE,
					RxText.L_INACTIVATE, JOptionPane.YES_NO_OPTION);
			// YES_OPTION is 0, so choosing No or closing the dialog cancels the delete.
			if (ret != 0) {
				return false;
			}
		}

		// Some validations and prerequisites if the image is surface scan...
		if (cimage.getImageType() == 8 && cimage.getImageSubType() == 151){

			// Check whether the surface scan belongs to orthognathic collection
			LinkedList<ImageInfo> orthoCaseImageInfos = null;
			// Without image info or a positive patient ID, no lookup is made. orthoCaseImageInfos
			// then stays null and the collection check below is skipped.
			int patientId = (cimage.getImageInfo() != null) ? cimage.getImageInfo().getPatientID() : 0;
			if (patientId > 0){
				ImageInfo imageInfo = new ImageInfo();
				// The query selects every image of type 12 that belongs to this patient.
				imageInfo.setImageType(12);
				imageInfo.setPatientID(patientId);
				try{
					orthoCaseImageInfos = m_ImagingProxy.getImageInfos(imageInfo);
				}
				catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(this,
							ResImg3D.MSG_FAILED_CHECKING_SURFACE_SCAN_OWNER_GROUP,
							RxText.L_INACTIVATE,
							JOptionPane.ERROR_MESSAGE);
					// If the owner check cannot be completed, the image is not inactivated.
					return false;
				}
			}

			// Loop through each patient case and check if there are owner collections containing the deleted surface scan...
			if (orthoCaseImageInfos != null){
				for (ImageInfo ii : orthoCaseImageInfos){
					CImage ownerImage = null;
					try {
						// Each candidate is loaded without pixels or thumbnail, since only its
						// image groups are needed.
						ownerImage = m_ImagingProxy.getCImage(ii, false, false);
					} catch (Exception e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(this, ResImg3D.MSG_FAILED_CHECKING_SURFACE_SCAN_OWNER_GROUP,RxText.L_INACTIVATE,JOptionPane.ERROR_MESSAGE);
						return false;
					}
					if (ownerImage != null){
						// The candidate's first group of type 4 is checked. If any of its elements
						// has the same image ID, the delete is refused with an information
						// message.
						CImageGroup group = ownerImage.getFirstImageGroupByType(4);
						if (group != null){
							for (ImageGroupElem elem : group.getSubElements()){
								if (elem.getImageID() == cimage.getImageID()){
									JOptionPane.showMessageDialog(this,
											ResImg3D.MSG_SURFACE_MODEL_BELONGS_TO_COLLECTION,
											RxText.L_INACTIVATE,
											JOptionPane.INFORMATION_MESSAGE);
									return false;
								}
							}
						}
					}
				}
			}
        }

		// Do the inactivation
		try {

			// Release shapes and image data
			cimage.resetShapes();
			cimage.resetImageData();

			// Inactivate relevant operation steps and surgery segments as well, if the image serves the purpose of planning.
			if (inactivateRecursively) {
				// Attribute 1802 with value 1 marks a planning image. Operation steps are
				// inactivated before the surgery segments.
				ImageAttrib segmentTypeAttr = cimage.getAttrib(1802);
				if (segmentTypeAttr != null && segmentTypeAttr.getIntValue() == 1) {

					SurgeryContainer.inactivateAllOperationSteps(cimage, m_App);
					SurgeryContainer.inactivateSurgerySegmentsRecursively(cimage, m_App);
				}
			}

			// Updating imageinfo status, updatedby (userid) and update date.
			ImageInfo imageInfo = cimage.getImageInfo();
			// A copy of the unchanged info is taken before the fields are modified, so the proxy
			// receives both the old and the new state.
			ImageInfo oldImageInfo = new ImageInfo(imageInfo);

			// Status 5: inactive
			imageInfo.setStatus(5);
            imageInfo.setUpdatedBy(m_CUser.getPersonID());
            imageInfo.setUpdatedDate(0);
            imageInfo.setUpdatedTime(0);

            // Update imageinfo
            imageInfo = m_ImagingProxy.updateImageInfo(oldImageInfo, imageInfo);
		    // The info returned by the proxy replaces the image's own info.
		    cimage.setImageInfo(imageInfo);
			
		} catch (Throwable e) {
			// Any failure during inactivation is logged and shown. The finally block, the list
			// refresh and the cache removal below still run afterwards.
			e.printStackTrace();
			String msg = ResImg.E_UPDATE_IMAGE + " " +  cimage.getImageID();
			RxLogWriter.writeLogMsg(msg, e);
			msg += "\n";
			msg += e.getMessage();
			JOptionPane.showMessageDialog(this, msg, RxText.L_INACTIVATE,
					JOptionPane.ERROR_MESSAGE);
		} finally {
			// Set current as null
			setCImage(null, false);
		}

		// Update the local list (removes the image we just inactivated)
		boolean resetCurrentImage = false;
		// Runs after the current image has been cleared in the finally block, so the refreshed
		// list no longer needs to reset it.
		updateImageList(resetCurrentImage);

		// Remove the image from the patient's cache and notify the image load listeners
		if (m_CPatient != null) {
			// The cached decoded image is removed by ID, and listeners are notified only when a
			// patient is set.
			m_CPatient.removeCDecodedImage(cimage.getImageID());
			if (m_ImagingServices != null) {
				m_ImagingServices.notifyImageLoadListeners();
			}
		}
		
		return true;
	}

	
	/**
	 * Delete / inactivate the currently open 3D image or, on the surface
	 * scan tab, the current surface scan. The user is asked to confirm
	 * the delete.
	 */
	private void onDelete() {
		// While the voxel view is busy, only a message is shown and nothing is deleted.
		if (m_VoxelCubeUI.isBusy()) {
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}
			
		CImage cimage = m_ImageController.getCImage();
		boolean surface_tab = false;
		// On the surface card the current surface scan replaces the 3D image as the delete target.
		if (m_MainCardLayout.getCurrentCard().equals("S")) {
			surface_tab = true;
		}
		if (surface_tab) {  // Get the surface scan
			cimage = m_SurfaceController.getCurrentScan();
		}
		// Uses the single-argument overload, so the user is always asked to confirm and planning
		// data is inactivated recursively.
		deleteImage(cimage);
	}
	
	public void showProperties(CImage cimage)
	{
		// Opens the dialogs without forcing the 3D dialog to be modal, so the volume table repaint
		// below is skipped.
		showProperties(cimage, false);
	}
	
	/*
	 * Show 3D or surface scan properties based for the first argument given.
	 * The modal flag makes the 3D properties dialog modal. The surface scan
	 * properties dialog is always modal.
	 */
	public void showProperties(CImage cimage, boolean ismodal) {
		
		// A 3D volume takes priority. Images of type 8 that are not volumes go to the surface scan
		// dialog, and any other image is ignored.
		if (cimage != null && cimage.is3dVolume()) {
			if (m_PropertiesDlg != null) {
				// Abort, if dialog already on screen
				if (m_PropertiesDlg.isShowing()) {
					// Returning here also skips the volume table repaint at the end.
					return;
				}
			}

			m_PropertiesDlg = new Img3DPropertiesDlg(
					m_App.getMainFrame(),
					m_App.getMainFrame(),
					m_ImagingProxy,
					cimage);

			if (ismodal) {
				m_PropertiesDlg.setModal(true);
			}

			m_PropertiesDlg.setVisible(true);

			// If OK button was pressed, update cimage
			if (m_PropertiesDlg.getReturnValue() == 0) {
				// A return value of 0 sends the edited image back through the image controller.
				m_ImageController.updateImage(this, cimage);
			}
		}
		else if (cimage != null && cimage.getImageType() == 8) {

			if (m_SurfaceScanPropertiesDlg != null) {
				// Abort, if dialog already on screen
				if (m_SurfaceScanPropertiesDlg.isShowing()) {
					return;
				}
			}

			m_SurfaceScanPropertiesDlg = new SurfaceScanPropertiesDlg(
					m_App.getMainFrame(),
					m_App.getMainFrame(),
					m_ImagingProxy,
					cimage);

			// Unlike the 3D dialog, this one is modal whatever ismodal says.
			m_SurfaceScanPropertiesDlg.setModal(true);

			m_SurfaceScanPropertiesDlg.setVisible(true);
			// If OK button was pressed, update cimage
			if (m_SurfaceScanPropertiesDlg.getReturnValue() == 0) {
				m_ImageController.updateImage(this, cimage);
			}
		}
		
		/* Force the volume list to be visually updated with its
		 * custom renderer after a modal dialog.
		 */
		if (ismodal && m_VolumePreview != null) {
			// Repainted only when ismodal is set, even if the surface scan dialog was shown.
			m_VolumePreview.m_VolumeTable.repaint();
		}
	}

	
	private void onShowProperties() {
		
		// Defaults to the current 3D image. It is replaced below only when the surface card is
		// showing and a scan is loaded.
		CImage cimage = m_ImageController.getCImage();
		
		
		// Special handling: detect if surface scan tab on focus. 
		if (m_SurfaceScanUI != null
				&& m_SurfaceController.getCurrentScan() != null
				&& m_MainCardLayout.getCurrentCard().equals("S")) {
		
				if (m_SurfaceScanUI != null && !m_SurfaceScanUI.isShapeSelected())
				{
					JOptionPane.showMessageDialog(m_App.getMainFrame(), ResImg3D.MSG_SELECT_IMAGE, ResImg3D.MSG_WARNING, JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// The selected shape's image ID may belong to a scan other than the current one.
				int imageID = m_SurfaceScanUI.getCImageIDForSelected();
		
			// If the selection is the current scan, the loaded object is reused and no server call
			// is made.
			if(m_SurfaceController.getCurrentScan().getImageID() == imageID)
			{
				cimage = m_SurfaceController.getCurrentScan();
			}
			else
			{
				ImageInfo ii = new ImageInfo();
				ii.setImageID(imageID);
				try{
					boolean getPixels = false;
					boolean getThumbnail = false;
					// Loaded without pixels or thumbnail. If this fails, the error is logged and
					// cimage keeps the value read from m_ImageController.
					cimage = m_ImagingProxy.getCImage(ii, getPixels, getThumbnail);
				}
				catch (Exception e)
				{
					RxLogWriter.writeLogMsg("Img3DModule:onShowProperties() - Failed to get CImage for surface scan", e);
				}
			}
		}

		// Without an image, no dialog opens and nothing is reported to the user.
		if (cimage == null) {
			return;
		}
		
		showProperties(cimage);
	}
	
}
