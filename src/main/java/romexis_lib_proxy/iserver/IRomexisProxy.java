package romexis_lib_proxy.iserver;

import java.rmi.Remote;

/** A proxy of the server's services, as one session hands them out. */
public interface IRomexisProxy extends Remote {
}
