/*
 * Runs a camera capture dialog: a native wrapper (CamWrapperIC) drives preview, freeze, save and
 * video recording, while the dialog shows frames, keeps saved stills as thumbnails and takes
 * commands from buttons, Alt-key shortcuts, an HID device, a polling timer and an RMI listener.
 * The constructor reads Intracam.ini and opens the RMI registry. It then either builds the GUI and
 * starts the worker threads or, in native mode, runs the external program named in the ini, waits
 * for it and closes. Most wrapper calls go through one monitor thread: callers store a code in
 * m_CamWrapperCmd and interrupt that thread, which runs the matching call and resets the code to
 * 0. A frame thread copies pixels into PreviewPanel every 40 ms and an HID status thread polls
 * every 200 ms; both loop while m_bGrabberRunning stays true, which setup and close set false to
 * stop them. Per-device settings live in the ini section "Intracam_" plus the current device name,
 * and general ones live in "General".
 */
package renvitec.cam;

import com.sun.jna.Native;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TimerTask;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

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

import sellemex.intracam.IntraCamProperties;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageInfo;

import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLUtils;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.types.CUser;

/**
 * Registers itself in the static refresh list in its constructor, so a RefreshAll call resets its
 * source and compressor combos to the stored indices.
 */
public class IntraCamDLLDlg extends RxDialog implements IRefreshListenerCam{

    // Version
    public static final int LIB_VERSION_MAJOR = 4;
    public static final int LIB_VERSION_MINOR = 0;


    /**
     * Target size of the dialog and of the full-screen video. It is set in the constructor from
     * the usable screen size, then reset by startMonitoring and onFullScreen to the current
     * monitor's usable width and height at origin 0,0, or to getBounds() when onFullScreen is told
     * the user resized the window.
     */
    private Rectangle m_RectBounds;


    /**
     * Draws the latest frame; it sits inside m_contVideoPanel, whose size
     * PreviewPanel.paintComponent uses to scale the image.
     */
    private PreviewPanel m_VideoPanel;
    /**
     * Camera frame size in pixels, 640 by 480 unless ReadIniOther finds Width and Height in the
     * device's section. It fixes the grab buffer at width*height*3 bytes (640*480*3 = 921600) and
     * the aspect ratio used when sizing the video panel.
     */
    private int m_nVideoWidth = 640;
    private int m_nVideoHeight = 480;



    /**
     * Live controls placed in m_butPanel. Resume and Save start disabled, and onFreeze and
     * onResume switch Freeze, Resume and Save together, so Freeze and Resume are never both
     * enabled by these methods.
     */
    private JButton m_ButtonSetup;
    private JButton m_ButtonFreeze;
    private JButton m_ButtonResume;
    private JButton m_ButtonSave;
    

    /**
     * Video controls: Enter Video Capt sits in m_butPanel, while Exit Video Capt and Video Capture
     * sit in m_butVideoPanel.
     */
    private JButton m_ButtonVideoCapt;
    private JButton m_ButtonVideoMode;
    private JButton m_ButtonLiveMode;
    private JButton m_ButtonVideoPlayback;

    /**
     * Set when a recording stops and the live preview is started again; cleared by each playback
     * toggle.
     */
    private boolean m_bHandledVideo = false;
    /**
     * Decides which button panel is shown and makes Alt+2 and the RMI save and freeze messages
     * start or stop a recording instead of acting on a still.
     */
    private boolean m_bIsInVideoMode = false;
    /**
     * Playback toggle state: false means the next press sends command 10 to play the last
     * recording, true means it sends 12 to start the preview again.
     */
    private boolean m_bPlaybackVideo = false;


    /**
     * Its action toggles full screen through onFullScreen(false); onFullScreen clears its
     * selection on every call.
     */
    private JRadioButton m_RadioWin;


    /**
     * Scroll pane around m_ImageList; also the parent for wrapper error boxes and the anchor the
     * setup dialogs are placed against.
     */
    private JScrollPane m_ImageListScrollPane;
    

    /**
     * Device, compressor and monitor combos. create_GUI sets their selected index before
     * createListeners adds the listeners, so the initial selection does not trigger a device
     * change.
     */
    private JComboBox  m_sourceDevicesCB      = null;
    private JComboBox  m_videoCompressorsCombo= null;
    private JComboBox  m_audioDevicesCB                = null;
    private JComboBox  m_audioCompressorsCombo = null;
    private JComboBox  m_monitorScreens         = null;

    /**
     * Shows the HID link state as a red or green square; disabled when no HID device was selected
     * at start.
     */
    private JCheckBox  m_checkHIDCamera         = null;
    
    /**
     * Indicator only: onVideoCapture switches its text and icon between record off and record on.
     */
    private JCheckBox  m_checkRecording         = null;
    private JCheckBox  m_checkAudio             = null;

    /**
     * Red and green solid-square icons shared by the check boxes.
     */
    private Icon       m_normalIcon             = null;
    private Icon       m_selectedIcon           = null;
    
    
    
    /**
     * Dialog content pane; holds the video container, the active button panel in SOUTH and the
     * thumbnail column in EAST.
     */
    private Container  contentPane              = null;
    
    /**
     * Live and video button panels; onVideoMode and onLiveMode remove one and add the other in the
     * SOUTH slot.
     */
    private JPanel     m_butPanel               = null;
    private Component[] m_liveButComponents;
    private JPanel     m_butVideoPanel          = null;

    /**
     * Container of m_VideoPanel; in full screen onFullScreen moves it down to centre the video
     * vertically.
     */
    private JPanel     m_contVideoPanel         = null;
    
    /**
     * Right-hand column holding the thumbnail scroll pane; hidden in full screen.
     */
    private JPanel     m_savedThumbnailsPanel   = null;

    /**
     * Debounce timers for move and resize events. Each handler creates its timer only while the
     * field is null, and the timer sets it back to null when it fires, so a burst of events yields
     * one action. While either is non-null, PreviewPanel skips painting.
     */
    private Timer m_compMovedTimer             = null;
    private Timer m_compResizedTimer             = null;
    
    /**
     * Set once the resize timer has fired; componentMoved passes it to onFullScreen so the layout
     * keeps the user's bounds instead of the monitor size.
     */
    private boolean m_bResized = false;
    /**
     * Time in milliseconds of the last Alt+2 or Alt+Z press; a second press less than 1200 ms
     * later counts as a double press.
     */
    private long    m_nTimePressed = 0;

    /**
     * Thumbnail view of m_Images, refreshed by onSave.
     */
    private final ImageList m_ImageList = new ImageList();


    /**
     * Thumbnail cell size in pixels; the width is also what onFullScreen takes off the window
     * width in normal mode, and startMonitoring takes off the same 240.
     */
    private static final int IMAGE_CELL_WIDTH   = 240;
    private static final int IMAGE_CELL_HEIGHT  = 180;
    
    private static final int INITIAL_CAPACITY = 20;
    /**
     * Every saved image in save order, including the bordered frame saved when a recording starts;
     * its size gives the next image ID and the file numbers.
     */
    private final ArrayList<CDecodedImage> m_Images = new ArrayList<CDecodedImage>(INITIAL_CAPACITY);
    

    /**
     * Same bit as the AWT InputEvent.ALT_MASK value; the key listener tests it against
     * KeyEvent.getModifiers().
     */
    public static final int ALT_MASK                            =  8;

    /**
     * Status codes from the wrapper's startPreview and startVideoCapture. checkError has text for
     * some codes between 100 and 110 and reports any other non-zero code by its number.
     */
    public static final int ERR_NONE                            =  0;
    public static final int ERR_CREATE_FILTER_GRAPH             =  100;
    public static final int ERR_DEVICE_DRIVER_NOT_FOUND         =  101;
    public static final int ERR_DEVICE_NOT_FOUND                =  102;
    public static final int ERR_DLL_NOT_FOUND                   =  103;
    public static final int ERR_SET_MEDIA_TYPE                  =  104;
    public static final int ERR_CONNECT_CAPTURE_PIN             =  105;
    public static final int ERR_SET_GRABBER_IN_GRAPH            =  106;
    public static final int ERR_SET_GRAPH_INTO_BUILDER          =  107;
    public static final int ERR_RENDER_OUTPUT_PIN               =  108;
    public static final int ERR_SET_MEDIA_INPUT                 =  109;
    public static final int ERR_GET_VIDEO_WINDOW                =  110;
    public static final int ERR_SET_VIDEO_OUTPUTNAME            =  111;
    public static final int ERR_GET_VIDEO_COMPRESSOR            =  112;
    public static final int ERR_ADD_VIDEO_COMPRESSOR            =  113;
    public static final int ERR_RENDER_VIDEO_CAP_BRANCH         =  114;
    public static final int ERR_CREATE_NULL_RENDERER            =  115;
    public static final int ERR_ADD_NULL_RENDERER               =  116;
    public static final int ERR_RENDER_VIDEO_PREVIEW_BRANCH     =  117;
    public static final int ERR_ADD_SMARTTEE_FILTER             =  118;
    public static final int ERR_CONNECT_SMARTTEE_TO_ENC_FILTER  =  119;
    public static final int ERR_CONNECT_VIDEOENC_TO_MUX_FILTER  =  120;
    public static final int ERR_CONNECT_MUX_TO_FILEWRITER       =  121;
    public static final int ERR_CONNECT_SMARTTEE_TO_GRABBER     =  122;
    public static final int ERR_CONNECT_GRABBER_TO_COLORSP      =  123;
    public static final int ERR_CONNECT_COLORSP_TO_NULL         =  124;

    /**
     * Audio-path codes; checkError has no text for these, so they show as the generic numbered
     * message.
     */
    public static final int ERR_GET_AUDIO_DRIVER_NOTFOUND       =  200;
    public static final int ERR_ADD_AUDIO_DRIVER_FILTER         =  201;
    public static final int ERR_FIND_AUDIO_ENCODER_FILTER       =  202;
    public static final int ERR_ADD_AUDIO_ENCODER_FILTER        =  203;
    public static final int ERR_CONNECT_AUDIOCAP_TO_ENC_FILTER  =  204;
    public static final int ERR_CONNECT_AUDIOENC_TO_MUX_FILTER  =  205;
    public static final int ERR_CONNECT_AUDIOCAP_TO_MUX_FILTER  =  206;


    public static CamWrapper m_CamWrapper = null;
    /**
     * Native capture wrapper. It is created in create_GUI, and the monitor thread creates it only
     * if it is still null. create_GUI ends the process when CamWrapperIC.isLoaded() is false.
     */
    public static CamWrapperIC m_CamWrapperIC = null;
 
    /**
     * Thread that serves wrapper commands; see createCamPreviewThread. Commands reach it only
     * through interrupt().
     */
    Thread m_CamMonitor;
    /**
     * Frame copy thread; createUpdateImagePixelsThread starts a new one only when this is null or
     * dead.
     */
    Thread m_updatePixelsThread = null;
    /**
     * HID status poll thread, started only when m_bSomiaCamera is set.
     */
    Thread m_SomiaKBListener = null;
    /**
     * Command code for m_CamMonitor: 1 freeze, 2 resume, 3 save, 4 stop capture and end the
     * thread, 5 to 7 setup dialogs, 8 restart preview, 9 start recording, 10 playback, 11 stop
     * preview, 12 start preview. Write it before calling interrupt(); the thread sets it back to 0
     * after each command.
     */
    int    m_CamWrapperCmd;
    /**
     * Loop condition of the frame thread and the HID status thread. Setting it false ends both
     * after their current pass; the frame thread sets it true again when it starts.
     */
    boolean m_bGrabberRunning = true;

    /**
     * HID device wrapper; static, and non-null after create_GUI even when its library did not
     * load.
     */
    public static HIDWrapperW m_HIDWrapperW;
    /**
     * Set when the HID library loaded.
     */
    private boolean m_bHID_DLL_Loaded = false;
    
    /**
     * Device flags chosen in create_GUI from the HID init result and the device names;
     * m_bSomiaCamera routes freeze, resume and save through the HID wrapper.
     */
    private boolean m_bPanasonicCamera = false;
    private boolean m_bSomiaCamera = false;
    /**
     * Set once SetPowerOff has been called, so closeDlg does not call it a second time.
     */
    private boolean m_bPowerSetOff = false;
    
    /**
     * Serial number read from the HID device; onSave puts it into the name of its marker file.
     */
    private String m_szUSBSerialNumber;
    /**
     * True after SelectDevice returned 1; gates the HID-only shortcuts and the unselect done on
     * close.
     */
    private boolean m_bHIDCamera = false;
    private boolean m_NewCamUsed = false;

    /**
     * Freeze state as the dialog tracks it; drives the toggles for Alt+1, the touch poll and the
     * RMI freeze message.
     */
    private boolean m_bFreezed = false;


    /**
     * Substrings looked up with indexOf in device names to pick device-specific handling.
     */
    private final String PANASONIC_USB_DRIVER_NAME = "USB Video Device";
    private final String SOMIA = "SOMIA";
    private boolean     m_bPanasonicDriver = false;

    private boolean m_bSoproCamera = false;
    private final String SOPRO_USB_DRIVER_NAME = "USB 2820 Video";
    
    // Capture device list
    private int     m_CurrentCaptureDevice = 0;
    /**
     * Name of the selected capture device; static. The ini section "Intracam_" plus this name
     * holds Width, Height, compressor and audio settings.
     */
    private static String  m_strCurrentCaptureDeviceName = null;
    /**
     * Index into m_VideoCompressors, stored per device; command 9 tests the matching name.
     */
    private int     m_CurrentVideoCompressor = 0;
    private static String  m_strCurrentCaptureCompressorName = null;
    /**
     * Names from the wrapper; create_GUI replaces a null or empty list with a single placeholder
     * entry, so index 0 is always valid.
     */
    private Vector<String>  m_VideoDevices = null;
    private Vector<String>  m_VideoCompressors = null;
    

    private Vector<String>  m_AudioDevices = null;
    private Vector<String>  m_AudioCompressors = null;
    /**
     * Indices into the audio lists, read per device by ReadIniOther and set to 0 in create_GUI
     * when they point past the list.
     */
    private int     m_CurrentAudioDevice = 0;
    private int     m_CurrentAudioCompressor = 0;
    private static String  m_strCurrentAudioCompressorName = null;


    /**
     * Ini keys; CURVIDEODEVICENAME, like FullScreenStart and CurMonitor, lives in General, while
     * the compressor, audio and USEAUDIOCAPTURE keys live in the device's section.
     */
    static final String CURVIDEODEVICE = "CurDevice";
    static final String CURVIDEODEVICENAME = "CurDeviceName";
    static final String CURVIDEOCOMPRESSOR = "CurVideoCompressor";
    static final String CURAUDIODEVICE = "CurAudioDevice";
    static final String CURAUDIOCOMPRESSOR = "CurAudioCompressor";
    static final String USEAUDIOCAPTURE = "UseAudioCapture";

    // video capture stuff
    private String m_videoOutputName = "PMVideo_";
    /**
     * Recordings started so far. It numbers the output files and, subtracted from m_Images.size(),
     * gives the still number: after one still and one recording m_Images holds 2 entries, so the
     * next still is written as PmIntraCam1.png.
     */
    private int    m_nVideosCaptured = 0;
    /**
     * True only during the onSave call made when a recording starts; it makes onSave draw the
     * movie border, skip the PNG file and skip the lookup tables.
     */
    private boolean m_bVideoCaptured = false;

    /**
     * Whether recordings include audio; loaded from USEAUDIOCAPTURE and saved again on each
     * toggle.
     */
    private boolean m_bVAudioCapturing = false;
    /**
     * Passed to startVideoCapture; command 9 sets it to 1 when the compressor name starts with the
     * prefix tested there.
     */
    private int    m_useDirectCapture = 0;
    /**
     * True while the video setup dialog is open.
     */
    private boolean m_bVideoSetupMode = false;



    /**
     * Last key code and extended modifiers stored by displayInfo.
     */
    private int m_nKey = -1;
    private int m_nKeyExt = -1;

    
    private java.util.Timer	m_TimerDLL;       // used for DLL hotkeys
    private static int		m_nPrevKey;       // previous key press
    private int				m_nPrevPress;     // have 2 buttons been pressed one after another?

    /**
     * Re-entry guard for the one-second poll task: a tick that starts while the previous one still
     * runs returns at once.
     */
    private boolean m_bKeyLoggerTimerInUse = false;

    private static final int POLL_INTERVAL = 300;    // 0.3 seconds


    private int m_useNativeRendering = 0; // 0 => use java video render
                                          // 1 => use native render overlay and cam preview

    private boolean m_isLoaded = false;
    


    // INI file access
    RxIniReader m_CIniReader;
    /**
     * Set when the user picks a monitor; onOK and onOK2 then write CurMonitor back to the ini.
     */
    private boolean   m_bModifiedFlag = false;

    // Flags
    private     boolean m_bNormal = true;    // Normal window or resized to full screen
    /**
     * With m_bSoproCamera, this starts the one-second poll timer in the constructor.
     */
    private boolean m_bNewPlanmCamera = false;
    

    // Monitors list
    private Vector<String> m_Screens = null;
    /**
     * Screen devices and per-monitor geometry filled in create_GUI; index j in each array is
     * device j. Width and height are usable sizes from getUsableScreenSize, and the offsets are
     * the device's screen origin.
     */
    private GraphicsDevice[] m_gDevs = null;
    private int  m_nCurrentMonitor = 0;
    private int  m_nMonitors = 1;
    /**
     * Display number from the command line, with negative values raised to 0; used as the default
     * for CurMonitor.
     */
    private int m_nMonitorArg = 0;
    /**
     * True with more than one screen; window moves switch monitors only then, or in native mode.
     */
    private boolean m_bMultipleMonitor = false;
    private int[] m_MonitorWidth  = null;
    private int[] m_MonitorXOffset  = null;
    private int[] m_MonitorHeight = null;
    private int[] m_MonitorYOffset = null;
    
