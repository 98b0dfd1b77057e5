/*
 * Holds one SIP account's settings and converts them between three forms: a QliqUser plus stored
 * server info and preferences, a database row, and a Parcel. The QliqUser constructor builds a
 * fresh profile from the first stored SIP server and the saved credentials. The Cursor constructor
 * and getDbContentValues read and write the same column names, while the Parcel constructor and
 * writeToParcel must read and write fields in exactly the same order. Strings that may be null
 * cross the Parcel as the text "null", and proxies cross both the database and the Parcel as one
 * "|"-joined string.
 */
package com.bravilin.sip.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.bravilin.QliqPreferences;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.SipServerInfoDAO;
import com.bravilin.sip.SipServerInfo;
import com.bravilin.utils.Crypto;
import com.bravilin.utils.Log;
import com.bravilin.utils.MD5;

import java.util.Locale;
import java.util.regex.Pattern;

public class SipProfile implements Parcelable {

    /**
     * Default for id and PrimaryKey; getDbContentValues leaves the id column out while id still
     * has this value.
     */
    public final static long INVALID_ID = -1;

    /**
     * Proxies are joined with this separator when stored and split on Pattern.quote of it, because
     * TextUtils.split takes a regex and a bare "|" would match the empty string between every
     * character.
     */
    public static final String PROXIES_SEPARATOR = "|";

    /*
     * Table and fields declarations
     */
    public static final String SIP_SERVER_CONFIG_TABLE_NAME = "current_user_sip_config";
    public static final String ACCOUNTS_TABLE_NAME = "accounts";
    public static final String ACCOUNTS_STATUS_TABLE_NAME = "accounts_status";

    /**
     * The base URIs end in "/" so a row segment can be appended to them.
     */
    public static final Uri SIP_SERVER_CONFIG_URI_BASE = Uri.parse(ContentResolver.SCHEME_CONTENT + "://com.bravilin.db/" + SIP_SERVER_CONFIG_TABLE_NAME + "/");

    public static final Uri ACCOUNT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://com.bravilin.db/" + ACCOUNTS_TABLE_NAME);
    public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse(ContentResolver.SCHEME_CONTENT + "://com.bravilin.db/" + ACCOUNTS_TABLE_NAME + "/");
    public static final Uri ACCOUNT_STATUS_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://com.bravilin.db/" + ACCOUNTS_STATUS_TABLE_NAME);

    // Fields for sip config (aka current_user_sip_config)
    public static final String FIELD_ACTIVE = "active";

    /**
     * Column name for the accountSipUri field; the key does not match the field name, so keep both
     * mapping methods in step if it changes.
     */
    public static final String FIELD_ACC_ID = "accountSipUri";
    public static final String FIELD_REG_URI = "reg_uri";

    public static final String FIELD_DISPLAY_NAME = "display_name";
    public static final String FIELD_USERNAME = "username";

    public static final String FIELD_REALM = "realm";
    public static final String FIELD_PRIORITY = "priority";
    public static final String FIELD_SCHEME = "scheme";
    public static final String FIELD_DATATYPE = "datatype";
    public static final String FIELD_DATA = "data";
    public static final String FIELD_PROXY = "proxy";
    public static final String FIELD_TRANSPORT = "transport";

    public static final String FIELD_REG_TIMEOUT = "reg_timeout";

    public static final String FIELD_PUBLISH_ENABLED = "publish_enabled";

    public static final String FIELD_DB_NAME = "db_name";
    public static final String FIELD_PUBLIC_KEY_STRING = "publicKeyString";

    /**
     * These three keys are used only by this class's database mapping, for passwordBase64, host
     * and port.
     */
    private static final String FIELD_PASSWORD = "password";
    private static final String FIELD_HOST = "host";
    private static final String FIELD_PORT = "port";

    // Consts from Intents
    public static final String EXTRA_NAME = "SIP_PROFILE";

    /*
     * SIP Mime types
     */
    public static final String ACCOUNT_STATUS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.bravilin.account_status";
    public static final String ACCOUNT_STATUS_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.bravilin.account_status";
    public static final String ACCOUNT_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.bravilin.account";
    public static final String ACCOUNT_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.bravilin.account";


    public static final String FIELD_ID = "id";
    /**
     * PrimaryKey travels only through the Parcel; the database mapping neither reads nor writes
     * it.
     */
    public long PrimaryKey = INVALID_ID;
    public long id = INVALID_ID;

