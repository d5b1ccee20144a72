package romexis_lib_proxy.rmissl;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import ralradex.tools.RxLogWriter;

/** Makes the program's socket factories the default of all RMI connections of this JVM. */
public class RMISSLUtils {

	public static void initializeRMISocketFactory() {
		try {
			RMISocketFactory.setSocketFactory(new RMISocketFactory() {
				@Override
				public Socket createSocket(String host, int port) throws IOException {
					return RMISSLClientSocketFactory.getInstance().createSocket(host, port);
				}

				@Override
				public ServerSocket createServerSocket(int port) throws IOException {
					return RMISSLServerSocketFactory.getInstance().createServerSocket(port);
				}
			});
		} catch (IOException e) {
			// the factory can be set only once in a JVM
			RxLogWriter.writeLogMsg("RMI socket factory already set: " + e.getMessage());
		}
	}
}
