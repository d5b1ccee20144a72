/*
 * Keeps a linear undo/redo history of UndoCommand objects in a Swing DefaultListModel, with the
 * cursor index currentCmd marking the current point. Managers are obtained per id through the
 * static getInstance, which delegates to a shared UndoManagerCollection that also supplies the
 * single UI all managers use. addCommand trims and disposes any redo tail before it appends.
 * UndoLast and RedoLast move the cursor, call Undo or Execute, then push the new index to the UI.
 * Listener registrations are queued and applied only when the next notification is sent.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.event.ListDataListener;

import belsatec.res.ResBase;

import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.UndoCommand;

/**
 * Keeps a history of undoable commands for one module id.
 * <p>
 * The first item of the history is always a "no changes" command which is never executed or undone.
 * Commands are added with addCommand(); adding a command drops any redo history after the current point.
 * Classes owning commands should call dispose(executor) when they are disposed.
 */
public class UndoManager {

    /**
     * Module ids passed to getInstance; UndoManagerCollection.getUI also checks
     * UNDO_MANAGER_MODULE_SMILEDESIGN, building a drop-down list UI for it and a dialog UI for any
     * other id.
     */
    public static final String UNDO_MANAGER_MODULE_SMILEDESIGN = "UNDO_MANAGER_MODULE_SMILEDESIGN";
    public static final String UNDO_MANAGER_MODULE_IMAGE2D = "UNDO_MANAGER_MODULE_IMAGE2D";

    private String m_Id;
    private IUndoManagerUI m_UI = null;
    private DefaultListModel m_Model;
    /**
     * Index in m_Model of the current point in history: entries after it form the redo tail, and 0
     * means only the sentinel is current so nothing can be undone. initModel sets it to 0.
     */
    private int currentCmd = -1;
    /**
     * Set by addCommand, UndoLast, RedoLast and dispose; addCommand compares each incoming command
     * against it with sameCommand.
     */
    private UndoCommand m_LastCommand; // current point in history
    private Component m_Component;
    /**
     * Static, so one lock is shared by every manager and by getInstance; initModel takes it while
     * already holding this instance's monitor.
     */
    private static Object m_Lock = new Object();
    /**
     * Per-instance sentinel placed at index 0; UndoLast and RedoLast recognise it by identity and
     * skip Undo and Execute on it.
     */
    private UndoCommand NOCHANGES = new UndoCommand(ResBase.L_NO_CHANGES);
    /**
     * When true, besides logging, addCommand throws on an unsupported updateType and debugDump
     * prints the full state.
     */
    private boolean DEBUG = false;
    private Frame m_Frame;

    /**
     * Active listeners; they change only inside notifyUndoListeners, when queued requests are
     * applied.
     */
    private ArrayList<IUndoManagerListener> m_UndoListeners = new ArrayList<IUndoManagerListener>();

    /**
     * Pending add and remove requests, guarded by this list's own monitor and applied to
     * m_UndoListeners at the start of notifyUndoListeners.
     */
    private ArrayList<UndoListenerStatus> m_UndoListenersChange = new ArrayList<UndoListenerStatus>();

    /**
     * Records one queued listener registration or removal, with status ADDED or REMOVED.
     */
    final class UndoListenerStatus {
        public static final int ADDED = 1;
        public static final int REMOVED = 2;

        public int status = ADDED;
        public IUndoManagerListener listener;

        public UndoListenerStatus(IUndoManagerListener l, int s) {
            listener = l;
            status = s;
        }
    }

    /**
     * Shared by all managers; holds one manager per id and the single UI.
     */
    static UndoManagerCollection m_UndoManagers = new UndoManagerCollection();

    /**
     * updateType values for addCommand: DEFAULT appends a command even if it matches the last one,
     * UPDATE passes a matching command to onSameCommand instead of appending it.
     */
    public final static int DEFAULT = 0;
    public final static int UPDATE = 1;

