/*
 * Base full-screen canvas for the player's views: it paints a soft-key menu bar and lays an
 * options menu, a stack of alert panels or a volume panel over the subclass's content. Every key
 * press passes through handleKey, which gives it first to the volume panel, then to the active
 * alert, then to the soft keys and the open options menu. Only keys none of these consume reach
 * the subclass's doKeyPressed. Commands live in the custom menu bar, and each alert pushes its own
 * commands there until it closes. The volume level and the active player are static, so every view
 * shares them.
 */
package bwb.mp.ui;

import bwb.mp.MPMidlet;
import bwb.mp.conf.PlayerConstants;
import bwb.mp.library.CheckSongs;
import bwb.mp.library.CheckSongsEventListener;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class BaseView extends Canvas implements CommandListener, MessageListener, CheckSongsEventListener, PlayerConstants{

	public AlertPanel progressAlert;
	
	/**
	 * Raw key codes, which handleKey compares directly instead of going through game actions.
	 */
	public static int
		KEY_SOFT_LEFT = -6,
		KEY_SOFT_RIGHT = -7,
		KEY_VOLUME_UP = -13,
		KEY_VOLUME_DOWN = -14,
		KEY_CANCEL = -8;
	
	// Command costants
	public Command cmSfoglia;
    public Command cmOpzioni;
    public Command cmAnnulla;
    public Command cmExit;
    public Command cmInfoOk;
    public Command cmAlert;
    /**
     * Static close command shared by all views; commandAction answers it by aborting any running
     * song check and showing this view again.
     */
    private static Command cmClose = new Command("Luk", Command.STOP, 1);
    
    public MPMidlet midlet;
    
    public CheckSongs checkSongs = null;
    
    private VolumePanel volumePanel = null;
    
    private CommandListener commandListener;
    
	/**
	 * Static so that a volume change made from any view reaches the same player.
	 */
	public static Player activePlayer = null;
    /**
     * Shared level from 0 to 100, kept even when there is no player.
     */
    private static int volume = 60;
    public static boolean syncDeviceVolume = true;
    
    /**
     * Number of presses from silence to full volume; each press moves the level by 100 /
     * volumeStep, which is 10 with this value.
     */
    private int volumeStep = 10;
    
    /**
     * The alert now shown and receiving keys; any alerts it covers wait in alertStack.
     */
    public AlertPanel activeAlert = null;
    
    public Stack alertStack = new Stack();

	public final Menu optionsMenu = new Menu(this);
    public final MenuBar menuBar = new MenuBar(this, this);

    /**
     * True while the options menu is open; the bar then shows cmAnnulla in place of cmOpzioni.
     */
    private boolean optionsMenuShown = false;
    
	public BaseView()
	{
		// Full-screen mode hides the platform's command area, which is why menuBar paints the
		// commands instead.
		setFullScreenMode(true);
		
		cmSfoglia = new Command("3Music Store", Command.ITEM, 99);
		cmOpzioni = new Command("V\u00e6lg", Command.SCREEN, 1);
        cmAnnulla = new Command("Luk", Command.SCREEN, 1);
        cmInfoOk = new Command("Ok", Command.SCREEN, 1);
        
	}
	
	public BaseView(MPMidlet midlet)
	{
		this();
		this.midlet = midlet;
	}

	public MPMidlet getMidlet() {
		return midlet;
	}
	
	/**
	 * handleKey calls this listener itself when a soft key is pressed and no alert or volume panel
	 * is open.
	 */
	public void setCommandListener(CommandListener l) {
		commandListener = l;
	}
	
	/**
	 * Commands go to the custom menu bar, since full-screen mode hides the system command area.
	 */
	public void addCommand(Command cmd) {
		menuBar.addCommand(cmd);
	}
	public void removeCommand(Command cmd) {
		menuBar.removeCommand(cmd);
	}
	
	/**
	 * Reports only the area above the menu bar, so subclasses lay out content without covering it.
	 * menuBar is still null if this runs before the field initializers, for example from the
	 * superclass constructor, and the full height is returned then.
	 */
	public int getHeight() {
		int h = super.getHeight();
		
		if(menuBar == null) {
			return h;
		} else {
			return h - menuBar.getHeight();
		}
	}
	
	public int getWidth(){
		return super.getWidth();
	}
	/**
	 * Final so every key goes through handleKey first; subclasses override doKeyPressed and
	 * receive only unconsumed keys.
	 */
	public final void keyPressed(int keyCode)
	{
		if(handleKey(keyCode) == false) 
			doKeyPressed(keyCode);
	}

	// keyPressed template method
	public void doKeyPressed(int keyCode) {
	}

	// allow key events to be handled internally by other logic
	public final boolean handleKey(int keyCode) {
		// Returns true when an overlay or a soft key consumed the key, and false when it should
		// reach doKeyPressed.
		boolean r = true;

		// hook volume panel
		if(volumePanel != null) {
			// While the volume panel is open it takes every key, the soft keys included.
			volumePanel.keyPressed(keyCode);
		} else if (activeAlert != null) {
			// hook alerted command
			if(keyCode == KEY_SOFT_LEFT && menuBar.getCommandCount() > 1)
				activeAlert.commandAction(menuBar.getCommandAt(1), this);
			else if(keyCode == KEY_SOFT_RIGHT && menuBar.getCommandCount() > 0)
				activeAlert.commandAction(menuBar.getCommandAt(0), this);
			// pass down to dialog
			else
				activeAlert.keyPressed(keyCode);
		} else {
			// The left soft key fires the command at index 1 and the right soft key the one at
			// index 0; the count checks stop a bar with a single command from being read past its
			// end. An open alert gets the same mapping, but it is sent to the alert's own
			// commandAction.
			if(keyCode == KEY_SOFT_LEFT && menuBar.getCommandCount() > 1 && commandListener != null) {
				commandListener.commandAction(menuBar.getCommandAt(1), this);
			} else if(keyCode == KEY_SOFT_RIGHT && menuBar.getCommandCount() > 0) {
				commandListener.commandAction(menuBar.getCommandAt(0), this);
			} else if(optionsMenuShown) {
				// getGameAction may throw for a code with no game action; gameAction then stays 0,
				// matches no case, and the key is still consumed.
				int gameAction = 0;
				try {
					gameAction = getGameAction(keyCode);
				} catch(Exception e) {
				}
				switch(gameAction) {
				case Canvas.UP:
					optionsMenu.selectPrev();
					break;
				case Canvas.DOWN:
					optionsMenu.selectNext();
					break;
				case Canvas.FIRE:
					// The menu closes and the options label returns before the action runs, so an
					// action that opens a view or an alert starts from the normal bar.
					optionsMenuShown = false;
					removeCommand(cmAnnulla);
					addCommand(cmOpzioni);
					// handleOption takes the system codes; any other code goes to the subclass's
					// optionsActionPerformed.
					if(!handleOption(optionsMenu.getSelectedCode())) {
						optionsActionPerformed(optionsMenu.getSelectedCode());
					}
					break;
				}
				// Repaints after every key while the menu is open, so the highlight follows
				// selectPrev and selectNext.
				repaint();
			} else {
				r = false;
			}
		}

		return r;
	}

	public static boolean isSoftKey(int keyCode) {
		return keyCode == KEY_SOFT_LEFT || keyCode == KEY_SOFT_RIGHT;
	}

	/**
	 * True while any overlay is open, not only the options menu.
	 */
	public boolean optionsMenuON() {
		return optionsMenuShown || activeAlert != null || volumePanel != null;
	}
	
	public void hideOptionsMenu() {
		if(optionsMenuShown) {
			menuBar.replaceCommand(cmAnnulla, cmOpzioni);
			optionsMenuShown = false;
			repaint();
		}
	}
	
	/**
	 * The menu bar is drawn first, then at most one overlay. A volume panel in owner-draw mode is
	 * skipped here, so the alert or the options menu is drawn in its place.
	 */
	public void paint(Graphics g)
	{
		menuBar.paint(g);

		if(volumePanel != null && volumePanel.getOwnerDraw() == false) {
			volumePanel.paint(g);
		} else {
			if(activeAlert != null)
				activeAlert.paint(g);
			else if(optionsMenuShown)
				optionsMenu.paint(g);
		}

	}
	
	// Load Image method
	public Image loadImgResource(String imgPath) {
		// Returns null when the image cannot be loaded, so callers must check the result.
		try {
			return Image.createImage(imgPath);
		} catch(Exception e) {

		}
		return null;
	}
	
	

	public void optionsActionPerformed(int code)
	{
	}

	/**
	 * Returns true for a system code handled here, so the subclass hook is skipped.
	 */
	private boolean handleOption(int code) {
		if(code == Options.OP_ABOUT) {
			About about = new About(midlet, this, new Command[] {cmInfoOk});
			midlet.setView(about);
			return true;
		} else if (code == Options.OP_MINIMIZE) {
			// Passing null to setCurrent asks the platform to send the application to the
			// background.
			midlet.getDisplay().setCurrent(null);
			return true;
		} else if (code == Options.OP_KEY_LOCK) {
			// The key lock is an alert panel, so it goes on the alert stack and takes keys until
			// it is killed.
			KeyLockPanel keyLock = new KeyLockPanel(this);
			keyLock.setAlertListener(this);
			pushPanel(keyLock);
			return true;
		} else if (code == Options.OP_EXIT) {
			midlet.exit();
			return true;
		} else if (code == Options.OP_HELP) {
			showAlert("Hj\u00e6lp", "3Player\n3Playeren er en mp3-afspiller i din 3Mobil. Her kan du afspille og streame din yndlingsmusik, men ogs\u00e5 lytte til 3\u2019s OnAir-kanaler. Med et tryk p\u00e5 knappen kommer du fra 3Playeren til 3MusicStore. Herfra kan du downloade og streame sange fra 3\u2019s musikarkiv. Du har hundredetusindevis af sange at v\u00e6lge i mellem. Det er ogs\u00e5 i 3MusicStore, at du finder din favoritkanal blandt 3OnAir-kanalerne.\n\nBetjening af 3Player\nDen virtuelle knap som vises p\u00e5 sk\u00e6rmen repr\u00e6senterer de navigationsknapper, som du har p\u00e5 din 3Mobil. Valgmulighederne nederst p\u00e5 sk\u00e6rmen styres af de to knapper \u00f8verst oppe p\u00e5 mobilen. (Herefter h\u00f8jre- og venstre valgknap) Med pil op justerer du volumen, mens pil ned leder dig videre til aktuelle kampagnebannere og indgangen til 3MusicStore.\n\nAfspil sange\nMed midterknappen kan du afspille sange fra playlister eller starte en af de mange 3OnAir-kanaler. Du anvender samme knap for at \u201dpause\u201d en sang.\n\nSkifte mellem sange\nMed h\u00f8jreknapen skifter du til n\u00e6ste sang i din playliste og med venstreknappen g\u00e5r du tilbage til forrige sang i din playliste.\n\nJuster volumen\nVed at trykke p\u00e5 op-knappen kan du justere volumen. N\u00e5r volumstatus viser sig, skal du bruge venstreknappen for at skrue volumen ned og h\u00f8jreknappen for at skrue volumen op. \n\nLuk tjenesten\nHvis du \u00f8nsker at lukke 3Playeren trykker du p\u00e5 \u201dV\u00e6lg\u201d med venstre valgknap og v\u00e6lger herefter alternativet \u201dAfslut\u201d\n\nHent sange i 3MusicStore\nHvis du ikke har nogen sange i din playliste kan du hente dem i 3MusicStore. Den h\u00f8jre valgknap leder dig hen til 3MusicStore. Her kan du se hvilke sange, som du kan k\u00f8be, samt dine allerede indk\u00f8bte sange.\n\n3MusicStore\nN\u00e5r du er i din 3Player trykker du p\u00e5 h\u00f8jre valgknap for at komme til 3MusicStore.\n\nS\u00f8g\nI 3MusicStore kan du s\u00f8ge p\u00e5 sange ved hj\u00e6lp af forskellige kategorivalg som fx: kunstner, album, genre eller direkte p\u00e5 sangtitler. Du foretager valget ved at trykke p\u00e5 h\u00f8jrekanppen, n\u00e5r du st\u00e5r i kategorien. N\u00e5r du skal v\u00e6lge indenfor en kategori, kan du benytte dig at mobilens bogstavtastatur. Eksempelvis kan du trykke to gange p\u00e5 tasten med nummer 2 for at s\u00f8ge p\u00e5 bogstav B \u2013 pr\u00e6cis som n\u00e5r du skriver en SMS. Du g\u00e5r ind p\u00e5 et valgfrit s\u00f8geresultat ved at trykke p\u00e5 h\u00f8jreknappen eller midterknappen.\n\nV\u00e6lg sang\nN\u00e5r du finder en sang som du \u00f8nsker at downloade, trykker du p\u00e5 midterknappen eller h\u00f8jreknappen. Her kan du v\u00e6lge om du vil downloade sangen eller tilf\u00f8je den til din Online playliste (dvs. streame sangen). For at downloade sangen trykker du p\u00e5 h\u00f8jreknappen eller midterknappen. Den pris, som du skal betale, er den som ikke st\u00e5r anf\u00f8rt i parantes. N\u00e5r download er klar kan du v\u00e6lge at tilf\u00f8je sangen til din lokale playliste (3Playlist Offline) ved at trykke p\u00e5 h\u00f8jre valgknap.\n\n\u00d8nsker du i stedet at tilf\u00f8je sangen til din playliste (3Playlist Online) s\u00e5 kan du se dem ved at trykke p\u00e5 h\u00f8jre- eller midterknappen. Du kan v\u00e6lge den specifikke liste ved igen at trykke p\u00e5 h\u00f8jre- eller midterknappen.\n\nFarvekoder\nKategorierne har forskellige farver alt efter hvor mange sange du har downloadet til din 3Mobil indenfor en specifik kategori. Hvid betyder at du ikke ejer nogen sange i kategorien. Bl\u00e5 betyder at du ejer nogle sange indenfor en given kategori. Sort betyder at du ejer alle sangene i kategorien. Sorte sange betyder at du allerede har downloadet dem og hvide sange betyder at du endnu ikke har downloadet dem.\n\nPlaylister\nI 3MusicStore finder du sange som du b\u00e5de kan downloade og streame. Du kan v\u00e6lge at tilf\u00f8je hver sang i en Online Playlist eller en Offline Playlist.\nFra Online Playlisten kan du streame dine sange. Det er gratis at tilf\u00f8je sange i disse playlister for 3Musik-abonnenter. \nDu kan v\u00e6lge at tilf\u00f8je alle dine downloadede sange til din Offline Playliste. Denne Playliste kan afspilles selv n\u00e5r du ikke har 3G-d\u00e6kning, eksempelvis n\u00e5r du er i udlandet eller ombord p\u00e5 et fly. I 3MusicStore finder du ogs\u00e5 3OnAir-kanalerne som streamer musik for enhver smag.", AlertPanel.TP_OK | AlertPanel.OP_MINSIZE, 0);
			return true;
		}
		return false;
	}

	/**
	 * Subclasses return their own menu items; null here leaves only the system items.
	 */
	public Vector getContextMenuItems()
	{
		return null;
	}

	/**
	 * Subclasses name their view type; the value "PLAYER" puts the volume panel in owner-draw
	 * mode.
	 */
	public String getViewType()
	{
		return null;
	}

	public void commandAction(Command cmd, Displayable d)
	{
		// Commands are ignored while an alert is shown, since the alert takes the soft keys
		// itself.
		if(activeAlert != null) return;

		if(cmd == cmOpzioni) {
			// The menu is rebuilt each time it opens: the view's items, then the system items
			// appended, then the whole list reordered by Options.arrangeItems.
			optionsMenu.setItems(getContextMenuItems());
			optionsMenu.addItems(getSystemMenuItems());
			optionsMenu.setItems(Options.arrangeItems(optionsMenu.getItems()));
			optionsMenuShown = true;
			removeCommand(cmOpzioni);
			addCommand(cmAnnulla);
			repaint();
		} else if(cmd == cmAnnulla) {
			hideOptionsMenu();
		} else if(cmd == cmClose) {
			if(checkSongs != null)
				checkSongs.abort();
			midlet.setView(this);
			repaint();
		}
	}
	
	/**
	 * Each overload builds a panel, sets its timeout, makes this view its listener and pushes it
	 * over any current alert; the overload without a timeout argument uses -1.
	 */
	public AlertPanel showAlert(String caption, String text, int type, int timeout) {
		AlertPanel alert = new AlertPanel(this, caption, text, type);
		alert.setTimeout(timeout);
		alert.setAlertListener(this);
		pushPanel(alert);
		return alert;
	}

	public AlertPanel showAlert(CommandListener listener, Command[] cmds, String caption, String text, int type) {
		AlertPanel alert = new AlertPanel(this, listener, cmds, caption, text, type);
		alert.setTimeout(-1);
		alert.setAlertListener(this);
		pushPanel(alert);
		return alert;
	}

	public AlertPanel showAlert(CommandListener listener, Command[] cmds, String caption, String text, int type, int timeout) {
		AlertPanel alert = new AlertPanel(this, listener, cmds, caption, text, type);
		alert.setTimeout(timeout);
		alert.setAlertListener(this);
		pushPanel(alert);
		return alert;
	}
	
	/**
	 * Calls alertPanelClosed after kill so the panel leaves the stack and the bar. A second call
	 * for the same panel finds it neither stacked nor active and does nothing.
	 */
	public void killAlert(AlertPanel panel) {
		if(panel == null)
			return;
		panel.kill();
		alertPanelClosed(panel);
	}
	
	private void showPanel(AlertPanel panel) {
		activeAlert = panel;
		// The alert's commands are pushed onto the menu bar and popped by restoreCommands when the
		// last alert closes. They go first: show() may start a thread that closes the panel at once.
		menuBar.pushCommands(panel.getCommands());
		panel.show();
		repaint();
	}
	/**
	 * Synchronized with alertPanelClosed, because panels may be closed from another thread.
	 */
	private synchronized void pushPanel(AlertPanel panel) {
		if(activeAlert != null)
			alertStack.push(activeAlert);
		showPanel(panel);
	}

	public synchronized void alertPanelClosed(AlertPanel panel) {
		// Removes the panel even if it is buried in the stack. When the shown panel closes and
		// panels remain, the most recently stacked one is shown again.
		alertStack.removeElement(panel);
		// Example: with A shown, pushing B stacks A and pushing C stacks B; closing C shows B
		// again with its commands pushed anew, and closing B then shows A.
		if(panel == activeAlert && alertStack.size() > 0) {
			showPanel((AlertPanel)alertStack.pop());
		} else if(panel == activeAlert) {
			activeAlert = null;
			menuBar.restoreCommands();
			repaint();
		}
	}
	/**
	 * These three callbacks let an open alert change its commands on the menu bar while it is
	 * shown.
	 */
	public void alertCommandReplaced(Command oldCmd, Command newCmd) {
		menuBar.replaceCommand(oldCmd, newCmd);
		repaint();
	}

	public void alertCommandRemoved(Command cmd) {
		menuBar.removeCommand(cmd);
		repaint();
	}

	public void alertCommandAdded(Command cmd) {
		menuBar.addCommand(cmd);
		repaint();
	}

	public void showVolumeControl() {
		if(volumePanel == null) {
			volumePanel = new VolumePanel(this);
			// Owner draw is chosen only for the player view, which paints the panel itself; paint
			// here then skips it.
			volumePanel.setOwnerDraw("PLAYER".equals(getViewType()));
			volumePanel.setAlertListener(this);
			// An empty command set clears the soft-key labels while the panel is open;
			// volumePanelClosed pops it.
			menuBar.pushCommands(new Vector());
			repaint();
		}
	}
	
	public VolumePanel getVolumeControl() {
		return volumePanel;
	}
	
	public void volumePanelClosed(VolumePanel panel) {
		volumePanel = null;
		menuBar.restoreCommands();
		repaint();
	}
	public void setActivePlayer(Player p) {
		activePlayer = p;
	}
	
	public int getVolume() {
		return volume;
	}
	
	public int getDeviceVolume() {
		// Returns -1 with no player, a closed or unrealized player, or no VolumeControl.
		if(activePlayer != null && activePlayer.getState() >= Player.REALIZED) {
			VolumeControl cvol = (VolumeControl)activePlayer.getControl("VolumeControl");
			if(cvol != null) {
			  return cvol.getLevel();
			}
		}
		return -1;
	}
	
	public void setVolume(int level) {
		volume = level;
		
		// The device level changes only when syncing is on and the player is not closed; otherwise
		// only the stored value changes.
		if(syncDeviceVolume == true
				&& activePlayer != null && activePlayer.getState() != Player.CLOSED) {
			VolumeControl cvol = (VolumeControl)activePlayer.getControl("VolumeControl");
			
			if(cvol != null) {
				cvol.setLevel(volume);
			}
		}
	}
	public void volumeUp() {
		int vol = getVolume();
				
		// With volumeStep 10 each press adds 10; from 95 the sum is 105, which is clamped to 100.
		vol += 100 / volumeStep;
		
		if(vol > 100)
			vol = 100;
			
		setVolume(vol);
	}
	public void volumeDown() {
		int vol = getVolume();
		
		// Subtracts the same step; from 5 the result is -5, which is clamped to 0.
		vol += (0 - 100 / volumeStep);
		
		if(vol < 0)
			vol = 0;
			
		setVolume(vol);
	}
	
	public int getVolumeStep() {
		return volumeStep;
	}

	/**
	 * Key lock, minimize and exit are always offered; track update is offered only when the midlet
	 * has the shop data manager.
	 */
	public Vector getSystemMenuItems() {
		Vector items = new Vector();
		
		items.addElement(Options.MI_KEY_LOCK);
		if(midlet.hasDataManager(MPMidlet.MOD_SHOP)) {
			items.addElement(Options.MI_UPDATE_TRACK);
		}
		items.addElement(Options.MI_MINIMIZE);
		items.addElement(Options.MI_EXIT);
		
		return items;
	}

	public void hideNotify() {
		
	}
    
	public void checkProgressChanged(int progress) {
		progressAlert.setValue(progress);
	}
	
	/**
	 * Completion and error both close the progress alert and clear the field; an error is then
	 * reported through the midlet.
	 */
	public void checkCompleted(boolean newItems) {
		this.killAlert(progressAlert);
		progressAlert = null;
	}

	public void checkError(String error) {
		this.killAlert(progressAlert);
		progressAlert = null;
		midlet.error(error);
	}


}
