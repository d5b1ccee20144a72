package sellemex.iserver;

import java.rmi.Remote;

public interface IImagingProxy extends Remote {
}
