// Stand-in for the hosted telephony server (tests and local runs): the OCI provisioning protocol, one connection.
// Answers every request from the state in Data; Modify/Add/Delete requests change that state.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import standin.Data.Group;
import standin.Data.User;

/**
 * Answers OCI request documents for one connection: handle parses each document, dispatch picks
 * the reply by request type while holding the lock on the shared data, and frame wraps the reply
 * with the request's sessionId and echo. A client must send AuthenticationRequest first, which
 * sets a nonce, then LoginRequest with the MD5 of the nonce, a colon and the SHA-1 of the
 * password. Every other request is refused until then and may name only the signed-in user and
 * that user's group. Service requests are mapped to a service by request-name prefix and read from
 * or written to that user's per-service map and rows. Modify, Add and Delete requests check every
 * element before storing anything, so a rejected request leaves the state unchanged.
 */
final class Oci extends Session {

	/** Request name prefix -> the service it belongs to. */
	private static final String[][] SERVICES = {
		{"UserDoNotDisturb", "Do Not Disturb"},
		{"UserCallForwardingAlways", "Call Forwarding Always"},
		{"UserCallForwardingBusy", "Call Forwarding Busy"},
		{"UserCallForwardingNoAnswer", "Call Forwarding No Answer"},
		{"UserCallForwardingNotReachable", "Call Forwarding Not Reachable"},
		{"UserRemoteOffice", "Remote Office"},
		{"UserCallingLineIDDeliveryBlocking", "Calling Line ID Delivery Blocking"},
		{"UserVoicePortalCalling", "Voice Portal Calling"},
		{"UserCommPilotExpress", "CommPilot Express"},
		{"UserCallRecording", "Call Recording"},
		{"UserGroupNightForwarding", "Group Night Forwarding"},
		{"UserSimultaneousRingPersonal", "Simultaneous Ring Personal"},
		{"UserBroadWorksAnywhere", "BroadWorks Anywhere"},
		{"UserCallCenter", "Call Center"},
		{"UserVoiceMessagingUser", "Voice Messaging User"},
		{"UserBroadWorksMobility", "BroadWorks Mobility"},
		{"UserSelectiveCallAcceptance", "Selective Call Acceptance"},
		{"UserBasicCallLogs", "Basic Call Logs"},
	};

	private static final Map<String, Set<String>> ENUMS = Map.of(
		"recordingOption", Set.of("Never", "Always", "Always with Pause/Resume", "On Demand",
				"On Demand with User Initiated Start"),
		"profile", Set.of("Available In Office", "Available Out Of Office", "Busy", "Unavailable"),
		"agentACDState", Set.of("Sign-In", "Sign-Out", "Available", "Unavailable", "Wrap-Up"),
		"incomingCalls", Set.of("Do not Ring if on a Call", "Ring for all Incoming Calls"),
		"phonesToRing", Set.of("Fixed", "Mobile", "Both"),
		"processing", Set.of("Unified Voice and Email Messaging", "Deliver To Email Address Only"),
		"fromDnCriteriaSelection", Set.of("Any", "Specified Only", "Any External", "Any Internal"));

	private static final Set<String> NUMBERS = Set.of("forwardToPhoneNumber", "remoteOfficePhoneNumber",
			"mobilePhoneNumber", "transferPhoneNumber", "phoneNumber", "newPhoneNumber", "callingLineIdPhoneNumber",
			"mobileNumber");

	/** When element [0] has value [1], element [2] must not be empty (if the service has it). */
	private static final String[][] REQUIRES = {
		{"isActive", "true", "forwardToPhoneNumber"},
		{"isActive", "true", "remoteOfficePhoneNumber"},
		{"phonesToRing", "Mobile", "mobilePhoneNumber"},
		{"phonesToRing", "Both", "mobilePhoneNumber"},
		{"processing", "Deliver To Email Address Only", "voiceMessageDeliveryEmailAddress"},
		{"sendVoiceMessageNotifyEmail", "true", "voiceMessageNotifyEmailAddress"},
		{"sendCarbonCopyVoiceMessage", "true", "voiceMessageCarbonCopyEmailAddress"},
		{"transferOnZeroToPhoneNumber", "true", "transferPhoneNumber"},
	};

	/** The user fields UserGetResponse shows, in its order; UserModifyRequest may change these. */
	private static final List<String> USER_FIELDS = List.of("lastName", "firstName", "phoneNumber", "extension",
			"callingLineIdPhoneNumber", "title", "mobilePhoneNumber", "emailAddress");

