// Stands in for the DICOM toolkit's Association: negotiates on a socket itself and leaves P-DATA, wait and release to PixelMed's Association.
package com.lansazo.network;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import com.pixelmed.dicom.TransferSyntax;

public class Association extends com.pixelmed.network.Association {
	private static final String APPLICATION_CONTEXT = "1.2.840.10008.3.1.1.1";
	private static final String IMPLEMENTATION_CLASS_UID = "2.25.69500789675785371508665961741970660593";
	private static final String IMPLEMENTATION_VERSION_NAME = "STANDIN_1";

	private final boolean m_Initiator;

	Association(Socket socket, boolean initiator, int ourMaximumLengthReceived, int socketReceiveBufferSize, int socketSendBufferSize) throws IOException {
		m_Initiator = initiator;
		this.socket = socket;
		setSocketOptions(socket, ourMaximumLengthReceived, socketReceiveBufferSize, socketSendBufferSize);
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	/**
	 * Sends an A-ASSOCIATE-RQ and keeps the contexts the peer accepts.
	 */
	void initiate(String calledAETitle, String callingAETitle, LinkedList<PresentationContext> proposed, int ourMaximumLengthReceived) throws DicomNetworkException, IOException {
		this.calledAETitle = calledAETitle;
		this.callingAETitle = callingAETitle;
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		for (PresentationContext pc : proposed) {
			ByteArrayOutputStream sub = new ByteArrayOutputStream();
			item(sub, 0x30, pc.getAbstractSyntaxUID());
			for (Object ts : pc.getTransferSyntaxUIDs())
				item(sub, 0x40, (String) ts);
			item(items, 0x20, new byte[] { pc.getIdentifier(), 0, 0, 0 }, sub.toByteArray());
		}
		writeAssociatePDU(0x01, items.toByteArray(), ourMaximumLengthReceived);

		byte[] pdu = readPDU();
		if (pdu[0] != 0x02) {
			socket.close();
			throw new DicomNetworkException(pdu[0] == 0x03 ? "A-ASSOCIATE-RJ result " + pdu[7] + " source " + pdu[8] + " reason " + pdu[9] : "Association refused, PDU type " + pdu[0]);
		}
		presentationContexts = new LinkedList<com.pixelmed.network.PresentationContext>();
		for (com.pixelmed.network.PresentationContext answer : readItems(pdu)) {
			for (PresentationContext pc : proposed) {
				if (answer.getResultReason() == 0 && pc.getIdentifier() == answer.getIdentifier())
					presentationContexts.add(new com.pixelmed.network.PresentationContext(answer.getIdentifier(), (byte) 0, pc.getAbstractSyntaxUID(), answer.getTransferSyntaxUID()));
			}
		}
	}

	/**
	 * Reads an A-ASSOCIATE-RQ and answers it: refused when the called AE title or the caller is not
	 * accepted (null or empty lists accept everyone), else each context is accepted with the first
	 * proposed transfer syntax in acceptedTransferSyntaxes (by default the uncompressed little
	 * endian ones).
	 */
	void accept(String ourAETitle, List<String> acceptedCallingAETitles, List<String> acceptedCallingIPs, String[] acceptedTransferSyntaxes, int ourMaximumLengthReceived) throws DicomNetworkException, IOException {
		byte[] pdu = readPDU();
		if (pdu[0] != 0x01) {
			socket.close();
			throw new DicomNetworkException("Expected A-ASSOCIATE-RQ, got PDU type " + pdu[0]);
		}
		calledAETitle = text(pdu, 10, 16);
		callingAETitle = text(pdu, 26, 16);
		int reason = 0;
		if (ourAETitle != null && !ourAETitle.trim().equals(calledAETitle))
			reason = 7;
		else if (acceptedCallingAETitles != null && !acceptedCallingAETitles.isEmpty() && !acceptedCallingAETitles.contains(callingAETitle))
			reason = 3;
		else if (acceptedCallingIPs != null && !acceptedCallingIPs.isEmpty() && !acceptedCallingIPs.contains(socket.getInetAddress().getHostAddress()))
			reason = 1;
		if (reason != 0) {
			out.write(new byte[] { 0x03, 0, 0, 0, 0, 4, 0, 1, 1, (byte) reason });
			out.flush();
			socket.close();
			throw new DicomNetworkException("Association from " + callingAETitle + " to " + calledAETitle + " refused, reason " + reason);
		}

		List<String> wanted = Arrays.asList(acceptedTransferSyntaxes != null ? acceptedTransferSyntaxes
				: new String[] { TransferSyntax.ExplicitVRLittleEndian, TransferSyntax.ImplicitVRLittleEndian });
		presentationContexts = new LinkedList<com.pixelmed.network.PresentationContext>();
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		for (com.pixelmed.network.PresentationContext pc : readItems(pdu)) {
			String chosen = null;
			for (Object ts : pc.getTransferSyntaxUIDs()) {
				if (chosen == null && wanted.contains(ts))
					chosen = (String) ts;
			}
			ByteArrayOutputStream sub = new ByteArrayOutputStream();
			item(sub, 0x40, chosen != null ? chosen : "");
			item(items, 0x21, new byte[] { pc.getIdentifier(), 0, (byte) (chosen != null ? 0 : 4), 0 }, sub.toByteArray());
			if (chosen != null)
				presentationContexts.add(new com.pixelmed.network.PresentationContext(pc.getIdentifier(), (byte) 0, pc.getAbstractSyntaxUID(), chosen));
		}
		writeAssociatePDU(0x02, items.toByteArray(), ourMaximumLengthReceived);
	}

	private void writeAssociatePDU(int type, byte[] presentationContextItems, int ourMaximumLengthReceived) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(new byte[] { 0, 1, 0, 0 });
		body.write(String.format("%-16.16s%-16.16s", calledAETitle, callingAETitle).getBytes(StandardCharsets.US_ASCII));
		body.write(new byte[32]);
		item(body, 0x10, APPLICATION_CONTEXT);
		body.write(presentationContextItems);
		ByteArrayOutputStream user = new ByteArrayOutputStream();
		item(user, 0x51, new byte[] { (byte) (ourMaximumLengthReceived >> 24), (byte) (ourMaximumLengthReceived >> 16), (byte) (ourMaximumLengthReceived >> 8), (byte) ourMaximumLengthReceived });
		item(user, 0x52, IMPLEMENTATION_CLASS_UID);
		item(user, 0x55, IMPLEMENTATION_VERSION_NAME);
		item(body, 0x50, user.toByteArray());
		int length = body.size();
		out.write(new byte[] { (byte) type, 0, (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length });
		body.writeTo(out);
		out.flush();
	}

	private byte[] readPDU() throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte[] header = new byte[6];
		din.readFully(header);
		byte[] pdu = Arrays.copyOf(header, 6 + (u16(header, 2) << 16 | u16(header, 4)));
		din.readFully(pdu, 6, pdu.length - 6);
		return pdu;
	}

