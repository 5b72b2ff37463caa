/*
 * Plays a clip that is parsed into sections, feeding each section as a stream to its own platform
 * player so that the caller sees one continuous Player. Two static slots hold the player now
 * playing and the one prepared next. When the current player reports STARTED, prepareNext fills
 * the free slot. On END_OF_MEDIA, advance switches to the prepared player and the finished
 * section's duration is added to timeOffset. The slots and currentPlayer are static, so all
 * instances share them, and a new open replaces whatever another instance was playing. Events from
 * the inner players arrive in playerUpdate and are passed on to this object's listeners, with this
 * object as the source.
 */
package bwb.mp.player;

import bwb.mp.ui.BaseView;
import bwb.utils.gpCut;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;
import javax.microedition.media.control.VolumeControl;

public class BufferedPlayer implements Player, PlayerListener {

    /**
     * Always one of the two slots in players, or null after close; getMediaTime, start, stop and
     * the delegating methods act on it.
     */
    public static Player currentPlayer;

    private String contentType;

    /**
     * Passed to Manager.createPlayer as the InputStream, so each inner player reads the section
     * that prepare_clip last set up.
     */
    public gpCut clip = null;
    public BaseView view; 
    public String source; 
    /**
     * Reset to 0 in open and not assigned anywhere else in this class, so getDuration reports 0.
     */
    public long duration = 0;
    private Vector listeners;

    /**
     * -1 means no resume position is pending and the next STARTED from the current player is
     * passed on to listeners. stop stores the section-relative media time here, and start seeks to
     * it once.
     */
    public long startTime = -1;
    /**
     * Sum of the durations of the sections already finished. Example: after a 30 s first section,
     * at 5 s into the second, getMediaTime gives 30,000,000 + 5,000,000 = 35,000,000 µs.
     */
    public long timeOffset = 0;
    public int volume;
    /**
     * Set once the last section ends; it makes start do nothing and lets setMediaTime(0) reopen
     * the clip.
     */
    public boolean ended = false;   

    /**
     * The slot index of currentPlayer is i, and the prepared next player sits in slot 1 - i.
     */
    public static Player[] players = new Player[2];



    private BufferedPlayer(BaseView view, String source) {
        this.view = view;
        this.source = source;
    }

    /**
     * The suffix test is case-sensitive: "a.mp3" is accepted, while "a.MP3" or "a.wav" throws
     * without opening anything.
     */
    public static Player create(BaseView view, String source) throws MediaException {

        BufferedPlayer player = null;

        if (source.endsWith(".3gp") || 
            source.endsWith(".mp3") || 
            source.endsWith(".3ga") ||
            source.endsWith(".cfm") || 
            source.endsWith(".bwb")) {

            player = new BufferedPlayer(view, source);
            player.open();

        } else {

            throw new MediaException("Cannot create player for " + source);
        }

        return player;

    }

    /**
     * The order matters. The clip is parsed and its first section prepared before the platform
     * player is created on it. Timing state is reset and players[1] cleared, so the first STARTED
     * event finds a free slot and triggers preloading. On an IOException or MediaException the
     * clip is closed and the error is rethrown as a MediaException.
     */
    private void open() throws MediaException {

        try {

            volume = view.getVolume();

            clip = new gpCut(view.getMidlet().um.getCurrentConfig().midletInfo.davide, source);
            
            clip.parse_file();
            
            clip.prepare_clip();

            contentType = clip.audioType;

            players[0] = BufferedPlayer.createPlayer(clip, clip.audioType);
            players[0].addPlayerListener(this);

            startTime = -1;
            timeOffset = 0;
            duration = 0;

            currentPlayer = players[0];
            players[1] = null;
            ended = false;

        } catch (IOException e) {
            clip.close();
            throw new MediaException(e.toString());
        } catch (MediaException e) {
            clip.close();
            throw e;
        }

    }

    private static Player createPlayer(InputStream stream, String type) throws MediaException, IOException {

        return Manager.createPlayer(stream, type);

    }

    public void addPlayerListener(PlayerListener playerListener) {
        if(this.listeners == null) {
            this.listeners = new Vector();
        }
        this.listeners.addElement(playerListener);
    }

    public void removePlayerListener(PlayerListener playerListener) {
        if (this.listeners != null) {
            this.listeners.removeElement(playerListener);
        }

    }

    /**
     * Closes both inner players and the clip, clears the shared slots, ignores errors from the
     * clip, then blocks the calling thread for about one second.
     */
    public void close() {

        if(players[0] != null) {

            players[0].close();
        }

        if(players[1] != null) {
            players[1].close();
        }

        players[0] = players[1] = null;
        currentPlayer = null;

       try { 

            if(clip != null)
                clip.close();

        } catch (Exception e2) {}
        
        clip = null;
        
        System.gc();

        try {
            Thread.sleep(1000);
        } catch (Exception e) {}

    }

    public void deallocate() {
    }

    public String getContentType() {
        return this.contentType;
    }

    public long getDuration() {
        return this.duration;
    }

    /**
     * Adds the time of all finished sections to the position within the current section.
     */
    public long getMediaTime() {
        return timeOffset + currentPlayer.getMediaTime();
    }

    public int getState() {
        if(currentPlayer != null) {
            return  currentPlayer.getState();
        }
        return Player.CLOSED;
    }

    public void prefetch() throws MediaException {
        if(currentPlayer != null) {
             currentPlayer.prefetch();
        }
    }

    public void realize() throws MediaException {
        if(currentPlayer != null) {
             currentPlayer.realize();
        }

    }

    public void setLoopCount(int count) {
        if(currentPlayer != null) {
             currentPlayer.setLoopCount(count);
        }

    }

    public long setMediaTime(long now) throws MediaException {
    	
    	// Rewinding is only supported after the whole clip has ended: reopen from the start
    	if(ended && now == 0) {
            
            // close clears the shared slots and the clip, and open rebuilds them from the same
            // view and source, starting again at the first section.
            close();
            open();

            return 0;
        }
    	
    	// Any other position, or a rewind before the end, is not applied and -1 is returned.
    	return -1;
    }

    public void start() throws MediaException {

        // After the last section ends, only setMediaTime(0) can make the player playable again.
        if(ended) return;

        long now = startTime;
        startTime = -1;
        
        // The player is started before the seek and the volume, because applyVolume does nothing
        // while the player is PREFETCHED.
        currentPlayer.start();
        
        // A stored position of 0 or -1 means start from where the section stands, so no seek is
        // made.
        if(now > 0) {
        	currentPlayer.setMediaTime(now);
        }
        
        applyVolume(currentPlayer, volume);
        
        clip.play();
    }

    public void stop() throws MediaException {
        
        // Saves the position inside the current section only; timeOffset is kept separately.
        startTime = currentPlayer.getMediaTime();
        currentPlayer.stop();

    }


    public TimeBase getTimeBase() throws IllegalStateException {
        return null;
    }

    public void setTimeBase(TimeBase timeBase) throws IllegalStateException, MediaException {
    }

    public Control getControl(String controlType) throws IllegalStateException {
        if(currentPlayer != null) {
             return currentPlayer.getControl(controlType);
        }
        return null;
    }

    public Control[] getControls() throws IllegalStateException {
        return null;
    }

