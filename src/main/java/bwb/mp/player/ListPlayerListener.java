package bwb.mp.player;

import bwb.mp.library.MLItem;

/**
 * Follows a player: the item, its status (0 stopped, 1 loading, 2 playing, 3 song ended),
 * errors and the duration (-1 = reset).
 */
public interface ListPlayerListener {
	void playableChanged(MLItem item);

	void playerStatusChanged(int status);

	void playerException(Exception e);

	void durationUpdated(long duration);
}
