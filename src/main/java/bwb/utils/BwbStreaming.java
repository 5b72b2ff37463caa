package bwb.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BwbStreaming {

	/** Reads every byte up to the end of the stream; the stream is left open. */
	public static byte[] getBytesToEndOfStream (InputStream in) throws IOException {
		if (in == null)
			throw new IOException("no stream");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf, 0, buf.length)) != -1)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
