package valroro.tools;

import java.util.Optional;

import com.lansazo.dicom.Attribute;
import com.lansazo.dicom.AttributeFactory;
import com.lansazo.dicom.AttributeList;
import com.lansazo.dicom.TagFromName;
import com.lansazo.dicom.TransferSyntax;
import com.lansazo.network.IdentifierMessage;
import com.pixelmed.dicom.AttributeTag;

import ralradex.tools.RxLogWriter;

/** Encodes DICOM command messages (implicit VR little endian, with their group length). */
public class DicomCommandMessageUtil {

	/** Command set without data set. */
	public static final int NO_DATA_SET = 0x0101;

	private static int m_MessageID = 0;

	private static synchronized int nextMessageID() {
		m_MessageID = (m_MessageID + 1) & 0xffff;
		return m_MessageID;
	}

	/**
	 * An N-ACTION-RQ on the SOP instance; empty if it cannot be encoded.
	 *
	 * @param dataSetType NO_DATA_SET, else an action information data set follows
	 */
	public static Optional<byte[]> createNActionRequestCommandMessage(String requestedSOPClassUID, String requestedSOPInstanceUID, short dataSetType, short actionTypeID) {
		try {
			AttributeList list = new AttributeList();
			put(list, TagFromName.RequestedSOPClassUID, requestedSOPClassUID);
			put(list, TagFromName.CommandField, 0x0130);
			put(list, TagFromName.MessageID, nextMessageID());
			put(list, TagFromName.CommandDataSetType, dataSetType);
			put(list, TagFromName.RequestedSOPInstanceUID, requestedSOPInstanceUID);
			put(list, TagFromName.ActionTypeID, actionTypeID);
			return Optional.of(encode(list));
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("DicomCommandMessageUtil: N-ACTION-RQ not encoded", e);
			return Optional.empty();
		}
	}

	/**
	 * A response without data set (e.g. C-ECHO-RSP, C-STORE-RSP, N-EVENT-REPORT-RSP); empty if it
	 * cannot be encoded.
	 *
	 * @param commandField the request's command field; the response's is that with bit 15 set
	 * @param affectedSOPInstanceUID left out when null
	 */
	public static Optional<byte[]> createResponseCommandMessage(int commandField, String affectedSOPClassUID, String affectedSOPInstanceUID, int messageIDBeingRespondedTo, int status) {
		try {
			AttributeList list = new AttributeList();
			put(list, TagFromName.AffectedSOPClassUID, affectedSOPClassUID);
			put(list, TagFromName.CommandField, commandField | 0x8000);
			put(list, TagFromName.MessageIDBeingRespondedTo, messageIDBeingRespondedTo);
			put(list, TagFromName.CommandDataSetType, NO_DATA_SET);
			put(list, TagFromName.Status, status);
			if (affectedSOPInstanceUID != null)
				put(list, TagFromName.AffectedSOPInstanceUID, affectedSOPInstanceUID);
			return Optional.of(encode(list));
		} catch (Exception e) {
			RxLogWriter.writeLogMsg("DicomCommandMessageUtil: response not encoded", e);
			return Optional.empty();
		}
	}

	private static void put(AttributeList list, AttributeTag tag, String value) throws Exception {
		Attribute a = AttributeFactory.newAttribute(tag);
		a.addValue(value);
		list.put(a);
	}

	private static void put(AttributeList list, AttributeTag tag, int value) throws Exception {
		Attribute a = AttributeFactory.newAttribute(tag);
		a.addValue(value);
		list.put(a);
	}

	private static byte[] encode(AttributeList list) throws Exception {
		int groupLength = new IdentifierMessage(list, TransferSyntax.ImplicitVRLittleEndian).getBytes().length;
		put(list, TagFromName.CommandGroupLength, groupLength);
		return new IdentifierMessage(list, TransferSyntax.ImplicitVRLittleEndian).getBytes();
	}
}
