/*
 * Drives a DICOM basic print exchange over one association. The constructor negotiates the print
 * meta SOP class and keeps the accepted presentation context and transfer syntax. print() then
 * sends requests through request() in a fixed order. It creates one film session first. For each
 * page it creates a film box that references that session, sends the page's grayscale pixels by
 * N-SET to the image box named in the film box response, prints the film box by N-ACTION and
 * deletes it. The session is deleted last, and each request installs a fresh Response handler,
 * waits on it and throws on a failure status.
 */
package valroro.service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;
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
import com.pixelmed.dicom.IntegerStringAttribute;
import com.pixelmed.dicom.OtherByteAttribute;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.ShortTextAttribute;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.dicom.UnsignedShortAttribute;
import com.pixelmed.network.AssociationOutputStream;
import com.pixelmed.network.CompositeResponseHandler;
import com.pixelmed.network.PDataPDU;
import com.pixelmed.network.PresentationDataValue;

import sellemex.types.CDicomAe;
import valroro.pmnetwork.PMAssociationFactory;
import valroro.tools.DicomCommandMessageUtil;

/**
 * DICOM print SCU (basic grayscale print management): one film session, each page a film of one
 * image box (8-bit grayscale), printed and deleted in turn.
 */
public class DcmPrintScu {

	public static final String PRINT_META_SOP_CLASS = "1.2.840.10008.5.1.1.9";
	private static final String FILM_SESSION = "1.2.840.10008.5.1.1.1";
	private static final String FILM_BOX = "1.2.840.10008.5.1.1.2";
	private static final String IMAGE_BOX = "1.2.840.10008.5.1.1.4";
	/**
	 * Command field values put into each request's command set; request() chooses between the
	 * Affected and Requested tags and adds the extra N-ACTION element based on them.
	 */
	private static final int N_SET = 0x0120, N_ACTION = 0x0130, N_CREATE = 0x0140, N_DELETE = 0x0150;

	private final Association m_Association;
	/**
	 * Presentation context ID accepted for the print meta SOP class; every command and data set of
	 * this exchange goes on it.
	 */
	private final byte m_Context;
	/**
	 * Transfer syntax accepted for that context, used to encode outgoing data sets and to parse
	 * incoming ones; command sets are always implicit VR little endian.
	 */
	private final String m_TransferSyntax;
	/**
	 * Counts the requests on this association; it is pre-incremented, so the first request carries
	 * message ID 1.
	 */
	private int m_MessageID;

	private DcmPrintScu(CDicomAe ae, String callingAETitle) throws Exception {
		// Offers the print meta SOP class with explicit and then implicit VR little endian, and
		// the peer accepts one of them.
		LinkedList<PresentationContext> contexts = PresentationContextListFactory.createNewPresentationContextList(Set.of(PRINT_META_SOP_CLASS), 0, false,
				true, false, new String[] { TransferSyntax.ExplicitVRLittleEndian, TransferSyntax.ImplicitVRLittleEndian });
		m_Association = PMAssociationFactory.createNewAssociationInitiator(ae, callingAETitle, contexts, null, Optional.empty(), Optional.empty());
		// If no context was accepted for the class, these lookups throw; the association is
		// released before rethrowing because no caller holds an instance that could release it.
		try {
			m_Context = m_Association.getSuitablePresentationContextID(PRINT_META_SOP_CLASS);
			m_TransferSyntax = m_Association.getTransferSyntaxForPresentationContextID(m_Context);
		} catch (Exception e) {
			m_Association.release();
			throw e;
		}
	}

