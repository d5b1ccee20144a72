package ralradex.cloud;

/** Codes shared by the cloud client and the server. */
public class CloudConstants {

	/** Internal status of a case while its status is being read from the cloud. */
	public static final int ISTATUS_UPDATING_STATUS = 20;
}
