package com.bravilin.sip;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * sip profile : the profile contains everything needed to make a sip account
 */
public class QliqSipProfile implements Parcelable {
    /**
     * Marks PrimaryKey and id as not yet assigned.
     */
    public static final int INVALID_ID = -1;

    public static final int PJSIP_STACK = 0;

    public static final int CRED_DATA_PLAIN_PASSWD = 0;
    public static final int CRED_DATA_DIGEST = 1;
    public static final int CRED_CRED_DATA_EXT_AKA = 2;

    public static final int TRANSPORT_UDP = 1;
    public static final int TRANSPORT_TCP = 2;
    public static final int TRANSPORT_TLS = 3;

    public static final int SIP_KEEP_ALIVE_INTERVAL = 600;

    /**
     * The unique internal ID of the account.
     */
    public int PrimaryKey = INVALID_ID;

    public int id = INVALID_ID;
    /**
     * Display name to associate with the account.
     */
    public String display_name = "";
    /**
     * The wizard for which the account is created.
     */
    public String wizard = "EXPERT";

    /**
     * Account transport : UDP, TCP or TLS
     */
    public Integer transport = TRANSPORT_TCP;

    /**
     * Flag to indicate whether the account is active or not.
     */
    public boolean active = true;

    /**
     * Priority number for the account.
     */
    public int priority = 100;

    /**
     * The full SIP URL of the account.
     */
    public String acc_id = null;

    /**
     * SIP registrar server.
     */
    public String reg_uri = null;

    /**
     * Registration interval in seconds.
     */
    public int reg_timeout = 720;

    /**
     * Keep-alive interval.
     */
    public int ka_interval = 0;

    /**
     * PIDF tuple id.
     */
    public String pidf_tuple_id = null;

    /**
     * SIP servers (aka outbound proxies) of this account, separated by "|" (optional)
     */
     public String[] proxies = null;

    /**
     * Delay before registration refresh.
     */
    public int reg_delay_before_refresh = -1;

    /**
     * Optional URI to be put as Contact for this account.
     */
    public String force_contact = null;

    /**
     * Whether the Contact header may be rewritten.
     */
    public boolean allow_contact_rewrite = false;

    /**
     * Method used to rewrite the Contact header.
     */
    public int contact_rewrite_method = 2;

    /**
     * SIP stack used for this account.
     */
    public int sip_stack = PJSIP_STACK;

    /** Realm to authenticate */
    public String realm = "*";

    /** Username to authenticate */
    public String username = null;

    /** Password data type */
    public int datatype = 0;

    /** Authentication scheme */
    public String scheme = CRED_SCHEME_DIGEST;

    /**
     * This is declared after scheme's initializer, which still works because static constants are
     * set before any instance exists.
     */
    public static final String CRED_SCHEME_DIGEST = "Digest";
    public static final String CRED_SCHEME_PGP = "PGP";
    /**
     * The user's password.
     */
    public String data = null;

    /**
     * Specify if media secure SRTP should be used.
     */
    public int use_srtp = -1;

    /**
     * ZRTP behaviour for the account.
     */
    public int use_zrtp = 0;

    /**
     * Registration proxy usage flags.
     */
    public int reg_use_proxy = 3;

    /**
     * Voicemail server address
     */
    public String vm_nbr = null;

    /**
     * Set default account avatar icon
     */
    public Bitmap icon = null;

    /**
     * Send a REGISTER request to try and clean stalled contact
     */
    public int try_clean_registers = 0;

