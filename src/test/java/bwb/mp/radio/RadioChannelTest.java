package bwb.mp.radio;

import static bwb.mp.radio.Online.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

import bwb.Handset;
import bwb.mp.player.AbstractPlayer;
import bwb.mp.player.RadioPlayer;
import bwb.mp.radioview.RadioView;

/** Job 2: the radio channels of "3OnAir" on the home list, from the offline start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RadioChannelTest {
	static RadioPlayer player;

	@BeforeClass
	public static void startOffline() throws Exception {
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
