/*
 * Keeps an in-memory music catalogue of genres, artists, albums and songs in sorted Vectors,
 * merged from shop-server XML answers and from songs found on the device, and serves paged
 * searches over it. Each public getter searches the vectors it already has and returns at once,
 * then queues an HTTP request. A single low-priority worker thread (run) fetches that request,
 * parses the answer into the same vectors through addGenre/addArtist/addAlbum/addSong, and tells
 * the async listener with the caller's callback code so the UI can query again. The class also
 * saves the playlist, recently played songs, local songs, special pages and remote radio lists in
 * RecordStores. It loads and edits remote radio playlists through the same queue, with a second
 * listener for operations that run without a loading message.
 */
package bwb.mp.library;

import bwb.mp.MPMidlet;
import bwb.mp.conf.PlayerConstants;
import bwb.mp.ui.StrFmt;
import bwb.utils.BwbPrintf;
import bwb.utils.BwbStreaming;
import bwb.utils.Cookies;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public class MLibrary implements Runnable, PlayerConstants {
	private boolean licencesRequested = false;
	public MPMidlet midlet = null;
	/**
	 * Shared by every instance; readRoaming sets it and shows the roaming alert only when it goes
	 * from false to true.
	 */
	public static boolean roaming=false;
	/**
	 * One cookie jar shared by every request in this class: each request adds its headers before
	 * opening the stream and reads Set-Cookie values after, so session cookies carry from one
	 * request to the next.
	 */
	public static Cookies cookies= new Cookies();
	/**
	 * When true, showError shows nothing, whatever the online state.
	 */
	public static boolean noMessage=false;
	public static boolean initClosed=false;
	/**
	 * Holds at most one pending request, because both AddInHttpReqWaiting overloads empty it
	 * before adding. An entry is either a String "callbackCode|kind|url" for shop requests or a
	 * Vector [callback code as String, url, RObject or null] for radio list requests; run tells
	 * them apart with instanceof.
	 */
	public Vector httpRequestQueue = new Vector();
	/**
	 * Non-null only while a worker is running; it is set and cleared inside this object's monitor
	 * so enqueue and worker exit can't both miss a pending request.
	 */
	public Thread httpThread;
	/**
	 * Static copy of the online state, written by setOnline; the worker drops its queue when it is
	 * false, and the search methods use it to pick the full or the local vectors.
	 */
	public static boolean online=false;
	/**
	 * Each getX call increments this and passes it as the callback code, so a caller can compare
	 * the code it receives with getReqLastID to tell whether the answer belongs to its latest
	 * query.
	 */
	public static int reqLastID=0;
	public LibraryHttpAsyncEventListener asyncListener=null;
	public LibraryHttpSyncEventListener syncListener=null;
	/**
	 * Returned to the sync listener by fireSyncCompleted, then reset to 0 along with the listener.
	 */
	public int syncListenerCode=0;
	public boolean initDone=false;
	public static String RECORD_STORE_SPECIALS="MPSpecials";
	public static String RECORD_STORE_PREFIX_IMG_SPECIAL="MPSpecialsImg";
	public static String RECORD_STORE_PLAYLIST = "MPPlaylist";
	public static String RECORD_STORE_LAST_SONGS_PLAYED= "MPLastSongsPlayed";
	public static String RECORD_STORE = "MPSongs";
	/**
	 * Values written to MLItem.colorCode by updateColorCode; 0 means no code has been set yet.
	 */
	public static byte COLORCODE_NONE=3;
	public static byte COLORCODE_SOME=2;
	public static byte COLORCODE_ALL=1;
	/**
	 * Paging directions for the search and request methods; 0 means no anchor, a plain scan from
	 * the start.
	 */
	public static byte DIRECTION_PREV=1;
	public static byte DIRECTION_NEXT=2;
	public static byte DIRECTION_AROUND=3;
	/**
	 * Upper bound on lastSongs; addInLastSongs trims the tail beyond it.
	 */
	private static int maxLastSongs=10;
	/**
	 * Async event codes that cannot be request ids; eventLocal has the same value, -1, that init
	 * and the worker fire for a general refresh.
	 */
	private static int eventLocal=-1;
	private static int eventOrder=-2;
	/**
	 * Request kinds carried in the queued string; performRequest uses them to choose which
	 * noHttpRequest flag to set on a loaded page (plain sets none).
	 */
	private static int kindPlain=0;
	private static int kindWithoutGenre=1;
	private static int kindByGenre=2;
	/**
	 * MLCache entries for URLs already fetched; a hit lets the request methods and the worker skip
	 * the network. Only clearCache empties it.
	 */
	private Vector cacheEntries=new Vector();
	/**
	 * Becomes true once the specials have been fetched or found unchanged against the stored copy;
	 * while false the worker fetches them when its queue drains.
	 */
	private boolean specialsLoaded=false;
	/**
	 * Each main vector is kept sorted by compareTo; each local* vector is the subset with local >
	 * 0, rebuilt by runExtractLocal and used while offline.
	 */
	private Vector genres=new Vector();
	private Vector localGenres=new Vector();
	/**
	 * Maps a lowercase first letter to the first item with that letter in the matching sorted
	 * vector, so addInMainMLVector can start its scan near the right place.
	 */
	private Hashtable artistIndex=new Hashtable();
	private Vector artists=new Vector();
	private Vector localArtists=new Vector();
	private Hashtable albumIndex=new Hashtable();
	private Vector albums=new Vector();
	private Vector localAlbums=new Vector();
	public Hashtable songsIndex=new Hashtable();
	public Vector songs=new Vector();
        public Vector songs2=new Vector();
	private Vector localSongs=new Vector();
	/**
	 * Ordered local playlist; every song in it has inPlayList true, which is how duplicates are
	 * refused.
	 */
	private Vector playList=new Vector();
	private Vector lastSongs=new Vector();
	/**
	 * specialPages is what the UI reads; newSpecialPages is filled by performSpecialsParse and
	 * swapped in only after a parse succeeds.
	 */
	private Vector specialPages=new Vector();
	private Vector newSpecialPages=new Vector();
	/**
	 * Songs from subscription pages, in arrival order; stopLoadLicences becomes true once a page
	 * came back shorter than 30 items.
	 */
	public Vector licences=new Vector();
	public boolean stopLoadLicences=false;
	/**
	 * Records whether going offline was forced; any switch to online clears it.
	 */
	private boolean offlineForced=false;
	/**
	 * Reverses every search scan and swaps the p/n direction parameters sent to the server.
	 */
	private boolean orderDesc=false;
	private static String lastRObjectStore="MPLastRObjectList";
        /* radio part */
        
        public Vector remotePlayListItems = null;
        public Vector remotePublicListItems = null;
        
        public RemotePlaylist remotePlaylist = new RemotePlaylist();
        
        /**
         * Needs midlet.um configured, since the initial online state comes from the client's
         * default mode (1 means online); setOnline also informs the midlet and fires eventLocal,
         * so the listener may be notified before any UI has registered.
         */
        public MLibrary(MPMidlet midlet) {
            this.midlet = midlet;
            setOnline(midlet.um.getCurrentConfig().clientInfo.defaultMode == 1);
            remotePlaylist.midlet = midlet;
        }
        
        public void setMidlet(MPMidlet midlet) {
            this.midlet = midlet;
        }
        
	/**
	 * Reads the midlet's state, not the static online field; setOnline keeps the two in step.
	 */
	public boolean isOnline() {
            return midlet.isOnline();
	}
        
	/**
	 * Replaces whatever is queued with this request, so a request not yet started is dropped and
	 * only the newest survives; a request already being performed still completes. A worker is
	 * started only if none is running; being synchronized pairs with the final block of run, so a
	 * request added while the worker is exiting is never left without a thread.
	 */
	public synchronized void AddInHttpReqWaiting(String req) {
            httpRequestQueue.removeAllElements();
            httpRequestQueue.addElement(req);
            if(httpThread == null) {                
                httpThread = new Thread(this);
                httpThread.setPriority(Thread.MIN_PRIORITY);
                httpThread.start();                
            }
	}
	/**
	 * Same replace-the-queue rule as the String form; the callback code is stored as a String
	 * because run parses it back, and mlItem ends up cast to RObject in run, so it must be an
	 * RObject or null.
	 */
	public synchronized void AddInHttpReqWaiting(int callbackCode,String requestUrl, MLItem mlItem) {
            httpRequestQueue.removeAllElements();
            Vector req = new Vector();
            req.addElement(String.valueOf(callbackCode));
            req.addElement(requestUrl);
            req.addElement(mlItem);
            httpRequestQueue.addElement(req);
            if(httpThread == null) {                
                httpThread = new Thread(this);
                httpThread.setPriority(Thread.MIN_PRIORITY);
                httpThread.start();                
            }
	}
	/**
	 * Only one async listener is kept; adding one replaces the previous.
	 */
	public void addLibraryHttpAsyncListener(LibraryHttpAsyncEventListener l) {
		asyncListener=l;
	}
	/**
	 * Clears the listener only when it is the one registered, so a stale listener can't unregister
	 * its replacement.
	 */
	public void removeLibraryHttpAsyncEventListener(LibraryHttpAsyncEventListener l) {
		if(asyncListener==l)
			asyncListener=null;
	}
	public void fireLibraryHttpAsyncCompleted(int event) {
		if(asyncListener != null)
			asyncListener.libraryHttpAsyncCompleted(event);
	}

	public final void fireAsyncCompletedList(Vector items, int event) {
		if(asyncListener != null)
			asyncListener.libraryHttpAsyncCompleted(items,event);
	}
	/**
	 * One-shot registration: fireSyncCompleted calls the listener once and then forgets it.
	 */
	public void addLibraryHttpSyncEventListener(LibraryHttpSyncEventListener l,int eventCode) {
		syncListener=l;
		syncListenerCode=eventCode;
	}
	/**
	 * Clearing after the call means a later completion from another silent request reaches no
	 * listener unless a new one is registered.
	 */
	public final void fireSyncCompleted() {
		if(syncListener != null)
			syncListener.libraryHttpSyncCompleted(syncListenerCode);
		syncListener=null;
		syncListenerCode=0;
	}
	/**
	 * Unlike fireSyncCompleted, this leaves the listener registered.
	 */
	public final void fireSyncError(String message) {
		if(syncListener!=null)
			syncListener.libraryHttpSyncError(message);
	}
	/**
	 * Asks about the midlet's current library instance, which may differ from this one after
	 * setMidlet.
	 */
	public boolean httpInProgress() {
            if(this.midlet.mlibrary!=null) {
		return this.midlet.mlibrary.httpThread!=null;
            } else {
                return false;
            }
	}
	/**
	 * Errors reach the user only while online and not muted by noMessage.
	 */
	public final void showError(String error) {
		if (!noMessage && online) midlet.error(error);
	}
	/**
	 * A value of "1" turns roaming on and shows the long data-cost alert for up to 10000 ms, but
	 * only on the transition; any other value just turns it off, so the alert shows again the next
	 * time roaming starts.
	 */
	public void readRoaming(String value) {
		if(value.equals("1"))
		{
			if(!roaming){
				roaming=true;
				midlet.showAlertAndWait("Da du ikke befinder dig indenfor Nova's net vil du skulle beale for al data.\n Omkostningen afhænger af datamængden og dit abonnement.\nFor spørgsmål om prisen kontakt Nova's Kundeservice. Du kan altid vælge at gå offline med din NovaPlayer og bruge den uden dataomkostning.", 10000);
			}
		}else{
			if(roaming) roaming=false;
		}
	}
	public void resetReqLastID(){
		reqLastID=0;
	}
	public int getReqLastID(){
		return reqLastID;
	}
	
	/**
	 * First tries Vector.indexOf; if that fails, it scans again calling the typed equals of the
	 * argument's class, casting each element to that class. MLItem is tested last so the more
	 * specific classes win; an argument of any other type matches nothing and gives -1.
	 */
	public static int indexOfMLObject(Vector vector, Object object) {
		int index=-1;
		if((index = vector.indexOf(object)) > -1)
			return index;	
		MLArtist artist=null;
		MLAlbum album=null;
		MLSong song=null;
		MLGenre genre=null;
		MLItem item=null;
		if(object instanceof MLArtist)
			artist=(MLArtist)object;
		else if(object instanceof MLGenre)
			genre=(MLGenre)object;
		else if(object instanceof MLAlbum)
			album=(MLAlbum)object;
		else if(object instanceof MLSong)
			song=(MLSong)object;
		else if(object instanceof MLItem)
			item=(MLItem)object;
		for(int j=0;j < vector.size();j++){
			if(object instanceof MLArtist){
				if(artist.equals((MLArtist)vector.elementAt(j)))
					return j;
			}else if(object instanceof MLGenre){
				if(genre.equals((MLGenre)vector.elementAt(j)))
					return j;
			}else if(object instanceof MLAlbum){
				if(album.equals((MLAlbum)vector.elementAt(j)))
					return j;
			}else if(object instanceof MLSong){
				if(song.equals((MLSong)vector.elementAt(j)))
					return j;
			}else if(object instanceof MLItem){
				if(item.equals((MLItem)vector.elementAt(j)))
					return j;
			}
		}
		return -1;	
	}
	/**
	 * Always starts with the offline section and the local playlist entry (id 1). While online,
	 * each call starts at most one load: the public list if it is missing, else the personal list,
	 * and only when both are present are the online and celebrity sections added. Because each
	 * enqueue replaces the queue, loading one list per call keeps the two loads from cancelling
	 * each other; the worker fires -1 after each, so the caller rebuilds this menu and triggers
	 * the next step.
	 */
	public Vector getLevelPlayList() {
		Vector list = new Vector();
		list.addElement(new MLSection(0,"Offline"));
                list.addElement(new MLItem(1, "NovaPlayliste", false));
                if(online){
                    if(remotePublicListItems == null) {
                        radio_loadRemotePublicList();
                    } else if(remotePlayListItems == null) {
                        radio_loadRemotePlayList();
                    } else {
                        list.addElement(new MLSection(0,"Online"));
                        for(int i = 0; i < remotePlayListItems.size(); i++) {
                            RObject ro = (RObject)remotePlayListItems.elementAt(i);
                            // The same RObject instances appear in the add-to menu with
                            // forceLeaf(true), so each menu sets the flag it needs every time it
                            // is built.
                            ro.forceLeaf(false);
                            list.addElement(ro);
                        }
                        list.addElement(new MLSection(0,"Celebrity"));
                        for(int i = 0; i < remotePublicListItems.size(); i++) {
                            RObject ro = (RObject)remotePublicListItems.elementAt(i);
                            ro.forceLeaf(false);
                            list.addElement(ro);
                        }
                    }
                }
		return list;
	}
	/**
	 * The offline target (id 1) is offered only when the song is on the device; online lists only
	 * when the song is in the store and the app is online. If the personal lists are not loaded
	 * yet, this call starts the load and returns without them.
	 */
	public Vector getLevelSongAddToPlayListItems (MLSong song) {
		Vector list = new Vector();
		if (song.local>0) {
			list.addElement(new MLSection(0,"Offline - audio"));
			list.addElement(new MLItem(1, "Mine sange", true));
		}
		if (song.inMusicStore && online) {
                    if(remotePlayListItems == null) {
                        radio_loadRemotePlayList();
                    } else {
                        list.addElement(new MLSection(0,"Online - audio"));
                        for(int i = 0; i < remotePlayListItems.size(); i++) {
                            RObject ro = (RObject)remotePlayListItems.elementAt(i);
                            ro.forceLeaf(true);
                            list.addElement(ro);
                        }                        
                    }
		}
		return list;
	}
	/**
	 * Item id 1 is Download with the charge price when the song is not local (colour NONE), or
	 * Play when it is (colour ALL); item id 2 adds to the playlist in both cases.
	 */
	public Vector getLevelSongHomeItems(MLSong song) {
		Vector list = new Vector();
		list.addElement(new MLSection(0,"Audio"));
		if(song.local==0) {
			MLItem item=new MLItem(1, "Download", true, song.chargePrice);
			item.colorCode=COLORCODE_NONE;
			list.addElement(item);
		}else{
			MLItem item=new MLItem(1, "Afspil", true);
			item.colorCode=COLORCODE_ALL;
			list.addElement(item);
		}
		list.addElement(new MLItem(2, "Tilføj til NovaPlayliste", false));
		return list;
	}
	/**
	 * Clears before rebuilding because buildIndex only adds keys; a letter whose items were
	 * removed would otherwise keep pointing at a dropped item.
	 */
	private void rebuildIndexes() {
		artistIndex.clear();
		albumIndex.clear();
		songsIndex.clear();
		buildIndex(artists,artistIndex);
		buildIndex(albums,albumIndex);
		buildIndex(songs,songsIndex);
	}
	/**
	 * Points every catalogue field at a fresh Vector, so references held elsewhere keep the old
	 * contents. The URL cache, specials flags and remote radio lists are left as they are.
	 */
	public void clearAll() {
		genres=new Vector();
		localGenres=new Vector();
		artistIndex=new Hashtable();
		artists=new Vector();
		localArtists=new Vector();
		albumIndex=new Hashtable();
		albums=new Vector();
		localAlbums=new Vector();
		songsIndex=new Hashtable();
		songs=new Vector();
		localSongs=new Vector();
		playList=new Vector();
		lastSongs=new Vector();
		specialPages=new Vector();
		newSpecialPages=new Vector();		
	}
	/**
	 * Differs from clearAll in keeping specialPages and also emptying songs2.
	 */
	public void clearAll2() {
		genres=new Vector();
		localGenres=new Vector();
		artistIndex=new Hashtable();
		artists=new Vector();
		localArtists=new Vector();
		albumIndex=new Hashtable();
		albums=new Vector();
		localAlbums=new Vector();
		songsIndex=new Hashtable();
		songs=new Vector();
		localSongs=new Vector();
		playList=new Vector();
		lastSongs=new Vector();
		newSpecialPages=new Vector();		
		songs2=new Vector();
	}
	public void clearCache() {
		clearCache(true);
	}
	/**
	 * Keeps only items marked noRemove, plus local items when init is true, then rebuilds the
	 * letter indexes and empties the URL cache so every later query goes back to the server. The
	 * local* vectors are not recomputed here.
	 */
	public void clearCache(boolean init) {
		genres=clearVectorItem(genres,init);
		songs=clearVectorItem(songs,init);
		albums=clearVectorItem(albums,init);	
		artists=clearVectorItem(artists,init);	
		rebuildIndexes();
		cacheEntries.removeAllElements();
		System.gc();
	}
	// Indexes the first item of each initial letter
	private static void buildIndex(Vector vector, Hashtable hashtable) {
		// Assumes the vector is sorted, so equal first letters are adjacent and the first one seen
		// is the head of its run. For names "Abba", "ace", "Bee" the keys become a -> Abba and b
		// -> Bee. An empty name would make substring(0,1) throw.
		String key=null;
		String lastKey="";
		MLItem item=null;
		for(int i=0;i < vector.size();i++) {
			item=(MLItem)vector.elementAt(i);
			key=item.name.substring(0,1).toLowerCase();
			if(!key.equals(lastKey)) {
				lastKey=key;						
				hashtable.put(key,item);
			}
		}
	}
	private Vector clearLocalItems(Vector vector) {
		return clearVectorItem(vector,true);
	}
	/**
	 * Returns a new vector and leaves the input untouched. Each kept item has both noHttpRequest
	 * flags reset so its page is requested again, and kept artists and albums have their album and
	 * song lists filtered by the same rule with init forced to true. With init false, a local
	 * artist without noRemove is dropped even though its local albums would have been kept.
	 */
	public Vector clearVectorItem(Vector vector, boolean init) {
		Vector vector2=new Vector();
		MLItem item=null;
		for(int i=0;i < vector.size();i++) {
			item=(MLItem)vector.elementAt(i);
			if(item.noRemove || (item.local>0 && init)) {
				item.noHttpRequest=false;
				item.noHttpRequestGenre=false;
				vector2.addElement(item);
				if (item instanceof MLArtist){
					((MLArtist)item).albums = clearLocalItems(((MLArtist)item).albums);
				}else if (item instanceof MLAlbum){
					((MLAlbum)item).songs = clearLocalItems(((MLAlbum)item).songs);
				}
			}
		}
		return vector2;
	}
	/**
	 * Loads stored special pages first, then fires -1 so the listener draws with them.
	 */
	public void init () {
		loadSpecials();
		fireLibraryHttpAsyncCompleted(-1);
	}
	/**
	 * Songs in the store: no local songs -> NONE if the item itself is not local, otherwise SOME;
	 * some local -> SOME unless nLocalSongs equals nSongs, which gives ALL. Items not in the store
	 * are always ALL. An album with nSongs 10 and nLocalSongs 3 gets SOME; a song is never left at
	 * SOME, it is promoted to ALL.
	 */
	private static void updateColorCode(MLItem item) {
		if (item.inMusicStore) {
			if (item.nLocalSongs==0) {
				if (item.local==0)
					item.colorCode=COLORCODE_NONE;
				else
					item.colorCode=COLORCODE_SOME;
			} else {
				if (item.nLocalSongs!=item.nSongs)
					item.colorCode=COLORCODE_SOME;
				else
					item.colorCode=COLORCODE_ALL;
			}				
		} else {
			item.colorCode=COLORCODE_ALL;
		}
		if (item instanceof MLSong && item.colorCode==COLORCODE_SOME)
			item.colorCode=COLORCODE_ALL;
	}	
	/**
	 * Rebuilds the store from scratch as one XML record. The loop runs backwards because
	 * addSongToXML inserts each song at index 0: for playList [A, B], B goes in first, then A in
	 * front of it, giving A, B. Each song must have an artist, an album, a path and at least one
	 * genre; any failure is swallowed, which can leave the store deleted.
	 */
	public void storePlaylist(){
		try{
			RecordStore.deleteRecordStore(RECORD_STORE_PLAYLIST);
		}catch (Exception e) {}
		
		try{
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			KXmlSerializer serializer = new KXmlSerializer();
			serializer.setOutput(ba, "UTF-8");
			Document doc = new Document();
			Element mc = doc.createElement(null, RECORD_STORE_PLAYLIST);
			doc.addChild(0, Element.ELEMENT, mc);
			for(int i=playList.size()-1;i >= 0;i--){
				MLSong song= (MLSong)playList.elementAt(i);
				addSongToXML(doc,mc,song.name, song.songID, song.artist.name, song.album.name, ((MLGenre)song.genres.elementAt(0)).name, song.filePath);
			}
			doc.write(serializer);
			byte[] data = ba.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_PLAYLIST, true);
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
			
		}
		catch (Exception e)
		{
			String st= e.getMessage();
		}
		
	}	
	public void addSongToXML(Document doc, Element mc,String name, String songID, String artist, String album, String genre, String path){
		Element mp = mc.createElement(null, "song");
		addCdataChild(mp, "name", name);
		addTextChild(mp, "songid", songID);
		addCdataChild(mp, "artist", artist);
		addCdataChild(mp, "album", album);
		addCdataChild(mp, "genre", genre);
		addCdataChild(mp, "path", "file:///"+path);
		mc.addChild(doc.getChildCount()-1, Element.ELEMENT, mp);
	}	
	/**
	 * The value goes in a CDATA section, so names with markup characters survive serialization;
	 * addTextChild writes plain text and is used for the song id.
	 */
	public static void addCdataChild(Element parent, String name, String value){
		Element  c= parent.createElement(null, name);
		c.addChild(Node.CDSECT, value);
		parent.addChild(Element.ELEMENT, c);
	}
	public static void addTextChild(Element parent, String name, String value){
		Element  c= parent.createElement(null, name);
		c.addChild(Node.TEXT, value);
		parent.addChild(Element.ELEMENT, c);
	}
	/**
	 * When several pages are marked for the play view, the last one in specialPages wins; with
	 * none, null is passed to the midlet.
	 */
	private void updatePlayViewPage(){
		MSPage page = null;
		for(int i=0;i < specialPages.size();i++){
			MSPage p=(MSPage)specialPages.elementAt(i);
			if(p.inPV) page=p;
		}
		midlet.setPlayViewSpecial(page);
	}
	/**
	 * Does nothing when the specials store has no records; otherwise parses the stored XML and
	 * images into newSpecialPages, swaps them in and updates the play-view page. Failures are
	 * ignored and leave the current pages in place.
	 */
	private void loadSpecials () {
		try{
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_SPECIALS, true);
			int numRecords = rs.getNumRecords();
			rs.closeRecordStore();
			if (numRecords>0) {
				loadSpecialImages();
				specialPages=newSpecialPages;
				newSpecialPages=new Vector();
				updatePlayViewPage();
			}
		}catch (Exception e) {}
	}	
	/**
	 * Deletes every store whose name starts with the image prefix, one store per page and
	 * placement; a failed delete skips only that store.
	 */
	private static void deleteSpecialImageStores(){
		String[] stores= RecordStore.listRecordStores();
		String store;
		for (int i=0; i < stores.length; i++){
			store=stores[i];
			if(store.startsWith(RECORD_STORE_PREFIX_IMG_SPECIAL)){
				try{
					RecordStore.deleteRecordStore(store);
				}catch (Exception e) {
					String error= e.getMessage();
				}
			}
		}
	}
	/**
	 * Removes the stored images and XML but not the pages in memory; with no stored text, the next
	 * getspecials answer never matches, so it is fully parsed and its images are loaded again.
	 */
	public void restoreDefaultSpecials(){
		deleteSpecialImageStores();
		try{
			RecordStore.deleteRecordStore(RECORD_STORE_SPECIALS);
		}catch (Exception e) {
			String error= e.getMessage();
		}
	}
	/**
	 * Writes one store per placement, named prefix + page id + HOME, MS, PV or RV. addRecord
	 * appends, so the caller deletes the old stores first to keep record 1 the current image. The
	 * first failure skips the remaining placements of this page.
	 */
	private static void saveSpecialImages(MSPage page) {
		try{
			RecordStore rs;
			if (page.inHome) {
				rs = RecordStore.openRecordStore(RECORD_STORE_PREFIX_IMG_SPECIAL+page.id+"HOME", true);
				rs.addRecord(page.imageHome, 0, page.imageHome.length);
				rs.closeRecordStore();
			}
			if (page.inMS) {
				rs = RecordStore.openRecordStore(RECORD_STORE_PREFIX_IMG_SPECIAL+page.id+"MS", true);
				rs.addRecord(page.imageMS, 0, page.imageMS.length);
				rs.closeRecordStore();
			}
			if (page.inPV) {
				rs = RecordStore.openRecordStore(RECORD_STORE_PREFIX_IMG_SPECIAL+page.id+"PV", true);
				rs.addRecord(page.imagePV, 0, page.imagePV.length);
				rs.closeRecordStore();
			}
			if (page.inRV) {
				rs = RecordStore.openRecordStore(RECORD_STORE_PREFIX_IMG_SPECIAL+page.id+"RV", true);
				rs.addRecord(page.imageRV, 0, page.imageRV.length);
				rs.closeRecordStore();
			}
		} catch (Exception e){}
	}
	/**
	 * Returns record 1 of the specials store decoded as UTF-8, or null on any failure;
	 * performRequest compares it with a fresh download.
	 */
	private static String readSpecialsText () {
		try {
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_SPECIALS, false);
			byte[] data2;
			ByteArrayInputStream e = new ByteArrayInputStream(rs.getRecord(1));
			data2= BwbStreaming.getBytesToEndOfStream(e);
			rs.closeRecordStore();
			return new String(data2, "utf-8");
		} catch (Exception e) {}
		return null;
	}
	/**
	 * Parses the stored XML with parse=true, so a roaming element in it is ignored, then reads
	 * each page's images from its per-placement stores. A missing image store ends loading for
	 * that page only; other pages still get theirs.
	 */
	private void loadSpecialImages () {
		try{
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_SPECIALS, true);
			byte[] data2;
			ByteArrayInputStream e = new ByteArrayInputStream(rs.getRecord(1));
			data2= BwbStreaming.getBytesToEndOfStream(e);
			if (performSpecialsParse(data2, true)) {
				for (int i=0;i < newSpecialPages.size();i++) {
					MSPage page = (MSPage)newSpecialPages.elementAt(i);
					try{
						RecordStore rs2;
						if (page.inHome) {
							rs2 = RecordStore.openRecordStore(RECORD_STORE_PREFIX_IMG_SPECIAL+page.id+"HOME", false);
							page.imageHome = BwbStreaming.getBytesToEndOfStream(new ByteArrayInputStream(rs2.getRecord(1)));
							rs2.closeRecordStore();
						}
						if (page.inMS) {
							rs2 = RecordStore.openRecordStore(RECORD_STORE_PREFIX_IMG_SPECIAL+page.id+"MS", false);
							page.imageMS = BwbStreaming.getBytesToEndOfStream(new ByteArrayInputStream(rs2.getRecord(1)));
							rs2.closeRecordStore();
						}
						if (page.inPV) {
							rs2 = RecordStore.openRecordStore(RECORD_STORE_PREFIX_IMG_SPECIAL+page.id+"PV", false);
							page.imagePV = BwbStreaming.getBytesToEndOfStream(new ByteArrayInputStream(rs2.getRecord(1)));
							rs2.closeRecordStore();
						}
						if (page.inRV) {
							rs2 = RecordStore.openRecordStore(RECORD_STORE_PREFIX_IMG_SPECIAL+page.id+"RV", false);
							page.imageRV = BwbStreaming.getBytesToEndOfStream(new ByteArrayInputStream(rs2.getRecord(1)));
							rs2.closeRecordStore();
						}
					}catch (Exception e2) {}
				}				
			}
			rs.closeRecordStore();
			
		}catch (Exception e) {}
	}
	/**
	 * Whitespace-only text children are skipped by the trim test; the element children type and
	 * img are read, and if either repeats the last one wins. Type h, ms, pv or rv sets the
	 * matching placement flag and image URL, case-insensitively; any other type sets nothing.
	 */
	private static void parseLocation(Element mediaSong, MSPage mspage) {
		String type="";
		String img="";
		Element location;
		for(int k=0;k < mediaSong.getChildCount();k++) {
			if(mediaSong.getChild(k).toString().trim().length() == 0) continue;
			location = (Element)mediaSong.getChild(k);		
			if(location.getName().equalsIgnoreCase("type"))
				type = (String)location.getChild(0);
			else if(location.getName().equalsIgnoreCase("img"))
				img = (String)location.getChild(0);
		}
		if (type.equalsIgnoreCase("h")){
			mspage.inHome=true;
			mspage.imgHomeUrl=img;
		} else if (type.equalsIgnoreCase("ms")){
			mspage.inMS=true;
			mspage.imgMSUrl=img;						
		} else if (type.equalsIgnoreCase("pv")){
			mspage.inPV=true;	
			mspage.imgPVUrl=img;						
		} else if (type.equalsIgnoreCase("rv")){
			mspage.inRV=true;	
			mspage.imgRVUrl=img;					
		}
	}
	/**
	 * Empties newSpecialPages, then makes an MSPage from every child of getpages except tcaoc,
	 * even one with no recognised fields. The parse flag marks a stored copy: tcaoc is read as the
	 * roaming state only when parse is false, that is, for a fresh download. Returns false and
	 * shows an error when the document itself can't be parsed.
	 */
	private boolean performSpecialsParse(byte[] data, boolean parse) {
		
		ByteArrayInputStream is=new ByteArrayInputStream(data);
		KXmlParser parser = new KXmlParser();
		newSpecialPages.removeAllElements();
		try {
			Element root,response;
			parser.setInput(is, null);
			Document doc = new Document();
			doc.parse(parser);
			root = doc.getElement(null, "getpages");
			for(int i=0;i < root.getChildCount();i++) {
				MSPage mspage=new MSPage();
				if(root.getChild(i).toString().trim().length() == 0) continue;
				response=(Element)root.getChild(i);
				if(response.getName().equalsIgnoreCase("tcaoc")) {
					if (!parse) readRoaming((String)response.getChild(0));
				} else {
					Element mediaSong;					
					for(int j=0;j < response.getChildCount();j++) {
						if(response.getChild(j).toString().trim().length()== 0) continue;
						Element	e = response.getElement(j);				
						String tagName=e.getName();
						// id, title and type come from each child's first text node; type keeps
						// only the first character.
						if(tagName.equalsIgnoreCase("id"))
							mspage.id = (String)e.getChild(0);
						else if(tagName.equalsIgnoreCase("title"))
							mspage.title = (String)e.getChild(0);
						else if(tagName.equalsIgnoreCase("type"))
							mspage.type = ((String)e.getChild(0)).charAt(0);
						else if(tagName.equalsIgnoreCase("location")) {
							parseLocation(e, mspage);
						} else if(tagName.equalsIgnoreCase("songs")) {
							// Each song is built in special mode with noRemove set: a song not yet
							// in the catalogue gets unregistered objects for it and its album and
							// artist, while a song already in songs is returned as the shared
							// instance. A song missing a required element is skipped by its own
							// catch; price is optional.
							for(int k=0;k < e.getChildCount();k++) {
								try{
									if(e.getChild(k).toString().trim().length() == 0) continue;
									mediaSong = (Element)e.getChild(k);
									String songID=(String)mediaSong.getElement(null, "songid").getChild(0);
									String songName=(String)mediaSong.getElement(null, "name").getChild(0);
									String artistSongs = mediaSong.getElement(null, "artist").getAttributeValue(null,"nsongs");
									String artistName=(String)mediaSong.getElement(null, "artist").getChild(0);
									String genreSongs=mediaSong.getElement(null, "genre").getAttributeValue(null,"nsongs");
									String genreName=(String)mediaSong.getElement(null, "genre").getChild(0);
									String albumSongs=mediaSong.getElement(null, "album").getAttributeValue(null,"nsongs");
									String albumName=(String)mediaSong.getElement(null, "album").getChild(0);
									String price="";
									try{
										price=(String)mediaSong.getElement(null, "price").getChild(0);
									}catch(Exception e1){}
									int albumSongs2=0;
									int artistSongs2=0;
									int genreSongs2=0;
									// The counts are parsed in order, so if the album count fails
									// the artist and genre counts are left at 0.
									try {
										albumSongs2=Integer.parseInt(albumSongs);
										artistSongs2=Integer.parseInt(artistSongs);
										genreSongs2=Integer.parseInt(genreSongs);
									} catch(NumberFormatException nfe) {
										String error= nfe.getMessage();
									}
									MLSong song=null;
									song=addSong(songID,"","",songName,artistName,albumName,addGenre(genreName,genreSongs2,true,(byte)0,true),albumSongs2,artistSongs2,price,"",true,true,true);
									// A special-mode song that is new skips updateColorCode,
									// leaving colour 0, so it is set to NONE here.
									if (song.colorCode==0) song.colorCode=COLORCODE_NONE;	
									mspage.songs.addElement(song);
								} catch (Exception e1) {}
							}
						}
						
					}	
					newSpecialPages.addElement(mspage);
				}
			}
		} catch(Exception ex) {
			showError("Det er ikke muligt at tilslutte");
			return false;
		}
		return true;
	}
	/**
	 * Returns every known song with remaining consumptions above 0. The queued request is "0|0|",
	 * an empty URL: the first time, the worker's performRequest returns true without fetching and
	 * callback 0 fires; after that the empty URL is in the cache and callback 0 fires straight
	 * away.
	 */
	public Vector getLicenses() {
		if(!licencesRequested) {
			AddInHttpReqWaiting(0+"|"+kindPlain+"|");
		}
		Vector vector = new Vector();
		MLSong song=null;
		for(int i=0;i < songs.size();i++) {
			song=(MLSong)songs.elementAt(i);
			if(song.subscriptionConsuptions > 0)
				vector.addElement(song);
		}	
		return vector;
	}
	/**
	 * Each mediaitem becomes a registered song through addSong, gets its remaining consumptions
	 * and date, and is appended to licences; items missing a required element are skipped and not
	 * counted. Fewer than 30 counted items, the page size getLicencesHttp asks for, means the last
	 * page has been reached.
	 */
	private boolean parseSubscriptions(Document document) {
		int securLicJumps=0;
		try {		
			Element	mediaItem;
			Element	mediaSubs = document.getElement(null, "getsubscriptions");
			for(int i=0;i < mediaSubs.getChildCount();i++) {
				if(mediaSubs.getChild(i).toString().trim().length() == 0) continue;
				mediaItem=(Element)mediaSubs.getChild(i);			
				if(mediaItem.getName().equalsIgnoreCase("mediaitem")) {
					try{
						String songID=null,album=null,songName=null,artistName=null,genre=null;
						songID=(String)mediaItem.getAttributeValue(null,"id");
						songName=(String)mediaItem.getAttributeValue(null,"name");
						artistName=(String)mediaItem.getElement(null, "creator").getAttributeValue(null,"name");
						album=(String)mediaItem.getElement(null, "mediagroup").getAttributeValue(null,"name");
						genre=(String)mediaItem.getElement(null, "subcategory").getAttributeValue(null,"name");
						String remconsumptions = (String)mediaItem.getElement(null, "subscriptiondetails").getAttributeValue(null,"remconsumptions");
						String date = (String)mediaItem.getElement(null, "subscriptiondetails").getAttributeValue(null,"date");
						MLSong song=addSong(songID,"","",songName,artistName,album,addGenre(genre,0,true,(byte)0,true),0,0,"","",true,false,false);
						try{
							song.subscriptionConsuptions=Integer.parseInt(remconsumptions);
							song.subscriptionDate=date;
						}catch(Exception e){}
						licences.addElement(song);
						securLicJumps++;
					}catch(Exception e1){}
				}
			}
		} catch(Exception ex) {
			showError("Det er ikke muligt at tilslutte");
			return false;
		}	
		if (securLicJumps < 30) stopLoadLicences=true;
		return true;	
	}
	/**
	 * All values are read before the first assignment, and the file size parse comes first, so a
	 * missing element or a bad size leaves the song unchanged and returns false.
	 */
	private static boolean parseFileDetails(Document document, MLSong song) {
		try {		
			Element	root = document.getElement(null, "getfiledetails");
			Element getURL = root.getElement(null, "mfiledetails");
			Element	filesize= getURL.getElement(null, "filesize");
			Element	downlodInfo= getURL.getElement(null, "download");
			Element	fileExtension= downlodInfo.getElement(null, "fileextension");
			Element	price1= downlodInfo.getElement(null, "retailprice");
			Element	price2= downlodInfo.getElement(null, "subprice");
			Element	price3= downlodInfo.getElement(null, "mediasubprice");
			Element	price4= downlodInfo.getElement(null, "chargeprice");
			Element	customerSubType= downlodInfo.getElement(null, "customersubtype");	
			Element	url= downlodInfo.getElement(null, "paymenturl");		
			String filesize1 = (String)filesize.getChild(0);	
			String fileExtension2 = (String)fileExtension.getChild(0);
			String price1_2 = (String)price1.getChild(0);
			String price2_2 = (String)price2.getChild(0);
			price3.getChild(0);
			String price4_2 = (String)price4.getChild(0);
			String customerSubType2 = (String)customerSubType.getChild(0);
			String url2 = (String)url.getChild(0);
			song.fileSize=Integer.parseInt(filesize1);
			song.fileExtension=fileExtension2;
			song.retailPrice=price1_2;
			song.subPrice=price2_2;
			song.mediaSubPrice=price2_2;
			song.chargePrice=price4_2;
			song.customerSubType=customerSubType2;	
			song.paymentUrl=url2;
		} catch(Exception ex) {
			return false;
		}
		return true;	
	}
	/**
	 * Fetches one GET URL and dispatches on its prefix: specials, file details, subscriptions, or
	 * an artists, albums, songs or genres page merged into the catalogue. Returns false on
	 * connection or parse failure (after showing an error), and the worker then drops its queue;
	 * several handled errors still return true.
	 */
	private boolean performRequest (String url,int kind) {
		// Runs the midlet's update check before every request; its failures are ignored so they
		// can't block the request.
		try{midlet.autoUpdate();}catch(Exception e){}
		// An empty URL is a no-op that counts as success; getLicenses relies on this to fire its
		// callback without a fetch.
		if(url.length()==0) return true;
		System.gc();			
		HttpConnection http=null;
		InputStream response=null;
		try{
		    http = (HttpConnection)Connector.open(url);
		    http.setRequestMethod(HttpConnection.GET);
			this.midlet.setUserAgent(http);
		    cookies.addCookiesHeader(http);
			response = http.openDataInputStream();
			cookies.readCookiesFromHeader(http);
			// The specials are compared as whole text with the stored copy. If they are identical
			// nothing is parsed, and the pages loaded from the store remain.
			if (url.startsWith("http://mobil.musicshop.example/mshop/getspecials")) {
				byte[] data2;
				data2= BwbStreaming.getBytesToEndOfStream(response);
				String specialsTextStore=new String(data2, "utf-8");
				String specialsText= readSpecialsText();		
				if (specialsText!=null && specialsText.equals(specialsTextStore)) {
					specialsLoaded=true;
					return true;
				}else{
					// parse=false makes the fresh document's tcaoc update the roaming state. If
					// any page fails to load its images, the method returns false before the
					// stored copy or the current pages are touched.
					if (performSpecialsParse(data2, false)) {	
						for (int i=0;i < newSpecialPages.size();i++) {
							MSPage page = (MSPage)newSpecialPages.elementAt(i);
							try{
								if (page.loadImages(newSpecialPages)==false){
									return false;
								}
							} catch (Exception e2) {
								String error= e2.getMessage();
								return false;
							}
						}
						try{
							// Deleting first keeps the new XML in record 1, which is where
							// readSpecialsText and loadSpecialImages read it.
							try{
								RecordStore.deleteRecordStore(RECORD_STORE_SPECIALS);
							}catch (Exception e2) {
							}
							RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_SPECIALS, true);
							rs.addRecord(data2, 0, data2.length);
							rs.closeRecordStore();
						}catch (Exception e2) {
							String error=e2.toString();
						}
						// Old images are deleted only after the new XML is stored, then every
						// page's images are saved under its id.
						deleteSpecialImageStores();
						for (int i=0;i < newSpecialPages.size();i++) {
							MSPage page = (MSPage)newSpecialPages.elementAt(i);
							saveSpecialImages(page);
						}
						specialPages=newSpecialPages;
						newSpecialPages=new Vector();
						updatePlayViewPage();
						specialsLoaded=true;
						return true;
					}
					return false;
				}				
			}else{
				KXmlParser parser = new KXmlParser();
				parser.setInput(response,"utf-8");
			    Document document = new Document();
				document.parse(parser);
				// The song id is whatever follows "?songid=" in the URL. The song is looked for in
				// the catalogue first, then in each special page, and the sync listener gets
				// completion or an error; true is returned either way, so the worker keeps its
				// queue.
				if (url.startsWith("http://mobil.musicshop.example/mshop/getfiledetails")) {
					String songID=(String)url.substring("http://mobil.musicshop.example/mshop/getfiledetails?songid=".length());
					for(int i1=0;i1 < songs.size();i1++) {
						MLSong song=(MLSong)songs.elementAt(i1);
						if (song.songID.equals(songID)) {
							if (parseFileDetails(document,song)) fireSyncCompleted();
							else fireSyncError("Det er ikke muligt at tilslutte");
							return true;
						}
					}
					for(int i1=0;i1 < specialPages.size();i1++) {
						MSPage page=(MSPage)specialPages.elementAt(i1);
						for(int i2=0;i2 < page.songs.size();i2++) {
							MLSong song=(MLSong)page.songs.elementAt(i2);
							if (song.songID.equals(songID)) {
								if (parseFileDetails(document,song)) fireSyncCompleted();
								else fireSyncError("Det er ikke muligt at tilslutte");
								return true;
							}
						}
					}
					fireSyncError("Det er ikke muligt at tilslutte");
				}else if (url.startsWith("http://mobil.musicshop.example/mshop/getsubscriptions")) {
					parseSubscriptions(document);
					return true;
				}else{
					Element	root;
					// Each MArtist is merged through addArtist, with its genres merged through
					// addGenre. Within one page, every artist after the first gets the
					// noHttpRequest flag for the request kind, and the last one has it cleared
					// again. For a page A..E of kind kindWithoutGenre, B, C and D are flagged, E
					// is cleared and A keeps whatever flag it had, so only the page edges trigger
					// a new request when browsed. kindPlain sets no flags.
					if (url.startsWith("http://mobil.musicshop.example/mshop/getartists")){
						try{
							Element	artistElement;
							Vector artistGenres;
							MLArtist firstArtistLoaded=null;
							MLArtist lastArtistLoaded=null;
							root = document.getElement(null, "getartists");
							Element artistChild;
							for(int i=0;i < root.getChildCount();i++) {
								if(root.getChild(i).toString().trim().length() == 0) continue;
								artistElement=(Element)root.getChild(i);
								if(artistElement.getName().equalsIgnoreCase("tcaoc")){
									readRoaming((String)artistElement.getChild(0));
								}else if(artistElement.getName().equalsIgnoreCase("MArtist")){
									// The artist's nsongs attribute is passed to addArtist as its
									// song count; a bad value leaves it at 0.
									String nAlbums = artistElement.getAttributeValue(null, "nsongs");
									String artistName="";
									artistGenres= new Vector();
									for(int j=0;j < artistElement.getChildCount();j++) {
										if(artistElement.getChild(j).toString().trim().length() == 0) continue;
										artistChild = (Element)artistElement.getChild(j);
										String tagName = artistChild.getName();
										if(tagName.equalsIgnoreCase("name")) {
											artistName = (String)artistChild.getChild(0);
										} else if(tagName.equalsIgnoreCase("genre")) {
											String genreName = (String)artistChild.getChild(0);
											String nSongs = artistChild.getAttributeValue(null, "nsongs");
											int nSongs2=0;
											try {
												nSongs2=Integer.parseInt(nSongs);
											} catch(NumberFormatException nfe) {
												nSongs2=0;
												String error= nfe.getMessage();
											}
											MLGenre genre=addGenre(genreName,nSongs2,true,(byte)0,false);
											addMLObjectInVector(artistGenres,genre);
										}
									}
									int nAlbums2=0;
									try {
										nAlbums2=Integer.parseInt(nAlbums);
									} catch(NumberFormatException nfe) {
										String error= nfe.getMessage();
									}
									MLArtist artist=addArtist(artistName,artistGenres,nAlbums2,true,(byte)0,false,false);
									
									if(firstArtistLoaded==null) firstArtistLoaded=artist;
									else if (kind==kindWithoutGenre) artist.noHttpRequest=true;
									else if (kind==kindByGenre) artist.noHttpRequestGenre=true;
									lastArtistLoaded=artist;
								}							
								
							}
							if(lastArtistLoaded!=null){
								if (kind==kindWithoutGenre) lastArtistLoaded.noHttpRequest=false;
								else if (kind==kindByGenre) lastArtistLoaded.noHttpRequestGenre=false;
							}
						} catch(Exception ex) {
							showError("Det er ikke muligt at tilslutte");
							return false;
						}
					}else if (url.startsWith("http://mobil.musicshop.example/mshop/getalbums")) {
						try{
							Element	albumElement;
							Vector albumGenres;
							MLAlbum firstAlbumLoaded=null;
							MLAlbum lastAlbumLoaded=null;
							root = document.getElement(null, "getalbums");
							Element albumChild;
							for(int j=0;j < root.getChildCount();j++) {
								if(root.getChild(j).toString().trim().length() == 0) continue;
								albumElement=(Element)root.getChild(j);
								if(albumElement.getName().equalsIgnoreCase("tcaoc")){
									readRoaming((String)albumElement.getChild(0));
								}else if(albumElement.getName().equalsIgnoreCase("MAlbum")){
									String nSongs = albumElement.getAttributeValue(null, "nsongs");
									String artistName="";
									String albumName="";
									String nAlbums="";
									albumGenres= new Vector();
									for(int i=0;i < albumElement.getChildCount();i++) {
										if(albumElement.getChild(i).toString().trim().length() == 0) continue;
										albumChild = (Element)albumElement.getChild(i);
										String tagName = albumChild.getName();
										if(tagName.equalsIgnoreCase("name")) {
											albumName = (String)albumChild.getChild(0);
										} else if(tagName.equalsIgnoreCase("artist")) {
											artistName = (String)albumChild.getChild(0);
											nAlbums = albumChild.getAttributeValue(null, "nsongs");
										} else if(tagName.equalsIgnoreCase("genre")) {
											String genreName = (String)albumChild.getChild(0);
											String nSongs2 = albumChild.getAttributeValue(null, "nsongs");
											int nSongs3=0;
											try {
												nSongs3=Integer.parseInt(nSongs2);
											} catch(NumberFormatException nfe) {
												nSongs3=0;
												String error= nfe.getMessage();
											}
											MLGenre genre=addGenre(genreName,nSongs3,true,(byte)0,false);
											addMLObjectInVector(albumGenres,genre);
										}
									}
									int nSongs2=0;
									int nAlbums2=0;
									try {
										nSongs2=Integer.parseInt(nSongs);
										nAlbums2=Integer.parseInt(nAlbums);
									} catch(NumberFormatException nfe) {
										String error= nfe.getMessage();
									}
									MLAlbum album=addAlbum(albumName,artistName,albumGenres,nSongs2,nAlbums2,true,(byte)0,false,false);
									
									if(firstAlbumLoaded==null) firstAlbumLoaded=album;
									else if (kind==kindWithoutGenre) album.noHttpRequest=true;
									else if (kind==kindByGenre) album.noHttpRequestGenre=true;
									lastAlbumLoaded=album;
								}
							}
							if(lastAlbumLoaded!=null){
								if (kind==kindWithoutGenre) lastAlbumLoaded.noHttpRequest=false;
								else if (kind==kindByGenre) lastAlbumLoaded.noHttpRequestGenre=false;
							}
						} catch(Exception ex) {
							showError("Det er ikke muligt at tilslutte");
							return false;
						}
					}else if (url.startsWith("http://mobil.musicshop.example/mshop/getsongs")) {
						try{
							Element songElement;
							MLSong firstSongLoaded=null;
							MLSong lastSongLoaded=null;
							root = document.getElement(null, "getsongs");
							for(int k=0;k < root.getChildCount();k++) {
								try{
									if(root.getChild(k).toString().trim().length() == 0) continue;
									songElement=(Element)root.getChild(k);
									if(songElement.getName().equalsIgnoreCase("tcaoc")){
										readRoaming((String)songElement.getChild(0));
									}else if(songElement.getName().equalsIgnoreCase("MSong")){
										Element songIdElement=songElement.getElement(null, "songid");
										String songID=(String)songIdElement.getChild(0);
										String audioID="";
										String videoID="";
										String songName=(String)songElement.getElement(null, "name").getChild(0);
										String artistSongs = songElement.getElement(null, "artist").getAttributeValue(null,"nsongs");
										String artistName=(String)songElement.getElement(null, "artist").getChild(0);
										String genreSongs=songElement.getElement(null, "genre").getAttributeValue(null,"nsongs");
										String genreName=(String)songElement.getElement(null, "genre").getChild(0);
										String albumSongs=songElement.getElement(null, "album").getAttributeValue(null,"nsongs");
										String albumName=(String)songElement.getElement(null, "album").getChild(0);
										String price="";
										try{
											price=(String)songElement.getElement(null, "price").getChild(0);
										}catch(Exception e1){continue;}
										int albumSongs2=0;
										int artistSongs2=0;
										int genreSongs2=0;
										try {
											albumSongs2=Integer.parseInt(albumSongs);
											artistSongs2=Integer.parseInt(artistSongs);
											genreSongs2=Integer.parseInt(genreSongs);
										} catch(NumberFormatException nfe) {
											String error= nfe.getMessage();
										}
										MLSong song=addSong(songID,audioID,videoID,songName,artistName,albumName,addGenre(genreName,genreSongs2,true,(byte)0,false),albumSongs2,artistSongs2,price,"",true,false,false);
										
										if(firstSongLoaded==null) firstSongLoaded=song;
										else if (kind==kindWithoutGenre) song.noHttpRequest=true;
										else if (kind==kindByGenre) song.noHttpRequestGenre=true;
										lastSongLoaded=song;
									}	
								} catch (Exception e1) {}
							}
							if(lastSongLoaded!=null){
								if (kind==kindWithoutGenre) lastSongLoaded.noHttpRequest=false;
								else if (kind==kindByGenre) lastSongLoaded.noHttpRequestGenre=false;
							}
						} catch(Exception ex) {
							showError("Det er ikke muligt at tilslutte");
							return false;
						}			
					}else if (url.startsWith("http://mobil.musicshop.example/mshop/getgenres")) {
						try{
							Element genreElement;
							root = document.getElement(null, "getgenres");
							for(int i=0;i < root.getChildCount();i++) {
								if(root.getChild(i).toString().trim().length() == 0) continue;
								genreElement=(Element)root.getChild(i);
								if(genreElement.getName().equalsIgnoreCase("tcaoc")){
									readRoaming((String)genreElement.getChild(0));
								}else if(genreElement.getName().equalsIgnoreCase("MGenre")){
									Element	genreNameElement = genreElement.getElement(null, "name");
									String	nSongs = genreElement.getAttributeValue(null, "nsongs");
									String genreName = (String)genreNameElement.getChild(0);
									int nSongs2=0;
									try {
										nSongs2=Integer.parseInt(nSongs);
									} catch(NumberFormatException nfe) {
										nSongs2=0;
									}
									addGenre(genreName,nSongs2,true,(byte)0,false);
								}
							}
						} catch(Exception ex) {
							showError("Det er ikke muligt at tilslutte");
							return false;
						}			
					}
				}
			}
		} catch(Exception e){
			// Reached for connection and XML errors outside the branch-level handlers; the finally
			// block then closes the stream and connection on every path, including the early
			// returns above.
			showError("Fejl i forbindelsen");
			return false;
		} finally {
			if(response!=null) {try {response.close();}catch(Exception e) {}}
			if(http!=null) {try {http.close();}catch(Exception e) {}}
		}
		return true;
	}
	/**
	 * Resets the subscription fields on every song gathered so far and lets getLicencesHttp load
	 * pages again from the start.
	 */
	public void clearLicences() {
		for (int i=0;i < licences.size();i++){
			MLSong song=(MLSong)licences.elementAt(i);
			song.subscriptionConsuptions=-1;
			song.subscriptionDate=null;
			song.subscriptionState=null;			
			song.noHttpLicence=false;
		}
		licences=new Vector();
		stopLoadLicences=false;
	}
	/**
	 * Worker loop: it takes the head of the queue until the queue is empty or the app goes
	 * offline. The init flag limits the searching alert to once per worker run, and file-detail
	 * requests never show it.
	 */
	public void run(){
		boolean init = true;
		System.gc();
		try {
			while(httpRequestQueue.size() > 0){
				if(!online){
					httpRequestQueue.removeAllElements();
					break;
				}
				Object obj = httpRequestQueue.elementAt(0);
				if(obj instanceof String) {
					// request format: "callbackCode|kind|url"
					String req = (String)obj;
					httpRequestQueue.removeElementAt(0);
					// For "12|1|<url>" this gives callback 12, kind 1 and the rest as the URL;
					// only the first two '|' are split on.
					int indexOf=req.indexOf("|");
					int callbackCode = Integer.parseInt(req.substring(0, indexOf));
					req=req.substring(indexOf+1,req.length());
					indexOf=req.indexOf("|");
					int kind = Integer.parseInt(req.substring(0, indexOf));
					String url = req.substring(indexOf+1,req.length());
					// A URL already fetched is answered from the catalogue: its timestamp is
					// refreshed and the callback fires without a request. Subscription pages are
					// never served this way because each page depends on the last song's date.
					if (inCache(url) && !url.startsWith("http://mobil.musicshop.example/mshop/getsubscriptions")) {
						addCache(url);
						fireLibraryHttpAsyncCompleted(callbackCode);
					} else {
						if (init && !url.startsWith("http://mobil.musicshop.example/mshop/getfiledetails")) {
							midlet.smallAlert("Søger...");
							init = false;
						}
						boolean done = performRequest(url, kind);
						// A failed fetch drops every queued request; continue then sees the empty
						// queue and ends the loop.
						if(!done) {
								httpRequestQueue.removeAllElements();
								continue;
						}
						// File details report through the sync listener inside performRequest, so
						// no async callback fires and the URL is not cached.
						if (url.startsWith("http://mobil.musicshop.example/mshop/getfiledetails")) {
							continue;							
						}
						// The callback fires before the URL is cached; the listener usually
						// queries again, and its new request, if any, lands in the same queue.
						fireLibraryHttpAsyncCompleted(callbackCode);
						addCache(url);
						if(httpRequestQueue.size()==0) {
							if(!online){
								httpRequestQueue.removeAllElements();
								break;
							}
							// Specials are fetched only once the user's requests are done and
							// while they have not been loaded; their result is ignored and -1 is
							// fired either way so the UI refreshes.
							if (!specialsLoaded && online) {performRequest("http://mobil.musicshop.example/mshop/getspecials",kindPlain);fireLibraryHttpAsyncCompleted(-1);}
						}
					}
				}
				/* radio part remote list */
                                else if(obj instanceof Vector) {
                                    // Radio list request. Code 0 is silent and reports to the sync
                                    // listener, -1 fires a plain refresh, and any other code
                                    // delivers the parsed vector to the async listener.
                                    Vector v = (Vector)obj;
                                    int cbc = Integer.parseInt((String)v.elementAt(0));
                                    String requestUrl = (String)v.elementAt(1);
                                    RObject ro = (RObject)v.elementAt(2);
                                    
                                    httpRequestQueue.removeElementAt(0);
                                    Vector response = fetchRemoteLists(requestUrl, ro, cbc == 0); //if silent cbc=0
                                
                                    // A null result means an error was already shown or the URL
                                    // was not recognised; for silent requests the sync listener
                                    // also gets an error with an empty message and the UI a -1
                                    // refresh. The rest of the queue is dropped.
                                    if(response == null) {                                    
                                        if(cbc == 0) {
                                            fireSyncError("");
                                            fireLibraryHttpAsyncCompleted(-1);
                                        }
                                        httpRequestQueue.removeAllElements();
                                        continue;
                                    }                                
                                    if(cbc == 0) {
                                        fireSyncCompleted();
                                    } else if(cbc == -1) {
                                        fireLibraryHttpAsyncCompleted(cbc);
                                    } else {
                                        fireAsyncCompletedList(response, cbc);
                                    }
                                }
			}
			// Every normal exit of the loop, whether the queue emptied or the app went offline,
			// arrives here.
			synchronized(this) {
				httpThread = null;
				// A request queued after the loop's last look gets a thread of its own.
				if(httpRequestQueue.size() > 0) {
					httpThread = new Thread(this);
					httpThread.setPriority(Thread.MIN_PRIORITY);
					httpThread.start();
				}
			}
		}
		catch(Exception e)
		{
			String error= e.getMessage();
			synchronized(this) {
				httpRequestQueue.removeAllElements();
				httpThread = null;
			}
			fireLibraryHttpAsyncCompleted(-1);
		}
	}
	/**
	 * Linear, case-insensitive match on the full URL, so the same query with other parameter
	 * values is a separate entry. Only clearCache removes entries.
	 */
	public boolean inCache(String url) {
		MLCache cache = null;
		for(int i=0;i < cacheEntries.size();i++){
			cache = (MLCache)cacheEntries.elementAt(i);
			if(cache.query.equalsIgnoreCase(url)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns null when the query was already cached (after refreshing its time) and the new entry
	 * otherwise.
	 */
	public MLCache addCache(String query){
		MLCache cache = null;
		for(int i=0;i < cacheEntries.size();i++){
			cache = (MLCache)cacheEntries.elementAt(i);
			if(cache.query.equalsIgnoreCase(query)){
				cache.lastRequest =  new Date();
				return null;
			}
		}
		cache = new MLCache();
		cache.lastRequest =  new Date();
		cache.query = query;
		cacheEntries.addElement(cache);
		return cache;
	}
	/**
	 * Clears the flags first so the songs can be added again later, then saves the empty list; the
	 * return value is always 0.
	 */
	public int clearPlayList() {
		for(int i=0;i < playList.size();i++)
			((MLSong)playList.elementAt(i)).inPlayList=false;
		playList.removeAllElements();
		storePlaylist();
		return 0;
	}
	/**
	 * Recomputes all four local vectors from the main ones, plus each local artist's local albums
	 * and each local album's local songs, then fires eventLocal so offline views redraw.
	 */
	public void runExtractLocal() {
		MLArtist artist=null;
		MLAlbum album=null;
		localArtists=extractLocal(artists);
		localAlbums=extractLocal(albums);
		localSongs=extractLocal(songs);
		localGenres=extractLocal(genres);
		for(int i=0;i < localArtists.size();i++) {
			artist=(MLArtist)localArtists.elementAt(i);
			artist.lalbums=extractLocal(artist.albums);
		}
		for(int i=0;i < localAlbums.size();i++) {
			album=(MLAlbum)localAlbums.elementAt(i);
			album.lsongs=extractLocal(album.songs);
		}
		fireLibraryHttpAsyncCompleted(eventLocal);
	}
	/**
	 * The forced flag is recorded only when going offline; going online clears it in setOnline.
	 */
	public void setOnline(boolean online, boolean forced) {
		if(!online) offlineForced=forced;
		setOnline(online);
	}
	/**
	 * Going offline rebuilds the local vectors first because every offline search reads them; the
	 * listener then receives eventLocal twice, once from runExtractLocal and once here.
	 */
	public void setOnline(boolean online) {
            midlet.setOnline(online);
            this.online=online;
            if(!this.online){
                runExtractLocal();
                fireLibraryHttpAsyncCompleted(eventLocal);
            }else{
                offlineForced=false;
                fireLibraryHttpAsyncCompleted(eventLocal);	
            }	
	}
	/**
	 * Keeps the input order, so a sorted vector gives a sorted local vector.
	 */
	public Vector extractLocal(Vector vector) {
		Vector vector2 = new Vector();
		for(int i=0;i < vector.size();i++) {
			if(((MLItem)vector.elementAt(i)).local > 0)
				vector2.addElement(vector.elementAt(i));
		}
		return vector2;
	}
	public boolean getOfflineForced() {
		return offlineForced;
	}
	/**
	 * Fires eventOrder so the UI queries again; the new order also changes the direction
	 * parameters and so the request URLs, which means cached entries for the old order aren't
	 * reused.
	 */
	public void setOrderDesc(boolean desc){
		orderDesc = desc;
		fireLibraryHttpAsyncCompleted(eventOrder);
	}
	public boolean getOrderDesc(){
		return orderDesc;
	}

	/**
	 * Same filter as extractLocal, returning a fresh vector of items with local > 0.
	 */
	public Vector getLocalMLItems(Vector vector) {
		Vector vector2 = new Vector();
		MLItem item=null;
		for(int i=0;i < vector.size();i++){
			item = (MLItem)vector.elementAt(i);
			if(item.local > 0)
				vector2.addElement(item);
		}
		return vector2;
	}
	/**
	 * A single song is added whether or not it is local; albums and artists contribute only their
	 * local songs. Songs already flagged inPlayList are skipped, so repeated adds don't duplicate.
	 * The store is rewritten only when store is true; the return value is always 0.
	 */
	public int addInPlayList(MLItem item, boolean store) {
		Vector mlItems = new Vector();
		if(item instanceof MLSong)
			mlItems.addElement((MLSong)item);
		else if(item instanceof MLAlbum)
			mlItems = getLocalMLItems(((MLAlbum)item).songs);
		else if(item instanceof MLArtist)
			mlItems = getLocalMLItems(((MLArtist)item).getSongs(false));
		else if(item instanceof MLGenre){
			Vector vector = getArtists((MLGenre)item,null,(byte)0,null,null,0,(byte)1,false,true,false);
			for(int i=0;i < vector.size();i++){
				MLArtist artist = (MLArtist)vector.elementAt(i);
     				Vector vector3 = getLocalMLItems(artist.getSongs(false));
				for(int j=0;j < vector3.size();j++)
                        		mlItems.addElement(vector3.elementAt(j));
			}
		}
		for(int i=0;i < mlItems.size();i++) {
			MLSong song = (MLSong)mlItems.elementAt(i);
			if(!song.inPlayList){
				playList.addElement(song);
				song.inPlayList = true;
			}
		}
		if(store) storePlaylist();
		return 0;	
	}
	/**
	 * A song already in the list is left where it is. Otherwise force puts it first and the normal
	 * path appends it, and the list is then cut back to 10. With 10 entries, a forced add puts the
	 * new song first and drops the tenth.
	 */
	public void addInLastSongs(MLSong song, boolean force) {
		MLSong song2 = (MLSong)findItem(lastSongs,song);
		if(song2 == null){
			if(force)
				lastSongs.insertElementAt(song,0);
			else
				lastSongs.addElement(song);		
			if(lastSongs.size() > maxLastSongs){
				lastSongs.removeElementAt(lastSongs.size()-1);
			}
		}
	}
	/**
	 * Saves the playlist even when the song was not in it; always returns 0.
	 */
	public int removeFromPlayList(MLSong song) {
		int index = 0;
		if(song.inPlayList){
			index = indexOfMLObject(playList,song);
			playList.removeElementAt(index);
			song.inPlayList = false;
		}
		storePlaylist();			
		return 0;
	}
	/**
	 * Swaps the song with its predecessor; at index 0 nothing moves, but the playlist is still
	 * saved. A song not in the playlist changes nothing and saves nothing.
	 */
	public int moveUpInPlayList(MLSong song) {
		int index = 0;
		if(song.inPlayList){
			index = indexOfMLObject(playList,song);
			if(index>0){
				Object object = playList.elementAt(index-1);
				playList.setElementAt(playList.elementAt(index),index-1);
				playList.setElementAt(object,index);
			}
			storePlaylist();			
			return 0;
		}
		return 0;
	}
	/**
	 * Mirror of moveUpInPlayList: swaps with the next song, and the last song stays put.
	 */
	public int moveDownInPlayList(MLSong song) {
		int index = 0;
		if(song.inPlayList){
			index = indexOfMLObject(playList,song);
			if(index<playList.size()-1){	
				Object object = playList.elementAt(index+1);
				playList.setElementAt(playList.elementAt(index),index+1);
				playList.setElementAt(object,index);
			}
			storePlaylist();			
			return 0;
		}
		return 0;
	}
	/**
	 * Sorted insert for artists, albums and songs (genres use addMLObjectInVector). With vector
	 * [apple, avocado, cherry] and index a -> apple, c -> cherry, adding banana puts b -> banana
	 * in the index, finds the nearest earlier letter a, then scans from after apple: banana >
	 * avocado, banana < cherry, so it goes in at position 2. When no earlier letter exists the
	 * item goes to position 0, and the scan then meets the item itself, compareTo gives 0 and it
	 * returns.
	 */
	public void addInMainMLVector(MLItem item) {
		Hashtable h=null;
		Vector v = null;
		if (item instanceof MLArtist) {
			h=artistIndex;v=artists;
		}else if(item instanceof MLAlbum) {
			h=albumIndex;v=albums;
		}else if(item instanceof MLSong){
			h=songsIndex;v=songs;
		}
		String key=item.name.substring(0,1).toLowerCase();
		MLItem indexItem=(MLItem)h.get(key);
		MLItem indexItemAn=null;
		int indexOf = -1;
		if(indexItem==null) {
			h.put(key,item);
			indexItemAn=null;
			char c=key.charAt(0);
			// look for the nearest preceding letter present in the index
			for (int j = c-1;j > 0;j--) {
				indexItemAn=(MLItem)h.get(String.valueOf((char)j));
				if(indexItemAn!=null) break;
			}
			if(indexItemAn==null)
				v.insertElementAt(item,0);
			else indexOf = v.indexOf(indexItemAn);
		} else {
			// A known letter: an item sorting before the current head becomes the new head and
			// goes in at the head's position; otherwise the scan below starts just after the head.
			// An item comparing equal to one already there is not inserted.
			indexOf=v.indexOf(indexItem);
			if(item.compareTo(indexItem) < 0) {
				h.remove(key);
				h.put(key, item);
				v.insertElementAt(item,indexOf);
				return;
			}
		}
		MLItem item2;
		int result = 0;
		for(int j = indexOf+1;j < v.size();j++) {
			item2=(MLItem)v.elementAt(j);
			result = item.compareTo(item2);
			if(result == 0) return;
			else if(result < 0) {
				v.insertElementAt(item,j);
				return;
			}
		}
		v.addElement(item);
	}
	/**
	 * Empty names become a placeholder. In special mode a fresh artist is returned without
	 * touching the catalogue. A new artist takes the genres vector itself (the same object, not a
	 * copy), is inserted in sorted order and counts one local song when it is local and in the
	 * store. An existing artist gains any missing genres, and flags only move upward: in-store and
	 * noRemove are never cleared, a positive count replaces the old one, and each local merge adds
	 * one local song.
	 */
	public MLArtist addArtist(String artistName, Vector genres, int nSongs, boolean inMusicStore, byte local, boolean noRemove,boolean isSpecialMode){
		if(artistName.trim().length()==0) artistName="Ukendt kunstner";
		MLArtist artist=new MLArtist(artistName);
		artist.local=local;artist.nSongs=nSongs;artist.inMusicStore=inMusicStore;
		artist.noRemove=noRemove;
		if(isSpecialMode) return artist;				
		MLArtist artist2;
		if((artist2=(MLArtist)findItem(artists,artist))==null){
			artist.genres=genres;				
			addInMainMLVector(artist);
			if (artist.local>0 && artist.inMusicStore) artist.nLocalSongs++;
			updateColorCode(artist);
			return artist;
		}
		MLGenre genre;
		for(int i=0;i < genres.size();i++) {
			genre=(MLGenre)genres.elementAt(i);
			if(findItem(artist2.genres,genre)==null) addMLObjectInVector(artist2.genres,genre);
		}	
		if(artist.inMusicStore) artist2.inMusicStore=artist.inMusicStore;
		if(artist.nSongs>0) artist2.nSongs=artist.nSongs;
		if(artist.local>0) {
			artist2.local=artist.local;
			if (artist2.inMusicStore) artist2.nLocalSongs++; 
		}
		if(artist.noRemove) artist2.noRemove=artist.noRemove;				
		updateColorCode(artist2);
		return artist2;
	}
	/**
	 * The artist is resolved first, using nAlbums as the artist's count, so the album always
	 * points at the catalogue's artist instance (or a fresh one in special mode). A new album is
	 * also inserted in sorted order into that artist's album list. An existing album is merged
	 * with the same upward-only rules as artists.
	 */
	public MLAlbum addAlbum(String name, String artistName, Vector genres, int nSongs, int nAlbums, boolean inMusicStore, byte local, boolean noRemove,boolean isSpecialMode){
		if(name.trim().length()==0) name="Ukendt album";
		if(artistName.trim().length()==0) artistName="Ukendt kunstner";
		MLAlbum album=new MLAlbum(name);
		album.local=local;
		MLArtist artist=addArtist(artistName,genres,nAlbums,inMusicStore,local,noRemove,isSpecialMode);	
		album.name=name;
		album.artist=artist;
		album.nSongs=nSongs;
		album.genres=genres;
		album.inMusicStore=inMusicStore;
		album.noRemove=noRemove;
		if(isSpecialMode) return album;				
		MLAlbum album2;
		if((album2=(MLAlbum)findItem(albums,album))==null){
			addInMainMLVector(album);
			if (album.local>0 && album.inMusicStore) album.nLocalSongs++;
			addMLObjectInVector(artist.albums,album);
			updateColorCode(album);
			return album;
		}
		MLGenre genre;
		for(int k=0;k < genres.size();k++) {
			genre=(MLGenre)genres.elementAt(k);
			if(findItem(album2.genres,genre)==null) addMLObjectInVector(album2.genres,genre);
		}
		if(album.inMusicStore) album2.inMusicStore=album.inMusicStore;
		if(album.nSongs>0) album2.nSongs=album.nSongs;
		if(album.local>0) {
			album2.local=album.local;
			if (album2.inMusicStore) album2.nLocalSongs++; 
		}
		if(album.noRemove) album2.noRemove=album.noRemove;
		updateColorCode(album2);
		return album2;
	}
	/**
	 * Debug helpers that print an item's name and counts through BwbPrintf; searchGenres calls
	 * printGenre for every genre it accepts.
	 */
	public static void printArtist(String mess, MLArtist artist){
		BwbPrintf.println("****************");
		BwbPrintf.println("Code:"+mess);
		BwbPrintf.println("Artista:"+artist.name);
		BwbPrintf.println("NSongs:"+artist.nSongs);
		BwbPrintf.println("NLocalSongs:"+artist.nLocalSongs);
		BwbPrintf.println("****************");		
	}
	public static void printAlbum(String mess, MLAlbum album){
		BwbPrintf.println("****************");
		BwbPrintf.println("Code:"+mess);
		BwbPrintf.println("Album:"+album.name);
		BwbPrintf.println("Artista:"+album.artist.name);
		BwbPrintf.println("NSongs:"+album.nSongs);
		BwbPrintf.println("****************");			
	}
	public static void printSong(String message, MLSong song){
		BwbPrintf.println("****************");
		BwbPrintf.println("Code:"+message);
		BwbPrintf.println("Canzone:"+song.name+"("+song.colorCode+"-"+song.nSongs+")");
		BwbPrintf.println("Album:"+song.album.name+"("+song.album.colorCode+"-"+song.album.nSongs+")");
		BwbPrintf.println("Artista:"+song.artist.name+"("+song.artist.colorCode+"-"+song.artist.nSongs+")");
		BwbPrintf.println("****************");					
	}
	public static void printGenre(String message, MLGenre genre){
		BwbPrintf.println("****************");
		BwbPrintf.println("Genere:"+genre.name);
		BwbPrintf.println("****************");
	}
	/**
	 * Genres are kept sorted by addMLObjectInVector rather than through a letter index. An
	 * existing genre is merged with the same upward-only rules as artists; a zero count never
	 * overwrites a known one.
	 */
	public MLGenre addGenre(String genreName, int nSongs, boolean inMusicStore, byte local, boolean noRemove){
		if(genreName.trim().length()==0) genreName="Ukendt genre";
		MLGenre genre=new MLGenre(genreName);
		genre.noRemove=noRemove;
		genre.local=local;
		genre.nSongs=nSongs;
		genre.inMusicStore=inMusicStore;		
		MLGenre genre2;
		if((genre2=(MLGenre)findItem(genres,genre))==null){
			addMLObjectInVector(genres,genre);
			if (genre.local>0 && genre.inMusicStore) genre.nLocalSongs++;
			updateColorCode(genre);
			return genre;
		}
		if(genre.inMusicStore) genre2.inMusicStore=genre.inMusicStore;
		if(genre.nSongs>0)  {genre2.nSongs=genre.nSongs;}
		if(genre.local>0) {
			genre2.local=genre.local;
			if (genre2.inMusicStore) genre2.nLocalSongs++; 
		}
		if(genre.noRemove) genre2.noRemove=genre.noRemove;			
		updateColorCode(genre2);
		return genre2;	
	}
	/**
	 * A non-empty filePath makes the song local. The album and artist chain is resolved first, so
	 * their local counts rise before the song itself is looked up. A new song is inserted into
	 * songs and its album's list, coloured, and swapped into any special page that held an equal
	 * placeholder. An existing song is merged: local data replaces its path and resets its counts
	 * to 1, a non-empty price replaces the old one, and the shared instance is returned. In
	 * special mode a new song is returned unregistered.
	 */
	public MLSong addSong(String songID, String audioID, String videoID, String name, String artistName, String albumName, MLGenre genre, int albumSongs, int artistSongs, String price, String filePath, boolean inMusicStore, boolean noRemove,boolean isSpecialMode){
		MLSong song = new MLSong();
		byte localN=0;
		if(filePath.length()>0) {
			localN=1;
			song.local=1;
			if (inMusicStore) {song.nSongs=1;song.nLocalSongs=1;}
		} else {
			song.local=0;
			if (inMusicStore) song.nSongs=1;
			song.nLocalSongs=0;
		}	
		Vector v=new Vector();v.addElement(genre);
		MLAlbum album=addAlbum(albumName,artistName,v,albumSongs,artistSongs,inMusicStore,localN,noRemove,isSpecialMode);	
		if(album==null) return null;
		song.songID=songID;
		song.audioID=audioID;
		song.videoID=videoID;
		song.name=name;
		song.album=album;
		song.artist=album.artist;
		addMLObjectInVector(song.genres,genre);
		song.price=price;
		song.filePath=filePath;
		song.inMusicStore=inMusicStore;
		song.noRemove=noRemove;				
		MLSong existingSong=(MLSong)findItem(songs,song);
		if(existingSong==null) {
			if(isSpecialMode)return song;
			addInMainMLVector(song);
			addMLObjectInVector(album.songs,song);	
			if (song.local>0 && song.inMusicStore) song.nLocalSongs++;
			updateColorCode(song);
			updateSpecialsSongs(song);			
			return song;
		}else{		
			if(song.inMusicStore) existingSong.inMusicStore=song.inMusicStore;
			if(song.local>0){
				if (existingSong.local>0 && existingSong.inMusicStore) existingSong.nLocalSongs++;
				existingSong.local=song.local;
				existingSong.nLocalSongs=1;existingSong.nSongs=1;
				existingSong.filePath=song.filePath;
				existingSong.colorCode=song.colorCode;
			}
			if(song.price.length()>0) existingSong.price=song.price;
			if(song.noRemove) existingSong.noRemove=song.noRemove;
			updateColorCode(existingSong);
			return existingSong;
		}	
	}
	/**
	 * Replaces equal placeholder songs on the special pages with the registered instance, and
	 * marks it noRemove so clearCache keeps it while a page shows it.
	 */
	private void updateSpecialsSongs(MLSong song)
	{
		for (int i=0;i < specialPages.size();i++) {
			MSPage page = (MSPage)specialPages.elementAt(i);
			MLSong song2;
			if ((song2=(MLSong)findItem(page.songs, song))!=null) {
				song.noRemove=true;
				page.songs=replaceItem(page.songs, song2, song);
			}
		}
	}
	/**
	 * Matches by identity and returns a new vector, so callers must store the result.
	 */
	private static Vector replaceItem(Vector songs, MLItem song2, MLItem song) {
		Vector songs2=new Vector();
		for (int i=0;i < songs.size();i++) {
			MLItem s = (MLItem)songs.elementAt(i);
			if (s==song2) songs2.addElement(song);
			else songs2.addElement(s);
		}
		return songs2;
	}
	/**
	 * A song not found in songs (such as a special-page placeholder) is registered through addSong
	 * with its path and noRemove, and the returned instance is used from then on; a song already
	 * there only has its album and artist local counts raised. Either way the song, album, artist
	 * and first genre are then marked local, recoloured, and the song goes to the front of the
	 * recent list.
	 */
	public MLSong buySong(MLSong song, String filePath){
		MLGenre genre = (MLGenre)song.genres.elementAt(0);
		song.filePath=filePath;
		if((songs.indexOf(song))==-1) {song=addSong(song.songID,"","",song.name,song.artist.name,song.album.name,genre,song.album.nSongs,song.artist.nSongs,song.price,song.filePath,song.inMusicStore,true,false);}
		else {song.album.nLocalSongs++;song.artist.nLocalSongs++;}
		song.local=1;
		song.nLocalSongs=1;
		song.album.local=1;
		song.artist.local=1;
		genre.local=1;
		genre.nLocalSongs++;
		updateColorCode(song);
		updateColorCode(song.album);
		updateColorCode(song.artist);
		updateColorCode(genre);
		addInLastSongs(song,true);
		return song;
	}
	/**
	 * Exact, case-sensitive path match; returns the first match or null.
	 */
	public MLSong getSong(String filePath){
		MLSong song = null;

		for(int i=0;i < songs.size();i++){
			song = (MLSong)songs.elementAt(i);
			if(song.filePath.equals(filePath)) return song;
		}
		return null;
	}
	/**
	 * Sorted insert that skips duplicates. Into [b, d], c compares > b and < d, so it goes in at
	 * index 1; d compares 0 and is not added; e passes every element, so j equals size and it is
	 * appended. Objects of other types are ignored, except that an empty vector accepts anything.
	 */
	public void addMLObjectInVector(Vector vector, Object object) {
		MLArtist a=null;
		MLAlbum b=null;
		MLSong s=null;
		MLGenre g=null;
		if(vector.size()==0) {
			vector.addElement(object); return;
		}
		int j=0;
		int result=-1;
		if(object instanceof MLArtist) {
			a=(MLArtist)object;
			for(;j < vector.size();j++) {
				result=a.compareTo(((MLArtist)vector.elementAt(j)));
				if(result > 0) continue;
				else break;
			}
		} else if(object instanceof MLAlbum) {
			b=(MLAlbum)object;
			for(;j < vector.size();j++) {
				result=b.compareTo(((MLAlbum)vector.elementAt(j)));
				if(result > 0) continue;
				else break;
			}			
		} else if(object instanceof MLSong) {
			s=(MLSong)object;
			for(;j < vector.size();j++) {
				result=s.compareTo(((MLSong)vector.elementAt(j)));
				if(result > 0) continue;
				else break;
			}
		} else if(object instanceof MLGenre) {
			g=(MLGenre)object;
			for(;j < vector.size();j++) {
				result=g.compareTo(((MLGenre)vector.elementAt(j)));
				if(result > 0) continue;
				else break;
			}
		} else {
			return;
		}
		if(result!=0) {
			if(j==vector.size()) {
				vector.addElement(object); return;
			}
			vector.insertElementAt(object,j);
		}
	}
	/**
	 * Returns the stored instance rather than the argument, which is how the add methods merge new
	 * data into the object the UI already holds.
	 */
	private static MLItem findItem(Vector vector, MLItem object) {
		for(int i1=0;i1 < vector.size();i1++) {
			final MLItem object2 = (MLItem)vector.elementAt(i1);
			if(object2.equals(object)) return object2;
		}
		return null;
	}
	/**
	 * Offline, only a plain scan of localArtists is allowed and the anchor artist is ignored;
	 * directional paging returns nothing. AROUND returns up to results/2 artists before the
	 * anchor, the anchor, then up to results/2 after it, so results 10 can give 11. The results
	 * limit applies only online; offline every match is returned.
	 */
	private Vector searchArtists(MLGenre genre, MLArtist artist, byte direction, String startString, String stopString, boolean isLocal, int results, boolean firstFound) {
		Vector vector = new Vector();
		Vector vector2 = artists;
		if(!online){
			if(direction!=DIRECTION_NEXT && direction!=DIRECTION_PREV){
				vector2 = localArtists;	artist=null;direction=0;
			}else{
				return vector;
			}		
		}
		MLArtist artist2 = null;
		int size = 0;
		if(direction == DIRECTION_AROUND){
			if(artist==null){
				return searchArtists(genre,artist,(byte)0,startString,stopString,isLocal,results,firstFound);	
			}
			int results2 = results/2;
			vector = searchArtists(genre,artist,DIRECTION_PREV,startString,stopString,isLocal,results2,false);
			vector.addElement(artist);
			Vector vector2_NEXT = searchArtists(genre,artist,DIRECTION_NEXT,startString,stopString,isLocal,results2,false);
			for(int i =0;i<vector2_NEXT.size();i++) vector.addElement(vector2_NEXT.elementAt(i));
			return vector;
		} else if(direction != DIRECTION_NEXT && direction != DIRECTION_PREV){
			// Ascending, i starts at -1 and is pre-incremented up to size-1; descending, it starts
			// at size and is pre-decremented down to 0. For size 3 this visits 0, 1, 2 or 2, 1, 0.
			for(int i= (orderDesc)?vector2.size():-1,end_for = (orderDesc)?0:vector2.size()-1 ;(orderDesc)?--i >= end_for:++i <= end_for;){
				artist2 = (MLArtist)vector2.elementAt(i);
				if(startString!=null && startString.length()>0) {
					if (stopString!=null && stopString.length()>0) {
						// With both bounds, the uppercase name must be at least startString and
						// below stopString; with only a start it must begin with it. The bounds
						// are compared as given, so they need to be uppercase to match.
						if (artist2.name.toUpperCase().compareTo(startString)<0 || artist2.name.toUpperCase().compareTo(stopString)>=0)
							continue;
					} else {
						if(!artist2.name.toUpperCase().startsWith(startString))
							continue;
					}
				}
				if(artist != null && artist2.name != artist.name)
					continue;
				if(genre != null && indexOfMLObject(artist2.genres,genre)==-1)
					continue;
				if(!isLocal || artist2.local > 0) vector.addElement(artist2);
				size = vector.size();
				if(size >= results && results > 0 && online)
					break;
			}
		}else{
			// Paging is relative to the anchor's index. Ascending PREV from index 4 visits 3, 2,
			// 1, 0, or starts at 4 when firstFound is set so the anchor is included, and inserts
			// each match at the front so the result stays ascending. NEXT mirrors this forward,
			// and orderDesc swaps the two walks.
			int i1 = indexOfMLObject(vector2,artist);
			int start,endfor;
			if(direction == DIRECTION_PREV) {
				if(!orderDesc){
					if(!firstFound) i1--;
					start=i1+1;endfor=0;
				}else{
					if(!firstFound) i1++;
					start=i1-1;endfor=vector2.size()-1;
				}
				for(int i=start;(!orderDesc)?--i >= endfor:++i <= endfor;) {
					artist2 = (MLArtist)vector2.elementAt(i);
					if(startString!=null && startString.length()>0) {
						if (stopString!=null && stopString.length()>0) {
							if (artist2.name.toUpperCase().compareTo(startString)<0 || artist2.name.toUpperCase().compareTo(stopString)>=0)
								continue;
						} else {
							if(!artist2.name.toUpperCase().startsWith(startString))
								continue;
						}
					}
					if(genre != null && indexOfMLObject(artist2.genres,genre)==-1)	continue;
					if(!isLocal || artist2.local > 0) vector.insertElementAt(artist2,0);
					size = vector.size();
					if(size >= results && results > 0 && online)
						break;
				}
			}else if(direction == DIRECTION_NEXT){
				if(!orderDesc){
					if(!firstFound) i1++;
					start=i1-1;endfor=vector2.size()-1;
				}else{
					if(!firstFound) i1--;
					start=i1+1;endfor=0;
				}
				for(int i=start;(!orderDesc)?++i <= endfor:--i >= endfor;) {
					artist2 = (MLArtist)vector2.elementAt(i);
					if(startString!=null && startString.length()>0) {
						if (stopString!=null && stopString.length()>0) {
							if (artist2.name.toUpperCase().compareTo(startString)<0 || artist2.name.toUpperCase().compareTo(stopString)>=0)
								continue;
						} else {
							if(!artist2.name.toUpperCase().startsWith(startString))
								continue;
						}
					}
					if(genre != null && indexOfMLObject(artist2.genres,genre)==-1)
						continue;
					if(!isLocal || artist2.local > 0) vector.addElement(artist2);
					size = vector.size();
					if(size >= results && results > 0 && online)
						break;
				}
			}
		}
		artist2 = null;
		return vector;	
	}
	/**
	 * Builds the query from the filters; with a genre the kind becomes kindByGenre so the answer
	 * flags the genre paging field. Direction p/n is swapped when orderDesc, AROUND sends a, and
	 * desc=1 is sent only without a direction. The final character ('&', or '?' when nothing was
	 * added) is cut off: genre Rock, NEXT, ascending, 10 results gives
	 * getartists?genre=Rock&direction=n&n=10. A cached URL is not queued again, so no callback
	 * fires for it.
	 */
	private void requestArtists(int requestID,MLGenre genre, MLArtist artist, byte direction, String startString, String stopString, int results){
		int mode=kindWithoutGenre;
		String REQ_FILTER = "http://mobil.musicshop.example/mshop/getartists?";
		if(genre != null && genre.name.length()>0){
			REQ_FILTER += "genre="+Utils.encode(genre.name)+"&";
			mode=kindByGenre;
		}
		if(artist != null && artist.name.length()>0){
			REQ_FILTER += "artist="+Utils.encode(artist.name)+"&";
		}
		if(direction == DIRECTION_PREV) {
			if(!orderDesc) REQ_FILTER += "direction=p&";
			else REQ_FILTER += "direction=n&";
			
		}
		else if(direction == DIRECTION_NEXT) {
			if(!orderDesc) REQ_FILTER += "direction=n&";
			else REQ_FILTER += "direction=p&";
		}
		else if(direction == DIRECTION_AROUND)
			REQ_FILTER += "direction=a&";
		else if(orderDesc) REQ_FILTER += "desc=1&";
		if(startString!=null && startString.length()>0) REQ_FILTER += "start="+Utils.encode(startString)+"&";
		if(stopString!=null && stopString.length()>0) REQ_FILTER += "end="+Utils.encode(stopString)+"&";
		if(results>0) REQ_FILTER += "n="+results+"&";
		REQ_FILTER=REQ_FILTER.substring(0,REQ_FILTER.length()-1);
		if(inCache(REQ_FILTER)){
			addCache(REQ_FILTER);
			return;
		}
		AddInHttpReqWaiting(requestID+"|"+mode+"|"+REQ_FILTER);
	}
	/**
	 * Does nothing once the last page has been reached. Paging continues from the last song's date
	 * with '-', ':' and 'T' stripped, and that song is marked so the UI won't ask from it again.
	 * The page size of 30 matches the end-of-list test in parseSubscriptions.
	 */
	public void getLicencesHttp(MLSong Lastsong,byte direction){
		if(stopLoadLicences) return;
		reqLastID++;
		int mode=kindPlain;
		String REQ_FILTER = "http://mobil.musicshop.example/mshop/getsubscriptions?";
		if(Lastsong != null){
			Lastsong.noHttpLicence=true;
			String date=Lastsong.subscriptionDate;
			date=StrFmt.replace(date, ":", "");date=StrFmt.replace(date, "-", "");date=StrFmt.replace(date, "T", "");
			REQ_FILTER += "date="+date+"&";
		}
		if(direction == DIRECTION_PREV)
			REQ_FILTER += "direction=p&";
		else if(direction == DIRECTION_NEXT)
			REQ_FILTER += "direction=n&";
		REQ_FILTER+="n=30";
		AddInHttpReqWaiting(reqLastID+"|"+mode+"|"+REQ_FILTER);
	}
	/**
	 * Returns what the catalogue has now and queues a server request whose answer comes back later
	 * under callback reqLastID. Without an anchor and online, a local match found with results 1
	 * becomes the anchor, and both the search and the request go AROUND it. If there is still no
	 * anchor, the first result is used and the request goes AROUND it. The request is skipped when
	 * the anchor's paging flag for this filter says its page is loaded, unless forceRequest or
	 * forceCache.
	 */
	public Vector getArtists(MLGenre genre, MLArtist artist, byte direction, String startString, String stopString, int results, byte kindOfMlItem, boolean forceCache, boolean noHttpRequest, boolean forceRequest) {
		reqLastID++;
		if(artist == null) direction = 0;
		boolean firstFound = false;
		Vector vector=null;
		byte searchDirection = direction;
		byte requestDirection = direction;
		if(direction == 0 && online && !forceCache){
			vector=searchArtists(genre,artist,searchDirection,startString,stopString,true,1,false);
			if(vector.size()>0){
				firstFound=true;
				requestDirection = DIRECTION_AROUND;
				searchDirection = DIRECTION_AROUND;
				artist = (MLArtist)vector.elementAt(0);
			}
		}
		vector = new Vector();
		if(!forceCache){
			vector = searchArtists(genre,artist,searchDirection,startString,stopString,false,results,firstFound);
		}
		if(vector.size()>0 && artist==null) {artist=(MLArtist)vector.elementAt(0);requestDirection = DIRECTION_AROUND;}
		if(online && !noHttpRequest){
			boolean  requestArtists=true;
			if(!forceRequest && !forceCache && artist!=null) {
				if(genre==null) requestArtists=!artist.noHttpRequest;
				else requestArtists=!artist.noHttpRequestGenre;
			}
			if (requestArtists)	requestArtists(reqLastID,genre,artist,requestDirection,startString,stopString,results);
		}
		return vector;
	}
	/**
	 * Same scheme as searchArtists, plus a filter on the album's artist. In the plain scan an
	 * album anchor restricts the result to that album, or, when an artist is also given, to that
	 * artist's albums.
	 */
	private Vector searchAlbums(MLGenre genre, MLArtist ftArtist, MLAlbum album, byte direction, String startString, String stopString, boolean isLocal, int results, boolean firstFound) {
		try{			
		Vector vector = new Vector();
		Vector vector2 = albums;
		if(!online){
			if(direction!=DIRECTION_NEXT && direction!=DIRECTION_PREV){
				vector2 = localAlbums;album=null;direction=0;
			}else{
				return vector;
			}		
		}
		MLAlbum album2 = null;
		int size = 0;
		if(direction == DIRECTION_AROUND){
			if(album==null)
				return searchAlbums(genre,ftArtist,album,(byte)0,startString,stopString,isLocal,results,firstFound);
			int results2 = results/2;
			vector = searchAlbums(genre,ftArtist,album,DIRECTION_PREV,startString,stopString,isLocal,results2,false);			
			vector.addElement(album);
			Vector vector2_NEXT = searchAlbums(genre,ftArtist,album,DIRECTION_NEXT,startString,stopString,isLocal,results2,false);
			for(int i = 0;i<vector2_NEXT.size();i++) vector.addElement(vector2_NEXT.elementAt(i));
			return vector;
		}else if(direction != DIRECTION_NEXT && direction != DIRECTION_PREV){
			for(int j = (orderDesc)?vector2.size():-1,end_for = (orderDesc)?0:vector2.size()-1 ;(orderDesc)?--j >= end_for:++j <= end_for;){
				album2=(MLAlbum)vector2.elementAt(j);
				Vector genres = album2.genres;
				if(startString!=null && startString.length()>0) {
					if (stopString!=null && stopString.length()>0) {
						if (album2.name.toUpperCase().compareTo(startString)<0 || album2.name.toUpperCase().compareTo(stopString)>=0)
							continue;
					} else {
						if(!album2.name.toUpperCase().startsWith(startString))
							continue;
					}
				}
				if(ftArtist != null && !album2.artist.equals(ftArtist)){
					continue;
				}
				if(album != null && ((ftArtist != null)?(!album.artist.equals(ftArtist)):(!album2.equals(album)))){
					continue;
				}
				if(genre != null && indexOfMLObject(genres,genre)==-1)
					continue;
				if(!isLocal || album2.local > 0) vector.addElement(album2);
				size = vector.size();
				if(size >= results && results > 0 && online)
					break;
			}
		}else{
			// Paging inside one artist walks that artist's own album list rather than all albums.
			if(ftArtist!=null){
				if(!online)
					vector2 = ftArtist.lalbums;
				else
					vector2 = ftArtist.albums;
			}
			if(vector2.size()==0){
				return vector;
			}
			int i = indexOfMLObject(vector2,album);
			int start,k;
	
			if(direction == DIRECTION_PREV) {
				if(!orderDesc){
					if(!firstFound) i--;
					start=i+1;k=0;
				}else{
					if(!firstFound) i++;
					start=i-1;k=vector2.size()-1;
				}
				for(int j=start;(!orderDesc)?--j >= k:++j <= k;) {
					album2 = (MLAlbum)vector2.elementAt(j);
					Vector genres = album2.genres;
					if(startString!=null && startString.length()>0) {
						if (stopString!=null && stopString.length()>0) {
							if (album2.name.toUpperCase().compareTo(startString)<0 || album2.name.toUpperCase().compareTo(stopString)>=0)
								continue;
						} else {
							if(!album2.name.toUpperCase().startsWith(startString))
								continue;
						}
					}
					if(genre != null && indexOfMLObject(genres,genre)==-1)
						continue;
					if(ftArtist != null){
						if(!album2.artist.equals(ftArtist)) continue;
					}
					if(!isLocal || album2.local > 0) vector.insertElementAt(album2,0);
					size = vector.size();
					if(size >= results && results > 0 && online)
						break;
				}
			}else if(direction == DIRECTION_NEXT){
				if(!orderDesc){
					if(!firstFound) i++;
					start=i-1;k=vector2.size()-1;
				}else{
					if(!firstFound) i--;
					start=i+1;k=0;
				}
				for(int j=start;(!orderDesc)?++j <= k:--j >= k;) {
					album2 = (MLAlbum)vector2.elementAt(j);
					Vector genres = album2.genres;
					if(startString!=null && startString.length()>0) {
						if (stopString!=null && stopString.length()>0) {
							if (album2.name.toUpperCase().compareTo(startString)<0 || album2.name.toUpperCase().compareTo(stopString)>=0)
								continue;
						} else {
							if(!album2.name.toUpperCase().startsWith(startString))
								continue;
						}
					}
					if(genre != null && indexOfMLObject(genres,genre)==-1)
						continue;
					if(ftArtist != null){
						if(!album2.artist.equals(ftArtist)) continue;
					}
					if(!isLocal || album2.local > 0) vector.addElement(album2);
					size = vector.size();
					if(size >= results && results > 0 && online)
						break;
				}
			}
		}				
		return vector;
		}catch(Exception e){
			return null;
		}	
	}	
	/**
	 * With an artist, the query is only that artist's name and n=100, and every other filter and
	 * the paging are left out. Otherwise an album anchor with no direction is paged NEXT and
	 * identified by album name and artist name. Only genre-free queries use kindWithoutGenre, so
	 * album pages never get genre flags.
	 */
	private void requestAlbums(int requestID,MLGenre genre, MLArtist ftArtist, MLAlbum album, byte direction, String startString, String stopString, int results){
		String REQ_FILTER = "http://mobil.musicshop.example/mshop/getalbums?";
		int mode=kindPlain;
		if(ftArtist != null && ftArtist.name.length()>0){
			REQ_FILTER += "artist="+Utils.encode(ftArtist.name)+"&n=100&";
		}else{
			if(album != null && direction==0){direction=DIRECTION_NEXT;}
			if(genre != null && genre.name.length()>0){
				REQ_FILTER += "genre="+Utils.encode(genre.name)+"&";
			}else{
				mode=kindWithoutGenre;
			}
			if(album != null && album.name.length()>0){
				REQ_FILTER += "album="+Utils.encode(album.name)+"&";
				REQ_FILTER += "albumartist="+Utils.encode(album.artist.name)+"&";
			}
			if(direction == DIRECTION_PREV) {
				if(!orderDesc)
					REQ_FILTER += "direction=p&";
				else REQ_FILTER += "direction=n&";
				
			}
			else if(direction == DIRECTION_NEXT) {
				if(!orderDesc) REQ_FILTER += "direction=n&";
				else REQ_FILTER += "direction=p&";
			}
			else if(direction == DIRECTION_AROUND) {
				REQ_FILTER += "direction=a&";
			}
			else if(orderDesc) REQ_FILTER += "desc=1&";
			if(startString!=null && startString.length()>0) REQ_FILTER += "start="+Utils.encode(startString)+"&";
			if(stopString!=null && stopString.length()>0) REQ_FILTER += "end="+Utils.encode(stopString)+"&";
			if(results>0) REQ_FILTER += "n="+results+"&";
		}
		REQ_FILTER=REQ_FILTER.substring(0,REQ_FILTER.length()-1);
		if(inCache(REQ_FILTER)){
			addCache(REQ_FILTER);
			return;
		}		
		AddInHttpReqWaiting(requestID+"|"+mode+"|"+REQ_FILTER);
	}	
	/**
	 * Follows getArtists, but the first local search uses the full results count, and the paging
	 * flag can skip the request only for an unfiltered query with an album anchor.
	 */
	public Vector getAlbums(MLGenre genre, MLArtist ftArtist, MLAlbum album, byte direction, String startString, String stopString, int results, byte kindOfMlItem, boolean forceCache, boolean noHttpRequest, boolean forceRequest) {
		reqLastID++;
		if(album == null) direction = 0;
		boolean firstFound = false;
		Vector vector=null;
		byte searchDirection = direction;
		byte requestDirection = direction;
		if(direction == 0 && online && !forceCache){
			vector = searchAlbums(genre,ftArtist,album,searchDirection,startString,stopString,true,results,false);
			if(vector.size()>0){
				firstFound=true;
				requestDirection = DIRECTION_AROUND;
				searchDirection = DIRECTION_AROUND;
				album = (MLAlbum)vector.elementAt(0);
			}
		}	
		vector = new Vector();
		if(!forceCache){
			vector = searchAlbums(genre,ftArtist,album,searchDirection,startString,stopString,false,results,firstFound);
		}
		if(vector.size()>0 && album==null) {album=(MLAlbum)vector.elementAt(0);requestDirection = DIRECTION_AROUND;}
		if(online && !noHttpRequest){
			boolean requestAlbums=true;
			if(!forceRequest && !forceCache && genre== null && ftArtist== null && album!= null) requestAlbums=!album.noHttpRequest;
			if (requestAlbums) requestAlbums(reqLastID,genre,ftArtist,album,requestDirection,startString,stopString,results);
		}
		return vector;
	}
	/**
	 * Unlike artists and albums, startString is always a prefix test, and names ending with
	 * stopString are left out. The paging walks match the other search methods.
	 */
	private Vector searchGenres(MLGenre genre, byte direction, String startString, String stopString, boolean isLocal, int results, boolean firstFound) {
		Vector vector = new Vector();
		Vector vector2 = genres;
		if(!online){
			if(direction!=DIRECTION_NEXT && direction!=DIRECTION_PREV){
				vector2 = localGenres;genre=null;direction=0;
			}else{
				return vector;
			}		
		}
		MLGenre genre2 = null;
		int size = 0;
		if(direction == DIRECTION_AROUND){
			if(genre==null){
				return searchGenres(genre,(byte)0,startString,stopString,isLocal,results,firstFound);	
			}
			int results2 = results/2;
			vector = searchGenres(genre,DIRECTION_PREV,startString,stopString,isLocal,results2,false);
			vector.addElement(genre);
			Vector vector2_NEXT = searchGenres(genre,DIRECTION_NEXT,startString,stopString,isLocal,results2,false);
			for(int i =0;i<vector2_NEXT.size();i++) vector.addElement(vector2_NEXT.elementAt(i));
			return vector;
		} else if(direction != DIRECTION_NEXT && direction != DIRECTION_PREV){
			for(int i= (orderDesc==true)?vector2.size():-1,end_for = (orderDesc==true)?0:vector2.size()-1 ;(orderDesc)?--i >= end_for:++i <= end_for;){
				genre2 = (MLGenre)vector2.elementAt(i);
				if(startString!=null && startString.length()>0 && !genre2.name.toUpperCase().startsWith(startString))
					continue;
				if(stopString!=null && stopString.length()>0 && genre2.name.toUpperCase().endsWith(stopString))
					continue;
				if(genre!=null && genre2.name != genre.name) continue;
				printGenre("102",genre2);
				if(!isLocal || genre2.local > 0) vector.addElement(genre2);
				size = vector.size();
				if(size >= results && results > 0 && online)
					break;
			}
		}else{
			int i = indexOfMLObject(vector2,genre);
			int start,endfor;
			if(direction == DIRECTION_PREV) {
				if(!orderDesc){
					if(!firstFound) i--;
					start=i+1;endfor=0;
				}else{
					if(!firstFound) i++;
					start=i-1;endfor=vector2.size()-1;
				}
				for(int j=start;(!orderDesc)?--j >= endfor:++j <= endfor;) {
					genre2 = (MLGenre)vector2.elementAt(j);
					if(startString!=null && startString.length()>0 && !genre2.name.toUpperCase().startsWith(startString))
							continue;
					if(stopString!=null && stopString.length()>0 && genre2.name.toUpperCase().endsWith(stopString))
							continue;
					printGenre("100",genre2);
					if(!isLocal || genre2.local > 0) vector.insertElementAt(genre2,0);
					size = vector.size();
					if(size >= results && results > 0 && online)
						break;
				}
			}else if(direction == DIRECTION_NEXT){
				if(!orderDesc){
					if(!firstFound) i++;
					start=i-1;endfor=vector2.size()-1;
				}else{
					if(!firstFound) i--;
					start=i+1;endfor=0;
				}
				for(int j=start;(!orderDesc)?++j <= endfor:--j >= endfor;) {
					genre2 = (MLGenre)vector2.elementAt(j);
					if(startString!=null && startString.length()>0 && !genre2.name.toUpperCase().startsWith(startString))
							continue;
					if(stopString!=null && stopString.length()>0 && genre2.name.toUpperCase().endsWith(stopString))
							continue;
					printGenre("101",genre2);
					if(!isLocal || genre2.local > 0) vector.addElement(genre2);
					size = vector.size();
					if(size >= results && results > 0 && online)
						break;
				}
			}
		}							
		genre2 = null;
		return vector;	
	}	
	/**
	 * Always asks for the same first 100 genres, whatever the filters; the worker answers it from
	 * the cache after the first fetch.
	 */
	private void requestGenres(int requestID){
		int mode=kindPlain;
		String REQ_FILTER = "http://mobil.musicshop.example/mshop/getgenres?n=100";
		AddInHttpReqWaiting(requestID+"|"+mode+"|"+REQ_FILTER);
	}
	/**
	 * The first local search runs even offline and uses the full results count; the request is
	 * sent whenever online and not suppressed, since genres have no paging flags.
	 */
	public Vector getGenres(MLGenre genre, byte direction, String startString, String stopString, int results, byte kindOfMlItem, boolean forceCache, boolean noHttpRequest) {	
		reqLastID++;
		boolean firstFound = false;
		byte searchDirection = direction;
		Vector vector=null;
		if(direction == 0 && !forceCache){
			vector = searchGenres(genre,searchDirection,startString,stopString,true,results,true);
			if(vector.size()>0){
				firstFound=true;
				searchDirection = DIRECTION_AROUND;
				genre = (MLGenre)vector.elementAt(0);
			}
		}
		vector = new Vector();
		if(!forceCache){
			vector = searchGenres(genre,searchDirection,startString,stopString,false,results,firstFound);
		}
		if(vector.size()>0 && genre==null) {genre=(MLGenre)vector.elementAt(0);}
		if(online && !noHttpRequest) requestGenres(reqLastID);
		return vector;
	}
	public Vector getLocalSongs() {
		return localSongs;
	}
	/**
	 * An album filter narrows the scan to that album's song list; otherwise it is the same scheme
	 * as the other searches.
	 */
	private Vector searchSongs(MLGenre genre, MLArtist ftArtist, MLAlbum ftAlbum, MLSong song, byte direction, String startString, String stopString, boolean isLocal, int results, boolean firstFound) {
		Vector vector = new Vector();
		Vector vector2 = songs;
		if(!online){
			if(direction!=DIRECTION_NEXT && direction!=DIRECTION_PREV){
				vector2 = localSongs;song=null;direction=0;
			}else{
				return vector;
			}		
		}
		MLSong song2 = null;
		int size = 0;
		if(ftAlbum!=null){
			if(!online)
				vector2 = ftAlbum.lsongs;
			else
				vector2 = ftAlbum.songs;
		}
		if(direction == DIRECTION_AROUND){
			if(song==null)
				return searchSongs(genre,ftArtist,ftAlbum,song,(byte)0,startString,stopString,isLocal,results,firstFound);
			int results2 = results/2;
			vector = searchSongs(genre,ftArtist,ftAlbum,song,DIRECTION_PREV,startString,stopString,isLocal,results2,false);		
			vector.addElement(song);
			Vector vector2_NEXT = searchSongs(genre,ftArtist,ftAlbum,song,DIRECTION_NEXT,startString,stopString,isLocal,results2,false);
			for(int i = 0;i<vector2_NEXT.size();i++) vector.addElement(vector2_NEXT.elementAt(i));
			return vector;
		} else if(direction != DIRECTION_NEXT && direction != DIRECTION_PREV){
			for(int i = (orderDesc)?vector2.size():-1,end_for = (orderDesc)?0:vector2.size()-1 ;(orderDesc)?--i >= end_for:++i <= end_for;){
				song2 = (MLSong)vector2.elementAt(i);
				Vector genres = song2.genres;
				MLArtist artist = song2.artist;
				MLAlbum album = song2.album;
				if(startString!=null && startString.length()>0) {
					if (stopString!=null && stopString.length()>0) {
						if (song2.name.toUpperCase().compareTo(startString)<0 || song2.name.toUpperCase().compareTo(stopString)>=0)
							continue;
					} else {
						if(!song2.name.toUpperCase().startsWith(startString))
							continue;
					}
				}
				if(genre != null && indexOfMLObject(genres,genre)==-1)
					continue;
				// With both filters, a song passes when the album belongs to the artist's album
				// list; with only an artist, the song's own artist must match.
				if(ftArtist != null && ((ftAlbum != null)?(indexOfMLObject(ftArtist.albums,ftAlbum)==-1):(!artist.equals(ftArtist))))
					continue;
				if(ftAlbum != null && ((ftArtist != null)?(!ftAlbum.artist.equals(ftArtist)):(!album.equals(ftAlbum))))
					continue;
				if(!isLocal || song2.local > 0) vector.addElement(song2);
				size = vector.size();
				if(size >= results && results > 0 && online)
					break;
			}
		}else{
			int i = indexOfMLObject(vector2,song);
			int start,endfor;
		
			if(direction == DIRECTION_PREV) {
				if(!orderDesc){
					if(!firstFound) i--;
					start=i+1;endfor=0;
				}else{
					if(!firstFound) i++;
					start=i-1;endfor=vector2.size()-1;
				}
				for(int j=start;(!orderDesc)?--j >= endfor:++j <= endfor;) {
					song2 = (MLSong)vector2.elementAt(j);
					Vector genres = song2.genres;
					MLArtist artist = song2.artist;
					MLAlbum album = song2.album;
					if(startString!=null && startString.length()>0) {
						if (stopString!=null && stopString.length()>0) {
							if (song2.name.toUpperCase().compareTo(startString)<0 || song2.name.toUpperCase().compareTo(stopString)>=0)
							continue;
						} else {
							if(!song2.name.toUpperCase().startsWith(startString))
							continue;
						}
					}
					if(genre != null && indexOfMLObject(genres,genre)==-1)	continue;
					if(ftArtist != null && ((ftAlbum != null)?(indexOfMLObject(ftArtist.albums,ftAlbum)==-1):(!artist.equals(ftArtist)))) continue;
					if(ftAlbum != null && ((ftArtist != null)?(!ftAlbum.artist.equals(ftArtist)):(!album.equals(ftAlbum)))) continue;
					if(!isLocal || song2.local > 0) vector.insertElementAt(song2,0);
					size = vector.size();
					if(size >= results && results > 0 && online)
						break;
				}
			}else if(direction == DIRECTION_NEXT){
				if(!orderDesc){
					if(!firstFound) i++;
					start=i-1;endfor=vector2.size()-1;
				}else{
					if(!firstFound) i--;
					start=i+1;endfor=0;
				}
				for(int j=start;(!orderDesc)?++j <= endfor:--j >= endfor;) {
					song2 = (MLSong)vector2.elementAt(j);
					Vector genres = song2.genres;
					MLArtist artist = song2.artist;
					MLAlbum album = song2.album;
					if(startString!=null && startString.length()>0) {
						if (stopString!=null && stopString.length()>0) {
							if (song2.name.toUpperCase().compareTo(startString)<0 || song2.name.toUpperCase().compareTo(stopString)>=0)
							continue;
						} else {
							if(!song2.name.toUpperCase().startsWith(startString))
							continue;
						}
					}
					if(genre != null && indexOfMLObject(genres,genre)==-1) continue;
					if(ftArtist != null && ((ftAlbum != null)?(indexOfMLObject(ftArtist.albums,ftAlbum)==-1):(!artist.equals(ftArtist)))) 	continue;
					if(ftAlbum != null && ((ftArtist != null)?(!ftAlbum.artist.equals(ftArtist)):(!album.equals(ftAlbum)))) continue;
					if(!isLocal || song2.local > 0) vector.addElement(song2);
					size = vector.size();
					if(size >= results && results > 0 && online)
						break;
				}
			}
		}							
		song2 = null;
		return vector;	
	}
	/**
	 * An album filter sends only the album, its artist and n=100. Otherwise a song anchor with no
	 * direction is paged NEXT and identified by song, album and artist names, and only genre-free
	 * queries use kindWithoutGenre.
	 */
	private void requestSongs(int requestID,MLGenre genre, MLArtist ftArtist, MLAlbum ftAlbum, MLSong song, byte direction, String startString, String stopString, int results){
		String REQ_FILTER = "http://mobil.musicshop.example/mshop/getsongs?";
		int mode=kindPlain;
		if(ftAlbum != null && ftAlbum.name.length()>0){
			REQ_FILTER += "album="+Utils.encode(ftAlbum.name)+"&";
			REQ_FILTER += "albumartist="+Utils.encode(ftAlbum.artist.name)+"&";
			REQ_FILTER+="n=100&";
		}else{
			if(song != null && direction==0) direction=DIRECTION_NEXT;
			if(genre != null && genre.name.length()>0){
				REQ_FILTER += "genre="+Utils.encode(genre.name)+"&";
			}else{
				mode=kindWithoutGenre;
			}
			if(ftArtist != null && ftArtist.name.length()>0){
				REQ_FILTER += "artist="+Utils.encode(ftArtist.name)+"&";
			}
			if(song != null && song.name.length()>0){
				REQ_FILTER += "song="+Utils.encode(song.name)+"&";
				REQ_FILTER += "songalbum="+Utils.encode(song.album.name)+"&";
				REQ_FILTER += "songalbumartist="+Utils.encode(song.artist.name)+"&";
			}
			if(direction == DIRECTION_PREV) {
				if(!orderDesc) REQ_FILTER += "direction=p&";
				else REQ_FILTER += "direction=n&";
				
			}
			else if(direction == DIRECTION_NEXT) {
				if(!orderDesc) REQ_FILTER += "direction=n&";
				else REQ_FILTER += "direction=p&";
			}
			else if(direction == DIRECTION_AROUND) REQ_FILTER += "direction=a&";
			else if(orderDesc) REQ_FILTER += "desc=1&";
			if(startString!=null && startString.length()>0) REQ_FILTER += "start="+Utils.encode(startString)+"&";
			if(stopString!=null && stopString.length()>0) REQ_FILTER += "end="+Utils.encode(stopString)+"&";
			if(results>0) REQ_FILTER += "n="+results+"&";
		}
		REQ_FILTER=REQ_FILTER.substring(0,REQ_FILTER.length()-1);
		if(inCache(REQ_FILTER)){
			addCache(REQ_FILTER);
			return;
		}					
		AddInHttpReqWaiting(requestID+"|"+mode+"|"+REQ_FILTER);
	}
	/**
	 * kindOfMlItem 1 limits the returned songs to local ones; the request rules follow getAlbums,
	 * with the flag check applying only to an unfiltered query.
	 */
	public Vector getSongs(MLGenre genre, MLArtist ftArtist, MLAlbum ftAlbum, MLSong song, byte direction, String startString, String stopString, int results, byte kindOfMlItem, boolean forceCache, boolean noHttpRequest, boolean forceRequest) {
		boolean localOnly = kindOfMlItem == 1;
		reqLastID++;
		if(song == null) direction = 0;
		boolean firstFound = false;
		Vector vector=null;
		byte searchDirection = direction;
		byte requestDirection = direction;
		if(direction == 0 && online && !forceCache){
			vector = searchSongs(genre,ftArtist,ftAlbum,song,searchDirection,startString,stopString,true,results,false);
			if(vector.size()>0){
				firstFound=true;
				requestDirection = DIRECTION_AROUND;
				searchDirection = DIRECTION_AROUND;
				song = (MLSong)vector.elementAt(0);
			}
		}	
		vector = new Vector();
		if(!forceCache){
			vector = searchSongs(genre,ftArtist,ftAlbum,song,searchDirection,startString,stopString,localOnly,results,firstFound);
		}
		if(vector.size()>0 && song==null) {song=(MLSong)vector.elementAt(0);requestDirection = DIRECTION_AROUND;}
		if(online && !noHttpRequest){
			boolean requestSongs=true;
			if(!forceRequest && !forceCache && genre== null && ftArtist== null && ftAlbum== null && song!= null) requestSongs=!song.noHttpRequest;
			if (requestSongs) requestSongs(reqLastID,genre,ftArtist,ftAlbum,song,requestDirection,startString,stopString,results);
		}
		return vector;
	}
	public int addLocal(MLSong song) {
		return 0;
	}
	/**
	 * A page marked for several placements appears in each matching list.
	 */
	public Vector getSpecialsIn(byte home) {
		Vector special = new Vector();
		for(int i=0;i < specialPages.size();i++) {
			MSPage s = (MSPage)specialPages.elementAt(i);
			if (home==MSPage.IN_HOME && s.inHome) special.addElement(s);
			else if (home==MSPage.IN_MUSIC_STORE && s.inMS) special.addElement(s);
			else if (home==MSPage.IN_PLAYVIEW && s.inPV) special.addElement(s);
			else if (home==MSPage.IN_RADIOVIEW && s.inRV) special.addElement(s);
		}
		return special;
	}
	/**
	 * Online the page's own vector is returned, so changes to it show on the page; offline, a new
	 * vector with only the local songs.
	 */
	public Vector getSongsInPage(MSPage page) {
		if(midlet.isOnline()){
			return page.songs;
		}else{
			Vector vector = new Vector();
			for(int i=0;i < page.songs.size();i++){
				MLSong song=(MLSong)page.songs.elementAt(i);
				if(song.local > 0)vector.addElement(song);
			}	
			return vector;
		}
	}
	/**
	 * Returns the live vectors; callers that change them change the library's state.
	 */
	public Vector getPlayList() {
		return playList;
	}
	public Vector getLastList() {
		return lastSongs;
	}	
	/**
	 * Rewrites only record 2, the selected index as decimal text, so the list stays as saved; it
	 * needs the store to exist, and failures are ignored.
	 */
	public void storeChangeLastSongsPlayed(int index){
		try {
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_LAST_SONGS_PLAYED, false);
			String indexSt=String.valueOf(index);
			byte[] data=indexSt.getBytes();
			rs.setRecord(2, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {}
	}
	/**
	 * Record 1 is the XML list and record 2 the selected index, written in that order because
	 * readLastSongsPlayed reads them by id. A null list leaves the store deleted.
	 */
	public void storeLastSongsPlayed(ListMLItems lastSongs){
		try{
			RecordStore.deleteRecordStore(RECORD_STORE_LAST_SONGS_PLAYED);
		}catch (Exception e) {}
		
		try{
			if(lastSongs!=null){
				ByteArrayOutputStream ba = new ByteArrayOutputStream();
				KXmlSerializer serializer = new KXmlSerializer();
				serializer.setOutput(ba, "UTF-8");
				Document doc = new Document();
				Element mc = doc.createElement(null, RECORD_STORE_LAST_SONGS_PLAYED);
				doc.addChild(0, Element.ELEMENT, mc);
				for(int i=0;i < lastSongs.list.size();i++){
					MLSong song= (MLSong)lastSongs.list.elementAt(i);
					song.addToXML(doc);
				}
				doc.write(serializer);
				byte[] data = ba.toByteArray();
				RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_LAST_SONGS_PLAYED, true);
				rs.addRecord(data, 0, data.length);
				byte[] data2 = String.valueOf(lastSongs.selectedIndex).getBytes();
				rs.addRecord(data2, 0, data2.length);
				rs.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			String st= e.getMessage();
		}
		
	}		
	/**
	 * Songs whose file no longer exists are dropped, and the selected index moves back by the
	 * number dropped at or before it. With index 3 and files 1 and 5 missing, one is counted, so
	 * the index becomes 2. Surviving songs are registered as local through addGenre and addSong,
	 * so the list holds catalogue instances. Any failure reading the store returns null.
	 */
	public ListMLItems readLastSongsPlayed(){
		try{
			InputStream is = null;
			RecordStore rs = null;
			Document doc = new Document();
	
			rs = RecordStore.openRecordStore(RECORD_STORE_LAST_SONGS_PLAYED, false);
			is = new ByteArrayInputStream(rs.getRecord(1));			
			KXmlParser parser = new KXmlParser();
			parser.setInput(is,"utf-8");
			doc.parse(parser);
			int selectedIndex=0;
			String st = new String(rs.getRecord(2));
			selectedIndex=Integer.parseInt(st);
			st=null;
			rs.closeRecordStore();
	
			Vector vector = new Vector();
			MLSong song=null;
			Element root;
			Element	mpSong;
			MLGenre genre;
			FileConnection connection;
			root = doc.getRootElement();
			connection=null;
			int missingBefore=0;
			for(int i=0;i < root.getChildCount();i++) {
				mpSong = (Element)root.getChild(i);
				song=new MLSong(mpSong);
				try{
					connection = (FileConnection)Connector.open("file:///"+song.filePath);
				}catch(Exception e){
					connection=null;
				}
				if (connection==null || !connection.exists()) {
					if (i<=selectedIndex) missingBefore++;
				}else{
					genre = (MLGenre)song.genres.elementAt(0);
					genre = addGenre(genre.name,0,false,(byte)1,false);
					song=addSong(song.songID,"","",song.name,song.album.artist.name,song.album.name,genre,0,0,"",song.filePath,false,false,false);
					genre=null;				
					vector.addElement(song);
				}
				try{ if (connection!=null) connection.close(); }catch(Exception e){}
			}
			selectedIndex=selectedIndex-missingBefore;
			return new ListMLItems(vector,selectedIndex);
		}catch(Exception e){return null;}
	}
	/**
	 * filenames holds pairs of name and path. Songs already known and in the store are skipped;
	 * the others get ids (i+2)/2, so the pair at 0 is 1 and the pair at 2 is 2. The names are
	 * POSTed as form field update, and each returned MSong is matched back by its filenameid. The
	 * new catalogue song replaces the old object in the playlist and in the player's list, the old
	 * one is removed from songs and localSongs, and the song letter index is rebuilt. Returns
	 * false on any failure.
	 */
	public boolean parseCheckSongs(Vector filenames) {
		HttpConnection http = null;
		try {
			MLSong song = null;
			Hashtable h = new Hashtable();
			String file_names = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><updatetrack>";
			// the vector holds pairs: file name, file path
			for (int i = 0;i < filenames.size();i++) {
				final String filename = (String)filenames.elementAt(i);
				final String songPath = (String)filenames.elementAt(i + 1);
				song = getSong(songPath);
				if (song != null && song.inMusicStore) {i++;continue;}
				int fileId = (i + 2) / 2;
				file_names += "<filename id=\"" + fileId + "\"><![CDATA[" + filename + "]]></filename>";
				h.put(Integer.toString(fileId), songPath);
				i++;
			}
			file_names += "</updatetrack>";
			file_names = Utils.encodeUtf8(file_names);
			http = (HttpConnection)Connector.open("http://mobil.musicshop.example/mshop/checksongs", Connector.READ_WRITE);
			this.midlet.setUserAgent(http);
			http.setRequestMethod("POST");
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			DataOutputStream dout = http.openDataOutputStream();
			byte[] out = ("update=" + file_names).getBytes();
			for(int i=0;i < out.length;i++) {
				dout.writeByte(out[i]);
			}
			dout.flush();
			dout.close();
			DataInputStream din = http.openDataInputStream();
			byte[] data = BwbStreaming.getBytesToEndOfStream(din);
			http.close();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			KXmlParser parser = new KXmlParser();
			parser.setInput(bais,"utf-8");
			Document doc = new Document();
			doc.parse(parser);
			bais.close();
			Element root = doc.getElement(null, "updatetrack");
			Element songElement;
			Vector vector = null;
			if(midlet.playview.abstractPlayer!=null) vector = midlet.playview.abstractPlayer.getList();
			for(int i1 = 0;i1 < root.getChildCount();i1++) {
				if(root.getChild(i1).toString().trim().length() == 0)
					continue;
				songElement = (Element)root.getChild(i1);
				if(songElement.getName().equalsIgnoreCase("MSong")) {
					String nSerie = songElement.getAttributeValue(null, "filenameid");
					String songID = null;
					String songPath = null;
					if(h.get(nSerie) != null) {
						songPath = h.get(nSerie).toString();
						MLSong song2 = getSong(songPath);
						songID = (String)songElement.getElement(null, "songid").getChild(0);
						String titolo = (String)songElement.getElement(null, "name").getChild(0);
						String artistName = (String)songElement.getElement(null, "artist").getChild(0);
						String genre = (String)songElement.getElement(null, "genre").getChild(0);
						String album = (String)songElement.getElement(null, "album").getChild(0);
						song = addSong(songID,"","",titolo,artistName,album,addGenre(genre,0,true,(byte)1,true),0,0,"",songPath,true,false,false);
						if(song2 != null) {
							if(playList.contains(song2)) playList.setElementAt(song, playList.lastIndexOf(song2));
							int indexOf;
							if(vector!=null && (indexOf=vector.indexOf(song2)) > -1){
								vector.setElementAt(song, indexOf);
							}	
							songs.removeElement(song2);
							localSongs.removeElement(song2);	
							songsIndex.clear();
							buildIndex(songs,songsIndex);
						}
					}
				}
			}
			// Hands the edited list back to the player, reselecting the song at the player's
			// current index.
			if(vector!=null)midlet.playview.setList(vector,(MLSong)vector.elementAt(midlet.playview.abstractPlayer.getItemNdx()),false,false);
			return true;
		} catch(Exception ex) {
			try { if(http != null) http.close(); } catch(Exception e) {}
			return false;
		}
	}
	/**
	 * Rebuilds the local vectors first so the save reflects the current catalogue. Each song is
	 * inserted at child index 0 of the root (the document has one child), so the XML lists them in
	 * the reverse of localSongs. The old store is deleted only after serialization succeeds.
	 */
	public void storeLocalSong(){
		Document document=new Document();
		Element mc = document.createElement(null, RECORD_STORE);				
		document.addChild(0, Element.ELEMENT, mc);		
		runExtractLocal();
		Element mp, root=document.getRootElement();
		MLSong song=null;
		for(int i=0;i < localSongs.size();i++) {
			song=(MLSong)localSongs.elementAt(i);
			mp = root.createElement(null, "song");
			addCdataChild(mp, "name", song.name);
			addTextChild(mp, "songid", song.songID);
			addCdataChild(mp, "artist", song.artist.name);
			addCdataChild(mp, "album", song.album.name);
			addCdataChild(mp, "genre", ((MLGenre)song.genres.elementAt(0)).name);
			addCdataChild(mp, "path", "file:///"+song.filePath);
			if(song.inMusicStore) addTextChild(mp, "bought", "true");
			else addTextChild(mp, "bought", "false");
			root.addChild(document.getChildCount()-1, Element.ELEMENT, mp);
		}	
		try{
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			KXmlSerializer serializer = new KXmlSerializer();
			serializer.setOutput(ba, "UTF-8");
			document.write(serializer);
			byte[] data = ba.toByteArray();
			try{
				RecordStore.deleteRecordStore(RECORD_STORE);
			}catch (Exception e) {}
			RecordStore rs = RecordStore.openRecordStore(RECORD_STORE, true);
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
        //----------- start radio part --------------
        public void radio_loadRemotePlayList() {
            // Queued with callback -1; fetchRemoteLists saves the answer in remotePlayListItems
            // because the URL carries the personal list type.
            String requestUrl = "http://mobil.musicshop.example/mlist/getlists.do";
            String params = "type="+RObject.STR_RLTYPE_PERSONAL+"&"+
                            "mediatype="+RObject.STR_MEDIATYPE_AUDIO;
            
            AddInHttpReqWaiting(-1, requestUrl+"?"+params, null);
        }
        public void radio_loadRemotePublicList() {
            String requestUrl = "http://mobil.musicshop.example/mlist/getlists.do";
            String params = "type="+RObject.STR_RLTYPE_PUBLIC+"&"+
                            "mediatype="+RObject.STR_MEDIATYPE_AUDIO;
            
            AddInHttpReqWaiting(-1, requestUrl+"?"+params, null);
        }
        public String radio_readRedirect(String url) {
            String str = url.substring(7);

            int firstColon = str.indexOf(":");
            int firstSlash = str.indexOf("/");	
            String host = "";
            if(firstColon > 0 && firstColon <= firstSlash)
                host = str.substring(0, firstColon);
            else 
                host = str.substring(0, firstSlash);

            String port = "554";

            DataInputStream din = null;
            DataOutputStream dout = null;
            SocketConnection so = null;
            try {
                so = (SocketConnection) Connector.open("socket://"+host+":"+port);
                din = so.openDataInputStream();
                dout = so.openDataOutputStream();
            } catch(IOException e) {
                try { if(so != null) so.close(); } catch(IOException e2) {}
                return url;
            }
            
            try {
                byte[] buff = new byte[1024];
                String req = "DESCRIBE "+url+" RTSP/1.0\n\n";
                dout.write(req.getBytes());
                din.read(buff);
                String s = new String(buff);
                int index = s.indexOf("Location: ");
                
                s = s.substring(index+10, s.indexOf("\n", index));
                if(s.length() > 7 && s.toLowerCase().startsWith("rtsp://"))
                    url = s;
                so.close();
            } catch(IOException e) {
                try { so.close(); } catch(IOException e2) {}
                return url;
            }
            return url;
        }
        /**
         * The home page is built locally; any other page is queued and an empty vector returned,
         * with the items arriving through the async listener.
         */
        public Vector radio_getPageItems(RObject ro) {
            if(ro.pageSelect == RObject.RL_HOME) {
                return radio_getCatalog(ro);
            } else {
                return requestRemoteList(ro);
            }
        }
        
    /**
     * Six fixed entries, each parented to the given object, so groupParam and the other query
     * helpers can look back at it.
     */
    public static Vector radio_getCatalog(RObject parent) {
        Vector catalog = new Vector();
        catalog.addElement(new RObject("0", "Audio", RObject.RL_PLAYSTREAM, RObject.MEDIATYPE_AUDIO,
                                      RObject.RLTYPE_LIVEMUSIC, RObject.PLAYTYPE_NONE, "", "","", parent));
        catalog.addElement(new RObject("0", "Radio", RObject.RL_PLAYSTREAM, RObject.MEDIATYPE_RADIO,
                                RObject.RLTYPE_LIVEMUSIC, RObject.PLAYTYPE_NONE, "", "","", parent));
        catalog.addElement(new RObject("0", "Jukebox", RObject.RL_PLAYSTREAM, RObject.MEDIATYPE_JUKEBOX,
                                RObject.RLTYPE_LIVEMUSIC, RObject.PLAYTYPE_NONE, "", "","", parent));
        catalog.addElement(new RObject("0", "Alle NovaPlaylister", RObject.RL_PLAYSTREAM, RObject.MEDIATYPE_NONE,
                                RObject.RLTYPE_LIVEMUSIC, RObject.PLAYTYPE_NONE, "", "","", parent));
        catalog.addElement(new RObject("0", "Genre", RObject.RL_GENRE, RObject.MEDIATYPE_NONE,
                                RObject.RLTYPE_LIVEMUSIC, RObject.PLAYTYPE_NONE, "", "","", parent));
        catalog.addElement(new RObject("0", "Top Lists", RObject.RL_PLAYSTREAM, RObject.MEDIATYPE_TOPLIST,
                                RObject.RLTYPE_PUBLIC, RObject.PLAYTYPE_NONE, "", "", "",parent));
        return catalog;
    }

    /**
     * Fetches on the caller's thread, not through the queue. For ordered lists with sequencing
     * enabled it appends the next song's order number, and it returns the first parsed object, or
     * null on any failure, including an empty answer.
     */
    public RObject radio_getRtsp(RObject ro) {
        try{
            String addr = ro.playUrl;
            
            if(ro.playType == RObject.PLAYTYPE_ORDERED  && remotePlaylist.addSeq
                    && remotePlaylist.getNextSongInPlaylist() != null) {
                addr += "&seq="+remotePlaylist.getNextSongInPlaylist().orderInList;
            }
            Vector v = fetchRemoteLists(addr, null,false);
            return (RObject)v.firstElement();
        }catch(Exception e) {}
        return null;
    }

    /**
     * If this playlist is already the current one, it switches to the radio view and toggles
     * play/pause, then reloads the list anyway. The fetch runs on its own thread, outside the
     * queue, so queued requests are not replaced. Active items become the remote playlist's songs
     * with index -1, and the radio view shows the playlist.
     */
    public void radio_getSongsInRemotePlaylist(final RObject playlist) {
        if(playlist == remotePlaylist.playList) {
            midlet.setView(midlet.radioview);
            try {
                midlet.radioview.radioPlayer.playPause();
            } catch(Exception e) {
            }
        }
        remotePlaylist.playList = playlist;
        Runnable r = new Runnable() {
            public final void run() {
                Vector resp = new Vector();
                HttpConnection http = null;
                InputStream is = null;
                try {
                    http = (HttpConnection)Connector.open("http://mobil.musicshop.example/mlist/getlists.do?list="+ playlist.id);
                    http.setRequestMethod("GET");
                    midlet.setUserAgent(http);
                    cookies.addCookiesHeader(http);

                    is = http.openDataInputStream();
                    cookies.readCookiesFromHeader(http);
                    KXmlParser parser = new KXmlParser();
                    parser.setInput(is,"utf-8");
                    Document doc = new Document();
                    doc.parse(parser);
                    is.close();
                    http.close();
                    if(handleError(doc)) return;

                    Element root = doc.getElement(null, "getlists");
                    for(int i = 0;i < root.getChildCount();i++) {
                        if(root.getChild(i).toString().trim().length() == 0)
                            continue;
                        Element response = (Element)root.getChild(i);
                        if(response.getName().equalsIgnoreCase("tcaoc")) {
                            readRoaming((String)response.getChild(0));
                        } else if(response.getName().equalsIgnoreCase("list")) {                        
                            Vector v = parseMediaItems(response);
                            remotePlaylist.setSongsInPlaylist(v, -1);
                            Vector l = new Vector();
                            l.addElement(playlist);
                            midlet.radioview.setList(l, playlist, true);
                        }
                    }
                    
                } catch(Exception ex) {
                    try { if(is != null) is.close(); } catch(Exception e) {}
                    try { if(http != null) http.close(); } catch(Exception e) {}
                    showError("Fejl i forbindelsen");
                }
            }
        };
        Thread t = new Thread(r);
        t.start(); 
    }
    
    /**
     * Any play type other than ordered switches to ordered; ordered switches to shuffled. Callback
     * 0 makes it silent and reports to the sync listener.
     */
    public void radio_changePlayType(RObject ro) {
        int newType = RObject.PLAYTYPE_ORDERED;
        if(ro.playType == newType) newType = RObject.PLAYTYPE_SHUFFLED;
        AddInHttpReqWaiting(0, "http://mobil.musicshop.example/mlist/manageplaytype.do?pt="+RObject.convertPlayTypeToString(newType)+"&list="+ro.id, null);
    }
    /**
     * Silent edit through the queue; the result reaches the sync listener.
     */
    public void radio_addMediaToList(RObject list, String mediaId) {
        AddInHttpReqWaiting(0, "http://mobil.musicshop.example/mlist/addmediatolist.do?mid="+mediaId+"&list="+ list.id, null);
    }
    public void radio_removeMediaFromList(RObject list, String mediaId) {
        AddInHttpReqWaiting(0, "http://mobil.musicshop.example/mlist/removemediafromlist.do?mid="+mediaId+"&list="+list.id, null);
    }
    /**
     * Returns an empty vector; the worker later delivers the list's media items under reqLastID,
     * because the ?list= query makes fetchRemoteLists return them.
     */
    public Vector radio_getMediaInList(RObject list) {
        reqLastID++;
        String requestUrl = "http://mobil.musicshop.example/mlist/getlists.do?list="+list.id;

        AddInHttpReqWaiting(reqLastID, requestUrl, null);
        return new Vector();
    }
    public void radio_removePersonalList(RObject list) {
        AddInHttpReqWaiting(0, "http://mobil.musicshop.example/mlist/deletelist.do?list="+list.id, null);
    }
    /**
     * Genre pages ask for groups filtered by list type; stream pages join type, group and media
     * type, and substring(1) drops the leading '&'. A public audio object with no genre parent
     * gives getlists.do?type=public&mediatype=audio. Always returns an empty vector.
     */
    private Vector requestRemoteList(RObject ro) {
        Vector v = new Vector();
        reqLastID++;
        if(ro.pageSelect == RObject.RL_GENRE) {
            String requestUrl = "http://mobil.musicshop.example/mlist/getgroups.do";
            String params = "";
            params += rlTypeParam(ro);
            if(params.length() > 0) 
                requestUrl += "?"+params;
            
            AddInHttpReqWaiting(reqLastID, requestUrl, ro);
        } else if(ro.pageSelect == RObject.RL_PLAYSTREAM) {
            String requestUrl = "http://mobil.musicshop.example/mlist/getlists.do";
            String params = "";
            
            String p = rlTypeParam(ro);
            if(p.length() > 0) params += "&"+p;
            
            p = groupParam(ro);
            if(p.length() > 0) params += "&"+p;
            
            p = mediaTypeParam(ro);
            if(p.length() > 0) params += "&"+p;
            
            if(params.length() > 0) 
                requestUrl += "?"+params.substring(1);
            
            AddInHttpReqWaiting(reqLastID, requestUrl, ro);
        }
        return v;
    }
    /**
     * Returns an empty string for RLTYPE_NONE; a type not listed here yields type= with no value.
     */
    private static String rlTypeParam(RObject ro) {
        String p = "";
        if(ro.rlType != RObject.RLTYPE_NONE) {
            p += "type=";
            if(ro.rlType == RObject.RLTYPE_DEFAULT) {
                p += "default";
            } else if(ro.rlType == RObject.RLTYPE_LIVEMUSIC) {
                p += "livemusic";
            } else if(ro.rlType == RObject.RLTYPE_PERSONAL) {
                p += "personal";
            } else if(ro.rlType == RObject.RLTYPE_PUBLIC) {
                p += "public";
            }
        }
        return p;
    }

    /**
     * Only objects under a genre page send a group, and the group is this object's own name.
     */
    private static String groupParam(RObject ro) {
        String p = "";
        if(ro.parent != null && ro.parent.pageSelect == RObject.RL_GENRE) {
            p += "group="+Utils.encode(ro.name);
        }
        return p;
    }
    /**
     * Returns an empty string for MEDIATYPE_NONE; a media type not listed here yields mediatype=
     * with no value.
     */
    private static String mediaTypeParam(RObject ro) {
        String p = "";
        if(ro.mediaType != RObject.MEDIATYPE_NONE) {
            p += "mediatype=";
            if(ro.mediaType == RObject.MEDIATYPE_AUDIO) {
                p += "audio";
            } else if(ro.mediaType == RObject.MEDIATYPE_JUKEBOX) {
                p += "jukebox";
            } else if(ro.mediaType == RObject.MEDIATYPE_RADIO) {
                p += "radio";
            } else if(ro.mediaType == RObject.MEDIATYPE_TOPLIST) {
                p += "toplist";
            } else if(ro.mediaType == RObject.MEDIATYPE_VIDEO) {
                p += "video";
            }
        }
        return p;
    }
    /**
     * Looks for an error element under the document's first child. When it is there, a message
     * chosen by code (or the server's description for other codes) is shown and true is returned;
     * when it is missing, the lookup throws and false means no error.
     */
    private boolean handleError(Document root) {
        try {
            Element error = ((Element)root.getChild(0)).getElement(null, "error");
            String description = error.getAttributeValue(null, "description");
            String code = error.getAttributeValue(null, "code");
            if(code.equals("100")) {
                midlet.error("General application error");
            } else if(code.equals("101")) {
                midlet.error("List not found");
            } else if(code.equals("102")) {
                midlet.error("Operation not allowed for this list type");
            } else if(code.equals("103")) {
                midlet.error("List not owned by Customer");
            } else if(code.equals("104")) {
                midlet.error("NovaPlaylisten er fuld");
            } else if(code.equals("105")) {
                midlet.error("All media items were not added");
            } else if(code.equals("107")) {
                midlet.error("NovaPlaylisten er tom");
            } else if(code.equals("108")) {
                midlet.error("Device type not supported");
            } else if(code.equals("109")) {
                midlet.error("Subscription required");
            } else if(code.equals("110")) {
                midlet.error("Missing information");
            } else if(code.equals("111")) {
                midlet.error("Limit reached for max number of lists");
            } else if(code.equals("200")) {
                midlet.error(" General infrastrukturel fejl ");
            } else if(code.equals("201")) {
                midlet.error(" Kunden kan ikke identificeres ");
            } else {
                midlet.error(description);
            }
            return true;
        } catch(Exception e) {
            return false;
        }
    }
    /**
     * Only items whose state matches the active state are kept; an exception while building items
     * ends the loop and returns the items collected so far.
     */
    private static Vector parseMediaItems(Element root) {
        Element listItems = root.getElement(null, "listitems");

        Vector v = new Vector();
        RMedia m = null;
        try {
            for(int i = 0;i < listItems.getChildCount();i++) {
                final Element response = (Element)listItems.getChild(i);
                m = new RMedia(response);
                if(m.state.equalsIgnoreCase(RMedia.STR_STATE_ACTIVE))
                    v.addElement(m);
            }
        } catch(Exception ex) {}
        return v;
    }
    /**
     * The optional listmedaitem moves the remote playlist to that media item and, with the static
     * RemotePlaylist fields, records its length and remaining seconds. Those fields are
     * overwritten for every list parsed, so the last list wins. A play URL starting with http
     * gives the indirect play page; any other URL, or none, gives direct play.
     */
    private RObject parseRObject(Element root, RObject parent) {
        String id = root.getAttributeValue(null, "id");
        String type = root.getAttributeValue(null, "type");
        String mediaType = root.getAttributeValue(null, "mediatype");
        String name = root.getAttributeValue(null, "name");
        String playType = root.getAttributeValue(null, "playtype");
        String group = root.getAttributeValue(null, "group");
        String url = "";
        String playUrlType = "";
        String medaItemID="0";
        String medaItemLength="0";
        String medaItemremainingseconds="0";

        try {
            Element listitem = root.getElement(null, "listmedaitem");
            medaItemID=listitem.getAttributeValue(null, "id");
            medaItemLength=listitem.getAttributeValue(null, "length");
            medaItemremainingseconds=listitem.getAttributeValue(null, "remainingseconds");
            remotePlaylist.setNextSongInPlaylistByMediaItemID(medaItemID);
        }catch(Exception e) {}

        
        try {
            Element playUrl = root.getElement(null, "playurl");
            playUrlType = playUrl.getAttributeValue(null, "type");
            url = (String)playUrl.getChild(0);
        }catch(Exception e) {}

        int pageSelect = RObject.RL_PLAY;
        if(url.toLowerCase().startsWith("http")) {
            pageSelect = RObject.RL_PLAY_INDIRECT;
        } 

        RObject ro = new RObject(id , name, pageSelect, RObject.convertMediaTypeToInt(mediaType),
                                 RObject.convertRLTypeToInt(type), RObject.convertPlayTypeToInt(playType),
                                 group, url, playUrlType, parent);
        RemotePlaylist.medaItemID=medaItemID;
        RemotePlaylist.medaItemLength=RMedia.lengthInSeconds(medaItemLength);
        RemotePlaylist.medaItemremainingseconds=Integer.parseInt(medaItemremainingseconds);
        return ro;
    }
    /**
     * Runs on the caller's thread, the worker in most cases. Silent requests and playlist.do show
     * no loading alert. It returns null after showing an error, when the server reports an error,
     * or for an unrecognised URL, and the parsed vector otherwise.
     */
    private Vector fetchRemoteLists(String requestUrl, RObject parent, boolean silent) {
        System.gc();
        boolean showMessage=true;
        if(silent || requestUrl.indexOf("/mlist/playlist.do") > -1) 
            showMessage=false;
        if(showMessage) {
            if(requestUrl.indexOf("type="+RObject.STR_RLTYPE_PERSONAL) > -1)
                midlet.showAlertAndWait("Henter NovaPlaylisten...", 1000);
            else if(requestUrl.indexOf("list=") > -1)
                midlet.showAlertAndWait("Henter NovaPlaylisten...", 1000);
            else 
                midlet.showAlertAndWait("Henter kanaler...", 1000);
        }
        midlet.autoUpdate();
        Vector vector = new Vector();
        HttpConnection http = null;
        InputStream is = null;
        try {
            http = (HttpConnection) Connector.open(requestUrl);
            http.setRequestMethod(HttpConnection.GET);
            midlet.setUserAgent(http);
            cookies.addCookiesHeader(http);

            is = http.openDataInputStream();
            cookies.readCookiesFromHeader(http);
            KXmlParser parser = new KXmlParser();
            parser.setInput(is,"utf-8");
            Document doc = new Document();
            doc.parse(parser);
            System.gc();
            if(handleError(doc)) return null;

            Element root;
            if(requestUrl.startsWith("http://mobil.musicshop.example/mlist/getgroups.do")) {
                try {
                    root = doc.getElement(null, "getgroups");
                    
                    for(int i = 0;i < root.getChildCount();i++) {
                        if(root.getChild(i).toString().trim().length() == 0)
                            continue;
                        Element response = (Element)root.getChild(i);
                        if(response.getName().equalsIgnoreCase("tcaoc")) {
                            readRoaming((String)response.getChild(0));
                        } else if(response.getName().equalsIgnoreCase("group")) {
                            String groupType = response.getAttributeValue(null, "type");
                            String groupName = response.getAttributeValue(null, "name");
                            vector.addElement(new RObject("0", groupName, RObject.RL_PLAYSTREAM, RObject.MEDIATYPE_NONE,
                                      RObject.convertRLTypeToInt(groupType), RObject.PLAYTYPE_NONE, "", "", "", parent));
                        }
                    }
                } catch(Exception ex) {
                    showError("Det er ikke muligt at tilslutte");
                    return null;
                }
            } else if(requestUrl.startsWith("http://mobil.musicshop.example/mlist/getlists.do")) {
                // A ?list= query asks for one list's contents, so the media items of the first
                // list element are returned instead of list objects.
                boolean listOnly = requestUrl.indexOf("?list=") > 1;

                try {
                    root = doc.getElement(null, "getlists");

                    for(int i = 0;i < root.getChildCount();i++) {
                        if(root.getChild(i).toString().trim().length() == 0)
                            continue;
                        Element response = (Element)root.getChild(i);
                        if(response.getName().equalsIgnoreCase("tcaoc")) {
                            readRoaming((String)response.getChild(0));
                        } else if(response.getName().equalsIgnoreCase("list")) {      
                            if(listOnly) 
                                return parseMediaItems(response);
                            vector.addElement(parseRObject(response, parent));
                        }
                    }
                    // Caches the personal and the public audio lists, which is what ends the lazy
                    // loading in getLevelPlayList.
                    if(requestUrl.toLowerCase().indexOf("type=personal") > -1) {
                        remotePlayListItems = vector;
                    } else if(requestUrl.toLowerCase().indexOf("type=public&mediatype=audio") > -1) {
                        remotePublicListItems = vector;
                    }
                } catch(Exception ex) {
                    showError("Det er ikke muligt at tilslutte");
                    return null;
                }
            } else if(requestUrl.startsWith("http://mobil.musicshop.example/mlist/manageplaytype.do") || 
		      requestUrl.startsWith("http://mobil.musicshop.example/mlist/addmediatolist.do") || 
		      requestUrl.startsWith("http://mobil.musicshop.example/mlist/removemediafromlist.do") || 
		      requestUrl.startsWith("http://mobil.musicshop.example/mlist/deletelist.do") ) {

                try {
                    Element response = null;
                    if(requestUrl.startsWith("http://mobil.musicshop.example/mlist/manageplaytype.do")) {
                        response = doc.getElement(null, "manageplaytype");
                    } else if(requestUrl.startsWith("http://mobil.musicshop.example/mlist/addmediatolist.do")) {
                        response = doc.getElement(null, "addmediatolist");
                    } else if(requestUrl.startsWith("http://mobil.musicshop.example/mlist/removemediafromlist.do")) {
                        response = doc.getElement(null, "removemediafromlist");
                    } else  {
                        response = doc.getElement(null, "deletelist");
                    }
                    for(int i = 0;i < response.getChildCount();i++) {
                        if(response.getChild(i).toString().trim().length() == 0)
                            continue;
                        Element resp = (Element)response.getChild(i);
                        if(resp.getName().equalsIgnoreCase("tcaoc")) {
                            readRoaming((String)resp.getChild(0));
                        } else if(resp.getName().equalsIgnoreCase("list")) {
                            vector.addElement(parseRObject(resp, parent));
                        }
                    }
                } catch(Exception e) {
                    showError("Det er ikke muligt at tilslutte");
                    return null;
                }
            } else if(requestUrl.indexOf("/mlist/playlist.do") > -1) {
                try {
                    root = doc.getElement(null, "playlist");

                    for(int i = 0;i < root.getChildCount();i++) {
                        if(root.getChild(i).toString().trim().length() == 0)
                            continue;
                        Element response = (Element)root.getChild(i);
                        if(response.getName().equalsIgnoreCase("tcaoc")) {
                            readRoaming((String)response.getChild(0));
                        } else if(response.getName().equalsIgnoreCase("list")) {                        
                            vector.addElement(parseRObject(response, parent));
                        }
                    }
                } catch(Exception ex) {
                    showError("Det er ikke muligt at tilslutte");
                    return null;             
                }
            } else {
                return null;
            }
        } catch(Exception e) {
            showError("Fejl i forbindelsen");
            return null;
        } finally {
            if(is != null) {try {is.close(); } catch(Exception e) {}
            }
            if(http != null) {	try {http.close(); } catch(Exception e) {}
            }
        }
        return vector;
    }
	/**
	 * Rewrites only record 2, the selected object's name; it needs the store to exist, and
	 * failures are ignored.
	 */
	public void radio_storeChangeRObjectSelected(String rObjectSelected){
		try {
			RecordStore rs = RecordStore.openRecordStore(lastRObjectStore, false);
			byte[] data=rObjectSelected.getBytes();
			rs.setRecord(2, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {}
	}
	/**
	 * Record 1 is the XML list and record 2 the selected object's name; selected must not be null,
	 * or the store is left with the list only.
	 */
	public void radio_storeLastRObjectList(ListMLItems lastRObjectList){
		try{
			RecordStore.deleteRecordStore(lastRObjectStore);
		}catch (Exception e) {}
		
		try{
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			KXmlSerializer serializer = new KXmlSerializer();
			serializer.setOutput(ba, "UTF-8");
			Document doc = new Document();
			Element mc = doc.createElement(null, lastRObjectStore);
			doc.addChild(0, Element.ELEMENT, mc);
			for(int i=0;i < lastRObjectList.list.size();i++){
				RObject ro=(RObject)lastRObjectList.list.elementAt(i);
				ro.addToXML(doc);
			}
			doc.write(serializer);
			byte[] data = ba.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(lastRObjectStore, true);
			rs.addRecord(data, 0, data.length);
			byte[] data2 = lastRObjectList.selected.name.getBytes();
			rs.addRecord(data2, 0, data2.length);
			rs.closeRecordStore();
			
		}
		catch (Exception e)
		{
			String st= e.getMessage();
		}
		
	}		
	/**
	 * Returns null if either record can't be read. The selection is found by case-insensitive name
	 * and falls back to the first object; with an empty list it stays null.
	 */
	public ListMLItems radio_readLastRObjectList(){
		KXmlParser parser = null;
		Document doc = new Document();
		RecordStore rs = null;
		
		String rObjectSelected=null;
		Vector list=new Vector();		
		try {
			rs = RecordStore.openRecordStore(lastRObjectStore, false);
			InputStream is = new ByteArrayInputStream(rs.getRecord(1));
			parser = new KXmlParser();
			parser.setInput(is,"utf-8");
			doc.parse(parser);
			rObjectSelected = new String(rs.getRecord(2));
			rs.closeRecordStore();
		} catch (Exception e) {
			return null;
		}	
		RObject ro = null;
		MLItem roSelected = null;
		Vector rol=list;
		Element root,roElement;
		root = doc.getRootElement();
		for(int i=0;i < root.getChildCount();i++) {
			roElement = (Element)root.getChild(i);
			ro=new RObject(roElement);
			rol.addElement(ro);
			if(ro.name.equalsIgnoreCase(rObjectSelected)) roSelected = ro;
		}
		if(roSelected==null && rol.size()>0) roSelected=(MLItem)rol.elementAt(0);
		return new ListMLItems(list,roSelected);
	}
        
        //----------- end remote radio ------------------
        
        //----------- start radio player -----------------
         public void addSong2ToMLSong2(String title,String songid, String artist, String album, String genere,String path){
         // Appends a plain record to songs2 without checking for duplicates; only clearAll2
         // empties it.
         MLSong2 song = new MLSong2();
         song.title=title;
         song.album=album;
         song.artist=artist;
         song.genere=genere;
         song.path=path;
         song.songid=songid;
         songs2.addElement(song);
         }
         /**
          * Builds a checkstatus or skipsong request; for skipsong the order is prev, next or a
          * non-negative position, and any other value sends an empty one. No cookies are sent
          * here. Returns the body when the status is 200, and null for other statuses, failures or
          * an unknown action.
          */
         public byte[] getHttpStreamingControl(int action, int orderInList) {
            HttpConnection http = null;
            InputStream is = null;
            try {
                if(action == RemotePlaylist.SC_ACTION_CHECKSTATUS) {
                    http = (HttpConnection)Connector.open("http://mobil.musicshop.example/mlist/streamingcontrol.do?action=checkstatus");
                } else if(action == RemotePlaylist.SC_ACTION_SKIPSONG) {
                    String orderInListStr = "";
                    if(orderInList == RemotePlaylist.SC_ORDERINLIST_PREV) {
                        orderInListStr = "prev";
                    } else if(orderInList == RemotePlaylist.SC_ORDERINLIST_NEXT) {
                        orderInListStr = "next";
                    } else if(orderInList >= 0) {
                        orderInListStr = String.valueOf(orderInList);
                    }
                    http = (HttpConnection)Connector.open("http://mobil.musicshop.example/mlist/streamingcontrol.do?action=skipsong&orderinlist="+orderInListStr);
                }
                midlet.setUserAgent(http);
                http.setRequestMethod(HttpConnection.GET);  
                is = http.openDataInputStream();
                int respCode = http.getResponseCode();
                if(respCode != HttpConnection.HTTP_OK) { is.close(); http.close(); return null; }
                http.getHeaderField("Content-Type");
                byte[] data2 = BwbStreaming.getBytesToEndOfStream(is);
                try {
                	is.close();
               	 	http.close();
                } catch(Exception ex) {}
                return data2;
            } catch(Exception ex) {
                return null;
            }
        } 
        
        /**
         * Runs on its own thread: it resolves the current remote song to a catalogue song by media
         * id, records it as the song being bought, then loads its file details and notifies the
         * sync listener, which must be registered before this is called.
         */
        public void startBuyWhileStreaming() {
            Runnable r = new Runnable() {
                public final void run() {                    
                    RMedia song = remotePlaylist.getCurrentSongInPlaylist();                    
                    MLSong mlSong = fetchSong(song.mediaID);
                    remotePlaylist.buyingSong = mlSong;
                    fetchSongDetails(mlSong);                    
                }
            };
            Thread t = new Thread(r);
            t.start();
        }
        /**
         * On success the sync listener is notified; failures are silent and no sync error is sent.
         */
        private void fetchSongDetails(MLSong mlSong) {
            try {
                String requestUrl = "http://mobil.musicshop.example/mshop/getfiledetails?songid="+ mlSong.songID;
                HttpConnection http = (HttpConnection) Connector.open(requestUrl);
                http.setRequestMethod(HttpConnection.GET);
                midlet.setUserAgent(http);
                cookies.addCookiesHeader(http);
                InputStream is = http.openDataInputStream();
                cookies.readCookiesFromHeader(http);
                KXmlParser parser = new KXmlParser();
                parser.setInput(is,"utf-8");
                Document doc = new Document();
                doc.parse(parser);
                is.close();
                http.close();
                if(parseFileDetails(doc, mlSong))
                    fireSyncCompleted();
            } catch(Exception e) {}
        }

        /**
         * Returns the first MSong that has a price, registered through addSong, or null if none or
         * on any failure.
         */
        private MLSong fetchSong(String mediaid) {
            try {
                String requestUrl = "http://mobil.musicshop.example/mshop/getsongs?songid="+ mediaid;
                HttpConnection http = (HttpConnection) Connector.open(requestUrl);
                http.setRequestMethod(HttpConnection.GET);
                midlet.setUserAgent(http);
                cookies.addCookiesHeader(http);
                DataInputStream is = http.openDataInputStream();
                cookies.readCookiesFromHeader(http);
                KXmlParser parser = new KXmlParser();
                parser.setInput(is,"utf-8");
                Document doc = new Document();
                doc.parse(parser);
                is.close();
                http.close();

                Element root = doc.getElement(null, "getsongs");
                for(int i = 0;i < root.getChildCount();i++) {
                    if(root.getChild(i).toString().trim().length() == 0)
                        continue;
                    final Element response = (Element)root.getChild(i);
                    if(response.getName().equalsIgnoreCase("tcaoc")) {
                        readRoaming((String)response.getChild(0));
                    } else if(response.getName().equalsIgnoreCase("MSong")) {
                        Element songIdElement = response.getElement(null, "songid");
                        String songID = (String)songIdElement.getChild(0);
                        
                        String audioID="";
                        String videoID="";
                        
                        String songName=(String)response.getElement(null, "name").getChild(0);
                        
                        String artistSongs = response.getElement(null, "artist").getAttributeValue(null,"nsongs");
                        String artistName=(String)response.getElement(null, "artist").getChild(0);
                        
                        String genreSongs=response.getElement(null, "genre").getAttributeValue(null,"nsongs");
                        String genreName=(String)response.getElement(null, "genre").getChild(0);
                        
                        String albumSongs=response.getElement(null, "album").getAttributeValue(null,"nsongs");
                        String albumName=(String)response.getElement(null, "album").getChild(0);
                        
                        String price="";
                        try{
                            price = (String)response.getElement(null, "price").getChild(0);
                        }catch(Exception ex) {continue;}
                        
                        int albumSongs2=0;
                        int artistSongs2=0;
                        int genreSongs2=0;
                        try {
                            albumSongs2=Integer.parseInt(albumSongs);
                            artistSongs2=Integer.parseInt(artistSongs);
                            genreSongs2=Integer.parseInt(genreSongs);
                        } catch(NumberFormatException nfe) {}
                        return addSong(songID,audioID,videoID,songName,artistName,albumName,addGenre(genreName,genreSongs2,true,(byte)0,false),albumSongs2,artistSongs2,price,"",true,false,false);
                    }
                }
            }catch(Exception e) {}
            return null;
        }

        //----------- end radio player -------------      
}
