/*
 * Shared drawing resources and text-layout helpers for the UI classes, all held in static fields
 * so every screen reads the same fonts, colours and images. Fonts are created when the class
 * initialises. Every image field stays null until loadImages is called on some instance, and any
 * image can still be null afterwards if its resource failed to load, so drawing code has to check
 * first, as MenuBar does for the menu bar image. Menu and MenuBar use the static helpers to centre
 * text in a cell or column, and the two crop methods cut a string to fit a pixel width from either
 * end.
 */
package bwb.mp.ui;

import bwb.utils.BwbPrintf;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class LayoutMgr {
    public static int lvRowH = 16;
    public static int lvNRow = 15;

    public static Font ftListTitle = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font ftCommandItem = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font ftMenuItem = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font ftListItem = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font ftListItemItalic = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
    public static Font ftSectionItem = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font ftSearch = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font ftAlert = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font ftPvTxt1 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font ftPvTxt2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font ftPvTxt3 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font ftAbout = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * Colours are packed 0xRRGGBB integers, the form Graphics.setColor takes.
     */
    public static int pvTxtColor1 = 0xffffff;
    public static int pvTxtColor2 = 0xFFFFFF;
    public static int pvTxtColor3 = 0x554F4F;

    public static Image img_bv_menubar = null;
    public static Image img_vc_default = null;
    public static Image img_vv_default = null;
    public static Image img_rvpv_default = null;
    public static Image img_rvpv_play = null;
    public static Image img_rvpv_pause = null;
    public static Image img_rvpv_nav_down = null;
    public static Image img_rvpv_nav_down_buy_press = null;
    public static Image img_rvpv_nav_down_buy = null;
    public static Image img_rvpv_nav_up = null;
    public static Image img_rvpv_down_p = null;
    public static Image img_rvpv_banner = null;
    public static Image img_rv_nav_right = null;
    public static Image img_rv_nav_left = null;
    public static Image img_rv_nav_fire = null;
    public static Image img_rv_nav_base = null;
    public static Image img_rv_stop = null;
    public static Image img_purchase_banner = null;
    public static Image img_pv_prog_r = null;
    public static Image img_pv_prog_l = null;
    public static Image img_pv_prog_bkg = null;
    public static Image img_pv_nav_right = null;
    public static Image img_pv_nav_left = null;
    public static Image img_pv_nav_fire = null;
    public static Image img_pv_nav_base = null;

    public static Image img_lv_arrow_up = null;
    public static Image img_lv_arrow_down = null;
    public static Image img_lv_arrow_left = null;
    public static Image img_lv_arrow_right = null;
    /**
     * Holds one image per index; loadImages fills two entries from resources numbered from 1.
     */
    public static Image img_lv_conn[] = null;
    public static Image img_lv_header = null;
    public static Image img_lv_header_home = null;
    public static Image img_lv_header_playlist = null;
    public static Image img_lv_body = null;
    public static Image img_lv_highlight = null;
    public static Image img_lv_colorcode_all = null;
    public static Image img_lv_colorcode_some = null;
    public static Image img_lv_colorcode_no = null;
    public static Image img_lv_colorcode_onlylicence = null;
    public static Image img_form_list_left = null;
    public static Image img_form_list_right = null;
    public static Image img_form_list_left_sel = null;
    public static Image img_form_list_right_sel = null;


    /**
     * Offset that centres a font's line height in a cell of height cellH. Integer division
     * truncates, so cellH 16 with a 12-pixel font gives 2, and a font taller than the cell gives a
     * negative offset that starts the text above the cell.
     */
    public static int getTextVerticalAdj(Font f, int cellH) {
        return (cellH - f.getHeight()) / 2;
    }

    // crop fra venstre
    public static String cropStartFromLeft(Font font, String strParam, int wIn) {
        int ind;
        for (ind = 0; ind <= strParam.length(); ind++) {
            if (font.substringWidth(strParam, 0, ind) >= wIn) {
                return strParam.substring(0, ind - 1);
            }
        }
        return strParam;
    }

    // crop fra højre
    public static String cropStartFromRight(Font f, String str, int wIn) {
        if (str.length() == 0) return str; // nothing to crop, and no last character to measure
        // Widths are measured on a copy whose last character is replaced by "M", as if the string
        // ended in an M. The copy has the same length as str, so indexes into both line up.
        String cropAt = str.substring(0, str.length() - 1) + "M";
        int ind;
        // Walks the start index leftwards, measuring the suffix from ind plus a 2-pixel margin.
        // The first start where this reaches wIn is excluded, so the returned tail begins one
        // character later. For "abcdef", measured as "abcdeM", if "cdeM" plus 2 reaches wIn, then
        // "def" is returned.
        for (ind = str.length() - 1; ind >= 0; ind--) {
            if (f.substringWidth(cropAt, ind, cropAt.length() - ind) + 2 >= wIn) {
                return str.substring(ind + 1, str.length());
            }
        }
        // Reached only when the full string plus the margin stays under wIn.
        return str;
    }

    /**
     * Absolute y for text in a cell whose top is yIn; MenuBar relies on this, so its result
     * already includes the bar's top.
     */
    public static int centerVert(Font f, int yIn, int cellH) {
        return LayoutMgr.getTextVerticalAdj(f, cellH) + yIn;
    }

    /**
     * Left x that centres strIn in a column of width maxW starting at xIn. For example, xIn 0,
     * maxW 120 and a 50-pixel string give 35. A string wider than maxW gives an x left of xIn.
     */
    public static int centerHorz(String strIn, Font font, int xIn, int maxW) {
        return xIn + ((maxW - font.stringWidth(strIn)) / 2);
    }

    /**
     * Any exception while creating the image is logged with its path and turned into a null
     * result, so a missing file leaves only that field null and loading carries on.
     */
    public Image loadImgResource(String imageFile) {
        try {
            return Image.createImage(imageFile);
        } catch (Exception e) {
            BwbPrintf.println("error in loadImgResource:" + imageFile);
            return null;
        }
    }

    /**
     * Each path is "/imgs" plus the fixed device folder plus a file name, and the results
     * overwrite the static fields, so a second call reloads every image.
     */
    public void loadImages() {
        String devicePath = "/DK/SEK800I/";

        // bv
        img_bv_menubar = loadImgResource("/imgs" + devicePath + "bv_menubar.jpg");

        // vc
        img_vc_default = loadImgResource("/imgs" + devicePath + "vc_default.png");

        // rvpv

        img_rvpv_default = loadImgResource("/imgs" + devicePath + "rvpv_default.jpg");
        img_rvpv_play = loadImgResource("/imgs" + devicePath + "rvpv_play.png");
        img_rvpv_pause = loadImgResource("/imgs" + devicePath + "rvpv_pause.png");
        img_rvpv_nav_down = loadImgResource("/imgs" + devicePath + "rvpv_nav_down.png");
        img_rvpv_nav_down_buy = loadImgResource("/imgs" + devicePath + "rvpv_nav_down_buy.png");
        img_rvpv_nav_down_buy_press = loadImgResource("/imgs" + devicePath + "rvpv_nav_down_buy_press.png");
        img_rvpv_nav_up = loadImgResource("/imgs" + devicePath + "rvpv_nav_up.png");
        img_rvpv_down_p = loadImgResource("/imgs" + devicePath + "rvpv_down_p.png");
        img_rvpv_banner = loadImgResource("/imgs" + devicePath + "rvpv_banner.png");

        // pv
        img_pv_prog_r = loadImgResource("/imgs" + devicePath + "pv_prog_r.jpg");
        img_pv_prog_l = loadImgResource("/imgs" + devicePath + "pv_prog_l.jpg");
        img_pv_prog_bkg = loadImgResource("/imgs" + devicePath + "pv_prog_bkg.gif");
        img_pv_nav_right = loadImgResource("/imgs" + devicePath + "pv_nav_right.png");
        img_pv_nav_left = loadImgResource("/imgs" + devicePath + "pv_nav_left.png");
        img_pv_nav_fire = loadImgResource("/imgs" + devicePath + "pv_nav_fire.png");
        img_pv_nav_base = loadImgResource("/imgs" + devicePath + "pv_nav_base.png");

        // rv
        img_rv_nav_right = loadImgResource("/imgs" + devicePath + "rv_nav_right.png");
        img_rv_nav_left = loadImgResource("/imgs" + devicePath + "rv_nav_left.png");
        img_rv_nav_fire = loadImgResource("/imgs" + devicePath + "rv_nav_fire.png");
        img_rv_nav_base = loadImgResource("/imgs" + devicePath + "rv_nav_base.png");
        img_purchase_banner = loadImgResource("/imgs" + devicePath + "purchase_banner.png");
        img_rv_stop = loadImgResource("/imgs" + devicePath + "rv_stop.png");

        // lv
        img_lv_arrow_up = loadImgResource("/imgs" + devicePath + "lv_arrow_up.jpg");
        img_lv_arrow_down = loadImgResource("/imgs" + devicePath + "lv_arrow_down.jpg");
        img_lv_arrow_left = loadImgResource("/imgs" + devicePath + "lv_arrow_left.jpg");
        img_lv_arrow_right = loadImgResource("/imgs" + devicePath + "lv_arrow_right.jpg");
        // A new two-element array is created on each call; its entries come from lv_conn1.png and
        // lv_conn2.png.
        img_lv_conn = new Image[2];
        for (int i = 0; i < img_lv_conn.length; i++) {
            img_lv_conn[i] = loadImgResource("/imgs" + devicePath + "lv_conn" + (i + 1) + ".png");
        }
        img_lv_header = loadImgResource("/imgs" + devicePath + "lv_header.jpg");
        img_lv_header_home = loadImgResource("/imgs" + devicePath + "lv_header_home.jpg");
        img_lv_header_playlist = loadImgResource("/imgs" + devicePath + "lv_header_playlist.jpg");
        img_lv_body = loadImgResource("/imgs" + devicePath + "lv_body.jpg");
        img_lv_highlight = loadImgResource("/imgs" + devicePath + "lv_highlight.png");
        img_lv_colorcode_all = loadImgResource("/imgs" + devicePath + "lv_colorcode_all.png");
        img_lv_colorcode_some = loadImgResource("/imgs" + devicePath + "lv_colorcode_some.png");
        img_lv_colorcode_no = loadImgResource("/imgs" + devicePath + "lv_colorcode_no.png");
        img_lv_colorcode_onlylicence = loadImgResource("/imgs" + devicePath + "lv_colorcode_onlylicence.png");

        // Asks the VM to run garbage collection once all images are loaded.
        System.gc();
    }

}
