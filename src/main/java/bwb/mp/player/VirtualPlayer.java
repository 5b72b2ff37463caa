/*
 * Imitates a player without producing sound. prefetch reads the whole input stream and counts its
 * bytes, and start launches a thread that moves a byte position forward until it passes the total.
 * Media time maps that position onto a fixed twenty-second duration, so the length of the data
 * only sets how fast time advances. Listeners get STARTED and END_OF_MEDIA from the playback
 * thread and STOPPED, CLOSED and VOLUME_CHANGED from the calling thread. Volume and mute are only
 * stored, and state moves between PREFETCHED, STARTED and CLOSED as the methods set it.
 */
package bwb.mp.player;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;
import javax.microedition.media.control.VolumeControl;

/**
 * Simulates playback of a stream: the data is read completely and a byte position is advanced over time.
 */
public class VirtualPlayer implements Player, VolumeControl, Runnable {


	private InputStream source;
	/**
	 * Fixed at 20,000,000 µs whatever the amount of data read.
	 */
	private long duration = 20 * 1000000; // micro seconds
    private String contentType;
    private Vector listeners;

    /**
     * Starts at 0, which is none of the Player state constants, until prefetch or start sets it.
     */
    private int state = 0;
    private boolean muted;
    private int level = 100;

    private int totalBytes;
    private int position;
    
    /**
     * Counts constructions across all instances and goes into the cache file name.
     */
    private static int instanceCount = 0;
    /**
     * False and not changed in this class, so prefetch only counts bytes and writes no file.
     */
    private boolean cacheToFile = false;

    public VirtualPlayer(InputStream source, String contentType) {
        this.source = source;
        this.contentType = contentType;
        instanceCount++;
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
        // A started player is stopped first, so listeners see STOPPED before CLOSED; totalBytes is
        // kept.
        if(state == Player.STARTED) {
            try {
                stop();
            } catch (MediaException me) {}
        }
        
        state = Player.CLOSED;
        position = 0;
        
        notifyListeners(PlayerListener.CLOSED, null);
    }

    public void deallocate() {

    }

    public String getContentType() {
        return this.contentType;

    }

    public long getDuration() {
        return this.duration;
    }

    public long getMediaTime() {
        if(totalBytes == 0) 
            return 0;

        // Scales the position to the fixed duration. Example: 5120 of 10240 bytes gives 20,000,000
        // × 5120 / 10240 = 10,000,000 µs. The product is computed as a long.
        return duration * position / totalBytes;

    }

    public int getState() {
        return this.state;
    }

    public void prefetch() throws MediaException {
                
    	try {
            FileConnection fc = null;
            OutputStream fs = null;

        if(cacheToFile) {

            // The name joins the hex instance count and hash code, and any existing file of that
            // name is deleted first.
            fc = (FileConnection)Connector.open("file:///Sounds/VP_" + Integer.toHexString(instanceCount) + "_" + Integer.toHexString(hashCode()));
            
            if(fc.exists()) {
                
                fc.delete();
            }
            
            fc.create();
            
            fs = fc.openOutputStream();
            
            fc.close();
        }
        
        byte[] buffer = new byte[1024];
        int len;
    	
    	// Reads until end of stream; the bytes are only counted unless a cache stream is open.
    	while( (len = source.read(buffer)) >= 0 ){
    	           
               if(fs != null) 
    	       fs.write(buffer, 0, len);
    	       
    	       totalBytes += len;
    	}
    	
    	if(fs != null) fs.close();
    	
        // Empty input fails prefetch and leaves the state unchanged.
        if(totalBytes == 0) {
                throw new MediaException("Cannot play 0 length data");
        }

        } catch (IOException ioe) {
            throw new MediaException(ioe.toString());
        }

        state = Player.PREFETCHED;
                
    }

    public void realize() {
    }

    public void setLoopCount(int count) {
    }

    public long setMediaTime(long now) {
        return -1;
    }

    public void start() throws MediaException {

       // The state is set before the thread starts, so the loop in run sees STARTED; each call
       // starts another thread.
       state = Player.STARTED;

       new Thread(this).start();

    }

    public void stop() throws MediaException {
        
        state = Player.PREFETCHED;
        
        // The event data is the byte position, not a time in microseconds.
        notifyListeners(PlayerListener.STOPPED, new Long(position));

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
        return level;
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int level) {

        this.level = level;

        // The listener receives this object as the data, which can be read back as a
        // VolumeControl.
        notifyListeners(PlayerListener.VOLUME_CHANGED, this);

        return level;
    }

    public void setMute(boolean mute) {
        this.muted = mute;
    }


    public void run() {

        notifyListeners(PlayerListener.STARTED, new Long(position));

        try {

        // stop or close changes the state, and the loop ends at its next check.
        while (state == Player.STARTED) {
        	
           // Moves 1024 bytes every 2 ms. Example: with 2500 bytes the position goes 1024, 2048,
           // then 3072, which is clamped to 2500, and END_OF_MEDIA is sent on the third step.
           position += 1024;
        
        	if(position > totalBytes) {
                 position = totalBytes;
                 state = Player.PREFETCHED;
                 
                 notifyListeners(PlayerListener.END_OF_MEDIA, new Long(position));
                 return;
           }

            // An interrupt or any other exception ends the loop silently, without an event.
            Thread.sleep(2);
        }

        } catch (Exception e) {
        }
    }

    public final void notifyListeners(String event, Object eventData) {

        if(this.listeners == null)
            return;

        for(int i = 0; i < this.listeners.size(); i ++) {
            PlayerListener pl = (PlayerListener)this.listeners.elementAt(i);
            // Each listener gets this object as the source, in the order added.
            pl.playerUpdate(this, event, eventData);
        }
    }
}
