/*
 * Builds a leaf item from one mediaitem element's attributes and keeps a field's default when its
 * attribute is absent. It also turns duration text into seconds.
 */
package bwb.mp.library;

import org.kxml2.kdom.Element;

/**
 * One song of an online list, read from a child of &lt;listitems&gt;:
 * &lt;mediaitem id name creator state orderinlist length/&gt;.
 */
public class RMedia extends MLItem {
	public static String STR_STATE_ACTIVE = "active";

	public String state = STR_STATE_ACTIVE;
	public String mediaID = "";
	public int orderInList = 0;
	public String creator = "";
	public int length = 0;

	public RMedia(Element e) {
		mediaID = attribute(e, "id", mediaID);
		name = attribute(e, "name", name);
		creator = attribute(e, "creator", creator);
		state = attribute(e, "state", state);
		try {
			// A missing or non-numeric order falls back to 0; the trim allows surrounding spaces.
			orderInList = Integer.parseInt(attribute(e, "orderinlist", "0").trim());
		} catch (Exception ex) {
			orderInList = 0;
		}
		length = lengthInSeconds(e.getAttributeValue(null, "length"));
	}

	private static String attribute(Element e, String name, String def) {
		String v = e.getAttributeValue(null, name);
		return v == null ? def : v;
	}

	public boolean isLeaf() {
		return true;
	}

	/**
	 * "m:ss", "h:mm:ss" or plain seconds; 0 for anything else.
	 */
	public static int lengthInSeconds(String s) {
		if (s == null) return 0;
		int total = 0;
		int part = 0;
		boolean digit = false;
		s = s.trim();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				part = part * 10 + (c - '0');
				digit = true;
			} else if (c == ':' && digit) {
				// Each colon folds the part so far into the next unit: "1:02:03" gives
				// ((1*60)+2)*60+3 = 3723.
				total = total * 60 + part;
				part = 0;
				digit = false;
			} else {
				// Any other character, or a colon with no digits before it as in ":30" or "1::2",
				// yields 0.
				return 0;
			}
		}
		// A trailing colon as in "3:", or an empty string, leaves digit false and returns 0.
		return digit ? total * 60 + part : 0;
	}
}
