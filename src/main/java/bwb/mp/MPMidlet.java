/*
 * Main MIDlet that wires the player UI together. The constructor runs Init.checkRMS, loads layout
 * images, builds the list frame, update manager and music library, registers the shop and radio
 * data managers by class name and opens the home screen. Screen changes go through setView, which
 * remembers the last BaseView and the last view of type PLAYER; the alert, confirm and message
 * helpers draw on that remembered view. startApp shows a play view on first start, pauseApp closes
 * both players, and destroyApp saves the update configuration.
 */
package bwb.mp;

import bwb.mp.conf.Configuration;
import bwb.mp.conf.UpdateManager;
import bwb.mp.init.Init;
import bwb.mp.library.MLibrary;
import bwb.mp.library.MSPage;
import bwb.mp.listview.LvFrame;
import bwb.mp.listview.PObject;
import bwb.mp.playerview.AbstractPlayView;
import bwb.mp.playerview.PlayView;
import bwb.mp.radioview.RadioView;
import bwb.mp.ui.AlertPanel;
import bwb.mp.ui.BaseView;
import bwb.mp.ui.LayoutMgr;

import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MPMidlet extends MIDlet {
	public Display display;
	public PlayView playView;
	public LvFrame lvFrame;
	/**
	 * Last BaseView passed to setView; it stays null until one is shown, which lets startApp tell
	 * a first start from a resume.
	 */
	public BaseView lastAppDisplayable = null;
	/**
	 * Last shown BaseView whose view type is "PLAYER", reused by setLastPlayView.
	 */
	public BaseView lastPlayerView = null;

	public static String SC_MSTORE = "Music Store";
	public static String MOD_SHOP = "";
	public static String MOD_RADIO = "";

	// Updater
	public UpdateManager um;
	/**
	 * Set by UpdateManager.checkUpdate once an online check has run, so later autoUpdate calls do
	 * nothing.
	 */
	public boolean autoupdateReqDone = false;

	public MLibrary mlibrary = null;
	public PlayView playview = null;
	public RadioView radioview = null;
	public LayoutMgr layoutMgr = new LayoutMgr();
	
	public boolean online =  false;

	public MPMidlet() {

		Init.checkRMS();

		MOD_SHOP = "bwb.mp.listview.LvShopMgr";
		MOD_RADIO = "bwb.mp.listview.LvRadioMgr";

		layoutMgr.loadImages();

		
		lvFrame = new LvFrame(this);

		display = Display.getDisplay(this);
		
		um = new UpdateManager(this);
		mlibrary = new MLibrary(this);
		// Shopping list
		
		if(MOD_SHOP.length() > 0){
			lvFrame.addDataManager(MOD_SHOP);
		}
		
		if(MOD_RADIO.length() > 0){
			lvFrame.addDataManager(MOD_RADIO);
		}

		lvFrame.gotoHome();
		
	}

	/**
	 * Only checks that the name is non-empty, not whether it was registered: "x" gives true, ""
	 * gives false.
	 */
	public boolean hasDataManager(String className) {
		if(className.length() > 0){
			return true;
		}
		
		
		return false;
	}

	public void startApp() {
		// On the first start a play view is shown; on a resume only pauseApp runs, which closes
		// both players here but does nothing in the bootstrap subclass.
		if (lastAppDisplayable == null) {
			AbstractPlayView v = lvFrame.getPlayView();

			if(v == null){
				// Falls back to the library play view, then the radio view; the result is cast to
				// Canvas for setView.
				v = playview != null ? playview : radioview;
			}
			
			setView((Canvas) v);
		} else {
			pauseApp();
		}

	}

	public void autoUpdate() {
		if (!this.autoupdateReqDone) {
			um.bootstrapUpdate(lvFrame.isOnline());
		}
	}

	public boolean isOnline() {
		return online;
	}

	public void resetReqLastID() {
		mlibrary.resetReqLastID();
	}

	public void setOnline(boolean connected) {
		this.online = connected;
	}

	public void pauseApp() {
		// Each player is closed in its own try so that a null or failing one does not stop the
		// other from closing.
		try {
			playview.closePlayer();
		} catch (Exception e) {
		}
		try {
			radioview.closePlayer();
		} catch (Exception e) {
		}
	}

	public void destroyApp(boolean unconditional) {
		// Persists the update configuration, including the nag counter, to the record store.
		um.getCurrentConfig().write();

	}

	public Display getDisplay() {
		return display;
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	public AbstractPlayView getPlayView() {
		return lvFrame.getPlayView();
	}

	/**
	 * The type argument is ignored; one list frame serves every type.
	 */
	public LvFrame getListView(String type) {
		return lvFrame;
	}

	public void switchToSpecial(MSPage store) {

		// The frame is made current before navigating, whether or not a store page is given; null
		// goes back to home.
		setView(lvFrame);

		if (store == null) {
			lvFrame.gotoHome();
		} else {
			PObject pobj = new PObject(store);
			lvFrame.gotoSpecial(pobj);
		}
	}

	public void setView(Displayable view) {
		// Only BaseView instances are remembered; other displayables are shown but leave
		// lastAppDisplayable and lastPlayerView unchanged.
		if (view instanceof BaseView) {
			lastAppDisplayable = (BaseView) view;

			if ("PLAYER".equals(lastAppDisplayable.getViewType())) {
				lastPlayerView = lastAppDisplayable;
			}
		}
		
		display.setCurrent(view);
	}

	public void setLastPlayView() {
		if (lastPlayerView != null) {
			setView(lastPlayerView);
		} else {
			// With no player view shown yet, falls back to the playView field, a different field
			// from playview.
			setView(playView);
		}

	}

	public void setPlayViewSpecial(MSPage store) {

		Vector playViews = lvFrame.getPlayViews();

		for (int p = 0; p < playViews.size(); p++) {
			AbstractPlayView playView = (AbstractPlayView) playViews
					.elementAt(p);

			playView.setSpecial(store);
		}
	}
	
	public void smallAlert(String str)
	{
		smallAlert(str, 0);
	}

	public void sleep(long millis){
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	public void smallAlert(String msg, int timeout)
	{
		// Shows a titleless, minimum-size flash alert on the remembered view; with none shown yet
		// the message is dropped.
		if(lastAppDisplayable !=  null){
			lastAppDisplayable.showAlert("3Player",  msg, AlertPanel.TP_FLASH | AlertPanel.OP_NOTITLE | AlertPanel.OP_MINSIZE, timeout);
		}
	}

	public void error(String msg)
	{
		lastAppDisplayable.showAlert("3Player",  msg, AlertPanel.TP_OK, 0);
	}

	public void confirm(String msg, Command cOk, CommandListener listner){
		// Puts the shared No command before the given OK command.
		confirm(msg, new Command[]{AlertPanel.CMD_NO, cOk}, listner);
	}

	public void confirm(String msg, Command[] commands, CommandListener listner){
		lastAppDisplayable.showAlert(listner, commands, "3Player", msg, (AlertPanel.TP_YESNO));
	}
	
	public void message(CommandListener listner, Command[] commands, String title, String msg, int tp){
		
		lastAppDisplayable.showAlert(listner, commands, title, msg, tp);
	}

	public void setUserAgent(HttpConnection conn) {
		Configuration.setUserAgent(conn);

	}

	public void showAlertAndWait(String msg, int timeout){
		smallAlert(msg, timeout);
		// Wait a bit
		try {
			// Blocks the calling thread for the alert time plus one second, e.g. timeout 2000
			// sleeps 3000 ms; an interrupt just ends the wait early.
			Thread.sleep(timeout + 1000);
		} catch (Exception e) {
		}
	}

	public BaseView getActiveView() {
		return lastAppDisplayable;
	}
}
