package vallanix.cloud;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;
import sellemex.cloud.CloudContact;
import sellemex.cloud.ICloudCaseView;
import sellemex.types.CloudMultiCaseChain;

/**
* Case information and status info and send button
*/
public class CloudCaseView extends RxPanel implements ICloudCaseView {

	AbstractButton m_SendButton;
	JButton m_CancelExportButton;

	RxTextField m_SendToField = null;
	JButton m_selectContactBtn = null;

	JLabel m_IncomingAndTotalSizeField;
	JLabel m_NewCaseSizeField;	
	JLabel m_accountInfoField;

	CloudServicesProxyFacade m_CloudServices;
	private List<CloudContact> m_contactList;
	private JPopupMenu m_EmailList;
	private ActionListener m_MenuListener;
	private JCheckBox m_IncludeViewerBox;

	private JRadioButton m_SendAsEmailLink;
	private JRadioButton m_SendToAnotherRomexis;
	private JRadioButton m_SendToMobile;	

	private JCheckBox m_sendAsReverseCharged;	

	private JPanel m_image2dFormatPanel;

	public static final String SD_EXPORT_OPTIONS_SD_ONLY[] = new String[]{
			EXPORT_SD_IMAGE_AS_IS,
			EXPORT_SD_PROJECT_TO_SD
	};
	public static final String SD_EXPORT_OPTIONS[] = new String[]{
			EXPORT_SD_IMAGE_AS_IS,
			EXPORT_SD_PROJECT_TO_SD
	};	
	JComboBox m_SDExportOptionsCombo;

	public static final String CADCAM_EXPORT_OPTIONS[] = new String[]{
		EXPORT_TYPE_NATIVE_CASE,
		EXPORT_TYPE_STLS,
		EXPORT_TYPE_LAB_FILES,
		EXPORT_TYPE_3SHAPE_FILES
	};	

	JComboBox m_CadCamExportOptionsCombo;

	CloudCaseManager m_cloudCaseManager;

	boolean m_isCaseViewMode = false;

	CloudContactsPanel m_cloudContacts;

	JPanel m_cadcamButtonsPanel;
	JPanel m_sdSelectionButtonPanel;	

	JPanel m_selectBwConpatibilityPanel;
	JCheckBox m_bwCompatibilityCb;

	JButton m_openPatientBtn;	
	
	JButton m_RetryButton;
	JButton m_DownloadImportButton;
	JTextField m_fromField;
	private JPanel m_toPanel;

	JLabel m_titleLabelActions;		
	JLabel m_titleLabelAccount;
	JLabel m_titleLabelStatus;
	JLabel m_titleLabelSizeEstimate;
	JLabel m_titleLabelSize;

	static final String[] EXPORT_FORMAT_OPTIONS = new String[] {
		SEND_AS_PROCESSED_PNG, SEND_AS_PROCESSED_DCM, SEND_IN_ORIGINAL_FORMAT
	};
	JComboBox m_ExportFormatCombo;	
	
	boolean m_isInModelAnalyzerExportMode = false;
	boolean m_isTruAbutmentExport = false;

	JButton m_addImagesButton = null;

