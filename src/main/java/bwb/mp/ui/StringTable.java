package bwb.mp.ui;

/**
 * 	Constant table for all hard-coded strings in the application
 * 
 */
public interface StringTable 
{

	//Update
	public static final String UPD_TITLE = "Opdaterer";
	/**
	 * This text is a statement rather than a question, unlike the two request texts that follow,
	 * so it offers no yes or no choice.
	 */
	public static final String UPD_FORCE_UPDATE	= "Du skal opdatere din 3Player inden du kan forts\u00e6tte";
	/**
	 * This text and UPD_REQ_UPDATE differ only in how the update is described ("important" versus
	 * "new"), and both end by asking whether to install now.
	 */
	public static final String UPD_REQ_CRIT_UPDATE = "En vigtig opdatering af 3Playeren er tilg\u00e6ngelig. Vil du installere nu?";
	public static final String UPD_REQ_UPDATE = "En ny version af 3Playeren er tilg\u00e6ngelig. Vil du installere nu?";
	public static final String UPD_NO_UPDATE = "Der findes ingen nye opdateringer";	

			
	//3Player Application
	public static final String SYS_APPTITLE = "3Player";
	/**
	 * SYS_GENRE, SYS_ARTISTS and SYS_ALBUM carry the same words as LV_INFO_GENRE, LV_INFO_ARTIST
	 * and LV_INFO_ALBUM, but they are separate constants, so editing one set leaves the other
	 * unchanged.
	 */
	public static final String SYS_GENRE = "Genrer";
	public static final String SYS_ARTISTS = "Kunstnere";
	public static final String SYS_ALBUM = "Album";
	public static final String SYS_SONGS = "Sange";
	public static final String SYS_RECENT = "Nyeste sange";
	public static final String SYS_LOCAL_SONGS = "Downloadede sange";
	public static final String SYS_LICENCES = "3My Music";
	/**
	 * This value and SYS_PLAYLIST_LOCAL hold identical text. String literals with equal content
	 * are interned to one object, so they compare equal even with ==, yet the two names let either
	 * wording change on its own.
	 */
	public static final String SYS_PLAYLIST	= "3Playliste";
	public static final String SYS_PLAYLIST_LOCAL = "3Playliste";
	public static final String SYS_PLAYLIST_REMOTE = "Online 3Playliste";
	/**
	 * Warns that playing a local playlist switches the player to offline mode. SYS_WARN_FORCE_STOP
	 * is its counterpart and warns that choosing online stops playback.
	 */
	public static final String SYS_WARN_FORCE_OFFLINE = "N\u00e5r du afspiller en 3Playliste vil 3Playeren skifte til Offline";
	public static final String SYS_WARN_FORCE_STOP = "N\u00e5r du v\u00e6lger Online stopper 3Playeren";
	public static final String SYS_ONAIR = "3OnAir";
	public static final String SYS_ONAIR_ALL_LISTS = "Alle 3Playlister";
	/**
	 * The text is built from adjacent literals joined with +. Because every part is a literal, the
	 * compiler folds them into one constant, so splitting it across source lines costs nothing at
	 * run time. + inserts no separator, so each piece that continues a sentence must end with its
	 * own space.
	 */
	public static final String SYS_DOWNLOAD_TERMS = "S\u00e5fremt du via portalen p\u00e5 " +
											  "3Mobilen har tilk\u00f8bt et till\u00e6gsabonnement som f.eks. " +
											  "Guld eller 3Musik, kan det/de p\u00e5g\u00e6ldende abonnementer " +
											  "opsiges med et varsel p\u00e5 30 dage. L\u00e6s mere om hvilket " +
											  "indhold, som indg\u00e5r till\u00e6gsabonnementerne p\u00e5 " +
											  "www.mobile.example eller p\u00e5 3Mobilen. Udbyder: " +
											  "Example Telecom Ltd (\"3\"), Eksempelvej 1, 0000 " +
											  "Eksempelby. Tlf.: +45 00 00 00 00. 3 Kundeservice: " +
											  "Postbox 0000, 0000 Eksempelby, Tfl.: " +
											  "+45 00 000 000. 3 udbyder 3G-mobiltelefoni i " +
											  "Danmark."; 
	public static final String SYS_HELP	= "3Player\n" +
										  "3Playeren er en mp3-afspiller i din 3Mobil. Her kan du afspille og streame din yndlingsmusik, " +
										  "men ogs\u00e5 lytte til 3\u2019s OnAir-kanaler. Med et tryk p\u00e5 knappen kommer du fra 3Playeren til 3MusicStore. " +
										  "Herfra kan du downloade og streame sange fra 3\u2019s musikarkiv. Du har hundredetusindevis af sange at v\u00e6lge i " +
										  "mellem. Det er ogs\u00e5 i 3MusicStore, at du finder din favoritkanal blandt 3OnAir-kanalerne.\n" +
										  "\n" +
										  "Betjening af 3Player\n" +
										  "Den virtuelle knap som vises p\u00e5 sk\u00e6rmen repr\u00e6senterer de navigationsknapper, " +
										  "som du har p\u00e5 din 3Mobil. Valgmulighederne nederst p\u00e5 sk\u00e6rmen styres af de to knapper \u00f8verst oppe p\u00e5 " +
										  "mobilen. (Herefter h\u00f8jre- og venstre valgknap) Med pil op justerer du volumen, mens pil ned " +
										  "leder dig videre til aktuelle kampagnebannere og indgangen til 3MusicStore.\n" +
										  "\n" +
										  "Afspil sange\n" +
										  "Med midterknappen kan du afspille sange fra playlister eller starte en af de mange " +
										  "3OnAir-kanaler. Du anvender samme knap for at \u201dpause\u201d en sang.\n" +
										  "\n" +
										  "Skifte mellem sange\n" +
										  "Med h\u00f8jreknapen skifter du til n\u00e6ste sang i din playliste og med venstreknappen " +
										  "g\u00e5r du tilbage til forrige sang i din playliste.\n" +
										  "\n" +
										  "Juster volumen\n" +
										  "Ved at trykke p\u00e5 op-knappen kan du justere volumen. N\u00e5r volumstatus viser sig, skal du " +
										  "bruge venstreknappen for at skrue volumen ned og h\u00f8jreknappen for at skrue volumen op. \n" +
										  "\n" +
										  "Luk tjenesten\n" +
										  "Hvis du \u00f8nsker at lukke 3Playeren trykker du p\u00e5 \u201dV\u00e6lg\u201d med venstre valgknap og v\u00e6lger " +
										  "herefter alternativet \u201dAfslut\u201d\n" +
										  "\n" +
										  "Hent sange i 3MusicStore\n" +
										  "Hvis du ikke har nogen sange i din playliste kan du hente dem i 3MusicStore. Den h\u00f8jre " +
										  "valgknap leder dig hen til 3MusicStore. Her kan du se hvilke sange, som du kan k\u00f8be, samt dine allerede " +
										  "indk\u00f8bte sange.\n" +
										  "\n" +
										  "3MusicStore\n" +
										  "N\u00e5r du er i din 3Player trykker du p\u00e5 h\u00f8jre valgknap for at komme til 3MusicStore.\n" +
										  "\n" +
										  "S\u00f8g\n" +
										  "I 3MusicStore kan du s\u00f8ge p\u00e5 sange ved hj\u00e6lp af forskellige kategorivalg som fx: kunstner, album, " +
										  "genre eller direkte p\u00e5 sangtitler. Du foretager valget ved at trykke p\u00e5 h\u00f8jrekanppen, n\u00e5r du st\u00e5r i kategorien. " +
										  "N\u00e5r du skal v\u00e6lge indenfor en kategori, kan du benytte dig at mobilens bogstavtastatur. Eksempelvis kan du " +
										  "trykke to gange p\u00e5 tasten med nummer 2 for at s\u00f8ge p\u00e5 bogstav B \u2013 pr\u00e6cis som n\u00e5r du skriver en SMS. " +
										  "Du g\u00e5r ind p\u00e5 et valgfrit s\u00f8geresultat ved at trykke p\u00e5 h\u00f8jreknappen eller midterknappen.\n" +
										  "\n" +
										  "V\u00e6lg sang\n" +
										  "N\u00e5r du finder en sang som du \u00f8nsker at downloade, trykker du p\u00e5 midterknappen eller h\u00f8jreknappen. " +
										  "Her kan du v\u00e6lge om du vil downloade sangen eller tilf\u00f8je den til din Online " +
										  "playliste (dvs. streame sangen). For at downloade sangen trykker du p\u00e5 h\u00f8jreknappen eller midterknappen. " +
										  "Den pris, som du skal betale, er den som ikke st\u00e5r anf\u00f8rt i parantes. N\u00e5r download er klar kan du " +
										  "v\u00e6lge at tilf\u00f8je sangen til din lokale playliste (3Playlist Offline) ved at trykke p\u00e5 h\u00f8jre valgknap.\n" +
										  "\n" +
										  "\u00d8nsker du i stedet at tilf\u00f8je sangen til din playliste (3Playlist Online) s\u00e5 kan du se dem ved at " +
										  "trykke p\u00e5 h\u00f8jre- eller midterknappen. Du kan v\u00e6lge den specifikke liste ved igen at trykke p\u00e5 " +
										  "h\u00f8jre- eller midterknappen.\n" +
										  "\n" +
										  "Farvekoder\n" +
										  "Kategorierne har forskellige farver alt efter hvor mange sange du har downloadet til din 3Mobil " +
										  "indenfor en specifik kategori. Hvid betyder at du ikke ejer nogen sange i kategorien. Bl\u00e5 betyder " +
										  "at du ejer nogle sange indenfor en given kategori. Sort betyder at du ejer alle sangene i kategorien. " +
										  "Sorte sange betyder at du allerede har downloadet dem og hvide sange betyder at du endnu ikke " +
										  "har downloadet dem.\n" +
										  "\n" +
										  "Playlister\n" +
										  "I 3MusicStore finder du sange som du b\u00e5de kan downloade og streame. Du kan v\u00e6lge at tilf\u00f8je " +
										  "hver sang i en Online Playlist eller en Offline Playlist.\n" +
										  "Fra Online Playlisten kan du streame dine sange. Det er gratis at tilf\u00f8je " +
										  "sange i disse playlister for 3Musik-abonnenter. \n" +
										  "Du kan v\u00e6lge at tilf\u00f8je alle dine downloadede sange til din Offline Playliste. " +
										  "Denne Playliste kan afspilles selv n\u00e5r du ikke har 3G-d\u00e6kning, eksempelvis " +
										  "n\u00e5r du er i udlandet eller ombord p\u00e5 et fly. I 3MusicStore finder " +
										  "du ogs\u00e5 3OnAir-kanalerne som streamer musik for enhver smag.";
	/**
	 * This shorter variant of SYS_HELP drops the download, purchase and colour-code sections and
	 * keeps streaming and online playlists. Unlike SYS_HELP, it ends with "\n", and its closing
	 * section names the close option "Luk", the same word as CM_CLOSE and SK_EXIT, where SYS_HELP
	 * says "Afslut".
	 */
	public static final String SYS_HELP_STREAMING = "3Player\n" +
											"Her kan du streame din yndlingsmusik men ogs\u00e5 lytte " +
											"til 3\u2019s mange On Air-kanaler. Med et tryk p\u00e5 knappen kommer du fra 3Playeren til 3Music Store. " +
											"Du har hundredetusindevis af sange at v\u00e6lge i mellem. Det er ogs\u00e5 i 3MusicStore, at du finder " +
											"din favoritkanal blandt 3OnAir-kanalerne.\n" + 
											"\n" +
											"Betjening af 3Player\n" +
											"Den virtuelle knap som vises p\u00e5 sk\u00e6rmen repr\u00e6senterer de navigationsknapper, som du har p\u00e5 din " +
											"3Mobil. Valgmulighederne nederst p\u00e5 sk\u00e6rmen styres af de to knapper \u00f8verst oppe p\u00e5 mobilen. (Herefter " +
											"h\u00f8jre- og venstre valgknap) Med pil op justerer du volumen, mens pil ned leder dig videre til " +
											"aktuelle kampagnebannere og indgangen til 3MusicStore.\n" +
											"\n" +
											"Afspil sange\n" +
											"Med midterknappen kan du afspille sange fra playlister eller starte en af de mange " +
											"3OnAir-kanaler.\n" +
											"\n" +
											"Juster volumen\n" +
											"Ved at trykke p\u00e5 op-knappen kan du justere volumen. N\u00e5r volumstatus viser sig, skal du " +
											"bruge venstreknappen for at skrue volumen ned og h\u00f8jreknappen for at skrue volumen op. \n" +
											"\n" +
											"Luk tjenesten\n" +
											"Hvis du \u00f8nsker at lukke 3Playeren trykker du p\u00e5 \u201dV\u00e6lg\u201d med venstre valgknap og v\u00e6lger " +
											"herefter alternativet \u201dLuk\u201d\n" +
											"\n" +
											"3MusicStore\n" +
											"N\u00e5r du er i din 3Player trykker du p\u00e5 h\u00f8jre valgknap for at komme til 3MusicStore.\n" +
											"\n" +
											"S\u00f8g\n" +
											"I 3MusicStore kan du s\u00f8ge p\u00e5 sange ved hj\u00e6lp af forskellige kategorivalg som fx: kunstner, album, " +
											"genre eller direkte p\u00e5 sangtitler. Du foretager valget ved at trykke p\u00e5 h\u00f8jrekanppen, n\u00e5r du st\u00e5r i kategorien. " +
											"N\u00e5r du skal v\u00e6lge indenfor en kategori, kan du benytte dig at mobilens bogstavtastatur. Eksempelvis kan du " +
											"trykke to gange p\u00e5 tasten med nummer 2 for at s\u00f8ge p\u00e5 bogstav B \u2013 pr\u00e6cis som n\u00e5r du skriver en SMS. " +
											"Du g\u00e5r ind p\u00e5 et valgfrit s\u00f8geresultat ved at trykke p\u00e5 h\u00f8jreknappen eller midterknappen.\n" +
											"\n" +
											"V\u00e6lg sang\n" +
											"\u00d8nsker du at tilf\u00f8je sangen til din playliste (3Playlist Online) s\u00e5 kan du se dem ved at " +
											"trykke p\u00e5 h\u00f8jre- eller midterknappen. Du kan v\u00e6lge den specifikke liste ved igen at trykke p\u00e5 " +
											"h\u00f8jre- eller midterknappen.\n" +
											"\n" +
											"Playlister\n" +
											"Fra Online Playlisten kan du streame dine sange. Det er gratis at tilf\u00f8je " +
											"sange i disse playlister for 3Musik-abonnenter. \n" +
											"I 3MusicStore finder " +
											"du ogs\u00e5 3OnAir-kanalerne som streamer musik for enhver smag.\n";
	
