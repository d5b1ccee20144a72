/*
 * Wraps an Apache HttpClient for calls to a cloud service. openConnection builds the client with
 * credentials, auth schemes, an optional proxy, a keep-alive policy and a retry handler, and
 * stores it in the shared CloudConnection. The public GET and POST methods append a service path
 * to the connection's service string, add the common client headers, and send through
 * tryAndExecuteHttpCall. That method rebuilds the client when needed, retries a fixed set of
 * transient statuses and honours a maintenance halt timestamp. Failures come back as synthetic
 * BasicHttpResponse objects rather than exceptions. Downloads and uploads are registered by file
 * name in two maps so other threads can attach progress listeners, and createEntity must run
 * before executePostFileStream for the same file name, or the post carries no body.
 */
package ralradex.tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import ralradex.cloud.CloudConnection;
import ralradex.types.RomexisVersion;

/**
 * Every request made through one instance shares the CloudConnection's client, the
 * connectionActive flag, the m_localContext that HttpClient fills with auth state, and the halt
 * timestamp.
 */
public class HttpClientTools {

	// own agreed retun codes to inform when http client is not operable
	public static int E_HTTPCLIENT_OK = 200;
	/**
	 * The negative codes lie outside the HTTP status range. E_HTTPCLIENT_OK equals 200, so
	 * FileDownloader and the GET methods compare it directly with a response status.
	 */
	public static int E_HTTPCLIENT_EXCEPTION = -1;
	public static int E_HTTPCLIENT_RESPONSE = -2;
	public static int E_HTTPCLIENT_STREAM = -99;

	private int m_retCode = E_HTTPCLIENT_OK;
	
	// http retry attempts
	private static final int HTTP_REQUEST_ATTEMPTS = 3;
	/**
	 * Sleep in milliseconds used only before the third and fourth attempts in
	 * tryAndExecuteHttpCall. The second attempt, and any attempt after a local failure, reopens
	 * the client instead of sleeping.
	 */
	private static final int HTTP_REQUEST_RETRY_DELAY = 1000; // 1 second between retries
	/**
	 * Status used for local stream, file or connection errors. tryAndExecuteHttpCall treats it as
	 * retryable and rebuilds the client before the next attempt, and the download paths set it on
	 * a response when writing the file fails.
	 */
	public static int LOCAL_CONNECTION_MISHANDLING = 9990;
	/**
	 * Status of the synthetic response returned while a maintenance halt is active. In that case
	 * no request reaches the network.
	 */
	public static int SERVER_REQUESTED_CONNECTION_HALT = 9991;

	// reuseable Http object for connecting
	private BasicHttpContext m_localContext;
	
	// information about the client sent to the cloud
	private String m_java_version;
	private String m_rx_version;
	private String m_rx_version_number;
	/**
	 * The "unknown" default survives only for the OS name, which setVersionAndOrIdentifiers
	 * overwrites only when the property is non-empty. The OS version and architecture are
	 * overwritten with whatever System.getProperty returns, even null.
	 */
	private String m_rx_running_os = "unknown";
	private String m_rx_running_os_ver = "unknown";
	private String m_rx_sys_arch = "unknown";
	
	/**
	 * Holds host, port, proxy, credentials, license identifiers, the retry count and the
	 * CloseableHttpClient itself. A CloudConnection passed to the second constructor can be shared
	 * with other instances, and so can its client.
	 */
	CloudConnection m_cloudConnection;
	/**
	 * True once a client has been built or an existing one adopted. tryAndExecuteHttpCall rebuilds
	 * the client whenever it is false. openConnection probes the existing client only when it is
	 * true, and closeConnection clears it.
	 */
	private boolean connectionActive = false;

	/*
	 * Whether the connection should be left idle after a single request
	 */
	private boolean m_leaveConnIdle = true;

	// file download and upload entity maps
	// retrieve reference to downloader or entity to hook up a listener
	HashMap<String, FileDownloader> fileDownloaderMap = new HashMap<String, FileDownloader>();
	/**
	 * Both maps are keyed by File.getName(), not by full path, so two transfers of equally named
	 * files share one entry and the later put replaces the earlier one. Every access is
	 * synchronized on the map object itself.
	 */
	HashMap<String, IOStreamEntityWithProgMonitor> uploadEntityMap = new HashMap<String, IOStreamEntityWithProgMonitor>();

	/*
	 * Used in global maintenance and hard stop breaks to halt all connections to the cloud.
	 * Value -1 means that there is no break, other means a break that should finish BEFORE this timestamp 
	 * This is checked in executeGetString and tryAndExecuteHttpCall.
	 */
	private long m_haltConnectionsUntil = -1;
	/**
	 * Prefix for the reason phrase of every synthetic failure response. It ends with a space so a
	 * detail such as the maintenance countdown can be appended directly.
	 */
	private String GENERAL_CONN_ERROR_MESSAGE = "Connection to Cloud server failed. "; 

	// Common headers for Cloud
	public static final String HEADER_CONTAINER = "Container";

	public static final String HEADER_FILENAME = "File_Name";

	public static final String HEADER_FILE_LENGTH = "File_Length";

	public static final String HEADER_ENABLE_CDN = "Enable_Cdn_Uri";

	public static final String HEADER_CDN_URI = "Cdn_Uri";

	public static final String HEADER_USER_NAME = "User_Name";

	public static final String HEADER_ACCOUNT_SIZE_USED = "Account_Size_Used";

	public static final String HEADER_KONAKART_ID = "Konakart_Id";

	public static final String HEADER_PARAM_NUMBER = "Param_Number";

	public static final String HEADER_PARAM_VALUE = "Param_Value";

	public static final String HEADER_RESPONSE_STRING = "Response_String";

	public static final String HEADER_CASE_TYPE = "Case_Type";

	public static final String HEADER_FILE_NUMBER = "File_Number";

	public static final String HEADER_URL_PATH = "Url_Path";

	public static final String HEADER_RECEIVER_EMAIL = "Receiver_Email";

	public static final String HEADER_CASE_ID = "Case_Id";

	public static final String HEADER_STARTING_BYTE = "Starting_Byte";

	public static final String HEADER_USER_PRODUCT = "User_Product";

	public static final String HEADER_MESSAGE_BODY = "Message_Body";

	public static final String HEADER_MESSAGE_SUBJECT = "Message_Subject";

	public static final String HEADER_SENDER_EMAIL = "Sender_Email";

	public static final String HEADER_DESCRIPTION = "Description";
	
	public static final String HEADER_FILE_PW = "File_Pw";
	
	public static final String HEADER_PATIENT_NAME = "Patient_Name";
	
	public static final String HEADER_PUBLIC_KEY = "Public_Key";
	
	public static final String HEADER_AUTH_UUID = "Auth_Uuid";
	
	public static final String HEADER_CHECKSUM = "Checksum";
	
	public static final String HEADER_RX_VERSION = "Romexis_Version";
	
	public static final String HEADER_RETURN_TEMP_URI = "Return_Temp_Uri";
	
	public static final String HEADER_TEMP_URI = "Temp_Uri";
	
	public static final String HEADER_DATE_FROM = "Date_From";
	
	public static final String HEADER_ORDER_STATUS = "Order_Status";
	
	public static final String HEADER_ACCOUNT_SIZE = "Account_Size";
	
	public static final String HEADER_CASE_STATUS = "Case_Status";
	
	public static final String HEADER_MILLISS_TO_WAIT = "Millis_To_Wait";
	
	public static final String HEADER_PERMISSION_TO_START = "Permission_To_Start";
	
	public static final String HEADER_DOWNLOAD_METHOD = "Download_Method";
	
	public static final String HEADER_RX_VERSION_NUMBER = "Romexis_Version_Number";
	
	public static final String HEADER_ENCRYPTION_LEVEL = "Case_Handling_Number";
	
	public static final String HEADER_IS_MOBILE_CLIENT = "Is_Mobile_Client";
	
	public static final String HEADER_CONN_TEST_RESULT = "Conn_Test_Result";
	
	public static final String HEADER_UNIQUE_LICENSE_ID = "Unique_License_Id";

	public static final String HEADER_ORDER_NUMBER = "Order_Number";
	
	public static final String HEADER_EXPIRE_DATE = "Expire_Date";
	
	public static final String HEADER_SYSTEM_INFO_CHECKSUM = "System_Info_Checksum";
	
	public static final String HEADER_REG_FAIL_ERROR_CODE = "Reg_Fail_Error_Code";
	
	public static final String HEADER_CASE_LIST_TIMESTAMP = "Case_List_Timestamp";
	
	public static final String HEADER_USER_ID = "User_Id";
	
	public static final String HEADER_CONTACT_EMAIL = "Contact_Email";
	
	public static final String HEADER_COMPANY = "Company";
	
	public static final String HEADER_CITY = "City";
	
	public static final String HEADER_FIRST_NAME = "First_Name";
	
	public static final String HEADER_LAST_NAME = "Last_Name";
	
	public static final String HEADER_STATUS = "Status";
	
