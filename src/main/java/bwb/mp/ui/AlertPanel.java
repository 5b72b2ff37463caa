/*
 * Draws a modal message box onto a host Canvas; the panel is not a Displayable itself. The paint
 * and keyPressed methods take the host's Graphics and key codes, so the host must forward them.
 * setup records the canvas and flags, picks the commands, wraps the message to the panel width and
 * calls layout to place the panel and indicator. show may start a worker thread that animates
 * value or waits out the timeout. Closing always goes through kill, from commandAction (after
 * forwarding the command to the registered listener) or from the worker, and kill reports to the
 * MessageListener.
 */
package bwb.mp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  Class implementing a modal alert panel with support for buttons, timeouts, progress indicators and text scrolling.
 */

public class AlertPanel implements CommandListener, Runnable {
	
	/**
	 * Button types occupy the low four bits, which show tests with the 0xf mask; zero (flash) has
	 * no button and closes on its own timer.
	 */
	public static int TP_FLASH = 0;
	public static int TP_OK = 1;
	public static int TP_YESNO = 2;
	public static int TP_CANCEL = 4;
	public static int TP_FOREVER = 8;
	
	/**
	 * Option bits lie above the button bits and are OR-ed with a button type.
	 */
	public static int OP_INDICATOR = 16;
	public static int OP_NOTITLE = 32;
	public static int OP_MINSIZE = 64;
	public static int OP_ANIMATE = 128;
	public static int OP_WORKING = 256;


	public static Command CMD_OK = new Command("Ok", Command.OK, 0);
	public static Command CMD_YES = new Command("Ja", Command.OK, 0);
	public static Command CMD_NO = new Command("Nej", Command.CANCEL, 0);
	public static Command CMD_CANCEL = new Command("Luk", Command.CANCEL, 0);
    public String title;
    
    public Vector lines;    // lines of text
    public int flags;
    public int value = 0;   // progress indicator percentile
    public Canvas canvas;
    public Thread thread;
    /**
     * Milliseconds; for animated or working panels it bounds the run loop, otherwise it is the
     * plain wait before closing.
     */
    public int timeout = 1500;
    /**
     * Set by kill on the caller's thread and polled by the worker loop, hence volatile.
     */
    public volatile boolean running;
    public int marginX = 18;  // horizontal margin in pixels
    public int padding = 4;   // horizontal text padding in pixels
    /**
     * Used as the panel height unless OP_MINSIZE shrinks it, and always as its upper bound.
     */
    public int panelHeight = 166;  // height in pixels, if fixed height
    public Rect panelRect;      // alert panel top left position and dimensions
    public Rect indicatorRect;  // indicator position and dimensions
    public int titleColor = 0xffffff;
    public int backgroundColor = 0x89BAF5;     // background color
    public int textColor = 0x000000;
    public int borderColor = 0x426DAD;
    public int indicatorColor = 0xffffff;
    public int indicatorBackColor = 0xB8B9BB;
    public int indicatorFillColor = 0x426DAD;
    public int lineHeight = 16;
    public int topOffset = 20;
    /**
     * Index of the first wrapped line drawn; layout resets it to zero.
     */
    public int scrollIndex;

    public int visibleLines;
    public Vector vCommands = new Vector();
    
    public MessageListener messageListener = null;

    /**
     * Stays null when the panel is its own listener, so commandAction never calls back into
     * itself.
     */
    public CommandListener commandListener = null;

    public AlertPanel() {
    }

    public AlertPanel(Canvas c, String title, String message, int flags) {
        // Passing this as the listener means a command only runs kill, with no outside callback.
        setup(c, this, null, title, message, flags);
    }
    
        
    public AlertPanel(Canvas c, CommandListener cl,Command[] cmds, String title, String message, int flags) {
        setup(c, cl,cmds, title, message, flags);
    }

    
		public Vector getCommands() {
    		return vCommands;
    }

    private void addCommand(Command cmd) { 
  		vCommands.addElement(cmd);
    }
    
