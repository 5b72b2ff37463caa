/*
 * MIDlet subclass that keeps all base behaviour but makes pauseApp do nothing.
 */
package bwb.bootstrap;

public class MPMidlet extends bwb.mp.MPMidlet {
	public void pauseApp() {
	}

}
