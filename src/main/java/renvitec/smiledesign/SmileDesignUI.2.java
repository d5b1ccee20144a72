package renvitec.smiledesign;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageControlHandler;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;
import renvitec.smiledesign.controllers.AlignController;
import renvitec.smiledesign.controllers.RotateAndScaleController;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.controls.IntraImageOverlay;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.smiledesign.ui.LayerImage;
import renvitec.smiledesign.ui.SmileDesignImageList;
import renvitec.ui.ColorSelectionStripe;
import renvitec.ui.MainImageFrame;

import romexis_laf.LAFConstants;

import sellemex.iclient.IImageLoadListener;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;

public class SmileDesignUI implements IImgOverviewListener, IImageLoadListener {
	protected MainImageFrame m_ImageFrame;
	SmileDesignImageList m_ProjectImageBrowser;
	
	JSlider m_TransparencyIntraSlider;
	public Project m_Project;

	private IControl m_IntraControl;
	private IController m_Controller;

	private ImageControlHandler m_ImageControlHandler = null;
	
	private TeethHolderController m_TeethHolderController;
	
	LinkedList<AbstractButton> m_ImportButtons = new LinkedList<>();
	LinkedList<AbstractButton> m_OutputButtons = new LinkedList<>();
	LinkedList<AbstractButton> m_ExportButtons = new LinkedList<>();
	
