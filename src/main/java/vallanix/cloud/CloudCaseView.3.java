package vallanix.cloud;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.cloud.CloudCaseManager;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.ui.TitledGridBagPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;
import romexis_laf.LAFConstants;
import romexis_laf.RomexisLookAndFeel;
import ralradex.tools.RxLogWriter;
import sellemex.cloud.ICloudCaseView;

/**
 * <p>View implementation for Romexis Cloud based on JPanel. View is also dependent on
 * Romexis client application. That's why we have separated the main Frame for Romexis
 * Cloud from the View implementation (see <code>CloudSenderDlg</code> for Frame).</p>
 *<p>The view is dependent on the model given by <code>CloudCaseManager</code>.</p>
 */
public class CloudCaseView extends RxPanel implements ICloudCaseView {
	// receiver panel 
	
	Frame m_Frame; // needed for modal dialog
	RxTextField m_SendToField = null;
	JButton m_selectContactBtn = null;
	
    
	private JCheckBox m_IncludeViewerBox;
	private JRadioButton m_SendAsEmailLink;
	private JRadioButton m_SendToAnotherRomexis;
        private JRadioButton m_SendToMobile;
        private JCheckBox m_sendAsReverseCharged;
	private JPanel m_image2dFormatPanel;

	private IRxApplication m_App;
	JComboBox m_SDExportOptionsCombo;
	JComboBox m_CadCamExportOptionsCombo;
	CloudCaseManager m_cloudCaseManager;
	CloudSenderDlg m_cloudSenderDlg;
	boolean m_isCaseViewMode = false;
	JPanel m_cadcamButtonsPanel;
	JPanel m_sdSelectionButtonPanel;
	JPanel m_selectBwConpatibilityPanel;
	JCheckBox m_bwCompatibilityCb;
	JComboBox m_ExportFormatCombo;
	boolean m_isTruAbutmentExport = false;
	CloudImageSelectorDlg m_allImagesDlg;

	boolean m_newCaseContains3D = false;
	boolean m_newCaseContainsSD = false;
	boolean m_newCaseContainsCADCAM = false;
	
	// Allow receiver selection modes 
	public void setReceiverSelectionEnabled(boolean isReplyMode) {
	
		// Case view mode overrides the argument. In the else branch isReplyMode is always false,
		// so the field becomes editable and the contact button enabled.
		if (isReplyMode || m_isCaseViewMode) {
			m_SendToField.setEditable(false);
			m_selectContactBtn.setEnabled(false);
		}
		else {
			m_SendToField.setEditable(!isReplyMode);
			m_selectContactBtn.setEnabled(!isReplyMode);
		}
	}
	
	private JPanel createTitlePanel(JLabel label)
	{
		JPanel titlePanel = PanelFactory.createEmptyPanel(0);
		titlePanel.setOpaque(false);
		// The glue pushes the label to the right edge.
		titlePanel.add(Box.createHorizontalGlue());
		titlePanel.add(label);

    	return titlePanel;
	}

	JButton m_addImagesButton=null;

