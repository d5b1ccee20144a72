package com.lansazo.network;

import com.lansazo.dicom.DicomException;
import com.lansazo.query.QueryResponseGeneratorFactory;
import com.lansazo.query.RetrieveResponseGeneratorFactory;
import com.lansazo.slf4j.Logger;
import com.lansazo.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import ralradex.iserver.IBaseProxy;
import ralradex.types.RxSettings;

import valroro.tools.KeyStoreGenerator;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomActivity;

/**
 * Accept loop that gives each connection its own PMStorageSOPClassSCP thread and runs until the
 * server socket is closed.
 */
public class PMStorageSOPClassSCPDispatcher implements Runnable {
	
	private int port;
	private String calledAETitle;
	private int ourMaximumLengthReceived;
	private int socketReceiveBufferSize;
	private int socketSendBufferSize;
	private File savedImagesFolder;
    private ReceivedObjectHandler receivedObjectHandler;
    private QueryResponseGeneratorFactory queryResponseGeneratorFactory;
    private RetrieveResponseGeneratorFactory retrieveResponseGeneratorFactory;
    private NetworkApplicationInformation networkApplicationInformation;
	private int debugLevel;
	volatile ServerSocket m_ServerSocket;
	private volatile boolean m_Stopped;
    private String[] m_AllowedTransformSyntaxesForAE;
    private List<String> acceptedCallingAETs;
    private List<String> acceptedCallingIPs;
    private boolean secureTransport;
    
    private IImagingProxy imagingProxy = null;
    private SSLContext m_SSLContext;
    private IBaseProxy baseProxy = null;
    private static Logger log = LoggerFactory.getLogger(PMStorageSOPClassSCPDispatcher.class);
    
	private class DefaultReceivedObjectHandler extends ReceivedObjectHandler {
		public void sendReceivedObjectIndication(String fileName, String transferSyntax, String callingAETitle,CDicomActivity activity)
				throws DicomNetworkException, DicomException, IOException {
			System.err.println("StorageSOPClassSCPDispatcher.DefaultReceivedObjectHandler.sendReceivedObjectIndication() fileName: "+fileName+" from "+callingAETitle+" in "+transferSyntax);
		}
	}

    public PMStorageSOPClassSCPDispatcher(int port,String calledAETitle,List<String> acceptedCallingAETitles,List<String> acceptedCallingIPs,
    		File savedImagesFolder,ReceivedObjectHandler receivedObjectHandler,
    		QueryResponseGeneratorFactory queryResponseGeneratorFactory,
    		RetrieveResponseGeneratorFactory retrieveResponseGeneratorFactory,
			NetworkApplicationInformation networkApplicationInformation,
			boolean secureTransport, String[] allowedTSforAE,
			int debugLevel,IImagingProxy imagingProxy,IBaseProxy baseProxy) throws IOException {

		this.port                               = port;
		this.calledAETitle                      = calledAETitle;
		this.ourMaximumLengthReceived           = AssociationFactory.getDefaultMaximumLengthReceived();
		this.socketReceiveBufferSize            = AssociationFactory.getDefaultReceiveBufferSize();
		this.socketSendBufferSize               = AssociationFactory.getDefaultSendBufferSize();
		this.savedImagesFolder                  = savedImagesFolder;
		// A null handler is replaced by one that only prints the file name.
		this.receivedObjectHandler              = receivedObjectHandler == null ? new DefaultReceivedObjectHandler() : receivedObjectHandler;
		this.queryResponseGeneratorFactory      = queryResponseGeneratorFactory;
		this.retrieveResponseGeneratorFactory   = retrieveResponseGeneratorFactory;
		this.networkApplicationInformation      = networkApplicationInformation;
		this.debugLevel                         = debugLevel;
		this.m_AllowedTransformSyntaxesForAE = allowedTSforAE;
		this.acceptedCallingAETs = acceptedCallingAETitles;
		this.acceptedCallingIPs = acceptedCallingIPs;
		this.secureTransport = secureTransport;
		this.imagingProxy = imagingProxy;
		this.baseProxy = baseProxy;
	}

