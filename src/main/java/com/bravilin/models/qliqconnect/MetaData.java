/*
 * Carries the versioning header attached to a synced record: a random UUID, a sequence number, the
 * author of the latest change, an optional revision string and a version. createNew starts a
 * record at seq 1 and version 0 with the current default author. The default author is one static
 * value shared by every instance. Calling setDefaultAuthor on any object therefore changes what
 * later createNew and setRevisionDirty(true) calls write. toJson serialises the header.
 */
package com.bravilin.models.qliqconnect;

import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaData {
    public String uuid;
    public int seq;
    public String author;
    public String rev;
    public int version;

    public boolean isRevisionDirty;

    private static int uuidSeq;
    private static String defaultAuthor = "";

    public static MetaData createNew() {
        MetaData result = new MetaData();
        result.uuid = generateUuid();
        result.seq = 1;
        result.author = defaultAuthor();
        result.version = 0;
        return result;
    }

    /**
     * Returns a random version-4 UUID in the standard 36-character hyphenated form.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Marking the record dirty stamps the shared default author onto the pending change. Clearing
     * the flag leaves author unchanged.
     */
    public void setRevisionDirty(boolean isRevisionDirty) {
        if (isRevisionDirty) {
            this.author = defaultAuthor();
        }
        this.isRevisionDirty = isRevisionDirty;
    }

    public static String defaultAuthor() {
        return defaultAuthor;
    }

    /**
     * Writes the static field, so the new author applies to every MetaData, not just this
     * instance.
     */
    public void setDefaultAuthor(String author) {
        defaultAuthor = author;
    }

    /* make a 4-byte array from a string, padded with spaces */
    private static final byte[] stringToByteArray4(String input)
    {
        StringBuilder sb = new StringBuilder(input);
        while (sb.length() < 4)
            sb.append(' ');
        return new byte[] {
                (byte)sb.charAt(0),
                (byte)sb.charAt(1),
                (byte)sb.charAt(2),
                (byte)sb.charAt(3) };
    }

    /* convert integer value to big-endian 4-byte array */
    private static final byte[] intToByteArray(int v)
    {
        byte[] b = new byte[4];

        b[0] = (byte) (v >>> 24);
        b[1] = (byte) (v >>> 16);
        b[2] = (byte) (v >>> 8);
        b[3] = (byte) (v);
        return b;
    }

    /* convert short value to big-endian 2-byte array */
    private static final byte[] shortToByteArray(short v)
    {
        byte[] b = new byte[2];

        b[0] = (byte) (v >>> 8);
        b[1] = (byte) (v);
        return b;
    }

    private static byte[] swap_endian16(byte[] v) {
        return v;
    }

    private static byte[] swap_endian32(byte[] v) {
        return v;
    }

    private static String uuidToString(byte[] v) {
        char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[24];
        for ( int j = 0; j < 12; j++ ) {
            hexChars[j * 2] = hexArray[(v[j] & 0xF0) >> 4];
            hexChars[j * 2 + 1] = hexArray[v[j] & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * uuid, author and seq are always put; rev is put only when non-empty and version only when
     * positive, so a fresh header from createNew omits both. On Android's JSONObject, putting a
     * null value removes the key, so a null uuid or author is left out. Returns null if building
     * the object throws JSONException.
     */
    public JSONObject toJson() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("uuid", uuid);
            jsonObj.put("author", author);
            jsonObj.put("seq", seq);
            if (!TextUtils.isEmpty(rev)) {
                jsonObj.put("rev", rev);
            }
            if(version > 0){
                jsonObj.put("version", version);
            }
            return jsonObj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
