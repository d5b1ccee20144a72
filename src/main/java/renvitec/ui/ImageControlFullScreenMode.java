/*
 * Moves one ImageControl out of its grid slot in the main image frame into an undecorated frame
 * that covers the screen holding the main frame, and later puts it back.
 * maximizeFullScreenImageCtrl records the control's zoom, offset, movement flag, parent panel,
 * GridBag constraints and child index. It then places the control on a JLayeredPane, with a menu,
 * an optional adjustment panel and a fading tip above it. While the control is full screen, a
 * global key dispatcher and the menu buttons switch controls through setNewImageControl or start
 * the two-step close. Closing returns the control to the recorded slot, restores its saved view
 * state, disposes the frame and notifies the listener.
 */
package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.ui.BaloonFadingPanel;
import belsatec.ui.ImageControl;
import belsatec.ui.PanelFiFo;
import belsatec.uikit.UITools;

import ralradex.tools.RxTools;

public class ImageControlFullScreenMode
{
	private  MainImageFrame 					m_MainImageFrame;
	/**
	 * The control currently shown full screen. It is non-null from a successful maximize until
	 * close step 2 finishes, and a second maximize is refused while it is set.
	 */
	ImageControl							  	m_MaximizedCtrl;
	private  JPanel 							m_ImagePanel;
	private  ImageAdjustment					m_ImageAdjustmentDlg;
	private  ActionListener						m_Listener;
	
	/**
	 * The panel, constraints and child index below record the grid slot the maximized control came
	 * from, so it can be re-added at the same place and position.
	 */
	private JPanel m_ParentPanel;
	private GridBagConstraints m_PanelConstraints;
	private JPanel 								m_PanelNormalMode;
	private JFrame			 					m_FullScreenFrame;
	/**
	 * Frame width and height taken after createGUI has sized the frame to its screen.
	 * setFrameWindowed and the menu layout size things from it.
	 */
	private Dimension							m_FullScreenSize;
	private Rectangle							m_CtrlOldBounds;
	private Dimension 							m_CtrlOldSize;
	private boolean								oldZoomToFit;
	private double								oldZoomFactor;
	/**
	 * The dispatcher installed for the full-screen session. It is set to null once removed, so it
	 * is not removed twice.
	 */
	private KeyEventDispatcher					m_KED;
	private Point								oldOffset;

	final boolean DEBUG = false;

	/**
	 * A layered pane with a null layout, so every child placed on it must be given explicit
	 * bounds.
	 */
	private JLayeredPane						m_MainPanel;

	private int m_ImageAdjustmentDlgParentIndex;

	private JComponent m_ImageAdjustmentDlgParent;

	private JPanel m_ImageAdjustmentDlgPanel;

	private LayoutManager m_PanelLayoutManager;

	private int m_ParentPanelIndex;

	private boolean m_ImageControlMovementEnabled;

	private boolean SMILEDESIGN;

	private BaloonFadingPanel m_BaloonFaidingToolTip;
	
	/**
	 * @param smiledesign
	 */
	public ImageControlFullScreenMode(boolean smiledesign)
	{
		// The flag is only read when building the menu, where its negation selects the dark
		// variant of the label panel and its icons.
		SMILEDESIGN = smiledesign;
	}

	/**
	 * adds an imageAdjustmentDlg to the fullscreen.
	 * @param dlg
	 * @param imageAdjustmentDlgPanel
	 * @param imageAdjustmentDlgParent
	 * @param parentIndex
	 */
	public void setImageAdjustmentDlg(ImageAdjustment dlg,
			JPanel imageAdjustmentDlgPanel,
			JPanel imageAdjustmentDlgParent, int parentIndex)
	{
		// These are only stored here. The panel is taken off its parent when a control is
		// maximized and re-added at parentIndex when full screen closes.
		m_ImageAdjustmentDlg = dlg;
		m_ImageAdjustmentDlgPanel = imageAdjustmentDlgPanel;
		m_ImageAdjustmentDlgParent = imageAdjustmentDlgParent;
		m_ImageAdjustmentDlgParentIndex = parentIndex;
	}
		
