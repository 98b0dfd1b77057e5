/*
 * Computes MD5 digests as 32-character lowercase hex strings for strings, files and streams, and
 * compares such strings loosely. Every digest path ends in toHex, which reads the 16 digest bytes
 * as an unsigned BigInteger and left-pads the hex to 32 digits. equals ignores leading zeros,
 * spaces and letter case, so the padded and unpadded forms of one digest match.
 */
package com.bravilin.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5 {
    public static String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Uses the platform default charset. Any failure, including a null str, is printed and
            // makes the method return null.
            md.update(str.getBytes());
            return toHex(md);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String md5OfFile(String filePath) throws Exception {
        InputStream fs = null;
        try {
            fs = new FileInputStream(filePath);
            return md5OfSteam(fs);
        } finally {
            if (fs != null) {
                fs.close();
            }
        }
    }

    public static String md5OfSteam(InputStream fs) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");

        // Reads in 4 KiB chunks until read returns -1. The stream is left open, so the caller must
        // close it, as md5OfFile and testMd5 do.
        byte[] buf = new byte[1024 * 4];
        int rc;
        while ((rc = fs.read(buf)) != -1) {
            md.update(buf, 0, rc);
        }

        byte[] digest = md.digest();
        // Signum 1 keeps the value non-negative even when the first byte has its high bit set.
        return toHex(new BigInteger(1, digest));
    }

    public static String toHex(BigInteger bigInt) {
        String digestHex = bigInt.toString(16);
        // BigInteger drops leading zeros. A digest starting 0x00 0x1f prints 30 digits beginning
        // "1f", so two zeros are added here.
        while (digestHex.length() < 32) {
            digestHex = "0" + digestHex;
        }
        return digestHex;
    }

    public static String toHex(MessageDigest digest) {
        byte[] bytes = digest.digest();
        return toHex(new BigInteger(1, bytes));
    }

    public static boolean equals(String v1, String v2) {
        if (TextUtils.isEmpty(v1) && TextUtils.isEmpty(v2)) {
            return true;
        }
        if (v1 == null) {
            return false;
        }
        if (v2 == null) {
            return false;
        }
        // Leading '0' and space characters are counted and skipped in each string. For example,
        // "00ABC" and "abc" match, and "0" matches "".
        int skipped1 = 0;
        for (int i = 0; i < v1.length(); i++) {
            if (v1.charAt(i) == '0' || Character.isSpaceChar(v1.charAt(i))) {
                skipped1++;
            } else {
                break;
            }
        }
        int skipped2 = 0;
        for (int i = 0; i < v2.length(); i++) {
            if (v2.charAt(i) == '0' || Character.isSpaceChar(v2.charAt(i))) {
                skipped2++;
            } else {
                break;
            }
        }
        if (v1.length() - skipped1 != v2.length() - skipped2) {
            return false;
        }
        for (int i = skipped1, j = skipped2; i < v1.length(); i++, j++) {
            if (Character.toLowerCase(v1.charAt(i)) != Character.toLowerCase(v2.charAt(j))) {
                return false;
            }
        }
        return true;
    }

    public static void testMd5(Context ctx) {
        AssetManager assets = ctx.getAssets();
        try {
            // Logs the digest of a bundled asset. Any exception is only printed.
            InputStream is = assets.open("leading_zero_md5_file.bin");
            try {
                String md5 = MD5.md5OfSteam(is);
                Log.i("MD5", "md5: " + md5);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
