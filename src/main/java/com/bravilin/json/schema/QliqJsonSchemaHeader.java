/*
 * Collects JSON key names used across many request and response payloads as interface constants,
 * with no methods. Each value is a compile-time constant that Java inlines into every class that
 * reads it, so a changed value takes effect only in classes that are recompiled. Every key here is
 * lowercase snake_case except Message, Error and Data, which are capitalized. Because JSON keys
 * are case-sensitive, callers must keep that casing exactly. Several values repeat keys from the
 * message schema classes, so renaming one here does not rename the others.
 */
package com.bravilin.json.schema;

/**
 * Common JSON field names.
 */
public interface QliqJsonSchemaHeader {
	
	/**
	 * Used within message text for message text scheme
	 */
	public static final String MESSAGE = "Message";
	/**
	 * This and MESSAGE_LOWERCASE both hold message, which differs from MESSAGE only by case, so
	 * the two names address the same key.
	 */
	public static final String MESSAGE_FEEDBACK = "message";
	public static final String MESSAGE_LOWERCASE = "message";
	
	/**
	 * Error is capitalized like MESSAGE and DATA, unlike its sibling keys error_code and
	 * error_msg.
	 */
	public static final String ERROR = "Error";
	public static final String ERROR_CODE = "error_code";
	
	public static final String ERROR_MSG = "error_msg";
	
	/**
	 * Names the same key as MessageSchema.MESSAGE_DATA, which is the payload key that
	 * JsonUtil.formatMessage writes inside Message.
	 */
	public static final String DATA = "Data";
	
	public static final String USER = "user";
	
	public static final String QLIQ_USER = "qliq_user";
	
	/**
	 * Has the same value as ChangeNotificationSchema.DATA_QLIQ_ID, while qliq_user under QLIQ_USER
	 * is a separate key.
	 */
	public static final String QLIQ_ID = "qliq_id";
	
	/**
	 * Matches the username keys in GetFileRequestSchema and PutFileRequestSchema, just as PASSWORD
	 * matches their password keys.
	 */
	public static final String USERNAME = "username";
	
	public static final String QLIQ_GROUPS = "qliq_groups";
	
	public static final String INVITE = "invite";
	
	public static final String INVITATION_URL = "invitation_url";
	
	public static final String INVITATION_TYPE = "invitation_type";
	
	public static final String INVITATION_CONTACT = "invitation_contact";
	
	public static final String INVITATION_REASON = "invitation_reason";
	
	public static final String INVITATION_GUID = "invitation_guid";
	
	/**
	 * Unlike the other INVITATION_ names, the value is plain action. The key invite_action under
	 * INVITE_ACTION is a separate key.
	 */
	public static final String INVITATION_ACTION = "action";
	
	public static final String INVITE_ACTION = "invite_action";
	
	/**
	 * The paging keys page, total_pages, current_page and per_page are four distinct strings.
	 */
	public static final String PAGE = "page";
	
	public static final String TOTAL_PAGES = "total_pages";
	
	public static final String PERSONAL_CONTACTS = "personal_contacts";	
	
	public static final String SHARED_GROUPS = "shared_groups";	
	
	/**
	 * The value joins on and call without an underscore: oncall_groups.
	 */
	public static final String ON_CALL_GROUPS = "oncall_groups";	
		
	public static final String QLIQ_USERS = "qliq_users";
	
	public static final String DEVICES = "devices";
	
	public static final String URL = "url";
	
	public static final String AVATAR_DATA = "avatar_data";
	
	/**
	 * block_camera_roll, block_screenshots and block_callerid are three separate keys.
	 */
	public static final String BLOCK_CAMERA_ROLL = "block_camera_roll";
	
	public static final String BLOCK_SCREENSHOTS = "block_screenshots";
	
	public static final String OPEN_MEMBERSHIP = "open_membership";
	
	public static final String ACCESS_TYPE = "access_type";
	
	public static final String CURRENT_PAGE = "current_page";
	
	public static final String FIRST_NAME = "first_name";
	
	public static final String MIDDLE_NAME = "middle_name";
	
	public static final String LAST_NAME = "last_name";
	
	/**
	 * name is the bare key, distinct from first_name, middle_name and last_name.
	 */
	public static final String NAME = "name";
	
	public static final String SUBJECT = "subject";
	
	public static final String REASON = "reason";
	
