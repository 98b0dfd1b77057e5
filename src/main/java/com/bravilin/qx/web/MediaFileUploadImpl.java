/*
 * Loads and stores uploads of media files. select builds each upload from a media_file_upload row
 * plus its media_file row, and insert stores a new upload as pending. setStatus writes each later
 * status, adds an event row through addEvent, and then calls every subscriber with the upload's
 * id. The status and event constants are the numbers kept in the status and type columns.
 * EVENT_OF_STATUS and STATUS_TEXT are indexed by status, so a status outside 0..10 throws there.
 */
package com.bravilin.qx.web;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What a MediaFileUpload held: a row of media_file_upload with the media file it shares. Every
 * change of status is kept as a row of media_file_upload_event and told to the subscribers of
 * MediaFileUploadNotifier. targetJson holds what the upload is sent with besides the file: the
 * qliqSTOR device and the EMR or fax target.
 */
final class MediaFileUploadImpl {
  // MediaFileUpload.ShareType
  static final int QLIQ_STOR = 1, EMR = 2, FAX = 3;
  // MediaFileUpload.OnClientStatus, in its order
  static final int PENDING = 1, UPLOADING = 2, CLOUD_FAILED = 3, UPLOADED_TO_CLOUD = 4, FINAL_PROCESSING_SUCCESSFUL = 5,
      TEMPORARY_FAILURE = 6, TARGET_NOT_FOUND = 7, PERMANENT_FAILURE = 8, THIRD_PARTY_SUCCESS = 9, THIRD_PARTY_FAILURE = 10;
  // MediaFileUploadEvent.Type, in its order
  static final int CREATED_EVENT = 1, STARTED_EVENT = 3, CLOUD_FAILED_EVENT = 4, CLOUD_SUCCEEDED_EVENT = 5,
      QLIQ_STOR_FAILED_EVENT = 6, QLIQ_STOR_SUCCEEDED_EVENT = 7, THIRD_PARTY_FAILED_EVENT = 8, THIRD_PARTY_SUCCEEDED_EVENT = 9;
  /**
   * Indexed by status. The three qliqSTOR failures, TEMPORARY_FAILURE, TARGET_NOT_FOUND and
   * PERMANENT_FAILURE (6, 7, 8), all record QLIQ_STOR_FAILED_EVENT (6). Index 0 has no status and
   * maps to 0.
   */
  private static final int[] EVENT_OF_STATUS = {0, CREATED_EVENT, STARTED_EVENT, CLOUD_FAILED_EVENT, CLOUD_SUCCEEDED_EVENT,
      QLIQ_STOR_SUCCEEDED_EVENT, QLIQ_STOR_FAILED_EVENT, QLIQ_STOR_FAILED_EVENT, QLIQ_STOR_FAILED_EVENT,
      THIRD_PARTY_SUCCEEDED_EVENT, THIRD_PARTY_FAILED_EVENT};
  /**
   * Eleven entries for statuses 0..10. Index 0 is what an upload that was never stored reads,
   * since its status is still 0.
   */
  private static final String[] STATUS_TEXT = {"Unknown", "Pending", "Uploading", "Upload failed", "Uploaded to cloud",
      "Completed", "Temporary qliqSTOR error", "Target not found", "qliqSTOR error", "Delivered", "Delivery failed"};

  /** The subscribers of MediaFileUploadNotifier. */
  static final List<MediaFileUploadSubscriber> subscribers = new CopyOnWriteArrayList<>();

  /**
   * Stays 0 for an upload that is not stored; selectOneWithId returns one like that when no row is
   * found.
   */
  int databaseId;
  String uploadUuid = "";
  String qliqStorQliqId = "";
  int shareType;
  int status;
  String statusMessage = "";
  /**
   * Defaults to an empty JSON object so that send can still parse it when no target was given.
   */
  String targetJson = "{}";
  MediaFileImpl mediaFile = new MediaFileImpl();

  /** An empty upload (databaseId 0) when there is no such row. */
  static MediaFileUploadImpl selectOneWithId(int id) {
    List<MediaFileUploadImpl> uploads = select("id = ?", String.valueOf(id), 0, 1);
    return uploads.isEmpty() ? new MediaFileUploadImpl() : uploads.get(0);
  }

  static MediaFileUploadImpl selectOneWithUuid(String uuid) {
    List<MediaFileUploadImpl> uploads = select("upload_uuid = ?", uuid, 0, 1);
    // Unlike selectOneWithId this gives null for no row, so processChangeNotification checks for
    // null before setting a status.
    return uploads.isEmpty() ? null : uploads.get(0);
  }

  /** In the order they were made. */
  static List<MediaFileUploadImpl> selectWithShareType(int shareType, int offset, int limit) {
    return select("share_type = ?", String.valueOf(shareType), offset, limit);
  }

  static int countWithShareType(int shareType) {
    return (int) DatabaseUtils.queryNumEntries(Database.get(), "media_file_upload", "share_type = ?", new String[]{String.valueOf(shareType)});
  }

