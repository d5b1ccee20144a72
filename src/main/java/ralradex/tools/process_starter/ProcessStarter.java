package ralradex.tools.process_starter;

import com.taltalor.romexis.solanna.tools.CommandLine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ralradex.tools.RxTools;

/**
 * Base for launching a JAR in a separate JVM. Subclasses set the JAR name, VM parameters and
 * environment before calling start, because start reads those fields later on its own thread.
 */
public abstract class ProcessStarter {

    private static final Logger logger = Logger.getLogger(ProcessStarter.class);

    /**
     * Interface which is used to notify about the process status.
     */
	public static interface Listener {
		/* Called when the process has started up successfully. */
		void startComplete(ProcessStarter sender);

		/* Called if the process could not be started. */
		void startFailed(ProcessStarter sender, Exception e);

		/* Called if the process ended. */
        @SuppressWarnings("unused")  // The sender argument.
        void processEnded(ProcessStarter sender, int exitCode);
	}

    // After the process has been started, we wait some time before trying to connect to the
    // specified socket.
    public static final int WAIT_BEFORE_CONNECT_MS = 500;

    /** The listener to be notified about this starter process. */
	protected final Listener m_listener;

    /** The JAR file containing the application to be started. */
    protected String m_jarFileName = null;

    /** Virtual machine parameters for the invoked JVM */
    protected List<String> m_vmParameters = null;

    /** Environment variables, set for the new process. */
    protected Map<String, String> m_environmentVariables = new HashMap<>();

    /** The process just started */
    private Process m_process = null;

	/**
	 * Constructs a new instance.
	 *
	 * @param listener The listener to be used.
	 */
	public ProcessStarter(Listener listener) {
		m_listener = listener;
	}

    /**
     * Sets the JAR file used to start the process.
     *
     * @param jarFileName The (absolute or relative) file name of the JAR file.
     */
    protected void setJarFileName(String jarFileName) {
        m_jarFileName = jarFileName;
    }

    /**
     * Sets the parameters for invoking the JVM.
     * This has to be called before {@link #start}!
     *
     * @param vmParameters The VM parameters.
     */
    protected void setVmParameters(ArrayList<String> vmParameters) {
        m_vmParameters = vmParameters;
    }

    /**
     * Creates the list on first use, so parameters can be added without calling setVmParameters
     * first. Otherwise it adds to whatever list was set, including one passed in by a caller.
     */
    protected void addVMParameter(String param) {
        if (m_vmParameters == null) {
            m_vmParameters = new ArrayList<>();
        }
        m_vmParameters.add(param);
    }

    /**
     * Sets the environment variables to be set for the new process.
     * This has to be called before {@link #start}!
     *
     * @param map The HashMap containing keys and values (Strings) mapped to enviroment variable names and values.
     */
    protected void setEnvironmentVariables(Map<String, String> map) {
        // The map must not be null, because start calls isEmpty on it.
        m_environmentVariables = map;
    }