	/**
	 * Presentation context items (abstract syntax, transfer syntaxes, result) of an
	 * A-ASSOCIATE-RQ/AC; also sets the peer's maximum PDU length.
	 */
	private List<com.pixelmed.network.PresentationContext> readItems(byte[] pdu) {
		List<com.pixelmed.network.PresentationContext> contexts = new ArrayList<com.pixelmed.network.PresentationContext>();
		maximumLengthReceived = 16384;
		for (int p = 74; p + 4 <= pdu.length; p += 4 + u16(pdu, p + 2)) {
			int type = pdu[p] & 0xff;
			int end = p + 4 + u16(pdu, p + 2);
			if (type == 0x20 || type == 0x21) {
				com.pixelmed.network.PresentationContext pc = new com.pixelmed.network.PresentationContext(pdu[p + 4], pdu[p + 6], null, new LinkedList<String>());
				for (int s = p + 8; s + 4 <= end; s += 4 + u16(pdu, s + 2)) {
					String uid = text(pdu, s + 4, u16(pdu, s + 2));
					if (pdu[s] == 0x30)
						pc.setAbstractSyntaxUID(uid);
					else if (pdu[s] == 0x40)
						pc.addTransferSyntaxUID(uid);
				}
				contexts.add(pc);
			} else if (type == 0x50) {
				for (int s = p + 4; s + 4 <= end; s += 4 + u16(pdu, s + 2)) {
					if (pdu[s] == 0x51 && (u16(pdu, s + 4) << 16 | u16(pdu, s + 6)) > 0)
						maximumLengthReceived = u16(pdu, s + 4) << 16 | u16(pdu, s + 6);
				}
			}
		}
		return contexts;
	}

