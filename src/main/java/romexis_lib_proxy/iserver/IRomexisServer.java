package romexis_lib_proxy.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Set;

import romexis_lib_resource.types.LicenseUser;

/** The server: one session per client, its licence and the device bridge ports. */
public interface IRomexisServer extends Remote {

	IRomexisSession getSession(String clientName) throws RemoteException, Exception;

	void reloadLicense() throws RemoteException, Exception;

	/** A CLicenseInfo. */
	Object getLicenseInformation() throws RemoteException, Exception;

	boolean dropSession(LicenseUser licUser) throws RemoteException, Exception;

	int getFreePmBridgePort(int nBasePort, String hostName, int nMaxPort, Set<Integer> notThesePorts) throws RemoteException, Exception;

	void releasePmBridgePort(int nPmBridgePort) throws RemoteException, Exception;

	/** A LinkedList of PmBridgeDynPort. */
	Object getPortMap() throws RemoteException, Exception;

	void clearPmBridgePortMap() throws RemoteException, Exception;
}
