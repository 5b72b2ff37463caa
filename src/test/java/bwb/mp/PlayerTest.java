/*
 * Tests that drive the player view, the media keys and the system menu through the Handset helper
 * on one headless phone that holds two short songs. The tests run in name order and share the
 * MIDlet, its player view and player: each starts from the song, status and screen the one before
 * left. Screen pixels read through Handset check what the player paints, and the last test quits
 * the program and reads the configuration store it wrote.
 */
package bwb.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import bwb.Handset;
import bwb.mp.conf.Configuration;
import bwb.mp.player.AbstractPlayer;
import bwb.mp.playerview.PlayView;
import bwb.mp.ui.About;
import bwb.mp.ui.BaseView;
import bwb.mp.ui.KeyLockPanel;

/**
 * Issue 3, jobs 1 and 5: the player on the default playlist (its two songs put on the phone) and
 * the system menu. In order: the exit is last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerTest {
	static MPMidlet midlet;
	static PlayView view;
	/**
	 * The player object of the view, fetched once; it is the same for every test.
	 */
	static AbstractPlayer player;

	@BeforeClass
	public static void start() throws Exception {
		Handset.start("player", null);
		midlet = (MPMidlet) MIDletBridge.getCurrentMIDlet();
		view = midlet.playview;
		player = view.abstractPlayer;
		Handset.mp3("morgen.mp3", 3, false, "Morgen", "Solstrejf", "Første", "(13)", 90); // 2.3 s
		Handset.mp3("aften.mp3", 3, false, "Aften", "Solstrejf", "Første", "(13)", 90);
	}

	static String song() {
		return player.getCurrentPlayable().name;
	}

	/** Playing, and its "Henter..." alert gone (it takes the keys while it shows). */
	static boolean playing(String name, long ms) {
		return Handset.waitFor(ms, () -> name.equals(song()) && player.getStatus() == AbstractPlayer.PLAYING
				&& view.activeAlert == null);
	}

	/**
	 * The test treats this pixel painted in that gray as the progress bar being filled.
	 */
	static boolean progressShown() {
		return (Handset.screen().getRGB(12, 81) & 0xFFFFFF) == 0xbbbbbb;
	}

	@Test
	public void a_firePlaysAndPausesArrowsSkipAndTheNextSongFollows() throws Exception {
		assertEquals("Morgen", song());
		// Nothing is filled before the first play.
		assertFalse(progressShown());
		Handset.key(Handset.FIRE);
		assertTrue(playing("Morgen", 4000));
		assertTrue(Handset.waitFor(2000, PlayerTest::progressShown));
		Handset.saveScreen("player-playing");
		Handset.key(Handset.FIRE);
		// A pause reports STOPPED, not a status of its own.
		assertEquals(AbstractPlayer.STOPPED, player.getStatus());

		// A 150 by 16 strip of the title area, kept to prove the next song repaints it.
		int[] title = Handset.screen().getRGB(10, 54, 150, 16, null, 0, 150);
		Handset.key(Handset.RIGHT);
		assertEquals("Aften", song());
		assertFalse(java.util.Arrays.equals(title, Handset.screen().getRGB(10, 54, 150, 16, null, 0, 150)));
		// LEFT goes to Morgen, then wraps to Aften, then back to Morgen; FIRE plays Morgen, which
		// at about 2.3 s ends and hands over to Aften within the 4 s wait.
		Handset.key(Handset.LEFT);
		Handset.key(Handset.LEFT); // from the first song to the last
		assertEquals("Aften", song());
		Handset.key(Handset.LEFT);
		Handset.key(Handset.FIRE);
		assertTrue(playing("Aften", 4000));

		// the media keys, from the list view
		Handset.key(Handset.SOFT_RIGHT);
		assertSame(midlet.lvFrame, Handset.current());
		// From the list view: -101 goes back to Morgen, -102 forward to Aften and plays it, -100
		// stops.
		Handset.key(-101);
		assertEquals("Morgen", song());
		Handset.key(-102);
		assertEquals("Aften", song());
		assertTrue(Handset.waitFor(3000, () -> player.getStatus() == AbstractPlayer.PLAYING));
		Handset.key(-100);
		assertEquals(AbstractPlayer.STOPPED, player.getStatus());
		Handset.key(Handset.SOFT_RIGHT);
		assertSame(view, Handset.current());
	}

	@Test
	public void b_aMissingSongAsksAndJaRescans() throws Exception {
		// From Aften, two RIGHTs wrap round the two songs back to Aften, whose file is now gone.
		Handset.music("aften.mp3").delete();
		Handset.key(Handset.RIGHT);
		Handset.key(Handset.RIGHT);
		Handset.key(Handset.FIRE);
		assertTrue(Handset.waitFor(3000, () -> view.activeAlert != null));
		assertTrue(view.activeAlert.toString().startsWith("Sang ikke fundet"));
		Handset.saveScreen("player-missing");
		// The rescan leaves Morgen only, in the same list object the library keeps.
		Handset.key(Handset.SOFT_LEFT); // "Ja"
		assertTrue(Handset.waitFor(5000, () -> view.activeAlert == null));
		Vector list = player.getList();
		assertSame(midlet.mlibrary.getPlayList(), list);
		assertEquals("[Morgen]", list.toString());
	}

	@Test
	public void c_systemMenu() throws Exception {
		// 800 frames of about 26 ms give about 21 s.
		Handset.mp3("morgen.mp3", 3, false, "Morgen", "Solstrejf", "Første", "(13)", 800); // no song change under the keys
		Handset.choose("Tastaturlås");
		assertTrue(view.activeAlert instanceof KeyLockPanel);
		Handset.key(Handset.FIRE);
		// The key lock swallows FIRE, so playback does not start.
		assertEquals(AbstractPlayer.STOPPED, player.getStatus());
		Handset.key(Handset.SOFT_LEFT); // "Lås op"
		Handset.key(Handset.SOFT_RIGHT); // "Ok"
		assertNull(view.activeAlert);

		Handset.choose("Hjælp");
		Handset.key(Handset.DOWN);
		// DOWN scrolls the help text by one line.
		assertEquals(1, view.activeAlert.scrollIndex);
		Handset.key(Handset.SOFT_RIGHT);
		assertNull(view.activeAlert);

		Handset.choose("Om");
		assertTrue(Handset.current() instanceof About);
		Handset.saveScreen("player-about");
		Handset.key(Handset.SOFT_RIGHT);
		assertSame(view, Handset.current());

		Handset.key(Handset.FIRE);
		assertTrue(playing("Morgen", 4000));
		// UP opens the volume control; the second UP closes it again.
		Handset.key(Handset.UP);
		assertTrue(view.getVolumeControl() != null);
		VolumeControl volume = (VolumeControl) BaseView.activePlayer.getControl("VolumeControl");
		Handset.key(Handset.RIGHT);
		// One RIGHT gives 70 and two LEFTs give 50, so each press moves the level by 10.
		assertEquals(70, volume.getLevel());
		Handset.key(Handset.LEFT);
		Handset.key(Handset.LEFT);
		assertEquals(50, volume.getLevel());
		Handset.key(Handset.UP);
		assertNull(view.getVolumeControl());

		Handset.choose("Mimimer 3Player");
		// Minimizing leaves no alert on the view.
		assertNull(view.activeAlert);
	}

	/** A song whose player reports a zero duration: at its end the view paints, without a progress fill. */
	@Test
	public void d_aZeroDurationPaints() throws Exception {
		// A zero duration followed by the end of the song, then a paint into a 240 by 320
		// offscreen image; the same pixel as progressShown must not hold the fill gray.
		view.durationUpdated(0);
		view.playerStatusChanged(AbstractPlayer.SONG_ENDED); // the elapsed time becomes the duration
		Image screen = Image.createImage(240, 320);
		view.paint(screen.getGraphics());
		int[] fill = new int[1];
		screen.getRGB(fill, 0, 1, 12, 81, 1, 1);
		assertFalse((fill[0] & 0xFFFFFF) == 0xbbbbbb);
	}

	@Test
	public void z_lukExitsAndWritesTheConfiguration() throws Exception {
		RecordStore rs = RecordStore.openRecordStore(Configuration.RECORD_STORE, true);
		// The configuration store is empty before quitting, so its record can only come from the
		// exit.
		assertEquals(0, rs.getNumRecords());
		rs.closeRecordStore();
		Handset.choose("Luk");
		// After "Luk" the emulator holds another MIDlet than this one, and record 1 holds the
		// written configuration.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		rs = RecordStore.openRecordStore(Configuration.RECORD_STORE, false);
		assertTrue(new String(rs.getRecord(1), "UTF-8").indexOf("<MidletInfo Version=\"1.0.0\">") > 0);
		rs.closeRecordStore();
	}
}
