/*
 * Builds every OCI request as a complete XML document once, when the class is first used, by
 * wrapping a command body in a fixed head and tail. The public request strings are templates whose
 * upper-case placeholders are replaced with values before sending. The plain names are compared
 * with the command names of replies. request() makes each document, user() and group() put the
 * userId or the provider and group ids in front of the body, and the A_ constants name elements
 * read out of replies. Every field is a final string, so nothing here changes after class
 * initialization.
 */
package com.dalrivio.callcontrol;

/**
 * OCI request documents, response names and element names used by OCISession and ChangePassword.
 * Placeholders in upper case are replaced before sending: SESSION, USER and VERSION by OCISession.send()
 * in every document, the others at each call site.
 */
public class OCI {

	/**
	 * Opens the document. The XML declaration names ISO-8859-1, so the bytes sent must be in that
	 * charset for non-ASCII text to read right. The root element declares the xsi prefix that
	 * xsi:type on command and xsi:nil in some bodies rely on, and the empty xmlns takes sessionId
	 * out of the default namespace C.
	 */
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> \n"
			+ "<BroadsoftDocument protocol = \"OCI\" xmlns=\"C\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"> \n"
			+ "<sessionId xmlns=\"\">SESSION</sessionId> \n";
	/**
	 * Closes the command element opened in request() and the root element opened in HEAD, so HEAD
	 * and TAIL only make a well-formed document when used together through request().
	 */
	private static final String TAIL = "</command>\n</BroadsoftDocument>\n";
	/**
	 * Placed straight after the command's opening tag by user(), so userId always comes before any
	 * other child element.
	 */
	private static final String USER_ID = "<userId>USER</userId>\n";
	/**
	 * Also used directly by GroupPasswordRulesGetRequest, so both it and every group() request
	 * open with serviceProviderId and then groupId.
	 */
	private static final String GROUP_ID = "<serviceProviderId>SERVICEPROVIDERID</serviceProviderId>\n<groupId>GROUPID</groupId>\n";

	/** A full request document; body holds the child elements, one a line. */
	private static String request(String type, String echo, String body) {
		// Trace: request("X", "Y", "") gives HEAD, then <command xsi:type="X" xmlns="" echo="Y">
		// on its own line, then TAIL. The body is inserted verbatim, so each body line must end in
		// a newline to keep one element a line, and xmlns="" puts the children outside namespace
		// C.
		return HEAD + "<command xsi:type=\"" + type + "\" xmlns=\"\" echo=\"" + echo + "\">\n" + body + TAIL;
	}

	/** A request for the signed-in user, echo = command name. */
	private static String user(String type, String body) {
		// Echo equals type, e.g. user("LogoutRequest", "") sends echo="LogoutRequest", so the
		// command name alone matches an echoed reply. Requests whose echo must differ call
		// request() directly.
		return request(type, type, USER_ID + body);
	}

	/** A request for the user's group (SERVICEPROVIDERID and GROUPID filled in by sendGroupCommand). */
	private static String group(String type, String body) {
		// As user(), but the body starts with the serviceProviderId and groupId lines instead of
		// userId.
		return request(type, type, GROUP_ID + body);
	}

	// Sign-in and session
	public static final String AuthenticationRequest = user("AuthenticationRequest", "");
	/**
	 * A reply name, not a document: the plain command name that a received reply is compared with,
	 * as are the other constants here that end in Response.
	 */
	public static final String AuthenticationResponse = "AuthenticationResponse";
	public static final String LoginRequest14sp4 = user("LoginRequest14sp4",
			"<signedPassword>SIGNEDPASSWORD</signedPassword>\n");
	public static final String LogoutRequest = user("LogoutRequest", "");
	/**
	 * Both passwords go in as element text, so an &, < or > in either must be escaped before
	 * replacing, or the document is no longer well-formed XML; the same holds for every text
	 * placeholder here.
	 */
	public static final String PasswordModifyRequest = user("PasswordModifyRequest",
			"<oldPassword>OLDPASSWORD</oldPassword>\n"
			+ "<newPassword>NEWPASSWORD</newPassword>\n");