    /**
     * Operation codes that the onUndo and onRedo hooks pass to notifyUndoListeners to pick which
     * listener callback runs.
     */
    public static final int OPERATION_UNDO_STARTED = 1;
    public static final int OPERATION_UNDO_FINISHED = 2;
    public static final int OPERATION_REDO_STARTED = 3;
    public static final int OPERATION_REDO_FINISHED = 4;

    /**
     * Returns instance of UndoManager to use
     */
    static public UndoManager getInstance(String id) {
        // The collection field is initialised when the class loads, so the null branch only
        // rebuilds it if it was cleared; the static lock serialises manager creation across
        // threads.
        synchronized (m_Lock) {
            if (m_UndoManagers == null) {
                System.out.println("UndoManager::created()");
                m_UndoManagers = new UndoManagerCollection();
            }
            return m_UndoManagers.getInstance(id);
        }
    }

    /**
     * Switches the shared UI to the manager for id, creating that manager first if it does not
     * exist.
     */
    public static void setActiveManagerUI(String id) {
        synchronized (m_Lock) {
            m_UndoManagers.setActiveManager(id);
        }
    }

    /**
     * Creates a new Undo manager
     *
     * @param id Unique id string, f.ex. UndoManager.UNDO_MANAGER_MODULE_SMILEDESIGN
     */
    public UndoManager(String id) {
        System.out.println("UndoManager " + id + " created");
        m_Id = id;
        // Running initModel here means a new manager already holds the sentinel and has fetched
        // the shared UI before getInstance returns it.
        initModel();
    }

    /**
     * Resets the history to the sentinel alone and fetches the shared UI for this id: afterwards
     * the model is [NOCHANGES], m_LastCommand is the sentinel and currentCmd is 0. Called from the
     * constructor and at the end of DisposeAll, after the model has been emptied.
     */
    synchronized public void initModel() {
        System.out.println("UndoManager::initModel()");
        synchronized (m_Lock) {
            if (m_Model == null)
                m_Model = new DefaultListModel();
            m_Model.clear();
            m_Model.addElement(NOCHANGES);
            // Asking the collection for the UI is what creates it on first use, so the id of the
            // first manager to get here decides the UI type.
            m_UI = m_UndoManagers.getUI(m_Id);
            m_LastCommand = NOCHANGES;
            currentCmd = m_Model.size() - 1;
        }

    }

    /**
     * Just a shorter wrapper method for m_UI.setVisible(true);
     */
    public void showUI(Component c) {

        if (m_UI != null) {
            m_UI.setVisible(true);
        }
    }

    public void hideUI() {
        if (m_UI != null) {
            m_UI.setVisible(false);
        }
    }

    /**
     * Discards the redo tail when currentCmd is not the last index, removing entries from the end
     * backwards and disposing each. Example: with five entries (0 to 4) and currentCmd 2, entries
     * 4 then 3 go, leaving three with the cursor on the last. Nothing is removed when the cursor
     * is already last.
     */
    private synchronized void compactHistory() {
        if (!m_Model.isEmpty() && currentCmd > -1 && currentCmd != m_Model.size() - 1) {
            if (DEBUG) {
                System.out
                        .println("Undomanager::addCommand() - cleaning up old history points");
            }
            while (!m_Model.isEmpty() && m_Model.size() - 1 > currentCmd) {
                int indx = m_Model.size() - 1;
                // The entry is read before removal so it can still be disposed after it leaves the
                // model.
                UndoCommand oldCmd = (UndoCommand) m_Model.get(indx);
                m_Model.remove(indx);
                if (oldCmd != null) {
                    if (DEBUG) {
                        System.out.println("\t clean history point cmd: " + oldCmd.getCommandId());
                    }
                    oldCmd.Dispose();
                }
                if (DEBUG) {
                    System.out.println("\t  commands size: " + m_Model.size() + " currentCmd: " + currentCmd);
                }
            }
        }
        if (DEBUG) {
            System.out.println("\t  commands size: " + m_Model.size() + " currentCmd: " + currentCmd + " adding new CMD");
        }
    }

