/*
 * Builds the Swing parts of a 3D imaging module panel: a toolbar of six button groups, and a row
 * holding the image combo box and the view button. createToolBar must run before createComboPanel,
 * because the combo width is computed from m_ToolBarPanel's preferred width. m_App must also be
 * set before then, since its main frame supplies the screen size. createToolBar calls
 * createButtons to fill the button lists, then hands each list to RomexisToolBar as one group
 * panel.
 */
package torrotor.module;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.Border;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import torrotor.res.ResImg3D;

import romexis_laf.LAFConstants;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;

/**
 * 3D imaging module panel. Builds the image combo box, the view button
 * and the toolbar with its button groups.
 */
public class Img3DModule extends RxPanel implements IRxImagingModule, 
	IImageLoadListener, I3DImagingServices,	ICloudSteward, IModuleLifeCycle { 

	public IRxApplication m_App;
	protected AbstractButton m_ButtonViewImage;

	/**
	 * These lists start empty. createToolBar reads them right after createButtons, so a button
	 * shows up in a toolbar group only if it is added by then.
	 */
	protected LinkedList<AbstractButton> m_CaptureButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_InputButtons	= new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_OutputButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_ExportButtons = new LinkedList<AbstractButton>();
	protected LinkedList<AbstractButton> m_ViewButtons	= new LinkedList<AbstractButton>();

	protected LinkedList<AbstractButton> m_ImageButtons	= new LinkedList<AbstractButton>();

	public JComboBox<String> m_ComboImageList;

	// Tool bar:
	public JPanel m_ToolBarPanel;

	/**
	 * Returns the combo/button row and pins the combo to a fixed width. In small-X mode the combo
	 * is created and sized but left out of the row.
	 */
	private JPanel createComboPanel() {
		m_ComboImageList = new JComboBox<String>();
		m_ComboImageList.setEditable(false);

		Action action = new AbstractAction(ResImg3D.L_VIEW_IMAGE) {
			@Override
			public void	actionPerformed(ActionEvent e) {
				onViewImage();
			}
		};
		m_ButtonViewImage = new JButton(action);
		// bw adds up the width taken by the button and the gaps, so it can be subtracted from the
		// screen width when sizing the combo.
		int bw = m_ButtonViewImage.getPreferredSize().width;

		action = new AbstractAction(ResImg.L_PROPERTIES) {
			@Override
			public void	actionPerformed(ActionEvent e) {
				onShowProperties();
			}
		};

		JPanel panel = PanelFactory.createEmptyPanel(0);

		if (!UITools.isInSmallXMode() ) {
			panel.add(m_ComboImageList);
			panel.add(Box.createRigidArea(new Dimension(4,0)));
		}
		// Counted even when the 4 px rigid area above is skipped. In small-X mode the width is
		// fixed to 88 below, so bw does not matter there.
		bw += 4;

		panel.add(m_ButtonViewImage);
		
		panel.add(Box.createHorizontalStrut(2));
		bw += 2;


		panel.add(Box.createRigidArea(new Dimension(10,0)));
		bw += 10;

		// the combo box takes the screen width left over by the toolbar and the buttons
		int tbw = m_ToolBarPanel.getPreferredSize().width;
		Dimension scrs = UITools.getScreenSize(m_App.getMainFrame());

		// Example: a 1920 px screen, a 1200 px toolbar and an 80 px button give bw = 80+4+2+10 =
		// 96, so d = 1920-70-1200-96-26 = 528.
		int d = scrs.width - 70 - tbw - bw - 26;
		if (UITools.isInSmallXMode()) {
			d = 88;
		}
		int h = m_ComboImageList.getMinimumSize().height;

		// Making the preferred, minimum and maximum sizes equal stops the layout from stretching
		// or shrinking the combo.
		m_ComboImageList.setPreferredSize( new Dimension( d, h ) );
		m_ComboImageList.setMinimumSize( new Dimension( d, h ) );
		m_ComboImageList.setMaximumSize( new Dimension( d, h ) );

		return panel;
	}


	/**
	 * Fills the button lists, then builds a dark outer panel around a rounded inner panel that
	 * holds the six groups.
	 */
	protected void createToolBar() {


		// Must come first, since each list is passed to createToolBarPanel below.
		createButtons();

		// load the rounded corner icons:

		ResBase.loadIcon("i_rounded_corner.png");
		ResBase.loadIcon("i_rounded_corner_right.png");

		// The outer container uses a vertical BoxLayout, is left/top aligned, and holds only the
		// rounded inner panel.
		m_ToolBarPanel = new JPanel();

		JPanel toolBarPanel = PanelFactory.createEmptyPanel(0);
		toolBarPanel.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
		// The 1 px side and 4 px bottom margin sits outside the 8 px rounded border.
		Border emptyBorder = BorderFactory.createEmptyBorder(0, 1, 4, 1);
		Border border = RoundedBorder.createRoundedBorder(8, 1.0f,
				LAFConstants.GREY4, LAFConstants.grey7, LAFConstants.grey7);
		toolBarPanel.setBorder(BorderFactory.createCompoundBorder(emptyBorder, border));

		m_ToolBarPanel.add(toolBarPanel);		
		m_ToolBarPanel.setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
		m_ToolBarPanel.setLayout(new BoxLayout(m_ToolBarPanel, BoxLayout.Y_AXIS));
		m_ToolBarPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_ToolBarPanel.setAlignmentY(Component.TOP_ALIGNMENT);

		// Registers the inner panel under the horizontal 3D main toolbar id. Each group below
		// passes the same main id with its own sub id, S1 to S6.
		RomexisToolBar.registerMainToolBar(toolBarPanel,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL,
				ResBase.L_TOOLBAR_3DIMAGING_HORIZONTAL);
		toolBarPanel
		.add(RomexisToolBar
				.createToolBarPanel(
						ResImg.L_IMPORT,
						m_InputButtons, 	
						0,
						RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL,
						RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S1, true,
						false));


		// 48 px spacers keep the groups of each pair apart.
		toolBarPanel.add(LayoutTools.createHorizontalSpacer(48));


		toolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G5,
				m_CaptureButtons,
				0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S2, true, false));


		// The two glues share the leftover width, so the view and image pair sits between the
		// import/capture pair and the output/export pair.
		toolBarPanel.add(Box.createHorizontalGlue());


		toolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_V_G1,
				m_ViewButtons,
				0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S3, true, false));

		toolBarPanel.add(LayoutTools.createHorizontalSpacer(48));



		toolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg3D.L_TOOLBAR_IMAGE,
				m_ImageButtons,
				0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S4, true, false));


		toolBarPanel.add(Box.createHorizontalGlue());

		toolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G3,
				m_OutputButtons,
				0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S5, true, false));

		toolBarPanel.add(LayoutTools.createHorizontalSpacer(48));

		// The export group comes last. The glue before the output group pushes this pair to the
		// right edge.
		toolBarPanel.add(RomexisToolBar.createToolBarPanel(ResImg.L_TB_H_G6,
				m_ExportButtons,
				0,
				RomexisToolBar.TOOLBAR_MAIN_3DIMAGING_HORIZONTAL,
				RomexisToolBar.TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S6, true, false));

	}

	
}
