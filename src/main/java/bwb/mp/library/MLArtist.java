package bwb.mp.library;

import java.util.Vector;

/**
 * An artist with its albums; lalbums holds the albums with local songs.
 */
public class MLArtist extends MLItem {
	public Vector albums = new Vector();
	public Vector lalbums = new Vector();

	public MLArtist() {
	}

	public MLArtist(String name) {
		super(name);
	}

	/**
	 * The songs of every album, or with localOnly of the local albums' local songs.
	 */
	public Vector getSongs(boolean localOnly) {
		Vector songs = new Vector();
		Vector from = localOnly ? lalbums : albums;
		for (int i = 0; i < from.size(); i++) {
			MLAlbum album = (MLAlbum) from.elementAt(i);
			Vector s = localOnly ? album.lsongs : album.songs;
			for (int j = 0; j < s.size(); j++) {
				songs.addElement(s.elementAt(j));
			}
		}
		return songs;
	}
}
