/*
 * Loads the music library at startup on its own thread and keeps songs in record stores as one XML
 * document. run shows a loading alert and then works through four steps: it loads the stored
 * playlist (seeding it from a bundled resource when the store is empty), initializes the library,
 * loads the stored song list and hands the playlist to the play view, and extracts local songs.
 * Each document is read with KXmlParser and written back whole with KXmlSerializer. The store
 * names are static, and checkRMS may append a suffix to them here and in Configuration and
 * MLibrary, so only calls made after it use the new names. dirScan walks device folders and adds
 * supported files to the library.
 */
package bwb.mp.init;

import bwb.mp.MPMidlet;
import bwb.mp.conf.Configuration;
import bwb.mp.library.MLGenre;
import bwb.mp.library.MLSong;
import bwb.mp.library.MLibrary;
import bwb.mp.ui.AlertPanel;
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

public class Init extends Thread {
	
	public MLibrary library;
	public MPMidlet midlet;

	/**
	 * Not final because checkRMS may append "_new" to it.
	 */
	public static String RECORD_STORE = "MPSongs";
	public static String RECORD_STORE_PLAYLIST = "MPPlaylist";
	
	private AlertPanel alert;

	public Init(MLibrary library) {
		this.library = library;
	}
	
	/**
	 * run uses midlet throughout, so a thread started from the one-argument constructor fails at
	 * its first line.
	 */
	public Init(MLibrary library, MPMidlet midlet) {
		this.library = library;
		this.midlet = midlet;
	}
	
