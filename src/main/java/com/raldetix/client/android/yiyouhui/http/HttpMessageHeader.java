/*
 * Builds and reads the header block of an HTTP/1.1 exchange on raw streams. printHeadersToStream
 * writes a GET or POST request line followed by the stored named headers. parseHeader calls reset
 * and then refills the store from a response, so getResponseCode can read the status. The keys,
 * values and length fields inherited from SimpleHeader are shared by parsing and printing, and
 * both directions use ISO-8859-1, one char per byte.
 */
package com.raldetix.client.android.yiyouhui.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * HTTP message header: prints a request (request line and headers) to a stream and parses a
 * response header from one. The status line of a parsed response is kept under the null key.
 */
public class HttpMessageHeader extends SimpleHeader {

	/**
	 * Reads the status line and the header lines up to the blank line that ends them, byte by
	 * byte, so the body stays unread in the stream.
	 */
	public void parseHeader(InputStream in) throws IOException {
		reset();
		boolean first = true;
		String line;
		// The loop stops at end of stream or at the empty line after the headers; readLine drops
		// every CR, so the "\r\n\r\n" ending gives an empty line here.
		while ((line = readLine(in)) != null && line.length() > 0) {
			// Only the very first line can be taken as the status line; it is stored under a null
			// key, which printHeadersToStream skips.
			if (first && line.startsWith("HTTP/")) {
				add(null, line);
			} else if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && length > 0) {
				// folded continuation of the previous header
				values[length - 1] = values[length - 1] + " " + line.trim();
			} else {
				// A line with no colon, or one starting with a colon (index 0), is dropped;
				// "Content-Length: 12" gives key "Content-Length" and value "12" after trimming.
				int colon = line.indexOf(':');
				if (colon > 0) {
					add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
			first = false;
		}
	}

	/**
	 * Collects bytes up to LF and discards every CR; returns null only when the stream ended
	 * before any byte, so a last line without LF is still returned.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		if (c == -1 && line.size() == 0) {
			return null;
		}
		// ISO-8859-1 maps each byte to exactly one char, so header bytes pass through unchanged.
		return line.toString("ISO-8859-1");
	}

	/**
	 * The code of the parsed status line ("HTTP/1.1 200 OK" gives 200), or -1 when there is none.
	 */
	public int getResponseCode() {
		String status = findValue(null);
		if (status == null) {
			return -1;
		}
		// Splits on runs of spaces: "HTTP/1.1 404 Not Found" gives parts[1] = "404"; a missing or
		// non-numeric code falls to -1.
		String[] parts = status.split(" +");
		try {
			return parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Writes the request line for url (POST when post is true, else GET), every named header and
	 * the blank line that ends them.
	 */
	public synchronized void printHeadersToStream(URL url, OutputStream out, boolean post)
			throws IOException {
		// getFile includes the query string, so "/a?b=1" is sent whole; an empty path is sent as
		// "/".
		String path = url.getFile();
		StringBuilder sb = new StringBuilder();
		sb.append(post ? "POST " : "GET ").append(path.length() == 0 ? "/" : path)
				.append(" HTTP/1.1\r\n");
		for (int i = 0; i < length; i++) {
			// Entries with a null key, such as a parsed status line, are left out; a null value
			// prints as an empty value.
			if (keys[i] != null) {
				sb.append(keys[i]).append(": ").append(values[i] == null ? "" : values[i])
						.append("\r\n");
			}
		}
		sb.append("\r\n");
		out.write(sb.toString().getBytes("ISO-8859-1"));
		out.flush();
	}
}
