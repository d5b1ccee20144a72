// Stand-in for the peer that tracks performed examinations (modality performed procedure step SCP; no served program answers N-CREATE and N-SET of MPPS): keeps each step as a DICOM file in its folder.
package standin.pacs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import com.lansazo.dicom.AttributeList;
import com.lansazo.network.AReleaseException;
import com.lansazo.network.Association;
import com.lansazo.network.AssociationFactory;
import com.lansazo.network.CompositeResponseHandler;
import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomOutputStream;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

/**
 * MPPS SCP: N-CREATE stores a new step (refused when the instance exists), N-SET updates a step
 * that is still IN PROGRESS (refused for an unknown one or one already COMPLETED or DISCONTINUED).
 * Each step is the file "instance UID.dcm" in the folder.
 */
public class MppsSCP implements Runnable {

	private static final String SOP_CLASS = "1.2.840.10008.3.1.2.3.3";
	private static final AttributeTag STATUS = new AttributeTag(0x0040, 0x0252);

	private static final int SUCCESS = 0x0000;
	private static final int PROCESSING_FAILURE = 0x0110;
	private static final int DUPLICATE_INSTANCE = 0x0111;
	private static final int NO_SUCH_INSTANCE = 0x0112;

	private final ServerSocket m_ServerSocket;
	private final String m_AETitle;
	private final File m_Folder;

	public MppsSCP(int port, String aeTitle, File folder) throws IOException {
		m_ServerSocket = new ServerSocket(port);
		m_AETitle = aeTitle;
		m_Folder = folder;
		m_Folder.mkdirs();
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

	/** The stored step, or null. */
	public com.pixelmed.dicom.AttributeList getStep(String sopInstanceUID) throws Exception {
		File f = new File(m_Folder, sopInstanceUID + ".dcm");
		if (!f.isFile())
			return null;
		com.pixelmed.dicom.AttributeList list = new com.pixelmed.dicom.AttributeList();
		list.read(f.getPath());
		return list;
	}

	private void serve(Socket socket) {
		try {
			Association association = AssociationFactory.createNewAssociation(socket, m_AETitle, null, null, null,
					AssociationFactory.getDefaultMaximumLengthReceived(), AssociationFactory.getDefaultReceiveBufferSize(), AssociationFactory.getDefaultSendBufferSize());
			for (;;) {
				Handler handler = new Handler(association);
				association.setReceivedDataHandler(handler);
				association.waitForPDataPDUsUntilHandlerReportsDone();
			}
		} catch (AReleaseException e) {
			// released by the caller
		} catch (Exception e) {
			System.err.println("MppsSCP: " + e);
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
		}

		protected void makeUseOfDataSet(AttributeList data) {
			try {
				int field = Attribute.getSingleIntegerValueOrDefault(m_Command, TagFromName.CommandField, 0);
				boolean create = field == 0x0140;
				String uid = Attribute.getSingleStringValueOrEmptyString(m_Command, create ? TagFromName.AffectedSOPInstanceUID : TagFromName.RequestedSOPInstanceUID);
				// Every command other than N-CREATE is handled as an N-SET, and the requested SOP
				// class is never checked, whereas a DICOM SCP answers an operation or SOP class it
				// does not support with a refusal status.
				int status = create ? create(uid, data.getList()) : set(uid, data.getList());
				int messageID = Attribute.getSingleIntegerValueOrDefault(m_Command, TagFromName.MessageID, 0);
				m_Association.send(getPresentationContextIDUsed(), response(field | 0x8000, messageID, status, uid), null);
			} catch (Exception e) {
				System.err.println("MppsSCP: " + e);
			}
			setDone(true);
		}
	}

	private synchronized int create(String uid, com.pixelmed.dicom.AttributeList data) throws Exception {
		// N-CREATE stores whatever data set arrives, with no check that its step status is IN
		// PROGRESS as MPPS requires, so a step created in another state is refused by every later
		// N-SET.
		if (uid.isEmpty() || getStep(uid) != null)
			return DUPLICATE_INSTANCE;
		store(uid, data);
		return SUCCESS;
	}

	private synchronized int set(String uid, com.pixelmed.dicom.AttributeList data) throws Exception {
		com.pixelmed.dicom.AttributeList step = getStep(uid);
		if (step == null)
			return NO_SUCH_INSTANCE;
		if (!"IN PROGRESS".equals(Attribute.getSingleStringValueOrEmptyString(step, STATUS)))
			return PROCESSING_FAILURE;
		step.putAll(data);
		store(uid, step);
		return SUCCESS;
	}

	private void store(String uid, com.pixelmed.dicom.AttributeList step) throws Exception {
		step.removeGroupLengthAttributes();
		step.removeMetaInformationHeaderAttributes();
		FileMetaInformation.addFileMetaInformation(step, SOP_CLASS, uid, TransferSyntax.ExplicitVRLittleEndian, m_AETitle);
		step.write(new File(m_Folder, uid + ".dcm").getPath(), TransferSyntax.ExplicitVRLittleEndian, true, true);
	}

	/** The response's command set, with its group length. */
	private static byte[] response(int commandField, int messageID, int status, String uid) throws Exception {
		com.pixelmed.dicom.AttributeList list = new com.pixelmed.dicom.AttributeList();
		put(list, TagFromName.AffectedSOPClassUID, SOP_CLASS);
		put(list, TagFromName.CommandField, commandField);
		put(list, TagFromName.MessageIDBeingRespondedTo, messageID);
		put(list, TagFromName.CommandDataSetType, 0x0101);
		put(list, TagFromName.Status, status);
		put(list, TagFromName.AffectedSOPInstanceUID, uid);
		for (int pass = 0;; pass++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			list.write(new DicomOutputStream(bytes, null, TransferSyntax.ImplicitVRLittleEndian));
			if (pass == 1)
				return bytes.toByteArray();
			put(list, new AttributeTag(0x0000, 0x0000), bytes.size());
		}
	}

	private static void put(com.pixelmed.dicom.AttributeList list, AttributeTag tag, Object value) throws Exception {
		Attribute a = AttributeFactory.newAttribute(tag);
		if (value instanceof String)
			a.addValue((String) value);
		else
			a.addValue((Integer) value);
		list.put(a);
	}

	/** Arguments: port, AE title, folder of the steps. */
	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("Arguments: port aeTitle folder");
			return;
		}
		new MppsSCP(Integer.parseInt(args[0]), args[1], new File(args[2])).run();
	}
}
