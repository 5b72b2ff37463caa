/*
 * Offline tests that drive the library screens through the Handset helper: one headless phone is
 * started for the class, eight songs, a text file and a songs store with two bought entries are
 * laid out first, and every test then carries on from the screen, library and stores the test
 * before it left. The tests read back the songs and playlist record stores as UTF-8 XML and
 * compare the names in them, and later tests rebuild a library from those stores or write their
 * own store text before rescanning.
 */
package bwb.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import bwb.Handset;
import bwb.mp.init.Init;
import bwb.mp.init.UpdateRMS;
import bwb.mp.library.MLSong;
import bwb.mp.library.MLibrary;
import bwb.mp.listview.LvDataMgr;
import bwb.mp.listview.LvFrame;
import bwb.mp.player.AbstractPlayer;
import bwb.mp.playerview.PlayView;

/**
 * Issue 3, jobs 2 to 4, offline: "Opdater sange", the local library and the local playlist, on
 * songs made here. In order: each test goes on where the one before left the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LibraryTest {
	/**
	 * Shared by all tests because the MIDlet and its two views live for the whole class; each test
	 * relies on the state the one before left in them.
	 */
	static MPMidlet midlet;
	static LvFrame list;
	static PlayView view;

	@BeforeClass
	public static void start() throws Exception {
		Handset.start("library", null);
		midlet = (MPMidlet) MIDletBridge.getCurrentMIDlet();
		list = midlet.lvFrame;
		view = midlet.playview;
		// At 400 frames of about 26 ms each, every song lasts about 10 s, so nothing ends during a
		// test.
		Handset.mp3("morgen.mp3", 3, false, "Morgen", "Solstrejf", "Første", "(13)", 400);
		Handset.mp3("aften.mp3", 3, false, "Aften", "Solstrejf", "Første", "(13)", 400);
		Handset.mp3("a.mp3", 3, false, "Alfa", "Beta Band", "Gamma", "(13)", 400);
		Handset.mp3("b.mp3", 2, false, "Bravo", "Beta Band", "Gamma", "Rock", 400);
		Handset.mp3("c.mp3", 0, true, "Charlie", "Delta", "Echo", "17", 400);
		Handset.mp3("sub/notag.mp3", 0, false, "", "", "", "", 400);
		// Lies in a folder named skip; the rescan's song list below does not contain its title.
		Handset.mp3("skip/x.mp3", 3, false, "Excluded", "X", "X", "(1)", 400);
		Handset.mp3("k.mp3", 3, false, "Kilo", "Lima", "Mike", "(13)", 400);
		// An empty file that is not an MP3, put among the songs.
		new File(Handset.music(""), "noter.txt").createNewFile();
		// two bought songs in the songs store: k.mp3 on the phone, gone.mp3 not
		String song = "<song><name>%s</name><songid>7</songid><artist>Lima</artist><album>Mike</album>"
				+ "<genre>Pop</genre><path>file:///e:/Music/%s</path><bought>true</bought></song>";
		// Written before any rescan, so the first rescan meets bought entries it did not find on
		// the phone.
		byte[] b = ("<MPSongs>" + String.format(song, "Kilo", "k.mp3") + String.format(song, "Gone", "gone.mp3")
				+ "</MPSongs>").getBytes("UTF-8");
		// True creates the store if missing; the added record gets id 1, which record() reads.
		RecordStore rs = RecordStore.openRecordStore(Init.RECORD_STORE, true);
		rs.addRecord(b, 0, b.length);
		rs.closeRecordStore();
	}

	/**
	 * Reads record 1 only, so it expects each store to hold its whole XML in a single record.
	 */
	static String record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		String s = new String(rs.getRecord(1), "UTF-8");
		rs.closeRecordStore();
		return s;
	}

	static String names(String xml) {
		Vector names = new Vector();
		// Non-greedy, so each CDATA name stops at its own closing bracket; the result reads like
		// "[Morgen, Aften]".
		for (Matcher m = Pattern.compile("<name><!\\[CDATA\\[(.*?)\\]\\]>").matcher(xml); m.find();)
			names.addElement(m.group(1));
		return names.toString();
	}

	static String tags(String title) {
		Vector songs = midlet.mlibrary.songs;
		for (int i = 0; i < songs.size(); i++) {
			MLSong s = (MLSong) songs.elementAt(i);
			// Takes only the first genre, so a song must have at least one genre for this to work.
			if (s.name.equals(title)) return s.artist.name + "/" + s.album.name + "/" + s.genres.elementAt(0);
		}
		return null;
	}

	static String rows() {
		// Relies on the rows' toString giving their names, as the expected "[Alfa, Bravo]" strings
		// show.
		return list.actView.getData().toString();
	}

	@Test
	public void a_rescanReadsTheTagsAndKeepsBoughtSongs() throws Exception {
		Handset.choose("Opdater sange");
		// The rescan shows an alert while it works; its disappearance within 5 s marks the end.
		assertTrue(Handset.waitFor(5000, () -> view.activeAlert == null));
		// Sorted by title; a song without tags goes by its file name, and the tagged song in skip/
		// and the text file are absent.
		assertEquals("[Aften, Alfa, Bravo, Charlie, Kilo, Morgen, notag.mp3]", midlet.mlibrary.songs.toString());
		assertEquals("Beta Band/Gamma/Pop", tags("Alfa")); // ID3v2.3, genre "(13)"
		assertEquals("Beta Band/Gamma/Rock", tags("Bravo")); // ID3v2.2
		assertEquals("Delta/Echo/Rock", tags("Charlie")); // ID3v1 only, genre 17
		assertEquals("Ukendt kunstner/Ukendt album/Ukendt genre", tags("notag.mp3"));
		// The bought flag of k.mp3 survives the rescan that found the file on the phone.
		assertTrue(record(Init.RECORD_STORE).indexOf("k.mp3]]></path><bought>true") > 0);
		// The player works on the very playlist object of the library, not a copy.
		assertSame(midlet.mlibrary.getPlayList(), view.abstractPlayer.getList());

		// again, from the list view: the gone bought song is kept, once, and only in the songs store
		Handset.key(Handset.SOFT_RIGHT);
		// The same menu item, this time from the list view reached by the right soft key.
		Handset.choose("Opdater sange");
		assertTrue(Handset.waitFor(5000, () -> list.activeAlert == null));
		String songs = record(Init.RECORD_STORE);
		assertTrue(songs.indexOf("gone.mp3") > 0);
		// First and last index equal, so gone.mp3 is written exactly once.
		assertEquals(songs.indexOf("gone.mp3"), songs.lastIndexOf("gone.mp3"));
		assertEquals("[Morgen, Aften]", names(record(Init.RECORD_STORE_PLAYLIST)));
	}

	@Test
	public void b_libraryBrowsesSortsFiltersAndPlays() throws Exception {
		// Drills down artist, album, song: Beta Band has one album, Gamma, with two songs.
		Handset.select(list, "Kunstnere");
		Handset.key(Handset.FIRE);
		assertEquals("[Beta Band, Delta, Lima, Solstrejf, Ukendt kunstner]", rows());
		Handset.key(Handset.FIRE);
		assertEquals("[Gamma]", rows());
		Handset.key(Handset.FIRE);
		assertEquals("[Alfa, Bravo]", rows());
		Handset.choose("Info Sang");
		assertTrue(list.activeAlert.lines.contains("Kunstnere: Beta Band"));
		Handset.saveScreen("library-info");
		// Closes the song info before sorting.
		Handset.key(Handset.SOFT_RIGHT);
		Handset.choose("Sorter Å-A");
		assertEquals("[Bravo, Alfa]", rows());
		Handset.choose("Sorter A-Å");
		assertEquals("[Alfa, Bravo]", rows());

		// Two levels up to the artist list, then two presses of '2' filter it to Beta Band alone.
		Handset.key(Handset.LEFT);
		Handset.key(Handset.LEFT);
		Handset.key('2');
		Handset.key('2'); // type-ahead: "A", then "B"
		assertTrue(Handset.waitFor(3000, () -> "[Beta Band]".equals(rows())));
		// Plays the filtered artist and switches to the player view.
		Handset.choose("Afspil Kunstnere");
		assertSame(view, Handset.current());
		assertEquals("[Alfa, Bravo]", view.abstractPlayer.getList().toString());
		assertTrue(Handset.waitFor(3000, () -> view.abstractPlayer.getStatus() == AbstractPlayer.PLAYING));

		// The loading alert takes the keys, so the next keys wait until it is gone.
		Handset.waitFor(() -> Handset.alert().length() == 0);
		Handset.key(Handset.SOFT_RIGHT);
		Handset.key(Handset.LEFT);
		Handset.select(list, "Album");
		Handset.key(Handset.FIRE);
		// "Ukendt album" comes from the untagged song.
		assertEquals("[Echo, Første, Gamma, Mike, Ukendt album]", rows());
		Handset.key(Handset.LEFT);
	}

	@Test
	public void c_playlistAddsMovesAndDeletes() throws Exception {
		// Opens the playlist and plays it; FIRE then pauses so the player stays on this list while
		// rows change.
		Handset.choose("3Playliste");
		Handset.key(Handset.RIGHT);
		Handset.choose("Afspil 3Playlisten");
		AbstractPlayer player = view.abstractPlayer;
		assertSame(midlet.mlibrary.getPlayList(), player.getList());
		Handset.key(Handset.FIRE); // pause
		Handset.key(Handset.SOFT_RIGHT);

		// Charlie from its song screen
		Handset.key(Handset.LEFT);
		Handset.key(Handset.LEFT);
		Handset.select(list, "Sange");
		Handset.key(Handset.FIRE);
		Handset.select(list, "Charlie");
		Handset.key(Handset.FIRE);
		assertEquals(LvDataMgr.LEVEL_SONG_HOME, list.actView.level);
		Handset.select(list, "Tilføj til NovaPlayliste");
		Handset.key(Handset.FIRE);
		Handset.select(list, "Mine sange");
		Handset.key(Handset.FIRE);
		Handset.key(Handset.SOFT_RIGHT); // "Ok" on the message
		// The player's list grew in place, since it is the library's playlist object.
		assertEquals("[Morgen, Aften, Charlie]", player.getList().toString());

		Handset.choose("3Playliste");
		Handset.key(Handset.RIGHT);
		Handset.select(list, "Charlie");
		Handset.choose("Flyt op");
		assertEquals("[Morgen, Charlie, Aften]", rows());
		// Puts the selection on the first row, where "Flyt op" must change nothing.
		Handset.key(Handset.UP);
		Handset.choose("Flyt op"); // the first stays first
		Handset.select(list, "Aften");
		Handset.choose("Flyt ned"); // the last stays last
		assertEquals("[Morgen, Charlie, Aften]", rows());
		// Moves are written to the playlist store at once.
		assertEquals("[Morgen, Charlie, Aften]", names(record(Init.RECORD_STORE_PLAYLIST)));

		// Deletes the selected Aften, left selected by the move down above; the row, the player's
		// list and the store all lose it.
		Handset.choose("Slet");
		Handset.key(Handset.SOFT_LEFT); // "Ja"
		assertEquals("[Morgen, Charlie]", rows());
		assertEquals("[Morgen, Charlie]", player.getList().toString());
		assertEquals("[Morgen, Charlie]", names(record(Init.RECORD_STORE_PLAYLIST)));
	}

	@Test
	public void d_aStartReadsTheStoresBack() throws Exception {
		// A second library filled by Init from the stores written so far, as at a program start.
		MLibrary restarted = new MLibrary(midlet);
		new Init(restarted, midlet).run(); // what the program runs at start
		assertEquals("[Morgen, Charlie]", restarted.getPlayList().toString());
		// offline, the artists of scanned songs that are not in the playlist are there too
		Vector artists = restarted.getArtists(null, null, (byte) 0, null, null, 0, (byte) 0, false, true, false);
		assertEquals("[Beta Band, Delta, Lima, Solstrejf, Ukendt kunstner]", artists.toString());
	}

	@Test
	public void e_deleteAllThenTheEmptyPlaylistMessage() throws Exception {
		Handset.choose("Slet alle");
		Handset.key(Handset.SOFT_LEFT); // "Ja"
		assertEquals("[]", rows());
		assertEquals("[]", names(record(Init.RECORD_STORE_PLAYLIST)));
		Handset.choose("Afspil 3Playlisten");
		// String.valueOf turns a missing alert into "null", so the assertion fails instead of
		// throwing.
		assertEquals("Din 3Playliste er tom", String.valueOf(list.activeAlert));
		Handset.saveScreen("library-empty");
		// The alert closes by itself within 3 s, leaving the list free for the next test.
		assertTrue(Handset.waitFor(3000, () -> list.activeAlert == null));
	}

	/** Shuffled, the playlist down to the song the player is on: the player stays on it and keeps it as last played. */
	@Test
	public void f_shuffledThePlaylistDownToItsCurrentSong() throws Exception {
		// The playlist is empty after e, so both songs are added back in this order.
		String[] names = { "Morgen", "Charlie" };
		for (int n = 0; n < names.length; n++)
			for (int i = 0; i < midlet.mlibrary.songs.size(); i++) {
				MLSong s = (MLSong) midlet.mlibrary.songs.elementAt(i);
				if (s.name.equals(names[n])) midlet.mlibrary.addInPlayList(s, true);
			}
		Handset.choose("Afspil 3Playlisten");
		AbstractPlayer player = view.abstractPlayer;
		assertEquals("[Morgen, Charlie]", player.getList().toString());
		Handset.key(Handset.FIRE); // pause
		// With two songs, shuffleOrder[0] == 1 means Charlie plays first; shuffling is retried up
		// to 40 times until that order comes up.
		for (int i = 0; i < 40 && !(player.getShuffle() && player.shuffleOrder[0] == 1); i++)
			player.setShuffle(true); // what "Shuffle" in the player's menu does
		assertEquals("Charlie", player.getCurrentPlayable().name);
		// Back to the playlist rows to delete Morgen, the song the player is not on.
		Handset.key(Handset.SOFT_RIGHT);
		LvDataMgr songs = list.actView;
		while (songs.selectedIndex > songs.indexOf("Morgen")) Handset.key(Handset.UP);
		Handset.choose("Slet");
		Handset.key(Handset.SOFT_LEFT); // "Ja"
		// The deleted song leaves only Charlie; the player neither moves nor restarts, and the
		// last-played record holds Charlie alone.
		assertEquals("[Charlie]", player.getList().toString());
		assertEquals("Charlie", player.getCurrentPlayable().name);
		assertEquals("[Charlie]", midlet.mlibrary.readLastSongsPlayed().list.toString());
	}

	static void store(String store, String xml) throws Exception {
		// MIDP throws if no store has this name, so this needs a store that an earlier test wrote;
		// recreating it makes the single record id 1 again.
		RecordStore.deleteRecordStore(store);
		RecordStore rs = RecordStore.openRecordStore(store, true);
		byte[] b = xml.getBytes("UTF-8");
		rs.addRecord(b, 0, b.length);
		rs.closeRecordStore();
	}

	static void rescan() {
		// Runs on the test thread, so the rescan is complete when this returns.
		new UpdateRMS(midlet, midlet.mlibrary).run(); // what "Opdater sange" runs
	}

	@Test
	public void g_anIndentedOrUnreadableSongsStoreStillLoads() throws Exception {
		// indented: text between the songs
		String song = "\n  <song><name>%s</name><songid>7</songid><artist>Lima</artist><album>Mike</album>"
				+ "<genre>Pop</genre><path>file:///e:/Music/%s</path><bought>true</bought></song>";
		// Newlines and spaces between the song elements and after the root.
		store(Init.RECORD_STORE, "<MPSongs>" + String.format(song, "Kilo", "k.mp3") + String.format(song, "Gone", "gone.mp3")
				+ "\n</MPSongs>\n");
		MLibrary restarted = new MLibrary(midlet);
		new Init(restarted, midlet).run();
		// Both bought entries are read despite the whitespace.
		assertEquals("[Kilo, Gone]", restarted.getLastList().toString());
		rescan();
		String songs = record(Init.RECORD_STORE);
		// The rescan keeps the found bought song and the missing one.
		assertTrue(songs, songs.indexOf("k.mp3]]></path><bought>true") > 0 && songs.indexOf("gone.mp3") > 0);

		// cut off after the XML declaration: read as an empty store, then scanned and written anew
		store(Init.RECORD_STORE, "<?xml version='1.0' encoding='UTF-8' ?>\n");
		// The cut-off store yields no entries, so the rescan rebuilds the songs from the folder
		// alone.
		rescan();
		assertEquals("[Aften, Alfa, Bravo, Charlie, Kilo, Morgen, notag.mp3]", midlet.mlibrary.songs.toString());
		assertTrue(record(Init.RECORD_STORE).indexOf("a.mp3") > 0);
	}

	@Test
	public void h_typeAheadStartsAnewInTheNextView() throws Exception {
		Handset.home();
		Handset.open("Kunstnere");
		assertEquals("[Beta Band, Delta, Lima, Solstrejf, Ukendt kunstner]", rows());
		// One press filters the artists, FIRE opens the first remaining one, Beta Band, and a
		// press there starts that view's own filter at "A".
		Handset.key('2'); // "A" here, then into Beta Band and "2" again within the second
		Handset.key(Handset.FIRE);
		Handset.key('2');
		assertEquals("A", list.actView.getFilterStringBuffer().toString());
		Handset.key(Handset.LEFT);
		Handset.key('2'); // back among the artists, a new letter
		// The artist view kept its earlier "A", so the new press adds a second letter.
		assertEquals("AA", list.actView.getFilterStringBuffer().toString());
	}
}
