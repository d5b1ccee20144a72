// Stand-in for a PACS that answers storage commitment (no served program does): commits the instances whose files it holds.
package standin.pacs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import com.lansazo.dicom.AttributeList;
import com.lansazo.network.AReleaseException;
import com.lansazo.network.Association;
import com.lansazo.network.AssociationFactory;
import com.lansazo.network.CompositeResponseHandler;
import com.lansazo.network.PresentationContextListFactory;
import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomDictionary;
import com.pixelmed.dicom.DicomOutputStream;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

/**
 * Storage commitment SCP: answers each N-ACTION-RQ and reports with an N-EVENT-REPORT-RQ which of
 * the referenced instances it holds (a file named by the SOP instance UID in its folder), on the
 * same association, or on a new one to the caller's host and event port when one is set.
 */
public class StorageCommitmentSCP implements Runnable {

	private static final String SOP_CLASS = "1.2.840.10008.1.20.1";
	private static final String SOP_INSTANCE = "1.2.840.10008.1.20.1.1";

	private final ServerSocket m_ServerSocket;
	private final String m_AETitle;
	private final File m_Folder;
	private final int m_EventPort;

	/**
	 * @param eventPort port of the caller's second association for the report, 0 to report on the first
	 */
	public StorageCommitmentSCP(int port, String aeTitle, File folder, int eventPort) throws IOException {
		m_ServerSocket = new ServerSocket(port);
		m_AETitle = aeTitle;
		m_Folder = folder;
		m_EventPort = eventPort;
	}