	// Hides every send option that does not apply to a TruAbutment export
	private void hideOptionsForTruAbutment()
	{
		// Every control touched here must already be built, including m_addImagesButton, which
		// starts as null; calling this earlier throws a NullPointerException.
		boolean flag = false;
		m_SendToAnotherRomexis.setVisible(flag);
		m_bwCompatibilityCb.setVisible(flag);
		m_SendAsEmailLink.setVisible(flag);
		m_SendToMobile.setVisible(flag);
		m_SendToAnotherRomexis.setVisible(flag);
		m_sdSelectionButtonPanel.setVisible(flag);
		m_SendToField.setVisible(flag);
		m_selectContactBtn.setVisible(flag);
		m_IncomingAndTotalSizeField.setVisible(flag);
		m_NewCaseSizeField.setVisible(flag);
		m_accountInfoField.setVisible(flag);
		m_sendAsReverseCharged.setVisible(flag);
		m_SDExportOptionsCombo.setVisible(flag);
		m_SDExportOptionsCombo.setVisible(flag);
		m_ExportFormatCombo.setVisible(flag);
		m_CadCamExportOptionsCombo.setVisible(flag);
		m_cloudContacts.setVisible(flag);
		m_sdSelectionButtonPanel.setVisible(flag);
		m_selectBwConpatibilityPanel.setVisible(flag);
		m_bwCompatibilityCb.setVisible(flag);
		m_openPatientBtn.setVisible(flag);
		m_RetryButton.setVisible(flag);
		m_DownloadImportButton.setVisible(flag);
		m_fromField.setVisible(flag);
		m_IncludeViewerBox.setVisible(flag);
		m_image2dFormatPanel.setVisible(flag);
		m_cadcamButtonsPanel.setVisible(flag);
		m_selectContactBtn.setVisible(flag);
		m_toPanel.setVisible(flag);
		m_titleLabelActions.setVisible(flag);
		m_titleLabelAccount.setVisible(flag);
		m_titleLabelStatus.setVisible(flag);
		m_titleLabelSizeEstimate.setVisible(flag);
		m_titleLabelSize.setVisible(flag);
		m_addImagesButton.setVisible(flag);
	}

	private JPanel createElinkExportFormatSelectionButtons() 
	{
		JPanel basePanel = PanelFactory.createEmptyPanel(0);
		basePanel.setOpaque(false);
		
		JLabel formatLabel = new JLabel("2D " + ResImg.L_IMAGE_FORMAT + ":");
		formatLabel.setOpaque(false);
		basePanel.add(formatLabel);		
		
		m_ExportFormatCombo = new JComboBox<>(EXPORT_FORMAT_OPTIONS);
		m_ExportFormatCombo.setOpaque(false);

		Dimension cbs = m_ExportFormatCombo.getPreferredSize();
		
		// Pinning minimum, maximum and preferred size to the natural size keeps layouts that
		// honour these limits from stretching or squeezing the combo.
		m_ExportFormatCombo.setMinimumSize(cbs);
		m_ExportFormatCombo.setMaximumSize(cbs);
		m_ExportFormatCombo.setPreferredSize(cbs);
		m_ExportFormatCombo.setSize(cbs);
		
		basePanel.add(PanelFactory.createFillerX(4));
		basePanel.add(m_ExportFormatCombo);
		return basePanel;
	}	
	
	private JPanel createCadCamSelectionButtons() 
	{
		JPanel basePanel = PanelFactory.createEmptyPanel(0);		
		basePanel.setOpaque(false);
		
		
		JLabel formatLabel = new JLabel(ResBase.L_CASE_FORMAT + ":");
		formatLabel.setOpaque(false);
		basePanel.add(formatLabel);
		
		m_CadCamExportOptionsCombo = new JComboBox<>(CADCAM_EXPORT_OPTIONS);
		m_CadCamExportOptionsCombo.setOpaque(false);
		// The CAD/CAM format combo starts disabled; selection changes still refresh the size
		// fields through the listener below.
		m_CadCamExportOptionsCombo.setEnabled(false);
		
		Dimension cbs = m_CadCamExportOptionsCombo.getPreferredSize();
		
		m_CadCamExportOptionsCombo.setMinimumSize(cbs);
		m_CadCamExportOptionsCombo.setMaximumSize(cbs);
		m_CadCamExportOptionsCombo.setPreferredSize(cbs);
		m_CadCamExportOptionsCombo.setSize(cbs);		
		m_CadCamExportOptionsCombo.addActionListener(new ActionListener() {	
			@Override
			public void actionPerformed(ActionEvent e) {
				onCadcamSelectionChanged();				
			}
		});
		
		basePanel.add(PanelFactory.createFillerX(4));
		basePanel.add(m_CadCamExportOptionsCombo);
		return basePanel;
	}

