/*
 * Stand-in for the JSR-135 interface javax.microedition.media.TimeBase, which the emulator's media
 * API (microemu-midp 2.0.4) lacks. It is only needed as a type; nothing here implements it.
 */
package javax.microedition.media;

public interface TimeBase {

    /** The current time of this time base, in microseconds. */
    long getTime();
}