	public void run() {
		while (!m_ServerSocket.isClosed()) {
			try {
				Socket socket = m_ServerSocket.accept();
				new Thread(() -> serve(socket)).start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	public void close() throws IOException {
		m_ServerSocket.close();
	}

	private void serve(Socket socket) {
		try {
			Association association = AssociationFactory.createNewAssociation(socket, m_AETitle, null, null, null,
					AssociationFactory.getDefaultMaximumLengthReceived(), AssociationFactory.getDefaultReceiveBufferSize(), AssociationFactory.getDefaultSendBufferSize());
			Handler handler = new Handler(association);
			association.setReceivedDataHandler(handler);
			for (;;) {
				handler.setDone(false);
				association.waitForPDataPDUsUntilHandlerReportsDone();
			}
		} catch (AReleaseException e) {
			// released by the caller
		} catch (Exception e) {
			System.err.println("StorageCommitmentSCP: " + e);
		}
	}

	private class Handler extends CompositeResponseHandler {

		private final Association m_Association;
		private com.pixelmed.dicom.AttributeList m_Command;

		Handler(Association association) {
			m_Association = association;
			allowData = true;
		}

		protected void evaluateStatusAndSetSuccess(AttributeList command) {
			m_Command = command.getList();
			// an N-EVENT-REPORT-RSP ends the exchange
			if (Attribute.getSingleIntegerValueOrDefault(m_Command, TagFromName.CommandField, 0) != 0x0130)
				setDone(true);
		}

		protected void makeUseOfDataSet(AttributeList data) {
			try {
				byte context = getPresentationContextIDUsed();
				int messageID = Attribute.getSingleIntegerValueOrDefault(m_Command, TagFromName.MessageID, 0);
				// The N-ACTION request is answered with success before any instance is looked at,
				// and its SOP class and contents are not checked; the result is carried only by
				// the event report that follows.
				m_Association.send(context, command(0x8130, "MessageIDBeingRespondedTo", messageID, "Status", 0), null);
				com.pixelmed.dicom.AttributeList report = new com.pixelmed.dicom.AttributeList();
				report.put(data.getList().get(tag("TransactionUID")));
				SequenceAttribute committed = new SequenceAttribute(TagFromName.ReferencedSOPSequence);
				SequenceAttribute failed = new SequenceAttribute(tag("FailedSOPSequence"));
				SequenceAttribute referenced = (SequenceAttribute) data.getList().get(TagFromName.ReferencedSOPSequence);
				for (int i = 0; i < referenced.getNumberOfItems(); i++) {
					com.pixelmed.dicom.AttributeList item = referenced.getItem(i).getAttributeList();
					String uid = Attribute.getSingleStringValueOrEmptyString(item, TagFromName.ReferencedSOPInstanceUID);
					// An instance counts as held whenever a file named by its instance UID exists
					// in the folder; neither the file's content nor the referenced SOP class is
					// compared, so a file of any kind commits it.
					if (new File(m_Folder, uid).isFile()) {
						committed.addItem(item);
					} else {
						Attribute reason = AttributeFactory.newAttribute(tag("FailureReason"));
						// Every instance that is not held gets this same failure reason, whatever
						// the cause.
						reason.addValue(0x0112);
						item.put(reason);
						failed.addItem(item);
					}
				}
				if (committed.getNumberOfItems() > 0)
					report.put(committed);
				if (failed.getNumberOfItems() > 0)
					report.put(failed);
				int eventType = failed.getNumberOfItems() > 0 ? 2 : 1;
				Association target = m_Association;
				if (m_EventPort > 0) {
					target = AssociationFactory.createNewAssociation(m_Association.getCallingAEHostName(), m_EventPort, m_Association.getCallingAETitle(), m_AETitle,
							PresentationContextListFactory.createNewPresentationContextList(Collections.singleton(SOP_CLASS), 0, false, true, false,
									new String[] { TransferSyntax.ImplicitVRLittleEndian }), null);
					context = target.getSuitablePresentationContextID(SOP_CLASS);
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				report.write(new DicomOutputStream(bytes, null, target.getTransferSyntaxForPresentationContextID(context)));
				target.send(context, command(0x0100, "MessageID", messageID, "EventTypeID", eventType), bytes.toByteArray());
				if (target != m_Association) {
					Handler handler = new Handler(target);
					target.setReceivedDataHandler(handler);
					// The caller's N-EVENT-REPORT response is awaited, but its status is never
					// read, and the association is released whatever that status is.
					target.waitForPDataPDUsUntilHandlerReportsDone();
					target.release();
				}
			} catch (Exception e) {
				System.err.println("StorageCommitmentSCP: " + e);
			}
			setDone(true);
		}
	}

	private static AttributeTag tag(String name) {
		return DicomDictionary.StandardDictionary.getTagFromName(name);
	}

	/** A command of the storage commitment SOP instance, with two numbers named by the dictionary; a data set follows N-EVENT-REPORT-RQ. */
	private static byte[] command(int commandField, String name1, int value1, String name2, int value2) throws Exception {
		com.pixelmed.dicom.AttributeList list = new com.pixelmed.dicom.AttributeList();
		put(list, "AffectedSOPClassUID", SOP_CLASS);
		put(list, "AffectedSOPInstanceUID", SOP_INSTANCE);
		put(list, "CommandField", commandField);
		put(list, "CommandDataSetType", commandField == 0x0100 ? 0x0000 : 0x0101);
		put(list, name1, value1);
		put(list, name2, value2);
		for (int pass = 0; pass < 2; pass++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			list.write(new DicomOutputStream(bytes, null, TransferSyntax.ImplicitVRLittleEndian));
			if (pass == 1)
				return bytes.toByteArray();
			put(list, "CommandGroupLength", bytes.size());
		}
		return null;
	}

	private static void put(com.pixelmed.dicom.AttributeList list, String name, Object value) throws Exception {
		Attribute a = AttributeFactory.newAttribute(tag(name));
		if (value instanceof String)
			a.addValue((String) value);
		else
			a.addValue((Integer) value);
		list.put(a);
	}

	/** Arguments: port, AE title, folder of held instances [, event port of the callers]. */
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("Arguments: port aeTitle folder [eventPort]");
			return;
		}
		new StorageCommitmentSCP(Integer.parseInt(args[0]), args[1], new File(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 0).run();
	}
}