	/**
	 * Same text as SK_HELP, but kept as a separate constant.
	 */
	public static final String SYS_HELP_TITLE = "Hj\u00e6lp"; 
	
	/**
	 * Same text as SK_KEY_LOCK, but kept as a separate constant.
	 */
	public static final String SYS_KEY_LOCK = "Tastaturl\u00e5s";
	
	/**
	 * This text and SYS_PLAYLIST_ORDERED describe the current play order as a state.
	 * SK_PLAYTYPE_SHUFFLED and SK_PLAYTYPE_ORDERED are instead worded as actions that turn shuffle
	 * on or off.
	 */
	public static final String SYS_PLAYLIST_SHUFFLED = "Shuffle er sl\u00e5et til";
	public static final String SYS_PLAYLIST_ORDERED = "Sangenes r\u00e6kkef\u00f8lge";

	/**
	 * The CM texts are short labels. CM_CLOSE and CM_CANCEL hold the same word, so comparing shown
	 * text cannot tell them apart; only the constant a screen chose can.
	 */
	public static final String CM_OK 		= "Ok";
	public static final String CM_YES 		= "Ja";
	public static final String CM_NO 		= "Nej";
	public static final String CM_CLOSE		= "Luk";
	public static final String CM_CANCEL 	= "Luk";
	public static final String CM_OPTIONS	= "V\u00e6lg";
	/**
	 * CM_BROWSE and CM_BROWSE_STREAMING are equal. The two names let the label differ for the
	 * streaming case alone.
	 */
	public static final String CM_BROWSE 	= "3Music Store";
	public static final String CM_BROWSE_STREAMING = "3Music Store";
	public static final String CM_PLAYER	= "3Player";
	public static final String CM_UNLOCK	= "L\u00e5s op";

