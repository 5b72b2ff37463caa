/*
 * Rebuilds the in-memory music library from XML song lists kept in RMS record stores, checking
 * each stored file path against the device file system. run clears the library, loads the playlist
 * store (seeded from a bundled resource when empty), hands that playlist to the play view, then
 * loads the main store, scans the configured song folders and writes the merged song list back to
 * the store. Progress goes to at most one listener as a running percentage under OP_FS, and the
 * abort flag makes each phase and the long loops return early.
 */
package bwb.mp.init;

import bwb.mp.MPMidlet;
import bwb.mp.library.MLGenre;
import bwb.mp.library.MLSong;
import bwb.mp.library.MLSong2;
import bwb.mp.library.MLibrary;
import bwb.utils.BwbStreaming;
import bwb.utils.Mp3Info;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;

public class UpdateRMS extends Thread {

	private MLibrary library;
	private MPMidlet midlet;

	/**
	 * Operation codes passed to the listener; every progress and completion report in this class
	 * uses OP_FS.
	 */
	public static int OP_PLAYLIST = 1;
	public static int OP_SPECIALS = 2;
	public static int OP_FS = 3;
	/**
	 * Running percentage shared by all phases: the checkpoints in initFS set it outright to 25,
	 * 45, 90 and 100, while initPlaylist and the loops add to it one point at a time.
	 */
	private int progress = 0;

	private UpdateRMSEventListener listener;
	/**
	 * Progress points each configured folder may add, set by scanSongsFolders before dirScan
	 * divides it over a folder's entries; with 3 folders each gets 15 of the 45 points.
	 */
	private double folderWeight = 0;

	/**
	 * Set from outside through setAbort; once true, run skips the remaining phases, the loops
	 * return early, and neither initClosed nor the completion report is set.
	 */
	private boolean aborted = false;
	
	public UpdateRMS(MPMidlet midlet, MLibrary lib) {
		this.library = lib;
		this.midlet = midlet;
	}

	public void setAbort(){
		aborted = true;
	}

	/**
	 * Only one listener is kept, so a later call replaces the earlier one.
	 */
	public void addEventListener(UpdateRMSEventListener listener) {
		this.listener = listener;
	}

	public void resetEventListener() {
		this.listener = null;
	}

	private void reportProgress(int op, int value) {
		if (this.listener != null)
			this.listener.checkProgressChanged(op, value);
	}

	private void reportCompleted(int op) {
		if (this.listener != null)
			this.listener.checkCompleted(op);
	}

	/**
	 * Each phase sits in its own try block, so an exception in one still lets the later phases
	 * run.
	 */
	public void run() {
		try {
			progress = 0;
			library.clearAll2();

			try{
				if(!aborted)
				initPlaylist(Init.RECORD_STORE_PLAYLIST);
			}
			catch(Exception exc){
			}

			try{
				if(!aborted){
					Vector playlist = library.getPlayList();
					// The play view is first emptied, then given the loaded playlist with its
					// first song as current when that playlist has entries.
					midlet.getPlayView().setList(new Vector(), null, false, false);
					if(playlist != null){
						if(playlist.size() > 0){
							midlet.getPlayView().setList(playlist, (MLSong) playlist.elementAt(0), false, false);
						}
					}
				}
			}
			catch(Exception exc){
			}

			try{
			if(!aborted)
			initFSDefault(Init.RECORD_STORE);
			}
			catch(Exception exc){
			}
		}
		catch(Exception exc){
		}
		if(!aborted){
			MLibrary.initClosed = true;
			reportCompleted(OP_FS);
		}

	}

	/**
	 * Playlist entries are read with isPlaylist true, so no bought element is read; the store is
	 * then rewritten from the library's playlist and songs2 lists, dropping entries whose files
	 * were not found.
	 */
	public void initPlaylist(String record_name){

		// seed the record store with the bundled default playlist on first start
		addDefaultPlaylist(record_name);

		// load the stored playlist songs into the library
		Document doc = new Document();

		loadDocument(record_name, doc);
		progress += 2;
		reportProgress(OP_FS, progress);

		this.loadSongsFromXml(doc, true);

		this.saveLibraryToRecordStore(record_name, midlet.mlibrary.getPlayList(),  midlet.mlibrary.songs2);

		progress += 3;
		reportProgress(OP_FS, progress);

	}

	private void initFSDefault(String record_name){
		 initFS(record_name, false);
	}

