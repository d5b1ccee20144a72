package sellemex.iserver;

import java.rmi.RemoteException;
import java.util.LinkedList;

import ralradex.types.CCertificate;
import romexis_lib_proxy.iserver.IRomexisProxy;
import sellemex.types.CDicomActivity;
import sellemex.types.CLogEntry;

/** The server's imaging services: images, studies, overlays and their files. */
public interface IImagingProxy extends IRomexisProxy {

	/** Stores a new DICOM activity; returns it with its activity ID. */
	CDicomActivity insertCDicomActivity(CDicomActivity activity) throws RemoteException, Exception;

	void updateCDicomActivity(CDicomActivity activity) throws RemoteException, Exception;

	void insertCDicomLog(CLogEntry log) throws RemoteException, Exception;

	/** The certificates trusted for DICOM connections. */
	LinkedList<CCertificate> selectDicomCertificates() throws RemoteException, Exception;
}
