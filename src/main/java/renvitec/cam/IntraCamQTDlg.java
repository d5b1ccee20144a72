/*
 * Runs a camera capture dialog: a live preview fed by a Processing sketch, a freeze-and-save
 * workflow that stretches each colour channel's levels before storing the frame, and a side list
 * of the frames saved so far. The constructor reads device, monitor, format and input choices from
 * an INI file, exports an RMI listener so another process can close the dialog, save or freeze,
 * builds the controls, lists capture devices and probes an optional HID camera, then places the
 * window on the chosen monitor. Per-monitor size and offset arrays filled in create_GUI are shared
 * by full-screen switching, window-move tracking and preview sizing, so create_GUI must run before
 * any of those. The preview starts only when the device combo fires its listener, which calls
 * createCamPreviewThread to replace the Embedded sketch; the sketch's draw loop then pushes frames
 * into PreviewPanel unless paused. closeDlg detaches the listeners, stops the sketch, releases the
 * HID device and stores a changed monitor choice.
 */
package renvitec.cam;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.TimerTask;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import processing.core.PApplet;
import processing.video.Capture;

import belsatec.res.img.ResImg;
import belsatec.ui.ImageList;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.ProcessTools;
import ralradex.tools.RxIniReader;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;

import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

public class IntraCamQTDlg extends RxDialog implements IRefreshListenerCam {

    /**
     * May be null, as main passes it; onSave then writes a temporary PNG instead of calling
     * insertImage.
     */
    private final IImagingProxy m_ImagingProxy;
    private final CPatient m_CPatient;
    private final CUser m_CUser;
    /**
     * Passed unchanged to insertImage as the client id for each saved frame.
     */
    private final int m_ClientWsID;
    /**
     * The JVM process id, reported through getPID and the RMI getReturnPID.
     */
    private int m_pid = 0;
    
    /**
     * The bounds the window should have. Rewritten by onFullScreen, SendToAnotherScreen, the move
     * and resize handlers and startMonitoring, and applied by updateWindowBounds.
     */
    private java.awt.Rectangle m_RectBounds;
    /**
     * The last bounds outside full screen; onFullScreen(false) restores these. The move and resize
     * handlers update it only while full screen is off.
     */
    private java.awt.Rectangle m_UserWindowBounds;
    private int m_curWidth = 640;
    private int m_curHeight = 480;

    private Timer m_compMovedTimer;
    private Timer m_compResizedTimer;
    
    private PreviewPanel m_VideoPanel;
    /**
     * The nominal preview size; startMonitoring keeps this 635:475 aspect when fitting the panel,
     * and createCamPreviewThread passes it to Embedded.
     */
    private int m_nVideoWidth = 635;
    private int m_nVideoHeight = 475;

    private JButton m_ButtonSetup;
    private JButton m_ButtonFreeze;
    private JButton m_ButtonResume;
    private JButton m_ButtonSave;
    private JToggleButton m_RadioWin;
    private JToggleButton m_Record;
    private JScrollPane m_ImageListScrollPane;
    private JComboBox m_sourceDevices = null;
    private JComboBox m_monitorScreens = null;
    /**
     * Same value as InputEvent.ALT_MASK; createKeyboardListener tests getModifiers against it.
     */
    public static final int ALT_MASK = 8;

    private JCheckBox m_checkHIDCamera = null;
    /**
     * Red is shown while the HID checkbox is clear and green while it is set.
     */
    private Icon m_normalIcon = null,m_selectedIcon = null;    
    
    /**
     * Thumbnail cell size. The width is also kept free beside the preview in startMonitoring.
     */
    private static final int IMAGE_CELL_WIDTH = 240;
    private static final int IMAGE_CELL_HEIGHT = 180;
    private final ImageList m_ImageList = new ImageList();

    private static final int INITIAL_CAPACITY = 20;
    /**
     * Captured frames in save order. The same list is handed to ImageList and returned by
     * getImages; its size also names temp files and numbers image ids when there is no proxy.
     */
    private final ArrayList<CDecodedImage> m_Images = new ArrayList<CDecodedImage>(INITIAL_CAPACITY);

    private final int m_UnsavedID = -1;
    /**
     * Index into m_VideoDevices. Loaded from INI key CurDevice, reset to 0 when past the end of
     * the list, and written back when the user changes device.
     */
    private int m_CurrentCaptureDevice = 0;    
    /**
     * Name of the selected device; createCamPreviewThread and the HID checkbox check it for the
     * HID driver name as a substring.
     */
    private static String m_strCurrentCaptureDevice = null;
    /**
     * Device names from Capture.list; when none are found it holds the single placeholder "No
     * Devices", so index 0 always exists.
     */
    private java.util.Vector<String> m_VideoDevices = null;
    Embedded m_embedVideo;
    /**
     * Index into the setup dialog's NTSC/PAL/SECAM list, default 1; m_nSource below is an index
     * into its eight input names, default 1. Both are stored in the INI file.
     */
    private int m_nFormat = 1;
    private int m_nSource = 1;
    RxIniReader m_CIniReader;
    /**
     * Set only when the user picks a monitor in the combo; closeDlg writes CurMonitor to the INI
     * file only when this is true.
     */
    private boolean m_bModifiedFlag = false;
    /**
     * Created only when some device name contains the HID driver name.
     */
    public static HIDWrapperW m_HIDWrapper;
    private String m_szUSBSerialNumber;
    /**
     * True only after OpenDevice returned 1. Gates the Alt+P, Alt+L and Alt+Z actions, the HID
     * checkbox action and the UnSelect call in closeDlg.
     */
    private boolean m_bPanasonicCamera = false;        
    /**
     * Freeze state: onFreeze sets it, onResume and the failure paths of onSave clear it. The key
     * dispatcher lets Alt+S and Alt+2 save only while it is set.
     */
    private boolean m_bFreezed = false;                
    /**
     * Substring matched against device names to detect the HID camera's driver.
     */
    private final String PANASONIC_USB_DRIVER_NAME = "USB camera";    
    private boolean m_bPanasonicDriver = false;    
    /**
     * Time of the previous Alt+Z in createKeyboardListener; a second press within 1200 ms leaves
     * full screen instead of toggling zoom.
     */
    private long m_nTimePressed = 0;    
    
    Thread m_updatePixelsThread = null;
    int m_CamWrapperCmd;
    /**
     * Cleared by closeDlg.
     */
    boolean m_bGrabberRunning = true;
    /**
     * Monitor names "Monitor 0", "Monitor 1" and so on, in the order of m_gDevs; the arrays below
     * are indexed the same way.
     */
    private Vector<String> m_Screens = null;
    private GraphicsDevice[] m_gDevs = null;
    /**
     * Index of the monitor in use. Read from INI key CurMonitor, reset to 0 in create_GUI when out
     * of range, and changed by the monitor combo and by moving the window.
     */
    private int m_nCurrentMonitor = 0;
    private int m_nMonitors = 1;
    /**
     * Default for CurMonitor when the INI file lacks that key.
     */
    private int m_nMonitorArg = 0;
    /**
     * True with more than one screen device; componentMoved tracks the monitor only then.
     */
    private boolean m_bMultipleMonitor = false;
    /**
     * Usable width and height per monitor come from getUsableScreenSize; the offsets are each
     * monitor's origin in the virtual desktop.
     */
    private int[] m_MonitorWidth = null;
    private int[] m_MonitorXOffset = null;
    private int[] m_MonitorHeight = null;    
    private int[] m_MonitorYOffset = null;        
    /**
     * Set only when there is no owner frame and the system tray is supported; getUsableScreenSize
     * then takes its height plus 10 off monitor 0.
     */
    Dimension m_iconSize = null;
    private java.awt.Insets m_insets = null;
    /**
     * Starts true, so the dialog opens in full screen.
     */
    protected boolean m_FullScreenMode = true;
    /**
     * The listener instances below are kept in fields so closeDlg can remove exactly these;
     * componentMoved also detaches the monitor listener while it changes the selection itself.
     */
    private ActionListener m_monitorScreensActionListener;
    private ComponentAdapter m_ComponentAdapter;
    private int[] m_MonitorBounds;
    protected boolean m_VideoRecordMode;
    private ActionListener m_SourceDevicesActionListener;
    private KeyEventDispatcher m_KeyEventDispatcher;
    
    
    /**
     * Every dialog adds itself here in its constructor, so RefreshAll reaches each one built in
     * this JVM.
     */
    private static LinkedList<IRefreshListenerCam> m_list = new LinkedList<IRefreshListenerCam>();  
    /**
     * Calls OnRefresh on each registered listener in the order they were added.
     */
    public static void RefreshAll()
    {
        for(int i = 0; i< m_list.size();i++)
        {
            IRefreshListenerCam iref = m_list.get(i);
            iref.OnRefresh();
        }
    }
    public static void AddRefreshListener(IRefreshListenerCam iref)
    {
        m_list.add(iref);
    }
    
    @Override
    public void OnRefresh()
    {
        m_sourceDevices.setSelectedIndex(m_CurrentCaptureDevice);
        m_strCurrentCaptureDevice = m_VideoDevices.elementAt(m_CurrentCaptureDevice);
    }        

    private static GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();


   /**
    * For a listed monitor, the usable size is its bounds minus the screen insets, and on monitor 0
    * also minus the tray icon height plus 10. Example: a 1920x1080 monitor 0 with a 40 px bottom
    * inset and a 24 px tray icon gives 1920 x (1080 - 40 - 24 - 10) = 1920 x 1006. An unknown
    * monitor, or any call before m_gDevs is set, gets the maximum window bounds of the whole
    * environment.
    */
   public Dimension getUsableScreenSize(int monitor)
   {

       if( (m_gDevs!=null) && (monitor < m_gDevs.length))
       {
           GraphicsConfiguration gc =  m_gDevs[monitor].getDefaultConfiguration();
           Rectangle current = gc.getBounds();
           Insets i = Toolkit.getDefaultToolkit().getScreenInsets(gc);   
           
           int nHeight = current.height - (i.top+i.bottom); 
           if(monitor==0 && m_iconSize != null)
                nHeight -= ((int)m_iconSize.getHeight())+10;           
           
           System.out.println("MONITOR:" +monitor+ ":B:"+current +":I:"+i+":HEIGHT:"+nHeight);
           
           return new Dimension(current.width-(i.left+i.right), nHeight);
       }
       else
       {
        Rectangle usableRect = ge.getMaximumWindowBounds(); 
        return new Dimension(usableRect.width, usableRect.height);        
       }
   }    





    /**
     * The order below matters: the RMI listener and INI values come first, then the controls,
     * device list and HID probe, then placement, listeners, a delayed re-placement and finally
     * showing the dialog.
     */
    public IntraCamQTDlg(java.awt.Frame frameOwner, String title, IImagingProxy imagingProxy, CPatient cpatient, CUser cuser, int clientWsID) 
    {

        super(frameOwner, title, true);
        this.setResizable(true);
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);    
        // Registers this dialog with RefreshAll.
        AddRefreshListener(this);
        
