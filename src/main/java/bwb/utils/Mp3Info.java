/*
 * Opens a file connection and reads tag text from its stream in one forward pass. The ID3v2 header
 * and frames at the start are read first, then the stream skips to the ID3v1 block at the end only
 * if some field is still empty. All reads go through readFully and skip, which count raw bytes in
 * pos and drop unsynchronisation bytes when that mode is on. set fills each of the four fields
 * only once, so an earlier non-empty value wins. Every failure is swallowed and leaves whatever
 * fields were filled.
 */
package bwb.utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Title, artist, album and genre of an MP3 file: ID3v2 (2.2, 2.3, 2.4) first,
 * then empty fields from ID3v1. Never throws.
 */
public class Mp3Info {
	/** True only if a non-empty title was found. */
	public boolean hasTags = false;
	/**
	 * Empty strings mean not found; set writes only fields that are still empty.
	 */
	public String title = "", artist = "", album = "", genre = "";

	/** ID3v1 genres 0-79 and the Winamp extensions 80-147. */
	private static final String[] GENRES = {
		"Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop",
		"Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock",
		"Techno", "Industrial", "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack",
		"Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance",
		"Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
		"AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop",
		"Instrumental Rock", "Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic",
		"Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40",
		"Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave",
		"Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi", "Tribal", "Acid Punk",
		"Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock",
		"Folk", "Folk-Rock", "National Folk", "Swing", "Fast Fusion", "Bebob", "Latin",
		"Revival", "Celtic", "Bluegrass", "Avantgarde", "Gothic Rock", "Progressive Rock",
		"Psychedelic Rock", "Symphonic Rock", "Slow Rock", "Big Band", "Chorus",
		"Easy Listening", "Acoustic", "Humour", "Speech", "Chanson", "Opera", "Chamber Music",
		"Sonata", "Symphony", "Booty Bass", "Primus", "Porn Groove", "Satire", "Slow Jam",
		"Club", "Tango", "Samba", "Folklore", "Ballad", "Power Ballad", "Rhythmic Soul",
		"Freestyle", "Duet", "Punk Rock", "Drum Solo", "A capella", "Euro-House", "Dance Hall",
		"Goa", "Drum & Bass", "Club-House", "Hardcore", "Terror", "Indie", "BritPop",
		"Afro-Punk", "Polsk Punk", "Beat", "Christian Gangsta Rap", "Heavy Metal", "Black Metal",
		"Crossover", "Contemporary Christian", "Christian Rock", "Merengue", "Salsa",
		"Thrash Metal", "Anime", "JPop", "Synthpop"
	};

	/** Text frames larger than this are skipped. */
	private static final int MAX_TEXT = 4096;

	/**
	 * Set only while parse runs; the constructor clears it after closing the stream.
	 */
	private InputStream in;
	/** Raw bytes consumed from the start of the file. */
	private long pos;
	/** Tag-wide unsynchronisation (v2.2/v2.3): drop each 0x00 that follows 0xFF. */
	private boolean unsync;
	/**
	 * The last raw byte read in unsync mode, so an 0xFF ending one read still drops a 0x00 that
	 * starts the next.
	 */
	private int prev;

	/** Reads the tags of dirUrl + fileName (a file:/// URL) when readTags is set. */
	public Mp3Info (String dirUrl, String fileName, boolean readTags) {
		// Without readTags every field stays empty and hasTags stays false.
		if (!readTags)
			return;
		FileConnection fc = null;
		InputStream is = null;
		try {
			// A failure while opening or reading keeps the fields parsed so far; the stream and
			// connection are then closed separately.
			fc = (FileConnection) Connector.open(dirUrl + fileName, Connector.READ);
			long size = fc.fileSize();
			is = fc.openInputStream();
			parse(is, size);
		} catch (Throwable t) {
		}
		try {
			if (is != null)
				is.close();
		} catch (Throwable t) {
		}
		try {
			if (fc != null)
				fc.close();
		} catch (Throwable t) {
		}
		this.in = null;
		this.hasTags = title.length() > 0;
	}

	/** Parses the ID3v2 tag at the head of the stream, then the ID3v1 tag in its last 128 bytes. */
	private void parse (InputStream is, long size) {
		this.in = is;
		this.pos = 0;
		try {
			readId3v2();
		} catch (Throwable t) {
		}
		// Unsynchronisation applies only inside the ID3v2 tag; ID3v1 bytes must be read raw.
		this.unsync = false;
		try {
			// With all four fields set, the end of the file is never read.
			if (title.length() == 0 || artist.length() == 0 || album.length() == 0 || genre.length() == 0)
				readId3v1(size);
		} catch (Throwable t) {
		}
		this.hasTags = title.length() > 0;
	}

