package belsatec.ui;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import romexis_laf.LAFConstants;

/** The modules' toolbars: a main toolbar (mainID) of button groups (subID); all made are listed in m_ToolbarInfos. */
public class RomexisToolBar {

	public static final int TOOLBAR_MAIN_2DIMAGING_VERTICAL = 1;
	public static final int TOOLBAR_MAIN_3DIMAGING_HORIZONTAL = 2;
	public static final int TOOLBAR_MAIN_SMILEDESIGN_HORIZONTAL = 3;
	public static final int TOOLBAR_MAIN_SMILEDESIGN_VERTICAL = 4;

	public static final int TOOLBAR_SUB_2DIMAGING_VERTICAL_S1 = 1;
	public static final int TOOLBAR_SUB_2DIMAGING_VERTICAL_S2 = 2;
	public static final int TOOLBAR_SUB_2DIMAGING_VERTICAL_S3 = 3;
	public static final int TOOLBAR_SUB_2DIMAGING_VERTICAL_S4 = 4;
	public static final int TOOLBAR_SUB_2DIMAGING_VERTICAL_S5 = 5;
	public static final int TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S1 = 1;
	public static final int TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S2 = 2;
	public static final int TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S3 = 3;
	public static final int TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S4 = 4;
	public static final int TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S5 = 5;
	public static final int TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S6 = 6;
	public static final int TOOLBAR_SUB_SMILEDESIGN_HORIZONTAL_S1 = 1;
	public static final int TOOLBAR_SUB_SMILEDESIGN_HORIZONTAL_S2 = 2;
	public static final int TOOLBAR_SUB_SMILEDESIGN_HORIZONTAL_S3 = 3;
	public static final int TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S1 = 1;
	public static final int TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S2 = 2;
	public static final int TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S3 = 3;
	public static final int TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S4 = 4;
	public static final int TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S5 = 5;

	/** The toolbars and groups made so far, the latest one per (mainID, subID). */
	public static final ToolBarInfos m_ToolbarInfos = new ToolBarInfos();

	/** The list of ToolBarInfo, kept per (mainID, subID). */
	public static class ToolBarInfos {

		private final List<ToolBarInfo> m_Infos = new CopyOnWriteArrayList<ToolBarInfo>();

		/** Replaces the info of the same toolbar or group, when a module makes it again. */
		void put(ToolBarInfo info) {
			m_Infos.removeIf(i -> i.m_MainID == info.m_MainID && i.m_SubID == info.m_SubID);
			m_Infos.add(info);
		}

		public LinkedList<ToolBarInfo> getToolbarInfos(int mainID, int subID) {
			LinkedList<ToolBarInfo> infos = new LinkedList<ToolBarInfo>();
			for (ToolBarInfo i : m_Infos) {
				if (i.m_MainID == mainID && i.m_SubID == subID)
					infos.add(i);
			}
			return infos;
		}
	}

	/** Records the panel that holds the groups of the main toolbar. */
	public static void registerMainToolBar(JPanel panel, int mainID, String title) {
		m_ToolbarInfos.put(new ToolBarInfo(mainID, 0, title, panel, null));
	}

	/** Buttons in a row: 0 puts all in one row, -n at most n in a row, n spreads them over n rows. */
	static int getButtonsPerRow(int buttonsPerRow, int buttonCount) {
		if (buttonsPerRow == 0)
			return Math.max(1, buttonCount);
		if (buttonsPerRow < 0)
			return -buttonsPerRow;
		return Math.max(1, (buttonCount + buttonsPerRow - 1) / buttonsPerRow);
	}

	/**
	 * A group of the toolbar: the buttons in rows (see getButtonsPerRow), the title below them when
	 * bShowTitle, the buttons' texts only when bShowButtonText (else they become tooltips). The
	 * buttons get the ids 0, 1, ... in their order.
	 */
	public static JPanel createToolBarPanel(String title, LinkedList<AbstractButton> buttons, int buttonsPerRow, int mainID,
			int subID, boolean bShowTitle, boolean bShowButtonText) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setOpaque(false);
		panel.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.setAlignmentY(Component.TOP_ALIGNMENT);
		panel.setName(title);

		JPanel grid = new JPanel(new GridLayout(0, getButtonsPerRow(buttonsPerRow, buttons.size()), 2, 2));
		grid.setOpaque(false);
		int[] ids = new int[buttons.size()];
		for (int i = 0; i < ids.length; i++) {
			AbstractButton button = buttons.get(i);
			ids[i] = i;
			if (bShowButtonText) {
				button.setVerticalTextPosition(AbstractButton.BOTTOM);
				button.setHorizontalTextPosition(AbstractButton.CENTER);
			} else if (button.getText() != null && !button.getText().isEmpty()) {
				if (button.getToolTipText() == null)
					button.setToolTipText(button.getText());
				button.setText(null);
			}
			grid.add(button);
		}
		grid.setMaximumSize(grid.getPreferredSize());
		grid.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(grid);

		if (bShowTitle) {
			JLabel label = new JLabel(title);
			label.setForeground(LAFConstants.GREY4);
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			panel.add(label);
		}
		m_ToolbarInfos.put(new ToolBarInfo(mainID, subID, title, panel, ids));
		return panel;
	}
}