	private JPanel createAddImagesButtonPanel()
	{
		JPanel addImagesButtonPanel = PanelFactory.createEmptyPanel(0);
		addImagesButtonPanel.setOpaque(false);
		m_addImagesButton = new JButton(ResBase.L_ADD_IMAGES_TO_CASE);
		int textLength = UITools.calculateStringLength(ResBase.L_ADD_IMAGES_TO_CASE, m_addImagesButton.getFont());
		
		// The button is fixed at the text width plus 60 px, with a height of 36. For example, text
		// 140 px wide gives a 200 x 36 button. The width is measured with the font in use before
		// the 15 pt font is set.
		Dimension buttonDim = new Dimension(textLength + 60 , 36);
		m_addImagesButton.setPreferredSize(buttonDim);
		m_addImagesButton.setSize(buttonDim);
		m_addImagesButton.setMinimumSize(buttonDim);
		m_addImagesButton.setMaximumSize(buttonDim);
		Font defFont = m_addImagesButton.getFont();
		Font newFont = new Font(defFont.getName(), defFont.getStyle(), 15);
		m_addImagesButton.setFont(newFont);
		
		
		m_addImagesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){ 
				// Show the image selector dialog for this patient
				if (m_cloudSenderDlg != null)
					m_allImagesDlg = new CloudImageSelectorDlg(m_cloudSenderDlg, m_App, m_cloudCaseManager.getPatient(), m_cloudCaseManager, CloudCaseView.this);
				else
					m_allImagesDlg = new CloudImageSelectorDlg(m_Frame, m_App, m_cloudCaseManager.getPatient(), m_cloudCaseManager, CloudCaseView.this);
				m_allImagesDlg.setVisible(true);
				// A new selector dialog is created on every click, and the reference is dropped
				// once setVisible returns.
				m_allImagesDlg=null;
			}
		});
		
		// The glue right-aligns the button, and the filler keeps a 30 px right margin.
		addImagesButtonPanel.add(Box.createHorizontalGlue());
		addImagesButtonPanel.add(m_addImagesButton);
		addImagesButtonPanel.add(PanelFactory.createFillerX(30));

		return addImagesButtonPanel;
	}
	
	/**
	 * Labels maybe null
	 */
	private JPanel createLabelAndFieldCombo(int offsetMax, String string, JComponent component, boolean showBorder)	{
		JPanel outerPanel = PanelFactory.createEmptyPanel(0);
		outerPanel.setOpaque(false);
		// A null string gives a null label, and then neither the label nor the alignment filler is
		// added.
		JLabel label = generateTitleLabel(string);

		JPanel innerPanel2 = PanelFactory.createEmptyPanel(0);
		component.setOpaque(false);
		component.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		Border empty = BorderFactory.createEmptyBorder(1, 1, 1, 1);
	    Color disabledColor = TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR;
	    float borderLineThickness = 0.5f;
	    // With showBorder set, the component gets a rounded border 4 px in radius. Otherwise it
	    // gets only the 1 px empty border, so both layouts keep the same spacing.
	    if (showBorder)
	    	innerPanel2.setBorder(BorderFactory.createCompoundBorder(empty, RoundedBorder.createRoundedBorder(4, borderLineThickness, disabledColor, null)));
	    else
	    	innerPanel2.setBorder(empty);

		innerPanel2.setOpaque(false);
		innerPanel2.add(component);
		
		// An offsetMax of 0 turns alignment off. Otherwise the filler pads the label so labels
		// line up. For example, offsetMax 150 and text 90 px wide give a 60 px filler.
		if (offsetMax != 0) {
			if (label != null) {
				int textLength = UITools.calculateStringLength(string, label.getFont());
				
				int offset = offsetMax - textLength;
				outerPanel.add(PanelFactory.createFillerX(offset));
			}
		}

		if (label != null)
		{
			JPanel innerPanel1 = PanelFactory.createEmptyPanel(0);
			innerPanel1.setBorder(BorderFactory.createEmptyBorder(1,0,1,0));
			innerPanel1.setOpaque(false);

			innerPanel1.add(label);
			outerPanel.add(innerPanel1);
		}
		
		outerPanel.add(innerPanel2);
		outerPanel.setFocusable(true);
		return outerPanel;
	}

	private JLabel generateTitleLabel(String string) {
		JLabel label = null;
		
		if (string != null) {
			label = new JLabel(string);
			label.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 14));
			label.setForeground(LAFConstants.GREY6);
			label.setBorder(BorderFactory.createEmptyBorder(5,0,5,5));
		}
		return label;
	}
	
	private JPanel createCaseInfoPanel()
	{
		JPanel m_baseCaseInfoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_baseCaseInfoPanel.setOpaque(false);

		// CASE INFORMATION
		JPanel caseInfoPanel = caseInfoPanel();
		m_baseCaseInfoPanel.add(caseInfoPanel);

		// TimeLine selector Panel
		JPanel imageViewSelectorPanel = createTimelineOuterPanel();
		m_baseCaseInfoPanel.add(imageViewSelectorPanel);
		
		return m_baseCaseInfoPanel;
	}

	private JPanel createTimelineOuterPanel() {
		JPanel selectorPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		selectorPanel.setOpaque(false);

		JPanel caseTimelinePanel = createTimelineCasesPanel();
		// A 1 px top line separates the timeline from the case information above it.
		caseTimelinePanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, LAFConstants.GREY2));
		selectorPanel.add(caseTimelinePanel);

		return selectorPanel;
	}
	

	Dimension TIMELINE_AREA_MIN_DIMS = new Dimension(300,460);
	Dimension TIMELINE_AREA_MIN_DIMS_VIEW_ONLY = new Dimension(300,580);
	Dimension TIMELINE_AREA_MIN_DIMS_SENDER_DLG = new Dimension(300,660);
	
	JPanel m_caseTimelinePanel;
	JPanel m_timelineEntryPanel;
	JScrollPane m_timelineScrollPane;
	
	private JPanel createTimelineCasesPanel()
	{
		m_caseTimelinePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_caseTimelinePanel.setOpaque(false);

		TitledGridBagPanel innerGBPanel = new TitledGridBagPanel(null, ResBase.L_CLOUD_TIMELINE, null, 30);
		innerGBPanel.setOpaque(false);
		innerGBPanel.setTitleColor(LAFConstants.GREY6);
		innerGBPanel.setTopicFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 16));

		JPanel basePanel = innerGBPanel.getSelectionPanelGridbag();
		basePanel.setLayout(new BoxLayout(basePanel, BoxLayout.Y_AXIS));

		m_timelineEntryPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_timelineEntryPanel.setOpaque(false);

		m_timelineScrollPane = new JScrollPane();
		m_timelineScrollPane.getViewport().add(m_timelineEntryPanel);
		m_timelineScrollPane.getViewport().setOpaque(false);
		m_timelineScrollPane.getViewport().setBorder(null);
		m_timelineScrollPane.setBorder(null);
		m_timelineScrollPane.setCursor(null);
        // The timeline scrolls only vertically, and each scroll unit moves 16 px.
        m_timelineScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        m_timelineScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        m_timelineScrollPane.setOpaque(false);
        m_timelineScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        
        basePanel.add(m_timelineScrollPane);

		m_caseTimelinePanel.add(innerGBPanel);
		m_caseTimelinePanel.getSize();
		return m_caseTimelinePanel;
	}
	
	
	private JPanel createExportOptionButtons()
	{
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		JPanel sendToRomexisCbPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		sendToRomexisCbPanel.setOpaque(false);
		
		m_SendToAnotherRomexis = new JRadioButton(ResBase.L_SEND_TO_ROMEXIS);
		m_SendToAnotherRomexis.setOpaque(false);
		
		m_SendToAnotherRomexis.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent arg0) {
		    	boolean isReplyMode = (m_cloudCaseManager != null) ? m_cloudCaseManager.isReplyMode() : false;

		    	if (m_SendToAnotherRomexis.isSelected()) {
					// Backward compatibility can be changed only when replying with Send to
					// Romexis selected. Every other combination disables it.
					m_bwCompatibilityCb.setEnabled(isReplyMode);
				}
				else {
					m_bwCompatibilityCb.setEnabled(false);
				}
		    	
		    	updateSizeFields();
			}});
		
		m_SendToAnotherRomexis.setSelected(false);
		sendToRomexisCbPanel.add(m_SendToAnotherRomexis);
		
		m_selectBwConpatibilityPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_selectBwConpatibilityPanel.setOpaque(false);
		
		m_bwCompatibilityCb = new JCheckBox(ResBase.L_BW_COMPATIBILITY_MODE);
		m_bwCompatibilityCb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent)
			{
				updateSizeFields();
			}
		});
		
		m_bwCompatibilityCb.setVisible(true);
		m_bwCompatibilityCb.setSelected(true);
		
		m_selectBwConpatibilityPanel.add(PanelFactory.createFillerX(25));
		m_selectBwConpatibilityPanel.add(m_bwCompatibilityCb);
		
		JPanel emailLinkCbPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		emailLinkCbPanel.setOpaque(false);
		
		m_SendAsEmailLink = new JRadioButton(ResBase.L_SEND_EMAIL_DL_LINK);
		m_SendAsEmailLink.setOpaque(false);
		m_SendAsEmailLink.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent arg0) {
				if (m_SendAsEmailLink.isSelected()) {
					m_IncludeViewerBox.setEnabled(true);
					m_ExportFormatCombo.setEnabled(true);
					m_SDExportOptionsCombo.setEnabled(true);
					m_CadCamExportOptionsCombo.setEnabled(true);
				}
				else {
					m_IncludeViewerBox.setEnabled(false);
					// The viewer box is also cleared here, so a disabled checkbox never stays
					// selected and counts toward the size.
					m_IncludeViewerBox.setSelected(false);
					m_ExportFormatCombo.setEnabled(false);
					m_SDExportOptionsCombo.setEnabled(false);
					m_CadCamExportOptionsCombo.setEnabled(false);
				}
				updateSizeFields();
			}});
		
		m_SendAsEmailLink.setSelected(false);
		emailLinkCbPanel.add(m_SendAsEmailLink);
		
		JPanel image2dFormatCbPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		image2dFormatCbPanel.setOpaque(false);
		
		m_image2dFormatPanel = createElinkExportFormatSelectionButtons();
		// This relies on the call above having assigned m_ExportFormatCombo. It starts disabled
		// because the email link option starts unselected.
		m_ExportFormatCombo.setEnabled(false);
		
		image2dFormatCbPanel.add(PanelFactory.createFillerX(25));
		image2dFormatCbPanel.add(m_image2dFormatPanel);
		
		JPanel includeViewerCbPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		includeViewerCbPanel.setOpaque(false);
		
		m_IncludeViewerBox = new JCheckBox(ResBase.L_INCLUDE_ROMEXIS_VIEWER + " (" + ResBase.L_ONLY_FOR_WINDOWS + ")");
		
		m_IncludeViewerBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent)
			{
				updateSizeFields();
			}
		});

		// Starts unselected and disabled to match the unselected email link option. The email link
		// listener enables it.
		m_IncludeViewerBox.setSelected(false);
		m_IncludeViewerBox.setEnabled(false);
		includeViewerCbPanel.add(PanelFactory.createFillerX(25));
		includeViewerCbPanel.add(m_IncludeViewerBox);
		
                JPanel processedChBPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		processedChBPanel.setOpaque(false);
		
		m_SendToMobile = new JRadioButton(ResBase.L_SEND_TO_MROMEXIS_MOBILE);
		m_SendToMobile.setOpaque(false);
		processedChBPanel.add(m_SendToMobile);
                
                
                JPanel reverseCharceSendChBPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		reverseCharceSendChBPanel.setOpaque(false);
                
                m_sendAsReverseCharged = new JCheckBox(ResBase.L_REVERSE_CHARGED);
                reverseCharceSendChBPanel.add(m_sendAsReverseCharged);
		
		JPanel cadcamOptionsChBPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		cadcamOptionsChBPanel.setOpaque(false);
		m_cadcamButtonsPanel = createCadCamSelectionButtons();
		m_cadcamButtonsPanel.setEnabled(false);
		cadcamOptionsChBPanel.add(PanelFactory.createFillerX(25));
		cadcamOptionsChBPanel.add(m_cadcamButtonsPanel);

		JPanel sdOptionsChBPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		sdOptionsChBPanel.setOpaque(false);
		m_sdSelectionButtonPanel = createSDselectionButtons();
		m_sdSelectionButtonPanel.setEnabled(false);
		
	    // The Smile Design standalone layout shows the SD options without the 25 px indent used
	    // under the other options.
	    if (!UITools.isSmileDesignStandalone())
			sdOptionsChBPanel.add(PanelFactory.createFillerX(25));

		sdOptionsChBPanel.add(m_sdSelectionButtonPanel);
		
		// The radio buttons are grouped and the first real selection is made only here, after all
		// the components that their change listeners touch have been created.
		ButtonGroup sendOptionGroup = new ButtonGroup();
		sendOptionGroup.add(m_SendToAnotherRomexis);
		sendOptionGroup.add(m_SendAsEmailLink);
		sendOptionGroup.add(m_SendToMobile);
		
		// Selecting this fires its change listener, which sets the backward compatibility box's
		// enabled state and calls updateSizeFields.
		m_SendToAnotherRomexis.setSelected(true);
		
		// This must run after the SD and CAD/CAM panels exist, because it sets their visibility.
		setSpecialSendOptionsEnabled();
                
                // The standalone layout shows only the SD options. The reverse-charged box is
                // added in both layouts.
                if(!UITools.isSmileDesignStandalone()) {
                    basePanel.add(sendToRomexisCbPanel);
                    basePanel.add(m_selectBwConpatibilityPanel);
                    basePanel.add(emailLinkCbPanel);
                    basePanel.add(image2dFormatCbPanel);
                    basePanel.add(sdOptionsChBPanel);
                    basePanel.add(cadcamOptionsChBPanel);
                    basePanel.add(includeViewerCbPanel);
                    basePanel.add(processedChBPanel);
                }
                else {
                    basePanel.add(PanelFactory.createFillerY(15));
                    basePanel.add(sdOptionsChBPanel);
                }
                basePanel.add(reverseCharceSendChBPanel);

                
		return basePanel;
		
	}
	
	/***
	 * Special settings for TruAbutment Export (all other case)
	 */
	private void setSpecialSendOptionsEnabled() {
                
		// For a TruAbutment export, every send-option and panel-visibility rule below is skipped,
		// so the controls keep the state they were built with.
		if (m_isTruAbutmentExport) {
			RxLogWriter.writeLogMsg("Prevent showing send options for TruAbutment Send");
			return;
		}
                
                
		// A missing case manager is treated as not being in reply mode.
		boolean isReplyMode = (m_cloudCaseManager != null) ? m_cloudCaseManager.isReplyMode() : false;

		// A reply must go back to Romexis, so the email link and mobile options are locked out and
		// backward compatibility can be chosen.
		if (isReplyMode) {
			m_SendToAnotherRomexis.setSelected(true);
			m_bwCompatibilityCb.setEnabled(true);
                        
			m_SendAsEmailLink.setEnabled(false);
                        m_SendToMobile.setEnabled(false);
		}
		else {
                    // For a new send, backward compatibility is forced on and cannot be changed.
                    m_bwCompatibilityCb.setSelected(true);
                    m_bwCompatibilityCb.setEnabled(false);

                    m_SendAsEmailLink.setEnabled(true);

                    // mobile sending is not allowed for cases with 3D or CAD/CAM content
                    boolean sendToRxSelected = m_SendToAnotherRomexis.isSelected() || 
							       (m_SendToMobile.isSelected()  && (m_newCaseContains3D || m_newCaseContainsCADCAM)); 
                    // Inside the ButtonGroup, setSelected(false) does not clear the selection. So
                    // this line only moves the choice to Send to Romexis when mobile was selected
                    // for a case with 3D or CAD/CAM content, and otherwise keeps the current
                    // choice.
                    m_SendToAnotherRomexis.setSelected(sendToRxSelected); 
                    m_SendToMobile.setEnabled(!m_newCaseContains3D && !m_newCaseContainsCADCAM); 

		}
		// special rules for SD
		// Show CadCam and SD options only for new exports (not for reply messages or case review)
		boolean isNewExport = ((!isReplyMode) && (!m_isCaseViewMode));
		
		m_sdSelectionButtonPanel.setVisible(m_newCaseContainsSD && isNewExport);
		m_cadcamButtonsPanel.setVisible(m_newCaseContainsCADCAM && isNewExport);
	}

}
