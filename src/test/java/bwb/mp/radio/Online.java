package bwb.mp.radio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

import bwb.Handset;
import bwb.mp.MPMidlet;
import bwb.mp.library.RMedia;
import standin.StandInServer;

/**
 * What the online-job tests share: the program started against a stand-in server in this JVM,
 * waiting for its HTTP threads, the rows and the alert shown, the songs of the radio view's list,
 * and a request to the server as another client would make it.
 */
class Online {
	static StandInServer server;
	static MPMidlet midlet;

	static void start(String name) throws Exception {
		server = StandInServer.start(0);
		Handset.start(name, server.port());
		midlet = (MPMidlet) MIDletBridge.getCurrentMIDlet();
	}

	/** Waits up to 10 s for the program's threads. */
	static boolean waitFor(BooleanSupplier c) {
		return Handset.waitFor(10000, c);
	}

	static String rows() {
		return Handset.rows();
	}

	/** Waits until the list view shows these rows and no alert (which would take the keys). */
	static boolean rowsAre(final String expected) {
		return waitFor(() -> rows().equals(expected) && alert().length() == 0);
	}

	static String alert() {
		return Handset.alert();
	}

	static String current() {
		RMedia m = midlet.mlibrary.remotePlaylist.getCurrentSongInPlaylist();
		return m == null ? null : m.name;
	}

	static String next() {
		RMedia m = midlet.mlibrary.remotePlaylist.getNextSongInPlaylist();
		return m == null ? null : m.name;
	}

	/** GET on the stand-in server, as another client of the same services would send it. */
	static String get(String path) {
		try {
			InputStream in = new URL("http://127.0.0.1:" + server.port() + path).openStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int c; (c = in.read()) >= 0; ) b.write(c);
			in.close();
			return b.toString("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