	private void readId3v2 () throws IOException {
		byte[] h = new byte[10];
		// A file shorter than 10 bytes ends here with an EOFException, which parse catches.
		readFully(h, 10);
		if (h[0] != 'I' || h[1] != 'D' || h[2] != '3')
			return;
		int ver = h[3];
		int flags = h[5] & 0xFF;
		// Only versions 2 to 4 are read; a v2.2 tag with flag 0x40 set is left whole.
		if (ver < 2 || ver > 4 || (ver == 2 && (flags & 0x40) != 0))
			return;
		// The tag size excludes these 10 header bytes: size bytes 00 00 02 01 give 257, so frames
		// end at byte 267.
		long end = 10 + synchsafe(h, 6);
		// For v2.4, readFully stays raw and unsynchronisation is undone per frame by resync below.
		unsync = ver < 4 && (flags & 0x80) != 0;
		prev = 0;
		if (ver > 2 && (flags & 0x40) != 0) {
			readFully(h, 4);
			// v2.3: size excludes its own 4 bytes; v2.4: synchsafe, includes them
			skip(ver == 3 ? int32(h, 0) : synchsafe(h, 0) - 4);
		}
		// v2.2 frame headers hold a 3-byte id and a 3-byte size; later versions use a 4-byte id, a
		// 4-byte size and 2 flag bytes.
		int hlen = (ver == 2) ? 6 : 10;
		while (pos + hlen <= end) {
			readFully(h, hlen);
			// A zero byte where an id should start marks padding, which ends the frame list.
			if (h[0] == 0)
				break;
			String id;
			long len;
			int fflags = 0;
			if (ver == 2) {
				id = new String(new char[] { (char) h[0], (char) h[1], (char) h[2] });
				len = ((h[3] & 0xFF) << 16) | ((h[4] & 0xFF) << 8) | (h[5] & 0xFF);
			} else {
				id = new String(new char[] { (char) h[0], (char) h[1], (char) h[2], (char) h[3] });
				// A v2.4 size counts as synchsafe only if no byte has its top bit set: 00 00 01 00
				// gives 128, while 00 00 00 80 is read as a plain 128.
				len = (ver == 4 && (int32(h, 4) & 0x80808080L) == 0) ? synchsafe(h, 4) : int32(h, 4);
				fflags = h[9] & 0xFF;
			}
			int field = field(id);
			// Only the four text frames of 2 to MAX_TEXT bytes are decoded; a 1-byte frame would
			// hold just the encoding byte.
			boolean usable = field >= 0 && len > 1 && len <= MAX_TEXT;
			if (ver == 3 && (fflags & 0xC0) != 0)
				usable = false; // compressed or encrypted
			// v2.4 uses 0x08 for compression and 0x04 for encryption; such frames are skipped.
			if (ver == 4 && (fflags & 0x0C) != 0)
				usable = false;
			// Skipping exactly len bytes keeps the stream aligned on the next frame header.
			if (!usable) {
				skip(len);
				continue;
			}
			byte[] data = new byte[(int) len];
			readFully(data, (int) len);
			int off = 0;
			if (ver == 3 && (fflags & 0x20) != 0)
				off = 1; // group id
			// The v2.4 grouping flag 0x40 puts one group byte in front of the data.
			if (ver == 4 && (fflags & 0x40) != 0)
				off = 1;
			if (ver == 4 && (fflags & 0x01) != 0)
				off += 4; // data length indicator
			int n = (int) len;
			// Per-frame or tag-wide unsynchronisation in v2.4 is undone here, and n becomes the
			// shortened end.
			if (ver == 4 && ((fflags & 0x02) != 0 || (flags & 0x80) != 0))
				n = resync(data, off, n);
			// A frame with nothing left after its extra bytes is ignored; text reads the encoding
			// byte at off.
			if (off < n)
				set(field, text(data, off, n), false);
		}
	}