	// Server version (also the keep-alive) and the user's profile; VERSION and ECHO set by the caller
	public static final String SystemSoftwareVersionGetRequest = request("SystemSoftwareVersionGetRequest",
			"SystemSoftwareVersionGetRequest", "");
	/**
	 * Same command as SystemSoftwareVersionGetRequest but with a different echo, so the reply to
	 * this first request can be told apart from the keep-alive replies by echo alone.
	 */
	public static final String SystemSoftwareVersionGetRequestInitial = request("SystemSoftwareVersionGetRequest",
			"SystemSoftwareVersionGetRequestInitial", "");
	/**
	 * The type name ends in VERSION, so whatever replaces it becomes a suffix of the command name;
	 * ECHO is set independently, so unlike user() here echo and type differ.
	 */
	public static final String UserGetRequest = request("UserGetRequestVERSION", "ECHO", USER_ID);
	public static final String UserGetResponse = "UserGetResponse";

	// Assigned services and service packs: SERVICE is the name, echoed back
	public static final String UserServiceIsAssignedRequest = request("UserServiceIsAssignedRequest", "SERVICE",
			USER_ID + "<serviceName>SERVICE</serviceName>\n");
	/**
	 * As in UserServiceIsAssignedRequest, one SERVICE placeholder fills both the echo and the name
	 * element, so a single replacement makes the reply name the pack or service it answers.
	 */
	public static final String UserServicePackIsAssignedRequest = request("UserServicePackIsAssignedRequest", "SERVICE",
			USER_ID + "<servicePackName>SERVICE</servicePackName>\n");

	// Calling line id policies, group and departments
	public static final String UserCallProcessingGetPolicyRequest18 = user("UserCallProcessingGetPolicyRequest18", "");
	public static final String GroupGetRequest14sp7 = group("GroupGetRequest14sp7", "");
	public static final String GroupGetResponse = "GroupGetResponse";
	public static final String GroupCallProcessingGetPolicyRequest18 = group("GroupCallProcessingGetPolicyRequest18", "");
	/**
	 * The only group() request with a body: includeEnterpriseDepartments set to true asks for the
	 * enterprise's departments as well as the group's own.
	 */
	public static final String GroupDepartmentGetListRequest18 = group("GroupDepartmentGetListRequest18",
			"<includeEnterpriseDepartments>true</includeEnterpriseDepartments>\n");
	/**
	 * Carries neither a userId nor group ids, unlike the user and group policy requests above.
	 */
	public static final String SystemCallProcessingGetPolicyRequest19sp1 = request("SystemCallProcessingGetPolicyRequest19sp1",
			"SystemCallProcessingGetPolicyRequest19sp1", "");

	// Group password rules: ECHO set by the caller; the response name is also the DB service name
	public static final String GroupPasswordRulesGetRequest = request("GroupPasswordRulesGetRequest", "ECHO", GROUP_ID);
	public static final String GroupPasswordRulesGetResponse = "GroupPasswordRulesGetResponse";
	/**
	 * No request here carries this as its type; it differs from GroupPasswordRulesGetResponse only
	 * by the Initial prefix.
	 */
	public static final String InitialGroupPasswordRulesGetResponse = "InitialGroupPasswordRulesGetResponse";