	private static final String ANYWHERE = "BroadWorks Anywhere", MOBILITY = "BroadWorks Mobility",
			SCA = "Selective Call Acceptance", CALL_CENTER = "Call Center", SIM_RING = "Simultaneous Ring Personal";
	private static final String[] LOCATION = {"phoneNumber", "description", "isActive", "broadworksCallControl",
			"useDiversionInhibitor", "answerConfirmationRequired"};

	private record Reply(String type, String body) {
	}

	Oci(StandIn server, Link link) {
		super(server, link);
	}

	@Override
	void handle(String text) {
		String echo, session;
		Reply r;
		Element root;
		try {
			root = Xml.parse(xml, text);
		} catch (Exception e) {
			// e.g. an unescaped '&' in a value: answer like the real server, with the echo found by hand
			server.log("OCI unreadable document: " + e.getMessage());
			link.send(frame(match(text, "<sessionId[^>]*>([^<]*)<"), match(text, "echo=\"([^\"]*)\""),
					error(4000, "Invalid document", e.getMessage())));
			return;
		}
		Element c = Xml.child(root, "command");
		session = Xml.text(root, "sessionId");
		String type = c == null ? "" : c.getAttributeNS(Xml.XSI, "type");
		echo = c == null ? "" : c.getAttribute("echo");
		server.log("OCI " + type + (user != null ? " (" + user.id + ")" : ""));
		try {
			synchronized (data) {
				r = dispatch(type, c);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = error(5000, "Internal error", e.toString());
		}
		if (r != null)
			link.send(frame(session, echo, r));
	}

	private static String frame(String session, String echo, Reply r) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><BroadsoftDocument protocol=\"OCI\" xmlns=\"C\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><sessionId xmlns=\"\">" + Xml.esc(session)
				+ "</sessionId><command echo=\"" + Xml.esc(echo) + "\" xsi:type=\"" + r.type + "\" xmlns=\"\""
				+ (r.type.startsWith("c:") ? " xmlns:c=\"C\"" : "") + ">" + r.body + "</command></BroadsoftDocument>\n";
	}

	private static String match(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : "";
	}

	private static Reply ok(String type, Xml.Out body) {
		return new Reply(type, body.toString());
	}

	private static Reply success() {
		return new Reply("c:SuccessResponse", "");
	}

	/** Error codes: 4962 sign-in, 4650 bad number, 4807 already there, 4980 not assigned, 4981 bad value, 4700 not found. */
	private static Reply error(int code, String summary, String detail) {
		String s = "[Error " + code + "] " + summary;
		Xml.Out o = new Xml.Out().el("summary", s).el("summaryEnglish", s);
		if (detail != null)
			o.el("detail", detail);
		return ok("c:ErrorResponse", o);
	}

	// ---- dispatch ----

