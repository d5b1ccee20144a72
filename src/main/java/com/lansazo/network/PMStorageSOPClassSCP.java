/*
 * Serves one DICOM association on the thread that calls run. run builds the association from the
 * socket and the accepted AE title and address lists, creates a C-STORE activity, and then loops
 * until the peer releases or the link fails. At the end it records how the association ended. The
 * inner RequestHandler keeps each command and, once its data set (if any) has arrived, answers it.
 * For a C-STORE it writes the object into m_SavedImagesFolder, sends the response, and then tells
 * m_ReceivedObjectHandler about the file.
 */
package com.lansazo.network;

import java.io.File;
import java.net.Socket;
import java.util.List;
import java.util.Optional;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.FileMetaInformation;
import com.lansazo.dicom.TagFromName;
import com.lansazo.query.QueryResponseGeneratorFactory;
import com.lansazo.query.RetrieveResponseGeneratorFactory;

import ralradex.tools.RxLogWriter;

import valroro.service.DcmImage;
import valroro.tools.DicomCommandMessageUtil;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomActivity;

/**
 * Serves one incoming association: accepts it unless the calling AE title or address is filtered
 * out, stores each C-STORE into the folder (named by SOP instance UID) and tells the received
 * object handler, answers C-ECHO, and records the association as a DICOM activity. Other requests
 * (query, retrieve) are answered "SOP class not supported".
 */
public class PMStorageSOPClassSCP implements Runnable {

	/**
	 * Command field values of the two requests that can be answered with success; any other
	 * command keeps the default status.
	 */
	private static final int C_STORE_RQ = 0x0001;
	private static final int C_ECHO_RQ = 0x0030;

	private Socket m_Socket;
	private String m_CalledAETitle;
	private List<String> m_AcceptedCallingAETitles;
	private List<String> m_AcceptedCallingIPs;
	private int m_OurMaximumLengthReceived;
	private int m_SocketReceiveBufferSize;
	private int m_SocketSendBufferSize;
	private File m_SavedImagesFolder;
	private ReceivedObjectHandler m_ReceivedObjectHandler;
	private String[] m_AllowedTransferSyntaxes;
	private IImagingProxy m_ImagingProxy;

	/**
	 * @param printHandler print service: not offered, pass null
	 * @param printResponseGeneratorFactory print service: not offered, pass null
	 * @param queryResponseGeneratorFactory query service: not offered
	 * @param retrieveResponseGeneratorFactory retrieve service: not offered
	 * @param associationStatusHandler not used, pass null
	 * @param allowedTransferSyntaxes transfer syntaxes accepted, null for the uncompressed little endian ones
	 * @param imagingProxy where the DICOM activity is recorded, may be null
	 */
	public PMStorageSOPClassSCP(Socket socket, String calledAETitle, List<String> acceptedCallingAETitles, List<String> acceptedCallingIPs,
			int ourMaximumLengthReceived, int socketReceiveBufferSize, int socketSendBufferSize, File savedImagesFolder,
			ReceivedObjectHandler receivedObjectHandler, Object printHandler, Object printResponseGeneratorFactory,
			QueryResponseGeneratorFactory queryResponseGeneratorFactory, RetrieveResponseGeneratorFactory retrieveResponseGeneratorFactory,
			ApplicationEntityMap applicationEntityMap, Object associationStatusHandler, String[] allowedTransferSyntaxes, IImagingProxy imagingProxy) {
		m_Socket = socket;
		m_CalledAETitle = calledAETitle;
		m_AcceptedCallingAETitles = acceptedCallingAETitles;
		m_AcceptedCallingIPs = acceptedCallingIPs;
		m_OurMaximumLengthReceived = ourMaximumLengthReceived;
		m_SocketReceiveBufferSize = socketReceiveBufferSize;
		m_SocketSendBufferSize = socketSendBufferSize;
		m_SavedImagesFolder = savedImagesFolder;
		m_ReceivedObjectHandler = receivedObjectHandler;
		m_AllowedTransferSyntaxes = allowedTransferSyntaxes;
		m_ImagingProxy = imagingProxy;
	}

