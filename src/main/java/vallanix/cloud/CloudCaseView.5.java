package vallanix.cloud;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.res.ResBase;
import belsatec.ui.TitledGridBagPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import sellemex.cloud.ICloudCaseView;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CloudMultiCaseChain;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

/**
 * Cloud case view.<br>
 * <br>
 * Class handles displaying of cloud cases and timeline views
 *
 */
public class CloudCaseView extends RxPanel implements ICloudCaseView {
	
	ICloudPackageInputHandler m_cloudInputHandler;
	
	JTextField m_fromField;
	RxTextField m_SendToField = null;
	
	JLabel m_caseViewStatusLabel;
	
	TitledGridBagPanel m_caseInfoPanel;
	JPanel m_caseTimelinePanel;
	JLabel m_creationDate;
	JLabel m_updatedDate;
	JTextArea m_NotesTextArea;
	
	CloudServicesProxyFacade m_CloudServices;
	CloudCaseManager m_cloudCaseManager;
	
	boolean m_isCaseViewMode = false;
	
	JButton m_openPatientBtn;
	JButton m_RetryButton;
	JButton m_DownloadImportButton;
	
	JScrollPane m_timelineScrollPane;
	JPanel m_timelineEntryPanel;
	
	/**
	 * This is empty until a case is shown. The receiver worker compares against it to detect a
	 * case switch.
	 */
	String currentCaseId = "";
	
