/*
 * Holds one song's data for the library and the shop: ids, file path, artist and album links, and
 * price and subscription fields. The Element constructor reads the same five tags that addToXML
 * writes (title, artist, album, genre, filepath), so a saved song can be rebuilt. equals and
 * compareTo compare title, album and artist without regard to case.
 */
package bwb.mp.library;

import java.util.Vector;

import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;

public class MLSong extends MLItem {
    public int id=0;
    public String songID = "";
    public String audioID = "";
    public String videoID = "";
    public String filePath = "";
    public boolean inPlayList = false;
    public boolean inLastSongs = false;
    public MLArtist artist = null;
    public MLAlbum album = null;
    public String price = "";
    private int isLeaf=-1; // -1 unknown  0 false  1 true
    public String subscriptionState = "";
    public String subscriptionDate = "";
    public int subscriptionConsuptions = -1;
    public int fileSize = 0;
    public String fileExtension = null;
    public String retailPrice = null;
    public String subPrice = null;
    public String mediaSubPrice = null;
    public String chargePrice = null;
    public String customerSubType = null;
    public String paymentUrl = null;
    public boolean noHttpLicence = false;

    public MLSong() {
    }


    public MLSong(String name) {
        this.name = name;
    }

    public MLSong(int id, String name, boolean leaf, String price) {
      super();
      this.id = id;
      this.name = name;
      // leaf decides the leaf state. The other constructors leave it unknown, and isLeaf()
      // reads unknown as false.
      if (leaf) isLeaf=1; else isLeaf=0;
      this.price = price;
    }

    /**
     * The artist object is shared by the song and its album, so both reads give the same name.
     */
    public MLSong(String songID, String audioID, String videoID, String title,  String filePath,  String albumName, String artistName) {
          this.name = title;
          this.songID = songID;
          this.audioID = audioID;
          this.videoID = videoID;
          this.filePath = filePath;
          this.album = new MLAlbum();
          this.album.name = albumName;
          this.album.artist = new MLArtist();
          this.album.artist.name= artistName;
          this.artist = this.album.artist;
    }



    /**
     * Each of the five child elements must be present with text, or the lookup fails and the
     * constructor throws. It builds a new artist, an album pointing to that same artist, and a
     * one-entry genre list.
     */
    public MLSong(Element songElement) {
        super(""); // no ID - no name
        String title=""; String artist="";String album="";
        String genre=""; String filepath="";
        // get meta data from song
        title=songElement.getElement(null, "title").getText(0);
        artist=songElement.getElement(null, "artist").getText(0);
        album=songElement.getElement(null, "album").getText(0);
        genre=songElement.getElement(null, "genre").getText(0);
        filepath=songElement.getElement(null, "filepath").getText(0);
        MLArtist songArtist=new MLArtist(artist);
        MLAlbum songAlbum = new MLAlbum(album);
        MLGenre songGenre = new MLGenre(genre);
        Vector songGenres = new Vector();
        songGenres.addElement(songGenre);
        this.name=title;
        this.artist=songArtist;
        this.album=songAlbum;
        this.album.artist=songArtist;
        this.genres=songGenres;
        this.filePath=filepath;
      }


    /**
     * Overrides the leaf state set or left unknown by the constructor.
     */
    public void forceLeaf(boolean isLeaf) {
        if (isLeaf) this.isLeaf=1; else this.isLeaf=0;
    }
    public boolean isLeaf() {
        if (this.isLeaf> -1 ) {
            if (this.isLeaf>0) return true; else return false;
        }
        return false;
    }

    public String getPriceInfo(){
        boolean mediaCust=(customerSubType.equalsIgnoreCase("media")|| customerSubType.equalsIgnoreCase("package"));
        String priceInfo= chargePrice+"kr"+" (";
        if (mediaCust) priceInfo+="v\u00e4rde "+retailPrice+"kr"+")";
        else         priceInfo+= "pren "+subPrice+"kr"+")";
        return priceInfo;
    }

    /**
     * Appends one mlsong element to the document's root element. The song needs an album, an album
     * artist and at least one genre; only the first genre is written.
     */
    public void addToXML(Document root) {
        Element top=root.getRootElement();
        Element tp=top.createElement(null, "mlsong");
        addTextElement(tp,"title",this.name);
        addTextElement(tp,"artist",this.album.artist.name);
        addTextElement(tp,"album",this.album.name);
        addTextElement(tp,"genre",((MLGenre)this.genres.elementAt(0)).name);
        addTextElement(tp,"filepath",this.filePath);
        top.addChild(top.getChildCount(),top.ELEMENT, tp);
    }

    /**
     * Overloads equals(Object) instead of overriding it, so Vector.contains and indexOf do not use
     * it; the artist is taken from the album.
     */
    public boolean equals(MLSong song) {
        if (
         (this.name.equalsIgnoreCase(song.name)) &&
         (this.album.name.equalsIgnoreCase(song.album.name)) &&
         (this.album.artist.name.equalsIgnoreCase(song.album.artist.name))
           ) return true; else return false;
    }

    /**
     * Orders by title, then album, then the song's own artist field, all upper-cased. Example:
     * titles "abba" and "ABBA" compare equal, so the albums decide.
     */
    public int compareTo(MLSong song) {
        int i = this.name.toUpperCase().compareTo(song.name.toUpperCase());
        if (i == 0) {
            i = this.album.name.toUpperCase().compareTo(song.album.name.toUpperCase());
            if (i == 0) {
                return this.artist.name.toUpperCase().compareTo(song.artist.name.toUpperCase());
            }
        }
        return i;
    }

}
