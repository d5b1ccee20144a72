/*
 * Keeps a plan's landmarks in one list that callers change in place, as CBoneSegment does when it
 * drops those with deleted annotations.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.ArrayList;

/** The anatomic landmarks of a surgery plan. */
public class AnatomicLandmarkCollection implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<AnatomicLandmark> m_Landmarks = new ArrayList<AnatomicLandmark>();

	/**
	 * Returns the list itself, never null: the field starts empty and nothing replaces it.
	 */
	public ArrayList<AnatomicLandmark> getLandmarks() {
		return m_Landmarks;
	}
}