    /**
     * The field order here is the parcel format. The Parcel constructor must read the same types
     * in exactly this order, so add or move fields in both places together.
     */
    @Override
    public void writeToParcel(Parcel out, int flag) {
        out.writeInt(PrimaryKey);
        out.writeInt(id);
        out.writeString(display_name);
        out.writeString(wizard);
        // transport is unboxed here, so it must be non-null when parcelled.
        out.writeInt(transport);

        out.writeInt(active ? 1 : 0);
        out.writeInt(priority);

        // Nullable strings are written as the text "null" when absent. display_name and wizard are
        // written as they are.
        out.writeString(getWriteParcelableString(acc_id));
        out.writeString(getWriteParcelableString(reg_uri));
        out.writeInt(reg_timeout);

        out.writeInt(ka_interval);
        out.writeString(getWriteParcelableString(pidf_tuple_id));
        out.writeString(getWriteParcelableString(force_contact));

        // A null array is written as an empty string, which reads back as an empty array, not
        // null. {"a","b"} travels as "a|b".
        if(proxies != null) {
            out.writeString(getWriteParcelableString(TextUtils.join(PROXIES_SEPARATOR, proxies)));
        } else {
            out.writeString("");
        }

        out.writeString(getWriteParcelableString(realm));
        out.writeString(getWriteParcelableString(username));
        out.writeInt(datatype);
        out.writeString(getWriteParcelableString(data));

        out.writeInt(use_srtp);

        out.writeInt(allow_contact_rewrite ? 1 : 0);
        out.writeInt(contact_rewrite_method);

        out.writeInt(sip_stack);
        out.writeInt(reg_use_proxy);

        out.writeInt(use_zrtp);

        out.writeString(getWriteParcelableString(vm_nbr));
        out.writeInt(reg_delay_before_refresh);

        // The bitmap is nested as a Parcelable, with the caller's flags passed through.
        out.writeParcelable(icon, flag);

        out.writeInt(try_clean_registers);
    }
    // A string field written as "null" is restored as null.
    private String getReadParcelableString(String v) {
        // v must not be null here. Only values written through getWriteParcelableString are passed
        // in.
        if(v.equalsIgnoreCase("null")) {
            return null;
        }else {
            return v;
        }

    }
    /**
     * This is the inverse of getReadParcelableString. A real value equal to "null", in any case,
     * also reads back as null.
     */
    private String getWriteParcelableString(String v) {
        if(v == null) {
            return "null";
        }else {
            return v;
        }
    }
    public static final Parcelable.Creator<QliqSipProfile> CREATOR = new Parcelable.Creator<QliqSipProfile>() {
        @Override
        public QliqSipProfile createFromParcel(Parcel in) {
            return new QliqSipProfile(in);
        }

        @Override
        public QliqSipProfile[] newArray(int size) {
            return new QliqSipProfile[size];
        }
    };

    /**
     * Changing this changes the parcel format of proxies. No proxy entry may contain it.
     */
    public static final String PROXIES_SEPARATOR = "|";

    public QliqSipProfile() {};
    /**
     * Reads fields in the exact order writeToParcel writes them. Any mismatch shifts every later
     * field.
     */
    public QliqSipProfile(Parcel in) {
        PrimaryKey = in.readInt();
        id = in.readInt();
        display_name = in.readString();
        wizard = in.readString();
        transport = in.readInt();

        active = (in.readInt() != 0);
        priority = in.readInt();

        acc_id = getReadParcelableString(in.readString());
        reg_uri = getReadParcelableString(in.readString());
        reg_timeout = in.readInt();

        ka_interval = in.readInt();
        pidf_tuple_id = getReadParcelableString(in.readString());
        force_contact = getReadParcelableString(in.readString());

        String tmpProxies = getReadParcelableString(in.readString());
        // The separator is quoted because "|" is regex alternation. Unquoted, it would split
        // between every character.
        proxies = TextUtils.split(tmpProxies, Pattern.quote(PROXIES_SEPARATOR));

        realm = getReadParcelableString(in.readString());
        username = getReadParcelableString(in.readString());
        datatype = in.readInt();
        data = getReadParcelableString(in.readString());

        use_srtp = in.readInt();

        allow_contact_rewrite = (in.readInt() == 0 ? false : true);
        contact_rewrite_method = in.readInt();

        sip_stack = in.readInt();
        reg_use_proxy = in.readInt();

        use_zrtp = in.readInt();

        vm_nbr = getReadParcelableString(in.readString());

        reg_delay_before_refresh = in.readInt();

        // Bitmap's class loader is needed to rebuild the nested Parcelable. A null icon reads back
        // as null.
        icon = in.readParcelable(Bitmap.class.getClassLoader());

        try_clean_registers = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
