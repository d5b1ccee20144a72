package valroro.iserver;

import java.rmi.Remote;

public interface IDicomProxy extends Remote {
}