    /**
     *
     * @param listener Set listener for notification of alert panel closing.
     */
    public void setAlertListener(MessageListener listener) {
        messageListener = listener;
    }

    
    /**
     * Returns null instead of throwing when the resource is missing or unreadable.
     */
    public Image loadImgResource(String name){
      try {
        return Image.createImage(name);
      }catch (Exception ioe) {
        return null;
      }
    }
    
    
    public final void setup(Canvas c,CommandListener cl,Command[] cmds,  String title, String message, int flags) {
        this.canvas = c;
        this.title = title;
        this.flags = flags;

        // Forever panels get no commands. Otherwise a supplied array wins; failing that only the
        // first matching button bit counts, in the order OK, CANCEL, YESNO, so TP_OK|TP_YESNO
        // yields just Ok.
        if ((flags & TP_FOREVER) == 0) {
        		// add built-in/custom cmds
        		if (cmds != null) {
            for(int i=0; i<cmds.length; i++) {
            	addCommand(cmds[i]);
            }
        		} else if ((flags & TP_OK) > 0) {
        			addCommand(AlertPanel.CMD_OK);
        		} else if ((flags & TP_CANCEL) > 0) {
        			addCommand(AlertPanel.CMD_CANCEL);
        		} else if ((flags & TP_YESNO) > 0) {
        			addCommand(AlertPanel.CMD_YES);
        			addCommand(AlertPanel.CMD_NO);
        		}
        }
        
        if (cl != this) { // only register the 'user' listener; not when an object is used as listener (self)
        	commandListener = cl;
        }

        // break message to separate lines
        int width = c.getWidth() - marginX * 2 - padding * 2;
        lines = wrapText(message, width);

        panelRect = new Rect();
        indicatorRect = new Rect();

        layout();
    }

    
    public void setTimeout(int ms) {
        if (ms>0 || ms<0) // zero is ignored
            timeout = ms;
    }

    public void commandAction(Command c, Displayable d) {
        if (commandListener != null) {
       		commandListener.commandAction(c, d);
        } 
        // Every command closes the panel, after the listener has seen it.
        kill();
    }

    // set animation percentage value 0-100
    public void setValue(int v) {
        value = v;
        // Repainting the host is how each animation step reaches the screen.
        canvas.repaint();
    }
    
    // get animation value
    public int getValue() {
        return value;
    }

    // update size and location
    public final void layout() {
        // With defaults and a 240 pixel canvas the panel spans 204 pixels from x 18 and is centred
        // vertically at the fixed 166 pixel height.
        int width = (canvas.getWidth() - (marginX * 2));
        panelRect.x = marginX;                            
    	panelRect.y = (canvas.getHeight() - panelHeight) / 2;
        
        panelRect.width = width;
        panelRect.height = panelHeight; 
        
        if ((flags & OP_NOTITLE) > 0) {
            topOffset = 4;
        }

        // Defaults give (166-20)/16 = 9 visible lines, or (166-4)/16 = 10 without a title.
        visibleLines = (panelHeight - topOffset) / lineHeight;
        scrollIndex = 0;

        if ((flags & OP_MINSIZE) > 0) { // auto layout vertical size from text content
            // Example: three lines with a title give 20+48+4 = 72; an indicator adds 16 and
            // buttons another 16, for 104, capped at panelHeight.
            panelRect.height = topOffset + (lines.size() * lineHeight) + 4;
            if ((flags & OP_INDICATOR) > 0 || (flags & OP_WORKING) > 0) {
                panelRect.height += lineHeight;
                if ((flags & TP_FOREVER) == 0) // add another line below when buttons
                        panelRect.height += lineHeight;
            }
            panelRect.height = Math.min(panelRect.height, panelHeight);

            panelRect.y = (canvas.getHeight() - panelRect.height) / 2;
        }

        // For a 204 pixel panel the bar is 163 wide, starts at 18 + 20 = 38, and is centred in the
        // line slot just below the text.
        indicatorRect.width = (panelRect.width * 80) / 100;
        indicatorRect.height = 6;
        indicatorRect.x = marginX + ((panelRect.width - indicatorRect.width) / 2);
        indicatorRect.y = panelRect.y + topOffset + (lineHeight * lines.size()) + (lineHeight - indicatorRect.height) / 2;
    }

