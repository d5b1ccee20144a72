package com.lansazo.network;

import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.SequenceAttribute;
import com.lansazo.dicom.TagFromName;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Optional;

import ralradex.tools.RxLogWriter;

import valroro.pmdicom.DicomModuleConstructUtil;
import valroro.pmdicom.PMIStorageCommitmentReporter;
import valroro.pmdicom.PMStorageCommitmentReceivedHandler;
import valroro.pmnetwork.PMAssociationFactory;
import valroro.tools.DicomCommandMessageUtil;

import sellemex.tools.DicomTools;

import romexis_lib_proxy.iserver.IRomexisProxy;

/**
 * 
 * Sends upper layer messages to remote device to commit
 * given list of DICOM objects to remote storage. This refers to objects in
 * given association stored already at remote device.
 * 
 *
 */
public class PMStorageCommitmentSOPClassSCU implements PMIStorageCommitmentReporter {
    /**
     * Data Set Type 0x0000 marks that a data set follows the command, which the separate
     * identifier send relies on.
     */
    private static short nDATA_SET_TYPE = 0x0000;
	private static short nREQUEST_STORAGE_COMMITMENT = 0x0001;

	protected Association m_association;
	protected String m_CallingAETitle;

	protected String m_ReferencedSOPClass;
	protected String[] m_ReferencedSOPInstance;

	protected boolean m_TwoAssociationMode;
	protected int m_NEventPort;
	protected int debugLevel;

	protected PMIStorageCommitmentReporter m_Reporter;

	protected String m_TransactionUID;

	protected ServerSocket m_ServerSocket;
	/*
	 * Required when listening second association for commitment.
	 */
	public static ServerSocket g_ServerSocket = null;
	/*
	 * Required when listening second association for commitment.
	 */
	public static int g_NeventPort = -1;
    /**
     * Volatile and held per instance, so each commitment keeps its own status. init resets it,
     * and setCommitmentStatus writes it. 2 is what callers see when no status has arrived.
     */
    protected volatile int m_CommitmentStatus = 2;
    protected volatile boolean m_StatusReady = false;

    protected IRomexisProxy m_LoggingProxy;
    
	/*
	 * Creates Storage Commitment SCU object for exporting to PACS.
	 */
	public PMStorageCommitmentSOPClassSCU(Association association, String callingAETitle, String referencedSOPClass,  
									   String referencedSOPInstance[],  boolean twoAssociationMode, int neventPort, 
									   int debugLevel, Optional<PMIStorageCommitmentReporter> reporter,IRomexisProxy loggingProxy) throws Exception{
	
		m_CallingAETitle = "";
		m_ReferencedSOPClass = "";
		m_ReferencedSOPInstance = null;
		m_TwoAssociationMode = false;
		m_NEventPort = 0x92;
		this.debugLevel = 9;
		m_Reporter = null;
		m_TransactionUID = ""; 
		m_ServerSocket = null;

		m_association = association;
		m_CallingAETitle = callingAETitle;
		m_ReferencedSOPClass = referencedSOPClass;
		m_ReferencedSOPInstance = referencedSOPInstance;

		m_TwoAssociationMode = twoAssociationMode;
		m_NEventPort = neventPort;
		this.debugLevel = debugLevel;
		// With no reporter supplied, this instance receives the status through
		// setCommitmentStatus.
		m_Reporter = reporter.orElse(this);
		
		m_LoggingProxy = loggingProxy;
		
		// The whole exchange runs here, so construction blocks until the handler reports done.
		init();
	}

