package vallanix.cloud;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.prefs.Preferences;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import vallanix.patient.PatientSelectionDlg;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.cloud.ICloudCaseView;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CloudMultiCaseChain;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;
import romexis_lib_resource.typesg.Person;

public class CloudCaseView extends RxPanel implements ICloudCaseView 
{
	ICloudPackageInputHandler m_cloudInputHandler;
	
	Frame m_Frame;
	JTextArea m_NotesTextArea;
 	private JCheckBox m_IncludeViewerBox;
    

	// Sending options
	private JRadioButton m_SendAsEmailLink;
	private JRadioButton m_SendToAnotherRomexis;
	private JRadioButton m_SendToMobile;
	
	private IRxApplication m_App;
	private CUser m_CUser;
	
	// Smile Design export options
	static final String EXPORT_SD_PROJECT_TO_SD = ResBase.L_SEND_SD_PROJECT;
	static final String EXPORT_SD_IMAGE_AS_IS = ResBase.L_SEND_IMAGE_AS_SHOWN;
	JComboBox m_SDExportOptionsCombo;
	
	// CAD/CAM export options
	static final String EXPORT_TYPE_LAB_FILES = ResBase.L_SEND_CADCAM_LAB_FILES;
	static final String EXPORT_TYPE_3SHAPE_FILES = ResBase.L_SEND_3SHAPE_LAB_FILES;
	static final String EXPORT_TYPE_NATIVE_CASE = ResBase.L_SEND_NATIVE_PLANCAD;
	JComboBox m_CadCamExportOptionsCombo;
	
	boolean m_isCaseViewMode = false;
	JCheckBox m_bwCompatibilityCb;
	
	// 2D image export format options
	static final String SEND_AS_PROCESSED_PNG = ResBase.L_PROCESSED_AS_ON_SCREEN + " (PNG)";
	static final String SEND_AS_PROCESSED_DCM = ResBase.L_PROCESSED_AS_ON_SCREEN + " (DICOM)";
	static final String SEND_IN_ORIGINAL_FORMAT = ResBase.L_ORIGINAL_FORMAT;
	JComboBox m_ExportFormatCombo;
	
