/*
 * Builds the side panel of collapsible tool sections beside the 2D image frame, and keeps its
 * levels/histogram, contrast-brightness-sharpness, overview and operation-history views bound to
 * whichever ImageControl is current. createGUI runs once from the constructor. It stacks each
 * section as a header plus a content panel inside innerPanel and registers the content with a
 * shared PanelFiFo under an id taken from fifo_counter; the smile-design flag drops or swaps
 * several sections. setImageControl is the central rebinding step: it drops the previous control's
 * dialogs, builds new ones and moves their content panes into placeholder sections. Slider
 * changes, accepted levels adjustments and undo/redo/revert callbacks all converge on the image's
 * last active operation-code-2 op, keeping its min, max, gamma and filter amount in step with both
 * dialogs.
 */
package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.ContrastBrightnessDlg;
import belsatec.ui.IAdjustListener;
import belsatec.ui.IImageFrameListener;
import belsatec.ui.IPanelFiFoAction;
import belsatec.ui.IUndoListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageOpHistoryDlg;
import belsatec.ui.LevelsDlg;
import belsatec.ui.OverviewDlg;
import belsatec.ui.PanelFiFo;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import ralradex.tools.RxLogWriter;

import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;
import sellemex.types.CStudy;

/**
 * Plays three listener roles. It is the adjust listener of each LevelsDlg it creates, the listener
 * of each bound control's undo controller, and an image frame listener registered in createGUI.
 * All three roles lead back into the same dialogs and image ops of the current control.
 */