	protected void init() throws Exception{
        // Reset before sending so that a status left from an earlier commitment is not read as
        // this one's.
        m_StatusReady = false;
        m_CommitmentStatus = 2;

		if (debugLevel > 0) System.err.println(m_association);
		
		byte usePresentationContextID = m_association.getSuitablePresentationContextID("1.2.840.10008.1.20.1");
		if (debugLevel > 0) System.err.println("Using context ID "+usePresentationContextID);
		
		// On failure the association is released and nulled before throwing, so it cannot be used
		// again.
		Optional<byte[]> cPMNActionRequestCommandMessage = DicomCommandMessageUtil.createNActionRequestCommandMessage("1.2.840.10008.1.20.1","1.2.840.10008.1.20.1.1",nDATA_SET_TYPE,nREQUEST_STORAGE_COMMITMENT);
		
		if (!cPMNActionRequestCommandMessage.isPresent()) {
			m_association.release();
			m_association = null;
			RxLogWriter.writeLogMsg("PMStorageCommitmentSOPClass:PMStorageCommitmentSOPClassSCU - Failed to generate N-ACTION command message", true);
			throw new Exception("Failed to generate N-ACTION command message");
		}
		
		AttributeList identifier = new AttributeList();
		
		SequenceAttribute sq = new SequenceAttribute(TagFromName.ReferencedSOPSequence);
		
		try {
			// Any exception while building items, including from a null instance array, is logged
			// and rethrown, so no request goes out with missing items.
			for(String rsopinstance: m_ReferencedSOPInstance){
				AttributeList SOPList = new AttributeList();
				SOPList.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.ReferencedSOPClassUID, m_ReferencedSOPClass,"ReferencedSOPClassUID"));
				SOPList.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.ReferencedSOPInstanceUID, rsopinstance,"ReferencedSOPInstanceUID"));
				sq.addItem(SOPList);
			}
		}catch (Exception e) {
			RxLogWriter.writeLogMsg("PMStorageCommitmentSOPClass:PMStorageCommitmentSOPClassSCU - " + e.getMessage(), true);
			throw e;
		}
		
		// A new Transaction UID for each request, readable later through getTransactionUID.
		m_TransactionUID = DicomTools.generateUID(2);
				
		identifier.put(DicomModuleConstructUtil.createUidAttribute(TagFromName.TransactionUID, m_TransactionUID,"TransactionUID"));
		identifier.put(sq);
		
		byte[] cCommitmentIdentifier = new IdentifierMessage(identifier,m_association.getTransferSyntaxForPresentationContextID(usePresentationContextID)).getBytes();
		
		PMStorageCommitmentReceivedHandler commitmentHandler = new PMStorageCommitmentReceivedHandler(m_association,usePresentationContextID,
				m_Reporter,m_TwoAssociationMode, m_LoggingProxy);
		
		// The handler is installed before the sends, so an early response is not lost.
		m_association.setReceivedDataHandler(commitmentHandler);
	
		/*
		 * If two association mode listen the final N-Event Report C-Store back using a second association
		 */

		if (m_TwoAssociationMode) {
			// The listener starts before the request is sent, so a report on a second association
			// can be accepted while this thread blocks.
			startSecondAssociationThread();
		}

		m_association.send(usePresentationContextID,cPMNActionRequestCommandMessage.get(),null);
		m_association.send(usePresentationContextID,null,cCommitmentIdentifier);
	
		if (debugLevel > 0) System.err.println("PMStorageCommitmentSOPClassSCU: waiting for PDUs");
		
		try {
			m_association.waitForPDataPDUsUntilHandlerReportsDone();
			
		}catch (DicomNetworkException e) {
			RxLogWriter.writeLogMsg("PMStorageCommitmentSOPClass:PMStorageCommitmentSOPClassSCU - " + e.getMessage(), true);
		}
		catch (AReleaseException e) {
			RxLogWriter.writeLogMsg("PMStorageCommitmentSOPClass:PMStorageCommitmentSOPClassSCU - " + e.getMessage(), true);
		};
		
		/*
		 * Only in single association mode, and only if the handler asks for it, is the association released here.
		 */
		if (!m_TwoAssociationMode && commitmentHandler.isToBeReleased()) {
			if (debugLevel > 0) System.err.println("PMStorageCommitmentSOPClassSCU: got PDU, now releasing association");
		
			m_association.release();
		}
	}
	
	protected void startSecondAssociationThread() {
		 // The server socket is bound here, before the request is sent, so a connection back
		 // cannot come before it. It is kept in a static field so later commitments on the same
		 // port reuse it. A different port closes the old socket and binds a new one.
		 synchronized (PMStorageCommitmentSOPClassSCU.class) {
			 try {
				 if (g_ServerSocket != null && g_NeventPort != m_NEventPort) {
					 try {
						 g_ServerSocket.close();
					 } catch (IOException ex) {
						 RxLogWriter.writeLogMsg("PMStorageCommitmentSOPClass:PMStorageCommitmentSOPClassSCU - server socket closing failed - " + ex.getMessage(), true);
					 }
					 g_ServerSocket = null;
				 }
				 if (g_ServerSocket == null || g_NeventPort != m_NEventPort) {
					 m_ServerSocket = new ServerSocket(m_NEventPort);
					 g_ServerSocket = m_ServerSocket;
					 g_NeventPort = m_NEventPort;
				 } else {
					 m_ServerSocket = g_ServerSocket;
				 }
			 } catch (IOException e) {
				 RxLogWriter.writeLogMsg("PMStorageCommitmentSOPClass:PMStorageCommitmentSOPClassSCU - N-Event server socket failed - " + e.getMessage(), true);
				 return;
			 }
		 }
		 Thread twoAssocModeThread = new Thread() {
			 public void run() {
			     Socket socket = null;
			     
			     try {
			         // Each thread accepts exactly one connection and blocks here with no timeout.
			         socket = m_ServerSocket.accept();
			         m_StatusReady = false;
			         int ourMaximumLengthReceived = 32768;
			         int socketReceiveBufferSize = 0;
			         int socketSendBufferSize = 0;

			         /*
			          * Create association from server receiving N-Event C-Store.
			          */
			         Association association = PMAssociationFactory.createNewAssociation(socket,m_CallingAETitle,null,null,
			        		 																	  ourMaximumLengthReceived,socketReceiveBufferSize,socketSendBufferSize);

			         byte usePresentationContextID = association.getSuitablePresentationContextID("1.2.840.10008.1.20.1");
			        	          
			         // The supplied reporter, or this instance when none was supplied, receives the
			         // status here.
			         PMStorageCommitmentReceivedHandler receivedHandler = new PMStorageCommitmentReceivedHandler(association,usePresentationContextID,
					        		m_Reporter,m_TwoAssociationMode, m_LoggingProxy);			        	          
			         
			         association.setReceivedDataHandler(receivedHandler);
			         
			         association.waitForPDataPDUsUntilHandlerReportsDone();
			         
			         if (receivedHandler.isToBeReleased())
			        	 association.release();
			     }
			     catch (Exception e) {
			    	 System.err.println(e);
			    	 RxLogWriter.writeLogMsg("PMStorageCommitmentSOPClass:PMStorageCommitmentSOPClassSCU - N-Event server socket failed - " + e.getMessage(), true);
			     }
			     finally {
			    	 // Only the accepted socket is closed. The listening socket stays open for
			    	 // reuse.
			    	 if (socket != null)
			    		 try {
							socket.close();
						} catch (IOException ex) {
				  	        RxLogWriter.writeLogMsg("PMStorageCommitmentSOPClass:PMStorageCommitmentSOPClassSCU - client socket closing failed - " + ex.getMessage(), true);
						}
					
			     }
			 }
		};
		twoAssocModeThread.start();
	}
	
	 /**
	  * transactionUID is not used. The status is written before the ready flag, so a poller that
	  * sees ready also sees the status.
	  */
	 public synchronized void setCommitmentStatus(String transactionUID, int status) {
		 m_CommitmentStatus = status;
		 m_StatusReady = true;
	 }
	 
	/**
	 * Polls every 100 ms, and commitmentTimeout is in seconds; for example, 30 allows up to 300
	 * polls. Interrupts are ignored. If nothing arrives, the initial 2 is returned.
	 */
	public int getCommitmentStatus(int commitmentTimeout) {
		int timeout = 0;
		while (!m_StatusReady && timeout < commitmentTimeout * 10) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// no handle
			}
			timeout ++;
		}
		return m_CommitmentStatus;
	}
	 
	public String getTransactionUID() {
		return m_TransactionUID;
	}
}
