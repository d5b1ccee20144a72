package valroro.iserver;

import java.rmi.RemoteException;

import romexis_lib_proxy.iserver.IRomexisProxy;
import sellemex.types.CDicomActivity;
import sellemex.types.CLogEntry;

/** The server's DICOM services: DICOM activities and their log. */
public interface IDicomProxy extends IRomexisProxy {

	/** Stores a new DICOM activity; returns it with its activity ID. */
	CDicomActivity insertCDicomActivity(CDicomActivity activity) throws RemoteException, Exception;

	void updateCDicomActivity(CDicomActivity activity) throws RemoteException, Exception;

	void insertCDicomLog(CLogEntry log) throws RemoteException, Exception;
}