	public static final String SK_ABOUT = "Om";
	/**
	 * Same word as CM_CLOSE and CM_CANCEL.
	 */
	public static final String SK_EXIT	= "Luk";
	public static final String SK_PLAY_PLAYLIST = "Afspil 3Playlisten";
	public static final String SK_GOTO_PLAYLIST = "3Playliste";
	public static final String SK_AUTO_UPDATE = "Automatisk opdatering";
	public static final String SK_ORDER_AZ 	= "Sorter A-\u00c5";
	public static final String SK_ORDER_ZA 	= "Sorter \u00c5-A";
	public static final String SK_INFO		= "Info";
	public static final String SK_PLAY 		= "Afspil";
	public static final String SK_GO_OFFLINE = "G\u00e5 offline";
	public static final String SK_GO_ONLINE = "G\u00e5 online";
	/**
	 * Differs from SYS_SONGS_HOME_ADDTOPLAYLIST only in the definite ending "-en" on the playlist
	 * word.
	 */
	public static final String SK_ADDTOPLAYLIST = "Tilf\u00f8j til 3Playlisten";
	public static final String SK_BUY 		= "K\u00f8b";
	public static final String SK_MOVEUP = "Flyt op";
	public static final String SK_MOVEDOWN = "Flyt ned";	

	public static final String SK_DELETE 	= "Slet";
	public static final String SK_DELETE_ALL = "Slet alle";
	public static final String SK_VOLUME	= "Volume";
	public static final String SK_SHUFFLE = "Shuffle";
	public static final String SK_REMOVE_PERSONALLIST = "Slet 3Playliste";
	/**
	 * The text means "turn shuffle on", and SK_PLAYTYPE_ORDERED means "turn shuffle off". Each
	 * names the action, not the state it leaves.
	 */
	public static final String SK_PLAYTYPE_SHUFFLED = "Sl\u00e5 Shuffle til";
	public static final String SK_PLAYTYPE_ORDERED = "Sl\u00e5 Shuffle fra";