    /**
     * Starts the process in a separate thread, using the specified command line.
     *
     * @param commandLine The application arguments appended after the JAR file, may be null.
     */
    protected void start(final CommandLine commandLine) {
        // The listener callbacks run on this new thread, not the caller's. start returns before
        // the process has been launched.
        new Thread("ProcessStarter " + m_jarFileName) {
            /**
             * Starts m_process process, using the specified command line.
             */
            @Override
            public void run() {

                try {
                    // This check runs inside the thread, so a missing name is reported through
                    // startFailed rather than thrown to the caller.
                    if (m_jarFileName == null || m_jarFileName.isEmpty()) {
                        throw new IllegalStateException("JAR file name not specified");
                    }
                    List<String> args = new ArrayList<>();

                    // The file is resolved before any arguments are built. A missing file
                    // therefore reaches startFailed, and nothing is launched.
                    String jarFile = findJarFile(m_jarFileName);

                    args.add(determineJavaCmd());

                    // A fixed heap limit is placed ahead of the custom VM parameters.
                    args.add("-Xmx2000m");

                    if (m_vmParameters != null && m_vmParameters.size() > 0) {
                        args.addAll(m_vmParameters);
                    }

                    // JVM options must come before -jar. Everything after the JAR path is passed
                    // to the application.
                    args.add("-jar");
                    args.add(jarFile);

                    if (commandLine != null) {
                        args.addAll(commandLine.toCommandLine());
                    }

                    logger.debug("ProcessStarter: " + args);

                    try {
                        ProcessBuilder builder = new ProcessBuilder(args);
                        // The child's output goes straight to this process's stdout and stderr, so
                        // the child can't stall on a full pipe.
                        builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
                        builder.redirectError(ProcessBuilder.Redirect.INHERIT);

                        // Set the environment variables. This is needed for the VLC_PLUGIN_PATH.
                        if (!m_environmentVariables.isEmpty()) {
                            // builder.environment() starts as a copy of this process's
                            // environment. Injected entries are added to it or replace variables
                            // with the same name.
                            injectEnvironmentVariables(builder.environment(), m_environmentVariables);
                        }

                        m_process = builder.start();
                        int exitCode = m_process.waitFor();
                        m_listener.processEnded(ProcessStarter.this, exitCode);
                    } catch (IOException e) {
                        m_listener.startFailed(ProcessStarter.this, e);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }

                } catch (IOException e) {
                    m_listener.startFailed(ProcessStarter.this, e);
                } catch (IllegalStateException e) {
                    m_listener.startFailed(ProcessStarter.this, e);
                }
            }

 		}.start();
	}

    /**
     * Prints the output of error and standard streams of the given process to
     * {@link System#out} and {@link System#err}.
     *
     * @param process The stream process.
     * @throws IOException
     */
    protected void dumpOutputStreams(Process process) throws IOException {
        System.out.println("Output streams of closed client process:");
        System.out.println("========================================");
        // available() counts only the bytes buffered right now, so this does not wait for the
        // process to end. Output that arrives later is not printed.
        int blen = process.getInputStream().available();

        if (blen > 0){
            byte[] buf = new byte[blen];
            process.getInputStream().read(buf);
            System.out.write(buf);
        }
        blen = process.getErrorStream().available();

        if(blen > 0){
            byte[] buf = new byte[blen];
            process.getErrorStream().read(buf);
            System.err.write(buf);
        }
        System.out.println("========================================");
    }

    /*
     * Helper methods
     */

    // Uses the embedded java command if one is available, otherwise "java" from the search path.
    private String determineJavaCmd() {
        // Null means there is no embedded runtime. In that case "java" is looked up on the system
        // search path.
        String embeddedJava = RxTools.getCanonicalPathToJavaCmd();
        if (embeddedJava != null) {
            return embeddedJava;
        }
        return "java";
    }


	/**
	 * Finds the JAR file to be started by its name.
     *
     * @param jarFileName The relative filename of the JAR file to be started.
	 * @return The absolute path of the JAR file, if found.
	 * @throws IOException If the file does not exist or is a directory.
	 */
    protected String findJarFile(String jarFileName) throws IOException {
        // A relative name is resolved against the current working directory. Returning the
        // absolute path keeps the command line independent of that directory.
        File f = new File(jarFileName);
        if (f.exists() && !f.isDirectory()) {
            return f.getAbsolutePath();
        }
        throw new IOException("File not found: " + f.getAbsolutePath());
    }


    /**
     * Injects the source environment variable into the target environment.
     *  
     * @param target The target environment.
     * @param source The mapping with the variables to be injected.
     */ 
	protected void injectEnvironmentVariables(Map<String, String> target, Map<String, String> source) {
		// Keys already in target are overwritten. Keys that appear only in target are left
		// unchanged.
		for (String key : source.keySet()) {
			logger.debug("Inject env: " + key + "=" + source.get(key));
			target.put(key, source.get(key));
		}
	}

}
