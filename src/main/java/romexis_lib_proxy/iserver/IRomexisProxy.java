package romexis_lib_proxy.iserver;

import java.rmi.Remote;

public interface IRomexisProxy extends Remote {
}