	/**
	 * This short label uses the word for terms ("Vilkår") that LV_CONFIRM_BUY asks the user to
	 * click, while SYS_DOWNLOAD_TERMS holds the long terms text.
	 */
	public static final String SK_DOWNLOAD_TERMS = "Vilk\u00e5r for download";
	public static final String SK_HELP = "Hj\u00e6lp";
	public static final String SK_UPDATE_TRACK = "Opdater sange";
	public static final String SK_KEY_LOCK = "Tastaturl\u00e5s";
	public static final String SK_MINIMIZE = "Mimimer 3Player";
	
	/**
	 * These four labels form one option set. The first, "Audio", is in English, and
	 * SYS_SONGS_HOME_PLAY repeats SK_PLAY.
	 */
	public static final String SYS_SONGS_HOME_AUDIO 		= "Audio";
	public static final String SYS_SONGS_HOME_BUY 			= "Download";
	public static final String SYS_SONGS_HOME_ADDTOPLAYLIST 	= "Tilf\u00f8j til 3Playliste";
	public static final String SYS_SONGS_HOME_PLAY 			= "Afspil";
	
	/**
	 * BUY and PLAY both hold 1, and ADDTOPLAYLIST holds 2, so comparing an id against either of
	 * the first two matches both. A switch cannot list both constants as case labels, because
	 * duplicate case constants do not compile.
	 */
	public static final int ID_SYS_SONGS_HOME_BUY 			= 1;
	public static final int ID_SYS_SONGS_HOME_PLAY 			= 1;
	public static final int ID_SYS_SONGS_HOME_ADDTOPLAYLIST 		= 2;
	
