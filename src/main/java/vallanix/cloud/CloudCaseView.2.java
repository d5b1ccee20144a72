package vallanix.cloud;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;
import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.TitledGridBagPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;
import romexis_laf.LAFConstants;
import romexis_laf.RomexisLookAndFeel;

import sellemex.cloud.CloudAccountInfo;
import sellemex.cloud.CloudContact;
import sellemex.cloud.ICloudCaseView;

/** 
* @class CloudCaseView
* CloudCaseView contains common methods for
* cloud case view including also related components
**/
@SuppressWarnings("serial")
public class CloudCaseView extends RxPanel implements ICloudCaseView
{
	CloudCaseManager m_cloudCaseManager;
	
	CloudSenderDlg m_cloudSenderDlg;
	boolean m_isCaseViewMode = false;
	CloudContactsPanel m_cloudContacts;
	JLabel m_creationDate;
	JLabel m_updatedDate;
	JButton m_openPatientBtn;
	/**
	 * The case info panel, where almost all information of the case is displayed.
	 */
	TitledGridBagPanel m_caseInfoPanel;
	
	JLabel m_caseViewStatusLabel;
	JButton m_RetryButton;
	JButton m_DownloadImportButton;

	JTextField m_fromField;
	RxTextField m_SendToField = null;
	private JPanel m_toPanel;

	JButton m_selectContactBtn = null;
	JLabel m_titleLabelActions;
	JLabel m_titleLabelAccount;
	JLabel m_titleLabelStatus;
	JLabel m_titleLabelSizeEstimate;
	JLabel m_titleLabelSize;
	Frame m_Frame;
	boolean m_limitedReceivers = false;
	JLabel m_IncomingAndTotalSizeField;
	JLabel m_NewCaseSizeField;
	JLabel m_accountInfoField;
	JTextArea m_NotesTextArea;
	CloudServicesProxyFacade m_CloudServices;
	CloudAccountInfo m_AccInfo;
	
	private List<CloudContact> m_contactList;
	private JPopupMenu m_EmailList;
	private ActionListener m_MenuListener;
	/**
	 * JCheckBox to indicate if case is meant as a reverse charged invoice.
	 */
	private JCheckBox m_sendAsReverseCharged;
	
