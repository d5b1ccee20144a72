/*
 * Holds the settings for the viewer capture mode: parameters keyed by integer ids, a patient and a
 * list of image attributes, all filled from one input file. read picks the parser by source
 * constant. The choice is either an INI-style file read with RxIniReader, or a text file of 'key:
 * value' lines that one private method collects into a table and another maps onto a Person and
 * parameters. Callers then query getParam, getCPatient and getImageAttributes and may add or
 * override values with updateParam. The simulation flag is set and read separately, and read never
 * touches it.
 */
package telravex.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;

import ralradex.tools.FileTools;
import ralradex.tools.RxIniReader;
import ralradex.tools.RxLogWriter;
import ralradex.types.RomexisVersion;

import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import romexis_lib_resource.types.CPatient;
import romexis_lib_resource.typesg.Person;

/**
 * Class for reading and managing inputs for the viewer capture mode.
 */

public class ViewerCaptureSettings 
{
	public static final String DEFAULT_CAPTURE_FILENAME_PREFIX = "captured_vol";
	public static final String SIMULATION_CAPTURE_FILENAME = "db_image_vol0.dcm";
	
	public static final int SOURCE_EAGLESOFT = 0; 
	public static final int SOURCE_DOLPHIN = 1;
	
	/**
	 * Parameter ids are grouped by source: 0-2 are shared, 10-13 belong to the INI reader and
	 * 30-32 to the key-value reader. getParam and updateParam accept any id.
	 */
	public static final int PARAM_RECO_PC_IP = 0;
	public static final int PARAM_RECO_PC_PORT = 1;
	public static final int PARAM_SIMULATION_INPUTFILE_FULLPATH = 2; 	// allow for full path of test dcm for capture simulation
	
	public static final int PARAM_ES_WINDOW_TITLE = 10; // the window title
	public static final int PARAM_ES_OUTPUT_FILE = 11;
	public static final int PARAM_ES_INPUT_FILE = 12;
	public static final int PARAM_ES_MODE = 13;
	
	public static final int PARAM_DOL_OUTPUT_TXT_FILE = 30;
	public static final int PARAM_DOL_TIMEPOINT = 31;
	public static final int PARAM_DOL_FORMAT = 32; 

	/**
	 * Holds -1 until read is called, then whatever source value was passed, even one matching
	 * neither constant.
	 */
	private int m_source = -1;
	/**
	 * Null until read or updateParam runs, so getParam must not be called before one of them.
	 */
	private Hashtable<Integer, String> m_params = null;
	private LinkedList<ImageAttrib> m_ImageAttribs = null;
	private CPatient m_CPatient = null;
	
	private boolean m_simulate = false;
	
    /**
     * Read a file of specific source format.
     */
	public void read(int filesource, String filename) throws Exception
    {
		m_source = filesource;
		m_params = new Hashtable<Integer, String>();
		m_ImageAttribs = new LinkedList<ImageAttrib>();
		
		if (filesource == SOURCE_EAGLESOFT)
		{
			readEaglesoftFile(filename);
		} else
		if (filesource == SOURCE_DOLPHIN)
		{
			readDolphinFile(filename);
		}
    }
	
	public boolean isSimulation()
	{
		return m_simulate;
	}
	
	public void setIsSimulation(boolean simulate)
	{
		m_simulate = simulate;
	}
	
	/**
	 * Retrieve the source type.
	 */
	public int getSource()
	{
		return m_source;
	}
	
	/**
	 * Retrieve patient information read from the file. Note that this may not be always available.
	 */
	public CPatient getCPatient()
	{
		return m_CPatient;
	}
	
	/**
	 * Retrieve image attributes read from the file. Note that this may not be always available.
	 */
	public LinkedList<ImageAttrib> getImageAttributes()
	{
		return m_ImageAttribs;
	}
	
	/**
	 * (Re)set a parameter.
	 */
	public void updateParam(int id, String value)
	{
		if (m_params == null)
		{
			m_params = new Hashtable<Integer, String>();
		}
		m_params.put(id, value);
	}
	
