package sellemex.iserver;

import java.rmi.Remote;

public interface ICloudServices extends Remote {
}
