/*
 * Integer codes for Message.what that are shared across the app, with name() turning a code back
 * into its constant name for logs. The codes are grouped but do not form one range: single digits
 * and 8 to 12 for sessions, directories and settings, the 20s and 30s for service updates, and 108
 * to 118 for UI and call events. Any new code has to be distinct, and it should also get a case in
 * name(), or it shows up only as a number.
 */
package com.dalrivio.callcontrol;

/**
 * Only static constants and one static lookup; nothing is created or stored.
 */
public class Messages {
    static final int MSG_OCI_STATUS_UPDATE = 8;
    static final int MSG_OCI_VERIFY_DONE = 9;
    static final int MSG_DIRECTORY_UPDATED = 10;
    static final int MSG_SERVICES_UPDATED = 11;
    static final int MSG_PERSONAL_DIRECTORY_UPDATED = 12;
    /**
     * Below 8, separate from the 8 to 12 block above.
     */
    static final int MSG_CALLLOG_UPDATED = 4;
    static final int MSG_SETTINGS_UPDATED = 5;
    static final int MSG_SETTINGS_ERROR = 6;
    static final int MSG_SETTINGS_SUCCESS = 7;
    static final int MSG_RO_UPDATED = 20;
    static final int MSG_DND_UPDATED = 21;
    static final int MSG_CFA_UPDATED = 22;
    static final int MSG_CFB_UPDATED = 23;
    static final int MSG_CFNA_UPDATED = 24;
    static final int MSG_CFNR_UPDATED = 25;
    static final int MSG_ANYWHERE_UPDATED = 26;
    static final int MSG_CPE_UPDATED = 27;
    static final int MSG_SR_UPDATED = 28;
    static final int MSG_CIDB_UPDATED = 29;
    static final int MSG_CC_UPDATED = 30;
    static final int MSG_MOBILITY_UPDATED = 31;
    static final int MSG_VOICEMESSAGING_UPDATED = 32;
    static final int MSG_GNF_UPDATED = 33;
    static final int MSG_SCA_UPDATED = 34;
    static final int MSG_CR_UPDATED = 35;
    static final int MSG_PASSWORD_UPDATED = 36;
    static final int MSG_PASSWORD_EXPIRED = 37;
    static final int MSG_PASSWORD_EXPIRES_SOON = 38;

    /**
     * Codes 108 and 109, apart from the update codes.
     */
    static final int MSG_SHOWINCALL = 108;
    static final int MSG_SHOWKEYPAD = 109;

    /**
     * Codes 113 to 117, from which EnterpriseDirectory reacts to MSG_CAP_CALL_UPDATE.
     */
    static final int MSG_CAP_ACTION_UPDATE = 113;
    static final int MSG_CAP_STATUS_UPDATE = 114;
    static final int MSG_CAP_ENABLE_TRANSFER = 115;
    static final int MSG_CAP_ENABLE_TRANSFER_TO_VM = 116;
    static final int MSG_CAP_CALL_UPDATE = 117;

    static final int MSG_PHONE_PERMISSION_MISSING = 118;

    /**
     * 111 sits between the keypad and call groups, so the codes here are not in numeric order.
     */
    static final int MSG_PROFILE_UPDATE = 111;


    /**
     * Switches on the constants; two equal codes would be duplicate case labels and would not
     * compile, which keeps the codes distinct.
     */
    static String name(int what) {
        switch (what) {
            case MSG_OCI_STATUS_UPDATE:
                return "MSG_OCI_STATUS_UPDATE";
            case MSG_OCI_VERIFY_DONE:
                return "MSG_OCI_VERIFY_DONE";
            case MSG_DIRECTORY_UPDATED:
                return "MSG_DIRECTORY_UPDATED";
            case MSG_SERVICES_UPDATED:
                return "MSG_SERVICES_UPDATED";
            case MSG_PERSONAL_DIRECTORY_UPDATED:
                return "MSG_PERSONAL_DIRECTORY_UPDATED";
            case MSG_CALLLOG_UPDATED:
                return "MSG_CALLLOG_UPDATED";
            case MSG_SETTINGS_UPDATED:
                return "MSG_SETTINGS_UPDATED";
            case MSG_SETTINGS_ERROR:
                return "MSG_SETTINGS_ERROR";
            case MSG_SETTINGS_SUCCESS:
                return "MSG_SETTINGS_SUCCESS";
            case MSG_RO_UPDATED:
                return "MSG_RO_UPDATED";
            case MSG_DND_UPDATED:
                return "MSG_DND_UPDATED";
            case MSG_CFA_UPDATED:
                return "MSG_CFA_UPDATED";
            case MSG_CFB_UPDATED:
                return "MSG_CFB_UPDATED";
            case MSG_CFNA_UPDATED:
                return "MSG_CFNA_UPDATED";
            case MSG_CFNR_UPDATED:
                return "MSG_CFNR_UPDATED";
            case MSG_ANYWHERE_UPDATED:
                return "MSG_ANYWHERE_UPDATED";
            case MSG_CPE_UPDATED:
                return "MSG_CPE_UPDATED";
            case MSG_SR_UPDATED:
                return "MSG_SR_UPDATED";
            case MSG_CIDB_UPDATED:
                return "MSG_CIDB_UPDATED";
            case MSG_CC_UPDATED:
                return "MSG_CC_UPDATED";
            case MSG_MOBILITY_UPDATED:
                return "MSG_MOBILITY_UPDATED";
            case MSG_VOICEMESSAGING_UPDATED:
                return "MSG_VOICEMESSAGING_UPDATED";
            case MSG_GNF_UPDATED:
                return "MSG_GNF_UPDATED";
            case MSG_SCA_UPDATED:
                return "MSG_SCA_UPDATED";
            case MSG_CR_UPDATED:
                return "MSG_CR_UPDATED";
            case MSG_PASSWORD_UPDATED:
                return "MSG_PASSWORD_UPDATED";
            case MSG_PASSWORD_EXPIRED:
                return "MSG_PASSWORD_EXPIRED";
            case MSG_PASSWORD_EXPIRES_SOON:
                return "MSG_PASSWORD_EXPIRES_SOON";
            case MSG_SHOWINCALL:
                return "MSG_SHOWINCALL";
            case MSG_SHOWKEYPAD:
                return "MSG_SHOWKEYPAD";
            case MSG_CAP_ACTION_UPDATE:
                return "MSG_CAP_ACTION_UPDATE";
            case MSG_CAP_STATUS_UPDATE:
                return "MSG_CAP_STATUS_UPDATE";
            case MSG_CAP_ENABLE_TRANSFER_TO_VM:
                return "MSG_CAP_ENABLE_TRANSFER_TO_VM";
            case MSG_CAP_ENABLE_TRANSFER:
                return "MSG_CAP_ENABLE_TRANSFER";
            case MSG_CAP_CALL_UPDATE:
                return "MSG_CAP_CALL_UPDATE";
            case MSG_PHONE_PERMISSION_MISSING:
                return "MSG_PHONE_PERMISSION_MISSING";
            case MSG_PROFILE_UPDATE:
                return "MSG_PROFILE_UPDATE";

            default:
                // Unknown codes come back as their decimal text, for example name(1) gives "1".
                return String.valueOf(what);
        }
    }
}
// Local Variables:
//   mode: java
//   c-file-style: "java" (but use spaces not tabs)
//   tab-width: 4
//   c-basic-indent: 4
//   c-basic-offset: 4
// End:
