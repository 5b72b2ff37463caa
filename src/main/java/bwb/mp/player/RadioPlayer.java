/*
 * Turns a radio entry into a platform player. An entry marked for indirect play first has its
 * stream address resolved through the media library. If the entry needs a subscription, the user
 * is asked to confirm instead of playing. The library's abort flag is checked before resolving and
 * again after preparing, and either check yields null. Pausing a started stream closes its player
 * completely, so the next play request loads it again on a new thread.
 */
package bwb.mp.player;

import bwb.mp.MPMidlet;
import bwb.mp.conf.PlayerConstants;
import bwb.mp.library.MLItem;
import bwb.mp.library.RObject;
import bwb.mp.ui.BaseView;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class RadioPlayer extends AbstractPlayer implements CommandListener, PlayerConstants {
	
	/**
	 * Only this command leads to the subscription request in commandAction; any other command just
	 * restores the view.
	 */
	private Command subscribeCommand = new Command("Ja", Command.SCREEN, 1);
	private String subscribeUrl = "";
	
	public MPMidlet midlet;
	
	public RadioPlayer(BaseView view) {
		super();
		this.view = view;
		midlet = view.getMidlet();
	}
	
	
	public final Player createPlayer(MLItem radio) throws MediaException, IOException {
		
		RObject entry = (RObject)radio;
		
		Player p = null;
		
		String playUrl = null;
				
		
		if(entry.pageSelect == RObject.RL_PLAY_INDIRECT) {
			
			if(entry.playUrlType.equals(RObject.STR_PLAYURL_TYPE_SUBSCRIBE)) {
			    subscribe(entry.playUrl);
			    return null;    
			}
			
			// A pending abort stops the work before the address is resolved, and null is returned.
			if(midlet.mlibrary.remotePlaylist.resetAbort()) {
				
				return null;
			}
			
			// The actual stream address has to be resolved first
			entry = midlet.mlibrary.radio_getRtsp(entry);
			
			// The resolved entry may itself turn out to require a subscription, so the type is
			// checked again.
			if(entry.playUrlType.equals(RObject.STR_PLAYURL_TYPE_SUBSCRIBE)) {
			    subscribe(entry.playUrl);
			    return null;    
			}
			
			playUrl = entry.playUrl;
			
			
		} else {
		    playUrl = entry.playUrl;
		    
		}
		
		if ((p = Manager.createPlayer(playUrl)) != null) {
			p.addPlayerListener(this);
			p.realize();
			p.prefetch();
		}
		
		if(entry.rlType == RObject.RLTYPE_PERSONAL || entry.rlType == RObject.RLTYPE_PUBLIC) {
			// Entries of personal or public list type start the remote playlist timer, even when
			// the abort check below then discards the player.
			midlet.mlibrary.remotePlaylist.timerSongSpyStart();
		}
		
		// An abort requested while the player was being prepared still makes the result null; the
		// prepared player is closed.
		if(midlet.mlibrary.remotePlaylist.resetAbort()) {
			
			if (p != null) p.close();
			return null;
		}
		
		return p;	
	}
	
	public void subscribe(String url) {
	    
        // The last status reported is STOPPED, since no player is created for a subscription
        // entry.
        notifyStatus(PLAYING);
        notifyStatus(STOPPED);

	    subscribeUrl = url;
		
		midlet.confirm("For afspilning kr\u00e6ves et Nordlyd-abonnement. \u00d8nsker du at abonnere?", subscribeCommand, this);
	}
	
	public void commandAction(Command c, Displayable d) {
	    
		// The player's view is shown again before the chosen command is acted on.
		midlet.setView(view);
		view.repaint();
	    
		if(c == subscribeCommand) {
		try {
			midlet.platformRequest(subscribeUrl);
			// The application exits right after the subscription URL is requested; errors from
			// either call are ignored.
			midlet.notifyDestroyed();
		} catch (Exception e){ 
		}
		} 
		
	}

	public int playPause() throws MediaException, IOException {
	
		if (getActiveCount() > 0) {
			if(player == null && list != null) {
	
				new Thread(this).start();
				return LOADING;
			}
	
			if (player != null) {
				if(player.getState() == Player.STARTED) {
					// A started stream is stopped, closed and dropped rather than paused, so the
					// next call goes through the loading thread again.
					player.stop();
					player.close();
					player = null;
					System.gc();
					midlet.mlibrary.remotePlaylist.addSeq=false;
				} else if (player.getState() == Player.PREFETCHED) {
					midlet.mlibrary.remotePlaylist.addSeq=false;
					player.start();
	
				}
			}	
		}
	
		return getStatus();
	}

}
