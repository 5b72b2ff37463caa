package bwb.mp.library;

/**
 * Follows a CheckSongs run.
 */
public interface CheckSongsEventListener {
	void checkProgressChanged(int percent);

	void checkCompleted(boolean ok);

	void checkError(String message);
}
