/*
 * Paints a bundled about image at the top-left, then the MIDlet-Version property prefixed with "v"
 * in white, offset from the bottom-right corner, then lets the base view paint on top. The
 * constructor loads the image and attaches only the first supplied command plus the listener.
 */
package bwb.mp.ui;

import bwb.mp.MPMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Product About boxes
 */

public class About extends BaseView {

    public Image aboutImage;

    public About(MPMidlet midlet, CommandListener commandListener,Command[] cmds) {
        super(midlet);

		try {
			// Any load failure leaves aboutImage null, which paint checks before drawing.
			this.aboutImage = Image.createImage("/imgs"+"/DK/SEK800I/"+"about.jpg");
		}
		catch (Exception e) {}
		
        this.addCommand(cmds[0]);
        this.setCommandListener(commandListener);
    }

    public void paint(Graphics g) {
        if (aboutImage != null)
            g.drawImage(aboutImage, 0, 0, 0);

        int x = getWidth();
        int y = getHeight();

        g.setFont(LayoutMgr.ftAbout);
        g.setColor(0xffffff);
        String version = "v"+midlet.getAppProperty("MIDlet-Version");
        g.drawString(version+"DK", x - 115, y - 130, 0);

        super.paint(g);
    }
}
