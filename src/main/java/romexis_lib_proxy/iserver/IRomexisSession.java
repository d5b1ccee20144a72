/*
 * Obtained from IRomexisServer.getSession; its getters hand out remote proxies, among them the
 * IResourceProxy, and every method declares RemoteException and Exception, so callers must handle
 * both around each call.
 */
package romexis_lib_proxy.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

import ralradex.iserver.IBaseProxy;
import romexis_lib_resource.iserver.IResourceProxy;
import sellemex.iserver.ICloudConnectionProxy;
import sellemex.iserver.IImagingProxy;
import valroro.iserver.IDicomProxy;

/** One client's session with the server; it hands out the proxies of the server's services. */
public interface IRomexisSession extends Remote {

	void connectDB() throws RemoteException, Exception;

	void closeConnection() throws RemoteException, Exception;

	int getSessionID() throws RemoteException, Exception;

	int getResourcesListSize() throws RemoteException, Exception;

	/**
	 * The licence number, owner email and name come as separate remote calls, each a round trip.
	 */
	int getLicenseNumber() throws RemoteException, Exception;

	String getLicenseOwnerEmail() throws RemoteException, Exception;

	String getLicenseOwnerName() throws RemoteException, Exception;

	String getActivationKey() throws RemoteException, Exception;

	void initTrialPeriod() throws RemoteException, Exception;

	/**
	 * IResourceProxy extends Remote, so calls on the returned proxy also go over RMI and can fail.
	 */
	IResourceProxy getResourceProxy() throws RemoteException, Exception;

	IBaseProxy getBaseProxy() throws RemoteException, Exception;

	IImagingProxy getImagingProxy() throws RemoteException, Exception;

	IDicomProxy getDicomProxy() throws RemoteException, Exception;

	ICloudConnectionProxy getCloudConnectionProxy() throws RemoteException, Exception;
}
