/*
 * Receives what a storage commitment SCP sends back on an association and turns it into one call
 * to the reporter. The N-ACTION-RSP either ends the exchange at once when its status is not 0, or,
 * on success, leaves it waiting for the N-EVENT-REPORT-RQ. The event report's command is kept
 * until its data set arrives, or is answered at once when no data set follows. In two-association
 * mode the handler is done after a good N-ACTION-RSP, and release is never asked for.
 */
package valroro.pmdicom;

import java.util.Optional;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.TagFromName;
import com.lansazo.network.Association;
import com.lansazo.network.CompositeResponseHandler;
import com.lansazo.utils.RxDBLogWriter;

import ralradex.tools.RxLogWriter;

import valroro.tools.DicomCommandMessageUtil;

import romexis_lib_proxy.iserver.IRomexisProxy;

/**
 * Handles what a storage commitment SCP sends: the N-ACTION-RSP to the request and the
 * N-EVENT-REPORT-RQ with the result, which it answers and hands to the reporter. In two
 * association mode the result comes on a second association and neither is released here.
 */
public class PMStorageCommitmentReceivedHandler extends CompositeResponseHandler {

	private static final int N_EVENT_REPORT_RQ = 0x0100;
	private static final int N_ACTION_RSP = 0x8130;

	private final Association m_Association;
	private final byte m_PresentationContextID;
	private final PMIStorageCommitmentReporter m_Reporter;
	private final boolean m_TwoAssociationMode;
	private final IRomexisProxy m_LoggingProxy;
	private AttributeList m_EventReport;

	public PMStorageCommitmentReceivedHandler(Association association, byte presentationContextID, PMIStorageCommitmentReporter reporter,
			boolean twoAssociationMode, IRomexisProxy loggingProxy) {
		m_Association = association;
		m_PresentationContextID = presentationContextID;
		m_Reporter = reporter;
		m_TwoAssociationMode = twoAssociationMode;
		m_LoggingProxy = loggingProxy;
		// Lets data sets reach makeUseOfDataSet, where the event report's data set is handled.
		allowData = true;
	}

	protected void evaluateStatusAndSetSuccess(AttributeList command) {
		int commandField = Attribute.getSingleIntegerValueOrDefault(command, TagFromName.CommandField, 0);
		if (commandField == N_ACTION_RSP) {
			// A response without a Status is treated as 0xffff, so it counts as a failure.
			status = Attribute.getSingleIntegerValueOrDefault(command, TagFromName.Status, 0xffff);
			success = status == 0;
			log("Storage commitment request answered with status 0x" + Integer.toHexString(status), success ? 0 : 2);
			if (!success) {
				// A refused request has no transaction, so the reporter gets null and status 1.
				m_Reporter.setCommitmentStatus(null, 1);
				setRelease(!m_TwoAssociationMode);
				setDone(true);
			} else if (m_TwoAssociationMode) {
				setDone(true);
			}
		} else if (commandField == N_EVENT_REPORT_RQ) {
			m_EventReport = command;
			// An event report without a data set is answered at once with an empty list, so its
			// transaction UID is null and only the event type decides the result.
			if (Attribute.getSingleIntegerValueOrDefault(command, TagFromName.CommandDataSetType, DicomCommandMessageUtil.NO_DATA_SET) == DicomCommandMessageUtil.NO_DATA_SET)
				answerEventReport(new AttributeList());
		} else {
			log("Storage commitment: unexpected command 0x" + Integer.toHexString(commandField), 2);
		}
	}

	protected void makeUseOfDataSet(AttributeList data) {
		// Data that arrives without a pending event report is ignored.
		if (m_EventReport != null)
			answerEventReport(data);
	}

	/** Event type 1 reports every instance committed, 2 some failed (listed in the failed SOP sequence). */
	private void answerEventReport(AttributeList data) {
		int eventType = Attribute.getSingleIntegerValueOrDefault(m_EventReport, TagFromName.EventTypeID, 0);
		Attribute transaction = data.get(TagFromName.TransactionUID);
		String transactionUID = transaction != null ? transaction.getSingleStringValueOrNull() : null;
		// Only event type 1 without a failed SOP sequence gives 0; event type 2, or type 1 that
		// still lists failures, gives 1.
		int result = eventType == 1 && data.get(TagFromName.FailedSOPSequence) == null ? 0 : 1;
		Optional<byte[]> response = DicomCommandMessageUtil.createResponseCommandMessage(N_EVENT_REPORT_RQ,
				m_EventReport.get(TagFromName.AffectedSOPClassUID).getSingleStringValueOrEmptyString(),
				m_EventReport.get(TagFromName.AffectedSOPInstanceUID).getSingleStringValueOrNull(),
				Attribute.getSingleIntegerValueOrDefault(m_EventReport, TagFromName.MessageID, 0), 0);
		// A send failure is only logged, and the reporter is still told the result.
		try {
			if (response.isPresent())
				m_Association.send(m_PresentationContextID, response.get(), null);
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("PMStorageCommitmentReceivedHandler: N-EVENT-REPORT-RSP not sent", e);
		}
		log("Storage commitment " + transactionUID + (result == 0 ? ": all instances committed" : ": instances not committed"), result == 0 ? 0 : 2);
		m_Reporter.setCommitmentStatus(transactionUID, result);
		// Clearing the kept command keeps a later data set from being taken as this report.
		m_EventReport = null;
		setRelease(!m_TwoAssociationMode);
		setDone(true);
	}

	private void log(String msg, int severity) {
		if (m_LoggingProxy != null)
			RxDBLogWriter.writeLogMsg(m_LoggingProxy, msg, severity, 0, null);
		else
			RxLogWriter.writeLogMsg(msg);
	}
}
