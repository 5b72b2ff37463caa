package bwb.mp.player;

import bwb.mp.ui.BaseView;
import bwb.utils.BwbSocket;

import java.util.Vector;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;
import javax.microedition.media.control.VolumeControl;

public class RemotePlayer implements Player, VolumeControl {

	private Vector listeners;
	private long duration;
	private long mediaTime;
	private String contentType;
	private int state;
	
	public String url;
	
	public BwbSocket socket;
	
	private long tickCount = 0;
	
	/**
	 * The view argument is not used, and the socket starts as null; sendCommand opens one on first
	 * use.
	 */
	private RemotePlayer(BaseView view, String url) {
		this.url = url;
		socket = null;
	}
	
	/**
	 * The socket argument is not stored; the connection is the one sendCommand creates.
	 */
	public static Player create(BaseView view, BwbSocket socket, String url) throws MediaException {
		
		RemotePlayer player = new RemotePlayer(view, url);
        player.open();

		return player;
	}
	
	private void open() throws MediaException {
	    
	    int code;
	    
	    // A negative reply to the load command fails creation, and the code is put into the
	    // exception text.
	    if((code = sendCommand("l " + url)) < 0) {
	    	
	        throw new MediaException("Remote create player failed for " + this.url + ", code=" + code);
	    } 
	    
	    duration = -1;
	    mediaTime = 0;
	    tickCount = 0;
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
	
	public void close() {
	    try {
	        stop();
	    } catch (MediaException me) {
	        me.printStackTrace();
	    }
	    
	    if(this.socket != null) {
	        this.socket.close();
	    }
	    
	}
	
	public void deallocate() {
	}
	
	public String getContentType() {
	    return this.contentType;
	}
	
	public long getDuration() {
	    
	    // A positive value is cached; a duration of 0 or unknown makes the next call ask the
	    // service again.
	    if(duration > 0) return duration;
	    
	    int code;
	    
	    if((code = sendCommand("d")) > 0) {
	        
	        // The reply is one more than the length in seconds. Example: a reply of 181 gives 180
	        // × 1,000,000 = 180,000,000 µs. A reply of 1 gives 0, which is returned but not
	        // cached.
	        duration = (code - 1) * 1000000L;

	        return duration;
	    } else {
	        return Player.TIME_UNKNOWN;
	    }

	}
	
	// Media time is estimated as one second per call
	public long getMediaTime() {

        long elapsed = 0;
	    tickCount++;
	    
	    // Each call counts as one second: the fifth call gives 5,000,000 µs, however much real
	    // time has passed.
	    elapsed = tickCount * 1000000;
	    
	    if(duration > 0) {  
	        
	        // When the count reaches the known duration, media time drops to 0 and END_OF_MEDIA is
	        // sent to listeners from inside this getter.
	        if(elapsed >= duration) {
	            mediaTime = 0;
	            notifyListeners(PlayerListener.END_OF_MEDIA, new Long(mediaTime));
	            return mediaTime;
	        }
	        
	        mediaTime = elapsed;
	        return mediaTime; 
	    }
	    
	    // While the duration is unknown, only the first two calls ask the service. These calls
	    // still return TIME_UNKNOWN, even when the duration has just been found.
	    if(tickCount < 3) { 
	        getDuration();
	        if(duration > 0) {
	        	notifyListeners(PlayerListener.DURATION_UPDATED, new Long(duration));
	        }
	    }
	    
	    return Player.TIME_UNKNOWN;
	}
	
	public int getState() {
	    return this.state;
	}

	public void prefetch() throws MediaException {
	    state = Player.PREFETCHED;
	}
	
	public void realize() throws MediaException {
	}
	
	public void setLoopCount(int count) {
	}
	
	public long setMediaTime(long now) throws MediaException {
	   
	    // Only a rewind to 0 is supported, and the stop-and-rewind command is sent only if time
	    // has already been counted.
	    if(now == 0) {
	        if(mediaTime > 0) { 
	            sendCommand("s");
	            mediaTime = 0;
	        }
	        return 0;
	    } else {
	    	return Player.TIME_UNKNOWN;
	    }
	}
	
	public void start() throws MediaException {
	    
	    // Any reply except the -100 failure code counts as success, so other negative replies
	    // still change the state and notify listeners.
	    if(sendCommand("p") > -100) {
	        state = Player.STARTED;
	        notifyListeners(PlayerListener.STARTED, new Long(mediaTime));
	    }
	    
	}
	
	public void stop() throws MediaException {
	    
	    if(sendCommand("w") > -100) {
	        state = Player.PREFETCHED;
	        notifyListeners(PlayerListener.STOPPED, new Long(mediaTime));
	    }
	    
	}
	
	public TimeBase getTimeBase() throws IllegalStateException {
	    return null;    
	}
	
	public void setTimeBase(TimeBase timeBase) throws IllegalStateException, MediaException {
	}
	
	public Control getControl(String controlType) throws IllegalStateException {
	    if("VolumeControl".equals(controlType)) return this;
	    return null;
	}
	
	public Control[] getControls() throws IllegalStateException {
		return null;
	}
	
	public int getLevel() {
	    int code;
	    if((code = sendCommand("v")) >= 0) {
	    	// The service works in tenths: a reply of 7 gives 70.
	    	return code*10;
	    } else  {
	        return -1;
	    }
	}
	
	public boolean isMuted() {
	    return false;
	}
	
	public int setLevel(int level) {
	    int code;
	    // Integer division drops the units: level 75 sends "v 7". The service's reply code is
	    // returned, not the level.
	    if((code = sendCommand("v " + (level/10))) >= 0) {
	        notifyListeners(PlayerListener.VOLUME_CHANGED, this);
	        return code;
	    } else  {
	        return -1;
	    }
	}
	
	public void setMute(boolean mute) {
	}
	
	public final void notifyListeners(String event, Object eventData) {
	    
	    if(this.listeners == null)
	        return;
	    
	    for(int i = 0; i < this.listeners.size(); i ++) {
	        PlayerListener pl = (PlayerListener)this.listeners.elementAt(i);
	        pl.playerUpdate(this, event, eventData);
	    }
	}
	
	// Sends a command to the local playback service; -100 means the exchange failed
	private int sendCommand(String command) { 
	    
	    int retCode;
	    
	    // Created on demand, so after closeSocket the next command reconnects.
	    if(socket == null) {
	        socket = new BwbSocket("127.0.0.1", "8100");
	    }
	    
	    String msg = null;
	    
    	try {
    	    
    	    msg = socket.sendMessage(command);
    	    
    	    	retCode = Integer.parseInt(msg.trim());
    	    
    	    	// -99 is the service's error reply and is turned into the failure path like any
    	    	// exception.
    	    	if(retCode == -99) {
    	    	    throw new Exception("command exception");
    	    	}
        	
    	    	return retCode;
    	} catch (NumberFormatException nfe) {
    	    // A reply that is not a number, or a null reply, which ends in the general catch,
    	    // closes the connection so that the next command opens a new one.
    	    closeSocket();
    	} catch (Exception e) {
    	    closeSocket();
    	}
    
    	return -100;
	}
	   
	private void closeSocket() {
	    if(socket != null) {
	        socket.close();
	        socket = null;
	    }
	}
	
}
