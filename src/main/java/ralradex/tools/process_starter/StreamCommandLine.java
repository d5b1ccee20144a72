package ralradex.tools.process_starter;

import com.taltalor.romexis.solanna.tools.CommandLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Helper class representing the command line used to start the stream process.
 */
public class StreamCommandLine extends CommandLine {

    private static final Logger logger = Logger.getLogger(StreamCommandLine.class);
    
    /** The stream URLs */
    protected List<String> m_streamUrls = null;

    /** The frame (snapshot) URLs */
    protected List<String> m_snapshotUrls = null;

    /**
     * The default port for self check queries to the sub process.
     */
    public static final int DEFAULT_SOLANNA_SELF_CHECK_PORT = 6908;
    /** The stream window is shown per default. */
    public static final boolean DEFAULT_SHOW_WINDOW = true;
    /**
     * No language is set per default, so the stream application uses the locale of its JVM.
     */
    public static final String DEFAULT_LANGUAGE = null;

    /**
     * The port number used to communicate with the stream process. Zero if not set.
     */
    protected int m_port = 0;

    /**
     * The port number to be used for self check testing.
     */
    protected int m_selfCheckPort = DEFAULT_SOLANNA_SELF_CHECK_PORT;

    /** Indicates if the stream window is shown. */
    protected boolean m_showWindow = DEFAULT_SHOW_WINDOW;

    /** The language setting, overriding the (JVM) default locale setting. */
    protected String m_language = DEFAULT_LANGUAGE;

    /* Public Constants */
    public static final String ARGUMENT_STREAM_URLS = "--streamUrls";
    public static final String ARGUMENT_SNAPSHOT_URLS = "--snapshotUrls";
    public static final String ARGUMENT_PORT = "--port";
    public static final String ARGUMENT_SELF_CHECK_PORT = "--self-check-port";
    public static final String ARGUMENT_SHOW_WINDOW = "--showWindow";
    public static final String ARGUMENT_LANGUAGE = "--language";

    /**
     * Constructs a new instance.
     *
     * @param streamUrls The stream URLs.
     * @param snapshotUrls The snapshot URLs.
     */
    public StreamCommandLine(List<String> streamUrls, List<String> snapshotUrls) {
        // The lists are stored as given, and either may be null.
        m_streamUrls = streamUrls;
        m_snapshotUrls = snapshotUrls;
    }

    /**
     * Constructs a new instance based on an existing command line with arguments.
     *
     * @param commandLineArguments A {@link String} array with command line arguments.
     */
    public StreamCommandLine(String[] commandLineArguments) {
        // A null array leaves both URL lists null and every other setting at its default.
        parseArguments(commandLineArguments);
    }

    /**
     * Sets the port number used to communicate with the sub process.
     *
     * @param port The port number.
     */
    public void setPort(int port) {
        m_port = port;
    }

    /**
     * Sets the port number used for self check queries. The default setting is
     * DEFAULT_SOLANNA_SELF_CHECK_PORT
     *
     * @param port The port number or zero for random port selection.
     */
    public void setSelfCheckPort(int port) {
        m_selfCheckPort = port;
    }

    /**
     * Gets the self check port number.
     *
     * @return The port number or zero for random port selection by the operating system.
     */
    public int getSelfCheckPort() {
        return m_selfCheckPort;
    }

    /**
     * Determines if the stream window is visible.
     *
     * @param showWindow Visible stream window if true, otherwise the window is hidden.
     */
    public void setShowWindow(boolean showWindow) {
        m_showWindow = showWindow;
    }

    /**
     * Optionally sets the language (string representation) to be used. If not set or null, the locale of
     * the JVM is used.
     *
     * @param language The language to be used.
     */
    public void setLanguage(String language) {
        m_language = language;
    }