    public void playerUpdate(Player p, String event, Object eventData) {
        
        try { 
            // Events are compared by reference with the PlayerListener constants; CLOSED and
            // DURATION_UPDATED are ignored.
            if(event == PlayerListener.CLOSED || event == PlayerListener.DURATION_UPDATED) {
                
            } else if(event == PlayerListener.END_OF_MEDIA) {

                // A prepared player exists, so the finished section's duration is added before
                // switching. Otherwise this was the last section, and listeners get END_OF_MEDIA
                // with the total time.
                if(hasNextPlayer()) {
                    timeOffset += currentPlayer.getDuration();
                    advance();
                } else {
                    clip.closeLast();
                    ended = true;
                    notifyListeners(event, new Long(timeOffset + p.getMediaTime()));
                }
                
            } else if(event == PlayerListener.STARTED) {
               
               // Events from the previous player, which is still registered, are ignored here.
               if(p == currentPlayer) {
                  
                  // A free slot exists after open and after each advance, so every newly current
                  // player prepares the next section once it starts.
                  if(needsPreload())
                  prepareNext();   
                   
                  // Only the first STARTED after a start call is passed on, and startTime becomes
                  // 0 until the next stop or start.
                  if(startTime < 0) {
                      startTime = 0;
                  	  notifyListeners(event, new Long(p.getMediaTime()));
                  }
               }
               
            } else if(event == PlayerListener.STOPPED) {
        
               if(p == currentPlayer) {
                   notifyListeners(event, new Long(getMediaTime()));
               }
        
            } else if(event == PlayerListener.VOLUME_CHANGED) {
               if(p == currentPlayer) {
                  // Keeps the level so that it can be applied to each later section's player.
                  volume = ((VolumeControl)eventData).getLevel();
               }
            
            }
        } catch (Exception e) {
                e.printStackTrace();
                // Any failure while handling an event is reported to listeners as ERROR, with the
                // event name and exception text.
                notifyListeners(PlayerListener.ERROR, "EVENT=" + event + ", " + e.toString());
        }


    }

    /**
     * Listeners receive this object, not the inner player, as the event source.
     */
    public final void notifyListeners(String event, Object eventData) {

        if(this.listeners == null)
            return;

        for(int i = 0; i < this.listeners.size(); i ++) {
            PlayerListener pl = (PlayerListener)this.listeners.elementAt(i);
            pl.playerUpdate(this, event, eventData);
        }
    }


    // Switches playback to the preloaded player in the other slot
    private void advance() throws MediaException { 

       // The finished slot is cleared before switching, so needsPreload finds a free slot when the
       // new player reports STARTED.
       int i = indexOf(currentPlayer);

       players[i] = null;

       Player prev = currentPlayer;

       Player next = players[1 - i];

       if (next != null) {

          currentPlayer = next;

          // Registered only now, so the prepared player's events during realize and prefetch never
          // reach playerUpdate.
          currentPlayer.addPlayerListener(this);

          currentPlayer.start();
          
          applyVolume(currentPlayer, volume);
          
          clip.play();
    
          // The old player is closed after the new one has started; the CLOSED event it may send
          // is ignored in playerUpdate.
          prev.close();

          System.gc();

       }
    }

    // Prepares the next clip section in the free player slot
    private void prepareNext() throws IOException, MediaException {
    	
        // The section just handed to the current player is closed on the clip before the next one
        // is checked for and prepared.
        clip.close_clip();

    	if(!clip.isNextAvailable()) { 
    	    return;
    	}
    	
        // The new player goes into the slot not held by the current player: current in slot 0
        // means slot 1, and the reverse.
        int i = indexOf(currentPlayer);

        clip.prepare_clip();
        
        players[1 - i] = BufferedPlayer.createPlayer(clip, clip.audioType);
        players[1 - i].realize();
        players[1 - i].prefetch();
        
        // After prefetch the player is PREFETCHED, so applyVolume sets nothing here; advance
        // applies the level after start.
        applyVolume(players[1 - i], volume);
    }

    private static boolean hasNextPlayer() {

        // True only when both slots are filled and one of them is the current player.
        if (players[0] != null && players[1] != null) {
            if(players[0] == currentPlayer || players[1] == currentPlayer) {
               return true;
            }
        }
        
        return false;
    }

    private static int indexOf(Player p) {

        if (p == players[0]) {
             return 0;
        } else if (p == players[1]) { 
            return 1;
        } 
        // A player held in neither slot gives -1.
        return -1; 
    }

    private static void applyVolume(Player p, int volume) {

        VolumeControl vc;

        // The level is only set in states other than CLOSED and PREFETCHED.
        if (p != null && p.getState() != Player.CLOSED && p.getState() != Player.PREFETCHED && (vc = (VolumeControl) p.getControl("VolumeControl")) != null) {

            vc.setLevel(volume);
        }
    }

    private static boolean needsPreload() {
        
    	if (players[0] == null || players[1] == null) {
           	
        	// True whenever either slot is empty, even if the clip has no further section;
        	// prepareNext then returns after closing the current section.
        	return true;
        }
        
        return false;
    }
    
}
