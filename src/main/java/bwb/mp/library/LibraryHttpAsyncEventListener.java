package bwb.mp.library;

import java.util.Vector;

/**
 * Told when a queued store or list request has completed.
 */
public interface LibraryHttpAsyncEventListener {
	void libraryHttpAsyncCompleted(int id);

	void libraryHttpAsyncCompleted(Vector items, int id);
}
