package valroro.pmdicom;

/** Told the outcome of a storage commitment request. */
public interface PMIStorageCommitmentReporter {

	/**
	 * @param transactionUID the transaction of the result, null if the request was refused
	 * @param status 0 every instance committed, 1 the request refused or an instance not committed
	 */
	void setCommitmentStatus(String transactionUID, int status);
}
