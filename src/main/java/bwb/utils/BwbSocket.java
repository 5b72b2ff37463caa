/*
 * Opens the socket connection lazily and keeps it for later commands. Each command is sent as one
 * line, and the reply is read up to the next newline. Any I/O failure closes everything, so the
 * next call reconnects.
 */
package bwb.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/** Line protocol over socket://host:port; connects on the first message. */
public class BwbSocket {
	private String url;
	private StreamConnection conn = null;
	private InputStream in = null;
	private OutputStream out = null;

	public BwbSocket (String host, String port) {
		this.url = "socket://" + host + ":" + port;
	}

	/** Sends command + "\n" as ASCII and returns the trimmed reply line. */
	public synchronized String sendMessage (String command) throws IOException {
		try {
			if (conn == null) {
				conn = (StreamConnection) Connector.open(url);
				out = conn.openOutputStream();
				in = conn.openInputStream();
			}
			byte[] line = new byte[command.length() + 1];
			for (int i = 0; i < command.length(); i++) {
				char c = command.charAt(i);
				// Non-ASCII characters are sent as '?', one byte each.
				line[i] = (byte) (c < 128 ? c : '?');
			}
			line[command.length()] = '\n';
			out.write(line);
			out.flush();

			StringBuffer sb = new StringBuffer();
			int c;
			// Reading byte by byte consumes nothing past the newline; carriage returns are
			// dropped.
			while ((c = in.read()) != '\n') {
				if (c == -1) {
					if (sb.length() == 0)
						throw new IOException("connection closed");
					// End of stream after some text returns that partial line; with no text it is
					// an error.
					break;
				}
				if (c != '\r')
					sb.append((char) c);
			}
			return sb.toString().trim();
		} catch (IOException e) {
			// Clearing the fields here makes the next sendMessage open a fresh connection.
			close();
			throw e;
		}
	}

	public synchronized void close () {
		// Each close is tried on its own, so a failure in one does not stop the others.
		try {
			if (in != null)
				in.close();
		} catch (Exception e) {
		}
		try {
			if (out != null)
				out.close();
		} catch (Exception e) {
		}
		try {
			if (conn != null)
				conn.close();
		} catch (Exception e) {
		}
		in = null;
		out = null;
		conn = null;
	}
}