    public void addCommand(UndoCommand cmd) {
        addCommand(cmd, DEFAULT);
    }

    /**
     * Adds command to history. Previous is closed when this method is called, meaning that no
     * subsequencial  redo point will be registered
     *
     * @param cmd
     * @param updateType f.ex. DEFAULT or UPDATE
     */
    synchronized public void addCommand(UndoCommand cmd, int updateType) {

        // Trimming first means the new command is appended right after the current point, so
        // commands undone earlier can no longer be redone.
        if (DEBUG) {
            System.out.println("Undomanager::addCommand(): currentCmd: " + currentCmd + " m_Model: " + m_Model.size());
        }

        compactHistory();

        /************************************************************************************
         * We have the following situations:
         *
         * (1) MODEL has zero items: no commands at all
         * (2) MODEL has some commands and command is different than last added
         * add new command, and set currentCmd to point to it
         * (3) MODEL has some commands and current command is different than last
         * - so we need to cleanup or unsaved history first (cleanup everything from current command to end of model)
         ************************************************************************************/

        if (m_LastCommand != null) {

            // updateType only matters when sameCommand matches; a different command is appended
            // whatever the type.
            if (m_LastCommand.sameCommand(cmd)) {

                if (DEBUG) {
                    System.out.println("m_LastCommand is same: new cmd: value:" + m_LastCommand.getValue("Value") + " undoValue: " + m_LastCommand.getValue("UndoValue"));
                }
                if (DEBUG) {
                    System.out.println("new cmd                       : value:" + cmd.getValue("Value") + " undoValue: " + cmd.getValue("UndoValue"));
                }

                switch (updateType) {
                    case DEFAULT: {
                        if (DEBUG) {
                            System.out.println("ADD, adding new cmd");
                        }
                        m_Model.addElement(cmd);
                        m_LastCommand = cmd;
                    }
                    break;

                    case UPDATE: {
                        if (DEBUG) {
                            System.out.println("UPDATE, calling onSameCommand handler");
                        }
                        // In UPDATE mode the model is left unchanged and m_LastCommand stays the
                        // older entry; the new command's handler receives both, so a run of
                        // matching UPDATE calls adds no new history entries.
                        cmd.onSameCommand(cmd, m_LastCommand);
                    }
                    break;

                    // An unsupported type leaves the model unchanged and is only logged, unless
                    // DEBUG is on, in which case a RuntimeException is thrown.
                    default:
                        System.out.println("not supported:" + updateType);
                        if (DEBUG) {
                            throw (new RuntimeException("not supported UndoCommand type: " + updateType));
                        }
                }
            } else {

                if (DEBUG) {
                    System.out.println("new command, adding");
                }

                m_Model.addElement(cmd);
                m_LastCommand = cmd;
            }
        } else {
            // With no last command to compare against, cmd is appended unconditionally.
            m_Model.addElement(cmd);
            m_LastCommand = cmd;
        }

        // After trimming, the cursor always lands on the last entry, whether or not cmd was
        // appended.
        currentCmd = m_Model.size() - 1;


        if (DEBUG) {
            System.out.println("currentCmd: value:" + ((UndoCommand) m_Model.get(currentCmd)).getValue("Value") + " undoValue: " + ((UndoCommand) m_Model.get(currentCmd)).getValue("UndoValue"));
        }

        if (DEBUG) {
            System.out.println("Undomanager::addCommand done currentCmd: " + currentCmd + " m_Model: " + m_Model.size() + ":" + cmd.getCommandId());
        }

        if (cmd.getExecutor() == null) {
            if (DEBUG) {
                System.out.println(" CMD: NO EXECUTOR");
            }
        }

        if (m_UI != null) {
            if (DEBUG) {
                System.out.println("Setting currentCmd to UI");
            }
            m_UI.setCurrentCmd(currentCmd);
        } else {
            if (DEBUG) {
                System.out.println("m_UI is null");
            }
        }
    }

