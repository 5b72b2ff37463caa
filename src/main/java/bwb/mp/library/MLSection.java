package bwb.mp.library;

/**
 * Header row of a list; it is never selected.
 */
public class MLSection extends MLItem {
	public MLSection(int id, String name) {
		super(id, name, false);
	}

	public MLSection(String name) {
		super(name);
	}
}