public class ImageAdjustment extends JPanel implements IAdjustListener, IUndoListener, IImageFrameListener
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set only in the constructor, before createGUI. It decides the panel width, which sections
	 * are built or added, and which toolbar ids are passed to RomexisToolBar.
	 */
	private boolean m_SmileDesign = false;
	
        /**
         * Vertical container for every section. The image frame receives it as the tools holder,
         * and it is also the panel registered as the main vertical toolbar.
         */
        public JPanel   innerPanel;
	/**
	 * Receives the overview dialog's inner panel in setOverviewDlg. Until then it holds a rigid
	 * m_PanelWidth by 102 placeholder, so the section already has its final height.
	 */
	public JPanel	overviewPanel;
	/**
	 * Header of the histogram section; disableAdjustmentPanel reads its screen position and height
	 * when the histogram is showing.
	 */
	public JPanel	m_HistoLabelPanel;
	/**
	 * Header of the adjust section, created only in the standard layout, so it stays null in smile
	 * design. In that layout neither the histogram nor the adjust panel is added to innerPanel, so
	 * disableAdjustmentPanel never reaches it.
	 */
	public JPanel	m_AdjustLabelPanel;
	/**
	 * Receives the levels dialog's content pane through setHistoPanel, pinned to m_PanelWidth by
	 * 102.
	 */
	public JPanel	histoPanel;
	/**
	 * After createGUI this field refers to the strut wrapper returned by UITools.wrapInStrutPanel,
	 * not to the panel first built. Its FIFO entry, its header toggle and disableAdjustmentPanel
	 * all work on that wrapper.
	 */
	public JPanel 	adjustpanel;
	/**
	 * Receives the contrast/brightness dialog's content pane through setCBPanel. Its placeholder
	 * is (m_PanelWidth - 16) by 83, because the panel sits between two 8-pixel struts.
	 */
	public JPanel 	cbPanel;
	public JPanel m_HistoryPanel;
	/**
	 * Dialog disposed by both onOK and onCancel when it is set.
	 */
	public RxDialog linked;
	public IRxApplication m_App;
	public MainImageFrame m_ImageFrame;
	/**
	 * Control whose image the dialogs edit. It is null before the first setImageControl and after
	 * clear, and then the undo, redo and revert buttons do nothing.
	 */
	public ImageControl m_ImageControl;
	/**
	 * Image id seen at the last bind, or -1 when that control had no view image; it starts at 0.
	 * frameChanged follows this id to another control, and any value of zero or below stops that
	 * search.
	 */
	public int m_LastImageSeen;
	
	/**
	 * Width of every section and placeholder: 274 normally, 264 in smile design.
	 */
	public int m_PanelWidth=274;

	public ImageAdjustment(Frame owner, Component parent, IRxApplication app, MainImageFrame mip) {
		this(owner,parent,app,mip,false);			
	}
	
	/**
	 * The flag and the width must be set before createGUI, because every section and placeholder
	 * reads them.
	 */
	public ImageAdjustment(Frame owner, Component parent, IRxApplication app, MainImageFrame mip,boolean smileDesign) {
		m_SmileDesign = smileDesign;
		m_App = app;
		m_ImageFrame = mip;
		if(m_SmileDesign)
			m_PanelWidth=264; // change width in smile-design

		createGUI();
		this.setMinimumSize(new Dimension(m_PanelWidth,100)); // set min width to largest width of all child panels
	}
		
	
	/**
	 * Both frame events lead to the same check in frameChanged, since either one can move the last
	 * seen image into a different ImageControl.
	 */
	@Override
	public void imageListChanged(LinkedList<CDecodedImage> images) {
		System.out.println("ImageAdjustment:IImageFrameListener:imageListChanged");
		frameChanged();
	}

	@Override
	public void studyChanged(CStudy study) {
		System.out.println("ImageAdjustment:IImageFrameListener:studyChanged");
		frameChanged();
	}

	/**
	 * Queues the check on the event dispatch thread rather than running it inside the listener
	 * callback. For example, m_LastImageSeen 57 found in a control other than m_ImageControl
	 * rebinds the panel to that control. A null result, or the same control, leaves the binding
	 * untouched.
	 */
	private void frameChanged() {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// 0 means no bind has happened yet, and -1 means the last bound control had no
				// view image; in both cases there is no image to follow.
				if(m_LastImageSeen<=0)
					return;
				try {
					System.out.println("ImageAdjustment:frameChanged:see if layout change resulted in previous image being now in a different ImageControl");
					ImageControl ic=m_ImageFrame.findControlByImageId(m_LastImageSeen);
					// Rebinding rebuilds every dialog, so it happens only when the image now lives
					// in a different control.
					if(ic!=null && ic!=m_ImageControl)
					{
						System.out.println("ImageAdjustment:frameChanged:set new control");
						setImageControl(ic);
					}
				}
				catch(Exception ex)
				{
					// Exceptions from the lookup or the rebind are logged and swallowed, so the
					// queued task ends quietly.
					RxLogWriter.writeLogMsg("ImageAdjustment:frameChanged",ex);
				}
			}});
	}

	/**
	 * Replaced in createGUI by an instance built from the layout flag. Field initialisers run
	 * before the constructor body, so the frame and every header use that replacement.
	 */
	PanelFiFo m_PanelFiFo = new PanelFiFo();
	/**
	 * Next section id. Each section copies it into a final local before incrementing, because the
	 * anonymous mouse listeners can only capture final values. The standard layout with implants
	 * gives 0 overview, 1 histogram, 2 adjust, 3 filter, 4 view, 5 measurement, 6 annotation, 7
	 * implants and 8 history. Smile design gives 0 overview, 1 histogram, 2 view and 3 annotation.
	 */
	int fifo_counter = 0;// running counter to be used in inner classes
			
	/**
	 * Builds the sections top-down in display order. Each one pairs a content panel with a header
	 * from PanelFiFo.getLabelPanel, and a mouse press on the header closes the section when its
	 * content is visible and opens it otherwise. addElement registers the content together with
	 * the header's component at index 3, cast to JLabel, so every header must keep a JLabel at
	 * that index. Only the toolbar sections fill their content here; the overview, histogram,
	 * slider, filter and history contents arrive later from setImageControl.
	 */
	private void createGUI(){
		
		// Registers for frame events first, so frameChanged can follow the last seen image once
		// controls exist.
		m_ImageFrame.addImageFrameListener(this);
		m_PanelFiFo = new PanelFiFo(!m_SmileDesign);
		
		// the parent panel where all the rest will be put	
		innerPanel = PanelFactory.createEmptyPanel(1);
		innerPanel.setOpaque(false);
		
		innerPanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));

		// The frame is handed both the FIFO and innerPanel with the width, so it hosts and sizes
		// the whole stack.
		m_ImageFrame.setToolsHolderFifo(m_PanelFiFo);
		m_ImageFrame.setToolsHolderPanel(innerPanel,m_PanelWidth);
		
		// overview panel inside FiFo
		JPanel ocPanel = PanelFactory.createEmptyPanel(1);
		ocPanel.setOpaque(false);
		ocPanel.setAlignmentX(Component.CENTER_ALIGNMENT);		
		overviewPanel = PanelFactory.createEmptyPanel(1);
		overviewPanel.setOpaque(false);
		overviewPanel.add(Box.createRigidArea(new Dimension(m_PanelWidth, 102)));
		overviewPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		JPanel m_OverviewLabelPanel = PanelFiFo.getLabelPanel(null,null,null,ResImg.L_IMAGE_OVERVIEW,true,m_PanelWidth,true, null,!m_SmileDesign);// header for collapsing / expanding the section
		final int ffifo_counter = fifo_counter++;// running counter to be used in inner classes
		// attach mouseevent based on sourcecomponent
		m_OverviewLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				// Visibility of the content panel, not a stored flag, decides the direction of the
				// toggle, so the header stays correct however the FIFO changed the section.
				if(ocPanel.isVisible())
					m_PanelFiFo.close(ffifo_counter);
				else
					m_PanelFiFo.open(ffifo_counter);
			}
		});
		
		// The returned index is only printed; the id ffifo_counter is what close and open use.
		int index=m_PanelFiFo.addElement(ffifo_counter,ocPanel, (JLabel)m_OverviewLabelPanel.getComponent(3),null,false);
		System.out.println("\nImageAdjustment create overviewpanel fifo index: " + index);
		ocPanel.add(Box.createVerticalStrut(8));
		ocPanel.add(overviewPanel);
		ocPanel.add(Box.createVerticalStrut(1));
		JPanel overviewGroupBorderPanel = PanelFactory.createEmptyPanel(1);
		overviewGroupBorderPanel.setOpaque(false);
		overviewGroupBorderPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		overviewGroupBorderPanel.add(m_OverviewLabelPanel);
		overviewGroupBorderPanel.add(ocPanel);
		innerPanel.add(overviewGroupBorderPanel); 
		
		innerPanel.add(Box.createVerticalStrut(2));
		
		
		// histogram panel
		JPanel hcPanel = PanelFactory.createEmptyPanel(1);
		hcPanel.setOpaque(false);
		hcPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		histoPanel = PanelFactory.createEmptyPanel(1);
		histoPanel.setOpaque(false);
		histoPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		// The rigid placeholder has the same m_PanelWidth by 102 size that setHistoPanel later
		// pins.
		histoPanel.add(Box.createRigidArea(new Dimension(m_PanelWidth,102)));
		m_HistoLabelPanel=PanelFiFo.getLabelPanel(null,null,null,ResImg.L_IMAGE_HISTOGRAM,true,m_PanelWidth,true, null,!m_SmileDesign);// header for collapsing / expanding the section
		final int ffifo_counter2 = fifo_counter++;// running counter to be used in inner classes
		// attach mouseevent based on sourcecomponent
		m_HistoLabelPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent me) {
				if(hcPanel.isVisible())
					m_PanelFiFo.close(ffifo_counter2);
				else
					m_PanelFiFo.open(ffifo_counter2);
			}
		});
		m_PanelFiFo.addElement(ffifo_counter2,hcPanel, (JLabel)m_HistoLabelPanel.getComponent(3),null,false);
		hcPanel.add(Box.createVerticalStrut(2));
		hcPanel.add(histoPanel);
		hcPanel.add(Box.createVerticalStrut(2));
		// In smile design the histogram section still takes id 1 in the FIFO, but its header and
		// content are not added to innerPanel, so it does not appear in the stack. histoPanel is
		// still filled by setLevelsDlg.
		if(!m_SmileDesign)
		{		
			innerPanel.add(m_HistoLabelPanel); 
			innerPanel.add(hcPanel); 
			innerPanel.add(Box.createVerticalStrut(2));
		}

		
		// buttons and contrast/brightness sliders panel
		adjustpanel = PanelFactory.createEmptyPanel(1);
		adjustpanel.setOpaque(false);
		adjustpanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		cbPanel = PanelFactory.createEmptyPanel(1); // panel where contrast/brightness/sharpness sliders will be placed
		cbPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		cbPanel.setOpaque(false);

		// placeholder size for slider panel
		cbPanel.add(Box.createRigidArea(new Dimension(m_PanelWidth - 16, 83)));

		// A horizontal box with 8-pixel struts on each side indents the slider area; this is why
		// its placeholder is 16 pixels narrower than the panel.
		JPanel buffer_x = PanelFactory.createEmptyPanel(0);
		buffer_x.setOpaque(false);
		buffer_x.add(Box.createHorizontalStrut(8));
		buffer_x.add(cbPanel);
		buffer_x.add(Box.createHorizontalStrut(8));
		adjustpanel.add(buffer_x);
		
		
		
		JPanel addPanel = PanelFactory.createEmptyPanel(0);		
		addPanel.setOpaque(false);
		//the three buttons: Undo/Redo/Revert
		//"Revert-to-original"
		AbstractAction action2 = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(m_ImageControl!=null)
					m_ImageControl.getUndoController().revertToOriginal();
			}
		};
		JButton originalBtn = (JButton)ButtonFactory.createButton(action2, 
				ResUI.loadIcon("i_revert_primary.png"), 
				ResUI.loadIcon("i_revert_selected.png"),
				null, null, false, "ResImg.L_EDIT_REVERT", true);
		originalBtn.setText(ResImg.L_EDIT_REVERT);
		UsageTrackingTools.register(originalBtn, "ResImg.L_EDIT_REVERT");
		PanelFactory.createRoundShadedBorder(originalBtn, false);
		originalBtn.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", Boolean.FALSE);
		// All three buttons share this 83 by 30 size. Maximum and preferred sizes are fixed, so
		// the glue between them takes the spare width.
		Dimension but_dim=new Dimension(83, 30);
		originalBtn.setMaximumSize(but_dim);
		originalBtn.setPreferredSize(but_dim);

		//"Undo"
		AbstractAction action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The wait cursor is set before the synchronous undo call and reset after it
				// returns, on the same button the event came from.
				if(m_ImageControl!=null)
				{
					((JButton)e.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					m_ImageControl.getUndoController().undo();
					((JButton)e.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
		     }
		};
		JButton undoBtn = (JButton)ButtonFactory.createButton(action, 
				ResUI.loadIcon("i_undo_primary.png"), 
				ResUI.loadIcon("i_undo_selected.png"),
				null, null, false, "ResImg.L_EDIT_UNDO", true);
		undoBtn.setText(ResImg.L_EDIT_UNDO);
		UsageTrackingTools.register(undoBtn, "ResImg.L_EDIT_UNDO");
		PanelFactory.createRoundShadedBorder(undoBtn, false);
		undoBtn.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", false);
		undoBtn.setMaximumSize(but_dim);
		undoBtn.setPreferredSize(but_dim);
		
		//"redo" button
		AbstractAction action3 = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(m_ImageControl!=null)
				{
					((JButton)e.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					m_ImageControl.getUndoController().redo();
					((JButton)e.getSource()).setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
		     }
		};
		JButton redoButton = (JButton) ButtonFactory.createButton(action3, 
				ResUI.loadIcon("i_redo_primary.png"), 
				ResUI.loadIcon("i_redo_selected.png"),
				null, null, false, "ResImg.L_EDIT_REDO", true);
		redoButton.setText(ResImg.L_EDIT_REDO);
		UsageTrackingTools.register(redoButton, "ResImg.L_EDIT_REDO");
		PanelFactory.createRoundShadedBorder(redoButton, false);
		redoButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", false);
		redoButton.setMaximumSize(but_dim);
		redoButton.setPreferredSize(but_dim);

		// Row layout: a 4-pixel strut, undo, glue, redo, glue, revert, and a 4-pixel strut.
		addPanel.add(Box.createHorizontalStrut(4));
		addPanel.add(undoBtn);
		addPanel.add(Box.createHorizontalGlue());
		addPanel.add(redoButton);
		addPanel.add(Box.createHorizontalGlue());
		addPanel.add(originalBtn);
		addPanel.add(Box.createHorizontalStrut(4));
		adjustpanel.add(Box.createVerticalStrut(4));
		adjustpanel.add(addPanel);
		// The wrapper replaces the field and is pinned to its own preferred size as minimum,
		// current and maximum size, so the box layout cannot stretch or squeeze the slider area.
		adjustpanel = UITools.wrapInStrutPanel(adjustpanel);
		Dimension ap=adjustpanel.getPreferredSize();
		adjustpanel.setMinimumSize(ap);
		adjustpanel.setSize(ap);
		adjustpanel.setMaximumSize(ap);
		// buttons adjustpanel finished!
		
		if(!m_SmileDesign){
			//panel with contrast/brightness/Sharpness sliders
			m_AdjustLabelPanel=PanelFiFo.getLabelPanel(null,null,null,ResImg.L_IMAGE_ADJUST,true,m_PanelWidth,true,null,!m_SmileDesign);// header for collapsing / expanding the section
			final int ffifo_counter3 = fifo_counter++;// running counter to be used in inner classes
			m_AdjustLabelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					// Reads the field, which by now holds the wrapper that is registered below.
					if(adjustpanel.isVisible())
						m_PanelFiFo.close(ffifo_counter3);
					else
						m_PanelFiFo.open(ffifo_counter3);
				}				
			});
			m_PanelFiFo.addElement(ffifo_counter3,adjustpanel, (JLabel)m_AdjustLabelPanel.getComponent(3),null,false);
			innerPanel.add(m_AdjustLabelPanel);
			innerPanel.add(adjustpanel); 
			innerPanel.add(Box.createVerticalStrut(2));
		}
		
		// row with all filter buttons
		JPanel fcPanel = PanelFactory.createEmptyPanel(1);
		fcPanel.setOpaque(false);
		fcPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		// m_FilterPanel is also replaced by its strut wrapper. setImageControl empties and refills
		// that wrapper with the bound control's processing buttons.
		m_FilterPanel = PanelFactory.createEmptyPanel(1);
		m_FilterPanel.setOpaque(false);
		m_FilterPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_FilterPanel=UITools.wrapInStrutPanel(m_FilterPanel);
		
		fcPanel.add(Box.createVerticalStrut(8));
		fcPanel.add(m_FilterPanel);
		fcPanel.add(Box.createVerticalStrut(8));
		// The filter section is registered and added only in the standard layout.
		if(!m_SmileDesign)
		{				
			JPanel m_FilterLabelPanel=PanelFiFo.getLabelPanel(null,null,null,ResImg.L_IMAGE_PROCESSING,true,m_PanelWidth,true,null,!m_SmileDesign);// header for collapsing / expanding the section
			final int ffifo_counter4 = fifo_counter++;// running counter to be used in inner classes
			m_FilterLabelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					if(fcPanel.isVisible())
						m_PanelFiFo.close(ffifo_counter4);
					else
						m_PanelFiFo.open(ffifo_counter4);
				}				
			});
			m_PanelFiFo.addElement(ffifo_counter4,fcPanel, (JLabel)m_FilterLabelPanel.getComponent(3),null,false);		
			innerPanel.add(m_FilterLabelPanel);
			innerPanel.add(fcPanel);
			innerPanel.add(Box.createVerticalStrut(2));
		}
			
            // The layout flag chooses the toolbar id and title under which innerPanel is
            // registered.
            if (!m_SmileDesign) {
                RomexisToolBar.registerMainToolBar(innerPanel, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
                        ResBase.L_TOOLBAR_2DIMAGING_VERTICAL);
            } else {
                RomexisToolBar.registerMainToolBar(innerPanel, RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_VERTICAL,
                        "SmileDesign");
            }

	    // toolpanel smiledesign 
	    if(m_SmileDesign)
	    {
	    	// The smile-design tool panel is created before the zoom section and handed to the
	    	// frame as a separate hiding tool panel, not added to innerPanel.
	    	createSmileDesignPanels();
	    }

	    // zoom panel
	    JPanel viewPanel = PanelFactory.createEmptyPanel(1);
	    viewPanel.setOpaque(false);
	    viewPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
	    JPanel viewPanel1 = PanelFactory.createEmptyPanel(1);
	    // The zoom toolbar comes from the frame's zooming buttons; only the main and sub toolbar
	    // ids differ between the two layouts.
	    if (m_SmileDesign) {
	    	viewPanel1 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G1, m_ImageFrame.m_ZoomingButtons, -UITools.DEFAULT_BUTTONS_PER_ROW,
	    			RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_VERTICAL,
	    			RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S2, true, false);
	    } else {
	    	viewPanel1 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G1, m_ImageFrame.m_ZoomingButtons, -UITools.DEFAULT_BUTTONS_PER_ROW,
	    			RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
	    			RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S1, true, false);
	    }
	    JPanel m_ViewLabelPanel = PanelFiFo.getLabelPanel(null,null,null,ResImg.L_TB_V_G1,true,m_PanelWidth,true, null, !m_SmileDesign);// header for collapsing / expanding the section
	    final int ffifo_counter8 = fifo_counter++;// running counter to be used in inner classes
	    // attach mouseevent based on sourcecomponent
	    m_ViewLabelPanel.addMouseListener(new MouseAdapter() {
	    	@Override
	    	public void mousePressed(MouseEvent me) {
                if (viewPanel.isVisible()) {
                    m_PanelFiFo.close(ffifo_counter8);
                } else {
                    m_PanelFiFo.open(ffifo_counter8);
                }
	    	}
	    });
	    
	    m_PanelFiFo.addElement(ffifo_counter8,viewPanel, (JLabel)m_ViewLabelPanel.getComponent(3),null,false);
	    viewPanel.add(Box.createVerticalStrut(8));
	    viewPanel.add(viewPanel1);
	    viewPanel.add(Box.createVerticalStrut(8));
	    JPanel viewGroupBorderPanel = PanelFactory.createEmptyPanel(1);
	    viewGroupBorderPanel.setOpaque(false);
	    viewGroupBorderPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
	    viewGroupBorderPanel.add(m_ViewLabelPanel);
	    viewGroupBorderPanel.add(viewPanel);
	    innerPanel.add(viewGroupBorderPanel); 
	    innerPanel.add(Box.createVerticalStrut(2));

	    //measurementpanel
	    if(!m_SmileDesign)
	    {
	    	// The measurement section exists only in the standard layout. In smile design its
	    	// title is merged into the annotation section below.
	    	JPanel measPanel = PanelFactory.createEmptyPanel(1);
	    	measPanel.setOpaque(false);
	    	measPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
	    	JPanel measPanel1 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G2, m_ImageFrame.m_MeasurementButtons, m_SmileDesign ? -UITools.DEFAULT_BUTTONS_PER_ROW : -UITools.DEFAULT_BUTTONS_PER_ROW,
                    RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
                    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S2, true, false);
	    	measPanel.add(Box.createVerticalStrut(8));
	    	measPanel.add(measPanel1);
	    	measPanel.add(Box.createVerticalStrut(8));
	    	JPanel m_MeasLabelPanel = PanelFiFo.getLabelPanel(null,null,null,ResImg.L_TB_V_G2,true,m_PanelWidth,true, null, !m_SmileDesign);// header for collapsing / expanding the section
	    	final int ffifo_counter9 = fifo_counter++;// running counter to be used in inner classes
	    	// attach mouseevent based on sourcecomponent
	    	m_MeasLabelPanel.addMouseListener(new MouseAdapter() {
	    		@Override
	    		public void mousePressed(MouseEvent me) {
                    if (measPanel.isVisible()) {
                        m_PanelFiFo.close(ffifo_counter9);
                    } else {
                        m_PanelFiFo.open(ffifo_counter9);
                    }
	    		}
	    	});
	    	
	    	m_PanelFiFo.addElement(ffifo_counter9,measPanel, (JLabel)m_MeasLabelPanel.getComponent(3),null,false);
	    	innerPanel.add(m_MeasLabelPanel);
	    	innerPanel.add(measPanel);    		
	    	innerPanel.add(Box.createVerticalStrut(2));
	    }
	    
    	//annotationpanel
    	JPanel annoPanel = PanelFactory.createEmptyPanel(1);
    	annoPanel.setOpaque(false);
    	annoPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    	JPanel annoPanel1 = PanelFactory.createEmptyPanel(1);
    	String strDrawingToobarTitle = ResImg.L_TB_V_G3;
        // Smile design joins the annotation and measurement titles with " & ", and the same joined
        // string becomes the section header.
        if (m_SmileDesign) {
            strDrawingToobarTitle = ResImg.L_TB_V_G3 + " & " + ResImg.L_TB_V_G2;
        annoPanel1 = RomexisToolBar.createToolBarPanel(strDrawingToobarTitle, m_ImageFrame.m_DrawingButtons, m_SmileDesign ? -UITools.DEFAULT_BUTTONS_PER_ROW : -UITools.DEFAULT_BUTTONS_PER_ROW,
                RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_VERTICAL,
                RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S3, true, false);
        } else {
            annoPanel1 = RomexisToolBar.createToolBarPanel(strDrawingToobarTitle, m_ImageFrame.m_DrawingButtons, m_SmileDesign ? -UITools.DEFAULT_BUTTONS_PER_ROW : -UITools.DEFAULT_BUTTONS_PER_ROW,
                    RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
                    RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S3, true, false);
        }
    	annoPanel.add(Box.createVerticalStrut(8));
    	annoPanel.add(annoPanel1);
    	annoPanel.add(Box.createVerticalStrut(8));
    	JPanel m_AnnoLabelPanel = PanelFiFo.getLabelPanel(null,null,null,strDrawingToobarTitle,true,m_PanelWidth,true, null, !m_SmileDesign);// header for collapsing / expanding the section
    	final int ffifo_counter10 = fifo_counter++;// running counter to be used in inner classes
    	// attach mouseevent based on sourcecomponent
    	m_AnnoLabelPanel.addMouseListener(new MouseAdapter() {
    		@Override
			public void mousePressed(MouseEvent me) {
                if (annoPanel.isVisible()) {
                    m_PanelFiFo.close(ffifo_counter10);
                } else {
                    m_PanelFiFo.open(ffifo_counter10);
                }
			}
    	});
    	
    	m_PanelFiFo.addElement(ffifo_counter10,annoPanel, (JLabel)m_AnnoLabelPanel.getComponent(3),null,false);
    	if(m_SmileDesign)
    	{
    		m_PanelFiFo.close(ffifo_counter10); // collapsed by default in smile design
    	}
    	innerPanel.add(m_AnnoLabelPanel);
    	innerPanel.add(annoPanel); 
    	innerPanel.add(Box.createVerticalStrut(2));
	    	
	    // implants panel
    	if (m_App.isFeatureLicensed(126) || m_App.isFeatureLicensed(104))
    	{
    		// Built only when the application reports either of the two feature numbers as
    		// licensed.
    		JPanel impPanel;
    		impPanel = PanelFactory.createEmptyPanel(1);
    		impPanel.setOpaque(false);
    		JPanel impPanel1; 
    		if(m_SmileDesign)
    			impPanel1 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G4, m_ImageFrame.m_ImplantButtons, -UITools.DEFAULT_BUTTONS_PER_ROW, 
    					RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_VERTICAL, 
    					RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S4, true, false);
    		else
    			impPanel1 = RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G4, m_ImageFrame.m_ImplantButtons, -UITools.DEFAULT_BUTTONS_PER_ROW, 
    					RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL, 
    					RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S4, true, false);

    		impPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
    		
    		impPanel.add(Box.createVerticalStrut(8));
    		impPanel.add(impPanel1);
    		
    		impPanel.add(Box.createVerticalStrut(8));
    		// Only the standard layout gives the implants section a header, a FIFO id and a place
    		// in innerPanel.
    		if(!m_SmileDesign)
    		{
    			JPanel m_ImpLabelPanel = PanelFiFo.getLabelPanel(null,null,null,ResImg.L_TB_V_G4,true,m_PanelWidth,true, null, !m_SmileDesign);// header for collapsing / expanding the section
    			final int ffifo_counter11 = fifo_counter++;// running counter to be used in inner classes
    			// attach mouseevent based on sourcecomponent
    			m_ImpLabelPanel.addMouseListener(new MouseAdapter() {
    				@Override
					public void mousePressed(MouseEvent me) {
						if(impPanel.isVisible())
    						m_PanelFiFo.close(ffifo_counter11);
    					else
    						m_PanelFiFo.open(ffifo_counter11);
    				}
    			});
    			
    			m_PanelFiFo.addElement(ffifo_counter11,impPanel, (JLabel)m_ImpLabelPanel.getComponent(3),null,false);
    			innerPanel.add(m_ImpLabelPanel);
    			innerPanel.add(impPanel); 
    			innerPanel.add(Box.createVerticalStrut(2));
    		}
    	}
    	
    	// create the annotations and measurements object browser
    	m_ImageFrame.createAnnotationsAndMeasurementsObjectBrowser();	 		
		
		// history panel
		m_HistoryPanel = PanelFactory.createEmptyPanel(1);
        // Gives the history panel a fixed id for UsageTrackingTools.
        UsageTrackingTools.setOnlyIdForRobot(m_HistoryPanel, "HistoryPanel");
		m_HistoryPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		m_HistoryPanel.setOpaque(false);
		if(!m_SmileDesign)
		{		
			// The 144-pixel placeholder matches the minimum height that setImageControl uses when
			// it sizes the history content.
			m_HistoryPanel.add(Box.createRigidArea(new Dimension(m_PanelWidth,144)));
			final JPanel m_HistoryLabelPanel = PanelFiFo.getLabelPanel(null,null,null,ResImg.L_TB_V_G5,true,m_PanelWidth,true, null, !m_SmileDesign);// header for collapsing / expanding the section
			final int ffifo_counter12 = fifo_counter++;// running counter to be used in inner classes
			// attach mouseevent based on sourcecomponent
			m_HistoryLabelPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent me) {
					if(m_HistoryPanel.isVisible())
						m_PanelFiFo.close(ffifo_counter12);
					else
						m_PanelFiFo.open(ffifo_counter12);
				}				
			});
			m_PanelFiFo.addElement(ffifo_counter12,m_HistoryPanel, (JLabel)m_HistoryLabelPanel.getComponent(3),null,false);
			innerPanel.add(m_HistoryLabelPanel);
			innerPanel.add(m_HistoryPanel);
			innerPanel.add(Box.createVerticalStrut(20)); // space to scroll when prev. panels opened...
		}
		
	}
   
	/**
	 * Vertical box container for the smile-design toolbar that accepts PanelFiFo callbacks. Both
	 * callbacks only log, so resizing and activation are left to BoxLayout.
	 */
	private class SmilePanel extends JPanel implements IPanelFiFoAction
	{
		public SmilePanel()
		{
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		}
		
		@Override
		public void onContentResized(int ysize,int ymax)
		{
			System.out.println("SmilePanel:: onContentResized" );
		}

		@Override
		public void onPanelActivated(int ysize,int ymax)
		{	
			System.out.println("SmilePanel:: onPanelActivated" );
		}

	}
	
	/**
	 * Wraps the smile-design buttons in a SmilePanel and passes it to the frame's hiding tool
	 * panel under the smile-design title and the key "TP.SMILE_DESIGN".
	 */
	private void createSmileDesignPanels()
	{		
		// toolbar GUI
		JPanel smileButtonPanel = RomexisToolBar.createToolBarPanel(ResImg.L_SMILEDESIGN, m_ImageFrame.m_SmileDesignButtons, -UITools.DEFAULT_BUTTONS_PER_ROW, 
				RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_VERTICAL,
				RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S1, true, false);
		smileButtonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		SmilePanel smilePanel2 = new SmilePanel();
		smilePanel2.add(smileButtonPanel);
		
		smilePanel2.setOpaque(false);
	
		m_ImageFrame.createHidingToolPanel(smilePanel2,ResImg.L_SMILEDESIGN,"TP.SMILE_DESIGN");	
	}
	
	// events for IAdjustListener and IUndoListener

	@Override
	public void repaintFrame() {
	}
	
	/**
	 * After a revert, both images given to the levels dialog are the original, and its values are
	 * reset. The slider dialog is reset with the change listener detached, so the reset writes
	 * nothing into the image ops. checkForLevelsOp then realigns both dialogs with whatever levels
	 * op is still active. The slider dialog is used without its own null check because
	 * setImageControl always creates it together with the levels dialog.
	 */
	@Override
	public void revertToOriginalDone() {
		System.out.println("ImageAdjustment:revertToOriginalDone");
		if(m_LevelsDlg!=null)
		{
			BufferedImage[] images=getCurrentImages();// images[0] is original, images[1] is current levels image
			m_LevelsDlg.setImages(images[0], images[1]);
			m_LevelsDlg.reset();
			m_CBAdjustmentDlg.removeChangeListeners(m_ChangeListener);
			m_CBAdjustmentDlg.reset();
			m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);
			checkForLevelsOp();
		}
	}	
	
	@Override
	public void undoDone() {
		System.out.println("ImageAdjustment:undoDone");
		if(m_LevelsDlg!=null)
		{
			BufferedImage[] images=getCurrentImages();
			m_LevelsDlg.setImages(images[1], images[1]);
			checkForLevelsOp();
		}
	}

	@Override
	public void redoDone() {
		System.out.println("ImageAdjustment:redoDone");
		if(m_LevelsDlg!=null)
		{
			BufferedImage[] images=getCurrentImages();
			m_LevelsDlg.setImages(images[1], images[1]);
			checkForLevelsOp();
		}
	}		

	/**
	 * Refreshes the levels dialog from the current image. Unless closing is true, it also queues a
	 * rebuild of the view's scaled image and a new overview dialog, which is not wanted while the
	 * panel shuts down.
	 */
	public void updateCurrentImage(final boolean closing) {
		if(m_LevelsDlg!=null)
		{
			BufferedImage[] images=getCurrentImages();
			m_LevelsDlg.setImages(images[1], images[1]);
			checkForLevelsOp();
		}
		if(closing==false)
		{
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// The control may have been cleared or replaced before the queued task runs, so it
				// is checked again here.
				if(m_ImageControl!=null && m_ImageControl.getImageView()!=null)
				{
					// The old overview dialog is cleared before the new one replaces it, and the
					// new one is also stored on the control.
					m_ImageControl.getImageView().makeScaledImage(true);
					m_ImageControl.getImageView().getImageScale();
					if(m_OverviewDlg!=null)
						m_OverviewDlg.clear();
					m_OverviewDlg = new OverviewDlg(m_App.getMainFrame(),m_ImageFrame,null,m_ImageControl,m_ImageControl.getImageView(),m_PanelWidth); // create new overviewwindow
					ImageAdjustment.this.setOverviewDlg(m_OverviewDlg);
					m_ImageControl.m_OverviewDlg=m_OverviewDlg;
				}
			}});
		}
	}
	
	/**
	 * Halves both deltas with integer division before passing them on; for example dX 5 and dY -3
	 * become 2 and -1. Nothing happens before a slider dialog exists.
	 */
	public void adjustContrast(int dX,int dY)
	{
		System.out.println("ImageAdjustment:adjustContrast:dX:"+dX+":dY:"+dY);
		if(m_CBAdjustmentDlg!=null)
		{
			m_CBAdjustmentDlg.mouseDragged(dX/2, dY/2,false);
		}
	}
	
	
	
	/**
	 * Active ROI of the control at the last bind, or null. checkForLevelsOp and adjustmentAccepted
	 * compare it with the ROI recorded on the last levels op.
	 */
	CAnnotation m_LastROI = null;
    /**
     * Compares by reference. A different ROI rebinds the same control through setImageControl,
     * which rebuilds every dialog and reads m_LastROI again from the control's getActiveROI, not
     * from the argument.
     */
    public void activateROI(CAnnotation ROI)
    {
		System.out.println("ImageAdjustment:activateROI:"+ROI);
    	if(m_LastROI==ROI)
    		System.out.println("ImageAdjustment:activateROI:was already active ROI:"+ROI);
    	else
    	{
    		setImageControl(m_ImageControl);
    	}
    }
	
	
	/**
	 * Overlay component, non-null only while the adjustment sections are disabled; it also keeps
	 * repeated disable calls from stacking overlays.
	 */
	JPanel disabler=null;
	/**
	 * Covers the histogram and adjust sections with a half-transparent gray panel in the window's
	 * layered pane. The overlay starts at the top-left of the first showing header. Its width
	 * comes from that section, and its height sums each showing section's header height, content
	 * height and 16 extra pixels; for example 20 + 102 + 16 plus 20 + 120 + 16 gives 294. Nothing
	 * happens unless at least one of the two sections is showing.
	 */
	public void disableAdjustmentPanel()
	{
		if(disabler==null)
		{
			if(histoPanel!=null && adjustpanel!=null)
			{
				if(histoPanel.isShowing() || adjustpanel.isShowing())
				{
					int height=0;
					Point p1;
					Dimension d1;
					if(histoPanel.isShowing())
					{
						p1=m_HistoLabelPanel.getLocationOnScreen();
						height+=m_HistoLabelPanel.getHeight();
						height+=histoPanel.getHeight();
						height+=16;
						d1=histoPanel.getSize();
					}
					else
					{
						p1=m_AdjustLabelPanel.getLocationOnScreen();
						d1=adjustpanel.getSize();
					}
					if(adjustpanel.isShowing())
					{
						adjustpanel.getLocationOnScreen();
						height+=m_AdjustLabelPanel.getHeight();
						height+=adjustpanel.getHeight();
						height+=16;
					}
					else
					{
						Point p2 = new Point(p1);
						p2.y+=d1.height;
					}
					adjustpanel.getSize();
					
					// semi-transparent gray overlay blocking the adjustment controls
					disabler = new JPanel(){
						// Paints the children first, then fills the whole overlay in gray at 0.5
						// alpha with SRC_OVER, and restores the previous composite so later
						// painting on this Graphics is not tinted.
						@Override
						public void paint(Graphics g)
						{
							super.paint(g);
						Graphics2D g2 = (Graphics2D)g;
						Composite oldc = g2.getComposite();
						g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f));
						g2.setColor(Color.GRAY);
						g2.fillRect(0,0,this.getWidth(),this.getHeight());
						g2.setComposite(oldc);
						}
					};
					disabler.setBackground(Color.GRAY);
					// An empty listener still makes the overlay, rather than the controls under
					// it, receive mouse clicks.
					disabler.addMouseListener(new MouseAdapter(){ @Override public void mouseClicked(MouseEvent me){;}});
					disabler.setOpaque(false);
					disabler.setSize(new Dimension(d1.width,height));
					// The overlay goes into the PALETTE_LAYER of the layered pane of the window
					// holding the frame's main panel, above the default layer. The screen point is
					// converted to that pane's coordinates before positioning.
					JLayeredPane lp=((RootPaneContainer)SwingUtilities.getWindowAncestor(m_ImageFrame.getMainPanel())).getLayeredPane();
					lp.add(disabler, JLayeredPane.PALETTE_LAYER);
					SwingUtilities.convertPointFromScreen(p1, lp);
					disabler.setLocation(p1);
					disabler.setVisible(true);		
				}
			}
		}
	}
	
	/**
	 * Removes the overlay and invalidates and repaints the covered panels so they draw without it.
	 * It does nothing when no overlay exists.
	 */
	public void enableAdjustmentPanel()
	{
		System.out.println("ImageAdjustment:enableAdjustmentPanel!");
		if(disabler!=null)
		{
			// The overlay is removed from the main frame's layered pane.
			JLayeredPane lp=((RootPaneContainer)(m_App.getMainFrame())).getLayeredPane();
			lp.remove(disabler);
			disabler.setVisible(false);
			disabler=null;
			
			innerPanel.invalidate();
			innerPanel.repaint();
			histoPanel.invalidate();
			histoPanel.repaint();
			adjustpanel.invalidate();
			adjustpanel.repaint();		
		}
	}
	
	/**
	 * Sets both dialogs from the image's last active op when that op has operation code 2 and fits
	 * the current ROI context. Otherwise it resets them to a neutral full range. Nothing happens
	 * when there is no control, no view image, or no ops at all.
	 */
	private void checkForLevelsOp()
	{
		if(m_ImageControl!=null && m_ImageControl.getImageView().getViewImage()!=null)
		{
			final CDecodedImage cdi=m_ImageControl.getImageView().getViewImage(); 
			LinkedList<CImageOp> ops=cdi.getCImage().getImageOps();
			CImageOp levels=null;
			if(ops!=null && ops.isEmpty()==false)
			{
				CImageOp last=null; 
				// Keeps the last op in list order with status 1; earlier active ops are ignored.
				for(CImageOp ciop : ops)
				{
					if(ciop.getStatus()==1) // active op
						last=ciop;
				}
				if(last!=null && last.getOperationCode()==2) // levels op
				{
					// check if we have to wait for new levels op (changed active roi)
					if(last.getAnnotationNumber()!=0) // last levels was for ROI
					{
						// A levels op recorded for an ROI is reused only if it belongs to the ROI
						// captured at the last bind.
						if(m_LastROI!=null && m_LastROI.getAnnotationID()==last.getAnnotationNumber())
						{
							System.out.println("ImageAdjustment:last levels op is for current ROI, using it for init:"+last.getAnnotationNumber());
						}
						else
						{
							System.out.println("ImageAdjustment:last levels op is for ROI, discarding for init:"+last.getAnnotationNumber());
							last=null;
						}		
					}
					else // last levels was not for ROI
					{
						// A whole-image levels op is dropped while the control has an active ROI,
						// so the sliders start neutral for that ROI.
						if(m_ImageControl.getActiveROI()!=null) // so we are supposed to make new levels for ROI
						{
							System.out.println("ImageAdjustment:last levels op is not for ROI and we have active ROI, discarding for init:"+last.getAnnotationNumber());
							last=null;
						}
					}
				}
				if(last!=null && last.getOperationCode()==2)
				{
					levels=last;
					int low=levels.getMinVal();
					int high=levels.getMaxVal();
					// A stored maximum of zero or below is replaced by the image's maximum gray
					// value.
					if(high<=0)
					{
						high=cdi.getMaxGray();
					}
					double gamma=levels.getGamma();
					int sharpen=(int)levels.getFilterAmount();
					m_LevelsDlg.setValues(low, high, gamma, sharpen);
					
					
					// Index 2 of the range is the scale maximum. The window is turned into slider
					// values: brightness from its centre, contrast from its width. For low 1000,
					// high 3000 and max 4095, brightness is (1 - 2000/4095) * 100 - 50, about
					// 1.16, which rounds to 1. Contrast is (100 - 2000 * 100/4095) / 2, about
					// 25.58, which rounds to 26.
					int[] range=m_LevelsDlg.getRange();
					double max = range[2];
			        double contrast = 0;
			        double brightness = 0;
			        // (high+low)/2 is integer division before widening, so 0 and 4095 give 2047. A
			        // full 0..4095 window therefore maps to brightness about 0.01 and contrast 0.
			        double mid = (high+low)/2;
			        brightness=((1.0-mid/max)*100.0-50.0);
			        contrast=-((double)(high-low)*100.0/max)+100.0;
			        contrast=contrast/2.0;
			        
					System.out.println("ImageAdjustment:setting initial values from CImageOp:b:"+brightness+":C:"+contrast+":s:"+sharpen+":l:"+low+":h:"+high);
					// Adding 0.5 and casting rounds positive values; negative values truncate
					// toward zero, so -1.2 becomes 0.
					final int ib=(int)(brightness+0.5);
					final int ic=(int)(contrast+0.5);
					final int is=sharpen;
					// The sliders are set later on the event thread with the change listener
					// detached, so this sync does not write a new levels op back into the image.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							if(m_CBAdjustmentDlg!=null)
							{
								m_CBAdjustmentDlg.removeChangeListeners(m_ChangeListener);
								m_CBAdjustmentDlg.setSliders(ic, ib, is);
								m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);
							}
						}});
					
				}
				else
				{
					// When no usable levels op exists, the dialogs are reset on the event thread.
					// The levels window becomes 0 to 255, or 0 to 4095 for 12 and 16 bits per
					// pixel, with gamma 1.0 and no sharpening, and all three sliders go to 0.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							System.out.println("ImageAdjustment:setting initial values to zero");
							if(m_ImageControl!=null)
							{
								int maxval=255; // 8bit defaults
						        if(cdi.getBitsPerPixel()==12 || cdi.getBitsPerPixel()==16)
						        	maxval=4095;
								if(m_LevelsDlg!=null)
								{
									m_LevelsDlg.setValues(0, maxval, 1.0, 0);
								}
								if(m_CBAdjustmentDlg!=null)
								{
									m_CBAdjustmentDlg.removeChangeListeners(m_ChangeListener);
									m_CBAdjustmentDlg.setSliders(0, 0, 0);
									m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);
								}
							}
						}});
					
				}
			}
		}
	}
	
    public  JPanel      getInnerPanel ()        { return innerPanel; }
    JPanel m_FilterPanel;
	private JPanel createFilterPanel() {
		JButton but = new JButton("Filter1");
		JPanel filters = PanelFactory.createEmptyPanel(0);
		filters.add(but);
		return filters;
	}

	/**
	 * The four dialogs below, and the change listener, are recreated for each control in
	 * setImageControl; only their content panes are shown, inside the sections.
	 */
	LevelsDlg m_LevelsDlg;
	ContrastBrightnessDlg m_CBAdjustmentDlg;
	OverviewDlg m_OverviewDlg;
	ImageOpHistoryDlg m_HistoryDlg;
	/**
	 * Slider listener built in setImageControl. It is detached whenever sliders are set from code,
	 * so only user slider moves reach the image ops.
	 */
	ChangeListener m_ChangeListener;
	
	/**
	 * Drops the control and hides the dialogs and their contents in the sections. The history
	 * dialog is only hidden, not cleared.
	 */
	public void clear() {
		
			// m_LastImageSeen is not reset, so a later frame event can still rebind to the control
			// that shows that image.
			m_ImageControl=null;
			overviewPanel.removeAll();
			histoPanel.removeAll();
			cbPanel.removeAll();
			m_HistoryPanel.removeAll();
			innerPanel.repaint();
			if(m_CBAdjustmentDlg!=null)
			{
				m_CBAdjustmentDlg.setVisible(false);
				m_CBAdjustmentDlg.clear();
			}
			if(m_OverviewDlg!=null)
			{
				m_OverviewDlg.setVisible(false);
				m_OverviewDlg.clear();
			}
			if(m_LevelsDlg!=null)
			{
				m_LevelsDlg.setVisible(false);
				m_LevelsDlg.clear();
			}
			if(m_HistoryDlg!=null)
			{
				m_HistoryDlg.setVisible(false);
			}
	}
    
    @Override
	public void adjustmentRejected()
	{
		// no-op
	}
	
	/**
	 * Called back by the levels dialog. It updates in place the image's last active
	 * operation-code-2 op when that op matches the ROI captured at the last bind. Otherwise the
	 * incoming op is appended with the image id. The sliders are then realigned from the stored
	 * window, the history view is refreshed, and the image is marked modified. Nothing happens
	 * without a control or view image.
	 */
	@Override
	public void adjustmentAccepted(final CImageOp cimageOp)
	{
		if(m_ImageControl!=null && m_ImageControl.getImageView().getViewImage()!=null)
		{
			final CDecodedImage cdi=m_ImageControl.getImageView().getViewImage(); 
			LinkedList<CImageOp> ops=cdi.getCImage().getImageOps();
			CImageOp levels=null;
			if(ops!=null && ops.isEmpty()==false) // check in current ops if we can update last levelsop
			{
				CImageOp last=null; 
				for(CImageOp ciop : ops)
				{
					if(ciop.getStatus()==1)
						last=ciop;// get last active image op
				}
				if(last!=null && last.getOperationCode()==2)
				{
					levels=last;
				}
			}
			// check if we have to wait for new levels op (changed active roi)
			if(levels!=null && m_LastROI!=null && levels.getAnnotationNumber()!=m_LastROI.getAnnotationID()) // last levels was for other ROI than current ROI
				levels=null;
			// A whole-image op stays usable only while no ROI was captured. One recorded for an
			// ROI is dropped when there is none, as is one recorded for a different ROI just
			// above.
			if(levels!=null && m_LastROI==null && levels.getAnnotationNumber()!=0) // last levels was for ROI but there is no current ROI
				levels=null;
			

			// removeInactiveImageOps is called before the incoming op object itself is appended,
			// so that op becomes part of the image's list.
			if(levels==null)
			{
				levels=cimageOp;
				cdi.getCImage().removeInactiveImageOps();
				cdi.getCImage().addImageOp(levels);
				levels.setImageID(cdi.getImageID());
			}
			else
			{
				// Only the four levels values are copied, so the existing op keeps its identity,
				// ROI and image id.
				levels.setMinVal(cimageOp.getMinVal());
				levels.setMaxVal(cimageOp.getMaxVal());
				levels.setGamma(cimageOp.getGamma());
				levels.setFilterAmount(cimageOp.getFilterAmount());
			}
			
			int low=levels.getMinVal();
			int high=levels.getMaxVal();
			int sharpen=(int)levels.getFilterAmount();
			
			// Same window-to-slider mapping as checkForLevelsOp, but the sliders are set at once
			// instead of through invokeLater.
			int[] range=m_LevelsDlg.getRange();
			double max = range[2];
			double contrast = 0;
	        double brightness = 0;
	        double mid = (high+low)/2;
	        brightness=((1.0-mid/max)*100.0-50.0);
	        contrast=-((double)(high-low)*100.0/max)+100.0;
	        contrast=contrast/2.0;
	        System.out.println("ImageAdjustment:setting values from LevelsDlg:b:"+brightness+":C:"+contrast+":s:"+sharpen+":l:"+low+":h:"+high);
	        // The listener is detached while the sliders are set, so moving them from code does
	        // not write the same values back into the op.
	        m_CBAdjustmentDlg.removeChangeListeners(m_ChangeListener);
			m_CBAdjustmentDlg.setSliders((int)(contrast+0.5), (int)(brightness+0.5), sharpen);
			m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);
			
			// m_HistoryDlg exists whenever a control has been bound, because setImageControl
			// creates it before returning.
			m_HistoryDlg.update();
			cdi.setModifiedFlag();
		}
	}
	
	/**
	 * Always returns a two-element array. Slot 0 is the view image's original and slot 1 its
	 * levels image, or the original when there is none. Both slots stay null when there is no
	 * control, view or view image.
	 */
	private BufferedImage[] getCurrentImages()
	{
		BufferedImage[] image=new BufferedImage[2];
		CDecodedImage viewImage=null;
		if(m_ImageControl!=null && m_ImageControl.getImageView()!=null && m_ImageControl.getImageView().getViewImage()!=null)
		{
			viewImage = m_ImageControl.getImageView().getViewImage();
	    	image[0]=viewImage.getImage(); // image[0] is original
	    	if(viewImage.getLevelsImage()!=null)// image[1] is current levels image
	    		image[1]=viewImage.getLevelsImage();
	    	else
	    		image[1]=image[0];
		}
		return image;
	}

	public ImageControl getImageControl() {
		return m_ImageControl;
	}
	
	/**
	 * Rebinds with the object browser flag set to true.
	 */
	public void setImageControl(ImageControl ic)
	{
		setImageControl(ic,true);
	}
	
	/**
	 * Rebinds every view to ic in a fixed order. First it records the image, ROI and image id,
	 * then drops the old dialogs. The levels dialog must exist before the change listener runs,
	 * because the listener reads its range and gamma. Then come slider sync, the queued overview,
	 * the history dialog, the filter buttons and the object browser sync. ic must not be null,
	 * because ic.getImageView() and ic.getUndoController() are called without checks.
	 */
	public void setImageControl(ImageControl ic,boolean updassociateObjectBrowser) {
		m_ImageControl=ic;
		BufferedImage image=null;
		CDecodedImage viewImage=null;
		// Reset before the image check, so a control without a view image leaves -1 and
		// frameChanged stops following.
		m_LastImageSeen=-1;
		if(ic!=null && ic.getImageView()!=null && ic.getImageView().getViewImage()!=null)
		{
			viewImage = ic.getImageView().getViewImage();
			if(viewImage.getCImage().isThumbnail())
				System.out.println("ImageAdjustment:setImageControl:image is thumbnail!");
			
	    	image=viewImage.getImage();
	    	System.out.println("ImageAdjustment:setImageControl:got image:"+(image!=null?image.getWidth()+":"+image.getHeight():"null"));
	    	m_LastROI=ic.getActiveROI();
	    	// without active ROI use the current levels image if there is one
	    	if(m_LastROI==null && viewImage.getLevelsImage()!=null)
	    	{
	    		image=viewImage.getLevelsImage();
	    	}
	    	m_LastImageSeen=viewImage.getImageID();
		}
		// Old dialogs are cleared and dropped before new ones are built; the history dialog is
		// only dropped and gets no clear call.
		if(m_CBAdjustmentDlg!=null)
		{
			m_CBAdjustmentDlg.clear();
			m_CBAdjustmentDlg=null;
		}
		if(m_OverviewDlg!=null)
		{
			m_OverviewDlg.clear();
			m_OverviewDlg=null;
		}
		if(m_LevelsDlg!=null)
		{
			m_LevelsDlg.clear();
			m_LevelsDlg=null;
		}
		if(m_HistoryDlg!=null)
		{
			m_HistoryDlg=null;
		}
		// image may be null when the control has no view image. Without an active ROI it is the
		// levels image when one exists, otherwise the original.
		m_LevelsDlg=new LevelsDlg(m_App.getMainFrame(), null, ic,image,ic.getImageView(),ic.getActiveROI(),
				true,true);
		// Registering this object makes accepted levels changes arrive in adjustmentAccepted.
		m_LevelsDlg.addAdjustListener(this);
		setLevelsDlg(m_LevelsDlg);
		m_CBAdjustmentDlg=new ContrastBrightnessDlg(m_App.getMainFrame(), null, false, ic,image,ic.getImageView(),ic.getActiveROI(),
				true);
		((JPanel)m_CBAdjustmentDlg.getContentPane()).setBorder(null);

		// maps contrast/brightness/sharpness slider changes to levels values and stores them in the levels image op
		m_ChangeListener = new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                if (e.getSource() instanceof JSlider) {
                    JSlider slider = (JSlider) e.getSource();
                    Object op = slider.getClientProperty("Romexis.SliderType");
                    // The range array is read as 0 low, 1 high, 2 scale maximum and 3 sharpen
                    // amount; gamma comes separately.
                    int[] range = m_LevelsDlg.getRange();
                    int low = range[0];
                    int high = range[1];
                    int max = range[2];
                    int sharpen = range[3];
                    double gamma = m_LevelsDlg.getGamma();
                    if (op != null && op instanceof String) {
                        String type = (String) op;
                        // Contrast keeps the current centre and sets the window width to max * (1
                        // - 2 * slider/100). With max 4095, low 1000, high 3000 and slider 26 the
                        // centre is 2000 and the width 1965.6, giving low 1017 and high 2983.
                        // Slider 0 gives the full width, and 50 gives width 0.
                        if (type == "C") {
                            int contrast = slider.getValue();
                            double mid = (double) (high + low) / 2.0;
                            contrast *= 2;
                            double c = contrast / 100.0;
                            c = (double) max * (1.0 - c);

                            low = (int) (mid - c / 2.0 + 0.5);
                            high = (int) (mid + c / 2.0 + 0.5);
                            int[] ld_range = m_LevelsDlg.getRange();
                            double ld_gamma = m_LevelsDlg.getGamma();
                            // updateValues is skipped when low, high, sharpen and gamma all equal
                            // what the dialog already holds, so repeated slider events do not
                            // recompute levels.
                            if (low == ld_range[0] && high == ld_range[1] && sharpen == ld_range[3] && gamma == ld_gamma) {
                                System.out.println("ImageAdjustment:Contrast Slider:same values already set");
                            } else {
                                m_LevelsDlg.updateValues(low, high, gamma, sharpen);
                            }
                            System.out.println("Contrast value:" + slider.getValue() + ":low:" + low + ":high:" + high + ":mid:" + mid);
                        }
                        // Brightness keeps the current width and moves the centre to max * (1 -
                        // (slider + 50)/100). With max 4095, width 2000 and slider 0 the centre is
                        // 2047.5, giving low 1048 and high 3048. Slider 10 moves the centre down
                        // to 1638, giving 638 and 2638.
                        if (type == "B") {
                            System.out.println("Brigthness value:" + slider.getValue() + ":low:" + low + ":high:" + high + ":max:" + max);
                            double brightness = (double) slider.getValue();
                            double mid = (double) (high + low) / 2.0;
                            double cont = high - low;
                            brightness += 50.0;
                            double c = brightness / 100.0;
                            c = (double) max * (1.0 - c);
                            low = (int) (c - cont / 2.0 + 0.5);
                            high = (int) (c + cont / 2.0 + 0.5);
                            int[] ld_range = m_LevelsDlg.getRange();
                            double ld_gamma = m_LevelsDlg.getGamma();
                            if (low == ld_range[0] && high == ld_range[1] && sharpen == ld_range[3] && gamma == ld_gamma) {
                                System.out.println("ImageAdjustment:Brightness Slider:same values already set");
                            } else {
                                m_LevelsDlg.updateValues(low, high, gamma, sharpen);
                            }
                            System.out.println("Brigthness value:" + slider.getValue() + ":low:" + low + ":high:" + high + ":mid:" + mid);
                        }
                        // Sharpness changes only the filter amount; low and high stay as read from
                        // the levels dialog.
                        if (type == "S") {
                            System.out.println("Sharpen value:" + slider.getValue());
                            sharpen = slider.getValue();
                            int[] ld_range = m_LevelsDlg.getRange();
                            double ld_gamma = m_LevelsDlg.getGamma();
                            if (low == ld_range[0] && high == ld_range[1] && sharpen == ld_range[3] && gamma == ld_gamma) {
                                System.out.println("ImageAdjustment:Sharpen Slider:same values already set");
                            } else {
                                m_LevelsDlg.updateValues(low, high, gamma, sharpen);
                            }
                            System.out.println("Sharpness value:" + slider.getValue() + ":low:" + low + ":high:" + high + ":mid:" + sharpen);
                        }
                    }
                    // Whatever the slider type, the resulting values are then written into the
                    // image's levels op.
                    if (m_ImageControl != null && m_ImageControl.getImageView().getViewImage() != null) {
                        CDecodedImage cdi = m_ImageControl.getImageView().getViewImage();
                        LinkedList<CImageOp> ops = cdi.getCImage().getImageOps();
                        CImageOp levels = null;
                        if (ops != null && ops.isEmpty() == false) // check in current ops if we can update last levelsop
                        {
                            CImageOp last = null;
                            for (CImageOp ciop : ops) {
                                if (ciop.getStatus() == 1) {
                                    last = ciop;// get last active image op
                                }
                            }
                            if (last != null && last.getOperationCode() == 2) {
                                levels = last;
                            }
                        }

                        // check if we have to wait for new levels op (changed active roi)
                        if (levels != null) {
                            // Here the ROI test uses the control's current active ROI, not
                            // m_LastROI. A levels op for another ROI, or one for an ROI while none
                            // is active, is replaced by a new op.
                            CAnnotation ROI = m_ImageControl.getActiveROI();
                            if (ROI != null && ROI.getAnnotationID() != levels.getAnnotationNumber()) // last levels was for other ROI than current ROI
                            {
                                System.out.println("ImageAdjustment:last levels op is for different ROI:" + levels.getAnnotationNumber() + ":" + ROI.getAnnotationID());
                                levels = null;
                            }
                            if (ROI == null && levels.getAnnotationNumber() != 0) {
                                System.out.println("ImageAdjustment:last levels op is for ROI but there is no current ROI:" + levels.getAnnotationNumber());
                                levels = null;
                            }
                        }

                        // The new op has operation code 2, is tied to the active ROI (possibly
                        // null), and is appended after removeInactiveImageOps runs.
                        if (levels == null) {
                            levels = new CImageOp(2, m_ImageControl.getActiveROI());
                            levels.setImageID(cdi.getImageID());
                            cdi.getCImage().removeInactiveImageOps();
                            cdi.getCImage().addImageOp(levels);
                        }

                        levels.setMinVal(low);
                        levels.setMaxVal(high);
                        levels.setGamma(gamma);
                        levels.setFilterAmount(sharpen);

                        // The image is flagged modified and the history view refreshed after each
                        // slider change that reaches this point.
                        cdi.setModifiedFlag();
                        m_HistoryDlg.update();

                    }

                }
            }
        };
        // The listener is attached only after construction. checkForLevelsOp then detaches it
        // while it sets the initial slider values.
        m_CBAdjustmentDlg.addChangeListeners(m_ChangeListener);

		checkForLevelsOp();
		// Moves the slider dialog's content pane into the slider section.
		setCBDlg(m_CBAdjustmentDlg);
		// An overview is built only when there is an image; the queued task also rechecks the
		// control, since another rebind or clear may run first.
		if(image!=null)
		{
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					if(m_ImageControl!=null && m_ImageControl.getImageView()!=null)
					{
						m_ImageControl.getImageView().getImageScale();
						if(m_OverviewDlg!=null)
							m_OverviewDlg.clear();
						m_OverviewDlg = new OverviewDlg(m_App.getMainFrame(),m_ImageFrame,null,m_ImageControl,m_ImageControl.getImageView(),m_PanelWidth); // create new overviewwindow
						ImageAdjustment.this.setOverviewDlg(m_OverviewDlg);
						m_ImageControl.m_OverviewDlg=m_OverviewDlg;
					}
				}});
		}
		// The history dialog follows the control's undo controller. This panel listens to the same
		// controller, so undo, redo and revert update the levels dialog, and the dialog is also
		// stored on the control.
		m_HistoryDlg = new ImageOpHistoryDlg(m_App.getMainFrame(),viewImage,ic.getUndoController());
		m_HistoryDlg.setParentScrollPanel(m_ParentScrollPane);
		ic.getUndoController().addListener(this);
		ic.m_ImageOpHistoryDlg=m_HistoryDlg;
		m_HistoryDlg.hideLowerButtons();
        
    // The history section's old content is replaced by the new dialog's base panel.
    m_HistoryPanel.removeAll();
    JPanel panel=m_HistoryDlg.getBasePanel();
	Dimension pref=panel.getPreferredSize();
	int ysize = m_HistoryPanel.getSize().height;
	if(ysize<144)
		ysize=144;
	
	pref.width=m_PanelWidth;
	pref.height=ysize;
	pref.height=9999;
	m_HistoryPanel.add(panel);
    
    	// The filter section is refilled from the control's processing buttons; a null list leaves
    	// an empty vertical panel.
    	m_FilterPanel.removeAll();
    	LinkedList<AbstractButton> buttonList=ic.getIpToolbarButtons();
    	JPanel buttonPanel; 
    	if(buttonList==null)
    	{
    		buttonPanel = PanelFactory.createEmptyPanel(1);
    	}
    	else 
		{
			if (m_SmileDesign) {
				buttonPanel = RomexisToolBar.createToolBarPanel("Image Processing", buttonList, -UITools.DEFAULT_BUTTONS_PER_ROW,
                        RomexisToolBar.TOOLBAR_MAIN_SMILEDESIGN_VERTICAL,
                        RomexisToolBar.TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S5, true, false);
			} else {
				buttonPanel = RomexisToolBar.createToolBarPanel("Image Processing", buttonList, -UITools.DEFAULT_BUTTONS_PER_ROW,
                        RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_VERTICAL,
                        RomexisToolBar.TOOLBAR_SUB_2DIMAGING_VERTICAL_S5, true, false);
			}
    	}
		m_FilterPanel.add(buttonPanel);
    
        	// to sync the annotations objectlist panel with current active imagecontrol
        	if(m_ImageFrame!=null)
        		m_ImageFrame.updateAnnotationObjectBrowser(ic);
        	
		// The section contents changed size, so layout is refreshed for innerPanel and for this
		// panel.
		innerPanel.revalidate();
        invalidate();
		validate();
	}

	/**
	 * Shows the overview dialog's inner panel inside the overview section. Both the section and
	 * the inner panel are pinned to m_PanelWidth by 102 as minimum, preferred, maximum and current
	 * size, so box layout cannot resize them.
	 */
	public void setOverviewDlg(OverviewDlg overview) {
		m_OverviewDlg=overview;
		m_OverviewDlg.getRootPane().setBorder(BorderFactory.createEmptyBorder());
		if(overviewPanel.getComponentCount()>0)
			overviewPanel.removeAll();
		JPanel overviewp = m_OverviewDlg.getInnerPanel();
		overviewPanel.add(overviewp);
		
		Dimension rigid=new Dimension(m_PanelWidth, 102);
		overviewPanel.setMinimumSize(rigid);
		overviewPanel.setPreferredSize(rigid);
		overviewPanel.setMaximumSize(rigid);
		overviewPanel.setSize(rigid);
		overviewp.setMinimumSize(rigid);
		overviewp.setPreferredSize(rigid);
		overviewp.setMaximumSize(rigid);
		overviewp.setSize(rigid);	
		overviewp.setOpaque(false);
	}

    /**
     * Hides the dialog's lower buttons and moves its content pane into the histogram section.
     * Adding a component to a new Swing container takes it out of its previous parent.
     */
    public void setLevelsDlg(LevelsDlg levels) {
		m_LevelsDlg=levels;
		m_LevelsDlg.hideLowerButtons();
        m_LevelsDlg.getRootPane().setBorder(BorderFactory.createEmptyBorder());
		setHistoPanel(levels.getContentPane());
    }
    
    /**
     * Any previous content is removed first, so the section always holds one component pinned to
     * m_PanelWidth by 102.
     */
    public void setHistoPanel(Container histo) {
        if (histoPanel.getComponentCount() > 0) {
            histoPanel.removeAll();
        }
        histoPanel.add(histo);
        Dimension rigid=new Dimension(m_PanelWidth, 102);
		histoPanel.setMinimumSize(rigid);
		histoPanel.setPreferredSize(rigid);
		histoPanel.setMaximumSize(rigid);
		histoPanel.setSize(rigid);
    }
    
    /**
     * The dialog's root and content panes are made borderless and non-opaque before the content
     * pane moves into the slider section, so the section's background shows through.
     */
    public void setCBDlg(ContrastBrightnessDlg cb) {
		m_CBAdjustmentDlg=cb;

		m_CBAdjustmentDlg.getRootPane().setBorder(BorderFactory.createEmptyBorder());
		m_CBAdjustmentDlg.getRootPane().setOpaque(false);
		((JPanel)m_CBAdjustmentDlg.getContentPane()).setOpaque(false);
		setCBPanel(m_CBAdjustmentDlg.getContentPane());
    }
    
    /**
     * Replaces the slider section's content with cbp and invalidates it for the next layout pass.
     */
    public void setCBPanel(Container cbp) {
		if(cbPanel.getComponentCount()>0)
			cbPanel.removeAll();
		cbPanel.add(cbp);
        cbPanel.invalidate();
	}
    
    private JPanel createLabPanel(String title) 
    {
		JPanel annoPanel = PanelFactory.createEmptyPanel(0);
		JLabel l = new JLabel(title);
		annoPanel.setBackground(new Color(128,128,128,128));
		l.setFont(l.getFont().deriveFont(Font.BOLD));
		l.setForeground(Color.WHITE);
		annoPanel.add(Box.createHorizontalGlue());
		annoPanel.add(l);
		annoPanel.add(Box.createHorizontalGlue());
		return annoPanel;
	}
    

	/**
	 * onCancel and onOK behave the same: both dispose the linked dialog when one is set.
	 */
	public void onCancel() {
		if(linked!=null)
			linked.dispose();
	}

	public void onOK() {
		if(linked!=null)
			linked.dispose();
	}

	protected int getHelpCode() {
		return 0;
	}

	private JScrollPane m_ParentScrollPane;
	/**
	 * The scroll pane is stored, so history dialogs created by later rebinds get it too, and it is
	 * passed at once to a history dialog that already exists; the call order relative to
	 * setImageControl therefore does not matter.
	 */
	public void setParentScrollPanel(JScrollPane sp) {
		m_ParentScrollPane = sp;
		if(m_HistoryDlg!=null)
			m_HistoryDlg.setParentScrollPanel(sp);
	}

}
