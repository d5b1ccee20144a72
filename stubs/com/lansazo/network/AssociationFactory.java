// Stands in for the DICOM toolkit's AssociationFactory: opens plain or TLS sockets for this toolkit's Association; defaults are PixelMed's.
package com.lansazo.network;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class AssociationFactory {
	public static int getDefaultMaximumLengthReceived() {
		return com.pixelmed.network.AssociationFactory.getDefaultMaximumLengthReceived();
	}

	public static int getDefaultReceiveBufferSize() {
		return com.pixelmed.network.AssociationFactory.getDefaultReceiveBufferSize();
	}

	public static int getDefaultSendBufferSize() {
		return com.pixelmed.network.AssociationFactory.getDefaultSendBufferSize();
	}

	/**
	 * Association initiator; a null sslSocketFactory connects over plain TCP.
	 */
	public static Association createNewAssociation(String hostname, int port, String calledAETitle, String callingAETitle,
			LinkedList<PresentationContext> presentationContexts, SSLSocketFactory sslSocketFactory) throws DicomNetworkException, IOException {
		Socket socket;
		if (sslSocketFactory == null) {
			socket = new Socket(hostname, port);
		} else {
			SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(hostname, port);
			String suites[] = Association.getCipherSuitesToEnable(sslSocket.getSupportedCipherSuites());
			if (suites != null)
				sslSocket.setEnabledCipherSuites(suites);
			String protocols[] = Association.getProtocolsToEnable(sslSocket.getEnabledProtocols());
			if (protocols != null)
				sslSocket.setEnabledProtocols(protocols);
			socket = sslSocket;
		}
		try {
			Association association = new Association(socket, true, getDefaultMaximumLengthReceived(), getDefaultReceiveBufferSize(), getDefaultSendBufferSize());
			association.initiate(calledAETitle, callingAETitle, presentationContexts, getDefaultMaximumLengthReceived());
			return association;
		} catch (IOException | DicomNetworkException e) {
			socket.close();
			throw e;
		}
	}

	/**
	 * Association acceptor on an accepted socket (see Association.accept for what is refused);
	 * a null acceptedTransferSyntaxes accepts the uncompressed little endian ones.
	 */
	public static Association createNewAssociation(Socket socket, String calledAETitle, List<String> acceptedCallingAETitles, List<String> acceptedCallingIPs,
			String[] acceptedTransferSyntaxes, int ourMaximumLengthReceived, int socketReceiveBufferSize, int socketSendBufferSize) throws DicomNetworkException, IOException {
		try {
			Association association = new Association(socket, false, ourMaximumLengthReceived, socketReceiveBufferSize, socketSendBufferSize);
			association.accept(calledAETitle, acceptedCallingAETitles, acceptedCallingIPs, acceptedTransferSyntaxes, ourMaximumLengthReceived);
			return association;
		} catch (IOException | DicomNetworkException e) {
			socket.close();
			throw e;
		}
	}
}
