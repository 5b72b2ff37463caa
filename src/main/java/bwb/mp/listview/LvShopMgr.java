/*
 * LvShopMgr drives one list view of a music library and store. Each instance is fixed to a level
 * (top menu, alphabet groups, genres, artists, albums, songs, song home, add-to-playlist,
 * playlists, playlist media or licences), and loadItems picks that level's data from the shared
 * library using the fields of its ViewFilter. drillDown builds the next manager, copies the needed
 * filter fields into it and records parentItem. The library and play view are static and shared by
 * every instance, and the first init creates the play view and starts a background library Init
 * thread. Long operations show an alert, register this object as listener and finish in
 * downloadCompleted, libraryHttpSyncCompleted or an error callback, each of which kills that
 * alert.
 */
package bwb.mp.listview;

import bwb.mp.MPMidlet;
import bwb.mp.conf.DeviceConfiguration;
import bwb.mp.conf.PlayerConstants;
import bwb.mp.init.Init;
import bwb.mp.init.UpdateRMS;
import bwb.mp.init.UpdateRMSEventListener;
import bwb.mp.library.Buy;
import bwb.mp.library.BuyEventListener;
import bwb.mp.library.LibraryHttpSyncEventListener;
import bwb.mp.library.MLAlbum;
import bwb.mp.library.MLArtist;
import bwb.mp.library.MLGenre;
import bwb.mp.library.MLItem;
import bwb.mp.library.MLSection;
import bwb.mp.library.MLSong;
import bwb.mp.library.MLibrary;
import bwb.mp.library.MSPage;
import bwb.mp.library.RMedia;
import bwb.mp.library.RObject;
import bwb.mp.playerview.AbstractPlayView;
import bwb.mp.playerview.PlayView;
import bwb.mp.ui.AlertPanel;
import bwb.mp.ui.MenuItem;
import bwb.mp.ui.Options;
import bwb.mp.ui.StrFmt;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * LvShopMgr styrer visningen af viewlists i brede baner
 */