	/** Prints the pages on the printer of the AE, a film each. */
	public static void print(CDicomAe ae, String callingAETitle, List<BufferedImage> pages) throws Exception {
		// The constructor opens the association, and the finally block below releases it whether
		// every page prints or a request throws partway through.
		DcmPrintScu scu = new DcmPrintScu(ae, callingAETitle);
		try {
			AttributeList session = new AttributeList();
			session.put(attribute(new IntegerStringAttribute(new AttributeTag(0x2000, 0x0010)), "1"));
			// The session UID is read from the Affected SOP Instance UID of the N-CREATE response
			// command and is referenced by every film box and by the final delete.
			String sessionUID = scu.request(N_CREATE, FILM_SESSION, null, session).getAffectedSOPInstanceUID();
			// An empty page list still creates the session and then deletes it.
			for (BufferedImage page : pages) {
				AttributeList film = new AttributeList();
				// The display format value "STANDARD\\1,1" goes with the single image box that
				// imageBox() fills at position 1.
				film.put(attribute(new ShortTextAttribute(new AttributeTag(0x2010, 0x0010)), "STANDARD\\1,1"));
				// The film box points back to the session through one sequence item that holds the
				// session's SOP class and instance UID.
				SequenceAttribute ref = new SequenceAttribute(new AttributeTag(0x2010, 0x0500));
				AttributeList item = new AttributeList();
				put(item, TagFromName.ReferencedSOPClassUID, FILM_SESSION);
				put(item, TagFromName.ReferencedSOPInstanceUID, sessionUID);
				ref.addItem(item);
				film.put(ref);
				Response created = scu.request(N_CREATE, FILM_BOX, null, film);
				// The N-CREATE response data set holds the sequence of image boxes made for this
				// film; only its first item is read, and with one box per film that is the page's
				// box.
				SequenceAttribute boxes = (SequenceAttribute) created.m_Data.get(new AttributeTag(0x2010, 0x0510));
				String boxUID = Attribute.getSingleStringValueOrNull(boxes.getItem(0).getAttributeList(), TagFromName.ReferencedSOPInstanceUID);
				// Order matters: the pixels must be set before the N-ACTION prints the film box,
				// and the film box is deleted only after printing, using the UID from its own
				// create response.
				scu.request(N_SET, IMAGE_BOX, boxUID, imageBox(page));
				scu.request(N_ACTION, FILM_BOX, created.getAffectedSOPInstanceUID(), null);
				scu.request(N_DELETE, FILM_BOX, created.getAffectedSOPInstanceUID(), null);
			}
			scu.request(N_DELETE, FILM_SESSION, sessionUID, null);
		} finally {
			scu.m_Association.release();
		}
	}

	/** The image box of position 1 with the page as 8-bit grayscale pixels. */
	private static AttributeList imageBox(BufferedImage page) throws Exception {
		int w = page.getWidth(), h = page.getHeight();
		// Drawing onto a TYPE_BYTE_GRAY image converts any source pixel type to one 8-bit sample
		// per pixel, which is why the attributes below can fix 8 bits allocated and stored with
		// high bit 7.
		BufferedImage gray = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		gray.getGraphics().drawImage(page, 0, 0, null);
		AttributeList pixels = new AttributeList();
		put(pixels, TagFromName.SamplesPerPixel, 1);
		put(pixels, TagFromName.PhotometricInterpretation, "MONOCHROME2");
		put(pixels, TagFromName.Rows, h);
		put(pixels, TagFromName.Columns, w);
		put(pixels, TagFromName.PixelAspectRatio, "1\\1");
		put(pixels, TagFromName.BitsAllocated, 8);
		put(pixels, TagFromName.BitsStored, 8);
		put(pixels, TagFromName.HighBit, 7);
		put(pixels, TagFromName.PixelRepresentation, 0);
		OtherByteAttribute data = new OtherByteAttribute(TagFromName.PixelData);
		// For a byte gray raster this returns w*h bytes row by row, so a 64 by 48 page gives 3072
		// bytes; the empty array is only the fallback when the elements are not a byte array.
		data.setValues(gray.getRaster().getDataElements(0, 0, w, h, null) instanceof byte[] b ? b : new byte[0]);
		pixels.put(data);
		AttributeList box = new AttributeList();
		// Position 1, the only image box of the film.
		UnsignedShortAttribute position = new UnsignedShortAttribute(new AttributeTag(0x2020, 0x0010));
		position.addValue(1);
		box.put(position);
		SequenceAttribute sequence = new SequenceAttribute(new AttributeTag(0x2020, 0x0110));
		sequence.addItem(pixels);
		box.put(sequence);
		return box;
	}

	/** Sends the request and waits for its response; a failure status throws. */
	private Response request(int command, String sopClass, String instanceUID, AttributeList data) throws Exception {
		AttributeList list = new AttributeList();
		// Only N-CREATE uses the Affected SOP class and instance tags; N-SET, N-ACTION and
		// N-DELETE use the Requested ones.
		boolean affected = command == N_CREATE;
		put(list, affected ? TagFromName.AffectedSOPClassUID : TagFromName.RequestedSOPClassUID, sopClass);
		put(list, TagFromName.CommandField, command);
		put(list, TagFromName.MessageID, ++m_MessageID);
		// 0x0000 announces that a data set follows, while NO_DATA_SET tells the peer that none
		// will.
		put(list, TagFromName.CommandDataSetType, data != null ? 0x0000 : DicomCommandMessageUtil.NO_DATA_SET);
		if (instanceUID != null)
			put(list, affected ? TagFromName.AffectedSOPInstanceUID : TagFromName.RequestedSOPInstanceUID, instanceUID);
		if (command == N_ACTION)
			put(list, new AttributeTag(0x0000, 0x1008), 1);
		// The handler is installed before anything is sent, so response PDUs that arrive right
		// after the request reach this request's handler and not the previous one's.
		Response response = new Response(m_TransferSyntax);
		m_Association.setReceivedDataHandler(response);
		// The command set is encoded with its group length and always in implicit VR little
		// endian, whatever syntax was negotiated for the data set.
		m_Association.send(m_Context, bytes(list, TransferSyntax.ImplicitVRLittleEndian, true), null);
		if (data != null) {
			// in fragments no longer than the printer takes
			AssociationOutputStream out = m_Association.getAssociationOutputStream(m_Context);
			out.write(bytes(data, m_TransferSyntax, false));
			out.close();
		}
		// Blocks until the Response handler calls setDone(true), either after a command without
		// data or after the command and its data set.
		m_Association.waitForPDataPDUsUntilHandlerReportsDone();
		// A response without a status reads as -1, whose high byte 0xff00 is neither 0 nor 0xb600,
		// so it throws. A status such as 0xb605 passes, because 0xb605 & 0xff00 is 0xb600.
		int status = Attribute.getSingleIntegerValueOrDefault(response.m_Command, TagFromName.Status, -1);
		// 0xB6xx are warnings, the request was done
		if (status != 0 && (status & 0xff00) != 0xb600)
			throw new Exception("The printer refused the request (status 0x" + Integer.toHexString(status) + ")");
		return response;
	}

