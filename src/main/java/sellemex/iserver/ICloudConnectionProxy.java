package sellemex.iserver;

import java.rmi.Remote;

public interface ICloudConnectionProxy extends Remote {
}
