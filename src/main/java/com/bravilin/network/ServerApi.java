/*
 * Builds service URLs for a user. Each method starts from a base and appends a fixed path: the
 * base is chosen by the username's suffix, or for file transfers it is a stored file-server URL.
 * Nothing is cached, so each call reapplies the username rule and, for file URLs, rereads
 * preferences. The class also defines public error code constants.
 */
package com.bravilin.network;

import android.text.TextUtils;

import com.bravilin.QliqPreferences;

public class ServerApi {
    private static final String PROTOCOL = "https://";

    /**
     * The production base is PROTOCOL + BASE_URL; the staging base is a literal in
     * getBaseUrlForUser with its own scheme.
     */
    private static final String BASE_URL = "api.service.example";

    public static final int ERROR_CODE_STALE_DATA = 103;
    public static final int ERROR_CODE_NOT_CONTACT = 104; // Not a contact of a user.
    public static final int ERROR_CODE_NOT_MEMBER_OF_GROUP = 105; // Not a member of the group.
    public static final int ERROR_CODE_PUBLIC_KEY_NOT_SET = 106; // The user has no his public key.

    /**
     * Returns base URL for specified user.
     * Users ending with .test, .demo, .dev or .test.com get the staging server, all others the production server.
     *
     * @param username - user Id
     * @return a base address of the user's server
     */
    public static String getBaseUrlForUser(String username) {
        // Empty or null names, and any name without one of the four suffixes, get PROTOCOL +
        // BASE_URL; e.g. user.dev or user.test.com selects staging, while user.testing does not.
        // Matching is case-sensitive, so USER.TEST goes to production.
        if (TextUtils.isEmpty(username) ||
                (!username.endsWith(".test") && !username.endsWith(".demo") && !username.endsWith(".dev") && !username.endsWith(".test.com"))) {
            return PROTOCOL + BASE_URL;
        } else {
            return "http://staging.service.example";
        }
    }

    /**
     * Generic service url generator.
     *
     * @param username - username to be used
     * @param service  - service name (e.g. "login", "logout", etc)
     * @return basic url of the Service
     */
    public static String geUrl(String username, String service) {
        // Appends /services/ and the service name unchecked, so geUrl(name, "login") equals
        // getLoginUrl(name).
        return getBaseUrlForUser(username) + "/services/" + service;
    }

    public static String getForgotPasswordUrl(String userName) {
        // One of two URLs not under /services/; the other is getAvatarUrl.
        return getBaseUrlForUser(userName) + "/users/password/new";
    }

    public static String getResetPasswordUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/reset_password";
    }

    public static String getChangePasswordUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/update_password";
    }

    public static String getGroupInfoUrl(String userName) {
        // Unlike the other paths, this one ends in '?'.
        return getBaseUrlForUser(userName) + "/services/get_group_info?";
    }

    public static String getFileServerUrl(String userName) {
        // A non-empty stored file-server URL overrides the user's base; otherwise it falls back to
        // getBaseUrlForUser, so staging users still reach staging.
        String url = QliqPreferences.getFileServerUrl();
        return TextUtils.isEmpty(url) ? getBaseUrlForUser(userName) : url;
    }

    /**
     * The get and put file URLs share the file-server base, so both move together when the stored
     * URL changes.
     */
    public static String getGetFileUrl(String userName) {
        return getFileServerUrl(userName) + "/services/get_file";
    }

    public static String getPutFileUrl(String userName) {
        return getFileServerUrl(userName) + "/services/put_file";
    }

    public static String getLoginUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/login";
    }

    /**
     * Logout uses the same username rule as login, so both reach the same server for a given name.
     */
    public static String getLogoutUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/logout";
    }

    public static String getDeviceStatusUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/get_device_status";
    }

    /**
     * Despite the set prefix, this only returns the URL for the set_device_status service.
     */
    public static String setDeviceStatusUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/set_device_status";
    }

    public static String getUserConfigUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/get_user_config";
    }

    /**
     * Paged contact list; the unpaged and paged group contact URLs follow further down.
     */
    public static String getPagedContactsUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/get_paged_contacts";
    }

    public static String getContactInfoUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/get_contact_info";
    }

    public static String getAllOnCallGroupsUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/get_all_oncall_groups";
    }

    public static String getOnCallGroupUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/get_oncall_group";
    }

    public static String getOnCallGroupUpdatesUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/get_oncall_updates";
    }

    public static String getAvatarUrl(String userName, String avatarPath) {
        // avatarPath is appended as given, so it must begin with '/'; e.g. /avatars/1.png yields
        // the base followed by /avatars/1.png.
        return getBaseUrlForUser(userName) + avatarPath;
    }

    /**
     * Returns a URL, not a membership check.
     */
    public static String isQliqMemberUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/is_qliq_member";
    }

    public static String createInvitationUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/create_invitation";
    }

    public static String getInvitationActionUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/invitation_action";
    }

    public static String getContactPubKeyUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/get_contact_pubkey";
    }

    public static String getKeyPairUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/get_key_pair";
    }

    public static String getGroupKeyPairUrl(String userName) {
        // Note the path spelling get_group_keypair, without the second underscore that
        // get_key_pair has.
        return getBaseUrlForUser(userName) + "/services/get_group_keypair";
    }

    public static String getSendFeedbackUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/send_feedback";
    }

    public static String getReportIncidentUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/report_incident";
    }

    /**
     * Create, get and modify multiparty share the same base and differ only in the verb in the
     * path.
     */
    public static String createMultiPartyUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/create_multiparty";
    }

    public static String getMultiPartyUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/get_multiparty";
    }

    public static String modifyMultiPartyUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/modify_multiparty";
    }

    /**
     * The presence set and get URLs sit side by side; like setDeviceStatusUrl, the set form only
     * builds a string.
     */
    public static String setPresenceStatusUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/set_presence_status";
    }

    public static String getPresenceStatusUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/get_presence_status";
    }

    public static String getSecuritySettingsUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/get_security_settings";
    }

    public static String getSetAvatarUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/set_avatar";
    }

    public static String getQuickMessagesUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/get_quick_messages";
    }

    public static String getUpdateGroupMembershipUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/update_group_membership";
    }

    public static String getGroupContactsUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/get_group_contacts";
    }

    /**
     * Paged variant of the path above, under get_group_paged_contacts.
     */
    public static String getGroupContactsPagedUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/get_group_paged_contacts";
    }

    public static String getUpdateEscalatedCallNotifyInfoUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/update_escalated_callnotify_info";
    }

    public static String getSearchContactsUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/search_contacts";
    }

    public static String getQliqMessageToNonQliqUserUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/qliq_message_to_nonqliq_user";
    }

    /**
     * Profile updates and avatar uploads (getSetAvatarUrl above) both go to the user's base, not
     * to the file server.
     */
    public static String getUpdateProfileUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/update_profile";
    }

    public static String getClick2CallUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/click2call";
    }

    /**
     * The method name lacks the t of get, and the path uses the plural conversations.
     */
    public static String geModifyConversationStatusUrl(String userName) {
        return getBaseUrlForUser(userName) + "/services/modify_conversations_status";
    }

    public static String getMessageForPushUrl(String userName) {
        // The last endpoint; like the others it inherits the staging rule from getBaseUrlForUser.
        return getBaseUrlForUser(userName) + "/services/get_qliq_message_for_push";
    }
}
