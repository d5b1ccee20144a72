package renvitec.smiledesign;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.filechooser.FileFilter;

import belsatec.cloud.CloudPackageInputHandler;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.IPermissionService;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;
import renvitec.module.XRayModule;
import renvitec.smiledesign.controllers.ControlWithPointsController;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.IntraImageOverlay;
import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.IntraObjectBrowserGroup;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SmileDesignImageList;
import renvitec.ui.MainImageFrame;

import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.IpFile;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import romexis_lib_resource.types.CPatient;

/**
 * Smile design workspace UI. It keeps the open project, the paint listeners drawn over the image
 * control, and the controller that is active for editing. Each overlay has at most one paint
 * listener registered; the smile area draws at z-order 30 and the intra-oral overlay at 15.
 */
public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {
	protected CPatient m_Patient; // SmileDesign CPatient object
	protected MainImageFrame m_ImageFrame;
	protected IRxApplication m_App;
	protected IImagingProxy m_ImagingProxy;
	private final JPanel m_Panel;
	private JPanel m_FadePanel;
	SmileDesignImageList m_ProjectImageBrowser;
	JSlider m_TransparencyIntraSlider;

	public Project m_Project;

	private IControl m_SmileAreaControl;
	private IControl m_IntraControl;
	private IControl m_Control;
	private IController m_Controller;
	private ImageControlHandler m_ImageControlHandler = null;
	private ImagePaint m_TeethContolPaintListener;
	private ImagePaint m_SmileAreaPaintListener;
	private ImagePaint m_IntraContolPaintListener;

	SmileDesignDB m_DB;

	private ControlWithPointsController m_SmileAreaController;
	private TeethHolderController m_TeethHolderController;
	private IPermissionService m_PermissionService;
	IntraObjectBrowserGroup m_ObjectBrowserIOGroup;

	/**
	 * State 1 creates or reuses the shell's smile area, wires a new controller and paint listener,
	 * and turns edit mode on. Any other state only turns edit mode off. Nothing happens without a
	 * project, a shell and a selected image.
	 */
	protected void onSmileArea(int state) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;
		ImageControl imageControl = this.getImageControl();
		Shell shell = (Shell) m_Project.getShell();
		TeethHolder th = (TeethHolder) shell.getTeethHolder();
		LayerImage li = (LayerImage) shell.getSelectedImage();
		SmileArea smile = (SmileArea) shell.getSmileArea();
		boolean bScale = false;
		boolean bCreatedNew = false;

		if (li == null)
			return;

		double cimageCalib;
		boolean imageCalibrated = false;
		CImage cimage = li.getDecodedImage().getCImage();
		cimageCalib = cimage.getCalibScale();
		if (cimage.isCalibrated() == false) {
			// we use default calibration if image is not calibrated
			cimageCalib = (float) li.getDecodedImage().getCImage()
					.getDefaultPixelSize_mm();
			System.out.println("image not calibrated, using default calibration: " + cimageCalib);
		} else {
			// image has calibration
			imageCalibrated = true;
			System.out.println("got cimage calib: " + cimageCalib);
		}

		if (state == 1) {
			// intra images (type 1) are not supported
			if (li.getType() == 1) {
				System.out.println("not supported for intra image");
				return;
			}

			// The teeth holder's paint listener is removed before the smile area is drawn, so both
			// never paint at the same time.
			if (m_TeethContolPaintListener != null) {
				m_ImageControlHandler
						.unregisterPaintListener(m_TeethContolPaintListener);
				m_TeethContolPaintListener = null;
			}

			// create new SmileArea if not already created
			if (smile == null) {
				System.out.println("Create new SmileArea()");
				SmileArea smile2 = new SmileArea(null);
				boolean bPosFound = false;
				bCreatedNew = true;

				if ((th != null) && (bPosFound == false)) {
					// Use TeethHolder as model for SmileArea
					Point2D thCenter = th.getTeethCenterLocation();
					System.out.println(" setLocation to TeethHolder location: "
							+ thCenter.getX() + "," + thCenter.getY());
					smile2.setLocation(thCenter);

					// scale smileArea to TeethHolder dimensions
					double thw = th.getWidth() * 1.2;
					Rectangle2D smileRect = smile2.getBounds2D();
					double sw = smileRect.getWidth();
					double sh = smileRect.getHeight();
					double thScale = thw / sw;
					smile2.setLocation(thCenter.getX(), thCenter.getY());
					System.out.println(" setScale th.Width :" + thw
							+ ", smile.width: " + sw + " , thScale: " + thScale);
					smile2.scale(thScale);
					smile2.setInitialScale(thScale);
					bScale = false;
					bPosFound = true;
				}

				if (bPosFound == false) {
					// if Intra image is present we can locate the Smile Area by default
					System.out.println("using intra image location on face");
					LayerImage intraImage = (LayerImage) shell.getIntraImage();
					if (intraImage != null) {
						double scale = intraImage.getIntraImageScale();
						double dx = intraImage.getIntraImageOffsetX();
						double dy = intraImage.getIntraImageOffsetY();
						double dx4, dy4; // location
						dx4 = dx;
						// The smile area is placed a quarter of the scaled intra image height
						// below its offset. For example, scale 0.5 and height 800 move it 100
						// down.
						dy4 = dy + (scale * intraImage.getHeight() / 4.0);

						// scale smileArea to Intra image dimensions
						Rectangle2D smileRect = smile2.getBounds2D();
						double sw = smileRect.getWidth();
						double sh = smileRect.getHeight();
						// The width is matched to the scaled intra image. For example, scale 0.5,
						// width 1000 and smile width 250 give 2.0.
						double thScale = scale * intraImage.getWidth() / sw;

						smile2.setLocation(new Point2D.Double(dx4, dy4));
						smile2.scale(thScale);
						smile2.setInitialScale(thScale);
						bScale = false;
						bPosFound = true;
					}
				}

				if ((bPosFound == false)) {
					// Locate at center of displayed image
					Rectangle controlBounds = imageControl.getBounds();
					Point offset = imageControl.getImageView().getOffset();
					double scale = imageControl.getZoomFactor();
					// This converts the control's visible centre to image coordinates, and the
					// +0.5 rounds to the nearest pixel. For example, width 800, offset.x -200 and
					// zoom 2 give (400 + 200) / 2 = 300.
					int x2 = (int) ((((controlBounds.getWidth() / 2.0) + (-offset.x)) / scale) + 0.5);
					int y2 = (int) ((((controlBounds.getHeight() / 2.0) + (-offset.y)) / scale) + 0.5);
					System.out.println(" setLocation to center of image: " + x2
							+ "," + y2);

					smile2.setLocation(new Point2D.Double(x2, y2));
					bScale = true;
					bPosFound = true;
				}

				m_Project.getShell().addControls(smile2);
				smile = smile2;
				setDefaultSliderValuesSmileArea();
				setSliderValuesToSmileArea(smile);
			}

			// register SmileArea
			if (m_SmileAreaPaintListener != null) {
				m_ImageControlHandler
						.unregisterPaintListener(m_SmileAreaPaintListener);
				m_SmileAreaPaintListener = null;
			}

			m_SmileAreaPaintListener = new ImagePaint(shell, imageControl,
					smile);
			m_ImageControlHandler.registerPaintListener(
					m_SmileAreaPaintListener, 30);
			setSliderValuesToObjectBrowser();

			// set initial image to control
			ImageControl ctrl = getImageControl();
			if (ctrl != null && smile != null) {
				smile.setImage(ctrl.getImageView());
			}

			// initialize controller
			ControlWithPointsController controller = new ControlWithPointsController(imageControl, smile);
			smile.setContoller(controller);

			// The caliber must be set before preScale and before setScale reads the resulting
			// scale.
			if (imageCalibrated) {
				// use image calibration information to prescale SmileArea
				System.out.println("Prescale to calib:" + cimageCalib);
				controller.setCaliber(cimageCalib);

				if (bScale) {
					smile.preScale();
				}
				controller.setScale(smile.getScale());
				controller.setDotScale(2.0);
			} else {
				// prescale by generic guess
				double centerpart = imageControl.getImageView()
						.getImageWidth() / 3;
				double imageScale = 1.0;
				imageScale *= (centerpart / 300.0);
	
				double calval = 1.0/(10.0*imageScale);
				System.out.println("Prescale to imageScale:" + imageScale
						+ " setCaliber: " + calval);

				controller.setCaliber(calval*2.0);
				if (bScale) {
					smile.preScale();
				}
				controller.setScale(smile.getScale());
				controller.setDotScale(2.0);
			}

			m_Control = smile;
			m_Controller = controller;
			m_SmileAreaController = controller;

			// register controller events
			this.onEnableController(imageControl, m_Controller, 101);
			imageControl.getImagePanel().repaint();
			shell.setModified();
			this.createUndoCommandCreateSmileArea(smile);
			smile.setVisible(true);
			smile.setEditModeOn(true);

		} else {
			if (smile != null)
				smile.setEditModeOn(false);
		}
		// This runs for both states, so the teeth holder always points at the current smile area,
		// which may be null.
		ImageControl ctrl = getImageControl();
		if (ctrl != null) {
			if (smile != null)
				smile.setImage(ctrl.getImageView());
			if (th != null)
				th.setSmileArea(smile);
		}

		this.setButtonState(104, true);
		this.m_SmileAreaControl = m_Control;
		updateObjectBrowser();
	}

	/* adds Teethline to the ImageControl. Information comes from the SmileArea object */
	public void onSmileAreaLine(int state) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;
		ImageControl imageControl = getImageControl();
		Shell shell = (Shell) m_Project.getShell();

		if (state == 1) {
			System.out.println("onSmileAreaLine on");
			SmileArea smile = (SmileArea) shell.getSmileArea();
			if (smile != null)
				smile.setVisible(true);
			TeethHolder th = (TeethHolder) shell.getTeethHolder();
			if (th != null)
				th.setSmileArea(smile);
		} else {
			System.out.println("onSmileAreaLine off");
			SmileArea smile = (SmileArea) shell.getSmileArea();
			if (smile != null)
				smile.setVisible(false);
			TeethHolder th = (TeethHolder) shell.getTeethHolder();
			if (th != null)
				th.setSmileArea(null); // no smile line paint
			// check if need to reset the teethHolderButton
			if (m_TeethHolderController == null)
				m_ImageFrame.setTeethHolderButtonState(false);
		}
		imageControl.getImagePanel().repaint();
		setButtonState(107, (state == 1 ? true : false));
		this.setButtonState(104, true);
		updateObjectBrowser();
	}

	/**
	 * This shows or hides the intra-oral image as an overlay. The overlay is drawn only while a
	 * face photo (type 0) is selected; otherwise the hide path runs even for state 1.
	 */
	public void onShowIntraOral(int state) {
		if (m_Project == null)
			return;
		if (m_Project.getShell() == null)
			return;

		Shell shell = (Shell) m_Project.getShell();
		ImageControl imageControl = getImageControl();
		LayerImage li = (LayerImage) shell.getIntraImage();
		LayerImage currentImage = (LayerImage) shell.getSelectedImage();
		LayerImage faceImage = (LayerImage) shell.getFaceImage();

		if (li == null) {
			return;
		}

		li.setVisible(state == 1);
		System.out.println("onShowIntraOral - intra is visible: " + li.isVisible());

		// overlay is shown only on a face photo (type 0)
		if (state == 1 && currentImage != null
				&& currentImage.getType() == 0) {
			// The overlay is built once from the saved position and kept while visible. Hiding
			// drops it, so the next show rebuilds it.
			if (m_IntraControl == null) {
				m_IntraControl = new IntraImageOverlay(imageControl, li.getOriginalImage());
				((IntraImageOverlay) m_IntraControl).restoreIntraPosition(li, faceImage);
				// m_TransparencyIntraSlider must already exist here.
				m_IntraControl.setTransparency(m_TransparencyIntraSlider.getValue());
			}
			// register intraoral image
			if (m_IntraContolPaintListener != null) {
				m_ImageControlHandler.unregisterPaintListener(m_IntraContolPaintListener);
				m_IntraContolPaintListener = null;
			}

			if (m_IntraContolPaintListener == null) {
				m_IntraContolPaintListener = new ImagePaint(shell, imageControl, m_IntraControl);
				m_ImageControlHandler.registerPaintListener(m_IntraContolPaintListener, 15);
				System.out.println("onShowIntraOral - registerPaintListener ZORDER_INTRAORAL");
			}

			setButtonState(106, true);
			setButtonState(104, true);

		} else {
			if (m_IntraContolPaintListener != null) {
				m_ImageControlHandler
						.unregisterPaintListener(m_IntraContolPaintListener);
				// The overlay is cleared only when a listener was registered; otherwise
				// m_IntraControl is left as it was.
				m_IntraControl = null;
				m_IntraContolPaintListener = null;
				System.out
						.println("onShowIntraOral - unregisterPaintListener ZORDER_INTRAORAL");
			}
			setButtonState(106, false);
			setButtonState(104, true);
			setButtonState(101, false);
		}
		getImageControl().repaint();
		updateObjectBrowser();

		if (m_ObjectBrowserIOGroup != null) {
			m_ObjectBrowserIOGroup.setEyeButtonSelected(state == 1);
		}
	}

	float m_FadePercent = 1.0f;

	protected Point2D m_IntraOffset;

	private SmileDesignPresentation m_Presentation;

	private ProgressMonitor m_ProgressMonitor;

	private void createFadePanel() {
		m_FadePanel = new JPanel();
		m_FadePanel.setLayout(new BoxLayout(m_FadePanel, BoxLayout.X_AXIS));
		m_FadePanel.setOpaque(false);
	}

	/**
	 * The arrays are sized by task_titles, so task_hints and task_icons need at least as many
	 * entries; extra entries are ignored. The index c is passed to each PseudoButtonPanel.
	 */
	public void createTaskPanel(JPanel panel, String[] task_titles,
			String[] task_hints, Icon[] task_icons, AbstractAction action) {
		// Input tasks
		JPanel[] input_panels;
		PseudoButtonPanel[] input_pbps;
		input_panels = new JPanel[task_titles.length];
		input_pbps = new PseudoButtonPanel[task_titles.length];
		int c = 0;
		for (JPanel pan : input_panels) {
			input_pbps[c] = new PseudoButtonPanel(null, c, action,
					task_icons[c], task_titles[c], task_hints[c]);
			c++;
		}

		if ((input_pbps != null) && (input_pbps.length > 0)) {
			Dimension dim = input_pbps[0].getMinimumSize();
			// A huge maximum width lets the buttons stretch across the panel while keeping their
			// minimum height.
			dim.width = 9999;
			for (JPanel pan : input_pbps) {
				pan.setMaximumSize(dim);
			}
			for (JPanel pbp : input_pbps) {
				panel.add(pbp);
			}
		}
	}
	
	
	public void createExportTaskPanel(JScrollPane scrollPane, JPanel panel, String[] task_titles,
			String[] task_hints, Icon[] task_icons, AbstractAction action) {
		// Input tasks
		JPanel[] input_panels;
		PseudoButtonPanel[] input_pbps;
		input_panels = new JPanel[task_titles.length];
		input_pbps = new PseudoButtonPanel[task_titles.length];
		int c = 0;
		for (JPanel pan : input_panels) {
			input_pbps[c] = new PseudoButtonPanel(scrollPane, c, action,
					task_icons[c], task_titles[c], task_hints[c]);
			c++;
		}

		if ((input_pbps != null) && (input_pbps.length > 0)) {
			for (JPanel pan : input_pbps) {
				PseudoButtonPanel pp = (PseudoButtonPanel)pan;
				// The width padding strut is removed so export buttons take only their content
				// width inside the scroll pane.
				if (pp.m_WidthPaddingStrut != null)
					pp.getContents().remove(pp.m_WidthPaddingStrut);
			}
			for (JPanel pbp : input_pbps) {
				panel.add(pbp);
			}
		}
		// Revalidation is needed because components were added to a panel that may already be
		// shown.
		panel.revalidate();
	}
	
	
	public void createImportTasksPanel(JPanel panel) {
		// Input tasks
		String[] input_task_titles = new String[] { ResImg.L_IMPORT };
		// Only one title exists, so only the first hint and icon are used.
		String[] input_task_hints = new String[] { null, null };

		Icon[] input_task_icons = new Icon[] {
				ResImg.loadIcon("icon_import.png", false),
				ResImg.loadIcon("icon_import.png", false) };

		/*
		 * this is where we decide what to do with mouse clicks, etc
		 */
		AbstractAction launchActions = new AbstractAction() {
			private static final long serialVersionUID = 1;

			public void actionPerformed(ActionEvent ae) {
				switch (ae.getID()) {
				// Event ID 0 is the only one handled, and it starts the import.
				case 0:
					onImportButton();
					break;
				default:
					break;
				}
			}
		};

		createTaskPanel(panel, input_task_titles, input_task_hints,
				input_task_icons, launchActions);
	}

	/**
	 * Select image or project file to import
	 */
	public String selectFileRx(String currentDir) {
		File[] selectedFiles;
		// A null currentDir passes a null start directory to the chooser.
		File lastf = (currentDir != null) ? new File(currentDir) : null;

		// We change LookAndFeel to get JFileChooser dialog to look better
		UITools.setSystemLookAndFeel();

		RxFileFilter filter;

		// Add filters for the file types we accept
		filter = new RxFileFilter();
		filter.addExtension("jpg");
		filter.addExtension("jpeg");
		filter.addExtension("tif");
		filter.addExtension("tiff");
		filter.addExtension("png");
		filter.addExtension("bmp");
		filter.addExtension("zip");
		filter.setDescription("JPG, TIF, PNG & BMP Images, SmileDesignProject");

		selectedFiles = UITools.openFileChooser(m_App.getMainFrame(), filter, lastf, null, null,
				false,
				true,
				false,
				false,
				false,
				true
				);

		File file = null;
		
		// change back to romexis laf
		UITools.setRomexisLookAndFeel();

		// return selected filename 
		if (selectedFiles != null && selectedFiles.length>0) {
			file = selectedFiles[0];
			file.getAbsolutePath();
			return selectedFiles[0].getAbsolutePath();
		}
		return null;
	}

	/**
	 * Select export file
	 */
	public String selectExportFile(String currentDir) {
		// We change LookAndFeel to get JFileChooser dialog to look better
		UITools.setSystemLookAndFeel();
		String folder = "";
		// Read path from preferences
		Preferences prefs = null;
		prefs = Preferences.userRoot().node(this.getClass().getName());

		// Set pathname into chooser and match with file type
		JFileChooser chooser = new JFileChooser(prefs.get("Romexis.SmileDesign.LastUsedFolder", new File(".").getAbsolutePath()));
		chooser.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setDialogTitle("SmileDesign image export to file");

		chooser.setApproveButtonText("OK");
		chooser.addChoosableFileFilter(new FileFilter() {
			String description = "Image Files (*.PNG, *;JPG)";
			String extension = "png, jpeg, jpg, bmp";

			@Override
			public String getDescription() {
				return description;
			}

			@Override
			public boolean accept(java.io.File f) {
				if (f == null) {
					return false;
				}
				if (f.isDirectory()) {
					return true;
				}
				String name = f.getName().toLowerCase();
				// Extensions are split on commas with optional spaces and compared with the
				// lowercased name. Directories are accepted so the user can navigate.
				for (String ext : extension.split(",\\s*")) {
					if (name.endsWith("." + ext)) {
						return true;
					}
				}
				return false;
			}
		});
		// Show dialog; this method does not return until the dialog is closed
		int returnVal = chooser.showSaveDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			folder = file.getAbsolutePath();
		}
		// change back to romexis lookAndFeel
		UITools.setRomexisLookAndFeel();

		// Always save path
		prefs.put("Romexis.SmileDesign.LastUsedFolder", folder);

		// On cancel this is the empty string, which is also what gets stored.
		return folder;
	}

	/*
	 * Handles the Import button action from the GUI. If image is not applied to
	 * a project a new project is created.
	 */
	public void onImportButton() {
		// The current control is finished before the permission check, so it ends even if the
		// import is refused.
		this.finishCurrentControl();
		if (!m_PermissionService.authorizedForImport())
			return;
		// select files to import
		String fname = selectFileRx(null);
		if (fname == null) {
			return;
		}
		// check for filetype
		String ext = "";
		int i = fname.lastIndexOf('.');
		// A name without a dot gets an empty extension and is imported as a face photo. Only
		// "zip", in any case, is treated as a case file.
		if (i >= 0) {
			ext = fname.substring(i + 1);
		}
		if (fname == null || ext == null)
			return;
		
		if (ext.toLowerCase().compareTo("zip") == 0)
			onImportCasefile(fname);
		else
			onImportFacePhoto(fname);
	}

	private void onImportCasefile(String filename) {
		// The open project is saved before the case import starts.
		saveProjectToDatabase();
		File importzip = new File(filename);
		System.out
				.println("SmileDesign::onImportCasefile - waiting for images");
		CloudPackageInputHandler cloudInputHandler = new CloudPackageInputHandler(
				getDialogParent(), m_App, m_App.getResourceProxy(), m_App
						.getImagingProxy(), null);
		CCloudCase cCase = null;
		try {
			m_ImageFrame.getMainPanel().setCursor(
					Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			cCase = cloudInputHandler.importCloudCaseZip(importzip, m_Patient,
					true);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return;
		} finally {
			m_ImageFrame.getMainPanel().setCursor(
					Cursor.getDefaultCursor());
		}

		return;
	}

	private void onImportFacePhoto(String fname) {
		// here we read the selected file from disk
		BufferedImage img = null;
		// A missing file or a failed read leaves img null, and nothing further is imported.
		if (fname != null && new File(fname).exists()) {
			try {
				m_ImageFrame.getMainPanel().setCursor(
						Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				long startTime = System.currentTimeMillis();
				String ext = "";
				int i = fname.lastIndexOf('.');
				if (i >= 0) {
					ext = fname.substring(i + 1);
				}

				img = (BufferedImage) IpFile.readAsBufferedImage(fname, ext);
				if (img != null) {
					System.out.println(" READING IMAGE (" + img.getWidth()
							+ "," + img.getHeight() + ")");
				}
				long estimatedTime = System.currentTimeMillis() - startTime;
				// Elapsed time is truncated to whole seconds, so 1999 ms prints 1s.
				System.out.format("image loaded in %ds\n",
						(int) ((estimatedTime) / 1000.0));

				img = ImageTools.createCopy(img);
				m_ImageFrame.getMainPanel().setCursor(
						Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			} catch (Exception e) {
				m_ImageFrame.getMainPanel().setCursor(
						Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}

		if (img != null) {
			Shell shell = null;

			// first check if we need to create new Project for this image
			if (m_Project == null) {
				m_Project = new Project(this);
				m_ProjectImageBrowser.setProject(m_Project);
			}

			// layerimage from buffered image, type 0 is a face photo
			LayerImage li = new LayerImage(img);
			li.setType(0);
			li.updateDisplayImage();
			System.out.println("created layerimage: " + li.getId());
			CDecodedImage cdImage = li.getDecodedImage();
			CImage cimg = cdImage.getCImage();
			
			// set image as SmileDesign photo
			cimg.setSmileDesignSmilePhotoImage();
			
			// save image to DB
			CImage saved = m_DB.saveImage(cimg);
			MultiImageFrame.updateThumbnail(cdImage, m_ImagingProxy, m_Panel);
			// A shell is created and the browser refreshed only when the database save returned an
			// image.
			if (saved != null) {
				System.out.println("onImportFacePhoto - createShell");
				// add image to a new shell in the current project
				shell = (Shell) m_Project.createShell();

				shell.addImage(li, true);
				System.out.println("onImportFacePhoto - new shell id: "
						+ shell.getId());
				
				m_Project.setShell(shell);

				update2DModule(cdImage); // update 2D module image set for
				// imported images

				sortAllByDateDesc();
				updateImageBrowserUI();
				shell.setModified();
			} else
				System.out
						.println("onImportFacePhoto - image save to DB failed");
			
			ImageControl ctrl = getImageControl();
			onSelectImage(shell);
			ctrl.zoomToFit();
		}

	}

	private void update2DModule(CDecodedImage cdImage) {
		// The 2D module is looked up through the imaging service provider. If it is not present,
		// the image is only added to smile design.
		XRayModule m_XRayModule;
		// update 2D module image set for imported images
		m_XRayModule = (XRayModule) (m_App
				.getServiceProvider(IImagingServices.class));
		if (m_XRayModule != null) {
			m_XRayModule.addImage(cdImage);
		} else {
			return;
		}

	}

}
