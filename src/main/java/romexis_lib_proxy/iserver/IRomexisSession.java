package romexis_lib_proxy.iserver;

import java.rmi.Remote;

public interface IRomexisSession extends Remote {
}