    // kill panel immediately
    public void kill() {
        running = false;
        notifyClosed();
    }

    // show panel and handle timeouts, animations etc.
    public void show() {
        running = true;
        // Flash panels and animated indicators get a thread, and so do working panels; other
        // button panels stay until a command or kill closes them.
        if ((flags & 0xf) == 0 ||
                ((flags & OP_ANIMATE) > 0 && (flags & OP_INDICATOR) > 0)) {
            thread = new Thread(this);
            thread.start();
        } else if ((flags & OP_WORKING) > 0) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run() {
        try {
            int step = 0;
            // Every 200 ms the value rises by 3 and wraps past 100 to 0; with the default 1500 ms
            // the loop ends after the eighth step, when elapsed reaches 1600.
            if ((flags & OP_ANIMATE) > 0) {
                int elapsed = 0;
                while (running) {
                    step = 200;
                    Thread.sleep(step);
                    elapsed += step;
                    if (elapsed > timeout)
                        running = false;
                    int value = getValue() + 3;
                    if (value > 100)
                        value = 0;
                    setValue(value); // updates UI
                }
            } else if ((flags & OP_WORKING) > 0) {
                // Every 500 ms the value toggles between 0 and 1, which paint uses as an image
                // index; the default timeout ends it after four steps.
                int elapsed = 0;
                while (running) {
                    step = 500;
                    Thread.sleep(step);
                    elapsed += step;
                    if (elapsed > timeout)
                        running = false;
                    int value = getValue() + 1;
                    if (value > 1)
                        value = 0;
                    setValue(value); // updates UI
                }
            } else if (timeout>0) {
                Thread.sleep(timeout);
            }
        } catch(Exception e) { }
        kill();
        thread = null;
    }

    public void paint(Graphics g) {
        // The clip confines all following drawing, long lines included, to the panel bounds.
        g.setClip(panelRect.x, panelRect.y, panelRect.width, panelRect.height);
        g.setColor(backgroundColor);
        g.fillRect(panelRect.x, panelRect.y, panelRect.width, panelRect.height);
        
        g.setFont(LayoutMgr.ftAlert);
        int yo = LayoutMgr.getTextVerticalAdj(g.getFont(), lineHeight);
        
        g.setColor(textColor);
        if ((flags & OP_NOTITLE) == 0) {
            g.setColor(titleColor);
            // The title sits on a titleColor band one line high, just inside the outer border.
            g.fillRect(panelRect.x, panelRect.y + 2, panelRect.width, lineHeight);
            g.setColor(textColor);
            g.drawString(title, panelRect.x + centerX(title), panelRect.y + 2 + yo, 0);
        }

        int y = panelRect.y + topOffset;
        // Only the window of visibleLines lines starting at scrollIndex is drawn.
        int endIndex = Math.min(lines.size(), scrollIndex + visibleLines);

        for(int i=scrollIndex; i<endIndex; i++) {
            String str = (String)lines.elementAt(i);
            g.drawString(str, panelRect.x + centerX(str), y + yo, 0);
            y += lineHeight;
        }

        // draw progress indicator in accordance with timeout/progress
        if ((flags & OP_INDICATOR) > 0) {
            g.setColor(indicatorColor);
            g.drawRect(indicatorRect.x, indicatorRect.y, indicatorRect.width, indicatorRect.height);
            g.setColor(indicatorBackColor);
            g.fillRect(indicatorRect.x + 1, indicatorRect.y + 1, indicatorRect.width - 1, indicatorRect.height - 1);
            g.setColor(indicatorFillColor);
            // Fill width scales with value: a 163 pixel bar at 50 fills (162*50)/100 = 81 pixels
            // inside the outline.
            g.fillRect(indicatorRect.x + 1, indicatorRect.y + 1, (((indicatorRect.width - 1) * value) / 100), indicatorRect.height - 1);
            if ((flags & OP_ANIMATE) == 0) {// display percentage text
                // The percentage goes in the line slot below the bar; it is left out while
                // animating because value then just cycles.
                g.drawString(value+"%", panelRect.x + centerX(value+"%"), indicatorRect.y + indicatorRect.height +
                        ((lineHeight - indicatorRect.height) / 2), 0);
            }
        }

        if ((flags & OP_WORKING) > 0) {
            // The working loop only produces 0 and 1 as indexes into this array.
            Image im = LayoutMgr.img_lv_conn[value];
            g.drawImage(im, panelRect.x + ((panelRect.width - im.getWidth()) /2), indicatorRect.y, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(borderColor);
        // Two nested outlines form a two pixel border.
        g.drawRect(panelRect.x, panelRect.y, panelRect.width - 1, panelRect.height - 1);
        g.drawRect(panelRect.x + 1, panelRect.y + 1, panelRect.width - 3, panelRect.height - 3);
    }

    // return x position required to center text horizontally
    private int centerX(String s) {
        // The result is an offset from panelRect.x, not an absolute coordinate.
        return (panelRect.width - LayoutMgr.ftAlert.stringWidth(s)) / 2;
    }

    public void keyPressed(int keyCode) {
        int action = 0;
        try {
            // getGameAction throws for key codes it does not recognise; action then stays 0 and
            // the key is ignored.
            action = canvas.getGameAction(keyCode);
        } catch(Exception e) {}

        if (action == Canvas.UP) {
            scrollUp();
        } else if (action == Canvas.DOWN) {
            scrollDown();
        }
    }

    public final void scrollUp() {
        if (scrollIndex > 0) {
            scrollIndex -= 1;
            canvas.repaint();
        }
    }

    public final void scrollDown() {
        // Stops once the last line is visible: 12 lines with 9 visible allow scrollIndex up to 3.
        if ((lines.size() - scrollIndex) > visibleLines) {
            scrollIndex += 1;
            canvas.repaint();
        }
    }

    /**
     * Scans from index 1, remembering the latest space or newline, and measures start..i each
     * step. On a newline or overflow it breaks at that remembered position and resumes after it,
     * or, when none lies past start, cuts just before i. A leading newline is stripped from each
     * line since a break can leave start on one. An empty message still yields one empty line.
     */
    private static Vector wrapText(String text, int lineWidth) {
        Vector result = new Vector();
        int start = 0;
        int lastspace = 0;
        int i;
        for(i = 1; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == ' ' || ch == '\n') {
                lastspace = i;
            }
            String substr = text.substring(start, i + 1);
            int width = LayoutMgr.ftAlert.stringWidth(substr);

            if (text.charAt(i) == '\n' || width > lineWidth) {
                if (lastspace == start) {
                    String str = text.substring(start, i);
                    if (str.startsWith("\n")) str = str.substring(1);
                    result.addElement(str);
                    start = i;
                    lastspace = i;

                } else if (lastspace <= start) { // handle blank lines
                    result.addElement("");
                    while(i + 1 < text.length() && text.charAt(i) == '\n') {
                        result.addElement("");
                        i += 1;
                    }
                    start = i;
                    lastspace = i;

                } else {
                    String str = text.substring(start, lastspace);
                    if (str.startsWith("\n")) str = str.substring(1);
                    result.addElement(str);
                    lastspace += 1;
                    start = lastspace;
                }
            }
        }

        // Append anything left over
        if (i - start >= 1) {
            // The remainder from start to the end becomes the last line.
            String str = text.substring(start, Math.min(i, text.length()));
            if (str.startsWith("\n")) str = str.substring(1);
            result.addElement(str);
        }
        return result;
    }

    public final void notifyClosed() {
        // Reached only through kill.
        if (messageListener!=null)
            messageListener.alertPanelClosed(this);
    }

    public String toString() {
        // Relies on lines having at least one entry, which wrapText gives even for an empty
        // message.
        return lines.elementAt(0).toString();
    }
   
}
