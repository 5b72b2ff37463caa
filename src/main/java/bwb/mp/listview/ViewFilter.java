package bwb.mp.listview;

import bwb.mp.library.MLAlbum;
import bwb.mp.library.MLArtist;
import bwb.mp.library.MLGenre;
import bwb.mp.library.MLSong;
import bwb.mp.library.MSPage;
import bwb.mp.library.RObject;

/**
 * The browse state of one list view: drill-down context, type-ahead or group bounds and page size.
 */
public class ViewFilter {
	/** Rows from either end of the loaded window at which the next page is requested. */
	public static int limitStartHttp = 10;

	public StringBuffer start = new StringBuffer();
	public String end = null;
	public String name = null;
	public int maxRows = 50;
	public MLGenre genre;
	public MLArtist artist;
	public MLAlbum album;
	public MLSong song;
	public MSPage sPage;
	public RObject rObject;

	public ViewFilter() {
	}

	public ViewFilter(MSPage page) {
		this.sPage = page;
	}
}
