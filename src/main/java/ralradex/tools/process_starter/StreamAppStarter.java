package ralradex.tools.process_starter;

import com.taltalor.romexis.solanna.camera.StreamSource;
import com.taltalor.romexis.solanna.tools.SystemProperty;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTools;

/**
 * Starts the stream application JAR with libVLC on the library path and, on Mac OS, the VLC plugin
 * path in its environment.
 */
public class StreamAppStarter extends ProcessStarter {

    public static final String SOLANNA_STREAM_APPLICATION_JAR_PROPERTY = "solanna.jar";
    public static final String DEFAULT_SOLANNA_JAR = "SolannaStreamApp.jar";
    
    /** Environment variable name for a VLC plugin path which is used by the stream app (on Mac OS) */
    public static final String VLC_PLUGIN_PATH = "VLC_PLUGIN_PATH";
    /** Relative default VLC plugin path on Mac OS */
    private static final String DEFAULT_VLC_PLUGIN_PATH_MAC_OS = "libvlc/plugins";
    /** Relative VLC plugin path which is used for a start of the stream app within the development environment */
    private static final String DEV_ENV_VLC_PLUGIN_PATH_MAC_OS = "../native_lib/libvlc_mac_os/plugins";

    private final static String DEFAULT_LIBVLC_PATH_MAC_OS = "libvlc/lib";
    private final static String DEV_ENV_LIBVLC_PATH_MAC_OS = "../native_lib/libvlc_mac_os/lib";

    private final static String DEFAULT_LIBVLC_PATH_WIN = "libvlc";
    private final static String DEV_ENV_LIBVLC_PATH_WIN = "../native_lib/libvlc_win";



    public static class Config {
	    /** A list of command line arguments which are passed to the JVM */
	    public ArrayList<String> vmParameters = null;
	    /** Show the stream window on the screen. */
	    public boolean showWindow = true;
	    /** The port to be used for the interface of the sub process (0 keeps the default). */
	    public int port = 0;
	    /** The self check listening port to be used (0 keeps the default). */
	    public int selfCheckPort = 0;
	}

    /**
     * Settings to be used for all start cases.
     */
    protected Config m_config = null;

    public StreamAppStarter(ProcessStarter.Listener listener) {
        super(listener);
        // The system property overrides the JAR name. Otherwise the default name is resolved
        // against the working directory.
        String jarFile  = SystemProperty.getString(SOLANNA_STREAM_APPLICATION_JAR_PROPERTY, DEFAULT_SOLANNA_JAR);
        setJarFileName(jarFile);
        
		m_config = new Config();
	}
	
    public void setConfig(Config config) {
		m_config = config;
        // Replaces any earlier VM parameters, even with null. Call this before start.
        setVmParameters(config.vmParameters);
	}
	
	/**
     * Starts the stream process with the given {@link StreamSource} instance.
     *
	 * @param ss The stream source providing the stream and snapshot urls.
	 */
	public void start(StreamSource ss) {
		// Build the command line for the stream application
		StreamCommandLine streamCommandLine = new StreamCommandLine(ss.getStreamUrls(), ss.getSnapshotUrls());
		// Zero or negative values keep the command line defaults: port 0 and self check port 6908.
		if (m_config.port > 0) {
		    streamCommandLine.setPort(m_config.port);
		}
		if (m_config.selfCheckPort > 0) {
			streamCommandLine.setSelfCheckPort(m_config.selfCheckPort);
		}
        streamCommandLine.setShowWindow(m_config.showWindow);
        streamCommandLine.setLanguage(RxRes.getLanguage());

        // Make shared libraries available for the stream application:
        addLibVLCToLibraryPath();

        HashMap<String, String> map = new HashMap<>();

        // On Mac OS the VLC plugin path is passed to the stream application as environment variable,
        // unless it is already set.
        String pluginPath = System.getenv(VLC_PLUGIN_PATH);
        // An existing non-empty value takes priority and is forwarded unchanged. On systems other
        // than Mac OS, only an existing value is ever forwarded.
        if ((pluginPath == null || pluginPath.isEmpty()) && RxTools.isMacOS()) {
            File f = new File(DEFAULT_VLC_PLUGIN_PATH_MAC_OS);
            try {
                if (f.exists() && f.isDirectory()) {
                    // The canonical form gives the child an absolute path.
                    pluginPath = f.getCanonicalPath();
                } else {
                    // Debug case:
                    f = new File(DEV_ENV_VLC_PLUGIN_PATH_MAC_OS);
                    if (f.exists() && f.isDirectory()) {
                        pluginPath = f.getCanonicalPath();
                    }
                }
            } catch (IOException e) {
                RxLogWriter.writeLogMsg("Could not determine canonical path!", e);
                RxLogWriter.writeStackTrace(e);
            }
        }
        // If no directory was found, the variable is left out entirely.
        if (pluginPath != null && !pluginPath.isEmpty()) {
            map.put(VLC_PLUGIN_PATH, pluginPath);
        }

        // The environment map is replaced on every start.
        setEnvironmentVariables(map);

		super.start(streamCommandLine);
	}

    private void addLibVLCToLibraryPath() {
        if (m_vmParameters == null) {
            m_vmParameters = new ArrayList<>();
        }

        // All systems other than Mac OS use the Windows directory names. The installed location is
        // tried first, then the development tree, both relative to the working directory.
        File f = new File(RxTools.isMacOS() ? DEFAULT_LIBVLC_PATH_MAC_OS : DEFAULT_LIBVLC_PATH_WIN);
        if (!f.exists() || !f.isDirectory()) {
            // Debug case:
            RxLogWriter.writeLogMsg("Directory does not exist: " + f.getPath());
            f = new File(RxTools.isMacOS() ? DEV_ENV_LIBVLC_PATH_MAC_OS : DEV_ENV_LIBVLC_PATH_WIN);
            // If neither directory exists, no library path option is added and the stream app
            // starts with the JVM's default path.
            if (!f.exists() || !f.isDirectory()) {
                // No library directory found.
                return;
            }
        }
        String libPath;
        try {
            libPath = f.getCanonicalPath();
        } catch (IOException e) {
            RxLogWriter.writeStackTrace(e);
            return;
        }
        RxLogWriter.writeLogMsg("addLibVLCToLibraryPath: Using library path: " + libPath);
        String prefixLibPath = "-Djava.library.path=";
        addVMParameter(prefixLibPath + libPath);
    }
}
