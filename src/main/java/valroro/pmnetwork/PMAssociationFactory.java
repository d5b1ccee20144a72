package valroro.pmnetwork;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLContext;

import com.lansazo.network.Association;
import com.lansazo.network.AssociationFactory;
import com.lansazo.network.DicomNetworkException;
import com.lansazo.network.PresentationContext;

import ralradex.iserver.IBaseProxy;
import ralradex.types.RomexisKeyStoreException;
import ralradex.types.RxSettings;

import valroro.tools.KeyStoreGenerator;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;

/** Opens the program's DICOM associations, over TCP or TLS. */
public class PMAssociationFactory {

	/**
	 * Opens an association to the AE. It goes over TLS with the given context, or, without one but
	 * with a base proxy, with the key of setting 10005 (else the run's key store) trusting the
	 * imaging proxy's DICOM certificates; else over plain TCP.
	 *
	 * @throws RomexisKeyStoreException when no TLS context can be made from the proxies
	 */
	public static Association createNewAssociationInitiator(CDicomAe calledAe, String callingAETitle, LinkedList<PresentationContext> presentationContexts,
			SSLContext sslContext, Optional<IBaseProxy> baseProxy, Optional<IImagingProxy> imagingProxy) throws DicomNetworkException, IOException, RomexisKeyStoreException {
		if (sslContext == null && baseProxy.isPresent()) {
			KeyStore keystore = KeyStoreGenerator.getKeyStore(baseProxy.get(), RxSettings.getGS(10005, ""));
			sslContext = KeyStoreGenerator.generateSSLContext(keystore != null ? keystore : KeyStoreGenerator.loadRomexisKeyStore(),
					KeyStoreGenerator.generateTrustStore(KeyStoreGenerator.getTrustStoreCertificates(imagingProxy.orElse(null))));
			if (sslContext == null)
				throw new RomexisKeyStoreException();
		}
		DicomAe ae = calledAe.getAe();
		return AssociationFactory.createNewAssociation(ae.getHostName(), ae.getPortNumber(), ae.getAeTitle(), callingAETitle, presentationContexts,
				sslContext != null ? sslContext.getSocketFactory() : null);
	}

	/** Accepts an association on the socket; null lists accept any calling AE title and address. */
	public static Association createNewAssociation(Socket socket, String calledAETitle, List<String> acceptedCallingAETitles, List<String> acceptedCallingIPs,
			int ourMaximumLengthReceived, int socketReceiveBufferSize, int socketSendBufferSize) throws DicomNetworkException, IOException {
		return AssociationFactory.createNewAssociation(socket, calledAETitle, acceptedCallingAETitles, acceptedCallingIPs, null,
				ourMaximumLengthReceived, socketReceiveBufferSize, socketSendBufferSize);
	}
}