	private JPanel createUpperToolBar(){
		Action action=null;
		AbstractButton button = null;
		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onImportButton();
			}
		};
		button = UITools.createButton(action, ResImg.loadIcon("icon_import.png", false), ResImg.loadIcon("icon_import_s.png", false),
				ResImg.TIP_IMPORT, false, ResImg.L_IMPORT, "ResImg.L_IMPORT");
		m_ImportButtons.add(button);
		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onPrint(0);
			}
		};		
		button = UITools.createButton(action, ResImg.loadIcon("icon_print.png", false), ResImg.loadIcon("icon_print_s.png", false),
				ResImg.TIP_PRINT_EDITOR, false, "Print", "Print");
		m_OutputButtons.add(button);
		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onSaveReport();
			}
		};
		button = UITools.createButton(action, ResImg.loadIcon("i_report_1.png", false), ResImg.loadIcon("i_report_s.png", false),
				ResImg.L_SMILEDESIGN_CREATE_REPORT, false, ResImg.L_CREATE_REPORT, "ResImg.L_CREATE_REPORT");		
		m_OutputButtons.add(button);
		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportCADCAM();
			}
		};
		button = UITools.createButton(action, ResImg.loadIcon("i_cadcam_export.png", false), 
				ResImg.loadIcon("i_cadcam_export_s.png", false),
				ResImg.L_CADCAM_EXPORT+" ", false, ResImg.L_CADCAM_EXPORT, "ResImg.L_CADCAM_EXPORT");		
		m_OutputButtons.add(button);
		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportCloud();
			}
		};
		button = UITools.createButton(action, ResImg.loadIcon("i_cloud_export.png", false), 
				ResImg.loadIcon("i_cloud_export_s.png", false),
				ResImg.TIP_EXPORT_CLOUD, false, ResImg.L_CLOUD_EXPORT, "ResImg.L_CLOUD_EXPORT");		
		m_OutputButtons.add(button);
		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onExportImage();
			}
		};
		
		button = UITools.createButton(action, ResImg.loadIcon("i_export_32.png", false), ResImg.loadIcon("i_export_32_s.png", false),
				ResImg.TIP_EXPORT, false, ResImg.L_EXPORT, "ResImg.L_EXPORT");
		m_ExportButtons.add(button);
		
		// Buttons are grouped into import, output and export panels. Glue pushes the output group
		// right and a 48-pixel strut separates it from export.
		JPanel buttons = PanelFactory.createEmptyPanel(0);
		buttons.setOpaque(false);
		
		RomexisToolBar.registerMainToolBar(buttons, RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_HORIZONTAL, ResApp.T_SMILEDESIGN);
		buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_IMPORT, m_ImportButtons, 0, RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_HORIZONTAL, 
																		RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_HORIZONTAL_S1, false, false));
		buttons.add(Box.createHorizontalGlue());
		buttons.add(RomexisToolBar.createToolBarPanel("Output", m_OutputButtons, 0, RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_HORIZONTAL, 
																  RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_HORIZONTAL_S2, false, false));
		buttons.add(Box.createHorizontalStrut(48));
		buttons.add(RomexisToolBar.createToolBarPanel(ResImg.L_EXPORT, m_ExportButtons, 0, RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_HORIZONTAL, 
																RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_HORIZONTAL_S3, false, false));		

		buttons.setOpaque(false);
		buttons.setBackground(LAFConstants.GREY1);
		Border empty = BorderFactory.createEmptyBorder(0,0,0,0);
        Border rounded = RoundedBorder.createRoundedBorder(8, 1.0F, LAFConstants.GREY2, LAFConstants.GREY1, LAFConstants.GREY1);
        buttons.setBorder(BorderFactory.createCompoundBorder(empty, rounded));
		return buttons;
	}
	
	/**
	 * The undo command gets the new slider value and the old intra transparency, so the old value
	 * must be read before setTransparency() overwrites it.
	 */
	protected void onTransparencySliderIntraChange(ChangeEvent e) {
		Shell shell = (Shell) m_Project.getShell();
		if (m_IntraControl != null){
			((IntraImageOverlay)m_IntraControl).setTransparency(m_TransparencyIntraSlider.getValue());
			LayerImage intra = (LayerImage) shell.getIntraImage();
			if (intra != null){
				createUndoCommandSliders((JSlider)e.getSource(), m_TransparencyIntraSlider.getValue(), intra.getTransparency());
				intra.setTransparency(m_TransparencyIntraSlider.getValue());
				shell.setModified();
			}
		}
		else if (m_Controller instanceof RotateAndScaleController){
			((RotateAndScaleController)m_Controller).setTransparency(m_TransparencyIntraSlider.getValue());
			shell.setModified();
		}
	}

	/**
	 * Sets the same transparency as the slider handler but records no undo command.
	 */
	protected void setTransparencyIntraValue(int value){
		Shell shell = (Shell) m_Project.getShell();
		if (m_IntraControl != null){
			((IntraImageOverlay)m_IntraControl).setTransparency(value);
			LayerImage intra = (LayerImage) shell.getIntraImage();
			if (intra != null){
				intra.setTransparency(value);
				shell.setModified();
			}
		}
	}

	private AbstractAction createButtonAction() {
		AbstractAction toolsActions = new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent ae) {
				int id = ae.getID();
				int state = 0;
				
				// Nothing runs unless an image is open, so no control is finished and no handler
				// is called while nothing is shown.
				if (!isImageOpen()) {
					System.out.println("no image open");
					return;
				}
				state = 0;
				// The toggle state comes from the source button's selection; a source that is not
				// an AbstractButton always gives state 0.
				if (ae.getSource() instanceof AbstractButton) {
					AbstractButton abtn1 = (AbstractButton) ae.getSource();
					state = abtn1.isSelected() ? 1 : 0;
				} 

				if (m_Project != null && m_Project.getShell() != null) {
					// These ids repaint and return when the event carries modifier value 110,
					// before the current control is finished and before the switch.
					if (ae.getModifiers() == 110
							&& (id == 106 || id == 104 || id == 107 || id == 105 || id == 111)) {
						System.out.println(" deselect skipped for view button id:" + id);
						getImageControl().repaint();
						return;
					}
					else if (id!=110 && id!=108 && ae.getModifiers() != 200 && 
							id != 201 && id!=111 && id!=118) {
						finishCurrentControl(); // on mode button change finish possible previous ui-control
						getImageControl().repaint();
					}
					
					// For these ids a state of 0 only re-checks the mask and returns, so their
					// handlers below are reached only with state 1, except id 200, which has no
					// case.
					if (state == 0
							&& (102 == id || 101 == id || 113 == id
									|| 114 == id || 115 == id || 116 == id || 117 == id || 200 == id)) {
						checkForMask();
						getImageControl().repaint();
						return;
					}
					// The event id picks the handler. Ids with no case fall through to the repaint
					// only.
					switch (id) {
					case 100:
						onAlignImageFacialAnalysis(state);
						break;
					case 101:
					case 112:
					case 113:
					case 114:
					case 115:
					case 116:
					case 117:
						onTeethHolder(state, id, new String());
						break;
					case 102:
						onSmileArea(state);
						break;
					case 103:
						onImportIntraImageNew(state);
						break;
					case 104:
						onShowHideTeeth(state);
						break;
					case 106:
						onShowIntraOral(state);
						break;
					case 107:
						onSmileAreaLine(state);
						break;
					case 108:
						onDelete(state);
						break;
					case 111:
						onPrint(state);
						break;
					case 118:
						onPickColorChange(ae.getModifiers(), ae);
						break;
					case 119:
						onBeforeAfter();
						break;
					case 201:
						onToothShadeChange(ae);
						break;
					case 202:
						if (ae.getSource() instanceof AbstractButton) {
							onCloneBrush(state, (AbstractButton) ae.getSource());
						}
						break;
					case 204: // UNDO button
						if (ae.getSource() instanceof AbstractButton) {
							onUndoButton(state, (AbstractButton) ae.getSource());
						}
						break;
					case 205: // REDO button
						if (ae.getSource() instanceof AbstractButton) {
							onRedoButton(state, (AbstractButton) ae.getSource());
						}
						break;
					case 206: // UNDO navigation button
						if (ae.getSource() instanceof AbstractButton) {
							onUndoListButton(state, (JToggleButton) ae.getSource());
						}
						break;
					case 207:
						if (ae.getSource() instanceof AbstractButton) {
							onAlignImageFacialAnalysisAutoAlign(state, (AbstractButton) ae.getSource());
						}
						break;
					case 208:
						if (ae.getSource() instanceof AbstractButton) {
							onMeasurementsActive(state, (AbstractButton) ae.getSource());
						}
						break;						
					}
					getImageControl().repaint();
				} else
					System.out.println("No Project or shell");
			}
		};
		return toolsActions;
	}

	protected void onMeasurementsActive(int state, AbstractButton source) {
		
		System.out.println("onMeasurementsActive: state: "+state+", src: "+source);
		
		// The outline uses style 2 while measurements are active and style 1 otherwise; with no
		// teeth holder nothing changes.
		if (state==1){
			TeethHolder th = getTeethHolder();
			if (th!=null){
				th.setOutlineStyle(2);
			}			
		}
		else{
			TeethHolder th = getTeethHolder();
			if (th!=null){
				th.setOutlineStyle(1);
			}				
		}
	}

	protected void onToothShadeChange(ActionEvent ae) {
		// Only colour-stripe items are handled. The shell is marked modified even when there is no
		// teeth holder.
		if (ae.getSource() instanceof ColorSelectionStripe.ColorItem){
			ColorSelectionStripe.ColorItem item = (ColorSelectionStripe.ColorItem)ae.getSource();
			Shell shell = (Shell)m_Project.getShell();
			shell.setModified();
			TeethHolder th = shell.getTeethHolder(); 
			if (th != null) {
				th.setTeethShade(item.color,item.title);
			}
			LayerImage li = (LayerImage)shell.getSelectedImage();
			// Teeth and smile are shown again after a shade change only when a layer is selected.
			if (li!=null){
				showTeeth(true);
				showSmile(true);
			}
			m_ImageFrame.repaintFrame();
		}
	}

	/**
	 * Here state holds the event modifiers, not a toggle state; only the value 2 shows teeth and
	 * smile, and any other value hides them.
	 */
	protected void onPickColorChange(int state, ActionEvent ae) {
		if (m_Project == null || m_Project.getShell()==null) {
			return;
		}
		if (isImageOpen()==false){
			return;
		}
		System.out.println("SmileDesignUI::onPickColorChange(): ae: id:"+ae.getID()+" ongoing ");
		showTeeth(state == 2);
		showSmile(state == 2);
		if (m_TeethHolderController != null) {
			m_TeethHolderController.setToothEditModeOff(); 
		}
	}

	protected void onCloneBrush(int state, AbstractButton source_button) {
		if (state == 1) {
			// Teeth and smile stay hidden while the clone brush is active and are shown again when
			// it ends.
			showTeeth(false);
			showSmile(false);
			if (m_TeethHolderController != null) {
				m_TeethHolderController.setToothEditModeOff();
			}
			ImageControl ctrl = getImageControl();
			// Closing from the image control goes through the same path as deselecting the button,
			// and also clears the button, so its state matches the brush mode.
			ActionListener close_action = new AbstractAction() {
				public void actionPerformed(ActionEvent ae) {
					onCloneBrush(0, source_button);
					source_button.setSelected(false);
				}
			};
			if (ctrl != null) {
				ctrl.onCloneBrushMode(true, close_action);
			}

		} else {
			ImageControl ctrl = getImageControl();
			if (ctrl != null) {
				ctrl.onCloneBrushMode(false, null);
			}
			showTeeth(true);
			showSmile(true);
		}
	}

	public void onShowHideTeeth(int state) {
		System.out.println("onShowHide(): "+state);
		if (state == 0) {
			showTeeth(false);
		} else {
			showTeeth(true);
		}
	}
	
	/**
	 * Always uses the frame's first image control. If the frame has none, it is cleared and
	 * rebuilt from the selected layer's decoded image, and an empty control is created as a last
	 * resort. Returns null only when there is no frame or no control list.
	 */
	public ImageControl getImageControl() {
		if (m_ImageFrame == null) return null;
		
		ImageControl ctrl = null;
		int indx = 0;
		LinkedList<ImageControl> controlList = m_ImageFrame.getImageControls();
		if (controlList==null) {
			return null;
		}
		int control_count = controlList.size();
		if (indx < control_count) {
			ctrl = m_ImageFrame.getImageContol(indx);
		} else {
			CDecodedImage cdimage = null;
			if (m_Project != null && m_Project.getShell()!=null && m_Project.getShell().getSelectedImage() != null) {
				LayerImage lm = (LayerImage) m_Project.getShell().getSelectedImage();
				if (lm != null) {
					cdimage = lm.getDecodedImage();
				}
			}
			if (cdimage != null) {
				m_ImageFrame.closeAll();
				m_ImageFrame.addImageToFrame(cdimage);
				if (m_ImageFrame.getImageControls() != null && m_ImageFrame.getImageControls().size() > 0)
					ctrl = m_ImageFrame.getImageContol(0);
			} 
		}

		if (ctrl==null){
			System.out.println("SmileDesign::getImageControl() - is null");
			ctrl = m_ImageFrame.createImageControl(0,0);
		}
		
		if (ctrl != null) {
			// The SMILEDESIGN flags are set again on every call, so a control that was created
			// anew also carries them.
			ctrl.SMILEDESIGN = true;
			
			ImageView view = ctrl.getImageView();
			if (view != null) {
				view.SMILEDESIGN = true;
			}
			// The handler is created once, and only the control returned at that first call gets
			// it attached.
			if (m_ImageControlHandler == null) {
				m_ImageControlHandler = new ImageControlHandler();
				ctrl.setImageControlHandler(m_ImageControlHandler);
			}
		}

		return ctrl;
	}

	protected void onAlignImage(int state) {

		if (m_Project == null || m_Project.getShell()==null) {
			return;
		}
		System.out.println("onAlignImage :"+state);
		Shell shell = (Shell) m_Project.getShell();
		ImageControl imageControl = getImageControl();
 
		LayerImage faceImage = (LayerImage) shell.getFaceImage(); 
		// Without a face image there is nothing to align, so button 100 is cleared for either
		// state.
		if (faceImage == null) {
			setButtonState(100, false);
			return;
		}
		
		// state 0: alignment finished, apply the result

		if (state == 0) {

			shell.setModified();
			faceImage.updateDisplayImage();

			SmileDesignAnnotation.updateFaceAnnotations(faceImage);

			setButtonState(100, false);
			// The view is zoomed to fit only when the decoded image carries a crop rectangle.
			if (faceImage.getDecodedImage().getCropRectangle() != null) {
				imageControl.zoomToFit();
			}
			if (imageControl.m_OverviewDlg != null) {
				imageControl.m_OverviewDlg.refreshImage();
				m_ProjectImageBrowser.repaint();
			}
		}

		// state 1: start alignment with a new align controller
		
		if (state == 1) {

			// A selected image of type 1 cannot be aligned, and no controller is created.
			if (shell.getSelectedImage().getType() == 1) {
				System.out.println("not supported for intra image");
				return;
			}
			
			CImage cimg=faceImage.getDecodedImage().getCImage();

			double calibScale = cimg.getCalibScale();

			// A scale below 0.00001 counts as no calibration, and the default pixel size is used
			// instead.
			if (calibScale < 0.00001) {
				calibScale = (float) cimg.getDefaultPixelSize_mm();
				System.out.println("image not calibrated, using default calibration: "+calibScale);
			} else {
				System.out.println("got cimage calib: "+calibScale);
			}

			System.out.println("image size: " + faceImage.getWidth() + "," + faceImage.getHeight() +" calib: "+calibScale);
					
			// For an uncalibrated image this replaces the scale found above. A third of the image
			// width is mapped to 300 units; integer width 1800 gives centerpart 600, imageScale
			// 2.0 and caliber 1/(10*2.0) = 0.05.
			if (cimg.isCalibrated()==false) {
				double centerpart = imageControl.getImageView().getImageWidth() / 3;
				double imageScale = centerpart / 300 ;
				double calval = 1.0 / (10 * imageScale) ;
				System.out.println("Prescale to imageScale:"+imageScale +" setCaliber: "+calval);
				calibScale = calval;
			}
		
			
			m_Controller = new AlignController(imageControl, shell);
			
			Rectangle s = imageControl.getImageView().getScreenImageSize();
			int w2 = imageControl.getImageView().getImageWidth();
			int h2 = imageControl.getImageView().getImageHeight();
			Point offset = imageControl.getImageView().getOffset();
			
			System.out.format("onAlignImage: screenSize(%d,%d)-(%d,%d), offset(%d,%d) w2:%d h2:%d \n", s.x, s.y, s.width, s.height, 
					offset.x, offset.y, w2, h2);

			((AlignController)m_Controller).setAngle(faceImage.getRotationAngle());
			((AlignController)m_Controller).setRotationPoint(faceImage.getRotationPointX(), faceImage.getRotationPointY());
	 
			((AlignController)m_Controller).setImageControl(imageControl);
			((AlignController)m_Controller).setCaliber(calibScale);
			
			((AlignController)m_Controller).setViewScale(imageControl.getZoomFactor());
			((AlignController)m_Controller).preScale();
			
			((AlignController)m_Controller).addListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Event id 1 from the controller ends the alignment. Finishing is deferred
					// with invokeLater so it runs after the controller's own event call has
					// returned.
					if (e.getID()==1) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								finishCurrentControl(); 
								onAlignImageFacialAnalysis(0);
							}
						});
					}
				}
			});
			onEnableController(imageControl, m_Controller, 60);
		}

		imageControl.repaint();
	}

}
