package com.bravilin.qx.web;

import android.content.ContentValues;
import android.database.Cursor;

import com.bravilin.utils.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a ChangeNotificationProcessor held: the listener, and the queue of change notifications in
 * the change_notification table. Each CN that arrives over SIP ({"Type","Command","Subject","Data"},
 * or a "bulk-cn" whose Data is an array of them) is saved there, and once the session has started
 * they go to the listener one at a time, oldest first. The listener answers each with
 * onProcessingFinished: a network error or a server failure (5xx) leaves the CN first in the queue,
 * to be tried again when the next CN arrives, the network comes back or a session starts; any other
 * outcome, or a CN the listener does not take, removes it and hands out the next.
 */
final class ChangeNotificationProcessorImpl {
  private static final String TAG = "ChangeNotificationProcessor";

  /** Saving and dispatching run here, one task at a time. */
  private static final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
    Thread t = new Thread(runnable, TAG);
    t.setDaemon(true);
    return t;
  });

  /** The newest processor: the one that network changes resume. */
  static volatile ChangeNotificationProcessorImpl current;

  private ChangeNotificationListener listener;
  private boolean sessionStarted;
  /** The CN the listener holds; 0 when none. */
  private int processingId;

  ChangeNotificationProcessorImpl() {
    current = this;
  }

  void setListener(ChangeNotificationListener changeNotificationListener) {
    thread.execute(() -> listener = changeNotificationListener);
  }

  void onSessionStarted() {
    thread.execute(() -> {
      sessionStarted = true;
      processOne();
    });
  }

  void onNetworkChanged(boolean connected) {
    if (connected) thread.execute(this::processOne);
  }

  void onSipMessage(String json) {
    thread.execute(() -> {
      try {
        JSONObject message = new JSONObject(json);
        if ("bulk-cn".equals(message.optString("Command"))) {
          JSONArray changeNotifications = message.getJSONArray("Data");
          for (int i = 0; i < changeNotifications.length(); i++) save(changeNotifications.getJSONObject(i));
        } else {
          save(message);
        }
      } catch (JSONException | RuntimeException e) {
        Log.e(TAG, "Cannot save change notification", e);
      }
      processOne();
    });
  }

  /** status: 0 or an HTTP status, or a negative network error; -1 is a failure of the app's own. */
  void onProcessingFinished(int id, int status) {
    thread.execute(() -> {
      if (id != processingId) return;
      processingId = 0;
      if (status < -1 || status >= 500) return;
      delete(id);
      processOne();
    });
  }

  private static void save(JSONObject changeNotification) {
    JSONObject data = changeNotification.optJSONObject("Data");
    if (data == null) data = new JSONObject();
    ContentValues values = new ContentValues();
    values.put("type", changeNotification.optString("Subject"));
    values.put("qliq_id", data.optString("qliq_id"));
    values.put("json", data.toString());
    values.put("received_at", System.currentTimeMillis() / 1000);
    Database.get().insert("change_notification", null, values);
  }

  private static void delete(int id) {
    Database.get().delete("change_notification", "id = ?", new String[]{String.valueOf(id)});
  }

  private void processOne() {
    while (sessionStarted && listener != null && processingId == 0 && Database.isOpen()) {
      String type, qliqId, json;
      try (Cursor c = Database.get().rawQuery("SELECT id, type, qliq_id, json FROM change_notification ORDER BY id LIMIT 1", null)) {
        if (!c.moveToFirst()) return;
        processingId = c.getInt(0);
        type = c.getString(1);
        qliqId = c.getString(2);
        json = c.getString(3);
      }
      boolean taken;
      try {
        taken = listener.onChangeNotificationReceived(processingId, type, qliqId, json);
      } catch (RuntimeException e) {
        Log.e(TAG, "Change notification " + processingId + " failed", e);
        taken = false;
      }
      if (taken) return;
      delete(processingId);
      processingId = 0;
    }
  }
}
