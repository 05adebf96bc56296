/*
 * Part of the stand-in for the app's HTTP backend (see BackendServer): one request's values,
 * read from the query string and from a url-encoded or multipart/form-data body.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

class Req {
	final String path;
	final Map<String, String> params = new HashMap<>();
	/** the values of the query string alone */
	final Map<String, String> query = new HashMap<>();
	/** uploaded files by field name, in the order they came */
	final Map<String, byte[]> files = new LinkedHashMap<>();
	final Map<String, String> fileNames = new HashMap<>();

	Req(HttpExchange ex) throws IOException {
		path = ex.getRequestURI().getRawPath();
		parseQuery(ex.getRequestURI().getRawQuery());
		query.putAll(params);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || body.length == 0) return;
		if (type.toLowerCase().startsWith("multipart/form-data")) {
			parseMultipart(body, type);
		} else if (type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			parseQuery(new String(body, StandardCharsets.ISO_8859_1));
		}
	}

	/** The value of a field, "" when absent; the text "null" (a Java null the app concatenated) counts as absent. */
	String arg(String name) {
		String v = params.get(name);
		return v == null || "null".equals(v) ? "" : v;
	}

	/** A field that must come in the body (a password): "" when it is sent in the query string. */
	String bodyArg(String name) {
		return query.containsKey(name) ? "" : arg(name);
	}

	boolean has(String name) {
		return params.containsKey(name);
	}

	private void parseQuery(String q) {
		if (q == null || q.isEmpty()) return;
		for (String pair : q.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			params.put(decode(k), decode(v));
		}
	}

	/** Decodes once and leniently: %XX as bytes, '+' as space, a bad escape stays as it is, other text as sent. */
	static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') {
				out.write(' ');
			} else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
				out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
				i += 2;
			} else if (c <= 0xFF) {
				// the JDK server reads the request line byte by byte, so raw bytes arrive as chars 0-255
				out.write(c);
			} else {
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(char c) {
		return Character.digit(c, 16);
	}

	private void parseMultipart(byte[] body, String type) {
		int b = type.indexOf("boundary=");
		if (b < 0) return;
		String boundary = type.substring(b + 9).split(";")[0].trim();
		if (boundary.startsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1);
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int next = indexOf(body, delim, start);
			if (next < 0) break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > next) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int from = headEnd + 4;
			int to = next - 2; // the CRLF before the next boundary
			if (to < from) to = from;
			byte[] value = java.util.Arrays.copyOfRange(body, from, to);
			String name = headerValue(head, "name");
			String fileName = headerValue(head, "filename");
			if (name != null) {
				if (fileName != null) {
					files.put(name, value);
					fileNames.put(name, fileName);
				} else {
					params.put(name, new String(value, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String headerValue(String head, String key) {
		for (String line : head.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition")) continue;
			for (String part : line.split(";")) {
				part = part.trim();
				if (part.startsWith(key + "=")) {
					String v = part.substring(key.length() + 1);
					return v.startsWith("\"") && v.endsWith("\"") && v.length() > 1 ? v.substring(1, v.length() - 1) : v;
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer:
		for (int i = from; i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (data[i + j] != pat[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
