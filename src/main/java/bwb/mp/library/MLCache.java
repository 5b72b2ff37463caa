package bwb.mp.library;

import java.util.Date;

/**
 * A store request already made in this run and when it was last made.
 */
public class MLCache {
	public String query;
	public Date lastRequest;

	public MLCache() {
	}
}
