/*
 * Collects diagnostic logs. writeLog dumps the current logcat buffer, preceded by a line of device
 * build properties, into the private file android_log.txt. getLogFile describes that same file as
 * a plain-text MediaFile. getLog instead reads log.txt from the files directory and returns it as
 * one string through convertStreamToString. The two file names differ, so what writeLog produces
 * is not what getLog returns.
 */
package com.bravilin.utils;

import android.content.Context;
import android.os.Build;

import com.bravilin.models.qliqconnect.MediaFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LogUtils {
    private static final String TAG = LogUtils.class.getSimpleName();

    public static final String LOG_FILE_NAME = "log.txt";
    public static final String LOG_ANDROID_NAME = "android_log.txt";


    public static void writeLog(Context ctx) {
        try {
            // "-d" dumps the buffer and exits, so the readLine loop below reaches end of stream.
            // "-v time" adds timestamps to each line.
            Process pr = Runtime.getRuntime().exec("logcat -v time -d");
            BufferedReader bReader = new BufferedReader(new InputStreamReader(pr.getInputStream()));

            FileOutputStream output = null;
            try {
                // MODE_PRIVATE replaces any earlier dump instead of appending to it.
                output = ctx.openFileOutput(LOG_ANDROID_NAME, Context.MODE_PRIVATE);
                // The header has no trailing newline, so the first logcat line continues on the
                // same line.
                output.write(addFullDeviceInfo().getBytes());
                String line;
                while ((line = bReader.readLine()) != null) {
                    output.write((line + "\n").getBytes());
                }
                Log.i(TAG, "Log file was dumped to file");
            } catch (IOException e) {
                Log.w(TAG, "Error writing data to log file", e);
            } finally {
                // Finish up.
                output.flush();
                output.close();
            }
            bReader.close();
        } catch (Throwable e) {
            Log.w(TAG, "Error writing log from logcat", e);
        }
    }


    /**
     * Produces "KEY value " pairs separated by spaces. The UNKNOWN entry is a fixed literal, not a
     * build property.
     */
    private static String addFullDeviceInfo() {
        String buildInfo = "";

        buildInfo += "RELEASE " + Build.VERSION.RELEASE + " ";

        buildInfo += "DEVICE " + Build.DEVICE + " ";

        buildInfo += "MODEL " + Build.MODEL + " ";

        buildInfo += "PRODUCT " + Build.PRODUCT + " ";

        buildInfo += "BRAND " + Build.BRAND + " ";

        buildInfo += "DISPLAY " + Build.DISPLAY + " ";

        buildInfo += "CPU_ABI " + Build.CPU_ABI + " ";

        buildInfo += "CPU_ABI2 " + Build.CPU_ABI2 + " ";

        buildInfo += "UNKNOWN " + "unknown" + " ";

        buildInfo += "HARDWARE " + Build.HARDWARE + " ";

        buildInfo += "ID " + Build.ID + " ";

        buildInfo += "MANUFACTURER " + Build.MANUFACTURER + " ";

        buildInfo += "SERIAL " + Build.SERIAL + " ";

        buildInfo += "USER " + Build.USER + " ";

        buildInfo += "HOST " + Build.HOST + " ";

        return buildInfo;
    }

    /**
     * Reads the log file and returns it as a string.
     *
     * @return A string containing the log file contents
     */
    public static String getLog(Context ctx) {
        String log = null;
        InputStream is = null;
        try {
            is = new FileInputStream(ctx.getFilesDir().getAbsolutePath() + File.separator + LOG_FILE_NAME);
            log = convertStreamToString(is);
            is.close();
        } catch (IOException e) {
            Log.w(TAG, "Error reading log", e);
        }
        return log;
    }


    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 2048);
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // The separator goes only between lines, so "a\nb\n" comes back as "a\nb".
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // This closes the caller's stream, so getLog's own close afterwards is a second
                // close.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }


    public static MediaFile getLogFile(Context ctx) {
        MediaFile mediaFile = new MediaFile();
        mediaFile.filePath = ctx.getFilesDir().getAbsolutePath() + File.separator + LOG_ANDROID_NAME;
        mediaFile.mimeType = "text/plain";
        return mediaFile;
    }
}
