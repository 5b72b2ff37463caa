/*
 * Holds the fields shared by every list row, plus case-insensitive ordering and matching and
 * helpers that append text children to a kXML element. compareTo and equals hand over to MLSong's
 * own versions when both sides are songs. Otherwise they compare upper-cased names, and a tie
 * between two albums is settled by artist name.
 */
package bwb.mp.library;

import java.util.Vector;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/**
 * Base of every list row: library items (genres, artists, albums, songs), sections, list pages
 * and online list items.
 * equals(MLItem) overloads rather than overrides Object.equals, so Vector lookups keep identity.
 */
public class MLItem {
	public String name = "";
	public int id;
	public String extra = null;
	public Vector genres = new Vector();
	public byte local = 0;
	public boolean inMusicStore = false;
	public int nSongs = 0;
	public int nLocalSongs = 0;
	public byte colorCode = 0;
	public boolean noRemove = false;
	public boolean noHttpRequest = false;
	public boolean noHttpRequestGenre = false;
	/**
	 * Only the constructors that take a leaf flag set it; other items report false unless a
	 * subclass overrides isLeaf, as RMedia does.
	 */
	private boolean leaf = false;

	public MLItem() {
	}

	public MLItem(String name) {
		this.name = name;
	}

	public MLItem(int id, String name, boolean leaf) {
		this.id = id;
		this.name = name;
		this.leaf = leaf;
	}

	public MLItem(int id, String name, boolean leaf, String extra) {
		this(id, name, leaf);
		this.extra = extra;
	}

	public boolean isLeaf() {
		return leaf;
	}

	/**
	 * Ascending by upper-cased name; songs by name, album and artist, albums by name and artist.
	 */
	public int compareTo(MLItem o) {
		if (this instanceof MLSong && o instanceof MLSong) {
			return ((MLSong) this).compareTo((MLSong) o);
		}
		// Upper-casing makes "abba" and "ABBA" compare as 0, so two such albums then fall through
		// to the artist check.
		int i = name.toUpperCase().compareTo(o.name.toUpperCase());
		if (i == 0 && this instanceof MLAlbum && o instanceof MLAlbum) {
			return artistName((MLAlbum) this).compareTo(artistName((MLAlbum) o));
		}
		return i;
	}

	public boolean equals(MLItem o) {
		// Classes must match exactly, so an MLArtist and an MLGenre with the same name are never
		// equal.
		if (o == null || o.getClass() != getClass()) return false;
		if (this instanceof MLSong) return ((MLSong) this).equals((MLSong) o);
		if (!name.equalsIgnoreCase(o.name)) return false;
		if (this instanceof MLAlbum) {
			return artistName((MLAlbum) this).equals(artistName((MLAlbum) o));
		}
		return true;
	}

	private static String artistName(MLAlbum album) {
		// An album without an artist sorts and matches as if its artist name were empty.
		return album.artist == null ? "" : album.artist.name.toUpperCase();
	}

	public String toString() {
		return name;
	}

	public static void addTextElement(Element parent, String tag, String value) {
		addElement(parent, tag, value, Node.TEXT);
	}

	public static void addEncodedTextElement(Element parent, String tag, String value) {
		addElement(parent, tag, value, Node.CDSECT);
	}

	private static void addElement(Element parent, String tag, String value, int type) {
		Element e = parent.createElement(null, tag);
		// A null value still adds the element, with an empty text child.
		e.addChild(type, value == null ? "" : value);
		parent.addChild(Node.ELEMENT, e);
	}
}