    public void dumpCommandState(UndoCommand cmd) {

        String str = "currentCmd: " + currentCmd;
        str += " modelSize : " + m_Model.size();

        if (cmd != null) {
            str += " cmd: " + cmd.getCommandId();
        }
        if (m_LastCommand != null) {
            str += " m_LastCommand: " + m_LastCommand.getCommandId();
        }

        System.out.println(str);
    }

    /**
     * Undoes the entry at the cursor and moves the cursor back one; the currentCmd > 0 test keeps
     * index 0 out. Example: with [sentinel, A, B] and currentCmd 2, B.Undo() runs, m_LastCommand
     * becomes A and currentCmd 1, while B stays in the model for RedoLast. The UI is updated even
     * when nothing was undone.
     */
    public synchronized void UndoLast() {

        if (DEBUG) {
            System.out.println("UndoLast()");
            dumpCommandState(null);
        }

        if (currentCmd > 0 && currentCmd < m_Model.size()) {

            UndoCommand cmd = (UndoCommand) m_Model.get(currentCmd);
            if (cmd != null && cmd != NOCHANGES) {

                if (DEBUG) {
                    dumpCommandState(cmd);
                }

                cmd.Undo();
                // The command at the new current point becomes m_LastCommand, so the next
                // addCommand compares against it.
                m_LastCommand = (UndoCommand) m_Model.get(currentCmd - 1);
            }

            // The cursor steps back even for a null entry, so each call that passes the guard
            // moves exactly one position.
            currentCmd--;
        } else {
            System.out.print("Undo history is empty, nothing to undo");
        }
        updateList();
    }

    /**
     * Redoes last command from history array
     */
    synchronized public void RedoLast() {

        if (DEBUG) {
            System.out.println("RedoLast()");
        }

        // Redo needs an entry after the cursor; the cursor advances first and the entry it lands
        // on is executed. Example: with [sentinel, A, B] and currentCmd 1, B.Execute() runs and
        // leaves currentCmd 2 and m_LastCommand B. At the last entry nothing changes except the UI
        // refresh.
        if (currentCmd > -1 && currentCmd < m_Model.size() - 1) {

            currentCmd++;
            UndoCommand cmd = (UndoCommand) m_Model.get(currentCmd);

            if (cmd != null && cmd != NOCHANGES) {

                /**
                 * Never call  Execute() on the first item, since it
                 * contains NO CHANGES message!
                 */

                if (DEBUG) {
                    dumpCommandState(cmd);
                }
                cmd.Execute();
            }

            // Set even when Execute was skipped, so it always names the entry now at the cursor.
            m_LastCommand = cmd;
        } else {
            if (DEBUG) {
                System.out.println("Undo history is empty, nothing to redo");
                dumpCommandState(null);
            }

        }

        updateList();
    }

    /**
     * Undoes all commands in the history back to the first item
     */
    synchronized public void UndoAll() {

        if (DEBUG) {
            System.out.println("UndoAll(): currentCmd " + currentCmd + " commands: " + m_Model.size());
        }

        // Each UndoLast call lowers currentCmd by one while this guard holds, so the loop ends at
        // the sentinel. The undone entries stay in the model, so RedoLast can replay them.
        while (currentCmd > 0 && currentCmd < m_Model.size()) {
            UndoLast();
        }
    }

    /**
     * Disposes all commands in the history:
     * 0 - Hide UI otherwise it will loose listener reference to model and you may finally
     * see that it's empty and updates etc.
     * 1 - Dispose and remove all elements from DefaultListModel
     * 2 - Reset currentCmd to zero
     * 3 - Make list empty and reinitialize the model
     */

    synchronized public void DisposeAll() {

        if (DEBUG) {
            System.out.println("UndoManger: " + m_Id + ": DisposeAll()");
        }
        hideUI();

        if (m_Component != null) {
            m_Component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            m_Component.repaint();
        }

        // Every entry, from the last down to and including index 0, gets Dispose(); initModel then
        // rebuilds the history with the same sentinel object, while the parent component shows the
        // wait cursor.
        while (m_Model.size() > 0) {
            int idx = m_Model.getSize() - 1;
            UndoCommand cmd = (UndoCommand) m_Model.get(idx);
            if (cmd != null) {
                cmd.Dispose();
            }
            m_Model.remove(idx);
        }

        currentCmd = 0;
        m_LastCommand = null;
        m_Model.clear();

        initModel();
        updateList();

        if (m_Component != null) {
            m_Component.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            m_Component.repaint();
        }
    }