    Dimension m_iconSize = new Dimension(); // no room for tray icons where there is no system tray


    /**
     * Insets used when placing the native preview; the monitor thread adds the left inset to x.
     */
    private Insets m_insets = null;

    /**
     * From FullScreenStart; makes the start-up timer leave the dialog in full screen.
     */
    private boolean m_bFullScreenStart = false;
    /**
     * True while a recording runs; onFreeze and onSave return at once while it is set.
     */
    private boolean m_bGrabVideo = false;

    // RMI
    static int    m_RMIPort    = 6910;
    
    /**
     * SSL switch for the RMI socket factories; main clears it when the third argument is 0.
     */
    private static boolean m_SSLEnabled = true;


    // Fullscreen
    private KeyboardFocusManager m_focusManager = null;


    /**
     * JVM process id, reported to RMI callers through getReturnPID.
     */
    private int    m_pid = 0;
    
    /**
     * From the ini key Fun; enables the two-buffer path in onFreeze.
     */
    private boolean    m_bFun = false;
    private byte[]    m_imageBuffer1;
    private byte[]    m_imageBuffer2;
    
    /**
     * Ini file name, looked up in the working directory and then in java.io.tmpdir.
     */
    final String INIFILE = "Intracam.ini";

    
    /**
     * From SironaSIVISION; starts the bridge thread on SIRONA_BRIDGE_PORT.
     */
    private boolean     m_bSirona = false;
    static final int    SIRONA_BRIDGE_PORT = 1501;

    private BufferedImage m_backGround;
    final String BACKGRIMAGE = "images/silver.jpg";

    static final String newline = System.getProperty("line.separator");
    
    
    /**
     * Implemented in DLLVersionJ.dll, which create_GUI loads from java.io.tmpdir; call it only
     * when m_isLoaded is true. The single-element array carries an error code back.
     */
    private native String GetFileVersionInfoDLL(String name, int[] error);
    
    
    //Interface to register subclasses for broadcast
     static private LinkedList<IRefreshListenerCam> m_list = new LinkedList<IRefreshListenerCam>();
     
     
     //Broadcast method to inform all registered windows
     public static void RefreshAll() {
         // Runs OnRefresh on every registered listener in order, on the calling thread.
         for (int i = 0; i < m_list.size(); i++) {
           IRefreshListenerCam iref = m_list.get(i);
           iref.OnRefresh();
         }
     }

     //Register a window for the broadcast
     public static void AddRefreshListener(IRefreshListenerCam iref) {
         // No duplicate check; the list is static, so a listener stays registered for the life of
         // the class.
         m_list.add(iref);
     }
     
     
     
     
     /**
      * Shared graphics environment used for the screen devices and for the fallback screen size.
      */
     private static GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

     /**
      * Usable size of one monitor: its bounds minus the screen insets, and for monitor 0 also
      * minus the tray icon height and 10 more pixels. A 1920x1080 monitor 0 with a 40-pixel bottom
      * inset and 16-pixel tray icons gives 1920x(1080-40-16-10) = 1920x1014. Without a device
      * list, or with an index past it, the maximum window bounds minus the tray icon height are
      * used.
      */
     public Dimension getUsableScreenSize(int monitor) {
         if (m_gDevs != null && monitor < m_gDevs.length) {
             GraphicsConfiguration gc = m_gDevs[monitor].getDefaultConfiguration();
             Rectangle current = gc.getBounds();
             Insets i = Toolkit.getDefaultToolkit().getScreenInsets(gc);
             int nHeight = current.height - (i.top + i.bottom);
             if (monitor == 0) {
                 nHeight = nHeight - (int) m_iconSize.getHeight() - 10; // taskbar height
             }
             System.out.println("MONITOR:" + monitor + ":B:" + current + ":I:" + i + ":HEIGHT:" + nHeight);
             return new Dimension(current.width - (i.left + i.right), 
                                               nHeight);
          } else {
              Rectangle usableRect = ge.getMaximumWindowBounds();
              return new Dimension(usableRect.width,
                                                usableRect.height - (int) m_iconSize.getHeight());                                                      
          }

     }
     
     
     /**
      * Called through RefreshAll; it needs the combos built by create_GUI.
      */
     @Override
     public void OnRefresh() {
         m_sourceDevicesCB.setSelectedIndex(m_CurrentCaptureDevice);
         m_videoCompressorsCombo.setSelectedIndex(m_CurrentVideoCompressor);
     }
     
     
    /**
     * Public constructor.
     * 
     * @param frameOwner   Parent frame
     * @param title        Window title
     * @param imagingProxy IImagingProxy instance
     * @param cpatient     Patient object
     * @param cuser        Current user
     */