	// Selective Call Acceptance (the VAMO criteria)
	public static final String UserSelectiveCallAcceptanceGetCriteriaListRequest = user("UserSelectiveCallAcceptanceGetCriteriaListRequest", "");
	public static final String UserSelectiveCallAcceptanceGetCriteriaRequest = user("UserSelectiveCallAcceptanceGetCriteriaRequest",
			"<criteriaName>NAME</criteriaName>\n");
	/**
	 * Creates criteria NAME with the Specified Only selection, anonymous and unavailable callers
	 * excluded, and a phone number list holding DUMMY. The fromDnCriteria elements sit on a single
	 * line, which XML allows.
	 */
	public static final String UserSelectiveCallAcceptanceAddCriteriaRequest16 = user("UserSelectiveCallAcceptanceAddCriteriaRequest16",
			"<criteriaName>NAME</criteriaName>\n"
			+ "<fromDnCriteria><fromDnCriteriaSelection>Specified Only</fromDnCriteriaSelection>"
			+ "<includeAnonymousCallers>false</includeAnonymousCallers>"
			+ "<includeUnavailableCallers>false</includeUnavailableCallers>"
			+ "<phoneNumberList><phoneNumber>DUMMY</phoneNumber></phoneNumberList></fromDnCriteria>\n");
	/**
	 * A single criteriaActivation element, so each send switches one criteria, named by NAME, to
	 * ISACTIVE.
	 */
	public static final String UserSelectiveCallAcceptanceModifyActiveCriteriaListRequest = user("UserSelectiveCallAcceptanceModifyActiveCriteriaListRequest",
			"<criteriaActivation><criteriaName>NAME</criteriaName><isActive>ISACTIVE</isActive></criteriaActivation>\n");
	/**
	 * SETTINGS is raw XML inserted after userId, so the caller supplies criteriaName and the
	 * changed elements, escaped and in the order the command expects.
	 */
	public static final String UserSelectiveCallAcceptanceModifyCriteriaRequest = user("UserSelectiveCallAcceptanceModifyCriteriaRequest",
			"SETTINGS\n");

	// Call Recording: VERSION ("" or "20") set by the caller
	public static final String UserCallRecordingGetRequest = request("UserCallRecordingGetRequestVERSION",
			"UserCallRecordingGetRequestVERSION", USER_ID);
	/**
	 * Carries no VERSION: the modify command keeps one name whichever get variant was used, e.g.
	 * UserCallRecordingGetRequest or UserCallRecordingGetRequest20.
	 */
	public static final String UserCallRecordingModifyRequest = user("UserCallRecordingModifyRequest",
			"<recordingOption>RECORDINGOPTION</recordingOption>\n");

	// Calling Line ID Delivery Blocking
	public static final String UserCallingLineIDDeliveryBlockingGetRequest = user("UserCallingLineIDDeliveryBlockingGetRequest", "");
	public static final String UserCallingLineIDDeliveryBlockingModifyRequest = user("UserCallingLineIDDeliveryBlockingModifyRequest",
			"<isActive>ISACTIVE</isActive>\n");

	// Basic Call Logs
	public static final String UserBasicCallLogsGetListRequest = user("UserBasicCallLogsGetListRequest", "");

	// Do Not Disturb
	public static final String UserDoNotDisturbGetRequest = user("UserDoNotDisturbGetRequest", "");
	public static final String UserDoNotDisturbGetResponse = "UserDoNotDisturbGetResponse";
	/**
	 * ringSplash is sent with every change, so the caller must fill RINGSPLASH even when only
	 * isActive is meant to change.
	 */
	public static final String UserDoNotDisturbModifyRequest = user("UserDoNotDisturbModifyRequest",
			"<isActive>ISACTIVE</isActive>\n"
			+ "<ringSplash>RINGSPLASH</ringSplash>\n");

	// Group Night Forwarding
	public static final String UserGroupNightForwardingGetRequest = user("UserGroupNightForwardingGetRequest", "");

	// Call Forwarding: the forwardToPhoneNumber line is cut by the caller when the number is empty
	public static final String UserCallForwardingAlwaysGetRequest = user("UserCallForwardingAlwaysGetRequest", "");
	/**
	 * Cutting the forwardToPhoneNumber line leaves isActive and isRingSplashActive in their order;
	 * replacing PHONENUMBER with nothing instead would send an empty element.
	 */
	public static final String UserCallForwardingAlwaysModifyRequest = user("UserCallForwardingAlwaysModifyRequest",
			"<isActive>ISACTIVE</isActive>\n"
			+ "<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>\n"
			+ "<isRingSplashActive>RINGSPLASH</isRingSplashActive>\n");
	public static final String UserCallForwardingNotReachableGetRequest = user("UserCallForwardingNotReachableGetRequest", "");
	/**
	 * Same shape as the Always request without ring splash; its forwardToPhoneNumber line is cut
	 * in the same way.
	 */
	public static final String UserCallForwardingNotReachableModifyRequest = user("UserCallForwardingNotReachableModifyRequest",
			"<isActive>ISACTIVE</isActive>\n"
			+ "<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>\n");
	public static final String UserCallForwardingNoAnswerGetRequest = user("UserCallForwardingNoAnswerGetRequest", "");
	/**
	 * numberOfRings follows the number line, so cutting that line still leaves isActive and
	 * numberOfRings in order.
	 */
	public static final String UserCallForwardingNoAnswerModifyRequest = user("UserCallForwardingNoAnswerModifyRequest",
			"<isActive>ISACTIVE</isActive>\n"
			+ "<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>\n"
			+ "<numberOfRings>NOOFRINGS</numberOfRings>\n");
	public static final String UserCallForwardingBusyGetRequest = user("UserCallForwardingBusyGetRequest", "");
	public static final String UserCallForwardingBusyModifyRequest = user("UserCallForwardingBusyModifyRequest",
			"<isActive>ISACTIVE</isActive>\n"
			+ "<forwardToPhoneNumber>PHONENUMBER</forwardToPhoneNumber>\n");