	private Reply dispatch(String type, Element c) {
		int i = type.lastIndexOf("Request");
		if (c == null || i < 0)
			return error(4000, "Unknown command " + type, null);
		String base = type.substring(0, i + 7);
		String resp = type.substring(0, i) + "Response" + type.substring(i + 7);
		if (base.equals("AuthenticationRequest"))
			return authenticate(c);
		if (base.equals("LoginRequest"))
			return login(c, resp);
		if (user == null)
			return error(4003, "Not signed in", null);
		if (base.equals("LogoutRequest")) {
			closing = true;
			return null;
		}
		String uid = Xml.text(c, "userId");
		if (uid != null && data.find(uid) != user)
			return error(4101, "Access denied", "User " + uid + " is not the signed-in user");
		Group g = user.group;
		String groupId = Xml.text(c, "groupId");
		if (groupId != null && !(groupId.equals(g.id) && g.serviceProviderId.equals(Xml.text(c, "serviceProviderId"))))
			return error(4101, "Access denied", "Group " + groupId + " is not the user's group");
		Xml.Out o = new Xml.Out();
		switch (base) {
		case "SystemSoftwareVersionGetRequest":
			return ok(resp, o.el("version", data.version));
		case "SystemCallProcessingGetPolicyRequest":
			return ok(resp, o.section(data.systemPolicy));
		case "UserGetRequest":
			return ok(resp, userGet());
		case "UserServiceIsAssignedRequest":
			return ok("UserServiceIsAssignedResponse",
					o.el("isAssigned", user.services.containsKey(Xml.text(c, "serviceName"))));
		case "UserServicePackIsAssignedRequest":
			return ok("UserServiceIsAssignedResponse",
					o.el("isAssigned", user.packs.contains(Xml.text(c, "servicePackName"))));
		case "UserCallProcessingGetPolicyRequest":
			return ok(resp, o.section(user.policy));
		case "GroupGetRequest":
			return ok(resp, o.section(g.info));
		case "GroupCallProcessingGetPolicyRequest":
			return ok(resp, o.section(g.policy));
		case "GroupPasswordRulesGetRequest":
			return ok(resp, o.section(g.passwordRules));
		case "GroupDepartmentGetListRequest":
			List<String[]> deps = new ArrayList<>();
			// Every department is reported with Is Enterprise Department fixed at false. The real
			// server reports true for departments that belong to an enterprise.
			for (Map<String, String> d : g.departments)
				deps.add(new String[] {"false", d.get("name"), fullPath(d.get("name")), d.get("clidName"), d.get("clidNumber")});
			return ok(resp, o.table("departmentTable", new String[] {"Is Enterprise Department", "Department Name",
					"Full Path Name", "Calling Line Id Name", "Calling Line Id Phone Number"}, deps));
		case "PasswordModifyRequest":
			return passwordModify(c);
		case "UserModifyRequest":
			return userModify(c);
		case "UserPhoneDirectoryGetListRequest":
			return ok(resp, directory(Xml.find(c, "departmentKey")));
		case "UserPersonalPhoneListGetListRequest":
			for (Map<String, String> e : user.personal)
				o.raw("<entry>").el("entryName", e.get("entryName")).el("phoneNumber", e.get("phoneNumber")).raw("</entry>");
			return ok(resp, o);
		case "UserPersonalPhoneListAddListRequest":
			return personalAdd(c);
		case "UserPersonalPhoneListDeleteListRequest":
			return personalDelete(c);
		default:
			break;
		}
		String prefix = null, service = null;
		for (String[] s : SERVICES)
			if (base.startsWith(s[0])) {
				prefix = s[0];
				service = s[1];
			}
		// Any request type not handled above, or not matching a service prefix, gets error 4000.
		// The real server answers the whole OCI request set.
		if (service == null)
			return error(4000, "Unsupported request " + type, null);
		Map<String, String> s = user.services.get(service);
		if (s == null) {
			if (base.equals("UserCallCenterGetRequest")) // asked of every user; no call centers means none assigned
				return ok(resp, callCenterTable(o));
			return error(4980, "Service not assigned", "'" + service + "' is not assigned to " + user.id);
		}
		switch (base) {
		case "UserBasicCallLogsGetListRequest":
			return ok(resp, callLog());
		case "UserBroadWorksAnywhereGetAvailablePortalListRequest":
			List<String[]> portals = new ArrayList<>();
			for (Map<String, String> p : g.portals)
				portals.add(new String[] {p.get("name"), p.get("phoneNumber"), p.get("extension"), p.get("language")});
			return ok(resp, o.table("portalTable", new String[] {"Name", "Phone Number", "Extension", "Language"}, portals));
		case "UserBroadWorksAnywhereGetPhoneNumberRequest":
			return anywhereGet(c, resp);
		case "UserBroadWorksAnywhereAddPhoneNumberRequest":
		case "UserBroadWorksAnywhereModifyPhoneNumberRequest":
		case "UserBroadWorksAnywhereDeletePhoneNumberRequest":
			return anywhereChange(c, base.substring(22, base.indexOf("PhoneNumber")));
		case "UserBroadWorksMobilityMobileIdentityGetRequest":
		case "UserBroadWorksMobilityMobileIdentityModifyRequest":
			return mobileIdentity(c, resp, base.contains("Modify"));
		case "UserSelectiveCallAcceptanceGetCriteriaListRequest":
			List<String[]> criteria = new ArrayList<>();
			for (Map<String, String> r : user.rows(SCA))
				criteria.add(new String[] {r.get("isActive"), r.get("criteriaName"), "Every Day All Day",
						r.get("fromDnCriteriaSelection")});
			return ok(resp, o.table("criteriaTable",
					new String[] {"Is Active", "Criteria Name", "Time Schedule", "Calls From"}, criteria));
		case "UserSelectiveCallAcceptanceGetCriteriaRequest":
		case "UserSelectiveCallAcceptanceAddCriteriaRequest":
		case "UserSelectiveCallAcceptanceModifyCriteriaRequest":
		case "UserSelectiveCallAcceptanceModifyActiveCriteriaListRequest":
			return sca(c, resp, base.substring(27, base.length() - 7));
		default:
			break;
		}
		String verb = base.substring(prefix.length());
		if (verb.startsWith("Get"))
			return ok(resp, serviceGet(service, s));
		if (verb.startsWith("Modify"))
			return serviceModify(service, s, c);
		return error(4000, "Unsupported request " + type, null);
	}

