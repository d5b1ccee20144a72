package renvitec.solanna;

import com.taltalor.romexis.solanna.tools.SystemProperty;

import java.util.ArrayList;
import java.util.List;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;

/**
 * Class for handling the possible VM parameter based configuration of the SolannaClient.
 *
 */
public class SolannaClientProperties {
    
	/**
	 * This is the name of the system property holding the log4j configuration passed on to the stream
	 * application.
	 */
	protected static final String SOLANNA_STREAM_APPLICATION_LOG_PROPERTY = "solanna.log4j.configuration";
    
    /**
	 * This is the name of the VM option "mode" given to the solanna-stream-client to indicate the usage mode of the
	 * client.
	 */
    protected static final String SOLANNA_MODE_PROPERTY = "solanna.mode";
    
    /**
     * This is the value of the VM option "mode" corresponding to the <em>default</em> mode of operation.
     */
    protected static final String SOLANNA_MODE_DEFAULT = "default";
    
    /**
     * This is the value of the VM option "mode" corresponding to the <em>low latency</em> mode of operation.
     */
    protected static final String SOLANNA_MODE_LOWLATENCY = "lowlatency";
    
    
    /**
     * Created lazily inside the synchronized getInstance; the constructor is private.
     */
    private static SolannaClientProperties m_instance = null;
    
    /**
     * Stays false unless set, so no mode parameter is added by default.
     */
    private boolean m_lowLatencyDesired = false;
    
    
    /**
     * Constructs if necessary and returns the singleton instance of this class.
     * @return The singleton instance of this class.
     */
    public static synchronized SolannaClientProperties getInstance () {
    	if (m_instance == null) {
    		m_instance = new SolannaClientProperties();
    	}
    	return m_instance;
    }
	
	
	private SolannaClientProperties () {
	}


	/**
	 * Sets whether low latency mode is desired.
	 * @param desired The value true if low latency mode is desired.
	 */
	protected void setLowLatencyDesired (boolean desired) {
		m_lowLatencyDesired = desired;
	}


	/**
	 * Constructs a list of VM parameters based on configuration defined in RxSettings, and defaults modified by
	 * arguments set by calls to this class.
	 * @return A list of VM parameters.
	 */
	public ArrayList<String> createVmParameters () {
		ArrayList<String> result = new ArrayList<String>();
		
		// Global parameters are filtered against local properties before the log4j and mode
		// parameters are added, so those two are never removed by that filtering.
		importGlobalClientVmParameters (result);
		removeAlreadyDefinedParameters (result);
		addSolannaLog4jProperty (result);
		setSolannaModePropertyIfNotDefined (result, m_lowLatencyDesired);
		
		if (RxTools.isMacOS()) {
			// The dock name is added only on macOS.
			result.add("-Xdock:name=Solanna Vision");
		}
		
		return result;
	}


	/**
	 * Returns true if the solanna.mode property has been explicitly defined, either as a system property or in
	 * the global client VM parameters.
	 * @return true if the mode property is defined.
	 */
	public boolean isModePropertyExplicitlyDefined () {
		ArrayList<String> result = new ArrayList<String>();
		
		importGlobalClientVmParameters (result);
		removeAlreadyDefinedParameters (result);
		
		// A mode set as a local system property counts as explicit even when the global parameters
		// lack it.
		if (SystemProperty.getString(SOLANNA_MODE_PROPERTY, null) != null) {
			return true;
		}
		
		// This is a prefix match, so any parameter starting with "-Dsolanna.mode" counts.
		if (result.stream().anyMatch(elem -> elem.startsWith("-D" + SOLANNA_MODE_PROPERTY))) {
			return true;
		}
		
		return false;
	}


	/**
	 * Imports global client vm parameters from RxSettings.
	 *
	 * @param target The list to add parameters to.
	 */
	private void importGlobalClientVmParameters (List<String> target) {
		String globalClientVmParameters = getGlobalClientVmParameters ();
		if (globalClientVmParameters == null || globalClientVmParameters.isEmpty()) {
			return;
		}
		
        // Splits on single spaces, so a value containing spaces breaks into tokens. Empty tokens
        // from repeated spaces are dropped, e.g. "-Xmx1g  -Da=b" gives two entries.
        String[] params = globalClientVmParameters.trim().split(" ");
        for (String param :params){
            String trimParam = param.trim();
            if (!trimParam.isEmpty()){
                target.add(trimParam);
            }
        }
	}


	/**
	 * Removes parameters whose system property is already defined locally.
	 * @param parameters The parameters to modify.
	 */
	private void removeAlreadyDefinedParameters (List<String> parameters) {
		// Iterating backwards keeps removal by index from skipping the following element.
		for (int i = parameters.size()-1; i >= 0; i--) {
			if (isParameterAlreadyDefined (parameters.get(i))) {
				parameters.remove(i);
			}
		}
	}


	private boolean isParameterAlreadyDefined(String param) {
		if (!param.startsWith("-D")) {
			return false;
		}
		
		String keyValue = param.substring(2);
		// A limit of 2 keeps any '=' inside the value, e.g. "-Da=b=c" has key "a". "-Dflag"
		// without '=' is kept.
		String[] arr = keyValue.split("=", 2);
		if (arr.length != 2) {
			return false;
		}
		
		String key = arr[0];
		// A locally set JVM property wins, and the global parameter for that key is dropped.
		String localValue = System.getProperty(key, null);
		if (localValue != null) {
			RxLogWriter.writeLogMsg("System property is locally overridden: -D" + key + "=" + localValue);
			return true;
		}
		
		return false;
	}


	/**
	 * Adds log4j property for stream application.
	 *
	 * @param target The list to add parameters to.
	 */
	private void addSolannaLog4jProperty (List<String> target) {
		String streamLogProperties = SystemProperty.getString(SOLANNA_STREAM_APPLICATION_LOG_PROPERTY,  null);
		if (streamLogProperties != null) {
			// Added after filtering, so a -Dlog4j.configuration already in the global parameters
			// is not removed and both end up in the list.
			target.add ("-Dlog4j.configuration" + "=" + streamLogProperties);
		}
	}


	/**
	 * Sets the low latency mode as the value of the VM property {@value #SOLANNA_MODE_PROPERTY} if desired and the
	 * property is not explicitly defined.
	 *
	 * @param target The list to add parameters to.
	 * @param lowLatencyDesired The value true if low latency mode is desired.
	 */
	private void setSolannaModePropertyIfNotDefined(List<String> target, boolean lowLatencyDesired) {
		// An explicit mode, local or global, always wins over lowLatencyDesired. When low latency
		// is not desired, nothing is added.
		if (isModePropertyExplicitlyDefined()) {
			return;
		}
		if (lowLatencyDesired) {
			target.add ("-D" + SOLANNA_MODE_PROPERTY + "=" + SOLANNA_MODE_LOWLATENCY);
		}
	}
	

	/**
	 * Gets the client VM parameters from the global settings.
	 *
	 * @return The global VM parameter String value, or an empty string if not set.
	 */
	private String getGlobalClientVmParameters () {
	    	// Get global setting for startup parameters
	    	String result = "";
	    	GlobalSetting gs = RxSettings.getGlobalSetting (670);
	    	// A missing setting or null value yields "", and the importer then adds nothing.
	    	if ((gs != null) && (gs.getStringValue() != null)) {
	    	    result = gs.getStringValue();
	    	}
	    	
	    	return result;
	}
}
