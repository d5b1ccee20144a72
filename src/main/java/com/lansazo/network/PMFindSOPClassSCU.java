package com.lansazo.network;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.DicomException;
import com.lansazo.dicom.TagFromName;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;

import ralradex.types.RomexisKeyStoreException;

import valroro.pmnetwork.PMAssociationFactory;
import valroro.types.IDicomResponseLogger;

import sellemex.types.CDicomAe;

/**
 * Opens an association, sends one C-FIND and blocks until the final response arrives, all inside
 * the constructor.
 */
public class PMFindSOPClassSCU {
		
	private class CFindResponseHandler extends CompositeResponseHandler {
    
		private IdentifierHandler identifierHandler;
		
		CFindResponseHandler(IdentifierHandler identifierHandler) {
			this.identifierHandler = identifierHandler;
			// Enables delivery of data sets to makeUseOfDataSet, which is where matching
			// identifiers arrive.
			this.allowData = true;
		}

		protected void evaluateStatusAndSetSuccess(AttributeList list) {
			// A missing Status reads as 0xffff. That is neither success nor pending, so it ends
			// the wait.
			final int status = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, 0xffff);
			success = (status == 0);
			// pending statuses keep the handler waiting for further responses
			if (status != 0xff00 && status != 0xff01) {
				setDone(true);
			}
		}
                
		protected void makeUseOfDataSet(AttributeList list) {
			try {
				identifierHandler.doSomethingWithIdentifier(list);
			} catch (DicomException e) {
				e.printStackTrace(System.err);
			}
		}
	}
    
	/**
	 * <p>Open an association with an SCP and perform a C-FIND request, and process the response.</p>
	 *
	 * @param	calledAe		remote application entity
	 * @param	callingAETitle	Application Entity title of the local client to use when connecting
	 * @param	affectedSOPClass	
	 * @param	identifier
	 * @param	identifierHandler		performs some function on each response received
	 * @param	debugLevel
	 * @param	rspLogger
	 * @throws	DicomNetworkException
	 * @throws	DicomException
	 * @throws	IOException
	 * @throws	NullPointerException
	 * @throws	RomexisKeyStoreException
	 */
	public PMFindSOPClassSCU(CDicomAe calledAe,String callingAETitle,String affectedSOPClass,AttributeList identifier, IdentifierHandler identifierHandler,int debugLevel, IDicomResponseLogger rspLogger) throws DicomNetworkException, DicomException, IOException, NullPointerException, RomexisKeyStoreException {
		
		if (debugLevel > 0) System.err.println("FindSOPClassSCU(): request identifier");
		if (debugLevel > 0) System.err.print(identifier);
		
		Set<String> setOfSOPClassUIDs = new HashSet<String>();
		setOfSOPClassUIDs.add(affectedSOPClass);
		int compressionLevel = 0;
		// Only the single affectedSOPClass is proposed, with transfer syntaxes taken from the
		// called AE.
		LinkedList<PresentationContext> presentationContexts = PresentationContextListFactory.createNewPresentationContextList(setOfSOPClassUIDs,compressionLevel,false,true,false, calledAe.getTransferSyntaxes(true));

		Association association = PMAssociationFactory.createNewAssociationInitiator(calledAe,callingAETitle,presentationContexts, null,Optional.empty(), Optional.empty());
		if (debugLevel > 0) System.err.println(association);

		// Both the command and the identifier go on this context, and the identifier is encoded in
		// its transfer syntax.
		byte usePresentationContextID = association.getSuitablePresentationContextID(affectedSOPClass);
		if (debugLevel > 0) System.err.println("Using context ID "+usePresentationContextID);
		
		byte[] cFindRequestCommandMessage = new CFindRequestCommandMessage(affectedSOPClass).getBytes();
		byte[] cFindIdentifier = new IdentifierMessage(identifier,association.getTransferSyntaxForPresentationContextID(usePresentationContextID)).getBytes();
			
		CFindResponseHandler cFindResponseHandler = new CFindResponseHandler(identifierHandler);
		// The handler must be installed before sending so that no response arrives unhandled.
		association.setReceivedDataHandler(cFindResponseHandler);
	
		// The command is sent before the identifier data set, as a separate send, because the
		// receiver reads the command first.
		association.send(usePresentationContextID,cFindRequestCommandMessage,null);
		association.send(usePresentationContextID,null,cFindIdentifier);
	
		if (debugLevel > 0) System.err.println("FindSOPClassSCU: waiting for PDUs");
			
		// AReleaseException from the wait or the release is swallowed, so the constructor still
		// returns normally.
		try {
			association.waitForPDataPDUsUntilHandlerReportsDone();
			if (debugLevel > 0) System.err.println("FindSOPClassSCU: got PDU, now releasing association");
        
			association.release();
        
		}
		catch (AReleaseException e) {
		}
	}
}