	// ---- sign-in ----

	private Reply authenticate(Element c) {
		String uid = Xml.text(c, "userId");
		user = null;
		authUser = data.find(uid);
		if (authUser == null)
			return error(4962, "Invalid user id or password", "User " + uid + " is not known");
		newNonce();
		return ok("AuthenticationResponse", new Xml.Out().el("userId", uid).el("nonce", nonce).el("passwordAlgorithm", "MD5"));
	}

	private Reply login(Element c, String resp) {
		String expected = authUser == null || nonce == null ? null
				: StandIn.md5(nonce + ":" + StandIn.sha1(authUser.attr("password")));
		nonce = null;
		if (expected == null || data.find(Xml.text(c, "userId")) != authUser
				|| !expected.equals(Xml.text(c, "signedPassword")))
			return error(4962, "Invalid password", null);
		user = authUser;
		Group g = user.group;
		// The login type, locale and encoding are fixed values here, and isEnterprise is always
		// false. The real server reports the signed-in user's own login type, locale and
		// enterprise setting.
		return ok(resp, new Xml.Out().el("loginType", "User").el("locale", "en_US").el("encoding", "UTF-8")
				.el("groupId", g.id).el("serviceProviderId", g.serviceProviderId).el("isEnterprise", "false")
				.el("passwordExpiresDays", user.attr("passwordExpiresDays")).el("userDomain", g.domain));
	}

	private Reply passwordModify(Element c) {
		String old = Xml.text(c, "oldPassword"), pw = Xml.text(c, "newPassword");
		if (old == null || !old.equals(user.attr("password")))
			return error(4962, "Invalid password", "The old password is not correct");
		String broken = brokenRule(pw == null ? "" : pw, old);
		if (broken != null)
			return error(4981, "The new password does not meet the password rules", broken);
		user.attrs.put("password", pw);
		return success();
	}