	private void readId3v1 (long size) throws IOException {
		long start = size - 128;
		// For a 5000-byte file whose ID3v2 tag ends at 300, the block starts at 4872, so 4572
		// bytes are skipped.
		if (size < 128 || start < pos)
			return;
		skip(start - pos);
		byte[] t = new byte[128];
		readFully(t, 128);
		if (t[0] != 'T' || t[1] != 'A' || t[2] != 'G')
			return;
		set(0, latin1(t, 3, 33), false);
		set(1, latin1(t, 33, 63), false);
		set(2, latin1(t, 63, 93), false);
		// Title, artist and album sit at 3-33, 33-63 and 63-93. Byte 127 indexes the genre table,
		// and an out-of-range value gives an empty genre that set ignores.
		int g = t[127] & 0xFF;
		set(3, g < GENRES.length ? GENRES[g] : "", true);
	}

	/** 0 title, 1 artist, 2 album, 3 genre, -1 other frames. */
	private static int field (String id) {
		// Four-letter ids (v2.3, v2.4) and three-letter ids (v2.2) map to the same field numbers.
		if (id.equals("TIT2") || id.equals("TT2"))
			return 0;
		if (id.equals("TPE1") || id.equals("TP1"))
			return 1;
		if (id.equals("TALB") || id.equals("TAL"))
			return 2;
		if (id.equals("TCON") || id.equals("TCO"))
			return 3;
		return -1;
	}

	/** Stores a trimmed value in an empty field; ID3v2 genres are mapped first. */
	private void set (int field, String s, boolean mappedGenre) {
		s = trim(s);
		// ID3v1 genres arrive already named, so only v2 values go through genreName.
		if (field == 3 && !mappedGenre)
			s = genreName(s);
		if (s.length() == 0)
			return;
		if (field == 0 && title.length() == 0)
			title = s;
		else if (field == 1 && artist.length() == 0)
			artist = s;
		else if (field == 2 && album.length() == 0)
			album = s;
		else if (field == 3 && genre.length() == 0)
			genre = s;
	}

