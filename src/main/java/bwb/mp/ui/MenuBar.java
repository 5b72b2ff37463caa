/*
 * A soft-key bar drawn just below the displayable's reported height, showing up to two command
 * labels from whichever command vector is active. The default vector is active from construction.
 * pushCommands swaps in another vector and restoreCommands swaps back, with no stack between them.
 * Add, remove and replace edit whichever vector is active at that moment.
 */
package bwb.mp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class MenuBar {

    public Vector defaultCommands;
    public Vector activeCommands;
    public Displayable displayable;

    public static int textColor= 0xffffff;
    public static int bgColor = 0x000000;
    public static int borderColor = 0x426dad;
    public static int barHeight = 33;
    public static int textMargin= 10;
    

    public MenuBar(Displayable displayable, CommandListener cl) {
        this.displayable = displayable;
        this.defaultCommands = new Vector();
        // Both fields start as the same vector, so commands added before any push go into the
        // defaults.
        this.activeCommands = this.defaultCommands;
    }

    public int getHeight() {
        return this.barHeight;
    }

    /**
     * Keeps the caller's vector itself, so later addCommand and removeCommand calls change that
     * vector.
     */
    public void pushCommands(Vector newGroup) {
        this.activeCommands = newGroup;
    }
    
    public void restoreCommands() {
        this.activeCommands = this.defaultCommands;
    }

    public void addCommand(Command cmd) {
        this.activeCommands.addElement(cmd);
    }

    public void removeCommand(Command cmd) {
        this.activeCommands.removeElement(cmd);
    }

    /**
     * Does nothing when oldCmd is absent; otherwise the replacement keeps the same position.
     */
    public void replaceCommand(Command oldCmd, Command newCmd) {
        int index = this.activeCommands.indexOf(oldCmd);
        if (index >= 0) {
            activeCommands.setElementAt(newCmd, index);
        }
    }

    public int getCommandCount() {
        return activeCommands.size();
    }

    public void paint(Graphics g) {
        int y, tx;
        // The bar starts one pixel below the height the displayable reports.
        y=this.displayable.getHeight()+1;
        g.setClip(0, y, this.displayable.getWidth(), barHeight);
        g.setColor(bgColor);
        g.fillRect(0, y, this.displayable.getWidth(), barHeight);
        if (LayoutMgr.img_bv_menubar != null) {
            g.drawImage(LayoutMgr.img_bv_menubar, 0, y, 0);
        }

        g.setFont(LayoutMgr.ftCommandItem);
        g.setColor(textColor);
        // An asterisk at the top left signals that there are more commands than the two shown.
        if(this.activeCommands.size()>2){
            g.drawString("*", 2, y+2, 0);
        }
        // vertical text position, already includes y
        int textYAdj=LayoutMgr.centerVert(g.getFont(),y,barHeight);
        
        // Each label gets half the width. The command at index 1 is passed through StrFmt.trim and
        // centred in the left half, and the command at index 0 in the right half.
        int w=this.displayable.getWidth()/2;
        String s;
        if(this.activeCommands.size()>=2) {
           s=StrFmt.trim(g.getFont(),getCommandAt(1).getLabel(),w);
           tx=LayoutMgr.centerHorz(s,g.getFont(),0,w);
           g.drawString(s, tx, textYAdj, 0);
        }
        if(this.activeCommands.size()>=1) {
           s=StrFmt.trim(g.getFont(),getCommandAt(0).getLabel(),w);
           tx=LayoutMgr.centerHorz(s,g.getFont(),this.displayable.getWidth()/2,w);
           g.drawString(s, tx, textYAdj, 0);
        }
    }

    public Command getCommandAt(int index) {
        return (Command) this.activeCommands.elementAt(index);
    }

}
