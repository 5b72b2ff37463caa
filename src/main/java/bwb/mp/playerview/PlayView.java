/*
 * Runs the music player screen. It hands song lists to a ListPlayer, reacts to that player's
 * callbacks, and paints artist, album, track name, elapsed time, a progress bar, a banner or
 * volume control, and a navigation pad. Key presses and menu commands pass through doKeyPressed,
 * handleOption, optionsActionPerformed and commandAction into the player or into the midlet's view
 * switching. Player callbacks set currentSong, durationMicros and elapsedMicros, which paint and
 * paintProgress read. While the status is PLAYING, a low-priority thread polls the elapsed time
 * each second and repaints only the progress and time areas. The class also runs an UpdateRMS
 * library update behind a cancellable alert, and can export or delete record stores whose names
 * start with "MP".
 */
package bwb.mp.playerview;

import bwb.mp.conf.DeviceConfiguration;
import bwb.mp.init.UpdateRMS;
import bwb.mp.init.UpdateRMSEventListener;
import bwb.mp.library.ListMLItems;
import bwb.mp.library.MLItem;
import bwb.mp.library.MLSong;
import bwb.mp.library.MSPage;
import bwb.mp.listview.LvShopMgr;
import bwb.mp.player.AbstractPlayer;
import bwb.mp.player.ListPlayer;
import bwb.mp.player.ListPlayerListener;
import bwb.mp.ui.AlertPanel;
import bwb.mp.ui.BaseView;
import bwb.mp.ui.LayoutMgr;
import bwb.mp.ui.Options;
import bwb.mp.ui.Point;
import bwb.mp.ui.Rect;
import bwb.mp.ui.StrFmt;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class PlayView extends BaseView implements AbstractPlayView, 
		Runnable, 
		CommandListener, 
		ListPlayerListener, 
		UpdateRMSEventListener,
		DeviceConfiguration {

	/**
	 * Page whose imagePV bytes replace the default banner in paint, and which the DOWN key opens
	 * through switchToSpecial.
	 */
	private MSPage specialPage = null;

	private Command musicStoreCommand;

	private Command exitCommand;

	public LvShopMgr dataManager;

	/**
	 * Track length in microseconds. -1 means not yet known, and paintProgress draws no fill until
	 * this is positive.
	 */
	private long durationMicros = -1;
	
	/**
	 * Playback position in microseconds, written by the polling thread. -1 hides the progress
	 * fill.
	 */
	private long elapsedMicros = -1;
	
	/**
	 * The single polling thread, or null when none runs. It is only tested and assigned inside
	 * synchronized(this).
	 */
	private Thread progressThread = null;
	
	/**
	 * Area repainted for the elapsed-time text: the rightmost 32 pixels, 20 high, on the
	 * track-name row.
	 */
	private Rect timeRect;
	
	/**
	 * Game action of the key being pressed, used to draw its highlight. -1 means no highlight.
	 */
	private int navKey = -1;

	public AbstractPlayer abstractPlayer = null;

	/**
	 * Set by playableChanged and read only by paint for the labels. getCurrentSong asks the player
	 * instead.
	 */
	private MLSong currentSong = null;
	
	private UpdateRMS updateRms;
	
	/**
	 * The "Henter..." alert shown while the status is LOADING, or null when none is up.
	 */
	private AlertPanel loadingAlert = null;
	
	/**
	 * Option codes handled by optionsActionPerformed alongside the Options codes.
	 */
	public static int OP_EXPORT = 598;
	public static int OP_CLEAN = 599;
	
	/**
	 * Offered by the alert in playerException. commandAction starts a library update on
	 * yesCommand.
	 */
	private Command yesCommand = new Command("Ja", Command.ITEM, 0);
	private Command noCommand = new Command("Nej", Command.ITEM, 0);
	
	private AlertPanel updateAlert;
	/**
	 * Offered on the update alert. commandAction aborts the running update when it is chosen.
	 */
	private Command closeCommand = new Command("Luk", Command.ITEM, 0);
	
	private final static Point artistPos = new Point(10, 3);
	private final static Point albumPos = new Point(10, 31);
	private final static Point trackNamePos = new Point(10, 54);
	private final static Point navBasePos = new Point(38, 99);
	private final static Point bannerPos = new Point(8, 199);
	private final Point playButtonPos = new Point(77, 54);
	/**
	 * Offsets relative to navBasePos. The constructor adds navBasePos to each, so paint can use
	 * them as screen positions.
	 */
	private final Point navLeftPos = new Point(0, 35);
	private final Point navRightPos = new Point(108, 35);
	private final Point navDownPos = new Point(31, 80);
	private final Point navUpPos = new Point(31, 0);
	private final Point navFirePos = new Point(22, 25);
	private final static Point progressPos = new Point(8, 80);
	
	public PlayView(LvShopMgr manager) {
		
		this.dataManager = manager;
		// Must be set before anything below that goes through this.midlet.
		super.midlet = dataManager.getMidlet();
		
		// Initialize mediaplayer and listen
		this.abstractPlayer = new ListPlayer(this);
		this.abstractPlayer.addListPlayerListener(this);
		
		this.timeRect = new Rect(getWidth() - 32, trackNamePos.y, 32, 20);
		
		this.musicStoreCommand = new Command("3Music Store", Command.ITEM, 99);
		this.addCommand(this.musicStoreCommand);
		
		this.addCommand(cmOpzioni);
		this.setCommandListener(this);
		
		// Navigation parts are positioned relative to the navigation base
		playButtonPos.add(navBasePos);
		navLeftPos.add(navBasePos);
		navRightPos.add(navBasePos);
		navDownPos.add(navBasePos);
		navUpPos.add(navBasePos);
		navFirePos.add(navBasePos);
		
	}

	/**
	 * Plays one song: a one-element list with no chosen first item, switching to this view and
	 * starting playback through the three-argument setList.
	 */
	public void setSong(MLSong song) {
		
		Vector songs = new Vector();
		songs.addElement(song);
		setList(songs, null, true);
		
	}

	/**
	 * Setting null clears the page but triggers no repaint.
	 */
	public void setSpecial(MSPage special) {
		
		this.specialPage = special;
		if(specialPage != null && this.isShown()) {
			repaint();
		}
		
	}
	
	public void resync(Vector songs) {
		
		// Acts only when given the very Vector the player already holds; a different list, even
		// with equal contents, is ignored.
		if (songs != this.abstractPlayer.getList()) {
			return;
		}
		
		this.abstractPlayer.resync(songs);
		
		if (this.abstractPlayer.getList() != null) {
			// Stores the list together with the current index as the recently played songs.
			ListMLItems recPlayed = new ListMLItems(this.abstractPlayer.getList(), this.abstractPlayer.getItemNdx());
			this.dataManager.getLibrary().storeLastSongsPlayed(recPlayed);
		}
		
	}
	
	public void setList(Vector vector, MLItem fPlayItem, boolean switchView) {
		
		setList(vector, fPlayItem, switchView, true);
		
	}
	
	/**
	 * The view switch comes before the try, so the player screen appears even when setting the
	 * list fails. Any exception is printed and swallowed.
	 */
	public void setList(Vector songs, MLItem fPlayItem, boolean switchToPV, boolean fStartPlaying) {

		if (switchToPV) {
			this.midlet.setView(this);
		}
		
		try {

			this.abstractPlayer.setList(songs, (MLSong) fPlayItem);
			
			// Resets the time state to unknown duration and zero elapsed, until durationUpdated
			// and the polling thread fill them in.
			durationMicros = -1;
			elapsedMicros = 0;
			
			// Start playing
			if (fStartPlaying) {
				startPlayback();
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	public void closePlayer() {

		this.abstractPlayer.closePlayer();
		
	}
	
	public boolean stopPlaying() {
		
		return this.abstractPlayer.stopPlaying();
		
	}

	private void startPlayback() throws Exception {
		
		// Make sure, radio player is stoped
		this.midlet.radioview.closePlayer();
		
		this.abstractPlayer.playPause();
		
	}

	/**
	 * Maps 0 to startPlayback, 1 to previous and 2 to next; other values do nothing. prev and next
	 * swallow their own exceptions, so the alert comes only from getStatus or startPlayback.
	 */
	public final void handleOption(int iButton) {

		try {

			this.abstractPlayer.getStatus();

			if (iButton == 0) {

				startPlayback();

			} else if (iButton == 1) {

				prev();

			} else if (iButton == 2) {

				next();

			}

		} catch (Exception e) {
			midlet.smallAlert("Fejl i 3Playeren");
		}

	}

	/**
	 * Formats as m:ss. Example: 215,000,000 µs is 215 s, giving seconds 35 and minutes 3, so
	 * "3:35". Minutes wrap at 60: 3,700,000,000 µs gives "1:40". An input of -1 gives "0:00".
	 */
	public static String microsecondsToString(long microseconds){

	    int seconds = (int)(microseconds/1000000 % 60);
	    int minutes = (int)(microseconds/60000000 % 60);
	
	    String sec = ((seconds < 10) ? "0" : "") + seconds ;
	    String min = "" + minutes  ;
	    return (new String( min + ":" + sec));

	}

	public void paint(Graphics g) {

		g.setColor(0xff0000);
		g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);

		g.drawImage(LayoutMgr.img_rvpv_default, 0, 0, 0);
	
		// Labels are drawn only when a song is known and the player reports at least one active
		// item. Each label is trimmed to the screen width less 20.
		if (currentSong != null && this.abstractPlayer.getActiveCount() > 0) {
			
			g.setColor(LayoutMgr.pvTxtColor1);
			g.setFont(LayoutMgr.ftPvTxt1);
			g.drawString(StrFmt.trim(g.getFont(), currentSong.album.artist.name, getWidth() - 20), 
					artistPos.x, 
					artistPos.y,
					Graphics.LEFT|Graphics.TOP);
			
			g.setColor(LayoutMgr.pvTxtColor2);
			g.setFont(LayoutMgr.ftPvTxt3);
			g.drawString(StrFmt.trim(g.getFont(), currentSong.album.name, getWidth() - 20), 
					albumPos.x, 
					albumPos.y,
					Graphics.LEFT|Graphics.TOP);
		
			g.setColor(LayoutMgr.pvTxtColor3);
			g.setFont(LayoutMgr.ftPvTxt3);
			String time = PlayView.microsecondsToString(elapsedMicros);
			// The time is right-aligned 6 px from the edge. The track name is also trimmed by the
			// time's width, so the two cannot overlap.
			int timeWidth = g.getFont().stringWidth(time);
			g.drawString(time, getWidth() - 6 - timeWidth,
				timeRect.y, Graphics.LEFT|Graphics.TOP);
			
			g.drawString(StrFmt.trim(g.getFont(), currentSong.name, getWidth() - 20 - timeWidth), 
					trackNamePos.x, 
					trackNamePos.y,
					Graphics.LEFT|Graphics.TOP);
			
		}
		
		paintProgress(g);

		// The banner and the volume control share the banner row; only one of them is drawn.
		if(this.getVolumeControl() == null) {

			Image img_rvpv_banner = LayoutMgr.img_rvpv_banner;
			if(specialPage != null) {
				img_rvpv_banner = Image.createImage(specialPage.imagePV, 0, specialPage.imagePV.length);
			}
			g.drawImage(img_rvpv_banner, (getWidth() - img_rvpv_banner.getWidth())/2,
					bannerPos.y, 0);
			// The DOWN highlight is drawn over the banner, since DOWN opens the special page the
			// banner shows.
			if(navKey >= 0 && navKey == Canvas.DOWN) {
				g.drawImage(LayoutMgr.img_rvpv_down_p, (getWidth() - LayoutMgr.img_rvpv_down_p.getWidth())/2,
						bannerPos.y, 0);
			}

		}
		
		if(this.getVolumeControl() != null) {
			
			this.getVolumeControl().setVerticalPosition(bannerPos.y);
			this.getVolumeControl().paint(g);
			
		}
		
		// The pad base is drawn first, then at most one highlighted direction matching navKey.
		g.drawImage(LayoutMgr.img_pv_nav_base, navBasePos.x, navBasePos.y, 0);
		if(navKey >= 0) {
			if(navKey == Canvas.LEFT) {
				g.drawImage(LayoutMgr.img_pv_nav_left, navLeftPos.x, navLeftPos.y, 0);
			}
			if(navKey == Canvas.RIGHT) {
				g.drawImage(LayoutMgr.img_pv_nav_right, navRightPos.x, navRightPos.y, 0);
			}
			if(navKey == Canvas.DOWN) {
				g.drawImage(LayoutMgr.img_rvpv_nav_down, navDownPos.x, navDownPos.y, 0);
			}
			if(navKey == Canvas.UP) {
				g.drawImage(LayoutMgr.img_rvpv_nav_up, navUpPos.x, navUpPos.y, 0);
			}
			if(navKey == Canvas.FIRE) {
				g.drawImage(LayoutMgr.img_pv_nav_fire, navFirePos.x, navFirePos.y, 0);
			}
		}
		// The play image shows only when STOPPED; every other status shows pause.
		if(this.abstractPlayer.getStatus() == AbstractPlayer.STOPPED) {
			g.drawImage(LayoutMgr.img_rvpv_play, playButtonPos.x, playButtonPos.y, 0);
		}
		else {
			g.drawImage(LayoutMgr.img_rvpv_pause, playButtonPos.x, playButtonPos.y, 0);
		}
		// Runs last, so whatever BaseView draws lands above the player graphics.
		super.paint(g);
		
	}
	

	/**
	 * Blocks the calling thread for 250 ms so the key highlight stays visible, then clears navKey
	 * and repaints without it.
	 */
	public void sleep_paint() {
		
		try {
			Thread.sleep(250);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		navKey = -1;
		this.repaint();			
	
	}
	
	public void doKeyPressed(int code) {

		int iButton = 0;

		try {
			// If getGameAction throws, iButton stays 0, which matches no direction below, so only
			// the raw key codes can act.
			iButton = this.getGameAction(code);
		} catch (Exception e) {
		}
		
		navKey = iButton;
		// serviceRepaints forces the highlight onto the screen before the action below runs.
		this.repaint();
		this.serviceRepaints();

		if (iButton == UP) {

			this.showVolumeControl();

		} else if (iButton == DOWN) {

			this.midlet.switchToSpecial(this.specialPage);
			
		} else if (iButton == FIRE || code == -100) {

			handleOption(0);

		} else if (iButton == LEFT || code == -102) {

			handleOption(1);

		} else if (iButton == RIGHT || code == -101) {

			handleOption(2);

		}
		
		sleep_paint();
		
	}
	
	private void showInfoAlert(String title, String text, AlertType atype)
	{
		Alert alert=new Alert(title, text, null, atype);
		alert.setString(text);
		Display.getDisplay(midlet).setCurrent(alert);
	}
	
	private void cleanRmsStores(){
		
		// listRecordStores returns null when the suite owns no stores; that branch reports "Ok".
		String[] stores=RecordStore.listRecordStores();
		boolean failed=false;
		
		if (stores!=null){
			for (int i=0;i<stores.length;i++){
				String name=stores[i];
				// Only stores whose names start with "MP" are deleted. A failed delete shows an
				// alert and the loop carries on; "Ok" is shown only when none failed.
				if (name.startsWith("MP"))
				{
					try{
						RecordStore.deleteRecordStore(name);
					} catch ( Exception ex ) {
						failed=true;
						showInfoAlert("Clean rms","Error", AlertType.INFO);						
					}
				}
			}
			if (!failed) showInfoAlert("Clean rms", "Ok", AlertType.INFO);
		} else {
			showInfoAlert("Clean rms", "Ok" , AlertType.INFO);
		}
		
	}
	
	private void exportRmsStores(){
		
		// A single 10240-byte buffer is reused for copying every store.
		int BUFF_SIZE=10240;
		byte[] buff=new byte[BUFF_SIZE];
		
		String[] stores=RecordStore.listRecordStores();
		boolean failed=false;
		
		if (stores!=null){
			for (int i=0;i<stores.length;i++){
				String name=stores[i];
				if (name.startsWith("MP"))
				{
					RecordStore rs=null;
					FileConnection fc=null;
					DataOutputStream out=null;
					try{

						// Passing true creates the store if absent, though only listed names reach
						// here.
						rs=RecordStore.openRecordStore(name,true);

						if (rs.getNumRecords()>0)
						{
							// Only the first record is exported
							byte[] rec=rs.getRecord(1);
							
						    ByteArrayInputStream in=new ByteArrayInputStream(rec);
						    
						    // Each store is written to a file on the card root named after the
						    // store with ".xml" appended.
						    String fileName="file:///card/"+name+".xml";
						    fc=(FileConnection)Connector.open(fileName);
						    // An existing file is truncated so no old bytes remain past the new
						    // end. If exists or truncate throws, create is tried instead.
						    try {
						    	if(fc.exists()) {
						    		fc.truncate(0);
						    	}
						    	else {
						    		fc.create();
						    	}					    	
						    } catch (Exception ex) {
						    	fc.create();
						    }

						    out=fc.openDataOutputStream();

						    int nread=0;
						    // Copies in chunks of up to BUFF_SIZE bytes until the in-memory stream
						    // returns -1.
						    while((nread=in.read(buff))!=-1){
						  		out.write(buff,0,nread);
						    }
						    out.close();
						    fc.close();
							
						}

						rs.closeRecordStore();
						
					} catch ( Exception ex ) {
						// A failure in one store shows an alert, then each resource is closed in
						// its own try so one failing close does not skip the others. The loop goes
						// on with the next store.
						failed=true;
						showInfoAlert("Export rms","Error.", AlertType.INFO);						
						try { if (out!=null) out.close(); } catch (Exception e) {}
						try { if (fc!=null) fc.close(); } catch (Exception e) {}
						try { if (rs!=null) rs.closeRecordStore(); } catch (Exception e) {}
					}
				}
			}
			if (!failed) showInfoAlert("Export rms", "Ok" , AlertType.INFO);
		} else {
			showInfoAlert("Export rms", "Ok" , AlertType.INFO);
		}

		
	}
	
	public void optionsActionPerformed(int opCode) {
		
		if (opCode == Options.OP_PLAY_PLAYLIST) {
			
			this.dataManager.playPlaylist(null, true);
			
		} else if (opCode == Options.OP_GOTO_PLAYLIST) {
			
			this.dataManager.gotoPlaylist();
			
		} else if (opCode == Options.OP_AUTO_UPDATE) {
			
			this.midlet.um.onlineUpdate(midlet);
			
		} else if (opCode == OP_EXPORT) {
			
			exportRmsStores();
			
		} else if (opCode == OP_CLEAN) {
			
			cleanRmsStores();
			
		} else if (opCode == Options.OP_ADDTOPLAYLIST) {
			
			// Adds whatever the player is currently on, cast to MLSong, to the playlist.
			MLSong song = (MLSong) this.abstractPlayer.getCurrentPlayable();
			this.dataManager.getLibrary().addInPlayList(song, true);
			
		} else if (opCode == Options.OP_VOLUME_CONTROL) {
			
			showVolumeControl();
			
		} else if (opCode == Options.OP_SHUFFLE) { 
			
			this.abstractPlayer.setShuffle(true);
			midlet.smallAlert("Shuffle");
			
		} else if (opCode == Options.OP_UPDATE_TRACK) { 
			
			// Playback is stopped through the midlet's playview before the store update begins.
			midlet.playview.stopPlaying();
			
			// This path updates dataManager's library; the yesCommand path in commandAction uses
			// midlet.mlibrary.
			updateRms = new UpdateRMS(midlet, dataManager.getLibrary());
			updateRms.addEventListener(this);
			updateAlert = showAlert(this, 
					new Command[] { closeCommand }, 
					"3Player", 
					"Indlæser", 
					AlertPanel.TP_CANCEL|AlertPanel.OP_INDICATOR|AlertPanel.OP_MINSIZE|AlertPanel.OP_NOTITLE);
			updateRms.start();
			
		}
		
	}
	
	public void commandAction(Command c, Displayable d) {

		// Every command first resets the options menu focus.
		optionsMenu.resetFocus();
		
		if (c == cmOpzioni || c == cmAnnulla) {
			
			super.commandAction(c, d);
			
		} else if (c == this.musicStoreCommand) {
			
			// An open options menu is hidden before switching to the music list view.
			if (this.optionsMenuON()) {
				this.hideOptionsMenu();
			}
			this.midlet.setView(midlet.getListView("MusicListView"));
			
		} else if(c == exitCommand) {
			
			this.midlet.exit();
			
		} else if (c == cmInfoOk) {
			
			this.midlet.setView(this);
			
		} else if (c == closeCommand) {
			
			// updateRms was set either by OP_UPDATE_TRACK or by the yesCommand path below.
			updateRms.setAbort();
			
		} else if (c == yesCommand) {
			
			midlet.playview.stopPlaying();
			
			updateRms = new UpdateRMS(midlet, midlet.mlibrary);
			// The listener and the alert are set up before start so no progress events are lost.
			updateRms.addEventListener(this);
			
			updateAlert = showAlert(this, 
					new Command[] { closeCommand }, 
					"3Player", 
					"Indlæser", 
					AlertPanel.TP_CANCEL|AlertPanel.OP_INDICATOR|AlertPanel.OP_MINSIZE|AlertPanel.OP_NOTITLE);
			updateRms.start();
			
		}
		
	}
	
	public Vector getContextMenuItems() {

		// Items appear in insertion order: help, go to playlist, shuffle when allowed, then about.
		Vector menuItems = new Vector();

		menuItems.addElement(Options.MI_HELP);

		this.dataManager.getLibrary().getPlayList();
		Vector songs = this.abstractPlayer.getList();
		
		menuItems.addElement(Options.MI_GOTO_PLAYLIST);
		
		// Shuffle is offered only when the player holds a non-empty list.
		if (songs != null && songs.size() > 0) {
			
			menuItems.addElement(Options.MI_SHUFFLE);
			
		}
		
		menuItems.addElement(Options.MI_ABOUT);
		
		this.abstractPlayer.getCurrentPlayable();
		
		return menuItems;
		
	}

	public String getViewType() {
		
		return "PLAYER";
		
	}

	public void playableChanged(MLItem mli) {

		// A new track resets the time state the same way setList does, then repaints at once.
		currentSong = (MLSong) mli;
		
		durationMicros = -1;
		elapsedMicros = 0;
		
		this.repaint();
		this.serviceRepaints();
		
	}

	public void playerStatusChanged(int iStatus) {

		if (iStatus == AbstractPlayer.SONG_ENDED) {		// End of media
			
			// Makes paintProgress fill the whole bar and draw the right end cap.
			this.elapsedMicros = this.durationMicros;
			
		} else if (iStatus == AbstractPlayer.PLAYING) {		// Playing
			
			// Synchronized with the exit block of run, so two callers cannot both find the field
			// null and start two pollers.
			synchronized (this) {
				if (this.progressThread == null) {
					
					this.progressThread = new Thread(this);
					this.progressThread.setPriority(Thread.MIN_PRIORITY);
					this.progressThread.start();
					
				}
			}
			
			midlet.getListView("MusicListView");
			
		} else if (iStatus == AbstractPlayer.LOADING) {		// Loading
			
			// TP_FOREVER keeps the alert up until the block below or playerException removes it.
			loadingAlert = showAlert("3Player", 
					"Henter...",
					AlertPanel.TP_FOREVER|AlertPanel.OP_ANIMATE|AlertPanel.OP_NOTITLE|AlertPanel.OP_MINSIZE|AlertPanel.OP_INDICATOR, 
					0);
			
		}

		// The loading alert stays up only while the status is LOADING. Any other status removes it.
		if (iStatus != AbstractPlayer.LOADING && loadingAlert != null) {
			
			killAlert(loadingAlert);
			loadingAlert = null;
			
		}
		
		this.repaint();
		this.serviceRepaints();

	}

	public void playerException(Exception ex) {
		
		if (loadingAlert != null) {
			
			killAlert(loadingAlert);
			loadingAlert = null;
			
		}
		
		// A null message shows nothing; only the missing-file case offers the update prompt.
		String message = ex.getMessage();
		// A missing file is reported by a message that starts with "file" or ends with "bad url".
		if (message != null && (message.endsWith("bad url") || message.startsWith("file"))) {
			
			showAlert(this, 
					new Command[] { noCommand, yesCommand }, 
					"3Player", 
					"Sang ikke fundet. Vil du opdatere listen", 
					AlertPanel.TP_YESNO|AlertPanel.OP_NOTITLE|AlertPanel.OP_MINSIZE);
	
		}
		
	}

	public void durationUpdated(long duration) {

		// A value that is not a whole multiple of 1000 is taken as milliseconds and scaled.
		// Example: 215345 becomes 215,345,000 µs, while 215,000,000 is kept as is.
		if(duration % 1000 > 0) {
			duration*=1000;
		}

		this.durationMicros = duration;
		// A duration of zero or less sets elapsedMicros to -1, which makes paintProgress skip the
		// fill.
		if (this.durationMicros <= 0) {
			this.elapsedMicros = -1;
		}
		
		this.repaintProgressAndTime();
		
	}

	public MLSong getCurrentSong() {

		return (MLSong) this.abstractPlayer.getCurrentPlayable();
	}

	public void prev()  {

		try {
			this.abstractPlayer.prev();
		} catch (Exception ex) {}
		
	}

	public void next() {

		try {
			this.abstractPlayer.next();
		} catch (Exception ex) {}
		
	}

	public void run() {

		// Polls the elapsed time once a second for as long as the status is PLAYING.
		int status = this.abstractPlayer.getStatus();

		while (status == AbstractPlayer.PLAYING) {

			// The elapsed time comes from the player, and only the bar and time areas are
			// repainted.
			elapsedMicros = this.abstractPlayer.getElapsed();

			this.repaintProgressAndTime();

			try {

				Thread.sleep(1000);

			} catch (InterruptedException e) {
			}

			status = this.abstractPlayer.getStatus();

		}

		// Clearing the field lets playerStatusChanged start a new thread later. Playing again while
		// this loop was ending found the field still set, so a new thread is started here for it.
		synchronized (this) {
			this.progressThread = null;
			if (this.abstractPlayer.getStatus() == AbstractPlayer.PLAYING) {
				this.progressThread = new Thread(this);
				this.progressThread.setPriority(Thread.MIN_PRIORITY);
				this.progressThread.start();
			}
		}
		
	}
	
	/**
	 * Repaints only the progress bar and the time rectangle, and serviceRepaints paints them
	 * before returning. run calls this once a second.
	 */
	public void repaintProgressAndTime() {
		
		this.repaint(
				progressPos.x, 
				progressPos.y, 
				LayoutMgr.img_pv_prog_bkg.getWidth(), 
				LayoutMgr.img_pv_prog_bkg.getHeight());
		
		this.repaint(
				this.timeRect.x, 
				this.timeRect.y, 
				this.timeRect.width, 
				this.timeRect.height);
		
		this.serviceRepaints();
		
	}
	
	public final void paintProgress(Graphics g) {

		g.drawImage(LayoutMgr.img_pv_prog_bkg, progressPos.x, progressPos.y, Graphics.TOP | Graphics.LEFT );
		if (elapsedMicros >= 0 && durationMicros > 0) {
			
			g.drawImage(LayoutMgr.img_pv_prog_l, progressPos.x, progressPos.y, Graphics.TOP | Graphics.LEFT);
			
			int width = LayoutMgr.img_pv_prog_bkg.getWidth() - 8;
			int[] cols = {0xbbbbbb, 0xafbec6, 0x9cbccc, 0x99bed1, 0x92bcd1, 0x8bbbd1, 0x85b8d1, 0x7fb6d1 };
			// Example: a 108 px background gives width 100; with 30 s elapsed of 120 s, lenW = 100
			// * 30 / 120 = 25 px.
			int lenW = (int)(width * elapsedMicros / durationMicros);
			
			// Fills one-pixel rows, each with its own colour from cols, inset 4 px from the left
			// and 1 px from the top.
			for (int i = 0; i < (LayoutMgr.img_pv_prog_bkg.getHeight() - 2); i++) {
				g.setColor(cols[i]);
				g.fillRect(progressPos.x + 4, progressPos.y + 1 + i, lenW, 1);
			}
			
			// The right cap appears once elapsed reaches the duration, as set on SONG_ENDED.
			if (elapsedMicros >= durationMicros) {
				g.drawImage(LayoutMgr.img_pv_prog_r,
						progressPos.x + LayoutMgr.img_pv_prog_bkg.getWidth() - 4,
						progressPos.y, 
						Graphics.TOP | Graphics.LEFT);
			}
			
		}

	}

	/**
	 * Forwards the percentage to the update alert; codeError is not used.
	 */
	public void checkProgressChanged(int codeError, int prcDone) {
		if(updateAlert != null) {
			updateAlert.setValue(prcDone);
		}
	}

	/**
	 * Completion and error both just close the update alert.
	 */
	public void checkCompleted(int iCode) {
		killAlert(updateAlert);
	}

	public void checkError(int iCode) {
		killAlert(updateAlert);
	}

}