        m_ImagingProxy = imagingProxy;
        m_embedVideo = null;
        m_curWidth = 640;

        m_pid = ProcessTools.getJvmPid();
        System.out.println("PID: "+m_pid);
        
        
        try{
            // Creates a new RMI registry on m_RMIPort with the RMISSL socket factories and binds
            // the listener under a fixed name. createRegistry throws when the port is already in
            // use; the error is only printed and the dialog then runs without remote control.
            Registry registry = LocateRegistry.createRegistry(m_RMIPort, RMISSLClientSocketFactory.getInstance(), RMISSLServerSocketFactory.getInstance());
            // Create a remote object
            RMIEventListener rel = new RMIEventListener();
            // Bind this object instance to the name "ROMEXIS_INTRACAM"
            registry.bind("ROMEXIS_INTRACAM", rel);                  
            System.out.println("IntraCamDLLDlg:RMI Event listener initialized at port:"+m_RMIPort);
            
        }catch(Exception ex){
            ex.printStackTrace(System.out);
        }        
        
        
        // The INI file is looked up relative to the working directory, with an explicit "./"
        // prefix on macOS.
        String szIniFile ="Intracam.ini";
        if(RxTools.isMacOS() )
            szIniFile ="./Intracam.ini";
            
        File file = new File(szIniFile);
        // Without a readable file, m_CIniReader stays null and every later save is skipped.
        if(file.exists() && file.canRead())
        {
             // Values are parsed in order, so a bad number stops at that key: for example an
             // unparsable Format keeps the device and monitor already read, and the catch then
             // resets only the device to 0.
             try
            {
                m_CIniReader = new RxIniReader(szIniFile);
                String szCurDev = m_CIniReader.getParameter("General","CurDevice","0");
                m_CurrentCaptureDevice = Integer.parseInt(szCurDev);

                String szPara = m_CIniReader.getParameter("General", "CurMonitor", Integer.toString(m_nMonitorArg));
                m_nCurrentMonitor = Integer.parseInt(szPara);

                String szFormat = m_CIniReader.getParameter("General","Format","1");
                m_nFormat = Integer.parseInt(szFormat);
                System.out.println("Format (NTSC=0, PAL=1): " +m_nFormat);

                String szInput = m_CIniReader.getParameter("General","Source Input","1");
                m_nSource = Integer.parseInt(szInput);
                System.out.println("Source Input (SVIDEO=1): " +m_nSource);
             }
            catch(Throwable e)
            {
                System.out.println("IntraCamQTDlg: Intracam.ini file not found. Using default camera (device 0)");
                m_CurrentCaptureDevice = 0;
            }
        }
        else{
            System.out.println("IntraCamDLLDlg: Note! Intracam.ini file not found. Using default camera (device 0)");
            m_nCurrentMonitor = 0;
        }
        
        
        m_CPatient = cpatient;
        m_CUser = cuser;
        m_ClientWsID = clientWsID;
        // With an owner the starting bounds copy the owner's. Without one they span the usable
        // screen, minus the tray icon height for the listed common screen heights: a 1920x1080
        // usable area with a 24 px icon gives 1920x1056. SendToAnotherScreen and onFullScreen
        // replace these bounds shortly after.
        if(frameOwner !=null)
            m_RectBounds = new java.awt.Rectangle(frameOwner.getBounds() );
        else
        {
            if(SystemTray.isSupported())
            {
                SystemTray tray = SystemTray.getSystemTray();
                m_iconSize = tray.getTrayIconSize();
            }
            Dimension scr = UITools.getUsableScreenSize(null);
            if(scr.height==768 || scr.height==800 || scr.height==960 || scr.height == 1024 || scr.height == 1050 || scr.height == 1080 || scr.height==1200)
                m_RectBounds = new java.awt.Rectangle(0,0,scr.width, scr.height - (m_iconSize != null ? (int)m_iconSize.getHeight() : 0));
            else
                m_RectBounds = new java.awt.Rectangle(0,0,scr.width, scr.height);
        }

        // A placeholder list so index lookups work before devices are enumerated.
        m_VideoDevices = new Vector<String>();
        m_VideoDevices.add("No Devices");                           
        
        // create_GUI must run first: it creates m_sourceDevices, whose model getVideoDevices sets,
        // and fills the monitor arrays that SendToAnotherScreen and onFullScreen index. Both run
        // before createListeners, so the selections made here start no preview.
        create_GUI();
        getVideoDevices();
                 

        // pack lays the controls out, which gives m_ButtonOK the real height that startMonitoring
        // subtracts.
        pack();
        
        
        // Copies taken before placement; selectedFullScreen is effectively final so the timer task
        // below can re-apply the starting mode.
        int selectedMonitor = m_nCurrentMonitor;
        boolean selectedFullScreen = m_FullScreenMode;
        
        // Moves the window to the monitor's origin; onFullScreen then sets its size.
        this.SendToAnotherScreen(selectedMonitor); 
        
        System.out.println("IntraCamQT staring up: Bounds:"+m_RectBounds + " m_FullScreenMode:"+m_FullScreenMode+" m_nCurrentMonitor:"+selectedMonitor);
        this.onFullScreen(selectedFullScreen);
        // Both bounds now equal the placed window, so leaving a full-screen start later returns to
        // those same full-screen bounds.
        m_RectBounds = getBounds();         
        m_UserWindowBounds = getBounds(); // initially the same
        System.out.println("IntraCamQT staring up: Bounds:"+m_RectBounds + " m_FullScreenMode:"+m_FullScreenMode+" m_nCurrentMonitor:"+selectedMonitor);
        createListeners();
        
        // Create a timer in which to run a once-only TimerTask
        java.util.Timer oneShot = new java.util.Timer("Timer - OneShot");

