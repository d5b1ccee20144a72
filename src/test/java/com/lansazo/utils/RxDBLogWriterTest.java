/*
 * Writes one DICOM log row through RxDBLogWriter over a real RMI connection to StandInServer and
 * checks that the server recorded exactly that message and severity. SSL is switched off on both
 * socket factories so client and server talk over plain sockets. The registry is unexported in
 * finally so its port and export do not outlive the test.
 */
package com.lansazo.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belsatec.client.RxConnection;
import romexis_lib_proxy.rmissl.RMISSLClientSocketFactory;
import romexis_lib_proxy.rmissl.RMISSLServerSocketFactory;
import sellemex.types.CLogEntry;
import standin.StandInServer;

/** A DICOM log row written through the session's DICOM proxy of the server stand-in. */
class RxDBLogWriterTest {

	@TempDir
	Path m_Dir;

	@Test
	void writesALogRowThroughTheDicomProxy() throws Exception {
		RMISSLClientSocketFactory.setSSLEnabled(false);
		RMISSLServerSocketFactory.setSSLEnabled(false);
		int port;
		// The OS hands out a free port, which is released again for the server to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		StandInServer server = new StandInServer(m_Dir.toFile());
		Registry registry = server.start(port);
		RxConnection connection = new RxConnection("127.0.0.1", Integer.toString(port), "test");
		try {
			RxDBLogWriter.writeLogMsg(connection.getSession().getDicomProxy(), "C-STORE received", 2, 17, "1.2.3.4");
			assertEquals(1, server.getDicomLog().size());
			CLogEntry log = server.getDicomLog().getFirst();
			assertEquals("C-STORE received", log.getRawDicomLog().getMsg());
			assertEquals(2, log.getRawDicomLog().getSeverity());
		} finally {
			connection.close();
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}
}
