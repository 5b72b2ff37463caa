package bwb.mp.library;

/**
 * URL encoding of query values and request bodies.
 */
public class Utils {
	private static final String HEX = "0123456789ABCDEF";

	/**
	 * UTF-8 percent-encoding: A-Z a-z 0-9 - _ . ~ are kept, every other byte becomes %XX.
	 */
	public static String encode(String s) {
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			bytes = s.getBytes();
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '~') {
				sb.append((char) b);
			} else {
				sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 15));
			}
		}
		return sb.toString();
	}

	public static String encodeUtf8(String s) {
		return encode(s);
	}
}
