// Stand-in for the hosted telephony server (tests and local runs): what an OCI and a CAP connection share.
package standin;

import java.io.IOException;
import java.security.SecureRandom;

import javax.xml.parsers.DocumentBuilder;

import standin.Data.User;

abstract class Session {

	private static final SecureRandom RANDOM = new SecureRandom();

	final StandIn server;
	final Data data;
	final Link link;
	final DocumentBuilder xml = Xml.builder();
	/** The user that asked to sign in, and the one signed in. */
	User authUser, user;
	String nonce;
	boolean closing;

	Session(StandIn server, Link link) {
		this.server = server;
		this.data = server.data;
		this.link = link;
	}

	/** Answers the first document and those that follow, until the client or the session closes. */
	void run(String doc) throws IOException {
		while (doc != null) {
			handle(doc);
			doc = closing ? null : link.nextDoc();
		}
	}

	abstract void handle(String doc);

	/** A fresh nonce for a sign-in, kept for checking its signature. */
	String newNonce() {
		nonce = String.valueOf(1000000000000L + (RANDOM.nextLong() & Long.MAX_VALUE) % 9000000000000L);
		return nonce;
	}
}
