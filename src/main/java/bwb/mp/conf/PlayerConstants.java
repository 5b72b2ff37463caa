/*
 * Compile-time switches and service endpoints; each shop and playlist URL is built by appending a
 * path to HOST, so changing HOST moves them all.
 */
package bwb.mp.conf;

public interface PlayerConstants {
	/**
	 * Debug switches, all set to false here.
	 */
	public final static boolean DEBUG_EMULATOR = false;
	public final static boolean DEBUG_MESSAGES = false; // Req, Response debugging
    public static final boolean DEBUG_ALERT = false;
    public static final boolean SHOW_SCREEN_SIZE = false;
    public static final String BASE_ECONDING = "UTF-8";


    public static final boolean DISABLE_3ONAIR_CHANNEL_BROWSING = true;

	 // HOST
	 public static final String HOST = "http://portal.example"; // General host

	 // Player
	 public static final String URL_GETARTISTS = HOST+"/mshop/getartists";
	 public static final String URL_GETALBUMS = HOST+"/mshop/getalbums";
	 public static final String URL_GETSONGS = HOST+"/mshop/getsongs";
	 public static final String URL_GETGENRES = HOST+"/mshop/getgenres";
	 public static final String URL_GETSPECIALS = HOST+"/mshop/getspecials";
	 public static final String URL_GETFILEDETAILS = HOST+"/mshop/getfiledetails";
	 public static final String URL_GETSUBSCRIPTIONS = HOST+"/mshop/getsubscriptions";

	 /**
	  * Configuration.getServerInstance appends "/" + handset name + "/" + client version + "/" to
	  * this base.
	  */
	 public static final String URL_AUTOUPDATE = HOST+"/mshop/autoupdate";

	// URL for the download checking
	 public static final String URL_CHECKSONGS = HOST+"/mshop/checksongs";

	 // Playlists
	 public static final String URL_GETLISTS = HOST+"/mlist/getlists.do";
	 public static final String URL_GETGROUPS = HOST+"/mlist/getgroups.do";
	 public static final String URL_REMOVE_PERSONALLIST = HOST+"/mlist/deletelist.do";
	 public static final String URL_MANAGEPLAYTYPE = HOST+"/mlist/manageplaytype.do";
	 public static final String URL_ADDMEDIATOLIST = HOST+"/mlist/addmediatolist.do";
	 public static final String URL_REMOVEMEDIAFROMLIST = HOST+"/mlist/removemediafromlist.do";

	 public static final String URL_STREAMING_CONTROL = HOST+"/mlist/streamingcontrol.do";

	 public static final String URL_REDIRECT= HOST+"/search/refresh.php";


	// Download test
	public static final String DOWNLOAD_TEST_URL = "http://downloads.example/audio/sample.mid";
	public static final int DOWNLOAD_TEST_SIZE = 21737;
	public static final String DOWNLOAD_TEST_EXTENSION = "mid";

}