	/**
	 * With fromCache true, only the stored songs are loaded and extracted: no folder scan, no
	 * save, and no completion event is fired.
	 */
	public void initFS(String record_name, boolean fromCache){

		// load the songs stored in the record store

		Document doc = new Document();

		loadDocument(record_name, doc);
		progress = 25;
		reportProgress(OP_FS, progress);

		this.loadSongsFromXml(doc, false);
		progress = 45;
		reportProgress(OP_FS, progress);

		try{
			library.runExtractLocal();
			if(!fromCache)
				library.fireLibraryHttpAsyncCompleted(-1);
		}
		catch(Exception exc){
		}


		// The folder scan below runs only when not loading from cache, and adds only files not
		// already loaded from the store.
		if(fromCache) return;

		// initializing library with songs scanned in the file system
		this.scanSongsFolders(doc);

		try{
			library.runExtractLocal();
			library.fireLibraryHttpAsyncCompleted(-1);
		}
		catch(Exception exc){
		}


		// The stored songs are written back from the library's local song list, not from doc, so
		// the entries dirScan appended to doc are not what gets saved.
		progress = 90;
		reportProgress(OP_FS, progress);

		// save the library back to the record store
		this.saveLibraryToRecordStore(record_name, midlet.mlibrary.getLocalSongs(),  midlet.mlibrary.songs2);

		progress = 100;
		reportProgress(OP_FS, progress);

	}

	/**
	 * Reads only record 1 of the store, creating the store if it does not exist; an empty store
	 * gets a root element named after the store so callers can always call getRootElement.
	 */
	private static void loadDocument(String record_name, Document doc) {
		RecordStore rs = null;
		try {

			rs = RecordStore.openRecordStore(record_name, true);

			if (rs.getNumRecords() == 0) { // empty store - start with an empty root element
				Element rt = doc.createElement(null, record_name);
				doc.addChild(0, Element.ELEMENT, rt);
			}
			else {
				ByteArrayInputStream stream = new ByteArrayInputStream(rs.getRecord(1));
				KXmlParser parser = new KXmlParser();
				parser.setInput(stream, "utf-8");
				doc.parse(parser);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception exc) {
			}
		}
		// A record that yields no root element (not XML, or cut off before its root) is read as an
		// empty store.
		try {
			doc.getRootElement();
		} catch (RuntimeException noRoot) {
			doc.addChild(Element.ELEMENT, doc.createElement(null, record_name));
		}

	}

