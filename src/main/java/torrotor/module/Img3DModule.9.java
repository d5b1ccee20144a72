/*
 * Hands the current 3D volume or surface scan to external programs, DICOM storage and printing.
 * onLaunchApp(Component) either launches the default target directly or first shows a picker built
 * from m_LaunchButtons. The String overload then resolves a LaunchTarget, exports the image to the
 * temp directory on a worker thread, and starts the configured process. onDicomStorage gathers the
 * current image plus one clone per visible surface overlay and gives them to a storage dialog,
 * while printing is passed to the current UI's onSave2D. m_ImageController, m_PermissionService
 * and the proxies are used without null checks, so they must be assigned before any handler runs.
 */
package torrotor.module;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.tools.IPermissionService;
import belsatec.types.CommandLine;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;

import renvitec.module.XRayModule;
import torrotor.dicom.DicomStorage3DDlg;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceController;
import torrotor.surfacescan.SurfaceScanUI;
import torrotor.ui.VoxelCubeUI;
import ralradex.iserver.IBaseProxy;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxProperties;
import ralradex.typesg.LaunchTarget;
import valroro.pmdicom.PMEncapsulatedSTLIOD;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Device;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle
{
	// Some handle to proxy, application and permission service, available for all sub UIs
	public IImagingProxy m_ImagingProxy;
	
	public IBaseProxy	  m_BaseProxy;
	public IRxApplication m_App;
	public Device		  m_ClientWorkstation;
	
	private IImagingServices m_ImagingServices; 
	
	private IPermissionService m_PermissionService;

	/**
	 * Shared launch state that the worker thread clears and resolves again on every launch, so it
	 * holds the most recent run's target.
	 */
	private LaunchTarget m_LaunchTarget;
	
	public VoxelCubeUI		m_VoxelCubeUI;    //  2D CT / Voxel Cube
	public SurfaceScanUI	m_SurfaceScanUI;  // List of surface scans
	
	// Controller for image related tasks
	public ImageController		  m_ImageController;

	public CPatient 		m_CPatient;
	
	protected CUser 			m_CUser;
	
	/**
	 * Extra launch choices shown in the picker dialog; when this list is empty the picker is
	 * skipped and the default target is launched at once.
	 */
	protected LinkedList<AbstractButton>	m_LaunchButtons = new LinkedList<AbstractButton>();
	
	/**
	 * Fallback image for DICOM storage, used only when no current image exists and it passes the
	 * encapsulated STL support check.
	 */
	private CImage m_saveSTL;
	
	protected static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	protected static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	ActionController m_ActionController;
	private SurfaceController m_SurfaceController;
	/**
	 * When this thread is alive, the launcher polls it every 100 ms and starts the external
	 * program only after it ends.
	 */
	Thread export_progressthread;
	/**
	 * Fallback file list handed to the command line when the export returns no alternative files.
	 */
	LinkedList<String> alternativeImagePathList;
	

	/**
	 * Shows a modal picker with the default launch entry first, then one row per button in
	 * m_LaunchButtons.
	 */
	private void onLaunchApp(Component source)
	{
		if ( m_LaunchButtons.isEmpty() )
		{
			onLaunchApp((String)null);
			return;
		}
		
		// Two columns are built in parallel: buttons go on the left and 32-pixel-high labels on
		// the right, so row i of each side belongs together.
		class LaunchDialog extends RxDialog
		{
			public LaunchDialog()
			{
				super(m_App.getMainFrame(), ResImg.L_LAUNCH_APP, true, false, true);
				JPanel base = PanelFactory.createEmptyPanel(0);
				base.setOpaque(false);
				JPanel left = PanelFactory.createEmptyPanel(1);
				JPanel right = PanelFactory.createEmptyPanel(1);
				base.add(left);
				base.add(right);
				left.setOpaque(false);
				right.setOpaque(false);
				AbstractAction action = new AbstractAction()
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						dispose();
						onLaunchApp((String)null);
						}
				};
				String launchToolTip = ResImg.TIP_LAUNCH_APP;
				// The default target only supplies the label text here; its button launches with a
				// null name, so the worker thread looks up the default target again.
				LaunchTarget target = DbTools.getDefaultLaunchTarget(m_BaseProxy, 0, null, 8);
				if (target != null && target.getName() != null)
					launchToolTip = target.getName();
				
				final AbstractButton realButtonLaunchApp = XRayModule.createButton(action, ResImg.loadIcon("icon_launch_app.png"), ResImg.loadIcon("icon_launch_app_s.png"), null, ResImg.TIP_LAUNCH_APP, false, false, ResImg.L_TB_3DH_LAUNCH, "ResImg.L_TB_3DH_LAUNCH"); //$NON-NLS-1$ //$NON-NLS-2$
				realButtonLaunchApp.setEnabled(true);
				left.add(realButtonLaunchApp);

				final JLabel l = new JLabel(launchToolTip);
				l.setVerticalTextPosition(SwingConstants.CENTER);
				Dimension d = l.getPreferredSize();
				d.height = 32;
				LayoutTools.setComponentSize(l, d.width, d.height);
				right.add(l);
				// Clicking a label disposes the dialog before clicking its button, so the launch
				// never runs while this modal dialog is still open.
				l.addMouseListener(new MouseAdapter()
				{
					@Override
					public void mouseClicked(MouseEvent me)
					{
						dispose();
						realButtonLaunchApp.doClick();
					}
				});
				
				for(final AbstractButton launch:m_LaunchButtons)
				{
					left.add(launch);
					JLabel l1 = new JLabel(launch.getName());
					Dimension d1 = l1.getPreferredSize();
					d1.height = 32;
					LayoutTools.setComponentSize(l1, d1.width, d1.height);
					right.add(l1);
					l1.addMouseListener(new MouseAdapter()
					{
						@Override
						public void mouseClicked(MouseEvent me)
						{
							dispose();
							launch.doClick();
						}
					});
				}
				add(base);
				pack();
			}
			
			@Override
			protected void onOK()
			{
			}
			@Override
			protected int getHelpCode()
			{
				return 0;
			}
		};

		
		// getLocationOnScreen requires the source component to be showing, so this overload must
		// be called from a visible control.
		LaunchDialog ld = new LaunchDialog();
		Point p = source.getLocationOnScreen();
		ld.setLocation(p);
		ld.setVisible(true);
	}
	
	/**
	 * Returns silently without export permission; all remaining work, including the export, runs
	 * on a new thread so the caller does not block.
	 */
	private void onLaunchApp(final String target_name)
	{
		if ( !m_PermissionService.authorizedForExport())
		{
			return;
		}
		
		Thread launcherThread = new Thread(new Runnable() 
		{
			@Override
			public void run()
			{
				boolean isOrthoLaunch = false;
				boolean orthoStudionLauchXML = false;
				m_LaunchTarget = null;

				if ( target_name != null )
				{
					String targetName = target_name;
					// Any name containing the text PRESET_ORTHOSTUDIO counts as an ortho launch,
					// but only an exact case-insensitive match is switched to the surface preset
					// when the surface scan tab is active.
					if(targetName.toUpperCase().contains("PRESET_ORTHOSTUDIO"))
						isOrthoLaunch = true;
					boolean isSurfaceScanTab = (getCurrentUI()  == m_SurfaceScanUI);
					if(targetName.equalsIgnoreCase("PRESET_ORTHOSTUDIO") && isSurfaceScanTab){
						//Select the surface scan preset
						targetName = "PRESET_ORTHOSTUDIO_SURFACE";
						orthoStudionLauchXML = false;
					}
					LinkedList<LaunchTarget> targets = DbTools.getLaunchTargets(m_App.getBaseProxy(), 0);
					for ( LaunchTarget t : targets )
					{
						// The lookup is case-sensitive, unlike the preset checks above; if no name
						// matches, m_LaunchTarget stays null and the user gets the not-configured
						// warning.
						if ( targetName.equals(t.getName()) )
						{
							m_LaunchTarget = t;
							break;
						}
					}
					if(m_LaunchTarget != null){
						// XML launch values are exported instead of image files only when the
						// plain ortho preset's command line contains the %O placeholder.
						if(targetName.equalsIgnoreCase("PRESET_ORTHOSTUDIO") &&
								m_LaunchTarget.getCommandLine() != null && m_LaunchTarget.getCommandLine().contains("%O"))
							orthoStudionLauchXML = true;
					}
					
				}
				else
				{
					LaunchTarget target = DbTools.getDefaultLaunchTarget(m_BaseProxy, 0, null, 8);
					// Without a name, the default target is accepted only if the low byte of its
					// module ID is 5, 6, 7 or 8.
					if ( target != null && ((target.getModuleID() & 0xFF) == 5 
							|| (target.getModuleID() & 0xFF) == 6 
							|| (target.getModuleID() & 0xFF) == 7
							|| (target.getModuleID() & 0xFF) == 8))
					{
						m_LaunchTarget = target;
					}
				}

				if ( m_LaunchTarget == null )
				{
					JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_LAUNCH_APPLICATION_NOT_CONFIGURED, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				boolean stlexport = false;
				// A low byte of 7 exports a surface scan rather than the volume, so the image
				// comes from the surface tab: the selected scan, or else the first listed scan.
				if ((m_LaunchTarget.getModuleID() & 0xFF) == 7 )
				{
					stlexport = true;
				}
				int imageID;
				if(!stlexport){
					CImage cimage = m_ImageController.getCImage();
					if (cimage == null )
					{
						return;
					}
					imageID = cimage.getImageID();
					
				}else{
					// exporting surface
					if(getCurrentUI() !=  m_SurfaceScanUI || m_SurfaceScanUI == null){
						System.out.println("Img3DModule:onLaunchApp:no image to launch with");
						return; // no surface scans
					}
					
					if(m_SurfaceScanUI.getCImageIDForSelected() == 0){
						// nothing selected, take the first one
						ArrayList<Integer> list = m_SurfaceScanUI.getSurfaceScansImageIDs(true);
						if(list == null || list.isEmpty()){
							System.out.println("Img3DModule:onLaunchApp:no image to launch with");
							return; // no surface scans
						}
						imageID = list.get(0);
					}else{
						imageID = m_SurfaceScanUI.getCImageIDForSelected();
					}
					
				}
				
				
				
				// The binning setting is clamped to the range 1 to 3, for example 0 becomes 1, 5
				// becomes 3 and 2 stays 2.
				int binning = CLocalSettings.getIntVal(10, 1, true);
				if ( binning < 1 ) binning = 1;
				else if ( binning > 3 ) binning = 3;
				
				setCursor(WAIT_CURSOR);
				
				
				boolean multiframe = true;

				// The module ID mixes a low-byte kind with flag bits; for example 0x305 gives kind
				// 5, so multiframe stays true, and 0x100 and 0x200 are both set, so includeproface
				// is true and profaceformat is false.
				if (((m_LaunchTarget.getModuleID() & 0xFF) == 6)) {
					multiframe = false;
				}

				boolean includeproface = false;
				
				if (	
						((m_LaunchTarget.getModuleID() & 0x100) >> 8) != 0 ||
						((m_LaunchTarget.getModuleID() & 0x200) >> 8) != 0
					)
				{
					includeproface = true;
				}

				boolean profaceformat = true;

				if (((m_LaunchTarget.getModuleID() & 0x200) >> 8) != 0) {
					profaceformat = false;
				}

				boolean include_fitted = false;
				if (
						((m_LaunchTarget.getModuleID() & 0x400) >> 8) != 0 
						
					)
				{
					include_fitted = true;
				}
				
				boolean skip_volume = false;
				// Kind 8 forces include_fitted on and also sets skip_volume, whatever the 0x400
				// bit says.
				if (
						((m_LaunchTarget.getModuleID() & 0xFF) == 8) 
						
					)
				{
					include_fitted = true;
					skip_volume = true;
				}
				
				String path;
				String fileName;
				// For image 42, single-frame output goes to a temp subfolder named 42 with prefix
				// 42_; multiframe output goes straight to temp as 42.dcm, or as plain 42 for
				// surface export.
				if ( !multiframe )
				{
					File newdir = new File(FileTools.getTempDir() + Integer.toString(imageID));
					if(!newdir.exists())
						newdir.mkdir();
					path = FileTools.getTempDir() + Integer.toString(imageID) + FileTools.getFileSeparator();
					fileName = Integer.toString(imageID)+"_";
				}
				else
				{
					path = FileTools.getTempDir();

					if(stlexport)
					{
						fileName = Integer.toString(imageID);
						
					} else 
					{
						fileName = Integer.toString(imageID)+".dcm";
					}
				}
				
				
				LinkedList<String> altFiles = null;
				try
				{
					System.out.println("Img3DModule:onLaunchApp:exporting data");

					// The XML path runs the action controller's export first, then replaces
					// fileName with the name returned by the launch-values export.
					if (orthoStudionLauchXML) {
						m_ActionController.onExport(true);
						fileName = TransferTools.exportOrthoStudioLauchValues(m_CPatient, m_ImageController.getCImage(), path, m_ImagingProxy);

					}else{
						altFiles = onExportImage(false, true, path, fileName, multiframe, includeproface, profaceformat, include_fitted, skip_volume, binning);
					}
					if ( export_progressthread != null && export_progressthread.isAlive() )
					{
						System.out.println("Img3DModule:onLaunchApp:waiting for export to finish");

						// This blocks the worker thread until any background export finishes, so
						// the external program never sees partial files.
						do
						{
							Thread.sleep(100);
						} while ( export_progressthread.isAlive() );
					}
					System.out.println("Img3DModule:onLaunchApp:export finished");
					
					System.runFinalization();
				}
				catch (Throwable e)
				{
					e.printStackTrace(System.out);
					setCursor(DEFAULT_CURSOR);
					String msg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED_TO_GET_IMAGE;
					RxLogWriter.writeLogMsg(msg, e);
					msg += "\n"; //$NON-NLS-1$
					msg += e.getMessage();
					JOptionPane.showMessageDialog(Img3DModule.this, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				if ( altFiles == null || altFiles.size() < 1 )
				{
					System.out.println("Using altimgpathlist");
					altFiles = alternativeImagePathList;
				}

				// An ortho launch with exactly one file gets an empty second entry appended, so
				// the command line always receives two alternative paths.
				if(altFiles != null && altFiles.size() == 1 && isOrthoLaunch)
					altFiles.add("");
				
				// Single-frame non-XML launches pass the export folder, for example temp plus 42
				// plus the separator; all others pass the full file path.
				if ( !multiframe && !orthoStudionLauchXML )
					fileName = FileTools.getTempDir() + Integer.toString(imageID) + FileTools.getFileSeparator();
				else 
					fileName = path + fileName;
				
				setCursor(DEFAULT_CURSOR);
				
				// The launch path is split into leading arguments, then the target's command-line
				// template is expanded with the patient, file name and alternative files.
				LinkedList<String> cmdList = new LinkedList<String>();
				String launchCommand = m_LaunchTarget.getPath();
				cmdList.addAll(CommandLine.formatLaunchCommand(launchCommand));
				try
				{
					cmdList.addAll(CommandLine.formatCommandLineAsList(
							m_LaunchTarget.getCommandLine(), 
							m_CPatient, 
							fileName, 
							altFiles));
					ProcessBuilder pb = new ProcessBuilder(cmdList);
					RxLogWriter.writeLogMsg("Launching: " + cmdList.toString()); //$NON-NLS-1$
					// The process is started and not waited on; only failures to build or start it
					// are reported, with the full command in the log and dialog.
					pb.start();
				}
				catch (Throwable e)
				{
					String msg = ResImg3D.MSG_LAUNCH_APPLICATION_FAILED  + " " + m_LaunchTarget.getName() + "\n" + launchCommand + "\nCommand Line: " + cmdList.toString() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					RxLogWriter.writeLogMsg(msg, e);
					msg += e.getMessage();
					JOptionPane.showMessageDialog(Img3DModule.this, msg, ResImg.L_LAUNCH_APP, JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		launcherThread.start();
	}
	
	/**
	 * Returns without action when there is no storage AE and the client is not in viewer mode, or
	 * when no image can be found.
	 */
	private void onDicomStorage()
	{
		CDicomAe stoargeAE = m_ImagingServices.getStorageAE(this);
		Boolean isViewer = RxProperties.getBoolProperty( RxProperties.KEY_B_IS_VIEWER);
		if ( stoargeAE == null &&!isViewer)
			return;  // No storage AE available and not running as viewer
		
		String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWorkstation.getDeviceID());
		
		//Check if surface scan should be exported
		CImage cimage = m_ImageController.getCImage();
		// With no current volume, the saved STL is tried first and then the surface controller's
		// current scan.
		if(cimage == null){
			if(m_saveSTL != null && PMEncapsulatedSTLIOD.isDICOMSupportedSurfaceObj(m_saveSTL)){
				cimage = m_saveSTL;
			}else if(m_SurfaceController != null && m_SurfaceController.getCurrentScan() != null){
				cimage = m_SurfaceController.getCurrentScan();
			}
		}
		if(cimage == null)
			return;  // nothing to store
		CDecodedImage cdimage = new CDecodedImage( cimage );
		// The window center is the voxel cube level minus 1000, for example level 1400 gives
		// center 400; both window values are also written back as attributes on the source image.
		cdimage.m_WindowCenter = m_ImageController.getVoxelCubeLevel()+Integer.parseInt("-1000");
		cdimage.m_WindowWidth  = m_ImageController.getVoxelCubeWindow();

		cimage.replaceAttribute(181, cdimage.m_WindowCenter);
		cimage.replaceAttribute(180, cdimage.m_WindowWidth);
		LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();
		cdimages.add(cdimage);
		CStudy cstudy = null;
		
		
		// Each visible surface overlay is added as a separate image
		CSurfaceOverlay surfaceOverlay = null;
		byte[] stlData = null;
		
		LinkedList<CSurfaceOverlay> overlays = cimage.getCSurfaceOverlays();
		LinkedList<CSurfaceOverlay> visibleOverlays = new LinkedList<CSurfaceOverlay>();
		if(overlays != null && ! overlays.isEmpty())
		{
			for(CSurfaceOverlay so :overlays)
			{
				if(so.isVisible())
					visibleOverlays.add(so);
			}
		}
		// Each visible overlay becomes its own clone of the decoded image, holding only that
		// overlay and with its type and subtype reset, so N visible overlays give N+1 images.
		if(!visibleOverlays.isEmpty())
		{
			for(CSurfaceOverlay so :visibleOverlays)
			{
				try
				{
					// export all visible as separate files
					CDecodedImage cdImplant = cdimage.cloneImage();
					cdImplant.getCImage().getCSurfaceOverlays().clear();
					cdImplant.getCImage().addSurfaceOverlay(so);
					cdImplant.getCImage().getImageInfo().setImageType(8);
					cdImplant.getCImage().getImageInfo().setImageSubType(151);
					cdimages.add(cdImplant);
				}
				catch (Exception e)
				{
					JOptionPane.showMessageDialog(Img3DModule.this, e, "Failed to set STL overlay", JOptionPane.ERROR_MESSAGE);					
				}
				
			}
		}		
		
		// No study is chosen here, so the dialog receives a null study along with the collected
		// image list.
		DicomStorage3DDlg dicomStorageDlg = new DicomStorage3DDlg(m_App, m_VoxelCubeUI, m_BaseProxy, m_ImagingProxy, m_CPatient, m_CUser, stoargeAE, clientAeTitle, cdimages, cstudy);
		dicomStorageDlg.setVisible(true);
	}

	public IImagingServices getImagingServices()
	{
		return m_ImagingServices;
	}
	
	/**
	 * Needs printing permission; sends a non-DICOM print to whichever UI is current through its
	 * onSave2D.
	 */
	protected void onPrint(ActionEvent event)
	{
		if ( !m_PermissionService.authorizedForPrinting()) return;
		
		boolean printing = true;
		boolean dicom = false;
		getCurrentUI().onSave2D(m_ImagingServices, printing, dicom);
	}

	/**
	 * Same as onPrint, except that the dicom flag is true so the current UI produces a DICOM
	 * print.
	 */
	protected void onDicomPrint()
	{
		if ( !m_PermissionService.authorizedForPrinting()) return;
		
		boolean printing = true;
		boolean dicom = true;
		getCurrentUI().onSave2D(m_ImagingServices, printing, dicom);
	}

}
