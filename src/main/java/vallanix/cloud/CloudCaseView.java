/*
 * Builds and refreshes the Swing panel in which a user either views an existing cloud case chain
 * or composes a new case to send. The panel has a case-info section on top and a scrollable
 * timeline of CloudTimelineEntry boxes below. The constructors pick view or send mode and call
 * createGUI, which shows either a welcome screen or rebuilds the whole widget tree through
 * createCaseInfoPanel; changeViewMode and populateCaseToView rebuild it again when the mode
 * changes. The CloudCaseManager pushes data in through populateCaseToView and
 * updateCaseRelatedGUIComponents, which fill the header fields, rebuild the timeline and start a
 * background size estimate in updateSizeFields. Send options and receivers are read back through
 * the ICloudCaseView getters, and clicks are forwarded to the manager or the
 * ICloudPackageInputHandler, mostly on new threads. The widget fields stay null until
 * createGUI(false) has built the case-info panel, and each later rebuild replaces them with fresh
 * components.
 */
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
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import javafx.scene.input.KeyCode;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import belsatec.res.img.ResImg;
import belsatec.uikit.UITools;
import romexis_laf.LAFConstants;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import belsatec.uikit.RoundedBorder;
import ralradex.tools.RxLogWriter;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import sellemex.types.CloudMultiCaseChain;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.swing.JSeparator;
import ralradex.types.RxSettings;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudMultiCase;
import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;
import java.awt.image.BufferedImage;
import javax.swing.ImageIcon;
import ralradex.res.RxText;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import java.util.LinkedList;
import java.util.prefs.Preferences;
import vallanix.patient.PatientSelectionDlg;
import java.awt.Image;
import belsatec.res.app.ResApp;
import sellemex.cloud.UnimportedCloudContent;
import sellemex.types.CCloudCaseBase;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

//-------------------------------------------------------------------------------------
/** 
* @class CloudCaseView
* CloudCaseView contains common methods for
* cloud case view including also related components
**/
/**
 * <p>View implementation for Romexis Cloud based on JPanel. View is also dependent on
 * Romexis client application. That's why we have separated the main Frame for Romexis
 * Cloud from the View implementation (see <code>CloudSenderDlg</code> for Frame).</p>
 *<p>The view is dependent on the model given by <code>CloudCaseManager</code>.</p>
 */
/**
* Case information and status info and send button
*/
/**
 * Cloud case view.<br>
 * <br>
 * Class handles displaying of cloud cases and timeline views
 *
 */
/**
 * View for displaying a cloud case
 *
 */
@SuppressWarnings("serial")
public class CloudCaseView extends RxPanel implements ICloudCaseView  
{
	//--------- upper section  ------------
	
	/** button to select the images from the history to send */
	JButton m_addImagesButton             = null; 
	
    // variables
	/** the input handler of the cloud package */	
	ICloudPackageInputHandler m_cloudInputHandler;
	
	/**
	 * Header date labels: populateCaseInfoView writes the oldest sub-case's creation date and time
	 * into m_creationDate and the latest existing sub-case's creation date and time into
	 * m_updatedDate.
	 */
	JLabel       m_creationDate;
	JLabel       m_updatedDate;
	
	
	
	
	
	//--------- UI drawing and control related ----------	
	static final String HTML_BEGIN = "<html>";
    /**
     * Class-level HTML wrappers; showCloudError and showGeneralCloudError declare locals with the
     * same names, which shadow these inside those methods.
     */
    static final String HTML_BR    = "<br />";
    static final String HTML_END   = "</html>";
    /**
     * Same 256-character limit that caseInfoPanel applies to the receiver field through
     * setMaxLength.
     */
    static final int FIELD_TEXT_MAX_LENGTH = 256; 
    static final String F_IMAGES = "images";
	// receiver panel 
	
	Frame m_Frame; // needed for modal dialog    
    
    /**
     * Created as a JButton in createSendButtonsPanel; a click calls onSendNormal on the manager
     * with the reverse-charged flag.
     */
    AbstractButton m_SendButton;
    JButton m_CancelExportButton;

    /**
     * Free-text receiver list; splitReceiverEmails accepts addresses separated by whitespace,
     * commas, semicolons or '|'. Its document listener re-evaluates the reverse-charged checkbox
     * on every edit, and getReceiverEmails and close read it when a case is sent or closed.
     */
    RxTextField m_SendToField = null;
    /**
     * Opens m_EmailList under itself, but only when that popup has at least one item.
     */
    JButton m_selectContactBtn = null;
    /**
     * Size labels written by updateSizeFields on the event thread: the incoming/total label
     * appears only in view mode, the new-case estimate only in send mode.
     */
    JLabel m_IncomingAndTotalSizeField;
    JLabel m_NewCaseSizeField;
    /**
     * Quota text such as "512 / 2048 MB (25%)", filled once when caseInfoPanel runs, provided
     * m_AccInfo is already known.
     */
    JLabel m_accountInfoField;
    JTextArea m_NotesTextArea;    
    CloudServicesProxyFacade m_CloudServices;
    ICadCamServices m_CadCamServices;
    /**
     * Last list passed to setContactList; used to look up each contact's accept-reversed flag and,
     * in close, to skip adding addresses that are already contacts.
     */
    private List<CloudContact> m_contactList;
    /**
     * Popup with one menu item per contact whose status is not 3; rebuilt on each setContactList
     * call.
     */
    private JPopupMenu m_EmailList;
    /**
     * Shared by every popup item; appends the item's text to the receiver field.
     */
    private ActionListener m_MenuListener;
	
    
	/**
	 * Enabled only while m_SendAsEmailLink is selected and cleared whenever that option is
	 * deselected; when ticked, updateSizeFields adds a fixed byte estimate for the viewer.
	 */
	private JCheckBox m_IncludeViewerBox;
    

	// Sending options
	private JRadioButton m_SendAsEmailLink;
    /**
     * The three send targets sit in one ButtonGroup built in createExportOptionButtons, so exactly
     * one of them can be selected at a time.
     */
    private JRadioButton m_SendToAnotherRomexis;
        private JRadioButton m_SendToMobile;
	/**
	 * JCheckBox to indicate if case is meant as a reverse charged invoice.
	 */
	private JCheckBox m_sendAsReverseCharged;
	
	/**
	 * Holds the 2D format label and combo so hideOptionsForTruAbutment can hide both at once.
	 */
	private JPanel m_image2dFormatPanel;
    private IRxApplication m_App;
	
	/**
	 * 266034176 bytes, which createSizeStrWithSuitedUnits shows as 253 MB (266034176 / 1048576
	 * truncated); updateSizeFields adds the same amount as a literal when the viewer box is
	 * ticked.
	 */
	private final long VIEWER_ZIP_ESTIMATE = 266034176L; 
	
	/**
	 * Used to fetch 3D preview images in generate3dThumbnail and by calculateAllContentSizes in
	 * updateSizeFields.
	 */
	private IImagingProxy m_ImagingProxy;
	/**
	 * Its person ID keys the per-user preference node in populateSendingProgPanel; "0" is used
	 * when it is null.
	 */
	private CUser         m_CUser;	
    
	// Smile Design export options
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
	/**
	 * Filled from SD_EXPORT_OPTIONS_SD_ONLY when UITools.isSmileDesignStandalone() is true,
	 * otherwise from SD_EXPORT_OPTIONS; both arrays hold the same two entries in the same order,
	 * and the getters compare the selected item with equals.
	 */
	JComboBox m_SDExportOptionsCombo;

	/* ************************ Sending CADCAM files ************************************************************************** */
    /** select to export the STLs that are part of the 3D project */
    static final String EXPORT_TYPE_STLS = ResBase.L_SEND_ONLY_CADCAM_STLS;
	// CAD/CAM export options
    /** select to export the Labfiles that are part of the 3D project selection */
    static final String EXPORT_TYPE_LAB_FILES = ResBase.L_SEND_CADCAM_LAB_FILES;
    /** select to export the 3Shape lab files */
    static final String EXPORT_TYPE_3SHAPE_FILES = ResBase.L_SEND_3SHAPE_LAB_FILES;
    /** select to export the whole dental project */
    static final String EXPORT_TYPE_NATIVE_CASE = ResBase.L_SEND_NATIVE_PLANCAD;
    
    /**
     * The array order decides the default: EXPORT_TYPE_NATIVE_CASE comes first, so a fresh combo
     * selects it and updateSizeFields adds the native-case estimate until the user picks another
     * entry.
     */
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
                
    /**
     * The model; setInputHandler, the send button, confirmAndDiscardChanges and the timeline
     * remove menu dereference it without a null check, while updateSizeFields and several option
     * handlers tolerate null.
     */
    CloudCaseManager m_cloudCaseManager;
    //Used in send view mode only
    CloudSenderDlg m_cloudSenderDlg;    
    /**
     * true while showing an existing chain, false while composing a send; caseInfoPanel reads it
     * to choose which rows and buttons to add, and it changes only in the constructors and
     * changeViewMode.
     */
    boolean m_isCaseViewMode = false;    
    /**
     * Contacts dialog panel, owned by the sender dialog when there is one and by m_Frame
     * otherwise; refreshed by updateContactList.
     */
    CloudContactsPanel m_cloudContacts;
    
    /**
     * Option panels whose visibility setSpecialSendOptionsEnabled ties to the content flags of the
     * case being built.
     */
    JPanel m_cadcamButtonsPanel;
    JPanel m_sdSelectionButtonPanel;
    JPanel m_selectBwConpatibilityPanel;

    /**
     * Selected by default; while selected, updateSizeFields uses the non-incremental package
     * estimate even in reply mode.
     */
    JCheckBox m_bwCompatibilityCb;
    
    /**
     * Disabled when created; populateCaseInfoView enables it only when the oldest sub-case carries
     * a CPatient.
     */
    JButton m_openPatientBtn;
	/**
	 * The case info panel, where almost all information of the case is displayed.
	 */
	TitledGridBagPanel m_caseInfoPanel;
    
    /**
     * Status text of the shown case, chosen in populateCaseInfoView.
     */
    JLabel m_caseViewStatusLabel;

    /**
     * Both start hidden; populateCaseInfoView shows the retry button for sent cases with internal
     * status 35 and the download button for receiving cases.
     */
    JButton m_RetryButton;
    JButton m_DownloadImportButton;
    /**
     * Read-only; holds the sender of the latest existing sub-case and is only placed on the panel
     * in view mode.
     */
    JTextField m_fromField;
	/**
	 * Receiver row; in send mode it also gets the select-contact and contacts buttons.
	 */
	private JPanel m_toPanel;

	/**
	 * Title labels are kept as fields so hideOptionsForTruAbutment can hide them after the panel
	 * is built.
	 */
	JLabel m_titleLabelActions;		
	JLabel m_titleLabelAccount;
	JLabel m_titleLabelStatus;
	JLabel m_titleLabelSizeEstimate;
	JLabel m_titleLabelSize;
	
	// 2D image export format options
	/* ************************ 2D image export format ************************************************************************ */
	static final String SEND_AS_PROCESSED_PNG = ResBase.L_PROCESSED_AS_ON_SCREEN + " (PNG)";
	/**
	 * The first entry of EXPORT_FORMAT_OPTIONS, processed PNG, is the combo's default selection.
	 */
	static final String SEND_AS_PROCESSED_DCM = ResBase.L_PROCESSED_AS_ON_SCREEN + " (DICOM)";
	static final String SEND_IN_ORIGINAL_FORMAT = ResBase.L_ORIGINAL_FORMAT;
	/**
	 * Order matters: isSendAsProcessedPng, isSendAsDicom and isElinkOriginalFormat compare against
	 * these exact strings.
	 */
	static final String[] EXPORT_FORMAT_OPTIONS = new String[] {
	                                                             SEND_AS_PROCESSED_PNG,
	                                                             SEND_AS_PROCESSED_DCM,
	                                                             SEND_IN_ORIGINAL_FORMAT
	                                                           };
	/**
	 * Disabled until m_SendAsEmailLink is selected.
	 */
	JComboBox m_ExportFormatCombo;

    /**
     * Set by setModelAnalyzerExportMode; it hides the compatibility checkbox in populateCaseToView
     * and makes close tear down the current export data.
     */
    boolean m_isInModelAnalyzerExportMode = false;
    /**
     * When true, the send options are hidden, getReceiverEmails returns a single receiver from a
     * global setting, and the send button always passes true as the reverse-charged flag.
     */
    boolean m_isTruAbutmentExport = false;
	
	//-----------AltGr key tracking
	boolean m_altGrPressed = false;
	/**
	 * Created once on first focus and then reused, so focusLost can remove the very instances that
	 * focusGained registered with the application.
	 */
	EventHandler<KeyEvent> m_eventToCatchAltGr;
	EventHandler<KeyEvent> m_eventToReleaseAltGr;

    // busy indicator
    BusyIndicator m_BusyAnim;
	/**
	 * Set only while the image selector is being shown; cleared after setVisible returns and again
	 * in createGUI.
	 */
	CloudImageSelectorDlg m_allImagesDlg;
//-------------------------------------------------------------------------------------
    public CloudCaseView()
    {
        // Builds a bare panel with no application, manager or widgets; showCloudErrorSt uses it
        // only to call showCloudError.
        super(BoxLayout.Y_AXIS, null);
    }
	//-------------------------------------------------------------------------------------
    
