package bwb.mp.library;

/**
 * Told how a list write request (add, remove, delete, play type) ended.
 */
public interface LibraryHttpSyncEventListener {
	void libraryHttpSyncCompleted(int code);

	void libraryHttpSyncError(String message);
}
