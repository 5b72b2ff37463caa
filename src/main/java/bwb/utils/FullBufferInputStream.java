package bwb.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fills each read buffer completely unless the end of the stream comes first.
 * Reads nothing ahead: the wrapped stream may still be read directly.
 */
public class FullBufferInputStream extends InputStream {
	private InputStream in;

	public FullBufferInputStream (InputStream in) {
		this.in = in;
	}

	public int read () throws IOException {
		return in.read();
	}

	public int read (byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read (byte[] b, int off, int len) throws IOException {
		if (len <= 0)
			return 0;
		int total = 0;
		while (total < len) {
			int n = in.read(b, off + total, len - total);
			if (n == -1)
				break;
			total += n;
		}
		return (total == 0) ? -1 : total;
	}

	public void close () throws IOException {
		in.close();
	}
}