	public static final String PRESENCE_MESSAGE = "presence_message";
	
	public static final String CONNECTION_STATE = "connection_state";
	
	public static final String PRESENCE_STATUS = "presence_status";
	
	public static final String QLIQ_STOR_INFO = "qliq_stor_info";
	
	public static final String STATUS = "status";
	
	public static final String EMAIL = "email";
	
	public static final String PHONE = "phone";
	
	public static final String MOBILE = "mobile";
	
	public static final String STATE = "state";
	
	public static final String CITY = "city";
	
	public static final String ZIP = "zip";
	
	public static final String OS_VERSION = "os_version";
	
	public static final String DEVICE_NAME = "device_name";
	
	public static final String API_VERSION = "api_version";
	
	public static final String REMEMBER_PASSWORD = "remember_password";
	
	public static final String ENFORCE_PIN = "enforce_pin";
	
	public static final String SHOW_ALERT = "show_alert";
	
	public static final String AVATAR = "avatar";
	
	public static final String MULTIPARTY_QLIQ_ID = "multiparty_qliq_id";
	
	/**
	 * Has the same value as ChangeNotificationSchema.DATA_OPERATION.
	 */
	public static final String OPERATION = "operation";
	
	public static final String GROUP_QLIQ_ID = "group_qliq_id";
	
	public static final String MULTIPARTY_NAME = "multiparty_name";
	
	/**
	 * The value lacks the multiparty prefix that the constant name carries: it is just
	 * personal_group.
	 */
	public static final String MULTIPARTY_PERSONAL_GROUP = "personal_group";
	
	public static final String GROUPS = "groups";
	
	public static final String PRIVATE_KEY = "private_key";

	/**
	 * Has the same value as the public key data key in DumpPublickeysResponseSchema.
	 * receiver_public_key and private_key are separate keys.
	 */
	public static final String PUBLIC_KEY = "public_key";
	
	public static final String GROUP = "group";

	public static final String PARTICIPANTS = "participants";
	
	public static final String API = "api";
	
	public static final String API_KEY = "api_key";
	/**
	 * pubkey_md5 is its own key, separate from public_key.
	 */
	public static final String PUBKEY_MD5 = "pubkey_md5";
	
	public static final String SECURITY_SETTINGS = "security_settings";
	
	public static final String SOUND_SETTINGS = "sound_settings";
	
	public static final String MULTI_DEVICE = "multi_device";
	
	public static final String CAN_BROADCAST = "can_broadcast";
	
	public static final String CAN_GROUP_MESSAGE = "can_group_message";
	
	public static final String LAST_UPDATED_EPOCH = "last_updated_epoch";
	
	public static final String PASSWORD = "password";
	
	public static final String APP_NAME = "app_name";
	
	public static final String APP_VERSION = "app_version";
	
	public static final String APP_PLATFORM = "app_platform";
	
	public static final String APP_SUBSCRIPTIONS = "app_subscriptions";
	
	public static final String PLATFORM = "platform";
	
	public static final String TRANSPORT = "transport";
	
	public static final String PORT = "port";
	
	public static final String CONFIG_CHANGED = "config_changed";
	
	/**
	 * Has the same value as ChangeNotificationSchema.DATA_DEVICE_UUID.
	 */
	public static final String DEVICE_UUID = "device_uuid";
	
	public static final String VERIFIED_MOBILE = "verified_mobile";
	
	public static final String RECIPIENT_VERIFIED_MOBILE = "recipient_verified_mobile";
	
	public static final String DEVICE_MUTED = "device_muted";
	
	public static final String DEVICE_RINGER_VOLUME = "device_ringer_volume";
	
	public static final String SENDER_ID = "sender_id";
	
	/**
	 * In a class implementing this interface, the simple name UUID in an expression such as
	 * UUID.randomUUID() resolves to this String field rather than a type. java.util.UUID must
	 * therefore be written in full there.
	 */
	public static final String UUID = "uuid";
	
	/**
	 * Has the same value as PutFileRequestSchema.DATA_RECIPIENT_QLIQ_ID.
	 */
	public static final String RECIPIENT_QLIQ_ID = "recipient_qliq_id";
	
	public static final String RECIPIENT_EMAIL = "recipient_email";
	
	public static final String RECIPIENT_DETAILS = "recipient_details";
	
	public static final String INCIDENT_NUMBER = "incident_number";
	