	/**
	 * Sub-options for adding to a playlist. The ADDPLAYLIST entry means "My songs", while the
	 * other two pair the offline or online kind with "audio".
	 */
	public static final String SYS_SONGS_HOME_ADDTOPLAYLIST_OFFLINEAUDIO = "Offline - audio";
	public static final String SYS_SONGS_HOME_ADDTOPLAYLIST_ADDPLAYLIST = "Mine sange";	
	public static final String SYS_SONGS_HOME_ADDTOPLAYLIST_ONLINEAUDIO 	= "Online - audio";
	
	/**
	 * ID_SYS_PLAYLIST_LOCAL and ID_SYS_SONGS_HOME_ADDTOPLAYLIST_ADDPLAYLIST are both 1, the same
	 * as ID_SYS_SONGS_HOME_BUY and ID_SYS_SONGS_HOME_PLAY. Ids from different groups therefore
	 * compare equal, and nothing here ties an id to its String.
	 */
	public static final int ID_SYS_PLAYLIST_LOCAL 		= 1;
	public static final int ID_SYS_SONGS_HOME_ADDTOPLAYLIST_ADDPLAYLIST = 1;
	
	/**
	 * Field labels for an info view. LV_INFO_SONG is singular, unlike the plural genre and artist
	 * labels.
	 */
	public static final String LV_INFO_GENRE = "Genrer";
	public static final String LV_INFO_ARTIST = "Kunstnere";
	public static final String LV_INFO_ALBUM = "Album";
	public static final String LV_INFO_SONG = "Sang";
	public static final String LV_INFO_PRICE = "Pris";
	/**
	 * The currency suffix is kept apart from the price, so code that shows a price adds it itself.
	 * LV_CONFIRM_BUY instead writes "kr" right after its price token.
	 */
	public static final String LV_INFO_CURRENCY = "kr";
	
