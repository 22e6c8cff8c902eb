// Stand-in for the hosted telephony server (tests and local runs): the CAP call-control protocol, one connection.
// Calls are the user's state, shared by all the user's CAP connections; every event goes to all of them.
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Element;

import standin.Data.Call;
import standin.Data.User;

final class Cap extends Session {

	Cap(StandIn server, Link link) {
		super(server, link);
	}

	@Override
	void run(String doc) throws IOException {
		try {
			super.run(doc);
		} finally {
			synchronized (data) {
				if (user != null)
					user.caps.remove(this);
			}
		}
	}

	private static String doc(String type, String commandData) {
		return "<BroadsoftDocument protocol=\"CAP\" version=\"14.0\"><command commandType=\"" + type + "\"><commandData>"
				+ commandData + "</commandData></command></BroadsoftDocument>\n";
	}

	@Override
	void handle(String text) {
		Element cmd, data;
		try {
			cmd = Xml.child(Xml.parse(xml, text), "command");
			data = Xml.child(cmd, "commandData");
		} catch (Exception e) {
			server.log("CAP unreadable document: " + e.getMessage());
			return;
		}
		String type = cmd.getAttribute("commandType");
		Element u = Xml.child(data, "user");
		Element action = Xml.child(data, "action");
		server.log("CAP " + type + (action != null ? " " + action.getAttribute("actionType") : "")
				+ (user != null ? " (" + user.id + ")" : ""));
		synchronized (this.data) {
			switch (type) {
			case "registerAuthentication":
				user = null;
				authUser = u == null ? null : this.data.find(u.getAttribute("userId"));
				newNonce();
				link.send(doc("responseAuthentication", new Xml.Out().el("nonce", nonce).toString()));
				break;
			case "registerRequest":
				register(u);
				break;
			case "unRegister":
				closing = true;
				break;
			case "callAction":
				if (user == null) {
					link.send(doc("failure", "<failure failureCause=\"Not registered\"/>"));
					closing = true;
				} else if (action != null) {
					callAction(action.getAttribute("actionType"), action.getAttribute("callId"),
							action.getAttribute("targetCallId"), Xml.text(action, "number"));
				}
				break;
			default: // acknowledgement, infoRequest: nothing to answer
				break;
			}
		}
	}

	private void register(Element u) {
		String signed = u == null ? null : Xml.text(u, "password");
		String expected = authUser == null || nonce == null ? null
				: StandIn.md5(nonce + ":" + StandIn.sha1(authUser.attr("password").trim()));
		nonce = null;
		if (expected == null || !expected.equals(signed) || data.find(u.getAttribute("userId")) != authUser) {
			link.send(doc("failure", "<failure failureCause=\"Authentication failed\"/>"));
			closing = true;
			return;
		}
		user = authUser;
		user.caps.add(this);
		link.send(doc("registerResponse", "<user userUid=\"" + Xml.esc("CAP-" + user.id) + "\"/>"));
		link.send(doc("profileUpdate", profile()));
		// a connection made during calls learns of them
		for (Call c : user.calls)
			link.send(doc("callUpdate", call(c)));
		if (!user.calls.isEmpty())
			link.send(doc("sessionUpdate", session(false)));
	}

	/** The first profileUpdate, from the user's OCI state: On/Off when assigned, empty when not. */
	private String profile() {
		return new Xml.Out().raw("<profile><initialUpdate/>").el("dnd", onOff("Do Not Disturb"))
				.el("ro", onOff("Remote Office")).el("cfa", onOff("Call Forwarding Always"))
				.el("simring", onOff("Simultaneous Ring Personal"))
				.el("callTransfer", user.services.containsKey("Call Transfer") ? "On" : "Off")
				.el("threeWayCall", user.services.containsKey("Three-Way Call") ? "On" : "Off")
				.el("nWayCall", user.services.containsKey("N-Way Call") ? "On" : "Off")
				.el("callLogs", user.services.containsKey("Basic Call Logs") ? "On" : "")
				.el("acdState", user.value("Call Center", "agentACDState"))
				.el("cpe", user.value("CommPilot Express", "profile"))
				.el("phone", user.attr("phoneNumber")).raw("</profile>").toString();
	}

	private String onOff(String service) {
		return !user.services.containsKey(service) ? "" : user.isActive(service) ? "On" : "Off";
	}

	// ---- calls ----

	private static String call(Call c) {
		return new Xml.Out().raw("<call callId=\"" + Xml.esc(c.id) + "\">").el("state", c.state)
				.el("personality", c.personality).el("releaseCause", c.releaseCause).el("remoteName", c.name)
				.el("remoteNumber", c.number).el("callStartTime", c.startTime).el("callAnswerTime", c.answerTime)
				.raw("</call>").toString();
	}

