/*
 * Checks a JSON string against a schema read from the app's assets by passing both texts to a
 * native validator. The native libraries load lazily, on the first call that gets past the asset
 * read. Once loading fails, every later call returns true without reading the asset.
 */
package com.bravilin.json;

import android.content.Context;
import android.content.res.AssetManager;

import com.bravilin.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Validates JSON data against schema.
 */
public class JSONSchemaValidator {
	public static final String TAG = "JSONSchemaValidator";
	
	private static boolean isNativeLibraryLoaded = false;
	private static boolean isNativeLibraryCorrupted = false;
	
	/**
	 * Catches Throwable because a failed System.loadLibrary throws UnsatisfiedLinkError, which is
	 * an Error. A failure is never retried.
	 */
	private static boolean loadNativeLibrary() {
		if (!isNativeLibraryLoaded && !isNativeLibraryCorrupted) {
			try {
				System.loadLibrary("c++_shared");
				System.loadLibrary("json-schema-validator");
				isNativeLibraryLoaded = true;
			} catch (Throwable e) {
			    Log.e(TAG, "Cannot load json-schema-validator native library", e);
			    isNativeLibraryCorrupted = true;
			}
		}
		return isNativeLibraryLoaded;
	}
	
	public static boolean validate(String json, String schemaFile, Context ctx) {
		try {
			if (isNativeLibraryCorrupted) return true;  // consider message valid to process it further
			AssetManager assetManager = ctx.getResources().getAssets();
			InputStream inputStream = assetManager.open(schemaFile);
			if (inputStream == null) {
				Log.e(TAG, "Cannot find schema resource for enum value: " + schemaFile);
				return false;
			}
			String jsonSchema = convertStreamToString(inputStream);
			if (loadNativeLibrary()) {
				// A result above zero means invalid, and zero or below counts as valid, so 1 gives
				// false and 0 gives true.
				short res = validateSchema(jsonSchema, json);
				if (res > 0) {
					Log.e(TAG, "Validation error");
					return false;
				} else {
					return true; 
				}
			} else {
				return true;  // consider message valid to process it further
			}
		} catch (Exception e) {
			// Any exception ends here and yields false, including the one AssetManager.open throws
			// for a missing asset.
			Log.e(TAG, "Error: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Lines ending in CRLF or LF are rejoined with single LF characters and no trailing one, so
	 * "a", CRLF, "b", LF becomes "a", LF, "b". A read error returns the text read so far.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 2048);
		StringBuilder sb = new StringBuilder();

		String line;
		try {
			while ((line = reader.readLine()) != null) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return sb.toString();
	}
	
	private static native short validateSchema(String schemaPath, String jsonPath);
}
