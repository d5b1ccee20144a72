/*
 * Builds the toolbar buttons of a 3D imaging panel. createButtons wraps each command in a Swing
 * AbstractAction, turns it into a button with XRayModule.createButton, keeps it in a field and
 * files it into one or more category lists. Whether a button is listed depends on licensed feature
 * numbers from m_App, on CLocalSettings values and on per-key values from m_SettingsDelegator, so
 * those collaborators must be set before createButtons runs. Click handlers call the panel's own
 * on... methods: the import actions run on a new thread, the others run on the thread that fires
 * the action.
 */
package torrotor.module;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.SettingsDelegator;
import belsatec.uikit.RxPanel;

import renvitec.module.XRayModule;
import torrotor.res.ResImg3D;
import ralradex.iserver.IBaseProxy;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.typesg.LaunchTarget;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;

/**
 * The panel implements the module, image-load listener, 3D imaging services, cloud steward and
 * lifecycle interfaces itself, so every button action below calls methods of this same object
 * rather than of a separate controller.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices,
                                        ICloudSteward, IModuleLifeCycle {

	/**
	 * Read by createButtons to look up the default launch target, so it must be assigned first.
	 */
	public IBaseProxy					m_BaseProxy;
	public IRxApplication				m_App;
	/**
	 * Supplies the per-key integer settings that switch the order-service and launch-preset
	 * buttons on; a value of 1 means listed, any other value means not listed.
	 */
	private SettingsDelegator			m_SettingsDelegator;
	/**
	 * Used at click time, not at creation, by the capture action when the viso property is on.
	 */
	private IImagingServices			m_ImagingServices;
		protected AbstractButton			m_ButtonExport;
		protected AbstractButton			m_ButtonExportSTL;
		protected AbstractButton			m_ButtonPrint;
		/**
		 * The fields explicitly initialised to null stay null until createButtons assigns them;
		 * any code that runs earlier sees null.
		 */
		protected AbstractButton			m_ButtonReset3DView			= null;
		protected AbstractButton			m_ButtonIOScanImport		= null;
		public AbstractButton				m_ButtonProperties;
		protected AbstractButton			m_ButtonRadiology;
		private AbstractButton				m_ButtonImport;
		private AbstractButton				m_ButtonCaptureCBCT;
		private AbstractButton				m_ButtonCaptureImpression;
		private AbstractButton				m_ButtonEliminateArtifacts;
		protected AbstractButton			m_ButtonStitch;
		protected AbstractButton			m_ButtonDicomPrint;
		protected AbstractButton			m_ButtonDicomStorage;
		protected AbstractButton			m_ButtonLaunchApp			= null;
		protected AbstractButton			m_ButtonLaunchCodiagnostix;
		protected AbstractButton			m_ButtonLaunchDolphin;
		protected AbstractButton			m_ButtonLaunchNobel;
		protected AbstractButton			m_ButtonLaunchSimplant;
		protected AbstractButton			m_ButtonSave2D;
		protected AbstractButton			m_ButtonSave3DView			= null;
		protected AbstractButton			m_ButtonExportTo3DDiagnostix;
		protected AbstractButton			m_ButtonExportTo360Imaging;
		protected AbstractButton			m_ButtonExportToMaestro;
		protected AbstractButton			m_ButtonCeph;
		protected AbstractButton			m_ButtonCloud;
		protected AbstractButton			m_ButtonDDXCloud;
		/**
		 * Created by createButtons but never put into any of the category lists there, so whoever
		 * lays out the toolbar has to place it through this field.
		 */
		protected AbstractButton			m_SelectImage;
		protected AbstractButton			m_ButtonDeleteImage;
		
		/**
		 * Category lists partition the buttons by role; a button can sit in m_Buttons and in one
		 * category list at the same time, and list order is the order of the add calls below.
		 */
		protected LinkedList<AbstractButton> m_CaptureButtons 		= new LinkedList<AbstractButton>();
		/**
		 * Holds every button that passed its licence or setting check, followed by one trailing
		 * null entry that createButtons appends last, so readers of this list meet a null as its
		 * final element.
		 */
		protected LinkedList<AbstractButton> m_Buttons 				= new LinkedList<AbstractButton>();
		protected LinkedList<AbstractButton> m_InputButtons 		= new LinkedList<AbstractButton>();
		protected LinkedList<AbstractButton> m_OutputButtons 		= new LinkedList<AbstractButton>();
		protected LinkedList<AbstractButton> m_ExportButtons 		= new LinkedList<AbstractButton>();
		protected LinkedList<AbstractButton> m_ViewButtons 			= new LinkedList<AbstractButton>();
		protected LinkedList<AbstractButton> m_ImageButtons 		= new LinkedList<AbstractButton>();
		protected LinkedList<AbstractButton> m_LaunchButtons 		= new LinkedList<AbstractButton>();
		
		/**
		 * The select-image popup reads its entries and selection from this combo box at click
		 * time, so it must be assigned before that button is pressed.
		 */
		public JComboBox<String>			m_ComboImageList			= null;

	
		// for stitching -----------------------------
		private double						m_MinStitchX				= 1000;
		/**
		 * The two stitching minimums start at 1000; the stitch toolbar action sets both to 0 just
		 * before calling onStitch, so a stitch started from the toolbar always begins with 0 in
		 * both fields.
		 */
		private double						m_MinStitchY				= 1000;
		

	/**
	 * Must run after m_App, m_BaseProxy and m_SettingsDelegator are assigned, because licence,
	 * launch-target and setting checks are made during construction, not at click time. Each block
	 * follows the same steps: build the action, create the button, store it in its field and, if
	 * its check passes, add it to m_Buttons and to its category list. Calling this twice would add
	 * every button to the lists a second time, since the lists are never cleared here.
	 */
	protected void createButtons() {

		
		// Feature 104 gates the two order-service buttons further down; both also need their own
		// setting to equal 1.
		boolean implantEnabled  = m_App.isFeatureLicensed(104);
		Action action = null;
		

		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// The plain capture passes false for the second argument, whereas the artifact
				// button passes true and the impression button passes true as the last argument;
				// those flags are the only differences between the three capture buttons.
				boolean artefactElim = false; 
				// When the viso property is set, the capture is handed to the imaging services
				// instead of onCaptureCBCT, and the artifact flag is not used.
				boolean isViso = RxProperties.getBoolProperty(RxProperties.KEY_B_VISO_CAPTURE);
				if (isViso) {
					m_ImagingServices.onCaptureViso();
				}
				else onCaptureCBCT(false, artefactElim, null, false);
			}
		};
		m_ButtonCaptureCBCT = XRayModule.createButton(action, ResImg3D.loadIcon("i_xpan.png"), ResImg3D.loadIcon("i_xpan_s.png"), null, ResImg3D.TIP_CAPTURE, false, false, ResImg.L_TB_3DH_CAPTURE, "ResImg.L_TB_3DH_CAPTURE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_Buttons.add(m_ButtonCaptureCBCT);
		m_CaptureButtons.add(m_ButtonCaptureCBCT);	
		
		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Same capture call as the plain button except for the last argument, which is
				// true here.
				onCaptureCBCT(false, false, null, true);					
			}
		};
		m_ButtonCaptureImpression= XRayModule.createButton(action, ResImg3D.loadIcon("i_ximpression.png"), ResImg3D.loadIcon("i_ximpression_s.png"), null, ResImg3D.TIP_IMPRESSION_CAPTURE, false, false, ResImg3D.L_IMPRESSION_CAPTURE, "ResImg3D.L_IMPRESSION_CAPTURE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$		
		m_Buttons.add(m_ButtonCaptureImpression);
		m_CaptureButtons.add(m_ButtonCaptureImpression);



		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Differs from the plain capture only by passing true as the second argument.
				boolean artefactElim = true; 
				onCaptureCBCT(false, artefactElim, null, false);
			}
		};
		m_ButtonEliminateArtifacts = XRayModule.createButton(action, ResImg3D.loadIcon("icon_xartefact.png"), ResImg3D.loadIcon("icon_xartefact_s.png"), null, ResImg3D.TIP_ARTEFACT_REMOVAL, false, false, ResImg.L_TB_3DH_ARTEFACT_REMOVAL, "ResImg.L_TB_3DH_ARTEFACT_REMOVAL"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_Buttons.add(m_ButtonEliminateArtifacts);
		m_CaptureButtons.add(m_ButtonEliminateArtifacts);

		


		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Both minimums are zeroed before the call, so the 1000 starting values never
				// reach a stitch started from this button.
				m_MinStitchX = 0;
				m_MinStitchY = 0;
				onStitch(null, false);
			}
		};
		// The medical property chooses only the icon pair; the action, tooltip and label are the
		// same in both branches.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {	
			m_ButtonStitch = XRayModule.createButton(action, ResImg3D.loadIcon("i_stitch2.png"), ResImg3D.loadIcon("i_stitch2_s.png"), null, ResImg3D.TIP_STITCHING, false, false , ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		} else {
			m_ButtonStitch = XRayModule.createButton(action, ResImg3D.loadIcon("i_stitch.png"), ResImg3D.loadIcon("i_stitch_s.png"), null, ResImg3D.TIP_STITCHING, false, false , ResImg.L_TB_3DH_STITCHING, "ResImg.L_TB_3DH_STITCHING");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		m_Buttons.add(m_ButtonStitch);
		m_CaptureButtons.add(m_ButtonStitch);

		// import dicom -----------------------------------------------
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				System.err.println("Img3DModule:createButtons() -> action 1 performed... onImport3DFiles"); //$NON-NLS-1$
				// onImport3DFiles runs on a new thread, so the click handler returns at once; each
				// click starts another thread, so two quick clicks run two imports at the same
				// time.
				Thread import3DThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						onImport3DFiles();
					}
				});
				import3DThread.start();

			}
		};
		// This button is held only in the local variable, which the next creation overwrites; it
		// is not added to any list here.
		AbstractButton button = XRayModule.createButton(action, ResImg.loadIcon("icon_import_dicom.png"), ResImg.loadIcon("icon_import_dicom_s.png"), null, ResImg3D.TIP_IMPORT_MF, false, false, ResImg.L_TB_3DH_IMPORT_MF, "ResImg.L_TB_3DH_IMPORT_MF"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				System.err.println("Img3DModule:createButtons() -> action 2 performed... onImport3DFiles"); //$NON-NLS-1$
				Thread import3DThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						onImport3DFiles();
					}
				});
				import3DThread.start();
			}
		};
		// Like the previous import button, this one is assigned only to the local variable and is
		// not listed.
		button = XRayModule.createButton(action, ResImg.loadIcon("icon_import_dicom_sf.png"), ResImg.loadIcon("icon_import_dicom_sf_s.png"), null, ResImg3D.TIP_IMPORT_SF, false, false, ResImg.L_TB_3DH_IMPORT_SF, "ResImg.L_TB_3DH_IMPORT_SF"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				System.err.println("Img3DModule:createButtons() -> action 3 performed... onImport3DFiles"); //$NON-NLS-1$
				Thread import3DThread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						onImport3DFiles();
					}
				});
				import3DThread.start();

			}
		};
		// Only this third import button is stored in a field and listed.
		m_ButtonImport = XRayModule.createButton(action, ResImg.loadIcon("icon_import.png"), ResImg.loadIcon("icon_import_s.png"), null, ResImg3D.TIP_3D_IMPORT, false, false, ResImg.L_IMPORT, "ResImg.L_IMPORT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		m_App.isFeatureLicensed(127);
		m_Buttons.add(m_ButtonImport);
		// Inserting at index 0 puts the import button at the head of m_InputButtons, whatever else
		// that list holds.
		m_InputButtons.add(0, m_ButtonImport);

		
		// import IO
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The click event is passed on, so onImportIOS receives the source component of
				// the click.
				onImportIOS(e);
			}
		};
		
		// Added to m_Buttons only, with no category list.
		m_ButtonIOScanImport = XRayModule.createButton(action, ResImg3D.loadIcon("i_imp_planscan.png"), ResImg3D.loadIcon("i_imp_planscan_s.png"), null, ResImg3D.TIP_FIT_MODEL, false, false, ResImg3D.L_FIT_MODEL, "ResImg3D.L_FIT_MODEL"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		m_Buttons.add(m_ButtonIOScanImport);
		
		// export -----------------------------------------------------
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onExportImage(false);
			}
		};
		m_ButtonExport = XRayModule.createButton(action, ResImg.loadIcon("i_export_32.png"), ResImg.loadIcon("i_export_32_s.png"), null, ResImg3D.TIP_EXPORT, false, false, ResImg.L_TB_3DH_EXPORT, "ResImg.L_TB_3DH_EXPORT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		m_Buttons.add(m_ButtonExport);
		m_ExportButtons.add(m_ButtonExport);


		// print -------------------------------------------------------
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onPrint(e);
			}
		};
		// print editor
		m_ButtonPrint = XRayModule.createButton(action, ResImg.loadIcon("icon_print.png"), ResImg.loadIcon("icon_print_s.png"), null, ResImg.TIP_PRINT_EDITOR, false, false , ResImg.L_TB_3DH_PRINT_EDITOR, "ResImg.L_TB_3DH_PRINT_EDITOR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		m_Buttons.add(m_ButtonPrint);
		m_OutputButtons.add(m_ButtonPrint);

		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onDicomPrint();
			}
		};
		// dicom print editor
		m_ButtonDicomPrint = XRayModule.createButton(action, ResImg.loadIcon("icon_dicom_print.png"), ResImg.loadIcon("icon_dicom_print_s.png"), null, ResImg.TIP_DICOM_PRINT_EDITOR, false, false , ResImg.L_TB_3DH_DICOM_PRINT, "ResImg.L_TB_3DH_DICOM_PRINT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		
		// Dicom print is listed when either feature 107 or feature 108 is licensed, while dicom
		// storage below needs feature 108 alone; with only 107 licensed you get print without
		// storage.
		boolean dicomprintEnabled  = m_App.isFeatureLicensed(107);
		boolean dicomfullEnabled  = m_App.isFeatureLicensed(108);
		if (dicomprintEnabled || dicomfullEnabled)  {
			m_Buttons.add(m_ButtonDicomPrint);
			m_OutputButtons.add(m_ButtonDicomPrint);
		}
		
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onDicomStorage();
			}
		};
		// dicom storage
		m_ButtonDicomStorage = XRayModule.createButton(action, ResImg.loadIcon("icon_dicom_storage.png"), ResImg.loadIcon("icon_dicom_storage_s.png"), null, ResImg.TIP_DICOM_STORAGE, false, false , ResImg.L_TB_3DH_DICOM_STORAGE, "ResImg.L_TB_3DH_DICOM_STORAGE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		if (dicomfullEnabled)  {
			m_Buttons.add(m_ButtonDicomStorage);
			m_OutputButtons.add(m_ButtonDicomStorage);
		}
		
		// launch
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onLaunchApp((Component)e.getSource());
			}
		};
		
		String launchToolTip = ResImg.TIP_LAUNCH_APP;
		// The default launch target is fetched once, while the buttons are built, and its name
		// becomes the tooltip; nothing in this method refreshes it later.
		LaunchTarget target = DbTools.getDefaultLaunchTarget(m_BaseProxy, 0, null, 8);

		// A missing target or a target without a name leaves the generic launch tooltip in place.
		if (target != null && target.getName() != null) {
			launchToolTip = target.getName();
		}
		
		m_ButtonLaunchApp = XRayModule.createButton(action, ResImg.loadIcon("icon_launch_app.png"), ResImg.loadIcon("icon_launch_app_s.png"), null, ResImg.TIP_LAUNCH_APP, false, false , ResImg.L_TB_3DH_LAUNCH, "ResImg.L_TB_3DH_LAUNCH"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Replaces the tooltip that createButton set from ResImg.TIP_LAUNCH_APP.
		m_ButtonLaunchApp.setToolTipText(launchToolTip);

		m_Buttons.add(m_ButtonLaunchApp);
		m_OutputButtons.add(m_ButtonLaunchApp);

		
		// export STL
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{	
				onExportImageSTL();
			}
		};
		String exportButtonTips = "Export Objects as STLs";
		// Tooltip and labels here are literal strings rather than resource constants, so this
		// button keeps the same text in every locale.
		m_ButtonExportSTL = XRayModule.createButton(action, ResImg.loadIcon("icon_plan_stl_export.png"), ResImg.loadIcon("icon_plan_stl_export_s.png"), null, exportButtonTips, false, false , "Exp. Objects", "Exp. Objects"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		m_Buttons.add(m_ButtonExportSTL);
		m_OutputButtons.add(m_ButtonExportSTL);
		

		// cloud export --------------------------------------------------------------- 
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{	
				onCloudExport(null, false);
			}
		};
		m_ButtonCloud = XRayModule.createButton(action, ResImg.loadIcon("i_cloud_export.png"), ResImg.loadIcon("i_cloud_export_s.png"), null, ResImg.TIP_EXPORT_CLOUD, false, false , ResImg.L_TB_H_CLOUD_EXPORT, "ResImg.L_TB_H_CLOUD_EXPORT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		// ddx cloud export --------------------------------------------------------------- 
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{	
				onDDXExport();
			}
		};
		m_ButtonDDXCloud = XRayModule.createButton(action, ResImg.loadIcon("i_ddx_export.png"), ResImg.loadIcon("i_ddx_export_s.png"), null, ResImg.TIP_EXPORT_DDX, false, false , ResImg.L_TB_H_DDX_EXPORT, "ResImg.L_TB_H_DDX_EXPORT"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The second export button is listed only when setting 406 is exactly 1. Because this
		// check comes first, the second export button is listed before the first one when both
		// checks pass.
		if (CLocalSettings.getIntVal(406) == 1) {
			m_Buttons.add(m_ButtonDDXCloud);
			m_OutputButtons.add(m_ButtonDDXCloud);
		}
		// Setting 407 is read through the three-argument overload, unlike setting 406 above; the
		// button is listed only when the returned value is 1.
		if (CLocalSettings.getIntVal(407, 1, true) == 1) {
			m_Buttons.add(m_ButtonCloud);
			m_OutputButtons.add(m_ButtonCloud);
		}
		
		// 3ddiagnostix 
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{	
				exportImplantsToMaterialise(1);
			}
		};
		m_ButtonExportTo3DDiagnostix = XRayModule.createButton(action, ResApp.loadIcon("i_quick_launch_3ddiagnostix.png"), null, null, ResImg3D.TIP_ORDER_GUIDE_3DDIAGNOSTIX, false, false , ResImg3D.L_ORDER_SERVICES, "ResImg3D.L_ORDER_SERVICES"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Both feature 104 and setting 416 must hold; either one failing leaves the button created
		// but unlisted.
		if (implantEnabled && m_SettingsDelegator.getIntVal(416) ==1) {
			m_Buttons.add(m_ButtonExportTo3DDiagnostix);
			m_LaunchButtons.add(m_ButtonExportTo3DDiagnostix);
		}

		// 360IMAGING  
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{	
				exportImplantsToMaterialise(2);
			}
		};
		m_ButtonExportTo360Imaging = XRayModule.createButton(action, ResApp.loadIcon("i_quick_launch_360_imaging.png"), null, null, ResImg3D.TIP_ORDER_GUIDE_360IMAGING, false, false , ResImg3D.L_ORDER_SERVICES, "ResImg3D.L_ORDER_SERVICES"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The same pattern as above with setting 423; the argument 2 passed by the action is the
		// only other difference from the previous button.
		if (implantEnabled && m_SettingsDelegator.getIntVal(423) ==1) {
			m_Buttons.add(m_ButtonExportTo360Imaging);
			m_LaunchButtons.add(m_ButtonExportTo360Imaging);
		}

		
		// save3dview ------------------------------------------------------
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{	
				onSave3DView();
			}
		};
		button = XRayModule.createButton(action, ResImg.loadIcon("i_print_editor_save.png"), ResImg.loadIcon("i_print_editor_save_s.png"), null, ResImg3D.TIP_SAVE_VIEW, false, false , ResImg.L_TB_3DH_SAVE_VIEW, "ResImg.L_TB_3DH_SAVE_VIEW");  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_Buttons.add(button);
		m_ButtonSave3DView = button;
		m_ViewButtons.add(button);
		
		
		// reset view
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onResetView();
			}
		};
		button = XRayModule.createButton(action, ResImg3D.loadIcon("i_xplor_reset.png"), ResImg3D.loadIcon("i_xplor_reset_s.png"), null, ResImg3D.TIP_RESET_VIEW, false, false, ResImg.L_TB_3DH_RESET_VIEW, "ResImg.L_TB_3DH_RESET_VIEW"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Starts deselected; the save and reset view buttons both go into m_ViewButtons in that
		// order.
		button.setSelected(false);
		m_Buttons.add(button);
		m_ButtonReset3DView = button;
		m_ViewButtons.add(button);
		
		
		
		// save 2D Slices -------------------------------------------------------------------- 
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onSave2D(e);
			}
		};
		m_ButtonSave2D = XRayModule.createButton(action, ResImg3D.loadIcon("i_2D_dlg.png"), ResImg3D.loadIcon("i_2D_dlg_s.png"), null, ResImg3D.TIP_SAVE_2D_VIEW, false, false, ResImg.L_TB_3DH_SAVE_2D_VIEW, "ResImg.L_TB_3DH_SAVE_2D_VIEW"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_Buttons.add(m_ButtonSave2D);
		m_ImageButtons.add(m_ButtonSave2D);
		
		
		// ceph / transillumination -------------------------------------------
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onCreateCeph(e);				
			}
		};
		
		
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_MEDICAL)) {
			m_ButtonCeph = XRayModule.createButton(action, ResImg3D.loadIcon("i_transilu.png"), ResImg3D.loadIcon("i_transilu_s.png"), null, ResImg3D.TIP_TRANSILU, false, false, ResImg3D.L_TRANSILU, "ResImg3D.L_TRANSILU"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		else m_ButtonCeph = XRayModule.createButton(action, ResImg3D.loadIcon("i_skull_right_32.png"), ResImg3D.loadIcon("i_skull_right_32_s.png"), null, ResImg3D.TIP_CEPH, false, false, ResImg3D.L_CEPH, "ResImg3D.L_CEPH"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_Buttons.add(m_ButtonCeph);
		m_ImageButtons.add(m_ButtonCeph);



		// findings
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onRadiologyButton();
			}
		};
		// The only button here created with the first boolean flag set to true; it is listed only
		// when feature 125 is licensed.
		m_ButtonRadiology = XRayModule.createButton(action, ResImg.loadIcon("i_dentalreco2.png"), ResImg.loadIcon("i_dentalreco2_s.png"), null, ResImg.TT_OPEN_FINDINGS_DLG, true, false, ResImg.L_FINDINGS, "ResImg.L_FINDINGS"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_ButtonRadiology.setSelected(false);
		boolean radiologyLicensed  = m_App.isFeatureLicensed(125);
		if (radiologyLicensed) {
			m_Buttons.add(m_ButtonRadiology);
			m_ImageButtons.add(m_ButtonRadiology);
		}


		// select image 
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{

				// The popup is rebuilt from scratch on every click, so it always mirrors the combo
				// box's current items and selection.
				JPopupMenu viewmenu = new JPopupMenu(ResImg3D.L_VOLUMES);
				JMenuItem sel = new JMenuItem(ResImg3D.L_SELECT_VIEW);
				// The first entry is a disabled header, followed by a separator, so real choices
				// start at menu position 2.
				sel.setEnabled(false);
				viewmenu.add(sel);
				viewmenu.addSeparator();
				int i=0;	
				// With an empty combo box the loop does nothing and the popup shows only the
				// header and the separator.
				i = m_ComboImageList.getItemCount();
				int selected = m_ComboImageList.getSelectedIndex();
				for (int j=0;j<i;j++)
				{	
					String item = m_ComboImageList.getItemAt(j).toString();

					// A fresh local variable is taken for each pass, so each menu action keeps its
					// own row number; the loop counter itself changes and cannot be captured by
					// the inner class.
					int index = j;

					AbstractAction menuaction = new AbstractAction(item)
					{
						private static final long serialVersionUID = 1L;

						@Override
						public void actionPerformed(ActionEvent e)
						{	
							// Choosing an entry only changes the combo box selection; any reaction
							// to the new volume comes from listeners on the combo box.
							m_ComboImageList.setSelectedIndex(index);

						}
					};

					JRadioButtonMenuItem mitem = new JRadioButtonMenuItem(menuaction);
					viewmenu.add(mitem);
					// getSelectedIndex returns -1 when nothing is selected; no row matches it
					// then, so no radio item is checked.
					if (j==selected) mitem.setSelected(true);
				}
				// Opens the popup at offset 16,16 from the clicked button.
				viewmenu.show((Component)e.getSource(), 16, 16);
			}
		};
		m_SelectImage = XRayModule.createButton(action, ResImg3D.loadIcon("i_xplor_select.png"), ResImg3D.loadIcon("i_xplor_select_s.png"), null, ResImg3D.TIP_SELECT_VOLUME, false, false, "Select Image", "Select Image"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_SelectImage.setSelected(false);
		// Always enabled here, regardless of how many images the combo box holds.
		m_SelectImage.setEnabled(true);
		
		// show properties  -------------------------------------------------------------------------
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onShowProperties();
			}
		};
		button = XRayModule.createButton(action, ResImg3D.loadIcon("i_volume_properties.png"), ResImg3D.loadIcon("i_volume_properties_s.png"), null, ResImg3D.TIP_PROPERTIES, false, false, ResImg.L_TB_3DH_PROPERTIES, "ResImg.L_TB_3DH_PROPERTIES"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The properties and delete buttons go only into m_ImageButtons, not into m_Buttons.
		m_ImageButtons.add(button);
		m_ButtonProperties = button;

		
		// delete
		action = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onDelete();
			}
		};
		button = XRayModule.createButton(action, ResImg3D.loadIcon("i_volume_delete.png"), ResImg3D.loadIcon("i_volume_delete_s.png"), null, ResImg3D.TIP_INACTIVATE, false, false, ResImg.L_TB_3DH_INACTIVATE, "ResImg.L_TB_3DH_INACTIVATE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		m_ImageButtons.add(button);
		m_ButtonDeleteImage = button;

		
		// launch presets ------------------------------------------------------------------------

		// settings keys enabling each preset button, in the order of the presets below
		int[] launch_keys = { 410, 411, 413, 414, 417 };
		
		// three icons per preset: normal, selected, hidden
		String[] launch_icons={"i_quick_launch_codiagnostix.png",
								"i_quick_launch_codiagnostix_s.png",
								"i_quick_launch_codiagnostix_h.png",
								"i_quick_launch_dolphin.png",
								"i_quick_launch_dolphin_s.png",
								"i_quick_launch_dolphin_h.png",
								"i_quick_launch_nobel.png",
								"i_quick_launch_nobel_s.png",
								"i_quick_launch_nobel_h.png",
								"i_quick_launch_simplant.png",
								"i_quick_launch_simplant_s.png",
								"i_quick_launch_simplant_h.png",
								"i_quick_launch_maestro.png",
								"i_quick_launch_simplant_s.png",
								"i_quick_launch_simplant_h.png"};
		// The five preset arrays are parallel and are indexed by the preset's position in
		// launch_keys: texts and target names one per preset, icons three per preset. Adding a key
		// without extending every array throws ArrayIndexOutOfBoundsException during construction.
		String[] launch_button_texts = {ResImg3D.L_LAUNCH_PRESET_CODIAGNOSTIX,
										ResImg3D.L_LAUNCH_PRESET_DOLPHIN,
										ResImg3D.L_LAUNCH_PRESET_NOBEL,
										ResImg3D.L_LAUNCH_PRESET_SIMPLANT,
										ResImg3D.L_LAUNCH_PRESET_MAESTRO};
		String[] launch_target_names = {"PRESET_CODIAGNOSTIX",
										"PRESET_DOLPHIN",
										"PRESET_NOBEL", 
										"PRESET_SIMPLANT", 
										"PRESET_ORTHOSTUDIO"};
		// The position counter is advanced by hand at the end of the loop body and serves as the
		// index into the parallel arrays.
		int c = 0;
		
		for (int launch_key: launch_keys) {

			// A final copy is needed because the inner class cannot capture c, which changes.
			// Without it the action could not name its own target.
			final int count = c;
			action = new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onLaunchApp(launch_target_names[count]);
				}
			};
		
			
			// Only the first two of the three icons per preset are loaded; for example, at c = 2
			// the indices are 6 and 7, and index 8 is never used here.
			AbstractButton buttonLaunchPreset = XRayModule.createButton(action, ResApp.loadIcon(launch_icons[(c*3)+0]), ResApp.loadIcon(launch_icons[(c*3)+1]), null,
					ResImg.TIP_LAUNCH_APP, false, false, launch_button_texts[c], "");
			// Every preset button is created and stored in its field; only presets whose setting
			// equals exactly 1 are listed.
			if (m_SettingsDelegator.getIntVal(launch_key)==1) {
				m_Buttons.add(buttonLaunchPreset);
				m_LaunchButtons.add(buttonLaunchPreset);
			}

			// Maps each position to its field: 0 to 3 fill the four launch-preset fields and 4
			// fills m_ButtonExportToMaestro, so reordering launch_keys changes which button each
			// field holds.
			switch (c) {
				case 0: m_ButtonLaunchCodiagnostix = buttonLaunchPreset; break;
				case 1: m_ButtonLaunchDolphin = buttonLaunchPreset; break;
				case 2: m_ButtonLaunchNobel = buttonLaunchPreset; break;
				case 3: m_ButtonLaunchSimplant = buttonLaunchPreset; break;
				case 4: m_ButtonExportToMaestro = buttonLaunchPreset; break;
			}
			c++;
		}
			// -----------------------------------------------------------------------------------
		
		
		// finish
		m_Buttons.add(null);
		
	}

}
