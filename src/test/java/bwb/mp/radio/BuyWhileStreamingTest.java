package bwb.mp.radio;

import static bwb.mp.radio.Online.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import bwb.Handset;
import bwb.mp.library.MLSong;
import bwb.mp.player.AbstractPlayer;
import standin.StandInServer;

/** Job 3: DOWN in the radio view, while a list plays, buys the song playing now. */
public class BuyWhileStreamingTest {
	@BeforeClass
	public static void playList() throws Exception {
		start("buy");
		Handset.key(Handset.SOFT_RIGHT);
		Handset.choose("Gå online");
		Handset.key(Handset.FIRE);
		// Keys are sent only once no alert is shown.
		assertTrue(waitFor(() -> rows().contains("|Min liste|") && alert().length() == 0));
		Handset.key(Handset.DOWN);
		Handset.key(Handset.FIRE);
		assertTrue(waitFor(() -> "Morgen over Fjorden".equals(current()) && alert().length() == 0
				&& midlet.radioview.radioPlayer.getStatus() == AbstractPlayer.PLAYING));
	}

	/** Unpaid, the billing's description is shown; paid, the song is saved and offered for the playlist. */
	@Test
	public void buyCurrentSong() throws Exception {
		Handset.key(Handset.DOWN);
		assertTrue(alert(), waitFor(() -> alert().startsWith("Ønsker du at købe sangen \"Morgen over Fjorden\" med \"Solstrejf\" Pris 9kr.")));
		Handset.key(Handset.SOFT_LEFT);
		assertTrue(alert(), waitFor(() -> alert().equals("Købet blev afvist: der er ikke dækning på din konto")));
		Handset.key(Handset.SOFT_RIGHT);
		assertTrue(!Handset.music("DA101audio.mp3").exists());

		// Paid is set only for the second DOWN; the same prompt then leads to a saved file.
		StandInServer.paid = true;
		Handset.key(Handset.DOWN);
		assertTrue(waitFor(() -> alert().startsWith("Ønsker du at købe sangen")));
		Handset.key(Handset.SOFT_LEFT);
		assertTrue(alert(), waitFor(() -> alert().equals("Købet er gennemført. Tilføj til 3Playlisten?")));
		File saved = Handset.music("DA101audio.mp3");
		assertEquals(24000, saved.length());
		Vector playlist = midlet.mlibrary.getPlayList();
		// The size is taken before Yes, so the wait sees exactly one song added as the last
		// element.
		int before = playlist.size();
		Handset.key(Handset.SOFT_LEFT);
		assertTrue(waitFor(() -> playlist.size() == before + 1));
		MLSong song = (MLSong) playlist.lastElement();
		assertEquals("Morgen over Fjorden", song.name);
		// The added song points at the downloaded file under the e: drive's Music path.
		assertTrue(song.filePath, song.filePath.endsWith("e:/Music/DA101audio.mp3"));
	}
}