    /**
     * Returns the complete list of command line arguments.
     *
     * @return The command line argument list.
     */
    @Override
    public List<String> toCommandLine() {
        // Port, self check port and show window are always written, even at their defaults, so a
        // port of 0 is passed as "0". Language is written only when it is non-null.
        List<String> result = new ArrayList<String>(10);
        addList(result, ARGUMENT_STREAM_URLS, m_streamUrls);
        addList(result, ARGUMENT_SNAPSHOT_URLS, m_snapshotUrls);
        addList(result, ARGUMENT_PORT, Arrays.asList(String.valueOf(m_port)));
        addList(result, ARGUMENT_SELF_CHECK_PORT, Arrays.asList(String.valueOf(m_selfCheckPort)));
        addList(result, ARGUMENT_SHOW_WINDOW, Arrays.asList(String.valueOf(m_showWindow)));
        if (m_language != null) {
            addList(result, ARGUMENT_LANGUAGE, Arrays.asList(m_language));
        }
        return result;
    }

    /**
     * Gets the stream URLs, either given at construction time or parsed from the arguments.
     *
     * @return The stream URLs or {@code null} if none have been given.
     */
    public List<String> getStreamUrls() {
        return m_streamUrls;
    }

    /**
     * Gets the snapshot URLs, either given at construction time or parsed from the arguments.
     *
     * @return The snapshot URLs or {@code null} if none have been given.
     */
    public List<String> getSnapshotUrls() {
        return m_snapshotUrls;
    }

    /**
     * Gets the port number.
     *
     * @return The port number or zero if no port has been set.
     */
    public int getPort() {
        return m_port;
    }

    /**
     * Gets the "show window" flag.
     *
     * @return The flag.
     */
    public boolean getShowWindow() {
        return m_showWindow;
    }

    /**
     * Gets the language setting.
     *
     * @return The language setting or {@code null} if no language setting had been given.
     */
    public String getLanguage() {
        return m_language;
    }

    /**
     * Parses the given command line arguments.
     *
     * @param commandLineArguments The command line arguments.
     */
    protected void parseArguments(String[] commandLineArguments) {
        if (commandLineArguments == null) {
            return;
        }
        // After parsing any non-null array, both URL lists are non-null, though possibly empty.
        // Repeating an option appends to the same list.
        m_streamUrls = new ArrayList<>();
        m_snapshotUrls = new ArrayList<>();
        List<String> currentList = null;
        List<String> ports = new ArrayList<>();
        List<String> showWindow = new ArrayList<>();
        List<String> selfCheckPorts = new ArrayList<>();
        List<String> languages = new ArrayList<>();

        // Each option collects the arguments that follow it until the next argument starting with
        // "--". Matching is by prefix, so "--portX" counts as --port, and a value that itself
        // starts with "--" is treated as an option.
        for (int i = 0; i < commandLineArguments.length; i++) {
            String arg = commandLineArguments[i];
            if (arg.startsWith(ARGUMENT_STREAM_URLS)) {
                currentList = m_streamUrls;
            } else if (arg.startsWith(ARGUMENT_SNAPSHOT_URLS)) {
                currentList = m_snapshotUrls;
            } else if (arg.startsWith(ARGUMENT_PORT)) {
                currentList = ports;
            } else if (arg.startsWith(ARGUMENT_SELF_CHECK_PORT)) {
                currentList = selfCheckPorts;
            } else if (arg.startsWith(ARGUMENT_SHOW_WINDOW)) {
                currentList = showWindow;
            } else if (arg.startsWith(ARGUMENT_LANGUAGE)) {
                currentList = languages;
            } else if (arg.startsWith("--")) {
                // An unknown option ends collection, so its values fall through to the debug log
                // below and are dropped.
                currentList = null;
            } else if (currentList != null) {
                currentList.add(arg);
            } else {
                logger.debug("Unable to parse standalone command line argument: " + arg);
            }
        }

        // Port arguments are converted into an integer number (limit to first argument value):
        if (!ports.isEmpty()) {
            // Only the first value is used. A non-numeric value throws NumberFormatException out
            // of the constructor.
            m_port = Integer.parseInt(ports.get(0));
        }
        if (!selfCheckPorts.isEmpty()) {
            m_selfCheckPort = Integer.parseInt(selfCheckPorts.get(0));
        }
        // Show window argument is converted into a boolean value (limit to first argument value):
        if (!showWindow.isEmpty()) {
            // Any value other than "true", ignoring case, gives false.
            m_showWindow = Boolean.parseBoolean(showWindow.get(0));
        }
        if (!languages.isEmpty()) {
            m_language = languages.get(0);
        }
    }

}