    public String display_name = "";
    public String db_name = "";

    public String wizard = "EXPERT";

    /**
     * TCP applies to profiles made by the no-argument and Cursor constructors when no transport
     * column is present; the QliqUser constructor always replaces it.
     */
    public Integer transport = SipProfile.TRANSPORT_TCP;
    public boolean active = true;
    public int priority = 100;

    public String accountSipUri = null;

    public String reg_uri = null;
    public int publish_enabled = 0;
    /**
     * Kept when a stored reg_timeout is negative, because createFromContentValue accepts only
     * values of zero or more.
     */
    public int reg_timeout = 720;
    public int ka_interval = 0;
    public String pidf_tuple_id = null;

    public String force_contact = null;
    public boolean allow_contact_rewrite = false;
    public int contact_rewrite_method = 2;

    /**
     * Stays null until set; a null array is stored as "" and comes back from a Parcel or row as an
     * empty array, not null.
     */
    public String[] proxies = null;
    public String realm = "*";
    public String username = null;
    public static final String CRED_SCHEME_DIGEST = "Digest";
    public static final String CRED_SCHEME_PGP = "PGP";

    public String scheme = CRED_SCHEME_DIGEST;
    public static final int CRED_DATA_PLAIN_PASSWD = 0;   // Store password as plain text in data field
    public static final int CRED_DATA_DIGEST = 1;       // Store password as digest in data field
    public static final int CRED_CRED_DATA_EXT_AKA = 2;   //Store password as ext AKA in data field

    /**
     * Holds one of the CRED_DATA_* values and says how the data field is to be read.
     */
    public int datatype = 0;
    public String data = null;
    public String publicKeyString = null;
    public String passwordBase64 = null;

    public int use_srtp = -1;
    public int use_zrtp = 0;

    public int reg_use_proxy = 3;

    public static final int PJSIP_STACK = 0;
    public int sip_stack = PJSIP_STACK;

    public String vm_nbr = null;
    public int reg_delay_before_refresh = -1;

    public static final int TRANSPORT_AUTO = 0;
    public static final int TRANSPORT_UDP = 1;
    public static final int TRANSPORT_TCP = 2;
    public static final int TRANSPORT_TLS = 3;

    public static final int SIP_KEEP_ALIVE_INTERVAL = 10 * 60; //10 minutes

    public Bitmap icon = null;

    public int try_clean_registers = 0;

    public String host;

    public int port;


    public static final String PUSH_MESSAGE_CALL_ID = "PUSH_MESSAGE_CALL_ID";

