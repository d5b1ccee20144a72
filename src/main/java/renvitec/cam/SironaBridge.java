/*
 * Accepts connections on the bridge port and gives each one a 30-second read timeout and its own
 * SironaBridgeConnection thread, all sharing one dialog. If the port cannot be bound, run returns
 * at once without reporting anything; any accept error other than a timeout ends the loop and
 * closes the socket.
 */
package renvitec.cam;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Listens on the bridge port and serves each accepted connection in its own thread
 */
public class SironaBridge implements Runnable
{
	private final int m_Timeout = 30000;
	private int m_BridgePort;
	private IntraCamDLLDlg m_app;

	/**
	 * 
	 * @param port
	 * @param app
	 */
	public SironaBridge(final int port, IntraCamDLLDlg app)
	{
		m_BridgePort = port;
		m_app = app;
	}

	@SuppressWarnings("resource")
	@Override
	public void run()
	{
		ServerSocket ss = null;
		try {
			ss = new ServerSocket(m_BridgePort);
		} catch(BindException be) {
			return;
		} catch(IOException e) {
			return;
		}

		while(true) {
			try {
				Socket clientSocket = ss.accept();
				clientSocket.setSoTimeout(m_Timeout);
				Thread thread = new Thread(new SironaBridgeConnection(clientSocket, m_app), "SironaBridgeConnection thread");
				// One priority step below the listener thread, but never below 1: priority 5 gives
				// 4, and priority 1 stays 1.
				int p = Thread.currentThread().getPriority() - 1;
				p = p > 1 ? p : 1;
				thread.setPriority(p);
				thread.start();
			} catch(SocketTimeoutException se) {
				continue;
			} catch(Throwable e) {
				break;
			}
		}
		try {
			ss.close();
		} catch(IOException e) {
		}
	}
}
