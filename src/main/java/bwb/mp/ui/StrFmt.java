package bwb.mp.ui;

import javax.microedition.lcdui.Font;

/**
 * String helpers for drawing.
 */
public class StrFmt {
	private static final String ELLIPSIS = "...";

	/**
	 * The text as is if it fits in maxWidth, else cut at the end with an ellipsis so that it fits.
	 */
	public static String trim(Font font, String text, int maxWidth) {
		if (text == null || maxWidth <= 0) return "";
		if (font.stringWidth(text) <= maxWidth) return text;
		int len = text.length();
		while (len > 0 && font.stringWidth(text.substring(0, len) + ELLIPSIS) > maxWidth) {
			len--;
		}
		if (len == 0) {
			while (len < text.length() && font.substringWidth(text, 0, len + 1) <= maxWidth) len++;
			return text.substring(0, len);
		}
		return text.substring(0, len) + ELLIPSIS;
	}

	/**
	 * Replaces every occurrence of token in src with value.
	 */
	public static String replace(String src, String token, String value) {
		if (src == null || token == null || token.length() == 0) return src;
		if (value == null) value = "";
		StringBuffer sb = new StringBuffer();
		int from = 0;
		int i;
		while ((i = src.indexOf(token, from)) >= 0) {
			sb.append(src.substring(from, i)).append(value);
			from = i + token.length();
		}
		sb.append(src.substring(from));
		return sb.toString();
	}
}
