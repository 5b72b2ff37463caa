package bwb.mp.online;

import static bwb.Handset.DOWN;
import static bwb.Handset.SOFT_RIGHT;
import static bwb.Handset.home;
import static bwb.Handset.key;
import static bwb.Handset.menu;
import static bwb.Handset.open;
import static bwb.Handset.rows;
import static bwb.Handset.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bwb.Handset;
import bwb.mp.MPMidlet;
import bwb.mp.library.MLibrary;
import standin.StandInServer;

/**
 * A catalogue larger than one page: 65 artists "Tone 10".."Tone 74" (one song each) and 35
 * subscriptions, so scrolling past the loaded rows must fetch the next page.
 */
public class PagingTest {
	static final String SHOP = "http://mobil.musicshop.example/mshop/";
	static StandInServer server;
	static MPMidlet midlet;

	@BeforeClass
	public static void start() throws Exception {
		File catalogue = new File("target/paging-catalogue.txt");
		PrintWriter w = new PrintWriter(new OutputStreamWriter(new FileOutputStream(catalogue), "UTF-8"));
		w.println("update|1.0.0|1|5|http://portal.example/update/player.jad|50|0");
		// Song ids and artist numbers run from 10 to 74, so every artist name has two digits and
		// the names sort in number order.
		for (int i = 10; i < 75; i++) w.println("song|" + i + "|Sang " + i + "|Tone " + i + "|Plade " + i + "|Pop|9|1000|1:00|s" + i + ".mp3");
		// The day is i − 9 padded to two digits: i=10 gives day 01, and the 30th line, i=39, gives
		// day 30. That is the date the second subscription request pages on from.
		for (int i = 10; i < 45; i++) w.println("sub|" + i + "|2|2008-01-" + (i - 9 < 10 ? "0" : "") + (i - 9) + "T12:00:00");
		w.close();
		System.setProperty("standin.catalogue", catalogue.getPath());
		server = StandInServer.start(0);
		Handset.start("paging", server.port());
		midlet = Handset.midlet();
		assertTrue(waitFor(() -> MLibrary.initClosed));
		key(SOFT_RIGHT);
		menu("Gå online");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	static void scrollToEnd() {
		// Stops at the last row or after 40 presses, so it also ends when no more rows load.
		for (int i = 0; i < 40 && midlet.lvFrame.actView.selectedIndex < midlet.lvFrame.actView.getItemCount() - 1; i++) key(DOWN);
	}

	@Test
	public void artistsPastTheLoadedRowsComeFromTheNextPage() throws Exception {
		home();
		open("Kunstnere");
		// 25 rows after the local anchor Solstrejf: the first page (n=50, centred) holds Tone 10..59
		assertTrue(rows(), waitFor(() -> rows().endsWith("|Tone 33|Tone 34|")));
		scrollToEnd();
		// The next page is requested from the last loaded artist, Tone 34, going on with n=50.
		assertTrue(waitFor(() -> midlet.mlibrary.inCache(SHOP + "getartists?artist=Tone%2034&direction=n&n=50")));
		assertTrue(rows(), waitFor(() -> rows().contains("|Tone 60|")));
	}

	@Test
	public void subscriptionsPageOnFromTheLastDate() throws Exception {
		home();
		open("3My Music");
		assertTrue(rows(), waitFor(() -> midlet.lvFrame.actView.getItemCount() == 30));
		// After a full first page of 30 there may be more, so loading is not stopped yet. The
		// second page brings only 5 of the 35, and that must stop it.
		assertFalse(midlet.mlibrary.stopLoadLicences);
		scrollToEnd();
		assertTrue(rows(), waitFor(() -> midlet.lvFrame.actView.getItemCount() == 35));
		assertTrue(midlet.mlibrary.inCache(SHOP + "getsubscriptions?date=20080130120000&direction=n&n=30"));
		assertTrue(midlet.mlibrary.stopLoadLicences);
		assertEquals("Sang 44", midlet.lvFrame.actView.getItemAt(34).name);
	}
}
