/*
 * Option codes, shared MenuItem instances for them, and arrangeItems, which turns an unordered
 * vector of items into a menu list. Codes 100–499 form section 0 and codes 500–599 form section 1.
 * Each section is sorted by code, and a separator goes between them only when both have items.
 * Items whose code lies outside both ranges are dropped from the result.
 */
package bwb.mp.ui;

import java.util.Vector;

public class Options {

    /*
     sections:
     0: codes 100-499
     1: codes 500-599

     Items within a section are ordered by code.
     */

    public static int OP_PLAY = 115;
    public static int OP_BUY = 120;
    public static int OP_INFO = 125;
    public static int OP_MOVE_UP = 140;
    public static int OP_MOVE_DOWN = 145;

    public static int OP_PLAY_PLAYLIST = 150;
    public static int OP_TOGGLE_PLAYTYPE = 151;
    public static int OP_GOTO_PLAYLIST = 152;
    public static int OP_ADDTOPLAYLIST = 155;
    public static int OP_SHUFFLE = 157;
    public static int OP_REMOVE_ITEM = 160;
    public static int OP_REMOVE_ALL = 165;
    public static int OP_REMOVE_PERSONALLIST = 168;
    public static int OP_ORDERBY_ASC = 170;
    public static int OP_ORDERBY_DESC = 175;

    public static int OP_GO_ONLINE = 500;
    public static int OP_GO_OFFLINE = 510;
    public static int OP_VOLUME_CONTROL = 520;
    public static int OP_AUTO_UPDATE = 530;
    public static int OP_UPDATE_TRACK = 535;
    public static int OP_MINIMIZE = 540;
    public static int OP_HELP = 545;
    public static int OP_ABOUT = 550;
    public static int OP_DOWNLOAD_TERMS = 560;
    public static int OP_KEY_LOCK = 565;
    public static int OP_EXIT = 570;

    /**
     * These MenuItem objects are static, so the same instance can appear in several menus at once.
     */
    public static MenuItem
            MI_REMOVE_PERSONALLIST=new MenuItem("Slet 3Playliste",OP_REMOVE_PERSONALLIST),
            MI_ORDERBY_ASC = new MenuItem("Sorter A-Å", OP_ORDERBY_ASC),
            MI_ORDERBY_DESC = new MenuItem("Sorter Å-A", OP_ORDERBY_DESC),
            MI_GO_ONLINE = new MenuItem("Gå online", OP_GO_ONLINE),
            MI_GO_OFFLINE = new MenuItem("Gå offline", OP_GO_OFFLINE),
            MI_ADDTOPLAYLIST = new MenuItem("Tilføj til 3Playlisten", OP_ADDTOPLAYLIST),
            MI_REMOVE_ALL = new MenuItem("Slet alle", OP_REMOVE_ALL),
            MI_REMOVE_ITEM = new MenuItem("Slet", OP_REMOVE_ITEM),
            MI_MOVE_UP = new MenuItem("Flyt op", OP_MOVE_UP),
            MI_MOVE_DOWN = new MenuItem("Flyt ned", OP_MOVE_DOWN),
            MI_BUY = new MenuItem("Køb", OP_BUY),
            MI_GOTO_PLAYLIST = new MenuItem("3Playliste", OP_GOTO_PLAYLIST),
            MI_PLAY_PLAYLIST = new MenuItem("Afspil 3Playlisten", OP_PLAY_PLAYLIST),
            MI_AUTO_UPDATE = new MenuItem("Automatisk opdatering", OP_AUTO_UPDATE),
            MI_VOLUME_CONTROL = new MenuItem("Volume", OP_VOLUME_CONTROL),
            MI_SHUFFLE = new MenuItem("Shuffle", OP_SHUFFLE),
            MI_ABOUT = new MenuItem("Om", OP_ABOUT),
            MI_DOWNLOAD_TERMS = new MenuItem("Vilkår for download", OP_DOWNLOAD_TERMS),
            MI_UPDATE_TRACK = new MenuItem("Opdater sange", OP_UPDATE_TRACK),
            MI_HELP = new MenuItem("Hjælp", OP_HELP),
            MI_MINIMIZE = new MenuItem("Mimimer 3Player", OP_MINIMIZE),
            MI_KEY_LOCK = new MenuItem("Tastaturlås", OP_KEY_LOCK),
            MI_EXIT = new MenuItem("Luk", OP_EXIT);

    /**
     * arrangeItems emits the sections in the order of this array.
     */
    public static int[] sections = {0, 1};

    /**
     * For example, codes 545, 120, 510 and 115 give 115, 120, separator, 510, 545. A separator is
     * added only before a non-empty section that follows an earlier non-empty one. The result
     * therefore never starts or ends with a separator, which Menu.selectNext depends on when it
     * wraps to 0. An empty input gives an empty vector.
     */
    public static Vector arrangeItems(Vector options) {
        Vector sectionItems;
        Vector ret = new Vector();
        boolean first = true;
        for (int t = 0; t < sections.length; t++) {
            sectionItems = itemsInSection(options, sections[t]);
            if (sectionItems.size() > 0) {
                if (!first) {
                    ret.addElement(MenuItem.SEPARATOR);
                }
                for (int it = 0; it < sectionItems.size(); it++) {
                    ret.addElement(sectionItems.elementAt(it));
                }
                first = false;
            }
        }
        return ret;
    }

    /**
     * Collects matches in input order before sorting; the input vector is only read.
     */
    public static Vector itemsInSection(Vector options, int section) {
        Vector ret = new Vector();
        for (int op = 0; op < options.size(); op++) {
            if (itemInSection(((MenuItem) options.elementAt(op)), section)) {
                ret.addElement(options.elementAt(op));
            }
        }
        // sort them
        if (ret.size() > 1) {
            sortByCode(ret);
        }
        return ret;
    }

    public static boolean itemInSection(MenuItem mi, int section) {
        if (section == 0) {
            if (mi.code >= 100 && mi.code < 500) {
                return true;
            } else {
                return false;
            }
        } else if (section == 1) {
            if (mi.code >= 500 && mi.code < 600) {
                return true;
            } else {
                return false;
            }
        }
        // Any section number other than 0 or 1 accepts every item.
        return true;
    }

    /**
     * Exchange sort in place: for each position i, any later item with a smaller code is swapped
     * into i, so after pass i the smallest remaining code sits there. For example, 170, 115, 150
     * becomes 115, 170, 150 after the first pass and 115, 150, 170 after the second. Equal codes
     * are never swapped.
     */
    private static void sortByCode(Vector v) {
        for (int i = 0; i < v.size() - 1; i++) {
            for (int j = i + 1; j < v.size(); j++) {
                MenuItem miOne = ((MenuItem) v.elementAt(i));
                MenuItem miTwo = ((MenuItem) v.elementAt(j));
                if (miTwo.code < miOne.code) {
                    v.setElementAt(miTwo, i);
                    v.setElementAt(miOne, j);
                }
            }
        }
    }
}