        // Run this sometime soon but not right now.
        oneShot.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                requestFocus(); //  set focus to main window
                System.out.println("Running OneShot timer");                
                System.out.println("Send to another screen and set full size");        
                SendToAnotherScreen(m_nCurrentMonitor);
                onFullScreen(selectedFullScreen);
                addComponentListener(m_ComponentAdapter);
                m_sourceDevices.setSelectedIndex(m_CurrentCaptureDevice);
            }
        }, 1200);
        System.out.println("Schedulled OneShot timer");
        // Sizes the preview panel for the current monitor.
        startMonitoring();       
        System.out.println("IntraCamQT started: Bounds:"+m_RectBounds + " m_FullScreenMode:"+m_FullScreenMode+" m_nCurrentMonitor:"+m_nCurrentMonitor);
        setVisible(true);

    }


    /**
     * Enumerates devices, falls back to the placeholder when none are found, and flags the HID
     * driver when any name contains it. The HID camera flag ends true only when the HID library is
     * loaded, Initialize returns non-zero and OpenDevice returns 1; any Throwable, such as a
     * native library failure, leaves it false.
     */
    private void getVideoDevices()
    {
        try{getQTCaptureSources(); m_VideoDevices = getQTCaptureSources();}catch(Exception e){}
        if ((m_VideoDevices == null) || m_VideoDevices.isEmpty()){  
                m_VideoDevices = new Vector<String>();
                m_VideoDevices.add("No Devices");                           
        }
        
        String szDevName = null;
        //Check if Panasonic installed HID USB driver....
        for(int i=0; i<m_VideoDevices.size();i++)
        {    
            szDevName = m_VideoDevices.get(i).toString();
            if(szDevName.indexOf(PANASONIC_USB_DRIVER_NAME)>-1)
            {
                m_bPanasonicDriver = true;
                System.out.println("Found Panasonic Driver: " +szDevName);
            }
        }
                    
        // The combo model wraps m_VideoDevices itself, so combo indexes match elementAt lookups.
        m_sourceDevices.setModel( new DefaultComboBoxModel<String>(m_VideoDevices));
                    
        // A saved index past the end falls back to 0: with two devices and a saved index of 3, 1 <
        // 3 gives device 0.
        if( (m_VideoDevices.size()-1) < m_CurrentCaptureDevice)
            m_CurrentCaptureDevice = 0; 
 
        // Called from the constructor before listeners exist, so this selection starts nothing.
        m_sourceDevices.setSelectedIndex(m_CurrentCaptureDevice);
        m_strCurrentCaptureDevice = m_VideoDevices.elementAt(m_CurrentCaptureDevice);
        
        m_bPanasonicCamera = false;
        if( m_bPanasonicDriver)
        {
            try
            {
                m_HIDWrapper=new HIDWrapperW();

                System.out.println("Load HID api...");
                if(HIDWrapper.isLoaded())
                {
                    int retInit=0;
                    System.out.println("OK. Initialize HID api: List USB devices");                        
                    retInit = m_HIDWrapper.Initialize();
                    m_bPanasonicCamera = false;
                    if(retInit != 0 )
                    {
                        try
                        {
                            System.out.println("Select device");
                            m_HIDWrapper.SelectDevice();
                            int nRet = m_HIDWrapper.OpenDevice();
                            if(nRet==1)
                            {
                                m_bPanasonicCamera = true;
                                m_szUSBSerialNumber = m_HIDWrapper.GetSerialNumber();
                            }
                            else
                                m_bPanasonicCamera = false;                              
                        }catch(Exception iex)
                        {
                            m_bPanasonicCamera = false;
                        }

                    }
                }
                else
                    System.out.println("HID library not initialized. Missing/Failed/OS Error?");

            }catch(Throwable e)
            {
                e.printStackTrace(System.out);
                System.out.println("Could not open HID manager");
                m_bPanasonicCamera = false;
            }
        }            
        
        
        
    }

  /**
   * Returns the live list that onSave appends to, not a copy.
   */
  public ArrayList<CDecodedImage> getImages() 
  {
    return m_Images;
  }

    
    /**
     * With more than one screen device, moves the window to the fixed point (200, 300); with one
     * it does nothing.
     */
    public void SendToAnotherScreen()
    {
       GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
       GraphicsDevice[] gs = ge.getScreenDevices();
       if (gs.length > 1)
       {
            Rectangle r = ge.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
            int nWidth = (int)r.getWidth();       
            setLocation(200,300); // Point on second screen, identify this screen.            
                           
       }
    }    

  /**
   * Lays out the preview in the centre, the controls at the bottom and the thumbnail list on the
   * right, and fills the per-monitor size and offset arrays.
   */
  private void create_GUI()
  {
        setLayout(new BorderLayout());                         
        m_VideoPanel = new PreviewPanel();

        Container contentPane = getContentPane(); 
        
        contentPane.add(m_VideoPanel,BorderLayout.CENTER);
                
        // createOkButton comes from RxDialog; its button is relabelled here and reused in the
        // control row.
        createOkButton(); 
        m_ButtonOK.setText(RxText.L_DONE);
                
        //Buttons
        Action action = null;       
        action = new   AbstractAction(RxText.L_SETUP) {@Override public void actionPerformed(ActionEvent e){ onSetup(); } };
        m_ButtonSetup = new JButton(action);     
        
        action = new   AbstractAction(ResImg.L_FREEZE) {@Override public void actionPerformed(ActionEvent e){ onFreeze(); } };
        m_ButtonFreeze = new JButton(action);         
        m_ButtonFreeze.setOpaque(false);                
        
        action = new   AbstractAction(ResImg.L_RESUME) {@Override public void actionPerformed(ActionEvent e){ onResume(); } };
        m_ButtonResume = new JButton(action);               
        m_ButtonResume.setEnabled(false);   
        m_ButtonResume.setOpaque(false);                        
        
        action = new   AbstractAction(RxText.L_SAVE) {  @Override public void actionPerformed(ActionEvent e){ onSave();   } };
        m_ButtonSave = new JButton(action);                     
        m_ButtonSave.setEnabled(false);           
        m_ButtonSave.setOpaque(false);                
        
        // The toggle has already changed state when the action runs, so its selection is the new
        // full-screen mode; the label follows it.
        action = new AbstractAction(ResImg.L_FULLSCREEN) { @Override public void actionPerformed(ActionEvent e){ 
                m_FullScreenMode = m_RadioWin.isSelected();
                if(m_FullScreenMode)
                    m_RadioWin.setText("FullScreen On");
                else
                    m_RadioWin.setText("FullScreen Off");                
                onFullScreen(m_FullScreenMode);
            }
        };
        
        m_RadioWin = new JToggleButton(action);
        m_RadioWin.setSelected(m_FullScreenMode);                  
        m_RadioWin.setOpaque(false);                        

        //Init Screen dropdown
        m_gDevs = ge.getScreenDevices();
        m_nMonitors = m_gDevs.length;

        m_MonitorWidth = new int[m_nMonitors];
        m_MonitorXOffset = new int[m_nMonitors];
        m_MonitorHeight = new int[m_nMonitors];
        m_MonitorYOffset = new int[m_nMonitors];

        m_Screens = new Vector<String>();
        for (int j = 0; j < m_gDevs.length; j++)
        {                                                    
            GraphicsDevice gd = m_gDevs[j];
            m_Screens.add("Monitor "+j);

            // m_gDevs is set at this point, so getUsableScreenSize takes its per-monitor branch.
            Dimension scr = getUsableScreenSize(j);
            m_MonitorWidth[j] = scr.width;
            m_MonitorHeight[j] = scr.height;                        

            // The offsets end as the origin of the device's last configuration; for a second
            // monitor to the right of a 1920-wide primary this gives x 1920, y 0.
            GraphicsConfiguration[] gc = gd.getConfigurations();
            int xoffs = 0, yoffs = 0;
            for (int i = 0; i < gc.length; i++)
            {
                Rectangle gcBounds = gc[i].getBounds();               
                                                        
                xoffs = gcBounds.x;
                yoffs = gcBounds.y;                                                                           

            }

            m_MonitorXOffset[j] = xoffs;
            m_MonitorYOffset[j] = yoffs;
        }

        // A single monitor forces index 0 whatever the INI file held.
        if(m_gDevs.length>1)
        {
            m_bMultipleMonitor = true;
        }
        else 
        {
            m_bMultipleMonitor = false;
            m_nCurrentMonitor = 0;
        }
        // A saved CurMonitor past the last monitor falls back to 0 as well.
        if( (m_nMonitors-1) < m_nCurrentMonitor)
            m_nCurrentMonitor = 0;
            
        // Built before createListeners, so this initial selection triggers nothing.
        m_monitorScreens = new JComboBox<String>(m_Screens);
        m_monitorScreens.setSelectedIndex(m_nCurrentMonitor);
        // Fixed width of 100 px so the combo does not grow with the layout.
        m_monitorScreens.setPreferredSize
                            (new Dimension(100, m_monitorScreens.getMinimumSize().height)
        );
        
        m_normalIcon=new MyCheckBoxIcon(Color.red);
        m_selectedIcon=new MyCheckBoxIcon(Color.green); 
        
        // Does nothing unless the HID camera is open. When the selected device is the HID driver
        // device the box is forced back on; otherwise checking re-opens the device and unchecking
        // calls UnSelect. Swing toggles the box before this action runs, so the setSelected calls
        // re-assert the final state.
        action = new AbstractAction("HID Extended") { @Override  public void actionPerformed(ActionEvent e){
            if(!m_bPanasonicCamera)
                return;
            
            if(m_strCurrentCaptureDevice.indexOf(PANASONIC_USB_DRIVER_NAME)>-1)
            {
                m_checkHIDCamera.setSelected(true);    
                return;
            }
                
            
            if(m_checkHIDCamera.isSelected()){
                try{
                   m_HIDWrapper.SelectDevice();
                    int nRet = m_HIDWrapper.OpenDevice();
                    if(nRet==1)
                    {
                        m_bPanasonicCamera = true;
                        m_szUSBSerialNumber = m_HIDWrapper.GetSerialNumber();
                    }
                    else
                        m_bPanasonicCamera = false;                                                                
                    m_checkHIDCamera.setSelected(true); 
               }catch(Exception ex){
                   System.out.println("Could not set POWER on. HID camera not connected?");
               }
                                           
            }else{
                m_checkHIDCamera.setSelected(false);    
                try{
                       m_HIDWrapper.UnSelect();                                    
                }catch(Exception ex){
                    System.out.println("Could not set POWER off. HID camera not connected?");
                }
            }                                             
            
        }
        };
        
        
        m_checkHIDCamera = new JCheckBox(action);
        m_checkHIDCamera.setIcon(m_normalIcon);
        m_checkHIDCamera.setSelectedIcon(m_selectedIcon);
        m_checkHIDCamera.setSelected(false );
        // The box starts disabled; only createCamPreviewThread enables it, after a successful
        // open.
        m_checkHIDCamera.setEnabled(false);                                
        if(!m_bPanasonicCamera)
            m_checkHIDCamera.setEnabled(false);
        
        JPanel butPanel = null;
        // Created empty here; getVideoDevices fills its model after create_GUI returns.
        m_sourceDevices = new JComboBox<String>();        
        
        // createButtonPanel adds the combos and buttons, so all of them must exist by now.
        butPanel = createButtonPanel();
        contentPane.add(butPanel,BorderLayout.SOUTH);        

        m_ImageList.setBorder(BorderFactory.createEmptyBorder());
        m_ImageList.setCellSize(IMAGE_CELL_WIDTH, IMAGE_CELL_HEIGHT);
        m_ImageListScrollPane = new JScrollPane();                
        m_ImageListScrollPane.getViewport().add(m_ImageList);        
        m_ImageListScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);        
        m_ImageListScrollPane.setAlignmentY(Component.TOP_ALIGNMENT);
        // No horizontal scroll bar, so thumbnails wrap into the list's width.
        m_ImageListScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        m_ImageListScrollPane.setBorder(BorderFactory.createLineBorder(java.awt.Color.WHITE));      
        
        contentPane.add(m_ImageListScrollPane,BorderLayout.EAST);
        
  }
  
  /**
   * Forwards to the sketch; with no sketch running the call does nothing.
   */
  protected void onRecord(boolean recordingOn)
  {
        if(m_embedVideo!=null)
        {
            if(recordingOn)
            {
                m_embedVideo.startVideoRecord();
            }
            else
            {
                m_embedVideo.stopVideoRecord();
            }        
        }  
  }
  /**
   * A left-flowing row with 10 px gaps, ending in horizontal glue.
   */
  private JPanel createButtonPanel()
  {
            JPanel panel = PanelFactory.createEmptyPanel(FlowLayout.LEFT);
            panel.add(m_RadioWin);
            panel.add(Box.createHorizontalStrut(10));     
            panel.add(m_monitorScreens);
            panel.add(Box.createHorizontalStrut(10));     
            panel.add(m_sourceDevices);
            panel.add(Box.createHorizontalStrut(10));         
            panel.add(m_sourceDevices);
            panel.add(Box.createHorizontalStrut(10));     
            panel.add(m_checkHIDCamera);
            panel.add(Box.createHorizontalStrut(10));     
            panel.add(m_ButtonFreeze);
            panel.add(Box.createHorizontalStrut(10));                        
            panel.add(m_ButtonResume);
            panel.add(Box.createHorizontalStrut(10));                                    
            panel.add(m_ButtonSave);
            
            panel.add(Box.createHorizontalStrut(10));                        
            panel.add(m_ButtonOK);    
            panel.add(Box.createHorizontalStrut(10));                                                
            panel.add(Box.createHorizontalGlue());
            panel.setOpaque(false);                                                
            return panel;
  } 
    
  /**
   * Moves the window's top-left corner to the monitor's origin without resizing, and records the
   * new bounds in both bounds fields. screen must be below the monitor count or the array access
   * throws; the constructor clamps its value and the combo only offers valid indexes. Example:
   * screen 1 at offset (1920, 0) puts the window at (1920, 0).
   */
  public void SendToAnotherScreen(int screen)
  {
            System.out.println("SendToAnotherScreen: " + screen + " current: " + m_nCurrentMonitor);
            int xoffs = m_MonitorXOffset[screen];
            int yoffs = m_MonitorYOffset[screen];
            setLocation(xoffs,yoffs); 
            m_UserWindowBounds = getBounds(); // just send to anotherscreen
            m_RectBounds = getBounds();            
  }
  
  private void createListeners()
  {
        m_SourceDevicesActionListener = new ActionListener() 
        {
              @Override
              public void actionPerformed(ActionEvent ae) 
              {

                  // The source listener stores the index and name, saves CurDevice when an INI
                  // file was loaded, and restarts the preview on the new device.
                  int cursel = m_sourceDevices.getSelectedIndex();
                  System.out.println("Selected: " + m_sourceDevices.getSelectedItem());
                  System.out.println(", Position: " + m_sourceDevices.getSelectedIndex());
                  System.out.println(", getModel().selected : " + m_sourceDevices.getModel().getSelectedItem());

                  System.out.println("Selection Changed: curSel: " + cursel + ", m_CurrentCaptureDevice: " + m_CurrentCaptureDevice);

                  m_CurrentCaptureDevice = cursel;

                  m_strCurrentCaptureDevice = m_VideoDevices.elementAt(m_CurrentCaptureDevice);
                  System.out.println("Selection Changed: " + m_CurrentCaptureDevice + ": " + m_strCurrentCaptureDevice);

                  // Need to make sure previous update thread is finished
                  m_updatePixelsThread = null;
                  String szCurDev = Integer.toString(m_CurrentCaptureDevice);
                  try
                  {
                      // Without an INI file the choice lasts only for this session.
                      if(m_CIniReader != null)
                      {
                        m_CIniReader.setParameter("General","CurDevice",szCurDev);                
                        m_CIniReader.saveIni();
                      }
                      else
                      {
                          System.out.println("Could not write into INI file. File missing?");
                      }
                  }
                  catch(Exception e)
                  {
                      System.out.println("Could not write into INI file. File missing?");
                  }

                  // Stops the old sketch and starts one on the new device.
                  createCamPreviewThread();

              }
          };        
        
        m_sourceDevices.addActionListener ( m_SourceDevicesActionListener);
        
            
        m_monitorScreensActionListener = new ActionListener() 
        {
              @Override
                public void actionPerformed(ActionEvent ae) 
                {
                    // The current mode is kept, the window is moved, and only then is the index
                    // updated, because onFullScreen reads m_nCurrentMonitor to size full screen.
                    boolean bFullScreen = m_FullScreenMode;
                
                    int monitor = m_monitorScreens.getSelectedIndex();
                    SendToAnotherScreen(monitor);
                    m_nCurrentMonitor = monitor;
                    onFullScreen(bFullScreen);    
                    // Marks CurMonitor to be saved by closeDlg.
                    m_bModifiedFlag = true;
                }                        
        };
        
        m_monitorScreens.addActionListener(m_monitorScreensActionListener);                        

        // Closing the window goes through onOK, and so through closeDlg.
        WindowListener listener = new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent w)
            {
                onOK();
            }
        };
        this.addWindowListener(listener); 

                // Attached only by the constructor's one-shot timer and removed in closeDlg.
                m_ComponentAdapter 
                = new ComponentAdapter() 
                {
                      @Override
                      public void componentResized(ComponentEvent ce) 
                      {
                                                                        
                            // In full screen only m_RectBounds follows the window, so the user's
                            // windowed bounds survive.
                            if(m_FullScreenMode==false)
                                m_UserWindowBounds = getBounds();
                            m_RectBounds = getBounds();                                                  
                            System.out.println("Component resized");                                                      
                      }

                      @Override
                      public void componentShown(ComponentEvent ce) 
                      {
                      }

                      @Override
                      public void componentMoved(ComponentEvent ce) 
                      {
                          if(m_FullScreenMode == false)
                              m_UserWindowBounds = getBounds();
                          m_RectBounds = getBounds();
                          
                          // Monitor tracking runs only with several monitors and a visible
                          // preview.
                          if(!m_bMultipleMonitor || !m_VideoPanel.isShowing())
                            return;

                          System.out.println("Component moved, bounds: " + m_RectBounds +" userBounds: "+m_UserWindowBounds+" m_FullScreenMode:"+m_FullScreenMode+" m_nCurrentMonitor: "+m_nCurrentMonitor);
                          boolean bMovedOutOfScreen = false;

                          int xoffs = m_MonitorXOffset[m_nCurrentMonitor];
                          int nWidth = m_MonitorWidth[m_nCurrentMonitor];                          

                          Component cmp = ce.getComponent();
                          Rectangle rect = cmp.getBounds();
                          // The window's centre decides its monitor. Example: a 400x300 window at
                          // (1800, 100) has centre (2000, 250), inside monitor 1 at x 1920 with
                          // width 1920, so the index becomes 1.
                          Point p = new Point((int) rect.getX() + (((int) rect.getWidth()) / 2), ((int) rect.getY() + (((int) rect.getHeight()) / 2)));                              
                          int foundOnScreen = -1;

                           // The first monitor containing the centre wins; a centre in a gap
                           // between monitors keeps the old index.
                           for (int i = 0; i < m_MonitorWidth.length; i++)
                           {
                              Rectangle r = new Rectangle(m_MonitorXOffset[i],  m_MonitorYOffset[i], m_MonitorWidth[i], m_MonitorHeight[i]);
                              System.out.println("checking screen: "+i+ " bounds: "+r+" loc: "+p);
                              if (r.contains(p)) {
                                  System.out.println("On screen:"+i);
                                  foundOnScreen = i;
                                  break;
                              }

                           }
                          
                          if( (foundOnScreen>-1) && (foundOnScreen<m_Screens.size()))
                          {               
                            m_nCurrentMonitor = foundOnScreen;
                          }
                          
                          System.out.println("bounds: " + m_RectBounds +" userBounds: "+m_UserWindowBounds+" m_FullScreenMode:"+m_FullScreenMode+" m_nCurrentMonitor: "+m_nCurrentMonitor);
                          // setSelectedIndex fires an action event, and the monitor listener would
                          // move the window back and re-apply full screen, so the listener is
                          // detached while the combo is synchronised.
                          m_monitorScreens.removeActionListener(m_monitorScreensActionListener);
                          m_monitorScreens.setSelectedIndex(m_nCurrentMonitor);
                          m_monitorScreens.addActionListener(m_monitorScreensActionListener);
                      }                        
                };                
                        
        // Installs the application-wide key dispatcher that handles the Escape and Alt shortcuts.
        createKeyboardListenerDispatcher();                
        this.setFocusable(true);    
  }
  
  
  public int getPID()
  {
    return m_pid;
  }
  
  
  /**
   * Copies the names from Capture.list into a new vector. An exception is printed and whatever was
   * collected is returned; no devices gives an empty vector, which getVideoDevices replaces with
   * the placeholder.
   */
  public java.util.Vector<String> getQTCaptureSources()             
  {
        java.util.Vector<String> v = new java.util.Vector<String>();
        String[] list = null;      
        System.out.println("getCaptureSources ...");

        try{
            list = Capture.list();
            if(list != null)
            {          
                int i=0;
                for(String so:list)
                {
                    v.add(new String(so));
                    System.out.println("Capture["+i+"]:"+so);
                    i++;
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace(System.out);            
        }            
        System.out.println("getCaptureSources done");      
        
        
        return v;
  }     


  /**
   * Adds a key listener: Escape leaves full screen, and Alt with F, R, S, P, 1, 2, L or Z freezes,
   * resumes, saves, closes, toggles freeze or drives the HID light and zoom.
   */
  private void createKeyboardListener()
  {
      this.addKeyListener(
        new KeyAdapter() 
        {
            @Override
            public void keyPressed(KeyEvent e) 
            {
                int id = e.getID();
                if (id == KeyEvent.KEY_TYPED) {
                    char c = e.getKeyChar();
                    String keyString = "key character = '" + c + "'";
                } 
                else 
                {
                    int keyCode = e.getKeyCode();
                    System.out.println("key code = " + keyCode);                    
                    // Escape is handled before the modifier test, so it works with or without Alt.
                    if(keyCode==KeyEvent.VK_ESCAPE)
                    {
                        onFullScreen(false);
                        return;
                    }
                    
                    int modifier = e.getModifiers();
                    if ((modifier & ALT_MASK) != 0) {
                        
                        if(keyCode==KeyEvent.VK_F)
                        {
                            onFreeze();
                        }
                        else if(keyCode==KeyEvent.VK_R)
                        {
                            onResume();
                        }
                        else if(keyCode==KeyEvent.VK_S)
                        {
                            onSave();
                        }  
                        else if(keyCode==KeyEvent.VK_P)
                        {
                                if(m_bPanasonicCamera)
                                {
                                    System.out.println(" Close dialog");
                                    onOK();
                                }
                        }                                                            
                        else if(keyCode==KeyEvent.VK_2)
                        {
                                System.out.println(" Save");
                                if(m_ButtonSave.isEnabled())
                                    onSave();
                        }  
                        else if(keyCode==KeyEvent.VK_1)
                        {
                                // Alt+1 toggles freeze; onFreeze and onResume already set the
                                // flag, so the assignments here repeat the same value.
                                if(m_bFreezed)
                                {
                                    System.out.println("Freezed already");
                                    onResume();
                                    m_bFreezed = false;
                                }
                                else
                                {  
                                    System.out.println("Set freezed.");
                                    onFreeze();
                                    m_bFreezed = true;
                                }
                        }                                                    
                        else if(keyCode==KeyEvent.VK_L)
                        {
                            System.out.println("Toggle Light");
                            if(m_bPanasonicCamera)
                                m_HIDWrapper.LightToggle();
                        }
                        else if(keyCode==KeyEvent.VK_Z)
                        {
                            // Example: presses at 0 ms and 800 ms leave full screen on the second
                            // because 800 < 1200; a third at 2500 ms is 1700 ms later and toggles
                            // zoom again.
                            long nCurTime = System.currentTimeMillis();
                            long nDelta = nCurTime - m_nTimePressed;
                            
                            if( nDelta < 1200)
                            {
                                onFullScreen(false);
                                m_nTimePressed = nCurTime;
                                return;
                            }
                            
                            m_nTimePressed = nCurTime;
                            System.out.println("Toggle Zoom");
                            if(m_bPanasonicCamera)
                                m_HIDWrapper.ZoomToggle();
                        }                         
                    }
                }
            }
         }
         );    
  }

    /**
     * This dispatcher is installed on the application-wide focus manager, and closeDlg removes
     * it. dispatchKeyEvent returns true for every event, which tells the manager that no further
     * dispatch is needed, so other components receive no key events while it is installed.
     */
    private void createKeyboardListenerDispatcher() 
    {
        // The dispatcher instance is kept in m_KeyEventDispatcher so closeDlg can remove it.
        KeyboardFocusManager keyManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        keyManager.addKeyEventDispatcher(m_KeyEventDispatcher = new KeyEventDispatcher()
        {   
            // The id and key code of the last event handled; a pressed or released event matching
            // both is treated as a repeat.
            int lastStatus = -1;
            int lastKeyCode = -1;
            @Override
            public boolean dispatchKeyEvent(KeyEvent e) 
            {
                boolean handled = false;
                int id = e.getID();
                if (e.getID() == KeyEvent.KEY_PRESSED || e.getID() == KeyEvent.KEY_RELEASED) 
                {
                    
                    int keyCode = e.getKeyCode();
                                        
                    // Escape leaves full screen even for repeats, since it is checked before the
                    // repeat filter.
                    if(keyCode== KeyEvent.VK_ESCAPE)
                    {
                        onFullScreen(false);
                        lastStatus = e.getID();
                        lastKeyCode = e.getKeyCode();                        
                        return true;
                    }
                    // ignore repeats of the same key event
                    if (lastStatus == e.getID() && lastKeyCode == e.getKeyCode()) 
                    {       return true;
                    }

                    int modifier = e.getModifiers();
                    
                    // Same value as the ALT_MASK field of this class.
                    if ((modifier & KeyEvent.ALT_MASK) != 0)
                    {
                        if (keyCode == KeyEvent.VK_F)
                        {
                            onFreeze();
                            handled = true;
                        }
                        else if (keyCode == KeyEvent.VK_R)
                        {
                            onResume();
                            handled = true;
                        }         
                        else if (keyCode == KeyEvent.VK_S)
                        {                            
                            // Saves only while frozen, so the stored frame is the one shown on
                            // screen.
                            if(m_bFreezed)
                                onSave();
                            handled = true;                            
                        }                            
                        else if (keyCode == KeyEvent.VK_P)
                        {
                                if(m_bPanasonicCamera)
                                {
                                    System.out.println(" Close dialog");
                                    onOK();
                                }
                            handled = true;                            
                        }                                  
                        else if (keyCode == KeyEvent.VK_2)
                        {
                            if(m_bFreezed)
                            {
                                System.out.println(" Save");
                                onSave();
                                System.out.println(" Save");
                            }       
                            else
                                System.out.println(" Save canceled, not freezed");
                            handled = true;                            
                        }                                  
                        else if (keyCode == KeyEvent.VK_1)
                        {
                                if(m_bFreezed)
                                {
                                    System.out.println("Freezed already");
                                    onResume();
                                    m_bFreezed = false;
                                }
                                else
                                {  
                                    System.out.println("Set freezed.");
                                    onFreeze();
                                    m_bFreezed = true;                                
                                }
                            handled = true;                            
                        }                                                      
                        else if (keyCode == KeyEvent.VK_L)
                        {
                            System.out.println("Toggle Light");   
                            if(m_bPanasonicCamera)
                                m_HIDWrapper.LightToggle();
                            handled = true;
                        }                           
                        else if (keyCode == KeyEvent.VK_Z)
                        {
                            System.out.println("Toggle Zoom");                            
                            if(m_bPanasonicCamera)
                                m_HIDWrapper.ZoomToggle();
                            
                            handled = true;
                        }                        
                    }
                    // Recorded for every pressed or released event that gets this far, whether or
                    // not a shortcut matched.
                    lastStatus = e.getID();
                    lastKeyCode = e.getKeyCode();                    
                }
               return true;
            }
        });
    }    
    
    /**
     * Shows a modal settings dialog; after it closes, the video panel is sized again for the
     * current monitor and the preview, which that stops, starts again.
     */
    private final void onSetup()
    {    
        // A local setup dialog whose device, format and input choices write straight into the
        // outer dialog's fields and INI file.
        class IntraCamSetupDlg extends RxDialog
        {
            public IntraCamSetupDlg(Dialog parent)
            {
                super(parent,"IntraCam Setup", true, true );
                
                //Start of Setup
                
                JPanel buttons = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);  
                buttons.setBorder(BorderFactory.createTitledBorder("Setup"));

                JButton setup_format = new JButton("Extra Settings");
                setup_format.addActionListener(new ActionListener()
                {
                    @Override
                    public void actionPerformed(ActionEvent ae)
                    {
                        // Calls settings() on the running sketch, which sets its 640x480 size;
                        // with no sketch m_embedVideo is null and the call throws
                        // NullPointerException.
                        Embedded temp = m_embedVideo;
                        temp.settings();
                    }
                });                       
                                                    
                JPanel buttons_inner = PanelFactory.createButtonPanel
                (
                    new JComponent[] {setup_format}
                );

                buttons.add(buttons_inner);

                JPanel sources = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);         
                sources.setBorder(BorderFactory.createTitledBorder("Capture Sources"));

                // Enumerates again only when no list exists yet.
                if ((m_VideoDevices  == null)){
                    try{m_VideoDevices = getQTCaptureSources();}catch(Exception e){}
                }
                if ((m_VideoDevices == null) || m_VideoDevices.isEmpty()){  
                        m_VideoDevices = new Vector<String>();
                        m_VideoDevices.add("No Devices");                           
                }                
                // A second combo over the same vector, so its indexes match
                // m_CurrentCaptureDevice.
                final JComboBox sou = new JComboBox(m_VideoDevices);
                sources.add(sou);

                sou.addActionListener ( new ActionListener()
                    {
                      @Override
                        public void actionPerformed(ActionEvent ae) 
                      {
                          int cursel = sou.getSelectedIndex();
                          // Acts only on a real change, so the programmatic selection below, which
                          // uses the current index, does nothing.
                          if(cursel!=m_CurrentCaptureDevice)
                          {
                              m_CurrentCaptureDevice = cursel;                              
                              m_curWidth = 640;
                              m_curHeight = 480;
                              // Stops the running sketch and resizes the panel; the new device's
                              // preview starts after this dialog closes.
                              startMonitoring();          
                              String szCurDev = Integer.toString(m_CurrentCaptureDevice);
                              if(m_CIniReader == null) return; // no INI file at startup: nothing is saved
                              m_CIniReader.setParameter("General","CurDevice",szCurDev);                
                              m_CIniReader.saveIni();                 
                          }
                      }
                      }
                );                

                int nDevices = m_VideoDevices.size();
                // Example: a saved index of 2 with two devices gives 1 < 2, so device 0 is used.
                if((nDevices-1)<m_CurrentCaptureDevice)
                    m_CurrentCaptureDevice = 0;  // in case the selected device is not available
                
                sou.setSelectedIndex(m_CurrentCaptureDevice);
                m_strCurrentCaptureDevice = m_VideoDevices.elementAt(m_CurrentCaptureDevice);

                add(sources);

                // Indexes 0, 1 and 2 name the three formats and are stored in m_nFormat and under
                // INI key Format.
                Vector<String> form = new Vector<String>();
                form.add("NTSC");
                form.add("PAL");
                form.add("SECAM");

                JPanel panformats = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);       
                panformats.setBorder(BorderFactory.createTitledBorder("Formats"));

                final JComboBox format = new JComboBox(form);
                // The listener is added before setSelectedIndex below, so opening the dialog also
                // rewrites the current format to the INI file when one was loaded.
                format.addActionListener (new ActionListener() 
                      {
                          @Override
                          public void actionPerformed(ActionEvent ae) 
                          {
                              int cursel = format.getSelectedIndex();                          

                              m_nFormat = cursel;

                              String szInput = Integer.toString(cursel);
                              if(m_CIniReader == null) return;
                              m_CIniReader.setParameter("General","Format",szInput);                
                              m_CIniReader.saveIni();                 

                          }
                      }
               );

               panformats.add(format);
               // A stored value above 2 falls back to 1.
               if( (form.size()-1) < m_nFormat)
                    m_nFormat = 1; // default format
               format.setSelectedIndex(m_nFormat);

               add(panformats);

               // Eight input names, indexes 0 to 7, stored in m_nSource and under INI key Source
               // Input.
               Vector<String> inp = new Vector<String>();
               inp.add("Composite");
               inp.add("S-video");
               inp.add("rgb Component");
               inp.add("rgb ComponentSync");
               inp.add("yuv Component");
               inp.add("yuv ComponentSync");
               inp.add("tv Tuner");
               inp.add("sdi");

               JPanel paninputs = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);        
               paninputs.setBorder(BorderFactory.createTitledBorder("Source Input"));
               final JComboBox input = new JComboBox(inp);
               paninputs.add(input);
               // As with the format combo, the selection at the end of the constructor fires this
               // listener and saves the current input again.
               input.addActionListener ( new ActionListener() 
                      {
                          @Override
                          public void actionPerformed(ActionEvent ae) 
                          {
                          int cursel = input.getSelectedIndex();
                          m_nSource = cursel;
                          String szInput = Integer.toString(cursel);
                          if(m_CIniReader == null) return;
                                    m_CIniReader.setParameter("General","Source Input",szInput);                
                                    m_CIniReader.saveIni();                 

                          }
              }
                );

               // A stored value above 7 falls back to 1.
               if((inp.size()-1) < m_nSource)
                    m_nSource = 1; // default S-video

               input.setSelectedIndex(m_nSource);

               add(paninputs);
               add(buttons);

               // addOkCancelPanel comes from RxDialog; Cancel is hidden, and OK and Cancel both
               // just dispose.
               addOkCancelPanel();
               m_ButtonCancel.setVisible(false);                    
                

                pack();                
                // Centred on the thumbnail list.
                setLocationRelativeTo(m_ImageListScrollPane);                                           
            }

          @Override
          protected final void onCancel()
          {
                 dispose();
          }

          @Override
          protected final void onOK()
          {
                 dispose();
          }

          @Override
          protected int getHelpCode()
          {
                  return 0;

          }        
        }
        
        IntraCamSetupDlg setup = new IntraCamSetupDlg(this);
        setup.setVisible(true);
        // startMonitoring stops and drops the current sketch, so it must run before
        // createCamPreviewThread; in the reverse order the new sketch would be stopped at once.
        startMonitoring();       
        createCamPreviewThread();
    }

  
    /**
     * Sets the flag, lets only Resume and Save be pressed, and pauses the sketch so draw stops
     * reading frames and the panel keeps the last one.
     */
    private final void onFreeze()
    {    
        m_bFreezed = true;
        m_ButtonFreeze.setEnabled(false);
        m_ButtonResume.setEnabled(true);
        m_ButtonSave.setEnabled(true);
        try{
            if(m_embedVideo!=null)
                m_embedVideo.m_bPause = true;
        }
        catch(Throwable e)
        {
            System.out.println("Failed to Freeze\n"+e);
        }
    }


    /**
     * Full screen takes the current monitor's usable area at its origin, for example (1920, 0,
     * 1920, 1040) on a second monitor; leaving it restores m_UserWindowBounds.
     */
    private final void onFullScreen(boolean bFullScreen)
    {    
        if(bFullScreen)
        {
            // The mode is set before setBounds, so the move and resize events that follow already
            // see it and leave m_UserWindowBounds alone in full screen.
            m_FullScreenMode = true;
            m_RectBounds = new Rectangle(m_MonitorXOffset[m_nCurrentMonitor], m_MonitorYOffset[m_nCurrentMonitor], m_MonitorWidth[m_nCurrentMonitor], m_MonitorHeight[m_nCurrentMonitor]);
            System.out.println("onFullScreen yes: " + m_RectBounds+ " m_nCurrentMonitor:"+m_nCurrentMonitor);
        }
        else
        {
            m_FullScreenMode = false;
            m_RectBounds = m_UserWindowBounds;
            System.out.println("onFullScreen no: " + m_RectBounds+ " m_nCurrentMonitor:"+m_nCurrentMonitor);            
        }

        updateWindowBounds();
    }
    
    /**
     * setBounds raises move and resize events, handled by m_ComponentAdapter once the timer has
     * attached it.
     */
    private void updateWindowBounds()
    {
            setBounds(m_RectBounds);
    }


    /**
     * Clears the flag, restores the Freeze button and unpauses the sketch so draw reads frames
     * again.
     */
    private final void onResume()
    {    
        m_bFreezed = false;
        m_ButtonFreeze.setEnabled(true);
        m_ButtonResume.setEnabled(false);    
        m_ButtonSave.setEnabled(false);  
        try{
            if(m_embedVideo!=null)
                m_embedVideo.m_bPause = false;
        }        
        catch(Throwable e)
        {
            System.out.println("Failed to resume Video\n"+e);
        }
    }    
     
    
    /**
     * Gates the per-channel level stretch in onSave.
     */
    boolean m_AutoLevels = true;
    boolean m_AutoColor = true;
    /**
     * Set by closeDlg; createCamPreviewThread, startCamera and draw return early once it is true,
     * and main skips showing the dialog again.
     */
    public boolean b_ShuthdownOngoing = false;
    
    public static final int ERR_NONE = 0;
    public static final int ERR_CREATE_FILTER_GRAPH = 100;
    public static final int ERR_DEVICE_DRIVER_NOT_FOUND = 101;
    public static final int ERR_SET_MEDIA_TYPE = 104;
    public static final int ERR_SET_MEDIA_INPUT = 109;
    public static final int ERR_GET_VIDEO_WINDOW = 110;
    
    /**
     * Takes the sketch's last frame, stretches its levels, stores it through the proxy or as a
     * temp PNG, appends it to the thumbnail list and returns to live preview. Because draw stops
     * reading while paused, the frame saved after a freeze is the one on screen.
     */
    private final void onSave()
    {

        BufferedImage image = null;
        
        try{

        // Capture.getImage converts the last read frame; any failure here puts the controls back
        // into live state and saves nothing.
        if(m_embedVideo!=null)
            if (m_embedVideo.cam!=null)
                image = (BufferedImage)m_embedVideo.cam.getImage();
        }
        catch(Throwable e)
        {
            System.out.println("Failed to Save\n"+e);    
            m_ButtonFreeze.setEnabled(true);
            m_ButtonResume.setEnabled(false);    
            m_ButtonSave.setEnabled(false);  
            m_bFreezed = false;
            return;
        }
        
        // No frame yet: back to live state without saving.
        if(image==null)
        {           
            m_ButtonFreeze.setEnabled(true);
            m_ButtonResume.setEnabled(false);    
            m_ButtonSave.setEnabled(false);  
            m_bFreezed = false;            
            System.out.println("Failed to get image\n");
            return;
        }

        int i,j;
        int imagew = image.getWidth(null);
        int imageh = image.getHeight(null);
        
        if(image!=null)
        {
            if(m_AutoLevels)
            {
                // getData returns a copy of the raster, used only for counting; it must be backed
                // by packed ints for the cast to succeed.
                int[] data = ((DataBufferInt)image.getData().getDataBuffer()).getData();
                float[] histo_r =  new float[256];
                float[] histo_g =  new float[256];
                float[] histo_b =  new float[256];
                
                int[] lut_r =  new int[256];
                int[] lut_g =  new int[256];
                int[] lut_b =  new int[256];
                
                // Builds one 256-bin histogram per channel from the packed RGB bytes, ignoring
                // alpha.
                for (i=0; i<data.length; i++)
                {
                    int b = data[i] & 0xFF;
                    int g = ( data[i] & 0xFF00) >> 8;
                    int r = ( data[i] & 0xFF0000 ) >> 16;

                    histo_b[b]++;
                    histo_g[g]++;
                    histo_r[r]++;
                }                  
                            
                float max_r=histo_r[0];
                float max_g=histo_g[0];
                float max_b=histo_b[0];
                
                for(i=1; i<256;i++)
                {
                    if(histo_r[i]>max_r) max_r = histo_r[i];
                    if(histo_g[i]>max_g) max_g = histo_g[i];
                    if(histo_b[i]>max_b) max_b = histo_b[i];                        
                }
                
                // Divides by each channel's tallest bin, so that bin becomes 1.0.
                for (i=0; i<256; i++)
                {
                    histo_r[i]=histo_r[i]/max_r;
                    histo_g[i]=histo_g[i]/max_g;
                    histo_b[i]=histo_b[i]/max_b;
                }     
                
                // The low cut is the first value where the running sum of normalised bins reaches
                // 0.01, which is 1% of the tallest bin's height, not 1% of the pixels. Example:
                // empty bins 0 to 2 and a bin 3 of 0.02 give cut 3.
                int cut_low_r = -1;
                int cut_low_g = -1;
                int cut_low_b = -1;
                float cut_lowp_r = 0.01f;
                float cut_lowp_g = 0.01f;
                float cut_lowp_b = 0.01f;
                float cur_p_r = 0;
                float cur_p_g = 0;      
                float cur_p_b = 0;               
                
                for(i=0; i<256; i++)
                {
                    cur_p_r += histo_r[i];
                    if(cur_p_r >= cut_lowp_r && cut_low_r < 0)
                        cut_low_r = i;
                    cur_p_g += histo_g[i];
                    if(cur_p_g >= cut_lowp_g && cut_low_g < 0)
                        cut_low_g = i;
                    cur_p_b += histo_b[i];
                    if(cur_p_b >= cut_lowp_b && cut_low_b < 0)
                        cut_low_b = i;                        
                }
                
                int cut_high_r = -1;
                int cut_high_g = -1;
                int cut_high_b = -1;
                float cut_highp_r = 0.01f;
                float cut_highp_g = 0.01f;
                float cut_highp_b = 0.01f;
                cur_p_r = 0;
                cur_p_g = 0;
                cur_p_b = 0;         
                
                // The high cut is found the same way, counting down from 255.
                for(i=255; i>=0; i--)
                {
                    cur_p_r += histo_r[i];                
                    if(cur_p_r >= cut_highp_r && cut_high_r < 0) 
                        cut_high_r = i;
                    cur_p_g += histo_g[i];
                    if(cur_p_g >= cut_highp_g && cut_high_g < 0)
                        cut_high_g = i;
                    cur_p_b += histo_b[i];
                    if(cur_p_b >= cut_highp_b && cut_high_b < 0)
                        cut_high_b = i;                    
                }
                
                // Example: low cut 10 and high cut 230 give a step of 255 / 220, about 1.159.
                float r_step = 255.0f / (cut_high_r-cut_low_r);
                float g_step = 255.0f / (cut_high_g-cut_low_g);
                float b_step = 255.0f / (cut_high_b-cut_low_b);
                
                cur_p_r = 0;
                cur_p_g = 0;
                cur_p_b = 0;
                
                // Values below the low cut map to 0 and values at or above the high cut to 255; in
                // between the map climbs by one step per value from 0. With the numbers above, 100
                // maps to (int)(90 * 1.159) = 104 and 229 to 253.
                for(i=0; i<256; i++)
                {
                    if(i< cut_low_r)
                        lut_r[i] = 0;
                    else if(i>=cut_high_r)
                        lut_r[i] = 255;
                    else
                    {
                        lut_r[i] = (int)cur_p_r;
                        cur_p_r += r_step;
                    }                    
                    if(i< cut_low_g)
                        lut_g[i] = 0;
                    else if(i>=cut_high_g)
                        lut_g[i] = 255;
                    else
                    {
                        lut_g[i] = (int)cur_p_g;
                        cur_p_g += g_step;
                    }     
                    if(i< cut_low_b)
                        lut_b[i] = 0;
                    else if(i>=cut_high_b)
                        lut_b[i] = 255;
                    else
                    {
                        lut_b[i] = (int)cur_p_b;
                        cur_p_b += b_step;
                    }                    
                }

                Graphics2D gr = image.createGraphics();

                // Passes every pixel through the three tables and writes it back into the image
                // itself, so the stored and listed frame is the stretched one.
                for (i=0; i<imageh; i++)
                {
                    for (j=0; j<imagew; j++)
                    {                                    
                        int da = image.getRGB(j,i);

                        int b = da & 0xFF;
                        int g = ( da & 0xFF00) >> 8;
                        int r = ( da & 0xFF0000 ) >> 16;

                        b = lut_b[b];
                        g = lut_g[g];
                        r = lut_r[r];
                        int newrgb = b;
                        newrgb |= (g << 8);
                        newrgb |= (r << 16);                            

                        image.setRGB(j,i, newrgb);
                    }
                }
  
                gr.dispose();            
                gr = null;

            }
            
            // The frame is described as a jpg with fixed type and source codes; patient and user
            // ids are set only when those objects were given.
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setBitDepth(ImageTools.getBitDepth(image));
            imageInfo.setImageFormat("jpg");
            if(m_CPatient != null)
                imageInfo.setPatientID(m_CPatient.getPersonID());
            if(m_CUser != null)
                imageInfo.setUpdatedBy(m_CUser.getPersonID());
            imageInfo.setImageType(4);
            imageInfo.setImageSource(2);
            try
            {            
            // Encoded in the info's format, jpg.
            byte[] arrImage = ImageTools.getImageAsByteArr(image, imageInfo.getImageFormat());
            CImage capturedImage = new CImage(imageInfo, arrImage);
            if (m_CUser != null)
            {
                capturedImage.replaceAttribute(23, m_CUser.getPersonID());
                imageInfo.setOperatorID(m_CUser.getPersonID());
            }
            
            boolean returnData = false;
            CStudy cstudy = null;
            if(m_ImagingProxy!=null)
            {
                // The proxy's returned image replaces the local one; no study is passed.
                capturedImage = m_ImagingProxy.insertImage(m_CPatient, cstudy, capturedImage, null, arrImage, m_ClientWsID, false, false, null);                        
            }
            else
            {
             // Without a proxy the frame goes to the temp directory as PmIntraCam plus the current
             // list size: the third save writes PmIntraCam2.png and gets image id 3. A failed
             // write is only printed and the frame is still listed.
             try
             {           
                 String path = FileTools.getTempDir() + "PmIntraCam"+m_Images.size()+".png";
                 ImageIO.write(image, "png", new File(path)); // the output file
             }
             catch(Exception e)
             {
                 System.out.println("write failed\n"+e);
             }
             capturedImage.getImageInfo().setImageDate(RxTimeTools.getDateInt());
             capturedImage.getImageInfo().setImageTime(RxTimeTools.getTimeInt());
             capturedImage.getImageInfo().setImageID(m_Images.size()+1);
            }
            

            // Pairs the stored image with the stretched BufferedImage for the thumbnail list.
            CDecodedImage cdimage=new CDecodedImage(capturedImage);
            cdimage.setImage(image);
            
            m_Images.add(cdimage); 
          
            // Refreshes the list and scrolls so the newest frame is visible.
            m_ImageList.setImages(m_Images);
            Dimension d = m_ImageListScrollPane.getViewport().getViewSize();
            m_ImageListScrollPane.getViewport().setViewPosition(new Point(0, d.height));
            m_ImageList.scrollRectToVisible(m_ImageList.getCellBounds(0, m_Images.size()-1));                                   
             
            }
            catch(Throwable e)
            {
                e.printStackTrace(System.out);    
            JOptionPane.showMessageDialog(this, "Failed to save image\n" + e.getMessage(), ResImg.L_CAPTURE_CAM, JOptionPane.ERROR_MESSAGE);             
            }
        }
        // Reached whenever a frame was obtained, so live preview always returns after a save
        // attempt.
        onResume();
    }

    
    /**
     * Returns the clipboard image, or null when the clipboard is empty, holds no image or cannot
     * deliver one.
     */
    public static Image getImageFromClipboard() {
        Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable clipboardContents = systemClipboard.getContents(null);

        if (clipboardContents == null) {
            return null;
        }

        try {
            if (!clipboardContents.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                return null;
            }

            Image image = (Image)clipboardContents.getTransferData(DataFlavor.imageFlavor);
            return image;
        } catch (UnsupportedFlavorException ufe) {
            ufe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return null;
    }
    
    /**
     * Cancel and OK both end in closeDlg.
     */
    @Override
    protected final void onCancel()
    {
        closeDlg();
    }

    @Override
    protected final void onOK()
    {
        closeDlg();
    }

    @Override
    protected int getHelpCode()
    {
        return 421;
    }
    
    
    /**
     * Listeners go first so hiding and teardown trigger no move or selection handlers, and the
     * global key dispatcher is removed so other windows receive keys again. The shutdown flag is
     * set before the sketch is destroyed so draw and startCamera return early during teardown.
     */
    private void closeDlg()
    {       
      System.out.println("closeDlg()");    
      this.removeComponentListener(m_ComponentAdapter);
      m_sourceDevices.removeActionListener(m_SourceDevicesActionListener);
      m_monitorScreens.removeActionListener(m_monitorScreensActionListener);
      KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(m_KeyEventDispatcher);
    
      m_bGrabberRunning = false;     
      b_ShuthdownOngoing = true;
      try
      {
        if(m_embedVideo!=null)
        {
            m_embedVideo.destroy();  
            m_embedVideo = null;
        }
      }
      catch(Exception ex)
      { 
          ex.printStackTrace(System.out);
      }

      setVisible(false);
      // The HID device is released only if it was opened.
      if(m_bPanasonicCamera)
      {
            try{
                    System.out.println("Unselecting HID device...");
                    m_HIDWrapper.UnSelect();
                    System.out.println("OK");
            }
            catch(Exception ex){
                System.out.println("Could not unselect HID device");
            }
      }
      
      if ( printOut != null )
      {
          System.out.flush();  // A lot of important output can get stuck in a buffer
          printOut.close();
      }
      
        // Only a combo choice sets the flag; a monitor change from dragging the window is not
        // saved on its own.
        if(m_bModifiedFlag)
        {
            try
            {
                  if(m_CIniReader!=null)
                  {
                      m_CIniReader.setParameter("General", "CurMonitor", Integer.toString(m_nCurrentMonitor));
                      m_CIniReader.saveIni();
                  }
            }
            catch(Exception e)
            {
                System.out.println("Can't write INI file");
            }
        }
      System.out.println("closeDlg() done");  
    } 
    
    /**
     * Stops and drops the running sketch, then sizes the preview panel for the current monitor.
     * The area is the monitor width minus one thumbnail column and the height minus three
     * OK-button heights, fitted to the 635:475 aspect. Example: a 1920x1040 monitor and a 26 px
     * button give 1680x962; 1680 * 475 / 635 = 1256 is too tall, so the panel becomes 962 * 635 /
     * 475 = 1286 by 962. m_ButtonOK has a height only after pack, which the constructor calls
     * first.
     */
    private synchronized void startMonitoring()
    {            
        if (m_embedVideo != null) 
        {
            m_embedVideo.stop();
            m_embedVideo=null;
        }

        // scale the video window according to the panel size
        m_RectBounds = new Rectangle(0, 0, m_MonitorWidth[m_nCurrentMonitor], m_MonitorHeight[m_nCurrentMonitor]);

        int videoDialogWidth = m_RectBounds.width - IMAGE_CELL_WIDTH;
        int videoDialogHeight = m_RectBounds.height - 3*m_ButtonOK.getHeight();

        int nVidWidth = videoDialogWidth;
        int nVidHeight = (nVidWidth* m_nVideoHeight /m_nVideoWidth);
        if(nVidHeight> videoDialogHeight)
        {
            nVidHeight = videoDialogHeight;
            nVidWidth = (nVidHeight * m_nVideoWidth / m_nVideoHeight);
        }

        Dimension d = new Dimension(nVidWidth, nVidHeight);
        m_VideoPanel.setSize(d);
        m_VideoPanel.setMinimumSize(d);
        m_VideoPanel.setPreferredSize(d);
        m_VideoPanel.setMaximumSize(d);


        // Centres the panel in the area, shifted 10 px left. With the example, x = (1680 - 1286) /
        // 2 - 10 = 187 and y = 0.
        int vw= m_VideoPanel.getWidth();
        int vh= m_VideoPanel.getHeight();
        if (videoDialogWidth >= vw) 
        {
            int deltaX = (videoDialogWidth - vw) / 2 - 10;
            int deltaY = (videoDialogHeight - vh) / 2;
            if(deltaY<0) deltaY = 1;
            m_VideoPanel.setLocation(deltaX, deltaY);
            m_insets = m_VideoPanel.getInsets();
        }    

        m_insets = m_VideoPanel.getInsets();

        m_VideoPanel.setFocusable(false);

        m_VideoPanel.setBackground(Color.DARK_GRAY);
    }

/**
 * restarts the camera preview on the selected capture device
 */
	public void createCamPreviewThread()
	{
            // No new preview once closeDlg has begun.
            if(b_ShuthdownOngoing)
                return;

           // The wait cursor covers stopping the old sketch and opening the new camera.
           setCursor(Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR  ));
           repaint();

           if(m_embedVideo != null)
                 m_embedVideo.stop();
           m_VideoPanel.setImage(null);
           System.out.println("createCamPreviewThread()");
           
           String driverName = PANASONIC_USB_DRIVER_NAME;
           // Runs only when the HID camera was opened. Selecting the HID driver device re-opens it
           // and enables and checks the box; any other device powers it off if the box was
           // checked, then clears and disables the box. OpenDevice returning anything but 1 clears
           // the flag and leaves the box as it was.
           if(m_bPanasonicCamera)
           {
                if(m_strCurrentCaptureDevice.indexOf(driverName)>-1)
                {
                    try{
                        System.out.println("Powering on HID camera");
                        m_HIDWrapper.SelectDevice();
                        int nRet = m_HIDWrapper.OpenDevice();
                        if(nRet==1)
                        {
                            m_bPanasonicCamera = true;
                            m_checkHIDCamera.setEnabled(true);                        
                            m_checkHIDCamera.setSelected(true);

                            m_szUSBSerialNumber = m_HIDWrapper.GetSerialNumber();
                        }
                        else
                            m_bPanasonicCamera = false;                        

                        System.out.println("Enabling m_checkHIDCamera");                        
                        m_checkHIDCamera.repaint();
                    }catch(Exception ex){
                        System.out.println("Could not write into HID device/Could not read serial number");
                        m_bPanasonicCamera = false;
                    }
                }
                else
                {
                    System.out.println("Disabling m_checkHIDCamera");
                    if(m_checkHIDCamera.isSelected())
                    {
                        try{
                            System.out.println("Power OFF on HID camera ...");
                            m_HIDWrapper.UnSelect();
                            System.out.println("OK");
                        }catch(Exception ex)
                        {
                            System.out.println("HID not selected, no need to power off");
                        }    
                    }
                    m_checkHIDCamera.setSelected(false);
                    m_checkHIDCamera.setEnabled(false);
                }                                        
           }
           if (m_embedVideo != null) 
           {
                m_embedVideo.stop();
           }        
           // Each call builds a new sketch for the selected device; the old one was only stopped.
           m_embedVideo = new Embedded(m_CurrentCaptureDevice, m_nVideoWidth, m_nVideoHeight);
           m_embedVideo.startCamera();
           setCursor(Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR));
           repaint();        
	}

        
