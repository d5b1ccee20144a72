package vallanix.cloud;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;
import java.util.List;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import belsatec.cloud.CloudCaseManager;
import belsatec.cloud.CloudServicesProxyFacade;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.ui.TitledGridBagPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;

import romexis_laf.BusyIndicator;
import romexis_laf.RomexisLookAndFeel;

import sellemex.cloud.CloudAccountInfo;
import sellemex.cloud.CloudContact;
import sellemex.cloud.ICloudCaseView;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.iclient.ICadCamServices;
import sellemex.iserver.IImagingProxy;
import romexis_lib_resource.types.CUser;

//-------------------------------------------------------------------------------------
public class CloudCaseView extends RxPanel implements ICloudCaseView  
{
	//--------- upper section  ------------
	
	/** button to select the images from the history to send */
	JButton m_addImagesButton             = null; 
	
	/** the input handler of the cloud package */	
	ICloudPackageInputHandler m_cloudInputHandler;
	
	JLabel       m_creationDate;
	JLabel       m_updatedDate;
	
	
	
	
	
	//--------- UI drawing and control related ----------	
	static final String HTML_BEGIN = "<html>";
    static final String HTML_BR    = "<br />";
    static final String HTML_END   = "</html>";
    static final int FIELD_TEXT_MAX_LENGTH = 256; 
    static final String F_IMAGES = "images";
	Frame m_Frame;    
    
    AbstractButton m_SendButton;
    JButton m_CancelExportButton;
    RxTextField m_SendToField = null;
    JButton m_selectContactBtn = null;
    JLabel m_IncomingAndTotalSizeField;
    JLabel m_NewCaseSizeField;
    JLabel m_accountInfoField;
    JTextArea m_NotesTextArea;    
    CloudServicesProxyFacade m_CloudServices;
    ICadCamServices m_CadCamServices;
    private List<CloudContact> m_contactList;
    private JPopupMenu m_EmailList;
    private ActionListener m_MenuListener;
    private JCheckBox m_IncludeViewerBox;
    private JRadioButton m_SendAsEmailLink;
    private JRadioButton m_SendToAnotherRomexis; 
    private JRadioButton m_SendToMobile;
    
	private JCheckBox    m_sendAsReverseCharged;
	
	private JPanel m_image2dFormatPanel;
	
	private IRxApplication m_App;
	
	private final long VIEWER_ZIP_ESTIMATE = 266034176L; 
	
	private IImagingProxy m_ImagingProxy;
	private CUser         m_CUser;	
    
    /** select to export the SD images in the original format */
    static final String EXPORT_SD_PROJECT_TO_SD = ResBase.L_SEND_SD_PROJECT;
    /** select to export the SD images with manipulation */
    static final String EXPORT_SD_IMAGE_AS_IS = ResBase.L_SEND_IMAGE_AS_SHOWN;
    
    
    /** if the user has only sd data nothing else is offered in the SD tab of the sending dialog */
    public static final String[] SD_EXPORT_OPTIONS_SD_ONLY = new String[] { 
    		                                                          EXPORT_SD_IMAGE_AS_IS, 
    		                                                          EXPORT_SD_PROJECT_TO_SD 
    																};
    
    // --- SD export options offered in the sd tab
    public static final String[] SD_EXPORT_OPTIONS = new String[] { 
            EXPORT_SD_IMAGE_AS_IS, 
            EXPORT_SD_PROJECT_TO_SD 
			};
	JComboBox m_SDExportOptionsCombo;
	
	/* ************************ Sending CADCAM files ************************************************************************** */
    /** select to export the STLs that are part of the 3D project */
    static final String EXPORT_TYPE_STLS = ResBase.L_SEND_ONLY_CADCAM_STLS;
    /** select to export the Labfiles that are part of the 3D project selection */
    static final String EXPORT_TYPE_LAB_FILES = ResBase.L_SEND_CADCAM_LAB_FILES;
    /** select to export the 3Shape lab files */
    static final String EXPORT_TYPE_3SHAPE_FILES = ResBase.L_SEND_3SHAPE_LAB_FILES;
    /** select to export the whole dental project */
    static final String EXPORT_TYPE_NATIVE_CASE = ResBase.L_SEND_NATIVE_PLANCAD;
    
