package bwb.mp.online;

import static bwb.Handset.SOFT_LEFT;
import static bwb.Handset.SOFT_RIGHT;
import static bwb.Handset.alert;
import static bwb.Handset.key;
import static bwb.Handset.menu;
import static bwb.Handset.open;
import static bwb.Handset.waitFor;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import bwb.Handset;
import bwb.mp.MPMidlet;
import bwb.mp.conf.Configuration;
import bwb.mp.library.MLibrary;
import bwb.mp.ui.Options;
import standin.StandInServer;

/**
 * The update check: with no newer version its message only closes on Ok; with a newer version on
 * the update portal, the first online request brings the prompt.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateTest {
	static StandInServer server;

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("standin.updateVersion", "1.0.3");
		server = StandInServer.start(0);
		Handset.start("update", server.port());
		assertTrue(waitFor(() -> MLibrary.initClosed));
		key(SOFT_RIGHT);
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Test
	public void noUpdateOkOnlyClosesTheMessage() throws Exception {
		MPMidlet midlet = Handset.midlet();
		// Only this manual check sees 1.0.0. The finally block restores 1.0.3 even when the wait
		// fails, which the next test needs.
		System.setProperty("standin.updateVersion", "1.0.0");
		try {
			midlet.lvFrame.optionsActionPerformed(Options.OP_AUTO_UPDATE);
			assertTrue(alert(), waitFor(() -> alert().contains("Der findes ingen nye opdateringer")));
		} finally {
			System.setProperty("standin.updateVersion", "1.0.3");
			midlet.autoupdateReqDone = false; // the first online request below asks again
		}
		key(SOFT_RIGHT); // "Ok"
		assertTrue(waitFor(() -> alert().length() == 0));
		// Ok must neither open a URL nor end the program: there is no platform request, the MIDlet
		// is the same and the list view is still current.
		assertTrue(Handset.platformRequests.toString(), Handset.platformRequests.isEmpty());
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
		assertSame(midlet.lvFrame, Handset.current());
	}

	@Test
	public void yesOpensTheUpdateUrlAndExits() throws Exception {
		MPMidlet midlet = Handset.midlet();
		menu("Gå online");
		open("Kunstnere");
		assertTrue(alert(), waitFor(() -> alert().contains("En ny version af 3Playeren er tilgængelig.")));
		// After the prompt, record 1 of the configuration store holds the version that was
		// offered.
		RecordStore rs = RecordStore.openRecordStore(Configuration.RECORD_STORE, false);
		String stored = new String(rs.getRecord(1), "UTF-8");
		rs.closeRecordStore();
		assertTrue(stored, stored.contains("Version=\"1.0.3\""));

		key(SOFT_LEFT);
		assertTrue(waitFor(() -> Handset.platformRequests.contains("http://portal.example/update/player.jad")));
		// Yes requests the update URL, and then the program is expected to stop being the current
		// MIDlet.
		assertTrue(waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet));
	}
}