	public void run() {
		try {
			if (debugLevel > 1) System.err.println("StorageSOPClassSCPDispatcher.run(): Trying to bind to port "+port);
			if (secureTransport) {
				// The SSL context is built once and then reused. Setting it through setSSLContext
				// before run skips building it.
				if (m_SSLContext == null) {
					List<X509Certificate> tscerts = KeyStoreGenerator.getTrustStoreCertificates(imagingProxy);
					KeyStore keystore = KeyStoreGenerator.getKeyStore(baseProxy, RxSettings.getGS(10005, ""));
					// Fallback key store when none is configured.
					if (keystore == null) {
				      log.info("Using default Romexis keystore");
					  keystore = KeyStoreGenerator.loadRomexisKeyStore();
					}
					KeyStore truststore = KeyStoreGenerator.generateTrustStore(tscerts);
					m_SSLContext = KeyStoreGenerator.generateSSLContext(keystore, truststore);					
				}
				// If context generation produced null, the platform default factory is used
				// instead.
				SSLServerSocketFactory sslserversocketfactory = (m_SSLContext != null ? m_SSLContext.getServerSocketFactory() : (SSLServerSocketFactory)SSLServerSocketFactory.getDefault());
				SSLServerSocket sslserversocket = (SSLServerSocket)sslserversocketfactory.createServerSocket(port);
				if (RxSettings.getGN(10004, 0) > 0) {
					// Require client authentication
					sslserversocket.setNeedClientAuth(true);
				}

				// A null result from these helpers leaves the socket's defaults unchanged.
				String suites[] = Association.getCipherSuitesToEnable(sslserversocket.getSupportedCipherSuites());
				if (suites != null) {
					sslserversocket.setEnabledCipherSuites(suites);
				}
				// Filtering starts from the enabled protocols rather than the supported ones, so
				// it can only narrow them.
				String protocols[] = Association.getProtocolsToEnable(sslserversocket.getEnabledProtocols());
				if (protocols != null) {
					sslserversocket.setEnabledProtocols(protocols);
				}
				
				m_ServerSocket = sslserversocket;
			}
			else {
				m_ServerSocket = new ServerSocket(port);
			}
			if (m_Stopped) {
				stopServerSocket();
			}
			for (;;) {
				// Exits once stopServerSocket has closed the socket.
				if (m_ServerSocket == null || m_ServerSocket.isClosed()) {
					break;
				}
				Socket socket = null;
				try {
					socket = m_ServerSocket.accept();
				}
				catch (SocketException e) {
				}
				// The map is rebuilt for each connection. calledAETitle is added under the
				// listening address only if it is absent, so a configured entry is never replaced.
				ApplicationEntityMap applicationEntityMap = null;
				if (networkApplicationInformation != null) {
					applicationEntityMap = networkApplicationInformation.getApplicationEntityMap();		// may be null ... that's OK
				}
				if (applicationEntityMap == null) {
					applicationEntityMap = new ApplicationEntityMap();
				}
				// This is the bound local address; an unspecified bind gives the wildcard address.
				InetAddress ourAddress = m_ServerSocket.getInetAddress();
				if (ourAddress != null) {
					if (applicationEntityMap.get(calledAETitle) == null) {
						applicationEntityMap.put(calledAETitle,new PresentationAddress(ourAddress.getHostAddress(),port),"STUDYROOT",null);
					}
				}
				if (debugLevel > 1) System.err.println("StorageSOPClassSCPDispatcher:run(): applicationEntityMap = "+applicationEntityMap);
	
				try {
					// a failed accept (e.g. socket closed by stopServerSocket) ends the dispatcher
					if (socket == null) {
						break;
					}
					// A failure to start the connection thread is printed and its socket closed, and
					// the loop goes on accepting.
					new Thread(new PMStorageSOPClassSCP(socket
								,calledAETitle,acceptedCallingAETs,acceptedCallingIPs,ourMaximumLengthReceived,socketReceiveBufferSize,socketSendBufferSize
								,savedImagesFolder,receivedObjectHandler			// storage
								,null,null									// no print
								,queryResponseGeneratorFactory,retrieveResponseGeneratorFactory,applicationEntityMap	// query/retrieve
								,null
                                , m_AllowedTransformSyntaxesForAE,imagingProxy)).start();
				} catch (Exception e) {
					e.printStackTrace(System.err);
					try {
						socket.close();
					} catch (IOException ex) {
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace(System.err);
		} finally {
			stopServerSocket();
			m_Stopped = false;
		}
	}
	
	/**
	 * Closing makes a blocked accept throw, which ends run.
	 */
	public synchronized void stopServerSocket() {
		m_Stopped = true;
		if (m_ServerSocket != null) {
			try {
				m_ServerSocket.close();
			} catch (IOException ex) {
			}
		}
	}
	
	public void setSSLContext(SSLContext ctx)
	{
		m_SSLContext = ctx;
	}
}
