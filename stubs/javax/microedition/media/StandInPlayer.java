/*
 * The Player made by the stand-in Manager (see Manager.java): it stands in for the handset's media
 * player and has no sound output. realize() reads only the content's header for the duration (MP3:
 * past an ID3v2 tag, the first MPEG audio frame's Xing/Info frame count or its bitrate and the
 * audio byte count; WAV: byte rate and data size), in microseconds to the whole millisecond as
 * handsets keep it. While started, the media time runs on the wall clock and a java.util.Timer
 * ends the media. Events reach the PlayerListeners on a thread of their own, in posting order.
 */
package javax.microedition.media;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

final class StandInPlayer implements Player {

    private static final Timer TIMER = new Timer("StandInPlayer end of media", true);

    /** kbit/s by bitrate index 1..14: MPEG1 Layer I, II, III; MPEG2/2.5 Layer I; Layer II and III. */
    private static final int[][] KBPS = {
            { 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
            { 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
            { 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
            { 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
            { 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };
    private static final int[] RATES = { 44100, 48000, 32000 };

    private final Connection connection;
    private final InputStream in;
    private String type;
    private long length;            // bytes of content, -1 when unknown
    private long pos;               // bytes read so far

    private int state = UNREALIZED;
    private long duration = TIME_UNKNOWN;
    private long mediaTime;         // microseconds, as of startedAt while STARTED
    private long startedAt;         // wall clock ms of the last (re)start
    private int loopCount = 1;
    private int loopsLeft = 1;
    private TimerTask endTask;

    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    private final Vector<Object[]> events = new Vector<Object[]>();
    private Thread dispatcher;
    private final Volume volume = new Volume();

    StandInPlayer(Connection connection, InputStream in, String type, long length) {
        this.connection = connection;
        this.in = in;
        this.type = type;
        this.length = length;
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state != UNREALIZED) return;
        try {
            // Only the header is read here, and the rest of the content is never read or decoded,
            // so content that is broken after its header still plays to its computed end without
            // an ERROR event.
            readHeader();
        } catch (IOException e) {
            throw new MediaException("cannot read the content: " + e);
        }
        state = REALIZED;
        if (duration != TIME_UNKNOWN) post(PlayerListener.DURATION_UPDATED, Long.valueOf(duration));
    }

    public synchronized void prefetch() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) realize();
        // This stub only changes the state: nothing is buffered and no audio device is taken, so
        // prefetch never fails for lack of resources.
        if (state == REALIZED) state = PREFETCHED;
    }

    public synchronized void start() throws MediaException {
        checkOpen();
        if (state == STARTED) return;
        prefetch();
        if (duration != TIME_UNKNOWN && mediaTime >= duration) mediaTime = 0;
        startedAt = System.currentTimeMillis();
        state = STARTED;
        post(PlayerListener.STARTED, Long.valueOf(mediaTime));
        scheduleEnd();
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        halt();
    }

    public synchronized void deallocate() {
        checkOpen();
        halt();
        if (state == PREFETCHED) state = REALIZED;
    }

    private void halt() {
        if (state != STARTED) return;
        mediaTime = now();
        cancelEnd();
        state = PREFETCHED;
        post(PlayerListener.STOPPED, Long.valueOf(mediaTime));
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) return;
            cancelEnd();
            state = CLOSED;
            post(PlayerListener.CLOSED, null);
        }
        try {
            in.close();
        } catch (IOException e) {
            // already unusable
        }
        Manager.close(connection);
        MIDletBridge.removeMediaPlayer(this);
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkOpen();
        if (state == UNREALIZED) throw new IllegalStateException("player is unrealized");
        if (now < 0) now = 0;
        if (duration != TIME_UNKNOWN && now > duration) now = duration;
        mediaTime = now;
        if (state == STARTED) {
            startedAt = System.currentTimeMillis();
            scheduleEnd();
        }
        return now;
    }

    public synchronized long getMediaTime() {
        checkOpen();
        return now();
    }

    public synchronized long getDuration() {
        checkOpen();
        return duration;
    }

    public synchronized String getContentType() {
        checkRealized();
        return type;
    }

    public synchronized void setLoopCount(int count) {
        checkOpen();
        if (state == STARTED) throw new IllegalStateException("player is started");
        if (count == 0) throw new IllegalArgumentException("loop count 0");
        loopCount = count;
        loopsLeft = count;
    }

    private long now() {
        long t = mediaTime;
        if (state == STARTED) t += (System.currentTimeMillis() - startedAt) * 1000;
        return duration != TIME_UNKNOWN && t > duration ? duration : t;
    }