    /**
     * Only pushes the cursor index to the UI; UndoLast, RedoLast, DisposeAll and dispose call it
     * after changing the cursor.
     */
    synchronized private void updateList() {
        if (m_UI != null) {
            m_UI.setCurrentCmd(currentCmd);
        }
    }

    /**
     * Disposes all commands belonging to the given executor,
     * normally called when disposing that executor
     */

    synchronized public void dispose(IUndoCommandExecute execute) {

        // Removes every command whose executor is the given object, compared by identity, wherever
        // it sits, including the redo tail. The loop stops before index 0, so the sentinel is
        // never examined.
        if (DEBUG) {
            System.out.println("UndoManager::dispose() currentCmd:" + currentCmd + " modelSize: " + m_Model.size() + " executer: " + execute);
        }

        LinkedList<UndoCommand> toDelete = new LinkedList<UndoCommand>();

        // List data listeners are detached during the removals and reattached at the end, so they
        // receive no events for these deletions.
        ListDataListener[] dataListeners = m_Model.getListDataListeners();

        if (dataListeners != null) {
            for (ListDataListener ld : dataListeners) {
                m_Model.removeListDataListener(ld);
            }
        }

        // curCmd is only decremented for the debug output; the real cursor is reset after the
        // loop.
        int curCmd = currentCmd;

        for (int i = m_Model.size() - 1; i > 0; i--) {
            UndoCommand cmd = (UndoCommand) m_Model.get(i);
            if (cmd != null && cmd.getExecutor() == execute) {
                toDelete.add(cmd);
            }
        }

        for (UndoCommand cmd : toDelete) {
            cmd.Dispose();
            // removeElement removes the first entry equal to cmd.
            m_Model.removeElement(cmd);
            curCmd--;
            if (DEBUG) {
                System.out.println("UndoManager::dispose removed cmd:" + cmd.getCommandId() + " " + cmd.getCommandTitleString() + " curCmd now: " + curCmd + " modelSize: " + m_Model.size());
            }
        }

        if (DEBUG) {
            System.out.println("UndoManager::dispose done: curCmd now: " + curCmd + " modelSize: " + m_Model.size());
        }

        // The cursor goes to the last remaining entry. Example: [sentinel, A(x), B(y), C(x)] with
        // currentCmd 1 and executor x leaves [sentinel, B], currentCmd 1 and m_LastCommand B.
        currentCmd = m_Model.getSize() - 1;

        updateList();

        // This method never removes index 0, so at least the sentinel is at this index.
        m_LastCommand = (UndoCommand) m_Model.get(currentCmd);

        if (dataListeners != null) {
            for (ListDataListener ld : dataListeners) {
                m_Model.addListDataListener(ld);
            }
        }
    }

    /**
     * Callers get the live model that this class changes, not a copy.
     */
    public DefaultListModel getModel() {
        return m_Model;
    }

    public String getId() {
        return m_Id;
    }

    public void debugDump() {
        if (DEBUG) {
            System.out.println("UndoManager: id: " + m_Id + " currentCmd:" + currentCmd + " m_lastCommand: " + m_LastCommand.getCommandId() + " modelSize: " + m_Model.size());
        }
        if (m_UI == null) {
            System.out.println("\t UI is null");
        }
    }

    /**
     * The component receives the busy and default cursors and is passed on to the UI if one
     * exists.
     */
    public void setParent(Component c) {
        m_Component = c;
        if (m_UI != null) {
            m_UI.setParent(m_Component);
        }
    }