    public static final String[] CADCAM_EXPORT_OPTIONS = new String[] 
                                                                  { 
                                                                    EXPORT_TYPE_NATIVE_CASE,
                                                                    EXPORT_TYPE_STLS,
                                                                    EXPORT_TYPE_LAB_FILES,
                                                                    EXPORT_TYPE_3SHAPE_FILES,                                                                    
                                                                  };
    
    /** the combo box to select the CAD/CAM export type */
    JComboBox m_CadCamExportOptionsCombo;
	
    /* If customer has limited number of receivers license selected */
    boolean m_limitedReceivers = false;
    
    //-----------Misc objects - used temp only
    CloudAccountInfo   m_AccInfo;
                
    CloudCaseManager m_cloudCaseManager;
    //Used in send view mode only
    CloudSenderDlg m_cloudSenderDlg;    
    /**
     * True when only viewing past uploads, false when sending a new case; each constructor sets it
     * and changeViewMode overwrites it.
     */
    boolean m_isCaseViewMode = false;    
    CloudContactsPanel m_cloudContacts;
    
    JPanel m_cadcamButtonsPanel;
    JPanel m_sdSelectionButtonPanel;
    JPanel m_selectBwConpatibilityPanel;

    JCheckBox m_bwCompatibilityCb;
    
    JButton m_openPatientBtn;
    TitledGridBagPanel m_caseInfoPanel;
    
    JLabel m_caseViewStatusLabel;

    JButton m_RetryButton;
    JButton m_DownloadImportButton;
    JTextField m_fromField;
	private JPanel m_toPanel;
	JLabel m_titleLabelActions;
	JLabel m_titleLabelAccount;
	JLabel m_titleLabelStatus;
	JLabel m_titleLabelSizeEstimate;
	JLabel m_titleLabelSize;
	
	/* ************************ 2D image export format ************************************************************************ */
	static final String SEND_AS_PROCESSED_PNG = ResBase.L_PROCESSED_AS_ON_SCREEN + " (PNG)";
	/**
	 * These labels are built once, when the class is initialised, from the resource strings
	 * current at that time.
	 */
	static final String SEND_AS_PROCESSED_DCM = ResBase.L_PROCESSED_AS_ON_SCREEN + " (DICOM)";
	static final String SEND_IN_ORIGINAL_FORMAT = ResBase.L_ORIGINAL_FORMAT;
	static final String[] EXPORT_FORMAT_OPTIONS = new String[] {
	                                                             SEND_AS_PROCESSED_PNG,
	                                                             SEND_AS_PROCESSED_DCM,
	                                                             SEND_IN_ORIGINAL_FORMAT
	                                                           };
	JComboBox m_ExportFormatCombo;
	
	boolean m_isInModelAnalyzerExportMode = false;
	boolean m_isTruAbutmentExport = false;
	
	//-----------AltGr key tracking
	boolean m_altGrPressed = false;
	EventHandler<KeyEvent> m_eventToCatchAltGr;
	EventHandler<KeyEvent> m_eventToReleaseAltGr;
	
	BusyIndicator m_BusyAnim;
	CloudImageSelectorDlg m_allImagesDlg;
//-------------------------------------------------------------------------------------
    public CloudCaseView()
    {
        // Builds no GUI and sets no services or manager; the panel stays empty until createGUI or
        // changeViewMode is called.
        super(BoxLayout.Y_AXIS, null);
    }
	//-------------------------------------------------------------------------------------
    
