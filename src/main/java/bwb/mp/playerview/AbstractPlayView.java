package bwb.mp.playerview;

import java.util.Vector;

import bwb.mp.library.MLItem;
import bwb.mp.library.MSPage;

/**
 * A player screen: the local player (PlayView) or the radio view.
 */
public interface AbstractPlayView {
	void doKeyPressed(int keyCode);

	void setSpecial(MSPage page);

	void setList(Vector list, MLItem item, boolean switchView, boolean startPlaying);
}
