package bwb.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypting stream for .cfm/.bwb files: a clear-text header of HEADER_LENGTH bytes
 * (dropped by the constructor) followed by RC4Engine-encrypted MP4 data.
 */
public class BwbInputStream extends InputStream {
	/** Bytes in front of the encrypted data; gpCut parses fileSize() - 65 bytes. */
	public static final int HEADER_LENGTH = 65;

	private InputStream src;
	private RC4Engine rc4 = new RC4Engine();
	/** Cipher text; RC4Engine feeds back its input, so it must not decrypt in place. */
	private byte[] cipher = new byte[4096];

	public BwbInputStream (InputStream src, byte[] key) throws IOException {
		this.src = src;
		byte[] header = new byte[HEADER_LENGTH];
		if (fill(header, 0, HEADER_LENGTH) != HEADER_LENGTH)
			throw new IOException("short header");
		rc4.init(key, false);
	}

	public int read () throws IOException {
		int c = src.read();
		if (c == -1)
			return -1;
		return rc4.returnByte((byte) c) & 0xFF;
	}

	/** Fills len bytes unless the end of the stream comes first. */
	public int read (byte[] b, int off, int len) throws IOException {
		if (len <= 0)
			return 0;
		int total = 0;
		while (total < len) {
			int n = fill(cipher, 0, Math.min(len - total, cipher.length));
			if (n == 0)
				break;
			try {
				rc4.processBytes(cipher, 0, n, b, off + total);
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
			total += n;
		}
		return (total == 0) ? -1 : total;
	}

	public void close () throws IOException {
		src.close();
	}

	private int fill (byte[] b, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			int n = src.read(b, off + total, len - total);
			if (n == -1)
				break;
			total += n;
		}
		return total;
	}
}
