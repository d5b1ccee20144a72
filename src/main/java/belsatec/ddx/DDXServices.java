/*
 * Wraps a remote case web service for a desktop client. Each request method builds a fresh
 * DDXDentalTools client from the stored host, keys and proxy, fills the shared signing fields
 * through fillBasisForMap, adds its own parameters, and returns the HTTP status code while the
 * tools write the response to the given file. Lab-scoped calls swap the first three characters of
 * the configured host for the lab ID. Browser calls assemble a URL and hand it to DesktopWrapper.
 * The instance also holds mutable state read across calls: the keys, the export path and status
 * flag, and the change listeners.
 */
package belsatec.ddx;

import java.awt.Desktop;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.event.EventListenerList;

import org.apache.http.HttpResponse;

import ralradex.tools.DDXDentalTools;
import ralradex.tools.ICloudProgressCounter;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

public class DDXServices implements IDDXServices, PropertyChangeListener
{
	/**
	 * Intended values for m_nStatus; setExportStatusFlag stores any int, so nothing restricts the
	 * flag to these three.
	 */
	public static int EXPORT_STOPPED = 0;
	public static int EXPORT_CANCELLED = 1;
	public static int EXPORT_STARTED = 2;
	/**
	 * Holds DDXChangeListener entries, which addDDXChangeListener keeps free of duplicates.
	 */
	protected EventListenerList m_EventListeners = new EventListenerList();
	/**
	 * Lab calls keep everything after the first three characters of this value, so it must start
	 * with a three-character prefix.
	 */
	private String m_hostName = "www.ddxdental.com";
	/**
	 * Proxy name and port go unchanged into every DDXDentalTools the methods create.
	 */
	private String m_proxyAddress = "";
	private int m_proxyPort = 0;
	/**
	 * Read fresh by each request, so setUserKeys changes every later call; bAreKeysSet tests both.
	 */
	private String m_appKey;
	private String m_prvKey;
	/**
	 * Stays empty until setExportFileName is called.
	 */
	private String m_fullPathExportName = "";
	private int m_nStatus = 0;

	public DDXServices(String hostName, String appKey, String prvKey, String proxyName, int proxyPort)
	{
		RxLogWriter.writeLogMsg("DDX using server " + hostName + "; ProxyName: " + proxyName + "; Proxy Port: " + proxyPort, true);
		this.m_hostName = hostName;		
		this.m_proxyAddress = proxyName;
		this.m_proxyPort = proxyPort;		
		this.m_appKey = appKey;
		this.m_prvKey = prvKey;

	}

	@Override
	public boolean bAreKeysSet()
	{
		// True only when both keys are non-null and non-empty; a null or empty key on either side
		// gives false.
		boolean bSet = true;
		if (m_appKey != null && m_prvKey != null)
		{
			if (m_appKey.isEmpty() || m_prvKey.isEmpty())
			{
				bSet = false;
			}
		}
		else
		{
			bSet = false;
		}
		return bSet;
	}




	@Override
	public boolean openFileWithWB(String filePath)
	{
		boolean success = false;
    	try 
	    {
			// browse logs and swallows its own exceptions, so success here means browse returned,
			// not that a browser opened.
			DesktopWrapper dw = new DesktopWrapper();
			dw.browse(filePath);
			success = true;
        } 
	    catch (Throwable t) 
	    {
	      t.printStackTrace(System.out);
	      success = false;
	    }		
		return success;
	}