    /**
     * The frame likewise receives the busy and default cursors and is forwarded to the UI.
     */
    public void setFrame(Frame frame) {
        m_Frame = frame;
        if (m_UI != null) {
            m_UI.setFrame(m_Frame);
        }
    }

    public void createUI() {
        if (m_UI != null) {
            m_UI.createUI();
        }
    }

    public IUndoManagerUI getUI() {
        return this.m_UI;
    }

    public int getCurrentCommandIndex() {
        if (DEBUG) {
            System.out.println("getCurrentCommandIndex: " + currentCmd);
        }
        return currentCmd;
    }

    /**
     * Disposes and removes the commands before the current one that are the same as the given
     * command, moving backwards until a different command or the first item is reached
     */
    synchronized public void compressLastCommands(UndoCommand cmdToCompress) {

        // The scan starts one below the cursor, so the current entry is kept, and it stops at
        // index 1 or at the first entry that cmdToCompress.sameCommand rejects. Example:
        // [sentinel, B, A1, A2, A3] with currentCmd 4 and an A-type argument collects A2 and A1,
        // stops at B, and leaves [sentinel, B, A3] with currentCmd 2. With currentCmd below 2 the
        // loop body never runs.
        LinkedList<UndoCommand> toCompress = new LinkedList<UndoCommand>();

        if (currentCmd < 2 && DEBUG) {
            System.out.println("compressLastCommands - no commands to compress");
        }


        for (int i = currentCmd - 1; i > 0; i--) {
            UndoCommand cmd = (UndoCommand) m_Model.get(i);
            if (cmdToCompress.sameCommand(cmd)) {
                if (DEBUG) {
                    System.out.println("compressLastCommands - adding to compress idx: " + i + " cmd: " + cmd.toString());
                }
                toCompress.add(cmd);
            } else {
                break;
            }
        }

        for (UndoCommand cmd : toCompress) {
            cmd.Dispose();
            m_Model.removeElement(cmd);
            // After each removal the cursor is reset to the last entry, not shifted down by one.
            currentCmd = m_Model.size() - 1;
            if (DEBUG) {
                System.out.println("compressLastCommands - removed compressed cmd currentCmd: " + currentCmd + " : " + cmd.toString());
            }
        }
    }

    /**
     * Works like compressLastCommands, except that the scan starts at the cursor itself, so the
     * current entry is removed as well. Example: [sentinel, B, A1, A2] with currentCmd 3 removes
     * A2 and A1, leaving [sentinel, B] and currentCmd 1.
     */
    synchronized public void removeLastCommands(UndoCommand cmdToRemove) {

        LinkedList<UndoCommand> list = new LinkedList<UndoCommand>();

        if (currentCmd < 2 && DEBUG) {
            System.out.println("removeLastCommands - no commands to compress");
        }


        for (int i = currentCmd; i > 0; i--) {
            UndoCommand cmd = (UndoCommand) m_Model.get(i);
            if (cmdToRemove.sameCommand(cmd)) {
                if (DEBUG) {
                    System.out.println("removeLastCommands - adding to list idx: " + i + " cmd: " + cmd.toString());
                }
                list.add(cmd);
            } else {
                break;
            }
        }

        for (UndoCommand cmd : list) {
            cmd.Dispose();
            m_Model.removeElement(cmd);
            currentCmd = m_Model.size() - 1;
            if (DEBUG) {
                System.out.println("removeLastCommands - removed cmd currentCmd: " + currentCmd + " : " + cmd.toString());
            }
        }
    }

    /**
     * Each start hook sets the wait cursor and each finish hook restores the default one; both
     * then notify listeners with the matching operation code.
     */
    public void onRedoStarted(int idx) {
        setBusyCursor();
        notifyUndoListeners(OPERATION_REDO_STARTED);
    }

    public void onRedoFinished(int idx) {
        setDefaultCursor();
        notifyUndoListeners(OPERATION_REDO_FINISHED);
    }

    public void onUndoStarted(int i) {
        setBusyCursor();
        notifyUndoListeners(OPERATION_UNDO_STARTED);
    }

