package ralradex.cloud;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** A client's case list, called back by the server's cloud services when the user's cases change. */
public interface ICloudCaselistWorker extends Remote {

	/** The case list is there (again): read it all. */
	void updateCloudCases() throws RemoteException;

	/** A case was added to the list. */
	void updateCloudCasesTableAddOne() throws RemoteException;

	/** One case of the list changed. */
	void updateCloudCase(String caseFileName) throws RemoteException;

	/** Close the cases open on the client. */
	void closeOpenCloudCases() throws RemoteException;

	boolean isAlive() throws RemoteException;
}