	/**
	 * Texts meaning unknown genre, unknown artist and unknown album.
	 */
	public static final String LV_NO_GENRE = "Ukendt genre";
	public static final String LV_NO_ARTIST = "Ukendt kunstner";
	public static final String LV_NO_ALBUM = "Ukendt album";	
	/**
	 * Holds three tokens, [%SONG%], [%ARTIST%] and [%PRICE%], which stay literal until replaced by
	 * plain text substitution. They contain % signs, so using this string as a String.format
	 * pattern would read "%S" and "%]" as specifiers and throw. "kr." follows the price token
	 * directly, so the value must be the bare number: song Hey, artist X, price 9 gives ...sangen
	 * "Hey" on the first line and ' med "X" Pris 9kr. Ved...' on the second. The second line
	 * starts with a space.
	 */
	public static final String LV_CONFIRM_BUY = "\u00d8nsker du at k\u00f8be sangen \"[%SONG%]\"\n med \"[%ARTIST%]\" Pris [%PRICE%]kr. Ved " +
												"download/klik p\u00e5 JA accepterer du levering, hvorved din " +
												"fortrydelsesret bortfalder (jf. Forbrugeraftaleloven). For " +
											  	"mere information klik p\u00e5 vilk\u00e5r.";
	/**
	 * The [%SONG%] token sits between escaped quotes and follows the same substitution rule as
	 * LV_CONFIRM_BUY. LV_DOWNLOAD_BUY_TITLE means "Buy song".
	 */
	public static final String LV_DOWNLOAD_BUY = "Download \"[%SONG%]\"";
	public static final String LV_DOWNLOAD_BUY_TITLE = "K\u00f8b sang";
	public static final String LV_RADIOVIEW_BUY = "K\u00f8b";
	/**
	 * Asks whether to continue the search online, so it expects a yes or no answer.
	 */
	public static final String LV_ASK_ONLINE = "Forts\u00e6t s\u00f8gning online?";
	/**
	 * Close in wording to ERROR_CODE_107, which says the playlist is empty without the word for
	 * "your".
	 */
	public static final String LV_EMPTY_PLAYLIST = "Din 3Playliste er tom";
	public static final String LV_SELECT_ABC = "S\u00f8g alfabetisk";
	