    public CloudCaseView(IRxApplication app, Frame frameOwner, CloudCaseManager cloudCaseManager)
    {
        // View-mode constructor: it stores the application services, shows the welcome screen and
        // waits for populateCaseToView or changeViewMode to build the case widgets.
        super(BoxLayout.Y_AXIS, null);  
        
        // just viewing the pasts uploads
        m_isCaseViewMode = true;
        m_App = app;
        m_CUser = app.getCurrentUser();
        m_ImagingProxy = app.getImagingProxy();
        m_CloudServices = app.getCloudServices();
        // The cast assumes the application returns an ICadCamServices for this key.
        m_CadCamServices = (ICadCamServices) app.getServiceProvider(ICadCamServices.class);
        m_cloudCaseManager = cloudCaseManager;
        
        //Get account info in the background
        if(m_CloudServices.isAlive()) 			// only if cloud services are there
        {
			// Fetches account information on a background thread; caseInfoPanel reads m_AccInfo
			// later, and if the fetch has not finished by then the quota label stays empty.
			Thread getAccInfo = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					m_AccInfo = m_CloudServices.getCloudAccountInformation(null);
				}
			});
			getAccInfo.start();
        }
		
        // Must come after m_cloudCaseManager is set, because it asks the manager for its handler
        // and registers this view as the handler's parent view.
        setInputHandler(m_cloudCaseManager.getInputHandler());                
        m_Frame = frameOwner;
		// The result of this license check makes the receiver field read-only in caseInfoPanel and
		// is passed on to the contacts panel.
		m_limitedReceivers = m_App.isFeatureLicensed(51);
		
      	// Only the welcome screen is built here, so the widget fields stay null until a later
      	// createGUI(false).
      	createGUI(true); // view case dialog mode
        
    }
    
  //-------------------------------------------------------------------------------------    
    public void setCloudCaseManager(CloudCaseManager cloudCaseManager)
	{
    	// Swapping the manager also re-registers this view with the new manager's input handler.
    	m_cloudCaseManager = cloudCaseManager;
    	setInputHandler(m_cloudCaseManager.getInputHandler());    	
	}
  //-------------------------------------------------------------------------------------
	public void changeToSendingMode(CloudAccountInfo accInfo) 
	{
    	// The account info is stored before the rebuild because caseInfoPanel reads it to fill the
    	// quota label.
    	m_AccInfo = accInfo;
    	changeViewMode(false);
	}   
	//-------------------------------------------------------------------------------------
    public CloudCaseView(CloudSenderDlg cloudSenderDlg, CloudCaseManager cloudCaseManager, IRxApplication app, 
    		             Frame frameOwner, CloudAccountInfo accInfo, boolean isTruAbutmentExport)
    {
        // Send-mode constructor: it builds the full compose panel at once; no input handler is
        // registered here, so m_cloudInputHandler stays null until setInputHandler or
        // setCloudCaseManager runs.
        super(BoxLayout.Y_AXIS, null);  
        
        // sending a new case
        m_isCaseViewMode = false;
        m_isTruAbutmentExport = isTruAbutmentExport;
        m_cloudSenderDlg = cloudSenderDlg;
        m_cloudCaseManager = cloudCaseManager;
        m_App = app;
        m_CUser = app.getCurrentUser();
        m_ImagingProxy = app.getImagingProxy();
        m_CloudServices = app.getCloudServices();
        m_CadCamServices = (ICadCamServices) app.getServiceProvider(ICadCamServices.class);
        // Account info comes from the caller instead of a background fetch, so the quota label is
        // filled during this first build.
        m_AccInfo = accInfo;
        m_Frame = frameOwner;        
		m_limitedReceivers = m_App.isFeatureLicensed(51);
		        
        
        // The full panel must exist before hideOptionsForTruAbutment runs, since that method
        // dereferences the widgets created here.
        createGUI(false);   // false => send data view dialog mode
        
        if(m_isTruAbutmentExport)
        {
        	// Hides every option that does not apply to this export after the full panel exists.
        	hideOptionsForTruAbutment();
        }
    }
	/**
	 * Entry point for every rebuild: it first stops animations left from the previous tree, then
	 * either shows the welcome screen or replaces all children with a new case-info panel.
	 */
	@Override
	public void createGUI(boolean showWelcomeScreen)
	{		
		//
		// Cleanly exit if still run
		if(m_BusyAnim != null)
		{
			// Stops and drops the indicator that showBusyIndicator started, before the panel that
			// holds it is removed.
			m_BusyAnim.stop();
			m_BusyAnim = null;
		}
		// Timeline entries for waiting cases run their own indicators; they are stopped here
		// because the timeline is about to be discarded.
		stopTimelineBusyAnims();
		if(m_allImagesDlg != null)
			m_allImagesDlg = null;
		//----------------------- 
		if(showWelcomeScreen)
			showWelcomeScreen();
		else
		{	
			// The new tree is built completely before removeAll, and building it reassigns every
			// widget field to a fresh component.
			JPanel m_baseCaseInfoPanel = createCaseInfoPanel(); 									
			removeAll();
			add(m_baseCaseInfoPanel);
		}
		// Non-opaque so the hosting dialog's background shows through.
		setOpaque(false);
		validate();
	}
	
	//-------------------------------------------------------------------------------------	
	public void showWelcomeScreen()
	{
		// Replaces the panel contents; widget fields from an earlier build keep pointing at the
		// detached components.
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
					innerLabelPanel.add(Box.createHorizontalGlue());
					innerLabelPanel.add(labeli);
					innerLabelPanel.add(Box.createHorizontalGlue());
				}
				
				wellcomePanel.add(Box.createVerticalGlue());
				wellcomePanel.add(innerLabelPanel);
				wellcomePanel.add(Box.createVerticalGlue());
				
		        // The same 500x300 size is set as minimum, preferred and maximum so the box layout
		        // can neither stretch nor shrink the message area.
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
		// Replaces the panel with a centered busy animation; a later createGUI call stops it.
		removeAll();
		{
			TitledGridBagPanel busyAnimPanel = new TitledGridBagPanel(null, " ", null);
			JPanel basePanel = busyAnimPanel.getSelectionPanelGridbag();		
			basePanel.setOpaque(false);
			GridBagConstraints c = new GridBagConstraints();
			//----------------------------------
			{
				// The field is cleared first, so the null check always passes and each call
				// creates a new indicator.
				m_BusyAnim = null;
				if(m_BusyAnim == null)
		        {
					m_BusyAnim = new BusyIndicator();
					m_BusyAnim.setOpaque(false);
		        	m_BusyAnim.setMessage(ResBase.MSG_UPDATING_VIEW);
		        	m_BusyAnim.setColor(Color.LIGHT_GRAY);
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
			// The indicator is started only after it has been added to the panel.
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
		// Disables the widgets one by one in this order; if one is still null, as when only the
		// welcome screen was built, the exception ends the sequence and the later widgets keep
		// their state.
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
			System.out.println("Error while hiding export dlg buttons: " + e.getMessage());
		}
	}

    @Override
    public void changeViewMode(boolean isCaseViewMode)
	{
		// A mode switch rebuilds the whole case panel, since caseInfoPanel adds different rows for
		// viewing and sending.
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
		// Inside the sender dialog the cursor is set on this panel; otherwise it is set on the
		// owning frame, and with neither nothing changes.
		if(m_cloudSenderDlg != null)
			this.setCursor(predefinedCursor);
		else if(m_Frame != null)
			m_Frame.setCursor(predefinedCursor);
	}	
	private JPanel caseInfoPanel()
	{
		// Every small button is capped at its preferred width plus 10 pixels and at this height.
		final int maxBtnHeight = 32;
		// Without a manager the panel is built as if not replying.
		boolean isReplyMode = m_cloudCaseManager != null ? m_cloudCaseManager.isReplyMode() : false;
		
		m_caseInfoPanel = new TitledGridBagPanel(null, ResBase.L_CASE_INFO, null);
		JPanel basePanel = m_caseInfoPanel.getSelectionPanelGridbag();
		m_caseInfoPanel.setTopicFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 18f));
		m_caseInfoPanel.setTitleColor(LAFConstants.DARK54);
		
		// Minimum and maximum heights per mode: 260 in view mode, 340 in both send variants; the
		// 9999 maximum width lets the panel stretch horizontally.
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
		
		// Horizontal fill lets the two columns added at the end share the available width.
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		
		JPanel vertPanel = PanelFactory.createEmptyPanel(1);
		vertPanel.setOpaque(false);
		// Width of the label column; createLabelAndFieldCombo pads each label so its right edge
		// ends at this offset, which lines up the fields.
		int leftSideOffset = UITools.isInSmallXMode() ? 75 : 100;
		
		// Notes area: 400 or 600 pixels wide depending on small mode, 40 pixels high, fixed
		// through all four size setters below.
		final Dimension NOTES_AREA_SIZE = new Dimension(UITools.isInSmallXMode() ? 400 : 600, 40);
		JPanel notesPanel = PanelFactory.createEmptyPanel(1);
		JScrollPane scrPanel = new JScrollPane();
		
		// Two rows of thirty columns with line wrap; editable only in send mode.
		m_NotesTextArea = new JTextArea(2, 30);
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
		
		m_NotesTextArea.setOpaque(false);
		scrPanel.setOpaque(false);
		notesPanel.setOpaque(false);
		scrPanel.getViewport().setOpaque(false);
		
		//Create 'from' text field:
		m_fromField = new RxTextField(45, 0);
		m_fromField.setEditable(false);
		
		// The last argument draws the rounded border around the field.
		JPanel fromPanel = createLabelAndFieldCombo(leftSideOffset, ResBase.L_FROM_SENDER + ":", m_fromField, true);
		
		m_SendToField = new RxTextField(45, 0);
		// Caps the receiver text at 256 characters.
		m_SendToField.setMaxLength(256);
		// Read-only when receivers are limited by license, but setReceiverSelectionEnabled runs
		// later in this method and sets editability again.
		m_SendToField.setEditable(!m_limitedReceivers);
		m_toPanel = createLabelAndFieldCombo(leftSideOffset, ResBase.L_TO_RECEIVERS + ":", m_SendToField, true);
		
		// In send mode the notes panel takes the receiver field's preferred width, 52 pixels high,
		// so both rows line up.
		if(!m_isCaseViewMode)
		{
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
				// The handlers are created once and kept, so they can be removed again by
				// identity.
				if(m_eventToCatchAltGr == null)
				{
					m_eventToCatchAltGr = (e) -> 
					{
						// AltGr itself is consumed and only sets the flag.
						if(e.getCode() == KeyCode.ALT_GRAPH)
						{
							m_altGrPressed = true;
							e.consume();
							return;
						}
						// A '2' typed while AltGr is held appends '@' at the end of the text,
						// whatever the caret position, moves the caret to the end and consumes the
						// key so no '2' is typed.
						if((e.getCode() == KeyCode.DIGIT2) && m_altGrPressed)
						{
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
				// Registered on every focus gain and removed on focus loss, so the filters act
				// only while this field has focus.
				m_App.addKeyEventFilter(KeyEvent.KEY_PRESSED, m_eventToCatchAltGr);
				m_App.addKeyEventFilter(KeyEvent.KEY_RELEASED, m_eventToReleaseAltGr);
			}

			@Override
			public void focusLost(FocusEvent arg0)
			{
				// Removes the same handler instances registered on focus gain.
				m_App.removeKeyEventFilter(KeyEvent.KEY_PRESSED, m_eventToCatchAltGr);
				m_App.removeKeyEventFilter(KeyEvent.KEY_RELEASED, m_eventToReleaseAltGr);
			}});
		
		// All three document events lead to the same check of whether the typed receiver accepts
		// reverse-charged cases.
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
				// A null text would make splitReceiverEmails return null; the length check below
				// reads emails before its null check.
				String selectedEmails = m_SendToField.getText();
				String[] emails = splitReceiverEmails(selectedEmails);
				
				boolean acceptReversed = false;
				if((emails.length < 2) && m_contactList != null && emails != null)
				{
					// The first contact whose alternate email matches, ignoring case, decides the
					// result; a non-accepting match ends both loops at once.
					emailLoop:
					for(String selectedEmail: emails)
					{
						for(CloudContact cContact: m_contactList)
						{
							if(!cContact.getAltEmail().equalsIgnoreCase(selectedEmail))
								continue;
							
							acceptReversed = cContact.isAcceptReversed();
							if(!acceptReversed) break emailLoop;
							else break;									
						}
					}
				}
				final boolean fAcceptReversed = acceptReversed;
				// Applied on the event thread: the checkbox is enabled only when the contact
				// accepts, and a tick survives only while it stays allowed.
				SwingUtilities.invokeLater(new Runnable() 
				{
					@Override
					public void run() 
					{
						m_sendAsReverseCharged.setEnabled(fAcceptReversed);
						// Clears the tick whenever acceptance is lost, so a case cannot be sent
						// reverse-charged to a receiver that does not allow it.
						m_sendAsReverseCharged.setSelected((fAcceptReversed && m_sendAsReverseCharged.isSelected()));
						CloudCaseView.this.validate();
					}
				});
			}
		});
		
		// The popup is filled later by setContactList, one item per eligible contact.
		m_EmailList = new JPopupMenu();
		m_MenuListener = new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e) 
			{
				JMenuItem menuItem = (JMenuItem)e.getSource();
				String selectedEmail = menuItem.getText();
				
				String sendToTxt = m_SendToField.getText();
				if(sendToTxt != null && ! sendToTxt.isEmpty())
				{
					sendToTxt = sendToTxt.trim();
					sendToTxt += "; " + selectedEmail;
				}
				else sendToTxt = selectedEmail;
				setSendToFieldText(sendToTxt);
			}	
		};
		
		// An empty popup is not shown, so before the contact list arrives the button does nothing.
		m_selectContactBtn = new JButton(new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				if(m_EmailList.getComponentCount() > 0)
				{
					JButton button = (JButton)e.getSource();
					m_EmailList.show(button, 0, button.getHeight());
				}
			}
		});
		m_selectContactBtn.setText(ResBase.L_SELECT_CONTACT);
		// Caps the button at its preferred width plus 10 pixels and 32 pixels high.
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
		// Reply mode and view mode make the receiver field read-only and disable the contact
		// button; in plain send mode both are enabled, and because this runs after the earlier
		// setEditable call, its result is the one that stays.
		setReceiverSelectionEnabled(isReplyMode);
		
		// Contact buttons join the receiver row only when composing.
		if(!m_isCaseViewMode)
		{
			m_toPanel.add(toButtonPanel);	
			m_toPanel.add(editContactsBtnPanel);
		}
		
		// Blank text reserves label width until populateCaseInfoView writes the dates.
		m_creationDate = new JLabel("                               ");
		JPanel creationDatePanel = createLabelAndFieldCombo(leftSideOffset, ResBase.L_CREATED + ":", m_creationDate, false);
		m_updatedDate = new JLabel("                               ");
		JPanel downloadedDatePanel = createLabelAndFieldCombo(leftSideOffset, ResBase.L_LAST_UPDATE + ":", m_updatedDate, false);
		JPanel datesPanel = PanelFactory.createEmptyPanel(0);
		datesPanel.setOpaque(false);
		datesPanel.add(creationDatePanel);
		datesPanel.add(downloadedDatePanel);
		
		// Row order: filler, sender row (view mode only), receiver row, dates (view mode, not in
		// the SD standalone build), filler, then notes and send options (send mode only).
		vertPanel.add(PanelFactory.createFillerY(15));
		if(m_isCaseViewMode)
			vertPanel.add(fromPanel);
		vertPanel.add(m_toPanel);
		// The inner check repeats the outer condition, so the dates are added exactly when the
		// outer test passes.
		if(!UITools.isSmileDesignStandalone() && m_isCaseViewMode)
		{
			if(!UITools.isSmileDesignStandalone())
				vertPanel.add(datesPanel);
		}
		vertPanel.add(PanelFactory.createFillerY(10));
		if(!m_isCaseViewMode)
			vertPanel.add(notesPanelOuter);
		
		// The option widgets are built in every mode so the getters and disableButtonsAndFields
		// find objects, but the panel is only added when composing.
		JPanel exportTypeOptionsPanel = createExportOptionButtons();
		
		// Small mode indents the options by 30 pixels instead of the label column width.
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
		// Width is the preferred width plus 10 pixels, height at most 32.
		m_openPatientBtn.setMaximumSize(new Dimension((int)m_openPatientBtn.getPreferredSize().getWidth() + 10, maxBtnHeight));
		m_openPatientBtn.setEnabled(false);
		
		m_caseViewStatusLabel = new JLabel(); 

		// Retry and download buttons start hidden; populateCaseInfoView decides per case status
		// whether to show them.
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
		
		// Both values are divided by 1024 before display; the percentage uses those quotients, so
		// 512 and 2048 give 25, and a zero maximum leaves it at 0 instead of dividing by zero.
		if(m_AccInfo != null)
		{	
		    try {
		    	int accountSize = m_AccInfo.getUsedSpaceBytes()/1024;
		    	int fullSize = m_AccInfo.getMaxSpaceBytes()/1024;
				int procent = 0;
				if(fullSize != 0)
					procent = (int) (100.0 *( (double)accountSize / fullSize ));
				
				final String sizeText = accountSize + " / " + fullSize + "  " + ResBase.L_MB +"  (" + procent + "%)";
				// The label text is set on the event thread.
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
			
		// Shared title labels; the layout below uses a different subset of them in each mode.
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
		
		// Built in every mode so the send and cancel fields exist, but only added to the panel
		// when composing.
		JPanel sendButtonsPanel = createSendButtonsPanel();
		
		// View mode rows in the right column: actions at row 0, status at row 1, package size at
		// row 2.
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
			// Send mode: send/cancel buttons, a vertical gap, then the quota row at grid row 1 and
			// the size-estimate row at grid row 2, since gridy is incremented before each row is
			// placed.
			vertPanel2.add(sendButtonsPanel);
			
			if(UITools.isSmileDesignStandalone())
				vertPanel2.add(PanelFactory.createFillerY(25)); 
			else
			{
				// Gap below the send buttons: 65 pixels in small mode, 75 otherwise.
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
		
		// The add-images button is always created so hideOptionsForTruAbutment and
		// disableButtonsAndFields find it, but it is shown only when composing outside the SD
		// standalone build.
		JPanel addImagesButtonPanel = createAddImagesButtonPanel();
		if(!m_isCaseViewMode && !UITools.isSmileDesignStandalone())
		{
			vertPanel2.add(PanelFactory.createFillerY(20));
			
			vertPanel2.add(addImagesButtonPanel);
			vertPanel2.add(PanelFactory.createFillerY(20));
		}
		else vertPanel2.add(PanelFactory.createFillerY(10));
		
		// The left column spans grid columns 0 and 1 and takes all extra width; the right column
		// sits in column 2, anchored to the top right.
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
	
		// Returns the titled outer panel; basePanel is its inner grid.
		return m_caseInfoPanel;
	}
	
    /**
     * Content flags of the case being built, set by updateCaseRelatedGUIComponents and read by
     * setSpecialSendOptionsEnabled.
     */
    boolean m_newCaseContains3D = false;
    boolean m_newCaseContainsSD = false;
    boolean m_newCaseContainsCADCAM = false;
	
	// Allow receiver selection modes 
	public void setReceiverSelectionEnabled(boolean isReplyMode) {
	
		// In reply or view mode receivers cannot be edited; in the else branch isReplyMode is
		// false, so both calls pass true.
		if (isReplyMode || m_isCaseViewMode) {
			m_SendToField.setEditable(false);
			m_selectContactBtn.setEnabled(false);
		}
		else {
			m_SendToField.setEditable(!isReplyMode);
			m_selectContactBtn.setEnabled(!isReplyMode);
		}
	}
	
	/**
	 * Leading glue pushes the label to the right edge of its grid cell.
	 */
	private JPanel createTitlePanel(JLabel label)
	{
		JPanel titlePanel = PanelFactory.createEmptyPanel(0);
		titlePanel.setOpaque(false);
		titlePanel.add(Box.createHorizontalGlue());
		titlePanel.add(label);

    	return titlePanel;
	}

	/**
	 * Builds the right-aligned "add images" button, which opens the image selector for the current
	 * patient.
	 */
	private JPanel createAddImagesButtonPanel()
	{
		JPanel addImagesButtonPanel = PanelFactory.createEmptyPanel(0);
		addImagesButtonPanel.setOpaque(false);
		m_addImagesButton = new JButton(ResBase.L_ADD_IMAGES_TO_CASE);
		// The text width is measured with the button's default font, before the 15-point font
		// below is applied.
		int textLength = UITools.calculateStringLength(ResBase.L_ADD_IMAGES_TO_CASE, m_addImagesButton.getFont());
		
		// Width is the text width plus 60 pixels of padding, height 36, fixed through all four
		// size setters.
		Dimension buttonDim = new Dimension(textLength + 60 , 36);
		m_addImagesButton.setPreferredSize(buttonDim);
		m_addImagesButton.setSize(buttonDim);
		m_addImagesButton.setMinimumSize(buttonDim);
		m_addImagesButton.setMaximumSize(buttonDim);
		Font defFont = m_addImagesButton.getFont();
		Font newFont = new Font(defFont.getName(), defFont.getStyle(), 15);
		m_addImagesButton.setFont(newFont);
		
		
		// The selector dialog is owned by the sender dialog when present, otherwise by the frame,
		// and gets this view so it can report back.
		m_addImagesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){ 
				// Show the image selector dialog for this patient
				if (m_cloudSenderDlg != null)
					m_allImagesDlg = new CloudImageSelectorDlg(m_cloudSenderDlg, m_App, m_cloudCaseManager.getPatient(), m_cloudCaseManager, CloudCaseView.this);
				else
					m_allImagesDlg = new CloudImageSelectorDlg(m_Frame, m_App, m_cloudCaseManager.getPatient(), m_cloudCaseManager, CloudCaseView.this);
				// The reference is cleared once setVisible returns.
				m_allImagesDlg.setVisible(true);
				m_allImagesDlg=null;
			}
		});
		
		addImagesButtonPanel.add(Box.createHorizontalGlue());
		addImagesButtonPanel.add(m_addImagesButton);
		addImagesButtonPanel.add(PanelFactory.createFillerX(30));

		return addImagesButtonPanel;
	}
	
	/**
	 * Labels maybe null
	 */
	private JPanel createLabelAndFieldCombo(int offsetMax, String string, JComponent component, boolean showBorder)	{
		// Builds one row: a filler that right-aligns the label to offsetMax, the label, then the
		// component inside a rounded or empty border.
		JPanel outerPanel = PanelFactory.createEmptyPanel(0);
		outerPanel.setOpaque(false);
		// A null caption gives a null label, and the row then holds only the component.
		JLabel label = generateTitleLabel(string);

		JPanel innerPanel2 = PanelFactory.createEmptyPanel(0);
		// The passed component itself is changed: it becomes transparent and gets 5 pixels of
		// padding.
		component.setOpaque(false);
		component.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		Border empty = BorderFactory.createEmptyBorder(1, 1, 1, 1);
	    Color disabledColor = TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR;
	    float borderLineThickness = 0.5f;
	    // With showBorder the component sits in a thin rounded outline in the titled-panel label
	    // color; otherwise only a 1-pixel empty margin.
	    if (showBorder)
	    	innerPanel2.setBorder(BorderFactory.createCompoundBorder(empty, RoundedBorder.createRoundedBorder(4, borderLineThickness, disabledColor, null)));
	    else
	    	innerPanel2.setBorder(empty);

		innerPanel2.setOpaque(false);
		innerPanel2.add(component);
		
		// With offsetMax 100 and a label 40 pixels wide, a 60-pixel filler comes first, so every
		// label ends at x = 100; offset 0 adds no filler.
		if (offsetMax != 0) {
			if (label != null) {
				int textLength = UITools.calculateStringLength(string, label.getFont());
				
				int offset = offsetMax - textLength;
				outerPanel.add(PanelFactory.createFillerX(offset));
			}
		}

		// The label gets its own panel with 1 pixel above and below.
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

	/**
	 * Returns null for a null caption; createLabelAndFieldCombo relies on that to build rows
	 * without a label.
	 */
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
	
	/**
	 * Stacks the case-info section above the timeline section; the first call also assigns
	 * m_caseInfoPanel and the widget fields.
	 */
	private JPanel createCaseInfoPanel()
	{
		JPanel m_baseCaseInfoPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_baseCaseInfoPanel.setOpaque(false);

		// CASE INFORMATION
		JPanel caseInfoPanel = caseInfoPanel();
		// The info section is added first, so it appears above the timeline.
		m_baseCaseInfoPanel.add(caseInfoPanel);

		// TimeLine selector Panel
		JPanel imageViewSelectorPanel = createTimelineOuterPanel();
		m_baseCaseInfoPanel.add(imageViewSelectorPanel);
		
		return m_baseCaseInfoPanel;
	}

	/**
	 * Wraps the timeline in a panel with a 1-pixel top line separating it from the case info.
	 */
	private JPanel createTimelineOuterPanel() {
		JPanel selectorPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		selectorPanel.setOpaque(false);

		JPanel caseTimelinePanel = createTimelineCasesPanel();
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
	
	/**
	 * Indicators started by timeline entries for waiting cases; each timeline rebuild and each
	 * createGUI call stops them and empties the list.
	 */
	private List<BusyIndicator> m_timelineBusyAnims = new ArrayList<BusyIndicator>();
	
	/**
	 * Stops every registered indicator, then forgets them.
	 */
	private void stopTimelineBusyAnims()
	{
		for (BusyIndicator anim : m_timelineBusyAnims)
			anim.stop();
		m_timelineBusyAnims.clear();
	}
	
	private JPanel createTimelineCasesPanel()
	{
		// Builds the titled, vertically scrolling container into which populateTimelineView puts
		// one row per multicase.
		m_caseTimelinePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_caseTimelinePanel.setOpaque(false);

		// The timeline title panel; its width is later read by populateTimelineView to size the
		// entries.
		TitledGridBagPanel innerGBPanel = new TitledGridBagPanel(null, ResBase.L_CLOUD_TIMELINE, null, 30);
		innerGBPanel.setOpaque(false);
		innerGBPanel.setTitleColor(LAFConstants.GREY6);
		innerGBPanel.setTopicFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 16));

		JPanel basePanel = innerGBPanel.getSelectionPanelGridbag();
		// The grid-bag layout of the titled panel is replaced by a vertical box so the scroll pane
		// fills it.
		basePanel.setLayout(new BoxLayout(basePanel, BoxLayout.Y_AXIS));

		m_timelineEntryPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_timelineEntryPanel.setOpaque(false);

		// Rows go into m_timelineEntryPanel inside this scroll pane; populateTimelineView saves
		// and restores its vertical position across rebuilds.
		m_timelineScrollPane = new JScrollPane();
		m_timelineScrollPane.getViewport().add(m_timelineEntryPanel);
		m_timelineScrollPane.getViewport().setOpaque(false);
		m_timelineScrollPane.getViewport().setBorder(null);
		m_timelineScrollPane.setBorder(null);
		m_timelineScrollPane.setCursor(null);
        // Never scrolls sideways, since entries are sized to the panel width; vertical scrolling
        // moves 16 pixels per unit.
        m_timelineScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        m_timelineScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        m_timelineScrollPane.setOpaque(false);
        m_timelineScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        
        basePanel.add(m_timelineScrollPane);

		m_caseTimelinePanel.add(innerGBPanel);
		m_caseTimelinePanel.getSize();
		return m_caseTimelinePanel;
	}
	
	
	/**
	 * Builds the send-target radio buttons and their dependent options. The widgets that the
	 * listeners touch are all created before the first selection change at the end, which fires
	 * those listeners.
	 */
	private JPanel createExportOptionButtons()
	{
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		JPanel sendToRomexisCbPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		sendToRomexisCbPanel.setOpaque(false);
		
		m_SendToAnotherRomexis = new JRadioButton(ResBase.L_SEND_TO_ROMEXIS);
		m_SendToAnotherRomexis.setOpaque(false);
		
		// A ChangeListener fires on every change of the button model, not only on selection, so
		// updateSizeFields can run several times per click.
		m_SendToAnotherRomexis.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent arg0) {
		    	// The compatibility checkbox is usable only when replying with
		    	// m_SendToAnotherRomexis selected.
		    	boolean isReplyMode = (m_cloudCaseManager != null) ? m_cloudCaseManager.isReplyMode() : false;

		    	if (m_SendToAnotherRomexis.isSelected()) {
					m_bwCompatibilityCb.setEnabled(isReplyMode);
				}
				else {
					m_bwCompatibilityCb.setEnabled(false);
				}
		    	
		    	updateSizeFields();
			}});
		
		// Starts unselected; the real default is set after the button group exists, when every
		// widget its listener touches has been created.
		m_SendToAnotherRomexis.setSelected(false);
		sendToRomexisCbPanel.add(m_SendToAnotherRomexis);
		
		m_selectBwConpatibilityPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_selectBwConpatibilityPanel.setOpaque(false);
		
		// Ticking or unticking it re-estimates the package size.
		m_bwCompatibilityCb = new JCheckBox(ResBase.L_BW_COMPATIBILITY_MODE);
		m_bwCompatibilityCb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent)
			{
				updateSizeFields();
			}
		});
		
		m_bwCompatibilityCb.setVisible(true);
		// Ticked by default, so the estimate starts with the non-incremental package.
		m_bwCompatibilityCb.setSelected(true);
		
		m_selectBwConpatibilityPanel.add(PanelFactory.createFillerX(25));
		m_selectBwConpatibilityPanel.add(m_bwCompatibilityCb);
		
		JPanel emailLinkCbPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		emailLinkCbPanel.setOpaque(false);
		
		m_SendAsEmailLink = new JRadioButton(ResBase.L_SEND_EMAIL_DL_LINK);
		m_SendAsEmailLink.setOpaque(false);
		// The email-link option enables the viewer box and the format, SD and CAD/CAM combos;
		// deselecting it also unticks the viewer.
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
					// Unticking the viewer here removes its fixed estimate from the next size
					// calculation.
					m_IncludeViewerBox.setEnabled(false);
					m_IncludeViewerBox.setSelected(false);
					m_ExportFormatCombo.setEnabled(false);
					m_SDExportOptionsCombo.setEnabled(false);
					m_CadCamExportOptionsCombo.setEnabled(false);
				}
				updateSizeFields();
			}});
		
		// Starts unselected, which fires no event since the state does not change.
		m_SendAsEmailLink.setSelected(false);
		emailLinkCbPanel.add(m_SendAsEmailLink);
		
		JPanel image2dFormatCbPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		image2dFormatCbPanel.setOpaque(false);
		
		// The format combo is created inside this call, so it can only be disabled afterwards.
		m_image2dFormatPanel = createElinkExportFormatSelectionButtons();
		m_ExportFormatCombo.setEnabled(false);
		
		image2dFormatCbPanel.add(PanelFactory.createFillerX(25));
		image2dFormatCbPanel.add(m_image2dFormatPanel);
		
		JPanel includeViewerCbPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		includeViewerCbPanel.setOpaque(false);
		
		// Its label marks it as meant only for one operating system.
		m_IncludeViewerBox = new JCheckBox(ResBase.L_INCLUDE_ROMEXIS_VIEWER + " (" + ResBase.L_ONLY_FOR_WINDOWS + ")");
		
		m_IncludeViewerBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent)
			{
				updateSizeFields();
			}
		});

		// Starts unticked and disabled until the email-link option is chosen.
		m_IncludeViewerBox.setSelected(false);
		m_IncludeViewerBox.setEnabled(false);
		includeViewerCbPanel.add(PanelFactory.createFillerX(25));
		includeViewerCbPanel.add(m_IncludeViewerBox);
		
                JPanel processedChBPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		processedChBPanel.setOpaque(false);
		
		// Has no listener of its own; choosing it still fires the change listener of the radio
		// that gets deselected.
		m_SendToMobile = new JRadioButton(ResBase.L_SEND_TO_MROMEXIS_MOBILE);
		m_SendToMobile.setOpaque(false);
		processedChBPanel.add(m_SendToMobile);
                
                
                JPanel reverseCharceSendChBPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		reverseCharceSendChBPanel.setOpaque(false);
                
                // Its enabled state is driven by the receiver field's document listener.
                m_sendAsReverseCharged = new JCheckBox(ResBase.L_REVERSE_CHARGED);
                reverseCharceSendChBPanel.add(m_sendAsReverseCharged);
		
		JPanel cadcamOptionsChBPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		cadcamOptionsChBPanel.setOpaque(false);
		// setEnabled on a JPanel does not change its children; the CAD/CAM combo is disabled
		// separately when it is created.
		m_cadcamButtonsPanel = createCadCamSelectionButtons();
		m_cadcamButtonsPanel.setEnabled(false);
		cadcamOptionsChBPanel.add(PanelFactory.createFillerX(25));
		cadcamOptionsChBPanel.add(m_cadcamButtonsPanel);

		JPanel sdOptionsChBPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		sdOptionsChBPanel.setOpaque(false);
		m_sdSelectionButtonPanel = createSDselectionButtons();
		m_sdSelectionButtonPanel.setEnabled(false);
		
	    // No indent in the SD standalone build, where this is the only option row.
	    if (!UITools.isSmileDesignStandalone())
			sdOptionsChBPanel.add(PanelFactory.createFillerX(25));

		sdOptionsChBPanel.add(m_sdSelectionButtonPanel);
		
		// The group makes the three send targets mutually exclusive.
		ButtonGroup sendOptionGroup = new ButtonGroup();
		sendOptionGroup.add(m_SendToAnotherRomexis);
		sendOptionGroup.add(m_SendAsEmailLink);
		sendOptionGroup.add(m_SendToMobile);
		
		// Selecting the default now fires the listeners, which set the dependent widgets and start
		// a size estimate.
		m_SendToAnotherRomexis.setSelected(true);
		
		// Applies the reply-mode and content rules to the fresh widgets.
		setSpecialSendOptionsEnabled();
                
                // The SD standalone build shows only the SD options; every build shows the
                // reverse-charged row.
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
                
		// Returns early for m_isTruAbutmentExport so the hidden options keep their state.
		if (m_isTruAbutmentExport) {
			RxLogWriter.writeLogMsg("Prevent showing send options for TruAbutment Send");
			return;
		}
                
                
		// Without a manager the rules for a fresh send apply.
		boolean isReplyMode = (m_cloudCaseManager != null) ? m_cloudCaseManager.isReplyMode() : false;

		// A reply always goes to m_SendToAnotherRomexis, with the compatibility choice open and
		// the other targets locked.
		if (isReplyMode) {
			m_SendToAnotherRomexis.setSelected(true);
			m_bwCompatibilityCb.setEnabled(true);
                        
			m_SendAsEmailLink.setEnabled(false);
                        m_SendToMobile.setEnabled(false);
		}
		else {
                    // A fresh send keeps the compatibility checkbox ticked and locked, so the
                    // non-incremental estimate is used.
                    m_bwCompatibilityCb.setSelected(true);
                    m_bwCompatibilityCb.setEnabled(false);

                    m_SendAsEmailLink.setEnabled(true);

                    // mobile sending is not allowed for cases with 3D or CAD/CAM content
                    boolean sendToRxSelected = m_SendToAnotherRomexis.isSelected() || 
							       (m_SendToMobile.isSelected()  && (m_newCaseContains3D || m_newCaseContainsCADCAM)); 
                    // Keeps m_SendToAnotherRomexis selected if it already was, and switches to it
                    // when mobile was chosen but the case now holds 3D or CAD/CAM content;
                    // selecting it deselects mobile through the group.
                    m_SendToAnotherRomexis.setSelected(sendToRxSelected); 
                    m_SendToMobile.setEnabled(!m_newCaseContains3D && !m_newCaseContainsCADCAM); 

		}
		// special rules for SD
		// Show CadCam and SD options only for new exports (not for reply messages or case review)
		boolean isNewExport = ((!isReplyMode) && (!m_isCaseViewMode));
		
		// SD and CAD/CAM option rows appear only for a new export, not a reply or a view, and only
		// when the case being built holds that kind of content.
		m_sdSelectionButtonPanel.setVisible(m_newCaseContainsSD && isNewExport);
		m_cadcamButtonsPanel.setVisible(m_newCaseContainsCADCAM && isNewExport);
	}

	// Hides every send option that does not apply to a TruAbutment export
	private void hideOptionsForTruAbutment()
	{
		// Hides every option row, field and label that does not apply to an m_isTruAbutmentExport
		// send; it needs the widgets from createGUI(false), and hiding one twice has no further
		// effect.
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
		// Also hides the contacts panel, which is a separate window-level component.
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

	/**
	 * Builds the label and combo that choose the 2D image format for email-link sends.
	 */
	private JPanel createElinkExportFormatSelectionButtons() 
	{
		JPanel basePanel = PanelFactory.createEmptyPanel(0);
		basePanel.setOpaque(false);
		
		JLabel formatLabel = new JLabel("2D " + ResImg.L_IMAGE_FORMAT + ":");
		formatLabel.setOpaque(false);
		basePanel.add(formatLabel);		
		
		// Creates the combo field here; the caller disables it right after.
		m_ExportFormatCombo = new JComboBox<>(EXPORT_FORMAT_OPTIONS);
		m_ExportFormatCombo.setOpaque(false);

		// Minimum, maximum and preferred sizes are pinned to the preferred size so the box layout
		// cannot stretch the combo.
		Dimension cbs = m_ExportFormatCombo.getPreferredSize();
		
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
		
		// Starts disabled; the email-link listener enables it.
		m_CadCamExportOptionsCombo = new JComboBox<>(CADCAM_EXPORT_OPTIONS);
		m_CadCamExportOptionsCombo.setOpaque(false);
		m_CadCamExportOptionsCombo.setEnabled(false);
		
		Dimension cbs = m_CadCamExportOptionsCombo.getPreferredSize();
		
		m_CadCamExportOptionsCombo.setMinimumSize(cbs);
		m_CadCamExportOptionsCombo.setMaximumSize(cbs);
		m_CadCamExportOptionsCombo.setPreferredSize(cbs);
		m_CadCamExportOptionsCombo.setSize(cbs);		
		// Any change of the CAD/CAM format re-estimates the package size.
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
		
		// In the SD standalone build the SD combo is always active and the size estimate starts at
		// once, since no email-link radio exists there to enable it.
		if ( UITools.isSmileDesignStandalone()) {
			m_SDExportOptionsCombo = new JComboBox<>(SD_EXPORT_OPTIONS_SD_ONLY);
			m_SDExportOptionsCombo.setEnabled( true);
			onSDSelectionChanged();	
		}
		else {
			// Elsewhere it stays disabled until the email-link option is chosen.
			m_SDExportOptionsCombo = new JComboBox<>(SD_EXPORT_OPTIONS);
			m_SDExportOptionsCombo.setEnabled( false);
		}

		m_SDExportOptionsCombo.setOpaque(false);
		Dimension cbs = m_SDExportOptionsCombo.getPreferredSize();
		
		m_SDExportOptionsCombo.setMinimumSize(cbs);
		m_SDExportOptionsCombo.setMaximumSize(cbs);
		m_SDExportOptionsCombo.setPreferredSize(cbs);
		m_SDExportOptionsCombo.setSize(cbs);	
		
		// Any change of the SD option re-estimates the package size.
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
	 * Send button 60x70 with its icon above the text; cancel button 60x30.
	 */
	Dimension SEND_BUTTON_DIMS = new Dimension( 60,70);
	Dimension SMALL_BUTTON_DIMS = new Dimension( 60,30);

	private JPanel createSendButtonsPanel()
	{
		// Builds the send and cancel buttons stacked vertically, right-aligned with a 32-pixel
		// right margin.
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
				// Reverse charging is requested when the checkbox is ticked, or always for an
				// m_isTruAbutmentExport send.
				m_cloudCaseManager.onSendNormal( m_sendAsReverseCharged.isSelected() || m_isTruAbutmentExport);
			}
		});
		
		m_SendButton.setEnabled(true);
		
		// Cancel asks for confirmation before discarding the export data.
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

		sendOrCancelPanel.add( Box.createHorizontalGlue());						
		
		sendOrCancelInnerPanel1.add( m_SendButton);			
		sendOrCancelInnerPanel1.add( Box.createVerticalGlue());
		
		sendOrCancelInnerPanel1.add( PanelFactory.createFillerY(5));
		sendOrCancelInnerPanel1.add( Box.createVerticalGlue());		
		sendOrCancelInnerPanel1.add(m_CancelExportButton);		
		

		sendOrCancelPanel.add(sendOrCancelInnerPanel1);
		sendOrCancelPanel.add(PanelFactory.createFillerX(32 ));

		return sendOrCancelPanel;
	}		

	/**
	 * Returns true only when the user confirms; then the export data is torn down and the view is
	 * closed with no chain, so the manager opens its view with null.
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
		// Fetches the contacts off the event thread, then hands the same list to both the popup
		// and the contacts panel on the event thread.
		Thread updContectListThread = new Thread(new Runnable(){
			@Override
			public void run()
			{
				final List<CloudContact> contactList = m_CloudServices.getContactList();
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						setContactList(contactList);
						m_cloudContacts.setContactList(contactList);
					}
				});
			}
		});

		updContectListThread.start();
	}

	/**
	 * Replaces the stored list and rebuilds the popup; contacts whose status is 3 stay in
	 * m_contactList but get no menu item.
	 */
	public void setContactList(List<CloudContact> contactList)
	{
		m_contactList = contactList;
		m_EmailList.removeAll();
		ButtonGroup group = new ButtonGroup();
		if (contactList != null) {
			for (CloudContact contact : contactList) {
				// Every kept contact gets an item labelled with its alternate email and wired to
				// the shared append listener.
				if(contact.getStatus() != 3) {
					String email = contact.getAltEmail();
					JMenuItem item = new JMenuItem(email);	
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
		// The send button is disabled only when it exists and is visible, so a hidden one is left
		// as it is.
		JOptionPane.showMessageDialog(null, ResBase.ERR_CONNECTION_ERROR, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);	
		if (m_SendButton != null && m_SendButton.isVisible()) {
			m_SendButton.setEnabled(false);
		}
	}

	/**
	 * Synchronized so overlapping refreshes do not interleave. A mode change triggers a full
	 * rebuild; otherwise only the send-option rules are reapplied before the case data is filled
	 * in.
	 */
	@Override
	public synchronized void populateCaseToView( CloudMultiCaseChain multiCaseChain, boolean isViewCaseMode)
	{ 		
		if (m_isCaseViewMode != isViewCaseMode) {			
			changeViewMode( isViewCaseMode);
		} 
		else {			
			setSpecialSendOptionsEnabled();
		}		
		// Header first, then the timeline; both take the same chain.
		populateCaseInfoView( multiCaseChain);
		populateTimelineView( multiCaseChain);
		
		// The compatibility checkbox shows only while composing, outside the SD standalone build
		// and outside the m_isInModelAnalyzerExportMode export.
		boolean setBwCompatibilityVisible = !m_isCaseViewMode && !UITools.isSmileDesignStandalone() && !m_isInModelAnalyzerExportMode; 
		m_bwCompatibilityCb.setVisible( setBwCompatibilityVisible);
		validate();
		repaint();
	}
	
	/**
	 * ID of the case last shown, written by populateCaseInfoView; the receivers thread compares
	 * against it to drop results that arrive after the user moved to another case.
	 */
	String currentCaseId = "";
	
	/**
	 * Populates case info view with the given case chain.
	 * @param multiCaseChain Case chain to display
	 */
	private void populateCaseInfoView(final CloudMultiCaseChain multiCaseChain) {
		// A null chain leaves the header unchanged.
		if (multiCaseChain == null) {
			RxLogWriter.writeLogMsg("Populate CaseInfo View: case was null");
			return;
		}
		// Falls back from the latest existing sub-case to the latest sub-case to the oldest, so
		// latestExistingCase is non-null whenever firstCase is.
		CCloudCase firstCase = multiCaseChain.getOldestSubCase();
		CCloudCase latestCase = multiCaseChain.getLatestSubCase();
		CCloudCase latestExistingCaseTest = multiCaseChain.getLatestExistingSubCase(); // gets latest "existing" sub case
		final CCloudCase latestExistingCase = latestExistingCaseTest != null ? latestExistingCaseTest :  latestCase != null ? latestCase : firstCase;
		
		// Because of that fallback, this condition holds exactly when the chain has an oldest
		// sub-case.
		if (firstCase != null && (latestCase != null || latestExistingCase != null)) {
			// Store current case Id
			currentCaseId = latestExistingCase != null ? latestExistingCase.getCaseId() : latestCase.getCaseId();
			String dispID = "";
			Person localPerson = latestExistingCase != null ? latestExistingCase.getPatient() : latestCase.getPatient();
			
			if (localPerson != null) {
				// A global setting picks which patient ID is shown: 0 gives the external ID, 1 the
				// other ID, any other value the numeric person ID.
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
			
			// The title reads "name - ID", taken from the latest sub-case when there is one.
			m_caseInfoPanel.setTitleText(patientNameStr);
			
			// Shows the sender of the latest existing sub-case.
			if (latestExistingCase != null) {
				m_fromField.setText(latestExistingCase.getSenderEmail());					
			}
			
			// Receivers are resolved on a separate thread because generateReceiversListString may
			// ask the cloud for the receiver list.
			Thread updateReceiversThread = new Thread() {
				
				@Override
				public void run() {
					// Set receiver email field
					String currentReceiverText = m_SendToField.getText();
					String receiverEmails = "";
					// Reply mode counts only when composing; in view mode it is always false here.
					boolean isReplyMode = !m_isCaseViewMode && m_cloudCaseManager != null ? m_cloudCaseManager.isReplyMode() : false;
					
					CCloudCase contactCase = latestExistingCase != null ? latestExistingCase : latestCase;
					
					// While composing a fresh send, any receivers the user already typed are kept;
					// otherwise the list comes from the case.
					if(!isReplyMode && !CloudCaseView.this.m_isCaseViewMode && currentReceiverText != null && !currentReceiverText.isEmpty()){
						// Keep the receivers already entered
						receiverEmails = currentReceiverText;
					} else {
						receiverEmails = generateReceiversListString(contactCase, isReplyMode);
					}
					
					// Check so we only update the receivers if still on the same case
					if (currentCaseId != null && !currentCaseId.isEmpty() && contactCase != null && currentCaseId.equalsIgnoreCase(contactCase.getCaseId())) {
						// Written only when the shown case is still the one this thread started
						// for: if the user switches from case A to case B before A's fetch
						// returns, A's receivers are dropped.
						setSendToFieldText(receiverEmails);
					} else {
						System.out.println("Case changed (was:" + currentCaseId + "), not updating receiver field with... " + receiverEmails);
					}
				}
				
			};
			
			updateReceiversThread.start();
									
			if (latestExistingCase != null) {
				// A sub-case with internal status 26, 22 or 30 overrides the latest case's status
				// text; when several match, the last one in the chain's order wins.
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
			// A sent case with internal status 35 gets the retry button instead of the download
			// button.
			if (latestExistingCase != null) {
				if (latestExistingCase.isSentCase() && internalStatus == 35) {
					// Remove listeners
					for (ActionListener actionListener : m_RetryButton.getActionListeners()) {
						// Old listeners are removed first, so repeated refreshes do not stack
						// several retry actions.
						m_RetryButton.removeActionListener(actionListener);
					}
					
					// Add listener
					m_RetryButton.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent e) {
							// The status is read on the event thread when clicked; the thread
							// retries only if it is still 35 and then hides the button.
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
					
					// Receiving cases always show the download button; it is enabled for internal
					// status 25, 28 or 29 and disabled otherwise.
					if (latestExistingCase.isReceivingCase()) {
						m_DownloadImportButton.setVisible(true);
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
							// Old listeners are removed so each click runs only the current case's
							// action.
							m_DownloadImportButton.removeActionListener(actionListener);
						}
						// Add listener
						m_DownloadImportButton.addActionListener(new ActionListener() {								
							@Override
							public void actionPerformed(ActionEvent e) {
								// Uses the status captured when the view was filled, not re-read
								// at click time; only status 25 requests a download, the others
								// import or open.
								boolean download = internalStatus == 25;
								onDownloadImportOpen(download, latestExistingCase);
							}
						});
					}					
				}
			}
			
			// Creation date
			String creationDate = firstCase.getCreateDateStr() != null ? firstCase.getCreateDateStr() + " " + firstCase.getCreateTimeStr() : "       ";
			// Shows "date time" of the oldest sub-case, or blanks when it has no date string.
			m_creationDate.setText(creationDate);
			
			// Updated date
			String updateDate = latestExistingCase != null ? latestExistingCase.getCreateDateStr() + " " + latestExistingCase.getCreateTimeStr() : "       ";
			// Date and time of the latest existing sub-case.
			m_updatedDate.setText(updateDate);
			
			// Set description
			String currentDescription = m_NotesTextArea.getText();
			String description = "";
			// In view mode the case description always replaces the text; while composing, text
			// the user typed is kept and the description fills only an empty area.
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
					// Opens the oldest sub-case's patient through the input handler; without one
					// only a log line is written.
					CPatient cpatient = firstCase.getCPatient();
					
					if (cpatient != null) {
						System.out.println("Opening patient " + cpatient.getLastName());
						m_cloudInputHandler.openPatient(cpatient);
					} else {
						RxLogWriter.writeLogMsg("Not able to open patient (NA)!");
					}
				}
			});
			// Enabled exactly when the oldest sub-case has a CPatient.
			m_openPatientBtn.setEnabled(firstCase != null && firstCase.getCPatient() != null);
			
			// Refreshes the size labels for the case just shown.
			updateSizeFields();
		}
	}
	
	/**
	 * Sets the text of receiver field
	 * @param receiverEmails
	 */
	public void setSendToFieldText(String receiverEmails) {
		// Setting the text fires the document listener, so the reverse-charged checkbox is
		// re-evaluated on each write.
		m_SendToField.setText(receiverEmails);
	}
	
	public String getSendToFieldText() {
		// Returns "" before the receiver field has been built.
		return m_SendToField != null ? m_SendToField.getText() : "";
	}

	/**
	 * Builds a "; "-joined receiver list from the case. With moveSenderToReceivers and a current
	 * user who is not the sender, the original sender is added and the current user removed, so a
	 * reply goes to everyone else.
	 */
	private String generateReceiversListString(CCloudCase latestCase, boolean moveSenderToReceivers) {
		
		String receiverEmails = "";
		
		if (latestCase != null) {
			// Works on a copy, so the removals below never change the case's own map.
			HashMap<String, String> receiverEmailMap = latestCase.getCaseReceivers() != null ? new HashMap<String, String>(latestCase.getCaseReceivers()) : new HashMap<String, String>(); // make copy of case receiver hashmap
			
			// If not found, request for receivers list from server
			if (receiverEmailMap == null || receiverEmailMap.isEmpty() || receiverEmailMap.keySet() == null || receiverEmailMap.size() < 2) {
				m_cloudCaseManager.fetchCaseReceiversFromCloud(latestCase);				
				receiverEmailMap = latestCase.getCaseReceivers() != null ? new HashMap<String, String>(latestCase.getCaseReceivers()) : null;
			}
			
			if (receiverEmailMap != null && receiverEmailMap.keySet() != null) {

				// Current user's email as known to the cloud services, compared without case
				// below.
				String currentUserEmail = m_CloudServices.getCurrentUser();
				
				// Example: sender s@x, receivers {me@y, t@z}, current user me@y gives {t@z, s@x};
				// the sender is added with the value "0" only when missing.
				if (moveSenderToReceivers && !currentUserEmail.equalsIgnoreCase(latestCase.getSenderEmail())) {
					// Add back the original sender to the receiver list
					if (!receiverEmailMap.containsKey(latestCase.getSenderEmail())) {						
						receiverEmailMap.put(latestCase.getSenderEmail(), "0");
					}
					
					// remove the current user from the list
					Iterator it = receiverEmailMap.entrySet().iterator();
				    // The iterator's remove is used so entries can be dropped while iterating.
				    while (it.hasNext()) {
				        Map.Entry pair = (Map.Entry)it.next();
				        String email = (String) pair.getKey();
				        
				        // A null key is removed before it could be compared.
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
				
					// HashMap iteration order decides the order of the joined addresses.
					for (String email : receiverEmailMap.keySet()) {
						if (!receiverEmails.isEmpty()) {
							receiverEmails += "; ";
						}
						
						receiverEmails += email;
					}
			}
			
			// With no receivers found, the case's own receiver email is returned instead.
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
		
		// The input handler does the work on a new thread; the button is disabled at once on the
		// caller's thread and re-enabled afterwards only if the case status allows another action.
		Thread dlImportOpenThread = new Thread() {

			@Override
			public void run() {
				// Handle download and import
				m_cloudInputHandler.onDownloadImportOpen(onDownload, caseObj);
				// Status after the handler ran: 25, 28 or 29 re-enable the button.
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
    
    // size variables
    Dimension TIMELINE_DATA_PANEL_DIMS = new Dimension(300, 100);
	/**
	 * Its height, 130, is the minimum height of a timeline entry; its width is only a starting
	 * value for m_timelineEntryOuterSize.
	 */
	Dimension EMPTY_PANEL_DIMS = new Dimension(890, 130);
    /**
	 * This is replaced on each timeline rebuild with a width taken from the timeline panel.
     * Its width sets the half width of each part of an entry, and its height is the lowest height
     * an entry gets. Assign it before init() runs.
     */
    Dimension m_timelineEntryOuterSize = EMPTY_PANEL_DIMS;
	
	/**
	 * Each content button is fixed at 120x72, and addImageEntryToPanel counts 120 pixels per
	 * button when filling rows.
	 */
	Dimension TIMELINE_BUTTON_DIMS = new Dimension(120, 72);
    /**
	 * This is 100 - 28 = 72.
     * Thumbnails are scaled so that their height is 28 pixels less than the panel height.
	 * The scaled icon is 28 pixels shorter than the timeline data panel.
     * Field initializers run in declaration order, so this must stay below
     * TIMELINE_DATA_PANEL_DIMS. With its height of 100 this gives 100 - 28 = 72 pixels for every
     * content icon.
     */
    final double ICON_HEIGHT = TIMELINE_DATA_PANEL_DIMS.getHeight() - 28;
	final int TIMELINE_THUMBNAIL_DIVIDER = 10;
	
	/**
	 * Populate timeline view with timeline entries
	 * @param cloudCaseChain
	 */
	private void populateTimelineView(CloudMultiCaseChain cloudCaseChain) {			
		// Clears the old rows and stops their busy animations before building new ones.
		m_timelineEntryPanel.removeAll();		
		stopTimelineBusyAnims();
		// Entry width is the timeline panel width minus 150: 1040 gives 890, and each entry wing
		// then gets 890 / 2 - 20 = 425 pixels.
		Dimension timelineEntryPanelSize = m_caseTimelinePanel.getSize();
		System.out.println("timelineEntryPanelSize: " + timelineEntryPanelSize);		
		// Before the panel has been laid out its width is 0, giving -150 here; countLines then
		// logs an unexpected width and counts no wrapped lines.
		m_timelineEntryOuterSize = new Dimension((int)timelineEntryPanelSize.getWidth() -150, (int) EMPTY_PANEL_DIMS.getHeight());						
		// The scroll position is saved so the rebuild does not jump back to the top.
		final int scrollpaneVal = m_timelineScrollPane != null ? m_timelineScrollPane.getVerticalScrollBar().getValue() : 0;
		
		if (cloudCaseChain != null) {
			// Newest first: index 0 is the latest multicase, and the last index the oldest.
			ArrayList<CCloudMultiCase> reversedMultiCaseList = cloudCaseChain.getOrderedMultiCaseList(true);
			
			if (reversedMultiCaseList != null && !reversedMultiCaseList.isEmpty()) {	
				CCloudCase latestCase = cloudCaseChain.getLatestSubCase();
				// Date of the latest sub-case, compared by addNewTimelineEntry.
				m_previousTimeStr = latestCase != null ? latestCase.getCreateDateStr() : "N/A";				
				for (int i = 0; i < reversedMultiCaseList.size(); i++) {					
					CCloudMultiCase timelineEntry = reversedMultiCaseList.get(i);
					
					// Create new timeline entry
					ArrayList<CCloudCase> casesPerTimelineEntry = timelineEntry.getOrderedCaseList(true);
					
					if (casesPerTimelineEntry != null && !casesPerTimelineEntry.isEmpty()) {
						// Flags the first row as latest and the last as oldest, so the connector
						// line is left out above the first and below the last.
						addNewTimelineEntry(casesPerTimelineEntry, false, i == 0, i == reversedMultiCaseList.size() - 1);
					}					
				}
			}
		}
		
		// Lays out the new rows before the scroll position is restored.
		m_timelineEntryPanel.validate();
		
		// Restore the previous scroll position
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {				
				// Runs after the queued layout, so the restored value refers to the new content
				// height.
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
		// Uses the first sub-case for the date and sender; an empty list gives null, and the row
		// creation below then fails.
		String dateStr = caseZero != null ? caseZero.getCreateDateStr() : "N/A";

		if (dateStr != null && !dateStr.isEmpty() && !dateStr.equalsIgnoreCase(m_previousTimeStr)) {
			dateStr = m_previousTimeStr;
		}
		
		// Determine if case is from self or other doctor
		int caseOwnerIndication = CASE_OWNER_OTHER;
		// An entry is drawn as the current user's own when the sender email equals the current
		// user's ignoring case and surrounding spaces, or when it has no sender email at all; an
		// unknown current user makes every sent entry "other".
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
	
		// Prepending: the existing rows are saved, the panel is emptied, the new row is added, and
		// the old rows are added back after it.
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
			// Normal case: the row is appended at the bottom.
			JPanel caseBoxRow = createCaseBoxRow(entry, caseZero.getCreateDateStr(), caseZero.getCreateTimeStr(), isLatestCase, isOldestCase);
			m_timelineEntryPanel.add(caseBoxRow);
		}
	}

	/**
	 * Owner values passed to CloudTimelineEntry; 0 selects the grey own-case styling, any other
	 * value the tinted one.
	 */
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
		// A row is a left wing with the date and connector lines, then the entry box; the entry's
		// height goes into the connector so the line segments meet between rows.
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
		// A 10-pixel filler sits to the left of the date column.
		datePanelOuterY.add(datePanel);
		datePanelOuterX.add(PanelFactory.createFillerX(10));
		datePanelOuterX.add(datePanelOuterY);
		
		leftWingPanel.add(datePanelOuterX);

		JPanel centerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		centerPanel.setOpaque(false);
		centerPanel.setAlignmentX(0.5f);

		rowPanel.add(leftWingPanel);
		// Glue after the date column pushes the entry box to the right of it.
		leftWingPanel.add(Box.createHorizontalGlue());

		rowPanel.add(centerPanel);
		centerPanel.add(entryPanel);		
		
		return rowPanel;
	}
	
	/**
	 * Date cell 110x30; its half width places the vertical connector line.
	 */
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
		if (date != null || time != null) {

			date = date != null ? date : "";
			time = time != null ? time : "";
			dateTimeStr = date + " " + time;
		}
		
		JPanel innerDatePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		innerDatePanel.add(new JLabel(dateTimeStr));
		// Offset 10 with a blank caption yields a small left pad and no visible label.
		JPanel datePanel = createLabelAndFieldCombo (10, " ", innerDatePanel  ,  false);				
		datePanel.setOpaque(false);
		innerDatePanel.setMinimumSize(DATE_TIME_PANEL_DIM);
		
		JPanel centerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		centerPanel.setOpaque(false);
		JPanel centerPanelInner = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		centerPanelInner.setOpaque(false);
		centerPanel.setAlignmentX(0.5f);
		centerPanel.add(centerPanelInner);
		// Each connector half is half the entry height minus 15: an entry 130 high gives 50 + 30 +
		// 50 = 130, so the lines reach the rows above and below.
		int newHeight = elementHeight/2 - 15;
		
		Dimension SEPARATOR_PANEL_DIM_UPPER = new Dimension ((int)DATE_TIME_PANEL_DIM.getWidth(), newHeight);
		Dimension SEPARATOR_PANEL_DIM_LOWER = new Dimension ((int)DATE_TIME_PANEL_DIM.getWidth(), newHeight);
		
		JPanel upper = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		upper.setOpaque(false);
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
		
		// A 60-pixel filler (110 / 2 + 5) places the line under the middle of the date cell.
		upper.add(PanelFactory.createFillerX(DATE_TIME_PANEL_DIM.width / 2 + 5));
		
		// Line up to the newer entry
		if (!isLatestCase) {
			// The latest entry has nothing above it, so it gets no upper line.
			upper.add(vertSeparator1);
		}
		
		JSeparator vertSeparator2 = new JSeparator(JSeparator.VERTICAL);
		lower.add(PanelFactory.createFillerX(DATE_TIME_PANEL_DIM.width / 2 + 5));
		
		// Line down to the older entry
		if (!isOldestCase) {
			// The oldest entry has nothing below it, so it gets no lower line.
			lower.add(vertSeparator2);
			
		}
		
		// Upper line, date cell, lower line, stacked top to bottom.
		centerPanelInner.add(upper);
		centerPanelInner.add(datePanel);
		centerPanelInner.add(lower);
		timelineVisualizerPanelOuter.add(centerPanel);
		
		return timelineVisualizerPanelOuter;
	}

    /**
     * Builds a grey thumbnail from one frame of a 3D volume, scaled to ICON_HEIGHT; returns null
     * when no usable pixel data can be found, and the caller then shows the placeholder icon.
     */
    private ImageIcon generate3dThumbnail(ImageIcon imIcon, CImage cimage) {
        if (cimage == null) {
            return null;
        }
        CImage prevImage = null;
        // Without loaded pixels the imaging proxy is asked for a preview image, whose raw image is
        // used instead.
        RawImage r = cimage.getRawImage();
        if (r == null || r.getWidth() < 1 || r.getHeight() < 1) {
            try {
                prevImage = m_ImagingProxy.getPreviewCImage(cimage, -1);
                if (prevImage != null) {
                    r = prevImage.getRawImage();
                }
            } catch (Exception e) {
                RxLogWriter.writeLogMsg("Error fetching preview image from DB: " + e.getMessage());
                e.printStackTrace();
            }

        }

        // Both checks below return null with a log line when the volume is missing or has no
        // 16-bit data.
        if (r == null) {
            RxLogWriter.writeLogMsg("Unable to populate 3D volume preview image, raw im null");
            return null;
        }
        if (r == null || r.getWidth() <= 1 || r.getHeight() <= 1 || r.getData16() == null || r.getData16()[0] == null) {
            RxLogWriter.writeLogMsg("failed to generate 3D preview");
            return null;
        }
        // Frame choice: max = frames - 1, sel = max - max / 2; 10 frames give max 9 and sel 5, one
        // frame gives 0.
        short rdata16[] = r.getData16()[0];
        int max = r.getNumFrames() - 1;
        int midval = (max / 2);
        int sel = max - midval;

        // Clamped to the valid range; if the chosen frame has no data, frame 0 stays in use.
        if (sel >= r.getNumFrames()) {
            sel = r.getNumFrames() - 1;
        }
        if (sel < 0) {
            sel = 0;
        }
        if (r.getData16()[sel] != null) {

            rdata16 = r.getData16()[sel];
        }

        // An empty frame falls back to width times height for the buffer size.
        int bblen = rdata16.length;
        if (bblen < 1) {
            bblen = r.getWidth() * r.getHeight();
        }

        // The buffer has height extra bytes beyond the pixel count; bytes not written stay 0.
        byte buf[] = new byte[bblen + r.getHeight()];

        // Maps each value to 0..255: negatives get 1000 added, then values are divided by 15 and
        // clamped; 1500 gives 100, -200 gives 53, -2000 gives 0, 4000 gives 255.
        for (int i = 0; i < rdata16.length; i++) {

            short val = rdata16[i];
            if (val < 0) {
                val += 1000;
            }
            val = (short) (val / 15);
            if (val < 0) {
                val = 0;
            }
            if (val > 255) {
                val = 255;
            }

            buf[i] = (byte) val;
        }
        // Scaled so its height equals ICON_HEIGHT: a 512-pixel-high frame uses scale 72 / 512 =
        // 0.140625.
        BufferedImage bufIm = ImageTools.createGrayscaleImage(r.getWidth(), r.getHeight(), buf);
        ImageIcon thumbnailIcon = null;
        if (bufIm != null) {
            double scale = ICON_HEIGHT / bufIm.getHeight();
            bufIm = ImageTools.scaleImage(bufIm, scale, 2);
            thumbnailIcon = new ImageIcon(bufIm);

        }

        return thumbnailIcon;

    }

    /**
     * Wraps the CImage in a decoded image and reuses the decoding thumbnail path.
     */
    private ImageIcon getImageThumbnail(ImageIcon imIcon, CImage cimage) {
        CDecodedImage cdimage = new CDecodedImage(cimage);
        return getImageThumbnail(imIcon, cdimage);
    }

    /**
     * Returns a thumbnail 72 pixels high, or null when no display image can be produced; callers
     * then fall back to the placeholder.
     */
    private ImageIcon getImageThumbnail(ImageIcon imIcon, CDecodedImage cdimage) {
        BufferedImage thumbnailImage = null;

        // Without stored pixels or a transfer image, the manager is asked to generate thumbnail
        // data first.
        if ((cdimage.getCImage().getArrImage() == null || cdimage.getCImage().getArrImage().length < 1) && cdimage.getCImage().getTransferImage()
                == null) {

            m_cloudCaseManager.generateThumbnailCImage(cdimage.getCImage());
        }

        // Decodes unless already decoded or the image type is 9; a decode failure is logged and
        // the display image is still tried.
        if (cdimage.getOrigImage() == null && cdimage.getImageType() != 9) {
            try {
                cdimage.decode(false);
            } catch (Exception e1) {
                RxLogWriter.writeLogMsg("Error decoding thumbnail image: " + e1.getMessage());
                e1.printStackTrace();
            }

        }
        BufferedImage dispImage = cdimage.getDisplayImage(true);
        if (dispImage != null) {
            // Scale factor that makes the height ICON_HEIGHT, keeping the aspect ratio.
            double scale = ICON_HEIGHT / dispImage.getHeight();
            thumbnailImage = ImageTools.scaleImage(dispImage, scale, 2);
        }

        ImageIcon thumbnailIcon = null;
        if (thumbnailImage != null) {
            thumbnailIcon = new ImageIcon(thumbnailImage);
        }
        return thumbnailIcon;
    }

    /**
     * Returns the parsed receiver addresses. With warnIfMissing true, an empty field or any
     * malformed address shows an error and returns an empty array; with false, malformed addresses
     * are returned as they are.
     */
    @Override
    public String[] getReceiverEmails(boolean warnIfMissing) {
        String[] receiverEmailsTrimmed = {};

        // The m_isTruAbutmentExport send ignores the field and uses one address from a global
        // setting.
        if (m_isTruAbutmentExport) {
            String truAbutmentReceiverEmail = RxSettings.getGS(910, "lab@partner-lab.example");
            receiverEmailsTrimmed = new String[1];
            receiverEmailsTrimmed[0] = truAbutmentReceiverEmail;

            return receiverEmailsTrimmed;
        }

        try {

            String receiverEmails = m_SendToField.getText();
            receiverEmailsTrimmed = splitReceiverEmails(receiverEmails);

            // Validation always runs, but its result is used only when warnings are requested.
            List<String> unEligibleEmails = validateEmails(receiverEmailsTrimmed);

            if (warnIfMissing) {

                // An empty field gives an error dialog and an empty result.
                if (receiverEmails.isEmpty()) {
                    JOptionPane.showMessageDialog(m_App.getMainFrame(),
                            ResBase.ERR_RECEIVER_ADDRESS_IS_MISSING,
                            ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
                    RxLogWriter.writeLogMsg("Set the cloud receiver ID (email address)\n");
                    receiverEmailsTrimmed = new String[0];
                }

                // The bad addresses are listed one per line in an HTML message, and the result is
                // emptied.
                if (unEligibleEmails != null && !unEligibleEmails.isEmpty()) {

                    String unEligibleEmailsMsg = "<html>" + ResBase.MSG_ENSURE_EMAILS_CORRECT_FORMAT + ":<br/>";

                    for (String uneligibleEmail : unEligibleEmails) {
                        unEligibleEmailsMsg += uneligibleEmail + "<br/>";
                    }

                    unEligibleEmailsMsg += "</html>";

                    JOptionPane.showMessageDialog(m_App.getMainFrame(),
                            unEligibleEmailsMsg,
                            ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
                    RxLogWriter.writeLogMsg(unEligibleEmailsMsg);

                    receiverEmailsTrimmed = new String[0];
                }

            }

        } catch (Exception e) {
            RxLogWriter.writeLogMsg("Error while fetching case receivers info: " + e.getMessage());
            e.printStackTrace(System.out);
        }

        return receiverEmailsTrimmed;
    }

    private List<String> validateEmails(String[] receiverEmailsTrimmed) {
        ArrayList<String> uneligibleEmails = new ArrayList<String>();

        for (String email : receiverEmailsTrimmed) {
            if (email != null && !email.isEmpty()) {
                // split drops trailing empty parts, so "a@" gives one part and fails the length
                // check.
                String[] emailParts = email.split("@");
                if (!email.contains("@") || emailParts.length < 2
                        || emailParts.length > 2 || !emailParts[1].contains(".")) {
                    uneligibleEmails.add(email);
                }
            }
        }

        return uneligibleEmails;
    }

    /**
     * Saves receiver addresses as contacts on a background thread, ends any
     * m_isInModelAnalyzerExportMode export, disposes the sender dialog and asks the manager to
     * open its case view for the given chain, which may be null.
     */
    @Override
    public void close(CloudMultiCaseChain multiCaseChain) {
        Thread contactUpdThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Addresses are read from the field when the thread runs.
                String sendAddresses = m_SendToField.getText();
                String[] emails = splitReceiverEmails(sendAddresses);

                for (String sendAddress : emails) {
                    boolean addressAlreadyInContacts = false;
                    if (m_contactList != null) {
                        for (CloudContact contact : m_contactList) {

                            if (sendAddress != null && contact.getAltEmail() != null && contact.getAltEmail().equalsIgnoreCase(sendAddress)) {
                                addressAlreadyInContacts = true;
                            }

                            // Dirty contacts are saved inside the per-address loop, so with two
                            // receivers each dirty contact is sent twice.
                            if (contact.isDirty()) {
                                System.out.println("Updating contact " + sendAddress);
                                m_CloudServices.setOrUpdateContact(contact.getAltName(), contact.getAltEmail(), contact.getAltCompany(), contact.getAltCity(), contact.getStatus());
                            }
                        }
                    }

                    // An address longer than two characters that matches no contact is added as a
                    // new contact with status 1.
                    if (sendAddress != null && sendAddress.length() > 2 && !addressAlreadyInContacts) {
                        System.out.println("Adding new contact " + sendAddress);
                        m_CloudServices.setOrUpdateContact(null, sendAddress, null, null, 1);
                    }

                }
            }

        });

        contactUpdThread.start();

        // The export data is torn down before the view is closed.
        if (m_isInModelAnalyzerExportMode) {
            this.m_cloudCaseManager.tearDownCurrentExportData();
        }

        if (m_cloudSenderDlg != null) {
            this.m_cloudSenderDlg.dispose();
        }

        if (m_cloudCaseManager != null) {
            m_cloudCaseManager.openCaseView(multiCaseChain, false);
        }
    }

    @Override
    public void showOrderNotValid() {
        // Logs and warns; the send controls are not changed here.
        RxLogWriter.writeLogMsg("Order of this cloud account is not active, disabling cloud send...\n");
        JOptionPane.showMessageDialog(m_App.getMainFrame(),
                "<html>"
                + ResBase.MSG_ORDER_NOT_VALID_LINE1 + "<br />"
                + ResBase.MSG_ORDER_NOT_VALID_LINE2 + "<br />"
                + ResBase.MSG_ORDER_NOT_VALID_LINE3
                + "</html>",
                ResBase.L_TALTALOR_ONLINE, JOptionPane.WARNING_MESSAGE);

        this.validate();

    }

    public void showAccountSpaceFull() {
        // Same warning pattern as showOrderNotValid, with the account-full text.
        RxLogWriter.writeLogMsg("Account space full, disabling cloud send temporarily...\n");
        JOptionPane.showMessageDialog(m_App.getMainFrame(),
                "<html>"
                + ResBase.MSG_ORDER_ORDER_FULL_LINE1 + "<br />"
                + ResBase.MSG_ORDER_ORDER_FULL_LINE2 + "<br />"
                + ResBase.MSG_ORDER_ORDER_FULL_LINE3
                + "</html>",
                ResBase.L_TALTALOR_ONLINE, JOptionPane.WARNING_MESSAGE);

        this.validate();
    }

    /**
     * Synchronized only around starting the thread; the estimate is computed on a new thread, and
     * only the label writes run on the event thread.
     */
    private synchronized void updateSizeFields() {
        Thread updateSizeFieldThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // The CAD/CAM selection is read when the thread starts, before the sizes are
                // computed.
                String cadCamOptionSel = (String) m_CadCamExportOptionsCombo.getSelectedItem();

                CloudMultiCaseChain cloudMultiCaseChain = null;
                if (m_cloudCaseManager != null) {
                    cloudMultiCaseChain = m_cloudCaseManager.getCurrentCaseChain();
                } else {
                    RxLogWriter.writeLogMsg("Cloud case mngr was not initialized yet");
                }

                // With no chain the labels are cleared; if they do not exist yet, up to ten tries
                // run 200 ms apart, about two seconds in all.
                if (cloudMultiCaseChain == null) {
                    // No case chain available: clear the size fields, retrying briefly
                    // until the labels exist
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // The first pass ends the loop at once by jumping the counter to
                            // iter_max when both labels exist.
                            int updatedIter = 0;
                            final int iter_max = 10;
                            do {
                                if (m_NewCaseSizeField != null && m_IncomingAndTotalSizeField != null) {
                                    m_NewCaseSizeField.setText("");
                                    m_IncomingAndTotalSizeField.setText("");

                                    m_NewCaseSizeField.validate();
                                    m_IncomingAndTotalSizeField.validate();

                                    updatedIter = iter_max;

                                } else {
                                    updatedIter++;
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } while (updatedIter < iter_max);
                        }
                    });

                    return;

                } else {

                    CCloudCase latestExistingCase = cloudMultiCaseChain.getLatestExistingSubCase();

                    // The manager marks the updates under the active multicase first, since the
                    // size calculation reads that state.
                    m_cloudCaseManager.defineUpdateCasesUnderActiveMultiCase();
                    // Computes all content sizes; this may query the imaging proxy, which is why
                    // the work is off the event thread.
                    cloudMultiCaseChain.calculateAllContentSizes(m_ImagingProxy);

                    long unloadedSizeBytes = cloudMultiCaseChain.getUnloadedSize();
                    long newPackageNonIncrementalSizeBytes = cloudMultiCaseChain.getNewPackageNonIncrementalEstimation();
                    long newPackageIncrementalSizeBytes = cloudMultiCaseChain.getNewPackageIncrementalEstimation();

                    long newCadCamNativeCasePackageSizeBytes = cloudMultiCaseChain.getNewCadCamNativeCasePackageEstimation();
                    long newCadCamLabFilesPackageSizeBytes = cloudMultiCaseChain.getNewCadCamLabFilesPackageEstimation();
                    long newCadCam3ShapePackageSizeBytes = cloudMultiCaseChain.getNewCadCam3ShapePackageEstimation();
                    long newCadCamOnlySTLsPackageSizeBytes = cloudMultiCaseChain.getNewCadCamOnlySTLsPackageEstimation();

                    long newCaseSize = 0;

                    final boolean isReplyMode = (m_cloudCaseManager != null ? m_cloudCaseManager.isReplyMode() : false);
                    // The non-incremental estimate applies when compatibility is ticked or when
                    // not replying; only a reply with compatibility unticked uses the incremental
                    // one.
                    newCaseSize = (m_bwCompatibilityCb != null && m_bwCompatibilityCb.isSelected()) || !isReplyMode ? newPackageNonIncrementalSizeBytes : newPackageIncrementalSizeBytes;

                    // The selected CAD/CAM format adds its own estimate; the choices are distinct
                    // strings, so at most one is added: native selected gives base plus native
                    // estimate.
                    if (cadCamOptionSel != null) {
                        if (cadCamOptionSel.equals(EXPORT_TYPE_STLS)) {
                            newCaseSize += newCadCamOnlySTLsPackageSizeBytes;
                        }

                        if (cadCamOptionSel.equals(EXPORT_TYPE_NATIVE_CASE)) {
                            newCaseSize += newCadCamNativeCasePackageSizeBytes;
                        } else if (cadCamOptionSel.equals(EXPORT_TYPE_LAB_FILES)) {
                            newCaseSize += newCadCamLabFilesPackageSizeBytes;
                        } else if (cadCamOptionSel.equals(EXPORT_TYPE_3SHAPE_FILES)) {
                            newCaseSize += newCadCam3ShapePackageSizeBytes;
                        }
                    }
                    // Estimated size of the bundled viewer
                    newCaseSize += m_IncludeViewerBox != null && m_IncludeViewerBox.isSelected() ? 266034176L : 0L;

                    // Text for the new-case estimate, e.g. "253 MB" for the viewer alone.
                    final String newCaseSizeStrFinal = createSizeStrWithSuitedUnits(newCaseSize);

                    String localSizeStr = createSizeStrWithSuitedUnits(unloadedSizeBytes);

                    // Unloaded bytes get the "available" suffix for statuses 25, 26 and 27, and
                    // show as 0 available for status 33; statuses 32 and 37 keep the plain size.
                    if (unloadedSizeBytes > 0 && latestExistingCase != null && latestExistingCase.getInternalStatus() != 32 && latestExistingCase.getInternalStatus() != 37) {
                        if (latestExistingCase.getInternalStatus() == 25 || latestExistingCase.getInternalStatus() == 27 || latestExistingCase.getInternalStatus() == 26) {
                            localSizeStr = createSizeStrWithSuitedUnits(unloadedSizeBytes) + " " + ResBase.L_AVAILABLE;
                        }

                        if (latestExistingCase.getInternalStatus() == 33) {
                            localSizeStr = createSizeStrWithSuitedUnits(0) + " " + ResBase.L_AVAILABLE;
                        }
                    }

                    final String localSizeStrFinal = localSizeStr;

                    cloudMultiCaseChain.getLatestSubCase();

                    // Both labels are written on the event thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (m_NewCaseSizeField != null) {
                                m_NewCaseSizeField.setText(newCaseSizeStrFinal);
                                m_NewCaseSizeField.validate();
                            }

                            if (m_IncomingAndTotalSizeField != null) {
                                m_IncomingAndTotalSizeField.setText(localSizeStrFinal);
                                m_IncomingAndTotalSizeField.validate();
                            }

                        }
                    });


                }

            }
        });
        updateSizeFieldThread.start();
    }

    /**
     * Inclusive thresholds with truncation: 1024 gives "1024 bytes", 1025 gives "1 KB", 1048576
     * gives "1024 KB", 1572864 gives "1 MB".
     */
    private String createSizeStrWithSuitedUnits(long sizeBytes) {
        String sizeStr = "";
        if (sizeBytes <= 1024) {
            sizeStr = Long.toString(sizeBytes) + " " + ResBase.L_BYTES;
        } else if (sizeBytes <= 1024 * 1024) {
            sizeStr = Long.toString(sizeBytes / 1024) + " " + ResBase.L_KB;
        } else {
            sizeStr = Long.toString(sizeBytes / 1024 / 1024) + " " + ResBase.L_MB;
        }
        return sizeStr;
    }

    @Override
    public void setInitialFocus() {
        // Puts the caret in the receiver field, if it exists.
        if (m_SendToField != null) {
            m_SendToField.requestFocusInWindow();
        }
    }

    /**
     * Static entry point that builds an empty view just to show the message; the messages use only
     * resource strings, so the missing application does not matter.
     */
    public static void showCloudErrorSt(int nRes) {
        CloudCaseView instance = new CloudCaseView();
        instance.showCloudError(nRes);

    }

    @Override
    public void showCloudError(int nRes) {
        final String HTML_BEGIN = "<html>";
        final String HTML_END = "</html>";
        final String HTML_BR = "<br />";
        // Codes 500 and 503 get upload-specific texts, -11 a package-creation error and -12 an
        // upload error; all others fall through to the general message.
        if (nRes == 500) {
            JOptionPane.showMessageDialog(null,
                    HTML_BEGIN + ResBase.ERR_UPLOAD_FAILED + "." + HTML_BR
                    + ResBase.E_SERVER_UNABLE_TO_PROCESS
                    + " (" + Integer.toString(nRes) + "). "
                    + ResBase.L_TRY_AGAIN_LATER + HTML_END,
                    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg("Cloud: Upload failed. Internal server error " + nRes);
        } else if (nRes == 503) {
            JOptionPane.showMessageDialog(null,
                    HTML_BEGIN + ResBase.ERR_UPLOAD_FAILED + "." + HTML_BR
                    + ResBase.E_CLOUD_SERVER_NOT_REACHED
                    + " (" + RxText.E_ERROR + " " + Integer.toString(nRes) + ")." + HTML_BR
                    + ResBase.L_CLOUD_CHECK_CABLE_CONNECTIONS + HTML_END,
                    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg("Cloud: Upload failed. Service unavailable " + nRes);
        } else if (nRes == -11) {
            JOptionPane.showMessageDialog(null,
                    HTML_BEGIN + ResBase.ERR_UPLOAD_FAILED + "." + HTML_BR
                    + "Error during Cloud package creation. Please try again."
                    + HTML_END,
                    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg("Error during Cloud package creation. " + nRes);
        } else if (nRes == -12) {
            JOptionPane.showMessageDialog(null,
                    HTML_BEGIN + ResBase.ERR_UPLOAD_FAILED + "." + HTML_BR
                    + "Error occurred during Cloud upload. Please try again."
                    + HTML_END,
                    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
            RxLogWriter.writeLogMsg("Undetermined error occurred during Cloud export. " + nRes);
        } else {
            // Codes not handled above get the login-failure wording of showGeneralCloudError.
            showGeneralCloudError(nRes);
        }
    }

    public static void showCloudActionsNotEnabled() {

        // Static, so it can be shown without a view.
        JOptionPane.showMessageDialog(null,
                "<html>"
                + ResBase.MSG_CLOUD_SERVICES_TEMP_UNAVAILABLE + "<br />"
                + ResBase.L_TRY_AGAIN_LATER
                + "</html>",
                ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);

    }
	
    // Static methods
	public static void showGeneralCloudError(int retCode)
	{
		// Error dialogs for HTTP status codes 307, 401, 403, 500 and 503; any other code gets a
		// generic message with the code. Each also writes a log line.
		String HTML_BEGIN = "<html>";
		String HTML_END = "</html>";
		String HTML_BR = "<br />";

		// Show dialog for special error codes
		if (retCode == 307) 
		{
			// Code 307 is reported as server maintenance.
			JOptionPane.showMessageDialog(null, ResBase.L_SERVER_UNDER_MAINTENANCE+". "+ResBase.L_CHECK_TALTALOR_ONLINE+".", 
					ResBase.L_TALTALOR_ONLINE,
					JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("Cloud: Login failed. Error code "+retCode);
		}
		else if (retCode == 401) 
		{
			// Code 401 is reported as wrong credentials.
			JOptionPane.showMessageDialog(null, RxText.E_LOGIN_FAILED+". "+ResBase.L_WRONG_CREDENTIALS, 
					ResBase.L_TALTALOR_ONLINE,
					JOptionPane.ERROR_MESSAGE);
			RxLogWriter.writeLogMsg("Cloud: Login failed. Error code "+retCode);
		}
		else if (retCode == 403) 
		{
			// Code 403 is reported as server denial with a hint to check server and port.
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
			// Any other code gives a generic login failure message showing the code.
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
		// Shows the case-uploaded information dialog on a background thread unless the user chose
		// to hide it; the choice is stored per user.
		Thread infoThread = new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				// Preference key under which the hide flag is stored.
				final String HIDE_CASE_SENT_INFO = "Romexis.Cloud.HideCaseSentInfo";
				
  				// Inside the anonymous Runnable, getClass() names the anonymous class, so the node
  				// path is that class name followed by the user's person ID or "0".
  				String prefNamePerUser = this.getClass().getName() +
	  					((m_CUser!=null)? (""+m_CUser.getPersonID()) : "0");
				
		        // Load dialog don't show flag per user
		        Preferences prefs = Preferences.userRoot().node(prefNamePerUser);
		        // With nothing stored the default is true, so the dialog is skipped; it appears
		        // only when the stored value is "false".
		        String hideBooleanStr = prefs.get(HIDE_CASE_SENT_INFO, Boolean.toString( true ));
		        Boolean hideBooleanSelection = Boolean.parseBoolean(hideBooleanStr);
		        
				JCheckBox dontShowThisCB = new JCheckBox(" " + ResBase.MSG_DONT_SHOW_DLG_NEXT_TIME);
				dontShowThisCB.setOpaque(false);
		        
		        // Waits 200 ms before building and showing the dialog.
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
					// The SD standalone build gets a text that says the dialog may be closed
					// instead of the monitoring hint.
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
					
					// After the dialog closes, the checkbox state is saved: unticked stores
					// "false", so the dialog shows again next time.
					boolean isSelected = dontShowThisCB.isSelected();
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
		// The resource text may carry its own html tags; they are removed so it can sit inside one
		// html block with the email.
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
    boolean m_newCaseContainsModelAnalyzer = false;
	
	@Override
	public void updateCaseRelatedGUIComponents(CloudMultiCaseChain cloudMultiCaseChain)
	{
		// Content flags for the case being built; they stay false unless the latest multicase is
		// still being built.
		boolean contains3d = false;
		boolean containsSD = false;
		boolean containsCADCAM = false;
		boolean containsMA = false;
		
		if (cloudMultiCaseChain != null)
		{
			CCloudMultiCase latestMultiCase = cloudMultiCaseChain.getLatestMulticase();
			// Only a multicase under construction sets the flags, so viewing finished cases clears
			// the content-based options.
			if (latestMultiCase != null && latestMultiCase.isBeingBuilt())
			{
				ArrayList<CCloudCase> cloudCases = latestMultiCase.getSubCases();
				if (cloudCases != null && !cloudCases.isEmpty())
				{
					for (CCloudCase cloudCase : cloudCases)
					{
						// 3D counts when a sub-case reports 3D data or content, has surface
						// models, or has a 3D image.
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
		
		// Stored before setSpecialSendOptionsEnabled runs, which reads them.
		m_newCaseContains3D = contains3d;
		m_newCaseContainsSD = containsSD;
		m_newCaseContainsCADCAM = containsCADCAM;
		m_newCaseContainsModelAnalyzer = containsMA;
		
		// First update radio selection to have current disabled states update
		updateSizeFields();
		// Applies the new flags, such as locking mobile sending when 3D or CAD/CAM content was
		// found.
		setSpecialSendOptionsEnabled();
				
		// Then if case does exists show preview if not show welcome screen //
		populateCaseToView(cloudMultiCaseChain, m_isCaseViewMode);
		// If case chain is null show welcome screen
		if (cloudMultiCaseChain == null)
		{
			// A null chain leaves the header as it was and empties the timeline, so the welcome
			// screen replaces the whole panel.
			showWelcomeScreen();
		}
	}

	// Interface getters
	@Override
	public String getNotesAreaText()
	{
		// Returns "" before the notes area has been built.
		if(m_NotesTextArea != null)
	    	return m_NotesTextArea.getText();
		return "";
	}
	
	@Override
	public boolean isSendAsEmailLink() 
	{
		// The SD standalone build always sends as an email link, whatever the radio state.
		boolean isSDStandalone = UITools.isSmileDesignStandalone();
		return isSDStandalone || (m_SendAsEmailLink != null && m_SendAsEmailLink.isSelected());
	}

	@Override
	public boolean isSendToMRomexis() 
	{
		// False when the radio has not been built.
		return m_SendToMobile != null && m_SendToMobile.isSelected();
	}

	// Should the main image be saved or the complete 3D mesh
	@Override
	public boolean isSDsendMainImageElink() 
	{
		// Main image only when sending as a link, or in the standalone build, with the as-shown SD
		// option chosen.
		String sdOptionSel = (String)m_SDExportOptionsCombo.getSelectedItem();
		boolean isSDStandalone = UITools.isSmileDesignStandalone();
		return (m_SendAsEmailLink.isSelected() || isSDStandalone) && sdOptionSel.equals(EXPORT_SD_IMAGE_AS_IS);
	}
	// Should the main image be saved or the complete 3D mesh
	@Override
	public boolean isSDsendProjectElink() 
	{
		// Depends only on the SD combo, not on the chosen send target.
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
		// Original format requires the email-link target with the original-format entry chosen.
		boolean sendAsElinkSelected = m_SendAsEmailLink.isSelected();
		String image2dFormatOptionSel = (String)m_ExportFormatCombo.getSelectedItem();
		return sendAsElinkSelected && image2dFormatOptionSel.equals(SEND_IN_ORIGINAL_FORMAT);
	}	
	
	@Override
	public boolean isSendAsDicom() 
	{
		// DICOM requires the email-link target with the processed DICOM entry chosen.
		boolean sendAsElinkSelected = m_SendAsEmailLink.isSelected();
		String image2dFormatOptionSel = (String)m_ExportFormatCombo.getSelectedItem();
		return sendAsElinkSelected && image2dFormatOptionSel.equals(SEND_AS_PROCESSED_DCM);
	}

	@Override
	public boolean isSendAsProcessedPng() 
	{		
		// PNG when sending as a link with the PNG entry chosen, and always when mobile is the
		// target.
		String image2dFormatOptionSel = (String)m_ExportFormatCombo.getSelectedItem();
		boolean sendElinkAsPng = image2dFormatOptionSel.equals(SEND_AS_PROCESSED_PNG);
		boolean sendAsElinkSelected = m_SendAsEmailLink.isSelected();
		boolean sendToMobileSelected = m_SendToMobile.isSelected();
		
		boolean retVal = sendAsElinkSelected;
		retVal = retVal && sendElinkAsPng;  
		if (sendToMobileSelected)
		{
			retVal = true; // Mobile uses png.
		}
		
		return retVal;
	}
	
	@Override
	public boolean isSendCadcamCase() 
	{	
		// True whenever m_SendToAnotherRomexis is selected; otherwise only when the native-case
		// format is chosen.
		String cadCamOptionSel = (String)m_CadCamExportOptionsCombo.getSelectedItem();		
		return m_SendToAnotherRomexis.isSelected() || cadCamOptionSel.equals(EXPORT_TYPE_NATIVE_CASE);
	}	
	
	@Override
	public boolean isSendOnlyCadcamLabFiles()
	{
		// Lab files only for email-link sends with that format chosen.
		String cadCamOptionSel = (String)m_CadCamExportOptionsCombo.getSelectedItem();
		return m_SendAsEmailLink.isSelected() && cadCamOptionSel.equals(EXPORT_TYPE_LAB_FILES);
	}
	
	@Override
	public boolean isSendOnlyCadcam3ShapeFiles()
	{
		// Same rule for EXPORT_TYPE_3SHAPE_FILES.
		String cadCamOptionSel = (String)m_CadCamExportOptionsCombo.getSelectedItem();
		return m_SendAsEmailLink.isSelected() && cadCamOptionSel.equals(EXPORT_TYPE_3SHAPE_FILES);
	}
	
	@Override
	public void setInputHandler(ICloudPackageInputHandler cloudInputHandler)
	{
		// The handler is told this view is its parent; a null handler would fail here.
		m_cloudInputHandler = cloudInputHandler;
		m_cloudInputHandler.setParentView(this);
	}
	
	@Override
	public boolean isBwCompatibilitySelected()
	{
		// False when the checkbox has not been built.
		return m_bwCompatibilityCb != null && m_bwCompatibilityCb.isSelected();
	}

	
	@Override
	public CPatient selectExistingPatient(LinkedList<Person> persons) 
	{
		// The dialog lists the given persons; a return value of 0 yields the selected patient,
		// anything else yields null.
		PatientSelectionDlg patientSelectionDlg = new PatientSelectionDlg(m_Frame, m_App.getResourceProxy(), true);
		patientSelectionDlg.setTableData(persons);
		patientSelectionDlg.setVisible(true);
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
		// Pins minimum, maximum, preferred and current size to the same value so box layouts keep
		// the component fixed.
		component.setMinimumSize(dims);
		component.setMaximumSize(dims);
		component.setPreferredSize(dims);
		component.setSize(dims);
	}
	
	public static String[] splitReceiverEmails(String receiverEmails)
	{
		// A null input returns null rather than an empty array.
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
			RxLogWriter.writeLogMsg("Split receiver ended in error: "+e.getMessage());
		}
		// Copies the kept tokens into an array; an empty input gives an empty array.
		String[] listOut = new String[recEmailsTrimmed.size()];
		listOut = recEmailsTrimmed.toArray(listOut);
		return listOut;
		
	}
	
	public static void main(String[] argh)
	{
		// Sample mixing all four separators; the repeated last address shows that duplicates come
		// out twice.
		String receiverEmails = "test@email.xom, test2@email.xom; test3@email.xom test4@email.xom|test4@email.xom";
		String [] recEmails = splitReceiverEmails(receiverEmails);
		for (String email : recEmails) 
		{
			System.out.println(email);
		}
	}
	
	int PREVIEW_IMAGES_PER_TIMELINE_ROW = 6;
    
    /**
     * One rounded box per multicase: sender and description on the left, buttons for the images,
     * models, files and projects on the right. Its size is computed at construction from
     * m_timelineEntryOuterSize.
     */
    class CloudTimelineEntry extends JPanel {

        /**
         * Sub-cases shown in this box, in the order given by the caller.
         */
        ArrayList<CCloudCase> subCases;
        /**
         * Computed at the end of init; createCaseBoxRow reads it to size the connector lines.
         */
        int elementHeight = 0;
        /**
         * Selects grey own-case styling when 0, the tinted styling otherwise.
         */
        int ownerIndication = 1; // 0 gray, otherwise blue
		/**
		 * Builds the whole box at once; the outer view's m_timelineEntryOuterSize must already be
		 * set for this rebuild.
		 */
		public CloudTimelineEntry(ArrayList<CCloudCase> cases,  int ownerIndication)
		{
			this.subCases = cases;
			this.ownerIndication = ownerIndication;
			init();
		}
        
        /**
         * Fills the box: sender, description and content buttons, or a busy indicator for waiting
         * cases, then sizes everything from the row count and the text height.
         */
        private void init() {

            // determine baseline box color
            Color bgColor = ownerIndication == 0 ? LAFConstants.PANEL_BORDER_GREY1
                    : LAFConstants.PANEL_BORDER_HERO_BLUE_TINT;
            
            // create the base panel where all else is put
            JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            
            // create a rounded border to the panel
            Border outer = BorderFactory.createEmptyBorder(5, 5, 5, 5);
            // 6-pixel rounded outline with radius 16 in the owner color, inside a 5-pixel margin.
            float borderLineThickness = 6.0f;
            basePanel.setBorder(BorderFactory.createCompoundBorder(outer, 
                RoundedBorder.createRoundedBorder(16, 
                        borderLineThickness, bgColor, null)));
            basePanel.setOpaque(false);
            setOpaque(false);

            // Without sub-cases the box stays empty and elementHeight stays 0.
            if(subCases == null || subCases.isEmpty()) {
            	RxLogWriter.writeLogMsg("Exception: multicase had no content");
                return;
            }

            // Get the first sub case, needed for getting the sender info
            CCloudCase firstCase = subCases.get(0);
            // The first sub-case supplies the sender, status and description.
            if(firstCase == null) {
            	return;
            }
            
            //-- create panels and other to hold the data
            
            // left wing panel which will hold the text data
            // x-axis
            JPanel leftWingContentPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            // Wing colors follow the owner, matching the outline.
            leftWingContentPanel.setBackground(bgColor);
            
            // right wing panel which will hold the images
            // x-axis
            JPanel rightWingImagesPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            // Right wing holds the button rows; just below, each wing's width is half the outer
            // width minus 20, so 890 gives 425 pixels, which also bounds each row and the text
            // wrap.
            rightWingImagesPanel.setBackground(bgColor);
            
            // max width of the base panel too
            int timelineEntryPanelHalfWidth = (int)m_timelineEntryOuterSize.getWidth()/2 - 20;
            
            // sender fields: Y-axis
            JPanel dataPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            // Sender and description are stacked vertically.
            dataPanel.setOpaque(false);
            
            // images, main panel (pile of rows)
            JPanel imageContentOuterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            // Rows of buttons are stacked vertically, with glue above so they sit at the bottom of
            // extra space.
            imageContentOuterPanel.setOpaque(false);
            
            // images, inner panel
            // every sub-line is a row X-axis
            JPanel imageContentInnerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            imageContentInnerPanel.setOpaque(false);
            // Leading glue and fillers place the rows with 7 pixels above and 10 below.
            imageContentOuterPanel.add(Box.createVerticalGlue());
            imageContentOuterPanel.add(PanelFactory.createFillerY(7));
            imageContentOuterPanel.add(imageContentInnerPanel);
            imageContentOuterPanel.add(PanelFactory.createFillerY(10));
            
            // Each wing gets one content panel.
            leftWingContentPanel.add(dataPanel);
            rightWingImagesPanel.add(imageContentOuterPanel);
            
            //-- sender info
            String creatorNameStr = firstCase.getSenderEmail();

            //+++ sender fields
            JPanel caseCreatorFieldPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            // Sender text is indented 10 pixels.
            caseCreatorFieldPanel.setOpaque(false);
            JLabel caseCreatorNameFieldTxt = new JLabel(creatorNameStr);
            caseCreatorFieldPanel.add(PanelFactory.createFillerX(10));
            caseCreatorFieldPanel.add(caseCreatorNameFieldTxt);
            // Own cases get grey sender text, others white, to contrast with the tinted
            // background.
            if(ownerIndication == 0) {
                caseCreatorNameFieldTxt.setForeground(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR_GRAY);
            }
            else {
                caseCreatorNameFieldTxt.setForeground(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR_WHITE);
            }
            
            //+++ description fields
            
            // the outer panel is needed in order to format the size of the text area
            JPanel descriptionContentOuterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            // Sized together with dataPanel so the wrapped description fits.
            descriptionContentOuterPanel.setOpaque(false);
            
            // +++ add it all
            dataPanel.add(PanelFactory.createFillerY(7));
            // Sender above the description.
            dataPanel.add(caseCreatorFieldPanel);
            dataPanel.add(descriptionContentOuterPanel);
            
            //-- images
            
            // load one set of icons for file types
            ImageIcon imIcon2dPhoto = ResApp.loadIcon("cloud_empty_2d_photo.png");
            // Placeholder icons shown when no thumbnail can be made; they are loaded for each
            // entry.
            ImageIcon imIcon2dXray = ResApp.loadIcon("cloud_empty_2d_xray.png");
            ImageIcon imIcon3dModel = ResApp.loadIcon("cloud_empty_3d_model.png");
            ImageIcon imIcon3dXray = ResApp.loadIcon("cloud_empty_3d_xray.png");
            ImageIcon imIconCadCamProj = ResApp.loadIcon("cloud_empty_cadcam_project.png");
            ImageIcon imIconSDProj = ResApp.loadIcon("cloud_empty_sd_project_tn.png");
            ImageIcon imIconOrthoProj = ResApp.loadIcon("cloud_empty_model_analyzer.png");
            ImageIcon imIconFile = ResApp.loadIcon("cloud_empty_file_mid.png");
            
            // load image icons used in CAD CAM case images 
            ImageIcon m_CadCamPreop = ResImg.loadIcon("icon_cadcam_preop.png");
            // CAD/CAM model icons chosen by model type or file name further below.
            ImageIcon m_CadCamPrep = ResImg.loadIcon("icon_cadcam_prep.png");
            ImageIcon m_CadCamOpposing = ResImg.loadIcon("icon_cadcam_opposing.png");
            ImageIcon m_CadCamBuccal = ResImg.loadIcon("icon_cadcam_buccal.png");
            
            // bite model graphics
            ImageIcon m_CadCamBite = ResImg.loadIcon("icon_cadcam_bite.png");
            
            ImageIcon m_CadCamUpper = ResImg.loadIcon("icon_cadcam_upper.png");
            ImageIcon m_CadCamLower = ResImg.loadIcon("icon_cadcam_lower.png");
            ImageIcon m_CadCamRestoration = ResImg.loadIcon("icon_cadcam_restoration.png");
            
            double scale = ICON_HEIGHT/imIcon2dPhoto.getIconHeight();
            
            // compute size for content images
            int iconWidth = (int)ICON_HEIGHT;
            
            //-- count on how many elements are in every row
            // we do this based on sizes rather than amounts of elements
            int rowWidthSum = 0;
            // Each element is one row panel; addEntryToPanel appends new rows when the current one
            // is full.
            LinkedList<JPanel> imageContentPanels = new LinkedList<JPanel>();
            // Internal status 26 or 30 shows a busy indicator in place of any content.
            if(firstCase != null && (firstCase.getInternalStatus() == 26 ||
            		firstCase.getInternalStatus() == 30)) {
            	// case is still waiting, show the waiting icon
            	int FITTING_FACTOR = 20;
                // Wait cell 92x92 (72 + 20), indicator 52x52 (72 - 20).
                TitledGridBagPanel waitPanel = new TitledGridBagPanel(new Dimension(iconWidth + FITTING_FACTOR, iconWidth + FITTING_FACTOR), " ", null);
                waitPanel.setOpaque(false);
                JPanel baseWaitPanel = waitPanel.getSelectionPanelGridbag();
                JPanel baseWaitPanelY = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
                baseWaitPanelY.setOpaque(false);
                baseWaitPanel.setOpaque(false);
                GridBagConstraints c = new GridBagConstraints();
                BusyIndicator m_BusyAnim = new BusyIndicator();
                m_BusyAnim.setOpaque(false);
                m_BusyAnim.setColor(Color.DARK_GRAY);
                Dimension size = new Dimension(iconWidth-FITTING_FACTOR, iconWidth-FITTING_FACTOR);
                m_BusyAnim.setMinimumSize(size);
                m_BusyAnim.setPreferredSize(size);
                m_BusyAnim.setMaximumSize(size);
                m_BusyAnim.setSize(size);
                baseWaitPanelY.add(m_BusyAnim);
                baseWaitPanelY.add(Box.createVerticalGlue());
                baseWaitPanelY.add(PanelFactory.createFillerY(20));
                baseWaitPanelY.add(Box.createVerticalGlue());
                baseWaitPanel.add(baseWaitPanelY, c);
                // Counted with the icon width, 72, not the button width.
                rowWidthSum = addEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, iconWidth, waitPanel);
                m_BusyAnim.setVisible(true);
                m_BusyAnim.start();
                // Registered so the next rebuild can stop it.
                m_timelineBusyAnims.add(m_BusyAnim);
            }
            else {
            	// Otherwise each sub-case adds buttons in a fixed order: 2D images, stacks, 3D,
            	// models, files, CAD/CAM, SD, ortho, then unimported placeholders.
            	for (CCloudCase caseObj : subCases) {

                    //++ images (2d/xray stacks etc)
                    
                    CImage sdCaseCimage = caseObj.getSmileDesignCase();
                    
                    // Stack images are collected per stack ID and get one button each after this
                    // loop.
                    if (caseObj.getImageList() != null) {
                        
                        // check if there are images that are grouped together in stacks
                        HashMap<String, ArrayList<CDecodedImage>> imageStackUIDs = new HashMap<String, ArrayList<CDecodedImage>>();

                        // Images without a CImage are skipped.
                        for (CDecodedImage cdimage : caseObj.getImageList()) {

                            // at this point the cimage should be there, unless there was some error when creating it
                            if (cdimage.getCImage() == null) {
                                continue;
                            }
                            
                            // The smile design image is shown in its own button, thus skip this icon.
                            if(sdCaseCimage != null && (sdCaseCimage.getImageID() == cdimage.getImageID())) {
                                continue;
                            }

                            // add an image button to the container
                            PatchButton imageContainer = null;

                            // Attributes decide whether the image belongs to a stack.
                            LinkedList<ImageAttrib> imageAttribs = null;
                            if (cdimage.getCImage() != null) {
                                imageAttribs = cdimage.getCImage().getAttributes();
                            }

                            String stackID = getImageStackID(imageAttribs);
                            boolean isStackImage = (stackID != null && !stackID.isEmpty());

                            // Stack members get the stack badge and are grouped under their ID;
                            // each stack's button is added after the loop.
                            if (isStackImage) {

                                // put stack images together into a single list
                                cdimage.setShowStackFigure(true);

                                // see if we already put this stack in the list
                                ArrayList<CDecodedImage> imageList = imageStackUIDs.get(stackID);

                                if (imageList != null) {
                                    imageList.add(cdimage);
                                } else {
                                    imageList = new ArrayList<CDecodedImage>();
                                    imageList.add(cdimage);
                                    imageStackUIDs.put(stackID, imageList);
                                }
                            } else {
                                // not stack part, create a simple button
                                imageContainer = generate2dImageContainer(cdimage, imIcon2dXray, imIcon2dPhoto, iconWidth, caseObj);
                            }

                            // Only single images reach this point with a button.
                            if (imageContainer != null) {

                                // update stack image bit properly
                                imageContainer.setCDecodedImage(cdimage);

                                // add listener if not stack image
                                if (!isStackImage) {
                                    // Opens this one image for the sub-case's patient on a new
                                    // thread.
                                    imageContainer.addActionListener(new ActionListener() {
                                        @Override
                                        public void actionPerformed(ActionEvent arg0) {
                                            Thread outOfEDT = new Thread() {
                                                public void run() {
                                                    m_cloudInputHandler.open2dImages(caseObj.getCPatient(), cdimage.getImageID());
                                                }
                                            };
                                            outOfEDT.start();
                                        }
                                    });
                                }

                                // Places the button in the current row or a new one and keeps the
                                // running row width.
                                int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                                rowWidthSum = roww;

                            }
                        }

                        // create one button for each stack and add it
                        for (ArrayList<CDecodedImage> stackImageList : imageStackUIDs.values()) {
                            // The first image of each stack becomes the button face; stacks follow
                            // HashMap order.
                            CDecodedImage firstImage = null;
                            for (CDecodedImage cdimage : stackImageList) {
                                if (firstImage == null) {
                                    firstImage = cdimage;
                                }
                            }
                            // The stack button looks like a single 2D image but carries the stack
                            // badge.
                            PatchButton imageContainer = generate2dImageContainer(firstImage, imIcon2dXray, imIcon2dPhoto, iconWidth, caseObj);

                            if (imageContainer != null) {

                                // update stack image bit properly
                                imageContainer.setCDecodedImage(firstImage);

                                // add listener that opens all images of the stack
                                imageContainer.addActionListener(new ActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent arg0) {
                                        Thread outOfEDT = new Thread() {
                                            public void run() {
                                                // Opens every image of the stack at once, in list
                                                // order.
                                                ArrayList<Integer> imagesIDsToOpen = new ArrayList<Integer>();
                                                for (CDecodedImage cdim : stackImageList) {
                                                    imagesIDsToOpen.add(cdim.getImageID());
                                                }
                                                m_cloudInputHandler.open2dImages(caseObj.getCPatient(), imagesIDsToOpen);
                                            }
                                        };
                                        outOfEDT.start();
                                    }
                                });

                                int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                                rowWidthSum = roww;
                            }
                        }

                    }

                    //++ 3d studies
                    if (caseObj.getImage3D() != null) {

                        // A 3D study gets one button, with a thumbnail from the middle frame when
                        // available.
                        CImage cimage = caseObj.getImage3D();

                        // full icon
                        Image scaledIm = ImageTools.getScaledImage(imIcon3dXray.getImage(), iconWidth, (int)ICON_HEIGHT);
                        ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                        // thumbnail icon
                        ImageIcon thumbnailIcon = generate3dThumbnail(imIcon3dXray, cimage);

                        // add an image button to the container
                        JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "3D", caseObj.isNewCase(), cimage.getImageID());

                        // add listener that tells what to do
                        imageContainer.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent arg0) {

                                // Opens the whole 3D case on a new thread.
                                Thread outOfEDT = new Thread() {
                                    public void run() {
                                        m_cloudInputHandler.open3dCaseImage(caseObj);
                                    }
                                };
                                outOfEDT.start();
                            }
                        });

                        // then we just add it to the list
                        int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                        rowWidthSum = roww;

                    }

                    //++ cadcam stl models
                    if (caseObj.getSurfaceModels() != null) {

                        // Each surface model gets a button whose icon comes from the stlType
                        // attribute (1100) or the lower-cased original name attribute (1000).
                        for (CImage cimage : caseObj.getSurfaceModels()) {
                            
                            ImageIcon cadCamModelIcon = null;
                            // Either attribute may be missing; then a type of -1 and an empty name
                            // are used.
                            ImageAttrib cadcamStlTypeAttrib = cimage.getAttrib(1100);
                            ImageAttrib stlOrigNameAttrib = cimage.getAttrib(1000);
                            
                            int cadcamType = -1;
                            String cadcamOrigName = "";
    
                            // Tests run in order and the first match wins: "jaw-upper.stl" ends in
                            // "upper.stl" and gets the upper icon, as does type 7 with no name.
                            if(cadcamStlTypeAttrib != null) {
                                cadcamType = cadcamStlTypeAttrib.getIntValue();
                            }
                            
                            if(stlOrigNameAttrib != null) {
                                cadcamOrigName = stlOrigNameAttrib.getStringValue() != null ? stlOrigNameAttrib.getStringValue() : "";
                                cadcamOrigName = cadcamOrigName.toLowerCase();
                            }
                            
                            // With neither a type nor a name the generic model icon is used.
                            if(cadcamType <= -1 && cadcamOrigName.isEmpty()) {
                                cadCamModelIcon = imIcon3dModel;
                            }
                            else if(cadcamOrigName.endsWith("pre-op.stl") || cadcamOrigName.endsWith("pre-opstl.stl") || cadcamType == 5) {
                                cadCamModelIcon = m_CadCamPreop;
                            }
                            else if(cadcamOrigName.endsWith("prep.stl") || cadcamOrigName.endsWith("prepstl.stl") || cadcamType == 6) {
                                cadCamModelIcon = m_CadCamPrep;
                            }
                            else if(cadcamOrigName.endsWith("opposing.stl") || cadcamOrigName.endsWith("opposingstl.stl") || cadcamType == 4) {
                                cadCamModelIcon = m_CadCamOpposing;
                            }
                            else if(cadcamOrigName.endsWith("buccal.stl") || cadcamOrigName.endsWith("buccalstl.stl") || cadcamType == 3) {
                                cadCamModelIcon = m_CadCamBuccal;
                            }
                            else if(cadcamOrigName.endsWith("bite.stl") || cadcamOrigName.endsWith("bitestl.stl") || cadcamType == 1) {
                                cadCamModelIcon = m_CadCamBite;
                            }
                            else if(cadcamOrigName.endsWith("bite_trimmed.stl") || cadcamOrigName.endsWith("bite_trimmedstl.stl")) {
                                cadCamModelIcon = m_CadCamBite;
                            }
                            else if(cadcamOrigName.endsWith("upper.stl") || cadcamOrigName.endsWith("upperstl.stl") || cadcamType == 7) {
                                cadCamModelIcon = m_CadCamUpper;
                            }
                            else if(cadcamOrigName.endsWith("lower.stl") || cadcamOrigName.endsWith("lowerstl.stl") || cadcamType == 8) {
                                cadCamModelIcon = m_CadCamLower;
                            }
                            else if(cadcamOrigName.contains("bridge") || cadcamOrigName.contains("crown") || 
                                    cadcamOrigName.contains("restoration") || cadcamType == 0) {
                                cadCamModelIcon = m_CadCamRestoration;
                            }
                            // if not any of the predefined graphics, use the default model graphics
                            else {
                                cadCamModelIcon = imIcon3dModel;
                            }
                            
                            // full icon
                            Image scaledIm = ImageTools.getScaledImage(cadCamModelIcon.getImage(), iconWidth, (int)ICON_HEIGHT);
                            // The full-size icon is built here; the button below uses the
                            // thumbnail when one can be made.
                            ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                            // thumbnail icon
                            ImageIcon thumbnailIcon = getImageThumbnail(cadCamModelIcon, cimage);

                            // add an image button to the container
                            JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "Model", caseObj.isNewCase(), cimage.getImageID());

                            // add listener that tells what to do
                            imageContainer.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent arg0) {

                                    Thread outOfEDT = new Thread() {
                                        public void run() {
                                            // Opens just this model for the sub-case's patient.
                                            LinkedList<CImage> cims = new LinkedList<>();
                                            
                                            // open just this model
                                            cims.add(cimage);
                                            
                                            m_cloudInputHandler.open3dCaseImage(null, cims, caseObj.getCPatient());
                                        }
                                    };
                                    outOfEDT.start();
                                }
                            });

                            // then we just add it to the list
                            int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                            rowWidthSum = roww;
                        }

                    }

                    //++ files
                    if (caseObj.getAttachmentList() != null) {
                        // Attachments get the file icon unless a thumbnail can be decoded.
                        for (CDecodedImage cdimage : caseObj.getAttachmentList()) {

                            // full icon
                            Image scaledIm = ImageTools.getScaledImage(imIconFile.getImage(), iconWidth, (int)ICON_HEIGHT);
                            ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                            // thumbnail icon
                            ImageIcon thumbnailIcon = getImageThumbnail(imIconFile, cdimage);

                            // add an image button to the container
                            JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "File", caseObj.isNewCase(), cdimage.getImageID());

                            // add listener that tells what to do
                            imageContainer.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent arg0) {

                                    Thread outOfEDT = new Thread() {
                                        public void run() {
                                            // Opens the attachment on a new thread.
                                            m_cloudInputHandler.openAttachment(cdimage.getCImage());
                                        }
                                    };
                                    outOfEDT.start();
                                }
                            });

                            // then we just add it to the list
                            int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                            rowWidthSum = roww;

                        }
                    }
                    
                    // cadcam case, shown only when there is no ortho case
                    if((caseObj.getCadcamCaseCImage() != null || caseObj.getTransientCadCamCase() != null) && caseObj.getOrthoCase() == null) {

                        // The stored CAD/CAM image is preferred over the transient case's image;
                        // the whole block is skipped when an ortho case exists.
                        CImage cadcamCaseCimage = null;
                        if(caseObj.getCadcamCaseCImage() != null) {
                            cadcamCaseCimage = caseObj.getCadcamCaseCImage();
                        }
                        else if(caseObj.getTransientCadCamCase() != null) {
                            cadcamCaseCimage = caseObj.getTransientCadCamCase().getCaseImgObj();
                        }
                        
                        // Without either image no CAD/CAM button is added.
                        if(cadcamCaseCimage != null) {
                            // full icon
                            Image scaledIm = ImageTools.getScaledImage(imIconCadCamProj.getImage(), iconWidth, (int)ICON_HEIGHT);
                            ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                            // thumbnail icon
                            ImageIcon thumbnailIcon = getImageThumbnail(imIconCadCamProj, cadcamCaseCimage);

                            // add an image button to the container
                            JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "CAD/CAM", caseObj.isNewCase(), cadcamCaseCimage.getImageID());

                            // add listener that tells what to do
                            imageContainer.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent arg0) {

                                    Thread outOfEDT = new Thread() {
                                        public void run() {
                                            // Opens the CAD/CAM case for the sub-case's patient.
                                            m_cloudInputHandler.openCadCamCase(caseObj.getCPatient());
                                        }
                                    };
                                    outOfEDT.start();
                                }
                            });

                            // then we just add it to the list
                            int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                            rowWidthSum = roww;
                        }

                    }
                    
                    // The SD project gets one button; its image was skipped in the 2D loop for
                    // this reason.
                    if(sdCaseCimage != null) {

                        // full icon
                        Image scaledIm = ImageTools.getScaledImage(imIconSDProj.getImage(), iconWidth, (int)ICON_HEIGHT);
                        ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                        // thumbnail icon
                        ImageIcon thumbnailIcon = getImageThumbnail(imIconSDProj, sdCaseCimage);

                        // add an image button to the container
                        JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "SD", caseObj.isNewCase(), sdCaseCimage.getImageID());

                        // add listener that tells what to do
                        imageContainer.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent arg0) {

                                Thread outOfEDT = new Thread() {
                                    public void run() {
                                        // Opens all SD image IDs of the sub-case.
                                        m_cloudInputHandler.openSmileDesignCase(caseObj.getCPatient(), caseObj.getImageIDsSmileDesignCase());
                                    }
                                };
                                outOfEDT.start();
                            }
                        });

                        // then we just add it to the list
                        int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                        rowWidthSum = roww;

                    }
                    
                    // Ortho project opening
                    if(caseObj.getOrthoCase() != null) {

                        // The ortho project gets one button, opening just its own image ID.
                        CImage cimage = caseObj.getOrthoCase();

                        // full icon
                        Image scaledIm = ImageTools.getScaledImage(imIconOrthoProj.getImage(), iconWidth, (int)ICON_HEIGHT);
                        ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                        // thumbnail icon
                        ImageIcon thumbnailIcon = getImageThumbnail(imIconOrthoProj, cimage);

                        // add an image button to the container
                        JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "Ortho", caseObj.isNewCase(), cimage.getImageID());

                        // add listener that tells what to do
                        imageContainer.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent arg0) {

                                Thread outOfEDT = new Thread() {
                                    public void run() {
                                        // Opens the ortho case with a one-element ID list.
                                        ArrayList<Integer> orthoCases = new ArrayList<Integer>();
                                        orthoCases.add(cimage.getImageID());
                                        m_cloudInputHandler.openOrthoCase(caseObj.getCPatient(), orthoCases);
                                    }
                                };
                                outOfEDT.start();
                            }
                        });

                        // then we just add it to the list
                        int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                        rowWidthSum = roww;

                    }
                    
                    // unimported content gets a placeholder element
                    ArrayList<UnimportedCloudContent> unimportedContent = caseObj.getUnimportedContent();
                    // keep track of which content stacks have been added
                    ArrayList<String> imageStackUIDs = new ArrayList<String>();
                    // Each piece of content not yet imported gets a placeholder whose click offers
                    // to download and import everything missing.
                    if(unimportedContent != null && !unimportedContent.isEmpty()) {
                        
                        // Status 25 asks to download and import; any other status asks to import
                        // only.
                        String questionStr = "";
                        if(caseObj.getInternalStatus() == 25) {
                            questionStr = ResBase.MSG_DL_AND_IMPORT_MISSING_DATA;
                        }
                        else {
                            questionStr = ResBase.MSG_IMPORT_MISSING_DATA;
                        }
                        final String questionStrFinal = questionStr;
                        
                        // One listener is made per piece, all with the same behavior.
                        for(UnimportedCloudContent pieceOfContent : unimportedContent) {
                            
                           // A confirmation prevents starting the full import by accident.
                           ActionListener actionListener = new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // ask if the user really wants to import everything,
                                    // so that the entire import is not launched inadvertently
                                    int selection = JOptionPane.showConfirmDialog(CloudCaseView.this, questionStrFinal, ResBase.L_TALTALOR_ONLINE, JOptionPane.YES_NO_OPTION);
                                    // Only on Yes; any other answer does nothing.
                                    if(selection == JOptionPane.YES_OPTION) {

                                        // set the status of the case to dl+import only when the file status allows it
                                        if(caseObj.getFileStatus() != -1 && caseObj.getFileStatus() != 1
                                                && caseObj.getFileStatus() != 7 && caseObj.getFileStatus() != 6
                                                && caseObj.getFileStatus() != 5) {
                                            // File statuses -1, 1, 5, 6 and 7 block the import;
                                            // otherwise the case is set to status 25 and a
                                            // download plus import starts.
                                            caseObj.setInternalStatus(25);
                                            onDownloadImportOpen(true, caseObj);
                                        }
                                        else {
                                            // Blocked statuses are logged and the user is told the
                                            // file is not available in the cloud.
                                            RxLogWriter.writeLogMsg("Cloud: import missing content cannot start, case file status: " + caseObj.getFileStatus() +
                                                    " and istatus: " + caseObj.getInternalStatus());
                                            JOptionPane.showMessageDialog(CloudCaseView.this, ResBase.MSG_DL_FAILED_FILE_NOT_IN_CLOUD, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
                                        }

                                    }
                                }
                            };

                            // actual content
                            
                            if(pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.FILE_2D) {
                                // 2D pieces get the x-ray icon, or the photo icon for image type 4
                                // or SD cases.
                                ImageInfo imInfo = pieceOfContent.getOrigImageInfo();
                                
                                ImageIcon imageByType = imIcon2dXray;
                                
                                if((imInfo != null && imInfo.getImageType() == 4) || caseObj.isSmileDesignCase()) {
                                    imageByType = imIcon2dPhoto;
                                }
                                
                                Image scaledIm = ImageTools.getScaledImage(imageByType.getImage(), iconWidth, (int)ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);
                                
                                PatchButton unimportedImageContainer = null;
                                CDecodedImage cdiForStack = null;
                                
                                List<ImageAttrib> imageAttribs = pieceOfContent.getImageAttribs();
                                // Only the first piece of each stack gets a placeholder; later
                                // pieces of the same stack are skipped.
                                if(isImageInStack(imageAttribs)) {
                                // stack images must be checked
                                    String stackID = getImageStackID(imageAttribs);
                                    // A stack attribute without an ID also gives no placeholder.
                                    if((stackID == null || !imageStackUIDs.contains(stackID)) && stackID != null) {
                                        unimportedImageContainer = generateIconButton(imageByType, null, "2D", false, 0);
                                        imageStackUIDs.add(stackID);
                                        // stack images get bit special
                                        cdiForStack = new CDecodedImage((ImageInfo)null, null);
                                        // An empty decoded image carries only the stack flag, so
                                        // PatchButton draws the stack badge.
                                        cdiForStack.setShowStackFigure(true);
                                    }
                                }
                                else {
                                // regular image just added
                                    unimportedImageContainer = generateIconButton(imageByType, null, "2D", false, 0);
                                }
                                
                                // if image container not null
                                if(unimportedImageContainer != null) {
                                    // Regular pieces pass null here, so no badge is drawn.
                                    unimportedImageContainer.setCDecodedImage(cdiForStack);
                                    unimportedImageContainer.addActionListener(actionListener);
                                    int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                                    rowWidthSum = roww;
                                }
                            }
                            else if(pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.FILE_3D) {
                                // 3D pieces get the 3D x-ray placeholder.
                                Image scaledIm = ImageTools.getScaledImage(imIcon3dXray.getImage(), iconWidth, (int)ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);
                                JButton unimportedImageContainer = generateIconButton(imIcon3dXray, null, "3D", false, 0);
                                unimportedImageContainer.addActionListener(actionListener);
                                int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                                rowWidthSum = roww;
                            }
                            else if(pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.SEPARATE_SM_FILE) {
                                
                                // Separate model files use the same type-and-name icon rules as
                                // imported models.
                                ImageIcon cadCamModelIcon = null;
                                ImageAttrib cadcamStlTypeAttrib = pieceOfContent.getAttrib(1100);
                                ImageAttrib stlOrigNameAttrib = pieceOfContent.getAttrib(1000);
                                
                                int cadcamType = -1;
                                String cadcamOrigName = "";
        
                                if(cadcamStlTypeAttrib != null) {
                                    cadcamType = cadcamStlTypeAttrib.getIntValue();
                                }
                                
                                if(stlOrigNameAttrib != null) {
                                    cadcamOrigName = stlOrigNameAttrib.getStringValue() != null ? stlOrigNameAttrib.getStringValue() : "";
                                    cadcamOrigName = cadcamOrigName.toLowerCase();
                                }
                                
                                if(cadcamType <= -1 && cadcamOrigName.isEmpty()) {
                                    cadCamModelIcon = imIcon3dModel;
                                }
                                else if(cadcamOrigName.endsWith("pre-op.stl") || cadcamOrigName.endsWith("pre-opstl.stl") || cadcamType == 5) {
                                    cadCamModelIcon = m_CadCamPreop;
                                }
                                else if(cadcamOrigName.endsWith("prep.stl") || cadcamOrigName.endsWith("prepstl.stl") || cadcamType == 6) {
                                    cadCamModelIcon = m_CadCamPrep;
                                }
                                else if(cadcamOrigName.endsWith("opposing.stl") || cadcamOrigName.endsWith("opposingstl.stl") || cadcamType == 4) {
                                    cadCamModelIcon = m_CadCamOpposing;
                                }
                                else if(cadcamOrigName.endsWith("buccal.stl") || cadcamOrigName.endsWith("buccalstl.stl") || cadcamType == 3) {
                                    cadCamModelIcon = m_CadCamBuccal;
                                }
                                else if(cadcamOrigName.endsWith("bite.stl") || cadcamOrigName.endsWith("bitestl.stl") || cadcamType == 1) {
                                    cadCamModelIcon = m_CadCamBite;
                                }
                                else if(cadcamOrigName.endsWith("bite_trimmed.stl") || cadcamOrigName.endsWith("bite_trimmedstl.stl")) {
                                    cadCamModelIcon = m_CadCamBite;
                                }
                                else if(cadcamOrigName.endsWith("upper.stl") || cadcamOrigName.endsWith("upperstl.stl") || cadcamType == 7) {
                                    cadCamModelIcon = m_CadCamUpper;
                                }
                                else if(cadcamOrigName.endsWith("lower.stl") || cadcamOrigName.endsWith("lowerstl.stl") || cadcamType == 8) {
                                    cadCamModelIcon = m_CadCamLower;
                                }
                                else if(cadcamOrigName.contains("bridge") || cadcamOrigName.contains("crown") || 
                                        cadcamOrigName.contains("restoration") || cadcamType == 0) {
                                    cadCamModelIcon = m_CadCamRestoration;
                                }
                                // if not any of the predefined graphics, use the default model graphics
                                else {
                                    cadCamModelIcon = imIcon3dModel;
                                }
                                
                                Image scaledIm = ImageTools.getScaledImage(cadCamModelIcon.getImage(), iconWidth, (int)ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);
                                
                                // no thumbnail icon here yet since no image available
                                JButton unimportedImageContainer = generateIconButton(cadCamModelIcon, null, "Model", false, 0);
                                unimportedImageContainer.addActionListener(actionListener);
                                int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                                rowWidthSum = roww;
                                
                            }
                            else if(pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.BINARY_FILE) {
                                // The remaining types each get a fixed placeholder and the same
                                // import prompt.
                                Image scaledIm = ImageTools.getScaledImage(imIconFile.getImage(), iconWidth, (int)ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);
                                JButton unimportedImageContainer = generateIconButton(imIconFile, null, "File", false, 0);
                                unimportedImageContainer.addActionListener(actionListener);
                                int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                                rowWidthSum = roww;
                            }
                            else if(pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.CADCAM_FILE) {
                                Image scaledIm = ImageTools.getScaledImage(imIconCadCamProj.getImage(), iconWidth, (int)ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);
                                JButton unimportedImageContainer = generateIconButton(imIconCadCamProj, null, "CAD/CAM", false, 0);
                                unimportedImageContainer.addActionListener(actionListener);
                                int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                                rowWidthSum = roww;
                            }
                            else if(pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.ORTHO_CASE) {
                                Image scaledIm = ImageTools.getScaledImage(imIconOrthoProj.getImage(), iconWidth, (int)ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);
                                JButton unimportedImageContainer = generateIconButton(imIconOrthoProj, null, "Ortho", false, 0);
                                unimportedImageContainer.addActionListener(actionListener);
                                int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                                rowWidthSum = roww;
                            }
                            else if(pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.SMILEDESIGN_FILE) {
                                Image scaledIm = ImageTools.getScaledImage(imIconSDProj.getImage(), iconWidth, (int)ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);
                                JButton unimportedImageContainer = generateIconButton(imIconSDProj, null, "SD", false, 0);
                                unimportedImageContainer.addActionListener(actionListener);
                                int roww = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                                rowWidthSum = roww;
                            }
                            
                        }

                    }
                }
            }
            

            // if we got images, lets put them into the panel
            if(!imageContentPanels.isEmpty()) {
                // Rows are added in order; each row gets a 10-pixel filler at its end, and rows
                // are 10 pixels apart.
                int panelsAmount = imageContentPanels.size();
                for(int i = 0; i < panelsAmount; i++) {
                    JPanel jpanel = imageContentPanels.get(i);
                    jpanel.add(PanelFactory.createFillerX(10));
                    imageContentInnerPanel.add(jpanel);

                    // spacing between rows, none after the last one
                    if(i < panelsAmount-1) {
                        imageContentInnerPanel.add(PanelFactory.createFillerY(10));
                    }
                }
            }
            
            //+++ add notes fields
            if(firstCase.isCaseObsolete()) {
            	try {
            		firstCase.parseCaseStrings();
            		RxLogWriter.writeLogMsg("Cloud case description was re-decrypted for viewing: " + firstCase.getCaseId());
            	}
            	catch(Exception e) {
                    RxLogWriter.writeStackTrace(e);
            	}
            }
            // Description of the first sub-case.
            String descStr = firstCase.getDecDescription();
            
            JPanel caseDescriptionFieldPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            caseDescriptionFieldPanel.setOpaque(false);
            // Read-only wrapped notes with word wrap, transparent over the wing color.
            JTextArea caseNotesAreaTxt = new JTextArea(2,20);
            caseNotesAreaTxt.setOpaque(false);
            caseNotesAreaTxt.setEditable(false);
            caseNotesAreaTxt.setLineWrap(true);
            caseNotesAreaTxt.setWrapStyleWord(true);
            caseNotesAreaTxt.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
            caseNotesAreaTxt.setText(descStr);
            // Dark text on own cases, white on others.
            if(ownerIndication == 0) {
                caseNotesAreaTxt.setForeground(LAFConstants.DARK87);
            }
            else {
                caseNotesAreaTxt.setForeground(Color.white);
            }
            
            // count new lines, and text with full width
            int textAreaHeight = caseNotesAreaTxt.getFontMetrics(caseNotesAreaTxt.getFont()).getHeight() * (countLines(caseNotesAreaTxt, timelineEntryPanelHalfWidth)+1) + 10; 
            
            // timeline data panel
            int timelineEntryPanelMinHeight = Math.max((int)TIMELINE_DATA_PANEL_DIMS.getHeight(), (int)(imageContentPanels.size()*ICON_HEIGHT + 20.0 + imageContentPanels.size()*10));
            // Height is the largest of 100, the rows (rows x 72 + 20 + rows x 10) and the text
            // (line height x (lines + 1) + 10): two rows give 184, and three lines at 16 pixels
            // give 74, so 184.
            timelineEntryPanelMinHeight = Math.max(timelineEntryPanelMinHeight, textAreaHeight);
            
            // minimum size for the content boxes
            Dimension contentBoxMinimumSize = new Dimension(timelineEntryPanelHalfWidth, timelineEntryPanelMinHeight);
            
            // set sizes
            setComponentSizes(imageContentOuterPanel, contentBoxMinimumSize);
            // Both wings get the same minimum so they line up.
            setComponentSizes(dataPanel, contentBoxMinimumSize);
            basePanel.setMinimumSize(contentBoxMinimumSize);

            // Entry height is the larger of the 130 minimum and the content height plus 20: 184
            // gives 204.
            elementHeight = (int)Math.max(m_timelineEntryOuterSize.getHeight(), timelineEntryPanelMinHeight+20);
            Dimension timelineEntryOuterSizeFinal = new Dimension((int)m_timelineEntryOuterSize.getWidth(), elementHeight);
            // The width comes from the outer size set by populateTimelineView.
            setComponentSizes(this, timelineEntryOuterSizeFinal);

            caseDescriptionFieldPanel.add(PanelFactory.createFillerX(10));
            caseDescriptionFieldPanel.add(caseNotesAreaTxt);
            
            // add everything into the panel
            descriptionContentOuterPanel.add(PanelFactory.createFillerY(10));
            // The description sits between 10-pixel fillers.
            descriptionContentOuterPanel.add(caseDescriptionFieldPanel);
            descriptionContentOuterPanel.add(PanelFactory.createFillerY(10));
            
            // --- content panels
            basePanel.add(leftWingContentPanel);
            // Text wing on the left, image wing on the right.
            basePanel.add(rightWingImagesPanel);

            // The box becomes this entry's only child.
            add(basePanel);
            
        }
		/**
		 * Builds a 2D button: photo placeholder for image type 4, x-ray placeholder otherwise,
		 * with a decoded thumbnail when possible.
		 */
		private PatchButton generate2dImageContainer(final CDecodedImage cdimage, final ImageIcon imIcon2dXray, final ImageIcon imIcon2dPhoto, int iconWidth, final CCloudCase caseObj) {
			final ImageInfo imInfo = cdimage.getImageInfo();

			ImageIcon imageByType;
			imageByType = imIcon2dXray;
			
			// image type 4 is a 2D photo
			if (imInfo != null && imInfo.getImageType()==4 ) {
				// Type 4 selects the photo placeholder.
				imageByType = imIcon2dPhoto;
			}
			Image scaledIm = ImageTools.getScaledImage(imageByType.getImage(), iconWidth, (int)ICON_HEIGHT);

			ImageIcon scaledImIcon = new ImageIcon(scaledIm);
			// The thumbnail is preferred by generateIconButton; the placeholder is used only when
			// it is null.
			ImageIcon thumbnailIcon = getImageThumbnail(imageByType, cdimage);
			
			// New cases get the right-click remove menu.
			PatchButton imageContainer=generateIconButton(scaledImIcon, thumbnailIcon, "2D", caseObj.isNewCase(), cdimage.getImageID());
			return imageContainer;
		}
		

		
		/**
		 * Counts wrapped lines at formatWidth with a LineBreakMeasurer and returns at least 1, or
		 * the explicit line count if that is larger.
		 */
		private int countLines(JTextArea textArea, float formatWidth) {
			
			int noLines=0;
			
			// A zero or negative width, as before layout, is logged and 0 is returned, which the
			// caller turns into one line.
			if(formatWidth<=0) {
				RxLogWriter.writeLogMsg("Unexpected: Count textarea lines got fw: " + formatWidth);
				return noLines;
			}
			
			try {

				// Empty text counts as one line.
				if(textArea==null || textArea.getText().isEmpty()) 
					return Math.max(1, noLines);
				
				// The measurement uses the text area's own font.
				AttributedString text = new AttributedString(textArea.getText());
				text.addAttribute(TextAttribute.FONT, textArea.getFont());
				
				FontRenderContext frc = textArea.getFontMetrics(textArea.getFont()).getFontRenderContext();

				AttributedCharacterIterator charIt = text.getIterator();
				LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(charIt, frc);
				
				lineMeasurer.setPosition(charIt.getBeginIndex());

				TextLayout layout=null;		
				
				do {

					// Each layout is one wrapped line; the loop ends at the end of the text.
					layout=lineMeasurer.nextLayout(formatWidth);
					
				    noLines++;
				} while(lineMeasurer.getPosition() < charIt.getEndIndex() && layout!=null);
				
				// explicit line breaks, when they give more lines than the wrapping
				noLines = Math.max(noLines, textArea.getLineCount());
			} catch (Exception e)
			{
				RxLogWriter.writeLogMsg("Error while calculating area width (formatWidth:" + formatWidth + "): " + e.getMessage());
				e.printStackTrace(System.out);
			}
			
			// Never less than 1, even after an exception.
			return Math.max(1, noLines);
		}
		/**
		 * Adds the imageContainer to the imageContentPanels.
		 */
		public int addImageEntryToPanel(int timelineEntryPanelHalfWidth, LinkedList<JPanel> imageContentPanels, int rowWidthSum, JButton imageContainer) {

			// Every button counts as 120 pixels wide.
			int currentButtonWidth = (int)TIMELINE_BUTTON_DIMS.getWidth();	
			
			return addEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, currentButtonWidth, imageContainer);

		}

		/**
		 * Adds a component to the last row, or starts a new row when it would not fit, and returns
		 * the updated row width.
		 */
		public int addEntryToPanel(int timelineEntryPanelHalfWidth, LinkedList<JPanel> imageContentPanels, int rowWidthSum, int currentButtonWidth, JComponent imageContainer)
		{
			// With no rows yet, the first component always starts one.
			JPanel currPanel = imageContentPanels != null && imageContentPanels.isEmpty() == false ? imageContentPanels.getLast() : null;

			// With a half width of 425 the limit is 415: widths 120, 240 and 360 fit, the fourth
			// makes 480, starts a new row and resets the sum to 120, so three buttons fit per row;
			// the 10-pixel gaps are not counted.
			rowWidthSum+=currentButtonWidth;
			// If there is at least one panel, check if the row will be too long by adding this container; if rowWidthSum exceeds the available width
			// then move to new row, otherwise this ImageContainer can be added to the current row. - 10 is a white space between two images.
			if ( currPanel == null || rowWidthSum > timelineEntryPanelHalfWidth - 10) {
				// the timeline panel is full for a row. make new.
				currPanel = PanelFactory.createEmptyPanel(0);
				// Leading glue right-aligns the row contents.
				currPanel.setOpaque(false);
				// leading horizontal glue before the contents
				currPanel.add(Box.createHorizontalGlue());
				// New rows go at the end of the list.
				imageContentPanels.add(currPanel);
				// reset the width.
				rowWidthSum = currentButtonWidth;
			}
			else
				currPanel.add(PanelFactory.createFillerX(10));

			// The component goes into the current or new row.
			currPanel.add(imageContainer);

			return rowWidthSum;
		}

		/**
		 * Builds a 120x72 button showing the thumbnail on black, or the placeholder on grey when
		 * no thumbnail exists; new content also gets a right-click remove menu.
		 */
		public PatchButton generateIconButton(ImageIcon scaledImIcon, ImageIcon thumbnailIcon, String textIfNoImage, boolean addRemoveOption, final int imageId) {
			PatchButton imageContainer=null;
			
			// A thumbnail wins over the placeholder.
			if (thumbnailIcon != null)
			{
				imageContainer = new PatchButton(thumbnailIcon);
				imageContainer.setBackground(Color.BLACK);
			}
			else
			{
				imageContainer = new PatchButton(scaledImIcon);

				imageContainer.setBackground(LAFConstants.GREY2);
			}

			// The remove menu is offered only for content of the case being built.
			if(addRemoveOption) {
				imageContainer.addMouseListener( new MouseAdapter() 
				{

					@Override
					public void mouseClicked(MouseEvent e)
					{
						// Only the right mouse button opens the menu.
						if ( e.getButton() == MouseEvent.BUTTON3 ) {
							JPopupMenu menu = new JPopupMenu();
							JMenuItem item = menu.add( RxText.L_REMOVE );

							item.addActionListener( new ActionListener() {

								@Override
								public void actionPerformed(ActionEvent e) {
									// After a successful removal, empty sub-cases are pruned and
									// the view is repopulated; a failed removal changes nothing.
									boolean imageRemoved=m_cloudCaseManager.removeImageFromCase(imageId);
									System.out.println("Image " + imageId + " was removed: " + imageRemoved);
									if(imageRemoved) {
										// Clean up the sub cases that have no images.
										m_cloudCaseManager.removeRedundantEmptySubCases();
										// Refresh the panel after removal.
										m_cloudCaseManager.populateCloudCaseInView(false);
									}
								}
							});

							// The menu opens at the click position.
							JButton button =  (JButton) e.getSource();
							menu.show( button, e.getX(), e.getY() );
						}
					}
				});
			}

			// Fixed size through all four setters, matching the width used by
			// addImageEntryToPanel.
			imageContainer.setSize( TIMELINE_BUTTON_DIMS );
			imageContainer.setMinimumSize( TIMELINE_BUTTON_DIMS );
			imageContainer.setMaximumSize( TIMELINE_BUTTON_DIMS );
			imageContainer.setPreferredSize( TIMELINE_BUTTON_DIMS );

			imageContainer.putClientProperty( "ROMEXIS_LAF_PLAIN_BUTTON", Boolean.TRUE );

			return imageContainer;
		}

		public int getElementHeight() {
			return elementHeight;
		}

		public void setElementHeight(int elementHeight) {
			this.elementHeight = elementHeight;
		}
    }
	
	/**
	 * True when any active attribute (status 1) of type 170, 171, 193 or 194 carries a string
	 * value.
	 */
	public boolean isImageInStack(List<ImageAttrib> imageAttribs) {

		// No attributes means not in a stack.
		if ( imageAttribs == null || imageAttribs.isEmpty() == true )
			return false;

		for ( ImageAttrib imageAttr : imageAttribs ) {

			if ( imageAttr.getStatus() == 1 && 
					(imageAttr.getAttribType() == 170 || imageAttr.getAttribType() == 171 || imageAttr.getAttribType() == 193 || imageAttr.getAttribType() == 194) && 
					imageAttr.getStringValue() != null )
			{
				// The image is marked with a stack attribute.
				return true;
			}
		}

		return false;
	}


	/**
	 * Find and return the stackID String stored in the current images imageattributes.
	 */
	public String getImageStackID(List<ImageAttrib> imageAttribs) {

		// Returns the string value of the first active attribute of type 171 or 194, or null;
		// isImageInStack can be true while this returns null, for example when only type 170 is
		// present.
		if ( imageAttribs == null || imageAttribs.isEmpty() == true )
			return null;

		for ( ImageAttrib imageAttr : imageAttribs ) {

			// Only the active ID-bearing types count.
			if ( imageAttr.getStatus() == 1 && (imageAttr.getAttribType() == 171 || imageAttr.getAttribType() == 194) && imageAttr.getStringValue() != null )
			{
				// The image has stackID.
				return imageAttr.getStringValue();
			}
		}

		return null;
	}
	
	/**
	 * Switches to the m_isInModelAnalyzerExportMode send: the email-link target is selected, which
	 * fires its listener, and the other target and the compatibility checkbox are hidden.
	 */
	public void setModelAnalyzerExportMode() {		
		m_isInModelAnalyzerExportMode=true;		
		// Selecting it enables the link's format combos and recomputes the size.
		m_SendAsEmailLink.setSelected(true);	
		m_SendToAnotherRomexis.setVisible(false);
		m_bwCompatibilityCb.setVisible(false);
	}

	/**
	 * Button that draws small status badges over its icon, based on the decoded image it carries.
	 */
	class PatchButton extends JButton {

		/**
		 * Null means no badges are drawn.
		 */
		CDecodedImage cdi;
		
		public PatchButton(ImageIcon thumbnailIcon) {
			super(thumbnailIcon);
		}
		
		public void setCDecodedImage(CDecodedImage cdimage) {
			this.cdi=cdimage;
		}
		
		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			
			// Badges are drawn after the normal button paint, so they lie on top of the icon.
			if(cdi!=null) {
	    		Graphics2D g2=(Graphics2D)g;
				drawPatches(5,5,g2,cdi);
			}
		}
		
	    /**
	     * Draws up to five 20-pixel round badges in a column starting at (sizeX, sizeY), each 24
	     * pixels below the previous: stack, archived, in study, diagnosis, then subtype 120.
	     */
	    private void drawPatches(int sizeX, int sizeY, Graphics2D g2, CDecodedImage cdi) {

	    	if(cdi==null || g2==null)
	    		return;
	    	
			// With a stack and an archived image, the badges sit at y = 5 and y = 29.
			int patchoffsety= sizeY;
			int patchoffsetx=sizeX;
			
			// All badge outlines use a 2-pixel stroke.
			g2.setStroke(new BasicStroke(2));

			// Stack badge: three short horizontal lines.
			if(cdi.getShowStackFigure()) {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
				g2.drawLine(patchoffsetx+5, patchoffsety+6, patchoffsetx+5+10, patchoffsety+6);
				g2.drawLine(patchoffsetx+5, patchoffsety+6+4, patchoffsetx+5+10, patchoffsety+6+4);					
				g2.drawLine(patchoffsetx+5, patchoffsety+6+8, patchoffsetx+5+10, patchoffsety+6+8);
				
				patchoffsety+=24;
			}

			// Archive badge: a cylinder made of two ovals and two side lines.
			if(cdi.isArchived()) {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
				g2.drawLine(patchoffsetx+5, patchoffsety+8, patchoffsetx+5, patchoffsety+5+7);
				g2.drawLine(patchoffsetx+5+10, patchoffsety+8, patchoffsetx+5+10, patchoffsety+5+7);
				g2.drawOval(patchoffsetx+5, patchoffsety+4, 10, 4);
				g2.drawOval(patchoffsetx+5, patchoffsety+2+10, 10, 4);

				patchoffsety+=24;
			}
			

			// Study badge: a 2x2 grid of small squares.
			if(cdi.getIsInStudy()) {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
				
				g2.drawRect(patchoffsetx+5, patchoffsety+5, 4, 4);
				g2.drawRect(patchoffsetx+5+6, patchoffsety+5, 4, 4);
				g2.drawRect(patchoffsetx+5, patchoffsety+6+5, 4, 4);
				g2.drawRect(patchoffsetx+5+6, patchoffsety+6+5, 4, 4);

				patchoffsety+=24;
			}
				
			// The remaining badges need the image itself.
			if(cdi.getCImage()==null)
				return;				

			// Diagnosis badge appears only for non-blank diagnosis text.
			if(cdi.getCImage().getDiagnose()!=null && cdi.getCImage().getDiagnose().trim().length()>0) {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
				
				Font oldf = g2.getFont();
				
				g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11f));
				g2.setColor(new Color(0,0,0,120));					
				// The text is drawn twice, one pixel apart, to make it bolder; the previous font
				// is restored afterwards.
				g2.drawString("AB", patchoffsetx+3, patchoffsety+14);						
				g2.drawString("AB", patchoffsetx+4, patchoffsety+14);						

				g2.setFont(oldf);
				
				patchoffsety+=24;
			}
				
						
			// Subtype 120 gets a "T" badge drawn the same way.
			if(cdi.getCImage().getImageSubType()==120) {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
				
				Font oldf = g2.getFont();
				
				g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11f));
				g2.setColor(new Color(0,0,0,120));					
				g2.drawString("T", patchoffsetx+7, patchoffsety+14);						
				g2.drawString("T", patchoffsetx+8, patchoffsety+14);						

				g2.setFont(oldf);
				
				patchoffsety+=24;
			}
			
	    }

	}			
}
//-------------------------------------------------------------------------------------
