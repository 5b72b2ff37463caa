package bwb.mp.library;

/**
 * A bought song whose file is missing; path is without "file:///".
 */
public class MLSong2 {
	public String title, songid, artist, album, genere, path;

	public MLSong2() {
	}
}