    private void scheduleEnd() {
        cancelEnd();
        // For AMR, MIDI, AAC and MP4 content, and for MP3 or WAV content whose length or header
        // gives no duration, the duration stays TIME_UNKNOWN. No END_OF_MEDIA ever comes and the
        // media time keeps growing. A handset player ends such media when its data runs out.
        if (duration == TIME_UNKNOWN) return;
        endTask = new TimerTask() {
            public void run() {
                ended(this);
            }
        };
        // The end of media comes from this wall-clock timer and not from playback. A player that
        // is stopped and started again ends after the remaining time, rounded up to the whole
        // millisecond.
        TIMER.schedule(endTask, (duration - mediaTime + 999) / 1000);
    }

    private void cancelEnd() {
        if (endTask != null) endTask.cancel();
        endTask = null;
    }

    private synchronized void ended(TimerTask task) {
        if (task != endTask || state != STARTED) return;
        endTask = null;
        boolean again = loopsLeft < 0 || --loopsLeft > 0;
        if (!again) {
            loopsLeft = loopCount;
            mediaTime = duration;
            state = PREFETCHED;
        }
        post(PlayerListener.END_OF_MEDIA, Long.valueOf(duration));
        if (again) {
            mediaTime = 0;
            startedAt = System.currentTimeMillis();
            post(PlayerListener.STARTED, Long.valueOf(0));
            scheduleEnd();
        }
    }

    public void addPlayerListener(PlayerListener l) {
        checkOpen();
        if (l != null && !listeners.contains(l)) listeners.addElement(l);
    }

    public void removePlayerListener(PlayerListener l) {
        checkOpen();
        listeners.removeElement(l);
    }

    public synchronized Control[] getControls() {
        checkRealized();
        return new Control[] { volume };
    }

    public synchronized Control getControl(String name) {
        if (name == null) throw new IllegalArgumentException("control name is null");
        checkRealized();
        String prefix = "javax.microedition.media.control.";
        if (name.startsWith(prefix)) name = name.substring(prefix.length());
        return "VolumeControl".equals(name) ? volume : null;
    }

    private void checkOpen() {
        if (state == CLOSED) throw new IllegalStateException("player is closed");
    }

    private void checkRealized() {
        checkOpen();
        if (state == UNREALIZED) throw new IllegalStateException("player is unrealized");
    }

    /** Queues an event; a dispatcher thread, started when needed, delivers the queue in order. */
    private void post(String event, Object data) {
        synchronized (events) {
            events.addElement(new Object[] { event, data });
            if (dispatcher == null) {
                dispatcher = new Thread(new Runnable() {
                    public void run() {
                        dispatch();
                    }
                }, "StandInPlayer events");
                dispatcher.setDaemon(true);
                dispatcher.start();
            }
        }
    }

    private void dispatch() {
        while (true) {
            Object[] e;
            synchronized (events) {
                if (events.isEmpty()) {
                    dispatcher = null;
                    return;
                }
                e = events.elementAt(0);
                events.removeElementAt(0);
            }
            PlayerListener[] ls;
            synchronized (listeners) {
                ls = new PlayerListener[listeners.size()];
                listeners.copyInto(ls);
            }
            for (int i = 0; i < ls.length; i++) {
                try {
                    ls[i].playerUpdate(this, (String) e[0], e[1]);
                } catch (RuntimeException x) {
                    x.printStackTrace();
                }
            }
        }
    }

    /**
     * The level and mute state are stored and reported through VOLUME_CHANGED events, but nothing
     * is heard at any level, because this stub has no sound output.
     */
    private final class Volume implements VolumeControl {
        private volatile int level = 100;
        private volatile boolean muted;

        public int setLevel(int level) {
            level = Math.max(0, Math.min(100, level));
            synchronized (StandInPlayer.this) {
                if (level != this.level && state != CLOSED) {
                    this.level = level;
                    post(PlayerListener.VOLUME_CHANGED, this);
                }
                return this.level;
            }
        }

        public int getLevel() {
            return level;
        }

        public void setMute(boolean mute) {
            synchronized (StandInPlayer.this) {
                if (mute != muted && state != CLOSED) {
                    muted = mute;
                    post(PlayerListener.VOLUME_CHANGED, this);
                }
            }
        }

        public boolean isMuted() {
            return muted;
        }
    }

