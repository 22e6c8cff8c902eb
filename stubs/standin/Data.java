// Stand-in for the hosted telephony server (tests and local runs): the state it serves, loaded from users.xml.
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;

import org.w3c.dom.Element;

/** Everything the server knows. All access holds the lock of this object. */
final class Data {

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

	String version = "21.sp1";
	String countryCode = "";
	Map<String, String> systemPolicy = new LinkedHashMap<>();
	/** sp2.php lines: name;oriprefix;transto;banner */
	final List<String> providers = new ArrayList<>();
	final List<Group> groups = new ArrayList<>();
	final Map<String, User> users = new LinkedHashMap<>();
	final List<Map<String, String>> xsiRequests = new ArrayList<>();
	final List<Map<String, String>> usageReports = new ArrayList<>();
	private int nextId = 1000;

	static final class Group {
		String id, serviceProviderId, domain;
		Map<String, String> info = new LinkedHashMap<>(), policy = new LinkedHashMap<>(),
				passwordRules = new LinkedHashMap<>();
		final List<Map<String, String>> departments = new ArrayList<>(), callCenters = new ArrayList<>(),
				portals = new ArrayList<>(), entries = new ArrayList<>();
		final List<User> users = new ArrayList<>();
	}

	static final class User {
		String id;
		Group group;
		/** password, firstName, lastName, phoneNumber, extension, department, callingLineIdPhoneNumber,
		 *  mobilePhoneNumber, emailAddress, title, deviceName, passwordExpiresDays, promoCode */
		final Map<String, String> attrs = new LinkedHashMap<>();
		Map<String, String> policy = new LinkedHashMap<>();
		/** Assigned services: service name -> element name -> value. */
		final Map<String, Map<String, String>> services = new LinkedHashMap<>();
		/** A service's list (sim-ring numbers, Anywhere locations, call centers, SCA criteria, mobile identities). */
		final Map<String, List<Map<String, String>>> rows = new LinkedHashMap<>();
		final Set<String> packs = new HashSet<>();
		/** entryName, phoneNumber */
		final List<Map<String, String>> personal = new ArrayList<>();
		/** type (placed/received/missed), phoneNumber, name, time, callLogId; newest first */
		final List<Map<String, String>> callLog = new ArrayList<>();
		/** callId, phoneNumber, target */
		final List<Map<String, String>> transfers = new ArrayList<>();
		final List<Call> calls = new ArrayList<>();
		final List<Cap> caps = new ArrayList<>();
		boolean conference;
		String lastDialed;

		String attr(String name) {
			String v = attrs.get(name);
			return v == null ? "" : v;
		}

		String name() {
			return (attr("firstName") + " " + attr("lastName")).trim();
		}

		List<Map<String, String>> rows(String service) {
			return rows.computeIfAbsent(service, k -> new ArrayList<>());
		}

		/** The element of an assigned service, "" when absent, null when the service is not assigned. */
		String value(String service, String element) {
			Map<String, String> s = services.get(service);
			if (s == null)
				return null;
			String v = s.get(element);
			return v == null ? "" : v;
		}

		boolean isActive(String service) {
			return "true".equals(value(service, "isActive"));
		}
	}

	/** A call of the user, as CAP reports it; state and personality are BroadWorksCall's enum ordinals. */
	static final class Call {
		static final int ALERTING = 1, ACTIVE = 2, HELD = 3, RELEASED = 4;
		static final int ORIGINATOR = 0;
		String id, number, name;
		int state = ALERTING, personality = ORIGINATOR, releaseCause;
		long startTime, answerTime;
		ScheduledFuture<?> answer;
	}

	/** A row of a list, keys in the given order: row("phoneNumber", "+31...", "description", "Home"). */
	static Map<String, String> row(String... keysAndValues) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put(keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	String newId() {
		return String.valueOf(++nextId);
	}

	static String now() {
		return time(System.currentTimeMillis());
	}

	static String time(long millis) {
		return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).format(TIME);
	}

	/** The user with this id, with or without "@domain"; null when there is none. */
	User find(String id) {
		if (id == null)
			return null;
		int at = id.indexOf('@');
		User u = users.get(at < 0 ? id : id.substring(0, at));
		if (u != null && at >= 0 && !id.substring(at + 1).equalsIgnoreCase(u.group.domain))
			return null;
		return u;
	}