	// If it works you can see it in browser 
	@Override
	public boolean setCaseNewWB(String caseToken, Map<String, String> data )
	{
		// Builds "key=value&" for each entry in the map's own iteration order, then appends the
		// token last, so no trailing "&" remains; e.g. {a="x y"} with token t gives
		// "a=x+y&token=t".
		String request = "";
		List<String> reqKeys = new ArrayList<String> (data.keySet());
		for (String key : reqKeys)
		{
			String value = data.get(key);
			String valueEnc = value;
			try {
				// If UTF-8 encoding throws, the raw value is used unencoded.
				valueEnc = URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			request += key + "=" + valueEnc + "&";			
		}
		request += "token=" + caseToken;


		String servicePath = "/practice_portal/";
		String method = "case_new";

		// The host root is probed before the browser is opened, so a handshake or I/O failure
		// returns false and no page is shown.
		String webAddress = "https://" + m_hostName;
		URL url = null;
		URLConnection conn = null;
		try {
			url = new URL(webAddress);
		} catch (MalformedURLException e) {
			return false;
		}

		try {
			conn = url.openConnection();
			conn.connect();
			// Only HTTP connections are disconnected; the probe reads no content.
			if (conn instanceof HttpURLConnection)
				((HttpURLConnection) conn).disconnect();
		}	
		catch(javax.net.ssl.SSLHandshakeException e)
		{
			System.out.println("NOTE!! Untrusted site: " + url);
			return false;
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		String urlString = webAddress + servicePath + method + "?" + request;


		boolean success = false;

		try 
		{
			DesktopWrapper dw = new DesktopWrapper();
			dw.browse(urlString);
			success = true;

		} 
		catch (Throwable t) 
		{
			t.printStackTrace(System.out);
			success = false;
		}			
		return success;
	}

	@Override
	public int getCaseTokenTranslate(String token, String fileNameXML)
	{
	 	// Practice-portal calls use the configured host as it stands.
	 	DDXDentalTools ddxTool = new DDXDentalTools(m_hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);

		String servicePath = "/service/practice_portal/";
		String method = "case_token_translate";

		Map<String, String> m = new HashMap<String, String>();
		// The common fields go in first; a fresh timestamp and nonce are produced per call, so a
		// map must not be reused between requests.
		fillBasisForMap(ddxTool, m);
		m.put("token", token);
		
		HttpResponse response = ddxTool.executeGetXMLFile(servicePath, m, method, fileNameXML);

		// Only the status code is returned; the response body is handled by executeGetXMLFile,
		// which receives fileNameXML.
		int sc = response.getStatusLine().getStatusCode();
		
		
		return sc;

	}

	@Override
	public int getFileGet(String labID, String caseID, String practiceID, 
			String fileNameImport, String fileNameOut, ICloudProgressCounter listener)
	{
		String hostName = labID + m_hostName.substring(3);
	 	DDXDentalTools ddxTool = new DDXDentalTools(hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);

		String servicePath = "/service/cases/";
		String method = "case_file_get";

		Map<String, String> m = new HashMap<String, String>();
		fillBasisForMap(ddxTool, m);
		m.put("id", caseID);
		m.put("practice_id", practiceID);
		m.put("src", fileNameImport);
		// Always asks for the "full_inline" variant of the file named in src; listener is passed
		// on for download progress.
		m.put("var", "full_inline");

		HttpResponse response = ddxTool.executeGetFile(servicePath, m, method, fileNameOut, listener);

		int sc = response.getStatusLine().getStatusCode();
		
		
		return sc;

	}

	@Override
	public int appGetInfo(String appKey, String fileNameXML)
	{
		// The client is built with the argument appKey instead of m_appKey, while the private key
		// still comes from the field.
		DDXDentalTools ddxTool = new DDXDentalTools(m_hostName, appKey, m_prvKey, m_proxyAddress, m_proxyPort);

		String servicePath = "/service/default/";
		String method = "application_get_info";

		Map<String, String> m = new HashMap<String, String>();
		fillBasisForMap(ddxTool, m);

		HttpResponse response = ddxTool.executeGetXMLFile(servicePath, m, method, fileNameXML);

		int sc = response.getStatusLine().getStatusCode();
		
		
		return sc;

	}

	@Override
	public int getCasesGetPractice(String statusText, String page, String fileNameXML)
	{
	 	// Sends the same request as getCasesGet: same host, path, method and parameters.
	 	DDXDentalTools ddxTool = new DDXDentalTools(m_hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);

		String servicePath = "/service/practice_portal/";
		String method = "cases_get";

		Map<String, String> m = new HashMap<String, String>();
		fillBasisForMap(ddxTool, m);
		m.put("status", statusText);
		m.put("page", page);
		
		HttpResponse response = ddxTool.executeGetXMLFile(servicePath, m, method, fileNameXML);

		int sc = response.getStatusLine().getStatusCode();
		
		
		return sc;

	}

	
	@Override
	public int getCasesGetLab(String labID, String statusText, String page, String fileNameXML)
	{
		// Same host derivation as getFileGet, so the case list comes from the lab's own subdomain.
		String hostName = labID + m_hostName.substring(3);
	 	DDXDentalTools ddxTool = new DDXDentalTools(hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);

		String servicePath = "/service/cases/";
		String method = "cases_get";

		Map<String, String> m = new HashMap<String, String>();
		fillBasisForMap(ddxTool, m);
		
		m.put("status", statusText);
		m.put("page", page);
		

		HttpResponse response = ddxTool.executeGetXMLFile(servicePath, m, method, fileNameXML);

		int sc = response.getStatusLine().getStatusCode();
		
		
		return sc;

	}





	@Override
	public int getCaseGet(String labID, String caseID, String practiceID, String fileNameXML)
	{
		String hostName = labID + m_hostName.substring(3);
	 	DDXDentalTools ddxTool = new DDXDentalTools(hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);

		String servicePath = "/service/cases/";
		String method = "case_get";

		Map<String, String> m = new HashMap<String, String>();
		fillBasisForMap(ddxTool, m);
		m.put("id", caseID);
		m.put("practice_id", practiceID);
		
		HttpResponse response = ddxTool.executeGetXMLFile(servicePath, m, method, fileNameXML);

		int sc = response.getStatusLine().getStatusCode();
		
		
		return sc;

	}



	@Override
	public int getCasesGet(String statusText, String page, String fileNameXML)
	{
	 	DDXDentalTools ddxTool = new DDXDentalTools(m_hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);

		String servicePath = "/service/practice_portal/";
		String method = "cases_get";

		Map<String, String> m = new HashMap<String, String>();
		fillBasisForMap(ddxTool, m);
		m.put("status", statusText);
		m.put("page", page);
		
		HttpResponse response = ddxTool.executeGetXMLFile(servicePath, m, method, fileNameXML);

		int sc = response.getStatusLine().getStatusCode();
		
		
		return sc;

	}

	@Override
	public int setCaseFileReplaceExt(String labID, String caseID, String practiceID, String fileNameWithPath, 
			String mimeType, String responseFileName, ICloudProgressCounter sender)
	{
		String hostName = labID + m_hostName.substring(3);
		DDXDentalTools ddxTool = new DDXDentalTools(hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);

		String servicePath = "/service/cases/";
		String method = "case_file_replace";

		Map<String, String> m = new HashMap<String, String>();
		fillBasisForMap(ddxTool, m);
		m.put("id", caseID);
		m.put("practice_id", practiceID);

		// Uploads the local file as a POST with the given MIME type; the reply goes to
		// responseFileName and sender receives progress.
		HttpResponse response = ddxTool.executePostFileExt(servicePath, m, method, fileNameWithPath, 
				mimeType, responseFileName, sender);

		int sc = response.getStatusLine().getStatusCode();
		


		return sc;

	}

	// My listener for the events about the task's progress
	@Override
	public void addTask(TaskProgDDX task) 
	{
		// Registers this object on the task; propertyChange detaches it again once progress
		// reaches 100.
		task.addPropertyChangeListener(this);
	}

	// Reports the task's progress and stops listening once it is complete
	@Override
	public void propertyChange(PropertyChangeEvent evt) 
	{
		// Only "progress" events are handled; the new value is cast to Integer, so any other value
		// type would throw ClassCastException.
		if ("progress" == evt.getPropertyName() ) 
		{
			int progress = (Integer) evt.getNewValue();
			System.out.println("PROGRESS " + progress);
			TaskProgDDX task = (TaskProgDDX)evt.getSource();
			String message = String.format(
					"Completed %d%%.\n",progress);		
			System.out.println("(DEBUG) (DDXServices) propertyChange: "+ message);
			// Detaching at 100 keeps the finished task from holding a reference to this listener.
			if (progress == 100) 
			{
				task.removePropertyChangeListener(this);
			}
		}
	}

	@Override
	public int getAccounts(String fileName)
	{
		DDXDentalTools ddxTool = new DDXDentalTools(m_hostName, m_appKey, m_prvKey, m_proxyAddress, m_proxyPort);
		String servicePath = "/service/practice_portal/";
		String method = "accounts_get";
		Map<String, String> m = new HashMap<String, String>();
		fillBasisForMap(ddxTool, m);
		HttpResponse response = ddxTool.executeGetXMLFile(servicePath, m, method, fileName);
		int sc = response.getStatusLine().getStatusCode();

		return sc;
	}






	/**
	 * Adds the fields every service call carries: the client's app key, the signature method name,
	 * an ISO 8601 timestamp, a per-call nonce, the protocol version and the XML response format.
	 * Existing entries with the same keys are overwritten.
	 */
	private void fillBasisForMap(DDXDentalTools ddxTool, Map<String, String> m) {



		m.put("ddx_app_key",ddxTool.getAppKey());
		m.put("ddx_signature_method", "MD5");
		String nowAsString = RxTimeTools.getISO8601DateTime();
		m.put("ddx_timestamp", nowAsString);
		String nonce = ddxTool.getNonce();
		m.put("ddx_nonce", nonce);
		m.put("ddx_version", "1.0");
		m.put("format", "XML");
	}

	@Override
	public void addDDXChangeListener(DDXChangeListener ccl)
	{

		// getListenerList returns alternating class and listener entries; comparing every element
		// finds a listener already added, so a second registration is skipped.
		Object listeners[] = m_EventListeners.getListenerList();
		for (Object o : listeners)
		{
			if (o.equals(ccl))
			{
				System.out.println("DDXServices:DDXChangeListener:already a listener:" + ccl.getClass().getName());
				return;
			}
		}
		// seems we didnt find it
		m_EventListeners.add(DDXChangeListener.class, ccl);
	}

	@Override
	public void removeDDXChangeListener(DDXChangeListener ccl)
	{
		// Removing a listener that was never added leaves the list unchanged.
		m_EventListeners.remove(DDXChangeListener.class, ccl);
	}


	@Override
	public String getExportFolderName()
	{
		// Delegates to DDXTools; nothing is cached here.
		return DDXTools.getDDXExportFolder();
	}

	@Override
	public boolean setExportFileName(String path)
	{
		// Stores the path without checking it and always reports true.
		m_fullPathExportName = path;
		return true;
	}

	@Override
	public String getExportFileName()
	{
		return m_fullPathExportName;
	}




	@Override
	public void setExportStatusFlag(int nStatus)
	{
		// Any int is accepted; the EXPORT_* constants are not checked.
		m_nStatus = nStatus;

	}
	
	@Override
	public int getExportStatusFlag()
	{
		return m_nStatus;
	}



	/**
	 * Opens a URL in the system browser through java.awt.Desktop; errors are logged, not thrown.
	 */
	public class DesktopWrapper 
	{
		public DesktopWrapper() throws Error 
		{}
		/**
		 * With a (fully qualified) URL create an instance of java.net.URL and
		 * let the Desktop object open the system browser for that URL.
		 *
		 * @param URLStr the URL to open
		 */
		public void browse(String URLStr) 
		{
			try 
			{
				// A malformed URL, an unsupported or headless desktop, or a failed launch all land
				// in the catch block below.
				URL myUrl = new URL(URLStr);
				Desktop desktop = Desktop.getDesktop();
				desktop.browse(myUrl.toURI());
			} 
			catch ( Exception e ) 
			{
				e.printStackTrace();
				RxLogWriter.writeLogMsg("DesktopWrapper:browse() - Failed to open browser: " + e.getMessage());

			}
		}
	}



	@Override
	public void setUserKeys(String pubKey, String prvKey) 
	{
		// Takes effect on the next request, since each method builds its client from these fields.
		this.m_appKey = pubKey;
		this.m_prvKey = prvKey;
		
	}

}
