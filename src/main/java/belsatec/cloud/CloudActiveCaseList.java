/*
 * Builds a panel with filter and sorter controls above a scrolling table of cloud case chains. The
 * table is filled on a background thread, and each settled row selection is forwarded with its row
 * index to the management panel's case view queue. Cloud change events rebuild or patch the list:
 * a new list is parsed and reloaded, an added case reloads it, and an updated case is fetched
 * again by file name and either inserted or given a status refresh. Programmatic selection changes
 * detach the selection listener while they run, so they are not forwarded as user choices.
 * createCasePanel must run before events can update the table; the event handler waits once if it
 * has not.
 */
package belsatec.cloud;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTableCloud;

import ralradex.tools.RxLogWriter;

import sellemex.cloud.CloudChangeEvent;
import sellemex.cloud.CloudChangeListener;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CloudMultiCaseChain;

public class CloudActiveCaseList extends CloudCaseListBase implements CloudChangeListener
{
    /**
     * The constructor always replaces this default with its tableSize argument, which becomes the
     * table's maximum size.
     */
    private Dimension m_TableSize = new Dimension(650, 9999);
    /**
     * Row height in pixels, applied after the progress renderer is installed on the status column.
     */
    final int ROW_HEIGHT = 60;
    /**
     * Null when the constructor receives no case manager.
     */
    CloudPackageInputHandler m_cloudInputHandler;
    JPanel m_caseListPanel;
    /**
     * Kept so the same instance can be removed and re-added around programmatic selection changes;
     * it stays null until createCasePanel runs.
     */
    ListSelectionListener m_selectionListener;
    
    /******************************************************
     * Public methods
     ******************************************************/
    // ICloudManagementTabPanel is needed for Cloud CaseView initialization in queue
    public CloudActiveCaseList(ICloudManagementTabPanel cloudManagement, Dimension tableSize, CloudServicesProxyFacade cloudServices, CloudCaseManager cloudCaseManager, IRxApplication app)
    {
        super(cloudServices, cloudCaseManager, app);
        m_TableSize = tableSize;
        m_cloudInputHandler = cloudCaseManager != null ? cloudCaseManager.getInputHandler() : null;
        m_cloudManagement = cloudManagement;
    }

