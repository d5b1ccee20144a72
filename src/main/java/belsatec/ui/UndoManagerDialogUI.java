/*
 * Shows an always-on-top dialog with undo, redo and revert buttons above a list whose rows are the
 * undo history. Button presses, Ctrl+Z/Ctrl+Y and double-clicks on a row become calls on an
 * UndoManager. Construction builds and shows the dialog at once. setUndoManager then puts the
 * manager's own model into the list, so the rows and the manager's steps share one model. The
 * selected row and m_lastActiveIndex track the current step: local actions move them by one or
 * jump them, setCurrentCmd lets the manager report the step back, and changeCurrentUndoStep turns
 * a jump into repeated single UndoLast or RedoLast calls counted from m_lastActiveIndex.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

public class UndoManagerDialogUI implements IUndoManagerUI
{

    /**
     * The parent is used to find the owner window and to place the dialog. It is still null while
     * the constructor runs create(), and is only set later through setParent.
     */
    private Component m_Component;
    private Frame m_Frame;
    private RxDialog m_OptionsDialog;
    private JButton m_UndoButton;
    private UndoManager m_UndoManager = null;
    /**
     * createHistoryPanel replaces this instance with a list bound to m_Model during construction,
     * and setUndoManager later swaps that list's model.
     */
    private JList m_List = new JList();
    private JScrollPane m_ListScroll;
    /**
     * Starts as an empty local model. After setUndoManager it is the manager's model, whose size
     * bounds redoAction and ensureVisibleLast.
     */
    private DefaultListModel m_Model;
    
    /**
     * Row index of the step the manager is taken to be at. changeCurrentUndoStep counts its undo
     * or redo calls from this value.
     */
    protected int m_lastActiveIndex;
    /**
     * Whether the dialog is meant to be showing. The componentHidden listener reads it to decide
     * whether to show the dialog again.
     */
    private boolean m_Visible = false;
    
    /**
     * Global key dispatcher for the shortcuts. The null check in create() makes sure at most one
     * is registered per instance.
     */
    private KeyEventDispatcher m_KED;

    private static final boolean DEBUG = false;

    public UndoManagerDialogUI()
    {
        create();
    }

    /**
     * Builds the dialog, its buttons and history list, shows it, and registers the shortcut
     * dispatcher. The owner is the parent's window ancestor, or the parent itself when it is a
     * Window with no ancestor. With no parent the owner is null.
     */
    public void create()
    {
        Window anc = null;
        if (m_Component != null) {
            anc = SwingUtilities.getWindowAncestor(m_Component);
            if (anc == null) {
                if (m_Component instanceof Window){
                    anc = (Window) m_Component;
                }
            }
        }

        m_OptionsDialog = new RxDialog(anc,"Undo",false,false,true) {
            @Override
            protected void onOK() {
                dispose();
                System.out.println("OK:");
            }
            @Override
            protected void onCancel() {
                super.onCancel();
                System.out.println("CANCEL:");
            }
            @Override
            protected int getHelpCode() {
                return -1;
            }
        };

        // Only componentHidden acts. The other callbacks are required by the interface and left
        // empty.
        m_OptionsDialog.addComponentListener(new ComponentListener() {
            
            @Override
            public void componentResized(ComponentEvent e) {
            }
            
            @Override
            public void componentMoved(ComponentEvent e) {
            }
            
            @Override
            public void componentShown(ComponentEvent e) {
            }
            
            @Override
            public void componentHidden(ComponentEvent e) {
                // keep the dialog on screen while it is meant to be visible
                if (m_Visible && !m_OptionsDialog.isVisible()) {
                    System.out.println("m_OptionsDialog componentHidden");
                    m_OptionsDialog.setVisible(true);
                }
            }
        });
        

        m_OptionsDialog.setResizable(true);

        
        JPanel layout = new JPanel();
        layout.setOpaque(false);
        layout.setLayout(new BoxLayout(layout, BoxLayout.Y_AXIS));
        layout.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
        layout.setAlignmentX(Component.LEFT_ALIGNMENT);
        layout.setAlignmentY(Component.TOP_ALIGNMENT);

        JPanel addPanel = PanelFactory.createEmptyPanel(0);
        addPanel.setOpaque(false);
        

        // push buttons
        JButton revertButton = new JButton(ResImg.L_EDIT_REVERT, ResImg.loadIcon("i_revert_to_original_20_w.png")); //NOI18N
        revertButton.setOpaque(false);
        PanelFactory.createRoundShadedBorder(revertButton, false);
        revertButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", Boolean.TRUE); //NOI18N
        revertButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae){
                undoAllAction();
            }
        });

        // All three buttons share 83x30 as both preferred and maximum size, so the box layout
        // cannot stretch them.
        Dimension but_dim = new Dimension(83,30);
        revertButton.setMaximumSize(but_dim);
        revertButton.setPreferredSize(but_dim);
        
        m_UndoButton = new JButton(ResImg.L_EDIT_UNDO, ResImg.loadIcon("i_edit_undo_20_w.png")); //NOI18N
        m_UndoButton.setOpaque(false);
        m_UndoButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae){
                // The wait cursor is set and reset on the event thread around the call, so it
                // covers the undo work that undoAction does synchronously.
                m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                
                undoAction();      
                
                m_OptionsDialog.setCursor(Cursor.getDefaultCursor());
            }
        });
        PanelFactory.createRoundShadedBorder(m_UndoButton, false);
        m_UndoButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", Boolean.TRUE); //NOI18N
        m_UndoButton.setMaximumSize(but_dim);
        m_UndoButton.setPreferredSize(but_dim);
        
        final JButton redoButton = new JButton(ResImg.L_EDIT_REDO, ResImg.loadIcon("i_edit_redo_20_w.png")); //NOI18N
        redoButton.setOpaque(false);
        redoButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae){
                
                m_OptionsDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                
                redoAction();
                
                m_OptionsDialog.setCursor(Cursor.getDefaultCursor());                
            }
        });
        PanelFactory.createRoundShadedBorder(redoButton, false);
        redoButton.putClientProperty("ROMEXIS_LAF_PLAIN_BUTTON", Boolean.TRUE); //NOI18N
        redoButton.setMaximumSize(but_dim);
        redoButton.setPreferredSize(but_dim);
        
        JPanel historyPanel = new JPanel();
        historyPanel.setOpaque(false);
        historyPanel.setLayout(new BoxLayout(historyPanel, BoxLayout.Y_AXIS));
        historyPanel.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
        historyPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        historyPanel.setAlignmentY(Component.TOP_ALIGNMENT);

        // Creates m_Model and the final m_List and adds their scroll pane to historyPanel. This
        // must run before anything reads m_List's model.
        createHistoryPanel(historyPanel);

        
        // layout
        addPanel.add(Box.createHorizontalStrut(4));
        addPanel.add(m_UndoButton);
        addPanel.add(Box.createHorizontalGlue());
        addPanel.add(redoButton);
        addPanel.add(Box.createHorizontalGlue());
        addPanel.add(revertButton);
        addPanel.add(Box.createHorizontalStrut(4));

        layout.add(Box.createVerticalStrut(8));
        layout.add(Box.createVerticalGlue());
        layout.add(addPanel);
        layout.add(Box.createVerticalStrut(8));
        layout.add(historyPanel);
        layout.add(Box.createVerticalGlue());

        // The whole layout goes into the dialog's m_OutermostPanel. pack then sizes the dialog
        // before that size is used for placement below.
        m_OptionsDialog.m_OutermostPanel.add(layout);
        m_OptionsDialog.pack();
        
        // set location
        if (m_Component != null) {
            Point p = m_Component.getLocationOnScreen();
            Dimension ss = m_Component.getSize();
            Dimension  cs = m_OptionsDialog.getSize();
            m_OptionsDialog.setLocation(p.x + ss.width - cs.width, p.y + 24);
        }
        m_OptionsDialog.setLocationRelativeTo(m_Component);
        m_OptionsDialog.setAlwaysOnTop(true);
        // Showing here means that constructing the object displays the dialog. m_Visible is set
        // right after, so the componentHidden listener keeps the dialog shown.
        m_OptionsDialog.setVisible(true);
        m_Visible=true;

        if (m_KED == null) {
            // Ctrl+Z / Ctrl+Y shortcuts while the dialog is showing
            m_KED = new KeyEventDispatcher() {           
                @Override
                public boolean dispatchKeyEvent(KeyEvent ke) {
                    // Returns true only for handled key presses, which stops further dispatch of
                    // that event. Key releases, typed events for the same keys, and all keys while
                    // the dialog is hidden pass through.
                    if (m_OptionsDialog.isShowing()) {
                        if (ke.getKeyCode() == KeyEvent.VK_Z &&
                                (ke.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0 &&
                                ke.getID() == KeyEvent.KEY_PRESSED) {
                            
                            undoAction();
                            return true;
                        } 
                        else if (ke.getKeyCode() == KeyEvent.VK_Y && 
                                (ke.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0 &&
                                ke.getID() == KeyEvent.KEY_PRESSED) {
                        
                            redoAction();
                            return true;
                        }
                    }
                        
                    return false;
                }
            };
            KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
            kfm.addKeyEventDispatcher(m_KED);
        }

    }
    
    
    /**
     * Selects the first row before calling UndoAll, so the list and m_lastActiveIndex already
     * point at the fully undone position when the manager acts.
     */
    protected void undoAllAction()
    {
        System.out.println("undoAllAction()");
        
        // Index 0, the no-changes row, is the fully undone position.
        int idx = 0;
        m_lastActiveIndex = idx;
        m_List.setSelectedIndex(idx);
        m_List.invalidate();
        m_List.ensureIndexIsVisible(m_List.getSelectedIndex());
        if (m_UndoManager != null) {
            m_UndoManager.UndoAll();
        }
    }

    
    /**
     * Moves the selection one row toward index 0, records the new index, then asks the manager for
     * one undo. Example: selection 3 becomes 2 and m_lastActiveIndex is 2. At index 0 the
     * selection stays where it is.
     */
    private void undoAction()
    {
        System.out.println("undoAction()");
        int idx = m_List.getSelectedIndex();
        // m_lastActiveIndex records the index after the move, because changeCurrentUndoStep
        // counts steps from it.
        m_lastActiveIndex = idx;
        if (idx > 0) {
            --idx;
            m_lastActiveIndex = idx;
            m_List.setSelectedIndex(idx);
            m_List.invalidate();
            m_List.ensureIndexIsVisible(m_List.getSelectedIndex());
        }

        if (m_UndoManager != null) {
            m_UndoManager.UndoLast();
        }
        

    }
    
    /**
     * Mirrors undoAction, except that RedoLast is called only when the selection actually moves.
     * Example: with 5 rows and selection 3 it moves to 4 and redoes once; at 4 nothing happens.
     * With no selection (-1) and a non-empty model it selects row 0 and redoes once.
     */
    private void redoAction()
    {
        System.out.println("redoAction()");
        int idx = m_List.getSelectedIndex();
        m_lastActiveIndex = idx;
      
        
        if (idx < m_Model.getSize()-1) {
            ++idx;
            m_lastActiveIndex = idx;
            m_List.setSelectedIndex(idx);
            m_List.invalidate();
            m_List.ensureIndexIsVisible(m_List.getSelectedIndex());
        
            if (m_UndoManager != null) {
                m_UndoManager.RedoLast();
            }
        }
        
    }
    

    @Override
    public void setVisible(boolean b) {
        if (m_OptionsDialog != null) {
            m_OptionsDialog.setVisible(b);
            m_OptionsDialog.requestFocus();
            m_Visible = b;
            System.out.println("UndoManagerUI::setVisible :" + b);
        }       
    }   


    /**
     * Builds the list over a fresh model, with UndoListRenderer, single selection, and a
     * double-click handler that jumps the manager to the clicked row.
     */
    private void createHistoryPanel(JPanel panel)
    {
        m_Model = new DefaultListModel();
        m_List = new JList(m_Model);
        m_List.setCellRenderer(new UndoListRenderer());
        
        m_List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_List.setOpaque(false);
       
        MouseListener mouseListener = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
              JList theList = (JList) mouseEvent.getSource();
              // Only double clicks jump. A single click changes the JList selection without
              // touching m_lastActiveIndex or the manager. locationToIndex returns the nearest
              // row, so a click below the last row picks the last one; it returns -1 when the list
              // is empty.
              if (mouseEvent.getClickCount() == 2) {
                int index = theList.locationToIndex(mouseEvent.getPoint());
                if (index >= 0) {
                  Object o = theList.getModel().getElementAt(index);
                  changeCurrentUndoStep(index);
                }
              } 
            }
        };
        m_List.addMouseListener(mouseListener);        

        // The viewport and the pane are transparent so the panel background shows through. There
        // is no horizontal scroll bar.
        m_ListScroll = new JScrollPane();
        m_ListScroll.getViewport().add(m_List);
        m_ListScroll.getViewport().setOpaque(false);
        m_ListScroll.setOpaque(false);
        m_ListScroll.setAlignmentY(Component.TOP_ALIGNMENT);
        m_ListScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ListScroll.getViewport().setBackground(panel.getBackground());
        m_ListScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        m_ListScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        
        m_ListScroll.getVerticalScrollBar().setUnitIncrement(10);
        

        JPanel panel1 = new JPanel();
        panel1.setOpaque(false);
        panel1.setLayout(new BoxLayout(panel1, BoxLayout.Y_AXIS));
        panel1.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
        panel1.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel1.setAlignmentY(Component.TOP_ALIGNMENT);
        
        panel1.add(Box.createVerticalGlue());
        panel1.add(m_ListScroll);
        panel1.add(Box.createVerticalGlue());

        // The 180x30 minimum keeps the list area from collapsing when the dialog is resized small.
        Dimension d = new Dimension(180, 30);
        panel1.setMinimumSize(d);

        panel.add(panel1);
    }    


    /**
     * Turns a jump from m_lastActiveIndex to newIndex into that many single RedoLast or UndoLast
     * calls. Example: last 3 and new 1 give two UndoLast calls, new 5 gives two RedoLast calls,
     * and an equal index gives none. m_lastActiveIndex becomes newIndex even when no manager is
     * set.
     */
    protected void changeCurrentUndoStep(int newIndex)
    {
        System.out.println("UndoList:: selected: " + newIndex +" lastActive: " + m_lastActiveIndex);
        
        if (newIndex > m_lastActiveIndex) {
            if (m_UndoManager != null) {
                int times = newIndex - m_lastActiveIndex;
                System.out.println("UndoList:: Index 0 -> Redo " + times + " times");
                while(times > 0) {
                    System.out.println("UndoList:: RedoLast ");
                    m_UndoManager.RedoLast();
                    --times;
                }
            }
        } 
        else if (newIndex < m_lastActiveIndex) {
            if (m_UndoManager != null) {
                int times = m_lastActiveIndex - newIndex;
                System.out.println("UndoList:: Index 0 -> Undo " + times + " times");
                while(times > 0) {
                    System.out.println("UndoList:: UndoLast ");          
                    m_UndoManager.UndoLast();
                    --times;
                }
            }
        }        
        
        m_lastActiveIndex = newIndex;
    }
    

    /**
     * Scrolls the list by amount pixels, clamped between 0 and the view height minus the visible
     * height, with the upper clamp applied last. Example: a view of 500 and an extent of 200 give
     * maxy 300, so from y 280 an amount of 50 gives 330, which is set to 300.
     */
    public void onScroll(int amount)
    {

        Point curp = m_ListScroll.getViewport().getViewPosition();
        
        curp.y += amount;
        
        if (curp.y < 0) {
            curp.y = 0;
        }
        
        int maxy = (int) ( m_ListScroll.getViewport().getViewSize().getHeight() - m_ListScroll.getViewport().getExtentSize().getHeight());
        
        if (curp.y > maxy) {            
            curp.y = maxy;
        }

        System.out.println("List::onScroll(): " + amount+" curp: " + m_ListScroll.getViewport().getViewPosition()+ " setTo " + curp);
        m_ListScroll.getViewport().setViewPosition(curp);
    }
    
    public void onScrollToCurrentElement()
    {
        
        m_List.ensureIndexIsVisible(m_List.getSelectedIndex());
        
        
    }
    
    public void onScrollToLast()
    {

        // Jumps straight to the same bottom offset that onScroll clamps to, without the lower
        // clamp at 0.
        Point curp = m_ListScroll.getViewport().getViewPosition();
        
        int maxy = (int) ( m_ListScroll.getViewport().getViewSize().getHeight() - m_ListScroll.getViewport().getExtentSize().getHeight());
        
            curp.y = maxy;
        

        System.out.println("List::onScrollToLast():  curp: " + m_ListScroll.getViewport().getViewPosition()+ " setTo " +  curp);
        m_ListScroll.getViewport().setViewPosition(curp);
    }

    @Override
    public void setCurrentCmd(final int currentCmd)
    {       
        // May be called off the event thread, so the update is queued with invokeLater. The queued
        // update shows a hidden dialog again and treats currentCmd as a row index in the list.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (!m_OptionsDialog.isVisible()) {
                    setVisible(true);
                }
                m_List.setSelectedIndex(currentCmd);
                // The selection and the last active index follow the step the manager reports.
                m_lastActiveIndex = currentCmd;
                m_List.ensureIndexIsVisible(currentCmd);

                System.out.println("List::setSelectedIndex: " + currentCmd);
            }
        });

        
    }

    @Override
    public void setUndoManager(UndoManager mgr)
    {
        // The list now shows the manager's model, so rows change as the manager edits it. mgr must
        // not be null, because getModel is called on it.
        m_UndoManager = mgr;
        m_Model = mgr.getModel();
        m_List.setModel(m_Model);        
        
        // Reset to 1 without reading the current selection.
        m_lastActiveIndex = 1;
    }

    public void ensureVisibleLast()
    {
        // Queued on the event thread. It acts only when there are at least two rows, selecting the
        // last one and making it the last active index. ensureIndexIsVisible then brings the row
        // fully into view after the scroll bar is pushed to its maximum.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                int lastIndex = m_Model.getSize()-1;
                if (lastIndex > 0) {
                    m_lastActiveIndex = lastIndex;
                    m_List.setSelectedIndex(lastIndex);

                    JScrollBar vertical = m_ListScroll.getVerticalScrollBar();
                    vertical.validate();
                    vertical.setValue(vertical.getMaximum());

                    m_List.ensureIndexIsVisible(m_List.getSelectedIndex());
                }
            }
        });
    }


    public void dumpModelContent()
    {
                
        // Prints the manager's id, then each model row with its index.
        System.out.println("UndoMnagerUI: undo manager: " + (m_UndoManager != null ? m_UndoManager.getId() : "null"));
        if (m_Model != null) {
            for(int i = 0; i < m_Model.getSize(); ++i) {
                Object o = m_Model.get(i);
                System.out.println("["+i+"]:" + o);
            }
        }
    }

    
    //////////////////////////////////////////////////////////////////////////
    // interface IUndoManagerUI
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void setParent(Component c) {
        // The stored parent also decides the owner window if create() runs again.
        m_Component = c;
        
        if (m_Component != null && m_OptionsDialog != null) {
            // force appear in top-right corner
            Point p = m_Component.getLocationOnScreen();
            Dimension ss = m_Component.getSize();
            Dimension  cs = m_OptionsDialog.getSize();
            m_OptionsDialog.setLocation(p.x + ss.width - cs.width, p.y + 24);
        }
    }
    
    @Override
    public void setFrame(Frame frame) {
        m_Frame = frame;        
    }

    @Override
    public JComponent getPanel() {
        // Exposes the dialog's root pane rather than a separate panel. The constructor has always
        // built the dialog by this point.
        return m_OptionsDialog.getRootPane();
    }

    @Override
    public void createUI() {
    }

}
