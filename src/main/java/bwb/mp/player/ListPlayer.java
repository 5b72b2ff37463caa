package bwb.mp.player;

import bwb.mp.library.MLItem;
import bwb.mp.library.MLSong;
import bwb.mp.ui.BaseView;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class ListPlayer extends AbstractPlayer {
	
	public ListPlayer(BaseView view) {
		super();
		
		this.view = view;
	}
	
	/**
	 * Each new player is realized and prefetched so playPause() can start it directly. Its
	 * duration is reported only when the player knows it.
	 */
	public final Player createPlayer(MLItem file) throws MediaException, IOException {
		
		MLSong song = (MLSong)file;
		
		Player p = null;

		String url = "file:///" + song.filePath;

		if ((p = Manager.createPlayer(url)) != null) {
				
				notifyStatus(LOADING);
				p.addPlayerListener(this);
				p.realize();
				p.prefetch();
				
				long duration;
				if (p != null && (duration = p.getDuration()) != Player.TIME_UNKNOWN) {
					notifyDurationUpdated(duration);
				}
		}
		
        return p;		
	}
	
	public int playPause() throws MediaException, IOException {
			
		// With no player yet, the first call starts the loading thread and reports status LOADING. After
		// that, a call stops a started player, which stays prefetched, or starts a prefetched one.
		if (getActiveCount() > 0) {

			if(player == null && list != null) {
				new Thread(this).start();
				return LOADING;
			}
			
			if (player != null) {

				if(player.getState() == Player.STARTED) {
						player.stop();
				} else if (player.getState() == Player.PREFETCHED) {
						player.start();
				} 
			}	
		}

		return getStatus();
	}
	
	
	

}