	boolean m_altGrPressed = false;
	private IRxApplication m_App;
	EventHandler<KeyEvent> m_eventToCatchAltGr;
	EventHandler<KeyEvent> m_eventToReleaseAltGr;	
	/**
	 * Builds the case info panel for both the view mode and the compose mode. m_isCaseViewMode,
	 * m_cloudSenderDlg, m_limitedReceivers, m_AccInfo, m_App and m_CloudServices must be set
	 * before calling, because they choose the layout and are read here. A null m_cloudCaseManager
	 * counts as not being in reply mode.
	 */
	private JPanel caseInfoPanel()
	{
		final int maxBtnHeight = 32;
		boolean isReplyMode = m_cloudCaseManager != null ? m_cloudCaseManager.isReplyMode() : false;
		
		m_caseInfoPanel = new TitledGridBagPanel(null, ResBase.L_CASE_INFO, null);
		JPanel basePanel = m_caseInfoPanel.getSelectionPanelGridbag();
		m_caseInfoPanel.setTopicFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 18f));
		m_caseInfoPanel.setTitleColor(LAFConstants.DARK54);
		
		// In view mode the panel is 260 high. Otherwise it is 340 high, whether or not a sender
		// dialog exists. Width is at least 300 and otherwise effectively unbounded.
		final Dimension CASEINFO_AREA_MIN_DIMS = new Dimension(300, 260);
		final Dimension CASEINFO_AREA_MIN_DIMS_VIEW_ONLY = new Dimension(300, 340);
		final Dimension CASEINFO_AREA_MIN_DIMS_SENDER_DLG = new Dimension(300, 340);
		final Dimension CASEINFO_AREA_MAX_DIMS = new Dimension(9999, 260);
		final Dimension CASEINFO_AREA_MAX_DIMS_VIEW_ONLY = new Dimension(9999, 340);
		final Dimension CASEINFO_AREA_MAX_DIMS_SENDER_DLG = new Dimension(9999, 340);
		if(m_isCaseViewMode)
		{
			m_caseInfoPanel.setMaximumSize(CASEINFO_AREA_MAX_DIMS);
			m_caseInfoPanel.setMinimumSize(CASEINFO_AREA_MIN_DIMS);
		}
		else
		{
			if(m_cloudSenderDlg != null)
			{
				m_caseInfoPanel.setMaximumSize(CASEINFO_AREA_MAX_DIMS_SENDER_DLG);
				m_caseInfoPanel.setMinimumSize(CASEINFO_AREA_MIN_DIMS_SENDER_DLG);
			}
			else
			{
				m_caseInfoPanel.setMaximumSize(CASEINFO_AREA_MAX_DIMS_VIEW_ONLY);
				m_caseInfoPanel.setMinimumSize(CASEINFO_AREA_MIN_DIMS_VIEW_ONLY);
			}
		}
		
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		
		JPanel vertPanel = PanelFactory.createEmptyPanel(1);
		vertPanel.setOpaque(false);
		int leftSideOffset = UITools.isInSmallXMode() ? 75 : 100;
		
		// The comment area is fixed at 400 or 600 wide, depending on small mode, and 40 high, by
		// setting every size hint.
		final Dimension NOTES_AREA_SIZE = new Dimension(UITools.isInSmallXMode() ? 400 : 600, 40);
		JPanel notesPanel = PanelFactory.createEmptyPanel(1);
		JScrollPane scrPanel = new JScrollPane();
		
		m_NotesTextArea = new JTextArea(2, 30);
		// The comment can be edited only when composing a case.
		m_NotesTextArea.setEditable(!m_isCaseViewMode);
		m_NotesTextArea.setLineWrap(true);
		m_NotesTextArea.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		scrPanel.setBorder(BorderFactory.createEmptyBorder());
		scrPanel.getViewport().add(m_NotesTextArea);
		scrPanel.setPreferredSize(NOTES_AREA_SIZE);
		scrPanel.setMinimumSize(NOTES_AREA_SIZE);
		scrPanel.setMaximumSize(NOTES_AREA_SIZE);
		scrPanel.setSize(NOTES_AREA_SIZE);
		notesPanel.add(scrPanel);
		
		// All layers are transparent so the panel background shows through the comment area.
		m_NotesTextArea.setOpaque(false);
		scrPanel.setOpaque(false);
		notesPanel.setOpaque(false);
		scrPanel.getViewport().setOpaque(false);
		
		//Create 'from' text field:
		m_fromField = new RxTextField(45, 0);
		m_fromField.setEditable(false);
		
		JPanel fromPanel = createLabelAndFieldCombo(leftSideOffset, ResBase.L_FROM_SENDER + ":", m_fromField, true);
		
		m_SendToField = new RxTextField(45, 0);
		// Receiver text is capped at 256 characters, and it is read-only when the receivers are
		// limited.
		m_SendToField.setMaxLength(256);
		m_SendToField.setEditable(!m_limitedReceivers);
		m_toPanel = createLabelAndFieldCombo(leftSideOffset, ResBase.L_TO_RECEIVERS + ":", m_SendToField, true);
		
		if(!m_isCaseViewMode)
		{
			// When composing, the comment panel takes the receiver field's preferred width and a
			// height of 52, so the two fields line up.
			Dimension sendToFieldSize = m_SendToField.getPreferredSize();
			final Dimension notesInnerPanelSize = new Dimension(sendToFieldSize.width, 52);
			notesPanel.setMinimumSize(notesInnerPanelSize);
			notesPanel.setMaximumSize(notesInnerPanelSize);
			notesPanel.setPreferredSize(notesInnerPanelSize);
			notesPanel.setSize(notesInnerPanelSize);
		}
		JPanel notesPanelOuter = createLabelAndFieldCombo(leftSideOffset, ResBase.L_COMMENT + ":", notesPanel, true);
		
		// While the receiver field has focus, AltGr+2 types '@' into it:
		m_SendToField.addFocusListener(new FocusListener() 
		{
			@Override
			public void focusGained(FocusEvent event)
			{
				// Each handler is created once and then reused. focusLost can only remove a filter
				// through the same instance that was added, and a fresh lambda on every focus gain
				// would never be removed.
				if(m_eventToCatchAltGr == null)
				{
					m_eventToCatchAltGr = (e) -> 
					{
						if(e.getCode() == KeyCode.ALT_GRAPH)
						{
							// The AltGr press itself is consumed. The flag stays set until the
							// matching key release clears it.
							m_altGrPressed = true;
							e.consume();
							return;
						}
						if((e.getCode() == KeyCode.DIGIT2) && m_altGrPressed)
						{
							// The '@' is always appended at the end of the text, wherever the
							// caret was, and the caret is then moved to the end.
							String textWithCatSign = m_SendToField.getText() + "@";
							m_SendToField.setText(textWithCatSign);
							m_SendToField.setCaretPosition(textWithCatSign.length());
							e.consume();
							return;
						}
					};
				}
				if(m_eventToReleaseAltGr == null)
				{
					m_eventToReleaseAltGr = (e) -> 
					{
						if(e.getCode() == KeyCode.ALT_GRAPH)
							m_altGrPressed = false;
					};
				}
				// Filters are added on every focus gain and removed on every focus loss. That
				// pairing keeps them from piling up on the application.
				m_App.addKeyEventFilter(KeyEvent.KEY_PRESSED, m_eventToCatchAltGr);
				m_App.addKeyEventFilter(KeyEvent.KEY_RELEASED, m_eventToReleaseAltGr);
			}

			@Override
			public void focusLost(FocusEvent arg0)
			{
				m_App.removeKeyEventFilter(KeyEvent.KEY_PRESSED, m_eventToCatchAltGr);
				m_App.removeKeyEventFilter(KeyEvent.KEY_RELEASED, m_eventToReleaseAltGr);
			}});
		
		m_SendToField.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void changedUpdate(DocumentEvent e)
			{
				valueChanged();
			}
			
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				valueChanged();
			}
			
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				valueChanged();
			}
			
			public void valueChanged()
			{
				String selectedEmails = m_SendToField.getText();
				String[] emails = splitReceiverEmails(selectedEmails);
				
				boolean acceptReversed = false;
				// Reverse charging can only be offered for a single receiver. With two or more
				// receivers, no receivers, or no contact list, the flag stays false.
				if((emails.length < 2) && m_contactList != null && emails != null)
				{
					emailLoop:
					for(String selectedEmail: emails)
					{
						for(CloudContact cContact: m_contactList)
						{
							// The first contact whose alternative email matches, ignoring case,
							// decides the flag.
							if(!cContact.getAltEmail().equalsIgnoreCase(selectedEmail))
								continue;
							
							acceptReversed = cContact.isAcceptReversed();
							if(!acceptReversed) break emailLoop;
							else break;									
						}
					}
				}
				final boolean fAcceptReversed = acceptReversed;
				// The checkbox update is deferred to the event thread. A check survives only while
				// the box stays enabled, so switching to a receiver that does not accept reverse
				// charging clears it.
				SwingUtilities.invokeLater(new Runnable() 
				{
					@Override
					public void run() 
					{
						m_sendAsReverseCharged.setEnabled(fAcceptReversed);
						m_sendAsReverseCharged.setSelected((fAcceptReversed && m_sendAsReverseCharged.isSelected()));
						CloudCaseView.this.validate();
					}
				});
			}
		});
		
		m_EmailList = new JPopupMenu();
		m_MenuListener = new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e) 
			{
				JMenuItem menuItem = (JMenuItem)e.getSource();
				String selectedEmail = menuItem.getText();
				
				String sendToTxt = m_SendToField.getText();
				// A picked contact is appended after trimming the existing text, with "; " as the
				// separator. For example, "a@x " plus "b@y" gives "a@x; b@y".
				if(sendToTxt != null && ! sendToTxt.isEmpty())
				{
					sendToTxt = sendToTxt.trim();
					sendToTxt += "; " + selectedEmail;
				}
				else sendToTxt = selectedEmail;
				setSendToFieldText(sendToTxt);
			}	
		};
		
		m_selectContactBtn = new JButton(new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// The popup opens only when it has contact entries, so an empty list makes the
				// button do nothing.
				if(m_EmailList.getComponentCount() > 0)
				{
					JButton button = (JButton)e.getSource();
					// The popup opens directly below the button.
					m_EmailList.show(button, 0, button.getHeight());
				}
			}
		});
		m_selectContactBtn.setText(ResBase.L_SELECT_CONTACT);
		// The width is capped at the preferred width plus 10 and the height at maxBtnHeight, so
		// the button does not stretch to fill its row.
		m_selectContactBtn.setMaximumSize(new Dimension((int)m_selectContactBtn.getPreferredSize().getWidth() + 10, maxBtnHeight));
		
		JPanel toButtonPanel = createLabelAndFieldCombo(0, null, m_selectContactBtn, false);
		
		// The contacts panel is owned by the sender dialog when there is one, otherwise by the
		// frame.
		if(m_cloudSenderDlg != null)
		{
			m_cloudContacts = new CloudContactsPanel(m_cloudSenderDlg, null, m_CloudServices, this, m_limitedReceivers);	
		}
		else
			m_cloudContacts = new CloudContactsPanel(m_Frame, null, m_CloudServices, this, m_limitedReceivers);
			
		JButton openContactsControlBtn = new JButton(new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				m_cloudContacts.setVisible(true);
			}
		});

		openContactsControlBtn.setText(" ... ");
		openContactsControlBtn.setMaximumSize(new Dimension((int)openContactsControlBtn.getPreferredSize().getWidth() + 10, maxBtnHeight));
		
		JPanel editContactsBtnPanel = createLabelAndFieldCombo(0, null, openContactsControlBtn, false);
		// Whether receivers can be selected follows the reply mode read at the top.
		setReceiverSelectionEnabled(isReplyMode);
		
		// The contact selection buttons are added only when composing.
		if(!m_isCaseViewMode)
		{
			m_toPanel.add(toButtonPanel);	
			m_toPanel.add(editContactsBtnPanel);
		}
		
		// The blank text reserves label width before the dates are filled in.
		m_creationDate = new JLabel("                               ");
		JPanel creationDatePanel = createLabelAndFieldCombo(leftSideOffset, ResBase.L_CREATED + ":", m_creationDate, false);
		m_updatedDate = new JLabel("                               ");
		JPanel downloadedDatePanel = createLabelAndFieldCombo(leftSideOffset, ResBase.L_LAST_UPDATE + ":", m_updatedDate, false);
		JPanel datesPanel = PanelFactory.createEmptyPanel(0);
		datesPanel.setOpaque(false);
		datesPanel.add(creationDatePanel);
		datesPanel.add(downloadedDatePanel);
		
		// The sender is shown only in view mode. The dates are shown only in view mode outside
		// Smile Design standalone. The comment and export options are shown only when composing.
		vertPanel.add(PanelFactory.createFillerY(15));
		if(m_isCaseViewMode)
			vertPanel.add(fromPanel);
		vertPanel.add(m_toPanel);
		if(!UITools.isSmileDesignStandalone() && m_isCaseViewMode)
		{
			if(!UITools.isSmileDesignStandalone())
				vertPanel.add(datesPanel);
		}
		vertPanel.add(PanelFactory.createFillerY(10));
		if(!m_isCaseViewMode)
			vertPanel.add(notesPanelOuter);
		
		JPanel exportTypeOptionsPanel = createExportOptionButtons();
		
		int exportOptionsOffset = (UITools.isInSmallXMode() ? 30 : leftSideOffset); 
		JPanel exportTypeOptionsPanelOuter = createLabelAndFieldCombo(exportOptionsOffset, " ", exportTypeOptionsPanel, false);
		if(!m_isCaseViewMode)
			vertPanel.add(exportTypeOptionsPanelOuter);
		
		if(m_isCaseViewMode)
		{
			exportTypeOptionsPanelOuter.setEnabled(false);
		}
		else
		{
			exportTypeOptionsPanelOuter.setEnabled(true);
		}
	
		JPanel vertPanel2 = PanelFactory.createEmptyPanel(1);
		vertPanel2.setOpaque(false);
		vertPanel2.add(PanelFactory.createFillerY(15));
		JPanel titledRowsGridbag = PanelFactory.createEmptyPanel(1);
		titledRowsGridbag.setLayout(new GridBagLayout());
		titledRowsGridbag.setOpaque(false);
		GridBagConstraints c2 = new GridBagConstraints();
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.insets = new Insets(1, 1, 1, 1);
		
		//labels & values for right panel:
		m_openPatientBtn = new JButton(ResBase.L_OPEN_PATIENT);
		m_openPatientBtn.setMaximumSize(new Dimension((int)m_openPatientBtn.getPreferredSize().getWidth() + 10, maxBtnHeight));
		m_openPatientBtn.setEnabled(false);
		
		m_caseViewStatusLabel = new JLabel(); 

		m_RetryButton = new JButton(ResBase.L_RETRY_UPLOAD);
		m_RetryButton.setMaximumSize(new Dimension((int)m_RetryButton.getPreferredSize().getWidth() + 10, maxBtnHeight));
		m_DownloadImportButton = new JButton(ResBase.L_DOWNLOAD + " / " + ResImg.L_IMPORT);
		m_DownloadImportButton.setMaximumSize(new Dimension((int)m_DownloadImportButton.getPreferredSize().getWidth() + 10, maxBtnHeight));
		
		m_RetryButton.setVisible(false);
		m_DownloadImportButton.setVisible(false);
		
		JPanel buttonsPanel = PanelFactory.createEmptyPanel(0);
		buttonsPanel.setOpaque(false);
		buttonsPanel.add(m_RetryButton);
		buttonsPanel.add(PanelFactory.createFillerX(5));
		buttonsPanel.add(m_DownloadImportButton);
		buttonsPanel.add(PanelFactory.createFillerX(5));
		buttonsPanel.add(m_openPatientBtn);
		
		m_accountInfoField = new JLabel();
		m_accountInfoField.setOpaque(false);
		m_accountInfoField.setText("");
		
		if(m_AccInfo != null)
		{	
		    try {
		    	// Account figures are divided by 1024 before display. If the maximum is 0, the
		    	// percentage stays 0 instead of dividing by zero. For example, 524288 used of
		    	// 2097152 gives "512 / 2048 ... (25%)".
		    	int accountSize = m_AccInfo.getUsedSpaceBytes()/1024;
		    	int fullSize = m_AccInfo.getMaxSpaceBytes()/1024;
				int procent = 0;
				if(fullSize != 0)
					procent = (int) (100.0 *( (double)accountSize / fullSize ));
				
				final String sizeText = accountSize + " / " + fullSize + "  " + ResBase.L_MB +"  (" + procent + "%)";
				// The label text is set later on the event thread. If reading the account info
				// throws, the trace is printed and the label stays empty.
				SwingUtilities.invokeLater(new Runnable() 
				{
					@Override
					public void run() 
					{
						m_accountInfoField.setText(sizeText);
					}
				});			
			} catch (Exception ee) {
				ee.printStackTrace(System.out);
				}
		}
			
		m_titleLabelActions = generateTitleLabel(ResBase.L_ACTIONS + ":");
		m_titleLabelAccount = generateTitleLabel(ResBase.L_QUOTA + ":");		
		m_titleLabelStatus = generateTitleLabel(ResBase.L_STATUS + ":");
		m_titleLabelSizeEstimate = generateTitleLabel(ResBase.L_PACKAGE_SIZE_ESTIMATE + ":");
		m_titleLabelSize = generateTitleLabel(ResBase.L_PACKAGE_SIZE + ":");
		
		m_NewCaseSizeField = new JLabel();
		m_NewCaseSizeField.setOpaque(false);
		m_NewCaseSizeField.setText("");
		m_IncomingAndTotalSizeField = new JLabel();
		m_IncomingAndTotalSizeField.setOpaque(false);
		m_IncomingAndTotalSizeField.setText("");
		
		JPanel sendButtonsPanel = createSendButtonsPanel();
		
		// View mode shows the actions, status and package size rows. Compose mode shows the quota
		// and size estimate rows, above the send buttons.
		if(m_isCaseViewMode)
		{
			c2.gridx = 0;
			c2.gridy = 0;
			titledRowsGridbag.add(createTitlePanel(m_titleLabelActions), c2);
			c2.gridx = 1;
			titledRowsGridbag.add(buttonsPanel, c2);
			
			c2.gridx = 0;
			c2.gridy++;
			titledRowsGridbag.add(createTitlePanel(m_titleLabelStatus), c2);
			c2.gridx = 1;
			titledRowsGridbag.add(m_caseViewStatusLabel, c2);
			
			c2.gridx = 0;
			c2.gridy++;			
			titledRowsGridbag.add(createTitlePanel(m_titleLabelSize), c2);
			c2.gridx = 1;
			titledRowsGridbag.add(m_IncomingAndTotalSizeField, c2);
		}
		else
		{
			vertPanel2.add(sendButtonsPanel);
			
			// The vertical gap above the rows depends on standalone mode and on small mode.
			if(UITools.isSmileDesignStandalone())
				vertPanel2.add(PanelFactory.createFillerY(25)); 
			else
			{
				final int separatorY = UITools.isInSmallXMode() ? 65 : 75;
				vertPanel2.add(PanelFactory.createFillerY(separatorY));				 
			}
			
			c2.gridx = 0;
			c2.gridy++;			
			titledRowsGridbag.add(createTitlePanel(m_titleLabelAccount), c2);
			c2.gridx = 1;
			titledRowsGridbag.add(m_accountInfoField, c2);
			
			c2.gridx = 0;
			c2.gridy++;			
			titledRowsGridbag.add(createTitlePanel(m_titleLabelSizeEstimate), c2);
			c2.gridx = 1;
			titledRowsGridbag.add(m_NewCaseSizeField, c2);
		}
		
		JPanel titledRowsOuter = PanelFactory.createEmptyPanel(0);
		titledRowsOuter.setOpaque(false);
		titledRowsOuter.add(Box.createHorizontalGlue());
		titledRowsOuter.add(titledRowsGridbag);

		vertPanel2.add(titledRowsOuter);
		
		JPanel addImagesButtonPanel = createAddImagesButtonPanel();
		// The add-images button appears only when composing outside Smile Design standalone.
		if(!m_isCaseViewMode && !UITools.isSmileDesignStandalone())
		{
			vertPanel2.add(PanelFactory.createFillerY(20));
			
			vertPanel2.add(addImagesButtonPanel);
			vertPanel2.add(PanelFactory.createFillerY(20));
		}
		else vertPanel2.add(PanelFactory.createFillerY(10));
		
		// The left column spans grid columns 0 and 1 and is anchored top-left. The right column
		// sits in column 2 and is anchored top-right.
		c.weightx = 1.0;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx = 0;
		c.gridy = 0;
		basePanel.add(vertPanel, c);
		
		c.gridwidth = 1; 
		c.anchor = GridBagConstraints.NORTHEAST;
		c.gridx = 2;
		c.gridy = 0;
		basePanel.add(vertPanel2, c);
	
		return m_caseInfoPanel;
	}

}
