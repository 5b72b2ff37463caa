package bwb.mp.online;

import static bwb.Handset.FIRE;
import static bwb.Handset.SOFT_LEFT;
import static bwb.Handset.SOFT_RIGHT;
import static bwb.Handset.alert;
import static bwb.Handset.home;
import static bwb.Handset.key;
import static bwb.Handset.menu;
import static bwb.Handset.music;
import static bwb.Handset.open;
import static bwb.Handset.row;
import static bwb.Handset.rows;
import static bwb.Handset.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import bwb.Handset;
import bwb.mp.MPMidlet;
import bwb.mp.init.Init;
import bwb.mp.library.MLSong;
import bwb.mp.library.MLibrary;
import bwb.mp.listview.LvShopMgr;
import bwb.mp.listview.PObject;
import standin.StandInServer;

/**
 * The store jobs from the list view against the stand-in server (same update version as the JAD),
 * one after the other on one handset: browse, buy, specials, subscriptions, offline and back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreTest {
	static final String SHOP = "http://mobil.musicshop.example/mshop/";
	static StandInServer server;
	static MPMidlet midlet;

	@BeforeClass
	public static void start() throws Exception {
		server = StandInServer.start(0);
		Handset.start("store", server.port());
		midlet = Handset.midlet();
		assertTrue(waitFor(() -> MLibrary.initClosed));
		key(SOFT_RIGHT);
		assertSame(midlet.lvFrame, Handset.current());
	}

	@AfterClass
	public static void stop() {
		StandInServer.paid = false;
		server.stop();
	}

	static String record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return new String(rs.getRecord(1), "UTF-8");
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Buys the song whose details are shown, with the billing stand-in set to paid. */
	static void buyPaid() throws Exception {
		StandInServer.paid = true;
		try {
			key(FIRE);
			key(SOFT_LEFT);
			assertTrue(alert(), waitFor(() -> alert().contains("Tilføj til 3Playlisten?")));
		} finally {
			StandInServer.paid = false;
		}
	}

	@Test
	public void a_onlineTheStoreListsMergeWithTheLocalSongs() throws Exception {
		menu("Gå online");
		assertTrue(midlet.isOnline() && MLibrary.online);
		open("Kunstnere");
		assertTrue(rows(), waitFor(() -> rows().equals("Havnens Drenge|Kaptajn Klang|Solstrejf|Åse Bøgh|")));
		// the default playlist's local songs are Solstrejf's, but not from the store
		assertEquals(MLibrary.COLORCODE_SOME, row("Solstrejf").colorCode);
		assertEquals(MLibrary.COLORCODE_NONE, row("Havnens Drenge").colorCode);
		// the first online request asked the update endpoint: same version, no prompt
		assertTrue(midlet.autoupdateReqDone);
		assertFalse(alert(), alert().contains("version"));

		open("Solstrejf");
		assertTrue(rows(), waitFor(() -> rows().equals("Første|Sommer|")));
		open("Første");
		assertTrue(rows(), waitFor(() -> rows().equals("Aften|Aften i Aarhus|Morgen|Morgen over Fjorden|")));
		assertEquals(MLibrary.COLORCODE_ALL, row("Aften").colorCode);
		assertEquals(MLibrary.COLORCODE_NONE, row("Aften i Aarhus").colorCode);
		assertTrue(midlet.mlibrary.inCache(SHOP + "getsongs?album=F%C3%B8rste&albumartist=Solstrejf&n=100"));
	}

	@Test
	public void b_aStoreSongIsBoughtOnlyWhenPaid() throws Exception {
		open("Aften i Aarhus");
		assertTrue(rows(), waitFor(() -> rows().equals("Audio|Download|Tilføj til NovaPlayliste|")));
		assertEquals("9", row("Download").extra);
		MLSong song = ((LvShopMgr) midlet.lvFrame.actView).getFilter().song;

		key(FIRE);
		assertTrue(alert(), alert().contains("\"Aften i Aarhus\"") && alert().contains("Pris 9kr"));
		key(SOFT_LEFT);
		assertTrue(alert(), waitFor(() -> alert().contains("ikke dækning på din konto")));
		assertFalse(music("DA102audio.mp3").exists());
		assertEquals(0, song.local);
		key(SOFT_RIGHT);

		buyPaid();
		assertEquals(31000, music("DA102audio.mp3").length());
		assertTrue(song.local > 0);
		assertEquals("Audio|Afspil|Tilføj til NovaPlayliste|", rows());
		String songs = record(Init.RECORD_STORE);
		assertTrue(songs, songs.matches(".*DA102audio\\.mp3.*<bought>true</bought>.*"));
		key(SOFT_RIGHT);
	}

	@Test
	public void c_specialsGiveBannersOnTheHomeListAndThePlayer() throws Exception {
		home();
		assertTrue(rows(), waitFor(() -> rows().endsWith("|Ugens hits|Jazz til natten|")));
		assertNotNull(((PObject) row("Ugens hits")).banner);
		key(SOFT_RIGHT);
		assertSame(midlet.playview, Handset.current());
		// the last page for the player view is jazz12, whose stand-in image is CC6633
		assertEquals(0xCC6633, Handset.screen().getRGB(120, 210) & 0xFFFFFF);
		key(SOFT_RIGHT);
		open("Jazz til natten");
		assertTrue(rows(), waitFor(() -> rows().equals("Ølstykke Blues|Hyggetime|Tusmørke|")));
	}

	@Test
	public void d_myMusicListsTheLicencesWithTheDownloadsLeft() throws Exception {
		home();
		open("3My Music");
		assertTrue(rows(), waitFor(() -> rows().equals("Regn på Strøget|Cykelsmed|Tusmørke|Neonfyr|")));
		menu("Info Sang");
		assertTrue(alert(), alert().contains("Du har 3 downloads tilbage"));
		key(SOFT_RIGHT);
	}

	@Test
	public void e_offlineOnlyLocalAndABannerAsksToGoOnline() throws Exception {
		home();
		menu("Gå offline");
		assertFalse(midlet.isOnline() || MLibrary.online);
		open("Kunstnere");
		assertTrue(rows(), waitFor(() -> rows().equals("Solstrejf|")));
		home();
		open("Ugens hits");
		assertTrue(alert(), alert().contains("Fortsæt søgning online?"));
		key(SOFT_LEFT);
		assertTrue(MLibrary.online && midlet.isOnline());
		assertTrue(rows(), waitFor(() -> rows().equals("Morgen over Fjorden|Vinterbadning|Bølgebryder|")));
	}

	/** The sort order and the type-ahead filter reach the server; a filter may find nothing. */
	@Test
	public void f_descendingTypeAheadThatFindsNothing() throws Exception {
		home();
		open("Kunstnere");
		assertTrue(rows(), waitFor(() -> rows().equals("Havnens Drenge|Kaptajn Klang|Solstrejf|Åse Bøgh|")));
		menu("Sorter Å-A");
		try {
			assertTrue(rows(), waitFor(() -> rows().equals("Åse Bøgh|Solstrejf|Kaptajn Klang|Havnens Drenge|")));
			waitFor(() -> alert().length() == 0);
			key('2');
			key('2');
			assertTrue(rows(), waitFor(() -> midlet.mlibrary.inCache(SHOP + "getartists?desc=1&start=B&n=50")));
			assertEquals("", rows());
			assertEquals("B", midlet.lvFrame.actView.getFilterStringBuffer().toString());
		} finally {
			midlet.mlibrary.setOrderDesc(false);
		}
	}

	/** A song bought from a banner page counts once in its album: one of two songs is local. */
	@Test
	public void g_aSongBoughtFromABannerCountsOnceInItsAlbum() throws Exception {
		home();
		open("Album");
		assertTrue(rows(), waitFor(() -> rows().contains("Gamle Sange|")));
		home();
		open("Jazz til natten");
		assertTrue(rows(), waitFor(() -> rows().startsWith("Ølstykke Blues|")));
		open("Ølstykke Blues");
		assertTrue(rows(), waitFor(() -> rows().contains("Download")));
		buyPaid();
		key(SOFT_RIGHT);
		home();
		open("Album");
		assertTrue(rows(), waitFor(() -> rows().contains("Gamle Sange|")));
		assertEquals(MLibrary.COLORCODE_SOME, row("Gamle Sange").colorCode);
	}

	/**
	 * A payment URL that answers 404, or XML that is neither a payment error nor a licence, fails
	 * the purchase with a message; nothing is saved or counted as bought.
	 */
	@Test
	public void i_aPaymentThatFailsBuysNothing() throws Exception {
		home();
		open("Kunstnere");
		assertTrue(rows(), waitFor(() -> rows().contains("|Solstrejf|")));
		open("Solstrejf");
		assertTrue(rows(), waitFor(() -> rows().equals("Første|Sommer|")));
		open("Første");
		assertTrue(rows(), waitFor(() -> rows().contains("|Morgen over Fjorden|")));
		open("Morgen over Fjorden");
		assertTrue(rows(), waitFor(() -> rows().equals("Audio|Download|Tilføj til NovaPlayliste|")));
		MLSong song = ((LvShopMgr) midlet.lvFrame.actView).getFilter().song;
		for (String url : new String[] { "http://mobil.musicshop.example/pay404", SHOP + "getgenres" }) {
			song.paymentUrl = url;
			key(FIRE);
			key(SOFT_LEFT);
			assertTrue(url + ": " + alert(), waitFor(() -> alert().contains("Det er ikke muligt at gennemføre købet")));
			key(SOFT_RIGHT);
			assertFalse(music("DA101audio.mp3").exists());
			assertEquals(0, song.local);
		}
	}

	/** "Søger..." is a flash alert that closes at once; showing it must not fail its caller. */
	@Test
	public void h_aFlashAlertThatClosesAtOnceLeavesTheCallerRunning() throws Exception {
		for (int i = 0; i < 300; i++) midlet.smallAlert("Søger...");
		assertTrue(waitFor(() -> midlet.lvFrame.activeAlert == null));
	}
}
