// Stand-in for the hosted telephony server, for tests and local runs: one loopback port serving OCI, CAP and
// HTTP(S), answering from the users in stubs/users.xml. Not a rebuilt server: it keeps only the state the app uses.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.Data.Call;
import standin.Data.User;

/**
 * Start: {@code StandIn.start(0, new File("stubs/users.xml"))}; the key store stubs/standin.p12 (password "standin")
 * is read from the data file's folder and is also the clients' trust store.
 */
public final class StandIn {

	private static final Pattern PROTOCOL = Pattern.compile("protocol\\s*=\\s*\"(\\w+)\"");
	private static final Pattern HTTP = Pattern.compile("(GET|POST|PUT|HEAD|DELETE|OPTIONS|CONNECT) ");

	final Data data;
	final SSLContext ssl;
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "standin-timer");
		t.setDaemon(true);
		return t;
	});
	/**
	 * Every dialled call here is answered automatically once this delay has passed: 500 ms unless
	 * setAnswerDelay changes it. On the hosted server, a call alerts until the far party answers
	 * it or it is released.
	 */
	volatile long answerDelay = 500;
	private volatile boolean logging = true;
	private final ServerSocket listener;
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

	private StandIn(ServerSocket listener, Data data, SSLContext ssl) {
		this.listener = listener;
		this.data = data;
		this.ssl = ssl;
	}

	/** Listens on 127.0.0.1:port (0 = a free port) and serves the users of dataFile. */
	public static StandIn start(int port, File dataFile) throws IOException {
		Data data;
		try {
			data = Data.load(dataFile);
		} catch (Exception e) {
			throw new IOException("cannot read " + dataFile + ": " + e, e);
		}
		// The listener binds only to the loopback address, with a backlog of 50. Only clients on
		// the same machine can connect, unlike the hosted server, which is reached over the
		// network.
		StandIn s = new StandIn(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), data,
				sslContext(new File(dataFile.getAbsoluteFile().getParentFile(), "standin.p12")));
		Thread t = new Thread(s::accept, "standin-accept");
		t.setDaemon(true);
		t.start();
		return s;
	}

	public int port() {
		return listener.getLocalPort();
	}

	public void stop() {
		try {
			listener.close();
		} catch (IOException e) {
			// closing anyway
		}
		for (Socket s : sockets)
			try {
				s.close();
			} catch (IOException e) {
				// closing anyway
			}
		timer.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		StandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 2208,
				new File(args.length > 1 ? args[1] : "stubs/users.xml"));
		System.out.println("standin listening on 127.0.0.1:" + s.port());
		Thread.sleep(Long.MAX_VALUE);
	}

	private static SSLContext sslContext(File keyStore) throws IOException {
		if (!keyStore.isFile()) {
			System.out.println("standin: no " + keyStore + ", so no TLS");
			return null;
		}
		try (InputStream in = new FileInputStream(keyStore)) {
			char[] password = "standin".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			// the JDK's own provider: it can continue a connection whose first bytes were read (Robolectric
			// installs another provider first in the tests' JVM)
			SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
			c.init(kmf.getKeyManagers(), null, null);
			return c;
		} catch (Exception e) {
			throw new IOException("cannot read " + keyStore + ": " + e, e);
		}
	}

	private void accept() {
		while (!listener.isClosed()) {
			try {
				Socket s = listener.accept();
				sockets.add(s);
				Thread t = new Thread(() -> connection(s), "standin-" + s.getPort());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!listener.isClosed())
					log("standin accept: " + e);
			}
		}
	}

	private void connection(Socket s) {
		try {
			serve(new Link(s));
		} catch (IOException e) {
			// the client went away
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// closed
			}
			sockets.remove(s);
		}
	}

	/** Tells the connection kind by its first bytes: TLS, an OCI or CAP document, or an HTTP request. */
	void serve(Link link) throws IOException {
		if (link.available() == 0 && !link.fill())
			return;
		if (link.peek().charAt(0) == 0x16) { // TLS ClientHello: unwrap and look again
			// When standin.p12 is missing, ssl is null and a TLS client is dropped without any
			// handshake. The hosted server would complete TLS instead.
			if (ssl != null)
				serve(link.startTls(ssl));
			return;
		}
		while (true) {
			String head = link.peek();
			if (head.stripLeading().startsWith("<")) {
				String doc = link.nextDoc();
				Matcher m = PROTOCOL.matcher(doc == null ? "" : doc);
				String protocol = m.find() ? m.group(1) : "";
				if (protocol.equals("OCI"))
					new Oci(this, link).run(doc);
				else if (protocol.equals("CAP"))
					new Cap(this, link).run(doc);
				else if (doc != null)
					log("standin: a document of unknown protocol '" + protocol + "'");
				return;
			}
			if (HTTP.matcher(head).lookingAt()) {
				Http.serve(this, link);
				return;
			}
			if (head.length() > 8 || !link.fill())
				return;
		}
	}

	void log(String line) {
		if (logging)
			System.out.println(line);
	}

	// ---- digests, lower-case hex as the app makes them ----

	static String md5(String s) {
		return hex("MD5", s);
	}

	static String sha1(String s) {
		return hex("SHA-1", s);
	}

	static String sha512(String s) {
		return hex("SHA-512", s);
	}

	private static String hex(String algorithm, String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x & 0xff));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- for tests: read and change the state (same JVM) ----

	public void setLogging(boolean on) {
		logging = on;
	}

	/** How long a dialled call alerts before the far end answers. */
	public void setAnswerDelay(long millis) {
		answerDelay = millis;
	}

	private User user(String id) {
		User u = data.find(id);
		if (u == null)
			throw new IllegalArgumentException("no user " + id);
		return u;
	}

	/** The server's software version (the data file's; "21.sp1"), as SystemSoftwareVersionGetRequest answers it. */
	public void setVersion(String version) {
		synchronized (data) {
			data.version = version;
		}
	}

	/** An element of an assigned service ("" when unset), or null when the service is not assigned. */
	public String value(String user, String service, String element) {
		synchronized (data) {
			return user(user).value(service, element);
		}
	}

	public void setValue(String user, String service, String element, String value) {
		synchronized (data) {
			Map<String, String> s = user(user).services.get(service);
			if (s == null)
				throw new IllegalArgumentException(service + " is not assigned to " + user);
			s.put(element, value);
		}
	}

	/** Whether a service or a service pack is assigned. */
	public boolean isAssigned(String user, String serviceOrPack) {
		synchronized (data) {
			return user(user).services.containsKey(serviceOrPack) || user(user).packs.contains(serviceOrPack);
		}
	}

	/** The only way to assign a licence pack: the data file assigns none. */
	public void assignServicePack(String user, String pack) {
		synchronized (data) {
			user(user).packs.add(pack);
		}
	}

	/** A service's list: sim-ring numbers, Anywhere locations, call centers, SCA criteria, mobile identities. */
	public List<Map<String, String>> rows(String user, String service) {
		synchronized (data) {
			return copy(user(user).rows(service));
		}
	}

	/** type (placed/received/missed), phoneNumber, name, time, callLogId; newest first. */
	public List<Map<String, String>> callLog(String user) {
		synchronized (data) {
			return copy(user(user).callLog);
		}
	}

	/** A call of another party that the user's call log now shows (type placed/received/missed). */
	public void logCall(String user, String type, String number, String name) {
		synchronized (data) {
			data.addCallLog(user(user), type, number, name, Data.now());
		}
	}

	/** A new entry in the directory of the user's group. */
	public void addDirectoryEntry(String user, String firstName, String lastName, String number) {
		synchronized (data) {
			user(user).group.entries.add(Data.row("name", firstName + " " + lastName, "firstName", firstName,
					"lastName", lastName, "number", number));
		}
	}

	/** entryName, phoneNumber */
	public List<Map<String, String>> personalList(String user) {
		synchronized (data) {
			return copy(user(user).personal);
		}
	}

	/** callId, phoneNumber (the transferred call's), target */
	public List<Map<String, String>> transfers(String user) {
		synchronized (data) {
			return copy(user(user).transfers);
		}
	}

	/** The calls in progress: callId, number, name, state (idle/alerting/active/held/released/detached ordinal). */
	public List<Map<String, String>> calls(String user) {
		synchronized (data) {
			List<Map<String, String>> list = new ArrayList<>();
			for (Call c : user(user).calls)
				list.add(Data.row("callId", c.id, "number", c.number, "name", c.name, "state", String.valueOf(c.state)));
			return list;
		}
	}

	/** A user field: password, firstName, lastName, phoneNumber, extension, callingLineIdPhoneNumber, passwordExpiresDays, promoCode, ... */
	public String attribute(String user, String name) {
		synchronized (data) {
			return user(user).attr(name);
		}
	}

	/** The only way to give a user a promo code: the data file sets none. */
	public void setPromoCode(String user, String code) {
		synchronized (data) {
			user(user).attrs.put("promoCode", code);
		}
	}

	public void setPasswordExpiresDays(String user, int days) {
		synchronized (data) {
			user(user).attrs.put("passwordExpiresDays", String.valueOf(days));
		}
	}

	/** Each call-through: user, number, fromNumber. */
	public List<Map<String, String>> xsiRequests() {
		synchronized (data) {
			return copy(data.xsiRequests);
		}
	}

	/** Each cc.php usage report: its query parameters. */
	public List<Map<String, String>> usageReports() {
		synchronized (data) {
			return copy(data.usageReports);
		}
	}

	private static List<Map<String, String>> copy(List<Map<String, String>> rows) {
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> r : rows)
			list.add(new LinkedHashMap<>(r));
		return list;
	}
}
