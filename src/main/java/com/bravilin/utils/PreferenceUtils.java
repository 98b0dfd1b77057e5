package com.bravilin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PreferenceUtils {
    private static final String TAG = PreferenceUtils.class.getSimpleName();

    /**
     * A changeable copy of the set in the default preferences; empty, never null, when there is
     * none.
     */
    public static Set<String> getStringSet(Context context, String key) {
        return new HashSet<>(PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet(key, Collections.<String>emptySet()));
    }

    public static void putStringSet(Context context, String key, Set<String> values) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(key, values).commit();
    }

    /**
     * Stores a Serializable object as Base64 of its serialized form; null removes the key.
     */
    public static void setObject(SharedPreferences prefs, Object object, String key) {
        if (object == null) {
            prefs.edit().remove(key).commit();
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            prefs.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            Log.e(TAG, "Cannot store " + key, e);
        }
    }

    /**
     * The object stored by setObject, or null when there is none or it cannot be read back.
     */
    public static Object getObject(SharedPreferences prefs, String key) {
        String value = prefs.getString(key, null);
        if (value == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot read " + key, e);
            return null;
        }
    }
}
