/*
 * Stand-in for the handset's DRM writer (com.h3g.drm.CFMWriter), which on the phone writes a
 * protected .dcf file. This plain stand-in creates the file through FileConnection and writes the
 * appended bytes unchanged, without protection.
 */
package com.h3g.drm;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class CFMWriter {
	private final FileConnection file;
	private final OutputStream out;

	private CFMWriter(FileConnection file) throws IOException {
		this.file = file;
		this.out = file.openOutputStream();
	}

	public static CFMWriter getInstance(String fileUrl, String mimeType, boolean create) throws IOException {
		FileConnection fc = (FileConnection) Connector.open(fileUrl, Connector.READ_WRITE);
		if (!fc.exists()) {
			if (!create) {
				fc.close();
				throw new IOException("No such file: " + fileUrl);
			}
			fc.create();
		}
		return new CFMWriter(fc);
	}

	public void append(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void close() throws IOException {
		try {
			out.close();
		} finally {
			file.close();
		}
	}
}
