package bwb.utils;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/** One cookie jar for all hosts: keeps name=value pairs, ignores every attribute. */
public class Cookies {
	private Vector names = new Vector();
	private Vector values = new Vector();

	public Cookies () {
	}

	/** Sends the stored cookies as "Cookie: n1=v1; n2=v2"; call before the response is opened. */
	public synchronized void addCookiesHeader (HttpConnection c) throws IOException {
		if (names.size() == 0)
			return;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < names.size(); i++) {
			if (i > 0)
				sb.append("; ");
			sb.append((String) names.elementAt(i)).append('=').append((String) values.elementAt(i));
		}
		c.setRequestProperty("Cookie", sb.toString());
	}

	/** Stores the name=value part of every Set-Cookie header; an empty value removes the cookie. */
	public synchronized void readCookiesFromHeader (HttpConnection c) throws IOException {
		String value;
		for (int i = 0; (value = c.getHeaderField(i)) != null; i++) {
			String key = c.getHeaderFieldKey(i);
			if (key == null || !key.toLowerCase().equals("set-cookie"))
				continue;
			int end = value.indexOf(';');
			if (end >= 0)
				value = value.substring(0, end);
			int eq = value.indexOf('=');
			if (eq <= 0)
				continue;
			String name = value.substring(0, eq).trim();
			String val = value.substring(eq + 1).trim();
			if (name.length() == 0)
				continue;
			int idx = names.indexOf(name);
			if (val.length() == 0) {
				if (idx >= 0) {
					names.removeElementAt(idx);
					values.removeElementAt(idx);
				}
			} else if (idx >= 0) {
				values.setElementAt(val, idx);
			} else {
				names.addElement(name);
				values.addElement(val);
			}
		}
	}
}