    /**
     * Stacks the filter and sorter rows, a 5 px filler and the table panel vertically, starts
     * loading the case chains and registers the listeners. The panel is returned before the data
     * arrives.
     */
    public JPanel createCasePanel()
    {
        m_caseListPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_caseListPanel.setOpaque(false);
        
        m_TablePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        m_TablePanel.setOpaque(false);
        // A null cursor makes the component use its parent's cursor.
        m_TablePanel.setCursor(null);
        
        // create Tablemodel and Table
        TableModelCloudCase recCasesTableModel = new TableModelCloudCase((String[][]) null, null);
        m_CloudCaseTable = new RxTableCloud(recCasesTableModel);
        m_CloudCaseTable.setOpaque(false);
        m_CloudCaseTable.setMaximumSize(m_TableSize);
        // here table filter is added
        createTableFilter(recCasesTableModel);
        // header and cursor are not needed
        m_CloudCaseTable.setTableHeader(null);
        m_CloudCaseTable.setCursor(null);
        
        // add progress bar
        TableColumn statusColumn = m_CloudCaseTable.getColumn(ResImg.L_CloudCaseStatus);
        statusColumn.setCellRenderer(new ProgressCellRenderer());
        m_CloudCaseTable.setRowHeight(ROW_HEIGHT);
        
        // make scrollpane
        JScrollPane sp = PanelFactory.wrapInAScrollPane(null, true);
        sp.getViewport().add(m_CloudCaseTable);
        sp.getViewport().setOpaque(false);
        sp.setCursor(null);
        // hide the scroll bars
        sp.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 0));
        sp.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));
        // disable horizontal scroll bar
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setOpaque(false);
        sp.setBorder(BorderFactory.createEmptyBorder());
        m_TablePanel.add(sp);
        
        // create top panel
        JPanel topPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        topPanel.setOpaque(false); 
        
        topPanel.add(createFilteringPanel());
        topPanel.add(Box.createVerticalStrut(5));
        topPanel.add(createSorterPanel());
        
        m_caseListPanel.add(topPanel);
        m_caseListPanel.add(PanelFactory.createFillerY(5));
        m_caseListPanel.add(m_TablePanel);
        
        // Refreshed here, once more after the first cloud change event, and after each parsed
        // case list, when case data has arrived.
        updateCaselistSinceDatePicker();        
        
        // Get Cloud cases in thread
        Thread setTableDataThread = new Thread()
        {
            @Override
            public void run()
            {
                // Runs on this worker thread, not on the Swing event thread; the table stays empty
                // until the chains are returned.
                m_CloudCaseTable.setTableData(m_CloudServices.getCloudMultiCaseChains());               
            }
        };
        setTableDataThread.start();
                
        // Selection Listener definition
        ListSelectionModel listSelectionModel = m_CloudCaseTable.getSelectionModel();
        m_selectionListener = new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent event)
            { 
                // Intermediate events during a mouse drag are skipped, so only the settled
                // selection is queued.
                if(event.getValueIsAdjusting()) { return; }
                
                CloudMultiCaseChain multiCaseChain = getSelectedCloudCaseChain();

                // The anchor index comes from the selection model that fired, so it is a view row
                // index.
                int selectedRow = ((DefaultListSelectionModel)event.getSource()).getAnchorSelectionIndex();
                
                // The management panel may be null, in which case selections are not passed on.
                if(m_cloudManagement != null)
                    m_cloudManagement.addCaseViewThreadToQueue(multiCaseChain, selectedRow);
            }
        };
        listSelectionModel.addListSelectionListener(m_selectionListener);
                
        m_CloudCaseTable.addMouseMotionListener(new MouseMotionListener() 
        {
            @Override
            public void mouseDragged(MouseEvent e) { }
            @Override
            public void mouseMoved(MouseEvent e) { }
        });
        
        m_CloudCaseTable.addMouseListener(new MouseListener()
        {
            @Override
            public void mouseReleased(MouseEvent e) { }
            @Override
            public void mousePressed(MouseEvent e) { }
            @Override
            public void mouseExited(MouseEvent e) { }
            
            @Override
            public void mouseEntered(MouseEvent e) 
            {
                // rowAtPoint gives a view row, and convertRowIndexToModel maps it to the model
                // before lookup. For example, if sorting moved model row 3 to the top, entering
                // the top row reports model row 3.
                int row = m_CloudCaseTable.rowAtPoint(e.getPoint());
                CloudMultiCaseChain caseChainObj = m_CloudCaseTable.getModel().getCaseObjAtRow(m_CloudCaseTable.convertRowIndexToModel(row));
                CCloudCase latestCase = caseChainObj.getLatestSubCase();
                if(latestCase != null)
                    System.out.println("mouse entered case: " + latestCase.getCaseId() + " (" + latestCase.getDecDescription() + ") at actual row " + m_CloudCaseTable.convertRowIndexToModel(row));
            }
            @Override
            public void mouseClicked(MouseEvent e) { }
        });
        return m_caseListPanel;
    }
    
   
    /**
     * Clears the selection without notifying the management panel. The listener is detached first,
     * and the finally block re-attaches it even if clearing throws; when createCasePanel has not
     * yet set the listener, a log line is written instead.
     */
    public void clearSelection()
    {
        try
        {
            if (m_selectionListener != null)
                m_CloudCaseTable.getSelectionModel().removeListSelectionListener(m_selectionListener);

            m_CloudCaseTable.clearSelection();
            m_CloudCaseTable.getSelectionModel().clearSelection();
        } catch(Exception e)
        {
            e.printStackTrace(System.out);
        } finally
        {
            if (m_selectionListener != null)
                m_CloudCaseTable.getSelectionModel().addListSelectionListener(m_selectionListener);
            else
                RxLogWriter.writeLogMsg("Clear selection: Failed to re-set selection listener for Cloud table...");
        }
    }
    
    /**
     * Returns at once; the selection change runs later on the Swing event thread.
     */
    @Override
    public void setSelectedRow(final int row)
    {
        // invoke this from manager class because this is not thread-safe
        SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                        setSelectedRowInvoked(row);
                }
        });
    }
    /**
     * Uses the same detach and re-attach pattern as clearSelection. A negative row clears the
     * selection, so -1 empties it, while 2 selects the single interval from 2 to 2. Exceptions are
     * printed, and the listener is restored either way.
     */
    @Override
    public void setSelectedRowInvoked(final int row)
    {
        try
        {
            if (m_selectionListener != null)
                m_CloudCaseTable.getSelectionModel().removeListSelectionListener(m_selectionListener);

            if(row < 0)
            {
                m_CloudCaseTable.clearSelection();
                m_CloudCaseTable.getSelectionModel().clearSelection();
            }
            else
                m_CloudCaseTable.setRowSelectionInterval(row, row);
        }catch(Exception e)
        {
            e.printStackTrace(System.out);
        }finally
        {
            if (m_selectionListener != null)
                m_CloudCaseTable.getSelectionModel().addListSelectionListener(m_selectionListener);
            else
                RxLogWriter.writeLogMsg("Set selection: Failed to re-set selection listener for Cloud table...");
        }
    }
    
    
