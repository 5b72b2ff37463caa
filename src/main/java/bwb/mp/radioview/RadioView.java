/*
 * Shows a radio or remote-playlist player screen and turns key presses, menu options and library
 * callbacks into playback, navigation and purchase steps. A list arrives through setList and goes
 * to RadioPlayer, which reports back through playableChanged and playerStatusChanged; paint then
 * draws either a radio layout (name, media type, genre) or a playlist layout (next song, purchase
 * banner), depending on the current item's rlType. Buying runs in order: DOWN on a playlist starts
 * a library sync with listener id 6, its completion shows a confirmation, yesCommand starts a Buy
 * download, and downloadCompleted offers acceptCommand to add the song. The single alert field is
 * shared by every connecting alert, so each path that opens one relies on a later callback or
 * exception handler to close it.
 */
package bwb.mp.radioview;

import bwb.mp.MPMidlet;
import bwb.mp.conf.PlayerConstants;
import bwb.mp.init.UpdateRMS;
import bwb.mp.init.UpdateRMSEventListener;
import bwb.mp.library.Buy;
import bwb.mp.library.BuyEventListener;
import bwb.mp.library.LibraryHttpSyncEventListener;
import bwb.mp.library.ListMLItems;
import bwb.mp.library.MLItem;
import bwb.mp.library.MLSong;
import bwb.mp.library.MSPage;
import bwb.mp.library.RMedia;
import bwb.mp.library.RObject;
import bwb.mp.listview.LvRadioMgr;
import bwb.mp.player.AbstractPlayer;
import bwb.mp.player.ListPlayerListener;
import bwb.mp.player.RadioPlayer;
import bwb.mp.playerview.AbstractPlayView;
import bwb.mp.ui.AlertPanel;
import bwb.mp.ui.BaseView;
import bwb.mp.ui.LayoutMgr;
import bwb.mp.ui.MenuItem;
import bwb.mp.ui.Options;
import bwb.mp.ui.Point;
import bwb.mp.ui.Rect;
import bwb.mp.ui.StrFmt;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class RadioView 
extends BaseView
implements AbstractPlayView, Runnable, 
BuyEventListener, ListPlayerListener,
LibraryHttpSyncEventListener, UpdateRMSEventListener,
CommandListener, PlayerConstants {

	public static final int STOPPED 			= 0;
	public static final int PLAYING 			= 1;


	/**
	 * Page whose imagePV bytes replace the default banner in paint, and which DOWN on a radio item
	 * passes to switchToSpecial.
	 */
	private MSPage special = null;
	/**
	 * Set only by the LvRadioMgr constructor and left null by the MPMidlet one; OP_GOTO_PLAYLIST
	 * calls through it.
	 */
	private LvRadioMgr radioMgr = null;
	/**
	 * Non-null only while the blink started by timerAudioSwitchStart runs; paint and playlist
	 * LEFT/RIGHT navigation test it against null.
	 */
	private Timer timer = null;
	/**
	 * Ticks since the last resetTimer; with tickPeriod 300 ms, blinking stops on tick 21, the
	 * first where tickCount*300 (6300) exceeds 6000.
	 */
	private int tickCount = 0;
	private int tickPeriod = 300;
	/**
	 * Created anew for each OP_UPDATE_TRACK; abortCommand calls setAbort on it.
	 */
	private UpdateRMS updater = null;

	// Progress
	private AlertPanel alert, updateAlert;

	// Check Command for Buy
	private final Command
	abortCommand = new Command("Luk", Command.ITEM, 0);
	/**
	 * Compared by identity in commandAction: yes starts the purchase download, cancel aborts it,
	 * accept adds the bought song to the playlist.
	 */
	private static final Command
	yesCommand = new Command("Ja", Command.SCREEN, 1),
	cancelCommand = new Command("Luk", Command.STOP, 1),
	acceptCommand = new Command("Ja", Command.OK, 0),
	noCommand = new Command("Nej", Command.CANCEL, 0),
	closeCommand = new Command("Luk", Command.ITEM, 0);

	// Buy
	private Buy buy = null;


	/**
	 * Current item, assigned only in playableChanged; personal or public rlType selects the
	 * playlist layout and key handling, any other the radio ones.
	 */
	private RObject playable;

	// FEEDBACK
	private int pressedAction = -1;

	// Player
	public RadioPlayer radioPlayer = null;
	public int log;

	// Locations  
	private static final Point
	titlePos 			= new Point(10,3),
	mediaTypePos 		= new Point(10,31),
	genrePos 			= new Point(10,54),
	navPos 				= new Point(38,99),
	bannerPos 			= new Point(8,199);

	// Locations of the NAV Buttons

	private final Point 
	playPos 			= new Point(77,54),
	leftPos 			= new Point(0,35),
	rightPos 			= new Point(108,35),
	downPos 			= new Point(31,80),
	upPos 				= new Point(31,0),
	firePos 			= new Point(22,25)
	
	// Playing next song
	, songTextPos 		= new Point(67,228),
	songTextWidth 		= new Point(163,0),
	creatorTextPos 		= new Point(67,248),
	creatorTextWidth 	= new Point(148,0);

	public RadioView(LvRadioMgr r) {
		this.radioMgr = r;
		this.midlet = r.getMidlet();
		init();
	}

	public RadioView(MPMidlet m) {
		this.midlet = m;
		init();
	}

	/**
	 * The nav offsets are instance fields, so each view shifts its own copies once here by the
	 * static navPos; the existing note treats add as an offset, giving a play button at (115,153)
	 * from (77,54) plus (38,99).
	 */
	public void init() {
		radioPlayer = new RadioPlayer(this);
		radioPlayer.addListPlayerListener(this);

		new Rect(getWidth()-32, 39, 32, 13);

		addCommand(cmSfoglia);
		addCommand(cmOpzioni);
		setCommandListener(this);

		optionsMenu.addItem(Options.MI_ABOUT);

		// Nav button positions are relative to the nav base
		playPos.add(navPos);
		leftPos.add(navPos);
		rightPos.add(navPos);
		downPos.add(navPos);
		upPos.add(navPos);
		firePos.add(navPos);
	}

	/**
	 * Repaints only when a page was given and the view is on screen.
	 */
	public void setSpecial(MSPage p) {
		this.special = p;
		if ((special != null)&&(isShown())) {
			repaint();
		}
	}

	public void resync (Vector list) {
		radioPlayer.resync(list);
	}

	/**
	 * Same as the four-argument form with autoPlay true.
	 */
	public void setList(Vector list, MLItem item, boolean showView) {
		setList(list, item, showView, true);
	}

	/**
	 * With showView, the list is also stored as the last radio list unless a shop data manager
	 * exists; an exception from setList or startPlayback only closes the alert, and the view is
	 * still shown afterwards.
	 */
	public void setList(Vector list, MLItem item, boolean showView, boolean autoPlay) {
		if (showView) {
			ListMLItems listRMedias = new ListMLItems(list, item);
			if (!midlet.hasDataManager(midlet.MOD_SHOP))
			midlet.mlibrary.radio_storeLastRObjectList(listRMedias);
		}

		try {
			radioPlayer.setList(list, (RObject)item);
			if (autoPlay)
			startPlayback();
		} catch (Exception ex) {
			killAlert(alert);
		}
		if (showView) {
			midlet.setView(this);
		}
	}

	/**
	 * Needs playable set, since its rlType is read here. Stops the blink, closes midlet.playview's
	 * player so only this one plays, and opens the connecting alert only when the radio player is
	 * not already STARTED; playerStatusChanged closes that alert once PLAYING arrives.
	 */
	private void startPlayback()
	throws Exception
	{
		resetTimer();

		// Kill other players
		if (midlet.playview != null) {
			midlet.playview.closePlayer();
		}

		if ((radioPlayer.player == null)||(radioPlayer.player.getState() != Player.STARTED)) {
			if ((playable.rlType == RObject.RLTYPE_PERSONAL)||(playable.rlType == RObject.RLTYPE_PUBLIC)) {
				// For playlist types the remote playlist's abort flag is cleared before
				// connecting.
				midlet.mlibrary.remotePlaylist.resetAbort();
				alert = showAlert("3Player","Forbinder\u2026",AlertPanel.OP_WORKING | AlertPanel.OP_NOTITLE | AlertPanel.OP_MINSIZE, 10000);
			} else {
				alert = showAlert("3Player","Forbinder\u2026",AlertPanel.OP_WORKING | AlertPanel.OP_NOTITLE | AlertPanel.OP_MINSIZE, 10000);
			}
			repaint();
		}
		radioPlayer.playPause();
	}

	public void closePlayer() {
		radioPlayer.closePlayer();
	}

	public boolean stopPlaying() {
		return radioPlayer.stopPlaying();
	}

	/**
	 * Layers in order: frame, background, text, banner or volume control, nav base, pressed
	 * overlays, buy button, play/stop; super.paint runs last so whatever BaseView draws lands
	 * above this view's content.
	 */
	public void paint(Graphics g) {

		g.setColor(0xff0000);
		g.drawRect(0,0,getWidth()-1,getHeight()-1);

		g.drawImage(LayoutMgr.img_rvpv_default, 0, 0, 0);

		// Title
		if (playable != null) {
			// Radio layout: name, capitalized media type and genre, each trimmed to width minus
			// 20.
			if ((playable.rlType != RObject.RLTYPE_PERSONAL)&&(playable.rlType != RObject.RLTYPE_PUBLIC)) {

				g.setColor(LayoutMgr.pvTxtColor1);
				g.setFont(LayoutMgr.ftPvTxt2);
				g.drawString(StrFmt.trim(g.getFont(), playable.name, getWidth()-20), titlePos.x, titlePos.y, Graphics.TOP | Graphics.LEFT);

				// MediaType
				String mediaType = upperCaseFirstLetter(RObject.convertMediaTypeToString(playable.mediaType));

				g.setColor(LayoutMgr.pvTxtColor2);
				g.setFont(LayoutMgr.ftPvTxt3);
				g.drawString(StrFmt.trim(g.getFont(), mediaType, getWidth()-20), mediaTypePos.x, mediaTypePos.y, Graphics.LEFT | Graphics.TOP);

				// Genre
				g.setColor(LayoutMgr.pvTxtColor3);
				g.setFont(LayoutMgr.ftPvTxt3);
				g.drawString(StrFmt.trim(LayoutMgr.ftPvTxt3, playable.genre, getWidth()-20), genrePos.x, genrePos.y, Graphics.LEFT | Graphics.TOP);


			} else {
				//Next song
				RMedia nextSong = null;
				// Shows "Loader" and an empty creator until the remote playlist has a next song.
				String creator = "", title = "Loader";
				if ((nextSong = midlet.mlibrary.remotePlaylist.getNextSongInPlaylist()) != null) {
					title = nextSong.name;
					creator = nextSong.creator;
				}


				g.setColor(LayoutMgr.pvTxtColor1);
				g.setFont(LayoutMgr.ftPvTxt2);
				g.drawString(StrFmt.trim(g.getFont(), playable.name, getWidth()-20), titlePos.x, titlePos.y, Graphics.TOP | Graphics.LEFT);

				// While the blink timer runs, the next-song lines are drawn only on even ticks, so
				// they show on tick 2, hide on tick 3, and so on every 300 ms.
				if ((timer == null)||(tickCount % 2 == 0)) {
					// Next song title
					g.setColor(LayoutMgr.pvTxtColor2);
					g.setFont(LayoutMgr.ftPvTxt3);
					g.drawString(StrFmt.trim(g.getFont(), title, getWidth()-20), mediaTypePos.x, mediaTypePos.y, Graphics.LEFT | Graphics.TOP);

					// Creator
					g.setColor(LayoutMgr.pvTxtColor3);
					g.setFont(LayoutMgr.ftPvTxt3);
					g.drawString(StrFmt.trim(LayoutMgr.ftPvTxt3, creator, getWidth()-20), genrePos.x, genrePos.y, Graphics.LEFT | Graphics.TOP);
				}
			}
		}

		// Banner
		if (getVolumeControl() == null) {
			// The banner shares its area with the volume control and is drawn only when none is
			// open; radio items or no item get the default or special banner, playlists get the
			// purchase banner with the current song's "Køb" title and creator.
			if ((playable == null)||((playable.rlType != RObject.RLTYPE_PERSONAL)&&(playable.rlType != RObject.RLTYPE_PUBLIC))) {
				Image img = LayoutMgr.img_rvpv_banner;
				// The special image is decoded from its bytes again on every repaint.
				if (special != null) 
				img = Image.createImage(special.imagePV, 0, special.imagePV.length);

				// Centered horizontally: a 200-pixel image on a 240-pixel screen is drawn at x =
				// 20.
				g.drawImage(img, (getWidth()-img.getWidth())/2, bannerPos.y, 0);
			} else {
				Image img = LayoutMgr.img_purchase_banner;
				g.drawImage(img, (getWidth()-img.getWidth())/2, bannerPos.y, 0);

				String songTitle = null, 
				artistName = null;

				RMedia song = null;
				if ((song = midlet.mlibrary.remotePlaylist.getCurrentSongInPlaylist()) != null) {
					songTitle = "Køb "+song.name;
					artistName = song.creator;
					g.setColor(0x554f4f);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					g.drawString(StrFmt.trim(g.getFont(), songTitle, songTextWidth.x), songTextPos.x, songTextPos.y, Graphics.TOP | Graphics.LEFT);
					g.drawString(StrFmt.trim(g.getFont(), artistName, creatorTextWidth.x), creatorTextPos.x, creatorTextPos.y, Graphics.TOP | Graphics.LEFT);
				}
			}
			// The pressed-down image covers the banner only during handleOption's feedback window.
			if ((pressedAction >= 0)&&(pressedAction == Canvas.DOWN)) {
				g.drawImage(LayoutMgr.img_rvpv_down_p, (getWidth()-LayoutMgr.img_rvpv_down_p.getWidth())/2, bannerPos.y, 0);
			}
		}

		// Volume Control
		if (getVolumeControl() != null) {
			// The volume control takes the banner's vertical position.
			getVolumeControl().setVerticalPosition(bannerPos.y);
			getVolumeControl().paint(g);
		}

		// Nav Buttons

		// Normal NAV
		if ((playable != null)&&((playable.rlType == RObject.RLTYPE_PERSONAL)||(playable.rlType == RObject.RLTYPE_PUBLIC)))
		g.drawImage(LayoutMgr.img_pv_nav_base, navPos.x, navPos.y, 0);
		else
		g.drawImage(LayoutMgr.img_rv_nav_base, navPos.x, navPos.y, 0);

		// Pressed NAV buttons
		if (pressedAction >= 0) {
			// Pressed overlays appear only while handleOption holds pressedAction, about 250 ms.
			if (pressedAction == Canvas.LEFT)
			g.drawImage(LayoutMgr.img_rv_nav_left, leftPos.x, leftPos.y, 0);
			if (pressedAction == Canvas.RIGHT)
			g.drawImage(LayoutMgr.img_rv_nav_right, rightPos.x, rightPos.y, 0);
			// The radio DOWN overlay is skipped for playlists, which draw the buy button below
			// instead.
			if (((playable == null)||((playable.rlType != RObject.RLTYPE_PERSONAL)&&(playable.rlType != RObject.RLTYPE_PUBLIC)))&&(pressedAction == Canvas.DOWN))
			g.drawImage(LayoutMgr.img_rvpv_nav_down, downPos.x, downPos.y, 0);
			if (pressedAction == Canvas.UP)
			g.drawImage(LayoutMgr.img_rvpv_nav_up, upPos.x, upPos.y, 0);
			if (pressedAction == Canvas.FIRE) {
				if ((playable != null)&&((playable.rlType == RObject.RLTYPE_PERSONAL)||(playable.rlType == RObject.RLTYPE_PUBLIC)))
					g.drawImage(LayoutMgr.img_pv_nav_fire, firePos.x, firePos.y, 0);
				else
					g.drawImage(LayoutMgr.img_rv_nav_fire, firePos.x, firePos.y, 0);
			}
		}

		// Buy
		if ((playable == null)||(playable.rlType == RObject.RLTYPE_PERSONAL)||(playable.rlType == RObject.RLTYPE_PUBLIC)) {
			// The buy button is drawn for playlists and also when no item is set yet.
			if (pressedAction == Canvas.DOWN) {
				g.drawImage(LayoutMgr.img_rvpv_nav_down_buy_press, downPos.x, downPos.y, 0);
			} else {
				g.drawImage(LayoutMgr.img_rvpv_nav_down_buy, downPos.x, downPos.y, 0);
			}
		}


		// Play/Stop Button
		if ((radioPlayer.player != null)&&(radioPlayer.player.getState() == Player.STARTED)) {
			// The stop image sits 2 pixels left of the play image's position.
			g.drawImage(LayoutMgr.img_rv_stop, playPos.x-2, playPos.y, 0);
		} else {
			g.drawImage(LayoutMgr.img_rvpv_play, playPos.x, playPos.y, 0);
		}

		super.paint(g);
	}

	/**
	 * Sets pressedAction, forces an immediate paint through serviceRepaints, blocks the calling
	 * thread 250 ms, then clears it; callers act after it returns, so every key action runs 250 ms
	 * after the feedback.
	 */
	private void handleOption(int action) {
		pressedAction = action;
		repaint();
		serviceRepaints();

		try { 
			Thread.sleep(250);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pressedAction = -1;
		repaint();
	}

	/**
	 * An exception from any key action closes the connecting alert and is otherwise dropped. The
	 * codes -100, -101 and -102 are accepted as alternates for fire, right and left.
	 */
	public void doKeyPressed(int keyCode) {
		try {

			// Game actions are tested together with the raw codes -100, -101 and -102.
			int action = getGameAction(keyCode);

			// Up: volume control
			if (action == Canvas.UP) { 
				handleOption(action);
				showVolumeControl();
				return;
			} else if ((action == Canvas.DOWN)) {

				// Check if the Buy Screen Should be shown
				if ((playable.rlType == RObject.RLTYPE_PERSONAL)||(playable.rlType == RObject.RLTYPE_PUBLIC)) {
					// Listener id 6 routes the sync result to libraryHttpSyncCompleted, which
					// closes this alert and shows the purchase confirmation.
					handleOption(action);

					alert = showAlert("","Forbinder\u2026",AlertPanel.OP_ANIMATE | AlertPanel.OP_NOTITLE | AlertPanel.OP_MINSIZE | AlertPanel.OP_INDICATOR, 10000);
					midlet.mlibrary.addLibraryHttpSyncEventListener(this, 6);
					midlet.mlibrary.startBuyWhileStreaming();
				} else {
					handleOption(action);
					// On a radio item DOWN opens the special page instead of buying.
					midlet.switchToSpecial(special);
					return;
				}
				
				return;
			} else if ((action == Canvas.FIRE)||(keyCode == -100)) {
				// Play/Stop
				handleOption(action);
				startPlayback();
				return;
			} else if ((action == Canvas.LEFT)||(keyCode == -102)) {
				//Previous
				if ((playable.rlType == RObject.RLTYPE_PERSONAL)||(playable.rlType == RObject.RLTYPE_PUBLIC)) {
					// 3-Playlist
					if (timer == null) {
						// Ignored while the blink timer runs. The unbraced if guards only the
						// feedback, which is skipped when stopped and shuffled, but the move still
						// happens; doPlay makes the previous song play only if one was playing.
						if (((radioPlayer.player != null)&&(radioPlayer.player.getState() == Player.STARTED))||(playable.playType != RObject.PLAYTYPE_SHUFFLED))
						handleOption(action);
						boolean doPlay = ((radioPlayer.player != null)&&(radioPlayer.player.getState() == Player.STARTED));
						midlet.mlibrary.remotePlaylist.goPrevSongInPlaylist(doPlay);
					}
				} else {
					// RadioList
					handleOption(action);
					// serviceRepaints makes the alert visible before radioPlayer.prev runs on this
					// thread.
					alert = showAlert("3Player","Forbinder\u2026",AlertPanel.OP_WORKING | AlertPanel.OP_NOTITLE | AlertPanel.OP_MINSIZE, 10000);
					repaint();
					serviceRepaints();
					radioPlayer.prev();
				}
				return;
			} else if ((action == Canvas.RIGHT)||(keyCode == -101)) {
				if ((playable.rlType == RObject.RLTYPE_PERSONAL)||(playable.rlType == RObject.RLTYPE_PUBLIC)) {
					// 3-Playlist
					if (timer == null) {
						// Mirrors the LEFT branch: no move during the blink, feedback skipped when
						// stopped and shuffled, and doPlay carries the current STARTED state.
						if (((radioPlayer.player != null)&&(radioPlayer.player.getState() == Player.STARTED))||(playable.playType != RObject.PLAYTYPE_SHUFFLED))
						handleOption(action);
						boolean doPlay = ((radioPlayer.player != null)&&(radioPlayer.player.getState() == Player.STARTED));
						midlet.mlibrary.remotePlaylist.goNextSongInPlaylist(doPlay);
					}
				} else {
					// Next
					handleOption(action);
					alert = showAlert("3Player","Forbinder\u2026",AlertPanel.OP_WORKING | AlertPanel.OP_NOTITLE | AlertPanel.OP_MINSIZE, 10000);
					repaint();
					serviceRepaints();
					radioPlayer.next();
				}
				return;
			}
		} catch (Exception ex) {
			killAlert(alert);
			alert = null;
		}
	}



	/**
	 * Each option returns after its own branch.
	 */
	public void optionsActionPerformed(int action) {
		if (action == Options.OP_VOLUME_CONTROL) {
			showVolumeControl();
			return;
		}
		if (action == Options.OP_GOTO_PLAYLIST) {
			radioMgr.gotoPlaylist();
			return;
		}
		if (action == Options.OP_TOGGLE_PLAYTYPE) {
			// Closes the player and registers listener id 5; its completion flips playType locally
			// and restarts playback.
			alert = showAlert("","Forbinder\u2026",AlertPanel.OP_WORKING | AlertPanel.OP_NOTITLE | AlertPanel.OP_MINSIZE, 10000);
			radioPlayer.closePlayer();
			midlet.mlibrary.addLibraryHttpSyncEventListener(this, 5);
			midlet.mlibrary.radio_changePlayType((RObject)radioPlayer.getCurrentPlayable());
			return;
		}
		if (action == Options.OP_UPDATE_TRACK) {
			// Stops the main player view, then runs UpdateRMS over that view's library; progress
			// and completion come back through the UpdateRMSEventListener methods, and the alert's
			// abortCommand calls setAbort.
			midlet.playview.stopPlaying();
			updater = new UpdateRMS(midlet, midlet.playview.dataManager.getLibrary());
			updater.addEventListener(this);
			updateAlert = showAlert(this, new Command[] {abortCommand}, "3Player", "Indlæser", AlertPanel.TP_CANCEL | AlertPanel.OP_INDICATOR | AlertPanel.OP_MINSIZE | AlertPanel.OP_NOTITLE);
			updater.start();
		}
	}


	/**
	 * Menu focus is reset before dispatch, whatever the command.
	 */
	public void commandAction(Command command, Displayable displayable) {
		optionsMenu.resetFocus();
		if (command == cmSfoglia) {
			hideOptionsMenu();
			midlet.setView(midlet.getListView("RadioListView"));
			return;
		} else if ((command == cmOpzioni)||(command == cmAnnulla)) {
			super.commandAction(command, displayable);
			return;
		} else if (command == abortCommand) {
			updater.setAbort();
			return;
		} else if (command == cmInfoOk) {
			midlet.setView(this);
		    return;
		} else if (command == yesCommand) { // BUY
			// The song read here is the same buyingSong the confirmation text was built from.
			MLSong song = midlet.mlibrary.remotePlaylist.buyingSong;
			// The placeholder is replaced by the song name, so a song "X" gives Download "X".
			String loadingDetails = StrFmt.replace("Download \"[%SONG%]\"", "[%SONG%]", song.name); 
			progressAlert = showAlert(this, new Command[] { cancelCommand }, "Køb sang", loadingDetails, AlertPanel.TP_CANCEL | AlertPanel.OP_INDICATOR);
			buy = new Buy(song, midlet);
			buy.addEventListener(this);
			buy.start();
		} else if (command == cancelCommand) { //BUY
			if (buy != null)
				buy.abort();
			repaint();
		} else if (command == acceptCommand) {
			// Adds the bought song to the playlist, passing true as the second argument.
			midlet.mlibrary.addInPlayList(midlet.mlibrary.remotePlaylist.buyingSong, true);
			return;
		}
	}


	public void run() {
	}

	/**
	 * Help, about and go-to-playlist are always offered; a shuffle toggle is added only for
	 * personal playlists, labeled by the current state, so a shuffled list offers "Slå Shuffle
	 * fra".
	 */
	public Vector getContextMenuItems() {
		Vector vec = new Vector();
		vec.addElement(Options.MI_HELP);
		vec.addElement(Options.MI_ABOUT);
		vec.addElement(Options.MI_GOTO_PLAYLIST);
		RObject rObj = null;
		if ((radioPlayer != null)&&(radioPlayer.getCurrentPlayable() != null)&&((rObj = (RObject)radioPlayer.getCurrentPlayable()).rlType == RObject.RLTYPE_PERSONAL)) {
			if (rObj.playType == RObject.PLAYTYPE_SHUFFLED)
				vec.addElement(new MenuItem("Slå Shuffle fra", Options.OP_TOGGLE_PLAYTYPE));
			else
				vec.addElement(new MenuItem("Slå Shuffle til", Options.OP_TOGGLE_PLAYTYPE));
		}

		return vec;
	}

	public String getViewType() {
		return "PLAYER";
	}

	/**
	 * Null or empty gives "", "a" gives "A", and "radio" gives "Radio".
	 */
	public static String upperCaseFirstLetter(String s) {
		if ((s == null)||(s.length() < 1))
		return "";
		String t = s.substring(0, 1);
		t = t.toUpperCase();
		if (s.length() > 1)
		t += s.substring(1);
		return t;
	}

	// ListPlayer Listener
	public void playableChanged(MLItem item) {
		// Casts to RObject and paints immediately, so the layout follows the new item's rlType.
		playable = (RObject)item;
		repaint();
		serviceRepaints();
	}

	public void playerStatusChanged(int status) {
		// SONG_ENDED only repaints. PLAYING keeps an open alert for 4 s on the calling thread and
		// then closes it. LOADING shows the connecting alert.
		if (status != AbstractPlayer.SONG_ENDED) {
			if (status == AbstractPlayer.PLAYING) {
				if (alert != null) {
					midlet.sleep(4000);
					killAlert(alert);
					alert = null;
				}
			} else if (status == AbstractPlayer.LOADING) {
				alert = showAlert("3Player","Forbinder\u2026",AlertPanel.OP_WORKING | AlertPanel.OP_NOTITLE | AlertPanel.OP_MINSIZE, 10000);
			}
		}
		repaint();
		serviceRepaints();
	}

	/**
	 * Only closes the connecting alert; nothing is shown to the user here.
	 */
	public void playerException(Exception e) {
		if (alert != null) {
			killAlert(alert);
			alert = null;
		}
	}

	public void durationUpdated(long duration) {
	}

	// LibraryHttpSyncEventListener
	public void libraryHttpSyncCompleted(int responseId) {
		// Id 6 is the buy flow: placeholders for song, artist and price are filled in, and control
		// returns before any playback code runs.
		if (responseId == 6) {
			killAlert(alert);
			MLSong song 	= midlet.mlibrary.remotePlaylist.buyingSong;
			String message = "Ønsker du at købe sangen \"[%SONG%]\"\n med \"[%ARTIST%]\" Pris [%PRICE%]kr. Ved download/klik på JA accepterer du levering, hvorved din fortrydelsesret bortfalder (jf. Forbrugeraftaleloven). For mere information klik på vilkår.";
			message = StrFmt.replace(message, "[%SONG%]", song.name);
			message = StrFmt.replace(message, "[%ARTIST%]", song.artist.name);
			message = StrFmt.replace(message, "[%PRICE%]", song.price);

			midlet.confirm(message, yesCommand, this);
			return;
		}
		// Every other id restarts playback on the current playable; progressAlert is cleared
		// without being closed.
		RObject rObj = (RObject) radioPlayer.getCurrentPlayable();
		progressAlert = null;

		if (responseId == 5) {
			// Ordered becomes shuffled, and any other value becomes ordered.
			if (rObj.playType == RObject.PLAYTYPE_ORDERED)
				rObj.playType = RObject.PLAYTYPE_SHUFFLED;
			else
				rObj.playType = RObject.PLAYTYPE_ORDERED;
		}
		// The old alert is closed first because startPlayback opens a fresh one when the player is
		// not started.
		try {
			// Just to be sure any media loading things are reset
			radioPlayer.stopPlaying();
			midlet.mlibrary.remotePlaylist.addSeq = false;
			killAlert(alert);
			alert = null;
			startPlayback();
		} catch (Exception ex) {
			killAlert(alert);
		}
	}

	/**
	 * Closes both alerts and reports the message only when it is non-empty.
	 */
	public void libraryHttpSyncError(String message) {
		killAlert(alert); alert = null;
		killAlert(progressAlert); progressAlert = null;
		if (message.length() > 0)
			midlet.error(message);
	}

	// UpdateRMSEventListener
	public void checkProgressChanged(int respCode, int progress) {
		// Progress is forwarded only while the update alert exists.
		if (updateAlert != null)
			updateAlert.setValue(progress);
	}

	/**
	 * Completion and error both end by closing the update alert.
	 */
	public void checkCompleted(int respCode) {
		killAlert(updateAlert);
	}

	public void checkError(int respCode) {
		killAlert(updateAlert);
	}

	/**
	 * Cancels any running blink first, then ticks every 300 ms starting after 300 ms on the Timer
	 * thread, repainting each tick until resetTimer is called from inside the task.
	 */
	public void timerAudioSwitchStart() {
		resetTimer();
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			public final void run() {
				tickCount++;
				// Stop blinking after about six seconds
				if ((tickCount*tickPeriod) > (3000*2)) {
					resetTimer();
				}
				repaint();
			}
		}, tickPeriod, tickPeriod);
	}

	// BuyEventListener
	public void downloadProgressChanged(int percent) {
		// progressAlert is opened in the yesCommand branch before buy.start, so it exists when
		// progress arrives.
		progressAlert.setValue(percent);
	}

	/**
	 * Closes the download alert and asks whether to add the song; acceptCommand leads to
	 * addInPlayList in commandAction.
	 */
	public void downloadCompleted(boolean ok, MLSong song) {
		killAlert(progressAlert); progressAlert = null;
		showAlert(this, new Command[] {noCommand, acceptCommand}, "Køb sang", "Købet er gennemført. Tilføj til 3Playlisten?", AlertPanel.TP_YESNO);
	}


	public void downloadError(String error) {
		killAlert(progressAlert); progressAlert = null;
		midlet.error(error);
	}



	/**
	 * Zeroes tickCount even with no timer; cancel exceptions are ignored, and a null timer marks
	 * that no blink is running.
	 */
	private void resetTimer() {
		tickCount = 0;
		if (timer != null) {
			try {
				timer.cancel();
			} catch (Exception ex) {}
			timer = null;
		}
	}

	/**
	 * Overrides with an empty body, so nothing here reacts when the view is hidden.
	 */
	public void hideNotify() {}
}
