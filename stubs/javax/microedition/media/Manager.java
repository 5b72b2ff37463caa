/*
 * Stand-in for the handset's media player. This class replaces the emulator's
 * javax.microedition.media.Manager (microemu-midp 2.0.4), whose createPlayer(String) always returns
 * null and whose createPlayer(InputStream, String) needs a sound device. This one opens the source
 * through javax.microedition.io.Connector (file:// as a FileConnection, http:// and https:// as an
 * HttpConnection) and returns a StandInPlayer, which reads the duration from the content's header
 * and runs the media time on the wall clock. There is no sound output: there is no sound device.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

import org.microemu.MIDletBridge;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final String[] PROTOCOLS = { "file", "http", "https" };
    private static final String[] TYPES = { "audio/mpeg", "audio/mp3", "audio/x-wav", "audio/wav",
            "audio/mp4", "audio/aac", "audio/amr", "audio/midi" };
    private static final String[] EXTENSIONS = { "mp3", "audio/mpeg", "wav", "audio/x-wav",
            "m4a", "audio/mp4", "mp4", "audio/mp4", "aac", "audio/aac", "amr", "audio/amr",
            "mid", "audio/midi", "midi", "audio/midi" };

    public Manager() {
    }

    /** The content types named here for a protocol this class opens (any audio type is accepted). */
    public static String[] getSupportedContentTypes(String protocol) {
        if (protocol != null && indexOf(PROTOCOLS, protocol.toLowerCase()) < 0) return new String[0];
        return TYPES.clone();
    }

    /** The protocols this class opens, for any audio content type. */
    public static String[] getSupportedProtocols(String contentType) {
        if (contentType != null && !isAudio(contentType)) return new String[0];
        return PROTOCOLS.clone();
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) throw new IllegalArgumentException("locator is null");
        String scheme = locator.substring(0, Math.max(0, locator.indexOf(':'))).toLowerCase();
        if (indexOf(PROTOCOLS, scheme) < 0) throw new MediaException("unsupported locator: " + locator);
        Connection c;
        try {
            c = Connector.open(locator, Connector.READ);
        } catch (IllegalArgumentException | ConnectionNotFoundException e) {
            throw new MediaException(locator + ": bad url");
        }
        try {
            if (scheme.equals("file")) {
                FileConnection fc = (FileConnection) c;
                if (!fc.exists() || fc.isDirectory()) throw new IOException("file not found: " + locator);
                return track(new StandInPlayer(c, fc.openInputStream(), typeOf(locator, null), fc.fileSize()));
            }
            HttpConnection hc = (HttpConnection) c;
            int status = hc.getResponseCode();
            if (status != HttpConnection.HTTP_OK) throw new IOException("HTTP " + status + ": " + locator);
            return track(new StandInPlayer(c, hc.openInputStream(), typeOf(locator, hc.getType()), hc.getLength()));
        } catch (IOException | RuntimeException e) {
            close(c);
            throw e;
        }
    }

    /** Any audio/* type is accepted; with a null type the content decides at realize(). */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) throw new IllegalArgumentException("stream is null");
        if (type != null && !isAudio(type)) throw new MediaException("unsupported content type: " + type);
        return track(new StandInPlayer(null, stream, type == null ? null : baseType(type), -1));
    }

    /** Checks the arguments as a handset does; the tone is not heard (no sound device). */
    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        if (note < 0 || note > 127) throw new IllegalArgumentException("note out of range: " + note);
        if (duration <= 0) throw new IllegalArgumentException("duration must be positive: " + duration);
    }

    private static Player track(Player p) {
        MIDletBridge.addMediaPlayer(p);  // closed by the emulator when the MIDlet is destroyed
        return p;
    }

    private static String typeOf(String locator, String serverType) {
        if (serverType != null && isAudio(serverType)) return baseType(serverType);
        String path = locator;
        int cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        int i = indexOf(EXTENSIONS, ext);
        return i >= 0 && i % 2 == 0 ? EXTENSIONS[i + 1] : null;
    }

    private static boolean isAudio(String type) {
        return type.toLowerCase().startsWith("audio/");
    }

    private static String baseType(String type) {
        int cut = type.indexOf(';');
        return (cut >= 0 ? type.substring(0, cut) : type).trim().toLowerCase();
    }

    private static int indexOf(String[] a, String s) {
        for (int i = 0; i < a.length; i++) {
            if (a[i].equals(s)) return i;
        }
        return -1;
    }

    static void close(Connection c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            // nothing more to release
        }
    }
}
