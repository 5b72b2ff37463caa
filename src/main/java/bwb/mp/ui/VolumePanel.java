/*
 * Shows a volume overlay at the bottom of a view and closes it once no volume change has happened
 * for the timeout. The constructor computes the bounds, stamps lastActionTime and starts a thread.
 * That thread's run loop sleeps until the time since the last action reaches timeout.
 * increaseVolume and decreaseVolume move the stamp forward, which extends the wait. close is
 * synchronized and guarded by open, so a listener is notified at most once, whether the timer or a
 * key closes the panel.
 */
package bwb.mp.ui;

import java.util.Date;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a visible volume alert box. The panel closes itself after
 * the timeout has passed without any volume change.
 */
public class VolumePanel implements Runnable {
	public BaseView view;
	public Thread thread;
	public int timeout = 4000;
	public long lastActionTime;
	public boolean open = false;
	public boolean ownerDraw = false;
	public int originX = 18;
	public int panelHeight = 50;
	public Rect bounds;
	public int activeColor = 0x706F6F;
	public int inactiveColor = 0xC8C8C8;
	public int backgroundColor = 0x89BAF5;
	public MessageListener listener = null;

	public VolumePanel(BaseView view) {
		this.view = view;
		bounds = new Rect();
		open = true;
		layout();
		lastActionTime = new Date().getTime();
		// Create
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Calculates the panel bounds from the background image or the view size.
	 */
	public final void layout() {
		int width = 0;
		if (LayoutMgr.img_vc_default != null) {
			width = LayoutMgr.img_vc_default.getWidth();
			panelHeight = LayoutMgr.img_vc_default.getHeight();
			// The panel is centred horizontally over the image width; for example, a view 240 wide
			// and an image 200 wide give originX 20.
			originX = (view.getWidth() - width) / 2;
		} else {
			// Without the image, the panel spans the view minus an originX margin on both sides;
			// for example, 240 - 18*2 = 204.
			width = view.getWidth() - originX * 2;
		}

		// Position
		bounds.x = originX;
		// Bottom-aligns the panel in the view.
		bounds.y = view.getHeight() - panelHeight;
		bounds.width = width;
		bounds.height = panelHeight;
	}

	public void setAlertListener(MessageListener listener) {
		this.listener = listener;
	}

	public void setVerticalPosition(int pos) {
		bounds.y = pos;
	}

	public void setTimeout(int time) {
		// A zero or negative time is ignored, so the previous timeout stays.
		if (time > 0) {
			timeout = time;
		}
	}

	public void setOwnerDraw(boolean b) {
		ownerDraw = b;
	}

	public boolean getOwnerDraw() {
		return ownerDraw;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		long time = 0;
		// Elapsed time is recomputed after every sleep, so an action stamped during the sleep
		// extends the wait. For example, with timeout 4000 and a press at 3000 ms, the thread
		// wakes at 4000 ms with 1000 elapsed and sleeps 3000 more.
		while ((time = ((new Date()).getTime() - lastActionTime)) < timeout) {
			try {
				// An interrupted sleep is swallowed; the loop just recomputes the remaining time.
				Thread.sleep(timeout - time);
			} catch (Exception e) {
			}
		}
		close();
		thread = null;
	}

	public void paint(Graphics g) {
		// Save clip rect
		Rect rect = new Rect(g.getClipX(), g.getClipY(),
			g.getClipWidth(), g.getClipHeight());
		// Confines drawing to the panel; the caller's clip saved above is restored at the end.
		g.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
		// Check if images is loaded
		if (LayoutMgr.img_vc_default == null) {
			// Background
			g.setColor(backgroundColor);
			g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		} else {
			g.drawImage(LayoutMgr.img_vc_default, bounds.x, bounds.y, 0);
		}
		// Draw segments
		Rect segRect = new Rect(22, (bounds.height * 15) / 100, bounds.width - 44, (bounds.height * 70) / 100);
		int volumeStep = view.getVolumeStep();
		// Bars and gaps alternate in equal slots; for example, volumeStep 5 gives 9 slots, with
		// bar i in slot 2(i-1).
		int segmentCount = volumeStep * 2 - 1;
		// Segment width
		int segmentWidth = segRect.width / segmentCount;
		for (int i = 1; i <= volumeStep; i++) {
			// Set brush
			if (view.getVolume() >= 100 * i / volumeStep) {
				g.setColor(activeColor);
			} else {
				g.setColor(inactiveColor);
			}
			// Bar heights grow linearly with i and are bottom-aligned within segRect.
			int segHeight = (segRect.height * i) / volumeStep;
			// Draw
			g.fillRect(
				bounds.x + segRect.x + ((segRect.width * (i - 1) * 2) / segmentCount),
				bounds.y + segRect.y + segRect.height - segHeight,
				segmentWidth, segHeight);
		}
		g.setClip(rect.x, rect.y, rect.width, rect.height);
	}

	public void keyPressed(int keyCode) {
		// Get action code
		int action = 0;
		try {
			// A failed lookup leaves action at 0.
			action = view.getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (action == BaseView.UP) {
			close();
		} else if (action == BaseView.DOWN) {
			close();
		} else if (action == BaseView.RIGHT) {
			// Only adjust when synced with the device volume
			if (BaseView.syncDeviceVolume) {
				increaseVolume();
			}
		} else if (action == BaseView.LEFT) {
			if (BaseView.syncDeviceVolume) {
				decreaseVolume();
			}
		}
	}

	public final void increaseVolume() {
		view.volumeUp();
		view.repaint();
		// Restamping postpones the automatic close counted by run.
		lastActionTime = new Date().getTime();
	}

	public final void decreaseVolume() {
		view.volumeDown();
		view.repaint();
		lastActionTime = new Date().getTime();
	}

	public final synchronized void close() {
		// Check if already closed
		if (open == false) {
			return;
		}
		// Hide boolean
		open = false;
		// Notify listener
		if (listener != null) {
			listener.volumePanelClosed(this);
		}
	}
}
