/*
 * Stand-in for Radaee PDF's Global (com.radaee.pdf), the set-up and settings class of a commercial
 * PDF engine whose native library no registry serves. Init prepares the temporary folder and then
 * activates nothing: this stand-in has no licensed engine, so activation never succeeds, whatever
 * the licence type and key, and the Document stand-in refuses what Radaee refuses unlicensed.
 */
package com.radaee.pdf;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

public class Global {
    public static boolean debug_mode = false;
    /** Folder for the engine's temporary files, set by Init. */
    public static String tmp_path;
    /** View mode of a reader: 0 vertical, 3, 4 and 6 dual pages. */
    public static int def_view = 0;
    public static int inkColor = 0xFF000000;
    public static float inkWidth = 2;
    public static int textColor = 0xFF000000;
    public static int dateColor = 0xFF000000;
    public static int checkColor = 0xFF000000;
    public static int circleColor = 0xFF000000;

    /** Prepares the temporary folder; returns false, as no licence is activated. */
    public static boolean Init(Context context) {
        File tmp = new File(context.getCacheDir(), "rdtmp");
        tmp.mkdirs();
        tmp_path = tmp.getPath();
        return false;
    }

    /** As Init(Context): the licence type, company, e-mail and key activate nothing here. */
    public static boolean Init(ContextWrapper context, int licenseType, String company, String email, String key) {
        return Init(context);
    }

    public static float sqrtf(float value) {
        return (float) Math.sqrt(value);
    }

    /** Deletes the files in the temporary folder. */
    public static void RemoveTmp() {
        File[] files = tmp_path == null ? null : new File(tmp_path).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
