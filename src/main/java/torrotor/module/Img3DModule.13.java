/*
 * Hosts a Swing 3D imaging module: it reads CT images on a background thread, opens view and
 * dialog tools over the current image, and stores named views and radiology views through a shared
 * ImageController. onViewImage raises busy flags and a progress monitor before handing the read to
 * a worker thread, and later requests are refused until those flags clear. getDataSetID builds a
 * date-time key from an image, matches it against the frame sets listed by Pm3DAPI, and falls back
 * to a modal picker. Most actions first check that the controller holds an image and then delegate
 * to the sub-interface returned by getCurrentUI.
 */
package torrotor.module;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.ListIterator;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.ProgressMonitor;

import pm3dapi.Pm3DAPI;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;
import torrotor.compare.SuperimposeUI;
import torrotor.event.ImageChangeEvent;
import torrotor.implant.SectionUI;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.ui.CephDialog;
import torrotor.ui.CubeOrientation;
import torrotor.ui.RadiologyDlg;
import torrotor.ui.STLImportDialog;
import torrotor.ui.VoxelCubeUI;
import vallanix.patient.PatientSelectionDlg;
import vallanix.tools.LoginDialog;
import romexis_laf.RomexisSplitPaneUI;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CView3d;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ViewAttrib;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle
{
	public IImagingProxy m_ImagingProxy;
	/**
	 * List of image infos for the patient; onMoveImageToOtherPatient removes moved entries from it
	 * and passes it back to setImageList.
	 */
	public LinkedList<ImageInfo> m_CTImages;
	public IRxApplication m_App;
	private IImagingServices m_ImagingServices;
	private IPermissionService m_PermissionService;
	public VoxelCubeUI m_VoxelCubeUI;
	public SectionUI m_SectionUI;
	private JPanel m_MainPanel;
	public ImageController m_ImageController;
	protected RendererPanelRT m_RendererPanel;
	public CPatient m_CPatient;
	protected CUser m_CUser;
	protected AbstractButton m_ButtonRadiology;


	public JComboBox<String> m_ComboImageList;

	/**
	 * Raised by onViewImage before the reader thread starts and lowered by that thread, so a
	 * second request made during a read hits the busy check.
	 */
	boolean m_ReadingImage = false;
	boolean m_RetreavingImage = false;
	protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	/**
	 * A new monitor is created for each read in onViewImage and closed by the reader thread.
	 */
	public ProgressMonitor m_ProgressMonitor;

	private Module3dFeatureQueryHelper m_featureQueryHelper;

	/**
	 * Compared by reference with the combo selection in onViewImage to skip a reload of the same
	 * entry.
	 */
	private String m_CurrentImage;
	private RadiologyDlg m_RadiologyDlg;

	private RadiologyCtrl3d m_RadiologyCtrl;
	ActionController m_ActionController;

	private SurfaceController m_SurfaceController;

	/**
	 * When true, setRadiologyDlgVisible never creates the radiology module.
	 */
	private boolean m_isMPRClient; // true if the client is MPR type

	/** Returns the dataset ID as String or NULL if the user presses cancel or no frame set could be read
	 */
	private String getDataSetID(CImage cimage, Pm3DAPI m_PM3DAPI, String host, int port, boolean smartPan, boolean fetchDataSet)
	{
		// Created before the dialog so that the local dialog class can add it and this method can
		// still read its selection after the modal dialog closes.
		JComboBox<String> cb = new JComboBox<String>();

		//create the imagedatetime string:
		String timestring = "" + (cimage == null ? "         " : cimage.getImageInfo().getImageTime());
		// Strings shorter than nine characters get one leading zero, so an 8-character time such
		// as 91530123 becomes 091530123 before it is cut to six characters, giving 091530.
		if(timestring.length() < 9)
			timestring = "0"+timestring;
		timestring = timestring.substring(0, 6);
		// The key is the image date followed by the six time characters; with no image it is a
		// dash followed by spaces.
		String imagedatetime = "" + (cimage == null ? "-       " : cimage.getImageInfo().getImageDate()) + timestring;

		String[] framesets = null;
		// If the list cannot be read, an error message is shown and null is returned without
		// opening the picker.
		try {
			framesets= m_PM3DAPI.getFrameSetList(host, port, smartPan);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), ResImg3D.MSG_NO_FRAMES_FROM_RECO, JOptionPane.ERROR_MESSAGE);
			return null;
		}

		// A missing reconstruction PC time is shown as a dash; the value is copied into a final
		// variable because the local dialog class can only capture effectively final values.
		String recotime = m_PM3DAPI.getRecPCTime(host, port);
		if(recotime == null)
			recotime = "-";
		final String recopctime = recotime;

		System.out.println("Img3DModule:getDataSetID:Reco PC Time:"+recopctime);
		// With no frame sets the combo gets only the no-frames message, so the dialog still opens
		// but OK yields null.
		if(framesets != null && framesets.length >= 1 )
		{
			//sort the choices in descending order, so that the most recent CTs appear at the top of the list:
			LinkedList<String> itemList = new LinkedList<String>();

			// maxmatch starts at 0, so a frame set is only preselected if it shares at least one
			// leading character with the key.
			int maxmatch = 0;
			String matched = null;
			//first check if there is an exact match
			for(String frameset: framesets)
			{
				// An exact match returns at once and the user sees no dialog.
				if(frameset.equals(imagedatetime))
					return frameset;

				//also find the frameset with the maximum matching leading chars
				int matchingchars = 0;
				// Counts common leading characters; for example ABCD against ABXY stops at index 2
				// and gives 2.
				int l1 = frameset.length();
				int l2 = imagedatetime.length();
				while(matchingchars < l1 && matchingchars < l2
						&& frameset.charAt(matchingchars) == imagedatetime.charAt(matchingchars))
					matchingchars++;

				// The test is strict, so when two frame sets share the same prefix length the one
				// listed first by the server is kept.
				if(matchingchars > maxmatch)
				{
					matched = frameset;
					maxmatch = matchingchars;
				}

				itemList.add(frameset);
			}

			// Negating compareTo sorts in descending lexical order, so the largest key is listed
			// first.
			Collections.sort(itemList, new Comparator<String>() {
				@Override
				public int compare(String str1, String str2)
				{
					return -str1.compareTo(str2);
				}
			});

			// Items are added after sorting, and setSelectedItem below selects by value, so the
			// preselection does not depend on list position.
			for(String item: itemList)
			{
				cb.addItem(item);
			}

			//select the item with the longest consecutive common prefix
			if(matched != null)
				cb.setSelectedItem(matched);

		}
		else
			cb.addItem(ResImg3D.MSG_NO_FRAMES_FROM_RECO);


		//create the dialog window:
		String dialogTitle = cimage == null ? ResImg3D.MSG_FRAMESET_RECONSTRUCT : ResImg3D.MSG_FRAMESET_MISSING_TITLE;
		// A fetch request overrides both of the titles chosen above.
		if (fetchDataSet)
			dialogTitle = ResApp.L_FETCH_DATASET_FROM_RECO;
		
		// Local class that captures cimage, cb, imagedatetime and recopctime from this method.
		class FrameIDDialog extends RxDialog
		{
			public FrameIDDialog(Frame frameOwner, String title,
					boolean modal, boolean largetitle) {
				super(frameOwner, title, modal, largetitle);

				setHelpText(cimage == null ? ResImg3D.MSG_FRAMESET_CHOOSE : ResImg3D.MSG_FRAMESET_MISSING);

				JLabel ci = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_CI + imagedatetime);
				JLabel pcti = new JLabel(ResImg3D.MSG_FRAMESET_MISSING_RPC_TIME + recopctime);
				ci.setAlignmentX(LEFT_ALIGNMENT);
				cb.setAlignmentX(LEFT_ALIGNMENT);

				// Order of rows: spacing, reconstruction PC time, image date-time key, frame set
				// combo, then the OK and Cancel panel; pack sizes the dialog to these rows.
				add(Box.createVerticalStrut(8));
				add(pcti);
				add(ci);
				add(cb);

				addOkCancelPanel();
				pack();
			}

			@Override
			public void onOK()
			{
				// OK only hides the dialog; the caller reads the result afterwards through
				// getReturnValue.
				setVisible(false);
			}

			@Override
			protected int getHelpCode()
			{
				return 0;
			}
		}

		// The dialog is modal, so setVisible blocks here until it is closed.
		FrameIDDialog choose = new FrameIDDialog(m_App.getMainFrame(), dialogTitle, true, true);
		LoginDialog.centerOnComponent(m_App.getMainFrame(), choose);
		choose.setVisible(true);

		// A return value of 0 counts as acceptance; the no-frames placeholder text is still turned
		// into null.
		if(choose.getReturnValue() == 0)
		{
			if(!((String)cb.getSelectedItem()).equals(ResImg3D.MSG_NO_FRAMES_FROM_RECO))
				return (String)cb.getSelectedItem();
			else
				return null;
		}
		else
			return null;
	}
	
	@Override
	public int[] getDisablingPermissionCodes()
	{
		// Reports permission code 165 as the only disabling code.
		return new int[] {165};
	}	

	public void onViewImage(){
		// Delegates with a null ImageInfo, which is passed on unchanged to readImageFromDB.
		onViewImage(null);
	}
	
	public void onViewImage(ImageInfo info)
	{
		// Refuses a new read while the voxel cube UI is busy or a read or retrieval is running.
		if (m_VoxelCubeUI.isBusy() || m_ReadingImage || m_RetreavingImage)
		{
			JOptionPane.showMessageDialog(this, ResImg3D.MSG_ROMEXIS_BUSY);
			return;
		}

		// Returns early when the selected combo entry is the same String instance as
		// m_CurrentImage.
		if (m_CurrentImage != null && m_CurrentImage == (String)m_ComboImageList.getSelectedItem())
			return;

		// Flags, combo and cursor are set before the image is cleared and the thread starts, so
		// re-entrant calls are rejected by the check above.
		m_ReadingImage = true;
		m_ComboImageList.setEnabled(false);
		setCursor(WAIT_CURSOR);

		setCImage(null, false);

		// The range is 0 to 100, both popup delays are 0, and progress is set to 1 so the monitor
		// appears at once.
		m_ProgressMonitor = new ProgressMonitor(null, ResImg3D.MSG_READING_IMAGE, ResImg3D.MSG_IMAGE_PROGRESS_0, 0, 100);

		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);

		try
		{
			Thread thread = new Thread("ImageReaderThread " + RxTimeTools.getDateTimeString()) {
				@Override
				public void run() {
					// The database read runs on this worker thread, not on the calling thread.
					readImageFromDB(info, true);
					// When a retrieval was started during the read, the thread returns with the
					// monitor open, m_ReadingImage still true and the wait cursor still set.
					if(m_RetreavingImage) return;
					if (m_ProgressMonitor != null)
					{
						try
						{
							// Any exception thrown while closing the monitor is ignored so that
							// the flag and cursor are still reset.
							m_ProgressMonitor.close();
						}
						catch (Exception e1)
						{
							//ignored
						}
					}

					m_ReadingImage = false;
					setCursor(DEFAULT_CURSOR);
				}
			};

			// One step below the caller's priority but never below MIN_PRIORITY, so a caller at 5
			// gives 4 and a caller at 1 gives 1.
			thread.setPriority(Math.max(Thread.currentThread().getPriority() - 1, Thread.MIN_PRIORITY));
			thread.start();
		}
		catch (Throwable e)
		{
			// If the thread cannot be created or started, the flag, combo and cursor are restored
			// so that later reads are not blocked.
			e.printStackTrace(System.out);
			RxLogWriter.writeLogMsg("Failed to create ImageReaderThread ", e);
			RxLogWriter.writeAllStackTraces();
			m_ReadingImage = false;
			m_ComboImageList.setEnabled(true);
			setCursor(DEFAULT_CURSOR);
		}
	}

	/**
	 * Forward save request to current user interface
	 */
	protected void onSave2D(ActionEvent e)
	{
		boolean printing = false;
		boolean dicom = false;

		// Forwards the save with both the printing and the DICOM flag false.
		getCurrentUI().onSave2D(m_ImagingServices, printing, dicom);
	}

	private void initSectionUI()
	{
		// Only builds the section UI once; later calls just log.
		if (m_SectionUI != null)
		{
			System.out.println("Img3DModule:initSectionUI:ui already exists, do nothing!");
			return;
		}
		// The static split pane flag is raised only around constructing and adding the section UI,
		// then lowered again.
		RomexisSplitPaneUI.m_Black = true;
		m_SectionUI = new SectionUI(m_App.getMainFrame(), isRenderingEnabled(), m_RendererPanel, this, m_ImageController, m_ActionController, m_featureQueryHelper.isImplantEnabled());
		// The section UI listens for both module changes and image changes.
		addModuleChangeListener(m_SectionUI);
		m_ImageController.addImageChangeListener(m_SectionUI);

		// Annotation events go to the renderer panel only when rendering is enabled.
		if (isRenderingEnabled())
			m_SectionUI.addAnnotationListener(m_RendererPanel);

		m_MainPanel.add(m_SectionUI, "C");
		RomexisSplitPaneUI.m_Black = false;
		// Sends the new UI an ImageChangeEvent with code 2 at once instead of waiting for the next
		// change.
		m_SectionUI.imageChangePerformed(new ImageChangeEvent(m_ImageController, 2));
	}

	public void onImportIOS(ActionEvent e)
	{
		// Does nothing when the controller holds no image.
		if(!m_ImageController.imageAvailable())
			return;

		STLImportDialog cd = new STLImportDialog(this, m_ActionController, m_RendererPanel, m_ImageController, m_ImageController.getCImage(), m_App.getMainFrame(), ResImg3D.L_FIT_MODEL, true);
		cd.setLocationRelativeTo(this);

		cd.setVisible(true);
		// After the dialog's setVisible call returns, a toggle button that triggered the action is
		// deselected.
		if (e != null && e.getSource() instanceof JToggleButton)
		{
			((JToggleButton)e.getSource()).setSelected(false);
		}

		if (m_RendererPanel != null)
			m_RendererPanel.updateSwitches();

		cd = null;
	}

	protected void onCreateCeph(ActionEvent e)
	{
		if(!m_ImageController.imageAvailable())
			return;

		// The dialog title depends on the medical property read from RxProperties.
		CephDialog cd = new CephDialog(this, m_ImageController, m_SurfaceController, m_App.getMainFrame(),
				RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL).booleanValue()?
						ResImg3D.L_TRANSILU_DIALOG:ResImg3D.L_CEPH_DIALOG
						, true);
		cd.setLocationRelativeTo(this);
		cd.setVisible(true);
		cd = null;
	}
	
	private void onRadiologyButton()
	{
		try
		{
			// Syncs the dialog with the button state; any exception is only logged.
			setRadiologyDlgVisible(m_ButtonRadiology.isSelected());			
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("Img3DModule: onRadiologyButton: ", e);
		}
	}
		
	public void setRadiologyDlgVisible(boolean visible)
	{
		// The radiology module is created lazily, only when showing is requested, no dialog exists
		// yet and the client is not MPR, then told the module is 3D and given an image change with
		// code 2.
		if ((m_RadiologyDlg == null) && visible && !m_isMPRClient)
		{
			create3dRadiologyModule();
			if (m_RadiologyCtrl != null)
			{
				m_RadiologyCtrl.m_ctrl.moduleChanged("3D");
				m_RadiologyCtrl.imageChangePerformed(new ImageChangeEvent(this, 2));	
			}			
		}
		if (m_RadiologyDlg != null)
			m_RadiologyDlg.setVisible(visible);
		// The button is updated as well, so calls from other code keep the button and the dialog
		// in step.
		if (m_ButtonRadiology != null)
			m_ButtonRadiology.setSelected(visible);
	}
	
	
	/*Create a new CView3d object for a given finding
	 * return NULL if no view could be created.
	 */
	@Override
	public CView3d createRadiologyView(String finding)
	{
		// Returns null when no image is loaded.
		if(!m_ImageController.imageAvailable())
			return null;
		// The current UI builds the view and the controller stores it; the value returned by the
		// controller replaces the built view.
		CView3d view = getCurrentUI().createRadiologyView(finding);
		//store the created view in the CImage
		view = m_ImageController.addRadiologyView(view);

		return view;
	}

	@Override
	public boolean setRadiologyView(int viewID)
	{
		final String tag = "Img3dModule: setRadiologyView: ";
		boolean success = false;

		try
		{
			CView3d view = null;
			CImage curImage = m_ImageController.getCImage() ;
			if(curImage != null)
				view = curImage.getView3d(viewID);

			if(view != null)
			{
				// Only views of type 7 are handled; attribute 28 supplies the UI key, which
				// selects the sub-module.
				if(view.getViewType() == 7)
				{
					ViewAttrib uiKeyAttr = view.getViewAttribute(28);	//get the UI key to activate the right window
					String uiKey = uiKeyAttr.getStringValue();
					int index = getIndex(uiKey);

					selectSubModule(index);

					//only show the radiology image in the right subwindow
					if(uiKey.equals(getCurrentUI().getUIKey()))
					{
						getCurrentUI().setView(0, view, true, true);
					}
				}
			}
			else
				System.out.println(tag+"cannot find radiology view ID " + viewID + " for current cimage");
		}
		catch(Exception e)
		{
			RxLogWriter.writeLogMsg("Img3dModule: setRadiologyView, Exception : ", e);
			RxLogWriter.writeAllStackTraces();
			e.printStackTrace();
		}

		return success;
	}

	@Override
	public void storeCurrentCImage()
	{
		// The current view is stored in the image first, then the updated image is written back
		// through the controller.
		if(m_ImageController != null && m_ImageController.imageAvailable())
		{
			//update the current view in the current image in the image controller
			m_ImageController.storeCurrentView();

			//also update the cimage in the list of cimages and write it to the db:
			m_ImageController.updateImage(this, m_ImageController.getCImage());
		}
	}

	public void onSave3DView()
	{
		// In the M interface with no second image loaded, this starts a volume import instead of
		// saving a view.
		if(getCurrentUI().getUIKey().equals("M") && !m_ImageController.imageAvailable(1))
		{
			((SuperimposeUI)getCurrentUI()).importVolume();
			return;
		}

		String[] vals  = null;
		String inputs = new String();
		Object input = JOptionPane.showInputDialog(this, ResImg3D.MSG_SAVE_3D_VIEW_ENTER_NAME,ResImg3D.MSG_SAVE_3D_VIEW_TITLE, JOptionPane.PLAIN_MESSAGE, null, vals, inputs);

		if(input != null)
		{
			// Colons are replaced because a colon joins the name to the UI key; for UI key K, the
			// entry Left:side is stored as Left side:K.
			input = ((String)input).replaceAll(":"," ");
			inputs = (String)input+":"+getCurrentUI().getUIKey();
			if (inputs == null || inputs.trim().length() <= 0 )
				return;

			//check for duplicate names
			boolean dup = false;
			// Duplicates are checked against the full name including the UI key, so the same name
			// can be saved once per interface.
			LinkedList<CView3d> views = m_ImageController.getViews(true);
			for(CView3d view: views)
			{
				if (view != null && view.getViewName()!= null && view.getViewName().equals(inputs))
				{
					dup = true;
					break;
				}
			}
			if(!dup)
			{
				CubeOrientation[] orientations = getCurrentUI().getOrientations();
				// The main view comes from the first orientation with type 1; the UI's attributes
				// for its view ID are followed by its own cross attributes.
				CView3d view = orientations[0].getView(getCurrentUI());//create a view based on the main slice.
				view.setViewName(inputs);
				view.setViewType(1);

				LinkedList<ViewAttrib> crossAttribs = view.getViewAttributes();
				LinkedList<ViewAttrib> attributes = getCurrentUI().getViewAttributes(view.getViewID(), true);
				if(crossAttribs != null)
					attributes.addAll(crossAttribs);

				view.setViewAttributes(attributes);

				view.setGroupID(m_ImageController.getCurrentSuperimposeGroupId());

				//add the currently visible superimposed image in a separate sub image view:
				if (orientations.length > 1 && m_ImageController.imageAvailable(1))
				{
					CView3d view2 = orientations[1].getView(getCurrentUI());
					view2.setViewName(inputs);//same as main view
					view2.setViewType(12);

					LinkedList<ViewAttrib> attributes2 = new LinkedList<ViewAttrib>();
					LinkedList<ViewAttrib> crossAttribs2 = view2.getViewAttributes();
					if(crossAttribs2 != null)
						attributes2.addAll(crossAttribs2);

					view2.setViewAttributes(attributes2);

					view2.setGroupID(m_ImageController.getCurrentSuperimposeGroupId());

					view.setSubImageView(1, view2);
				}


				m_ImageController.addVoxelCubeView(0, view, 1);
			}
			// On a duplicate name nothing is stored and an error is shown.
			if (dup)
				JOptionPane.showMessageDialog(this,ResImg3D.MSG_DUPLICATE_VIEW_NAME, ResImg3D.L_DUPLICATE_VIEW_NAME, JOptionPane.ERROR_MESSAGE);
		}
	}

	public void onResetView() {
		getCurrentUI().resetView();

	}

	public void onMoveImageToOtherPatient(CImage cimage)
	{
		Frame mainFrame = m_App.getMainFrame();

		// Requires permission 76, offering an authorization dialog; if it is denied, nothing
		// changes.
		if (!m_PermissionService.checkAnyPermissionWithAuthDlg(76))
		{
			return;
		}

		PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg(mainFrame, m_App.getResourceProxy(), false);
		patientSelectionDlg.setVisible(true);

		// A return value of 0 means a patient was chosen; choosing the current patient only shows
		// a warning.
		if (patientSelectionDlg.getReturnValue() == 0)
		{
			CPatient cpatient = patientSelectionDlg.getSelectedPatient();

			if(cpatient.getPersonID() == m_CPatient.getPersonID())
			{
				JOptionPane.showMessageDialog(this, ResImg.MSG_YOU_SELECTED_CUR_PATIENT, ResImg.L_MOVE_IMAGE, JOptionPane.WARNING_MESSAGE);
				return;
			}

			//change the image info:
			ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());

			// The new info carries the target patient, the logged-in user as updater, and an
			// updated date and time of zero.
			imageInfo.setPatientID(cpatient.getPersonID());
			//store it under the currently logged in user:
			imageInfo.setUpdatedBy(m_CUser.getPersonID());

			//time:
			imageInfo.setUpdatedDate(0);
			imageInfo.setUpdatedTime(0);

			CImage updatedImage = new CImage(imageInfo, null);
			// On failure the error is logged and shown and the method returns with the image list
			// unchanged.
			try
			{
				m_ImagingProxy.updateImage(updatedImage);
				String msg = ResImg.MSG_IMG_MOVED_TO + " " + cpatient.getName(RxSettings.getGN(51, 0));
				JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.PLAIN_MESSAGE);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				String msg = ResImg.E_UPDATE_IMAGE + " " + cimage.getImageID() + "\n" + e;
				RxLogWriter.writeLogMsg(msg, true);
				JOptionPane.showMessageDialog(this, msg, ResImg.L_MOVE_IMAGE, JOptionPane.ERROR_MESSAGE);
				return;
			}

			//remove the moved image from the image list:
			int imageId = cimage.getImageID();
			if (m_CTImages != null)
			{
				// The iterator's remove is used so that entries can be dropped during the loop;
				// every entry with the moved image ID is removed.
				ListIterator<ImageInfo> itr = m_CTImages.listIterator();
				while (itr.hasNext())
				{
					ImageInfo info = itr.next();
					if (info.getImageID() == imageId)
						itr.remove();
				}
			}

			boolean resetCurrentImage = true;
			// The shortened list is reapplied with the current image reset.
			setImageList(m_CTImages, false, resetCurrentImage);

		}
	}

	public void process2DImage(LinkedList<CDecodedImage> cdimages, boolean colorImage, ProgressMonitor pm, boolean setSelected, boolean profaceImage, boolean closePrevious)
	{
		// Delegates with the extra trailing flag set to false.
		process2DImage(cdimages,colorImage,pm,setSelected,profaceImage,closePrevious,false);

	}
}