	/**
	 * The roaming cost notice has two "\n" breaks. The first is followed by a space and the second
	 * is not, so only the second displayed line begins with a blank.
	 */
	public static final String LV_ROAMING =
			"Da du ikke befinder dig indenfor 3's net vil du " +
			"skulle beale for al data.\n Omkostningen afh\u00e6nger af " +
			"datam\u00e6ngden og dit abonnement.\n" +
			"For sp\u00f8rgsm\u00e5l om prisen kontakt 3's Kundeservice. " +
			"Du kan altid v\u00e6lge at g\u00e5 offline " +
			"med din 3Player og bruge den uden dataomkostning.";
	 
	/**
	 * Says that playback needs a subscription and asks whether to subscribe, so it expects a yes
	 * or no answer.
	 */
	public static final String LV_SUBSCRIBE = "For afspilning kr\u00e6ves et 3Musik-abonnement. \u00d8nsker du at abonnere?";
	/**
	 * Holds two tokens, [%SONG%] and [%PLAYLIST%], with the same substitution rule as
	 * LV_CONFIRM_BUY. For song Hey and playlist Fest, the result starts with "Hey" er nu tilføjet
	 * and ends with "Fest", both in quotes.
	 */
	public static final String LV_PLAYLIST_ADDED = "\"[%SONG%]\" er nu tilf\u00f8jet til 3Playlisten \"[%PLAYLIST%]\"";
	
	public static final String LV_CONNECTING 	= "Forbinder\u2026";
	
	/**
	 * Reports an empty search result and asks the user to search again.
	 */
	public static final String SV_EMPTY_RESULTSET = "Din s\u00f8gning gav intet resultat. S\u00f8g igen.";
	
	public static final String PV_PLAYER_ERROR	 		= "Fejl i 3Playeren";
	public static final String PV_SHUFFLING			= "Shuffle";
	public static final String PV_LOADING			= "Henter...";
	/**
	 * Reports that a song was not found and asks whether to update the list. Its wording matches
	 * the action named by SK_UPDATE_TRACK.
	 */
	public static final String PV_UPDATETRAKS = "Sang ikke fundet. Vil du opdatere listen";

	public static final String RV_LOADING		= "Forbinder\u2026";
	
	/**
	 * The two LIB texts mean "connection error" and "not possible to connect".
	 */
	public static final String LIB_HTTP_ERROR = "Fejl i forbindelsen";
	public static final String LIB_PARSER_ERROR = "Det er ikke muligt at tilslutte";

	/**
	 * The BUY texts report full memory, a payment error, a purchase that cannot complete and a
	 * failed download. BUY_COMPLETED is the only one that ends with a yes or no question, which
	 * asks whether to add the song to the playlist.
	 */
	public static final String BUY_DISK_SPACE_ERROR = "Hukommelsen er fuld";
	public static final String BUY_GENERIC_ERROR = "Betalingsfejl";
	public static final String BUY_NOT_AUTHORIZED_ERROR = "Det er ikke muligt at gennemf\u00f8re k\u00f8bet";
	public static final String BUY_DOWNLOAD_ERROR = "Download mislykkedes";
	public static final String BUY_COMPLETED = "K\u00f8bet er gennemf\u00f8rt. Tilf\u00f8j til 3Playlisten?";

	/**
	 * Says that updating a song failed.
	 */
	public static final String CHECK_SONGS_ERROR = "Opdatering af sang mislykkedes";
	
	/**
	 * Short names for playlist kinds. SYS_PLAYLIST_PUBLIC holds the same text as RV_TITLE_PUBLIC.
	 */
	public static final String SYS_PLAYLIST_OFFLINEAUDIO = "Offline";
	public static final String SYS_PLAYLIST_ONLINEAUDIO = "Online"; 
	public static final String SYS_PLAYLIST_PUBLIC = "Celebrity";

