package renvitec.cam;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote control of a camera process, bound as "ROMEXIS_INTRACAM" in its RMI registry. Event
 * types: 1 close, 2 save, 3 freeze or resume.
 */
public interface IRMIEventListener extends Remote {

	void eventReceived(int type) throws RemoteException;

	/** The process id of the camera process. */
	int getReturnPID() throws RemoteException;
}