	/**
	 * openRecordStore with create set to false throws when the store does not exist, and that
	 * exception is the only trigger for switching every store name to its "_new" form.
	 */
	public static void checkRMS() {
		try {
		    //Open existing Record
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE, false);
			rs.closeRecordStore();
		} catch (Exception e) {
			//Store missing - switch to the "_new" RecordStore names
			String suffix = "_new";
			
			RECORD_STORE = RECORD_STORE + suffix;
			RECORD_STORE_PLAYLIST = RECORD_STORE_PLAYLIST + suffix;
			
			Configuration.RECORD_STORE = Configuration.RECORD_STORE + suffix;
			MLibrary.RECORD_STORE_SPECIALS = MLibrary.RECORD_STORE_SPECIALS + suffix;
			MLibrary.RECORD_STORE_PREFIX_IMG_SPECIAL = MLibrary.RECORD_STORE_PREFIX_IMG_SPECIAL + suffix;
			MLibrary.RECORD_STORE_PLAYLIST = MLibrary.RECORD_STORE_PLAYLIST + suffix;
			MLibrary.RECORD_STORE_LAST_SONGS_PLAYED = MLibrary.RECORD_STORE_LAST_SONGS_PLAYED + suffix; 
			MLibrary.RECORD_STORE = MLibrary.RECORD_STORE + suffix;
		}
	}

	/**
	 * Each step has its own try, so a failing step does not stop the later ones.
	 */
	public void run() {
		try {
			alert = midlet.playview.showAlert("", "Loading...", AlertPanel.OP_WORKING | AlertPanel.OP_NOTITLE | AlertPanel.OP_MINSIZE, 0);
			//try initPlaylist.
			try { 
				initPlaylist( Init.RECORD_STORE_PLAYLIST);
			} catch (Exception e) {}
			
			//Load library.init().
			try { 
				library.init();
				library.fireLibraryHttpAsyncCompleted(-1);
			} catch (Exception e) {}
			
			//LoadFS.
			try {
				this.loadFS( RECORD_STORE);
				
				// The play view is set only for a non-empty playlist, and its first song becomes
				// the current one.
				Vector playlist = library.getPlayList();
				if (playlist != null && playlist.size() > 0) {
					midlet.getPlayView().setList(playlist,(MLSong)playlist.elementAt(0), false, false);
				}
			} catch (Exception e) {}
			
			//Extract from device.
			try {
				library.runExtractLocal();
				library.fireLibraryHttpAsyncCompleted(-1);
			} catch (Exception e) {}

		} catch (Exception e) { 
		}
			
		// Reached even when every step failed, because all exceptions above are caught.
		MLibrary.initClosed = true;	
		midlet.playview.killAlert( alert);

	}
	

	
	/**
	 * Only an empty store is seeded, so a playlist that is already stored is never overwritten
	 * with the resource.
	 */
	public void addDefaultPlaylist( String storeName) {
		try {
		    //Open/Create Record
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
	
			//Store is empty, add default record
			if (rs.getNumRecords() == 0) {
		        InputStream r = this.getClass().getResourceAsStream("/bwb/mp/init/Playlist_DK_SEK800I.xml");
		        byte[] data = BwbStreaming.getBytesToEndOfStream(r);
		        rs.addRecord(data, 0, data.length);
			}
	
			//closeRecordStore.
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Passing true makes loadSongs add each song to the play list and skip the "bought" lookup.
	 */
	public void initPlaylist(String storeName) {
		//Create default playlist
		this.addDefaultPlaylist( storeName);
		//Load the stored playlist
		Document doc = new Document();
		loadDocument(storeName, doc);
		loadSongs(doc,true);
	}
	
	private void loadFS( String storeName) {
		this.initFS( storeName, false);
	}
	
	public void initFS(String storeName, boolean addSongs) {
		
		// Songs loaded here must carry a "bought" element; a child without one throws and is
		// skipped.
		Document doc = new Document();
		loadDocument(storeName, doc);
		loadSongs(doc,false);
		
	}
	
	/**
	 * Read, modify and write back the whole document, so the store keeps a single record holding
	 * every bought song.
	 */
	public void addBoughtSong( MLSong song) {
		Document doc = new Document();
		loadDocument(RECORD_STORE, doc);
		appendSong(doc, song,"true");
		saveDocument(RECORD_STORE, doc);
	}
	
		
	
	/**
	 * An empty store gets a root element named after the store, held only in memory. Only record 1
	 * is parsed. On any exception the document is left as far as it got; a record that yields no
	 * root element gets an empty one too.
	 */
	private static void loadDocument(String storeName, Document doc) {
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
	    try {
	    	//Open/Create Record
			rs = RecordStore.openRecordStore(storeName, true);
		
			//Store is empty, add record
			if (rs.getNumRecords() == 0) {
				//Create root element named after the store
				Element init = doc.createElement(null, storeName);
				doc.addChild(0, Element.ELEMENT, init);
			} else {
				//Load local FS
				byte[] raw = rs.getRecord(1);
				bais = new ByteArrayInputStream(raw);				
				KXmlParser parser = new KXmlParser();
				parser.setInput(bais,"utf-8");
				doc.parse(parser);
			}

			//closeRecordStore
			rs.closeRecordStore();
		} catch (Exception e) {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		//A record that yields no root element (not XML, or cut off before it) is read as an empty store
		try {
			doc.getRootElement();
		} catch (RuntimeException noRoot) {
			doc.addChild(Element.ELEMENT, doc.createElement(null, storeName));
		}
	}
	
	private void loadSongs(Document doc,boolean playlist) {
		Element root = doc.getRootElement();
		// Each child has its own try, so a malformed or incomplete entry drops only that song.
		for (int i = 0; i < root.getChildCount(); i++) {
			try {
				Element child = (Element)root.getChild(i);
				Element pathElement = child.getElement(null, "path");
				String bought = "";
				// In playlist mode bought stays "", which is never "false", so the condition below
				// admits every playlist song whatever its path. In store mode, "false" admits a
				// song only when its path is supported and not excluded; any other value admits it
				// regardless of path.
				if (playlist == false) {
					Element boughtEle = child.getElement(null, "bought");
					bought = boughtEle.getText(0);
				}
				
				String path = pathElement.getText(0);
				//Add supported, non-excluded files, and all stored songs not marked as not bought
				if ((midlet.um.getCurrentConfig().midletInfo.excludeFilePath(path) == false &&
					midlet.um.getCurrentConfig().midletInfo.extensionFound(path))
					||
					!bought.equalsIgnoreCase("false")) {
				
					try {	
						Element name = child.getElement(null, "name");
						Element artist = child.getElement(null, "artist");
						Element album = child.getElement(null, "album");
						Element genre = child.getElement(null, "genre");
						Element songID = child.getElement(null, "songid");
						MLGenre genre_lib = this.library.addGenre(genre.getText(0), 0, false, (byte) 1, false);
						MLSong song = this.library.addSong(songID.getText(0), "", "", name.getText(0), artist.getText(0), album.getText(0), genre_lib, 0,0,"", pathElement.getText(0).substring(8),bought.equalsIgnoreCase("true"), false, false);


						if (playlist) { 
							
							library.addInPlayList(song, false);
						}
						
						// Only songs marked "true" go into the last songs, in document order,
						// which appendSong keeps newest first.
						if (bought.equalsIgnoreCase("true"))
						{
							this.library.addInLastSongs(song,false);
						}
						
					} catch (Exception e) {
					}
				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * directory must be a file URL ending in a separator, because entry names are appended to it
	 * directly. FileConnection.list returns folder names with a trailing "/", so the recursive
	 * call gets a valid folder URL.
	 */
	public void dirScan(String directory, boolean recur) {
		FileConnection fc = null;
		Enumeration fileList = null;
		
		Mp3Info info = null;
		MLSong song = null;
		MLGenre genre_lib = null;
		String fullPath = null;
		
		try {
			fc = (FileConnection) Connector.open(directory);
			fileList = fc.list();
			// The listing is already fetched, so the connection can be closed before the entries
			// are walked.
			fc.close();

			while (fileList.hasMoreElements()) {
				String s = (String) fileList.nextElement();
				
				fullPath = directory + s;
				
				//Check for filter
				if (midlet.um.getCurrentConfig().midletInfo.excludeFilePath(fullPath) == false) {
				
					FileConnection file;
					try {
						file = (FileConnection) Connector.open(fullPath);
					} catch (Exception e) {
						//An entry that cannot be opened is skipped, not the rest of the folder
						continue;
					}
					if (file.isDirectory() == true) {
						file.close();
						if (recur == true) {
							fullPath = directory + s;
							dirScan(fullPath,recur);
						}
					} else {
						file.close();
						//Check for Supported Extensions
						if ( midlet.um.getCurrentConfig().midletInfo.extensionFound(fullPath) == false) {
							continue;
						}
						
						String path = fullPath.substring(8);
						song = library.getSong(path);
						// Only paths the library does not yet know are added, so a rescan does not
						// duplicate songs.
						if (song == null) {
							if ( fullPath.toLowerCase().endsWith(".mp3") ) {
									
								//Try to get info
								info = new Mp3Info(directory,s,true);
								
								//Try to add data into library
								if (info.hasTags) {
									genre_lib = this.library.addGenre(info.genre, 0, false, (byte) 1, false);
									song = this.library.addSong("","","", info.title, info.artist, info.album, genre_lib, 0, 0, "", path, false, false, false);
									song = null;
								} else {
									genre_lib = library.addGenre("", 0, false, (byte) 1, false);
									song = library.addSong("","","", s, "", "", genre_lib, 0, 0, "", path,false, false, false);
									song = null;
								}
								 
							} else {
								// Files with other supported extensions are not read at all; the
								// file name becomes the title.
								genre_lib = library.addGenre("",0, false, (byte) 1, false);
								song = library.addSong("","","",s,"","", genre_lib, 0, 0, "", path,false, false, false);
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}
	


	/**
	 * Serializing before the store is touched means a serializer failure leaves the stored
	 * document as it was.
	 */
	private static void saveDocument(String storeName, Document doc) {
		RecordStore rs = null;
	    try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			KXmlSerializer writer = new KXmlSerializer();
			writer.setOutput(baos, "UTF-8");
			doc.write(writer);
		    byte[] documentBytes = baos.toByteArray();
		    
		    //Remove previous stored elements, else it will be possible that the RecordStore will grow with xml element
	    	try { RecordStore.deleteRecordStore(storeName); } catch (Exception e) {}
	    	
	    	//Open/Create Record
			rs = RecordStore.openRecordStore(storeName, true);
			rs.addRecord(documentBytes, 0, documentBytes.length);
			rs.closeRecordStore();

		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		
		
	}
	
	/**
	 * bought is written verbatim; loadSongs treats "true" as bought and "false" as subject to the
	 * path filter. Only the song's first genre is stored.
	 */
	private void appendSong(Document doc, MLSong song, String bought) {
		Element root = doc.getRootElement();
		//Create the song xml
		Element e_song = root.createElement(null, "song");
		addCDataElement(e_song,"name",song.name);
		addTextElement(e_song,"songid",song.songID);
		addCDataElement(e_song,"artist",song.artist.name);
		addCDataElement(e_song,"album",song.album.name);
		addCDataElement(e_song,"genre",((MLGenre)song.genres.elementAt(0)).name);
		// The prefix added here is the one loadSongs strips with substring(8).
		addCDataElement(e_song,"path","file:///" + song.filePath);
		addTextElement(e_song, "bought", bought);

		//First, so that a start lists the newest bought song first among the last songs
		root.addChild(0, Element.ELEMENT, e_song);
	}
	
	/**
	 * Plain text nodes are used for values like the song id and the bought flag; the serializer
	 * escapes any markup characters in them.
	 */
	public static void addTextElement(Element parent, String tagName, String value) {
		Element tagElement = parent.createElement(null, tagName);
		tagElement.addChild(Element.TEXT, value);
		parent.addChild(Element.ELEMENT, tagElement);
	}

	/**
	 * A CDATA section keeps names and paths as they are, without per-character escaping.
	 */
	public static void addCDataElement(Element parent, String tagName, String value) {
		Element tagElement = parent.createElement(null, tagName);
		tagElement.addChild(Element.CDSECT, value);
		parent.addChild(Element.ELEMENT, tagElement);
	}

}