	/**
	 * Any exception inside one entry, such as a missing name or bought child, skips just that
	 * entry and moves on to the next.
	 */
	private void loadSongsFromXml(Document doc,  boolean isPlaylist) {

		// build library from xml, that is parsed from recordstore by loadDocument
		// during this process check that songs exist in the file system;
		// missing bought songs are added to library.songs2,
		// existing ones are added to library, play list or/and last songs list

		boolean exist;
		Element rt = null;
		rt = doc.getRootElement();

		int size = 0;

		rt = null;

		rt = doc.getRootElement();

		// The empty loop only counts the root's children; size ends equal to the child count.
		for(size = 0; size < rt.getChildCount(); size += 1){

		}

		// An empty store gives size 1, so the step below is 20 rather than a division by zero.
		if(size <= 0) size = 1;

		double step;
		double accumulated = 0;
		// Spreads 20 progress points over the entries. For example, 40 entries give a step of 0.5,
		// so progress rises by 1 every 2 entries. Because accumulated resets to 0, any step of 1 or more
		// adds just 1 per entry, so 5 entries add 5 points, not 20.
		step = 20.0 /(double)size;

		rt = null;

		rt = doc.getRootElement();

		for (int i = 0; i < rt.getChildCount(); i++) {
			if(aborted) return;
			accumulated += step;
			if(accumulated >= 1){
				accumulated = 0;
				progress += 1;
				reportProgress(OP_FS, progress);
			}

			try {
				Element el = (Element) rt.getChild(i);
				Element elpath = null;
				elpath = el.getElement(null, "path");
				String bought = "";

				// Only entries of the main store carry a bought element; playlist entries keep
				// bought as "", so they are never treated as bought.
				if (!isPlaylist){
					bought = el.getElement	(null, "bought").getText(0);
				}
				// The filter below skips an excluded or unlisted-extension entry only when bought
				// equals "false", ignoring case; bought entries and playlist entries pass through
				// it.
				String path = elpath.getText(0);
				// excluding path should be before extension found
				if (midlet.um.getCurrentConfig().midletInfo.excludeFilePath(path) ||
						!midlet.um.getCurrentConfig().midletInfo.extensionFound(path))
					// skipping file because excluded subfolder or extension, unless bought
					if (!bought.equalsIgnoreCase("false"))
						;
					else continue;
				FileConnection fc;
				try{
					// If the path cannot be opened, a bought entry is kept in songs2 and any other
					// entry is dropped.
					fc = (FileConnection) Connector.open(elpath.getText(0), Connector.READ);
				}
				catch(Exception exc){

					if(bought.equalsIgnoreCase("true")){
						String title = el.getElement(null, "name").getText(0);
						String artist = el.getElement(null, "artist").getText(0);
						String album = el.getElement(null, "album").getText(0);
						String genere = el.getElement(null, "genre").getText(0);
						String song_trackid = el.getElement(null, "songid").getText(0);

						midlet.mlibrary.addSong2ToMLSong2(title, song_trackid, artist, album, genere, elpath.getText(0).substring(8));
					}

					continue;
				}
				// A file that exists becomes a library song, also added to the playlist in
				// playlist mode and to the last songs when bought; a missing bought file goes to
				// songs2 instead.
				exist = fc.exists();
				if (exist) {
					String title = el.getElement(null, "name").getText(0);
					String artist = el.getElement(null, "artist").getText(0);
					String album = el.getElement(null, "album").getText(0);
					String genre = el.getElement(null, "genre").getText(0);
					String song_trackid = el.getElement(null, "songid").getText(0);

					MLGenre g = this.library.addGenre(genre, 0, false, (byte)1, false);
					MLSong song = this.library.addSong(song_trackid, "", "", title, artist, album, g, 0, 0, "", elpath.getText(0).substring(8), bought.equalsIgnoreCase("true") ? true : false, false, false);
					if (isPlaylist) {

						// add in playlist
						library.addInPlayList(song, false);
					}
					if (bought.equalsIgnoreCase("true")) {
						library.addInLastSongs(song, false);

					}
				} else if(bought.equalsIgnoreCase("true")){
					String title = el.getElement(null, "name").getText(0);
					String artist = el.getElement(null, "artist").getText(0);
					String album = el.getElement(null, "album").getText(0);
					String genere = el.getElement(null, "genre").getText(0);
					String song_trackid = el.getElement(null, "songid").getText(0);

					midlet.mlibrary.addSong2ToMLSong2(title, song_trackid, artist, album, genere, elpath.getText(0).substring(8));
				}
				fc.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * An empty folder list still sets folderWeight to 45, though the loop then scans nothing.
	 */
	private void scanSongsFolders(Document doc) {
		Vector songsFolders = midlet.um.getCurrentConfig().midletInfo.songsFolders;
		if (songsFolders.size() > 0)
			this.folderWeight = 45.0 / songsFolders.size();
		else
			this.folderWeight = 45.0;

		for (int currFolder = 0; currFolder < songsFolders.size(); currFolder++) {
			if(aborted) return;
			String dir = (String) songsFolders.elementAt(currFolder);
			// a leading "1" marks a folder to be scanned recursively
			boolean recursive = false;
			if (dir.startsWith("1"))
				recursive = true;
			dirScan(doc, "file://" + dir.substring(2), recursive);
		}
	}

	/**
	 * The folder is listed twice: once to count its entries for the progress step, once to process
	 * them; an empty folder gives an infinite step but the loop body never runs.
	 */
	public void dirScan(Document doc, String root, boolean recurse) {
		int count;

		String path = "";
		String fullPath = "";

		double step = 0;
		double accumulated = 0;

		try {
			FileConnection dir = (FileConnection) Connector.open(root);
			Enumeration entries;
			entries = dir.list();

			dir.close();

			count = 0;
			// count the entries of the folder
			while (entries.hasMoreElements()){
				entries.nextElement();
				count+= 1;
			}

			// With folderWeight 15 and 30 entries the step is 0.5; accumulated must exceed 1, so
			// it runs 0.5, 1.0, 1.5 and progress rises by 1 every third entry.
			step = folderWeight / count;

			dir = null;
			dir = (FileConnection) Connector.open(root);
			entries = dir.list();
			dir.close();
			while (entries.hasMoreElements()){
				if(aborted) return;
				accumulated += step;
				if(accumulated > 1){
					accumulated = 0;
					progress += 1;
					reportProgress(OP_FS, progress);
				}
				path = (String) entries.nextElement();
				// FileConnection.list names subfolders with a trailing slash, so root plus the
				// name is again a usable folder URL for the recursive call.
				fullPath = root + path;

				//use filepath exclusion - filtering by filepath first
				if(midlet.um.getCurrentConfig().midletInfo.excludeFilePath(fullPath))
					continue;

				FileConnection fc = null;
				boolean directory;
				try {
					fc = (FileConnection) Connector.open(fullPath);
					directory = fc.isDirectory();
					fc.close();
				} catch (Exception exc) {
					// an entry that cannot be opened is skipped, not the rest of the folder
					continue;
				}
				if (directory) {
					// recursively process directories
					if (recurse)
						dirScan(doc, root + path, recurse);
				} else {

					// check if this file matches permitted fs-filters
					if(!(midlet.um.getCurrentConfig().midletInfo.extensionFound(fullPath))){
						continue;
					}

					String filenameStr = path;

					// strip the "file:///" prefix
					path = fullPath;
					// Dropping the first eight characters gives the same path form that
					// loadSongsFromXml stores and that getSong looks up.
					path = path.substring(8);

					// skip files that are already in the library
					MLSong s = library.getSong(path);

					// Songs already loaded from the record store are skipped, so a rescan adds
					// only new files.
					if (s != null){
						continue;
					}

					// Only .mp3 files are read for tags; files with other permitted extensions are
					// named by their file name.
					if (fullPath.toLowerCase().endsWith(".mp3")){
						Mp3Info mp3 = new Mp3Info(root, filenameStr, true);

						if (mp3.hasTags) {
							// use the tag information
							MLGenre g = this.library.addGenre(mp3.genre, 0, false, (byte)1, false);
							MLSong song = library.addSong("", "", "", mp3.title, mp3.artist, mp3.album, g, 0, 0, "", path, false, false, false);
							this.appendLibrarySong(doc, song, "false");
						} else {
							// no tags - use file name as song name
				
							MLGenre g = this.library.addGenre("", 0, false, (byte)1, false);
							MLSong song = library.addSong("", "", "", filenameStr, "", "", g, 0, 0, "", path, false, false, false);
							this.appendLibrarySong(doc, song, "false");

						}

					}
					else{
						//use file name as songs name

						MLGenre g = this.library.addGenre("", 0, false, (byte)1, false);
						MLSong song = library.addSong("", "", "", filenameStr, "", "", g, 0, 0, "", path, false, false, false);
						this.appendLibrarySong(doc, song, "false");
					}

				}
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Used by saveLibraryToRecordStore, where doc holds just the root, so the insert index is 0
	 * and each song goes to the front of the list.
	 */
	private void appendSongElement(Document doc, Element songs,
			String name, String songid, String artist, String album, String genre, String path, String bought) {
		try{
			Element song = songs.createElement(null, "song");
			addEntityTextElement(song, "name", name);
			addTextElement(song, "songid", songid);
			addEntityTextElement(song, "artist", artist);
			addEntityTextElement(song, "album", album);
			addEntityTextElement(song, "genre", genre);
			addEntityTextElement(song, "path", "file:///" + path);
			addTextElement(song, "bought", bought);
			// Inserting at the front while the caller walks its list backwards keeps the order:
			// for [A,B,C], C gives [C], then B gives [B,C], then A gives [A,B,C].
			songs.addChild(doc.getChildCount() - 1, Element.ELEMENT, song);
		}
		catch(Exception exc){
		}
	}

	/**
	 * Unlike appendSongElement, this appends at the end of the root; the song must have at least
	 * one genre.
	 */
	private void appendLibrarySong(Document doc, MLSong song, String bought) {
		Element songs;

		songs = doc.getRootElement();
		Element songElement = songs.createElement(null, "song"); 
		addEntityTextElement(songElement, "name", song.name);
		addTextElement(songElement, "songid", song.songID);
		addEntityTextElement(songElement, "artist", song.artist.name);
		addEntityTextElement(songElement, "album", song.album.name);
		addEntityTextElement(songElement, "genre", ((MLGenre)song.genres.elementAt(0)).name);
		addEntityTextElement(songElement, "path", "file:///" + song.filePath);
		addTextElement(songElement, "bought", bought);
		songs.addChild(songs.getChildCount(), Element.ELEMENT, songElement);
	}

	/**
	 * Stores the value as plain text; used for the songid and bought fields.
	 */
	public static void addTextElement(Element parent, String elementName, String text) {
		Element element;
		element = parent.createElement(null, elementName);
		element.addChild(Element.TEXT, text); 
		parent.addChild(Element.ELEMENT, element);
	}

	// adds the value as a CDATA section
	public static void addEntityTextElement(Element track, String name, String value) {
		Element prop = track.createElement(null, name);
		prop.addChild(Element.CDSECT, value);
		track.addChild(Element.ELEMENT, prop);
	}
	
	/**
	 * Serializes the given songs to XML and stores them as the only record of the named record store.
	 */
	public final void saveLibraryToRecordStore(String record_name, Vector tracks, Vector tracks2) 
	{
		// Songs from tracks2 are inserted at the front after tracks, so they come before the
		// tracks songs in the saved XML: [X,Y] then [A,B,C] gives [X,Y,A,B,C].
		RecordStore recordStore = null;
		try {
			java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
			KXmlSerializer serializer = new KXmlSerializer();

			serializer.setOutput(stream, "UTF-8");

			double step;
			double accumulated = 0;

			Document doc = new Document();
			Element songs = doc.createElement(null, record_name); 
			doc.addChild(0, Element.ELEMENT, songs);
			// Ten progress points are spread over both lists; with 5 and 15 songs the step is 0.5,
			// adding 1 point every third song since accumulated must exceed 1.
			if(tracks != null && tracks.size() != 0 && tracks2 != null && tracks2.size() != 0)
				step = 10.0 / (tracks.size() + tracks2.size());
			else
				if(tracks != null && tracks.size() != 0)
					step = 10.0 / tracks.size();
				else
					if(tracks2 != null && tracks2.size() != 0)
						step = 10.0 / tracks2.size();
					else
						step = 10.0;
			for (int i = tracks.size() - 1; i >= 0; i--) {
				// Returning on abort happens before the old store is deleted, so the stored list
				// stays as it was.
				if(aborted) return;

				accumulated += step;
				if(accumulated > 1){
					accumulated = 0;
					progress += 1;
					reportProgress(OP_FS, progress);
				}

				MLSong t = (MLSong) tracks.elementAt(i);

				if(t.inMusicStore)
					this.appendSongElement(doc, songs, t.name, t.songID, t.artist.name, t.album.name, ((MLGenre)t.genres.elementAt(0)).name, t.filePath, "true");
				else
					this.appendSongElement(doc, songs, t.name, t.songID, t.artist.name, t.album.name, ((MLGenre)t.genres.elementAt(0)).name, t.filePath, "false");
			}

			if(tracks2 != null)
				for (int i = tracks2.size() - 1; i >= 0; i--) {
					if(aborted) return;

					accumulated += step;
					if(accumulated > 1){
						accumulated = 0;
						progress += 1;
						reportProgress(OP_FS, progress);
					}

					MLSong2 t = (MLSong2) tracks2.elementAt(i);

			
					this.appendSongElement(doc, songs, t.title, t.songid, t.artist, t.album, t.genere, t.path, "true");
				}

			doc.write(serializer);
			byte[] data = stream.toByteArray();
			try {
				// The store is deleted and recreated so the new XML is its only record, record 1,
				// which is the one loadDocument reads.
				RecordStore.deleteRecordStore(record_name);
			} catch (Exception e) {
				// nothing - delete store may fail the first time
			}
			recordStore = RecordStore.openRecordStore(record_name, true);
			recordStore.addRecord(data, 0, data.length);
			// To close the stream  
			stream.close();
			// To close the RecordStore  
			recordStore.closeRecordStore();
		} catch (Exception e) {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception exc) {
			}
		}
	}

	/**
	 * Adds the bundled playlist XML as record 1 only when the store has no records, so a saved
	 * playlist is never overwritten.
	 */
	public void addDefaultPlaylist(String RS_name){


		try{
			RecordStore rs = RecordStore.openRecordStore(RS_name, true);
			if (rs.getNumRecords() == 0) { // if fresh start the application - add default playlist

				InputStream stream = this.getClass().getResourceAsStream("/bwb/mp/init/Playlist_DK_SEK800I.xml");
				byte[] data = BwbStreaming.getBytesToEndOfStream(stream);

				rs.addRecord(data, 0, data.length);
				stream = null;
				data = null;

			}

			rs.closeRecordStore();
			rs = null;
		}
		catch(Exception exc){
		}

	}


}