	/**
	 * Retrieve a parameter. Indicate the respective source through the id.
	 */
	public String getParam(int id)
	{
		return m_params.get(id);
	}
	
	/*
	 * Read Eaglesoft file.
	 */
	private void readEaglesoftFile(String filename) throws Exception
	{
		// A missing file, or a reader that fails to construct, surfaces as FileNotFoundException
		// carrying the file name.
		File file = new File(filename);
		if (! file.exists())
		{
			throw new FileNotFoundException(filename);
		}
		
		RxIniReader reader = null;
		
        try
		{
        	reader = new RxIniReader(filename);
        } catch (Throwable t)
        {
        	throw new FileNotFoundException(filename);
        }
        
        // Every lookup gets a null section and a null default. Only non-empty values are stored as
        // parameters, so for an absent key getParam returns null.
        String section = null;
        String val = null;
        String defaultVal = null;
        
        val = reader.getParameter(section, "OutputImageFileName", defaultVal);			// parameter used in capture
        if (val != null && val.length() > 0)
        {
        	m_params.put(PARAM_ES_OUTPUT_FILE, val);
        }
                
        val = reader.getParameter(section, "InputImageFileName", defaultVal);				// parameter used in simulation
        if (val != null && val.length() > 0)
        {
        	m_params.put(PARAM_ES_INPUT_FILE, val);
        }
        
        val = reader.getParameter(section, "WindowTitle", defaultVal);					// this should show in the viewer title bar
        if (val != null && val.length() > 0)
        {
        	// Two spaces and the string form of a version object are appended to the configured
        	// title.
        	val = val + "  " + (new RomexisVersion());
        	m_params.put(PARAM_ES_WINDOW_TITLE, val);
        }
        
        val = reader.getParameter(section, "RecHostName", defaultVal);					// recon host IP addr
        if (val != null && val.length() > 0)
        {
        	m_params.put(PARAM_RECO_PC_IP, val);
        }
        
        val = reader.getParameter(section, "RecPort", defaultVal);						// recon host port
        if (val != null && val.length() > 0)
        {
        	m_params.put(PARAM_RECO_PC_PORT, val);
        }
        
        val = reader.getParameter(section, "Mode", defaultVal);
        if (val != null && val.length() > 0)
        {
        	m_params.put(PARAM_ES_MODE, val);
        }
        
        Person cPerson = new Person();
        // Patient fields are set straight from the lookups, without the emptiness check used for
        // parameters.
        cPerson.setExternalID(reader.getParameter(section, "PatientID", defaultVal));
        cPerson.setLastName(reader.getParameter(section, "PatientsLastName", defaultVal));
        cPerson.setFirstName(reader.getParameter(section, "PatientsFirstName", defaultVal));
        cPerson.setSecondName(reader.getParameter(section, "PatientsMiddleInitial", defaultVal));
        val = reader.getParameter(section, "BirthDate", defaultVal);
        if (val != null && val.length() > 0)
        {
        	try
        	{
        		// The birth date must parse as an integer, e.g. 19800115; otherwise it stays unset
        		// and only a console message is printed.
        		cPerson.setDateOfBirth(Integer.valueOf(val));
        	} catch (Throwable t)
        	{
        		// do nothing, just report the invalid date of birth
        		System.out.println("invalid date of birth format " + val);
        	}
        }

        cPerson.setGender(reader.getParameter(section, "Sex", defaultVal));

        m_CPatient = new CPatient(cPerson, null);
    
        ImageInfo imgInfo = new ImageInfo();
        CImage cimage = new CImage(imgInfo, null);

        // UIDs and the series number are stored under fixed attribute ids when non-null, empty
        // strings included. The resulting attribute list then replaces m_ImageAttribs.
        val = reader.getParameter(section, "ImageInstanceUID", defaultVal);
        if (val != null)
        {
        	cimage.replaceAttribute(3, val);
        }

        val = reader.getParameter(section, "StudyInstanceUID", defaultVal);
        if (val != null)
        {
        	cimage.replaceAttribute(4, val);
        }
            
        val = reader.getParameter(section, "SeriesInstanceUID", defaultVal);
        if (val != null)
        {
        	cimage.replaceAttribute(16, val);
        }
          
        val = reader.getParameter(section, "SeriesNumber", defaultVal);
        if (val != null)
        {
        	cimage.replaceAttribute(17, val);
        }
        
        m_ImageAttribs = cimage.getAttributes();
	}
	
	
	/*
	 * Read Dolphin file. Each line holds a "key: value" pair.
	 */
	private void readDolphinFile(String filename) throws Exception
	{
		File file = new File(filename);
		// Each line is split at its first colon and both sides are trimmed, e.g. 'Timepoint:
		// 10:30' gives key Timepoint and value 10:30. Lines without a colon, or with an empty key
		// or value, are dropped, and a repeated key keeps its last value.
		LinkedList<String> infoList = FileTools.readTextFile(file, false);
		Hashtable<String, String> keyValPairs = new Hashtable<String, String>();
		
        for(String line : infoList) 
        {        	
    		try
    		{
            	int idx = line.indexOf(":");
            	if (idx >= 0)
            	{
                	String sParam = line.substring(0, idx).trim();
                	String sVal = line.substring(idx+1).trim();
                	
                	if (sParam.length() > 0 && sVal.length() > 0)
                	{
                		keyValPairs.put(sParam, sVal);
                	}
            	}            	
    		} catch (Exception e)
    		{
    			// A failing line is logged and skipped, so the remaining lines are still read.
    			RxLogWriter.writeLogMsg("ViewerCaptureSettings: readDolphinFile: Error while reading parameter from line: " + line);
    		}
        }

        parseDolphinParameters(keyValPairs);
    }
		
