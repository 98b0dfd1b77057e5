/*
 * Describes one SIP server (FQDN, port, transport, multi-device flag) and converts it between
 * three forms: a database row read through a Cursor, a ContentValues map for writing, and an
 * Android Parcel. Reading a row only overwrites fields whose column is present and non-null, so
 * the other fields keep their defaults. The parcel form also carries sipServerId, while both
 * database forms leave it out.
 */
package com.bravilin.sip;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

public class SipServerInfo implements Parcelable {
    public static final String FIELD_FQDN = "fqdn";
    public static final String FIELD_PORT = "port";
    public static final String FIELD_TRANSPORT = "transport";
    private static final String FIELD_MULTI_DEVICE = "multi_device";


    public long sipServerId;
    public String fqdn;
    public Integer port;
    public String transport;
    public boolean multiDevice;

    public SipServerInfo() {
    }

    public SipServerInfo(Cursor cursor) {
        createFromDb(cursor);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    public SipServerInfo(Parcel parcel) {
        sipServerId = parcel.readLong();
        fqdn = parcel.readString();
        port = parcel.readInt();
        transport = parcel.readString();
        multiDevice = (parcel.readInt() != 0);
    }

    /**
     * Copies the cursor's current row into a map, so the cursor must already be positioned on a
     * row.
     */
    private final void createFromDb(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        createFromContentValue(values);
    }

    private final void createFromContentValue(ContentValues values) {

        String fqdn_s = values.getAsString(FIELD_FQDN);
        // An absent or null column leaves the field as it was, so a row without fqdn keeps fqdn
        // null.
        if (fqdn_s != null) fqdn = fqdn_s;

        Integer port_v = values.getAsInteger(FIELD_PORT);
        if (port_v != null) port = port_v;

        String transport_s = values.getAsString(FIELD_TRANSPORT);
        if (transport_s != null) transport = transport_s;

        // SQLite stores booleans as integers, and getAsBoolean maps a nonzero number to true.
        Boolean multiDevice_s = values.getAsBoolean(FIELD_MULTI_DEVICE);
        if (multiDevice_s != null) multiDevice = multiDevice_s;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The multi-device flag travels as 1 or 0 and is decoded in the constructor as a nonzero
        // test.
        parcel.writeLong(sipServerId);
        parcel.writeString(fqdn);
        parcel.writeInt(port);
        parcel.writeString(transport);
        parcel.writeInt(multiDevice ? 1 : 0);
    }

    /**
     * sipServerId is not put here, and createFromContentValue never reads it either, so the id
     * does not round-trip through the database forms.
     */
    public ContentValues getDbContentValues() {
        ContentValues values = new ContentValues();

        values.put(FIELD_FQDN, fqdn);
        values.put(FIELD_PORT, port);
        values.put(FIELD_TRANSPORT, transport);
        values.put(FIELD_MULTI_DEVICE, multiDevice);

        return values;
    }
    public static final Creator<SipServerInfo> CREATOR = new Creator<SipServerInfo>() {
        @Override
        public SipServerInfo createFromParcel(Parcel parcel) {
            return new SipServerInfo(parcel);
        }

        @Override
        public SipServerInfo[] newArray(int i) {
            return new SipServerInfo[i];
        }
    };
}