	private JPanel createSDselectionButtons() 
	{
		JPanel basePanel = PanelFactory.createEmptyPanel(0);
		basePanel.setOpaque(false);
		
		JLabel formatLabel = new JLabel(ResBase.L_SD_EXPORT_TYPE + ":");
		formatLabel.setOpaque(false);
		basePanel.add(formatLabel);		
		
		// Only the Smile Design standalone build enables this combo and uses the SD-only option
		// list.
		if ( UITools.isSmileDesignStandalone()) {
			m_SDExportOptionsCombo = new JComboBox<>(SD_EXPORT_OPTIONS_SD_ONLY);
			m_SDExportOptionsCombo.setEnabled( true);
			// Sizes are refreshed once for the default selection because the action listener is
			// attached only further down, so no event fires for the initial item.
			onSDSelectionChanged();	
		}
		else {
			m_SDExportOptionsCombo = new JComboBox<>(SD_EXPORT_OPTIONS);
			m_SDExportOptionsCombo.setEnabled( false);
		}

		m_SDExportOptionsCombo.setOpaque(false);
		Dimension cbs = m_SDExportOptionsCombo.getPreferredSize();
		
		m_SDExportOptionsCombo.setMinimumSize(cbs);
		m_SDExportOptionsCombo.setMaximumSize(cbs);
		m_SDExportOptionsCombo.setPreferredSize(cbs);
		m_SDExportOptionsCombo.setSize(cbs);	
		
		m_SDExportOptionsCombo.addActionListener(new ActionListener() {	
			@Override
			public void actionPerformed(ActionEvent e) {
				onSDSelectionChanged();				
			}
		});
		
		basePanel.add(PanelFactory.createFillerX(4));
		basePanel.add(m_SDExportOptionsCombo);
		return basePanel;
	}	

	/**
	 * Send is 60 wide by 70 high to fit its icon above the text; Cancel is 60 by 30.
	 */
	Dimension SEND_BUTTON_DIMS = new Dimension( 60,70);
	Dimension SMALL_BUTTON_DIMS = new Dimension( 60,30);

