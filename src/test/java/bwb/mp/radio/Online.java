package bwb.mp.radio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

import bwb.Handset;
import bwb.mp.MPMidlet;
import bwb.mp.library.MLItem;
import bwb.mp.library.RMedia;
import bwb.mp.ui.BaseView;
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

	/** The names of the rows of the list view, joined by '|'. */
	static String rows() {
		Vector v = midlet.lvFrame.actView.getData();
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < v.size(); i++) b.append(((MLItem) v.elementAt(i)).name).append('|');
		return b.toString();
	}

	/** Waits until the list view shows these rows and no alert (which would take the keys). */
	static boolean rowsAre(final String expected) {
		return waitFor(() -> rows().equals(expected) && alert().length() == 0);
	}

	/** The text of the alert on the current view (its lines joined, spaces collapsed), or "". */
	static String alert() {
		BaseView v = (BaseView) Handset.current();
		StringBuffer b = new StringBuffer();
		for (int i = 0; v.activeAlert != null && i < v.activeAlert.lines.size(); i++) b.append(v.activeAlert.lines.elementAt(i)).append(' ');
		return b.toString().replaceAll("\\s+", " ").trim();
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