	/**
	 * The three delete confirmations end with "Vil du fortsætte?" ("Do you want to continue?"), so
	 * each expects a yes or no answer.
	 */
	public static final String LV_PLAYLIST_DELETE = "Dette vil slette din 3Playliste. Vil du forts\u00e6tte?";
	public static final String LV_PLAYLIST_DELETE_ITEM = "Dette vil slette din sang fra 3Playlisten. Vil du forts\u00e6tte?";
	/**
	 * The value begins with a space, which is shown as a leading blank unless the text is trimmed.
	 */
	public static final String LV_PLAYLIST_DELETE_ALL_ITEMS = " Dette vil slette alle dine sange fra 3Playlisten. Vil du forts\u00e6tte?";
	/**
	 * Same word as SK_DELETE.
	 */
	public static final String LV_PLAYLIST_DELETE_TITLE = "Slet";
	public static final String LV_PLAYLIST_SONG_ALREADY_IN = "Sangen findes allerede i din 3Playliste";

	/**
	 * Progress texts, one per kind of request. Several share a value (the two "Henter
	 * 3Playlisten..." loads and the two single deletes), so the shown text alone does not identify
	 * the request.
	 */
	public static final String HTTP_CONNECTING_DEFAULT = "Tilslutter...";
	public static final String HTTP_CONNECTING_LOAD_PERSONAL_LIST = "Henter 3Playlisten...";
	public static final String HTTP_CONNECTING_ADD_SONG_TO_PERSONAL_LIST = "Tilf\u00f8jer...";
	public static final String HTTP_CONNECTING_DELETE_PERSONAL_LIST = "Sletter...";
	public static final String HTTP_CONNECTING_LOAD_MEDIA_IN_PERSONAL_LIST = "Henter 3Playlisten...";
	public static final String HTTP_CONNECTING_DELETE_MEDIA_FROM_PERSONAL_LIST = "Sletter...";
	public static final String HTTP_CONNECTING_DELETE_ALL_MEDIAS_FROM_PERSONAL_LIST = "Sletter alle...";
	public static final String HTTP_CONNECTING_LOAD_SHOP_ITEMS = "S\u00f8ger...";
	public static final String HTTP_CONNECTING_LOAD_RADIO_ITEMS = "Henter kanaler...";
	
	/**
	 * RV_TITLE_SONG_WAITING is the English word "Loader", while the two titles above it reuse
	 * playlist names.
	 */
	public static final String RV_TITLE_PERSONAL = "3Playliste Online";
	public static final String RV_TITLE_PUBLIC = "Celebrity";
	public static final String RV_TITLE_SONG_WAITING = "Loader";
	
	/**
	 * Each number lives only in the constant's name, and no int field holds it. Turning a numeric
	 * code into one of these texts therefore takes code that names each constant explicitly. Codes
	 * 104 and 107 are in Danish and the rest of this group is in English.
	 */
	public static final String ERROR_CODE_100 = "General application error";
	public static final String ERROR_CODE_101 = "List not found";
	public static final String ERROR_CODE_102 = "Operation not allowed for this list type";
	public static final String ERROR_CODE_103 = "List not owned by Customer";
	public static final String ERROR_CODE_104 = "3Playlisten er fuld";
	public static final String ERROR_CODE_105 = "All media items were not added";
	public static final String ERROR_CODE_107 = "3Playlisten er tom";
	public static final String ERROR_CODE_108 = "Device type not supported";
	public static final String ERROR_CODE_109 = "Subscription required";
	public static final String ERROR_CODE_110 = "Missing information";
	public static final String ERROR_CODE_111 = "Limit reached for max number of lists";
	
	/**
	 * Both values in the 200 group are Danish and padded with a space on each side, and the
	 * padding is part of the value.
	 */
	public static final String ERROR_CODE_200 = " General infrastrukturel fejl ";
	public static final String ERROR_CODE_201 = " Kunden kan ikke identificeres ";
	
	/**
	 * INIT_SCANNING is Danish, while INIT_LOADING is English and ends with three full stops.
	 */
	public static final String INIT_SCANNING = "Indl\u00e6ser";	
	public static final String INIT_LOADING	 = "Loading...";	

}