/**
 * Paints a solid rectangle the size of the look and feel's checkbox icon; the dialog uses red for
 * clear and green for set.
 */
public class MyCheckBoxIcon implements Icon 
{
    private Color color;
    private int width;
    private int height;

    MyCheckBoxIcon(Color iconColor) {
        color = iconColor;

        javax.swing.Icon icon = UIManager.getIcon("CheckBox.icon");
        width = icon.getIconWidth();
        height = icon.getIconHeight();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    @Override
    public int getIconWidth() {
        return width;
    }

    @Override
    public int getIconHeight() {
        return height;
    }
}
 
/**
 * Processing sketch that grabs camera frames into the preview panel
 */
protected class Embedded extends PApplet
{
    /**
     * Created in startCamera, and stopped, disposed and cleared in stop.
     */
    Capture cam;
    public boolean m_bFinished = false;
    /**
     * Set by onFreeze and cleared by onResume; draw and getPixs skip reading while it is true.
     */
    public boolean m_bPause = false;
    protected int m_nSelDevice = 0; // Initial device
    
    protected int m_nWidth = 640;
    protected int m_nHeight = 480;
    public int m_nKeyCode = 0;
    public char m_cKeyChar = ' ';
    
    /**
     * Width and height are used only when both are positive, otherwise 640x480 stays. On a Mac a
     * Processing helper is initialised by reflection. handleSettings, which calls settings, is
     * invoked by reflection because the sketch is built directly instead of being launched through
     * PApplet; initSurface and startSurface then create and start the sketch surface, which runs
     * setup once and draw repeatedly.
     */
    public Embedded(int nDev, int width, int height)
    {
        m_nSelDevice = nDev;
        if( (width>0) && (height>0))
        {
            m_nHeight = height;
            m_nWidth = width;
        }
        System.out.println("Video:"+width+";"+m_nWidth+" Height="+height+";"+m_nHeight);        
                
        if(UITools.isMac())
        {
            try
            {
                System.out.println("isMac, calling thinkDifferent.init()");
                String td = "processing.core.ThinkDifferent";
                Class<?> thinkDifferent = Thread.currentThread().getContextClassLoader().loadClass(td);
                Method method = thinkDifferent.getMethod("init", PApplet.class);
                method.invoke(null, this);
                System.out.println("calling thinkDifferent.init() done");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
            
        
     	{
            try{
                    System.out.println("calling handleSettings()");                    
                    System.out.println(Arrays.toString(this.getClass().getSuperclass().getMethods()));                    
                    Method m = this.getClass().getSuperclass().getDeclaredMethod("handleSettings");
                    m.setAccessible(true);
                    m.invoke(this,(Object[]) null);
                    System.out.println("calling handleSettings() done");                    
            }catch(Exception e){
                e.printStackTrace();
            }                
        }
        initSurface();                
        startSurface();                                     
        System.out.println("Embdeded constructed");
    }  
    
    public void stopVideoRecord()
    {
    }

    public void startVideoRecord()
    {
        System.out.println("startVideoRecord() started.");
    }
    
    /**
     * The sketch is always 640x480, whatever m_nWidth and m_nHeight hold.
     */
    @Override
    public void settings()
    {
        size(640, 480);
        System.out.println("Embedded.settings() done");        
    }
    
    public String[] getCaptureList() 
    {
        System.out.println("Embedded.getCaptureList()");
        return Capture.list(); 
    }
    
    @Override
    public void setup() {
        noStroke();
        System.out.println("Embedded.setup() done");        
    }
    protected void setProcessingIcon(Frame frame) 
    {
    }
    
    /**
     * Opens the device at m_nSelDevice by name from the outer list; an index out of range or an
     * open failure is only printed, leaving cam null so draw does nothing.
     */
    public void startCamera()
    {
        System.out.println("Embedded.startCamera()");
        if(b_ShuthdownOngoing) return;
        try
        {
            if(m_VideoDevices!=null)
            {
                if( (m_nSelDevice > -1) && (m_nSelDevice < m_VideoDevices.size()))
                {
                        String strSelectedDevice = m_VideoDevices.get(m_nSelDevice);
                        cam = new Capture(this, strSelectedDevice);
                        cam.start();
                        System.out.println("Camera capture started: "+strSelectedDevice);
                }
                else
                {
                    System.out.println("Camera selDevice is outside of VideoDevices range: "+m_nSelDevice);
                }        
            }
                        
        }
        catch(Exception ex)
        {
            System.out.println("Could not open camera : "+m_nSelDevice);
        }  
        
        try
        {
            int i = m_nSource;
        }
        catch(Exception ex)
        {
            int nInput = m_nSource-1;
            System.out.println("Could not set Source (Composite/SVideo/...):"+m_nSource);
            try
            {
                if(nInput<0)
                    nInput = 0;
            }
            catch(Exception exx)
            {
                System.out.println("Could not set Source (Composite/SVideo/...):"+nInput);
            }
        }        
        
        try
        {
            int i = m_nFormat ;
        }
        catch(Exception ex)
        {
            System.out.println("Could not set color format (NTSC/PAL/SECAM): "+m_nFormat );
        }         
    }
    
    
    /**
     * Runs on the sketch's thread: when a new frame is ready and the preview is not paused, reads
     * it, converts it to a BufferedImage and hands it to the preview panel.
     */
    @Override
    public void draw() 
    {
       if(b_ShuthdownOngoing) return;
       if(cam==null)return;
        
       if (cam.available() == true  && !m_bPause) 
       {
            cam.read();

            BufferedImage img = (BufferedImage)cam.getImage();
            if(img!=null)
                m_VideoPanel.setImage(img);    
          m_VideoPanel.repaint();
       }
       
    }
    
    /**
     * Returns the pixel array of a freshly read frame, or null with no camera, no new frame, a
     * pause or a read failure.
     */
    public int[] getPixs() 
    {
        if(cam!=null)
        {
            if (cam.available() == true  && !m_bPause) 
            {
                try{
                    cam.read();
                }catch(Exception ex)
                {
                    return null;
                }
            }
            else
                    return null;

            return cam.pixels;
        }
        else
            return null;
    }
    
    public void mousePressed() 
    {  
    }
    
    /**
     * Releases the camera before exiting the sketch.
     */
    public void destroy() 
    {
            System.out.println("(debug) destroy called");
            stop();
            System.out.println("(debug) destroy done");
            super.exit();
    }
    /**
     * A second call finds cam null and only sets m_bFinished again.
     */
    public void stop() 
    {
        System.out.println("(debug) stop called");
        m_bFinished = true;
        if(cam!=null)
        {
            cam.stop();
            cam.dispose();
            cam = null;
        }
        System.out.println("(debug) stop called done");
    }

    /**
     * The message is dropped and the sketch is destroyed.
     */
    public void die(String mess) 
    {
        System.out.println("(debug) die called");
        destroy();
        System.out.println("(debug) die done");
    }    

    /**
     * Both handlers record the last key code or character and print it.
     */
    public void keyPressed(KeyEvent e) {
        displayInfo(e, "KEY PRESSED: ");
    }

    public void keyTyped(KeyEvent e) {
        displayInfo(e, "KEY TYPED: ");
    }

    //Handle Key and Mouse events
    private void displayInfo(KeyEvent e, String keyStatus){
        //You should only rely on the key char if the event
        //is a key typed event.
        int id = e.getID();
        String keyString;
        if (id == KeyEvent.KEY_TYPED) {
            char c = e.getKeyChar();
            keyString = "key character = '" + c + "'";
            m_cKeyChar = c;
        } else {
            int keyCode = e.getKeyCode();
            keyString = "key code = " + keyCode
                    + " ("
                    + KeyEvent.getKeyText(keyCode)
                    + ")";
            m_nKeyCode = keyCode;

        }//endif
System.out.println(
                      "(debug)"
                      + keyString
                   );
    }    

        
};// end of PApplet        
        
    /**
     * Puts the image on the system clipboard as image data, with no owner notified on replacement.
     */
    public static void setClipboard(Image image)
    {
        ImageSelection imgSel = new ImageSelection(image);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
    }

    /**
     * A Transferable offering one image flavour; any other flavour is refused with
     * UnsupportedFlavorException.
     */
    public static class ImageSelection implements Transferable 
    {

        private Image image;

        public ImageSelection(Image image) 
        {
            this.image = image;
        }

        // Returns supported flavors
        @Override
        public DataFlavor[] getTransferDataFlavors() 
        {
            return new DataFlavor[]{DataFlavor.imageFlavor};
        }

        // Returns true if flavor is supported
        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) 
        {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        // Returns image
        @Override
        public Object getTransferData(DataFlavor flavor)
                throws UnsupportedFlavorException, IOException 
        {
            if (!DataFlavor.imageFlavor.equals(flavor)) 
            {
                throw new UnsupportedFlavorException(flavor);
            }
            return image;
        }
    }

    /**
     * Holds the latest frame from the sketch and draws it; a double click toggles full screen.
     */
    private class PreviewPanel extends JPanel
  {
    private java.awt.image.BufferedImage m_Image;
    private java.awt.Insets m_Insets;
    public PreviewPanel()
    {


      setAlignmentX(Component.LEFT_ALIGNMENT);
      setAlignmentY(Component.TOP_ALIGNMENT);
      setLayout(new BorderLayout());
       
        this.addMouseListener(new MouseAdapter()
        {
          @Override
          public void mouseClicked(MouseEvent e)
          {
              if(e.getClickCount()>1)
              {
                onFullScreen(!m_FullScreenMode);
              }
          }
        });        

    }

    /**
     * Called from the sketch's draw; draw issues the repaint itself.
     */
    public void setImage(java.awt.image.BufferedImage image)
    {
      m_Image = image;
      m_Insets = this.getInsets();
    }


    public java.awt.image.BufferedImage getImage()
    {
      return m_Image;
    }

    /**
     * Scales the frame to the panel's height, keeping its aspect, and draws it at the inset
     * corner. Example: a 640x480 frame in a 962 px high panel is drawn 640 * 962 / 480 = 1282
     * wide. The insets are set together with the image, so they are present whenever an image is.
     */
    @Override
    public void paintComponent(Graphics g)
    {
      super.paintComponent(g);
      try
      {
        if (m_Image != null)
        {
          int nIHeight = m_Image.getHeight();
          int nIWidth = m_Image.getWidth();
          int nHeight = m_VideoPanel.getHeight();
             
          int nWidth = (nIWidth*nHeight)/nIHeight;

          g.drawImage(m_Image, m_Insets.left, m_Insets.top, nWidth, nHeight, this);
        }
       
      }
      catch (Exception ex)
      {
          ex.printStackTrace();
      }
    }
  }
    
  
    /**
     * Exported on m_RMIPort with the same RMISSL socket factories as the registry created in the
     * constructor.
     */
    class RMIEventListener  extends UnicastRemoteObject implements IRMIEventListener, Serializable { 


        public RMIEventListener() throws RemoteException, Exception { 
	   super(m_RMIPort, RMISSLClientSocketFactory.getInstance(), RMISSLServerSocketFactory.getInstance()); 
	} 

        
	/**
	 * Type 1 closes the dialog directly on the RMI thread. Type 2 saves on the event thread only
	 * while Save is enabled, that is, while frozen. Type 3 freezes when Freeze is enabled and
	 * resumes otherwise. Other types are only printed.
	 */
	@Override
	public void eventReceived(final int type) throws RemoteException 
        {    
            
                switch(type)
                {
                    case 1:
                        {
                            System.out.println("Shutdown message from Romexis. Type= "+type);    
                            onOK();
                        }
                        break;
                    case 2:
                        {

		    
                            SwingUtilities.invokeLater(new Runnable() 
                            {
                              @Override
                              public void run()  
                              {
                                  if( m_ButtonSave.isEnabled() )
                                  {
                                      onSave();   
                                  } 
                              }                
                            });
                            
                            break;

                        }

                    case 3:
                        {

                            SwingUtilities.invokeLater(new Runnable() 
                            {
                              @Override
                              public void run()  
                              {
                                    if( m_ButtonFreeze.isEnabled() )
                                    {
                                        onFreeze();
                                    }
                                    else
                                    {
                                        onResume();                                        
                                    }
                              }                
                            });
                            
                            break;

                       }
                    default:
                    {
                        System.out.println("Romexis message. Not handled.  (default). Type= "+type);    
                    }
                }
        } 
        /**
         * Returns this JVM's process id to the remote caller.
         */
        @Override
	public int getReturnPID() throws RemoteException
        {
            return getPID();
        }        
    }

    
/**
 * Consumes every mouse drag and move it receives.
 */
class MyListener implements MouseMotionListener 
{
    @Override
    public void mouseDragged(MouseEvent e) 
    {
        System.out.println("Mouse dragged\n");
        e.consume(); // dont drag
    }

    @Override
    public void mouseMoved(MouseEvent e) 
    {
        e.consume();// dont move
    }
}   

    
/**
 * Same value as getPID.
 */
public int getReturnPID()
{
    return getPID();
}        

static PrintStream printOut;
/**
 * Default RMI port, replaced by main's first argument when that parses as an int.
 */
static int m_RMIPort = 6910;

/**
 * Sets the look and feel, reads an optional port, and runs the dialog with no owner, proxy,
 * patient or user, so saved frames go to temp PNG files.
 */
public static void main(String[] args)
{
   UITools.setRomexisLookAndFeel();

   
   if(args.length>0)
   {
    try
    {
        // A non-numeric argument is ignored and the default port stays.
        m_RMIPort = Integer.parseInt(args[0]);        
    }catch(NumberFormatException e)
    {
        
    }
   }

    IntraCamQTDlg intraCamDlg = new IntraCamQTDlg(null, ResImg.L_CAPTURE_CAM,null,null,null,0);
    intraCamDlg.setLocationRelativeTo( null );     
    
      // The constructor has run the modal loop already; a dialog closed there is not shown again.
      if(!intraCamDlg.b_ShuthdownOngoing)
          intraCamDlg.setVisible(true);
      // Ends the JVM, including the non-daemon timer thread started by the constructor.
      System.exit(0);
}

    

}
