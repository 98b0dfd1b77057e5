package com.bravilin.qx.web;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.bravilin.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * What MediaFileManager held: where encrypted media files and their decrypted copies live. It
 * downloads a media file from the file server (get_file), decrypts it and removes it.
 */
final class MediaFileManagerImpl {
  static volatile String mediaFilesDirPath = "";
  static volatile String decryptedDirPath = "";

  private MediaFileManagerImpl() {
  }

  static void onUserSessionStarted() {
    new File(mediaFilesDirPath).mkdirs();
    new File(decryptedDirPath).mkdirs();
  }

  /**
   * Fetches the file named by the media file's url into its encrypted path; the callback gets the
   * media file's id and "" or the error text.
   */
  static boolean download(final MediaFileImpl file, final MediaFileManager.ResultCallback callback) {
    if (!file.isCanDownload()) return false;
    final String path = file.encryptedFilePath.isEmpty() ? mediaFilesDirPath + "/" + UUID.randomUUID() : file.encryptedFilePath;
    JSONObject data = new JSONObject(Collections.singletonMap("file_name", file.url));
    WebServices.post(WebClient.ServerType.FileServer, "get_file", data, path, (error, message) -> {
      if (!error.isError()) {
        file.encryptedFilePath = path;
        file.updatePath("encrypted_file_path", path);
      }
      callback.run(file.databaseId, error.toString());
    });
    return true;
  }

  /** Writes the decrypted copy into the decrypted directory, in a folder of the media file's own. */
  static boolean decrypt(MediaFileImpl file) {
    if (!file.isCanDecrypt()) return false;
    File decrypted = new File(decryptedDirPath + "/" + file.databaseId, file.fileName.isEmpty() ? "file" : file.fileName);
    decrypted.getParentFile().mkdirs();
    if (!crypt(Cipher.DECRYPT_MODE, file.key, file.encryptedFilePath, decrypted)) return false;
    file.decryptedFilePath = decrypted.getPath();
    file.updatePath("decrypted_file_path", file.decryptedFilePath);
    return true;
  }

  /** Writes an encrypted copy of the original file into the media files directory, under a new key. */
  static boolean encrypt(MediaFileImpl file) {
    byte[] key = new byte[32];
    byte[] iv = new byte[16];
    SecureRandom random = new SecureRandom();
    random.nextBytes(key);
    random.nextBytes(iv);
    file.key = Base64.encodeToString(key, Base64.NO_WRAP) + "|" + Base64.encodeToString(iv, Base64.NO_WRAP);
    File encrypted = new File(mediaFilesDirPath, UUID.randomUUID().toString());
    encrypted.getParentFile().mkdirs();
    file.encryptedFilePath = encrypted.getPath();
    return crypt(Cipher.ENCRYPT_MODE, file.key, file.originalFilePath, encrypted);
  }

  /** AES-256-CBC with the "key|iv" given; a partly written file is removed. */
  private static boolean crypt(int mode, String keyAndIv, String from, File to) {
    String[] parts = keyAndIv.split("\\|");
    try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(mode, new SecretKeySpec(Base64.decode(parts[0], Base64.DEFAULT), "AES"),
          new IvParameterSpec(Base64.decode(parts[1], Base64.DEFAULT)));
      byte[] buffer = new byte[4096];
      int count;
      while ((count = in.read(buffer)) != -1) {
        byte[] output = cipher.update(buffer, 0, count);
        if (output != null) out.write(output);
      }
      out.write(cipher.doFinal());
    } catch (Exception e) {
      Log.e("qxlib", "Cannot " + (mode == Cipher.ENCRYPT_MODE ? "encrypt " : "decrypt ") + from, e);
      to.delete();
      return false;
    }
    return true;
  }

  /**
   * Removes the upload with its events; its media file, files and row go too unless another
   * upload still shares it. The notifier's subscribers are told.
   */
  static boolean remove(MediaFileUploadImpl upload) {
    SQLiteDatabase db = Database.get();
    String[] uploadId = {String.valueOf(upload.databaseId)};
    db.delete("media_file_upload_event", "upload_id = ?", uploadId);
    db.delete("media_file_upload", "id = ?", uploadId);
    MediaFileImpl file = upload.mediaFile;
    String[] fileId = {String.valueOf(file.databaseId)};
    if (DatabaseUtils.queryNumEntries(db, "media_file_upload", "media_file_id = ?", fileId) == 0) {
      new File(file.encryptedFilePath).delete();
      new File(file.decryptedFilePath).delete();
      db.delete("media_file", "id = ?", fileId);
    }
    upload.notifySubscribers(MediaFileUploadSubscriber.Event.DeletedMediaFileUploadEvent);
    return true;
  }
}