	/**
	 * With groupLength, the first pass measures the encoded size and stores it as the value of
	 * (0000,0000), and the second pass returns the encoding that includes that element, so the
	 * stored length covers every other element. Without groupLength, the first pass is returned as
	 * it is.
	 */
	private static byte[] bytes(AttributeList list, String transferSyntax, boolean groupLength) throws Exception {
		for (int pass = 0;; pass++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			list.write(new DicomOutputStream(out, null, transferSyntax));
			if (pass == 1 || !groupLength)
				return out.toByteArray();
			put(list, new AttributeTag(0x0000, 0x0000), out.size());
		}
	}

	/**
	 * Adds a string value and returns the same attribute, so it can be passed straight to
	 * AttributeList.put.
	 */
	private static Attribute attribute(Attribute a, String value) throws Exception {
		a.addValue(value);
		return a;
	}

	/**
	 * The factory picks the attribute type from the tag; values must be String or Integer, and any
	 * other type fails the cast.
	 */
	private static void put(AttributeList list, AttributeTag tag, Object value) throws Exception {
		Attribute a = AttributeFactory.newAttribute(tag);
		if (value instanceof String)
			a.addValue((String) value);
		else
			a.addValue((Integer) value);
		list.put(a);
	}

	/** The response's command and, when it has one, its data set. */
	private static class Response extends CompositeResponseHandler {

		private final String m_TransferSyntax;
		/**
		 * Command and data bytes are collected separately because each kind may arrive as several
		 * fragments spread over more than one PDU.
		 */
		private final ByteArrayOutputStream m_CommandBytes = new ByteArrayOutputStream();
		private final ByteArrayOutputStream m_DataBytes = new ByteArrayOutputStream();
		private AttributeList m_Command = new AttributeList();
		private AttributeList m_Data = new AttributeList();

		Response(String transferSyntax) {
			m_TransferSyntax = transferSyntax;
		}

		String getAffectedSOPInstanceUID() {
			return Attribute.getSingleStringValueOrNull(m_Command, TagFromName.AffectedSOPInstanceUID);
		}

		@Override
		public void sendPDataIndication(PDataPDU pdu, com.pixelmed.network.Association association) throws java.io.IOException {
			// Each PDV is appended to its own buffer and parsed only at its last fragment. A
			// command whose data set type is NO_DATA_SET, or missing and so defaulting to it, ends
			// the response; otherwise the response ends when the data set's last fragment is
			// parsed in the negotiated syntax.
			for (Object o : pdu.getPDVList()) {
				PresentationDataValue pdv = (PresentationDataValue) o;
				(pdv.isCommand() ? m_CommandBytes : m_DataBytes).write(pdv.getValue());
				if (!pdv.isLastFragment())
					continue;
				try {
					if (pdv.isCommand()) {
						m_Command = getAttributeListFromCommandOrData(m_CommandBytes.toByteArray(), TransferSyntax.ImplicitVRLittleEndian);
						if (Attribute.getSingleIntegerValueOrDefault(m_Command, TagFromName.CommandDataSetType, DicomCommandMessageUtil.NO_DATA_SET) == DicomCommandMessageUtil.NO_DATA_SET)
							setDone(true);
					} else {
						m_Data = getAttributeListFromCommandOrData(m_DataBytes.toByteArray(), m_TransferSyntax);
						setDone(true);
					}
				} catch (Exception e) {
					// Parse failures are wrapped because this method may only throw IOException.
					throw new java.io.IOException(e);
				}
			}
		}

		/**
		 * Left empty because request() judges the status itself, accepting warnings as well as
		 * success.
		 */
		@Override
		protected void evaluateStatusAndSetSuccess(AttributeList list) {
		}
	}
}
