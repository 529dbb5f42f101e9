// Stand-in for Twitter's OAuth and upload endpoints, which can't be had here: a small HTTP server
// on 127.0.0.1 that twitter4j is pointed at by its URL settings (see README). It issues request
// tokens, shows a PIN for each at the authorization URL, trades a token and its PIN for an access
// token (a wrong PIN gets 401), and takes uploads only with an access token it issued, keeping the
// picture and the status text.
package twitterserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalTwitterServer implements AutoCloseable {

	/** One uploaded status: its text and the picture's bytes. */
	public static class Upload {
		public final String status;
		public final byte[] media;

		Upload(String status, byte[] media) {
			this.status = status;
			this.media = media;
		}
	}

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	/** Request token to its PIN. */
	private final Map<String, String> pins = new ConcurrentHashMap<String, String>();
	/** Access tokens issued. */
	private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
	private final List<Upload> uploads = new ArrayList<Upload>();

	public LocalTwitterServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/oauth/request_token", this::requestToken);
		server.createContext("/oauth/authorize", this::authorize);
		server.createContext("/oauth/access_token", this::accessToken);
		server.createContext("/", this::update);
		server.start();
	}

	/** The base address, such as http://127.0.0.1:8088 */
	public String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Points twitter4j at this server through its system properties; call before its first use. */
	public void configureTwitter4j() {
		System.setProperty("twitter4j.oauth.requestTokenURL", getAddress() + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", getAddress() + "/oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", getAddress() + "/oauth/access_token");
		System.setProperty("twitter4j.restBaseURL", getAddress() + "/1.1/");
	}

	public synchronized List<Upload> getUploads() {
		return new ArrayList<Upload>(uploads);
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private String newToken(String kind) {
		return kind + "-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	/**
	 * Neither the consumer key nor the OAuth signature is checked here, unlike Twitter; the
	 * returned secret is never stored, so any secret works later.
	 */
	private void requestToken(HttpExchange exchange) throws IOException {
		readAll(exchange.getRequestBody());
		String token = newToken("request");
		pins.put(token, String.format("%07d", random.nextInt(10000000)));
		send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + newToken("secret")
				+ "&oauth_callback_confirmed=true");
	}

	/**
	 * Any caller sees the PIN without signing in or approving, where Twitter asks the user to log
	 * in and authorize the app.
	 */
	private void authorize(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String pin = pins.get(form(query == null ? "" : query).getOrDefault("oauth_token", ""));
		if (pin == null) {
			send(exchange, 404, "text/html", "<html><body>Unknown request token.</body></html>");
			return;
		}
		send(exchange, 200, "text/html", "<html><body><p>Enter this PIN in the app:</p><code>" + pin + "</code></body></html>");
	}

	private void accessToken(HttpExchange exchange) throws IOException {
		Map<String, String> params = oauthHeader(exchange);
		params.putAll(form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
		String token = params.get("oauth_token");
		String pin = token == null ? null : pins.get(token);
		if (pin == null || !pin.equals(params.get("oauth_verifier"))) {
			send(exchange, 401, "text/plain", "Invalid request token or PIN.");
			return;
		}
		pins.remove(token);
		String access = newToken("access");
		accessTokens.put(access, newToken("secret"));
		// Every access token belongs to the same user, id 1, whatever account would have approved
		// it.
		send(exchange, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + accessTokens.get(access)
				+ "&user_id=1&screen_name=beautiecam");
	}

	private void update(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		// Every other path gets 404, so any other REST call twitter4j makes fails here.
		if (!exchange.getRequestURI().getPath().endsWith("/statuses/update_with_media.json")) {
			send(exchange, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Not found\"}]}");
			return;
		}
		// Only the token is checked: signature, timestamp and nonce are ignored, so requests
		// Twitter would reject for a bad signature pass here.
		if (!accessTokens.containsKey(oauthHeader(exchange).getOrDefault("oauth_token", ""))) {
			send(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token\"}]}");
			return;
		}
		Map<String, byte[]> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
		if (!parts.containsKey("status") || !parts.containsKey("media[]")) {
			send(exchange, 400, "application/json", "{\"errors\":[{\"code\":44,\"message\":\"status and media[] are required\"}]}");
			return;
		}
		String status = new String(parts.get("status"), StandardCharsets.UTF_8);
		int id;
		synchronized (this) {
			uploads.add(new Upload(status, parts.get("media[]")));
			// Ids count up from 1 per server run, unlike Twitter's large ids; the status text is
			// kept as sent, without Twitter's length limit or duplicate check.
			id = uploads.size();
		}
		send(exchange, 200, "application/json", "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":\"" + escape(status)
				+ "\",\"created_at\":\"Tue Dec 15 00:00:00 +0000 2026\",\"user\":{\"id\":1,\"id_str\":\"1\",\"screen_name\":\"beautiecam\","
				+ "\"name\":\"beautiecam\",\"created_at\":\"Tue Dec 15 00:00:00 +0000 2026\"}}");
	}

	private static String escape(String text) {
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	private static Map<String, String> oauthHeader(HttpExchange exchange) {
		Map<String, String> params = new HashMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("OAuth ")) {
			return params;
		}
		for (String pair : header.substring(6).split(",")) {
			String[] kv = pair.trim().split("=", 2);
			if (kv.length == 2) {
				params.put(decode(kv[0]), decode(kv[1].replace("\"", "")));
			}
		}
		return params;
	}

	private static Map<String, String> form(String text) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				params.put(decode(kv[0]), decode(kv[1]));
			}
		}
		return params;
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	/** The named parts of a multipart/form-data body. */
	private static Map<String, byte[]> multipart(String contentType, byte[] body) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		int at = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (at < 0) {
			return parts;
		}
		byte[] delimiter = ("--" + contentType.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headersStart);
			if (next < 0) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (headersEnd > 0 && headersEnd < next) {
				String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
				int nameAt = headers.indexOf("name=\"");
				if (nameAt >= 0) {
					String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
					int dataStart = headersEnd + 4;
					byte[] data = new byte[Math.max(0, next - 2 - dataStart)];
					System.arraycopy(body, dataStart, data, 0, data.length);
					parts.put(name, data);
				}
			}
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Runs the server on the given port (default 8088) until stopped. */
	public static void main(String[] args) throws IOException {
		LocalTwitterServer server = new LocalTwitterServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
		System.out.println("Local Twitter stand-in at " + server.getAddress());
	}
}