    public void onUndoFinished(int i) {
        setDefaultCursor();
        notifyUndoListeners(OPERATION_UNDO_FINISHED);
    }

    /**
     * Applies the wait cursor to whichever of the parent component, the frame and the UI panel are
     * present; setDefaultCursor reverses it on the same three targets.
     */
    private void setBusyCursor() {

        System.out.println("UndoManager.setBusyCursor()");

        if (m_Component != null) {
            m_Component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            m_Component.repaint();
        }

        if (m_Frame != null) {
            m_Frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            m_Frame.repaint();
        }

        if (m_UI != null) {
            JComponent panel = m_UI.getPanel();

            if (panel != null) {
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                panel.repaint();
            }
        }
    }

    private void setDefaultCursor() {
        if (m_Component != null) {
            m_Component.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            m_Component.repaint();
        }

        if (m_Frame != null) {
            m_Frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            m_Frame.repaint();
        }

        if (m_UI != null) {
            JComponent panel = m_UI.getPanel();
            if (panel != null) {
                panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                panel.repaint();
            }
        }
    }

    /**
     * Registration is only queued; the listener receives events from the next notifyUndoListeners
     * call onward. A null listener is logged and not queued.
     */
    public void addUndoListener(IUndoManagerListener listener) {

        synchronized (m_UndoListenersChange) {
            if (listener == null) {
                System.out.println("addUndoListener: Listener is null!");
            } else {
                m_UndoListenersChange.add(new UndoListenerStatus(listener, UndoListenerStatus.ADDED));
            }
        }
    }

    /**
     * Queued like additions; it takes effect at the next notification.
     */
    public void removeUndoListener(IUndoManagerListener listener) {
        synchronized (m_UndoListenersChange) {
            m_UndoListenersChange.add(new UndoListenerStatus(listener, UndoListenerStatus.REMOVED));
        }
    }

    public void notifyUndoListeners(int operationType) {

        synchronized (m_UndoListenersChange) {
            // Queued changes are replayed in order, so for one listener an add followed by a
            // remove ends unregistered, and a remove followed by an add ends registered.
            for (UndoListenerStatus listener : m_UndoListenersChange) {
                switch (listener.status) {
                    case UndoListenerStatus.ADDED: {
                        // Removing before adding keeps a listener from being registered twice and
                        // moves it to the end of the notification order.
                        m_UndoListeners.remove(listener.listener);
                        m_UndoListeners.add(listener.listener);
                    }
                    break;
                    case UndoListenerStatus.REMOVED: {
                        m_UndoListeners.remove(listener.listener);
                    }
                    break;
                }
            }
            m_UndoListenersChange.clear();
        }

        // notify

        if (operationType == OPERATION_UNDO_STARTED) {
            // The list is iterated outside the change lock; add and remove calls made inside a
            // callback only touch the queue, so they cannot alter this iteration.
            for (IUndoManagerListener listener : m_UndoListeners) {
                if (listener != null) {
                    listener.onUndoStarted();
                } else {
                    System.out.println("Listener is null!");
                }
            }
        } else if (operationType == OPERATION_UNDO_FINISHED) {
            for (IUndoManagerListener listener : m_UndoListeners) {
                if (listener != null) {
                    listener.onUndoFinished();
                } else {
                    System.out.println("Listener is null!");
                }
            }
        } else if (operationType == OPERATION_REDO_STARTED) {
            for (IUndoManagerListener listener : m_UndoListeners) {
                if (listener != null) {
                    listener.onRedoStarted();
                } else {
                    System.out.println("Listener is null!");
                }
            }
        } else if (operationType == OPERATION_REDO_FINISHED) {
            for (IUndoManagerListener listener : m_UndoListeners) {
                if (listener != null) {
                    listener.onRedoFinished();
                } else {
                    System.out.println("Listener is null!");
                }
            }
        } else {
            // An unknown code reaches no listener, although the queued changes have already been
            // applied above.
            System.out.println(" UNKNOWN CMD: " + operationType);
        }
    }
}
