package torrotor.panoramic;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JTabbedPane;

import belsatec.uikit.RxDialog;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;

/**
 * The 3D module's user settings: a tab of display options for each slice view (explorer,
 * panoramic, cross-section; the TMJ view as a secondary module). The options start as the
 * boxes do, all shown; loading the values hands them to the action controller.
 */
public class UserSettingsDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	/** All display options of a tab shown: rulers, numbers and the lines of the three axes. */
	static final int ALL_SHOWN = 0xff;

	private final ActionController m_ActionController;
	private final UserSettingsDlgTab[] m_Tabs;
	private final UserSettingsDlgTab[] m_SecondaryTabs;

	public UserSettingsDlg(Frame owner, ActionController actionController, ImageController imageController, boolean implantEnabled) {
		super(owner, "User settings", true);
		m_ActionController = actionController;
		m_Tabs = new UserSettingsDlgTab[] { tab(owner, Constant3D.KEY_EXPLORER, ResImg3D.L_EXPLORER, implantEnabled),
				tab(owner, Constant3D.KEY_PANORAMIC, ResImg3D.L_PANORAMIC, implantEnabled),
				tab(owner, Constant3D.KEY_CROSS_SECTION, ResImg3D.L_CROSS_SECTION, implantEnabled) };
		m_SecondaryTabs = new UserSettingsDlgTab[] { tab(owner, Constant3D.KEY_TMJ, ResImg3D.L_TMJ, false) };
		JTabbedPane tabs = new JTabbedPane();
		for (UserSettingsDlgTab tab : m_Tabs)
			tabs.addTab(tab.getTabTitle(), tab.getPanel());
		for (UserSettingsDlgTab tab : m_SecondaryTabs)
			tabs.addTab(tab.getTabTitle(), tab.getPanel());
		m_OutermostPanel.add(tabs, BorderLayout.CENTER);
		addOkCancelPanel();
		pack();
	}

	private UserSettingsDlgTab tab(Frame owner, String key, String title, boolean implantOption) {
		UserSettingsDlgTab tab = new UserSettingsDlgTab(owner, m_ActionController, ALL_SHOWN, key);
		tab.setTabTitle(title);
		tab.m_ImplantOption = implantOption;
		tab.getPanel().add(tab.createGeneralSettings());
		return tab;
	}

	private void apply(UserSettingsDlgTab[] tabs) {
		for (UserSettingsDlgTab tab : tabs) {
			int values = tab.getValues();
			m_ActionController.showScale(tab.getKey(), (values & 1) != 0);
			m_ActionController.showNumbers(tab.getKey(), (values & 2) != 0);
		}
	}

	/** Hands the main views' options to the action controller. */
	public void loadLocalSettingsValues() {
		apply(m_Tabs);
	}

	/** Hands the secondary views' options to the action controller. */
	public void loadSecondaryModuleLocalSettingsValues() {
		apply(m_SecondaryTabs);
	}
}
