package bwb.mp.radio;

import static bwb.mp.radio.Online.*;
import static org.junit.Assert.assertArrayEquals;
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

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

import bwb.Handset;
import bwb.mp.library.LibraryHttpAsyncEventListener;
import bwb.mp.library.ListMLItems;
import bwb.mp.library.MLibrary;
import bwb.mp.library.RObject;
import bwb.mp.player.AbstractPlayer;
import bwb.mp.player.RadioPlayer;
import bwb.mp.radioview.RadioView;

/**
 * Job 2: the radio channels of "3OnAir" on the home list, from the offline start. The rock
 * channel's genre group is named "Rock & Pop" here.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RadioChannelTest {
	static RadioPlayer player;

	@BeforeClass
	public static void startOffline() throws Exception {
		String cat = new String(Files.readAllBytes(Paths.get("stubs/standin/catalogue.txt")), "UTF-8");
		File f = new File("target/catalogue-channels.txt");
		Files.write(f.toPath(), cat.replace("|Rock|play|", "|Rock & Pop|play|").getBytes("UTF-8"));
		System.setProperty("standin.catalogue", f.getPath());
		start("channels");
		player = midlet.radioview.radioPlayer;
	}

	/** The channel plays and the "Forbinder…" alert, which takes the keys, is gone. */
	static boolean playing(final String channel) {
		return waitFor(() -> player.getCurrentPlayable() != null && channel.equals(player.getCurrentPlayable().name)
				&& player.getStatus() == AbstractPlayer.PLAYING && alert().length() == 0);
	}

	static int[] paint(RadioView view) {
		Image screen = Image.createImage(240, 320);
		view.paint(screen.getGraphics());
		int[] rgb = new int[240 * 320];
		screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	/** The radio view paints before any channel was chosen; a second radio view moves none of its buttons. */
	@Test
	public void a0_theRadioViewBeforeAChannelAndASecondOne() throws Exception {
		int[] before = paint(midlet.radioview);
		new RadioView(midlet);
		assertArrayEquals(before, paint(midlet.radioview));
	}

	/** Offline, 3OnAir asks to go online first; then FIRE plays, RIGHT/LEFT change channel, FIRE stops. */
	@Test
	public void a_channelsAfterGoingOnline() throws Exception {
		Handset.key(Handset.SOFT_RIGHT);
		for (int i = 0; i < 5; i++) Handset.key(Handset.DOWN);
		Handset.key(Handset.FIRE);
		assertEquals("Fortsæt søgning online?", alert());
		Handset.key(Handset.SOFT_LEFT);
		assertTrue(rows(), rowsAre("Rockkanalen|Jazzkanalen|Klubkanalen|"));

		Handset.key(Handset.FIRE);
		assertTrue(playing("Rockkanalen"));
		assertSame(midlet.radioview, Handset.current());
		Handset.key(Handset.RIGHT);
		assertTrue(playing("Jazzkanalen"));
		Handset.key(Handset.LEFT);
		assertTrue(playing("Rockkanalen"));
		Handset.key(Handset.FIRE);
		assertTrue(waitFor(() -> player.getStatus() == AbstractPlayer.STOPPED));
	}

	/** The items of a list page, as the library hands them to its list view. */
	static Vector pageItems(RObject page) {
		final Vector[] items = new Vector[1];
		LibraryHttpAsyncEventListener view = midlet.mlibrary.asyncListener;
		midlet.mlibrary.addLibraryHttpAsyncListener(new LibraryHttpAsyncEventListener() {
			public void libraryHttpAsyncCompleted(int id) {}
			public void libraryHttpAsyncCompleted(Vector v, int id) { items[0] = v; }
		});
		try {
			midlet.mlibrary.radio_getPageItems(page);
			assertTrue(waitFor(() -> items[0] != null && alert().length() == 0));
			return items[0];
		} finally {
			midlet.mlibrary.addLibraryHttpAsyncListener(view);
		}
	}

	static String names(Vector v) {
		String s = "";
		for (int i = 0; i < v.size(); i++) s += ((RObject) v.elementAt(i)).name + "|";
		return s;
	}

	/** A genre group's name with a space and "&" reaches the server whole: its channel comes back. */
	@Test
	public void a_genreGroupNamedWithSpaceAndAmpersand() throws Exception {
		Vector groups = pageItems((RObject) MLibrary.radio_getCatalog(null).elementAt(4));
		assertEquals("Elektronisk|Jazz|Rock & Pop|", names(groups));
		assertEquals("Rockkanalen|", names(pageItems((RObject) groups.elementAt(2))));
	}

	/** The last radio list, stored and read back, keeps its order, selection and play URL types. */
	@Test
	public void a_lastRadioListReadBack() throws Exception {
		Vector channels = player.getList();
		midlet.mlibrary.radio_storeLastRObjectList(new ListMLItems(channels, (RObject) channels.elementAt(2)));
		ListMLItems back = midlet.mlibrary.radio_readLastRObjectList();
		assertEquals("Rockkanalen|Jazzkanalen|Klubkanalen|", names(back.list));
		assertEquals("Klubkanalen", back.selected.name);
		for (int i = 0; i < 3; i++) {
			assertEquals(((RObject) channels.elementAt(i)).playUrlType, ((RObject) back.list.elementAt(i)).playUrlType);
		}
		assertEquals("subscribe", ((RObject) back.list.elementAt(2)).playUrlType);
	}

	/**
	 * A channel that needs a subscription offers one instead of playing; "Nej" leaves it so, "Ja"
	 * hands the subscription page to the platform and ends the program.
	 */
	@Test
	public void b_subscriptionChannelAsks() throws Exception {
		Handset.key(Handset.SOFT_RIGHT);
		assertSame(midlet.lvFrame, Handset.current());
		Handset.key(Handset.DOWN);
		Handset.key(Handset.DOWN);
		Handset.key(Handset.FIRE);
		assertTrue(alert(), waitFor(() -> alert().endsWith("abonnement. Ønsker du at abonnere?")));
		assertEquals("Klubkanalen", player.getCurrentPlayable().name);
		Handset.key(Handset.SOFT_RIGHT);
		assertEquals("", alert());
		assertEquals(AbstractPlayer.STOPPED, player.getStatus());
		Handset.key(Handset.FIRE);
		assertTrue(waitFor(() -> alert().endsWith("abonnere?")));
		Handset.key(Handset.SOFT_LEFT);
		assertTrue(waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet));
	}
}