	private static int u16(byte[] b, int p) {
		return (b[p] & 0xff) << 8 | (b[p + 1] & 0xff);
	}

	private static String text(byte[] b, int p, int length) {
		return new String(b, p, length, StandardCharsets.US_ASCII).replace('\0', ' ').trim();
	}

	private static void item(ByteArrayOutputStream b, int type, String value) throws IOException {
		item(b, type, value.getBytes(StandardCharsets.US_ASCII));
	}

	private static void item(ByteArrayOutputStream b, int type, byte[]... parts) throws IOException {
		int length = 0;
		for (byte[] part : parts)
			length += part.length;
		b.write(new byte[] { (byte) type, 0, (byte) (length >> 8), (byte) length });
		for (byte[] part : parts)
			b.write(part);
	}

	public void send(byte presentationContextID, byte[] command, byte[] data) throws DicomNetworkException {
		try {
			super.send(presentationContextID, command, data);
		} catch (com.pixelmed.network.DicomNetworkException e) {
			throw DicomNetworkException.of(e);
		}
	}

	public void setReceivedDataHandler(com.pixelmed.network.ReceivedDataHandler handler) throws DicomNetworkException {
		try {
			super.setReceivedDataHandler(handler);
		} catch (com.pixelmed.network.DicomNetworkException e) {
			throw DicomNetworkException.of(e);
		}
	}

	public void waitForPDataPDUsUntilHandlerReportsDone() throws DicomNetworkException, AReleaseException {
		try {
			super.waitForPDataPDUsUntilHandlerReportsDone();
		} catch (com.pixelmed.network.DicomNetworkException e) {
			throw DicomNetworkException.of(e);
		} catch (com.pixelmed.network.AReleaseException e) {
			throw e instanceof AReleaseException ? (AReleaseException) e : new AReleaseException(e.getMessage());
		}
	}

	public void release() throws DicomNetworkException {
		try {
			super.release();
		} catch (com.pixelmed.network.DicomNetworkException e) {
			throw DicomNetworkException.of(e);
		}
	}

	public byte getSuitablePresentationContextID(String abstractSyntaxUID) throws DicomNetworkException {
		try {
			return super.getSuitablePresentationContextID(abstractSyntaxUID);
		} catch (com.pixelmed.network.DicomNetworkException e) {
			throw DicomNetworkException.of(e);
		}
	}

	public String getTransferSyntaxForPresentationContextID(byte presentationContextID) throws DicomNetworkException {
		try {
			return super.getTransferSyntaxForPresentationContextID(presentationContextID);
		} catch (com.pixelmed.network.DicomNetworkException e) {
			throw DicomNetworkException.of(e);
		}
	}

	public String getCallingAEHostName() {
		return (m_Initiator ? socket.getLocalAddress() : socket.getInetAddress()).getHostAddress();
	}

	public String getCalledAEHostName() {
		return (m_Initiator ? socket.getInetAddress() : socket.getLocalAddress()).getHostAddress();
	}

	public int getCallingAEPort() {
		return m_Initiator ? socket.getLocalPort() : socket.getPort();
	}

	public int getCalledAEPort() {
		return m_Initiator ? socket.getPort() : socket.getLocalPort();
	}

	// TLS: the AES suites and TLS 1.2/1.3 out of those offered; null when none is left.
	static String[] getCipherSuitesToEnable(String[] supported) {
		List<String> suites = new ArrayList<String>();
		for (String s : supported) {
			if (s.contains("_AES_") && !s.contains("_anon_") && !s.contains("_NULL_"))
				suites.add(s);
		}
		return suites.isEmpty() ? null : suites.toArray(new String[0]);
	}

	static String[] getProtocolsToEnable(String[] offered) {
		List<String> protocols = new ArrayList<String>();
		for (String p : offered) {
			if (p.equals("TLSv1.2") || p.equals("TLSv1.3"))
				protocols.add(p);
		}
		return protocols.isEmpty() ? null : protocols.toArray(new String[0]);
	}
}