	/** The first group password rule the new password breaks, or null. */
	private String brokenRule(String pw, String old) {
		Map<String, String> r = user.group.passwordRules;
		if (pw.length() < num(r.get("minLength")))
			return "at least " + r.get("minLength") + " characters";
		String[][] classes = {{"Digits", "[0-9]"}, {"UpperCaseLetters", "[A-Z]"}, {"LowerCaseLetters", "[a-z]"},
				{"NonAlphanumericCharacters", "[^A-Za-z0-9]"}};
		for (String[] k : classes)
			if ("true".equals(r.get("restrictMin" + k[0]))
					&& pw.length() - pw.replaceAll(k[1], "").length() < num(r.get("min" + k[0])))
				return "at least " + r.get("min" + k[0]) + " " + k[0];
		if ("true".equals(r.get("disallowUserId")) && pw.toLowerCase().contains(user.id.toLowerCase()))
			return "must not contain the user id";
		if ("true".equals(r.get("disallowOldPassword")) && pw.equals(old))
			return "must not be the old password";
		if ("true".equals(r.get("disallowReversedOldPassword")) && pw.equals(new StringBuilder(old).reverse().toString()))
			return "must not be the old password reversed";
		return null;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	// ---- user, group and directories ----

	private String fullPath(String department) {
		return department + " (" + user.group.id + ")";
	}

	private Xml.Out userGet() {
		Group g = user.group;
		Xml.Out o = new Xml.Out().el("serviceProviderId", g.serviceProviderId).el("groupId", g.id);
		for (String f : USER_FIELDS) {
			if (!user.attr(f).isEmpty())
				o.el(f, user.attr(f));
			if (f.equals("firstName"))
				o.el("callingLineIdLastName", user.attr("lastName")).el("callingLineIdFirstName", user.attr("firstName"));
		}
		String dep = user.attr("department");
		if (!dep.isEmpty()) // the client takes the department's <name> as the user's department name
			o.raw("<department xsi:type=\"GroupDepartmentKey\">").el("serviceProviderId", g.serviceProviderId)
					.el("groupId", g.id).el("name", dep).raw("</department>").el("departmentFullPath", fullPath(dep));
		// The language is always English, and the time zone falls back to a fixed zone when the
		// group info has none. The real server reports the user's own language and time zone.
		o.el("language", "English").el("timeZone", g.info.getOrDefault("timeZone", "Europe/Amsterdam"));
		if (!user.attr("deviceName").isEmpty())
			o.raw("<accessDeviceEndpoint><accessDevice>").el("deviceLevel", "Group").el("deviceName", user.attr("deviceName"))
					.raw("</accessDevice>").el("linePort", user.id + "@" + g.domain).raw("</accessDeviceEndpoint>");
		return o.el("countryCode", data.countryCode);
	}

	private Reply userModify(Element c) {
		Map<String, String> next = new LinkedHashMap<>();
		for (Element e : Xml.children(c)) {
			String n = Xml.name(e), v = Xml.isNil(e) ? "" : e.getTextContent().trim();
			if (n.equals("userId"))
				continue;
			if (!USER_FIELDS.contains(n))
				return error(4981, "Element " + n + " cannot be changed", null);
			Reply bad = check(n, v, user.attr(n));
			if (bad != null)
				return bad;
			next.put(n, v);
		}
		user.attrs.putAll(next);
		return success();
	}

	private Xml.Out directory(Element departmentKey) {
		String dep = departmentKey == null ? null : Xml.text(departmentKey, "name");
		List<String[]> rows = new ArrayList<>();
		Group g = user.group;
		for (User u : g.users)
			rows.add(new String[] {u.name(), u.attr("phoneNumber"), u.attr("extension"), u.attr("mobilePhoneNumber"),
					u.attr("emailAddress"), u.attr("department"), u.attr("firstName"), u.attr("lastName"),
					u.id + "@" + g.domain, u.attr("title")});
		for (Map<String, String> e : g.entries)
			rows.add(new String[] {e.get("name"), e.get("number"), e.get("extension"), e.get("mobile"), e.get("email"),
					e.get("department"), e.get("firstName"), e.get("lastName"), "", e.get("title")});
		for (Map<String, String> cc : g.callCenters) // the client keeps these by FirstName "Call Center"
			rows.add(new String[] {cc.get("name"), cc.get("phoneNumber"), cc.get("extension"), "", "", "",
					"Call Center", cc.get("name"), cc.get("id"), ""});
		if (dep != null)
			rows.removeIf(r -> !dep.equals(r[5]));
		return new Xml.Out().table("directoryTable", new String[] {"Name", "Number", "Extension", "Mobile",
				"Email Address", "Department", "First Name", "Last Name", "User Id", "Title"}, rows);
	}

	private Reply personalAdd(Element c) {
		List<Map<String, String>> added = new ArrayList<>();
		for (Element e : Xml.children(c, "entry")) {
			String name = Xml.text(e, "entryName"), number = Xml.text(e, "phoneNumber");
			if (name == null || name.isEmpty())
				return error(4981, "An entry needs a name", null);
			if (number == null || !isNumber(number))
				return error(4650, "Invalid phone number: " + number, null);
			if (findRow(user.personal, "entryName", name) != null || findRow(added, "entryName", name) != null)
				return error(4807, "Entry " + name + " already exists", null);
			added.add(Data.row("entryName", name, "phoneNumber", number));
		}
		user.personal.addAll(added);
		return success();
	}

	private Reply personalDelete(Element c) {
		List<Element> names = Xml.children(c, "entryName");
		for (Element e : names)
			if (findRow(user.personal, "entryName", e.getTextContent().trim()) == null)
				return error(4700, "Entry " + e.getTextContent().trim() + " not found", null);
		for (Element e : names)
			user.personal.remove(findRow(user.personal, "entryName", e.getTextContent().trim()));
		return success();
	}

	private Xml.Out callLog() {
		Xml.Out o = new Xml.Out();
		for (String type : new String[] {"placed", "received", "missed"})
			for (Map<String, String> e : user.callLog)
				if (e.get("type").equals(type)) {
					o.raw("<" + type + ">");
					if (!data.countryCode.isEmpty())
						o.el("countryCode", data.countryCode);
					String name = e.get("name").isEmpty() ? "Unavailable" : e.get("name");
					o.el("callLogId", e.get("callLogId")).el("phoneNumber", e.get("phoneNumber")).el("name", name)
							.el("time", e.get("time")).raw("</" + type + ">");
				}
		return o;
	}

	// ---- services ----

	private Xml.Out serviceGet(String service, Map<String, String> s) {
		Xml.Out o = new Xml.Out().section(s);
		List<Map<String, String>> rows = user.rows(service);
		switch (service) {
		case SIM_RING:
			if (!rows.isEmpty()) {
				o.raw("<simRingPhoneNumberList>");
				for (Map<String, String> r : rows)
					o.el("simRingPhoneNumber", r.get("phoneNumber"));
				o.raw("</simRingPhoneNumberList>");
			}
			break;
		case ANYWHERE: // two columns: the client takes every column after the first as the description
			List<String[]> table = new ArrayList<>();
			for (Map<String, String> r : rows)
				table.add(new String[] {r.get("phoneNumber"), r.get("description")});
			o.table("phoneNumberTable", new String[] {"Phone Number", "Description"}, table);
			break;
		case CALL_CENTER:
			callCenterTable(o);
			break;
		default:
			break;
		}
		return o;
	}

	private Xml.Out callCenterTable(Xml.Out o) {
		List<String[]> table = new ArrayList<>();
		for (Map<String, String> r : user.rows(CALL_CENTER)) {
			Map<String, String> cc = findRow(user.group.callCenters, "id", r.get("serviceUserId"));
			// The Type column is always "Basic". The real server reports each call center's own
			// type, which can be Basic, Standard or Premium.
			table.add(new String[] {r.get("serviceUserId"), cc == null ? "" : cc.get("phoneNumber"),
					cc == null ? "" : cc.get("extension"), r.get("available"), r.get("logoffAllowed"), "Basic"});
		}
		return o.table("callCenterTable", new String[] {"Service User Id", "Phone Number", "Extension", "Available",
				"Logoff Allowed", "Type"}, table);
	}

	/** Stores every simple child element under its own name; the lists of sim-ring and call centers are replaced/updated. */
	private Reply serviceModify(String service, Map<String, String> s, Element c) {
		Map<String, String> next = new LinkedHashMap<>(s);
		List<Map<String, String>> simRing = null;
		Map<String, String> availability = new LinkedHashMap<>();
		for (Element e : Xml.children(c)) {
			String n = Xml.name(e);
			if (n.equals("userId"))
				continue;
			if (n.equals("simRingPhoneNumberList") && service.equals(SIM_RING)) {
				simRing = new ArrayList<>();
				for (Element p : Xml.children(e)) {
					String number = p.getTextContent().trim();
					if (!isNumber(number))
						return error(4650, "Invalid phone number: " + number, null);
					simRing.add(Data.row("phoneNumber", number));
				}
			} else if (n.equals("callCenterAvailability") && service.equals(CALL_CENTER)) {
				String id = Xml.text(e, "serviceUserId"), available = Xml.text(e, "available");
				Map<String, String> row = findRow(user.rows(CALL_CENTER), "serviceUserId", id);
				if (row == null)
					return error(4700, "Call center " + id + " not found", null);
				Reply bad = check("available", available, "false");
				if (bad != null)
					return bad;
				if ("false".equals(available) && !"true".equals(row.get("logoffAllowed")))
					return error(4981, "Logoff from call center " + id + " is not allowed", null);
				availability.put(id, available);
			} else if (!Xml.children(e).isEmpty()) {
				return error(4981, "Element " + n + " is not expected here", null);
			} else if (Xml.isNil(e)) {
				next.remove(n);
			} else {
				String v = e.getTextContent().trim();
				Reply bad = check(n, v, s.get(n));
				if (bad != null)
					return bad;
				next.put(n, v);
			}
		}
		for (String[] q : REQUIRES)
			if (q[1].equals(next.get(q[0])) && (s.containsKey(q[2]) || next.containsKey(q[2]))
					&& next.getOrDefault(q[2], "").isEmpty())
				return error(q[2].endsWith("Number") ? 4650 : 4981, q[2] + " is required when " + q[0] + " is " + q[1], null);
		s.clear();
		s.putAll(next);
		if (simRing != null)
			user.rows.put(SIM_RING, simRing);
		for (Map.Entry<String, String> a : availability.entrySet())
			findRow(user.rows(CALL_CENTER), "serviceUserId", a.getKey()).put("available", a.getValue());
		return success();
	}

	/** Null when the value suits the element (judged by its name and the kind of its current value), else the error. */
	private static Reply check(String name, String v, String old) {
		if (v == null)
			v = "";
		if (NUMBERS.contains(name))
			return v.isEmpty() || isNumber(v) ? null : error(4650, "Invalid phone number for " + name + ": " + v, null);
		if (name.endsWith("EmailAddress"))
			return v.isEmpty() || v.matches("[^@\\s]+@[^@\\s]+") ? null
					: error(4981, "Invalid e-mail address for " + name + ": " + v, null);
		Set<String> allowed = ENUMS.get(name);
		if (allowed != null && !allowed.contains(v))
			return error(4981, "Invalid value for " + name + ": " + v, null);
		if (("true".equals(old) || "false".equals(old)) && !v.equals("true") && !v.equals("false"))
			return error(4981, "Invalid value for " + name + ": " + v, null);
		if (old != null && old.matches("\\d+")) {
			if (!v.matches("\\d+"))
				return error(4981, "Invalid value for " + name + ": " + v, null);
			if (name.equals("numberOfRings") && (num(v) < 2 || num(v) > 20))
				return error(4981, "numberOfRings must be 2 to 20", null);
		}
		return null;
	}

	static boolean isNumber(String v) {
		return v != null && v.replaceAll("[ ()/-]", "").matches("\\+?[0-9*#]{1,30}");
	}

	private static Map<String, String> findRow(List<Map<String, String>> rows, String key, String value) {
		for (Map<String, String> r : rows)
			if (r.get(key) != null && r.get(key).equals(value))
				return r;
		return null;
	}

	// ---- BroadWorks Anywhere locations ----

	private Reply anywhereGet(Element c, String resp) {
		Map<String, String> row = findRow(user.rows(ANYWHERE), "phoneNumber", Xml.text(c, "phoneNumber"));
		if (row == null)
			return error(4700, "Location " + Xml.text(c, "phoneNumber") + " not found", null);
		Xml.Out o = new Xml.Out();
		for (String k : LOCATION)
			if (!k.equals("phoneNumber"))
				o.el(k, row.get(k));
		return ok(resp, o);
	}

	private Reply anywhereChange(Element c, String verb) {
		List<Map<String, String>> rows = user.rows(ANYWHERE);
		String number = Xml.text(c, "phoneNumber");
		Map<String, String> row = findRow(rows, "phoneNumber", number);
		if (verb.equals("Delete")) {
			if (row == null)
				return error(4700, "Location " + number + " not found", null);
			rows.remove(row);
			return success();
		}
		if (verb.equals("Add")) {
			if (row != null)
				return error(4807, "Location " + number + " already exists", null);
			if (!isNumber(number))
				return error(4650, "Invalid phone number: " + number, null);
		} else if (row == null) {
			return error(4700, "Location " + number + " not found", null);
		}
		Map<String, String> next = new LinkedHashMap<>();
		for (String k : LOCATION)
			next.put(k, row != null ? row.get(k) : k.equals("phoneNumber") ? number : k.equals("description") ? "" : "false");
		for (Element e : Xml.children(c)) {
			String n = Xml.name(e), v = e.getTextContent().trim();
			if (n.equals("userId") || n.equals("phoneNumber") || n.equals("newPhoneNumber") && v.isEmpty())
				continue;
			if (n.equals("newPhoneNumber")) {
				if (!isNumber(v))
					return error(4650, "Invalid phone number: " + v, null);
				if (!v.equals(number) && findRow(rows, "phoneNumber", v) != null)
					return error(4807, "Location " + v + " already exists", null);
				n = "phoneNumber";
			} else if (!next.containsKey(n)) {
				return error(4981, "Element " + n + " is not expected here", null);
			}
			Reply bad = n.equals("phoneNumber") ? null : check(n, v, next.get(n));
			if (bad != null)
				return bad;
			next.put(n, v);
		}
		if (row == null)
			rows.add(next);
		else
			row.putAll(next);
		return success();
	}

	// ---- BroadWorks Mobility mobile identity ----

	private Reply mobileIdentity(Element c, String resp, boolean modify) {
		String number = Xml.text(c, "mobileNumber");
		List<Map<String, String>> rows = user.rows(MOBILITY);
		Map<String, String> row = findRow(rows, "mobileNumber", number);
		if (row == null && number != null && number.equals(user.value(MOBILITY, "mobilePhoneNumber"))) {
			row = Data.row("mobileNumber", number, "isPrimary", "true", "useMobilityCallingLineID", "false");
		}
		if (row == null)
			return error(4700, "Mobile number " + number + " not found", null);
		Xml.Out o = new Xml.Out();
		if (!modify) {
			for (Map.Entry<String, String> e : row.entrySet())
				if (!e.getKey().equals("mobileNumber"))
					o.el(e.getKey(), e.getValue());
			return ok(resp, o);
		}
		Map<String, String> next = new LinkedHashMap<>(row);
		for (Element e : Xml.children(c)) {
			String n = Xml.name(e), v = e.getTextContent().trim();
			if (n.equals("userId") || n.equals("mobileNumber"))
				continue;
			Reply bad = check(n, v, row.getOrDefault(n, "false"));
			if (bad != null)
				return bad;
			next.put(n, v);
		}
		if (!rows.contains(row))
			rows.add(row);
		row.putAll(next);
		return success();
	}

	// ---- Selective Call Acceptance criteria ----

	private Reply sca(Element c, String resp, String verb) {
		List<Map<String, String>> rows = user.rows(SCA);
		if (verb.equals("ModifyActiveCriteriaList")) {
			List<Element> list = Xml.children(c, "criteriaActivation");
			for (Element a : list) {
				if (findRow(rows, "criteriaName", Xml.text(a, "criteriaName")) == null)
					return error(4700, "Criteria " + Xml.text(a, "criteriaName") + " not found", null);
				Reply bad = check("isActive", Xml.text(a, "isActive"), "false");
				if (bad != null)
					return bad;
			}
			for (Element a : list)
				findRow(rows, "criteriaName", Xml.text(a, "criteriaName")).put("isActive", Xml.text(a, "isActive"));
			return success();
		}
		String name = Xml.text(c, "criteriaName");
		Map<String, String> row = findRow(rows, "criteriaName", name);
		if (verb.equals("AddCriteria")) {
			if (name == null || name.isEmpty())
				return error(4981, "A criteria needs a name", null);
			if (row != null)
				return error(4807, "Criteria " + name + " already exists", null);
		} else if (row == null) {
			return error(4700, "Criteria " + name + " not found", null);
		}
		if (verb.equals("GetCriteria")) {
			Xml.Out o = new Xml.Out().raw("<fromDnCriteria>").el("fromDnCriteriaSelection", row.get("fromDnCriteriaSelection"))
					.el("includeAnonymousCallers", row.get("includeAnonymousCallers"))
					.el("includeUnavailableCallers", row.get("includeUnavailableCallers"));
			String numbers = row.getOrDefault("phoneNumberList", "").trim();
			if (!numbers.isEmpty()) {
				o.raw("<phoneNumberList>");
				for (String n : numbers.split(" "))
					o.el("phoneNumber", n);
				o.raw("</phoneNumberList>");
			}
			return ok(resp, o.raw("</fromDnCriteria>"));
		}
		Map<String, String> next = Data.row("criteriaName", name, "isActive", "true", "fromDnCriteriaSelection", "Any",
				"includeAnonymousCallers", "false", "includeUnavailableCallers", "false", "phoneNumberList", "");
		if (row != null)
			next.putAll(row);
		String newName = Xml.text(c, "newCriteriaName");
		if (newName != null && !newName.isEmpty() && !newName.equals(name)) {
			if (findRow(rows, "criteriaName", newName) != null)
				return error(4807, "Criteria " + newName + " already exists", null);
			next.put("criteriaName", newName);
		}
		Element from = Xml.child(c, "fromDnCriteria");
		for (Element e : Xml.children(from)) {
			String n = Xml.name(e);
			if (n.equals("phoneNumberList")) {
				List<String> numbers = new ArrayList<>();
				for (Element p : Xml.children(e, "phoneNumber")) {
					if (!isNumber(p.getTextContent().trim()))
						return error(4650, "Invalid phone number: " + p.getTextContent().trim(), null);
					numbers.add(p.getTextContent().trim());
				}
				next.put("phoneNumberList", String.join(" ", numbers));
			} else if (next.containsKey(n)) {
				Reply bad = check(n, e.getTextContent().trim(), next.get(n));
				if (bad != null)
					return bad;
				next.put(n, e.getTextContent().trim());
			}
		}
		if (next.get("fromDnCriteriaSelection").equals("Specified Only") && next.get("phoneNumberList").isEmpty())
			return error(4981, "'Specified Only' needs at least one phone number", null);
		if (row == null)
			rows.add(next);
		else
			row.putAll(next);
		return success();
	}
}