    private void readHeader() throws IOException, MediaException {
        int magic = 0;
        for (int i = 0; i < 4; i++) {
            int c = in.read();
            if (c < 0) break;
            pos++;
            magic = magic << 8 | c;
        }
        boolean wav = magic == 0x52494646;                                 // "RIFF"
        boolean mpeg = magic >>> 8 == 0x494433 || isFrameHeader(magic);    // "ID3" or frame sync
        if (type == null) {
            if (wav) type = "audio/x-wav";
            else if (mpeg) type = "audio/mpeg";
            else throw new MediaException("unknown content type");
        }
        if (length < 0 && connection == null && in.available() > 0) length = pos + in.available();
        try {
            if (wav) duration = wavDuration();
            else if (type.indexOf("mpeg") >= 0 || type.indexOf("mp3") >= 0) duration = mp3Duration(magic);
        } catch (EOFException e) {
            duration = TIME_UNKNOWN;    // content ends inside its header
        }
        if (duration > 0) duration = (duration + 500) / 1000 * 1000;   // whole ms, as handsets keep it
    }

    private long wavDuration() throws IOException {
        read(4);                                                // RIFF size
        if (readBE(4) != 0x57415645) return TIME_UNKNOWN;       // "WAVE"
        long byteRate = 0;
        for (int i = 0; i < 32; i++) {
            long id = readBE(4);
            long size = read(4);
            if (id == 0x666d7420) {                             // "fmt "
                read(8);                                        // format, channels, sample rate
                byteRate = read(4);
                skip(size - 12 + (size & 1));
            } else if (id == 0x64617461) {                      // "data"
                long rest = length >= 0 ? length - pos : -1;
                if (rest >= 0 && (size > rest || size == 0)) size = rest;
                if (byteRate <= 0 || size == 0xFFFFFFFFL || rest < 0 && size == 0) return TIME_UNKNOWN;
                return size * 1000000 / byteRate;
            } else {
                skip(size + (size & 1));
            }
        }
        return TIME_UNKNOWN;
    }

    private long mp3Duration(int header) throws IOException {
        if (header >>> 8 == 0x494433) {                         // ID3v2: skip the tag
            read(1);
            int flags = (int) read(1);
            long size = 0;
            for (int i = 0; i < 4; i++) size = size << 7 | (read(1) & 0x7F);
            skip(size + ((flags & 0x10) != 0 ? 10 : 0));
            header = (int) readBE(4);
        }
        long limit = pos + 65536;
        while (!isFrameHeader(header)) {
            if (pos >= limit) return TIME_UNKNOWN;
            header = header << 8 | (int) read(1);
        }
        long start = pos - 4;
        int version = header >>> 19 & 3;                        // 3: MPEG1, 2: MPEG2, 0: MPEG2.5
        int layer = header >>> 17 & 3;                          // 3: Layer I, 2: II, 1: III
        int row = version == 3 ? 3 - layer : layer == 3 ? 3 : 4;
        int kbps = KBPS[row][(header >>> 12 & 15) - 1];
        int rate = RATES[header >>> 10 & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        int samples = layer == 3 ? 384 : layer == 2 || version == 3 ? 1152 : 576;
        long cbr = length >= 0 ? (length - start) * 8000 / kbps : TIME_UNKNOWN;
        if (layer != 1) return cbr;
        boolean mono = (header >>> 6 & 3) == 3;
        try {                                                   // Xing/Info frame count
            skip(version == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17));
            long tag = readBE(4);
            if ((tag == 0x58696E67 || tag == 0x496E666F) && (readBE(4) & 1) != 0) {
                return readBE(4) * samples * 1000000 / rate;
            }
        } catch (EOFException e) {
            // a single short frame: keep the bitrate estimate
        }
        return cbr;
    }

    private static boolean isFrameHeader(int h) {
        return (h >>> 21) == 0x7FF && (h >>> 19 & 3) != 1 && (h >>> 17 & 3) != 0
                && (h >>> 12 & 15) != 0 && (h >>> 12 & 15) != 15 && (h >>> 10 & 3) != 3;
    }

    /** Reads n bytes as a little-endian number. */
    private long read(int n) throws IOException {
        long v = 0;
        for (int i = 0; i < n; i++) v |= (long) readByte() << (8 * i);
        return v;
    }

    private long readBE(int n) throws IOException {
        long v = 0;
        for (int i = 0; i < n; i++) v = v << 8 | readByte();
        return v;
    }

    private int readByte() throws IOException {
        int c = in.read();
        if (c < 0) throw new EOFException();
        pos++;
        return c;
    }

    private void skip(long n) throws IOException {
        while (n > 0) {
            long s = in.skip(n);
            if (s > 0) {
                pos += s;
                n -= s;
            } else {
                readByte();
                n--;
            }
        }
    }
}