	/** "13" and "(13)" become names; "(13)Text" keeps the text; "(RX)", "(CR)" and "((" handled. */
	private static String genreName (String s) {
		if (s.startsWith("((")) {
			// A doubled opening parenthesis escapes a literal one: "((Rock)" becomes "(Rock)".
			return s.substring(1);
		}
		if (s.startsWith("(")) {
			int close = s.indexOf(')');
			if (close < 0)
				return s;
			String rest = trim(s.substring(close + 1));
			// Text after the reference wins: "(17)Classic" gives "Classic".
			if (rest.length() > 0)
				return rest;
			s = s.substring(1, close);
			if (s.equals("RX"))
				return "Remix";
			if (s.equals("CR"))
				return "Cover";
		}
		// Only one to three digits count as a genre number; a number past the table gives an empty
		// string, and any other text is returned unchanged.
		if (s.length() == 0 || s.length() > 3)
			return s;
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9')
				return s;
			n = n * 10 + (c - '0');
		}
		return n < GENRES.length ? GENRES[n] : "";
	}

	/** Decodes the first value of a text frame: encoding byte, then text. */
	private static String text (byte[] d, int off, int end) {
		// Encoding byte 0 means Latin-1, 1 UTF-16 with BOM, 2 UTF-16 big-endian and 3 UTF-8; any
		// other value gives an empty string.
		int enc = d[off++];
		if (enc == 0)
			return latin1(d, off, end);
		if (enc == 3)
			return utf8(d, off, end);
		if (enc != 1 && enc != 2)
			return "";
		boolean le = false;
		// Without a BOM, encoding 1 is read big-endian; a BOM of FF FE switches to little-endian.
		if (enc == 1 && off + 1 < end) {
			if ((d[off] & 0xFF) == 0xFF && (d[off + 1] & 0xFF) == 0xFE) {
				le = true;
				off += 2;
			} else if ((d[off] & 0xFF) == 0xFE && (d[off + 1] & 0xFF) == 0xFF) {
				off += 2;
			}
		}
		StringBuffer sb = new StringBuffer();
		// An odd trailing byte is ignored; BOMs found later in the text are dropped.
		for (; off + 1 < end; off += 2) {
			int c = le ? ((d[off + 1] & 0xFF) << 8) | (d[off] & 0xFF) : ((d[off] & 0xFF) << 8) | (d[off + 1] & 0xFF);
			if (c == 0)
				break;
			if (c != 0xFEFF)
				sb.append((char) c);
		}
		return sb.toString();
	}

	private static String latin1 (byte[] d, int off, int end) {
		// Each byte maps to the char with the same code, stopping at a NUL or the end.
		StringBuffer sb = new StringBuffer();
		for (; off < end && d[off] != 0; off++)
			sb.append((char) (d[off] & 0xFF));
		return sb.toString();
	}

	private static String utf8 (byte[] d, int off, int end) {
		StringBuffer sb = new StringBuffer();
		// A UTF-8 BOM at the start is skipped.
		if (off + 2 < end && (d[off] & 0xFF) == 0xEF && (d[off + 1] & 0xFF) == 0xBB && (d[off + 2] & 0xFF) == 0xBF)
			off += 3;
		while (off < end && d[off] != 0) {
			int c = d[off++] & 0xFF;
			int more = 0;
			// The lead byte sets how many continuation bytes follow; a stray continuation byte
			// becomes '?'.
			if (c >= 0xF0) {
				c &= 0x07;
				more = 3;
			} else if (c >= 0xE0) {
				c &= 0x0F;
				more = 2;
			} else if (c >= 0xC0) {
				c &= 0x1F;
				more = 1;
			} else if (c >= 0x80) {
				c = '?';
			}
			for (; more > 0 && off < end && (d[off] & 0xC0) == 0x80; more--)
				c = (c << 6) | (d[off++] & 0x3F);
			// A sequence cut short becomes '?', and the byte that broke it is read again as its
			// own character.
			if (more > 0)
				c = '?';
			// Code points above 0xFFFF become a surrogate pair: U+1F600 gives 0xD83D 0xDE00.
			if (c >= 0x10000) {
				c -= 0x10000;
				sb.append((char) (0xD800 + (c >> 10)));
				sb.append((char) (0xDC00 + (c & 0x3FF)));
			} else {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	/** Strips NULs and spaces at both ends. */
	private static String trim (String s) {
		int a = 0, b = s.length();
		// Anything at or below a space counts, so tabs and control characters are stripped too.
		while (a < b && (s.charAt(a) <= ' '))
			a++;
		while (b > a && (s.charAt(b - 1) <= ' '))
			b--;
		return s.substring(a, b);
	}

	/** Removes the 0x00 after each 0xFF in d[off..n); returns the new end. */
	private static int resync (byte[] d, int off, int n) {
		// Compacts in place; w never passes r, so writes only touch bytes already read.
		int w = off;
		for (int r = off; r < n; r++) {
			d[w++] = d[r];
			// For example, FF 00 E0 becomes FF E0.
			if ((d[r] & 0xFF) == 0xFF && r + 1 < n && d[r + 1] == 0)
				r++;
		}
		return w;
	}

	private static long synchsafe (byte[] b, int o) {
		// Each byte adds 7 bits: 00 00 01 7F gives 128 + 127 = 255.
		return ((b[o] & 0x7F) << 21) | ((b[o + 1] & 0x7F) << 14) | ((b[o + 2] & 0x7F) << 7) | (b[o + 3] & 0x7F);
	}

	private static long int32 (byte[] b, int o) {
		// The top byte is widened to long first, so values from 0x80000000 up stay positive.
		return (((long) (b[o] & 0xFF)) << 24) | ((b[o + 1] & 0xFF) << 16) | ((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF);
	}

	private void readFully (byte[] b, int n) throws IOException {
		if (!unsync) {
			for (int off = 0; off < n;) {
				int r = in.read(b, off, n - off);
				if (r < 0)
					throw new EOFException();
				off += r;
				pos += r;
			}
			return;
		}
		for (int i = 0; i < n;) {
			int c = in.read();
			if (c < 0)
				throw new EOFException();
			pos++;
			// A 0x00 after 0xFF is consumed and counted in pos but not stored.
			if (prev == 0xFF && c == 0) {
				prev = 0;
				continue;
			}
			prev = c;
			b[i++] = (byte) c;
		}
	}

	private void skip (long n) throws IOException {
		// A negative length, such as a v2.4 extended header size below 4, aborts the tag.
		if (n < 0)
			throw new IOException("bad size");
		if (unsync) {
			// Under unsynchronisation, skipped bytes go through readFully so dropped bytes are
			// handled the same way.
			byte[] b = new byte[256];
			for (; n > 0; n -= Math.min(n, 256))
				readFully(b, (int) Math.min(n, 256));
			return;
		}
		while (n > 0) {
			long s = in.skip(n);
			// When skip makes no progress, one byte is read to tell a stall from the end of the
			// stream.
			if (s <= 0) {
				if (in.read() < 0)
					throw new EOFException();
				s = 1;
			}
			n -= s;
			pos += s;
		}
	}
}