	public void run() {
		Association association;
		try {
			// Any exception during negotiation ends the thread with a log line and no activity
			// record.
			association = AssociationFactory.createNewAssociation(m_Socket, m_CalledAETitle, m_AcceptedCallingAETitles, m_AcceptedCallingIPs,
					m_AllowedTransferSyntaxes, m_OurMaximumLengthReceived, m_SocketReceiveBufferSize, m_SocketSendBufferSize);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("PMStorageSOPClassSCP: association not accepted: " + e.getMessage());
			return;
		}
		CDicomActivity activity = CDicomActivity.createActivity("C-STORE", association.getCallingAETitle(), association.getCalledAETitle(),
				association.getCallingAEHostName(), association.getCallingAEPort(), association.getCalledAEHostName(), association.getCalledAEPort(),
				0, null, null, null, 0, null);
		// The activity returned by insertDicomActivity replaces the local one, so the handler and
		// the final update both use it.
		if (m_ImagingProxy != null)
			activity = DcmImage.insertDicomActivity(activity, m_ImagingProxy);
		RequestHandler handler = new RequestHandler(association, activity);
		// transfer status: 0 running, 1 ended by release, 2 broken off
		int status = 2;
		try {
			association.setReceivedDataHandler(handler);
			// Each pass clears the done flag and then blocks until the handler has answered a
			// request; the loop ends only through an exception.
			for (;;) {
				handler.setDone(false);
				association.waitForPDataPDUsUntilHandlerReportsDone();
			}
		} catch (AReleaseException e) {
			status = 1;
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("PMStorageSOPClassSCP: association from " + association.getCallingAETitle() + " ended: " + e.getMessage());
		}
		// Runs after either ending, with status 1 or 2.
		DcmImage.updateActivityFinished(status, activity, m_ImagingProxy);
	}

	/** Answers each request as its last part comes in. */
	private class RequestHandler extends CompositeResponseHandler {

		private final Association m_Association;
		private final CDicomActivity m_Activity;
		private AttributeList m_Command;

		RequestHandler(Association association, CDicomActivity activity) {
			m_Association = association;
			m_Activity = activity;
			allowData = true;
		}

		/**
		 * The command is kept for answer. A command without a data set, such as C-ECHO, is
		 * answered at once; one with a data set waits for makeUseOfDataSet.
		 */
		protected void evaluateStatusAndSetSuccess(AttributeList command) {
			m_Command = command;
			if (Attribute.getSingleIntegerValueOrDefault(command, TagFromName.CommandDataSetType, 0) == DicomCommandMessageUtil.NO_DATA_SET)
				answer(null);
		}

		protected void makeUseOfDataSet(AttributeList data) {
			answer(data);
		}

		private void answer(AttributeList data) {
			int commandField = Attribute.getSingleIntegerValueOrDefault(m_Command, TagFromName.CommandField, 0);
			Attribute sopClass = m_Command.get(TagFromName.AffectedSOPClassUID);
			Attribute sopInstance = m_Command.get(TagFromName.AffectedSOPInstanceUID);
			String fileName = null;
			String transferSyntax = null;
			// Default answer for any unhandled command and for a C-STORE that arrived without
			// data.
			int status = 0x0122;
			try {
				if (commandField == C_ECHO_RQ) {
					status = 0;
				} else if (commandField == C_STORE_RQ && data != null) {
					// The transfer syntax negotiated for this presentation context is used both
					// for the file meta information and for writing.
					transferSyntax = m_Association.getTransferSyntaxForPresentationContextID(getPresentationContextIDUsed());
					// The SOP instance UID becomes the file name inside the folder.
					File file = new File(m_SavedImagesFolder, sopInstance.getSingleStringValueOrEmptyString());
					// The target's canonical parent must equal the canonical folder. A UID
					// containing path separators or ".." is refused and answered with the failure
					// status.
					if (!m_SavedImagesFolder.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
						throw new Exception("SOP instance UID is not a plain file name");
					fileName = file.getPath();
					FileMetaInformation.addFileMetaInformation(data, transferSyntax, m_Association.getCallingAETitle());
					data.write(fileName, transferSyntax, true, true);
					status = 0;
				}
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("PMStorageSOPClassSCP: " + fileName + " not stored", e);
				fileName = null;
				status = 0xA700;
			}
			// A response is built for every command. A missing class UID is passed as an empty
			// string and a missing instance UID as null. An empty Optional sends nothing, but the
			// request still counts as done.
			Optional<byte[]> response = DicomCommandMessageUtil.createResponseCommandMessage(commandField,
					sopClass != null ? sopClass.getSingleStringValueOrEmptyString() : "", sopInstance != null ? sopInstance.getSingleStringValueOrEmptyString() : null,
					Attribute.getSingleIntegerValueOrDefault(m_Command, TagFromName.MessageID, 0), status);
			try {
				if (response.isPresent())
					m_Association.send(getPresentationContextIDUsed(), response.get(), null);
				// The indication follows the response and only for a file that was written; if
				// sending fails, it is skipped.
				if (fileName != null)
					m_ReceivedObjectHandler.sendReceivedObjectIndication(fileName, transferSyntax, m_Association.getCallingAETitle(), m_Activity);
			} catch (Exception e) {
				RxLogWriter.writeLogMsg("PMStorageSOPClassSCP: request not answered", e);
			}
			// Set whatever happened, so the wait in run returns and the next request can come in.
			setDone(true);
		}
	}
}
