package belsatec.ui;

import javax.swing.JPanel;

/** What is known of a toolbar (subID 0) or one of its button groups: ids, title, panel and button ids in order. */
public class ToolBarInfo {

	public final int m_MainID;
	public final int m_SubID;
	public final String m_Title;
	public final JPanel m_Panel;
	/** Ids 0 to 15, one per button; null for a whole toolbar. */
	public final int[] button_ids;

	public ToolBarInfo(int mainID, int subID, String title, JPanel panel, int[] buttonIds) {
		m_MainID = mainID;
		m_SubID = subID;
		m_Title = title;
		m_Panel = panel;
		button_ids = buttonIds;
	}
}
