package valroro.iserver;

import romexis_lib_proxy.iserver.IRomexisProxy;

/** The server's DICOM services: DICOM activities and their log. */
public interface IDicomProxy extends IRomexisProxy {
}
