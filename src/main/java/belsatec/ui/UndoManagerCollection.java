/*
 * Maps module ids to UndoManager instances, creating them on demand, and owns the one UI object
 * they all share, switching which manager it is bound to. UndoManager calls into it from its
 * static methods and from initModel to fetch the UI.
 */
package belsatec.ui;

import java.util.HashMap;

class UndoManagerCollection {

    private String m_CurrentManager;
    private IUndoManagerUI m_UI;
    Object m_Lock = new Object();
    HashMap<String, UndoManager> m_UndoManagers = new HashMap<String, UndoManager>();

    /**
     * Returns the manager with the given id, creating it if needed.
     * The first created manager becomes the current one of the shared UI.
     */
    public UndoManager getInstance(String id) {

        synchronized (m_Lock) {
            if (!m_UndoManagers.containsKey(id)) {
                UndoManager manager = new UndoManager(id);
                m_UndoManagers.put(id, manager);
            }

            UndoManager ret = m_UndoManagers.get(id);

            // This runs on every call while exactly one manager exists, binding the UI to it. When
            // this is UndoManager's shared collection, m_UI is already set because the new
            // manager's initModel asked for it.
            if (this.m_UndoManagers.size() == 1) {
                this.m_CurrentManager = id;
                this.m_UI.setUndoManager(ret);
            }

            return ret;
        }
    }

    /**
     * Changes current undo manager
     */

    public void setActiveManager(String id) {
        // setUndoManager rebinds the shared UI to the manager for id, which getInstance creates
        // first if needed.
        this.m_CurrentManager = id;
        UndoManager mgr = this.getInstance(id);
        this.m_UI.setUndoManager(mgr);
    }

    public String getActiveManager() {
        return this.m_CurrentManager;
    }

    public IUndoManagerUI getUI(String id) {

        synchronized (m_Lock) {

            // The first id requested fixes the UI type for every later manager.
            if (this.m_UI == null) {

                if (id.equals(UndoManager.UNDO_MANAGER_MODULE_SMILEDESIGN)) {
                    System.out.println("UndoManager::getUI(): creating UndoManagerDropDownListUI");
                    this.m_UI = new UndoManagerDropDownListUI();
                } else {
                    System.out.println("UndoManager::getUI(): creating UndoManagerDialogUI");
                    this.m_UI = new UndoManagerDialogUI();
                }
            }
            return this.m_UI;
        }
    }

    public IUndoManagerUI getDropDownListUI() {

        synchronized (m_Lock) {
            // Builds a drop-down list UI only when none exists; otherwise it returns whatever UI
            // was created first, possibly a dialog.
            if (this.m_UI == null) {
                this.m_UI = new UndoManagerDropDownListUI();
            }
            return this.m_UI;
        }
    }
}