/******************************************************
 * Table refresher
 ******************************************************/
    boolean firstCloudChangeEmerged = false;
    /**
     * The firstCloudChangeEmerged flag starts false. It is set once an event, of any id including
     * unknown ones, gets past the table check and the id branches.
     */
    @Override
    public void cloudChangeActionPerformed(CloudChangeEvent event)
    {
        int id = event.getId();
        
        // An event that arrives before createCasePanel has built the table blocks the calling
        // thread once for 5 s. It is then dropped if the table is still missing.
        if(m_CloudCaseTable == null || m_CloudCaseTable.getTableModel() == null)
        {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace(System.out);
            }
        }
        
        if(m_CloudCaseTable == null || m_CloudCaseTable.getTableModel() == null)
        {
            System.out.println("Incoming Cloud cases table or model still null, aborting list update call...");
            return;
        }
        
        // Exceptions on this thread are logged by message and swallowed; the worker threads
        // started below run outside this try.
        try
        {
            if(id == 9) // cloud case list available
            {
                System.out.println("event: CLOUD_LIST_AVAILABLE");
                
                // Parsing and the full reload run on a new thread, so this handler returns at
                // once.
                Thread parseCaselistThread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        m_CloudServices.parseCloudCases();
                        updateCasesList(true);
                        updateCaselistSinceDatePicker(); // refresh once the parsed cases are in place
                    }
                };
                parseCaselistThread.start();
            }
            else if(id == 11) // case added to list
            {
                System.out.println("event: ADDED_CASE_TO_LIST");
                
                // An added case only reloads the list, without parsing the cloud cases again.
                Thread parseCaselistThread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        updateCasesList(true);
                    }
                };
                parseCaselistThread.start();
            }
            else if(id == 10) // a single case of the Cloud case list was updated
            {
                System.out.println("event: UPDATED_CASE_TO_LIST");
                
                // The event's string value is the case file name, used as the key to fetch the
                // case object.
                String caseFileName = event.getStringValue();
                CCloudCaseBase caseBase = m_CloudServices.getCloudCaseListServerObj(caseFileName);
                if(caseBase == null) // wait a little and try again with the same key
                {
                    RxLogWriter.writeLogMsg("Was not able to retrieve receiving case obj " + (caseFileName != null ? caseFileName : "null") + " (possibly due to Unmarshalling exp). Retrying once more...");
                    try {
                        // One retry after 100 ms; if the result is null again, a full list update
                        // follows.
                        Thread.sleep(100);
                    } catch (InterruptedException e) { e.printStackTrace(System.out);}
                    caseBase = m_CloudServices.getCloudCaseListServerObj(caseFileName);
                }
                
                if(caseBase == null)
                {
                    System.out.println("Cloud case obj was NA: '" + caseFileName + "' updating list if it was not yet there...");
                    updateCasesList(true);
                }
                else 
                {
                    // parseCloudCase reports whether the case was not yet known. A new case
                    // reloads the list, while a known one only has its internal status updated in
                    // place.
                    boolean isNew = m_CloudServices.parseCloudCase(caseBase, true);
                    if(isNew)
                        updateCasesList(false);
                    else
                        updateInternalStatusForCase(caseFileName, caseBase.getInternalStatus());
                    // Runs for both new and known cases, but not when the case object could not be
                    // fetched.
                    m_CloudServices.refreshCloudTileowner();
                }
            }
            else if(id == 12) // close open cases
            {
                System.out.println("cloudChangeActionPerformed: CLOSE_OPEN_CASES");
                // Without a case manager, this event only logs.
                if(m_cloudCaseManager != null)
                {
                    m_cloudCaseManager.tearDownCurrentExportData();
                    m_cloudCaseManager.viewEmptyCaseInfo();
                }
            }
            else
                System.out.println("Unknown cloud action event: " + id);
            
            
            // This refresh runs right after the branches above, possibly before a parsing thread
            // has finished.
            if(!firstCloudChangeEmerged)
            {
                updateCaselistSinceDatePicker(); // need to do this at some initial point after cloud cases were updated
                firstCloudChangeEmerged = true;
            }            
        }catch(Exception e) {  RxLogWriter.writeLogMsg("Case list updating problem: " + e.getMessage()); }
    }

}
