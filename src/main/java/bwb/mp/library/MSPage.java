package bwb.mp.library;

import bwb.mp.conf.Configuration;
import bwb.utils.BwbStreaming;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Store page that can appear on four screens, each with its own image URL. Image bytes are shared
 * by reference between screens and pages that use the same URL.
 */
public class MSPage {
    /**
     * Screen codes passed to getImage.
     */
    public static byte IN_HOME = 1;
    public static byte IN_MUSIC_STORE = 2;
    public static byte IN_PLAYVIEW = 3;
    public static byte IN_RADIOVIEW = 4;
    public String id = "";
    public String title = "";
    public char type;
    public boolean inHome = false;
    public String imgHomeUrl = "";
    public byte[] imageHome = null;
    public boolean inMS = false;
    public String imgMSUrl = "";
    public byte[] imageMS = null;
    public boolean inPV = false;
    public String imgPVUrl = "";
    public byte[] imagePV = null;
    public boolean inRV = false;
    public String imgRVUrl = "";
    public byte[] imageRV = null;
    public Vector songs = new Vector();

    /**
     * Only the music store case tolerates a missing image. The home, play view and radio view
     * images must be loaded first. An unknown screen returns null.
     */
    public Image getImage(byte screen) {
        if (screen == MSPage.IN_HOME) {
            return Image.createImage(this.imageHome, 0, this.imageHome.length);
        } else if (screen == MSPage.IN_MUSIC_STORE) {
            if (this.imageMS == null) {
                return null;
            } else {
                return Image.createImage(this.imageMS,0,this.imageMS.length);
            }
        } else if (screen == MSPage.IN_PLAYVIEW) {
            return Image.createImage(this.imagePV,0,this.imagePV.length);
        } else if (screen == MSPage.IN_RADIOVIEW) {
            return Image.createImage(this.imageRV,0,this.imageRV.length);
        }
        return null;
    }

    /**
     * Copies already loaded images from other pages with the same non-empty URL. It returns early
     * once every non-empty URL has an image.
     */
    private void mergeSharedImages(Vector pages) {
        for (int i = 0; i < pages.size(); i++) {
            MSPage page = (MSPage)pages.elementAt(i);
            // is not this page (pointer compare)
            if (this != page) {
                // if the image url is not "" and equal and loaded
                if(this.imgHomeUrl.length()>0 & (this.imgHomeUrl.equals(page.imgHomeUrl)) && page.imageHome != null) {
                    this.imageHome = page.imageHome;
                }
                if(this.imgMSUrl.length()>0 & (this.imgMSUrl.equals(page.imgMSUrl)) && page.imageMS != null) {
                    this.imageMS = page.imageMS;
                }
                if(this.imgPVUrl.length()>0 & (this.imgPVUrl.equals(page.imgPVUrl)) && page.imagePV != null) {
                    this.imagePV = page.imagePV;
                }
                if(this.imgRVUrl.length()>0 & (this.imgRVUrl.equals(page.imgRVUrl)) && page.imageRV != null) {
                    this.imageRV = page.imageRV;
                }
                if ((this.imgHomeUrl.length()<=0 || this.imageHome != null) &&
                (this.imgMSUrl.length()<=0 || this.imageMS != null) &&
                 (this.imgPVUrl.length()<=0 || this.imagePV != null) &&
                 (this.imgRVUrl.length()<=0 || this.imageRV != null)) return;
            }
        }
    }

    /**
     * Merges shared images first, then fetches only images still missing for the screens the page
     * is shown on. It returns false on any exception, keeping images loaded so far.
     */
    public boolean loadImages(Vector pages) {
        HttpConnection httpConnection = null;
        DataInputStream dataIn = null;
        try {
            this.mergeSharedImages(pages);
            // if the page is in home view and the image has not been loaded
            if (this.inHome && this.imageHome == null) {
                // load the image
                httpConnection = (HttpConnection) Connector.open(this.imgHomeUrl);
                httpConnection.setRequestMethod(HttpConnection.GET);
                Configuration.setUserAgent(httpConnection);
                dataIn = httpConnection.openDataInputStream();
                // The whole response body is held in memory.
                this.imageHome = BwbStreaming.getBytesToEndOfStream(dataIn);
                dataIn.close();
                httpConnection.close();
            }
            // if the page is in music store and the image has not been loaded
            if (this.inMS && this.imageMS == null) {
                // if the image url for music store is the same as for home
                if (this.imgMSUrl.equals(imgHomeUrl)) {
                    // share the same image
                    this.imageMS = this.imageHome;
                } else {
                    // load the image
                    httpConnection = (HttpConnection) Connector.open(this.imgMSUrl);
                    httpConnection.setRequestMethod(HttpConnection.GET);
                    Configuration.setUserAgent(httpConnection);
                    dataIn = httpConnection.openDataInputStream();
                    this.imageMS = BwbStreaming.getBytesToEndOfStream(dataIn);
                    dataIn.close();
                    httpConnection.close();
                }
            }
            // if the page is in play view and the image has not been loaded
            if (this.inPV && this.imagePV == null) {
                // if the image url for play view is the same as for home
                if (this.inHome && this.imgPVUrl.equals(imgHomeUrl)) {
                    // share the same image
                    this.imagePV = this.imageHome;
                } else if (this.inMS && this.imgPVUrl.equals(imgMSUrl)) {
                    // share the same image
                    this.imagePV = this.imageMS;
                } else {
                    // Load image
                    httpConnection = (HttpConnection) Connector.open(this.imgPVUrl);
                    httpConnection.setRequestMethod(HttpConnection.GET);
                    Configuration.setUserAgent(httpConnection);
                    dataIn = httpConnection.openDataInputStream();
                    this.imagePV = BwbStreaming.getBytesToEndOfStream(dataIn);
                    dataIn.close();
                    httpConnection.close();
                }
            }
            // if the page is in radio view and the image has not been loaded
            if (this.inRV && this.imageRV == null) {
                // if the image url for radio view is the same as for home
                if (this.inHome && this.imgRVUrl.equals(imgHomeUrl)) {
                    // Share the same image
                    this.imageRV = this.imageHome;
                } else if (this.inMS && this.imgRVUrl.equals(imgMSUrl)) {
                    // Share the same image
                    this.imageRV = this.imageMS;
                } else if (this.inPV && this.imgRVUrl.equals(imgPVUrl)) {
                    // Share the same image
                    this.imageRV = this.imagePV;
                } else {
                    // Load image
                    httpConnection = (HttpConnection) Connector.open(this.imgRVUrl);
                    httpConnection.setRequestMethod(HttpConnection.GET);
                    Configuration.setUserAgent(httpConnection);
                    dataIn = httpConnection.openDataInputStream();
                    this.imageRV = BwbStreaming.getBytesToEndOfStream(dataIn);
                    dataIn.close();
                    httpConnection.close();
                }
            }
            // Reached only when every needed fetch completed.
            return true;
        } catch (Exception ex) {
            // Closes what the failed fetch left open.
            try { if (dataIn != null) dataIn.close(); } catch (Exception e) {}
            try { if (httpConnection != null) httpConnection.close(); } catch (Exception e) {}
        }
    return false;
    }
}
