package bwb.utils;

public class BwbPrintf {
	/** Set to false to silence the debug log. */
	private static final boolean ENABLED = true;

	/** Debug log line on System.out; never throws. */
	public static void println (String s) {
		if (!ENABLED)
			return;
		try {
			System.out.println(s);
		} catch (Throwable t) {
		}
	}
}