  private static List<MediaFileUploadImpl> select(String where, String arg, int offset, int limit) {
    List<MediaFileUploadImpl> uploads = new ArrayList<>();
    // where is pasted into the SQL and must hold exactly one ?, which arg fills; limit and offset
    // bind the next two. For example, offset 20 with limit 20 reads the 21st to 40th uploads by
    // id.
    try (Cursor c = Database.get().rawQuery("SELECT * FROM media_file_upload WHERE " + where + " ORDER BY id LIMIT ? OFFSET ?",
        new String[]{arg, String.valueOf(limit), String.valueOf(offset)})) {
      while (c.moveToNext()) {
        MediaFileUploadImpl upload = new MediaFileUploadImpl();
        upload.databaseId = c.getInt(c.getColumnIndexOrThrow("id"));
        upload.uploadUuid = c.getString(c.getColumnIndexOrThrow("upload_uuid"));
        upload.qliqStorQliqId = c.getString(c.getColumnIndexOrThrow("qliqstor_qliq_id"));
        upload.shareType = c.getInt(c.getColumnIndexOrThrow("share_type"));
        upload.status = c.getInt(c.getColumnIndexOrThrow("status"));
        String message = c.getString(c.getColumnIndexOrThrow("status_message"));
        upload.statusMessage = message == null ? "" : message;
        upload.targetJson = c.getString(c.getColumnIndexOrThrow("upload_target_json"));
        // One more query for each upload; a missing media_file row leaves an empty media file with
        // databaseId 0.
        upload.mediaFile = MediaFileImpl.selectOneWithId(c.getInt(c.getColumnIndexOrThrow("media_file_id")));
        uploads.add(upload);
      }
    }
    return uploads;
  }

  /** Stores a new upload, pending, with its Created event. */
  void insert() {
    ContentValues values = new ContentValues();
    values.put("upload_uuid", uploadUuid);
    values.put("qliqstor_qliq_id", qliqStorQliqId);
    values.put("share_type", shareType);
    values.put("media_file_id", mediaFile.databaseId);
    values.put("upload_target_json", targetJson);
    values.put("status", PENDING);
    values.put("timestamp", System.currentTimeMillis() / 1000);
    // databaseId must be set before addEvent, which keys the Created event by it.
    databaseId = (int) Database.get().insert("media_file_upload", null, values);
    // The field mirrors the stored PENDING, so isFailed and statusToUiText agree with the row
    // without reading it again.
    status = PENDING;
    addEvent(CREATED_EVENT, "");
    notifySubscribers(MediaFileUploadSubscriber.Event.CreatedMediaFileUploadEvent);
  }

  /** Stores the status with its event and tells the subscribers. */
  void setStatus(int newStatus, String message) {
    status = newStatus;
    statusMessage = message == null ? "" : message;
    Database.get().execSQL("UPDATE media_file_upload SET status = ?, status_message = ? WHERE id = ?",
        new Object[]{status, statusMessage, databaseId});
    // For example, UPLOADED_TO_CLOUD (4) records CLOUD_SUCCEEDED_EVENT (5), which eventText shows
    // as "Uploaded to cloud".
    addEvent(EVENT_OF_STATUS[status], statusMessage);
    notifySubscribers(MediaFileUploadSubscriber.Event.UpdatedMediaFileUploadEvent);
  }

  private void addEvent(int type, String message) {
    ContentValues values = new ContentValues();
    values.put("upload_id", databaseId);
    values.put("type", type);
    values.put("message", message);
    values.put("timestamp", System.currentTimeMillis() / 1000);
    Database.get().insert("media_file_upload_event", null, values);
  }

  void notifySubscribers(MediaFileUploadSubscriber.Event event) {
    // Runs on the caller's thread; the copy-on-write list lets a subscriber add or remove
    // subscribers while this loop runs.
    for (MediaFileUploadSubscriber subscriber : subscribers) subscriber.onMediaFileUploadEvent(event, databaseId);
  }

  /** The events of an upload, oldest first. */
  static List<Row> selectEvents(int uploadId) {
    List<Row> events = new ArrayList<>();
    try (Cursor c = Database.get().rawQuery("SELECT * FROM media_file_upload_event WHERE upload_id = ? ORDER BY id",
        new String[]{String.valueOf(uploadId)})) {
      while (c.moveToNext()) events.add(new Row().with(c));
    }
    return events;
  }

  /**
   * Counts the five failure statuses; PENDING, UPLOADING and the success statuses are not failed.
   */
  boolean isFailed() {
    return status == CLOUD_FAILED || status == TEMPORARY_FAILURE || status == TARGET_NOT_FOUND
        || status == PERMANENT_FAILURE || status == THIRD_PARTY_FAILURE;
  }

  String statusToUiText() {
    // For example, status 3 with the message "timeout" reads "Upload failed: timeout".
    return STATUS_TEXT[status] + (statusMessage.isEmpty() ? "" : ": " + statusMessage);
  }

  /** What an event of this type says for an upload of this share type. */
  static String eventText(int type, int shareType) {
    // QLIQ_STOR, and any other share type, falls back to "third party".
    String target = shareType == EMR ? "EMR" : shareType == FAX ? "fax" : "third party";
    switch (type) {
      case CREATED_EVENT: return "Created";
      // Type 2 has no named constant here; EVENT_OF_STATUS never records it.
      case 2: return "Synced";
      case STARTED_EVENT: return "Upload started";
      case CLOUD_FAILED_EVENT: return "Upload to cloud failed";
      case CLOUD_SUCCEEDED_EVENT: return "Uploaded to cloud";
      case QLIQ_STOR_FAILED_EVENT: return "qliqSTOR failed";
      case QLIQ_STOR_SUCCEEDED_EVENT: return "Stored in qliqSTOR";
      case THIRD_PARTY_FAILED_EVENT: return "Delivery to " + target + " failed";
      case THIRD_PARTY_SUCCEEDED_EVENT: return "Delivered to " + target;
      // An unknown type gives "" rather than throwing.
      default: return "";
    }
  }
}
