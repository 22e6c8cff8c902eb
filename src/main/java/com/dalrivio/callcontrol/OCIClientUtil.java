/*
 * Static helpers for sign-in and logging: three hex digests that differ only in algorithm, all
 * computed by digest(), and a scan that pulls a command's name out of a request document by its
 * naming attribute.
 */
package com.dalrivio.callcontrol;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Digests for signing in, and the command name of an outgoing document for the logs. */
public class OCIClientUtil {

	/** The attribute that names an OCI command: {@code <command xsi:type="...">}. */
	public static final String OCI_COMMAND = "xsi:type=\"";
	/** The attribute that names a CAP command: {@code <command commandType="...">}. */
	public static final String CAP_COMMAND = "commandType=\"";

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String md5MessageDigest(String s) {
		return digest("MD5", s);
	}

	public static String shaMessageDigest(String s) {
		return digest("SHA-1", s);
	}

	public static String sha512MessageDigest(String s) {
		return digest("SHA-512", s);
	}

	/** The value of the given command attribute in the document, or "" when it has none. */
	public static String extractCommandTypeFromCommand(String commandAttribute, String command) {
		if (command == null)
			return "";
		// Example: OCI_COMMAND on <command xsi:type="UserGetRequest" xmlns=""> starts just past
		// the opening quote and stops at the next quote, giving UserGetRequest; only the first
		// match counts.
		int start = command.indexOf(commandAttribute);
		if (start < 0)
			return "";
		start += commandAttribute.length();
		int end = command.indexOf('"', start);
		return end < 0 ? "" : command.substring(start, end);
	}

	private static String digest(String algorithm, String s) {
		try {
			// Hashes the UTF-8 bytes of s; a null s throws NullPointerException here.
			byte[] hash = MessageDigest.getInstance(algorithm).digest(s.getBytes("UTF-8"));
			// Two lowercase hex digits per byte, e.g. 32 characters for MD5, 40 for SHA-1 and 128
			// for SHA-512; the & 0xff keeps a negative byte to two digits.
			StringBuilder hex = new StringBuilder();
			for (byte b : hash)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			// Rethrown unchecked, so callers of the digest methods need no catch.
			throw new IllegalStateException(e);
		}
	}
}