	/**
	 * Populates case info view with the given case chain.
	 * @param multiCaseChain Case chain to display
	 */
	private void populateCaseInfoView(final CloudMultiCaseChain multiCaseChain) {
		if (multiCaseChain == null) {
			RxLogWriter.writeLogMsg("Populate CaseInfo View: case was null");
			return;
		}
		CCloudCase firstCase = multiCaseChain.getOldestSubCase();
		CCloudCase latestCase = multiCaseChain.getLatestSubCase();
		CCloudCase latestExistingCaseTest = multiCaseChain.getLatestExistingSubCase(); // gets latest "existing" sub case
		// This falls back from the latest existing case to the latest case to the oldest sub case,
		// so latestExistingCase is non-null whenever firstCase is.
		final CCloudCase latestExistingCase = latestExistingCaseTest != null ? latestExistingCaseTest :  latestCase != null ? latestCase : firstCase;
		
		if (firstCase != null && (latestCase != null || latestExistingCase != null)) {
			// Store current case Id
			currentCaseId = latestExistingCase != null ? latestExistingCase.getCaseId() : latestCase.getCaseId();
			String dispID = "";
			Person localPerson = latestExistingCase != null ? latestExistingCase.getPatient() : latestCase.getPatient();
			
			if (localPerson != null) {
				// A setting value of 0 shows the external ID, 1 the other ID, and any other value
				// the numeric person ID.
				int pidUsage = 
				RxSettings.getGN( 52, 0);
				if (pidUsage == 0){
					dispID = localPerson.getExternalID();
				} else if (pidUsage == 1) {
					dispID = localPerson.getOtherID();
				}else{
					dispID = Integer.toString(localPerson.getPersonID() );
				}	
			}
			
			// Set patient name and ID
			String patientNameStr = latestCase != null ? latestCase.getDecPatientName() + " - " + dispID : latestExistingCase.getDecPatientName() + " - " + dispID;
			
			m_caseInfoPanel.setTitleText(patientNameStr);
			
			if (latestExistingCase != null) {
				m_fromField.setText(latestExistingCase.getSenderEmail());					
			}
			
			// The receiver list is built on a worker thread because generateReceiversListString
			// may call fetchCaseReceiversFromCloud for a server round trip. The rest of the view
			// fills in without waiting for it.
			Thread updateReceiversThread = new Thread() {
				
				@Override
				public void run() {
					// Set receiver email field
					String currentReceiverText = m_SendToField.getText();
					String receiverEmails = "";
					boolean isReplyMode = !m_isCaseViewMode && m_cloudCaseManager != null ? m_cloudCaseManager.isReplyMode() : false;
					
					CCloudCase contactCase = latestExistingCase != null ? latestExistingCase : latestCase;
					
					// Typed receivers are kept only while composing: not in case view mode, not in
					// reply mode, and with a non-empty field. Otherwise the list is regenerated
					// from the case.
					if(!isReplyMode && !CloudCaseView.this.m_isCaseViewMode && currentReceiverText != null && !currentReceiverText.isEmpty()){
						// Keep the receivers already entered
						receiverEmails = currentReceiverText;
					} else {
						receiverEmails = generateReceiversListString(contactCase, isReplyMode);
					}
					
					// Check so we only update the receivers if still on the same case
					if (currentCaseId != null && !currentCaseId.isEmpty() && contactCase != null && currentCaseId.equalsIgnoreCase(contactCase.getCaseId())) {
						setSendToFieldText(receiverEmails);
					} else {
						System.out.println("Case changed (was:" + currentCaseId + "), not updating receiver field with... " + receiverEmails);
					}
				}
				
			};
			
			updateReceiversThread.start();
									
			if (latestExistingCase != null) {
				String statusTxt = latestExistingCase.getFileStatusStr();
				// Check if there is an open entry in the multi case group, then it would be better to show that one instead of the latest
				for (CCloudCase subCase : multiCaseChain.getAllSubCases()) {
					int internalStatus = subCase.getInternalStatus();
					if (internalStatus == 26 || internalStatus == 22 || internalStatus == 30) {
						statusTxt = subCase.getFileStatusStr();
					}
				}
				m_caseViewStatusLabel.setText(statusTxt);
			}
			
			/* Download/import open buttons and retry button */
			int internalStatus = latestExistingCase != null ? latestExistingCase.getInternalStatus() : latestCase.getInternalStatus();
			if (latestExistingCase != null) {
				if (latestExistingCase.isSentCase() && internalStatus == 35) {
					// Remove listeners
					for (ActionListener actionListener : m_RetryButton.getActionListeners()) {
						m_RetryButton.removeActionListener(actionListener);
					}
					
					// Add listener
					m_RetryButton.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent e) {
							// The status is re-read at click time, and the retry runs only if the
							// case is still at 35. The worker hides the button once
							// retryUploadManual returns.
							Integer istatus = latestExistingCase.getInternalStatus();

							Thread retryThread = new Thread(){

								@Override
								public void run() {
									if (istatus.intValue() == 35) {
										CloudCaseView.this.m_CloudServices.retryUploadManual(latestExistingCase, 1000L);
										m_RetryButton.setVisible(false);
									}
								}
							};

							retryThread.start();
						}
					});
					
					m_RetryButton.setVisible(true);
					m_DownloadImportButton.setVisible(false);
				} else {
					m_RetryButton.setVisible(false);
					m_DownloadImportButton.setVisible(false);
					
					if (latestExistingCase.isReceivingCase()) {
						m_DownloadImportButton.setVisible(true);
						// The button is enabled only for status 25, 28 or 29. Every other status,
						// including file status 7, leaves it disabled.
						if (internalStatus == 25) {
							m_DownloadImportButton.setEnabled(true);
						} else if (internalStatus == 29 || 
								internalStatus == 28) {
							m_DownloadImportButton.setEnabled(true);
						} else if (internalStatus == 31 || 
								internalStatus == 32) {
							m_DownloadImportButton.setEnabled(false);
						} else if (latestExistingCase.getFileStatus() == 7) {
							m_DownloadImportButton.setEnabled(false);
						} else {
							m_DownloadImportButton.setEnabled(false);
						}
						
						// Remove listeners
						for (ActionListener actionListener : m_DownloadImportButton.getActionListeners()) {
							m_DownloadImportButton.removeActionListener(actionListener);
						}
						// Add listener
						m_DownloadImportButton.addActionListener(new ActionListener() {								
							@Override
							public void actionPerformed(ActionEvent e) {
								// internalStatus was captured when the view was populated, so this
								// flag reflects that status, not the one at click time. Only 25
								// counts as a download.
								boolean download = internalStatus == 25;
								onDownloadImportOpen(download, latestExistingCase);
							}
						});
					}					
				}
			}
			
			// Creation date
			String creationDate = firstCase.getCreateDateStr() != null ? firstCase.getCreateDateStr() + " " + firstCase.getCreateTimeStr() : "       ";
			m_creationDate.setText(creationDate);
			
			// Updated date
			String updateDate = latestExistingCase != null ? latestExistingCase.getCreateDateStr() + " " + latestExistingCase.getCreateTimeStr() : "       ";
			m_updatedDate.setText(updateDate);
			
			// Set description
			String currentDescription = m_NotesTextArea.getText();
			String description = "";
			// In case view mode the notes always follow the latest case. While composing, text the
			// user has typed is kept.
			if (m_isCaseViewMode || currentDescription == null || currentDescription.isEmpty()) {
				description = latestCase != null ? latestCase.getDecDescription() : "";
			} else {
				description = currentDescription;
			}
			
			m_NotesTextArea.setText(description);
			
			// Remove listeners
			if (m_openPatientBtn.getActionListeners() != null) {
				for (ActionListener actionListener : m_openPatientBtn.getActionListeners()) {
					m_openPatientBtn.removeActionListener(actionListener);
				}
			}
			// Open patient button is enabled whenever the case has a patient
			m_openPatientBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					// The patient is resolved from the oldest sub case at click time. The button
					// is enabled only when that case has a patient.
					CPatient cpatient = firstCase.getCPatient();
					
					if (cpatient != null) {
						System.out.println("Opening patient " + cpatient.getLastName());
						m_cloudInputHandler.openPatient(cpatient);
					} else {
						RxLogWriter.writeLogMsg("Not able to open patient (NA)!");
					}
				}
			});
			m_openPatientBtn.setEnabled(firstCase != null && firstCase.getCPatient() != null);
			
			updateSizeFields();
		}
	}
	
	/**
	 * Sets the text of receiver field
	 * @param receiverEmails
	 */
	public void setSendToFieldText(String receiverEmails) {
		m_SendToField.setText(receiverEmails);
	}
	
	public String getSendToFieldText() {
		// This returns "" before the field exists.
		return m_SendToField != null ? m_SendToField.getText() : "";
	}

	private String generateReceiversListString(CCloudCase latestCase, boolean moveSenderToReceivers) {
		
		String receiverEmails = "";
		
		if (latestCase != null) {
			// This works on a copy, so adding the sender or removing the current user does not
			// touch the case's own receiver map.
			HashMap<String, String> receiverEmailMap = latestCase.getCaseReceivers() != null ? new HashMap<String, String>(latestCase.getCaseReceivers()) : new HashMap<String, String>(); // make copy of case receiver hashmap
			
			// If not found, request for receivers list from server
			if (receiverEmailMap == null || receiverEmailMap.isEmpty() || receiverEmailMap.keySet() == null || receiverEmailMap.size() < 2) {
				m_cloudCaseManager.fetchCaseReceiversFromCloud(latestCase);				
				receiverEmailMap = latestCase.getCaseReceivers();
			}
			
			if (receiverEmailMap != null && receiverEmailMap.keySet() != null) {

				String currentUserEmail = m_CloudServices.getCurrentUser();
				
				// In reply mode the original sender is added and the current user removed, unless
				// the current user is the sender. Example: receivers {a, me}, sender s and current
				// user me give "a; s" or "s; a", since HashMap order is not fixed.
				if (moveSenderToReceivers && !currentUserEmail.equalsIgnoreCase(latestCase.getSenderEmail())) {
					// Add back the original sender to the receiver list
					if (!receiverEmailMap.containsKey(latestCase.getSenderEmail())) {						
						receiverEmailMap.put(latestCase.getSenderEmail(), "0");
					}
					
					// remove the current user from the list
					Iterator it = receiverEmailMap.entrySet().iterator();
				    while (it.hasNext()) {
				        Map.Entry pair = (Map.Entry)it.next();
				        String email = (String) pair.getKey();
				        
				        if (email == null) {
				        	// remove empty
				        	it.remove();
				        	continue;
				        }
				        
				        if (email.equalsIgnoreCase(currentUserEmail)) {
					        it.remove();
				        }				    
				    }
				}
				
					for (String email : receiverEmailMap.keySet()) {
						if (!receiverEmails.isEmpty()) {
							receiverEmails += "; ";
						}
						
						receiverEmails += email;
					}
			}
			
			// When the map yields no addresses, the case's single receiver email is used. A null
			// case returns "".
			if (receiverEmails.isEmpty()) {
				receiverEmails = latestCase.getReceiverEmail();
			}
		}
		
		return receiverEmails;	
	}
	
	/**
	 * Handles download and import case button pushes.<br>
	 * Does call relevant interface methods.<br>
	 * Disables button after push
	 * @param onDownload
	 * @param caseObj
	 */
	public void onDownloadImportOpen(final boolean onDownload, final CCloudCase caseObj) {
		
		// The handler runs off the calling thread. Afterwards the button is re-enabled only if the
		// case's status is then 25, 28 or 29.
		Thread dlImportOpenThread = new Thread() {

			@Override
			public void run() {
				// Handle download and import
				m_cloudInputHandler.onDownloadImportOpen(onDownload, caseObj);
				int internalStatus = caseObj.getInternalStatus();
				if (internalStatus == 25 || internalStatus == 29 ||
						internalStatus == 28) {
					m_DownloadImportButton.setEnabled(true);
				}
			}
		};
		
		dlImportOpenThread.start();
		
		m_DownloadImportButton.setEnabled(false);
	}
	
	Dimension TIMELINE_DATA_PANEL_DIMS = new Dimension(300, 100);
	Dimension EMPTY_PANEL_DIMS = new Dimension(890, 130);
	/**
	 * This is replaced on each timeline rebuild with a width taken from the timeline panel.
	 */
	Dimension m_timelineEntryOuterSize = EMPTY_PANEL_DIMS;
	Dimension TIMELINE_BUTTON_DIMS = new Dimension(120,72);
	/**
	 * This is 100 - 28 = 72.
	 */
	final double ICON_HEIGHT = TIMELINE_DATA_PANEL_DIMS.getHeight() - 28;
	final int TIMELINE_THUMBNAIL_DIVIDER = 10;
	
	/**
	 * Populate timeline view with timeline entries
	 * @param cloudCaseChain
	 */
	private void populateTimelineView(CloudMultiCaseChain cloudCaseChain) {			
		m_timelineEntryPanel.removeAll();		
		Dimension timelineEntryPanelSize = m_caseTimelinePanel.getSize();
		System.out.println("timelineEntryPanelSize: " + timelineEntryPanelSize);		
		// The entry width is the timeline panel width minus 150, and the height is fixed at 130. A
		// 1040-wide panel gives 890x130, the same as EMPTY_PANEL_DIMS.
		m_timelineEntryOuterSize = new Dimension((int)timelineEntryPanelSize.getWidth() -150, (int) EMPTY_PANEL_DIMS.getHeight());						
		// The scroll position is captured before removeAll so it can be restored after the
		// rebuild.
		final int scrollpaneVal = m_timelineScrollPane != null ? m_timelineScrollPane.getVerticalScrollBar().getValue() : 0;
		
		if (cloudCaseChain != null) {
			ArrayList<CCloudMultiCase> reversedMultiCaseList = cloudCaseChain.getOrderedMultiCaseList(true);
			
			if (reversedMultiCaseList != null && !reversedMultiCaseList.isEmpty()) {	
				CCloudCase latestCase = cloudCaseChain.getLatestSubCase();
				m_previousTimeStr = latestCase != null ? latestCase.getCreateDateStr() : "N/A";				
				for (int i = 0; i < reversedMultiCaseList.size(); i++) {					
					CCloudMultiCase timelineEntry = reversedMultiCaseList.get(i);
					
					// Create new timeline entry
					ArrayList<CCloudCase> casesPerTimelineEntry = timelineEntry.getOrderedCaseList(true);
					
					if (casesPerTimelineEntry != null && !casesPerTimelineEntry.isEmpty()) {
						// The newest entry comes first. Index 0 is flagged latest and the last
						// index oldest, which drops the line above the top row and the line below
						// the bottom row.
						addNewTimelineEntry(casesPerTimelineEntry, false, i == 0, i == reversedMultiCaseList.size() - 1);
					}					
				}
			}
		}
		
		m_timelineEntryPanel.validate();
		
		// Restore the previous scroll position
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {				
				if (m_timelineScrollPane != null) {
					m_timelineScrollPane.getVerticalScrollBar().setValue(scrollpaneVal);	
				}
			}
		});
	}
	
	String m_previousTimeStr = "";
	
	/**
	 * Adds new time line entry to panel
	 * @param casesPerTimelineEntry
	 * @param moveToFirst Add the new case to first position
	 */
	public void addNewTimelineEntry(ArrayList<CCloudCase> casesPerTimelineEntry, boolean moveToFirst, boolean isLatestCase, boolean isOldestCase) {
		
		// Create new timeline entry
		CCloudCase caseZero = casesPerTimelineEntry != null && !casesPerTimelineEntry.isEmpty() ?  casesPerTimelineEntry.get(0) : null;		
		String dateStr = caseZero != null ? caseZero.getCreateDateStr() : "N/A";

		if (dateStr != null && !dateStr.isEmpty() && !dateStr.equalsIgnoreCase(m_previousTimeStr)) {
			dateStr = m_previousTimeStr;
		}
		
		// Determine if case is from self or other doctor
		int caseOwnerIndication = CASE_OWNER_OTHER;
		String currentUserEmail = m_CloudServices.getCurrentUser();
		String caseUserEmail = caseZero != null ?  caseZero.getSenderEmail() : null;

		if (caseUserEmail != null && !caseUserEmail.isEmpty()) {
			
			if (currentUserEmail != null && !currentUserEmail.isEmpty()) {
				
				if (currentUserEmail.trim().equalsIgnoreCase(caseUserEmail.trim())) {
					caseOwnerIndication = CASE_OWNER_SELF;
				}
			}
		} else {
			caseOwnerIndication = CASE_OWNER_SELF;
		}

		// Create new timeline entry panel
		CloudTimelineEntry entry = new CloudTimelineEntry(casesPerTimelineEntry, caseOwnerIndication);
	
		// The existing rows are taken out and re-added after the new one, so the new row appears
		// at the top.
		if (moveToFirst) {
			Component[] components = m_timelineEntryPanel.getComponents();
			m_timelineEntryPanel.removeAll();
			
			// Add the new case first, then the previous ones after it
			JPanel caseBoxRow = createCaseBoxRow(entry, caseZero.getCreateDateStr(), caseZero.getCreateTimeStr(), isLatestCase, isOldestCase);
			m_timelineEntryPanel.add(caseBoxRow);
			
			for (Component comp : components) {
				m_timelineEntryPanel.add(comp);
			}
		} else {
			JPanel caseBoxRow = createCaseBoxRow(entry, caseZero.getCreateDateStr(), caseZero.getCreateTimeStr(), isLatestCase, isOldestCase);
			m_timelineEntryPanel.add(caseBoxRow);
		}
	}

	final int CASE_OWNER_SELF = 0;
	final int CASE_OWNER_OTHER = 1;
	
	/**
	 * Create a case box row with time line elements and new case box
	 * @param entryPanel
	 * @param date
	 * @param time
	 * @param isLatestCase
	 * @param isOldestCase
	 * @return row panel
	 */
	private JPanel createCaseBoxRow(CloudTimelineEntry entryPanel, String date, String time, boolean isLatestCase, boolean isOldestCase) {

		// Create aux panels
		JPanel rowPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		rowPanel.setOpaque(false);
		JPanel leftWingPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		leftWingPanel.setOpaque(false);
		leftWingPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel datePanelOuterX = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		datePanelOuterX.setOpaque(false);
		JPanel datePanelOuterY = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		datePanelOuterY.setOpaque(false);

		// Actual content creation
		JPanel datePanel = createTimeLineVisualizerPanel(date, time, isLatestCase, isOldestCase, entryPanel.getElementHeight());
		datePanelOuterY.add(datePanel);
		datePanelOuterX.add(PanelFactory.createFillerX(10));
		datePanelOuterX.add(datePanelOuterY);
		
		leftWingPanel.add(datePanelOuterX);

		JPanel centerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		centerPanel.setOpaque(false);
		centerPanel.setAlignmentX(0.5f);

		rowPanel.add(leftWingPanel);
		leftWingPanel.add(Box.createHorizontalGlue());

		rowPanel.add(centerPanel);
		centerPanel.add(entryPanel);		
		
		return rowPanel;
	}
	
	static final Dimension DATE_TIME_PANEL_DIM = new Dimension(110,30);	

	/**
	 * Creates timeline visual components
	 * @param date
	 * @param time
	 * @param isLatestCase
	 * @param isOldestCase
	 * @param elementHeight
	 */
	private JPanel createTimeLineVisualizerPanel(String date, String time, boolean isLatestCase, boolean isOldestCase, int elementHeight) {		
		JPanel timelineVisualizerPanelOuter = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		timelineVisualizerPanelOuter.setOpaque(false);		

		// Date/time
		String dateTimeStr = ResBase.L_NEW_CASE;
		// ResBase.L_NEW_CASE is shown only when both date and time are null. A single missing part
		// becomes empty.
		if (date != null || time != null) {

			date = date != null ? date : "";
			time = time != null ? time : "";
			dateTimeStr = date + " " + time;
		}
		
		JPanel innerDatePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		innerDatePanel.add(new JLabel(dateTimeStr));
		JPanel datePanel = createLabelAndFieldCombo (10, " ", innerDatePanel  ,  false);				
		datePanel.setOpaque(false);
		innerDatePanel.setMinimumSize(DATE_TIME_PANEL_DIM);
		
		JPanel centerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		centerPanel.setOpaque(false);
		JPanel centerPanelInner = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		centerPanelInner.setOpaque(false);
		centerPanel.setAlignmentX(0.5f);
		centerPanel.add(centerPanelInner);
		// The upper and lower line segments each take half the element height minus 15. A height
		// of 100 gives two 110x35 panels around the date.
		int newHeight = elementHeight/2 - 15;
		
		Dimension SEPARATOR_PANEL_DIM_UPPER = new Dimension ((int)DATE_TIME_PANEL_DIM.getWidth(), newHeight);
		Dimension SEPARATOR_PANEL_DIM_LOWER = new Dimension ((int)DATE_TIME_PANEL_DIM.getWidth(), newHeight);
		
		JPanel upper = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		upper.setOpaque(false);
		// Minimum, maximum and preferred sizes are all set so BoxLayout keeps the segment at
		// exactly this size.
		upper.setMinimumSize(SEPARATOR_PANEL_DIM_UPPER);
		upper.setMaximumSize(SEPARATOR_PANEL_DIM_UPPER);
		upper.setPreferredSize(SEPARATOR_PANEL_DIM_UPPER);
		upper.setSize(SEPARATOR_PANEL_DIM_UPPER);
		
		JPanel lower = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		lower.setOpaque(false);
		lower.setMinimumSize(SEPARATOR_PANEL_DIM_LOWER);
		lower.setMaximumSize(SEPARATOR_PANEL_DIM_LOWER);
		lower.setPreferredSize(SEPARATOR_PANEL_DIM_LOWER);
		lower.setSize(SEPARATOR_PANEL_DIM_LOWER);
		JSeparator vertSeparator1 = new JSeparator(JSeparator.VERTICAL);
		
		// The filler is 110 / 2 + 5 = 60 pixels wide and places the line near the middle of the
		// date column.
		upper.add(PanelFactory.createFillerX(DATE_TIME_PANEL_DIM.width / 2 + 5));
		
		// Line up to the newer entry
		if (!isLatestCase) {
			upper.add(vertSeparator1);
		}
		
		JSeparator vertSeparator2 = new JSeparator(JSeparator.VERTICAL);
		lower.add(PanelFactory.createFillerX(DATE_TIME_PANEL_DIM.width / 2 + 5));
		
		// Line down to the older entry
		if (!isOldestCase) {
			lower.add(vertSeparator2);
			
		}
		
		centerPanelInner.add(upper);
		centerPanelInner.add(datePanel);
		centerPanelInner.add(lower);
		timelineVisualizerPanelOuter.add(centerPanel);
		
		return timelineVisualizerPanelOuter;
	}
}