    public IntraCamDLLDlg(Frame frameOwner, String title, IImagingProxy imagingProxy,
            CPatient cpatient, CUser cuser, int clientWsID, int monitor, int nUseNativeRendering) {
        // The dialog is resizable and focusable so the key listener receives the Alt shortcuts.
        super(frameOwner, title, true);

        setResizable(true);
        super.setFocusable(true);

        // Static registration; it lasts for the life of the class.
        AddRefreshListener(this);
        
        // m_nPrevKey is static, so each new dialog resets it.
        m_nPrevPress = 0;
        m_nPrevKey = -1;

        m_compMovedTimer = null;
        m_compResizedTimer = null;

        m_bNormal = true;
        
        m_bSomiaCamera = false;
        m_bPowerSetOff = false;

        // A negative monitor argument from the command line is treated as monitor 0.
        m_nMonitorArg = monitor;
        if (m_nMonitorArg < 0) m_nMonitorArg = 0;

        m_useNativeRendering = nUseNativeRendering; // 1 => native render
                                                    // 0 => java render

        try {
            // See if there is an ini file supplied
            String szIniFile = INIFILE;
            // Failures in this block, a missing ini file or a non-numeric value, are only logged.
            // The SSL choice from main must reach both factories before the RMI socket factory is
            // initialised and before the registry is created below.
            // If SSL not enabled, make it disabled for rmi sockets
            RMISSLClientSocketFactory.setSSLEnabled(m_SSLEnabled);
            RMISSLServerSocketFactory.setSSLEnabled(m_SSLEnabled);
            // RMI port num already set from cmd line parameter in 'main'
            RMISSLUtils.initializeRMISocketFactory();

            // Reader for Intracam.ini in the working directory; ReadIniCurDevice later replaces it
            // with a reader for whichever copy it finds.
            m_CIniReader = new RxIniReader(szIniFile);


            // UseNativeApp above 0 in General switches to native mode whatever the constructor
            // argument said.
            String szNativeApp = m_CIniReader.getParameter("General", "UseNativeApp", "0");
            int nUseApp = Integer.parseInt(szNativeApp);
            if (nUseApp > 0) {
                m_useNativeRendering = 1;
            }
        }
        catch ( Throwable e )
        {
            System.out.println("IntraCamDLLDlg: Intracam.ini file not found.");
        }
        
        m_bModifiedFlag = false;
        
        
        // Taken once; RMI callers read it through getReturnPID.
        m_pid = ProcessTools.getJvmPid();
        System.out.println("PID: " + m_pid);
        
        
        
       
        // Starts an RMI registry on m_RMIPort with the SSL-aware factories and binds the listener
        // under a fixed name. Any failure, such as the port already being in use, is only printed,
        // and the dialog runs without remote commands.
        try {
            // RMI 
            Registry registry = LocateRegistry.createRegistry(m_RMIPort, RMISSLClientSocketFactory.getInstance(), RMISSLServerSocketFactory.getInstance());
            // Exported on the same port and with the same socket factories as the registry.
            RMIEventListener rel = new RMIEventListener();
            registry.bind("ROMEXIS_INTRACAM", rel);
            System.out.println("IntraCamDLLDlg:RMI Event listener initialized at port:" + m_RMIPort);
        } catch (Exception ex) {
                ex.printStackTrace( System.out);
        }

    
        // Get the maximum usable screen size
       if(SystemTray.isSupported()) {
               // Without a system tray m_iconSize stays 0x0, so nothing is taken off the heights.
               SystemTray tray = SystemTray.getSystemTray();
               m_iconSize = tray.getTrayIconSize();    
       }            
       // For common screen heights leave room for the tray icons
       Dimension scr = UITools.getUsableScreenSize(null);
       // Only these usable heights lose the tray icon height: 1920x1080 with 16-pixel icons
       // becomes 1920x1064, while a usable height of 900 is kept whole.
       if (scr.height == 768 ||
               scr.height == 800 ||
               scr.height == 960 ||
               scr.height == 1024 ||
               scr.height == 1050 ||
               scr.height == 1080 ||
               scr.height == 1200) {
               m_RectBounds = new Rectangle(0, 0, scr.width, scr.height - (int) m_iconSize.getHeight());
       } else m_RectBounds = new Rectangle(0, 0, scr.width, scr.height);
       

       // Java rendering only. create_GUI must come first: createListeners needs its combos, and
       // startMonitoring needs the monitor arrays and the OK button that create_GUI builds.
       if (m_useNativeRendering < 1) {
           create_GUI();
           setBounds(m_RectBounds);
           createListeners();
           startMonitoring();
           Dimension d = new Dimension(m_RectBounds.width, m_RectBounds.height);
           setSize(d);
       }
       
       
       if (m_useNativeRendering < 1) {
            // After 1200 ms, moves the dialog to m_nCurrentMonitor and applies the start mode.
            // SendToAnotherScreen and onFullScreen each invert m_bNormal, so it ends as it was
            // before them: true goes to false and back to true, giving a normal window. With
            // FullScreenStart it goes false, true, false, giving full screen.
            java.util.Timer oneShot = new java.util.Timer("Timer - OneShot");
            oneShot.schedule(new TimerTask() {
                public void run() {
                    System.out.println("Send to another screen and set full size");
                    // java ini file "FullScreenStart" as "1"
                    if (m_bFullScreenStart) {
                        m_bNormal = false;
                    }
                    SendToAnotherScreen(m_nCurrentMonitor);
                }
            }, 1200);
       
       
            // Poll the camera state once a second
            if (m_bNewPlanmCamera || m_bSoproCamera) {
                // Polls once a second after a one-second delay, only for the device kinds flagged
                // here.
                m_TimerDLL = new java.util.Timer("Timer - IntraCamDLLJ");
                m_TimerDLL.scheduleAtFixedRate(new TimerTask() {
                    public void run() {
                        if (m_bKeyLoggerTimerInUse) return;
                        m_bKeyLoggerTimerInUse = true;
                        
                        // A positive result from SetLiveWindowMode ends the tick before the touch
                        // check.
                        if (SetLiveWindowMode() > 0) {
                            m_bKeyLoggerTimerInUse = false;
                            return;
                        }

                        // Use Sopro specific DLL to read the touch state
                        if ( m_bSoproCamera ) {
                            String soproStr = "Sopro cameras driver";
                            // Loads the touch library through JNA on each tick and reads its
                            // state; state 0 switches between freeze-and-save and resume.
                            ISoproCare clib = Native.loadLibrary("SoproTouch", ISoproCare.class);
                            int STstate = clib.fnSoproTouch(soproStr);
                            if ( STstate == 0 ) {
                                if ( !m_bFreezed ) {
                                    System.out.println("Set freezed.");
                                    // Freeze and save are queued as two tasks on the event thread,
                                    // so the save runs after the freeze has updated the buttons
                                    // and the preview frame. m_bFreezed is also set here at once,
                                    // so the next tick sees the frozen state even before the
                                    // queued tasks run.
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            onFreeze();
                                            m_bFreezed = true;
                                        }
                                    });
                                    // Save the frozen frame right away
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            onSave();
                                        }
                                    });
                                    m_bFreezed = true;
                                }
                                else {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            onResume();
                                            m_bFreezed = false;
                                        }
                                    });
                                }
                            }
                        }   
                        m_bKeyLoggerTimerInUse = false;
                    }
                }, 1000, 1000);
            }
        }
        
       
        // Java mode brings the dialog forward and keeps it on top. Native mode builds a command
        // line from the NativeApp section: Path followed by Param_1 to Param_NParams, so NParams=2
        // gives [Path, Param_1, Param_2]. It starts that process, waits for it to end and calls
        // onOK, which exits the JVM in native mode.
        if (m_useNativeRendering < 1) {
            frameOwner.requestFocus();
            super.requestFocusInWindow();
            super.toFront();
            super.setAlwaysOnTop(true);
        }
        else {
            LinkedList<String> args = new LinkedList<String>();
            String szAppPath = "";
            String szSavePath = "";
            String paramStr = "";
            try {
                if (m_CIniReader != null) {
                    szAppPath = m_CIniReader.getParameter("NativeApp", "Path", "");
                    args.add(szAppPath);
                    paramStr = m_CIniReader.getParameter("NativeApp", "NParams", "0");
                    int nParams = Integer.parseInt(paramStr);
                    for (int n=1; n < nParams+1; n++) {
                        paramStr = m_CIniReader.getParameter("NativeApp", "Param_" + n, "");
                        args.add(paramStr);
                    }
                }
            }
            catch ( Throwable e ) {
                System.out.println("IntraCamDLLDlg: Could not read app path / save path in Intracam.ini file)");
            }

            Process nativeProcess = null;
            try {
                // If the process cannot start, the error is printed, the wait is skipped and onOK
                // runs at once.
                nativeProcess = new ProcessBuilder(args).start();
            } catch (IOException e) {
               e.printStackTrace();
            }
            if (nativeProcess != null) {
                try {
                    nativeProcess.waitFor();
                } catch (InterruptedException e) {
                   e.printStackTrace();
                }
            }
            onOK();
            
        }
        
    }


    
    public int getPID() {
        return m_pid;
    }
    
    
    
    
    /**
     * Finds Intracam.ini in the working directory, else in java.io.tmpdir, and returns false
     * without touching any field when neither copy is readable. Otherwise it builds a new reader
     * on the found file, so later saves go there, and reads the General settings. m_VideoDevices
     * must already be set.
     */
    public boolean ReadIniCurDevice() {
        boolean bRet = true;

        String szIniFile = INIFILE;
        
        File file = new File(szIniFile); 

        if(!file.exists() || !file.canRead()) {
            System.out.println("IntraCamExe: Intracam.ini file not found in current folder. Try searching in %temp% folder");

            szIniFile = new File(System.getProperty("java.io.tmpdir"), szIniFile).getPath();
            file = new File(szIniFile); 
            if(!file.exists() || !file.canRead()) {
               System.out.println("IntraCamExe: Intracam.ini file not found either in %temp% dir. Use default camera (device 0)");
               bRet = false;
               return bRet; 
            }
        }

        if ( m_CIniReader != null ) {
            m_CIniReader = null;
        }
        if (m_CIniReader == null ) {
            try {
                m_CIniReader = new RxIniReader( szIniFile );
                // The stored device is matched by exact name against the current list; no match,
                // or the default "0", gives index 0. Because the device is stored by name, its
                // setting survives a change in device order.
                String szCurVideo = m_CIniReader.getParameter("General", CURVIDEODEVICENAME,"0");
                m_CurrentCaptureDevice = 0;
                for ( int i = 0; i < m_VideoDevices.size(); i++ ) {
                    if ( m_VideoDevices.get(i).equals(szCurVideo) ) {
                        m_CurrentCaptureDevice = i;
                        break;
                    }
                }
                String vecDev = m_strCurrentCaptureDeviceName;
                
                // CurMonitor defaults to the command-line monitor. A non-numeric value here or
                // below lands in the catch and returns false, keeping the values already read.
                String szPara = m_CIniReader.getParameter("General", "CurMonitor", Integer.toString(m_nMonitorArg));
                m_nCurrentMonitor = Integer.parseInt(szPara);

                szPara = m_CIniReader.getParameter("General", "FullScreenStart", "0");
                m_bFullScreenStart = Integer.parseInt(szPara) > 0;

                szPara = m_CIniReader.getParameter("General", "Fun", "0");
                m_bFun = Integer.parseInt(szPara) > 0;
                
                szPara = m_CIniReader.getParameter("General", "SironaSIVISION", "0");
                m_bSirona = Integer.parseInt(szPara) > 0;

                System.out.println("Intracam.ini 'General' section parameters:");
                System.out.println("------------------------------------------");
                System.out.println("CurDevice = <order number of DirecShow camera last installed on workstation>");
                System.out.println("CurMonitor =<order number of display to start Intracam program, starts from 0>");
                System.out.println("FullScreenStart = <0/1,   1=start in 'full screen' mode, default = 0>");
                System.out.println(" ");
                System.out.println(" ");
            } catch ( Throwable e) {
                System.out.println("IntraCamDLLDlg: Intracam.ini file not found. Using default camera (device 0)");
                bRet = false;
                
            }
        }
        return bRet;
    }

    
    
    /**
     * Reads per-device settings from the section "Intracam_" plus m_strCurrentCaptureDeviceName;
     * for a device named "Cam A" that is "Intracam_Cam A". The size is reset to 640x480 first, so
     * a missing reader leaves the default. Nothing here catches NumberFormatException, so a
     * non-numeric value reaches the caller.
     */
    public boolean ReadIniOther() {
        boolean bRet = true;
        m_nVideoWidth = 640;
        m_nVideoHeight = 480;
        String vecDev = m_strCurrentCaptureDeviceName;
        
        if (m_CIniReader != null) {
            String width  = m_CIniReader.getParameter("Intracam_" + vecDev, "Width","640");
            String height = m_CIniReader.getParameter("Intracam_" + vecDev, "Height","480");
            m_nVideoWidth = Integer.parseInt(width);
            m_nVideoHeight = Integer.parseInt(height);
            String szValue = m_CIniReader.getParameter("Intracam_" + vecDev, CURVIDEOCOMPRESSOR,"0");
            m_CurrentVideoCompressor = Integer.parseInt(szValue);
            szValue = m_CIniReader.getParameter("Intracam_" + vecDev, CURAUDIODEVICE,"0");
            m_CurrentAudioDevice = Integer.parseInt(szValue);
            szValue = m_CIniReader.getParameter("Intracam_" + vecDev, CURAUDIOCOMPRESSOR,"0");
            m_CurrentAudioCompressor = Integer.parseInt(szValue);
            // audio
            String audio = m_CIniReader.getParameter("Intracam_" + vecDev, USEAUDIOCAPTURE,"0");
            // Any value other than 0 turns audio capture on.
            m_bVAudioCapturing = (Integer.parseInt(audio) == 0) ? false : true;
        }
        else {
            System.out.println("Could not find INI file. Using default size 640*480");
            bRet = false;
        }
        return bRet;
    }
    
    
    
    
    
    
    /**
     * Called on each tick of the poll timer; a positive result makes that tick return before the
     * touch check.
     */
    public int SetLiveWindowMode()
    {
       int nPress = 0;
       return 0;
    }


    /**
     * Returns the list itself, not a copy, so callers see images saved later.
     */
    public ArrayList<CDecodedImage> getImages() {
        return m_Images;
    }


    /**
     * Moves the dialog to the origin of monitor screen and lays it out at that monitor's size;
     * screen must be a valid index into the arrays built in create_GUI. The inversion of m_bNormal
     * here cancels the one inside onFullScreen, so the window keeps its normal or full-screen
     * mode.
     */
    public void SendToAnotherScreen(int screen) {
        int xoffs = m_MonitorXOffset[screen];
        int yoffs = m_MonitorYOffset[screen];
        setLocation(xoffs,yoffs);
        
        m_bNormal = !m_bNormal;
        m_bResized = false;
        onFullScreen(false);
    }

    /**
     * Reads the version resource of intracam.dll in java.io.tmpdir through the native helper;
     * valid only after DLLVersionJ.dll has loaded. The error slot starts at 0 and is not checked
     * here.
     */
    public String getDLLVersion()
    {
        String szVersion = "";
        int []error = new int[1];
        error[0] = 0;
        String DLLName = System.getProperty("java.io.tmpdir") + "intracam.dll";
        szVersion = GetFileVersionInfoDLL(DLLName, error);
        return szVersion;
    }
    
    
    
    
    
    /**
     * Builds the widgets and loads the native wrappers. Order matters: device lists first, then
     * ReadIniCurDevice, which matches names against the list, then the device name and
     * ReadIniOther, which uses that name for its ini section, then the combos, monitors and HID
     * setup.
     */
    @SuppressWarnings("unchecked")
    private void create_GUI() {
        
        setLayout(new BorderLayout());

        // exclusive elements related to a main panel
        contentPane = getContentPane();
        // panel for preview usage
        m_contVideoPanel = new JPanel();

        // The preview panel gets its own container, which onFullScreen moves to centre the video.
        m_VideoPanel     = new PreviewPanel();
        m_contVideoPanel.add(m_VideoPanel, BorderLayout.CENTER);

        contentPane.add(m_contVideoPanel);

        // createOkCancelButtons comes from RxDialog and provides m_ButtonOK, relabelled here;
        // startMonitoring and onFullScreen use its height.
        createOkCancelButtons();
        m_ButtonOK.setText(RxText.L_DONE);

        Action action = null;

  
        action = new AbstractAction(RxText.L_SETUP) {
            @Override
            public void actionPerformed(final ActionEvent e ) {
                onSetup();
            }
        };
        m_ButtonSetup    = new JButton(action);

        // With m_bSomiaCamera and an HID wrapper, the request goes to the device through
        // SetFreeze, and neither onFreeze nor m_bFreezed is touched here; the HID status thread
        // calls onFreeze when it reads status 3. Resume and Save below use the same split.
        action = new AbstractAction(ResImg.L_FREEZE) {
            @Override
            public void actionPerformed(final ActionEvent e ) {
                if (m_bSomiaCamera) {
                    if (m_HIDWrapperW != null) {
                        m_HIDWrapperW.SetFreeze();
                    }
                    else {
                        onFreeze();
                        m_bFreezed = true;
                    }
                }
                else {
                    onFreeze();
                    m_bFreezed = true;
                }
            }
        };
        m_ButtonFreeze    = new JButton(action);

        action = new AbstractAction(ResImg.L_RESUME) {
            @Override
            public void actionPerformed(final ActionEvent e ) {
                if (m_bSomiaCamera) {
                    if (m_HIDWrapperW != null) {
                        m_HIDWrapperW.SetUnFreeze();
                    }
                    else {
                        onResume();
                        m_bFreezed = false;
                    }
                }
                else {
                    onResume();
                    m_bFreezed = false;
                }
            }
        };
        // Resume and Save start disabled; onFreeze enables them.
        m_ButtonResume    = new JButton(action);
        m_ButtonResume.setEnabled(false);

        action = new AbstractAction(RxText.L_SAVE) {
            @Override
            public void actionPerformed(final ActionEvent e ) {
                if (m_bSomiaCamera) {
                    if (m_HIDWrapperW != null) {
                        m_HIDWrapperW.SetSave();
                    }
                    else {
                        onSave();
                    }
                }
                else {
                    onSave();
                }
            }
        };
        m_ButtonSave    = new JButton(action);
        m_ButtonSave.setEnabled(false);

        action = new AbstractAction(ResImg.L_FULLSCREEN) {
            @Override
            public void actionPerformed(final ActionEvent e ) {
                onFullScreen(false);
            }
        };
        m_RadioWin    = new JRadioButton(action);
        m_RadioWin.setSelected(false);
        m_RadioWin.setOpaque(false);



        boolean bLoaded;
        // Load DLL
        m_CamWrapperIC = new CamWrapperIC();
        bLoaded = CamWrapperIC.isLoaded();
        if ( !bLoaded ) {
            System.out.println("Could not load all DLLs (intracam.dll )");
            System.exit(1);
        }
        // Loads the version helper from java.io.tmpdir; if that fails, the version check is
        // skipped and only a note is printed.
        try {
            String DLLname = System.getProperty("java.io.tmpdir") + "DLLVersionJ.dll";
            Runtime.getRuntime().load(DLLname);
            m_isLoaded = true;
        } catch (UnsatisfiedLinkError e1) {

        }
        if ( m_isLoaded ) {
            String szVersion = getDLLVersion();
            System.out.println("\nUsing intracam.dll version: " + szVersion );
            System.out.println("===========================================\n");
        }
        else {
            System.out.println("\nCould not check intracam DLL version\n" );
        }

        // Each list call has its own try, so one failure leaves the others; failed lists stay null
        // and get placeholders below.
        try {
            m_CamWrapperIC.init();
            m_VideoDevices = m_CamWrapperIC.getCaptureSources();
        } catch (Exception ex ) {
            System.out.println("Failed to init DLL wrapper");
        }

        try {
            m_AudioDevices = m_CamWrapperIC.getAudioSources();
        } catch (Exception ex ) {
            System.out.println("Failed to get list of video devices from DLL wrapper");
        }

        try {
            m_VideoCompressors = m_CamWrapperIC.getVideoCompressors();
        } catch (Exception ex ) {
            System.out.println("Failed to get list of video compressors from DLL wrapper");
        }

        try {
            m_AudioCompressors = m_CamWrapperIC.getAudioCompressors();
        } catch (Exception ex ) {
            System.out.println("Failed to get list of video compressors from DLL wrapper");
        }

        // A single placeholder entry keeps every combo non-empty, so index 0 is always selectable.
        if ( m_VideoDevices == null || m_VideoDevices.isEmpty() ) {
            m_VideoDevices = new Vector<String>();
            m_VideoDevices.add("No Devices");
        }
        if ( m_VideoCompressors == null || m_VideoCompressors.isEmpty() ) {
            m_VideoCompressors = new Vector<String>();
            m_VideoCompressors.add("No Compressor");
        }

        if ( m_AudioDevices == null || m_AudioDevices.isEmpty() ) {
            m_AudioDevices = new Vector<String>();
            m_AudioDevices.add("No Devices");
        }
        if ( m_AudioCompressors == null || m_AudioCompressors.isEmpty() ) {
            m_AudioCompressors = new Vector<String>();
            m_AudioCompressors.add("No Compressor");
        }

        // Converts the entries to strings in place and sets m_bPanasonicDriver if any device, not
        // only the selected one, matches PANASONIC_USB_DRIVER_NAME; that flag picks the button
        // layout with the HID check box.
        String szDevName = null;
        for ( int i = 0; i < m_VideoDevices.size(); i++ ) {
            szDevName =  m_VideoDevices.get(i).toString();
            m_VideoDevices.setElementAt(szDevName, i);
            if ( szDevName.indexOf(PANASONIC_USB_DRIVER_NAME) > -1 ) {
                m_bPanasonicDriver = true;
            }
        }

        // The combo exists before ReadIniCurDevice runs; the stored index is applied after it
        // returns and before createListeners adds the action listener.
        m_sourceDevicesCB = new JComboBox<>(m_VideoDevices);
        if  ( !ReadIniCurDevice() ) {
                System.out.println("Could not find/read INI file!");
        }
        // Falls back to device 0 when the index lies past the end; with 2 devices (indices 0 and
        // 1), an index of 2 becomes 0.
        if ( (m_VideoDevices.size()-1) < m_CurrentCaptureDevice ) {
            m_CurrentCaptureDevice = 0;
        }
        m_sourceDevicesCB.setSelectedIndex(m_CurrentCaptureDevice);
        // Save name of current capture device for possible further other parameters from INI file
        m_strCurrentCaptureDeviceName = m_VideoDevices.elementAt(m_CurrentCaptureDevice);

        // The device name decides whether the constructor's touch poll runs.
        if ( m_strCurrentCaptureDeviceName.indexOf(SOPRO_USB_DRIVER_NAME ) > -1 ) {
            m_bSoproCamera = true;
        }

        if ( !ReadIniOther() ) {
                System.out.println("Could not read other parameters from INI file");
        }
        m_videoCompressorsCombo = new JComboBox<>(m_VideoCompressors);
        // Compressor and audio indices come from the ini. An index past the end of its list
        // falls back to 0, since JComboBox throws IllegalArgumentException for it.
        if ( (m_VideoCompressors.size()-1) < m_CurrentVideoCompressor ) {
            m_CurrentVideoCompressor = 0;
        }
        m_videoCompressorsCombo.setSelectedIndex(m_CurrentVideoCompressor);
        // Save name of current video compressor
        m_strCurrentCaptureCompressorName = m_VideoCompressors.elementAt(m_CurrentVideoCompressor);

        //=== Audio part ===
        for ( int i = 0; i < m_AudioDevices.size(); i++ ) {
            szDevName =  m_AudioDevices.get(i).toString();
            m_AudioDevices.setElementAt(szDevName, i);
            if ( szDevName.indexOf("3ivx") > -1 ) {
            }
        }

        // Same fallback to 0 for the audio device and audio compressor indices.
        m_audioDevicesCB = new JComboBox<>(m_AudioDevices);
        if ( (m_AudioDevices.size()-1) < m_CurrentAudioDevice ) {
            m_CurrentAudioDevice = 0;
        }
        m_audioDevicesCB.setSelectedIndex(m_CurrentAudioDevice);

        for ( int i = 0; i < m_AudioCompressors.size(); i++ ) {
            szDevName =  m_AudioCompressors.get(i).toString();
            m_AudioCompressors.setElementAt(szDevName, i);
        }

        m_audioCompressorsCombo = new JComboBox<>(m_AudioCompressors);
        if ( (m_AudioCompressors.size()-1) < m_CurrentAudioCompressor ) {
            m_CurrentAudioCompressor = 0;
        }
        m_audioCompressorsCombo.setSelectedIndex(m_CurrentAudioCompressor);


        
        // MULTIPLE MONITOR
        
        m_gDevs = ge.getScreenDevices();
        
        // One entry per screen device; the four per-monitor arrays below share this length.
        m_nMonitors = m_gDevs.length;
        
        
        m_MonitorWidth = new int[m_nMonitors];
        m_MonitorXOffset = new int[m_nMonitors];
        m_MonitorHeight = new int[m_nMonitors];
        m_MonitorYOffset = new int[m_nMonitors];
        
        
        m_Screens = new Vector<String>();
        // With two 1920x1080 screens side by side, the offsets become (0,0) and (1920,0). The
        // sizes come from getUsableScreenSize, so monitor 0 loses the tray and taskbar room and
        // monitor 1 only its insets.
        for (int j = 0; j < m_gDevs.length; j++) {
            GraphicsDevice gd = m_gDevs[j];
            m_Screens.add( gd.getIDstring() );
            Dimension scr = getUsableScreenSize(j);
            m_MonitorWidth[j] = scr.width;
            m_MonitorHeight[j] = scr.height;
 
            
            // let us take offsets
            GraphicsConfiguration[] gc = gd.getConfigurations();
            int xoffs = 0;
            int yoffs =  0;
            // The bounds of the device's last configuration give its offset.
            for (int i = 0; i < gc.length; i++) {
                Rectangle gcBounds = gc[i].getBounds();
                xoffs =  gcBounds.x;
                yoffs = gcBounds.y;
            }
            m_MonitorXOffset[j] = xoffs;
            m_MonitorYOffset[j] = yoffs;
        }
        
        // With one monitor the saved CurMonitor is replaced by 0. With several it is used as
        // stored, and falls back to 0 when it is not below the monitor count.
        if (m_gDevs.length > 1) {
            m_bMultipleMonitor = true;
        }
        else {
            m_bMultipleMonitor = false;
            m_nCurrentMonitor = 0;
        }
        if (m_nCurrentMonitor >= m_gDevs.length) {
            m_nCurrentMonitor = 0;
        }
        
        
        // Lists the screens by their device ID strings, with the monitor chosen above selected.
        m_monitorScreens = new JComboBox(m_Screens);
        m_monitorScreens.setSelectedIndex(m_nCurrentMonitor);
        

        // Drivers part
        // USB HID io part - initialize
        m_HIDWrapperW = new HIDWrapperW();
        // HID setup runs only when its library loaded; otherwise m_bHIDCamera stays false and the
        // HID features stay off.
        if (HIDWrapperW.isLoaded()) {
             m_bHID_DLL_Loaded = true;

             int retInit = 0;
             try {
                 retInit = m_HIDWrapperW.Initialize();
             } catch ( Throwable e1 ) {
                 System.out.println("Could not open HID manager");
                  
              }
             // An init result above 1000 marks m_bSomiaCamera. Any positive result goes on to
             // SelectDevice, where a return of 1 marks m_bHIDCamera and reads the serial number; a
             // result of 0 or less skips device selection.
             if (retInit > 1000) {
                 m_bSomiaCamera = true;
                 System.out.println(" ");
                 System.out.println("Use SOMIA camera");
                 System.out.println(" ");
             }
             if (retInit > 0) {
                 try {
                     int nRet = m_HIDWrapperW.SelectDevice();
                     if ( nRet == 1 ) {
                         // Open HID interface
                         m_bHIDCamera = true;
                         m_szUSBSerialNumber =  m_HIDWrapperW.GetSerialNumber();
                     }
                     else {
                         m_bHIDCamera = false;      
                     }
                 }
                 catch (Exception iex) {
                     m_bHIDCamera = false;
                 }
             }
        } else {
            System.out.println("HID library not initialized. Missing?");
        }

        // A selected device whose name contains SOMIA, together with an active HID link, also
        // marks m_bSomiaCamera and clears m_bPanasonicCamera.
        if (m_VideoDevices.get(m_CurrentCaptureDevice).indexOf(SOMIA) > -1 && m_bHIDCamera) {
            m_bSomiaCamera = true;
            m_bPanasonicCamera = false;
        }

        if (m_strCurrentCaptureDeviceName.indexOf(PANASONIC_USB_DRIVER_NAME) > -1 && !m_bHIDCamera) {
            m_bNewPlanmCamera = false;
        }
        // add the driver indication as a checkbox field
        m_normalIcon = new MyCheckBoxIcon(Color.red);
        m_selectedIcon = new MyCheckBoxIcon(Color.green);

        // Does nothing without an HID link. For a device matching PANASONIC_USB_DRIVER_NAME it
        // forces the box back to selected. For other devices, checking selects the device and
        // turns the icon green, and unchecking turns it red and unselects the device; the printed
        // messages call these power on and power off.
        action = new AbstractAction("HID Extended") {
            @Override
            public void actionPerformed(final ActionEvent e ) {
                if ( !m_bHIDCamera ) return;

                if (m_strCurrentCaptureDeviceName.indexOf(PANASONIC_USB_DRIVER_NAME) > -1) {
                    m_checkHIDCamera.setSelected(true);
                }
                else {
                    if ( m_checkHIDCamera.isSelected() ) {
                            try {
                            m_HIDWrapperW.SelectDevice();
                            m_checkHIDCamera.setSelectedIcon(m_selectedIcon);
                        } catch (Exception ex) {
                            System.out.println("Could not set POWER on. HID camera not connected?");
                        }
                    }
                    else {
                        m_checkHIDCamera.setSelectedIcon(m_normalIcon);
                        try {
                            m_HIDWrapperW.UnSelect();
                        } catch (Exception ex) {
                            System.out.println("Could not set POWER off. HID camera not connected?");
                        }
                    }
                }
            }
        }; 
        m_checkHIDCamera = new JCheckBox(action);
        // fill in the background
        m_checkHIDCamera.setIcon(m_normalIcon);
        if ( !m_bHIDCamera ) {
            m_checkHIDCamera.setEnabled(false);
        }
        
        
        // Has no action; only onVideoCapture changes its text and icon.
        m_checkRecording = new JCheckBox(ResImg.L_RECORD_OFF);
        m_checkRecording.setIcon(m_normalIcon);
        // audio capture toggle
        action = new AbstractAction(ResImg.L_AUDIO) {
         @Override
         public void actionPerformed(final ActionEvent e ) {
            m_bVAudioCapturing = !m_bVAudioCapturing;
            if ( m_bVAudioCapturing ) {
                m_checkAudio.setSelected(true);
            }
            else {
                m_checkAudio.setSelected(false);
            }
            if (m_CIniReader != null) {
             m_CIniReader.setParameter("Intracam_" + m_strCurrentCaptureDeviceName, USEAUDIOCAPTURE, m_checkAudio.isSelected() ? "1" : "0" );
                m_CIniReader.saveIni();
            }
         }
        };
        // When audio starts off, the box keeps the action's label.
        m_checkAudio = new JCheckBox(action);
        if ( m_bVAudioCapturing ) {
            m_checkAudio.setText("Use Audio");
            m_checkAudio.setSelected(true);
        }
        else {
            m_checkAudio.setSelected(false);
        }

        // Video callbacks
        action = new AbstractAction("Video Capture") {
            @Override
            public void actionPerformed(final ActionEvent e ) {
                onVideoCapture();
            }
        };
        // Each press starts or stops a recording through onVideoCapture.
        m_ButtonVideoCapt    = new JButton(action);
        m_ButtonVideoCapt.setEnabled(true);

        action = new AbstractAction("Enter Video Capt") {
            @Override
            public void actionPerformed(final ActionEvent e ) {
                onVideoMode();
            }
        };
        m_ButtonVideoMode    = new JButton(action);
        m_ButtonVideoMode.setEnabled(true);

        action = new AbstractAction("Exit Video Capt") {
            @Override
            public void actionPerformed(final ActionEvent e ) {
                onLiveMode();
            }
        };
        m_ButtonLiveMode    = new JButton(action);
        m_ButtonLiveMode.setEnabled(true);

        action = new AbstractAction("Playback Capture") {
            @Override
            public void actionPerformed(final ActionEvent e ) {
                onVideoPlayback();
            }
        };
        m_ButtonVideoPlayback = new JButton(action);
        // Playback starts disabled.
        m_ButtonVideoPlayback.setEnabled(false);


               // The HID check box appears only when some device matched
               // PANASONIC_USB_DRIVER_NAME; null entries are passed to
               // PanelFactory.createButtonPanel as they stand.
               if ( m_bPanasonicDriver ) {
                   final JComponent[] buttonsHID = {
                         m_ButtonVideoMode, null, m_monitorScreens, m_ButtonSetup, m_sourceDevicesCB, m_checkHIDCamera, null, m_ButtonFreeze, m_ButtonResume, null, m_ButtonSave, m_ButtonOK
                   };
                   m_butPanel    = PanelFactory.createButtonPanel(buttonsHID);
               }
               else {
                final JComponent[] buttons = {
                    m_ButtonVideoMode, m_monitorScreens, m_ButtonSetup, m_sourceDevicesCB, null, m_ButtonFreeze, m_ButtonResume, null, m_ButtonSave, m_ButtonOK
                };
                m_butPanel    = PanelFactory.createButtonPanel(buttons);
               }
               m_butPanel.setBorder(BorderFactory.createEmptyBorder(0,0,8,0));

               action = new AbstractAction(RxText.L_SETUP) {
                @Override
                   public void actionPerformed(final ActionEvent e ) {
                    onVideoSetup();
                }
            };
            JButton buttonVideoSetup = new JButton(action);
            buttonVideoSetup.setEnabled(true);

               // Controls shown in video mode: exit, setup, the recording and audio check boxes,
               // and the capture button.
               final JComponent[] buttonsVideo = {
                    m_ButtonLiveMode, buttonVideoSetup, null, null, m_checkRecording, null, m_checkAudio, null, m_ButtonVideoCapt
               };
               m_butVideoPanel    = PanelFactory.createButtonPanel(buttonsVideo);
               m_butVideoPanel.setBorder(BorderFactory.createEmptyBorder(0,0,8,0));

            // Only the live panel is added now; onVideoMode swaps the video panel in.
            contentPane.add(m_butPanel,BorderLayout.SOUTH);

            // saved images panel
            m_savedThumbnailsPanel = new JPanel();
            m_savedThumbnailsPanel.setLayout(new BoxLayout(m_savedThumbnailsPanel, BoxLayout.Y_AXIS));

            // The thumbnail scroll pane only scrolls vertically, and onSave scrolls it to the
            // bottom after each save.
            m_ImageList.setCellSize(IMAGE_CELL_WIDTH, IMAGE_CELL_HEIGHT);
            m_ImageListScrollPane = new JScrollPane();
            m_ImageListScrollPane.getViewport().add(m_ImageList);
            m_ImageListScrollPane.setAlignmentX(0);
            m_ImageListScrollPane.setAlignmentY(0);
            m_ImageListScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            m_savedThumbnailsPanel.add(m_ImageListScrollPane);
            contentPane.add(m_savedThumbnailsPanel,BorderLayout.EAST);

            m_VideoPanel.setEnabled(true);
            m_VideoPanel.setVisible(true);

            // Intracam.ini's SironaSIVISION starts the bridge.
            if ( m_bSirona ) {
                // Started once, when the ini flag was set.
                startSironaBridge();
            }

            // The HID status thread runs only for m_bSomiaCamera.
            if (m_bSomiaCamera) {
                System.out.println("Somia camera: create keyboard listener for HID status");
                createSomiaKeyboardListenerThread();
            }
        }
    
    
    /**
     * Runs SironaBridge on its own thread one priority level below the caller, but not below 1:
     * from priority 5 it gets 4, and from priority 1 it also gets 1. Any failure to start is
     * ignored.
     */
    private void startSironaBridge() {
        int port = SIRONA_BRIDGE_PORT;
        try {
            Thread thread = new Thread(new SironaBridge(port, this), "SironaBridge thread");
            // set thread priority below current thread
            int p = Thread.currentThread().getPriority() - 1;
            p = p > 1 ? p : 1;

            thread.setPriority(p);
            thread.start();
        }
        catch ( Throwable e ) {
        }
    }
    

    /**
     * Wires the combo, window, component, focus and key listeners; it must run after create_GUI,
     * which creates the combos and panels they use.
     */
    private void createListeners() {
        // Keeps the compressor index and name in step with the combo and saves the index under
        // CURVIDEOCOMPRESSOR in the device's section.
        m_videoCompressorsCombo.addActionListener(new ActionListener() {
            @Override
                public void actionPerformed(final ActionEvent ae) {
             m_CurrentVideoCompressor = m_videoCompressorsCombo.getSelectedIndex();
             m_strCurrentCaptureCompressorName = m_VideoCompressors.elementAt(m_CurrentVideoCompressor);
                 String szCurCmp = Integer.toString(m_CurrentVideoCompressor);
            if ( m_CIniReader != null ) {
                m_CIniReader.setParameter("Intracam_" + m_strCurrentCaptureDeviceName, CURVIDEOCOMPRESSOR,szCurCmp);
                m_CIniReader.saveIni();
            }
            else {
                System.out.println("Could not write into INI file. File missing?");
            }
            }
        });

        // Device change acts only when the index differs from m_CurrentCaptureDevice. It sends
        // stop-preview (11), waits 3 seconds for the monitor thread, saves the new device name in
        // General, and updates the name and device flag. It then queues startPreview and the frame
        // thread on the event thread.
        m_sourceDevicesCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                final int cursel = m_sourceDevicesCB.getSelectedIndex();
                if ( cursel != m_CurrentCaptureDevice )
                {
                    System.out.println("Video source change - stop graph");
                    m_CamWrapperCmd = 11;
                    m_CamMonitor.interrupt();
                    try {
                        Thread.sleep(3000);
                    } catch (final Exception e) {
                    }
                    m_CurrentCaptureDevice = cursel;
                    String szCurDev = Integer.toString(m_CurrentCaptureDevice);
                    if ( m_CIniReader != null ) {
                        if ( m_CurrentCaptureDevice < m_VideoDevices.size() ) {
                            // Stored by name, which ReadIniCurDevice matches against the device
                            // list on the next start.
                            m_CIniReader.setParameter("General", CURVIDEODEVICENAME,m_VideoDevices.get(m_CurrentCaptureDevice));
                            m_CIniReader.saveIni();
                        }
                    }
                    else {
                        System.out.println("Could not write into INI file. File missing?");
                    }
                    m_strCurrentCaptureDeviceName = m_VideoDevices.elementAt(m_CurrentCaptureDevice);
                    if (m_strCurrentCaptureDeviceName.indexOf(SOPRO_USB_DRIVER_NAME ) > -1) {
                        m_bSoproCamera = true;
                    }
                    // createUpdateImagePixelsThread returns without starting anything while the
                    // earlier frame thread is still alive.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("Video source change - start preview");
                            m_CamWrapperIC.startPreview(m_CurrentCaptureDevice, m_useNativeRendering);
                            System.out.println("Video source change - UpdateImagePixelsThread");
                            createUpdateImagePixelsThread();
                        }
                    });
                }
            }
        });


        // Audio device and compressor indices are saved in the device's section each time they
        // change.
        m_audioDevicesCB.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                m_CurrentAudioDevice = m_audioDevicesCB.getSelectedIndex();
                    String szCurCmp = Integer.toString(m_CurrentAudioDevice);
                    if ( m_CIniReader != null ) {
                    m_CIniReader.setParameter("Intracam_" + m_strCurrentCaptureDeviceName, CURAUDIODEVICE,szCurCmp);
                    m_CIniReader.saveIni();
                    }
                    else {
                        System.out.println("Could not write into INI file. File missing?");
                    }
            }
        });

        m_audioCompressorsCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                m_CurrentAudioCompressor = m_audioCompressorsCombo.getSelectedIndex();
                m_strCurrentAudioCompressorName = m_AudioCompressors.elementAt(m_CurrentAudioCompressor);
                String szCurCmp = Integer.toString(m_CurrentAudioCompressor);
                if ( m_CIniReader != null ) {
                    m_CIniReader.setParameter("Intracam_" + m_strCurrentCaptureDeviceName, CURAUDIOCOMPRESSOR,szCurCmp);
                    m_CIniReader.saveIni();
                }
                else {
                    System.out.println("Could not write into INI file. File missing?");
                }
            }
        });
        
        // Moves to the chosen monitor and marks the choice to be saved on close.
        m_monitorScreens.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent ae) {
                m_nCurrentMonitor = m_monitorScreens.getSelectedIndex();
                SendToAnotherScreen(m_nCurrentMonitor);
                m_bModifiedFlag = true;
            }
        });
        
        
        // On window close, an m_bSomiaCamera device is powered off first and m_bPowerSetOff is set
        // so closeDlg skips that step; then onOK closes.
        WindowListener listener = new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent w) {
                if (m_bSomiaCamera) {
                    if ( m_HIDWrapperW != null ) {
                        m_HIDWrapperW.SetPowerOff();
                        m_bPowerSetOff = true;
                    } 
                }

                onOK();
            }
        };
        addWindowListener(listener);
        
        
        // While the preview shows, a resize starts a one-second Swing timer that runs on the event
        // thread. When it fires it sets m_bNormal false and calls onFullScreen(true), which
        // inverts it back to true, so the result is the normal layout fitted to the window's new
        // bounds. Further resize events in that second are absorbed because the timer field is not
        // null.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent ce) {
                System.out.println("Component resized");
                // switch to full screen with a delay after the resize
                if (m_VideoPanel.isShowing()) {
                    System.out.println("and is shown.");
                    if ( m_compResizedTimer == null ) {
                        m_compResizedTimer = new Timer( 1000, new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                         m_compResizedTimer.stop();
                                         m_bNormal = false;   
                                         onFullScreen(true);
                                         m_bResized = true;
                                         m_compResizedTimer = null;

                                         try {
                                             Thread.sleep(600);
                                         } catch (final InterruptedException e) {
                                             e.printStackTrace();
                                         } 
                                 }                           
                        });
                        m_compResizedTimer.start();
                     }
                }
            }
            // Only with several monitors or native rendering. Two seconds after a move, it checks
            // whether the window left the current monitor and, if so, lays it out on the
            // neighbour.
            @Override
            public void componentMoved(ComponentEvent ce) {
                if (m_bMultipleMonitor || m_useNativeRendering == 1) {
                    // Screen positions
                    final ComponentEvent ceF = ce;
                    // only react when the live panel is showing
                    if ( m_VideoPanel.isShowing() ) {
                        if ( m_compMovedTimer == null ) {
                            m_compMovedTimer = new Timer( 2000, new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent ae) {
                                    boolean bMovedOutOfScreen = false;
                                    m_compMovedTimer.stop();

                                    int xoffs = m_MonitorXOffset[m_nCurrentMonitor];
                                    int nWidth = m_MonitorWidth[m_nCurrentMonitor];
                                    Point p = ceF.getComponent().getLocation();

                                    // For monitor 0 at offset 0 and width 1920: at x=-1850,
                                    // -1850+1920=70 is below 100, so the index goes up to 1, and
                                    // past the last monitor it steps back two, stopping at 0. At
                                    // x=1850, 1850+100=1950 exceeds 1920, so the index goes down,
                                    // and below 0 it steps up two, capped at the last monitor.
                                    if ((p.x + nWidth) < (xoffs+100)) {
                                        m_nCurrentMonitor++;
                                        if ((m_nCurrentMonitor+1) > m_Screens.size()) {
                                            m_nCurrentMonitor--;
                                            m_nCurrentMonitor--;
                                            if (m_nCurrentMonitor < 0) m_nCurrentMonitor = 0; 
                                        }
                                       bMovedOutOfScreen = true;
                                   } else if ( (p.x+100) > (xoffs+nWidth)) {
                                       m_nCurrentMonitor--;
                                       if (m_nCurrentMonitor < 0) {
                                           m_nCurrentMonitor++;
                                           m_nCurrentMonitor++;
                                           if ((m_nCurrentMonitor+1) > m_Screens.size()) {
                                                m_nCurrentMonitor = m_Screens.size() - 1;
                                           }
                                       }
                                        bMovedOutOfScreen = true;
                                    }

                                    // The inversion here cancels the one inside onFullScreen, so
                                    // the window keeps its mode; m_bResized keeps a user-sized
                                    // window at its bounds.
                                    if (bMovedOutOfScreen) {
                                        m_monitorScreens.setSelectedIndex(m_nCurrentMonitor);
                                        m_bNormal = !m_bNormal;
                                         
                                        boolean bResized = false;
                                        if ( m_bResized ) {
                                             bResized = true;
                                        }
                                        onFullScreen(bResized);
                                        
                                        try {
                                            Thread.sleep(200);
                                        } catch (final InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    else if (m_useNativeRendering == 1) {
                                        // In native mode, a move that stays on the monitor still
                                        // re-runs onFullScreen(true) in the same mode, which
                                        // restarts the native preview at the new place.
                                        m_bNormal = !m_bNormal;
                                        onFullScreen(true);
                                    }

                                    m_compMovedTimer = null;
                                }

                         });
                            m_compMovedTimer.start();}}
                }
            }
        });
        
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                System.out.println("Focus gained");
            }
            
            @Override
            public void focusLost(FocusEvent e) {
              System.out.println("Focus lost");
            }
        });

        
       	// Alt shortcuts are handled on key press; Escape toggles full screen without Alt.
       	addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int id = e.getID();
                if (id == KeyEvent.KEY_TYPED) {
                    char c = e.getKeyChar();
                    String keyString = "key character = '" + c + "'";
                } else {
                    int keyCode = e.getKeyCode();
                    
                    if (keyCode == KeyEvent.VK_ESCAPE) {
                        onFullScreen(false);
                        return;
                    }
                    
                    // getModifiers() ANDed with ALT_MASK detects Alt.
                    int modifier = e.getModifiers();
                    // Alt modifier
                    if ( ( modifier & ALT_MASK ) != 0 ) {
                        // For m_bSomiaCamera with an HID wrapper, F, U, R and S do nothing here,
                        // since those actions go through the device. Alt+U acts only for
                        // m_bSomiaCamera without a wrapper; Alt+R also resumes for every other
                        // device.
                        if ( keyCode == KeyEvent.VK_F ) {
                             if (m_bSomiaCamera) {
                                 if (m_HIDWrapperW == null) {
                                     onFreeze();
                                     m_bFreezed = true;
                                 }
                             }
                             else {
                                onFreeze();
                                m_bFreezed = true;
                             }
                        }
                        else if ( keyCode == KeyEvent.VK_U ) { 
                            if (m_bSomiaCamera) {
                                 if (m_HIDWrapperW == null) {
                                    onResume();
                                    m_bFreezed = false;
                                 }
                             }
                        }
                        else if ( keyCode == KeyEvent.VK_R ) { 
                              if (m_bSomiaCamera) {
                                 if (m_HIDWrapperW == null) {
                                    onResume();
                                    m_bFreezed = false;
                                 }
                             }
                             else {
                                onResume();
                                m_bFreezed = false;
                             }
                        }
                        else if ( keyCode == KeyEvent.VK_S ) {
                            if (m_bSomiaCamera) {
                                 if (m_HIDWrapperW == null) {
                                     onSave();
                                 }
                            }
                             else {
                                onSave();
                             }
                        }
                        else if ( keyCode == KeyEvent.VK_P ) {
                            // Alt+P closes the dialog, only with an HID link.
                            if ( m_bHIDCamera ) {
                                onOK();
                            }
                        }
                        else if ( keyCode == KeyEvent.VK_2 ) {
                            // Toggle video capture
                            // pressed twice within a short interval
                            if ( m_ButtonSave.isEnabled() ) {
                                onSave();
                            }
                            // Alt+2 first saves when Save is enabled. A second press less than
                            // 1200 ms after the last enters video mode, or in video mode starts or
                            // stops a recording. Presses at 0 ms and 800 ms enter video mode; then
                            // a press at 5000 ms only records its time, and another at 5600 ms
                            // toggles recording.
                            long nCurTime = System.currentTimeMillis();
                            long nDelta = nCurTime - m_nTimePressed;
                            if ( !m_bIsInVideoMode ) {
                                if (nDelta < 1200) {
                                    onVideoMode();
                                    m_nTimePressed = nCurTime;
                                    return;
                                }
                            }
                            else {
                                if (nDelta < 1200) {
                                    onVideoCapture();
                                    m_nTimePressed = nCurTime;
                                    return;
                                }
                            }
                            m_nTimePressed = nCurTime;
                        } else if ( keyCode == KeyEvent.VK_1 ) { // Toggle freeze - resume
                            if ( m_bFreezed ) {
                                onResume();
                                m_bFreezed = false;
                            }
                            else {
                                onFreeze();
                                m_bFreezed = true;
                            }
                        }
                        else if ( keyCode == KeyEvent.VK_L ) { // Toggle light from HID
                            // Alt+L toggles the light through the HID wrapper when an HID link
                            // exists.
                            System.out.println("Toggle Light");
                                if ( m_bHIDCamera ) {
                                m_HIDWrapperW.LightToggle();
                            }
                        }
                        else if ( keyCode == KeyEvent.VK_Z )  { // Toggle zoom
                            // full screen
                            long nCurTime = System.currentTimeMillis();
                            // Alt+Z: a second press within 1200 ms toggles full screen, and any
                            // other press toggles zoom on an HID device, so the first press of a
                            // double press has already toggled zoom.
                            long nDelta = nCurTime - m_nTimePressed;
                            if (nDelta < 1200) {
                                onFullScreen(false);
                                m_nTimePressed = nCurTime;
                                return;
                            }
                            else {
                                m_nTimePressed = nCurTime;
                                // zoom
                                if ( m_bHIDCamera ) {
                                    m_HIDWrapperW.ZoomToggle();
                                   }
                            }
                        }
                    }
                }
              }
          });

        setFocusable(true);
    }

    
    
    
    /**
     * Sizes the video panel for the current monitor and starts the monitor thread. A 1920x1014
     * monitor leaves 1920-240 = 1680 in width and 1014 minus three OK-button heights, which is 924
     * with 30-pixel buttons. A 640x480 frame at width 1680 needs 1680*480/640 = 1260 rows, too
     * many, so the height becomes 924 and the width 924*640/480 = 1232, all in integer arithmetic.
     */
    private void startMonitoring() {
         m_VideoPanel.setBorder(null);
         m_RectBounds = new Rectangle(0, 0, m_MonitorWidth[m_nCurrentMonitor], m_MonitorHeight[m_nCurrentMonitor]);
         int videoDialogWidth =  m_RectBounds.width - 240;
         int videoDialogHeight = m_RectBounds.height - 3*m_ButtonOK.getHeight();

         int nVidWidth  = videoDialogWidth;
         int nVidHeight = (nVidWidth * m_nVideoHeight) / m_nVideoWidth;

         if (nVidHeight > videoDialogHeight) {
             nVidHeight = videoDialogHeight;
             nVidWidth = (nVidHeight * m_nVideoWidth) / m_nVideoHeight;
         }

         Dimension d = new Dimension(nVidWidth, nVidHeight);
         m_VideoPanel.setSize(d);
         m_VideoPanel.setMinimumSize(d);
         m_VideoPanel.setPreferredSize(d);
         m_VideoPanel.setMaximumSize(d);


         final int vw = m_VideoPanel.getWidth();
         final int vh = m_VideoPanel.getHeight();
         if ( videoDialogWidth >= vw ) {
            final int deltaX = ((videoDialogWidth - vw) / 2) - 10;
            int deltaY = (videoDialogHeight - vh) / 2;
            if (deltaY < 0) {
                   deltaY = 1;
            }
            m_insets = m_VideoPanel.getInsets();
         }
         // The monitor thread adds the left inset to x when placing the native preview.
         m_insets = m_VideoPanel.getInsets();

         createCamPreviewThread();
    }


    /**
     * Starts the frame copy thread unless one is alive. The frame size is fixed when the thread
     * starts, so a size changed in the ini takes effect only after the thread is stopped
     * (m_bGrabberRunning false) and started again, as onSetup does.
     */
    private void createUpdateImagePixelsThread() {
        if (m_updatePixelsThread != null && m_updatePixelsThread.isAlive()) {
            return;
        }
        m_updatePixelsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Restores the run flag that a previous stop cleared.
                    m_bGrabberRunning = true;
                    if ( !CamWrapperIC.isLoaded() ) {
                        System.out.println("ERROR: camGrabber not loaded!");
                        return;
                    }
                    final int nWidth = m_nVideoWidth;
                    final int nHeight = m_nVideoHeight;
                    System.out.println("Java render video size: " + nWidth + "  " + nHeight);
                    // Gives a showing panel 600 ms before the first grab.
                    if (m_VideoPanel.isShowing()) {
                        try {
                            Thread.sleep(600);
                        } catch (final InterruptedException e) {
                        }
                    }
                    // One byte triple per pixel: a 640x480 frame needs 921600 bytes, the size of
                    // the TYPE_3BYTE_BGR raster.
                    final int nBytes = nWidth*nHeight*3;
                    final byte[] dataBytes = new byte[nBytes];
                    BufferedImage image = new BufferedImage(nWidth, nHeight, BufferedImage.TYPE_3BYTE_BGR);
                    // Polls about 25 times a second; a result of 0 or less from getImage skips the
                    // frame and keeps the last picture.
                    do {
                        try {
                            Thread.sleep(40);
                        } catch (final InterruptedException e) {
                        }
                        int res = m_CamWrapperIC.getImage(dataBytes);
                        if ( res > 0 ) {
                            // Copies into the image's own byte raster, then flips it top to
                            // bottom: the scale (1,-1) with a translate by the height maps row 0
                            // to the last row. op.filter with a null destination returns a new
                            // image, which becomes the target of the next copy.
                            byte[] data = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
                            System.arraycopy(dataBytes, 0, data, 0, data.length);
                            // Flip the image vertically
                            AffineTransform tx = AffineTransform.getScaleInstance(1, -1);
                            tx.translate(0, -image.getHeight());
                            AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
                            image = op.filter(image, null);
                            m_VideoPanel.setImage(image);
                            m_VideoPanel.repaint();
                        }
                    } while (m_bGrabberRunning);
                    System.out.println("Image pixel render thread stopped");
                    // Cleared so a later call starts a new thread.
                    m_updatePixelsThread = null;
                } catch (final Exception ex) {
                    ex.printStackTrace(System.out);
                }
            }
        });
        m_updatePixelsThread.start();
        requestFocus();
    }


    /**
     * Shows an error box for a non-zero wrapper status: codes with a resource string show that
     * string, and others show the generic numbered message. The monitor thread calls it after
     * starting a preview or a recording.
     */
    private void checkError(final int status) {
        if ( status != ERR_NONE ) {
            String msg = "";
            switch (status) {
                case ERR_CREATE_FILTER_GRAPH:
                    msg = ResImg.E_INTRACAM_ERR_CREATE_FILTER_GRAPH;
                    break;
                case ERR_DEVICE_DRIVER_NOT_FOUND:
                    msg = ResImg.E_INTRACAM_ERR_DEVICE_DRIVER_NOT_FOUND;
                    break;
                case ERR_DEVICE_NOT_FOUND:
                    msg = ResImg.E_INTRACAM_ERR_DEVICE_NOT_FOUND;
                    break;
                case ERR_DLL_NOT_FOUND:
                    msg = ResImg.E_INTRACAM_ERR_DLL_NOT_FOUND;
                    break;
                case ERR_SET_MEDIA_TYPE:
                    msg = ResImg.E_INTRACAM_ERR_SET_MEDIA_TYPE;
                    break;
                case ERR_CONNECT_CAPTURE_PIN:
                    msg = ResImg.E_INTRACAM_ERR_CONNECT_CAPTURE_PIN;
                    break;
                case ERR_SET_GRABBER_IN_GRAPH:
                    msg = ResImg.E_INTRACAM_ERR_SET_GRABBER_IN_GRAPH;
                    break;
                case ERR_RENDER_OUTPUT_PIN:
                    msg = ResImg.E_INTRACAM_ERR_RENDER_OUTPUT_PIN;
                    break;
                case ERR_SET_MEDIA_INPUT:
                    msg = ResImg.E_INTRACAM_ERR_SET_MEDIA_INPUT;
                    break;
                case ERR_GET_VIDEO_WINDOW:
                    msg = ResImg.E_INTRACAM_ERR_GET_VIDEO_WINDOW;
                    break;
                default:
                    msg = "Error: " + status + " not (yet) converted to a string message";
                    break;
            }
            // Parented to the thumbnail scroll pane.
            JOptionPane.showMessageDialog(m_ImageListScrollPane, msg, ResImg.L_INTRACAM_ERR, JOptionPane.ERROR_MESSAGE);
        }
    }


    /**
     * At most one runs at a time. After the loop ends through m_bGrabberRunning a later call
     * starts a new thread. Polls the HID status every 200 ms. A negative status means nothing
     * was read.
     */
    private void createSomiaKeyboardListenerThread() {
        if ( (m_SomiaKBListener == null || !m_SomiaKBListener.isAlive()) && m_HIDWrapperW != null ) {
            m_SomiaKBListener = new Thread(new Runnable() {
                @Override
                public void run() {
                    do {
                        try {
                            Thread.sleep(200);
                        } catch (final InterruptedException e) {
                        }
                        int nStatus = m_HIDWrapperW.readStatus();
                        if ( nStatus > -1 ) {
                            System.out.println("HID status = " + nStatus);
                            // Keeps bits 0, 1 and 3 (mask 0xb): a raw 7 becomes 3 and freezes, a
                            // raw 4 becomes 0 and closes, and a raw 15 becomes 11 and saves. Any
                            // other masked value is only logged.
                            nStatus &= 0xb;
                            switch (nStatus) {
                                case 0:
                                    // Status 0 powers the device off, marks it so closeDlg does
                                    // not repeat that, and closes the dialog straight from this
                                    // thread.
                                    m_HIDWrapperW.SetPowerOff();
                                    m_bPowerSetOff = true;
                                    System.out.println("Somia status=0. Close dialog");
                                    onOK();
                                    break;
                                // The UI work for resume, freeze and save is queued on the event
                                // thread.
                                case 1:
                                    System.out.println("Resume");
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            onResume();
                                            m_bFreezed = false;
                                        }
                                    });
                                    break;
                                case 3:
                                    System.out.println("Freeze");
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            onFreeze();
                                            m_bFreezed = true;
                                        }
                                    });
                                    break;
                                case 11:
                                    System.out.println("Save");
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            onSave();
                                        }
                                    });
                                    break;
                                default:
                                    System.out.println("Unknown Somia status=" + nStatus);
                                    break;
                            }
                        }
                    } while (m_bGrabberRunning);
                }
            });
            m_SomiaKBListener.start();
        }
    }


    /**
     * Replaces any live monitor thread with a new one. The new thread waits until the preview
     * panel shows, places the native preview over it, handles the HID link and starts the preview.
     * It then serves codes from m_CamWrapperCmd until command 4 or an exception ends it.
     */
    private void createCamPreviewThread() {
        if ( m_CamMonitor != null ) {
            try {
                if ( m_CamMonitor.isAlive() ) {
                    System.out.println("IntraCamDLLDlg:createCamPreviewThread:had to stop cam monitor thread");
                    // Thread.stop ends the old thread by throwing ThreadDeath wherever it is
                    // running.
                    m_CamMonitor.stop();
                }
            } catch (final Exception e1) {
            }
        }
        m_CamMonitor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // wait until the preview panel is on screen
                    while ( !m_VideoPanel.isShowing() ) {
                        try {
                            Thread.sleep(500);
                        } catch (final InterruptedException e) {
                        }
                    }
                    // Creates the wrapper only when create_GUI has not.
                    if ( m_CamWrapperIC == null ) {
                        m_CamWrapperIC = new CamWrapperIC();
                        m_CamWrapperIC.init();
                        m_VideoDevices = m_CamWrapperIC.getCaptureSources();
                    }
                    int xPos = 0;
                    int yPos = 0;
                    int nWidth = 640;
                    int nHeight = 480;
                    // Screen position of the panel; the left inset is added to x, and 2 pixels are
                    // taken off x when it is passed to the wrapper.
                    xPos = m_VideoPanel.getLocationOnScreen().x + m_insets.left;
                    yPos = m_VideoPanel.getLocationOnScreen().y;
                    // Normal mode uses the panel size; full screen uses the m_RectBounds height
                    // and a width computed from it that equals m_RectBounds.width.
                    if ( m_bNormal ) {
                        nWidth = m_VideoPanel.getWidth();
                        nHeight = m_VideoPanel.getHeight();
                    }
                    else {
                        nHeight = m_RectBounds.height;
                        nWidth = (m_RectBounds.width * nHeight) / m_RectBounds.height;
                    }
                    m_CamWrapperIC.setPreviewPos(xPos - 2, yPos);
                    m_CamWrapperIC.setPreviewSize(nWidth, nHeight);

                    int status = 0;
                    // With an HID link, a device matching PANASONIC_USB_DRIVER_NAME is opened and
                    // its box checked in green. For other devices an unchecked box drops the link:
                    // for m_bSomiaCamera only the flag is cleared, and for others the device is
                    // also unselected.
                    if ( m_bHIDCamera ) {
                        if ( m_strCurrentCaptureDeviceName.indexOf(PANASONIC_USB_DRIVER_NAME) > -1 ) {
                            try {
                                m_HIDWrapperW.OpenDevice();
                                m_checkHIDCamera.setSelected(true);
                                m_checkHIDCamera.setSelectedIcon(m_selectedIcon);
                            } catch (Exception ex) {
                                System.out.println("Could not read serial number");
                            }
                        }
                        else if ( !m_checkHIDCamera.isSelected() ) {
                            if (m_bSomiaCamera) {
                                m_bHIDCamera = false;
                            }
                            else {
                                try {
                                    System.out.println("Power OFF on HID camera ...");
                                    m_HIDWrapperW.UnSelect();
                                    System.out.println("OK");
                                    m_bHIDCamera = false;
                                } catch (Exception ex) {
                                    System.out.println("Could not put power off");
                                }
                            }
                        }
                    }

                    System.out.println("StartPreview");
                    // The status of the first preview start goes to checkError.
                    status = m_CamWrapperIC.startPreview(m_CurrentCaptureDevice, m_useNativeRendering);
                    checkError(status);

                    // commands are delivered by interrupting this thread
                    while (true) {
                        // Sleeps until interrupted; the interrupt is the signal that
                        // m_CamWrapperCmd holds a new code. A code of 0 or any unknown code does
                        // nothing.
                        try {
                            Thread.sleep(9999999);
                        } catch (final InterruptedException e) {
                        } catch (final Exception ex) {
                            ex.printStackTrace(System.out);
                        }
                        switch (m_CamWrapperCmd) {
                            case 1:
                                if ( !m_bSomiaCamera ) {
                                    m_CamWrapperIC.freeze();
                                    break;
                                }
                                m_CamWrapperIC.freeze();
                                break;
                            case 2:
                                m_CamWrapperIC.resume();
                                break;
                            case 3:
                                m_CamWrapperIC.save();
                                break;
                            // Stop capture ends this thread; closeDlg relies on that, and
                            // onFullScreen joins the thread before starting a new one.
                            case 4:
                                System.out.println("case 4: stopCapture");
                                m_CamWrapperIC.stopCapture();
                                return;
                            case 5:
                                System.out.println("case 5: setupFormat");
                                m_CamWrapperIC.setupFormat();
                                break;
                            case 6:
                                System.out.println("case 6: setupDisplay");
                                m_CamWrapperIC.setupDisplay();
                                break;
                            case 7:
                                System.out.println("case 7: setupSource");
                                m_CamWrapperIC.setupSource();
                                break;
                            case 8:
                                System.out.println("case 8: stopPreview");
                                m_CamWrapperIC.stopPreview();
                                xPos = m_VideoPanel.getLocationOnScreen().x;
                                yPos = m_VideoPanel.getLocationOnScreen().y;
                                status = m_CamWrapperIC.startPreview(m_CurrentCaptureDevice, m_useNativeRendering);
                                break;
                            case 9:
                            {
                                System.out.println("case 9: startVideoCapture");
                                // Passes the audio flag, the compressor and audio indices and the
                                // output name set by onVideoCapture to startVideoCapture, then
                                // checks its status.
                                int nUseAudio = m_bVAudioCapturing ? 1 : 0;
                                if ( m_strCurrentCaptureCompressorName.startsWith("3ivx") ) {
                                    m_useDirectCapture = 1;
                                }
                                status = m_CamWrapperIC.startVideoCapture(m_CurrentCaptureDevice,
                                        m_CurrentVideoCompressor, nUseAudio, m_useDirectCapture,
                                        m_CurrentAudioDevice, m_CurrentAudioCompressor, m_videoOutputName);
                                checkError(status);
                                break;
                            }
                            case 10:
                            {
                                System.out.println("case 10: playbackVideo");
                                m_CamWrapperIC.playbackVideo(m_videoOutputName, 0);
                                break;
                            }
                            case 11:
                                System.out.println("case 11: stopPreview");
                                m_CamWrapperIC.stopPreview();
                                break;
                            case 12:
                                System.out.println("case 12: startPreview");
                                status = m_CamWrapperIC.startPreview(m_CurrentCaptureDevice, m_useNativeRendering);
                                checkError(status);
                                break;
                            default:
                                break;
                        }
                        // Cleared after every command, so a later interrupt without a new code
                        // does nothing.
                        m_CamWrapperCmd = 0;
                    }
                } catch (final Exception ex) {
                    System.out.println("cam wrapper thread interrupted");
                    ex.printStackTrace(System.out);
                    return;
                }
            }
        });
        m_CamMonitor.start();
    }


    public void setFocus() {
        requestFocusInWindow();
        toFront();
        setVisible(true);
    }


    /**
     * Logs which component the event names.
     */
    public void focusGained(FocusEvent e) {
        Component comb = e.getComponent();
        if ( comb == this ) {
            System.out.println("Main window");
        }
        else if ( comb == m_ButtonSetup ) {
            System.out.println("Setup");
        }
        else {
            System.out.println(e.getComponent().toString());
        }
    }


    /**
     * Each call brings the dialog to the front. For the dialog itself in full screen, it waits 1.2
     * s and, when a focus manager is set and something owns focus, sends a synthetic focus-gained
     * event to the dialog.
     */
    public void focusLost(FocusEvent e) {
        toFront();
        Component comb = e.getComponent();
        if ( comb == this ) {
            System.out.println("Main window");
            if ( !m_bNormal ) {
                System.out.println("FullScreen -  set focus");
                try {
                    Thread.sleep(1200);
                } catch (InterruptedException e1) {
                }
                boolean bRet = comb.isFocusable();
                if ( bRet && m_focusManager != null ) {
                    Component curComp = m_focusManager.getFocusOwner();
                    if ( curComp != null ) {
                        System.out.println("Current focus on : " + curComp.toString());
                        changeFocus(curComp, comb);
                    }
                }
            }
        }
        else if ( comb == m_ButtonSetup ) {
            System.out.println("Setup");
        }
        else {
            System.out.println(e.getComponent().toString());
        }
    }


    /**
     * Stores the key code of non-typed events in m_nKey and the extended modifiers in m_nKeyExt;
     * the description strings built here stay local.
     */
    private void displayInfo(KeyEvent e, String keyStatus) {
        int id = e.getID();
        if (id == KeyEvent.KEY_TYPED) {
            char c = e.getKeyChar();
            String keyString = "key character = '" + c + "'";
        } else {
            int keyCode = e.getKeyCode();
            m_nKey = keyCode;
            String keyString = "key code = " + keyCode + " (" + KeyEvent.getKeyText(keyCode) + ")";
        }

        int modifiersEx = e.getModifiersEx();
        m_nKeyExt = modifiersEx;
        String modString = "extended modifiers = " + modifiersEx;
        String tmpString = KeyEvent.getModifiersExText(modifiersEx);
        if (tmpString.length() > 0) {
            modString += " (" + tmpString + ")";
        } else {
            modString += " (no extended modifiers)";
        }

        String actionString = "action key? ";
        if (e.isActionKey()) {
            actionString += "YES";
        } else {
            actionString += "NO";
        }

        String locationString = "key location: ";
        int location = e.getKeyLocation();
        if (location == KeyEvent.KEY_LOCATION_STANDARD) {
            locationString += "standard";
        } else if (location == KeyEvent.KEY_LOCATION_LEFT) {
            locationString += "left";
        } else if (location == KeyEvent.KEY_LOCATION_RIGHT) {
            locationString += "right";
        } else if (location == KeyEvent.KEY_LOCATION_NUMPAD) {
            locationString += "numpad";
        } else {
            locationString += "unknown";
        }
    }


    /**
     * Queues, on the event thread, a FOCUS_GAINED event whose source is source and dispatches it
     * to target.
     */
    private void changeFocus(final Component source, final Component target) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                target.dispatchEvent(new FocusEvent(source, FocusEvent.FOCUS_GAINED));
            }
        });
    }
    
    
    /**
     * Remote control endpoint bound in the registry by the constructor. Calls arrive on RMI
     * threads, and save and freeze run on the event thread through invokeAndWait, so the caller
     * waits until they finish.
     */
    class RMIEventListener extends UnicastRemoteObject implements IRMIEventListener, Serializable 
    {
        public RMIEventListener() throws RemoteException, Exception
        {
            // Exports on the registry port with the same socket factories.
            super(m_RMIPort, RMISSLClientSocketFactory.getInstance(), RMISSLServerSocketFactory.getInstance());
        }

        @Override
        public void eventReceived(int type) throws RemoteException {
            switch (type) {
                case 1:
                     System.out.println("Shutdown message from Romexis. Type= " + type);
                    // Type 1 closes the dialog directly from the RMI thread.
                    onOK();
                     break;
                case 2:
                     // SAVE
                     System.out.println("SAVE message from Romexis. Type= " + type);
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    // In still mode, save acts only when Save is enabled, that is,
                                    // after a freeze; an HID-routed save is followed by a 2-second
                                    // sleep on the event thread. In video mode the message starts
                                    // or stops a recording instead.
                                    if (!m_bIsInVideoMode) { // StillImage
                                        if (m_ButtonSave.isEnabled()) {
                                            if (m_bSomiaCamera) {
                                                if (m_HIDWrapperW != null) {
                                                   m_HIDWrapperW.SetSave();
                                                   try {
                                                      Thread.sleep(2000);
                                                   } catch (final InterruptedException e) {
                                                   }
                                                }
                                                else {
                                                    onSave();
                                                }
                                            }
                                            else {
                                               onSave();
                                            }
                                        }
                                    } else { // Video mode
                                        onVideoCapture();
                                    }
                                }
                            });
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                          } catch (InterruptedException e) {
                            e.printStackTrace();
                        } 
                     break;
                   // Type 3 toggles: an enabled Freeze button means freeze, otherwise resume. For
                   // m_bSomiaCamera, an already frozen state ends the call, and with a wrapper the
                   // device is asked instead. In video mode it starts or stops a recording.
                   case 3:
                        // Freeze
                        try {
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    if (!m_bIsInVideoMode) {
                                        if (m_ButtonFreeze.isEnabled()) {
                                            if (m_bSomiaCamera) {
                                                if (m_bFreezed)
                                                   return;
                                                   if (m_HIDWrapperW != null) {
                                                      m_HIDWrapperW.SetFreeze();
                                                   }
                                                   else {
                                                       onFreeze();
                                                       m_bFreezed = true;
                                                   }
                                            }
                                            else {
                                                onFreeze();
                                                m_bFreezed = true;
                                            }
                                        }
                                        else {
                                            if (m_bSomiaCamera) {
                                                if (m_HIDWrapperW != null) {
                                                    m_HIDWrapperW.SetUnFreeze();
                                                }
                                                else {
                                                    onResume();
                                                    m_bFreezed = false;
                                                }
                                            }
                                            else {
                                                onResume();
                                                m_bFreezed = false;
                                            }

                                        }
                                    } else { // Video mode
                                        onVideoCapture();
                                    }
                                }
                            });
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                          } catch (InterruptedException e) {
                            e.printStackTrace();
                        } 
                         break;
                    default:
                     System.out.println("Romexis message. Not handled.  (default). Type= " + type);
                     break;
            }
        }

        /**
         * Lets the remote caller learn this JVM's process id.
         */
        @Override
        public int getReturnPID() throws RemoteException {
            return getPID();
        }
    }
    
    
    
    
    /**
     * Prints the version and returns true when the first argument is "-version". The string holds
     * major, minor and fix, then the develop number only when it is non-zero, then the status
     * letter and the formatted date.
     */
    public static boolean versionQuery(String [] args) {
        int VMAJOR 		= 4;
        int VMINOR 		= 5;
        int VFIX      = 1;
        int VDEVELOP  = 2;
        char STATUS   = 'R'; // (E)xperimental, (B)eta, (R)elease
        int DATE      = 20170217;

        if(args.length > 0 && args[0].equals("-version")) {
            String version = VMAJOR + "." + VMINOR + "." + VFIX +".";
            if (VDEVELOP != 0) version += VDEVELOP + ".";
            version += STATUS + "  " + RxTimeTools.formatDate(DATE);
            System.out.println("IntraCamExe Version: " + version);
            return true;
        }
        return false;
    }

    private static void createApp(String[] args) {
        
    }
    
    /**
     * Main method.
     * 
     * @param args args[0] int RMI port
     *             args[1] int display number
     *             args[2] int SSL enabled (0 = disabled)
     */

    public static void main(String[] args) {
        // Handles "-version" before any UI or security setup.
        if(versionQuery(args)) return;

         UITools.setRomexisLookAndFeel();
         RxTools.installSecurityManager();
         RxTools.setRxPolicy();
         
         
         // Sends System.out and System.err to IntraCamExe.system.out.txt under java.io.tmpdir; if
         // that fails, output stays on the console.
         try {
             String temp = System.getProperty("java.io.tmpdir").toLowerCase();
             String file = temp + "\\IntraCamExe.system.out.txt";
             OutputStream output = new FileOutputStream(file);
             PrintStream printOut = new PrintStream(output);
             System.setOut(printOut);
             System.setErr(printOut);
         }  catch (Exception ex) {
             System.out.println("Could not redirect System.out prints to a log file");
         }
         
       
        // The arguments are RMI port, display number and SSL flag (0 turns SSL off). The first
        // non-numeric one stops parsing and keeps the earlier values: "6911 1 0" gives port 6911,
        // display 1 and no SSL, while "x" keeps 6910, 0 and SSL on. These statics must be set
        // before the constructor reads them.
        int nDispPort = 0;
        
        // arguments
        if ( args.length > 0 ) {
            try {
                m_RMIPort = Integer.parseInt(args[0]);
                if ( args.length > 1 ) {
                    nDispPort = Integer.parseInt(args[1]);
                    System.out.println("Display number: " + Integer.toString(nDispPort));
                    if ( args.length > 2 ) {
                        int isSLL = 1;
                        isSLL = Integer.parseInt(args[2]);
                        m_SSLEnabled = (isSLL == 0) ? false : true;
                    }
                }
            } catch (NumberFormatException e) {
            }
        }
        
        
        // get screen size
        final Dimension scr = UITools.getUsableScreenSize(null);
        JFrame owner = new JFrame("Intra Cam Capture");
        // hidden owner window placed off screen
        if (IntraCamProperties.isPreviousIntracamFocusImpl()) {
            // Hidden owner frame placed off screen at -1000,-1000; closing it exits the JVM.
            // IntraCamProperties.isPreviousIntracamFocusImpl() picks which of the two start-up
            // variants runs.
            owner.setLocation(-1000,-1000);
            owner.setSize(100,100); 
            owner.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            owner.setVisible(true);
        } else {
            owner.setState(JFrame.ICONIFIED);
            owner.setLocation(-1000,-1000);
            owner.setSize(100,100); 
            owner.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);     
        }
   
        // Java rendering is requested here; the ini key UseNativeApp can still switch the dialog
        // to native mode.
        boolean bUseNativeRender = false; // false: JAVA render will be used
                                          // true: intracam preview will be used
        if ( bUseNativeRender ) {
            System.out.println("\nIntracam native render will be used.\n" );
        }
        else {
            System.out.println("\nJAVA live video rendering will be used.\n" );
        }
        // No proxy, patient or user is passed; the display number picks the start monitor.
        final IntraCamDLLDlg intraCamDlg = new IntraCamDLLDlg( owner, ResImg.L_CAPTURE_CAM, null, null, null, 0, nDispPort, bUseNativeRender ? 1 : 0);
        intraCamDlg.setLocationRelativeTo(null);
        // In the other focus variant, the owner is shown only after the dialog exists, then
        // restored and moved off screen again.
        if (!IntraCamProperties.isPreviousIntracamFocusImpl()) {
            owner.setVisible(true); 
            owner.setExtendedState(JFrame.NORMAL);
            owner.setLocation(-1000,-1000);
        }

        // System.exit follows as soon as setVisible returns.
        intraCamDlg.setVisible(true);

        System.exit(0);
     }
    
    
    
    
    /**
     * Public entry points that freeze, save and resume as the buttons do, without the HID routing.
     */
    public void FreezeService() {
        onFreeze();
        m_bFreezed = true;
    }

    public void SaveService() {
        onSave();
    }

    public void ResumeService() {
        onResume();
        m_bFreezed = false;
    }
    
     
    /**
     * Launch configuration dialog.
     */

    private final void onSetup() {
        // Pause grabber
        m_bGrabberRunning = false;
        // Stops the frame and HID threads and gives them 700 ms, longer than their 40 ms and 200
        // ms sleeps, to see the flag.
        try {
            Thread.sleep(700);
        } catch (final Exception e1) {
        }

        // Setup dialog: its Format, Display and Source buttons send commands 5, 6 and 7 to the
        // monitor thread, and its start-in-full-screen check box is saved straight to the ini.
        final class IntraCamSetupDlg extends RxDialog {

            private boolean m_bFullScreenSelected = false;
            Dialog m_parent;
            public IntraCamSetupDlg(final Dialog parent) {
                super(parent, "IntraCam Setup", true, true);
                m_parent = parent;
                // Sends the main dialog back and takes it off always-on-top; onOK and onCancel
                // restore both.
                m_parent.toBack();
                m_parent.setAlwaysOnTop(false);

                final JPanel buttons = PanelFactory.createEmptyPanel(1);
                buttons.setBorder(BorderFactory.createTitledBorder("Setup"));

                final JButton setup_format = new JButton("Format");
                setup_format.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        onSetupDlg(5);
                    }
                });

                final JButton setup_display = new JButton("Display");
                setup_display.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        onSetupDlg(6);
                    }
                });

                final JButton setup_source = new JButton("Source");
                setup_source.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        onSetupDlg(7);
                    }
                });

                final JPanel buttons_inner = PanelFactory.createButtonPanel(
                    new JComponent[] {setup_format, setup_display , setup_source});
                buttons.add(buttons_inner);

                final JCheckBox fullScreenCB = new JCheckBox("Open Fullscreeen at Startup");
                buttons.add(fullScreenCB);
                // Writes FullScreenStart as 1 or 0 on each change; the box starts from the stored
                // value.
                fullScreenCB.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        m_bFullScreenSelected = e.getStateChange() == ItemEvent.SELECTED ? true : false;
                        int nFullSC = m_bFullScreenSelected ? 1 : 0;
                        if ( m_CIniReader != null ) {
                            m_CIniReader.setParameter("General", "FullScreenStart", Integer.toString(nFullSC));
                            m_CIniReader.saveIni();
                        }
                    }
                });
                if ( m_CIniReader != null ) {
                    String szVal = m_CIniReader.getParameter("General", "FullScreenStart", "0");
                    boolean bVal = Integer.parseInt(szVal) == 0 ? false : true;
                    fullScreenCB.setSelected(bVal);
                }
                add(buttons);

                addOkCancelPanel();
                // Only OK is shown, and closing the window acts as OK.
                m_ButtonCancel.setVisible(false);
                pack();
                setLocationRelativeTo(m_ImageListScrollPane);
                addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(final WindowEvent winEvt) {
                        onOK();
                    }
                });
            }

            @Override
            protected final void onCancel() {
                m_parent.requestFocusInWindow();
                m_parent.toFront();
                m_parent.setAlwaysOnTop(true);
                dispose();
            }

            @Override
            protected final void onOK() {
                m_parent.requestFocusInWindow();
                m_parent.toFront();
                m_parent.setAlwaysOnTop(true);
                dispose();
            }

            @Override
            protected int getHelpCode() {
                return 0;
            }

            /**
             * Sets the command, wakes the monitor thread and waits 500 ms.
             */
            private void onSetupDlg(final int no) {
                try {
                    m_CamWrapperCmd = no;
                    m_CamMonitor.interrupt();
                    Thread.sleep(500);
                } catch (final Exception ex) {
                    ex.printStackTrace(System.out);
                }
            }
        }

       // Once setVisible returns, the preview is stopped (11) with 3 s for the monitor thread and
       // the ini is re-read. The preview is then started directly on this thread, and the frame
       // thread is started with the possibly new size.
       final IntraCamSetupDlg setup = new IntraCamSetupDlg(this);
       setup.setAlwaysOnTop(true);
       setup.setVisible(true);

       // Stop preview
       m_CamWrapperCmd = 11;
       m_CamMonitor.interrupt();
       try {
          Thread.sleep(3000);
       } catch (final Exception e1) {
       }
       // Restart graph rendering
       ReadIniCurDevice();
       // ReadIniCurDevice must run first, because it builds the reader that ReadIniOther reads
       // from.
       ReadIniOther();

       m_CamWrapperIC.startPreview( m_CurrentCaptureDevice, m_useNativeRendering);
       createUpdateImagePixelsThread();

       // The HID status thread is started again, since clearing m_bGrabberRunning ended it.
       if (m_bSomiaCamera) {
           createSomiaKeyboardListenerThread();
       }

       requestFocusInWindow();
    }


    /**
     * Stops the frame and HID threads (700 ms) and the preview (11, 2.5 s), shows compressor and
     * audio choices in a dialog, and afterwards restarts everything as onSetup does. The combos
     * moved here keep their listeners, so each choice is saved as it is made.
     */
    private final void onVideoSetup() {
        // Pause grabber
        m_bGrabberRunning = false;
        try {
            Thread.sleep(700);
        } catch (final Exception e1) {
        }

        m_CamWrapperCmd = 11;
        m_CamMonitor.interrupt();
        try {
            Thread.sleep(2500);
        } catch (final Exception e1) {
        }

       m_bVideoSetupMode = true;
       // Video setup
        final class IntraCamVideoSetupDlg extends RxDialog {

                        Dialog m_parent;

                        public IntraCamVideoSetupDlg(final Dialog parent) {
                            super(parent, "Video Setup", true, true);
                            m_parent = parent;
                            m_parent.toBack();

                            final JPanel videocompressors = PanelFactory.createEmptyPanel(1);
                            videocompressors.setBorder(BorderFactory.createTitledBorder("Video Compressor"));
                            videocompressors.add(m_videoCompressorsCombo);

                            final JPanel audiosources = PanelFactory.createEmptyPanel(1);
                            audiosources.setBorder(BorderFactory.createTitledBorder("Audio Source"));

                            add(videocompressors);
                            Action action = null;
            // Opens the encoder's own setup for the current compressor index.
            action = new AbstractAction(RxText.L_SETUP) {
                @Override
                public void actionPerformed(final ActionEvent e ) {
                    m_CamWrapperIC.setupVideoEncoderFilter(m_CurrentVideoCompressor);
                }
            };
            final JButton ButtonVideoCmpSetup = new JButton(action);
                        add(ButtonVideoCmpSetup);

            audiosources.add(m_audioDevicesCB);
                        add(audiosources);

                        final JPanel audiocompressors = PanelFactory.createEmptyPanel(1);
            audiocompressors.setBorder(BorderFactory.createTitledBorder("Audio Compressor"));

            audiocompressors.add(m_audioCompressorsCombo);
                        add(audiocompressors);

            action = new AbstractAction(RxText.L_SETUP) {
                @Override
                public void actionPerformed(final ActionEvent e ) {
                    m_CamWrapperIC.setupAudioEncoderFilter(m_CurrentAudioCompressor);
                }
            };
            final JButton ButtonAudioCmpSetup = new JButton(action);

            add(ButtonAudioCmpSetup);

           addOkCancelPanel();

           m_ButtonCancel.setVisible(false);

           pack();
           setLocationRelativeTo(m_ImageListScrollPane);

           addWindowListener(new WindowAdapter() {
               @Override
               public void windowClosing(final WindowEvent winEvt) {
                   onOK();
               }
           });
                        }

                        @Override
                        protected final void onCancel() {
                                m_parent.requestFocusInWindow();
                                m_parent.toFront();
                                m_parent.setAlwaysOnTop(true);
                                dispose();
                        }

                        @Override
                        protected final void onOK() {
                            m_parent.requestFocusInWindow();
                            m_parent.toFront();
                            m_parent.setAlwaysOnTop(true);
                        dispose();
                        }

                        @Override
                        protected int getHelpCode() {
                                return 0;
                        }

                        private void onSetupDlg(final int no) {
                                try {
                                     m_CamWrapperCmd = no;
                                     m_CamMonitor.interrupt();
                                     Thread.sleep(500);
                                } catch (final Exception ex) {
                                        ex.printStackTrace(System.out);
                                }
                        }
        }

       final IntraCamVideoSetupDlg setup = new IntraCamVideoSetupDlg(this);
       setup.setAlwaysOnTop(true);
       setup.setVisible(true);

       // Cleared once setVisible returns.
       m_bVideoSetupMode = false;

       // Restart graph rendering
       ReadIniCurDevice();
       ReadIniOther();

       m_CamWrapperIC.startPreview( m_CurrentCaptureDevice, m_useNativeRendering);
       createUpdateImagePixelsThread();

       if (m_bSomiaCamera) {
           createSomiaKeyboardListenerThread();
       }

       requestFocusInWindow();
       toFront();
    }


    /**
     * Toggle between window and full screen.
     */

    private final void onFullScreen(boolean bResized) {
        // Inverts m_bNormal and lays out for the new mode. With bResized false the window takes
        // the monitor's usable size; with true it keeps its bounds, which become m_RectBounds.
        m_bNormal = !m_bNormal;
        m_VideoPanel.setBorder(null);
        m_RectBounds = new Rectangle(0, 0, m_MonitorWidth[m_nCurrentMonitor], m_MonitorHeight[m_nCurrentMonitor]);
        if (!bResized) setSize(m_RectBounds.width, m_RectBounds.height);
        else m_RectBounds = getBounds();

        if (m_VideoPanel != null) {
            if ( m_bNormal ) {
                invalidate();
                m_insets = m_contVideoPanel.getInsets();
                m_butPanel.setVisible(true);
                
                m_savedThumbnailsPanel.setVisible(true);
                
                // In the normal layout, the thumbnail column width comes off the width and three
                // OK-button heights off the height, then the frame's aspect ratio is fitted
                // inside, as in startMonitoring.
                final int videoDialogWidth = m_RectBounds.width-IMAGE_CELL_WIDTH;
                final int videoDialogHeight = m_RectBounds.height - 3*m_ButtonOK.getHeight();


                int nVidWidth  = videoDialogWidth;
                int nVidHeight = (nVidWidth * m_nVideoHeight) / m_nVideoWidth;

                if (nVidHeight > videoDialogHeight) {
                     nVidHeight = videoDialogHeight;
                     nVidWidth = (nVidHeight * m_nVideoWidth) / m_nVideoHeight;
                 }

                Dimension d = new Dimension(nVidWidth, nVidHeight);
                m_VideoPanel.setPreferredSize(d);
                m_VideoPanel.setMaximumSize(d);
                validate();
            }
            else {
                // The full-screen layout hides both side panels, fills the window and centres
                // m_contVideoPanel vertically by the frame height at full width. A 1280x1024
                // window with a 640x480 frame gives 960 rows, so yPos is (1024-960)/2 = 32.
                final int nVidWidth = m_RectBounds.width;
                final int nVidHeight = (nVidWidth * m_nVideoHeight) / m_nVideoWidth;

                m_butPanel.setVisible(false);
                m_savedThumbnailsPanel.setVisible(false);
                Dimension d;
                d = new Dimension(m_RectBounds.width, m_RectBounds.height);
                this.setSize(d);
                this.setPreferredSize(d);
                Dimension dp = new Dimension(m_RectBounds.width - 10, m_RectBounds.height);
                m_VideoPanel.setMinimumSize(dp);
                m_VideoPanel.setSize(dp);
                m_VideoPanel.setPreferredSize(dp);
                int yPos = (m_RectBounds.height - nVidHeight)/2;
                m_contVideoPanel.setLocation(0, yPos);
                
                
                validate();
            }
            // The native preview is tied to screen position and size, so the monitor thread is
            // stopped with command 4, joined, and restarted after 1.2 s. Java rendering only makes
            // sure the frame thread runs.
            if (m_useNativeRendering == 1)
            {
                   // We have to restart rendering
                   try {
                    m_CamWrapperCmd = 4; // stopCapture
                    m_CamMonitor.interrupt();
                    m_CamMonitor.join();
                   } catch (final Exception ex) {
                    ex.printStackTrace(System.out);
                   }
                   try {
                       Thread.sleep(1200);
                       } catch (InterruptedException e) {
                       }
                   createCamPreviewThread();
            }
            else {
                try {
                    Thread.sleep(200);
                } catch (final InterruptedException e) {
                }
                createUpdateImagePixelsThread(); 
            }
            
            // Adds or removes the "Esc => Window" hint in the title.
            String szTitle = getTitle();
            if (m_bNormal) {
                 szTitle = szTitle.replace("Esc => Window", "");
                 m_RadioWin.setSelected(false);
            }
            else {
               szTitle += "  Esc => Window";
               m_RadioWin.setSelected(false);
            }
            setTitle(szTitle);

            requestFocusInWindow();
        }
    }

    /**
     * Resume video.
     */

    private final void onResume() {
        // Sends resume (2) and sets the buttons back to live: Freeze on, Resume and Save off.
        try {
            m_CamWrapperCmd = 2;
            m_CamMonitor.interrupt();

            m_ButtonFreeze.setEnabled(true);
            m_ButtonResume.setEnabled(false);
            m_ButtonSave.setEnabled(false);
            requestFocusInWindow();
        }
        catch ( Throwable e ) {
            System.out.println("Failed to resume DS\n" + e);
        }

    }


    private final void onVideoMode() {
         // Adds " VIDEO CAPTURE" to the title and swaps the button panels; the swap runs on the
         // event thread, either directly or queued.
         String szTitle = this.getTitle();
         this.setTitle(szTitle + " VIDEO CAPTURE");

          m_bIsInVideoMode = true;
          System.out.println("onVideoMode() - show video butt panel");
          if (SwingUtilities.isEventDispatchThread()) {
              contentPane.remove(m_butPanel);
              validate();
              contentPane.add(m_butVideoPanel, BorderLayout.SOUTH);
              validate();
              invalidate();
          } else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    contentPane.remove(m_butPanel);
                    validate();
                    contentPane.add(m_butVideoPanel, BorderLayout.SOUTH);
                    validate();
                    invalidate();
                }
                });
          }

    }


    /**
     * Reverses onVideoMode: removes the title suffix and puts the live panel back.
     */
    private final void onLiveMode() {
          String szTitle = this.getTitle();
          szTitle = szTitle.replace(" VIDEO CAPTURE", "");
          this.setTitle(szTitle);

          m_bIsInVideoMode = false;
          System.out.println("onLiveMode() - show live button panel");
          if (SwingUtilities.isEventDispatchThread()) {
             contentPane.remove(m_butVideoPanel);
             validate();
             contentPane.add(m_butPanel,BorderLayout.SOUTH);

             m_butPanel.invalidate();
             validate();
             invalidate();
         } else {
            SwingUtilities.invokeLater(new Runnable() {
               @Override
               public void run() {
                   contentPane.remove(m_butVideoPanel);
                   validate();
                   contentPane.add(m_butPanel,BorderLayout.SOUTH);

                   m_butPanel.invalidate();
                   validate();
                   invalidate();
               }
               });
         }
    }



    /**
     * Start or stop video capture.
     */

    private final void onVideoCapture() {
        // Starts or stops a recording depending on m_bGrabVideo.
        try {

            if ( !m_bGrabVideo ) {
                System.out.println("onVideoCapture - start video capture graph");
                // To start, it freezes, waits a second and saves the frozen frame with the movie
                // border (m_bVideoCaptured). Only then does it set m_bGrabVideo, since onFreeze
                // and onSave return at once while that is true. The output name is the temp dir
                // plus PmIntraCamVideo and the new count, so the first recording is
                // PmIntraCamVideo1, and command 9 starts it.
                m_checkAudio.setEnabled(false);
                m_bVideoCaptured = true;
                onFreeze();
                m_bFreezed = true;
                try {
                    Thread.sleep(1000);
                } catch (final InterruptedException e) {
                }

                onSave();
                m_bVideoCaptured = false;

                m_bGrabVideo = true;
                m_nVideosCaptured++;
                m_videoOutputName = FileTools.getTempDir() + "PmIntraCamVideo" + m_nVideosCaptured;
                m_CamWrapperCmd = 9;
                m_CamMonitor.interrupt();
                m_ButtonVideoCapt.setText(ResImg.L_STOP_CAPTURE);
                m_ButtonLiveMode.setEnabled(false);
                m_checkRecording.setText(ResImg.L_RECORD_ON);
                m_checkRecording.setIcon(m_selectedIcon);
            }
            else {

                System.out.println("onVideoCapture - stop video capture graph");
                // To stop, it sends command 11 and waits 3 s for the monitor thread, then resets
                // the controls and starts the live preview directly.
                m_CamWrapperCmd = 11; // stop capture and preview
                m_CamMonitor.interrupt();
                try {
                    Thread.sleep(3000);
                } catch (final InterruptedException e) {
                }
                m_checkAudio.setEnabled(true);

                m_bGrabVideo = false;
                m_ButtonVideoCapt.setText(ResImg.L_VIDEO_CAPTURE);
                m_checkRecording.setText(ResImg.L_RECORD_OFF);
                m_checkRecording.setIcon(m_normalIcon);
                // Start live again
                m_bHandledVideo = true;
                System.out.println("onVideoCapture - Start live graph");
                m_CamWrapperIC.startPreview( m_CurrentCaptureDevice, m_useNativeRendering);

                m_ButtonLiveMode.setEnabled(true);
            }
            requestFocusInWindow();
        }
        catch ( Throwable e ) {
            System.out.println("Failed to start video capture\n" + e);
        }

    }

    /**
     * Playback Video.
     */

    private final void onVideoPlayback() {
        // Needs at least one recording. Each call switches between playing the latest file (10)
        // and restarting the preview (12).
        try {

            if ( m_nVideosCaptured < 1 )
            {
                return;
            }
            m_ButtonSave.setEnabled(true);
            m_ButtonFreeze.setText("Freeze");

            if ( !m_bPlaybackVideo )
            {
                m_ButtonVideoPlayback.setText("Start Live");
                m_bHandledVideo = false;
                m_CamWrapperCmd = 10;
                m_CamMonitor.interrupt();
                m_bPlaybackVideo = true;
            }
            else
            {
                m_bPlaybackVideo = false;
                m_bHandledVideo = false;
                m_ButtonVideoPlayback.setText("Start Playback");
                m_CamWrapperCmd = 12;
                m_CamMonitor.interrupt();
            }
            requestFocusInWindow();
        }
        catch ( Throwable e ) {
            System.out.println("Failed to start video playback\n" + e);
        }

    }



    /**
     * Freeze video.
     */

    private final void onFreeze() {
    	if ( m_bGrabVideo ) return;

        try {
            // Sends freeze (1), sets the buttons to the frozen state, then copies the wrapper's
            // current frame, flips it and shows it in the preview panel so the screen matches the
            // frozen picture.
            m_CamWrapperCmd = 1;
            m_CamMonitor.interrupt();

            m_ButtonFreeze.setEnabled(false);
            m_ButtonResume.setEnabled(true);
            m_ButtonSave.setEnabled(true);

            // Try to get image from the camera preview window

            final int nWidth = m_nVideoWidth;
            final int nHeight = m_nVideoHeight;
            // Same size rule as the frame thread: width*height*3 bytes.
            final int nPixelsBytes = nWidth*nHeight*3;
           
            final byte[] imageInByte = new byte[nPixelsBytes];


            if ( m_CamWrapperIC != null ) {
                if ( CamWrapperIC.isLoaded() ) {
                    // get image
                    m_CamWrapperIC.getImage(imageInByte);
                    BufferedImage image = new BufferedImage(nWidth, nHeight, BufferedImage.TYPE_3BYTE_BGR);
                    byte[] data = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();


                    // With m_bFun, the first freeze keeps a copy of the frame in m_imageBuffer1
                    // with the first byte of each triple moved to the third place and the first
                    // two set to zero. The next freeze writes the second and third bytes of its
                    // own frame into the first two places of m_imageBuffer1. It then flips the
                    // result, writes it as PmIntraCamFun plus the image count in PNG to the temp
                    // dir, and clears both buffers.
                    if (m_bFun) {
                        if (m_imageBuffer1 == null) {
                            m_imageBuffer1 = new byte[nPixelsBytes];
                            System.arraycopy(imageInByte, 0, m_imageBuffer1, 0, nPixelsBytes);
                            for (int y = 0; y < nHeight; y++) 
                                for (int x = 0; x < nWidth; x++) {
                                    int pos = 3 * (y * nWidth + x);
                                    byte red = m_imageBuffer1[pos];
                                    byte green = m_imageBuffer1[pos + 1];
                                    byte blue = m_imageBuffer1[pos + 2];
                                    m_imageBuffer1[pos] = 0;
                                    m_imageBuffer1[pos + 1] = 0;
                                    m_imageBuffer1[pos + 2] = red;
                                }
                        }
                        else if (m_imageBuffer2 == null) {
                            m_imageBuffer2 = new byte[nPixelsBytes];
                            System.arraycopy(imageInByte, 0, m_imageBuffer2, 0, nPixelsBytes);
                            for (int y = 0; y < nHeight; y++) 
                                for (int x = 0; x < nWidth; x++) {
                                    int pos = 3 * (y * nWidth + x);
                                    byte red = m_imageBuffer2[pos];
                                    byte green = m_imageBuffer2[pos + 1];
                                    byte blue = m_imageBuffer2[pos + 2];
                                    m_imageBuffer1[pos] = green;
                                    m_imageBuffer1[pos + 1] = blue;
                                    
                                }
                            try {
                                System.arraycopy(m_imageBuffer1, 0, data, 0, data.length);
                                // Flip the image vertically
                                AffineTransform tx = AffineTransform.getScaleInstance(1, -1);
                                tx.translate(0, -image.getHeight());
                                AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
                                // Get the filtered image
                                image = op.filter(image, null);
                                String path = FileTools.getTempDir() + "PmIntraCamFun" + m_Images.size()+ ".png";
                                ImageIO.write(image, "png", new File(path));
                                
                                m_imageBuffer1 = null;
                                m_imageBuffer2 = null;
                            } catch (Exception e) {
                                    System.out.println("write failed\n" + e);
                            }

                        }
                    }
                                
                    // Display path run on every freeze.
                    final int nLen = data.length;
                    System.arraycopy(imageInByte, 0, data, 0, nLen);

                    // Flip the image vertically
                    AffineTransform tx = AffineTransform.getScaleInstance(1, -1);
                    tx.translate(0, -image.getHeight());
                    AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
                    // Get the filtered image
                    image = op.filter(image, null);
                    m_VideoPanel.setImage(image);                      
                    m_VideoPanel.repaint();
                }
            }
        }
        catch ( Throwable e ) {
            System.out.println("Failed to stop DS\n" + e);
        }
    	requestFocusInWindow();
    }
        

    // autoenhancement for camera picture
    boolean m_AutoLevels = true;
    /**
     * m_AutoLevels, declared above, enables the per-channel levels stretch in onSave; onSave
     * clears it for good at the first save with m_bSomiaCamera.
     */
    boolean m_AutoColor = true;

    /**
     * Save the image from the clipboard and resume video.
     */

    private final void onSave() {
        // Builds a picture from the clipboard image, optionally bordered or level-stretched, and
        // stores it as a CDecodedImage in m_Images. It writes stills to the temp dir and resumes
        // live after 1 second.
        if ( m_bGrabVideo) return;

        final Image clip = getImageFromClipboard();

        // Without a clipboard image nothing is saved and the preview stays frozen.
        if ( clip == null ) {
            System.out.println("no image in clipboard");
            return;
        }
        int imagew = clip.getWidth(null);
        int imageh = clip.getHeight(null);
        BufferedImage           image           = null;
        BufferedImage           imageFrame      = null;
        int  movieFrameWidth = 0;
        int  movieFrameHeight = 0;

        // For the frame saved when a recording starts, the image is widened by the border image on
        // each side: a 640-wide clip with a 32-wide border becomes 704 wide, with the clip drawn
        // at x=32. If the border cannot be read, the width stays the clip width.
        boolean bUseMovieFrame = m_bVideoCaptured;

        if ( bUseMovieFrame ) {
            final int moview = imagew;
            try {
            imageFrame = ImageIO.read(ResImg.class.getResource("movie-border.png"));
            if ( imageFrame != null ) {
                    movieFrameWidth = imageFrame.getWidth();
                    movieFrameHeight = imageFrame.getHeight();
                    imagew = moview + 2*movieFrameWidth;
                }
            } catch (final IOException e) {
                bUseMovieFrame = false;
            }

            image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_INT_RGB);
        }
        else
            image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_INT_RGB);

        // The clip is drawn into a TYPE_INT_RGB image, so each pixel reads as a packed RGB int.
        Graphics gr = image.createGraphics();
        boolean bRet = false;
        if ( !m_bVideoCaptured ) {
                bRet = gr.drawImage(clip, 0, 0, null);
        }
        else {
            bRet = gr.drawImage(clip, movieFrameWidth, 0, null);
        }
        gr.dispose();
        imagew = image.getWidth(null);
        if ( image != null ) {

            // For m_bSomiaCamera the stretch is switched off, and it stays off for later saves of
            // any device.
            if (m_bSomiaCamera && m_AutoLevels) {
                m_AutoLevels = false;
            }
            if ( m_AutoLevels ) {

                // Each channel is stretched between its 1% cut points. The histogram is divided by
                // its tallest bin, not by the pixel count, so a cut falls where the count summed
                // from one end first reaches 1% of that bin: with a tallest bin of 5000 pixels,
                // after the first 50 pixels.
                final float cut_lowp_r = (float)0.01;
                final float cut_lowp_g = (float)0.01;
                final float cut_lowp_b = (float)0.01;
                final float cut_highp_r = (float)0.01;
                final float cut_highp_g = (float)0.01;
                final float cut_highp_b = (float)0.01;

                int da,r,g,b,newrgb;

                // Reads a copy of the pixels for the histogram; the changes are written later with
                // setRGB.
                final int[] data = ((DataBufferInt)image.getData().getDataBuffer()).getData();
                final float[] histo_r = new float[256];
                final float[] histo_g = new float[256];
                final float[] histo_b = new float[256];
                final int[] lut_r = new int[256];
                final int[] lut_g = new int[256];
                final int[] lut_b = new int[256];

               for(int i=0;i<data.length;i++)
               {
                  b = data[i]  & 0x000000ff;
                  g = (data[i] & 0x0000ff00) >> 8;
                  r = (data[i] & 0x00ff0000) >> 16;

                  histo_b[b]++;
                  histo_g[g]++;
                  histo_r[r]++;
               }

               float max_r = histo_r[0];
               float max_g = histo_g[0];
               float max_b = histo_b[0];

               for(int i=1;i<256;i++)
               {
                  if (histo_r[i] > max_r) max_r = histo_r[i];
                  if (histo_g[i] > max_g) max_g = histo_g[i];
                  if (histo_b[i] > max_b) max_b = histo_b[i];
               }

                for(int i=0;i<256;i++)
                {
                  histo_r[i]/=max_r;
                  histo_g[i]/=max_g;
                  histo_b[i]/=max_b;
               }

                int cut_low_r = -1;
                int cut_low_g = -1;
                int cut_low_b = -1;

                float cur_p_r = (float)0.0;
                float cur_p_g = (float)0.0;
                float cur_p_b = (float)0.0;

               for(int i=0;i<256;i++)
               {
                  cur_p_r += histo_r[i];
                  if (cur_p_r >= cut_lowp_r && cut_low_r < 0) cut_low_r = i;
                  cur_p_g += histo_g[i];
                  if (cur_p_g >= cut_lowp_g && cut_low_g < 0) cut_low_g = i;
                  cur_p_b += histo_b[i];
                  if (cur_p_b >= cut_lowp_b && cut_low_b < 0) cut_low_b = i;
               }

                int cut_high_r = -1;
                int cut_high_g = -1;
                int cut_high_b = -1;

                cur_p_r = (float)0.0;
                cur_p_g = (float)0.0;
                cur_p_b = (float)0.0;

               for(int i=255;i>=0;i--)
               {
                  cur_p_r += histo_r[i];
                  if (cur_p_r >= cut_highp_r && cut_high_r < 0) cut_high_r = i;
                  cur_p_g += histo_g[i];
                  if (cur_p_g >= cut_highp_g && cut_high_g < 0) cut_high_g = i;
                  cur_p_b += histo_b[i];
                  if (cur_p_b >= cut_highp_b && cut_high_b < 0) cut_high_b = i;
               }

               // Values below the low cut map to 0 and values at or above the high cut map to 255;
               // in between, the output rises by 255/(high-low) per step. Cuts of 20 and 220 give
               // a step of 1.275, so 20 maps to 0, 22 to 2 and 219 to 253.
               final float r_step = (float)255.0 / (cut_high_r - cut_low_r);
               final float g_step = (float)255.0 / (cut_high_g - cut_low_g);
               final float b_step = (float)255.0 / (cut_high_b - cut_low_b);

               cur_p_r = (float) 0;
               cur_p_g = (float) 0;
               cur_p_b = (float) 0;

               for(int i=0;i<256;i++)
               {
                  if (i < cut_low_r) lut_r[i] = 0; else
                  if (i >= cut_high_r) lut_r[i] = 255;
                  else
                  {
                     lut_r[i] = (int)cur_p_r;
                     cur_p_r += r_step;
                  }

                  if (i < cut_low_g) lut_g[i] = 0; else
                  if (i >= cut_high_g) lut_g[i] = 255;
                  else
                  {
                     lut_g[i] = (int)cur_p_g;
                     cur_p_g += g_step;
                  }

                  if (i < cut_low_b) lut_b[i] = 0; else
                  if (i >= cut_high_b) lut_b[i] = 255;
                  else
                  {
                     lut_b[i] = (int)cur_p_b;
                     cur_p_b += b_step;
                  }
               }

                // Rewrites every pixel: inner columns come from the image itself and, with the
                // movie border, the outer columns come from the border image. The lookup tables
                // are applied only when there is no border.
                int idx,idy;
                int nTimes;
                
                gr = image.createGraphics();
                for (int y=0;y<imageh;y++)
                {
                    for (int x=0;x<imagew;x++)
                    {
                        // Columns from movieFrameWidth up to, but not including,
                        // imagew-movieFrameWidth come from the captured image. The outer columns
                        // come from the border image, repeated down the height.
                        if (bUseMovieFrame == false || (x >= movieFrameWidth && x < imagew-movieFrameWidth)) {
                            da = image.getRGB(x,y);
                        } else {
                            // movie border, tiled vertically
                            if (x < movieFrameWidth)
                                  idx = x;
                            else
                                  idx = x - (imagew-movieFrameWidth);
                            idy = y;
                                nTimes = 1;
                                // Border rows repeat every movieFrameHeight-1 rows: with a 100-row
                                // border, y=250 steps to 151 and then to 52, which is the row
                                // read.
                                while(idy > movieFrameHeight-1) {
                                    idy =  y - ((movieFrameHeight-1) * nTimes);
                                    nTimes++;
                                }
                            da = imageFrame.getRGB(idx,idy);
                        }

                        b = da  & 0x000000ff;
                        g = (da & 0x0000ff00) >> 8;
                        r = (da & 0x00ff0000) >> 16;

                        if (bUseMovieFrame == false) {

                            b = lut_b[b];
                            g = lut_g[g];
                            r = lut_r[r];
                        }

                        newrgb = b;
                        newrgb = newrgb | (g << 8);
                          newrgb = newrgb | (r << 16);

                          image.setRGB(x,y,newrgb);

                    }
                }

               image.flush();


            }

            // Image metadata: bit depth taken from the image, jpg as the format, and fixed type
            // and source codes.
            final ImageInfo imageInfo = new ImageInfo();
            imageInfo.setBitDepth(ImageTools.getBitDepth(image));
            imageInfo.setImageFormat("jpg");

            imageInfo.setImageType(4);
            imageInfo.setImageSource(2);

            try {
                // The picture is encoded as jpg bytes for the CImage, and the BufferedImage is
                // also kept in the CDecodedImage for the thumbnails.
                final byte[] arrImage = ImageTools.getImageAsByteArr(image, imageInfo.getImageFormat());
                final CImage capturedImage = new CImage(imageInfo, arrImage);

                final boolean returnData = false;
                CStudy cstudy = null;

                // For stills only, a PNG named from the still count goes to the temp dir, and an
                // empty marker file named after the USB serial number is created if it is missing;
                // with no serial, the name holds "null". Errors in either step are only printed.
                if ( !m_bVideoCaptured ) {
                        try {
                        final int nStillImageNo = m_Images.size() - m_nVideosCaptured;
                        final String path = FileTools.getTempDir() + "PmIntraCam" + nStillImageNo + ".png";
                         ImageIO.write(image, "png", new File(path));
                        } catch (final Exception e) {
                                System.out.println("write failed\n" + e);
                        }
                        try {
                                final String path = FileTools.getTempDir() + "PmIntraCam_" +m_szUSBSerialNumber + ".txt";
                                final File f = new File(path);
                                if ( !f.exists() ) {
                                 f.createNewFile();
                                }
                        } catch  (final Exception ex ) {
                                System.out.println("USB serial number write failed\n" + ex);
                        }
                }
                // Stamps the date and time of the save; the ID is the list size plus one, so IDs
                // run 1, 2, 3 in save order.
                capturedImage.getImageInfo().setImageDate(RxTimeTools.getDateInt());
                capturedImage.getImageInfo().setImageTime(RxTimeTools.getTimeInt());
                capturedImage.getImageInfo().setImageID(m_Images.size()+1);
                final CDecodedImage cdimage = new CDecodedImage(capturedImage);
                cdimage.setImage(image);
                m_Images.add(cdimage);
                // Refreshes the thumbnails and scrolls to the newest one at the bottom.
                m_ImageList.setImages(m_Images);
                final Dimension d = m_ImageListScrollPane.getViewport().getViewSize();
                m_ImageListScrollPane.getViewport().setViewPosition(new Point(0, d.height));

                final JScrollBar vertical = m_ImageListScrollPane.getVerticalScrollBar();
                vertical.setValue(vertical.getMaximum());
            } catch (final Throwable e) {
                    e.printStackTrace(System.out);
                    // Any failure in encoding or storing shows an error box, and the resume below
                    // still runs.
                    JOptionPane.showMessageDialog(
                    this,
                    "Failed to save image\n" + e.getMessage(),
                    ResImg.L_CAPTURE_CAM,
                    JOptionPane.ERROR_MESSAGE);
            }
        }

        // Resume live
        if (!SwingUtilities.isEventDispatchThread()) {
               // Resumes after 1 second: off the event thread the wait and resume are queued
               // there, while on it they run directly and block the UI for that second.
               SwingUtilities.invokeLater(new Runnable() {
               @Override
               public void run() {
                  // wait a moment before resuming
                  try {
                         Thread.sleep(1000);
                 } catch (final InterruptedException e) {
                 }
                  onResume();
                  m_bFreezed = false;
               }
            });
            return;
        }
        else {
            try {
                Thread.sleep(1000);
            } catch (final InterruptedException e) {
            }
            onResume();
            m_bFreezed = false;
        }
    }

    /**
     * Returns the system clipboard's image, or null when the clipboard is empty, holds no image
     * flavor, or the transfer fails.
     */
    public static Image getImageFromClipboard() {
        final Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        final Transferable clipboardContents = systemClipboard.getContents(null);
        if ( clipboardContents == null ) return null;

        try {
            if (clipboardContents.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                final Image image = (Image) clipboardContents.getTransferData(DataFlavor.imageFlavor);
                return image;
             }
        }
        catch (final UnsupportedFlavorException ufe) {
                  ufe.printStackTrace();
        }
        catch (final IOException ioe) {
                  ioe.printStackTrace();
        }

        return null;
    }

    /**
     * Close dialog.
     */
    @Override
    protected final void onCancel() {
        // Cancel closes without saving the monitor choice.
        closeDlg();
    }

    /**
     * OK button clicked.
     */
    @Override
    protected final void onOK() {

        // Native mode exits at once. Otherwise it stops the frame and HID threads, waits 500 ms,
        // saves CurMonitor when the user changed it, and closes.
        System.out.println("Closing Cam app: onOK()...");
        if (m_useNativeRendering > 0) {
            System.exit(0);
        }
        // end sub threads

        m_bGrabberRunning = false;
        try {
            Thread.sleep(500);
        } catch (final InterruptedException e) {
        }
        if(m_bModifiedFlag) {
            if (m_CIniReader != null) {
                m_CIniReader.setParameter("General", "CurMonitor",Integer.toString(m_nCurrentMonitor));
                m_CIniReader.saveIni();
            }
        }
        closeDlg();

    }

    /**
     * Variant of onOK that unselects the HID device, powering it off first for m_bSomiaCamera,
     * before closing; closeDlg then runs its own HID cleanup as well.
     */
    public void onOK2() {    
        System.out.println("(DEBUG) onOK2...");
        if ( m_bHIDCamera ) {
            try {
                if (m_bSomiaCamera) {
                     m_HIDWrapperW.SetPowerOff();
                }
                System.out.println("Unselecting HID device...");
                m_HIDWrapperW.UnSelect();
                System.out.println("OK");
            } catch (Exception ex) {
                System.out.println("Could not unselect HID device");
            }
        }

        if(m_bModifiedFlag) {
            if (m_CIniReader != null) {
                m_CIniReader.setParameter("General", "CurMonitor",Integer.toString(m_nCurrentMonitor));
                m_CIniReader.saveIni();
            }
        }
        closeDlg();

    }

    /**
     * Return help code of this dialog.
     *
     * @return help code of this dialog
     */

    @Override
    protected int getHelpCode() {
        return 421;
    }


    /**
     * Sends stop capture (4), which also ends the monitor thread, and waits 500 ms. It then powers
     * off and unselects the HID device as needed and disposes the dialog.
     */
    private void closeDlg() {
        System.out.println("Close intracam dialog");
        try {
            m_CamWrapperCmd = 4; // stopCapture
            m_CamMonitor.interrupt();
            Thread.sleep(500);
        } catch (final Exception ex) {
            ex.printStackTrace(System.out);
        }
        if (m_bHIDCamera) {
            try {
                if (m_bSomiaCamera && !m_bPowerSetOff) {
                    System.out.println("Somia - power off1");
                    m_HIDWrapperW.SetPowerOff();
                }
                System.out.println("Unselecting HID device...");
                m_HIDWrapperW.UnSelect();
                System.out.println("OK");
            } catch (Exception ex) {
                System.out.println("Could not unselect HID device");
            }
        }

        dispose();

    }

    /**
     * Check box icon filled with a solid colour.
     */

    public class MyCheckBoxIcon implements Icon {
        /**
         * Colour and size are fixed at construction.
         */
        private Color color;
        private int width;
        private int height;

        /**
         * Takes its size from the look and feel's CheckBox.icon, so the square has the same size
         * as the normal check box icon.
         */
        MyCheckBoxIcon(Color iconColor) {
            color = iconColor;
            Icon icon = UIManager.getIcon("CheckBox.icon");
            width = icon.getIconWidth();
            height = icon.getIconHeight();
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Paints a solid square with no check mark, so selection shows only through which icon
            // is set.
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
     * Video panel class.
     */

    protected class PreviewPanel extends JPanel
    {
        /**
         * Latest frame, drawn by paintComponent.
         */
        private BufferedImage m_Image;
        /**
         * Insets captured at each setImage and used as the draw origin.
         */
        private Insets        m_Insets;

        public PreviewPanel()
        {
            super();
            setAlignmentX(0);
            setAlignmentY(0);
            setLayout(new BorderLayout());
            // Any mouse press on the preview toggles full screen, and the cursor becomes a hand
            // over it.
            addMouseListener(new MouseListener() {
                @Override
                public void mousePressed(MouseEvent e) {
                    onFullScreen(false);
                    return;
                }
                @Override
                public void mouseReleased(MouseEvent e) {
                    return;
                }
                @Override
                public void mouseEntered(MouseEvent e) {
                   setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
                @Override
                public void mouseExited(MouseEvent e) {
                    setCursor(Cursor.getDefaultCursor());
                }
                @Override
                public void mouseClicked(MouseEvent e) {
                }
            });
        }

        /**
         * Stores the frame without repainting; callers call repaint themselves.
         */
        public void setImage(final BufferedImage image)
        {
            m_Image   = image;
            m_Insets  = getInsets();
        }

        public BufferedImage getImage()
        {
            return m_Image;
        }

        /**
         * Skips drawing while a move or resize timer is pending. Scales the frame to the container
         * width, keeping its aspect ratio; in normal mode a frame that would be too tall is fitted
         * to the height instead. A 640x480 frame in a 1680x924 container would need 1260 rows, so
         * it is drawn at 1232x924. In full screen no height limit applies.
         */
        @Override
        public void paintComponent(final Graphics g)
        {
            try {
                if ( (m_Image != null) && (m_compResizedTimer == null)
                        && (m_compMovedTimer == null)) {

                    // retain initial view size
                    int nIHeight = m_Image.getHeight();
                    int nIWidth  = m_Image.getWidth();

                    int nVideoHeight = m_contVideoPanel.getHeight();
                    int nVideoW = m_contVideoPanel.getWidth();
                    int nVideoH = (nIHeight * nVideoW ) / nIWidth;

                    if (m_bNormal) {
                        if (nVideoH > nVideoHeight) {
                            nVideoH = nVideoHeight;
                            nVideoW = (nIWidth * nVideoH) / nIHeight;
                        }
                    }
                    g.drawImage(m_Image, m_Insets.left, m_Insets.top, nVideoW, nVideoH, this);
                }
            } catch (Exception ex ) {
                ex.printStackTrace();
            }
        }
    }

}
