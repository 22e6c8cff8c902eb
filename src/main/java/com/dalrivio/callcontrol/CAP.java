/*
 * Every request is HEAD, a command type, its commandData body and TAIL. Callers fill a template by
 * replacing its uppercase placeholder tokens with real values. The remaining constants are element
 * names and values compared against the server's documents.
 */
package com.dalrivio.callcontrol;

/**
 * CAP request documents and the names CAPSession reads from the server's documents.
 * CAPSession.send() replaces USERID, USER and APPLICATIONID; the call sites replace the others.
 */
public class CAP {

	/**
	 * HEAD ends inside the commandType attribute, so each template goes on with its name, a
	 * closing quote, ">" and "<commandData>".
	 */
	private static final String HEAD = "<BroadsoftDocument protocol=\"CAP\" version=\"14.0\"><command commandType=\"";
	/**
	 * Closes commandData, command and the document that HEAD and each template opened.
	 */
	private static final String TAIL = "</commandData></command></BroadsoftDocument>";
	/**
	 * After registration, requests name the user by userUid (the USERID token), not by the userId
	 * used in the registration requests.
	 */
	private static final String USER_UID = "<user userUid=\"USERID\"/>";

	// Registration
	public static final String registerAuthentication = HEAD + "registerAuthentication\"><commandData>"
			+ "<user userId=\"USER\" applicationId=\"APPLICATIONID\"/>" + TAIL;
	public static final String registerRequest = HEAD + "registerRequest\"><commandData>"
			+ "<user userId=\"USER\" applicationId=\"APPLICATIONID\"><password>SIGNEDPASSWORD</password></user>" + TAIL;
	/**
	 * MESSAGENAME is the name of the server message being acknowledged.
	 */
	public static final String acknowledgement = HEAD + "acknowledgement\"><commandData>"
			+ USER_UID + "<message messageName=\"MESSAGENAME\"/>" + TAIL;
	public static final String infoRequest = HEAD + "infoRequest\"><commandData>" + USER_UID + TAIL;
	public static final String unRegister = HEAD + "unRegister\"><commandData>" + USER_UID + TAIL;

	// Call actions: ACTION is Hold, Answer or Release
	public static final String callActionDial = HEAD + "callAction\"><commandData>" + USER_UID
			+ "<action actionType=\"Dial\"><number>NUMBER</number></action>" + TAIL;
	public static final String callActionRedial = HEAD + "callAction\"><commandData>" + USER_UID
			+ "<action actionType=\"Redial\"/>" + TAIL;
	/**
	 * Example: replacing ACTION with "Hold" and CALLID with a call's id gives a hold request for
	 * that call.
	 */
	public static final String callAction = HEAD + "callAction\"><commandData>" + USER_UID
			+ "<action actionType=\"ACTION\" callId=\"CALLID\"/>" + TAIL;
	public static final String callActionXfer = HEAD + "callAction\"><commandData>" + USER_UID
			+ "<action actionType=\"BlindTransfer\" callId=\"CALLID\"><number>NUMBER</number></action>" + TAIL;
	public static final String callActionXferVM = HEAD + "callAction\"><commandData>" + USER_UID
			+ "<action actionType=\"TransferToVoiceMail\" callId=\"CALLID\"><number>NUMBER</number></action>" + TAIL;
	/**
	 * CALLID1 and CALLID2 have to be replaced as whole tokens. A plain replace of "CALLID" would
	 * hit the start of both.
	 */
	public static final String callActionXferConsult = HEAD + "callAction\"><commandData>" + USER_UID
			+ "<action actionType=\"ConsultTransfer\" callId=\"CALLID1\" targetCallId=\"CALLID2\"/>" + TAIL;
	public static final String callActionConfStart = HEAD + "callAction\"><commandData>" + USER_UID
			+ "<action actionType=\"Conference\" callId=\"CALLID1\" targetCallId=\"CALLID2\"/>" + TAIL;

	// Names in the server's documents
	public static final String COMMAND = "command";
	public static final String CMD_REGISTER_RESPONSE = "registerResponse";
	public static final String CMD_UNREGISTER = "unRegister";
	public static final String CMD_CALL_UPDATE = "callUpdate";
	public static final String CMD_SESSION_UPDATE = "sessionUpdate";
	public static final String CMD_PROFILE_UPDATE = "profileUpdate";
	public static final String INITIAL_UPDATE = "initialUpdate";
	/**
	 * These are compared against attribute texts in the server's documents, such as a service
	 * being "On" or a flag being "true".
	 */
	public static final String ON = "On";
	public static final String TRUE = "true";
}
