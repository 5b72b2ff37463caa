/*
 * Key-lock overlay that unlocks in two steps: choosing the unlock command swaps the bar to an OK
 * command, and OK must then be chosen within unlockDelayMs (1000 ms), or run puts the locked
 * commands back.
 */
package bwb.mp.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class KeyLockPanel extends AlertPanel implements Runnable {
	public static Command
		CMD_UNLOCK = new Command("Lås op", Command.SCREEN, 0),
		CMD_UNLOCK2 = new Command("", Command.SCREEN, 0);

	private static int unlockDelayMs = 1000;
	
	public boolean unlockRequested = false;
	
	public KeyLockPanel(Canvas canvas) {
		setup(
				canvas,
				this,
				new Command[] {CMD_UNLOCK2, CMD_UNLOCK},
				null,
				"Tastaturlås",
				TP_OK | OP_MINSIZE | OP_NOTITLE);
	}
	
	public void commandAction(Command cmd, Displayable d) {
		if(cmd == CMD_UNLOCK) {
			if(messageListener != null) {
				messageListener.alertCommandRemoved(CMD_UNLOCK);
				messageListener.alertCommandReplaced(CMD_UNLOCK2, CMD_OK);
			}
			// The confirmation window is waited out on its own thread, so key handling goes on
			// meanwhile.
			new Thread(this).start();
		} else if(cmd == CMD_OK) {
			unlockRequested = true;
			kill();
		}
	}

	public void run() {
		try {
			Thread.sleep(unlockDelayMs);
			// Skips the restore when OK was already chosen.
			if(unlockRequested == false && messageListener != null) {
				messageListener.alertCommandReplaced(CMD_OK, CMD_UNLOCK2);
				messageListener.alertCommandAdded(CMD_UNLOCK);
			}
		} catch(InterruptedException e) {
		}
	}

}