	public static final String HEADER_ACCEPT_REVERSED = "Accept_Reversed";
	
	public static final String HEADER_SHOW_IN_SEARCHES = "Show_In_Searches";
	
	public static final String HEADER_REVERSE_CHARGED = "Reverse_Charged";
	
	public static final String HEADER_PROMOTION_ID = "Promotion_Id";
	
	public static final String HEADER_ORDER_YEARS = "Order_Years";
	
	public static final String HEADER_COUNTRY = "Country";
	
	public static final String HEADER_COUPON_CODE = "Coupon_Code";
	
	public static final String HEADER_FECODE = "Fecode";
	
	public static final String HEADER_RX_OS = "Romexis_Run_Os";
	
	public static final String HEADER_PUBLIC_KEY_EXIST = "Pub_Key_Exist";
	
	public static final String HEADER_CLIENT_TYPE = "Client_Type";
	
	public static final String HEADER_CLIENT_VER = "Client_Ver";
	
	public static final String HEADER_LICENSE_ID = "License_Id";
	
	public static final String HEADER_LIC_LIMITED_EXPORT = "License_Limited_Export";
	
	public static final String HEADER_LEAVE_CONN_IDLE = "Leave_Conn_Idle";
	
	public static final String HEADER_CASELIST_UPDATE_DELAY = "Caselist_Update_Delay";
	
	public static final String HEADER_CASE_TIMESTAMP = "Case_Timestamp";
	
	public static final String HEADER_BEGIN_OPERATION = "Begin_Operation";
	
	public static final String HEADER_DONE_OPERATION = "Done_Operation";
	
	public static final String HEADER_LIC_BINDINGS_LEFT = "Lic_Bindings_Left";
	
	public static final String HEADER_OPERATION_SUCCESSFUL = "Operation_Successful";
	
	public static final String HEADER_GET_CHANGED_ONLY = "Get_Changed_Only";
	
	public static final String HEADER_RETRY_UPLOAD_DELAY = "Retry_Upload_Delay";
	
	public static final String HEADER_LIC_RD_TEST_LICENSE = "Lic_Rd_Test_Lic";
	
	public static final String HEADER_LIC_IN_USE = "Lic_In_Use";
	
	public static final String HEADER_ORDER_MONTHS = "Order_Months";
	
	public static final String HEADER_CREATOR_ID = "Creator_Id";
	
	public static final String HEADER_TIMEZONE_ID= "Timezone_Id";
	
	public static final String HEADER_SMILE_DESIGN = "Smile_Design";
	
	public static final String HEADER_PROCESSED_IMAGES = "Processed_Images";
	
	public static final String HEADER_ACTIVATION_DATE = "Activation_Date";
	
	public static final String HEADER_ACTIVATION_TIME = "Activation_Time";
	
	public static final String HEADER_LIC_IS_ACTIVATED = "Lic_Is_Activated";
	
	public static final String HEADER_CLIENT_LICENSE_MANAGER = "Cli_Lic_Man";
	
	public static final String HEADER_LIC_MANAGER_INSTANCE = "Lic_Manager_Instance";
	
	public static final String HEADER_PRIOR_CASE_ID = "Prior_Case_Id";
	
	public static final String HEADER_IS_MASTER_CASE = "Is_Master_Case";
	
	public static final String HEADER_IS_LAST_PART = "Is_Last_Part";
	
	public static final String HEADER_JAVA_VERSION = "Java_Version";
	
	public static final String HEADER_RX_OS_VER = "Romexis_Run_Os_Ver";
	
	
	public static final String HEADER_RX_SYS_ARCH = "System_Arch";
	
	public static final String HEADER_ERROR_CODE = "Error_Code";

	public static final String HEADER_ERROR_MESSAGE = "Error_Message";
	
	public static final String HEADER_PATIENT_UUID = "Pot_Uuid";
	
	public static final String HEADER_SESSION_ID = "Event_Id";
		
	public static final String HEADER_GRACE_PERIOD_LEN = "Grace_Period_Length";
	
	public static final String HEADER_ONLINE_LICENSE = "Online_License";
	
	public static final String HEADER_BW_COMPATIBLE_CASE = "Is_Bw_Compatible";
	
	public static final String HEADER_ACTIONS_ENABLED = "Actions_Enabled";
	
	public static final String HEADER_CAD_CAM = "Cad_Cam";
	
	public static final String HEADER_DATA_TYPE = "Data_Type";
	
	public static final String HEADER_SYSTEM_INFO_ARRAY = "System_Info_Array";
	
	public static final String HEADER_WORKSTATION_NAME = "Workstation_Name";
	
	public static final String HEADER_FORCE_UPDATE = "Force_Update";
	
	public static final String HEADER_LIC_IS_DISABLED = "Lic_Disabled";
	
	public static final String HEADER_TRY_UNBIND_CURRENT_LIC = "Try_Unbind_Lic";
	
	public static final String HEADER_IS_ANONYMIZED = "Is_Anonymized";
	
	public static final String HEADER_RX_LICENSE_VERSION = "Romexis_License_Version";
	
	public static final String HEADER_HALT_CONNECTIONS_DELAY = "Halt_Connections_Delay"; 
	// Constructor
	public HttpClientTools() {
		
	}
	/**
	 * Creates a new CloudConnection from the given settings and opens a client at once. A negative
	 * requestRetries leaves the CloudConnection's own retry count in place, and openConnection
	 * later passes that count to DefaultHttpRequestRetryHandler.
	 */
	public HttpClientTools(String httpProtoCol
			, String strHostName, int nPort
			, String strProxyServer, int nProxyPort	, String userName, String passWord
			, int requestRetries
			, String[] licenseIdentifiers) {

		m_localContext = new BasicHttpContext();
		
		// Save server name and port
		m_cloudConnection = new CloudConnection(strHostName, nPort, strProxyServer, nProxyPort, licenseIdentifiers);
		m_cloudConnection.setUsername(userName);
		m_cloudConnection.setPassword(passWord);
		m_cloudConnection.setLicenseIdentifiers(licenseIdentifiers);
		if(requestRetries >= 0) {
			m_cloudConnection.setRequestRetries(requestRetries);
		}
		
		RxLogWriter.writeLogMsg("HttpClientTools using service: " + m_cloudConnection.getServiceString(), true);
		
		// The version and OS fields must be filled before any request is built, because
		// addCommonHeaders copies them into every request. The openConnection call that follows
		// builds a fresh client without probing, since connectionActive is still false.
		setVersionAndOrIdentifiers();

		// Open the connection and create HttpClient
		m_cloudConnection.setHttpclient(openConnection());
	}

	/**
	 * Adopts an existing CloudConnection. If it already holds a client, that client is marked
	 * active without any request being sent. Otherwise a new client is built and stored back into
	 * the shared connection.
	 */
	public HttpClientTools(CloudConnection cloudConnection) {

		m_localContext = new BasicHttpContext();
		
		m_cloudConnection = cloudConnection;

		setVersionAndOrIdentifiers();
		
		if(m_cloudConnection.getHttpclient() == null) {
			RxLogWriter.writeLogMsg("Trying to open connection using service: " + m_cloudConnection.getServiceString(), true);

			// Open the connection and create HttpClient
			m_cloudConnection.setHttpclient(openConnection());
		}else {
			// Because of this flag, the next openConnection call probes /test on the adopted
			// client before deciding whether to rebuild it.
			connectionActive = true;
		}
	}
	
	/**
	 * Builds the version as major.minor from the version object, so major 6 and minor 2 give
	 * "6.2". The OS name is lower-cased, and the Java version, OS version and architecture are
	 * taken from system properties as they are.
	 */
	private void setVersionAndOrIdentifiers() {
		
		RomexisVersion version = new RomexisVersion();
		m_rx_version = version.toString();
		m_rx_version_number = version.getMajor() + "." + version.getMinor();
		
		String osName = System.getProperty("os.name");
		if(osName != null && !osName.isEmpty()) {
			
			m_rx_running_os = osName.toLowerCase();
		}
		
		m_java_version = System.getProperty("java.version");
		m_rx_sys_arch = System.getProperty("os.arch");
		m_rx_running_os_ver = System.getProperty("os.version");
		
	}

	/**
	 * Takes an absolute time in epoch milliseconds. isHaltConnectionsRequested ignores zero or
	 * negative values, and a time already in the past lets requests through again without
	 * resetting the field.
	 */
	public void setHaltConnectionsUntil(long haltUntil) {
		this.m_haltConnectionsUntil = haltUntil;
	}
	
