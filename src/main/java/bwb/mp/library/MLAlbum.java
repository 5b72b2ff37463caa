package bwb.mp.library;

import java.util.Vector;

/**
 * An album of one artist; lsongs holds its local songs.
 */
public class MLAlbum extends MLItem {
	public MLArtist artist = null;
	public Vector songs = new Vector();
	public Vector lsongs = new Vector();

	public MLAlbum() {
	}

	public MLAlbum(String name) {
		super(name);
	}
}
