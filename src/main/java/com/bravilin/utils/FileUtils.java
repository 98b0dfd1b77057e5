/*
 * Helpers that format byte counts, delete files without raising errors, copy a content or URL
 * source into app-private storage, and overwrite a file with text.
 */
package com.bravilin.utils;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class FileUtils {
	private static final String TAG = FileUtils.class.getSimpleName();

	/**
	 * 
	 * @param bytes size of file in bytes
	 * @param si if true measures it at SI units of 1000 bytes
	 */
	
	public static String humanReadableByteCount(long bytes, boolean si) {
	    // Below one unit the raw count is returned; otherwise exp picks the prefix. With si false,
	    // 1536 gives exp 1, prefix "Ki" and "1.5 KiB"; with si true it gives "1.5 KB", and 999
	    // stays "999 B".
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = ("KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    // String.format uses the default locale, so the decimal separator may be a comma.
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
	
	/**
	 * A null or missing file is ignored; a failed delete is only logged and any Throwable is
	 * printed, so callers never see an error.
	 */
	public static void deleteFile(File file) {
		try {
			if(file != null && file.exists()) {
				boolean deleted = file.delete();
				if(!deleted) Log.w(TAG, "Unable delete file " + file.getName());
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
    }
	
	 public static File downloadFile(Context context, Uri uri) {
        if(uri == null) {
            return null;
        }

        File dirForUnencryptedFiles = context.getFilesDir();
        String extension = "";

        InputStream input = null;
        OutputStream output = null;

        try {
            if (uri.toString().startsWith("content://")) {
                String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
                extension = ext != null ? "." + ext : "";
                input = context.getContentResolver().openInputStream(uri);
            } else {
                extension = UriPathUtils.getExtension(uri.toString());
                URL url = new URL(uri.toString());
                input = url.openStream();
            }

            String fileName = (MediaUtils.getNewMediaFileName() + extension);
            File file = new File(dirForUnencryptedFiles, fileName);
            if (input != null) {
                output = new FileOutputStream(file);

                byte[] cbuf = new byte[1024];
                int len;
                while ((len = input.read(cbuf)) != -1) {
                    output.write(cbuf, 0, len);
                }
            }
            return file;
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    Log.e(TAG, ex.toString());
                }
            }
            if (null != output) {
                try {
                    output.flush();
                    output.close();
                } catch (IOException ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        }

        return null;
    }

    public static boolean writeToFile(File file, String textData) {
        try {
            // Existing content is overwritten; errors are logged and reported as false.
            file.createNewFile();
            // FileWriter encodes with the platform default charset, and the finally block closes
            // it even when write throws.
            FileWriter writer = new FileWriter(file);
            try {
                writer.write(textData);
                writer.flush();
            } finally {
                writer.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "File write failed: " + e.toString());
            return false;
        }
    }
}