	// Remote Office: the remoteOfficePhoneNumber line is cut by the caller when the number is empty
	public static final String UserRemoteOfficeGetRequest = user("UserRemoteOfficeGetRequest", "");
	public static final String UserRemoteOfficeModifyRequest = user("UserRemoteOfficeModifyRequest",
			"<isActive>ISACTIVE</isActive>\n"
			+ "<remoteOfficePhoneNumber>PHONENUMBER</remoteOfficePhoneNumber>\n");

	// BroadWorks Anywhere; the phone number is carried in the GetPhoneNumber echo and read back from it
	public static final String UserBroadWorksAnywhereGetAvailablePortalListRequest = user("UserBroadWorksAnywhereGetAvailablePortalListRequest", "");
	public static final String UserBroadWorksAnywhereGetRequest = user("UserBroadWorksAnywhereGetRequest", "");
	/**
	 * Only alertAllLocationsForClickToDialCalls is sent, filled from ISACTIVE; per-number settings
	 * go through the phone number requests below.
	 */
	public static final String UserBroadWorksAnywhereModifyRequest = user("UserBroadWorksAnywhereModifyRequest",
			"<alertAllLocationsForClickToDialCalls>ISACTIVE</alertAllLocationsForClickToDialCalls>\n");
	/**
	 * The echo is the command name, a colon, then the number. For example, PHONENUMBER 1234 gives
	 * echo UserBroadWorksAnywhereGetPhoneNumberRequest:1234, so the number is the echo text after
	 * its first colon. One replacement fills both echo and element.
	 */
	public static final String UserBroadWorksAnywhereGetPhoneNumberRequest = request("UserBroadWorksAnywhereGetPhoneNumberRequest",
			"UserBroadWorksAnywhereGetPhoneNumberRequest:PHONENUMBER",
			USER_ID + "<phoneNumber>PHONENUMBER</phoneNumber>\n");
	/**
	 * All six values are element text set at the call site, and these lines must keep this order
	 * in the document.
	 */
	public static final String UserBroadWorksAnywhereAddPhoneNumberRequest = user("UserBroadWorksAnywhereAddPhoneNumberRequest",
			"<phoneNumber>PHONENUMBER</phoneNumber>\n"
			+ "<description>DESCRIPTION</description>\n"
			+ "<isActive>ISACTIVE</isActive>\n"
			+ "<broadworksCallControl>BROADWORKSCALLCONTROL</broadworksCallControl>\n"
			+ "<useDiversionInhibitor>USEDIVERSIONINHIBITOR</useDiversionInhibitor>\n"
			+ "<answerConfirmationRequired>ANSWERCONFIRMATIONREQUIRED</answerConfirmationRequired>\n");
	/**
	 * PHONENUMBER names the entry to change and NEWNUMBER fills newPhoneNumber; the remaining
	 * lines match the add request.
	 */
	public static final String UserBroadWorksAnywhereModifyPhoneNumberRequest = user("UserBroadWorksAnywhereModifyPhoneNumberRequest",
			"<phoneNumber>PHONENUMBER</phoneNumber>\n"
			+ "<newPhoneNumber>NEWNUMBER</newPhoneNumber>\n"
			+ "<description>DESCRIPTION</description>\n"
			+ "<isActive>ISACTIVE</isActive>\n"
			+ "<broadworksCallControl>BROADWORKSCALLCONTROL</broadworksCallControl>\n"
			+ "<useDiversionInhibitor>USEDIVERSIONINHIBITOR</useDiversionInhibitor>\n"
			+ "<answerConfirmationRequired>ANSWERCONFIRMATIONREQUIRED</answerConfirmationRequired>\n");
	public static final String UserBroadWorksAnywhereDeletePhoneNumberRequest = user("UserBroadWorksAnywhereDeletePhoneNumberRequest",
			"<phoneNumber>PHONENUMBER</phoneNumber>\n");

