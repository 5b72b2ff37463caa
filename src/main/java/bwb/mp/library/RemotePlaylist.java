package bwb.mp.library;

import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;

import bwb.mp.MPMidlet;
import bwb.mp.player.AbstractPlayer;

/**
 * The songs of the online list being played in the radio view: the one playing now and the next
 * one. A timer asks the stream control service which song plays once the current one's time is up.
 * HTTP runs on threads of its own.
 */
public class RemotePlaylist {
	public static final int SC_ACTION_CHECKSTATUS = 1;
	public static final int SC_ACTION_SKIPSONG = 2;
	public static final int SC_ORDERINLIST_PREV = -2;
	public static final int SC_ORDERINLIST_NEXT = -3;

	/** The song the last parsed list's stream starts with: id, length and remaining seconds. */
	public static String medaItemID = "0";
	public static int medaItemLength = 0, medaItemremainingseconds = 0;

	public MPMidlet midlet = null;
	public RObject playList = null;
	public boolean addSeq = false;
	public MLSong buyingSong = null;

	private Vector songs = new Vector();
	private RMedia current = null;
	private RMedia next = null;
	private Timer timer = null;
	private boolean aborted = false;

	public RemotePlaylist() {
	}

	public synchronized void setSongsInPlaylist(Vector rmedias, int index) {
		cancelTimer();
		songs = rmedias;
		current = null;
		addSeq = index >= 0 && index < rmedias.size();
		if (addSeq) next = (RMedia) rmedias.elementAt(index);
		else next = rmedias.size() > 0 ? (RMedia) rmedias.elementAt(0) : null;
	}

	public void setSongsInPlaylist(Vector rmedias, RObject list, int index) {
		setSongsInPlaylist(rmedias, index);
		playList = list;
		Vector l = new Vector();
		l.addElement(list);
		midlet.radioview.setList(l, list, true);
	}

	public synchronized void setNextSongInPlaylistByMediaItemID(String id) {
		RMedia m = findById(id);
		if (m != null) next = m;
	}

	public synchronized RMedia getNextSongInPlaylist() {
		return next;
	}

	public synchronized RMedia getCurrentSongInPlaylist() {
		return current != null ? current : next;
	}

	/**
	 * The stream has started with the next song: it becomes the current one, and a check is due
	 * when its remaining time is up.
	 */
	public synchronized void timerSongSpyStart() {
		current = next;
		next = following(current);
		int seconds = medaItemremainingseconds > 0 ? medaItemremainingseconds
				: (medaItemLength > 0 ? medaItemLength : 30);
		schedule(seconds);
	}

	public synchronized boolean resetAbort() {
		boolean a = aborted;
		aborted = false;
		return a;
	}

	/** Drops the start in progress. */
	public synchronized void abort() {
		aborted = true;
	}

	public void goNextSongInPlaylist(boolean doPlay) {
		goSong(doPlay, SC_ORDERINLIST_NEXT, 1);
	}

	public void goPrevSongInPlaylist(boolean doPlay) {
		goSong(doPlay, SC_ORDERINLIST_PREV, -1);
	}

	private void goSong(boolean doPlay, final int orderInList, int step) {
		if (doPlay) {
			new Thread() {
				public void run() {
					if (update(midlet.mlibrary.getHttpStreamingControl(SC_ACTION_SKIPSONG, orderInList))) {
						repaint();
					}
				}
			}.start();
			return;
		}
		synchronized (this) {
			if (playList != null && playList.playType == RObject.PLAYTYPE_ORDERED) {
				int i = next == null ? songs.size() : songs.indexOf(next);
				if (i + step >= 0 && i + step < songs.size()) {
					next = (RMedia) songs.elementAt(i + step);
					addSeq = true;
				}
			}
		}
		repaint();
	}

	/**
	 * Reads a stream control reply: the song now playing and its remaining seconds. Returns false
	 * and changes nothing for an error or an unreadable reply.
	 */
	private boolean update(byte[] reply) {
		if (reply == null) return false;
		String id;
		int remaining;
		try {
			KXmlParser parser = new KXmlParser();
			parser.setInput(new ByteArrayInputStream(reply), "utf-8");
			Document doc = new Document();
			doc.parse(parser);
			Element item = doc.getRootElement().getElement(null, "listmedaitem");
			id = item.getAttributeValue(null, "id");
			remaining = Integer.parseInt(item.getAttributeValue(null, "remainingseconds"));
		} catch (Exception e) {
			return false;
		}
		synchronized (this) {
			RMedia m = findById(id);
			if (m == null) return false;
			current = m;
			next = following(m);
			schedule(remaining > 0 ? remaining : 1);
		}
		return true;
	}

	private void schedule(int seconds) {
		cancelTimer();
		final Timer t = new Timer();
		timer = t;
		t.schedule(new TimerTask() {
			public void run() {
				check(t);
			}
		}, seconds * 1000L);
	}

	/**
	 * The current song's time is up: asks which song plays now, or else moves on by one.
	 */
	private void check(Timer t) {
		synchronized (this) {
			if (timer != t) return;
		}
		if (midlet.radioview.radioPlayer.getStatus() != AbstractPlayer.PLAYING) {
			synchronized (this) {
				if (timer == t) cancelTimer();
			}
			return;
		}
		byte[] reply = midlet.mlibrary.getHttpStreamingControl(SC_ACTION_CHECKSTATUS, 0);
		synchronized (this) {
			if (timer != t) return;
		}
		if (!update(reply)) {
			synchronized (this) {
				if (timer != t) return;
				current = next;
				next = following(current);
				schedule(current != null && current.length > 0 ? current.length : 30);
			}
		}
		repaint();
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private RMedia following(RMedia m) {
		int i = songs.indexOf(m);
		return i >= 0 && i + 1 < songs.size() ? (RMedia) songs.elementAt(i + 1) : null;
	}

	private RMedia findById(String id) {
		for (int i = 0; i < songs.size(); i++) {
			RMedia m = (RMedia) songs.elementAt(i);
			if (m.mediaID.equals(id)) return m;
		}
		return null;
	}

	private void repaint() {
		if (midlet != null && midlet.radioview != null) midlet.radioview.repaint();
	}
}
