/*
 * A pop-up list of MenuItem entries drawn in the bottom-left corner of a Displayable, with one
 * selected entry that selectNext and selectPrev move and getSelectedCode reads. Separator items
 * take one pixel instead of a 16-pixel row and are skipped by selection. setItems resets the
 * selection to the top; addItem and addItems leave it alone.
 */
package bwb.mp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class Menu {

    public Displayable displayable;
    /**
     * Always 0 here, so the menu's bottom edge sits at the displayable's bottom.
     */
    private int bottomOffset;
    public Vector items;
    public int selectedIndex;
    public static int bgColor = 0x89baf5;
    public static int textColor = 0x000000;
    public static int borderColor = 0x426dad;
    public static int hbgColor = 0xffffff;

    public Menu(Displayable displayable) {
        this.displayable = displayable;
        this.bottomOffset = 0;
        this.items = new Vector();
        this.selectedIndex = 0;
    }

    public void resetFocus(){
        this.selectedIndex=0;
    }

    public void addItem(MenuItem item) {
        this.items.addElement(item);
    }

    public Vector getItems() {
        return this.items;
    }

    /**
     * Copies each element into the current list; a null vector adds nothing.
     */
    public void addItems(Vector items) {
       if(items==null) return;

       for (int i=0; i<items.size(); i++) {
           this.items.addElement(items.elementAt(i));
       }
    }

    /**
     * Keeps the given vector itself, so later changes through either reference are shared.
     */
    public void setItems(Vector items) {
        if (items == null) {
            this.items = new Vector();
        } else {
            this.items = items;
        }
        this.selectedIndex = 0;
    }

    public void paint(Graphics g) {
        int numSeparators = this.countSeparators();
        int menuBorder = 2;
        // Two 2-pixel borders, 16 pixels per normal row and 1 per separator. For example, five
        // items with one separator give 4 + 64 + 1 = 69.
        int menuHeight = menuBorder * 2
                 + 16 * (items.size() - numSeparators)
                 + 1 * numSeparators;
        int menuTop = displayable.getHeight() - menuHeight - bottomOffset;
        int menuLeft = 0;
        int menuWidth = 0;
        int y;
        y = menuTop + menuBorder;

        g.setFont(LayoutMgr.ftMenuItem);
        int menuTextYAdjust = LayoutMgr.getTextVerticalAdj(g.getFont(), 16);

        for (int i = 0; i < items.size(); i++) {
            menuWidth = Math.max(menuWidth, (g.getFont().stringWidth(getItem(i).label)));
        }
        menuWidth+=15;

        // background
        g.setClip(menuLeft, menuTop, menuWidth, menuHeight);
        // The clip set above limits all menu drawing to this rectangle, whose width is the widest
        // label plus 15.
        g.setColor(bgColor);
        g.fillRect(menuLeft, menuTop, menuWidth, menuHeight);

        // words
        int sepOff = 0;
        // sepOff accumulates the height of the rows already drawn, adding 1 per separator and 16
        // per item.
        for (int i = 0; i < items.size(); i++) {
            if (getItem(i).isSeparator()) {
                g.setColor(borderColor);
                // With a 2-pixel border the offsets cancel, so the line lies at the top of its
                // 1-pixel slot across the full width.
                g.drawLine(menuLeft + menuBorder - 2, y + sepOff + menuBorder - 2,
                        menuLeft + menuBorder - 2 + menuWidth, y + sepOff + menuBorder - 2);
                sepOff++;
            } else {
                if (this.selectedIndex == i) {
                    g.setColor(hbgColor);
                    g.fillRect(menuLeft, y + sepOff, menuWidth, 16);
                }
                g.setColor(textColor);
                g.drawString(getItem(i).label, menuLeft + 8, y + sepOff + menuTextYAdjust, 0);
                sepOff += 16;
            }
        }

        g.setColor(borderColor);
        // Two nested rectangles form the 2-pixel frame that menuBorder reserves.
        g.drawRect(menuLeft, menuTop, menuWidth - 1, menuHeight - 1);
        g.drawRect(menuLeft + 1, menuTop + 1, menuWidth - 3, menuHeight - 3);
    }

    public MenuItem getItem(int index) {
        return (MenuItem) items.elementAt(index);
    }

    /**
     * Steps forward past separators and wraps to 0 after the last item. Index 0 is not rechecked
     * after wrapping; Options.arrangeItems never puts a separator first. An empty list also ends
     * at 0.
     */
    public void selectNext() {
        do {
            selectedIndex++;
        } while (selectedIndex < items.size() && getItem(selectedIndex).isSeparator());
        if (selectedIndex >= items.size()) {
            selectedIndex = 0;
        }
    }

    /**
     * Steps back past separators and wraps from 0 to the last index, then the final loop steps
     * back over any separators at the end. With A, B, separator, C and C selected, the selection
     * lands on B.
     */
    public void selectPrev() {
        do {
            selectedIndex--;
        } while (selectedIndex > 0 && getItem(selectedIndex).isSeparator());
        if (selectedIndex < 0) {
            selectedIndex = items.size() - 1;
        }
        while (selectedIndex > 0 && getItem(selectedIndex).isSeparator()) {
            selectedIndex--;
        }
    }

    /**
     * Needs a non-empty list, because Vector.elementAt throws for an index out of range.
     */
    public int getSelectedCode() {
        return getItem(selectedIndex).code;
    }

    public final int countSeparators() {
        int num = 0;
        for (int i = 0; i < this.items.size(); i++) {
            if (((MenuItem) items.elementAt(i)).isSeparator()) {
                num++;
            }
        }
        return num;
    }

}
