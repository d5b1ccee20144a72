package ralradex.tools;

/** Follows the progress of a cloud file transfer; the transfers take it but call nothing on it yet. */
public interface ICloudProgressCounter {
}