	private String session(boolean conferenceReleased) {
		Xml.Out o = new Xml.Out().raw("<session>").el("offHook", !user.calls.isEmpty());
		if (user.conference || conferenceReleased)
			o.raw("<conference conferenceState=\"" + (user.conference ? "Active" : "Released") + "\"/>");
		return o.raw("</session>").toString();
	}

	private void broadcast(String type, String commandData) {
		for (Cap c : new ArrayList<>(user.caps))
			c.link.send(doc(type, commandData));
	}

	private void update(Call c) {
		broadcast("callUpdate", call(c));
	}

	private Call find(String callId) {
		for (Call c : user.calls)
			if (c.id.equals(callId))
				return c;
		return null;
	}

	/** The active call, else the newest one. */
	private Call current() {
		for (Call c : user.calls)
			if (c.state == Call.ACTIVE)
				return c;
		return user.calls.isEmpty() ? null : user.calls.get(user.calls.size() - 1);
	}

	private void callAction(String type, String callId, String targetId, String number) {
		Call c = callId.isEmpty() ? current() : find(callId), t = find(targetId);
		switch (type) {
		case "Dial":
			dial(number);
			break;
		case "Redial":
			String last = user.lastDialed;
			for (int i = 0; last == null && i < user.callLog.size(); i++)
				if (user.callLog.get(i).get("type").equals("placed"))
					last = user.callLog.get(i).get("phoneNumber");
			dial(last);
			break;
		case "Hold":
			if (c != null && c.state == Call.ACTIVE) {
				c.state = Call.HELD;
				update(c);
			}
			break;
		case "Answer":
			if (c != null && (c.state == Call.HELD || c.state == Call.ALERTING && c.personality != Call.ORIGINATOR))
				activate(c);
			break;
		case "Release":
			if (c != null)
				end(c, 0);
			break;
		case "BlindTransfer":
		case "TransferToVoiceMail":
			if (c != null && number != null && !number.isEmpty()) {
				user.transfers.add(Data.row("callId", c.id, "phoneNumber", c.number, "target", number));
				end(c, 0);
			}
			break;
		case "ConsultTransfer":
			if (c != null && t != null && c != t) {
				user.transfers.add(Data.row("callId", c.id, "phoneNumber", c.number, "target", t.number));
				end(c, 0);
				end(t, 0);
			}
			break;
		case "Conference":
			if (c != null && t != null && c != t && c.state != Call.ALERTING && t.state != Call.ALERTING) {
				for (Call x : new Call[] {c, t})
					if (x.state != Call.ACTIVE) {
						x.state = Call.ACTIVE;
						update(x);
					}
				user.conference = true;
				broadcast("sessionUpdate", session(false));
			}
			break;
		default:
			server.log("CAP unknown action " + type);
		}
	}

	/** A new outgoing call that the far end answers after the answer delay; "*11" takes back a held call. */
	private void dial(String number) {
		if (number == null || number.isEmpty())
			return;
		if (number.equals("*11"))
			for (Call h : user.calls)
				if (h.state == Call.HELD) {
					activate(h);
					return;
				}
		user.lastDialed = number;
		Call c = new Call();
		c.id = "callhalf-" + data.newId() + ":0";
		c.number = number;
		c.name = data.nameOf(user, number);
		c.startTime = System.currentTimeMillis();
		boolean first = user.calls.isEmpty();
		for (Call o : user.calls)
			if (o.state == Call.ACTIVE) { // the call in progress waits on hold
				o.state = Call.HELD;
				update(o);
			}
		user.calls.add(c);
		if (first)
			broadcast("sessionUpdate", session(false));
		if (!Oci.isNumber(number)) {
			end(c, 5); // releaseCauses[5]: unknown number
			return;
		}
		update(c);
		User u = user;
		c.answer = server.timer.schedule(() -> {
			synchronized (data) {
				if (u.calls.contains(c) && c.state == Call.ALERTING) {
					c.state = Call.ACTIVE;
					c.answerTime = System.currentTimeMillis();
					update(c);
				}
			}
		}, server.answerDelay, TimeUnit.MILLISECONDS);
	}

	private void activate(Call c) {
		for (Call o : user.calls)
			if (o != c && o.state == Call.ACTIVE && !user.conference) {
				o.state = Call.HELD;
				update(o);
			}
		c.state = Call.ACTIVE;
		if (c.answerTime == 0)
			c.answerTime = System.currentTimeMillis();
		update(c);
	}

	/** Releases the call, logs it as placed, and ends the conference / the off-hook session when that was the last. */
	private void end(Call c, int releaseCause) {
		if (c.answer != null)
			c.answer.cancel(false);
		c.state = Call.RELEASED;
		c.releaseCause = releaseCause;
		update(c);
		user.calls.remove(c);
		data.addCallLog(user, "placed", c.number, c.name, Data.now());
		boolean conferenceEnded = user.conference;
		user.conference = false;
		if (user.calls.isEmpty() || conferenceEnded)
			broadcast("sessionUpdate", session(conferenceEnded));
	}
}
