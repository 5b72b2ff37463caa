package bwb.mp.radio;

import static bwb.mp.radio.Online.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import bwb.Handset;
import bwb.mp.library.RObject;
import bwb.mp.listview.LvRadioMgr;
import bwb.mp.player.AbstractPlayer;
import bwb.mp.player.RadioPlayer;
import bwb.mp.ui.MenuItem;

/**
 * Job 1: the online playlists under "3Playliste", played in the radio view, and the personal
 * lists changed from the list view. Song 101 lasts 3 s here, so that its time runs out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlinePlaylistTest {
	static final String LISTS = "Offline|NovaPlayliste|Online|Min liste|Bilturen|Celebrity|Kendtes favoritter|Sommerhits|";
	static RadioPlayer player;

	@BeforeClass
	public static void startOnline() throws Exception {
		String cat = new String(Files.readAllBytes(Paths.get("stubs/standin/catalogue.txt")), "UTF-8");
		File f = new File("target/catalogue-playlists.txt");
		Files.write(f.toPath(), cat.replace("|24000|3:15|", "|24000|0:03|").getBytes("UTF-8"));
		System.setProperty("standin.catalogue", f.getPath());
		start("playlists");
		player = midlet.radioview.radioPlayer;
		Handset.key(Handset.SOFT_RIGHT);
		Handset.choose("Gå online");
	}

	static boolean playing(final String song, final String next) {
		return waitFor(() -> song.equals(current()) && String.valueOf(next).equals(String.valueOf(next()))
				&& player.getStatus() == AbstractPlayer.PLAYING && alert().length() == 0);
	}

	/** The lists, a list's songs, playing from a chosen song, skipping, and the timer moving on. */
	@Test
	public void a_playFromSongSkipAndTimeUp() throws Exception {
		Handset.key(Handset.FIRE);
		assertTrue(rows(), rowsAre(LISTS));
		Handset.key(Handset.DOWN);
		Handset.key(Handset.RIGHT);
		assertTrue(rows(), rowsAre(
				"Shuffle er slået til|Morgen over Fjorden|Aften i Aarhus|Ølstykke Blues|Bølgebryder|"));
		Handset.key(Handset.DOWN);
		Handset.key(Handset.DOWN);
		Handset.key(Handset.FIRE);
		assertTrue(playing("Ølstykke Blues", "Bølgebryder"));
		assertSame(midlet.radioview, Handset.current());
		Handset.key(Handset.RIGHT);
		assertTrue(playing("Bølgebryder", null));
		Handset.key(Handset.LEFT);
		assertTrue(playing("Ølstykke Blues", "Bølgebryder"));
		Handset.key(Handset.LEFT);
		assertTrue(playing("Aften i Aarhus", "Ølstykke Blues"));
		Handset.key(Handset.LEFT);
		assertTrue(playing("Morgen over Fjorden", "Aften i Aarhus"));
		assertTrue(playing("Aften i Aarhus", "Ølstykke Blues"));
		Handset.key(Handset.FIRE);
		assertTrue(waitFor(() -> player.getStatus() == AbstractPlayer.STOPPED));
	}

	/** Shuffle on, then "Slet", "Slet alle" and "Slet 3Playliste", each as the server keeps it. */
	@Test
	public void b_changePersonalList() throws Exception {
		Handset.key(Handset.SOFT_RIGHT);
		Handset.choose("Slå Shuffle til");
		assertTrue(waitFor(() -> get("/mlist/getlists.do?type=personal").contains("name=\"Min liste\" type=\"personal\" mediatype=\"audio\" playtype=\"shuffled\"")));
		assertTrue(waitFor(() -> midlet.lvFrame.actView.parentItem instanceof RObject
				&& ((RObject) midlet.lvFrame.actView.parentItem).playType == RObject.PLAYTYPE_SHUFFLED));
		assertTrue(waitFor(() -> player.getStatus() == AbstractPlayer.PLAYING && alert().length() == 0));
		Handset.key(Handset.FIRE);
		Handset.key(Handset.SOFT_RIGHT);

		Handset.key(Handset.UP);
		Handset.key(Handset.UP);
		Handset.choose("Slet");
		Handset.key(Handset.SOFT_LEFT);
		assertTrue(waitFor(() -> !get("/mlist/getlists.do?list=P1").contains("id=\"101\"")));
		assertTrue(rows(), waitFor(() -> rows().split("\\|").length == 4 && rows().indexOf("Morgen over Fjorden") < 0 && alert().length() == 0));
		Handset.choose("Slet alle");
		Handset.key(Handset.SOFT_LEFT);
		assertTrue(waitFor(() -> get("/mlist/getlists.do?list=P1").contains("<listitems/>")));
		assertTrue(rows(), rowsAre("Shuffle er slået til|"));
		Handset.choose("Slet 3Playliste");
		Handset.key(Handset.SOFT_LEFT);
		assertTrue(rows(), rowsAre(LISTS.replace("Min liste|", "")));
		assertTrue(get("/mlist/getlists.do?list=P1").contains("code=\"101\""));
	}

	/** A store song added to a personal list from its song screen. */
	@Test
	public void c_addStoreSongToList() throws Exception {
		Handset.key(Handset.LEFT);
		for (int i = 0; i < 3; i++) Handset.key(Handset.DOWN);
		Handset.key(Handset.FIRE);
		assertTrue(waitFor(() -> rows().startsWith("Aften|Aften i Aarhus|") && alert().length() == 0));
		Handset.key(Handset.DOWN);
		Handset.key(Handset.FIRE);
		assertTrue(rows(), rowsAre("Audio|Download|Tilføj til NovaPlayliste|"));
		Handset.key(Handset.DOWN);
		Handset.key(Handset.FIRE);
		assertTrue(rows(), rowsAre("Online - audio|Bilturen|"));
		Handset.key(Handset.FIRE);
		assertTrue(waitFor(() -> alert().endsWith("er nu tilføjet til 3Playlisten \"Bilturen\"")));
		assertTrue(get("/mlist/getlists.do?list=P2").contains("id=\"102\" name=\"Aften i Aarhus\""));
	}

	/**
	 * A shuffled list starts where the server's order does, not at the chosen song; a skip the
	 * server refuses (the list was deleted by another client) changes nothing; opening that list
	 * then says it is not found.
	 */
	@Test
	public void d_shuffledStartRefusedSkipUnknownList() throws Exception {
		Handset.key(Handset.SOFT_RIGHT);
		Handset.choose("3Playliste");
		assertTrue(rows(), rowsAre(LISTS.replace("Min liste|", "")));
		Handset.key(Handset.DOWN);
		Handset.key(Handset.RIGHT);
		assertTrue(waitFor(() -> rows().split("\\|").length == 7 && alert().length() == 0));
		final String[] songs = rows().split("\\|");
		Handset.key(Handset.DOWN);
		Handset.key(Handset.DOWN);
		Handset.key(Handset.FIRE);
		assertTrue(playing(songs[1], songs[2]));

		get("/mlist/deletelist.do?list=P2");
		Handset.key(Handset.RIGHT);
		Handset.pause(1000);
		assertEquals(songs[1], current());
		assertEquals(songs[2], next());
		Handset.key(Handset.FIRE);
		Handset.key(Handset.SOFT_RIGHT);
		Handset.key(Handset.LEFT);
		assertTrue(rows(), rowsAre(LISTS.replace("Min liste|", "")));
		Handset.key(Handset.RIGHT);
		assertTrue(waitFor(() -> alert().equals("List not found")));
		assertEquals("", rows());
	}

	/** The options of a personal list with no songs, so none selected, under the radio manager. */
	@Test
	public void e_optionsOfAnEmptyPersonalList() throws Exception {
		RObject list = new RObject("P9", "Tom liste", RObject.RL_PLAY, RObject.MEDIATYPE_AUDIO,
				RObject.RLTYPE_PERSONAL, RObject.PLAYTYPE_NONE, "", "", "", null);
		Vector items = new LvRadioMgr(midlet.lvFrame, list).getContextMenuItems();
		assertEquals("Slå Shuffle til", ((MenuItem) items.elementAt(0)).label);
	}
}
