package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxCommand;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImgListener;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.PanelFiFo;
import belsatec.ui.PickColorListener;
import ralradex.iserver.IBaseProxy;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import sellemex.iclient.IImageLoadListener;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;

/**
 * The image frame of the 2D module: the image controls, the tool buttons that the image
 * adjustment panel shows in its sections, the object browser of the annotations and full screen.
 * The active control is the one the adjustment panel and the object browser work on.
 */
public class MainImageFrame extends MultiImageFrame {

	public LinkedList<AbstractButton> m_ZoomingButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_MeasurementButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_DrawingButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_ImplantButtons = new LinkedList<AbstractButton>();
	public LinkedList<AbstractButton> m_SmileDesignButtons = new LinkedList<AbstractButton>();

	private final IRxApplication m_App;
	private final IImgOverviewListener m_OverviewListener;
	private PanelFiFo m_ToolsHolderFifo;
	private JPanel m_ToolsHolderPanel;
	private int m_ToolsHolderPanelWidth;
	private AnnotationObjectBrowserGroup m_AnnotationBrowser;
	private AnnotationObjectBrowserGroup m_MeasurementBrowser;
	private ImageAdjustment m_ImageAdjustment;
	private JPanel m_AdjustmentPanel;
	private JPanel m_AdjustmentParent;
	private int m_AdjustmentParentIndex;
	private ImageControlFullScreenMode m_FullScreenMode;
	private JFrame m_FullScreenFrame;
	private boolean m_ShowAnnotations = true;
	private boolean m_ShowMeasurements = true;
	private Color m_DrawColor = Color.YELLOW;
	private ImgListener m_Tool;
	private ImageControl m_ToolControl;
	private final HashMap<String, HidingToolPanel> m_HidingToolPanels = new HashMap<String, HidingToolPanel>();
	private final HashMap<Integer, AbstractButton> m_SmileDesignButtonsById = new HashMap<Integer, AbstractButton>();
	/** The smile design sliders and shades, put in the tools holder panel once there is one. */
	private JPanel m_SmileDesignSettings;

	public MainImageFrame(JFrame mainFrame, IImagingProxy imagingProxy, IBaseProxy baseProxy, IImgOverviewListener overviewListener,
			IRxApplication app, IImageLoadListener loadListener) {
		super(mainFrame, imagingProxy);
		m_App = app;
		m_OverviewListener = overviewListener;
		createButtons();
	}