	/**
	 * Probes the current client with one GET to /test when one exists and is marked active, and
	 * keeps it only if that probe returns 200. Otherwise it builds a new client and returns it.
	 * The caller stores the result with setHttpclient. Being synchronized, concurrent retries in
	 * several threads rebuild the client one at a time.
	 */
	public synchronized CloseableHttpClient openConnection() {

		CloseableHttpClient httpclient = m_cloudConnection.getHttpclient();
		
		// Starts at a non-200 value, so that when no probe is made the code always falls through
		// to building a new client.
		int nRet = 404;
		
		if(httpclient != null && connectionActive) {
			boolean nonRecursiveExecute = true;
			// The probe bypasses tryAndExecuteHttpCall, because that method calls openConnection
			// itself. During a maintenance halt the probe returns 9991, which is not 200, so the
			// client is rebuilt.
			HttpResponse response = executeGetString("/test", nonRecursiveExecute);
			nRet = response.getStatusLine().getStatusCode();
		}
		
		if(nRet == 200) {
			connectionActive = true;
			System.out.println("**Connection already open, no need to reestablish.");
		}else {
				RxLogWriter.writeLogMsg("**Connection was not open, status code: " + nRet + ". Reestablishing connection...");
				connectionActive = false;
				
			try {

				HttpHost targetHost;
				// Ports 8443 and 443 use https, all others use http
				int hostPort = m_cloudConnection.getHostPort();
				String hostName = m_cloudConnection.getHostName();

				if (hostPort == 8443 || hostPort == 443) {
					targetHost = new HttpHost(hostName, hostPort, "https");
				} else {
					targetHost = new HttpHost(hostName, hostPort, "http");
				}
				hostPort = targetHost.getPort();
				hostName = targetHost.getHostName();
				
				// Waits up to 60000 ms both to connect and to lease a pooled connection.
				// Expect-continue makes requests with a body wait for the server's 100 reply
				// before sending it. The target is offered NTLM, then Digest, then Basic, while
				// the proxy is offered Basic only.
				RequestConfig defaultRequestConfig = RequestConfig.custom()
				    .setCookieSpec(CookieSpecs.DEFAULT)
				    .setExpectContinueEnabled(true)
				      .setTargetPreferredAuthSchemes(Arrays.asList(AuthSchemes.NTLM, AuthSchemes.DIGEST, AuthSchemes.BASIC))
				    .setProxyPreferredAuthSchemes(Arrays.asList(AuthSchemes.BASIC))
				    .setConnectTimeout(new Integer(60000))
				    .setConnectionRequestTimeout(new Integer(60000))
				    .build();
				
				// The scope is built from the resolved target host and port, so the stored
				// username and password are offered only to that host, not to other URLs such as
				// those passed to executeGetFileFromUrl.
				AuthScope serverAuthScope = new AuthScope(hostName, hostPort);
				
				CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
				credentialsProvider.setCredentials(serverAuthScope, new UsernamePasswordCredentials(m_cloudConnection.getUsername(), m_cloudConnection.getPassword()));

				 
			    // Registers exactly the three schemes named in the request config. Basic and
			    // Digest encode the credentials as UTF-8.
			    Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
			        .register(AuthSchemes.BASIC, new BasicSchemeFactory(Consts.UTF_8))
			        .register(AuthSchemes.DIGEST, new DigestSchemeFactory(Consts.UTF_8))
			        .register(AuthSchemes.NTLM, new NTLMSchemeFactory())
			        .build();

				HttpClientBuilder builder = HttpClientBuilder.create();
				
				// The pool allows 40 connections per route and 80 in total. All threads using this
				// client share it, including concurrent FileDownloader threads and uploads.
				builder.setMaxConnPerRoute(40);
				builder.setMaxConnTotal(80);
				
				builder.setDefaultRequestConfig(defaultRequestConfig);
				builder.setDefaultCredentialsProvider(credentialsProvider);
				builder.setDefaultAuthSchemeRegistry(authSchemeRegistry);
				// The handler retries requests that fail with certain I/O exceptions, including
				// requests already sent, up to the configured count. This happens inside each
				// single execute call of tryAndExecuteHttpCall, so the two layers multiply: 3
				// handler retries under 4 loop attempts can allow up to 16 sends.
				builder.setRetryHandler(new DefaultHttpRequestRetryHandler(m_cloudConnection.getRequestRetries(), true));
				// Uses the timeout from the server's Keep-Alive header when it has one. Where the
				// default strategy returns -1, meaning the connection could stay open
				// indefinitely, an idle pooled connection is kept for only 5000 ms.
				builder.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
					   @Override
						public long getKeepAliveDuration(
								HttpResponse response, HttpContext context) {
						   long keepAlive = super.getKeepAliveDuration(response, context);
						   if (keepAlive == -1) {
							   //	If the "Keep-Alive" header is not present in the response, 
							   // end connection after 5 seconds of inactivity.
							   keepAlive = 5000;
						   }
						return keepAlive;
					   }
					});
				
				// A proxy is used only when both a non-empty address and a positive port are
				// configured. Otherwise connections go directly to the target host.
				String proxyName = m_cloudConnection.getProxyAddress();
				int proxyPort = m_cloudConnection.getProxyPort();
				if(proxyName != null && !proxyName.isEmpty() && proxyPort > 0) {
					HttpHost proxy = new HttpHost(proxyName, proxyPort);
					builder.setProxy(proxy);
				}
				
				// Create the HttpClient
				httpclient = builder.build();
	
				// Set only after the builder succeeds, so a failure in any of the steps above
				// leaves the flag false.
				connectionActive = true;
				
			} catch (Exception ex) {
				// On failure the previous client, possibly null, is returned and connectionActive
				// stays false. The next request through tryAndExecuteHttpCall therefore tries to
				// build a client again.
				System.out.println("(HttpClient:Constructor()) Exception when setting credentials");
			}
		}
		
		// Returns either the probed existing client or the newly built one. In both cases the
		// caller stores it in the CloudConnection.
		return httpclient;
	}

	/**
	 * After this the next tryAndExecuteHttpCall rebuilds the client via openConnection, which
	 * skips the /test probe because the flag is false.
	 */
	public synchronized void closeConnection() {
		m_cloudConnection.closeConnection();
		connectionActive = false;
	}

	/**
	 * Full retry path through tryAndExecuteHttpCall. The response body is consumed before return,
	 * so callers can use only the status line and headers, for example through the getHeader
	 * helpers.
	 */
	public HttpResponse executeGetString(String serviceName, Header ...requestHeaders) {
		return executeGetString(serviceName, false, requestHeaders);
	}
	
	/**
	 * With nonRecursiveExecute true, a single attempt is sent directly on the current client.
	 * Otherwise the request goes through the retry loop. In both cases exceptions become a 503 and
	 * the body is consumed.
	 */
	private HttpResponse executeGetString(String serviceName, boolean nonRecursiveExecute, Header ...requestHeaders) {
		
		HttpGet httpGet = new HttpGet(m_cloudConnection.getServiceString() + serviceName);
		for(Header header: requestHeaders) {
			httpGet.addHeader(header);
		}
		
		httpGet = (HttpGet) this.addCommonHeaders(httpGet);
		
		// Get the response
		HttpResponse response = null;

		try {
			// tryAndExecuteHttpCall makes its own halt check, so this one covers only the direct
			// single-attempt path.
			if(nonRecursiveExecute) {
				if(isHaltConnectionsRequested()) {
					// Integer division truncates, so a halt ending 90500 ms from now reports 90
					// seconds.
					long secondsToGo = (m_haltConnectionsUntil - System.currentTimeMillis()) / 1000;
					String errorMsg = "Cloud connectivity in hold due to maintenance."
							+ " Will retry in " + secondsToGo;
					String fullErrorMsg = GENERAL_CONN_ERROR_MESSAGE + errorMsg;
					return new BasicHttpResponse(httpGet.getProtocolVersion(), SERVER_REQUESTED_CONNECTION_HALT, fullErrorMsg);
				}
				// Single attempt, without the retry loop of tryAndExecuteHttpCall
				response = m_cloudConnection.getHttpclient().execute(httpGet, m_localContext);
			}else {
				response = this.tryAndExecuteHttpCall(httpGet);
			}

		} catch (NoRouteToHostException nrthe) {
			// The three specific catches differ from the general one only in their log text. Each
			// turns the failure into a 503 carrying the general message.
			System.out.println("Response failed (nrthe). Proxy or Cloud server address or port wrong? " + nrthe.getMessage());
			if(response == null) {
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE,
						GENERAL_CONN_ERROR_MESSAGE);
			}
		} catch (UnknownHostException uhe) {
			System.out.println("Response failed (uhe). Proxy or Cloud server address or port wrong? " + uhe.getMessage());
			if(response == null) {
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE,
						GENERAL_CONN_ERROR_MESSAGE);
			}
		} catch (HttpHostConnectException hhce) {
			System.out.println("Response failed (hhce). Proxy or Cloud server address or port wrong? " + hhce.getMessage());
			if(response == null) {
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE,
						GENERAL_CONN_ERROR_MESSAGE);
			}
		} catch (Exception ex) {
			System.out.println("Response failed. Proxy or Cloud server address or port wrong? ");
			ex.printStackTrace(System.out);
			if(response == null) {
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE,
					GENERAL_CONN_ERROR_MESSAGE);
			}
		}finally {
			// Consuming the body returns the connection to the pool. Without this, repeated calls
			// could use up the 40 connections allowed per route.
			if(response != null) {
				HttpEntity entity = response.getEntity();
				try {
					if(entity != null) {
						EntityUtils.consume(entity);
					}
				} catch (Exception ioe) {
					ioe.printStackTrace(System.out);
				}
			}
		}

		return response;
	}

	/**
	 * Returns true only while a positive halt time lies in the future. For example, a halt set
	 * 30000 ms ahead blocks requests for 30 seconds and then stops blocking without the field
	 * being cleared.
	 */
	protected boolean isHaltConnectionsRequested() {
		// Checking is there global break requested
		if(m_haltConnectionsUntil > 0) { 
			// If there is break requested check is it finished yet
			long currentTime = System.currentTimeMillis();
			if(m_haltConnectionsUntil > currentTime) {
				// Still active halt connection hold mode
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Resolves serviceName against the connection's service string and saves the body to
	 * saveFileName. See executeGetFile for the threading and the result.
	 */
	public HttpResponse executeGetFileFromService(String serviceName, String saveFileName, ITransferInfo trInfo, Header ...requestHeaders) {
		
		String serviceString = m_cloudConnection.getServiceString() + serviceName;
		System.out.println("'executeGetFileFromService', serviceString: " + serviceString);
		HttpGet httpGet = new HttpGet(serviceString);
		
		HttpResponse response = executeGetFile(httpGet, saveFileName, trInfo, requestHeaders);

		return response;
		
	}
	
	/**
	 * Takes a complete URL instead of a service path. It still uses the shared client, and the
	 * common client headers are still added in FileDownloader.run.
	 */
	public HttpResponse executeGetFileFromUrl(String url, String saveFileName, ITransferInfo trInfo, Header ...requestHeaders) {
		
		System.out.println("'executeGetFileFromUrl', url: " + url);
		HttpGet httpGet = new HttpGet(url);
		
		HttpResponse response = executeGetFile(httpGet, saveFileName, trInfo, requestHeaders);

		return response;
		
	}
	
	/**
	 * Runs the download on a FileDownloader thread but joins it at once, so the call blocks until
	 * the transfer ends. While the caller waits, other threads can find the downloader in
	 * fileDownloaderMap under the file's name and attach a listener through hookDownloadListener.
	 */
	private HttpResponse executeGetFile(HttpGet httpGet, String saveFileName
			, final ITransferInfo trInfo, Header[] requestHeaders) {
		
		File saveFile = new File(saveFileName);
		
		FileDownloader downloader = null;
		
		try {
			 downloader = new FileDownloader(httpGet, saveFile, trInfo, requestHeaders);
			// add downloader to map
			synchronized(fileDownloaderMap) {
				fileDownloaderMap.put(saveFile.getName(), downloader);
			}

			// start must come before join. The downloader is placed in the map first, so it is
			// visible for hooking for the whole transfer.
			downloader.start();
			downloader.join();

		} catch (InterruptedException e) {
			// If the second join is interrupted as well, the thread may still be running and
			// getResponse below may return null or a response whose file is still being written.
			e.printStackTrace(System.out);
			// Stop the transfer and let the thread finish before its response is read
			httpGet.abort();
			try {
				downloader.join();
			} catch (InterruptedException ie) {
				ie.printStackTrace(System.out);
			}
		} finally {
			// The entry is removed whether the download succeeded, failed or was interrupted. From
			// then on hookDownloadListener and isFileDownloading report false for that name.
			synchronized(fileDownloaderMap) {
				if(fileDownloaderMap.containsKey(saveFile.getName())) {
					fileDownloaderMap.remove(saveFile.getName());
				}
			}
		}
		HttpResponse response = null;
		// The response is null only when no downloader was created.
		if(downloader != null) {
			response = downloader.getResponse();
		}
		return response;
	}
	
	/**
	 * Returns true only when a download with exactly this file name, not path, is in progress and
	 * trInfo is non-null. The new listener replaces any previous one and is used from the next
	 * progress report on.
	 */
	public boolean hookDownloadListener(String filename, ITransferInfo trInfo) {
		System.out.println("Trying to hook download: " + filename);
		synchronized(fileDownloaderMap) {
			if(fileDownloaderMap != null && fileDownloaderMap.containsKey(filename)) {
				System.out.println("found dl entity..." + filename);
				FileDownloader downloader = fileDownloaderMap.get(filename);
				if(downloader != null && trInfo != null) {
					downloader.setTransferListener(trInfo);
					System.out.println("added dl listener..." + filename);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Download thread that writes the response body to saveFile. On 200 or 206 with a body the
	 * file is written and the status kept. An empty body or no entity becomes 204, a local write
	 * error becomes 9990, a failed authentication becomes a synthetic response, and any other
	 * status is kept with its body discarded.
	 */
	class FileDownloader extends Thread {

		HttpGet httpGet;
		File saveFile;
		ITransferInfo trInfo;
		Header[] requestHeaders;
		/**
		 * Written by this thread and read by the caller after join. Thread.join makes the write
		 * visible to the caller.
		 */
		HttpResponse response;
		
		public FileDownloader(HttpGet httpGet, File saveFile, ITransferInfo trInfo, Header ...requestHeaders) {
			super();
			this.httpGet = httpGet;
			this.saveFile = saveFile;
			this.trInfo = trInfo;
			this.requestHeaders = requestHeaders;
		}

		public HttpResponse getResponse() {
			return response;
		}
		
		public void setTransferListener(ITransferInfo trInfo) {
			this.trInfo = trInfo;
		}
		
		
		@Override
		public void run() {

			// The headers are added on this thread, after start, and the common headers follow
			// them.
			for(Header header: requestHeaders) {
				httpGet.addHeader(header);
			}
			
			int statusCode;

			AuthState authState = null;

			int nRetCode = E_HTTPCLIENT_OK;

			httpGet = (HttpGet) addCommonHeaders(httpGet);

			try {

				// Get the response
				response = tryAndExecuteHttpCall(httpGet);

			} catch (Exception ex) {
				System.out.println("Response failed. Is the 'Cloud server'on and running?");
				ex.printStackTrace(System.out);
				if(response == null) {
					response = new BasicHttpResponse(httpGet.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE,
							GENERAL_CONN_ERROR_MESSAGE);
				}
			}

			// response is never null here: either tryAndExecuteHttpCall returned one or the catch
			// created a 503.
			statusCode = response.getStatusLine().getStatusCode();
			authState = null;

			// Connection is ok
			if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {

				nRetCode = E_HTTPCLIENT_OK;
				
				// Connection is not ok
			} else {

				// Both auth branches read the AuthState that HttpClient stored in the shared
				// m_localContext. If such a state exists, the code below replaces the response
				// with a synthetic one that carries the 401 or 407 status and the general message.
				// If no state is found, the original response is kept and only its body is
				// discarded.
				if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
					authState = (AuthState) m_localContext.getAttribute(ClientContext.TARGET_AUTH_STATE);
					System.out.println("UNAUTHORIZED");
					nRetCode = HttpStatus.SC_UNAUTHORIZED;
				}
				if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
					authState = (AuthState) m_localContext.getAttribute(ClientContext.PROXY_AUTH_STATE);
					System.out.println("PROXY AUTHENTICATION REQUIRED");
					nRetCode = HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
				} else {
					nRetCode = statusCode;
				}
			}

			HttpEntity entity = null;

			// Checked before the generic error case, so a 401 or 407 with a known auth state
			// returns a synthetic response, not the server's own.
			if (authState != null) {
				// failed authentication
				entity = response.getEntity();
				try {
					EntityUtils.consume(entity);
				} catch (IOException e) {
					// do nothing
				}

				response = new BasicHttpResponse(httpGet.getProtocolVersion(), nRetCode,
						GENERAL_CONN_ERROR_MESSAGE);
				return;
			}

			// Error responses keep their status and are not written to the save file
			if (nRetCode != E_HTTPCLIENT_OK) {
				EntityUtils.consumeQuietly(response.getEntity());
				return;
			}

			// *** Try to get the entity! ***
			entity = response.getEntity();

			if (entity != null) {

				FileOutputStream outStream = null;
				InputStream inStream = null;
				long nReadBytes = 0;
				
				try {
					
					System.out.println("entity, getContentType(): " + entity.getContentType());
					
					long length = entity.getContentLength();
					inStream = entity.getContent();
					
					// Reads in 2048-byte chunks and reports progress every 150 reads. When each
					// read fills the buffer, that means reports at 307200, 614400 bytes and so on.
					// Shorter reads make the reports come at smaller byte counts.
					int chunkSize = 2048;
					byte[] buffer = new byte[chunkSize];
					int chunkRead = 0;

					outStream = new FileOutputStream(saveFile);
					int nCount = 0;
					while ((chunkRead = inStream.read(buffer)) > -1) {
						nReadBytes += chunkRead;
						nCount++;
						// A listener that throws is dropped for the rest of this transfer, so the
						// file is still written. hookDownloadListener can attach a new one
						// afterwards.
						if (trInfo != null && nCount % 150 == 0) {
							try {
								trInfo.downloaded(nReadBytes);
							} catch (ConnectException ce) {
								System.out.println("Cannot update download state to client (ce): " + ce.getMessage());
								trInfo = null;
							} catch (Exception e) {
								System.out.println("Cannot update download state to client (e): " + e.getMessage());
								trInfo = null;
							}
						}
						outStream.write(buffer, 0, chunkRead);
					}
					outStream.flush();

					// An empty body still leaves an empty file on disk, and the 204 lets the
					// caller tell it apart from real content.
					if(nReadBytes == 0) {
						response.setStatusCode(HttpStatus.SC_NO_CONTENT);
					}else {
						System.out.println("Total bytes read: "+nReadBytes +" / "+ length);
					}
					System.out.println("Done reading bytes");

				} catch (Exception ex) {
					System.out.println("File or InputStream or FileOutputStream error");
					ex.printStackTrace(System.out);
					// The file may be partly written at this point. 9990 tells the caller the
					// failure was local, not a server status.
					response.setStatusCode(LOCAL_CONNECTION_MISHANDLING);

				}finally {
					try {
						if(inStream != null) inStream.close();
						if(outStream != null) outStream.close();
					} catch (Exception closeEx) {
						closeEx.printStackTrace(System.out);
					}
				}

			}else {
				// Without an entity no file is created or truncated.
				response.setStatusCode(HttpStatus.SC_NO_CONTENT);
			}
			
		}
	}
	
	/**
	 * On success the body is left unconsumed, so the caller reads it from getEntity().getContent()
	 * and must consume or close it to release the pooled connection. Error responses other than
	 * the auth case are also returned with their body still open.
	 */
	public HttpResponse executeGetFileAsStream(String serviceName, ICloudProgressCounter listener, Header ...requestHeaders) {
		
		int nRetCode = E_HTTPCLIENT_OK;
		String serviceString = m_cloudConnection.getServiceString() + serviceName;
		System.out.println("'executeGetFileAsStream', serviceString: " + serviceString);
		HttpGet httpGet = new HttpGet(serviceString);

		for (Header header : requestHeaders) {
			httpGet.addHeader(header);
		}
		
		httpGet = (HttpGet) addCommonHeaders(httpGet);
		
		// Get the response
		HttpResponse response = null;

		try {

			// Get the response
			response = this.tryAndExecuteHttpCall(httpGet);

		} catch (Exception ex) {
			System.out.println("Response failed. Is the 'Cloud server'on and running?");
			ex.printStackTrace(System.out);
			if(response == null) {
				response = new BasicHttpResponse(httpGet.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE,
					GENERAL_CONN_ERROR_MESSAGE);
			}
		}

		// For example, a 404 after all retries arrives as a synthetic response without an entity
		// and is returned as it is.
		int statusCode = response.getStatusLine().getStatusCode();
		AuthState authState = null;

		// Connection is ok
		if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {

			nRetCode = E_HTTPCLIENT_OK;
			
			// Connection is not ok
		} else {

			if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
				authState = (AuthState) m_localContext.getAttribute(ClientContext.TARGET_AUTH_STATE);
				System.out.println("UNAUTHORIZED");
				nRetCode = HttpStatus.SC_UNAUTHORIZED;
			}
			if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
				authState = (AuthState) m_localContext.getAttribute(ClientContext.PROXY_AUTH_STATE);
				System.out.println("PROXY AUTHENTICATION REQUIRED");
				nRetCode = HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
			} else {
				nRetCode = statusCode;
			}
		}
		
		HttpEntity entity = null;

		// Only a 401 or 407 with an auth state in m_localContext is replaced. The original body is
		// consumed first so its connection goes back to the pool.
		if (authState != null) {
			// failed authentication
			entity = response.getEntity();
			try {
				if(entity != null) {
					EntityUtils.consume(entity);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace(System.out);
			}

			return new BasicHttpResponse(httpGet.getProtocolVersion(), nRetCode,
					GENERAL_CONN_ERROR_MESSAGE);
		}

		return response;
	}

	/**
	 * StringEntity sends the text as text/plain in ISO-8859-1. The response body is consumed
	 * before return, so results must be read from the status line and headers.
	 */
	public HttpResponse executePostString(String serviceName, String strSend
			, Header ...requestHeaders) {
		
		HttpPost httppost = new HttpPost(m_cloudConnection.getServiceString() + serviceName);

		for(Header header: requestHeaders) {
			httppost.addHeader(header);
		}
					
		httppost = (HttpPost) addCommonHeaders(httppost);
		
		try {
			// Set the entity
			httppost.setEntity(new StringEntity(strSend));
		} catch (Exception ex) {
			// No request is sent in this case, and only the reason phrase tells this 204 apart
			// from one sent by the server.
			System.out.println("Could not set String entity");
			// strSend may be null
			return new BasicHttpResponse(httppost.getProtocolVersion(), 204,
					"Could not set String entity.");
		}

		// Get the response
		HttpResponse response = null;

		try {
			// Get the response
			response = tryAndExecuteHttpCall(httppost);

		} catch (Exception ex) {
			System.out.println("Response failed. Is the 'Cloud server'on and running?");
			ex.printStackTrace(System.out);
			if(response == null) {
				response = new BasicHttpResponse(httppost.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE,
					GENERAL_CONN_ERROR_MESSAGE);
			}
		} finally {
			// Consumed in every outcome, which also discards any body the server returned.
			if(response != null) {
				HttpEntity entity = response.getEntity();
				try {
					if(entity != null) {
						EntityUtils.consume(entity);
					}
				} catch (IOException ioe) {
					ioe.printStackTrace(System.out);
				}
			}
		}
		return response;
	}
	
	/**
	 * POST without an entity, so everything the server needs travels in the request headers. As in
	 * executePostString, the response body is consumed before return.
	 */
	public HttpResponse executePostCommand(String serviceName, Header ...requestHeaders) {
		
		HttpPost httppost = new HttpPost(m_cloudConnection.getServiceString() + serviceName);

		for(Header header: requestHeaders) {
			httppost.addHeader(header);
		}
					
		httppost = (HttpPost) addCommonHeaders(httppost);
		
		// Get the response
		HttpResponse response = null;

		try {
			// Get the response
			response = tryAndExecuteHttpCall(httppost);

		} catch (Exception ex) {
			System.out.println("Response failed. Is the 'Cloud server'on and running?");
			ex.printStackTrace(System.out);
			if(response == null) {
				response = new BasicHttpResponse(httppost.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE,
					GENERAL_CONN_ERROR_MESSAGE);
			}
		} finally {
			if(response != null) {
				HttpEntity entity = response.getEntity();
				try {
					if(entity != null) {
						EntityUtils.consume(entity);
					}
				} catch (IOException ioe) {
					ioe.printStackTrace(System.out);
				}
			}
		}
		return response;
	}
	
	

	/**
	 * Returns true only while an upload entity for this file name sits in uploadEntityMap, that is
	 * between createEntity and the end of executePostFileStream, and trInfo is non-null.
	 */
	public boolean hookUploadListener(String filename, ITransferInfo trInfo) {
		System.out.println("Trying to hook upload: " + filename);
		synchronized(uploadEntityMap) {
			if(uploadEntityMap != null && uploadEntityMap.containsKey(filename)) {
				System.out.println("found ul entity..." + filename);
				IOStreamEntityWithProgMonitor ulEntity = uploadEntityMap.get(filename);
				if(ulEntity != null && trInfo != null) {
					ulEntity.setListener(trInfo);
					System.out.println("added ul listener..." + filename);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Must be called before executePostFileStream for the same file. It opens the file immediately
	 * and registers the entity under the file's name. bytesOffset bytes are skipped when sending.
	 * Because fileSize is sent as Content-Length, the bytes remaining after the offset have to
	 * equal it.
	 */
	public void createEntity(File file, long bytesOffset, ITransferInfo trInfo, String fileMd5Hash, long fileSize) {
		// The constructor throws IllegalArgumentException for a missing file before anything is
		// added to the map.
		IOStreamEntityWithProgMonitor entity = new IOStreamEntityWithProgMonitor(file, bytesOffset, "binary/octed-stream", trInfo, true, fileMd5Hash, fileSize);
		// add entity to map
		synchronized(uploadEntityMap) {
			uploadEntityMap.put(file.getName(), entity);
		}
		System.out.println("Added file to uploadEntityMap: " + file.getName());
	}

	/**
	 * Posts the entity prepared by createEntity. The finally block then consumes the response
	 * body, closes the entity's file stream and removes the map entry, whatever the outcome.
	 */
	public HttpResponse executePostFileStream(String serviceName, File file, Header ...requestHeaders) {
		
		int nRetCode = E_HTTPCLIENT_OK;

		String serviceString = m_cloudConnection.getServiceString() + serviceName;
		System.out.println("'executePostFileStream', serviceString: " + serviceString);
		HttpPost httppost = new HttpPost(serviceString);
		
		// Get the response
		HttpResponse response = null;

		IOStreamEntityWithProgMonitor entity = null;
		
		try {
			synchronized(uploadEntityMap) {
				// Only the file name is used for the lookup, so the File passed here must have the
				// same name as the one given to createEntity.
				entity = uploadEntityMap.get(file.getName());
			}
			
			if(entity != null) {
				System.out.println("Found entity from uploadEntityMap: " + file.getName());	
			}else {
				System.out.println("Did NOT find entity from uploadEntityMap: " + file.getName());
			}
			
			for (Header header : requestHeaders) {
				httppost.addHeader(header);
			}

			httppost = (HttpPost) addCommonHeaders(httppost);
			
			// Set file entity to the request
			httppost.setEntity(entity);

			System.out.println("HttpClientTools.executePostFileStream(), executing http post!");
			
			response = this.tryAndExecuteHttpCall(httppost);
			
		} catch (Exception ex) {
			System.out.println("Response failed. Is the 'Cloud server'on and running?");
			ex.printStackTrace(System.out);
			if(response == null) {
				response = new BasicHttpResponse(httppost.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE,
						GENERAL_CONN_ERROR_MESSAGE);
			}
			// Returning from the catch still runs the finally block, so the stream is closed and
			// the map entry removed on failure too.
			return response;
			
		} finally {
			if(response != null) {
				HttpEntity responseEntity = response.getEntity();
				try {
					if(responseEntity != null) {
						EntityUtils.consume(responseEntity);
					}
				} catch (IOException ioe) {
					ioe.printStackTrace(System.out);
				}
			}
			// The file stream opened by createEntity is released even when writeTo never ran
			if(entity != null && entity.inStream != null) {
				try {
					entity.inStream.close();
				} catch (IOException ioe) {
					ioe.printStackTrace(System.out);
				}
				entity.inStream = null;
			}
			synchronized(uploadEntityMap) {
				if(uploadEntityMap.containsKey(file.getName())) {
					uploadEntityMap.remove(file.getName());
				}
			}
			
		}
		
		return response;

	}

	/**
	 * A null or empty array returns 422 without sending anything. 422 is also a retryable status
	 * for tryAndExecuteHttpCall, but here it is returned directly without any attempt.
	 */
	public HttpResponse executePostByteArray(String serviceName, byte[] byteArray
			, Header ...requestHeaders) {
		
		HttpPost httppost = new HttpPost(m_cloudConnection.getServiceString() + serviceName);

		for(Header header: requestHeaders) {
			httppost.addHeader(header);
		}
					
		httppost = (HttpPost) addCommonHeaders(httppost);
		
		if(byteArray == null || byteArray.length == 0) {
			System.out.println("HttpClientTools::executePostByteArray: Bytearray is empty or null");
			return new BasicHttpResponse(httppost.getProtocolVersion(), 422,
					"Bytearray is empty or null");
		}
		
		ByteArrayEntity entity = new ByteArrayEntity(byteArray);
		
		// Set file entity to the request
		httppost.setEntity(entity);

		HttpResponse response = null;
		
		try {
			
			// Get the response
			response = tryAndExecuteHttpCall(httppost);

		} catch (Exception ex) {
			System.out.println("Response failed. Is the 'Cloud server'on and running?");
			ex.printStackTrace(System.out);
			if(response == null) {
				response = new BasicHttpResponse(httppost.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE,
						GENERAL_CONN_ERROR_MESSAGE);
			}

		} finally {
			if(response != null) {
				HttpEntity responseEntity = response.getEntity();
				try {
					// The condition tests the request entity, which is always non-null at this
					// point, so a non-null response always has its body consumed.
					if(entity != null) {
						EntityUtils.consume(responseEntity);
					}
				} catch (IOException ioe) {
					ioe.printStackTrace(System.out);
				}
			}
		}

		return response;

	}

	/**
	 * Sends the whole file as a FileEntity with the given content-type string. A missing file
	 * returns 422 without sending anything.
	 */
	public HttpResponse executePostXMLFile(String serviceName, String fileName
			, Header ...requestHeaders) {
		
		HttpPost httppost = new HttpPost(m_cloudConnection.getServiceString() + serviceName);

		for(Header header: requestHeaders) {
			httppost.addHeader(header);
		}
					
		httppost = (HttpPost) addCommonHeaders(httppost);
		
		File file = new File(fileName);
		if(file == null || !file.exists()) {
			System.out.println("Can not find file: " + fileName);
			return new BasicHttpResponse(httppost.getProtocolVersion(), 422,
					"Can not find file: " + fileName);
		}
		// FileEntity opens a new stream for each write, so a retry in tryAndExecuteHttpCall sends
		// the complete file again.
		FileEntity entity = new FileEntity(file, "binary/octed-stream");
		// Set file entity to the request
		httppost.setEntity(entity);

		HttpResponse response = null;
		
		try {
			
			// Get the response
			response = tryAndExecuteHttpCall(httppost);

		} catch (Exception ex) {
			System.out.println("Response failed. Is the 'Cloud server'on and running?");
			ex.printStackTrace(System.out);
			if(response == null) {
				response = new BasicHttpResponse(httppost.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE,
						GENERAL_CONN_ERROR_MESSAGE);
			}

		} finally {
			if(response != null) {
				HttpEntity responseEntity = response.getEntity();
				try {
					if(entity != null) {
						EntityUtils.consume(responseEntity);
					}
				} catch (IOException ioe) {
					ioe.printStackTrace(System.out);
				}
			}
		}

		return response;

	}

	/**
	 * Downloads in the calling thread without progress reporting and without a map entry. Unlike
	 * FileDownloader, any response with an entity is written to saveFileName regardless of status,
	 * unless the auth branch returned first, and only a 200 without an entity becomes 204.
	 */
	@Deprecated
	public HttpResponse executeGetXMLFile(String serviceName, String saveFileName
			, Header ...requestHeaders) {

		HttpGet httpget = new HttpGet(m_cloudConnection.getServiceString() + serviceName);
		for(Header header: requestHeaders) {
			httpget.addHeader(header);
		}
		
		httpget = (HttpGet) addCommonHeaders(httpget);

		// Execute the method.
		HttpResponse response = null;
		
		try {
			// Get the response
			response = tryAndExecuteHttpCall(httpget);

		} catch (Exception ex) {
			System.out.println("Response failed. Is the 'Cloud server'on and running?");
			ex.printStackTrace(System.out);
			return new BasicHttpResponse(httpget.getProtocolVersion(), HttpStatus.SC_SERVICE_UNAVAILABLE,
					"Connection to cloud failed");
		}

		// Only 200 counts as success here, so a 206 falls into the error branch. nRetCode is used
		// only when building the auth-failure response.
		int statusCode = response.getStatusLine().getStatusCode();
		AuthState authState = null;
		int nRetCode = E_HTTPCLIENT_OK;

		// Connection is ok
		if (statusCode == HttpStatus.SC_OK) {

			nRetCode = E_HTTPCLIENT_OK;

			// Connection is not ok
		} else {

			if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
				authState = (AuthState) m_localContext.getAttribute(ClientContext.TARGET_AUTH_STATE);
				System.out.println("UNAUTHORIZED");
				nRetCode = HttpStatus.SC_UNAUTHORIZED;
			}
			if (statusCode == HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED) {
				authState = (AuthState) m_localContext.getAttribute(ClientContext.PROXY_AUTH_STATE);
				System.out.println("PROXY AUTHENTICATION REQUIRED");
				nRetCode = HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED;
			} else {
				nRetCode = statusCode;
			}
		}

		HttpEntity entity = null;

		if (authState != null) {
			// failed authentication
			entity = response.getEntity();
			try {
				EntityUtils.consume(entity);
			} catch (IOException e) {
				// do nothing
			}

			return new BasicHttpResponse(httpget.getProtocolVersion(), nRetCode,
					"Response entity was not available due to authentication state problem.");
		}

		// *** Try to get the entity! ***
		entity = response.getEntity();

		// The output file is created or truncated as soon as the stream is opened, even when the
		// body turns out to be empty.
		if (entity != null) {

			FileOutputStream outStream = null;
			InputStream inStream = null;
			int nReadBytes = 0;
			File outFile = new File(saveFileName);
			try {

				inStream = entity.getContent();

				long length = entity.getContentLength();

				byte[] buffer = new byte[2048];
				int chunkRead = 0;

				outStream = new FileOutputStream(outFile);
				int nCount = 0;
				while ((chunkRead = inStream.read(buffer)) != -1) {
					nReadBytes += chunkRead;
					nCount++;

					outStream.write(buffer, 0, chunkRead);
				}
				outStream.flush();
				outStream.close();
				inStream.close();

				if(nReadBytes == 0) {
					response.setStatusCode(HttpStatus.SC_NO_CONTENT);
				}

			} catch (Exception ex) {
				System.out.println("File or InputStream or FileOutputStream error");
				try {
					if(outStream != null) outStream.close();
					if(inStream != null) inStream.close();
				} catch (Exception closeEx) {
					closeEx.printStackTrace(System.out);
				}
				// LOCAL_CONNECTION_MISHANDLING (9990) tells a local file or stream error apart from
				// any standard HTTP status.
				return new BasicHttpResponse(httpget.getProtocolVersion(), LOCAL_CONNECTION_MISHANDLING,
						"File or InputStream or FileOutputStream error");
			}
		}else if (statusCode == HttpStatus.SC_OK) {
			// Reached only for a 200 without an entity. Other statuses without an entity are
			// returned unchanged.
			response.setStatusCode(HttpStatus.SC_NO_CONTENT);
		}

		return response;
	}

	/**
	 * Sends the request on the shared client, with up to HTTP_REQUEST_ATTEMPTS retries. For
	 * example, four 503s in a row go: attempt 0 sends; attempt 1 rebuilds the client and sends;
	 * attempts 2 and 3 each sleep one second and send; then ++attempt reaches 4 and the loop ends
	 * with a synthetic 503. Any status outside the retry set, including 401 and 500, returns the
	 * server's response at once.
	 */
	private HttpResponse tryAndExecuteHttpCall(HttpRequestBase httpRequest) throws ClientProtocolException, IOException {
			
		int attempt = 0;
		int responseStatus = -1;
		String errorMsg = null;
		
		// Makes sure a client exists before the first attempt, for example after closeConnection
		// or a failed openConnection.
		if(!connectionActive) {
			m_cloudConnection.setHttpclient(openConnection());
		}
		
		do {
			try {

				// openConnection may keep the current client if its /test probe returns 200. After
				// a local failure, therefore, the client is rebuilt only if that probe fails too.
				if(attempt == 1 || responseStatus == LOCAL_CONNECTION_MISHANDLING) {
					m_cloudConnection.setHttpclient(openConnection());
				} else if(attempt > 1) {
					try {
						System.out.println("Http request " + httpRequest.getURI() + " failed (responseStatus:" + responseStatus + "), trying again. Attempt " + attempt);
						Thread.sleep(HTTP_REQUEST_RETRY_DELAY);
					} catch (InterruptedException e) {
						e.printStackTrace(System.out);
					}
				}

				// Checked on every attempt after the reopen or sleep, so a halt set during the
				// retries stops the loop before the next send.
				if(isHaltConnectionsRequested()) {
					// Case: Cloud connectivity is turned off during maintenance. Inform to User that we are trying again, don't open connection.
					long secondsToGo = (m_haltConnectionsUntil - System.currentTimeMillis()) / 1000;
					errorMsg = "Cloud connectivity in hold due to maintenance."
							+ " Will retry in " + secondsToGo;
					String fullErrorMsg = GENERAL_CONN_ERROR_MESSAGE + errorMsg;
					return new BasicHttpResponse(httpRequest.getProtocolVersion(), SERVER_REQUESTED_CONNECTION_HALT, fullErrorMsg);
				}

				// Get the response
				HttpResponse response = m_cloudConnection.getHttpclient().execute(httpRequest, m_localContext);

				// If failed http, try again
				responseStatus = response.getStatusLine().getStatusCode();

				// The same seven statuses appear in the loop condition below. Both lists must
				// change together, or a status would be retried without its body being consumed,
				// or would end the loop without being returned.
				if(	responseStatus != HttpStatus.SC_REQUEST_TIMEOUT
						&& responseStatus != HttpStatus.SC_BAD_GATEWAY 
						&& responseStatus != HttpStatus.SC_SERVICE_UNAVAILABLE 
						&& responseStatus !=  HttpStatus.SC_NOT_FOUND
						&& responseStatus !=  LOCAL_CONNECTION_MISHANDLING
						&& responseStatus !=  HttpStatus.SC_GATEWAY_TIMEOUT
						&& responseStatus !=  HttpStatus.SC_UNPROCESSABLE_ENTITY) {

					// OK, no attempts
					return response;
				}else {
					// Releasing the body before retrying returns the connection to the pool, so
					// retries do not use up the per-route limit.
					if(response != null && response.getEntity() != null) {
						// release connection, this releases the connection and returns it to the connection manager
						EntityUtils.consume(response.getEntity());
					}
				}

			} catch (IllegalStateException ise) {
				
				// HttpClient throws IllegalStateException when the pool has been shut down, for
				// example after closeConnection. Mapping it to 9990 makes the next attempt rebuild
				// the client.
				errorMsg = ise.getMessage();
				
				RxLogWriter.writeLogMsg("Connection ERROR, connection was shut down or it was not opened properly, retrying... " + errorMsg);
				
				responseStatus = LOCAL_CONNECTION_MISHANDLING;
				
			} catch (HttpHostConnectException hhce) {
			
				errorMsg = hhce.getMessage();
				
				RxLogWriter.writeLogMsg("Connection ERROR -> retry connecting to cloud. Possibly local proxy error? Error message: " + errorMsg);
				responseStatus = LOCAL_CONNECTION_MISHANDLING;
				
			} catch (Exception e) {

				errorMsg = e.getMessage();
				
				RxLogWriter.writeLogMsg("Connection ERROR -> retry connecting to cloud. Error message: " + errorMsg);
				responseStatus = LOCAL_CONNECTION_MISHANDLING;
			}

		} while ((	responseStatus == HttpStatus.SC_REQUEST_TIMEOUT
				|| responseStatus == HttpStatus.SC_BAD_GATEWAY 
				|| responseStatus == HttpStatus.SC_SERVICE_UNAVAILABLE 
				|| responseStatus == HttpStatus.SC_NOT_FOUND 
				|| responseStatus ==  LOCAL_CONNECTION_MISHANDLING
				|| responseStatus ==  HttpStatus.SC_GATEWAY_TIMEOUT
				|| responseStatus ==  HttpStatus.SC_UNPROCESSABLE_ENTITY) && ++attempt <= HTTP_REQUEST_ATTEMPTS);

		// The final response carries only the last status and error message. The server's headers
		// from the failed attempts are not kept.
		String fullErrorMsg = GENERAL_CONN_ERROR_MESSAGE + (errorMsg != null ? errorMsg : "");
		return new BasicHttpResponse(httpRequest.getProtocolVersion(),
				responseStatus > 0 ? responseStatus : HttpStatus.SC_SERVICE_UNAVAILABLE, fullErrorMsg);
	}

	/**
	 * Upload entity that streams a file from a byte offset and reports progress to an
	 * ITransferInfo. It declares the caller's fileSize as Content-Length, claims to be repeatable,
	 * and reopens the file when a previous write closed its stream.
	 */
	public class IOStreamEntityWithProgMonitor extends AbstractHttpEntity implements Cloneable {

		protected final File file;
		private ITransferInfo listener;
		private long bytesOffset;
		private long transferredBytes;
		/**
		 * Read and closed directly by executePostFileStream. A null value means the next writeTo
		 * or getContent opens the file again.
		 */
		private InputStream inStream = null;
		private String md5Hash;
		private long fileSize;

		public IOStreamEntityWithProgMonitor(final File file, long bytesOffset, final String contentType, ITransferInfo listener, boolean initStream, String md5Hash, long fileSize) {
			super();
			// Checked before the stream is opened, so a missing file never leaves a half-built
			// entity with an open stream.
			if (file == null || file.exists() == false) {
				throw new IllegalArgumentException("File must exist.");
			}

			this.file = file;
			this.md5Hash = md5Hash;
			this.fileSize = fileSize;
			
			// With initStream the file stays open from construction until writeTo finishes or
			// executePostFileStream ends. createEntity always passes true.
			if(initStream) {
				try {
					this.inStream = new BufferedInputStream(new FileInputStream(file));
				} catch (final FileNotFoundException e) {
					e.printStackTrace(System.out);
				}
			}
			this.bytesOffset = bytesOffset;
			this.listener = listener;
			this.transferredBytes = 0;
			
			setContentType(contentType);
		}

		@Override
		public boolean isRepeatable() {
			// Because writeTo nulls the stream after closing it, a resend after a retry reopens
			// the file and skips bytesOffset again instead of reading a spent stream.
			return true;
		}

		/**
		 * Returns the caller's size, not the file's length. With a non-zero offset the caller has
		 * to pass the remaining byte count.
		 */
		@Override
		public long getContentLength() {
			return this.fileSize;
		}

		public void setListener(ITransferInfo listener) {
			this.listener = listener;
			System.out.println("InputStreamEntityWithProgressBar setListener DONE");
		}
		
		/**
		 * Returns the stream opened in the constructor if it is still there. Otherwise a fresh
		 * stream from the start of the file, which does not apply bytesOffset.
		 */
		@Override
		public InputStream getContent() throws IOException {
			if(this.inStream != null) {
				return this.inStream;
			}else {
				return new BufferedInputStream(new FileInputStream(this.file));
			}
		}

		public String getMd5Hash() {
			return md5Hash;
		}

		@Override
		public void writeTo(final OutputStream outstream) throws IOException {
			if (outstream == null) {
				throw new IllegalArgumentException("Output stream may not be null");
			}
			// Reopening here covers a second write after a retry, and the case where the
			// constructor could not open the file.
			if(this.inStream == null) {
				this.inStream = new BufferedInputStream(new FileInputStream(this.file));
			}
			System.out.println("Initialized stream for file: " + this.file);
			try {
				int chunkSize = 4096;
				
				byte[] buffer = new byte[chunkSize];
				int chunkRead = 0;
				
				// Progress step is one hundredth of fileSize, rounded down to a multiple of 4096.
				// With fileSize 10000000 the step is 100000 rounded to 98304. Files under 409600
				// bytes give a step of 0, and then only the initial report is made.
				long updateStep = fileSize / 100L / (long) chunkSize * (long) chunkSize;
				
				// skip may skip fewer bytes than requested, and the log below shows the actual
				// count. The counter is then reset, so progress counts only the bytes written in
				// this call, starting from 0.
				long skipped = 0;
				if(this.bytesOffset > 0) {
					skipped = this.inStream.skip(this.bytesOffset);
					this.transferredBytes = skipped;
				}
				
				if(this.transferredBytes > 0) {
					transferredBytes = 0;
				}
				
				notifyListener();
				
				System.out.println("'InputStreamEntityWithProgressBar', bytesOffset: " + this.bytesOffset + ", actual skipped: " + skipped);
				// A report fires only when the running total lands exactly on a multiple of the
				// step, so short reads can shift the total and skip later reports.
				while ((chunkRead = inStream.read(buffer)) != -1) {
					outstream.write(buffer, 0, chunkRead);
					this.transferredBytes += chunkRead;
					if(updateStep > 0 && this.transferredBytes % updateStep == 0) {
						notifyListener();
					}
				}
				System.out.println("InputStreamEntityWithProgressBar: Flushing output stream, transferredBytes: " + this.transferredBytes);
				
				outstream.flush();
			} catch(Exception e) {
				// Write errors are logged and not rethrown, so writeTo returns normally and the
				// outcome depends on the server's response.
				System.out.println("InputStreamEntityWithProgressBar: ERROR occurred during upload: " + e.getMessage());
				e.printStackTrace(System.out);
			}finally {
				// Nulling inStream after closing it is what lets a later writeTo or getContent
				// reopen the file.
				System.out.println("InputStreamEntityWithProgressBar: Closing streams");
				if(outstream != null) outstream.close();
				if(inStream != null) {
					inStream.close();
					inStream = null;	
				}
				System.out.println("InputStreamEntityWithProgressBar: Input and output streams closed.");
			}

			
		}

		/**
		 * Any exception from the listener drops it for the rest of the transfer, so the upload
		 * itself continues. hookUploadListener can attach a new listener later.
		 */
		private void notifyListener() {
			if(this.listener != null) {
				// notify listener
				try {
					System.out.println("Transferred partion of file: " + transferredBytes);
					this.listener.transferred(this.transferredBytes);
				}catch(ConnectException ce) {
					System.out.println("Cannot update transfer state to client: (ce) " + ce.getMessage());
					listener = null;
				}catch(Exception e) {
					System.out.println("Cannot update transfer state to client: (e) " + e.getMessage());
					listener = null;
				}
			}
		}

		/**
		 * false tells HttpClient that the content is not tied to a single-use stream, in line with
		 * isRepeatable.
		 */
		@Override
		public boolean isStreaming() {
			return false;
		}


		/**
		 * Object.clone copies fields shallowly, so a clone shares the same open stream, file and
		 * listener.
		 */
		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

	}

	
	/**
	 * True from createEntity until executePostFileStream's finally block removes the entry. The
	 * lookup is by file name only.
	 */
	public boolean isFileUploading(String fileName) {
		if(fileName != null && !fileName.isEmpty()) {
			synchronized(uploadEntityMap) {
				return uploadEntityMap.containsKey(fileName);
			}
		}
		return false;
	}
	
	/**
	 * True only while executeGetFile is running for a file with this name.
	 */
	public boolean isFileDownloading(String fileName) {
		if(fileName != null && !fileName.isEmpty()) {
			synchronized(fileDownloaderMap) {
				return fileDownloaderMap.containsKey(fileName);
			}
		}
		return false;
	}
	
	/*
	 * 
	 * Common tools to use with HttpMethod objects:
	 */
	
	/**
	 * Returns boolean field value of cloud headers from search name 
	 * @param request
	 * @param searchName
	 */
	public static boolean getBooleanHeader(HttpResponse request, String searchName){
		boolean booleanHeader = false;
		
		String stringHeader = getHeader(request, searchName);
		
		try{
			// Boolean.parseBoolean gives true only for "true" in any letter case, so a missing
			// header, which arrives as "", gives false.
			booleanHeader = Boolean.parseBoolean(stringHeader);
		}
		catch(NumberFormatException nfe){
			nfe.printStackTrace(System.out);
			booleanHeader = false;
		}
		return booleanHeader;
	}
	
	/**
	 * Returns boolean field value of cloud headers from search name 
	 * @param headers
	 * @param searchName
	 */
	public static boolean getBooleanHeader(Header [] headers, String searchName){
		boolean booleanHeader = false;

		String stringHeader = getHeader(headers, searchName);
		
		try{
			booleanHeader = Boolean.parseBoolean(stringHeader);
		}
		catch(NumberFormatException nfe){
			nfe.printStackTrace(System.out);
			booleanHeader = false;
		}
		return booleanHeader;
	}
	
	/**
	 * Returns int field value of cloud headers from search name 
	 * @param request
	 * @param searchName
	 */
	public static int getIntHeader(HttpResponse request, String searchName){
		int intHeader = 0;
		
		String stringHeader = getHeader(request, searchName);
		
		try{
			// A missing or empty header gives 0. A value that is not numeric is logged and also
			// gives 0.
			intHeader = stringHeader != "" ? Integer.parseInt(stringHeader) : 0;
		}
		catch(NumberFormatException nfe){
			nfe.printStackTrace(System.out);
			intHeader = 0;
		}
		return intHeader;
	}

	/**
	 * Returns long field value of cloud headers from search name 
	 * @param request
	 * @param searchName
	 */
	public static long getLongHeader(HttpResponse request, String searchName){
		long longHeader = 0L;
		
		String stringHeader = getHeader(request, searchName);
		
		try{
			// Same rules as getIntHeader: missing, empty or non-numeric values all give 0L.
			longHeader = stringHeader != "" ? Long.parseLong(stringHeader) : 0L;
		}
		catch(NumberFormatException nfe){
			nfe.printStackTrace(System.out);
			longHeader = 0L;
		}
		return longHeader;
	}


	/**
	 * Returns common cloud header field value from search name 
	 * @param request
	 * @param searchName to search
	 * @return value of found name
	 */
	public static String getHeader(HttpResponse request, String searchName){
		String headerValue = "";
		
		Header[] headers = request.getAllHeaders();
		
		return getHeader(headers, searchName);
	}
	

	/**
	 * Returns common cloud header field value from search name 
	 * @param headers
	 * @param searchName to search
	 * @return value of found name
	 */
	public static String getHeader(Header [] headers, String searchName){
		String headerValue = "";
		
		// Names match ignoring case. When the name occurs more than once, the last match wins, and
		// "" is returned when none matches.
		for(Header header : headers) {
			String headerName = header.getName();
				if(headerName.equalsIgnoreCase(searchName)){
					headerValue = header.getValue();
				}
		}
		return headerValue;
	}
	
	/**
	 * Adds headers rather than setting them, so calling it twice on one request would duplicate
	 * them. Each request method calls it exactly once, and retries reuse the request object
	 * without adding them again. Synchronized so the shared license identifiers are read
	 * consistently.
	 */
	public synchronized HttpRequestBase addCommonHeaders(HttpRequestBase method) {
		
		method.addHeader(HEADER_JAVA_VERSION, m_java_version);
		method.addHeader(HEADER_RX_VERSION, m_rx_version);
		method.addHeader(HEADER_RX_VERSION_NUMBER, m_rx_version_number);
		method.addHeader(HEADER_RX_OS, m_rx_running_os);
		method.addHeader(HEADER_RX_OS_VER, m_rx_running_os_ver);
		method.addHeader(HEADER_RX_SYS_ARCH, m_rx_sys_arch);		
		String [] licenseIdentifiers = m_cloudConnection.getLicenseIdentifiers();
		// By position, index 0 becomes License_Id, index 1 Unique_License_Id and index 2
		// Order_Number. Null or empty entries, and missing positions, are left out instead of
		// being sent empty.
		if(licenseIdentifiers != null) {
			if(licenseIdentifiers.length > 0 && licenseIdentifiers[0] != null && !licenseIdentifiers[0].isEmpty()) {
				method.addHeader(HEADER_LICENSE_ID, licenseIdentifiers[0]);
			}
			if(licenseIdentifiers.length > 1 && licenseIdentifiers[1] != null && !licenseIdentifiers[1].isEmpty()) {
				method.addHeader(HEADER_UNIQUE_LICENSE_ID, licenseIdentifiers[1]);
			}
			if(licenseIdentifiers.length > 2 && licenseIdentifiers[2] != null && !licenseIdentifiers[2].isEmpty()) {
				method.addHeader(HEADER_ORDER_NUMBER, licenseIdentifiers[2]);
			}
		}
		return method;
		
	}
	
}
