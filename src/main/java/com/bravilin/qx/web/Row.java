package com.bravilin.qx.web;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * What a plain native struct held (a patient, an encounter, a fax contact, an upload event, the
 * parameters of a request): its fields by the names of their table columns, which are also their
 * names in the web services' JSON.
 */
class Row {
  final ContentValues values = new ContentValues();

  /** "" for a field that is not set. */
  String text(String key) {
    String value = values.getAsString(key);
    return value == null ? "" : value;
  }

  int number(String key) {
    Integer value = values.getAsInteger(key);
    return value == null ? 0 : value;
  }

  Row set(String key, String value) {
    values.put(key, value);
    return this;
  }

  JSONObject json() throws JSONException {
    JSONObject json = new JSONObject();
    for (String key : values.keySet()) json.put(key, values.get(key));
    return json;
  }

  /** Takes the text, number and boolean (as 1 or 0) fields of a JSON object. */
  <T extends Row> T with(JSONObject json) {
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = json.opt(key);
      if (value instanceof Boolean) values.put(key, (Boolean) value ? 1 : 0);
      else if (value instanceof Number) values.put(key, ((Number) value).longValue());
      else if (value instanceof String) values.put(key, (String) value);
    }
    return (T) this;
  }

  /** Updates the table's row with this uuid, or adds one; returns its id. */
  long save(String table) {
    SQLiteDatabase db = Database.get();
    String[] uuid = {text("uuid")};
    if (db.update(table, values, "uuid = ?", uuid) == 0) return db.insert(table, null, values);
    return DatabaseUtils.longForQuery(db, "SELECT id FROM " + table + " WHERE uuid = ?", uuid);
  }

  <T extends Row> T with(Cursor c) {
    DatabaseUtils.cursorRowToContentValues(c, values);
    return (T) this;
  }
}