    /**
     * Resets the same values the field initializers already give, so both paths start from
     * identical defaults.
     */
    public SipProfile() {
        this.display_name = "";
        this.wizard = "EXPERT";
        this.active = true;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field in one method without the other shifts every later read. Strings written through
     * getWriteParcelableString are passed back through getReadParcelableString, so the "null"
     * marker becomes null again.
     */
    public SipProfile(Parcel in) {
        PrimaryKey = in.readLong();
        id = in.readLong();
        display_name = in.readString();
        db_name = in.readString();
        wizard = in.readString();
        transport = in.readInt();
        active = in.readInt() != 0;
        priority = in.readInt();
        accountSipUri = getReadParcelableString(in.readString());

        reg_uri = getReadParcelableString(in.readString());
        publish_enabled = in.readInt();
        reg_timeout = in.readInt();
        ka_interval = in.readInt();
        pidf_tuple_id = getReadParcelableString(in.readString());

        force_contact = getReadParcelableString(in.readString());
        // An empty proxy string splits into an empty array, so a profile sent with null proxies
        // arrives with zero proxies.
        proxies = TextUtils.split(getReadParcelableString(in.readString()), Pattern.quote(PROXIES_SEPARATOR));
        realm = getReadParcelableString(in.readString());
        username = getReadParcelableString(in.readString());
        datatype = in.readInt();
        data = getReadParcelableString(in.readString());

        publicKeyString = getReadParcelableString(in.readString());
        passwordBase64 = getReadParcelableString(in.readString());

        use_srtp = in.readInt();
        allow_contact_rewrite = in.readInt() != 0;
        contact_rewrite_method = in.readInt();
        sip_stack = in.readInt();
        reg_use_proxy = in.readInt();
        use_zrtp = in.readInt();

        vm_nbr = getReadParcelableString(in.readString());
        reg_delay_before_refresh = in.readInt();
        // Bitmap's class loader is needed to rebuild the icon; a null icon written by
        // writeToParcel reads back as null.
        icon = in.readParcelable(Bitmap.class.getClassLoader());

        try_clean_registers = in.readInt();

        host = getReadParcelableString(in.readString());
        port = in.readInt();
    }

    /**
     * Builds a profile for the given user from the first stored SIP server and the saved login.
     * The part of sipUri after "@" is not used; host, realm, reg_uri and the proxy all come from
     * the server info.
     */
    public SipProfile(Context ctxt, QliqUser qliqUser) {

        // sipUri must contain "@": with none, indexOf gives -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException. For "alice@x" the username becomes "alice".
        int first = qliqUser.sipUri.indexOf("@");
        SipServerInfo info = SipServerInfoDAO.getFirstSipServerInfo();
        String host = info.fqdn;
        int port = info.port;

        this.host = host;
        this.port = port;

        this.username = qliqUser.sipUri.substring(0,first);
        this.accountSipUri = "sip:"  + username + "@" + host;

        this.realm = host;
        this.display_name = qliqUser.getDisplayName();
        this.db_name = qliqUser.qliqId;

        {
            StringBuilder sb = new StringBuilder();
            sb.append("sip:");
            sb.append(host);
            this.reg_uri = sb.toString();
        }

        this.publish_enabled = 0;
        // TRANSPORT_AUTO remains only when the server's transport name matches none of the names
        // tested below.
        this.transport = TRANSPORT_AUTO;
        this.ka_interval = 0;

        {
            String transportName = info.transport;
            // Exact names set the transport here; the chain below sets it again and also accepts
            // the "6" variants, so it has the final say.
            if (transportName.equals("TLS")) {
                transport = TRANSPORT_TLS;
            } else if (transportName.equals("TCP")) {
                transport = TRANSPORT_TCP;
            } else if (transportName.equals("UDP")) {
                transport = TRANSPORT_UDP;
            }

            // Locale.US keeps the port in ASCII digits whatever the device locale; ";lr" is the
            // SIP loose-routing parameter. For host "h", port 5061 and transport "TLS6" the result
            // is "sip:h:5061;lr;transport=tls" with TRANSPORT_TLS.
            String proxy = String.format(Locale.US, "sip:%s:%d;lr", host, port);
            if (transportName.equals("TCP") || transportName.equals("TCP6")) {
                proxy += ";transport=tcp";
                transport = TRANSPORT_TCP;
            } else if (transportName.equals("UDP") || transportName.equals("UDP6")) {
                proxy += ";transport=udp";
                transport = TRANSPORT_UDP;
            } else if (transportName.equals("TLS") || transportName.equals("TLS6")) {
                proxy += ";transport=tls";
                transport = TRANSPORT_TLS;
            }
            // The profile always carries a single proxy, built from the same host and port as the
            // registrar.
            this.proxies = new String[]{proxy};
        }

        // digest authentication info
        String digestUname =   QliqPreferences.getUserName();
        String digestPasswd =  QliqPreferences.getPassword();
        // The saved password is Base64; it is decoded, turned into a String with the platform
        // charset, hashed with MD5 and cut to its first 25 characters before going into data.
        this.data = MD5.md5(new String(Base64.decode(digestPasswd, 0))).substring(0, 25);
        // Base64 text can hold line breaks, so CR and LF are removed to leave a single-line value.
        this.passwordBase64 = digestPasswd.replace("\n","").replace("\r","");

        // The stored key is looked up by the digest username and used only when the Crypto
        // instance has no key string of its own.
        String base64PublicKey = QliqPreferences.getPublicKey(digestUname);
        Crypto crypto = Crypto.getInstance();
        if (crypto.publicKeyString() != null) {
            this.publicKeyString = crypto.publicKeyString();
        } else {
            // If converting the stored key fails, the error is logged and publicKeyString stays
            // null.
            try {
                this.publicKeyString = Crypto.getKeyAsString(Crypto.getBase64PublicKeyFromString(base64PublicKey), true);
            } catch (Exception e) {
                Log.e(SipProfile.class.getSimpleName(), e.getMessage());
                e.printStackTrace();
            }
        }


    }


    /**
     * Reads the cursor's current row; the caller must position the cursor first.
     */
    public SipProfile(Cursor c) {
        createFromDb(c);
    }

    // cursor factory
    private final void createFromDb(Cursor c) {
        ContentValues args = new ContentValues();
        // Copies every column of the current row, so the mapping below works on ContentValues
        // alone and is shared by any row source.
        DatabaseUtils.cursorRowToContentValues(c, args);
        createFromContentValue(args);
    }

    /**
     * Each column overwrites its field only when present and non-null, otherwise the field keeps
     * its default; active is the exception and is forced to true when missing.
     */
    private final void createFromContentValue(ContentValues args) {
        Integer tmp_i;
        String tmp_s;
        //The accountID id to build cfg
        tmp_i = args.getAsInteger(SipProfile.FIELD_ID);
        if (tmp_i != null) {
            id = tmp_i;
        }

        //The readable name of the account
        tmp_s = args.getAsString(SipProfile.FIELD_DISPLAY_NAME);
        if (tmp_s != null) {
            display_name = tmp_s;
        }

        tmp_s = args.getAsString(SipProfile.FIELD_DB_NAME);
        if (tmp_s != null) {
            db_name = tmp_s;
        }
        //Transport wanted
        tmp_i = args.getAsInteger(FIELD_TRANSPORT);
        if (tmp_i != null) {
            transport = tmp_i;
        }

        //Activation
        tmp_i = args.getAsInteger(SipProfile.FIELD_ACTIVE);
        if (tmp_i != null) {
            // Any non-zero value counts as active, e.g. 2 gives true.
            active = tmp_i == 0 ? false : true;
        } else {
            active = true;
        }

        //Priority
        tmp_i = args.getAsInteger(SipProfile.FIELD_PRIORITY);
        if (tmp_i != null) {
            priority = tmp_i;
        }


        String tmp_acc_id = args.getAsString(SipProfile.FIELD_ACC_ID);
        if (tmp_acc_id != null) {
            accountSipUri = tmp_acc_id;
        }
        String tmp_reg_uri = args.getAsString(SipProfile.FIELD_REG_URI);
        if (tmp_reg_uri != null) {
            reg_uri = tmp_reg_uri;
        }

        tmp_i = args.getAsInteger(SipProfile.FIELD_PUBLISH_ENABLED);
        if (tmp_i != null) {
            publish_enabled = tmp_i;
        }
        tmp_i = args.getAsInteger(SipProfile.FIELD_REG_TIMEOUT);
        if (tmp_i != null) {
            // A stored -1, for example, is ignored and reg_timeout stays at 720.
            if (tmp_i >= 0) {
                reg_timeout = tmp_i;
            }
        }


        //Outbound proxy
        tmp_s = args.getAsString(SipProfile.FIELD_PROXY);
        if (tmp_s != null) {
            // "a|b" becomes {"a", "b"} and "" becomes an empty array.
            proxies = TextUtils.split(tmp_s, Pattern.quote(PROXIES_SEPARATOR));
        }

        //Realm
        tmp_s = args.getAsString(SipProfile.FIELD_REALM);
        if (tmp_s != null) {
            realm = tmp_s;
        }

        //Scheme
        tmp_s = args.getAsString(SipProfile.FIELD_SCHEME);
        if (tmp_s != null) {
            scheme = tmp_s;
        }

        //Username
        tmp_s = args.getAsString(SipProfile.FIELD_USERNAME);
        if (tmp_s != null) {
            username = tmp_s;
        }

        //Datatype for password
        tmp_i = args.getAsInteger(SipProfile.FIELD_DATATYPE);
        if (tmp_i != null) {
            datatype = tmp_i;
        }
        //Data for password
        tmp_s = args.getAsString(SipProfile.FIELD_DATA);
        if (tmp_s != null) {
            data = tmp_s;
        }

        //Public key
        tmp_s = args.getAsString(SipProfile.FIELD_PUBLIC_KEY_STRING);
        if (tmp_s != null) {
            publicKeyString = tmp_s;
        }

        //Password
        tmp_s = args.getAsString(SipProfile.FIELD_PASSWORD);
        // The password column maps to passwordBase64, not to data.
        if (tmp_s != null) {
            passwordBase64 = tmp_s;
        }

        tmp_s = args.getAsString(SipProfile.FIELD_HOST);
        if (tmp_s != null) {
            host = tmp_s;
        }
        tmp_i = args.getAsInteger(SipProfile.FIELD_PORT);
        if (tmp_i != null) {
            port = tmp_i;
        }
    }

    /**
     * Lets Android rebuild profiles from a Parcel through the Parcel constructor.
     */
    public static final Creator<SipProfile> CREATOR = new Creator<SipProfile>() {
        public SipProfile createFromParcel(Parcel in) {
            return new SipProfile(in);
        }

        public SipProfile[] newArray(int size) {
            return new SipProfile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(PrimaryKey);
        dest.writeLong(id);
        dest.writeString(display_name);
        dest.writeString(db_name);
        dest.writeString(wizard);
        dest.writeInt(transport);
        dest.writeInt(active ? 1 : 0);
        dest.writeInt(priority);
        dest.writeString(getWriteParcelableString(accountSipUri));
        dest.writeString(getWriteParcelableString(reg_uri));
        dest.writeInt(publish_enabled);
        dest.writeInt(reg_timeout);
        dest.writeInt(ka_interval);
        dest.writeString(getWriteParcelableString(pidf_tuple_id));

        dest.writeString(getWriteParcelableString(force_contact));
        //Proxy array
        if (proxies != null) {
            dest.writeString(getWriteParcelableString(TextUtils.join(PROXIES_SEPARATOR, proxies)));
        } else {
            // Null proxies are sent as "", which the reader splits into an empty array.
            dest.writeString("");
        }
        dest.writeString(getWriteParcelableString(realm));
        dest.writeString(getWriteParcelableString(username));
        dest.writeInt(datatype);
        dest.writeString(getWriteParcelableString(data));

        dest.writeString(getWriteParcelableString(publicKeyString));
        dest.writeString(getWriteParcelableString(passwordBase64));


        dest.writeInt(use_srtp);
        dest.writeInt(allow_contact_rewrite ? 1 : 0);
        dest.writeInt(contact_rewrite_method);
        dest.writeInt(sip_stack);
        dest.writeInt(reg_use_proxy);
        dest.writeInt(use_zrtp);

        dest.writeString(getWriteParcelableString(vm_nbr));
        dest.writeInt(reg_delay_before_refresh);
        // The icon may be null; flags are passed on to the Bitmap.
        dest.writeParcelable(icon, flags);
        dest.writeInt(try_clean_registers);


        dest.writeString(getWriteParcelableString(host));
        dest.writeInt(port);
    }

    // Helpers to set values
    private String getReadParcelableString(String in) {
        if (in.equalsIgnoreCase("null")) {
            return null;
        }
        return in;
    }

    private String getWriteParcelableString(String in) {
        if (in == null) {
            return "null";
        }
        return in;
    }

    /**
     * Builds the row values that createFromContentValue reads back. Fields such as wizard,
     * ka_interval, icon and PrimaryKey are left out, so they do not survive a database round trip.
     */
    public ContentValues getDbContentValues() {
        ContentValues args = new ContentValues();
        // Leaving the id out while it is INVALID_ID lets the database supply one on insert.
        if (id != INVALID_ID) {
            args.put(FIELD_ID, id);
        }

        //Char field
        args.put(FIELD_ACTIVE, active ? 1 : 0);
        args.put(FIELD_DISPLAY_NAME, display_name);
        args.put(FIELD_DB_NAME, db_name);
        args.put(FIELD_TRANSPORT, transport);

        //Accounts related table
        args.put(FIELD_PRIORITY, priority);
        args.put(FIELD_ACC_ID, accountSipUri);
        args.put(FIELD_REG_URI, reg_uri);
        args.put(FIELD_PUBLISH_ENABLED, publish_enabled);
        args.put(FIELD_REG_TIMEOUT, reg_timeout);


        if (proxies != null) {
            // The joined form is what createFromContentValue splits again; null proxies are stored
            // as "".
            args.put(FIELD_PROXY, TextUtils.join(PROXIES_SEPARATOR, proxies));
        } else {
            args.put(FIELD_PROXY, "");
        }


        args.put(FIELD_REALM, realm);
        args.put(FIELD_SCHEME, scheme);
        args.put(FIELD_USERNAME, username);
        args.put(FIELD_DATATYPE, datatype);
        // Empty or null data is left out, so an update made with these values leaves the stored
        // data column as it was.
        if (!TextUtils.isEmpty(data)) {
            args.put(FIELD_DATA, data);
        }

        args.put(FIELD_PUBLIC_KEY_STRING, publicKeyString);
        args.put(FIELD_PASSWORD, passwordBase64);

        // host may be null, for example in a profile made with the no-argument constructor; port
        // defaults to 0 unless set.
        args.put(FIELD_HOST, host);
        args.put(FIELD_PORT, port);
        return args;
    }

}
