package bwb.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import bwb.Handset;
import bwb.mp.library.MLItem;
import bwb.mp.listview.LvFrame;
import bwb.mp.playerview.PlayView;

/**
 * The program started from its own MIDlet class: the player first, the default playlist in the
 * library, the list view with its home rows on the right soft key.
 */
public class StartTest {
	static MPMidlet midlet;

	@BeforeClass
	public static void start() throws Exception {
		Handset.start("start", null);
		midlet = (MPMidlet) org.microemu.MIDletBridge.getCurrentMIDlet();
	}

	@Test
	public void startsWithThePlayerAndTheDefaultPlaylist() throws Exception {
		assertTrue(Handset.current() instanceof PlayView);
		Vector playlist = midlet.mlibrary.getPlayList();
		assertEquals(2, playlist.size());
		assertEquals("Morgen", ((MLItem) playlist.elementAt(0)).name);
		Handset.saveScreen("start-player");

		Handset.key(Handset.SOFT_RIGHT);
		assertSame(midlet.lvFrame, Handset.current());
		Vector rows = midlet.lvFrame.actView.getData();
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < rows.size(); i++) names.append(((MLItem) rows.elementAt(i)).name).append('|');
		assertTrue(names.toString(), names.toString().indexOf("Kunstnere") >= 0);
		Handset.saveScreen("start-list");
	}
}