	public static final String ORGANIZATION = "organization";
	
	public static final String ORGANIZATION_INFO = "organization_info";
	
	public static final String TEMP_PASSWORD = "temp_password";
	
	public static final String PROFILE = "profile";

	public static final String SIP_SERVER_INFO = "sip_server_info";
	
	public static final String FILE_SERVER_INFO = "file_server_info";
	
	public static final String PAGER_INFO = "pager_info";
	
	public static final String DEVICE_KEY = "device_key";

	public static final String DEVICE = "device";
	
	public static final String INSTALLER_URL = "installer_url";
	
	public static final String FORWARDING_QLIQ_ID = "forwarding_qliq_id";
	
	public static final String CREDENTIALS = "credentials";
	
	public static final String DEVICE_STATUS = "device_status";
	
	public static final String BATTERY_SAVE = "battery_save";
	
	/**
	 * INACTIVITY_TIME, LOCK_OUT_TIME and INACTIVITY_LOCK are three separate keys.
	 */
	public static final String INACTIVITY_TIME = "inactivity_time";
	
	public static final String LOCK_OUT_TIME = "lock_out_time";
	
	/**
	 * The value writes nonpush as one word, unlike the constant name.
	 */
	public static final String NON_PUSH_CONNECTION_KA_INTERVAL = "nonpush_connection_ka_interval";
	
	public static final String REDIRECT_URL = "redirect_url";
	
	public static final String SIP_URI = "sip_uri";
	
	public static final String TITLE = "title";
	
	public static final String PRIMARY_EMAIL = "primary_email";
	
	public static final String BUSINESS_ADDRESS = "business_address";
	
	public static final String TAXONOMY_CODE = "taxonomy_code";
	
	public static final String ROLE = "role";
	
	public static final String PREFIX = "prefix";
	
	public static final String PROFESSION = "profession";
	
	/**
	 * address, business_address and practice_address are separate keys, as are email and
	 * primary_email.
	 */
	public static final String ADDRESS = "address";
	
	/**
	 * current_version, api_version, app_version and os_version are four separate keys.
	 */
	public static final String CURRENT_VERSION = "current_version";
	
	public static final String PRACTICE_ADDRESS = "practice_address";
	
	public static final String FAX = "fax";
	
	public static final String NPI = "npi";
	
	public static final String ACRONYM = "acronym";
	
	public static final String BELONGS = "belongs";

	public static final String FILL_AND_SIGN = "fill_and_sign";

	/**
	 * The values are the bare words callee and caller, without the phone number part of the
	 * constant names.
	 */
	public static final String CALLEE_PHONE_NUMBER = "callee";
	
	public static final String CALLER_PHONE_NUMBER = "caller";

	public static final String PAGER_USER = "pager_user";

	public static final String PARENT_GROUP = "parent_group";
	
	public static final String USER_STATUS = "user_status";
	
	public static final String TIMESTAMP = "timestamp";
	
	public static final String TIMEZONE_UTC_OFFSET = "timezone_utc_offset";
	
	public static final String CHALLENGE_QUESTION = "challenge_question";
	
	public static final String NEW_PASSWORD = "new_password";
	
	public static final String CHALLENGE_ANSWER = "challenge_answer";
	
	public static final String SERVICE = "service";
	
	/**
	 * receiver_qliq_id differs from recipient_qliq_id by one word, and the two are separate keys.
	 */
	public static final String RECEIVER_QLIQ_ID = "receiver_qliq_id";
	
	public static final String RECEIVER_PUBLIC_KEY = "receiver_public_key";
	
	public static final String LOGIN_FAILURE_ATTEMPTS = "login_failure_attempts";

	public static final String SEARCH_BY = "search_by";

	public static final String RELEASE_DATE = "release_date";

	/**
	 * notify_user and notify_recipient are separate keys.
	 */
	public static final String NOTIFY_USER = "notify_user";

	public static final String NOTIFY_RECIPIENT = "notify_recipient";

	public static final String PER_PAGE = "per_page";

	public static final String PROVIDER_INFO = "provider_info";

	public static final String BLOCK_CALLERID = "block_callerid";

	public static final String KEEP_MESSAGES_FOR = "keep_messages_for";

	/**
	 * A new key needs a value unique within this interface, since two names with the same value
	 * would address the same JSON field.
	 */
	public static final String INACTIVITY_LOCK = "inactivity_lock";
	
}
