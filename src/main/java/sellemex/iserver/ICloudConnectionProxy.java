package sellemex.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;

import ralradex.cloud.CloudResponseCarrier;

/** The server's way to the cloud: hands out the cloud services of a cloud user. */
public interface ICloudConnectionProxy extends Remote {

	/** The services of the user last authenticated, or null. */
	ICloudServices getCloudServices() throws RemoteException;

	/** Logs the user in to the cloud; its services, or null when the login failed. */
	ICloudServices getCloudServicesForUser(String username, String password, String privKey, String pubKey) throws RemoteException;

	CloudResponseCarrier setAuthenticated(String username, String password, String privKey, String pubKey) throws RemoteException;

	boolean isAlive() throws RemoteException;
}
