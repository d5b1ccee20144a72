package torrotor.panoramic;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JTabbedPane;

import belsatec.uikit.RxDialog;
import ralradex.types.CLocalSettings;
import torrotor.module.Constant3D;
import torrotor.module.ImageController;
import torrotor.res.ResImg3D;

/**
 * The 3D module's user settings: a tab of display options for each slice view (explorer,
 * panoramic, cross-section; the TMJ view as a secondary module). Each tab's options are kept as
 * its mask in the local settings (all shown when none is stored); loading the masks ticks the
 * boxes, which hands the options to the action controller.
 */
public class UserSettingsDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	/** All display options of a tab shown: rulers, numbers and the lines of the three axes. */
	static final int ALL_SHOWN = 0xff;

	/** The local setting of the first tab's mask; the tabs follow in their order (explorer, panoramic, cross-section, TMJ). */
	static final int SETTING_FIRST_MASK = 470;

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

	private static int settingOf(UserSettingsDlgTab tab) {
		String[] keys = { Constant3D.KEY_EXPLORER, Constant3D.KEY_PANORAMIC, Constant3D.KEY_CROSS_SECTION, Constant3D.KEY_TMJ };
		return SETTING_FIRST_MASK + java.util.Arrays.asList(keys).indexOf(tab.getKey());
	}

	/**
	 * Ticks the tab's boxes as its stored mask says (nerves and implants are shown while their bit
	 * is clear); each changed box tells the action controller and keeps its bit.
	 */
	private void load(UserSettingsDlgTab[] tabs) {
		for (UserSettingsDlgTab tab : tabs) {
			int mask = CLocalSettings.getIntVal(settingOf(tab), ALL_SHOWN, false);
			JCheckBox[] boxes = { tab.m_RulerCB, tab.m_NumberCB, tab.m_AxialLineCB, tab.m_AxialAllLinesCB, tab.m_SagittalLineCB,
					tab.m_SagittalAllLinesCB, tab.m_CoronalLineCB, tab.m_CoronalAllLinesCB };
			for (int n = 0; n < boxes.length; n++)
				boxes[n].setSelected((mask & (1 << n)) != 0);
			tab.m_NervesCB.setSelected((mask & 0x100) == 0);
			tab.m_ImplantsCB.setSelected((mask & 0x200) == 0);
		}
	}

	/** Stores the tabs' masks as they are now. */
	@Override
	protected void onOK() {
		for (UserSettingsDlgTab[] tabs : new UserSettingsDlgTab[][] { m_Tabs, m_SecondaryTabs })
			for (UserSettingsDlgTab tab : tabs)
				CLocalSettings.setIntVal(settingOf(tab), tab.getValues());
		super.onOK();
	}

	/** Goes back to the stored masks. */
	@Override
	protected void onCancel() {
		load(m_Tabs);
		load(m_SecondaryTabs);
		super.onCancel();
	}

	/** Ticks the main views' boxes as stored, which hands them to the action controller. */
	public void loadLocalSettingsValues() {
		load(m_Tabs);
	}

	/** The same for the secondary views' tabs. */
	public void loadSecondaryModuleLocalSettingsValues() {
		load(m_SecondaryTabs);
	}
}
