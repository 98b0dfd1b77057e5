package com.bravilin.qx.web;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import com.bravilin.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

/**
 * What an UploadToQliqStorTask did. A media file (or a conversation, written out as RTF) becomes
 * an upload: an encrypted copy under a new AES key, which goes along encrypted for the qliqSTOR's
 * RSA public key. It is posted to the file server with its target: to the EMR through
 * upload_to_emr, else through upload_to_qliq_stor (where a fax target has qliqSTOR send a fax).
 * The callback hears whether the file got there; what qliqSTOR made of it comes later as a
 * qliqstor-upload-status change notification {"upload_uuid","status","message"}.
 */
final class UploadToQliqStorTaskImpl {
  /** What an UploadParams held: upload_uuid, qliqstor_qliq_id and qliqstor_device_uuid, with an EMR or a fax target. */
  static final class Params extends Row {
    Row emr;
    Row fax;
  }

  /** The statuses a qliqstor-upload-status notification reports, and the upload statuses they give. */
  private static final List<String> REPORTED = Arrays.asList("success", "third_party_success", "target_not_found",
      "temporary_failure", "permanent_failure", "third_party_failure");
  private static final int[] STATUS_OF_REPORTED = {MediaFileUploadImpl.FINAL_PROCESSING_SUCCESSFUL, MediaFileUploadImpl.THIRD_PARTY_SUCCESS,
      MediaFileUploadImpl.TARGET_NOT_FOUND, MediaFileUploadImpl.TEMPORARY_FAILURE, MediaFileUploadImpl.PERMANENT_FAILURE,
      MediaFileUploadImpl.THIRD_PARTY_FAILURE};