	private void createButtons() {
		JButton fit = new JButton("Zoom to fit", ResImg.loadIcon("i_zoom_fit.png"));
		fit.setName("zoomToFit");
		fit.addActionListener(e -> {
			if (m_ActiveControl != null) {
				m_ActiveControl.zoomToFit();
				m_ActiveControl.repaintFrame(false);
			}
		});
		m_ZoomingButtons.add(fit);
		JButton zoomIn = new JButton("Zoom in", ResImg.loadIcon("i_zoom_in.png"));
		zoomIn.setName("zoomIn");
		zoomIn.addActionListener(e -> zoom(1.25));
		m_ZoomingButtons.add(zoomIn);
		JButton zoomOut = new JButton("Zoom out", ResImg.loadIcon("i_zoom_out.png"));
		zoomOut.setName("zoomOut");
		zoomOut.addActionListener(e -> zoom(0.8));
		m_ZoomingButtons.add(zoomOut);
		JToggleButton pan = new JToggleButton("Pan", ResImg.loadIcon("i_pan.png"));
		pan.setName("pan");
		pan.addActionListener(e -> setTool(pan.isSelected() ? new PanTool() : null, pan));
		m_ZoomingButtons.add(pan);
		JButton full = new JButton(ResImg.L_FULLSCREEN, ResImg.loadIcon("i_fullscreen.png"));
		full.setName("fullScreen");
		full.addActionListener(e -> {
			if (m_ActiveControl != null)
				maximizeFullScreenImageCtrl(m_ActiveControl);
		});
		m_ZoomingButtons.add(full);
		JToggleButton line = new JToggleButton("Line", ResImg.loadIcon("i_line.png"));
		line.setName("line");
		line.addActionListener(e -> setTool(line.isSelected() ? new LineTool() : null, line));
		m_DrawingButtons.add(line);
		JToggleButton pick = new JToggleButton("Pick colour", ResImg.loadIcon("i_pick_color.png"));
		pick.setName("pickColor");
		pick.addActionListener(e -> {
			if (!pick.isSelected() || m_ActiveControl == null) {
				setTool(null, pick);
				return;
			}
			PickColorListener picker = new PickColorListener(m_ActiveControl.getImageView(), m_ActiveControl.getImageView(),
					Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR), m_ActiveControl.getImageControlHandler());
			picker.setListener(ae -> {
				if (ae.getID() == PickColorListener.PICKCOLOR_SELECTED) {
					m_DrawColor = new Color(ae.getModifiers());
					pick.setBackground(m_DrawColor);
				}
			});
			setTool(picker, pick);
		});
		m_DrawingButtons.add(pick);
	}

	/** Puts the mouse tool on the active control, taking the former one off; the other tool buttons go up. */
	private void setTool(ImgListener tool, AbstractButton button) {
		if (m_Tool != null) {
			if (m_Tool instanceof PickColorListener)
				((PickColorListener) m_Tool).unregister();
			else if (m_ToolControl != null) {
				m_ToolControl.getImageView().removeMouseListener(m_Tool);
				m_ToolControl.getImageView().removeMouseMotionListener(m_Tool);
			}
		}
		m_Tool = tool;
		m_ToolControl = m_ActiveControl;
		if (tool != null && !(tool instanceof PickColorListener) && m_ToolControl != null) {
			m_ToolControl.getImageView().addMouseListener(tool);
			m_ToolControl.getImageView().addMouseMotionListener(tool);
		}
		for (AbstractButton b : toolButtons()) {
			if (b != button)
				b.setSelected(false);
		}
	}

	/** The buttons that put a mouse tool on: the drawing buttons and the pan button. */
	private LinkedList<AbstractButton> toolButtons() {
		LinkedList<AbstractButton> buttons = new LinkedList<AbstractButton>(m_DrawingButtons);
		buttons.addAll(m_ZoomingButtons);
		return buttons;
	}

	/** Zooms the active image by the factor, the image point at the view's centre kept there. */
	private void zoom(double factor) {
		if (m_ActiveControl == null)
			return;
		ImageView view = m_ActiveControl.getImageView();
		view.prepareToResize();
		view.setImageScale(view.getZoomFactor() * factor);
		view.afterResize(true);
		m_ActiveControl.repaintFrame(false);
	}

	/** Moves the image with the mouse at the view's present zoom. */
	private class PanTool extends ImgListener {

		private Point m_Last;

		@Override
		public void mousePressed(MouseEvent e) {
			m_Last = e.getPoint();
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			ImageView view = m_ToolControl.getImageView();
			Point offset = view.getOffset();
			view.setImageScale(view.getZoomFactor());
			view.setOffset(new Point(offset.x + e.getX() - m_Last.x, offset.y + e.getY() - m_Last.y));
			m_ToolControl.repaintFrame(false);
			m_Last = e.getPoint();
		}
	}

	/** Draws a line annotation (type 1) in the draw colour from press to release. */
	private class LineTool extends ImgListener {

		private Point m_Start;

		private Point toImage(MouseEvent e) {
			Point offset = m_ToolControl.getImageView().getOffset();
			double zoom = m_ToolControl.getImageView().getZoomFactor();
			return new Point((int) ((e.getX() - offset.x) / zoom), (int) ((e.getY() - offset.y) / zoom));
		}

		@Override
		public void mousePressed(MouseEvent e) {
			m_Start = toImage(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			CDecodedImage cdi = m_ToolControl.getImageView().getViewImage();
			Point end = toImage(e);
			if (cdi == null || m_Start == null || end.equals(m_Start))
				return;
			CAnnotation line = new CAnnotation(cdi.getImageID(), 1);
			line.setAnnotationNumber(cdi.getCImage().getCAnnotations().size() + 1);
			line.setColor(m_DrawColor);
			line.addVertex(m_Start.x, m_Start.y, 0, 0);
			line.addVertex(end.x, end.y, 0, 0);
			cdi.getCImage().addAnnotation(line);
			cdi.setModifiedFlag();
			updateAnnotationObjectBrowser(m_ToolControl);
			m_ToolControl.repaint();
		}
	}

	@Override
	public void setActiveControl(ImageControl ic) {
		super.setActiveControl(ic);
		if (m_Tool != null && ic != m_ToolControl) {
			// the tool that is on moves to the newly active control
			AbstractButton on = null;
			for (AbstractButton b : toolButtons()) {
				if (b.isSelected())
					on = b;
			}
			setTool(null, null);
			if (on != null && ic != null)
				on.doClick();
		}
		if (m_ImageAdjustment != null && ic != null && ic != m_ImageAdjustment.getImageControl())
			m_ImageAdjustment.setImageControl(ic);
	}

	@Override
	public void closeAll() {
		setTool(null, null);
		// nothing shown: the image list does not change
		if (m_ImageControls.isEmpty())
			return;
		super.closeAll();
		updateAnnotationObjectBrowser(null);
		if (m_ImageAdjustment != null)
			m_ImageAdjustment.clear();
	}

	public void setToolsHolderFifo(PanelFiFo fifo) {
		m_ToolsHolderFifo = fifo;
	}

	public void setToolsHolderPanel(JPanel panel, int width) {
		m_ToolsHolderPanel = panel;
		m_ToolsHolderPanelWidth = width;
		if (m_SmileDesignSettings != null && panel != null)
			createHidingToolPanel(m_SmileDesignSettings, ResImg.L_TEETH_TRANSPARENCY, "TP.SMILE_DESIGN_SETTINGS");
	}

	/**
	 * Makes the smile design buttons: each hands the action an event with its ID (100-119 the
	 * design steps, 201 the shade stripe, 202-208 the brush, undo and view steps) and itself as
	 * source. The sliders and the shade stripe go into a section of their own.
	 */
	public void createSmileDesignButtons(final AbstractAction action, JSlider transparency, JSlider transparencyIntra, JSlider simTransparency,
			JSlider simTemp) {
		Object[][] buttons = { { 100, "Align face", true }, { 207, "Smile Design AI", true }, { 103, "Intraoral photo", true },
				{ 101, "Teeth silhouette", true }, { 112, "Standard teeth", true }, { 113, "Standard", true }, { 114, "Rectangular", true },
				{ 115, "Oval", true }, { 116, "Triangular", true }, { 117, "Square", true }, { 118, "Pick shade", true },
				{ 102, "Smile area", true }, { 107, "Smile line", true }, { 104, "Show teeth", true }, { 106, "Show intraoral", true },
				{ 202, "Clone brush", true }, { 208, "Measurements", true }, { 204, "Undo", false }, { 205, "Redo", false },
				{ 206, "Undo list", true }, { 108, "Delete", false }, { 111, "Print", false }, { 119, "Before after", false } };
		for (Object[] b : buttons) {
			final int id = (Integer) b[0];
			final AbstractButton button = (Boolean) b[2] ? new JToggleButton((String) b[1], ResImg.loadIcon("i_sd_" + id + ".png"))
					: new JButton((String) b[1], ResImg.loadIcon("i_sd_" + id + ".png"));
			button.setName("smileDesign" + id);
			button.setToolTipText((String) b[1]);
			if (id == 118)
				button.addActionListener(e -> onPickShade(action, button));
			else
				button.addActionListener(e -> action.actionPerformed(new ActionEvent(button, id, button.getName())));
			m_SmileDesignButtons.add(button);
			m_SmileDesignButtonsById.put(id, button);
		}
		// the library's teeth sets: picking one places (or reshapes) the teeth as shape 118
		JButton library = new JButton("Teeth library", ResImg.loadIcon("i_sd_library.png"));
		library.setName("smileDesignLibrary");
		library.setToolTipText("Teeth library");
		library.addActionListener(e -> {
			if (m_OverviewListener instanceof renvitec.smiledesign.SmileDesignUI)
				((renvitec.smiledesign.SmileDesignUI) m_OverviewListener).showTeethLibraryDialog(true);
		});
		m_SmileDesignButtons.add(library);
		JPanel settings = new JPanel();
		settings.setOpaque(false);
		settings.setLayout(new BoxLayout(settings, BoxLayout.Y_AXIS));
		String[] names = { ResImg.L_TEETH_TRANSPARENCY, "Intraoral transparency", "Simulation", ResImg.L_SIMULATION_COLOR };
		JSlider[] sliders = { transparency, transparencyIntra, simTransparency, simTemp };
		for (int n = 0; n < sliders.length; n++) {
			if (sliders[n] == null)
				continue;
			settings.add(new JLabel(names[n]));
			settings.add(sliders[n]);
		}
		settings.add(new JLabel(ResImg.L_TOOTH_SHADE));
		settings.add(new ColorSelectionStripe(action, 201));
		m_SmileDesignSettings = settings;
		if (m_ToolsHolderPanel != null)
			createHidingToolPanel(settings, ResImg.L_TEETH_TRANSPARENCY, "TP.SMILE_DESIGN_SETTINGS");
	}

	/** Picks a tooth shade from the active image (state 1 while picking, 2 when picked). */
	private void onPickShade(final ActionListener action, final AbstractButton button) {
		if (!button.isSelected() || m_ActiveControl == null) {
			setTool(null, button);
			button.setSelected(false);
			action.actionPerformed(new ActionEvent(button, 118, button.getName(), 2));
			return;
		}
		PickColorListener picker = new PickColorListener(m_ActiveControl.getImageView(), m_ActiveControl.getImageView(),
				Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR), m_ActiveControl.getImageControlHandler());
		picker.setListener(ae -> {
			if (ae.getID() != PickColorListener.PICKCOLOR_SELECTED)
				return;
			Color color = new Color(ae.getModifiers());
			action.actionPerformed(new ActionEvent(new ColorSelectionStripe.ColorItem(color, ColorSelectionStripe.getShadeNamebyColor(color)), 201, "shade"));
			setTool(null, button);
			button.setSelected(false);
			action.actionPerformed(new ActionEvent(button, 118, button.getName(), 2));
		});
		setTool(picker, button);
		action.actionPerformed(new ActionEvent(button, 118, button.getName(), 1));
	}

	/** The view of surface models beside the images, for printing; the 2D frame shows none. */
	public Component getSTLSplitter() {
		return null;
	}

	/** The smile design button of the ID, null if there is none. */
	public AbstractButton getSmileDesignButton(int id) {
		return m_SmileDesignButtonsById.get(id);
	}

	/** Marks the button of the teeth shape (112-118) as the chosen one. */
	public void setSmileDesignTeethShape(int shape) {
		for (int id = 112; id <= 117; id++) {
			AbstractButton b = m_SmileDesignButtonsById.get(id);
			if (b != null)
				b.setSelected(id == shape);
		}
	}

	public void setTeethHolderButtonState(boolean selected) {
		AbstractButton b = m_SmileDesignButtonsById.get(101);
		if (b != null)
			b.setSelected(selected);
	}

	/** No smile design step is on. */
	public void resetSmileDesignButtonState() {
		for (AbstractButton b : m_SmileDesignButtons)
			b.setSelected(false);
	}

	/** A command that turns the step of the button on (a click unless it is on already). */
	private IRxCommand smileDesignCommand(final int id) {
		return () -> {
			AbstractButton b = m_SmileDesignButtonsById.get(id);
			if (b != null && !b.isSelected())
				b.doClick();
		};
	}

	public IRxCommand getCommandAlignSmile() {
		return smileDesignCommand(100);
	}

	public IRxCommand getCommandCalibrate() {
		return smileDesignCommand(208);
	}

	public IRxCommand getCommandTeethSilhouette() {
		return smileDesignCommand(101);
	}

	public IRxCommand getCommandDefineSmileArea() {
		return smileDesignCommand(102);
	}

	public IRxCommand getCommandShowCompare() {
		return smileDesignCommand(119);
	}

	public JPanel getToolsHolderPanel() {
		return m_ToolsHolderPanel;
	}

	public int getToolsHolderPanelWidth() {
		return m_ToolsHolderPanelWidth;
	}

	/** Adds the sections of the drawings and of the measurements to the tools holder panel. */
	public void createAnnotationsAndMeasurementsObjectBrowser() {
		m_AnnotationBrowser = createObjectBrowser(AnnotationObjectBrowserGroup.DRAW, ResImg.L_ANNOTATIONS);
		m_MeasurementBrowser = createObjectBrowser(AnnotationObjectBrowserGroup.MEASURE, ResImg.L_TB_V_G2);
	}

	private AnnotationObjectBrowserGroup createObjectBrowser(int types, String title) {
		boolean dark = m_ToolsHolderFifo != null && m_ToolsHolderFifo.m_IsDark;
		AnnotationObjectBrowserGroup group = new AnnotationObjectBrowserGroup(m_MainFrame, m_ToolsHolderPanelWidth, types, dark);
		group.setTitle(title);
		group.setMainImageFrame(this);
		group.createObjectBrowserGroup();
		if (m_ToolsHolderPanel != null) {
			JPanel label = PanelFiFo.getLabelPanel(null, null, null, title, true, m_ToolsHolderPanelWidth, true, null, dark);
			m_ToolsHolderPanel.add(label);
			m_ToolsHolderPanel.add(group.getObjectBrowserPanel());
			m_ToolsHolderPanel.add(Box.createVerticalStrut(2));
		}
		return group;
	}

	public AnnotationObjectBrowserGroup getAnnotationBrowser(int types) {
		return types == AnnotationObjectBrowserGroup.MEASURE ? m_MeasurementBrowser : m_AnnotationBrowser;
	}

	/** Adds a hiding section holding the panel to the tools holder panel, found again by its ID. */
	public void createHidingToolPanel(JPanel panel, String title, String id) {
		HidingToolPanel section = new HidingToolPanel(title, m_ToolsHolderPanelWidth, m_ToolsHolderFifo != null && m_ToolsHolderFifo.m_IsDark);
		section.setName(id);
		section.addPanel(panel);
		m_HidingToolPanels.put(id, section);
		if (m_ToolsHolderPanel != null)
			m_ToolsHolderPanel.add(section);
	}

	public HidingToolPanel getHidingToolPanel(String id) {
		return m_HidingToolPanels.get(id);
	}

	public ObjectBrowserPanel createObjectBrowser(String type, int width) {
		return new ObjectBrowserPanel(type, width);
	}

	public ImageControl getImageContol(int index) {
		return m_ImageControls.get(index);
	}

	/** A control without image, after the others. */
	public ImageControl createImageControl(int column, int row) {
		return addImageToFrame(null);
	}

	/** Shows the image in the control at the index (added when there is none); null closes all. */
	public void setImageToFrame(CDecodedImage cdimage, int index) {
		if (cdimage == null) {
			closeAll();
		} else if (index < m_ImageControls.size()) {
			assignPhoto(cdimage, m_ImageControls.get(index));
		} else {
			addImageToFrame(cdimage);
		}
	}

	/**
	 * The smile design's control (or a control without image) shows the image instead of a new
	 * control being added: the workspace shows one photo at a time.
	 */
	@Override
	public ImageControl addImageToFrame(CDecodedImage cdimage) {
		if (cdimage != null && !m_ImageControls.isEmpty()) {
			ImageControl ic = m_ImageControls.get(0);
			if (ic.SMILEDESIGN || ic.getImageView().getViewImage() == null) {
				setActiveControl(ic);
				assignPhoto(cdimage, ic);
				return ic;
			}
		}
		return super.addImageToFrame(cdimage);
	}

	/** The control shows the image instead of its former one, whose changes are saved. */
	public void assignPhoto(CDecodedImage cdimage, ImageControl ic) {
		saveImage(ic.getImageView().getViewImage());
		ic.getImageView().setViewImage(cdimage);
		imageListChanged();
		if (ic == m_ActiveControl && m_ImageAdjustment != null)
			m_ImageAdjustment.setImageControl(ic);
		updateAnnotationObjectBrowser(ic);
	}

	/** Shows the image anew where it is shown (made anew from its operations when regenerate). */
	public void updateImage(CDecodedImage cdimage, boolean regenerate) {
		ImageControl ic = findControlByImageId(cdimage.getImageID());
		if (ic != null)
			ic.repaintFrame(regenerate);
	}

	/** Images side by side, no study. */
	public void setImageLayout() {
		setStudyLayout(null);
	}

	/** No mouse tool is on. */
	public void setDefaultMode() {
		setTool(null, null);
	}

	/** Lays the frame out anew, e.g. after its panels moved. */
	public void frameMoved() {
		m_MainPanel.revalidate();
		m_MainPanel.repaint();
	}

	/** Another patient's images are not shown. */
	public void setPatient(CPatient cpatient) {
		closeAll();
	}

	/** After logout (null) no image is shown. */
	public void setUser(CUser cuser) {
		if (cuser == null)
			closeAll();
	}

	/** Lists the annotations of the control's image in the object browser (none for null). */
	public void updateAnnotationObjectBrowser(ImageControl ic) {
		LinkedList<CAnnotation> annos = null;
		if (ic != null && ic.getImageView().getViewImage() != null)
			annos = ic.getImageView().getViewImage().getCImage().getActiveCAnnotations();
		if (m_AnnotationBrowser != null)
			m_AnnotationBrowser.updateAnnotations(ic, annos);
		if (m_MeasurementBrowser != null)
			m_MeasurementBrowser.updateAnnotations(ic, annos);
	}

	/** Selects the annotation on the control's image (null: none is selected). */
	public void setSelectedAnnotation(ImageControl ic, CAnnotation annotation, int clickCount) {
		if (ic == null || ic.getImageView().getViewImage() == null)
			return;
		for (CAnnotation a : ic.getImageView().getViewImage().getCImage().getActiveCAnnotations())
			a.setSelected(a == annotation);
		ic.repaint();
	}

	/** Marks the annotations deleted; the control's image is saved with them when it is left. */
	public void onDeleteAnnotations(ImageControl ic, LinkedList<CAnnotation> annotations, boolean ask) {
		for (CAnnotation a : annotations) {
			if (a != null)
				a.setDeleted();
		}
		if (ic == null || ic.getImageView().getViewImage() == null)
			return;
		ic.getImageView().getViewImage().setModifiedFlag();
		ic.repaint();
	}

	public void setAnnotationVisibility(ImageControl ic, ArrayList<CAnnotation> annotations, boolean visible) {
		if (ic != null)
			ic.setAnnotationsVisible(annotations, visible);
	}

	public void setShowAnnotationsMode(boolean show) {
		m_ShowAnnotations = show;
	}

	public void setShowMeasurementsMode(boolean show) {
		m_ShowMeasurements = show;
	}

	public boolean isShowAnnotations() {
		return m_ShowAnnotations;
	}

	public boolean isShowMesurements() {
		return m_ShowMeasurements;
	}

	/** The active control's tooltip names its image, with a star while it has unsaved changes. */
	public void updateImagePanelTitleBar() {
		if (m_ActiveControl == null || m_ActiveControl.getImageView().getViewImage() == null)
			return;
		CDecodedImage cdi = m_ActiveControl.getImageView().getViewImage();
		m_ActiveControl.setToolTipText("Image " + cdi.getImageID() + (cdi.isModified() ? " *" : ""));
	}

	public Frame getDialogParent() {
		return m_FullScreenFrame != null && m_FullScreenFrame.isShowing() ? m_FullScreenFrame : m_MainFrame;
	}

	/** Where the adjustment panel sits, so that full screen can take it along and put it back. */
	public void setAdjustmentControl(ImageAdjustment adjustment, JPanel controlPanel, JPanel parent, int parentIndex) {
		m_ImageAdjustment = adjustment;
		m_AdjustmentPanel = controlPanel;
		m_AdjustmentParent = parent;
		m_AdjustmentParentIndex = parentIndex;
	}

	public void setFullScreenModemFrame(JFrame frame) {
		m_FullScreenFrame = frame;
	}

	/** Shows the control alone on the whole screen, with the adjustment panel; false if it cannot. */
	public boolean maximizeFullScreenImageCtrl(ImageControl ctrl) {
		if (m_FullScreenMode == null)
			m_FullScreenMode = new ImageControlFullScreenMode(false);
		if (m_ImageAdjustment != null)
			m_FullScreenMode.setImageAdjustmentDlg(m_ImageAdjustment, m_AdjustmentPanel, m_AdjustmentParent, m_AdjustmentParentIndex);
		return m_FullScreenMode.maximizeFullScreenImageCtrl(this, ctrl, m_ImageControls);
	}
}
