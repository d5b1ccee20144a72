package belsatec.uikit;

import java.util.ArrayList;

/** Class that holds the set of selected objects. */
public class SelectionSet {

	private ArrayList<Boolean> m_selection;
	private int m_nLastSelected; // Index of last selected object
	
	/** Create a new SelectionSet capable of storing selection information
	 *  for a specific amount of objects.
	 * @param maxObjectCount initial capacity, equal to or higher than the object count for efficiency
	 */
	public SelectionSet(int maxObjectCount) {
		// Capacity is only a sizing hint; the list starts empty and grows on demand in
		// setSelected.
		m_selection = new ArrayList<Boolean>(maxObjectCount);
		m_nLastSelected = -1;
	}

	public SelectionSet() {
		this(50);
	}
	
	/** Call this to specify which object has been selected. The previous
	 *  selection state is not reset: this is left up to clear() */
	public void setSelected(int nIndex, boolean bSelected) {
		
		// Add elements to the table if needed
		int n;		
		// New slots are padded with false, so skipped indexes read as unselected; for example,
		// size 2 and nIndex 5 adds 4 entries.
		if (nIndex >= m_selection.size()) {
			m_selection.ensureCapacity(nIndex+1);
			int diff = nIndex+1 - m_selection.size();
			for (n=0; n<diff; n++)
				m_selection.add(false);
		}
		
		// Change selection status
		m_selection.set(nIndex, bSelected);
		// Deselecting the last selected index resets the last-selected marker
		// to -1.
		if (bSelected)
			m_nLastSelected = nIndex;
		else if (nIndex == m_nLastSelected)
			m_nLastSelected = -1;
	}
	
	public void resetLastSelected() {
		m_nLastSelected = -1;
	}
	
	/** Has a object been selected? */
	public boolean isSelected(int nIndex) {
		// Indexes past the end were never set and count as unselected; a negative index still
		// makes ArrayList.get throw.
		if (nIndex < m_selection.size() && m_selection.get(nIndex)!=null)
			return m_selection.get(nIndex);
		else
			return false;
	}

	/** Returns the index of latest selected object (or a negative value if no object is selected). */
	public int getLastSelected() {
		return m_nLastSelected;
	}
	
	/** Mark all the objects as non-selected */
	public void clear() {
		// The list keeps its size; every entry is set to false rather than removed.
		int n, size = m_selection.size();
		
		for (n=0; n<size; n++)
			m_selection.set(n,false);
		
		m_nLastSelected = -1;
	}
	
	public static void main(String[] args) {
		
		SelectionSet ss = new SelectionSet(2);
		ss.setSelected(3, true);
		ss.setSelected(2, true);
		
		for (int n=0; n<10; n++)
			System.out.println("Index "+n+" "+ss.isSelected(n));
		
	}
}