public class LvShopMgr extends LvDataMgr
		implements LibraryHttpSyncEventListener, BuyEventListener,
		CommandListener, UpdateRMSEventListener, DeviceConfiguration,
		PlayerConstants {

	/**
	 * Taken from frame.getMidlet() in init(frame); null until an init method has run.
	 */
	public MPMidlet midlet;

	/**
	 * Shared by all managers and reassigned from midlet.mlibrary on every init, so every view
	 * reads and writes the same library state.
	 */
	public static MLibrary library;

	/**
	 * Created by the first init only; its null check is what makes the play view and the library
	 * Init thread one-time setup.
	 */
	public static PlayView playView;

	/**
	 * Query state for this view: drillDown writes genre, artist, album, song, rObject or start/end
	 * into a child's filter after constructing it, and loadItems reads them when the child loads.
	 */
	public ViewFilter filter;

	/**
	 * The first two commands drive the purchase flow: yesCommand is given to midlet.confirm and
	 * abortCommand to the download alert. The other two answer the showActionDialog questions.
	 */
	private static Command yesCommand = new Command("Ja", Command.SCREEN, 1);
	private static Command abortCommand = new Command("Luk", Command.STOP, 1);
	private static Command confirmCommand = new Command("Ja", Command.OK, 0);
	private static Command noCommand = new Command("Nej", Command.CANCEL, 0);

	/**
	 * Set by showActionDialog and read when confirmCommand arrives; 0 means no question is open.
	 */
	private int pendingAction = 0;
	/**
	 * These codes also serve as tags for addLibraryHttpSyncEventListener and come back as the
	 * action argument of libraryHttpSyncCompleted. Tag 0 is used for adding a song to a remote
	 * playlist.
	 */
	private int ACTION_ADD_AFTER_BUY = 1;
	private int ACTION_REMOVE_ITEM = 2;
	private int ACTION_REMOVE_ALL = 3;
	private int ACTION_REMOVE_PERSONAL = 4;
	private int ACTION_TOGGLE_PLAYTYPE = 5;
	private int ACTION_OPEN_SONG_DETAILS = 6;

	/**
	 * Progress alert for an UpdateRMS run, fed by checkProgressChanged and removed by
	 * checkCompleted or checkError.
	 */
	private AlertPanel checkAlert;

	public MPMidlet getMidlet() {
		return this.midlet;
	}

	/**
	 * Only creates the filter; frame, midlet and level stay unset until init is called.
	 */
	public LvShopMgr() {
		filter = new ViewFilter();
	}

	/**
	 * Constructor
	 * 
	 * @param frame
	 *            Parent LvFrame
	 * @param level
	 *            Init data level
	 * @param pageSelect
	 *            Init alternate page
	 */
	public LvShopMgr(LvFrame frame, int level, int pageSelect, int section,
			int nextLevel) {
		// Runs the default constructor first so the filter exists, then init. nextLevel is
		// assigned after init, so the argument is the value that sticks.
		this();
		this.init(frame, level, pageSelect, section);
		this.nextLevel = nextLevel;
	}

	/**
	 * Constructor
	 * 
	 * @param frame
	 *            Parent LvFrame
	 * @param level
	 *            Init data level
	 * @param pageSelect
	 *            Init alternate page
	 */
	public LvShopMgr(LvFrame frame, int level, int pageSelect, int section) {
		// nextLevel 0 means the view is not an alphabet picker.
		this(frame, level, pageSelect, section, 0);
	}

	/**
	 * Must run before any library or play view access, because it is where library is assigned for
	 * this process.
	 */
	public void init(LvFrame frame) {
		this.frame = frame;
		midlet = frame.getMidlet();
		library = midlet.mlibrary;

		// global instanserede klasser
		if (playView == null) {
			// The play view is built around this first manager and also published on the midlet.
			playView = new PlayView(this);
			midlet.playview = playView;

			// Library initialisation runs on its own thread at minimum priority, so the UI stays
			// responsive while it loads.
			Init libraryInit = new Init(library, midlet);
			libraryInit.setPriority(Thread.MIN_PRIORITY);
			libraryInit.start();
		}

	}

	/**
	 * Every manager made through the level constructors passes through here, so each one registers
	 * itself as an async library listener.
	 */
	public void init(LvFrame frame, int level, int pageSelect, int section) {
		this.init(frame);

		this.frame = frame;

		runAddLibraryHttpAsyncListener();

		this.level = level;
		this.pageSelect = pageSelect;
		this.section = section;
		this.nextLevel = nextLevel;
	}

	public void runAddLibraryHttpAsyncListener() {
		// library listener
		library.addLibraryHttpAsyncListener(this);
	}

	public AbstractPlayView getPlayView() {
		return playView;
	}

	public MLibrary getLibrary() {
		return library;
	}

	public StringBuffer getFilterStringBuffer() {
		return filter.start;
	}

	/**
	 * Reload visible data
	 * 
	 * @param refresh
	 *            passed on as the refresh flag when loading
	 */
	public void refreshData(boolean refresh) {
		// moveDirection 3 means reload: in loadItems, 0 and 3 load whole lists for fixed-content
		// levels, while 1 and 2 are the prepend and append directions used by loadMoreData.
		this.moveDirection = 3;
		// The current selection is passed as srcItem; at paged levels with a nonzero direction,
		// loadItems uses it as the starting item of the query.
		this.refreshData(loadItems(false, refresh, getSelectedItem(), false));
	}

	/**
	 * A negative id is the internal forced refresh (passed as -1 elsewhere in this class).
	 * Otherwise only the reply to the library's latest request is applied, so replies to older
	 * requests are ignored.
	 */
	public void libraryHttpAsyncCompleted(int id) {
		if (id < 0 || id == library.getReqLastID()) {
			refreshData(true);
			selectFirstSong();
			frame.repaint();
		}
	}

	/**
	 * Moves the selection off section-header rows at the levels that contain them. It searches
	 * forward from the current row first, then backward. Example: data [header, A, B] with
	 * selectedIndex -1 is clamped to 0, row 0 is skipped and row 1 is selected.
	 */
	private void selectFirstSong() {

		// pre select first song
		if (level == LEVEL_SONG_HOME || level == LEVEL_SONG_ADDTOPLAYLIST
				|| level == LEVEL_SELECT_PLAYLIST || level == LEVEL_MEDIA) {
			if (data.size() > 0) {
				if (selectedIndex < 0)
					selectedIndex = 0;
				int index = selectedIndex;
				for (int i = index; i < data.size(); i++) {
					// Skip section headers
					if (data.elementAt(i) instanceof MLSection) {
						continue;
					}
					selectWithOffset(i, i);
					return;
				}
				for (int i = index - 1; i >= 0; i--) {
					// Skip section headers
					if (data.elementAt(i) instanceof MLSection) {
						continue;
					}
					selectWithOffset(i, i);
					return;
				}
				// Every row is a header, so nothing is selected.
				selectedIndex = -1;
			}
		}
	}

	/**
	 * Stale results are dropped, but the frame is repainted either way. At media level a header
	 * row is inserted at 0, which is why other media-level loops here start at row 1.
	 */
	public void libraryHttpAsyncCompleted(Vector result, int id) {
		if (library.getReqLastID() == id) {
			if (level == LEVEL_MEDIA) {
				result.insertElementAt(new MLSection("Shuffle er slået til"), 0);
			}
			refreshData(result);
			selectFirstSong();
		}
		frame.repaint();
	}

	/**
	 * In song-home and add-to-playlist views the rows are actions rather than songs, so the song
	 * under consideration is always filter.song. Branches that open a dialog or start an async add
	 * return early; the rest fall through to a reload and repaint.
	 */
	public void optionsActionPerformed(int option, MLItem item) {
		int songMode = 0;

		if (level == LEVEL_SONG_ADDTOPLAYLIST || level == LEVEL_SONG_HOME) {
			songMode = 1;
			item = filter.song;
		}

		if (option == Options.OP_ORDERBY_ASC) {
			library.setOrderDesc(false);
		} else if (option == Options.OP_ORDERBY_DESC) {
			// With descending order the view jumps to the last row before the reload.
			selectedIndex = topIndex = data.size() - 1;
			library.setOrderDesc(true);
		} else if (option == Options.OP_INFO) {
			String str = "";
			if (level == LEVEL_SONG || level == LEVEL_LICENSES
					|| songMode == 1) {
				// Requires an MLSong whose genres vector has at least one element, since
				// elementAt(0) is read directly.
				MLSong song = (MLSong) item;
				str = str + "Genrer: " + song.genres.elementAt(0);
				str = str + "\nKunstnere: " + song.artist;
				str = str + "\nAlbum: " + song.album;
				str = str + "\nSang: " + song;

				if (level == LEVEL_LICENSES) {
					str += "\n\nDu har " + song.subscriptionConsuptions
							+ " downloads tilbage";
				}

			} else if (level == LEVEL_ALBUM) {
				MLAlbum album = (MLAlbum) item;
				str = str + "Genrer: " + album.genres.elementAt(0);
				str = str + "\nKunstnere: " + album.artist;
				str = str + "\nAlbum: " + album;
			} else if (level == LEVEL_ARTIST) {
				MLArtist artist = (MLArtist) item;
				str = str + "Kunstnere: " + artist;
			}
			// Levels not matched above leave str empty, and then no alert is shown.
			if (str.length() > 0) {
				frame.showAlert(this, new Command[] { frame.cmInfoOk },
						"3Player", str, AlertPanel.TP_OK);
			}
		} else if (option == Options.OP_BUY) {
			buySong(item, false);
		} else if (option == Options.OP_GO_ONLINE) {
			goOnline(true);
		} else if (option == Options.OP_GO_OFFLINE) {
			goOffline(false, false);
		} else if (option == Options.OP_PLAY) {
			playItem(item);
		} else if (option == Options.OP_GOTO_PLAYLIST) {
			gotoPlaylist();
		} else if (option == Options.OP_PLAY_PLAYLIST) {
			playPlaylist(null, true);
		} else if (option == Options.OP_ADDTOPLAYLIST) {
			// In the add-to-playlist view an RObject row is a playlist target. That path returns
			// early because its own completion handling refreshes the list.
			if (getSelectedItem() instanceof RObject) {
				// Media
				processItemFromSongAddToPlayList(getSelectedItem());
				return;
			} else {
				// lokal
				library.addInPlayList(item, true);
				playView.resync(library.getPlayList());
			}
		} else if (option == Options.OP_REMOVE_ALL) {
			showActionDialog(ACTION_REMOVE_ALL);
			return;
		} else if (option == Options.OP_REMOVE_ITEM) {
			showActionDialog(ACTION_REMOVE_ITEM);
			return;
		} else if (option == Options.OP_MOVE_UP) {
			MLSong song = (MLSong) item;
			library.moveUpInPlayList(song);
			selectItem(song);
		} else if (option == Options.OP_MOVE_DOWN) {
			MLSong song = (MLSong) item;
			library.moveDownInPlayList(song);
			selectItem(song);
		} else if (option == Options.OP_DOWNLOAD_TERMS) {

			frame
					.showAlert(
							"3Player",
							"Såfremt du via portalen på 3Mobilen har tilkøbt et tillægsabonnement som f.eks. Guld eller 3Musik, kan det/de pågældende abonnementer opsiges med et varsel på 30 dage. Læs mere om hvilket indhold, som indgår tillægsabonnementerne på www.provider.example eller på 3Mobilen. Udbyder: Eksempel Mobil ApS (\"EM\"), Eksempelvej 1, 0000 Eksempelby. Tlf.: +45 00 00 00 00. EM Kundeservice: Postbox 0000, 0000 Eksempelby, Tfl.: +45 00 00 00 01. EM udbyder 3G-mobiltelefoni i Danmark.",
							AlertPanel.TP_OK | AlertPanel.OP_MINSIZE, 0);
		} else if (option == Options.OP_TOGGLE_PLAYTYPE) {
			// The server-side play-type change ends in libraryHttpSyncCompleted with
			// ACTION_TOGGLE_PLAYTYPE, which flips the local playType and replays. The radio player
			// is closed first.
			this.alertPanel = frame.showAlert("", "Forbinder…",
					AlertPanel.OP_ANIMATE | AlertPanel.OP_NOTITLE
							| AlertPanel.OP_MINSIZE | AlertPanel.OP_INDICATOR,
					0);

			this.midlet.radioview.radioPlayer.closePlayer();

			// At media level the target is the list being viewed, not the selected row. This
			// branch returns early, while the else branch falls through to the reload.
			if (level == LEVEL_MEDIA) {

				library.addLibraryHttpSyncEventListener(this,
						ACTION_TOGGLE_PLAYTYPE);
				library.radio_changePlayType(filter.rObject);
				return;
			} else {
				library.addLibraryHttpSyncEventListener(this,
						ACTION_TOGGLE_PLAYTYPE);
				library.radio_changePlayType((RObject) item);
			}
		} else if (option == Options.OP_REMOVE_PERSONALLIST) {
			showActionDialog(ACTION_REMOVE_PERSONAL);
			return;
		} else if (option == Options.OP_UPDATE_TRACK) {
			// Playback is stopped before the track update starts. checkAlert carries
			// updateCancelCommand so the user can abort the UpdateRMS thread.
			midlet.playview.stopPlaying();

			updateRMS = new UpdateRMS(midlet, library);
			updateRMS.addEventListener(this);

			checkAlert = frame.showAlert(this, new Command[]{this.updateCancelCommand}, "3Player", "Indlæser", AlertPanel.TP_CANCEL | AlertPanel.OP_INDICATOR | AlertPanel.OP_MINSIZE | AlertPanel.OP_NOTITLE);
			updateRMS.start();
		}
		// Shared tail for every branch that did not return.
		refreshData(false);
		frame.repaint();
	}

	/**
	 * Branch order matters: the specific commands are tested before the generic CANCEL-type check,
	 * so noCommand and cmInfoOk are handled by their own branches. Any other CANCEL-type command
	 * just returns to the frame.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == yesCommand) {
			midlet.setView(frame);
			frame.repaint();
			// This is the second step of a purchase: confirmed true starts the download. It buys
			// filter.song, not the selected row.
			buySong(filter.song, true);
		} else if (c == abortCommand) {
			// buyTask is null if no confirmed purchase has started.
			if (buyTask != null) {
				buyTask.abort();
			}
			midlet.setView(frame);
			frame.repaint();
		} else if (c == closeCommand) {
			midlet.setView(frame);
			frame.repaint();
		} else if (c == confirmCommand) {
			// The after-purchase answer drills down into the last row of the current data.
			if (this.pendingAction == ACTION_ADD_AFTER_BUY) {
				// add purchased song to playlist
				frame.drillDown((MLItem) getData().lastElement());
			}

			else if (this.pendingAction == ACTION_REMOVE_ALL) {

				// Builds a "mediaID,orderInList" pair for each media row, joined by "|", starting
				// at row 1 to skip the header. Example: ids 7 and 9 with orders 0 and 1 give
				// "7,0|9,1|", and the trailing bar is then trimmed to "7,0|9,1". With no media
				// rows the string stays empty and nothing is trimmed.
				if (level == LEVEL_MEDIA) {

					this.alertPanel = this.frame.showAlert(this, new Command[]{closeCommand}, "", "Sletter alle...", AlertPanel.TP_CANCEL | AlertPanel.OP_ANIMATE | AlertPanel.OP_NOTITLE | AlertPanel.OP_MINSIZE | AlertPanel.OP_INDICATOR);
					library.addLibraryHttpSyncEventListener(this, ACTION_REMOVE_ALL);

					String itemIDs = "";
					for (int i = 1; i < data.size(); i++) {
						RMedia m = (RMedia) data.elementAt(i);

						itemIDs = itemIDs + m.mediaID + "," + m.orderInList;
						itemIDs = itemIDs + "|";
					}

					if (itemIDs.length() > 0) {
						itemIDs = itemIDs.substring(0, itemIDs.length() - 1);
					}

					library.radio_removeMediaFromList(filter.rObject, itemIDs);
				} else {
					// Playback stops before the local playlist is cleared, and the play view is
					// then resynced to the empty list.
					playView.stopPlaying();
					library.clearPlayList();
					playView.resync(library.getPlayList());
				}
			}

			else if (this.pendingAction == ACTION_REMOVE_ITEM) {

				if (level == LEVEL_MEDIA) {

					this.alertPanel = this.frame.showAlert(this, new Command[]{closeCommand}, "", "Sletter...", AlertPanel.TP_CANCEL | AlertPanel.OP_ANIMATE | AlertPanel.OP_NOTITLE | AlertPanel.OP_MINSIZE | AlertPanel.OP_INDICATOR);
					library.addLibraryHttpSyncEventListener(this, ACTION_REMOVE_ITEM);
					RMedia selectedItem = (RMedia) getSelectedItem();

					// Sends a single pair for the selected row, in the same format as the
					// remove-all request.
					library.radio_removeMediaFromList(filter.rObject, selectedItem.mediaID + "," + selectedItem.orderInList);
				} else {
					MLSong selectionDeleted = (MLSong) getSelectedItem();
					// Computed before removal, because the item count drops afterwards.
					boolean selectLast = getSelectedIndex() == getItemCount() - 1;

					// Remove from data and selected playlist song
					if (!(playView instanceof PlayView)) {
						return;
					}

					PlayView pv = playView;
					int songCount = library.getPlayList().size();
					boolean isActiveSong = selectionDeleted == pv.getCurrentSong();

					// When the playing song is deleted and others remain, playback advances first
					// so the player does not stay on the removed song. A lone song is simply
					// removed.
					if (isActiveSong) {
						if (songCount > 1) {
							// Skip forward before removal
							pv.next();
							library.removeFromPlayList(selectionDeleted);
						} else {
							library.removeFromPlayList(selectionDeleted);
						}
					} else {
						library.removeFromPlayList(selectionDeleted);
					}

					// Keeps the selection in range when the deleted row was the last one.
					if (selectLast) {
						selectItemAt(getItemCount() - 1);
					}

					playView.resync(library.getPlayList());
				}
			} else if (this.pendingAction == ACTION_REMOVE_PERSONAL) {
				// At media level the list being viewed is deleted; elsewhere the selected playlist
				// row is deleted.
				RObject rObject = null;
				if (level == LEVEL_MEDIA) {
					rObject = filter.rObject;
				} else {
					rObject = (RObject) getSelectedItem();
				}
				this.alertPanel = this.frame.showAlert(this, new Command[]{closeCommand}, "", "Sletter...", AlertPanel.TP_CANCEL | AlertPanel.OP_ANIMATE | AlertPanel.OP_NOTITLE | AlertPanel.OP_MINSIZE | AlertPanel.OP_INDICATOR);
				library.addLibraryHttpSyncEventListener(this, ACTION_REMOVE_PERSONAL);
				library.radio_removePersonalList(rObject);
			}
		}

		else if (c == LvShopMgr.noCommand) {
			midlet.setView(frame);
		} else if (c == frame.cmInfoOk) {
			midlet.setView(frame);
		} else if (c.getCommandType() == Command.CANCEL) {
			midlet.setView(frame);
		} else if (c == this.updateCancelCommand) {
			// Asks the running UpdateRMS to stop. The alert is removed by checkCompleted or
			// checkError.
			this.updateRMS.setAbort();
		} else {
			// Commands not handled here go to LvDataMgr.
			super.commandAction(c, d);
		}
	}

	public void goOffline(boolean gotPlayer, boolean forced) {
		// In the store section the view goes home before the library switches offline.
		if (section == SC_STORE) {
			frame.gotoHome();
		}
		library.setOnline(false, forced);
	}

	public void goOnline(boolean allLevels) {
		library.setOnline(true);
	}

	/**
	 * Three cases. In the playlist song view the whole playlist plays from item. On the local page
	 * all local songs play from item. Otherwise the songs collected for item play from the start.
	 */
	final public void playItem(MLItem item) {
		if (level == LEVEL_SONG && pageSelect == BR_PLAYLIST) {
			playPlaylist((MLSong) item, true);
		} else {
			if (pageSelect == BR_LOCAL) {
				playView.setList(library.getLocalSongs(), item, true);
			} else {
				playView.setList(collectSongs(item), null, true);
			}
		}
	}

	/**
	 * A null startItem starts at the first playlist entry. An empty playlist shows a short alert
	 * instead of playing.
	 */
	private void showPlaylist(MLItem startItem) {
		Vector playList = library.getPlayList();
		if (playList.size() > 0) {
			if (startItem == null) {
				playView.setList(playList, (MLItem) playList.elementAt(0),
						true, true);
			} else {
				playView.setList(playList, (MLSong) startItem, true, true);
			}
		} else {
			midlet.smallAlert("Din 3Playliste er tom");
		}
	}

	public void playPlaylist(MLSong song, boolean start) {
		MLItem item = getSelectedItem();
		// The selected row decides what plays at the playlist picker: an RObject is a remote
		// playlist whose songs are fetched, and anything else plays the local playlist.
		if (this.level == LEVEL_SELECT_PLAYLIST) {
			if (item instanceof RObject) {

				midlet.mlibrary.radio_getSongsInRemotePlaylist((RObject) item);

			} else {
				showPlaylist(null);
			}
		} else if (this.level == LEVEL_MEDIA) {
			// Row 0 is the header, so songs start at row 1. The -1 start index differs from
			// processItem, which passes the chosen row.
			Vector songs = new Vector();
			for (int i = 1; i < data.size(); i++) {

				songs.addElement(data.elementAt(i));
			}
			midlet.mlibrary.remotePlaylist.setSongsInPlaylist(songs,
					this.filter.rObject, -1);
		} else if (this.level == LEVEL_SONG) {
			showPlaylist(item);
		}
	}

	/**
	 * A song yields a one-element vector. A genre, artist or album sets exactly one of the three
	 * query filters. Any other item queries with all three null.
	 */
	public static Vector collectSongs(MLItem item) {
		Vector songList = null;
		if (item instanceof MLSong) {
			songList = new Vector();
			songList.addElement(item);
		} else {
			MLGenre genre = null;
			MLArtist artist = null;
			MLAlbum album = null;
			if (item instanceof MLGenre) {
				genre = (MLGenre) item;
			} else if (item instanceof MLArtist) {
				artist = (MLArtist) item;
			} else if (item instanceof MLAlbum) {
				album = (MLAlbum) item;
			}
			songList = library.getSongs(genre, artist, album, null, (byte) 0,
					null, null, -1, (byte) 1, false, true, false);
		}

		return songList;
	}

	/**
	 * The purchase is two steps. Unconfirmed, the price and terms are shown with yesCommand.
	 * Confirmed, a Buy thread starts under an abortable alert, and its progress, completion or
	 * error arrive through the BuyEventListener callbacks. Non-song items are ignored.
	 */
	final public void buySong(MLItem item, boolean confirmed) {

		if (!(item instanceof MLSong)) {
			return;
		}
		MLSong song = (MLSong) item;
		if (confirmed) {
			String info = "Download \"[%SONG%]\"";
			info = StrFmt.replace(info, "[%SONG%]", song.name);

			this.alertPanel = frame.showAlert(this,
					new Command[] { abortCommand }, "Køb sang", info,
					AlertPanel.TP_CANCEL | AlertPanel.OP_INDICATOR);

			buyTask = new Buy(song, midlet);
			buyTask.addEventListener(this);
			buyTask.start();
		} else {
			String info = "Ønsker du at købe sangen \"[%SONG%]\"\n med \"[%ARTIST%]\" Pris [%PRICE%]kr. Ved download/klik på JA accepterer du levering, hvorved din fortrydelsesret bortfalder (jf. Forbrugeraftaleloven). For mere information klik på vilkår.";
			info = StrFmt.replace(info, "[%SONG%]", song.name);
			info = StrFmt.replace(info, "[%ARTIST%]", song.artist.name);
			info = StrFmt.replace(info, "[%PRICE%]", song.price);
			midlet.confirm(info, yesCommand, this);
		}
	}

	/**
	 * An unknown action returns before pendingAction is touched, so an earlier question's action
	 * is left in place.
	 */
	private void showActionDialog(int action) {

		String title = null;
		String quest = null;

		if (action == ACTION_ADD_AFTER_BUY) {

			title = "Køb sang";
			quest = "Købet er gennemført. Tilføj til 3Playlisten?";
		} else if (action == ACTION_REMOVE_ITEM) {

			title = "Slet";
			quest = "Dette vil slette din sang fra 3Playlisten. Vil du fortsætte?";
		} else if (action == ACTION_REMOVE_ALL) {

			title = "Slet alle";
			quest = " Dette vil slette alle dine sange fra 3Playlisten. Vil du fortsætte?";
		} else if (action == ACTION_REMOVE_PERSONAL) {

			title = "Slet 3Playliste";
			quest = "Dette vil slette din 3Playliste. Vil du fortsætte?";
		} else {
			return;
		}
		// Stored before the dialog is shown, so commandAction finds it when confirmCommand
		// arrives.
		pendingAction = action;

		frame.showAlert(this, new Command[] {

		noCommand, confirmCommand }, title, quest, AlertPanel.TP_YESNO);
	}

	/**
	 * Forwards the Buy thread's progress to the purchase alert.
	 */
	public void downloadProgressChanged(int progress) {
		alertPanel.setValue(progress);
	}

	/**
	 * The bought song is stored in filter.song for later steps. The list reloads only when the
	 * download was written locally, and then the add-to-playlist question follows.
	 */
	public void downloadCompleted(boolean localWrite, MLSong song) {
		filter.song = song;

		frame.killAlert(alertPanel);
		alertPanel = null;

		// local music found
		if (localWrite) {
			refreshData(true);
		}

		// show 'add to playlist' dialog
		showActionDialog(ACTION_ADD_AFTER_BUY);
	}

	/**
	 * Closes the purchase alert and shows the error text.
	 */
	public void downloadError(String errorMsg) {
		frame.killAlert(alertPanel);
		alertPanel = null;
		midlet.error(errorMsg);
	}

	/**
	 * action is the tag given to addLibraryHttpSyncEventListener. The progress alert is always
	 * removed first, and then the handling depends on the level.
	 */
	public void libraryHttpSyncCompleted(int action) {
		frame.killAlert(alertPanel);
		alertPanel = null;

		if (action == ACTION_OPEN_SONG_DETAILS) {
			// Completes the deferred song-detail drill down started in drillDown for songs that
			// had neither local content nor a payment URL.
			frame.drillDown(getSelectedItem());
		}

		// After adding to a remote playlist, the confirmation names the song and the selected
		// playlist, and the view pops back.
		if (level == LEVEL_SONG_ADDTOPLAYLIST) {

			MLItem media = getSelectedItem();

			String info = "\"[%SONG%]\" er nu tilføjet til 3Playlisten \"[%PLAYLIST%]\"";
			info = StrFmt.replace(info, "[%SONG%]", filter.song.name);
			info = StrFmt.replace(info, "[%PLAYLIST%]", media.name);

			midlet.error(info);
			frame.popView();
		} else if (level == LEVEL_SONG_HOME) {
			refreshData(true);
		} else if (level == LEVEL_MEDIA) {

			// The server has switched the play type, so the local RObject is flipped to match and
			// the list is replayed. Exceptions from the replay are swallowed.
			if (action == ACTION_TOGGLE_PLAYTYPE) {
				if (filter.rObject.playType == RObject.PLAYTYPE_ORDERED) {
					filter.rObject.playType = RObject.PLAYTYPE_SHUFFLED;

				} else {
					filter.rObject.playType = RObject.PLAYTYPE_ORDERED;

				}
				try {
					playPlaylist(null, true);
				} catch (Exception e) {
				}
				return;
			}
			// Drops the cached remote playlist items before leaving the deleted list.
			if (action == ACTION_REMOVE_PERSONAL) {
				library.remotePlayListItems = null;
				gotoPlaylist();
				return;
			}
			// Remove-item and remove-all results reload through the forced -1 path.
			libraryHttpAsyncCompleted(-1);
		}

		else if (level == LEVEL_SELECT_PLAYLIST) {
			if (action == ACTION_TOGGLE_PLAYTYPE) {
				RObject playList = (RObject) getSelectedItem();
				if (playList.playType == RObject.PLAYTYPE_ORDERED) {
					playList.playType = RObject.PLAYTYPE_SHUFFLED;
				} else {
					playList.playType = RObject.PLAYTYPE_ORDERED;
				}

				playPlaylist(null, true);
				return;
			}
			if (action == ACTION_REMOVE_PERSONAL) {
				library.remotePlayListItems = null;
			}
			// Clears the cache if a list was deleted, then reloads from the top with the selection
			// reset.
			autoInitData(true);
		}
	}

	/**
	 * An empty error string suppresses the message, but the alert is still removed.
	 */
	public void libraryHttpSyncError(String error) {
		frame.killAlert(alertPanel);
		alertPanel = null;

		if (error.length() > 0) {
			midlet.error(error);
		}
	}

	/**
	 * True only when a library exists, it has a request in flight and the midlet is online.
	 */
	public boolean httpInProgress() {
		if (library != null) {
			if (!library.httpInProgress() || !midlet.isOnline()) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	public ViewFilter getFilter() {
		return this.filter;
	}

	/**
	 * Loads the first page with moveDirection 0, so srcItem is ignored and the filter's start
	 * items are not overwritten. Header levels preselect the first non-header row from index 0.
	 * Other views without a special page select the first downloaded row, or pass -1 when there is
	 * none.
	 */
	public void autoInitData(boolean userSelection) {

		moveDirection = 0;
		topIndex = 0;
		selectedIndex = 0;

		Vector firstPage = loadItems(false, false, null, userSelection);
		setData(firstPage);

		// pre select first song
		if (level == LEVEL_SONG_HOME || level == LEVEL_SONG_ADDTOPLAYLIST
				|| level == LEVEL_SELECT_PLAYLIST || level == LEVEL_MEDIA) {

			for (int i = 0; i < firstPage.size(); i++) {
				if (firstPage.elementAt(i) instanceof MLSection)
					continue;
				selectWithOffset(i, i);
				return;
			}
			selectedIndex = -1;

		} else if (filter.sPage == null) {
			int index = findFirstLocalIndex();
			selectWithOffset(index, -1);
		}
	}

	/**
	 * @return -1 hvis der ikke blev fundet en downloadet sang, ellers index for
	 *         den første downloadede sang
	 */
	public final int findFirstLocalIndex() {
		// Linear scan for the first row with local > 0.
		int i = 0;
		while (i < this.getItemCount()) {
			if (this.getItemAt(i).local > 0) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Returns the rows for the current level. At paged levels a nonzero direction copies srcItem
	 * into the matching filter field for this one query, and that field is cleared afterwards.
	 * Exceptions are swallowed, leaving either an empty vector or whatever was already assigned.
	 */
	public final Vector loadItems(boolean isPreloading, boolean refresh,
			MLItem srcItem, boolean userSelection) {
		Vector sourceCopy = new Vector();
		try {
			if (level == LEVEL_TOP) {
				// Fixed lists load only on initial load or reload; paging requests get an empty
				// vector.
				if (moveDirection == 0 || moveDirection == 3) {
					sourceCopy = getTopItems();
				}
			} else if (level == LEVEL_SELECT_GROUP) {
				sourceCopy = getAlphabetGroups();
				if (nextLevel == LEVEL_ARTIST)
					this.setTitle("Kunstnere");
				else if (nextLevel == LEVEL_ALBUM)
					this.setTitle("Album");
				else if (nextLevel == LEVEL_SONG)
					this.setTitle("Sange");
			} else if (level == LEVEL_SELECT_PLAYLIST) {
				// The playlist picker always loads in full, whatever direction was requested.
				moveDirection = 0;
				sourceCopy = library.getLevelPlayList();
			} else if (level == LEVEL_MEDIA) {
				if (moveDirection == 0 || moveDirection == 3) {
					sourceCopy = library.radio_getMediaInList(filter.rObject);

				}
			} else if (level == LEVEL_ARTIST) {

				if (filter.genre != null) {
					this.setTitle(filter.genre.name);
				} else {
					this.setTitle("Kunstnere");
				}

				if (moveDirection != 0) {
					filter.artist = (MLArtist) srcItem;
				}
				sourceCopy = library.getArtists(filter.genre, filter.artist,
						moveDirection, filter.start.toString(), filter.end,
						filter.maxRows, (byte) 0, isPreloading,
						refresh, userSelection);
				filter.artist = null;
			} else if (level == LEVEL_GENRE) {
				this.setTitle("Genrer");
				if (moveDirection != 0) {
					filter.genre = (MLGenre) srcItem;
				}
				sourceCopy = library.getGenres(filter.genre, moveDirection,
						filter.start.toString(), filter.end, filter.maxRows,
						(byte) 0, isPreloading, refresh);
				filter.genre = null;
			} else if (level == LEVEL_LICENSES) {
				setTitle("3My Music");

				MLSong song = (MLSong) srcItem;
				// Licences are fetched over HTTP only for a non-refresh initial or forward move.
				// The initial fetch happens only while the list is empty, and a continuation only
				// when the anchor song allows it. Offline, an empty vector is returned.
				if (!refresh
						&& (moveDirection == 2 || moveDirection == 0)) {

					if (song == null && library.licences.size() == 0) {
						library.getLicencesHttp(song, moveDirection);
					} else if (song != null && !song.noHttpLicence) {
						library.getLicencesHttp(song, moveDirection);
					}
				}
				if (MLibrary.online) {
					sourceCopy = library.licences;
				}
			} else if (level == LEVEL_ALBUM) {
				setTitle(filter.artist, "Album");

				if (moveDirection != 0) {
					filter.album = (MLAlbum) srcItem;
				}
				sourceCopy = library.getAlbums(filter.genre, filter.artist,
						filter.album, moveDirection, filter.start.toString(),
						filter.end, filter.maxRows, (byte) 0,
						isPreloading, refresh, userSelection);
				filter.album = null;
			} else if (level == LEVEL_SONG) {
				if (filter.sPage != null) {
					if (moveDirection == 0 || moveDirection == 3) {
						sourceCopy = library.getSongsInPage(filter.sPage);

					}
				} else if (pageSelect == BR_RECENT) {
					if (moveDirection == 0 || moveDirection == 3) {
						sourceCopy = library.getLastList();

					}
				} else if (pageSelect == BR_PLAYLIST) {
					if (moveDirection == 0 || moveDirection == 3) {
						sourceCopy = library.getPlayList();

					}
				} else if (pageSelect == BR_LOCAL) {
					if (moveDirection == 0 || moveDirection == 3) {
						sourceCopy = library.getLocalSongs();

						// reverse order
						if (library.getOrderDesc()) {
							Vector reverseList = new Vector();
							for (int i = 0; i < sourceCopy.size(); i++) {
								reverseList.insertElementAt(sourceCopy
										.elementAt(i), 0);
							}
							sourceCopy = reverseList;
						}

					}
				} else {

					this.setTitle(filter.album, "Sange");
					if (moveDirection != 0) {
						filter.song = (MLSong) srcItem;
					}
					sourceCopy = library.getSongs(filter.genre, filter.artist,
							filter.album, filter.song, moveDirection,
							filter.start.toString(), filter.end, filter.maxRows,
							(byte) 0, isPreloading, refresh,
							userSelection);
					filter.song = null;
				}

			} else if (level == LEVEL_SONG_HOME) {
				sourceCopy = library
						.getLevelSongHomeItems(filter.song);
			} else if (level == LEVEL_SONG_ADDTOPLAYLIST) {
				sourceCopy = library
						.getLevelSongAddToPlayListItems(filter.song);
				checkSubscription(sourceCopy);
			}
		} catch (Exception ex) {
		}

		return sourceCopy;
	}

	/**
	 * Only store songs that are not yet downloaded are checked. The scan keeps the playUrl of the
	 * latest RObject row of subscribe type and stops at the first RObject of any other type.
	 * Example: subscribe u1, subscribe u2, then another type gives u2.
	 */
	private void checkSubscription(Vector sourceCopy) {

		String playURL = "";

		// Only songs from the music store
		if (!filter.song.inMusicStore) {
			return;
		}

		// Check if already downloaded
		if (filter.song.local > 0) {
			return;
		}

		for (int i = 0; i < sourceCopy.size(); i++) {
			MLItem item = (MLItem) sourceCopy.elementAt(i);
			if (item instanceof RObject) {
				RObject object = (RObject) item;

				if (object.playUrlType.equals(RObject.STR_PLAYURL_TYPE_SUBSCRIBE)) {
					playURL = object.playUrl;
				} else {
					break;
				}
			}
		}

		if (playURL.length() > 0) {
			subscribe(playURL);
		}
	}

	/**
	 * Adds rows after the current data, in source order.
	 */
	private void appendItems(Vector sourceCopy) {
		for (int i = 0; i < sourceCopy.size(); i++) {
			data.addElement(sourceCopy.elementAt(i));
		}
	}

	/**
	 * Walks the source from its end, inserting each element at 0, which keeps source order: [x, y]
	 * before [a] gives [y, a] and then [x, y, a].
	 */
	private void prependItems(Vector sourceCopy) {
		for (int i = 0; i < sourceCopy.size(); i++) {
			data.insertElementAt(sourceCopy.elementAt(sourceCopy.size() - i - 1), 0);
		}
	}

	/**
	 * The result is discarded; the call only makes the library load ahead. Licences are included
	 * here, unlike in loadMoreData.
	 */
	public void preLoadData(MLItem startFromItem) {
		if ((level == LEVEL_GENRE) || (level == LEVEL_ARTIST)
				|| (level == LEVEL_ALBUM) || (level == LEVEL_SONG)
				|| (level == LEVEL_LICENSES)) {
			loadItems(true, false, startFromItem, true);
		}
	}

	/**
	 * Returns the number of rows received. Direction 1 prepends and 2 appends; any other direction
	 * adds nothing but still reports the size.
	 */
	public int loadMoreData(MLItem startFromItem) {
		if ((level == LEVEL_GENRE) || (level == LEVEL_ARTIST)
				|| (level == LEVEL_ALBUM) || (level == LEVEL_SONG)) {
			Vector sourceCopy = loadItems(false, false, startFromItem, true);
			if (moveDirection == 1) {
				prependItems(sourceCopy);
			} else if (moveDirection == 2) {
				appendItems(sourceCopy);
			}
			return sourceCopy.size();
		}
		return 0;
	}

	public MLItem getPlaylistItem() {
		return new PObject("3Playliste");
	}

	/**
	 * Five fixed entries, then the sibling frame's top items, then special pages for home or store
	 * depending on section.
	 */
	public Vector getTopItems() {

		Vector sourceCopy = new Vector();
		sourceCopy.addElement(new PObject("3Playliste"));
		sourceCopy.addElement(new PObject("Kunstnere"));
		sourceCopy.addElement(new PObject("Album"));
		sourceCopy.addElement(new PObject("Sange"));
		sourceCopy.addElement(new PObject("3My Music"));

		Vector topItems = frame.getSiblingTopItems();
		LvFrame.mergeVectors(sourceCopy, topItems);

		if (section == SC_DEFAULT) {
			addSpecialPages(sourceCopy, library
					.getSpecialsIn(MSPage.IN_HOME));
		} else {
			addSpecialPages(sourceCopy, library
					.getSpecialsIn(MSPage.IN_MUSIC_STORE));
		}
		return sourceCopy;
	}

	/**
	 * If adding any page fails, for example on a non-MSPage element, the library's specials are
	 * restored to defaults. Pages added before the failure stay in sourceCopy.
	 */
	public static void addSpecialPages(Vector sourceCopy, Vector topPageList) {

		try {
			for (int i = 0; i < topPageList.size(); i++) {
				MSPage page = (MSPage) topPageList.elementAt(i);

				sourceCopy.addElement(new PObject(page));
			}
		} catch (Exception ex) {
			library.restoreDefaultSpecials();
		}
	}

	/**
	 * Each group's start letter is inclusive and its end is the next group's start; the last group
	 * has a null end. drillDown copies these into the child's filter.start and filter.end.
	 */
	private Vector getAlphabetGroups() {
		Vector sourceCopy = new Vector();
		sourceCopy.addElement(new PObject("A-B", nextLevel, "A", "C"));
		sourceCopy.addElement(new PObject("C-D", nextLevel, "C", "E"));
		sourceCopy.addElement(new PObject("E-F", nextLevel, "E", "G"));
		sourceCopy.addElement(new PObject("G-I", nextLevel, "G", "J"));
		sourceCopy.addElement(new PObject("J-L", nextLevel, "J", "M"));
		sourceCopy.addElement(new PObject("M-O", nextLevel, "M", "P"));
		sourceCopy.addElement(new PObject("P-R", nextLevel, "P", "S"));
		sourceCopy.addElement(new PObject("S-T", nextLevel, "S", "U"));
		sourceCopy.addElement(new PObject("U-W", nextLevel, "U", "X"));
		sourceCopy.addElement(new PObject("X-Z", nextLevel, "X", null));
		return sourceCopy;
	}

	/**
	 * Builds the options menu in a fixed order: sort toggle, info, play, online/offline, add, buy,
	 * playlist edit or help, playlist action, shuffle and delete list, then terms. Song-home and
	 * add-to-playlist views use filter.song as the item.
	 */
	public Vector getContextMenuItems() {
		int songMode = 0;
		MLItem item = getSelectedItem();
		String levelName = getLevelName();
		MLSong song = null;

		if (level == LEVEL_SONG) {
			song = (MLSong) item;
		}
		if (level == LEVEL_SONG_ADDTOPLAYLIST || level == LEVEL_SONG_HOME) {
			songMode = 1;
			song = filter.song;
			item = song;
		}

		Vector list = new Vector();

		if (level != LEVEL_TOP && item != null) {

			// Sorting is offered only in unbounded catalog lists, not in licences, playlist,
			// recent, group-picker, special-page, ranged or song-filtered views.
			if (level != LEVEL_LICENSES && pageSelect != BR_PLAYLIST
					&& pageSelect != BR_RECENT && level != LEVEL_SELECT_GROUP
					&& filter.sPage == null
					&& (filter.end == null || filter.end.length() == 0)
					&& filter.song == null) {
				if (library.getOrderDesc()) {
					list.addElement(Options.MI_ORDERBY_ASC);
				} else {
					list.addElement(Options.MI_ORDERBY_DESC);
				}
			}

			if (level == LEVEL_LICENSES || level == LEVEL_SONG
					|| level == LEVEL_ALBUM || level == LEVEL_ARTIST
					|| songMode == 1) {
				list
						.addElement(new MenuItem("Info " + levelName,
								Options.OP_INFO));
			}
			// Play needs local content and a section other than the store.
			if (item.local > 0 && section != SC_STORE) {
				list.addElement(new MenuItem("Afspil " + levelName,
						Options.OP_PLAY));
			}
		}
		if (level != LEVEL_MEDIA) {
			if (midlet.isOnline()) {
				list.addElement(Options.MI_GO_OFFLINE);
			} else {
				list.addElement(Options.MI_GO_ONLINE);
			}
		}
		if (level != LEVEL_TOP && item != null) {
			if (level == LEVEL_SONG_ADDTOPLAYLIST) {
				// Offered when the viewed song is local and not yet in the playlist, or when the
				// selected row is a remote playlist.
				if ((songMode == 1 && song.local > 0 && !song.inPlayList)
						|| getSelectedItem() instanceof RObject) {
					list.addElement(Options.MI_ADDTOPLAYLIST);
				}
			}
			if (song != null) {
				// Buy appears only online, for a song with no local copy, in the song-home view.
				if (midlet.isOnline() && song.local == 0
						&& level == LEVEL_SONG_HOME) {
					list.addElement(Options.MI_BUY);
				}
			}
			if (level == LEVEL_SONG && pageSelect == BR_PLAYLIST) {
				list.addElement(Options.MI_MOVE_UP);
				list.addElement(Options.MI_MOVE_DOWN);
				list.addElement(Options.MI_REMOVE_ITEM);
				list.addElement(Options.MI_REMOVE_ALL);
			} else {
				list.addElement(Options.MI_HELP);
				// Only personal remote lists allow removing their media.
				if (level == LEVEL_MEDIA
						&& filter.rObject.rlType == RObject.RLTYPE_PERSONAL) {
					list.addElement(Options.MI_REMOVE_ITEM);
					list.addElement(Options.MI_REMOVE_ALL);
				}
			}
		}
		if (level == LEVEL_SELECT_PLAYLIST || level == LEVEL_MEDIA
				|| (level == LEVEL_SONG && pageSelect == BR_PLAYLIST)) {
			list.addElement(Options.MI_PLAY_PLAYLIST);
		} else {
			list.addElement(Options.MI_GOTO_PLAYLIST);
		}
		if (level == LEVEL_MEDIA) {

			if (filter.rObject.rlType == RObject.RLTYPE_PERSONAL) {
				if (filter.rObject.playType == RObject.PLAYTYPE_SHUFFLED) {
					list.addElement(new MenuItem("Slå Shuffle fra",
							Options.OP_TOGGLE_PLAYTYPE));
				} else {
					list.addElement(new MenuItem("Slå Shuffle til",
							Options.OP_TOGGLE_PLAYTYPE));
				}
				list.addElement(Options.MI_REMOVE_PERSONALLIST);
			}
		} else if (level == LEVEL_SELECT_PLAYLIST
				&& item instanceof RObject) {

			RObject playList = (RObject) item;

			if (playList.rlType == RObject.RLTYPE_PERSONAL) {
				if (playList.playType == RObject.PLAYTYPE_SHUFFLED) {
					list.addElement(new MenuItem("Slå Shuffle fra",
							Options.OP_TOGGLE_PLAYTYPE));
				} else {
					list.addElement(new MenuItem("Slå Shuffle til",
							Options.OP_TOGGLE_PLAYTYPE));
				}
				list.addElement(Options.MI_REMOVE_PERSONALLIST);
			}
		}

		list.addElement(Options.MI_DOWNLOAD_TERMS);
		return list;
	}

	/**
	 * A row with id 1 stands for the local playlist, and any other row is cast to a remote
	 * RObject. Local adds refuse duplicates, report success, reload through the forced -1 path and
	 * pop when no rows remain. Remote adds either subscribe or send an async add tagged 0.
	 */
	public void processItemFromSongAddToPlayList(MLItem item) {
		if (item.id == 1) {
			if (filter.song.inPlayList) {
				midlet.error("Sangen findes allerede i din 3Playliste");
				return;
			}
			library.addInPlayList(filter.song, true);
			playView.resync(library.getPlayList());

			String info = "\"[%SONG%]\" er nu tilføjet til 3Playlisten \"[%PLAYLIST%]\"";
			info = StrFmt.replace(info, "[%SONG%]", filter.song.name);
			info = StrFmt.replace(info, "[%PLAYLIST%]", getSelectedItem().name);
			midlet.error(info);

			libraryHttpAsyncCompleted(-1);
			if (data.size() == 0) {
				frame.popView();
			}
		} else {
			RObject media = (RObject) item;

			if (media.playUrlType
					.equals(RObject.STR_PLAYURL_TYPE_SUBSCRIBE)) {
				subscribe(media.playUrl);
			} else {

				alertPanel = frame.showAlert("", "Tilføjer...",
						AlertPanel.OP_ANIMATE | AlertPanel.OP_NOTITLE
								| AlertPanel.OP_MINSIZE
								| AlertPanel.OP_INDICATOR, 0);
				library.addLibraryHttpSyncEventListener(this, 0);
				library.radio_addMediaToList((RObject) item, filter.song
						.songID);
			}
		}
	}

	public void processItem(MLItem item) {

		MLSong song = null;
		if (item instanceof MLSong) {
			song = (MLSong) item;
		} else {
			// Row 0 is the header, so the song index is the row minus one: selected row 3 starts
			// at song 2.
			if (level == LEVEL_MEDIA) {
				// Set active song, keep first item description
				int songIndex = this.getSelectedIndex();
				Vector songs = new Vector();
				for (int i = 1; i < data.size(); i++) {
					songs.addElement(data.elementAt(i));
				}

				midlet.mlibrary.remotePlaylist.setSongsInPlaylist(songs,
						this.filter.rObject, songIndex - 1);
				return;

			} else if (level == LEVEL_SONG_ADDTOPLAYLIST) {
				processItemFromSongAddToPlayList(item);
				return;
			}

			// selected item in parent list
			song = filter.song;
		}
		// A local song plays at once; otherwise the purchase confirmation opens.
		if (song.local > 0) {
			playItem(song);
		} else {
			optionsActionPerformed(Options.OP_BUY, song);
		}
	}

	/**
	 * The label is appended to the Info and Play menu entries; levels not listed give an empty
	 * string.
	 */
	public String getLevelName() {
		if (this.level == LEVEL_ARTIST) {
			return "Kunstnere";
		}
		if (this.level == LEVEL_SELECT_GROUP) {
			return "Søg alfabetisk";
		}
		if (this.level == LEVEL_GENRE) {
			return "Genrer";
		}
		if (this.level == LEVEL_ALBUM) {
			return "Album";
		}
		if ((this.level == LEVEL_SONG) || (this.level == LEVEL_SONG_HOME)
				|| (this.level == LEVEL_SONG_ADDTOPLAYLIST)
				|| level == LEVEL_LICENSES) {
			return "Sang";
		}
		return "";
	}

	/**
	 * Returns the child manager or null. It is null when the item matches no case, when song
	 * details must be fetched first, or when an exception was swallowed. In the store section an
	 * alphabet-group step is inserted before artist, album and song lists.
	 */
	public LvDataMgr drillDown(MLItem item) {

		LvDataMgr view = null;
		try {

			boolean goOnlineIfForcedOffline = false;
			if (item instanceof MLGenre) {
				if (section != SC_STORE) {
					view = new LvShopMgr(frame, LEVEL_ARTIST, 0, section);
				} else {
					view = new LvShopMgr(frame, LEVEL_SELECT_GROUP, 0,
							section, LEVEL_ARTIST);
				}
				((LvShopMgr) view).getFilter().genre = (MLGenre) item;
			} else if (item instanceof MLArtist) {
				view = new LvShopMgr(frame, LEVEL_ALBUM, 0, section);
				((LvShopMgr) view).getFilter().artist = (MLArtist) item;
				((LvShopMgr) view).getFilter().genre = filter.genre;
			} else if (item instanceof MLAlbum) {
				view = new LvShopMgr(frame, LEVEL_SONG, BR_ALBUM, section);
				((LvShopMgr) view).getFilter().album = (MLAlbum) item;
				((LvShopMgr) view).getFilter().genre = filter.genre;
			} else if (item instanceof MLSong) {
				MLSong song = (MLSong) item;

				if (song.local > 0 || song.paymentUrl != null) {
					view = new LvShopMgr(frame, LEVEL_SONG_HOME, BR_NONE,
							section);
					((LvShopMgr) view).getFilter().song = (MLSong) item;
					((LvShopMgr) view).getFilter().genre = getFilter().genre;
				} else {
					// The song has neither local content nor a payment URL, so its details are
					// requested first. The drill down happens in libraryHttpSyncCompleted with
					// ACTION_OPEN_SONG_DETAILS, and this call returns null.
					this.alertPanel = frame.showAlert("", "Forbinder…",
							AlertPanel.OP_ANIMATE | AlertPanel.OP_NOTITLE
									| AlertPanel.OP_MINSIZE
									| AlertPanel.OP_INDICATOR, 0);

					library.addLibraryHttpSyncEventListener(this,
							ACTION_OPEN_SONG_DETAILS);
					String url = "http://mobil.musicshop.example/mshop/getfiledetails";
					url += "?songid=" + song.songID;

					library.AddInHttpReqWaiting("0|0|" + url);
				}
			} else if (level == LEVEL_SONG_HOME) {
				view = new LvShopMgr(frame, LEVEL_SONG_ADDTOPLAYLIST, BR_NONE,
						section);
				((LvShopMgr) view).getFilter().song = getFilter().song;
				((LvShopMgr) view).getFilter().genre = getFilter().genre;

			} else if (level == LEVEL_SELECT_PLAYLIST) {

				if (item instanceof RObject) {
					view = new LvShopMgr(frame, LEVEL_MEDIA, BR_PLAYLIST,
							section);
					((LvShopMgr) view).getFilter().rObject = (RObject) item;
					((LvShopMgr) view).setTitle("3Playlist Online");
				} else {
					view = new LvShopMgr(frame, LEVEL_SONG, BR_PLAYLIST,
							section);
					((LvShopMgr) view).setTitle("3Playlist Offline");
				}

			} else if (item instanceof PObject
					&& level == LEVEL_SELECT_GROUP) {
				PObject po = (PObject) item;

				view = new LvShopMgr(frame, nextLevel, 0, section);
				((LvShopMgr) view).getFilter().genre = getFilter().genre;
				((LvShopMgr) view).getFilter().name = po.name;
				((LvShopMgr) view).getFilter().start = new StringBuffer(po.start);
				((LvShopMgr) view).getFilter().end = po.end;
			} else if (item instanceof PObject
					&& (level == LEVEL_TOP || level == LEVEL_SELECT_PLAYLIST)) {
				PObject po = (PObject) item;

				// Special and banner pages carry their own level, page, section and page-based
				// filter.
				if (po.isSpecial() || po.isBanner()) {
					view = new LvShopMgr(frame, po.level, po.pageSelect,
							po.section);
					((LvShopMgr) view).filter = new ViewFilter(
							po.getSpecialPage());

					((LvShopMgr) view).setTitle(po.name);
				} else if (po.name.equals("Kunstnere")) {
					if (section != SC_STORE) {
						view = new LvShopMgr(frame, LEVEL_ARTIST, 0,
								section);
					} else {
						view = new LvShopMgr(frame, LEVEL_SELECT_GROUP,
								0, section, LEVEL_ARTIST);
					}
					goOnlineIfForcedOffline = true;
				} else if (po.name.equals("Album")) {
					if (section != SC_STORE) {
						view = new LvShopMgr(frame, LEVEL_ALBUM, 0,
								section);
					} else {
						view = new LvShopMgr(frame, LEVEL_SELECT_GROUP,
								0, section, LEVEL_ALBUM);
					}
					goOnlineIfForcedOffline = true;
				} else if (po.name.equals("Genrer")) {
					view = new LvShopMgr(frame, LEVEL_GENRE, 0, section);
					goOnlineIfForcedOffline = true;
				} else if (po.name.equals("Sange")) {
					if (section != SC_STORE) {
						view = new LvShopMgr(frame, LEVEL_SONG, 0,
								section);
						view.setTitle(po.name);
					} else {
						view = new LvShopMgr(frame, LEVEL_SELECT_GROUP,
								0, section, LEVEL_SONG);
					}
					goOnlineIfForcedOffline = true;
				} else if (po.name.equals("3My Music")) {
					library.clearLicences();
					view = new LvShopMgr(frame, LEVEL_LICENSES, 0,
							section);
					goOnlineIfForcedOffline = true;
				} else if (po.name.equals("3Playliste")) {
					view = new LvShopMgr(frame, LEVEL_SELECT_PLAYLIST,
							BR_PLAYLIST, section);
					view.setTitle(po.name);
				} else if (po.name.equals("3Playliste")) {
					view = new LvShopMgr(frame, LEVEL_SONG, BR_PLAYLIST,
							section);
					view.setTitle(po.name);
				} else if (po.name.equals("Nyeste sange")) {
					view = new LvShopMgr(frame, LEVEL_SONG, BR_RECENT, section);
					view.setTitle(po.name);
				} else if (po.name.equals("Downloadede sange")) {
					view = new LvShopMgr(frame, LEVEL_SONG, BR_LOCAL, section);
					view.setTitle(po.name);
				}

			}

			// Catalog entries bring the library back online when it was forced offline.
			if (goOnlineIfForcedOffline && library.getOfflineForced()) {
				goOnline(false);
			}
		} catch (Exception ex) {
		}

		if (view != null) {
			// The child records the item it was opened from.
			view.parentItem = item;
		}

		return view;
	}

	/**
	 * Artists appear in history only when filtered by genre; albums always appear.
	 */
	public boolean showInHistory() {
		if (level == LEVEL_ARTIST) {
			if (filter.genre != null) {
				return true;
			} else {
				return false;
			}
		} else if (level == LEVEL_ALBUM) {
			return true;
		}
		return false;
	}

	/**
	 * Search is allowed only at the paged levels, and only in the default section.
	 */
	public boolean searchStringSupported() {
		if (level != LEVEL_GENRE && level != LEVEL_ARTIST
				&& level != LEVEL_ALBUM && level != LEVEL_SONG) {
			return false;
		}
		if (this.section != SC_DEFAULT) {
			return false;
		}
		return true;
	}

	/**
	 * Only artist, album and song lists reload while scrolling.
	 */
	public boolean refreshOnScrollSupported() {
		if (this.level == LEVEL_ARTIST || this.level == LEVEL_ALBUM
				|| this.level == LEVEL_SONG) {
			return true;
		}
		return false;
	}

	/**
	 * ITEM type, so commandAction's generic CANCEL branch cannot take it before its own branch.
	 */
	private Command updateCancelCommand = new Command("Luk", Command.ITEM, 0);
	/**
	 * Set when a track update starts; its listener callbacks drive checkAlert.
	 */
	public UpdateRMS updateRMS = null;

	/**
	 * Progress is ignored when no update alert exists.
	 */
	public void checkProgressChanged(int index, int progress) {
		if (this.checkAlert != null) {
			checkAlert.setValue(progress);
		}
	}

	/**
	 * Success and failure both just remove the update alert.
	 */
	public void checkCompleted(int songID) {
		frame.killAlert(checkAlert);
	}

	public void checkError(int songID) {
		frame.killAlert(checkAlert);
	}
	
	/**
	 * Set when a confirmed purchase starts; abortCommand aborts it.
	 */
	public Buy buyTask = null;
}
