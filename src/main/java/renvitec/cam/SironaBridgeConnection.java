package renvitec.cam;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import ralradex.tools.RxLogWriter;

public class SironaBridgeConnection implements Runnable {

private Socket m_Socket = null;
private IntraCamDLLDlg m_app;

/** Creates a new instance of Connection */
public SironaBridgeConnection(Socket socket, IntraCamDLLDlg app) {
	m_Socket = socket;
	m_app = app;
}

/** run - read bridge messages from socket */
public void run() {
	// Stream to read bridge messages from
	DataInputStream din = null;
	
	// Stream to write responses to
	OutputStreamWriter outputWriter = null;
	try {
		InputStream in = m_Socket.getInputStream();
		din = new DataInputStream(in);

		OutputStream out = m_Socket.getOutputStream();
		// Responses would be written as UTF-16LE, while readChar below reads two bytes per
		// character with the high byte first.
		outputWriter = new OutputStreamWriter(new BufferedOutputStream(out), "UTF-16LE");
	} catch (Throwable e) {
		RxLogWriter.writeLogMsg("Failed to get socket input/output streams", e);
		return;
	}

	// The loop ends only when readBrMessage has closed and nulled the socket on EOF or a socket
	// error, or when isConnected reports false.
	while (true) 
	{
		// If socket is closed we are done
		if (m_Socket == null) {
			break;
		}
		try {
			if (!m_Socket.isConnected()) {
				break;
			}
		} catch (Throwable e) {
			RxLogWriter.writeLogMsg("Socket.isConnected() failed", e);
			break;
		}

		// try to read a bridge message from the socket
		String msg = null;
		
		msg = readBrMessage(din);
		// Null means a timeout, a closed socket or an empty message; the loop goes back and
		// re-checks the socket.
		if (msg == null) continue;

		System.out.println("Bridge/Msg:\n" + msg);
		long time = System.nanoTime();
		processBrMessage(msg, outputWriter);
		System.out.println("RomexisBridgeConnection:Message Processing time:" + (System.nanoTime() - time) / 1000000000f);
	}
}

/** Read one bridge message from the socket
 * @param din
 * @return  the message or null in case of error
 */
private String readBrMessage(DataInputStream din) 
{
	StringBuffer sb = null;
	try {
		char c = '\0';
		// messages look like <sironaCam;F>
		while ((c=din.readChar()) != '>') {
			if (c == '<') continue;
			if (sb == null) {
				sb = new StringBuffer(50);
			}
			sb.append(c);
		}
		
	} catch (SocketTimeoutException se) {
		// Characters read before the timeout are lost with the buffer.
		return null;
	} catch (EOFException eofe) {
		System.out.println("readBrMessage(): EOF");
		try {
			m_Socket.close();
		} catch (Throwable t) {
			RxLogWriter.writeLogMsg("Socket.close failed failed", t);
		}
		// A null socket makes run() stop.
		m_Socket = null;
		return null;
	} catch (SocketException se) {
		RxLogWriter.writeLogMsg("readBrMessage(): socketException: ", se);
		try {
			m_Socket.close();
		} catch (Throwable e) {
			
		}
		m_Socket = null;
		return null;
	} catch (IOException e) {
	}
	if (sb != null) {
		return sb.toString();
	}
	return null;
}

/** Process a bridge message
 * @param msg The bridge message
 * @param out The writer to the output stream associated to the connection
 */
private void processBrMessage(String msg, OutputStreamWriter out) 
{
	String command = "";
	if (msg.startsWith("sironaCam;")) 
	{
		// 10 is the length of "sironaCam;". Only the first character after it selects an action,
		// and any other character is ignored.
		command = msg.substring(10);
		System.out.println("Process message");
		if (command.startsWith("F"))
		{
		// freeze
		m_app.FreezeService();
		}else if (command.startsWith("S"))
		{
		// save
		m_app.SaveService();
		}else if (command.startsWith("R"))
		{
		// resume
		m_app.ResumeService();
		}
		
	}
}

}