	// Call Center: AGENTACDSTATE and CALLCENTERAVAILABILITY become whole elements (or nothing)
	public static final String UserCallCenterGetRequest = user("UserCallCenterGetRequest", "");
	/**
	 * Each placeholder takes a whole line, either a complete element or nothing, so either setting
	 * can be sent without the other; an empty replacement only leaves a blank line.
	 */
	public static final String UserCallCenterModifyRequest = user("UserCallCenterModifyRequest",
			"AGENTACDSTATE\n"
			+ "CALLCENTERAVAILABILITY\n");

	// CommPilot Express: the profile line becomes <profile xsi:nil="true"/> for no profile
	public static final String UserCommPilotExpressGetRequest = user("UserCommPilotExpressGetRequest", "");
	public static final String UserCommPilotExpressModifyRequest = user("UserCommPilotExpressModifyRequest",
			"<profile>PROFILE</profile>\n");

	// Simultaneous Ring Personal: the nil list is swapped for the numbers when there are any
	public static final String UserSimultaneousRingPersonalGetRequest = user("UserSimultaneousRingPersonalGetRequest", "");
	/**
	 * The list line is a literal nil element, so when there are no numbers the document can be
	 * sent as it stands with an explicit empty list.
	 */
	public static final String UserSimultaneousRingPersonalModifyRequest = user("UserSimultaneousRingPersonalModifyRequest",
			"<isActive>ISACTIVE</isActive>\n"
			+ "<incomingCalls>INCOMINGCALLS</incomingCalls>\n"
			+ "<simRingPhoneNumberList xsi:nil=\"true\"/>\n");

	// Voice Portal Calling
	public static final String UserVoicePortalCallingGetRequest = user("UserVoicePortalCallingGetRequest", "");
	public static final String UserVoicePortalCallingModifyRequest = user("UserVoicePortalCallingModifyRequest",
			"<isActive>ISACTIVE</isActive>\n");

	// Voice Messaging: SETTINGS is a sequence of <attribute>value</attribute> lines
	public static final String UserVoiceMessagingUserGetVoiceManagementRequest = user("UserVoiceMessagingUserGetVoiceManagementRequest", "");
	/**
	 * The 17 variant of the get request; the modify request below has one form for both.
	 */
	public static final String UserVoiceMessagingUserGetVoiceManagementRequest17 = user("UserVoiceMessagingUserGetVoiceManagementRequest17", "");
	/**
	 * SETTINGS has no trailing newline, so TAIL's </command> follows the last inserted element on
	 * the same line, which XML allows.
	 */
	public static final String UserVoiceMessagingUserModifyVoiceManagementRequest = user("UserVoiceMessagingUserModifyVoiceManagementRequest",
			"SETTINGS");

	// BroadWorks Mobility: SETTINGS as for Voice Messaging
	public static final String UserBroadWorksMobilityGetRequest = user("UserBroadWorksMobilityGetRequest", "");
	public static final String UserBroadWorksMobilityModifyRequest = user("UserBroadWorksMobilityModifyRequest",
			"SETTINGS");
	/**
	 * MOBILENUMBER selects which mobile identity is read; the modify request below takes the same
	 * number plus USEMOBILITYCLID.
	 */
	public static final String UserBroadWorksMobilityMobileIdentityGetRequest = user("UserBroadWorksMobilityMobileIdentityGetRequest",
			"<mobileNumber>MOBILENUMBER</mobileNumber>\n");
	public static final String UserBroadWorksMobilityMobileIdentityModifyRequest = user("UserBroadWorksMobilityMobileIdentityModifyRequest",
			"<mobileNumber>MOBILENUMBER</mobileNumber>\n"
			+ "<useMobilityCallingLineID>USEMOBILITYCLID</useMobilityCallingLineID>\n");