    public CloudCaseView(IRxApplication app, Frame frameOwner, CloudCaseManager cloudCaseManager)
    {
        super(BoxLayout.Y_AXIS, null);  
        
        // just viewing the pasts uploads
        m_isCaseViewMode = true;
        m_App = app;
        m_CUser = app.getCurrentUser();
        m_ImagingProxy = app.getImagingProxy();
        m_CloudServices = app.getCloudServices();
        m_CadCamServices = (ICadCamServices) app.getServiceProvider(ICadCamServices.class);
        m_cloudCaseManager = cloudCaseManager;
        
        //Get account info in the background
        if(m_CloudServices.isAlive()) 			// only if cloud services are there
        {
			Thread getAccInfo = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					// This runs on its own thread with a null argument. Until it finishes,
					// m_AccInfo stays null, so code reading it must allow for null.
					m_AccInfo = m_CloudServices.getCloudAccountInformation(null);
				}
			});
			getAccInfo.start();
        }
		
        // The manager must be non-null here, because its input handler is read at once.
        setInputHandler(m_cloudCaseManager.getInputHandler());                
        m_Frame = frameOwner;
		// Both constructors read the same license flag into m_limitedReceivers before the GUI is
		// built.
		m_limitedReceivers = m_App.isFeatureLicensed(51);
		
      	// Case view mode opens on the welcome screen; the case info panel is built later through
      	// changeViewMode.
      	createGUI(true); // view case dialog mode
        
    }
    
  //-------------------------------------------------------------------------------------    
    public void setCloudCaseManager(CloudCaseManager cloudCaseManager)
	{
    	// Replacing the manager also replaces the input handler; a null manager throws here.
    	m_cloudCaseManager = cloudCaseManager;
    	setInputHandler(m_cloudCaseManager.getInputHandler());    	
	}
  //-------------------------------------------------------------------------------------
	public void changeToSendingMode(CloudAccountInfo accInfo) 
	{
    	// The account info is stored before the rebuild, so the sending panel is created with this
    	// value rather than the one fetched in the background.
    	m_AccInfo = accInfo;
    	changeViewMode(false);
	}   
	//-------------------------------------------------------------------------------------
    public CloudCaseView(CloudSenderDlg cloudSenderDlg, CloudCaseManager cloudCaseManager, IRxApplication app, 
    		             Frame frameOwner, CloudAccountInfo accInfo, boolean isTruAbutmentExport)
    {
        super(BoxLayout.Y_AXIS, null);  
        
        // sending a new case
        m_isCaseViewMode = false;
        m_isTruAbutmentExport = isTruAbutmentExport;
        m_cloudSenderDlg = cloudSenderDlg;
        m_App = app;
        m_CUser = app.getCurrentUser();
        m_ImagingProxy = app.getImagingProxy();
        m_CloudServices = app.getCloudServices();
        m_CadCamServices = (ICadCamServices) app.getServiceProvider(ICadCamServices.class);
        m_AccInfo = accInfo;
        m_Frame = frameOwner;        
		m_limitedReceivers = m_App.isFeatureLicensed(51);
		        
        
        // Sending mode builds the case info panel at once, and the TruAbutment hiding below runs
        // only after it exists.
        createGUI(false);   // false => send data view dialog mode
        
        if(m_isTruAbutmentExport)
        {
        	hideOptionsForTruAbutment();
        }
    }
	@Override
	public void createGUI(boolean showWelcomeScreen)
	{		
		//
		// Cleanly exit if still run
		if(m_BusyAnim != null)
		{
			// Stop the old busy animation before the content is replaced, or it keeps running
			// after removeAll drops it from the view.
			m_BusyAnim.stop();
			m_BusyAnim = null;
		}
		// Only the reference is dropped; the dialog itself is not closed here.
		if(m_allImagesDlg != null)
			m_allImagesDlg = null;
		//----------------------- 
		if(showWelcomeScreen)
			showWelcomeScreen();
		else
		{	
			// The new panel is built before removeAll, so the old content stays in place until its
			// replacement exists.
			JPanel m_baseCaseInfoPanel = createCaseInfoPanel(); 									
			removeAll();
			add(m_baseCaseInfoPanel);
		}
		// Non-opaque so the owning dialog's background shows through.
		setOpaque(false);
		validate();
	}
	
	//-------------------------------------------------------------------------------------	
	public void showWelcomeScreen()
	{
		removeAll();
		{
			TitledGridBagPanel wellcomePanelOuter = new TitledGridBagPanel(null, " ", null);
			JPanel basePanel = wellcomePanelOuter.getSelectionPanelGridbag();		
			basePanel.setOpaque(false);
			GridBagConstraints c = new GridBagConstraints();
			//----------------------------------
			{
				// Dummy panel, whose only content is to give text
				JPanel wellcomePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
				wellcomePanel.setOpaque(false); // inherit dialog bkg
				
				JLabel labeli = new JLabel(ResBase.L_START_OR_SELECT_CASE);
				labeli.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN,  22.0F));
				
				JPanel innerLabelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				{					
					// Glue on both sides keeps the label horizontally centred.
					innerLabelPanel.add(Box.createHorizontalGlue());
					innerLabelPanel.add(labeli);
					innerLabelPanel.add(Box.createHorizontalGlue());
				}
				
				wellcomePanel.add(Box.createVerticalGlue());
				wellcomePanel.add(innerLabelPanel);
				wellcomePanel.add(Box.createVerticalGlue());
				
		        // All four sizes are set to the same 500 x 300, so BoxLayout neither stretches nor
		        // shrinks the text area.
		        Dimension size1 = new Dimension(500, 300);
		        wellcomePanel.setMinimumSize(size1);
		        wellcomePanel.setPreferredSize(size1);
		        wellcomePanel.setMaximumSize(size1);
		        wellcomePanel.setSize(size1);
				
				basePanel.add(wellcomePanel, c);
			}			
			//----------------------------------			
			add(wellcomePanelOuter);
		}
		setOpaque(false);
		validate();
	}
	//-------------------------------------------------------------------------------------	
	public void showBusyIndicator() 
	{
		removeAll();
		{
			TitledGridBagPanel busyAnimPanel = new TitledGridBagPanel(null, " ", null);
			JPanel basePanel = busyAnimPanel.getSelectionPanelGridbag();		
			basePanel.setOpaque(false);
			GridBagConstraints c = new GridBagConstraints();
			//----------------------------------
			{
				m_BusyAnim = null;
				if(m_BusyAnim == null)
		        {
					m_BusyAnim = new BusyIndicator();
					m_BusyAnim.setOpaque(false);
		        	m_BusyAnim.setMessage(ResBase.MSG_UPDATING_VIEW);
		        	m_BusyAnim.setColor(Color.LIGHT_GRAY);
		        	// Same fixed 500 x 300 as the welcome screen, so switching between the two
		        	// keeps the layout steady.
		        	Dimension size1 = new Dimension(500, 300);
		        	m_BusyAnim.setMinimumSize(size1);
		        	m_BusyAnim.setPreferredSize(size1);
		        	m_BusyAnim.setMaximumSize(size1);
		        	m_BusyAnim.setSize(size1);			
		        }
				basePanel.add(m_BusyAnim, c);
			}			
			//----------------------------------			
			add(busyAnimPanel);
			// Started only after it has been added to the panel.
			m_BusyAnim.setVisible(true);
	    	m_BusyAnim.start(); // busy anim on
    	}
		setOpaque(false);
		validate();
	}	
	
    /* Disables the sending buttons and input fields */
	@Override
	public void disableButtonsAndFields()
	{
		// Controls are disabled in this order. An exception from any one of them skips every
		// control after it.
		try
		{
			m_SendToField.setEnabled(false);
			m_selectContactBtn.setEnabled(false);
			m_NotesTextArea.setEnabled(false);
			m_SendButton.setEnabled(false);
			m_CancelExportButton.setEnabled(false);
			m_SendAsEmailLink.setEnabled(false);
			m_SendToAnotherRomexis.setEnabled(false); 
			m_SendToMobile.setEnabled(false);
			m_IncludeViewerBox.setEnabled(false);
			m_sendAsReverseCharged.setEnabled(false);			
			m_SDExportOptionsCombo.setEnabled(false);
			m_CadCamExportOptionsCombo.setEnabled(false);
			m_bwCompatibilityCb.setEnabled(false);
			m_ExportFormatCombo.setEnabled(false);
			m_addImagesButton.setEnabled(false);
			
		}
		catch(Exception e)
		{
			// The error is only printed; it is not passed to the caller.
			System.out.println("Error while hiding export dlg buttons: " + e.getMessage());
		}
	}

    @Override
    public void changeViewMode(boolean isCaseViewMode)
	{
		// The mode is stored before the rebuild. createGUI(false) always builds the case info
		// panel, never the welcome screen, in either mode.
		m_isCaseViewMode = isCaseViewMode;
		createGUI(false);
		validate();
		repaint();		
	}
    @Override
    public boolean isInCaseViewingMode()
	{
		return m_isCaseViewMode;
	}
	@Override
	public void setCursorOverView(Cursor predefinedCursor) 
	{
		// With a sender dialog, the cursor is set on this panel; otherwise it is set on the owner
		// frame. If both are null, nothing changes.
		if(m_cloudSenderDlg != null)
			this.setCursor(predefinedCursor);
		else if(m_Frame != null)
			m_Frame.setCursor(predefinedCursor);
	}
}
//-------------------------------------------------------------------------------------
