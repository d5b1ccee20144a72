package romexis_lib_resource.iserver;

import java.rmi.Remote;

public interface IResourceProxy extends Remote {
}
