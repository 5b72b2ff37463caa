package bwb.mp.init;

/**
 * Follows a rescan of the songs (UpdateRMS).
 */
public interface UpdateRMSEventListener {
	void checkProgressChanged(int op, int progress);

	void checkCompleted(int op);

	void checkError(int code);
}
