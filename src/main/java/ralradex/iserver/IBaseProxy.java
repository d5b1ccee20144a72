package ralradex.iserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.LinkedList;

import ralradex.typesg.GlobalSetting;

/** The server's base services: settings, system files, certificates, usage tracking. */
public interface IBaseProxy extends Remote {

	LinkedList<GlobalSetting> selectGlobalSettings() throws RemoteException, Exception;

	LinkedList<GlobalSetting> upsertGlobalSettings(LinkedList<GlobalSetting> oldSettings, LinkedList<GlobalSetting> newSettings,
			int updaterID) throws RemoteException, Exception;
}