	/** A name for a number from the group directory (users, entries, call centers) or the personal list. */
	String nameOf(User me, String number) {
		for (User u : me.group.users)
			if (number.equals(u.attr("phoneNumber")) || number.equals(u.attr("extension"))
					|| number.equals(u.attr("mobilePhoneNumber")))
				return u.name();
		for (Map<String, String> e : me.group.entries)
			if (number.equals(e.get("number")) || number.equals(e.get("extension")) || number.equals(e.get("mobile")))
				return e.get("name");
		for (Map<String, String> c : me.group.callCenters)
			if (number.equals(c.get("phoneNumber")) || number.equals(c.get("extension")))
				return c.get("name");
		for (Map<String, String> p : me.personal)
			if (number.equals(p.get("phoneNumber")))
				return p.get("entryName");
		return "";
	}

	void addCallLog(User u, String type, String number, String name, String time) {
		u.callLog.add(0, row("type", type, "phoneNumber", number, "name", name == null ? "" : name, "time", time,
				"callLogId", newId()));
		// the server keeps the last 20 of each kind
		int kept = 0;
		for (int i = 0; i < u.callLog.size(); i++)
			if (u.callLog.get(i).get("type").equals(type) && ++kept > 20)
				u.callLog.remove(i--);
	}

	// ---- loading ----

	static Data load(File file) throws Exception {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		Element root = Xml.parse(Xml.builder(), text);
		Data d = new Data();
		if (!root.getAttribute("version").isEmpty())
			d.version = root.getAttribute("version");
		d.countryCode = root.getAttribute("countryCode");
		for (Element e : Xml.children(root)) {
			switch (Xml.name(e)) {
			case "systemPolicy": d.systemPolicy = Xml.section(e); break;
			case "provider": d.providers.add(e.getTextContent().trim()); break;
			case "group": d.loadGroup(e); break;
			default: throw new IllegalArgumentException("unknown element " + Xml.name(e));
			}
		}
		return d;
	}

	private void loadGroup(Element g) {
		Group group = new Group();
		group.id = g.getAttribute("id");
		group.serviceProviderId = g.getAttribute("serviceProviderId");
		group.domain = g.getAttribute("domain");
		groups.add(group);
		for (Element e : Xml.children(g)) {
			switch (Xml.name(e)) {
			case "info": group.info = Xml.section(e); break;
			case "policy": group.policy = Xml.section(e); break;
			case "passwordRules": group.passwordRules = Xml.section(e); break;
			case "department": group.departments.add(Xml.attributes(e)); break;
			case "callCenter": group.callCenters.add(Xml.attributes(e)); break;
			case "portal": group.portals.add(Xml.attributes(e)); break;
			case "entry": group.entries.add(Xml.attributes(e)); break;
			case "user": loadUser(group, e); break;
			default: throw new IllegalArgumentException("unknown element " + Xml.name(e));
			}
		}
	}

	private void loadUser(Group group, Element x) {
		User u = new User();
		u.id = x.getAttribute("id");
		u.group = group;
		u.attrs.putAll(Xml.attributes(x));
		u.attrs.remove("id");
		group.users.add(u);
		users.put(u.id, u);
		for (Element e : Xml.children(x)) {
			switch (Xml.name(e)) {
			case "policy":
				u.policy = Xml.section(e);
				break;
			case "service":
				String name = e.getAttribute("name");
				u.services.put(name, Xml.section(e));
				for (Element row : Xml.children(e, "row"))
					u.rows(name).add(Xml.attributes(row));
				break;
			case "pack":
				u.packs.add(e.getAttribute("name"));
				break;
			case "contact":
				u.personal.add(row("entryName", e.getAttribute("name"), "phoneNumber", e.getAttribute("number")));
				break;
			case "call":
				long ago = Long.parseLong(e.getAttribute("minutesAgo"));
				u.callLog.add(row("type", e.getAttribute("type"), "phoneNumber", e.getAttribute("number"),
						"name", e.getAttribute("name"), "time", time(System.currentTimeMillis() - ago * 60000),
						"callLogId", newId()));
				break;
			default:
				throw new IllegalArgumentException("unknown element " + Xml.name(e));
			}
		}
	}
}