	// Calling line id of the user
	public static final String UserModifyRequest17sp4 = user("UserModifyRequest17sp4",
			"<callingLineIdPhoneNumber>CLID</callingLineIdPhoneNumber>\n");

	// Enterprise directory (the MTN variant lists one department) and personal phone list
	public static final String UserPhoneDirectoryGetListRequest = user("UserPhoneDirectoryGetListRequest", "");
	/**
	 * Same command type and echo as UserPhoneDirectoryGetListRequest, so both answer to
	 * UserPhoneDirectoryGetListResponse. This variant also needs SERVICEPROVIDERID, GROUPID and
	 * DEPARTMENT replaced, and its departmentKey's xsi:type uses the prefix declared in HEAD.
	 */
	public static final String UserPhoneDirectoryGetListRequestMTN = user("UserPhoneDirectoryGetListRequest",
			"<searchCriteriaExactUserDepartment>\n"
			+ "<departmentKey xsi:type=\"GroupDepartmentKey\">\n"
			+ "<serviceProviderId>SERVICEPROVIDERID</serviceProviderId>\n"
			+ "<groupId>GROUPID</groupId>\n"
			+ "<name>DEPARTMENT</name>\n"
			+ "</departmentKey>\n"
			+ "</searchCriteriaExactUserDepartment>\n");
	public static final String UserPhoneDirectoryGetListResponse = "UserPhoneDirectoryGetListResponse";
	public static final String UserPersonalPhoneListGetListRequest = user("UserPersonalPhoneListGetListRequest", "");
	/**
	 * The plain command name of the personal list reply, compared like the other reply names
	 * despite its k prefix.
	 */
	public static final String kUserPersonalPhoneListGetListResponse = "UserPersonalPhoneListGetListResponse";

	// Element names of the UserGetResponse
	public static final String A_serviceProviderId = "serviceProviderId";
	/**
	 * Read from the UserGetResponse; its value is what fills GROUPID, and serviceProviderId's
	 * fills SERVICEPROVIDERID, in group requests.
	 */
	public static final String A_groupId = "groupId";
	public static final String A_deviceName = "deviceName";

	// Element names of the GroupPasswordRulesGetResponse, stored under GroupPasswordRulesGetResponse
	public static final String A_PasswordRule_disallowUserId = "disallowUserId";
	public static final String A_PasswordRule_disallowOldPassword = "disallowOldPassword";
	public static final String A_PasswordRule_disallowReversedOldPassword = "disallowReversedOldPassword";
	public static final String A_PasswordRule_disallowPreviousPasswords = "disallowPreviousPasswords";
	public static final String A_PasswordRule_numberOfPreviousPasswords = "numberOfPreviousPasswords";
	/**
	 * Rules come in pairs of a restrict flag and its count, e.g. restrictMinDigits says whether
	 * minDigits applies.
	 */
	public static final String A_PasswordRule_restrictMinDigits = "restrictMinDigits";
	public static final String A_PasswordRule_minDigits = "minDigits";
	public static final String A_PasswordRule_restrictMinUpperCaseLetters = "restrictMinUpperCaseLetters";
	public static final String A_PasswordRule_minUpperCaseLetters = "minUpperCaseLetters";
	public static final String A_PasswordRule_restrictMinLowerCaseLetters = "restrictMinLowerCaseLetters";
	public static final String A_PasswordRule_minLowerCaseLetters = "minLowerCaseLetters";
	public static final String A_PasswordRule_restrictMinNonAlphanumericCharacters = "restrictMinNonAlphanumericCharacters";
	public static final String A_PasswordRule_minNonAlphanumericCharacters = "minNonAlphanumericCharacters";
	/**
	 * Stands alone, with no restrict flag beside it.
	 */
	public static final String A_PasswordRule_minLength = "minLength";
}
