/*
 * Sends one MPPS N-CREATE or N-SET to a peer over a new association and returns the peer's
 * response status. The command set and the step's data set are encoded and sent one after the
 * other on the MPPS presentation context. The caller then waits until the response handler sees a
 * command and marks itself done. The association is released however the exchange ends.
 */
package valroro.service;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.Optional;
import java.util.Set;

import com.lansazo.network.Association;
import com.lansazo.network.PresentationContext;
import com.lansazo.network.PresentationContextListFactory;
import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeFactory;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomOutputStream;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.network.CompositeResponseHandler;

import valroro.pmnetwork.PMAssociationFactory;

import sellemex.types.CDicomAe;

/**
 * Modality performed procedure step SCU: creates (N-CREATE) and updates (N-SET) a step at the
 * peer that tracks the examinations.
 */
public class DcmMppsScu {

	public static final int N_SET = 0x0120;
	public static final int N_CREATE = 0x0140;

	public static final String MPPS_SOP_CLASS = "1.2.840.10008.3.1.2.3.3";

	/** Status of a response that did not come. */
	public static final int STATUS_NO_RESPONSE = -1;

	/**
	 * Sends the step's attributes to the peer.
	 *
	 * @param command N_CREATE or N_SET
	 * @param sopInstanceUID the step's instance UID (given by this side on N-CREATE)
	 * @return the status of the peer's response (0: success)
	 */
	public static int send(int command, CDicomAe ae, String callingAETitle, String sopInstanceUID, AttributeList step) throws Exception {
		LinkedList<PresentationContext> contexts = PresentationContextListFactory.createNewPresentationContextList(Set.of(MPPS_SOP_CLASS), 0, false, true,
				false, new String[] { TransferSyntax.ExplicitVRLittleEndian, TransferSyntax.ImplicitVRLittleEndian });
		// With no TLS context and no proxies, this association goes over plain TCP.
		Association association = PMAssociationFactory.createNewAssociationInitiator(ae, callingAETitle, contexts, null, Optional.empty(), Optional.empty());
		try {
			byte context = association.getSuitablePresentationContextID(MPPS_SOP_CLASS);
			ResponseHandler handler = new ResponseHandler();
			association.setReceivedDataHandler(handler);
			association.send(context, command(command, sopInstanceUID), null);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// The data set uses the transfer syntax negotiated for the context, which may be
			// explicit or implicit VR.
			step.write(new DicomOutputStream(data, null, association.getTransferSyntaxForPresentationContextID(context)));
			association.send(context, null, data.toByteArray());
			association.waitForPDataPDUsUntilHandlerReportsDone();
			// If the response had no Status, this is STATUS_NO_RESPONSE.
			return handler.m_Status;
		} finally {
			association.release();
		}
	}

	/** The request's command set (implicit VR little endian, with its group length). */
	private static byte[] command(int command, String sopInstanceUID) throws Exception {
		AttributeList list = new AttributeList();
		boolean create = command == N_CREATE;
		// N-CREATE names the affected SOP class and instance, and N-SET names the requested ones.
		put(list, create ? TagFromName.AffectedSOPClassUID : TagFromName.RequestedSOPClassUID, MPPS_SOP_CLASS);
		put(list, TagFromName.CommandField, command);
		// Uses the low 15 bits of the clock, so the ID is always between 0 and 32767.
		put(list, TagFromName.MessageID, (int) (System.nanoTime() & 0x7fff));
		// 0x0000 marks that a data set follows the command.
		put(list, TagFromName.CommandDataSetType, 0x0000);
		put(list, create ? TagFromName.AffectedSOPInstanceUID : TagFromName.RequestedSOPInstanceUID, sopInstanceUID);
		// Pass 0 encodes the list without the group length, so its size is exactly the length of
		// the other elements. That size is stored as the group length, and pass 1 encodes again
		// with it. For example, 120 bytes of elements give a group length of 120 and a 132-byte
		// result.
		for (int pass = 0;; pass++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			list.write(new DicomOutputStream(bytes, null, TransferSyntax.ImplicitVRLittleEndian));
			if (pass == 1)
				return bytes.toByteArray();
			put(list, new AttributeTag(0x0000, 0x0000), bytes.size());
		}
	}

	private static void put(AttributeList list, AttributeTag tag, Object value) throws Exception {
		Attribute a = AttributeFactory.newAttribute(tag);
		// Only String and Integer values are handled, and any other value fails the cast.
		if (value instanceof String)
			a.addValue((String) value);
		else
			a.addValue((Integer) value);
		list.put(a);
	}

	private static class ResponseHandler extends CompositeResponseHandler {

		private int m_Status = STATUS_NO_RESPONSE;

		ResponseHandler() {
			allowData = true;
		}

		@Override
		protected void evaluateStatusAndSetSuccess(AttributeList list) {
			m_Status = Attribute.getSingleIntegerValueOrDefault(list, TagFromName.Status, STATUS_NO_RESPONSE);
			success = m_Status == 0;
			// Done on the first command received, so waiting on the association ends with this
			// response.
			setDone(true);
		}
	}
}
