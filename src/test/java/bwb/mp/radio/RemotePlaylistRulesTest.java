package bwb.mp.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

import bwb.mp.library.RMedia;
import bwb.mp.library.RObject;
import bwb.mp.library.RemotePlaylist;

/**
 * The rules the radio view's playlist rests on, without a handset: song lengths as the services
 * write them, where playback starts, and how LEFT/RIGHT move the start while nothing plays.
 */
public class RemotePlaylistRulesTest {
	RemotePlaylist playlist = new RemotePlaylist();
	Vector songs = new Vector();

	public RemotePlaylistRulesTest() {
		for (int i = 0; i < 3; i++) {
			Element e = new Element().createElement(null, "mediaitem");
			e.setAttribute(null, "id", "10" + i);
			e.setAttribute(null, "orderinlist", String.valueOf(i));
			songs.addElement(new RMedia(e));
		}
		// a stored list entry (the constructor for code-built ones needs a running handset)
		Element list = new Element().createElement(null, "robject");
		String[] fields = { "name", "id", "level", "pageSelect", "section", "mediaType", "rlType", "playType", "genre", "playUrl" };
		for (int i = 0; i < fields.length; i++) {
			Element f = list.createElement(null, fields[i]);
			f.addChild(Node.TEXT, "0");
			list.addChild(Node.ELEMENT, f);
		}
		playlist.playList = new RObject(list);
		playlist.playList.playType = RObject.PLAYTYPE_ORDERED;
	}

	@After
	public void stopTimer() {
		playlist.setSongsInPlaylist(new Vector(), -1);
	}

	RMedia song(int i) {
		return (RMedia) songs.elementAt(i);
	}

	@Test
	public void lengthForms() {
		assertEquals(231, RMedia.lengthInSeconds("3:51"));
		assertEquals(231, RMedia.lengthInSeconds(" 3:51 "));
		assertEquals(3723, RMedia.lengthInSeconds("1:02:03"));
		assertEquals(45, RMedia.lengthInSeconds("45"));
		String[] bad = { null, "", "3:", ":30", "3::10", "3:5x", "-45", "3.51" };
		for (int i = 0; i < bad.length; i++) assertEquals(bad[i], 0, RMedia.lengthInSeconds(bad[i]));
	}

	/** A chosen song starts playback and asks for its position; anything else starts at the top. */
	@Test
	public void startSong() {
		playlist.setSongsInPlaylist(songs, 2);
		assertSame(song(2), playlist.getCurrentSongInPlaylist());
		assertTrue(playlist.addSeq);
		playlist.setSongsInPlaylist(songs, 3);
		assertSame(song(0), playlist.getNextSongInPlaylist());
		assertFalse(playlist.addSeq);
		playlist.setSongsInPlaylist(songs, -1);
		assertSame(song(0), playlist.getNextSongInPlaylist());
		assertFalse(playlist.addSeq);
		playlist.setSongsInPlaylist(new Vector(), 0);
		assertNull(playlist.getCurrentSongInPlaylist());
	}

	/** Stopped, an ordered list moves its start within its ends; a shuffled one leaves it to the server. */
	@Test
	public void stoppedMovesOrderedOnly() {
		playlist.setSongsInPlaylist(songs, -1);
		playlist.goPrevSongInPlaylist(false);
		assertSame(song(0), playlist.getNextSongInPlaylist());
		assertFalse(playlist.addSeq);
		for (int i = 0; i < 3; i++) playlist.goNextSongInPlaylist(false);
		assertSame(song(2), playlist.getNextSongInPlaylist());
		assertTrue(playlist.addSeq);
		playlist.goPrevSongInPlaylist(false);
		assertSame(song(1), playlist.getNextSongInPlaylist());

		playlist.playList.playType = RObject.PLAYTYPE_SHUFFLED;
		playlist.setSongsInPlaylist(songs, -1);
		playlist.goNextSongInPlaylist(false);
		assertSame(song(0), playlist.getNextSongInPlaylist());
		assertFalse(playlist.addSeq);
	}

	/** The stream starts with the song the server named (an unknown one changes nothing); none follows the last. */
	@Test
	public void streamStartsWithNamedSong() {
		playlist.setSongsInPlaylist(songs, -1);
		playlist.setNextSongInPlaylistByMediaItemID("999");
		playlist.timerSongSpyStart();
		assertSame(song(0), playlist.getCurrentSongInPlaylist());
		assertSame(song(1), playlist.getNextSongInPlaylist());
		playlist.setNextSongInPlaylistByMediaItemID("102");
		playlist.timerSongSpyStart();
		assertSame(song(2), playlist.getCurrentSongInPlaylist());
		assertNull(playlist.getNextSongInPlaylist());
	}
}
