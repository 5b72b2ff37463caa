package bwb.mp.ui;

import javax.microedition.lcdui.Command;

/**
 * Told when a panel over a view closes or changes the view's soft-key commands.
 */
public interface MessageListener {
	void alertPanelClosed(AlertPanel p);

	void volumePanelClosed(VolumePanel p);

	void alertCommandReplaced(Command oldCmd, Command newCmd);

	void alertCommandRemoved(Command c);

	void alertCommandAdded(Command c);
}