  /** Encrypting and writing files run here, off the caller's thread. */
  private static final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
    Thread t = new Thread(runnable, "UploadToQliqStorTask");
    t.setDaemon(true);
    return t;
  });

  private UploadToQliqStorTaskImpl() {
  }

  static void uploadFile(Params params, String filePath, String displayName, String thumbnail, String publicKey,
                         UploadToQliqStorWebService.ResultCallback callback) {
    thread.execute(() -> {
      MediaFileImpl file = new MediaFileImpl();
      file.fileName = TextUtils.isEmpty(displayName) ? new File(filePath).getName() : displayName;
      String mime = URLConnection.guessContentTypeFromName(file.fileName);
      file.mime = mime == null ? "application/octet-stream" : mime;
      file.thumbnail = thumbnail == null ? "" : thumbnail;
      file.originalFilePath = filePath;
      file.timestamp = System.currentTimeMillis() / 1000;
      boolean encrypted = MediaFileManagerImpl.encrypt(file);
      file.insert();
      MediaFileUploadImpl upload = new MediaFileUploadImpl();
      upload.mediaFile = file;
      upload.uploadUuid = params.text("upload_uuid");
      upload.qliqStorQliqId = params.text("qliqstor_qliq_id");
      upload.shareType = params.emr != null ? MediaFileUploadImpl.EMR : params.fax != null ? MediaFileUploadImpl.FAX : MediaFileUploadImpl.QLIQ_STOR;
      try {
        JSONObject target = new JSONObject();
        if (!params.text("qliqstor_device_uuid").isEmpty()) target.put("qliqstor_device_uuid", params.text("qliqstor_device_uuid"));
        if (params.emr != null) target.put("emr", params.emr.json());
        if (params.fax != null) target.put("fax", params.fax.json());
        upload.targetJson = target.toString();
      } catch (JSONException e) {
        throw new IllegalStateException(e);
      }
      upload.insert();
      if (encrypted) {
        send(upload, publicKey, callback);
      } else {
        fail(upload, QliqWebErrorImpl.applicationError("Cannot encrypt " + filePath), callback);
      }
    });
  }

  /** Uploads the conversation's messages as an RTF document named after its subject. */
  static void uploadConversation(Params params, String conversationUuid, String publicKey, UploadToQliqStorWebService.ResultCallback callback) {
    thread.execute(() -> {
      File rtf;
      try {
        rtf = writeRtf(conversationUuid);
      } catch (IOException | RuntimeException e) {
        Log.e("qxlib", "Cannot export conversation " + conversationUuid, e);
        callback.run(new QliqWebError(Handles.add(QliqWebErrorImpl.applicationError("Cannot export the conversation")), true));
        return;
      }
      uploadFile(params, rtf.getPath(), rtf.getName(), null, publicKey, callback);
    });
  }

  static void reupload(MediaFileUploadImpl upload, String publicKey, UploadToQliqStorWebService.ResultCallback callback) {
    thread.execute(() -> send(upload, publicKey, callback));
  }

  /** Sets the status that qliqSTOR reports for one of this user's uploads. */
  static void processChangeNotification(String payloadJson) {
    try {
      JSONObject payload = new JSONObject(payloadJson);
      MediaFileUploadImpl upload = MediaFileUploadImpl.selectOneWithUuid(payload.getString("upload_uuid"));
      int reported = REPORTED.indexOf(payload.optString("status"));
      if (upload != null && reported >= 0) upload.setStatus(STATUS_OF_REPORTED[reported], payload.optString("message"));
    } catch (JSONException e) {
      Log.e("qxlib", "Cannot read qliqstor-upload-status " + payloadJson, e);
    }
  }

  /** The qliqSTORs of a group, or of the groups of a user. */
  static List<String> qliqStorsForQliqId(String qliqId) {
    List<String> qliqStors = new ArrayList<>();
    try (Cursor c = Database.get().rawQuery("SELECT DISTINCT qliq_id FROM group_qliqstor WHERE group_qliq_id = ?"
        + " OR group_qliq_id IN (SELECT group_qliq_id FROM user_group WHERE user_qliq_id = ?)", new String[]{qliqId, qliqId})) {
      while (c.moveToNext()) qliqStors.add(c.getString(0));
    }
    return qliqStors;
  }

  /** Without the qliqSTOR's public key, it is fetched first (get_contact_pubkey). */
  private static void send(MediaFileUploadImpl upload, String publicKey, UploadToQliqStorWebService.ResultCallback callback) {
    if (TextUtils.isEmpty(publicKey)) {
      JSONObject data = new JSONObject(Collections.singletonMap("qliq_id", upload.qliqStorQliqId));
      WebServices.post(WebClient.ServerType.RegularServer, "get_contact_pubkey", data, null, (error, message) -> {
        String key = error.isError() ? "" : message.optJSONObject("Data").optString("public_key");
        if (key.isEmpty()) fail(upload, error.isError() ? error : QliqWebErrorImpl.applicationError("No public key for qliqSTOR"), callback);
        else send(upload, key, callback);
      });
      return;
    }
    MediaFileImpl file = upload.mediaFile;
    JSONObject data;
    try {
      data = new JSONObject(upload.targetJson)
          .put("upload_uuid", upload.uploadUuid)
          .put("qliqstor_qliq_id", upload.qliqStorQliqId)
          .put("file_name", file.fileName)
          .put("mime", file.mime)
          .put("size", new File(file.originalFilePath).length())
          .put("thumbnail", file.thumbnail)
          .put("encryption_method", "aes-256-cbc")
          .put("encrypted_key", encryptForPublicKey(file.key, publicKey));
    } catch (Exception e) {
      fail(upload, QliqWebErrorImpl.applicationError("Cannot encrypt the key for qliqSTOR: " + e.getMessage()), callback);
      return;
    }
    upload.setStatus(MediaFileUploadImpl.UPLOADING, "");
    String service = upload.shareType == MediaFileUploadImpl.EMR ? "upload_to_emr" : "upload_to_qliq_stor";
    WebServices.postMultipart(WebClient.ServerType.FileServer, service, data, "application/octet-stream", file.encryptedFilePath, (error, message) -> {
      if (error.isError()) {
        fail(upload, error, callback);
        return;
      }
      file.url = message.optJSONObject("Data").optString("saved_file_name");
      file.updatePath("url", file.url);
      // qliqSTOR's report may have come first.
      if (MediaFileUploadImpl.selectOneWithId(upload.databaseId).status == MediaFileUploadImpl.UPLOADING) {
        upload.setStatus(MediaFileUploadImpl.UPLOADED_TO_CLOUD, "");
      }
      callback.run(new QliqWebError(Handles.add(error), true));
    });
  }

  private static void fail(MediaFileUploadImpl upload, QliqWebErrorImpl error, UploadToQliqStorWebService.ResultCallback callback) {
    upload.setStatus(MediaFileUploadImpl.CLOUD_FAILED, error.toString());
    callback.run(new QliqWebError(Handles.add(error), true));
  }

  /** RSA with PKCS#1 padding, for a PEM public key; Base64. */
  private static String encryptForPublicKey(String text, String publicKeyPem) throws Exception {
    byte[] der = Base64.decode(publicKeyPem.replaceAll("-----[^-]*-----|\\s", ""), Base64.DEFAULT);
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)));
    return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
  }

  /** The conversation's subject, then each message with its sender and time, oldest first. */
  private static File writeRtf(String conversationUuid) throws IOException {
    String subject = "Conversation";
    try (Cursor c = Database.get().rawQuery("SELECT subject FROM conversation WHERE conversation_uuid = ?", new String[]{conversationUuid})) {
      if (c.moveToFirst() && !TextUtils.isEmpty(c.getString(0))) subject = c.getString(0);
    }
    StringBuilder rtf = new StringBuilder("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Helvetica;}}\n{\\b ").append(rtf(subject)).append("}\\par\\par\n");
    DateFormat format = DateFormat.getDateTimeInstance();
    try (Cursor c = Database.get().rawQuery("SELECT m.timestamp, m.message, m.from_qliq_id, u.first_name, u.last_name FROM message m"
        + " JOIN conversation v ON v.id = m.conversation_id LEFT JOIN qliq_user u ON u.qliq_id = m.from_qliq_id"
        + " WHERE v.conversation_uuid = ? AND m.deleted = 0 ORDER BY m.timestamp, m.id", new String[]{conversationUuid})) {
      while (c.moveToNext()) {
        String sender = c.isNull(3) ? c.getString(2) : (c.getString(3) + " " + c.getString(4)).trim();
        rtf.append("{\\b ").append(rtf(sender)).append("} ").append(rtf(format.format(new Date(c.getLong(0) * 1000)))).append("\\par\n")
            .append(rtf(c.getString(1))).append("\\par\\par\n");
      }
    }
    File file = new File(SessionImpl.INSTANCE.temporaryDirPath, subject.replaceAll("[^\\w .-]", "_") + ".rtf");
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      out.write(rtf.append("}").toString().getBytes(StandardCharsets.US_ASCII));
    }
    return file;
  }

  /** Text as RTF: control characters escaped, lines broken, and what is not ASCII as \\uN. */
  private static String rtf(String text) {
    StringBuilder out = new StringBuilder();
    for (char ch : (text == null ? "" : text).toCharArray()) {
      if (ch == '\\' || ch == '{' || ch == '}') out.append('\\').append(ch);
      else if (ch == '\n') out.append("\\line ");
      else if (ch < 128) out.append(ch);
      else out.append("\\u").append((int) (short) ch).append('?');
    }
    return out.toString();
  }
}