	private JPanel createSendButtonsPanel()
	{
		m_SendButton = new JButton(ResBase.L_SEND);

		m_SendButton.setMinimumSize( SEND_BUTTON_DIMS);

		m_SendButton.setMaximumSize( SEND_BUTTON_DIMS);
		m_SendButton.setPreferredSize( SEND_BUTTON_DIMS);					
		m_SendButton.setSize( SEND_BUTTON_DIMS);

		m_SendButton.setIcon(ResImg.loadIcon("i_cloud_export.png"));
		m_SendButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		m_SendButton.setHorizontalTextPosition(SwingConstants.CENTER);
		

		m_SendButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e )
			{
				// The send is reverse charged when the box is ticked, and always for a TruAbutment
				// export, even with the box hidden or unticked.
				m_cloudCaseManager.onSendNormal( m_sendAsReverseCharged.isSelected() || m_isTruAbutmentExport);
			}
		});
		
		m_SendButton.setEnabled(true);
		
		m_CancelExportButton = new JButton(ResBase.L_CANCEL);
		m_CancelExportButton.setMinimumSize( SMALL_BUTTON_DIMS);
		m_CancelExportButton.setMaximumSize( SMALL_BUTTON_DIMS);
		m_CancelExportButton.setPreferredSize( SMALL_BUTTON_DIMS);					
		m_CancelExportButton.setSize( SMALL_BUTTON_DIMS);
					
		m_CancelExportButton.addActionListener( new ActionListener() 
		{			
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				confirmAndDiscardChanges();
			}
		});

		JPanel sendOrCancelPanel = PanelFactory.createEmptyPanel( 0);		
		JPanel sendOrCancelInnerPanel1 = PanelFactory.createEmptyPanel( 1);
		

		sendOrCancelPanel.setOpaque( false);
		sendOrCancelInnerPanel1.setOpaque( false);		

		// Leading glue pushes the button column to the right edge, and the trailing 32 px filler
		// keeps it off the border.
		sendOrCancelPanel.add( Box.createHorizontalGlue());						
		
		sendOrCancelInnerPanel1.add( m_SendButton);			
		sendOrCancelInnerPanel1.add( Box.createVerticalGlue());
		
		// Glue on both sides of the 5 px filler lets spare height split evenly between Send and
		// Cancel.
		sendOrCancelInnerPanel1.add( PanelFactory.createFillerY(5));
		sendOrCancelInnerPanel1.add( Box.createVerticalGlue());		
		sendOrCancelInnerPanel1.add(m_CancelExportButton);		
		

		sendOrCancelPanel.add(sendOrCancelInnerPanel1);
		sendOrCancelPanel.add(PanelFactory.createFillerX(32 ));

		return sendOrCancelPanel;
	}		

	/**
	 * Returns true only when the user confirms; the export data is torn down before the view is
	 * closed.
	 */
	public boolean confirmAndDiscardChanges()
	{
		int selection = JOptionPane.showConfirmDialog(this, ResBase.L_DISCARD_WITHOUT_SENDING, ResBase.L_TALTALOR_ONLINE, JOptionPane.YES_NO_OPTION);
		if (selection == JOptionPane.YES_OPTION) {
			//Clear all data related to current export data
			m_cloudCaseManager.tearDownCurrentExportData();
			close( null);
		} 
		else {
			return false;
		}
		return true;
	}

	public void updateContactList()
	{
		// The contact fetch runs on a new thread per call so the calling thread is not held by the
		// service request.
		Thread updContectListThread = new Thread(new Runnable(){
			@Override
			public void run()
			{
				List<CloudContact> contactList = m_CloudServices.getContactList();
				setContactList(contactList);
				// The same list instance goes to this view's menu and to the contacts panel.
				m_cloudContacts.setContactList(contactList);
			}
		});

		updContectListThread.start();
	}

	/**
	 * A null list leaves the popup empty but is still stored in m_contactList.
	 */
	public void setContactList(List<CloudContact> contactList)
	{
		m_contactList = contactList;
		m_EmailList.removeAll();
		ButtonGroup group = new ButtonGroup();
		if (contactList != null) {
			for (CloudContact contact : contactList) {
				// Contacts with status 3 get no menu entry.
				if(contact.getStatus() != 3) {
					String email = contact.getAltEmail();
					// Entries are labelled with the alternate email address.
					JMenuItem item = new JMenuItem(email);	
					// The button group keeps at most one entry selected at a time.
					group.add(item);
					m_EmailList.add(item);
					item.addActionListener(m_MenuListener);
				}
			}
		}
	}

	boolean m_SendAsEmailLinkOrigValue = false;

	private void onCadcamSelectionChanged()
	{
		updateSizeFields();
	}	
	
	private void onSDSelectionChanged()
	{
		updateSizeFields();
	}

	@Override
	public void updateConnectionStatusFailed()
	{
		// The dialog has no parent component, so it is not tied to this panel's window.
		JOptionPane.showMessageDialog(null, ResBase.ERR_CONNECTION_ERROR, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);	
		// Send is disabled only when the button exists and is showing.
		if (m_SendButton != null && m_SendButton.isVisible()) {
			m_SendButton.setEnabled(false);
		}
	}

	@Override
	public synchronized void populateCaseToView( CloudMultiCaseChain multiCaseChain, boolean isViewCaseMode)
	{ 		
		// A mode change rebuilds the view; otherwise only the special send options are
		// re-evaluated for the new case.
		if (m_isCaseViewMode != isViewCaseMode) {			
			changeViewMode( isViewCaseMode);
		} 
		else {			
			setSpecialSendOptionsEnabled();
		}		
		populateCaseInfoView( multiCaseChain);
		populateTimelineView( multiCaseChain);
		
		// The compatibility checkbox shows only when sending, outside Smile Design standalone and
		// outside Model Analyzer export mode.
		boolean setBwCompatibilityVisible = !m_isCaseViewMode && !UITools.isSmileDesignStandalone() && !m_isInModelAnalyzerExportMode; 
		m_bwCompatibilityCb.setVisible( setBwCompatibilityVisible);
		// Visibility changes above alter the layout, so it is revalidated and repainted.
		validate();
		repaint();
	}

	String currentCaseId = "";			
}