	public void createGUI()
	{
		// get the graphic configuration of main image frame
		Window w = m_MainImageFrame.getMainFrame();
    	// The frame is built from the graphics configuration of the screen that currently holds
    	// the main frame, so full screen opens on that same monitor.
    	GraphicsDevice gd = ScreenLocationUtil.getGraphicsDevice(w);
        
    	// create the fullscreen frame with same parameters.
        m_FullScreenFrame = new JFrame(gd.getDefaultConfiguration());
        m_FullScreenFrame.setLocationRelativeTo(null);
        // The bounds of the main frame's screen replace the centred location set on the line
        // before.
        m_FullScreenFrame.setBounds(ScreenLocationUtil.boundsOfScreen(w));
        
        m_FullScreenFrame.setTitle("Romexis FullScreen");
        m_FullScreenFrame.setUndecorated(true);
        // A non-opaque frame background is accepted by AWT only on undecorated frames, so this
        // follows setUndecorated(true).
        m_FullScreenFrame.setBackground(new Color(0,0,0,0));
        m_FullScreenFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        
        m_PanelNormalMode = new JPanel();
        m_PanelNormalMode.setLayout(new BorderLayout());
        m_PanelNormalMode.setBackground(Color.DARK_GRAY);
        m_PanelNormalMode.setAlignmentX(Component.CENTER_ALIGNMENT);
        m_PanelNormalMode.setAlignmentY(Component.CENTER_ALIGNMENT);
        final JButton btn = new JButton(ResImg.L_FULLSCREENMODE_CONTROL_MESSAGE);
        btn.setFont(btn.getFont().deriveFont(20.0f));
        btn.setBackground(Color.darkGray);
        m_PanelNormalMode.add(btn);
        btn.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						// The button is disabled before closing so that repeated clicks cannot
						// queue further close requests.
						btn.setEnabled(false);
						onCloseFullScreen();
					}
				});
			}
		});

        m_MainPanel = new JLayeredPane();
        m_MainPanel.setBackground(new Color(128,0,0,128));
        // With no layout manager, each child keeps the bounds given to it, which lets the control,
        // menu and tip overlap on their own layers.
        m_MainPanel.setLayout(null);
        m_MainPanel.setBorder(BorderFactory.createEmptyBorder());
        m_MainPanel.setPreferredSize(m_FullScreenSize);
        m_MainPanel.setMinimumSize(m_FullScreenSize);
        m_MainPanel.setMaximumSize(m_FullScreenSize);
        m_MainPanel.setBounds(0,0,
        		m_FullScreenFrame.getBounds().width,m_FullScreenFrame.getBounds().height);
        m_FullScreenFrame.getContentPane().add(m_MainPanel);
        
        m_FullScreenFrame.addWindowListener(new WindowAdapter() 
        {
			@Override
			public void windowOpened(WindowEvent e) 
			{
			}

			// Closing the window with the system control goes through the same restore path as
			// Escape and the close button.
			public void windowClosing(WindowEvent e)
			{
				onCloseFullScreen();
			}
        });
	}
	
	private void storeControlParameters()
	{
        // Saves the control's movement flag, size and view zoom and offset, so restoreImageControl
        // can put them back when the control leaves full screen.
        m_ImageControlMovementEnabled = m_MaximizedCtrl.isImageControlMovementEnabled();
        m_CtrlOldBounds = m_MaximizedCtrl.getBounds();
        m_CtrlOldSize = m_MaximizedCtrl.getSize();
        oldZoomToFit = m_MaximizedCtrl.getImageView().getZoomToFit();
	   	oldZoomFactor = m_MaximizedCtrl.getImageView().getZoomFactor();
	   	// The offset is copied into a new Point, so later offset changes on the view do not alter
	   	// the saved value.
	   	oldOffset = new Point(m_MaximizedCtrl.getImageView().getOffset());
	}
	
	private void selectNextImageControl()
	{
    	// The switch is deferred to a later event-queue turn. A null result, or the control that
    	// is already maximized, leaves the current one in place.
    	SwingUtilities.invokeLater(()-> {
			ImageControl next = m_MaximizedCtrl.nextImageControl();
			if (next != null && (next != m_MaximizedCtrl))
			{
				setNewImageControl(next);
			}
    	});
	}

	private void selectPreviousImageControl()
	{
    	SwingUtilities.invokeLater(()-> {
			ImageControl prev = m_MaximizedCtrl.prevImageControl();
			if (prev != null && (prev != m_MaximizedCtrl))
			{
				setNewImageControl(prev);
			}
    	});
	}

	/**
	 * Swaps the full-screen control in place. The old control goes back to its recorded slot with
	 * its saved state, then the new one's state and slot are recorded and it takes over the
	 * layered pane.
	 */
	private void setNewImageControl(ImageControl tomax)
	{
		m_MainPanel.remove(m_MaximizedCtrl);
		// Uses the slot recorded for the old control before the fields below are overwritten for
		// the new one.
		m_ParentPanel.add(m_MaximizedCtrl, m_PanelConstraints, m_ParentPanelIndex);
		restoreImageControl();
		
		
		m_MaximizedCtrl = tomax;
		
		storeControlParameters();

        
        // The returned flag is not checked here, so the new control is expected to sit in one of
        // the image panel's child panels.
        storeParentPanelOfMaximizedImageControl();
        
        GridBagLayout layout = (GridBagLayout)m_ParentPanel.getLayout();
        GridBagConstraints gbc = layout.getConstraints(m_MaximizedCtrl);
        m_PanelConstraints = gbc;
        int ind = 0;
        // Recomputes the child index of the new control within its parent by identity. This gives
        // the same result as the search done by storeParentPanelOfMaximizedImageControl.
        for (Component c : m_ParentPanel.getComponents())
        {
        	if (c == tomax)
        	{
        		m_ParentPanelIndex = ind;
        		break;
        	}
        	ind++;
        }
        
        // The control is removed from its grid panel before it is added to the layered pane, so it
        // has a single parent at a time.
        m_ParentPanel.remove(tomax);
        
        tomax.setIsFullScreenMode(m_MainPanel,true);
        tomax.disableImageControlMovement();

        tomax.setSize(m_MainPanel.getSize());
        tomax.setBounds(m_MainPanel.getBounds());
        m_MainPanel.add(tomax,JLayeredPane.DEFAULT_LAYER);
        
        // At this point m_MaximizedCtrl already refers to tomax. Hiding it around the zoom-to-fit
        // change lets the view refit to the full-screen size before it is shown again.
        m_MaximizedCtrl.setVisible(false);
        tomax.getImageView().setZoomToFit(true);
        m_MaximizedCtrl.setVisible(true);
        tomax.repaintFrame();
        
        if (m_ImageAdjustmentDlg != null)
        {
        	// Points the adjustment dialog at the newly shown control.
        	m_ImageAdjustmentDlg.setImageControl(m_MaximizedCtrl);
        }

	}

	/**
	 * Puts back the zoom, size, offset, full-screen flag and movement setting saved by
	 * storeControlParameters for the current m_MaximizedCtrl.
	 */
	private void restoreImageControl()
	{
        m_MaximizedCtrl.getImageView().setZoomToFit(oldZoomToFit);
	   	m_MaximizedCtrl.getImageView().setZoomFactor(oldZoomFactor);
        m_MaximizedCtrl.setSize(m_CtrlOldSize);
	   	m_MaximizedCtrl.getImageView().setOffset(oldOffset);
	   	// The control is captured in a local, because m_MaximizedCtrl is reassigned by
	   	// setNewImageControl or cleared by close step 2 before the deferred refit runs.
	   	ImageControl max = m_MaximizedCtrl;
        SwingUtilities.invokeLater(()-> {
		   	max.zoomToFit();
		   	max.revalidate();
		   	max.repaintFrame(false);
        });
		
	   	m_MaximizedCtrl.setIsFullScreenMode(m_MainPanel,false);

		// Restores movement as it was before maximizing, since the control had it disabled while
		// full screen.
		if (m_ImageControlMovementEnabled) m_MaximizedCtrl.enableImageControlMovement();
		else m_MaximizedCtrl.disableImageControlMovement();
	}
	
	private void onCloseFullScreen()
	{
		onCloseFullScreenStep1();
	}

	/**
	 * Takes the frame out of always-on-top and full-screen state, then sizes the frame, the
	 * layered pane and the control to the stored screen size. It is used right after entering full
	 * screen and again at the start of closing.
	 */
	private void setFrameWindowed()
	{
		m_FullScreenFrame.setAlwaysOnTop( false );
        m_FullScreenFrame.setExtendedState(JFrame.NORMAL);
		ScreenLocationUtil.setFullScreenModeOff(m_FullScreenFrame);
		m_FullScreenFrame.toFront();
		m_FullScreenFrame.setSize((int)m_FullScreenSize.getWidth(),(int)m_FullScreenSize.getHeight());
		m_MainPanel.setSize((int)m_FullScreenSize.getWidth(),(int)m_FullScreenSize.getHeight());
		if (m_MaximizedCtrl != null) 
		{
			m_MaximizedCtrl.setSize((int)m_FullScreenSize.getWidth(),(int)m_FullScreenSize.getHeight());
		}
	}

	/**
	 * step 1 changes the window to windowed mode, so the screen can redraw
	 */
	private void onCloseFullScreenStep1()
	{
		// Step 1 of closing. It removes the key dispatcher so keys stop acting on full screen,
		// returns the frame to windowed mode, and defers the rebuild to step 2 so the screen can
		// redraw first.
		System.out.println("onCloseFullScreen()");

		if (m_KED != null)
		{
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(m_KED);
			m_KED = null;
		}
		
		setFrameWindowed();
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				onCloseFullScreenStep2();
			}
		});
	}
	
	/**
	 * sets fullscreen off, back to normal mode and closes/hides the fullscreen panel
	 */
	private void onCloseFullScreenStep2()
	{
		// Guards repeated close requests, for example from Escape and windowClosing both firing.
		// The first request to reach step 2 clears m_MaximizedCtrl, so later ones return here.
		if (m_MaximizedCtrl == null)
		{
			System.out.println("onCloseFullScreen() - already closed");
			return;
		}
		
		m_MaximizedCtrl.setVisible(false);
		m_MainPanel.removeAll();
		m_FullScreenFrame.getContentPane().removeAll();
		// remove the normal mode panel from the parent panel
		if (m_PanelNormalMode != null)
		{
			m_PanelNormalMode.setVisible(false);
			m_ParentPanel.remove(m_PanelNormalMode);
			m_ParentPanel.revalidate();
			m_ParentPanel.repaint();
		}
		// All children are cleared from the frame before the control is re-added to its old
		// parent.
		m_FullScreenFrame.removeAll();
		// add back to the place where it belongs		
		m_ParentPanel.add(m_MaximizedCtrl, m_PanelConstraints, m_ParentPanelIndex);
		m_MaximizedCtrl.setVisible(true);
		
		m_ParentPanel.revalidate();
		m_ParentPanel.repaint();
		// hide the fullscreen frame
		m_FullScreenFrame.setVisible(false);
		// The frame uses DISPOSE_ON_CLOSE and is disposed here, so each maximize builds a new one
		// in createGUI.
		m_FullScreenFrame.dispose();
		
		// restore the controls
		if (m_ImageAdjustmentDlg != null)
		{
			if (m_ImageAdjustmentDlgParent != null)
			{
				// The adjustment panel returns to its stored parent at the stored index. If no
				// parent was given, it is added directly to the main frame.
				m_ImageAdjustmentDlgParent.add(m_ImageAdjustmentDlgPanel, m_ImageAdjustmentDlgParentIndex);
				m_ImageAdjustmentDlgParent.revalidate();
				m_ImageAdjustmentDlgParent.repaint();
			}
			else
			{
				Frame mainFrame = m_MainImageFrame.getMainFrame();
				mainFrame.add(m_ImageAdjustmentDlgPanel);
			}
			m_ImageAdjustmentDlgPanel.setVisible(true);
		}

		
		
		
		
		// update the layout
		m_ParentPanel.revalidate();
		m_ParentPanel.repaint();
		
		// restore the zoom to fit - update the fullscreen frame size
		// it may be different from original size, as the viewport of imageview has extended to all
		// space available, and now when the original image control is again added, the zoom to fit
		// needs change.
		restoreImageControl();
		
		// refresh layout
		m_ImagePanel.revalidate();
		// The image panel is laid out again so the returned control's size is recomputed before
		// weights and the main frame are refreshed.
		m_ImagePanel.repaint();
		// update weights
		m_MainImageFrame.setWeights();
		// update main frame
		m_MainImageFrame.repaintFrame();
		m_MaximizedCtrl.repaint();
		m_ParentPanel.repaint();
		
		// remove the reference to fullscreen object
		m_MaximizedCtrl = null;
		
		// Brings the main frame forward and gives it focus, since the full-screen frame may have
		// been covering it.
		m_MainImageFrame.getMainFrame().setVisible(true);
		m_MainImageFrame.getMainFrame().toFront();
		m_MainImageFrame.getMainFrame().requestFocus();
		
		// The study layout is applied again when a study is present, so the grid reflects the
		// control that has returned.
		if (m_MainImageFrame.getStudy() != null) m_MainImageFrame.setStudyLayout(m_MainImageFrame.getStudy());
		
		if (m_Listener != null)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run() 
				{
					// The listener is read again inside the deferred task, so a listener cleared
					// before the task runs is not called. It receives id 1 and the command "Done".
					if (m_Listener != null) m_Listener.actionPerformed(new ActionEvent(this, 1, "Done"));
				}
			});
		}
	}
	
	/**
	 * Debug output covering only the adjustment panel's parent, if one was set. It is called at
	 * the end of every successful maximize.
	 */
	private void dumpComponents()
	{
		if (m_ImageAdjustmentDlgParent != null)
		{
			dumpComponents(m_ImageAdjustmentDlgParent);
		}
	}
	/**
	 * dump components of all panels    
	 * @param parent 
	 */
	private void dumpComponents(JComponent parent)
	{
		if (parent == null)
		{
			System.out.println("dumpComponents: parent is null");
			return;
		}
    	// Walks one level deep. For each direct child JPanel it prints the panel's children and
    	// marks those that are ImageControls.
    	Component components[] = parent.getComponents();
    	if (components == null || components.length == 0)
    	{
    		System.out.println("dumpComponents: parent has no components: "+parent);
    		return;
    	}
    	for (int n=0;n<components.length;n++)
		{
			System.out.println("m_ImagePanel checking components["+n+"]"+components[n]);
			if (components[n] instanceof JPanel) 
			{
				if (components[n] == null) continue;
				JPanel panel = (JPanel)components[n];
				if (panel == null) continue;
				Component cs[] = panel.getComponents();
				if (cs == null || cs.length == 0)
				{
					System.out.println("dumpComponents: panel has no components: "+panel);
					continue;
				}
				System.out.println("\tm_ImagePanel found Jpanel components["+n+"]"+panel);
	    		for (int i=0;i<cs.length;i++)
    			{
	    			System.out.println("\t\t checking cmp at ["+i+"]"+cs[i]);
	    			if (cs[i] instanceof ImageControl)
	    			{
    	    			System.out.println("\t\t\t found ImageControl at ["+i+"]"+cs[i]);
	    			}
    			}
			}
		}
	}

	public boolean maximizeFullScreenImageCtrl(MainImageFrame mainImageFrame, ImageControl ctrl, LinkedList<ImageControl> imageControls)
	{
		// Refuses a missing frame or control, a control without an image view, or one with no
		// image. Nothing is changed in those cases.
		if (mainImageFrame == null || ctrl == null 
			|| ctrl.getImageView() == null || !ctrl.hasImage())
			return false;
		
		m_MainImageFrame = mainImageFrame;

        // Only one control may be full screen at a time, so a second call while one is active
        // returns false.
        if (m_MaximizedCtrl != null)
        {
        	System.out.println("ImageControlFullScreenmode - another ImageControl is already fullscreen!");
        	return false;
        }
        if (ctrl == null)
        {
        	System.out.println("ImageControlFullScreenmode -  ImageControl is null!");
        	return false;
        }

		// Builds the frame before the key dispatcher is installed and before the screen size is
		// read from it below.
		createGUI();
        createKeyboardListener();
		System.out.println("Setting fullscreen control: "+ctrl);
		
        
        
        m_MaximizedCtrl = ctrl;
        storeControlParameters();
	   	
	   	 
        m_MaximizedCtrl.setIsFullScreenMode(m_MainPanel,true);
        m_MaximizedCtrl.disableImageControlMovement();
	   	// The control stays hidden while it is moved between containers and is shown again only
	   	// after it is re-zoomed at the end.
	   	m_MaximizedCtrl.setVisible(false);
        Frame mainFrame = m_MainImageFrame.getMainFrame();
        
        // Example: if the main frame is on a 1920x1080 screen, createGUI has given the frame those
        // bounds, so this stores 1920x1080.
        m_FullScreenSize = new Dimension(m_FullScreenFrame.getWidth(),m_FullScreenFrame.getHeight());
        System.out.println("screen size: "+m_FullScreenSize+" frameBounds: "+m_FullScreenFrame.getBounds());

        m_ImagePanel = m_MainImageFrame.getImagePanel();
        // The control is searched for in the image panel's child panels. If it is not found,
        // everything done so far is undone and the method returns false, leaving the control in
        // place.
        if (!storeParentPanelOfMaximizedImageControl())
        {
        	KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(m_KED);
        	m_KED = null;
        	restoreImageControl();
        	m_MaximizedCtrl.setVisible(true);
        	m_MaximizedCtrl = null;
        	m_FullScreenFrame.dispose();
        	return false;
        }
        
        LayoutManager parentLayout = m_ParentPanel.getLayout();
        
        // The parent must use GridBagLayout, because its constraints for the control are what the
        // restore uses to re-add it.
        GridBagLayout layout = (GridBagLayout)m_ParentPanel.getLayout();
        GridBagConstraints gbc = layout.getConstraints(m_MaximizedCtrl);
        
        // store the controls
        m_PanelConstraints = gbc;

        m_ParentPanel.remove(m_MaximizedCtrl);

        mainFrame.remove(m_MaximizedCtrl);
        if (m_ImageAdjustmentDlgPanel != null &&
        	m_ImageAdjustmentDlgParent != null)
        {
        	m_ImageAdjustmentDlgParent.remove(m_ImageAdjustmentDlgPanel);
        }
        
        // update the layouts
        m_ParentPanel.revalidate();
        m_ParentPanel.repaint();
        
        // Forces an immediate layout of the parent, so the remaining grid cells take up the freed
        // space before full screen is shown.
        parentLayout.layoutContainer(m_ParentPanel);

        m_ParentPanel.revalidate();
        m_ParentPanel.repaint();

        // put the control into the fullscreen panel
        m_MainPanel.add(m_MaximizedCtrl, JLayeredPane.DEFAULT_LAYER);
        
        // The control is sized to the whole screen and placed at the layered pane's bounds, which
        // start at 0,0.
        m_MaximizedCtrl.setSize(m_FullScreenSize);
        m_MaximizedCtrl.setBounds(m_MainPanel.getBounds());
        
        m_MainPanel.moveToFront(m_MaximizedCtrl);
        
        // now, lets add the controls that we wanna use.
        if (m_ImageAdjustmentDlg != null)
        {
            // The menu and the adjustment panel are built only when an adjustment dialog was
            // supplied through setImageAdjustmentDlg.
            final JPanel controlpanel = m_ImageAdjustmentDlgPanel;
            JPanel panelRight = new JPanel();
            panelRight.setAlignmentX(Component.LEFT_ALIGNMENT);
            panelRight.setAlignmentY(Component.TOP_ALIGNMENT);
            panelRight.setLayout(new BoxLayout(panelRight, BoxLayout.Y_AXIS));
            panelRight.setOpaque(true);
            panelRight.setBackground(new Color(67,91,121));
            
            /**
             * add close button
             */
    		AbstractAction action = null;
    		
    		action = new AbstractAction()
    		{
    			public void actionPerformed( ActionEvent evt) 
    			{
    				onCloseFullScreen();
    			}
    		};
    		JButton buttonClose = UITools.createButton(action,
    				ResUI.loadIcon("i_image_close_primary.png"),
    				ResUI.loadIcon("i_image_close_selected.png"), 
    				ResUI.loadIcon("i_image_close_selected.png"),
    				ResImg.TIP_IMAGE_CLOSE, "ResImg.TIP_IMAGE_CLOSE",new Dimension(16, 16));
    		buttonClose.setOpaque(false);
    		buttonClose.setBorder(BorderFactory.createEmptyBorder(4, 1, 1, 1));

    		/**
    		 * add prev / next buttons
    		 */
    		
    		// previous image action
    		action = new AbstractAction()
    		{
				public void actionPerformed( ActionEvent evt) 
    			{
					selectPreviousImageControl();
    			}
    		};
    		JButton prevbtn = UITools.createButton(action,
    				ResUI.loadIcon("i_previous_primary.png"),
    				ResUI.loadIcon("i_previous_selected.png"), 
    				ResUI.loadIcon("i_previous_selected.png"),
    				ResImg.L_PREV_STUDY_IMAGE, "ResImg.L_PREV_STUDY_IMAGE", new Dimension(16, 16));
    		prevbtn.setOpaque(false);
    		prevbtn.setBorder(BorderFactory.createEmptyBorder(4, 1, 1, 1));
    		
    		// next image action
    		action = new AbstractAction()
    		{
				public void actionPerformed( ActionEvent evt) 
    			{
					selectNextImageControl();
    			}
    		};
    		JButton nextbtn = UITools.createButton(action,
    				ResUI.loadIcon("i_next_primary.png"),
    				ResUI.loadIcon("i_next_selected.png"), 
    				ResUI.loadIcon("i_next_selected.png"),
    				ResImg.L_NEXT_STUDY_IMAGE, "ResImg.L_NEXT_STUDY_IMAGE", new Dimension(16, 16));
    		nextbtn.setOpaque(false);
    		nextbtn.setBorder(BorderFactory.createEmptyBorder(4, 1, 1, 1));
    		
    		/**
    		 * add Menu panel including a list, which we can hide.
    		 */
    		final JPanel menuPanel;
    		final boolean darkMode = !SMILEDESIGN;
    		// The label panel holds the close, previous and next buttons, and its width matches
    		// the adjustment panel's width.
    		menuPanel = PanelFiFo.getLabelPanel(buttonClose, prevbtn,nextbtn,
    				ResImg.L_FULLSCREENMODE_TOOLBAR_TITLE, false,
    				controlpanel.getWidth(),true,null, darkMode);
    		menuPanel.addMouseListener(new MouseAdapter()
            {
                // Clicking the menu shows or hides the adjustment panel. The label at child index
                // 8 of the menu panel must be a JLabel for the arrow icon to be swapped.
                public void mouseReleased(MouseEvent e)
                {
                    // toggle visibility
                    boolean on = (!controlpanel.isVisible()); 
                    controlpanel.setVisible(on);
                    // change icon too...
                    JLabel label = (JLabel) menuPanel.getComponent(8);
                    if(on)
                        label.setIcon( darkMode ? PanelFiFo.m_UpIconDark : PanelFiFo.m_UpIcon);
                    else
                        label.setIcon( darkMode ? PanelFiFo.m_DownIconDark : PanelFiFo.m_DownIcon);
                    menuPanel.repaint();
                }
            });

    		int offsetX = 10;
    		int offsetY = 10;
    		int controlW = controlpanel.getWidth();
    		int controlH = controlpanel.getHeight();
    		int controlMaxH = (int)controlpanel.getMaximumSize().getHeight();
    		int menuW = menuPanel.getWidth();
    		int menuH = menuPanel.getHeight();
    		// variable offset for MacOS
    		boolean macos = RxTools.isMacOS();
    		// The top margin is 10 pixels, or 20 on macOS.
    		if (!macos) ;
    		else offsetY=20;
    		// adjust the height to stay inside the screen
    		if (offsetY+menuH+8+controlMaxH+20 > m_FullScreenSize.getHeight())
    		{
    			controlMaxH = (int) (m_FullScreenSize.getHeight()-(offsetY+menuH+8+20));
    		}

    		
    		Dimension d = menuPanel.getSize();
    		// The doubled height is kept only as the preferred, minimum and maximum size, because
    		// the setBounds below gives the menu its original height menuH.
    		d.height*=2;
    		menuPanel.setPreferredSize(d);
    		menuPanel.setMaximumSize(d);
    		menuPanel.setMinimumSize(d);
    		menuPanel.setSize(d);
    		
    		// Both panels are right-aligned 10 pixels from the screen edge. The adjustment panel
    		// starts 8 pixels below the menu and is hidden until the menu is clicked.
    		menuPanel.setBounds(m_FullScreenFrame.getWidth()-controlW-offsetX, offsetY, controlW, menuH);
    		controlpanel.setBounds(m_FullScreenFrame.getWidth()-controlW-offsetX, offsetY+menuH+8, controlW, controlMaxH);
    		controlpanel.setVisible(false);
    		
    		// The palette layer sits above the control's default layer, so the menu and panel draw
    		// over the image.
    		m_MainPanel.add(menuPanel,JLayeredPane.PALETTE_LAYER);
    		m_MainPanel.add(controlpanel,JLayeredPane.PALETTE_LAYER);
        }
        
        System.out.println("m_MaximizedCtrl set bounds:" + m_MaximizedCtrl.getBounds());
        
        m_MainPanel.revalidate();

        // pack the fullscreen frame
        m_FullScreenFrame.pack();    	

        // show the fullscreen frame
        m_FullScreenFrame.setVisible(true);
        
        // set the frame to the bounds of its screen
    	GraphicsDevice gd = ScreenLocationUtil.getGraphicsDevice(m_FullScreenFrame);

        // After pack and show, the frame is set again to the bounds of the screen it is on,
        // because pack sizes it to its content.
        m_FullScreenFrame.setBounds(gd.getDefaultConfiguration().getBounds());
        
		if (UITools.isMac()) 
		{
			// Both branches do the same thing: full-screen mode is switched on, then
			// setFrameWindowed, then the frame is set to the screen bounds again.
			ScreenLocationUtil.setFullScreenMode(m_FullScreenFrame);
			setFrameWindowed();
	        m_FullScreenFrame.setBounds(gd.getDefaultConfiguration().getBounds());
		}
		else
		{
			ScreenLocationUtil.setFullScreenMode(m_FullScreenFrame);
			setFrameWindowed();
	        m_FullScreenFrame.setBounds(gd.getDefaultConfiguration().getBounds());
		}
		
		// resize fullscreen control to full screen again.
	    m_MaximizedCtrl.setBounds(0, 0, m_FullScreenFrame.getWidth(), m_FullScreenFrame.getHeight());
        
    
        // start BaloonFading - Tip
        startBaloonFadingTip();

        System.out.println("Setting fullscreen control done.");
        System.out.println("m_MaximizedCtrl: "+m_MaximizedCtrl.getBounds());
        System.out.println("m_MainPanel: "+m_MainPanel.getBounds());
        System.out.println("m_FullScreenFrame: "+m_FullScreenFrame.getBounds());
        m_MainPanel.setVisible(true);
        
        // this will change the zoom to fit to fullscreen!
        m_MaximizedCtrl.setVisible(false);
        // The control is hidden around the zoom-to-fit change so the image refits to the
        // full-screen viewport before it is drawn.
        m_MaximizedCtrl.getImageView().setZoomToFit(true);
        m_MaximizedCtrl.setVisible(true);

        dumpComponents();

        // Hands the new frame to the main image frame.
        m_MainImageFrame.setFullScreenModemFrame(m_FullScreenFrame);
        return true;
	}
	

	/**
	 * Searches each JPanel directly inside the image panel for the maximized control, by identity,
	 * and records the first panel that holds it together with the control's index among that
	 * panel's children.
	 */
	private boolean storeParentPanelOfMaximizedImageControl()
	{
        Component components[] = m_ImagePanel.getComponents();
        JPanel parent = null;
        int componentIndex=0;
        for (int n=0;n<components.length;n++)
		{
			if (components[n] instanceof JPanel) 
			{
    			JPanel panel = (JPanel)components[n];
    			Component cs[] = panel.getComponents();
    			// search for the parent
    			if (parent == null)
    			{
    				componentIndex=0;
    	    		for (int i=0;i<cs.length;i++)
	    			{
		    			if (cs[i] instanceof ImageControl)
		    			{
			    			ImageControl c = (ImageControl)cs[i];
			    			if (c == m_MaximizedCtrl) 
		    				{
			    				parent = panel;
			    				break;
		    				}
		    			}
		    			// The counter grows for every child, including children that are not
		    			// ImageControls, so it equals the control's position. Example: a control
		    			// at cs[2] after two other children gives index 2.
		    			componentIndex++;
	    			}
    			}
			}
		}
        // When no child panel holds the control, the fields are left unchanged and false is
        // returned.
        if (parent == null)
        {
        	System.out.println("imageControlFullScreenMode - parent is null");
        	return false;
        }
        m_ParentPanel = parent;
    	m_ParentPanelIndex = componentIndex;
		return true;
	}

	private void createKeyboardListener()
	{
        m_KED = new KeyEventDispatcher()
		{
			public boolean dispatchKeyEvent(KeyEvent ke)
			{
				// Only key releases are handled, so one press-and-release triggers one action. The
				// dispatcher sees key events for the whole application, not just the full-screen
				// frame.
				if (ke.getID() == KeyEvent.KEY_RELEASED)
				{
					if (ke.getKeyCode() == KeyEvent.VK_ESCAPE)
					{
						System.out.println("ImageControlFullScreenMode:KeyEventDispatcher:got esc:removing");
						// The dispatcher removes itself before the deferred close. It returns
						// false, so Escape still reaches the focused component.
						KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
				    	SwingUtilities.invokeLater(new Runnable()
				        {
							@Override
				            public void run() 
				            {
					        	onCloseFullScreen();
				            }
				        });
						return false;
					}
					else 
					if (ke.getKeyCode() == KeyEvent.VK_LEFT)
					{
						System.out.println("Got LEFT key!");
						selectPreviousImageControl();
						// Returning true consumes the arrow key, so the focused component does not
						// also receive it.
						return true;
					}
					else 
					if (ke.getKeyCode() == KeyEvent.VK_RIGHT)
					{
						System.out.println("Got RIGHT key!");
						selectNextImageControl();
						return true;
					}
				}
				return false;
			}
		};

		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(m_KED);
		
	}

	public void setListener(ActionListener actionListener)
	{
		// The listener is called once, after a full-screen session has been closed and the main
		// frame restored.
		m_Listener = actionListener;
	}

	public void startBaloonFadingTip()
	{
		String strBaloon = ResImg.L_PRESS_ESC_TO_RETURN;
		
		// Any tip still running is stopped first, so only one tip animates at a time.
		if (m_BaloonFaidingToolTip != null)
		{
			m_BaloonFaidingToolTip.stopAnimation();
			m_BaloonFaidingToolTip = null;
		}

		
		m_BaloonFaidingToolTip = new BaloonFadingPanel(strBaloon,null);
		m_BaloonFaidingToolTip.createGUI();
		m_BaloonFaidingToolTip.setComponent(m_MainPanel);
        m_BaloonFaidingToolTip.setVisible(false);

		
			// The popup layer is above both the control and the menu, so the tip draws on top.
			m_MainPanel.add(m_BaloonFaidingToolTip,JLayeredPane.POPUP_LAYER);
		
		// place the tip at the top right, left of the adjustment dialog
		int bw = m_BaloonFaidingToolTip.getWidth();
		int bh = m_BaloonFaidingToolTip.getHeight();
		int dlgw = 0;
		if (m_ImageAdjustmentDlg != null)
			dlgw = m_ImageAdjustmentDlg.getInnerPanel().getWidth();
		// The tip is placed to the left of the adjustment panel, 50 pixels in. Example: frame
		// width 1920, tip 300 and panel 250 give x 1320. The result is clamped to at least 10.
		int posX = m_FullScreenFrame.getWidth()-bw-50-dlgw;
		int posY = 50;
		if (posX < 10) posX = 10;
		if (posY < 10) posY = 10;
		m_BaloonFaidingToolTip.setLocation(posX,posY);
		m_BaloonFaidingToolTip.setBounds(posX, posY, bw, bh);

		m_BaloonFaidingToolTip.setOffsets(0, 0);
        m_BaloonFaidingToolTip.setVisible(true);
        m_MainPanel.revalidate();

		m_BaloonFaidingToolTip.setListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// When the tip reports an event with id 2, it is taken off the pane and released.
				// Every event returns focus to the full-screen frame so the keys keep working.
				if (e.getID() == 2)
				{
					m_MainPanel.remove(m_BaloonFaidingToolTip);
					m_BaloonFaidingToolTip = null;
				}
				m_FullScreenFrame.requestFocus();
			}
		});
		m_BaloonFaidingToolTip.startAnimation();
		System.out.println("m_BaloonFaidingToolTip bounds: "+m_BaloonFaidingToolTip.getBounds());
		m_MainPanel.repaint();
	}
	
    /**
     * Stops the tip's animation and drops the reference without removing it from the layered pane.
     */
    public void stopBaloonFadingTip() 
    {
    	if (m_BaloonFaidingToolTip != null)
    	{
    		m_BaloonFaidingToolTip.stopAnimation();
    		m_BaloonFaidingToolTip = null;
    	}
	}

	/**
	 * Like setFrameWindowed, but it sizes the frame 100 pixels smaller than the screen in each
	 * direction and leaves the panel and control sizes unchanged.
	 */
	private void onWindowedMode()
	{
		m_FullScreenFrame.setAlwaysOnTop( false );
        m_FullScreenFrame.setExtendedState(JFrame.NORMAL);
		ScreenLocationUtil.setFullScreenModeOff(m_FullScreenFrame);
		m_FullScreenFrame.toFront();
		m_FullScreenFrame.setSize((int)m_FullScreenSize.getWidth() - 100, (int)m_FullScreenSize.getHeight()-100);
		m_FullScreenFrame.repaint();
	}
	

}