    // Static methods
	public static void showGeneralCloudError(int retCode)
	{
		String HTML_BEGIN = "<html>";
		String HTML_END = "</html>";
		String HTML_BR = "<br />";

		// Show dialog for special error codes
		if (retCode == 307) 
		{
			JOptionPane.showMessageDialog(null, ResBase.L_SERVER_UNDER_MAINTENANCE+". "+ResBase.L_CHECK_TALTALOR_ONLINE+".", 
					ResBase.L_TALTALOR_ONLINE,
					JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("Cloud: Login failed. Error code "+retCode);
		}
		else if (retCode == 401) 
		{
			JOptionPane.showMessageDialog(null, RxText.E_LOGIN_FAILED+". "+ResBase.L_WRONG_CREDENTIALS, 
					ResBase.L_TALTALOR_ONLINE,
					JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("Cloud: Login failed. Error code "+retCode);
		}
		else if (retCode == 403) 
		{
			// The html wrapper is needed for the <br /> to render as a line break in the option
			// pane. Without it, the tag shows as plain text.
			JOptionPane.showMessageDialog(null, HTML_BEGIN +RxText.E_LOGIN_FAILED+". "+ResBase.L_SERVER_DENIED+" (" + retCode + ")." + HTML_BR +
					ResBase.L_CHECK_SERVER_AND_PORT + "." + HTML_END, 
					ResBase.L_TALTALOR_ONLINE,
					JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("Cloud: Login failed. Error code " + retCode);
		}
		else if (retCode == 500) 
		{
			JOptionPane.showMessageDialog(null, ResBase.E_SERVER_UNABLE_TO_PROCESS+" ("+Integer.toString(retCode)+"). "+ResBase.L_TRY_AGAIN_LATER, 
					ResBase.L_TALTALOR_ONLINE,
					JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("Cloud: Login failed. Internal server error " + retCode);
		}
		else if (retCode == 503) 
		{
			JOptionPane.showMessageDialog(null, HTML_BEGIN + ResBase.E_CLOUD_SERVER_NOT_REACHED+
					" ("+RxText.E_ERROR+" "+Integer.toString(retCode)+")."+
					HTML_BR +ResBase.L_CLOUD_CHECK_CABLE_CONNECTIONS + HTML_END, 
					ResBase.L_TALTALOR_ONLINE,
					JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("Cloud: Login failed. Service unavailable " + retCode);
		}
		else // All other errors
		{
			JOptionPane.showMessageDialog(null, RxText.E_LOGIN_FAILED+" ("+RxText.E_ERROR+" "+Integer.toString(retCode)+")", 
					ResBase.L_TALTALOR_ONLINE,
					JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("Cloud: Login failed. Error code " + retCode);
		}
	}
	
	// ICloudCaseView implementations 

	@Override
	public void populateSendingProgPanel(CCloudMultiCase cloudMultiCase)
	{
		// The info dialog runs on its own thread so this method returns at once. The upload flow
		// does not wait for the user to close it.
		Thread infoThread = new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				final String HIDE_CASE_SENT_INFO = "Romexis.Cloud.HideCaseSentInfo";
				
  				// Inside the anonymous Runnable, getClass() names that inner class, not
  				// CloudCaseView. The node is that name plus the user's person ID, or "0" without a
  				// user, so each user keeps a separate flag.
  				String prefNamePerUser = this.getClass().getName() +
	  					((m_CUser!=null)? (""+m_CUser.getPersonID()) : "0");
				
		        // Load dialog don't show flag per user
		        Preferences prefs = Preferences.userRoot().node(prefNamePerUser);
		        // The default is "true", so the dialog is hidden unless a stored value of "false"
		        // exists for this user.
		        String hideBooleanStr = prefs.get(HIDE_CASE_SENT_INFO, Boolean.toString( true ));
		        Boolean hideBooleanSelection = Boolean.parseBoolean(hideBooleanStr);
		        
				JCheckBox dontShowThisCB = new JCheckBox(" " + ResBase.MSG_DONT_SHOW_DLG_NEXT_TIME);
				dontShowThisCB.setOpaque(false);
		        
		        if(hideBooleanSelection == false)
		        { 
			        // Short sleep before showing the dialog
	        		try 
			        { Thread.sleep(200); } catch (InterruptedException e) 
		        	{ e.printStackTrace(); }
			        // Normal info pane creation and showing
		        	String caseUploadedLabel = "<html>" + ResBase.MSG_CASE_UPLOADED + "<br />" + ResBase.MSG_MONITOR_PROCESS + "</html>";
		        
					JPanel infoPanel = PanelFactory.createEmptyPanel(1);
					infoPanel.setFont(JOptionPane.getRootFrame().getFont());
					JLabel textlabel = new JLabel(caseUploadedLabel);
					// Standalone mode replaces the label text. The monitoring hint is swapped for
					// a note that the dialog may be closed.
					if (UITools.isSmileDesignStandalone()) {
						textlabel = new JLabel("<html>" + ResBase.MSG_CASE_UPLOADED + "<br />" + ResBase.MSG_YOU_MAY_CLOSE_DIALOG);
					}
					infoPanel.add(PanelFactory.createFillerY(5));
					infoPanel.add(textlabel);
					infoPanel.add(PanelFactory.createFillerY(7));
					infoPanel.add(dontShowThisCB);
					
		            try {
						JOptionPane.showMessageDialog(null, infoPanel, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
					}
					catch (Exception err)
					{
						RxLogWriter.writeLogMsg("Failed to show 'Case sent' dialog... " + err.getMessage());
					}
					
					boolean isSelected = dontShowThisCB.isSelected();
					// The flag is written only after the modal dialog closes, and only on the path
					// where it was shown. If showing failed, the unchecked box stores "false" and
					// the dialog is tried again next time.
					prefs.put(HIDE_CASE_SENT_INFO, Boolean.toString(isSelected));
		        }
			}
		});
		infoThread.start();
	}

	@Override
	public void showQuotaExceeded()
	{
		JOptionPane.showMessageDialog(m_Frame, ResBase.L_CLOUD_QUOTA_EXCEEDED, ResBase.L_TALTALOR_ONLINE, JOptionPane.WARNING_MESSAGE);
	}
	
	@Override
	public void showReceiverInactive(String receiverEmail)
	{
		JOptionPane.showMessageDialog(m_Frame, "<html>" + receiverEmail + "<br />" + 
							ResBase.MSG_RECEIVER_INACTIVE + "</html>", ResBase.L_TALTALOR_ONLINE, JOptionPane.WARNING_MESSAGE);
	}

	@Override
	public void showReceiverQuotaExceeded(String receiverEmail)
	{
		JOptionPane.showMessageDialog(m_Frame, "<html>" + receiverEmail + "<br />" + 
						ResBase.MSG_RECEIVER_QUOTA_EXCEEDED + "<br />" + ResBase.MSG_CAN_STILL_SEND + "</html>", 
						ResBase.L_TALTALOR_ONLINE, JOptionPane.WARNING_MESSAGE);
	}
	
	@Override
	public void showNoApprovalToExport()
	{
		JOptionPane.showMessageDialog(m_Frame, ResImg.M_NO_APPROVAL_FOR_EXPORT, ResImg.L_EXPORT, JOptionPane.WARNING_MESSAGE);
	}
	
	@Override
	public void showCloudAccountMissing(String receiverEmail)
	{
		// The resource string carries its own html tags. They are stripped so the message fits
		// inside the single html wrapper built below, since nested tags would break the rendering.
		String msgBase = ResBase.ERR_RECEIVERS_CLOUD_ACCOUNT_IS_MISSING.replace("<html>", "");
		msgBase = msgBase.replace("</html>", "");
		JOptionPane.showMessageDialog(m_Frame, "<html>" + receiverEmail + "<br />" + 
				msgBase + "</html>", 
				ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
	}
	
	@Override
	public void showCaseExportFailed(int nRet)
	{
		JOptionPane.showMessageDialog(m_Frame, ResBase.ERR_UPLOAD_FAILED+" ("+RxText.E_ERROR+" " + 
				Integer.toString(nRet)+")", ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
	}
	
    boolean m_newCaseContains3D = false;
    boolean m_newCaseContainsSD = false;
    boolean m_newCaseContainsCADCAM = false;
    boolean m_newCaseContainsModelAnalyzer = false;
	
	@Override
	public void updateCaseRelatedGUIComponents(CloudMultiCaseChain cloudMultiCaseChain)
	{
		boolean contains3d = false;
		boolean containsSD = false;
		boolean containsCADCAM = false;
		boolean containsMA = false;
		
		if (cloudMultiCaseChain != null)
		{
			CCloudMultiCase latestMultiCase = cloudMultiCaseChain.getLatestMulticase();
			// Only a multicase still being built sets the flags. Any other state leaves all four
			// flags false.
			if (latestMultiCase != null && latestMultiCase.isBeingBuilt())
			{
				ArrayList<CCloudCase> cloudCases = latestMultiCase.getSubCases();
				if (cloudCases != null && !cloudCases.isEmpty())
				{
					for (CCloudCase cloudCase : cloudCases)
					{
						// 3D is detected from any of several sources: 3D data or content,
						// non-empty surface models, or a 3D image.
						contains3d = (contains3d || (cloudCase.has3dData() || cloudCase.has3dContent()));
						contains3d = (contains3d || ((cloudCase.getSurfaceModels() != null && !cloudCase.getSurfaceModels().isEmpty())));
						contains3d = contains3d || (cloudCase.getImage3D() != null);
						containsSD = containsSD || cloudCase.isSmileDesignCase();
						containsCADCAM = containsCADCAM || cloudCase.isCadcamCase();
						containsMA = containsMA || cloudCase.isModelAnalyzerCase();
					}
				}
			}
		}
		
		// All four flags are overwritten on every call, so earlier cases never leak into a later
		// update.
		m_newCaseContains3D = contains3d;
		m_newCaseContainsSD = containsSD;
		m_newCaseContainsCADCAM = containsCADCAM;
		m_newCaseContainsModelAnalyzer = containsMA;
		
		// First update radio selection to have current disabled states update
		updateSizeFields();
		setSpecialSendOptionsEnabled();
				
		// Then if case does exists show preview if not show welcome screen //
		populateCaseToView(cloudMultiCaseChain, m_isCaseViewMode);
		// If case chain is null show welcome screen
		if (cloudMultiCaseChain == null)
		{
			// This runs after populateCaseToView, so for a null chain the welcome screen replaces
			// whatever that call displayed.
			showWelcomeScreen();
		}
	}

	// Interface getters
	@Override
	public String getNotesAreaText()
	{
		// Returns an empty string while the notes area has not been created.
		if(m_NotesTextArea != null)
	    	return m_NotesTextArea.getText();
		return "";
	}
	
	@Override
	public boolean isSendAsEmailLink() 
	{
		boolean isSDStandalone = UITools.isSmileDesignStandalone();
		// In Smile Design standalone mode, the e-mail link is always the transport, even if the
		// radio is absent or unselected.
		return isSDStandalone || (m_SendAsEmailLink != null && m_SendAsEmailLink.isSelected());
	}

	@Override
	public boolean isSendToMRomexis() 
	{
		return m_SendToMobile != null && m_SendToMobile.isSelected();
	}

	// Should the main image be saved or the complete 3D mesh
	@Override
	public boolean isSDsendMainImageElink() 
	{
		// The combo and the e-mail link radio must exist before this is called. Unlike the other
		// getters, there is no null check.
		String sdOptionSel = (String)m_SDExportOptionsCombo.getSelectedItem();
		boolean isSDStandalone = UITools.isSmileDesignStandalone();
		return (m_SendAsEmailLink.isSelected() || isSDStandalone) && sdOptionSel.equals(EXPORT_SD_IMAGE_AS_IS);
	}
	// Should the main image be saved or the complete 3D mesh
	@Override
	public boolean isSDsendProjectElink() 
	{
		String sdOptionSel = (String)m_SDExportOptionsCombo.getSelectedItem();
		return sdOptionSel.equals(EXPORT_SD_PROJECT_TO_SD);
	}
	
	@Override
	public boolean isIncludeViewerBox()
	{
		return m_IncludeViewerBox != null && m_IncludeViewerBox.isSelected();
	}
	
	public boolean isElinkOriginalFormat()
	{
		boolean sendAsElinkSelected = m_SendAsEmailLink.isSelected();
		String image2dFormatOptionSel = (String)m_ExportFormatCombo.getSelectedItem();
		return sendAsElinkSelected && image2dFormatOptionSel.equals(SEND_IN_ORIGINAL_FORMAT);
	}	
	
	@Override
	public boolean isSendAsDicom() 
	{
		boolean sendAsElinkSelected = m_SendAsEmailLink.isSelected();
		String image2dFormatOptionSel = (String)m_ExportFormatCombo.getSelectedItem();
		return sendAsElinkSelected && image2dFormatOptionSel.equals(SEND_AS_PROCESSED_DCM);
	}

	@Override
	public boolean isSendAsProcessedPng() 
	{		
		String image2dFormatOptionSel = (String)m_ExportFormatCombo.getSelectedItem();
		boolean sendElinkAsPng = image2dFormatOptionSel.equals(SEND_AS_PROCESSED_PNG);
		boolean sendAsElinkSelected = m_SendAsEmailLink.isSelected();
		boolean sendToMobileSelected = m_SendToMobile.isSelected();
		
		boolean retVal = sendAsElinkSelected;
		retVal = retVal && sendElinkAsPng;  
		if (sendToMobileSelected)
		{
			// Sending to mobile forces PNG, whatever the 2D format combo or the e-mail link radio
			// shows.
			retVal = true; // Mobile uses png.
		}
		
		return retVal;
	}
	
	@Override
	public boolean isSendCadcamCase() 
	{	
		String cadCamOptionSel = (String)m_CadCamExportOptionsCombo.getSelectedItem();		
		// Sending to another Romexis always counts as a native CAD/CAM case, whatever the combo
		// holds.
		return m_SendToAnotherRomexis.isSelected() || cadCamOptionSel.equals(EXPORT_TYPE_NATIVE_CASE);
	}	
	
	@Override
	public boolean isSendOnlyCadcamLabFiles()
	{
		String cadCamOptionSel = (String)m_CadCamExportOptionsCombo.getSelectedItem();
		return m_SendAsEmailLink.isSelected() && cadCamOptionSel.equals(EXPORT_TYPE_LAB_FILES);
	}
	
	@Override
	public boolean isSendOnlyCadcam3ShapeFiles()
	{
		String cadCamOptionSel = (String)m_CadCamExportOptionsCombo.getSelectedItem();
		return m_SendAsEmailLink.isSelected() && cadCamOptionSel.equals(EXPORT_TYPE_3SHAPE_FILES);
	}
	
	@Override
	public void setInputHandler(ICloudPackageInputHandler cloudInputHandler)
	{
		m_cloudInputHandler = cloudInputHandler;
		// The handler must not be null, because it is told about this view at once.
		m_cloudInputHandler.setParentView(this);
	}
	
	@Override
	public boolean isBwCompatibilitySelected()
	{
		return m_bwCompatibilityCb != null && m_bwCompatibilityCb.isSelected();
	}

	
	@Override
	public CPatient selectExistingPatient(LinkedList<Person> persons) 
	{
		PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg(m_Frame, m_App.getResourceProxy(), true);
		patientSelectionDlg.setTableData(persons);
		patientSelectionDlg.setVisible(true);
		// Only return value 0 yields a patient. Any other outcome returns null, and callers must
		// handle that.
		if (patientSelectionDlg.getReturnValue() == 0)
		{
			return patientSelectionDlg.getSelectedPatient();
		}
		else
		{
			return null;
		}
	}
//============================================================================
// Utility methods
//============================================================================


	void setComponentSizes(JComponent component, Dimension dims)
	{
		// All four sizes are set so the component stays at exactly this size under any layout
		// manager.
		component.setMinimumSize(dims);
		component.setMaximumSize(dims);
		component.setPreferredSize(dims);
		component.setSize(dims);
	}
	
	public static String[] splitReceiverEmails(String receiverEmails)
	{
		// Null input gives null, not an empty array.
		if(receiverEmails == null)
				return null;
		
		ArrayList<String> recEmailsTrimmed = new ArrayList<String>();
		try
		{
			String regexDelimiters = "\\s+|,\\s*|\\;\\s*";
			String [] recEmails = receiverEmails.trim().replace("|", ";").split(regexDelimiters);
			for (int i = 0; i < recEmails.length; i++) 
			{
				String email = recEmails[i].trim();
				System.out.println("Receiver " + i+": " + email);
				if (email != null && email.length() > 4)
				{
					recEmailsTrimmed.add(email);
				}
				else
				{
					RxLogWriter.writeLogMsg("Split receiver generated inproper email: " + (email!=null? email : "null"));
				}
			}
		}catch(Exception e)
		{
			// On an exception, the addresses collected so far are still returned.
			RxLogWriter.writeLogMsg("Split receiver ended in error: "+e.getMessage());
		}
		String[] listOut = new String[recEmailsTrimmed.size()];
		listOut = recEmailsTrimmed.toArray(listOut);
		return listOut;
		
	}
	
	public static void main(String[] argh)
	{
		// Sample input with every separator style and a repeated address. Five lines are printed.
		String receiverEmails = "test@email.xom, test2@email.xom; test3@email.xom test4@email.xom|test4@email.xom";
		String [] recEmails = splitReceiverEmails(receiverEmails);
		for (String email : recEmails) 
		{
			System.out.println(email);
		}
	}
	
	int PREVIEW_IMAGES_PER_TIMELINE_ROW = 6; 
	
	class CloudTimelineEntry extends JPanel
	{
		ArrayList<CCloudCase> subCases;
		int elementHeight = 0;
		int ownerIndication = 1;
		public CloudTimelineEntry(ArrayList<CCloudCase> cases,  int ownerIndication)
		{
			// The fields are set before init() so that init() sees the cases and the owner
			// indication.
			this.subCases = cases;
			this.ownerIndication = ownerIndication;
			init();
		}
	}

}