	/*
	 * Parse required parameters from Dolphin Hashtable
	 */
	private void parseDolphinParameters(Hashtable<String, String> paramHshTbl)
	{
		Person cPerson = new Person();
		
		Set<String> keys = paramHshTbl.keySet();
		
		// Keys are compared case-insensitively and unknown keys are ignored. Hashtable iteration
		// order is unspecified, so if two keys differ only in case, which one wins is not fixed.
		for (String key : keys)
		{
			String val = paramHshTbl.get(key);
			if (key.toLowerCase().equals("name"))
			{
				// split last and first name
				int idx = val.indexOf("^");
				// 'Doe^John' gives last name Doe and first name John, split at the first caret; a
				// value without a caret becomes the last name only.
				if (idx >= 0)
				{
					String lName = val.substring(0, idx).trim();
					String fName = val.substring(idx+1).trim();
					
					cPerson.setLastName(lName);
					cPerson.setFirstName(fName);
				}
				else
				{
					cPerson.setLastName(val);
				}
			}	else
			if (key.toLowerCase().equals("id"))
			{
				cPerson.setExternalID(val);
			} else
			if (key.toLowerCase().equals("timepoint"))
			{
				// Timepoint and format go into the parameter table that read created.
				m_params.put(PARAM_DOL_TIMEPOINT, val);
			} else
			if (key.toLowerCase().equals("format"))
			{
				m_params.put(PARAM_DOL_FORMAT, val);
			} else
			if (key.toLowerCase().equals("birthday"))
			{
				try
	        	{
					// Same rule as the INI birth date: a non-integer value leaves the date unset.
					cPerson.setDateOfBirth(Integer.valueOf(val));
	        	} catch (Throwable t)
	        	{
	        		// do nothing, just report the invalid date of birth
	        		System.out.println("invalid date of birth format " + val);
	        	}
			}
				
		}
		
		// Replaces any earlier patient; fields missing from the file stay unset on the new Person.
		m_CPatient = new CPatient(cPerson, null);
	}
}
