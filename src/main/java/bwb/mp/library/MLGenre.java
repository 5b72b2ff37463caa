package bwb.mp.library;

/**
 * A genre of the library or the store.
 */
public class MLGenre extends MLItem {
	public MLGenre(String name) {
		super(name);
	}
}
