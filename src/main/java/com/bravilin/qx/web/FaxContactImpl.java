package com.bravilin.qx.web;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What a FaxContact held: a row of fax_contact. The server keeps the fax contacts of the user's
 * groups and those the user made; get_fax_contacts brings them all into the table, and
 * modify_fax_contacts adds or removes one there and here.
 */
final class FaxContactImpl extends Row {

  String toMultiLineString() {
    List<String> lines = new ArrayList<>();
    if (!text("organization").isEmpty()) lines.add(text("organization"));
    if (!text("contact_name").isEmpty()) lines.add(text("contact_name"));
    lines.add("Fax: " + text("fax_number"));
    if (!text("voice_number").isEmpty()) lines.add("Voice: " + text("voice_number"));
    return TextUtils.join("\n", lines);
  }

  /**
   * The contacts whose name, organization or fax number contains the filter, by organization;
   * at most limit of them (0: all) from offset on.
   */
  static List<FaxContactImpl> search(String filter, int limit, int offset) {
    List<FaxContactImpl> contacts = new ArrayList<>();
    String like = "%" + filter + "%";
    try (Cursor c = Database.get().rawQuery("SELECT * FROM fax_contact WHERE contact_name LIKE ? OR organization LIKE ? OR fax_number LIKE ?"
        + " ORDER BY organization COLLATE NOCASE, contact_name COLLATE NOCASE LIMIT ? OFFSET ?",
        new String[]{like, like, like, String.valueOf(limit == 0 ? -1 : limit), String.valueOf(offset)})) {
      while (c.moveToNext()) contacts.add(new FaxContactImpl().with(c));
    }
    return contacts;
  }

  /** Replaces the stored contacts with the server's. */
  static void get(GetFaxContactsWebService.ResultCallback callback) {
    WebServices.post(WebClient.ServerType.RegularServer, "get_fax_contacts", new JSONObject(), null, (error, message) -> {
      if (!error.isError()) {
        SQLiteDatabase db = Database.get();
        db.beginTransaction();
        try {
          db.delete("fax_contact", null, null);
          JSONArray contacts = message.getJSONObject("Data").getJSONArray("fax_contacts");
          for (int i = 0; i < contacts.length(); i++) new FaxContactImpl().with(contacts.getJSONObject(i)).save("fax_contact");
          db.setTransactionSuccessful();
        } catch (JSONException e) {
          error.code = QliqWebErrorImpl.APPLICATION_ERROR;
          error.message = "Cannot read the fax contacts: " + e.getMessage();
        } finally {
          db.endTransaction();
        }
      }
      callback.run(new QliqWebError(Handles.add(error), true));
    });
  }

  /** operation: ModifyFaxContactsWebService.Operation, 0 to add and 1 to remove. */
  static void modify(FaxContactImpl contact, int operation, ModifyFaxContactsWebService.ResultCallback callback) {
    JSONObject data = new JSONObject();
    try {
      data.put("operation", operation == 0 ? "add" : "remove").put("fax_contact", contact.json());
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    WebServices.post(WebClient.ServerType.RegularServer, "modify_fax_contacts", data, null, (error, message) -> {
      if (!error.isError()) {
        try {
          if (operation == 0) new FaxContactImpl().with(message.getJSONObject("Data").getJSONObject("fax_contact")).save("fax_contact");
          else Database.get().delete("fax_contact", "uuid = ?", new String[]{contact.text("uuid")});
        } catch (JSONException e) {
          error.code = QliqWebErrorImpl.APPLICATION_ERROR;
          error.message = "Cannot read the fax contact: " + e.getMessage();
        }
      }
      callback.run(new QliqWebError(Handles.add(error), true));
    });
  }
}
