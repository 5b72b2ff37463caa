/*
 * Callbacks for a purchase download: progress percent, then completion with the song or an error
 * text.
 */
package bwb.mp.library;

/**
 * Follows a purchase download.
 */
public interface BuyEventListener {
	void downloadProgressChanged(int percent);

	void downloadCompleted(boolean ok, MLSong song);

	void downloadError(String message);
}
