// Stand-in for the hosted telephony server (tests and local runs): HTTP(S) - the XSI call-through, the maker's four
// web services, and CONNECT as an HTTPS proxy that answers the tunnelled request itself.
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.Data.User;

final class Http {

	private static final String XSI_PREFIX = "/com.broadsoft.xsi-actions/v2.0/user/", XSI_SUFFIX = "/calls/callthrough";
	/** Each web service answers only under the host name the app's URL gives it. */
	private static final Map<String, String> HOSTS = Map.of("/cc.php", "cc.usage.example", "/p.php", "cc.vendor.example",
			"/sp2.php", "cc.vendor.example", "/partner/ccisactivated.php", "activation.example");

	private Http() {
	}

	/** Serves one request; CONNECT continues as TLS on the same connection. */
	static void serve(StandIn server, Link link) throws IOException {
		int end = link.readUntil("\r\n\r\n");
		if (end < 0)
			return;
		String[] lines = new String(link.take(end), StandardCharsets.ISO_8859_1).split("\r\n");
		String[] first = lines[0].split(" ");
		if (first.length < 3)
			return;
		String method = first[0], target = first[1];
		Map<String, String> headers = new LinkedHashMap<>();
		for (int i = 1; i < lines.length; i++) {
			int colon = lines[i].indexOf(':');
			if (colon > 0)
				headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
		}
		// Only Content-Length is honoured: a chunked request body is not decoded here, unlike an
		// HTTP/1.1 server, which must accept the chunked transfer coding.
		int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
		while (link.available() < length && link.fill()) {
			// the body is not used, only read
		}
		link.take(Math.min(length, link.available()));
		server.log("HTTP " + method + " " + target + (headers.containsKey("host") ? " (" + headers.get("host") + ")" : ""));
		if (method.equals("CONNECT")) {
			link.write("HTTP/1.1 200 Connection established\r\n\r\n");
			if (server.ssl != null)
				server.serve(link.startTls(server.ssl));
			return;
		}
		if (target.matches("https?://.*")) { // absolute form, as sent to a plain proxy
			int slash = target.indexOf('/', target.indexOf("//") + 2);
			headers.put("host", target.substring(target.indexOf("//") + 2, slash < 0 ? target.length() : slash));
			target = slash < 0 ? "/" : target.substring(slash);
		}
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> query = query(q < 0 ? "" : target.substring(q + 1));
		// The Host value is compared exactly, so a host name in different letter case gets 404
		// here, although host names are case-insensitive.
		String host = headers.getOrDefault("host", "").replaceFirst(":\\d+$", "");
		String[] reply;
		synchronized (server.data) {
			reply = answer(server.data, method, path, host, query, headers.get("authorization"));
		}
		byte[] body = reply[2].getBytes(StandardCharsets.UTF_8);
		// Every reply closes the connection and serve returns after one request, unlike HTTP/1.1,
		// whose connections stay open for further requests by default.
		link.write("HTTP/1.1 " + reply[0] + "\r\nContent-Type: " + reply[1] + "\r\nContent-Length: " + body.length
				+ (reply[0].startsWith("401") ? "\r\nWWW-Authenticate: Basic realm=\"BroadWorks\"" : "")
				+ "\r\nConnection: close\r\n\r\n" + reply[2]);
	}

	/** {status, content type, body} */
	private static String[] answer(Data data, String method, String path, String host, Map<String, String> query,
			String authorization) {
		if (path.startsWith(XSI_PREFIX) && path.endsWith(XSI_SUFFIX)) {
			if (!method.equals("POST"))
				return text("405 Method Not Allowed", "POST only");
			User u = basicAuth(data, authorization);
			User target = data.find(decode(path.substring(XSI_PREFIX.length(), path.length() - XSI_SUFFIX.length())));
			if (u == null || u != target)
				return new String[] {"401 Unauthorized", "application/xml", xsiError("Authentication failed")};
			String address = query.getOrDefault("address", "");
			if (address.isEmpty())
				return new String[] {"400 Bad Request", "application/xml", xsiError("address is missing")};
			data.xsiRequests.add(Data.row("user", u.id, "number", address, "fromNumber", query.getOrDefault("fromNumber", "")));
			return new String[] {"201 Created", "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<CallStartInfo xmlns=\"http://schema.broadsoft.com/xsi\"><callId>callhalf-" + data.newId()
					+ ":0</callId><externalTrackingId>" + data.newId() + ":1</externalTrackingId></CallStartInfo>"};
		}
		if (!host.equals(HOSTS.get(path)))
			return text("404 Not Found", "Not Found");
		switch (path) {
		case "/cc.php":
			data.usageReports.add(query);
			return text("200 OK", "OK");
		case "/p.php":
			String token = query.getOrDefault("token", "");
			for (User u : data.users.values())
				if (token.equals(StandIn.sha512(StandIn.md5(u.id)))
						|| token.equals(StandIn.sha512(StandIn.md5(u.id + "@" + u.group.domain))))
					return text("200 OK", u.attr("promoCode").isEmpty() ? "Not Found" : u.attr("promoCode"));
			return text("200 OK", "Not Found");
		case "/sp2.php":
			return text("200 OK", String.join("\n", data.providers));
		default: // ccisactivated.php: this app is never activated by the vendor
			return text("200 OK", "error=not activated");
		}
	}

	private static String[] text(String status, String body) {
		return new String[] {status, "text/plain; charset=UTF-8", body};
	}

	private static String xsiError(String summary) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ErrorInfo xmlns=\"http://schema.broadsoft.com/xsi\"><summary>"
				+ Xml.esc(summary) + "</summary></ErrorInfo>";
	}

	private static User basicAuth(Data data, String authorization) {
		if (authorization == null || !authorization.startsWith("Basic "))
			return null;
		String pair;
		try {
			pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = pair.indexOf(':');
		User u = colon < 0 ? null : data.find(pair.substring(0, colon));
		return u != null && u.attr("password").equals(pair.substring(colon + 1)) ? u : null;
	}

	private static Map<String, String> query(String q) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String p : q.split("&"))
			if (!p.isEmpty()) {
				int eq = p.indexOf('=');
				m.put(decode(eq < 0 ? p : p.substring(0, eq)), eq < 0 ? "" : decode(p.substring(eq + 1)));
			}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}
}
