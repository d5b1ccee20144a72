package romexis_lib_proxy.iserver;

import java.rmi.Remote;

public interface IRomexisServer extends Remote {
}
