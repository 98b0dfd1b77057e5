package com.bravilin.qx.web;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * What a MediaFile held: a row of the media_file table. key is the AES "key|iv" (Base64) the
 * encrypted file was made with; timestamp is in seconds.
 */
final class MediaFileImpl {
  int databaseId;
  String fileName = "";
  String mime = "";
  String key = "";
  String thumbnail = "";
  String url = "";
  String encryptedFilePath = "";
  String decryptedFilePath = "";
  String originalFilePath = "";
  long timestamp;

  /** An empty MediaFile (databaseId 0) when there is no such row. */
  static MediaFileImpl selectOneWithId(int id) {
    MediaFileImpl file = new MediaFileImpl();
    try (Cursor c = Database.get().rawQuery("SELECT * FROM media_file WHERE id = ?", new String[]{String.valueOf(id)})) {
      if (c.moveToFirst()) {
        file.databaseId = id;
        file.fileName = text(c, "file_name");
        file.mime = text(c, "mime");
        file.key = text(c, "encryption_key");
        file.thumbnail = text(c, "thumbnail");
        file.url = text(c, "url");
        file.encryptedFilePath = text(c, "encrypted_file_path");
        file.decryptedFilePath = text(c, "decrypted_file_path");
        file.originalFilePath = text(c, "original_file_path");
        file.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
      }
    }
    return file;
  }

  /** Stores this media file as a new row. */
  void insert() {
    ContentValues values = new ContentValues();
    values.put("file_name", fileName);
    values.put("mime", mime);
    values.put("thumbnail", thumbnail);
    values.put("url", url);
    values.put("encryption_key", key);
    values.put("encryption_method", "aes-256-cbc");
    values.put("encrypted_file_path", encryptedFilePath);
    values.put("original_file_path", originalFilePath);
    values.put("timestamp", timestamp);
    databaseId = (int) Database.get().insert("media_file", null, values);
  }

  private static String text(Cursor c, String column) {
    String value = c.getString(c.getColumnIndexOrThrow(column));
    return value == null ? "" : value;
  }

  /** Stores one path column of this row. */
  void updatePath(String column, String path) {
    Database.get().execSQL("UPDATE media_file SET " + column + " = ? WHERE id = ?", new Object[]{path, databaseId});
  }

  /** The decrypted file, else the original one, else "". */
  String filePathForView() {
    if (exists(decryptedFilePath)) return decryptedFilePath;
    return exists(originalFilePath) ? originalFilePath : "";
  }

  boolean isCanView() {
    return !filePathForView().isEmpty();
  }

  boolean isCanDecrypt() {
    return exists(encryptedFilePath) && !key.isEmpty();
  }

  boolean isCanDownload() {
    return !url.isEmpty();
  }

  String timestampToUiText() {
    return timeText(timestamp);
  }

  /** A time in seconds as the lists show it; "" for none. */
  static String timeText(long seconds) {
    return seconds == 0 ? "" : new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.getDefault()).format(new Date(seconds * 1000));
  }

  static boolean exists(String path) {
    return !TextUtils.isEmpty(path) && new File(path).exists();
  }
}
