package com.bravilin.qx.web;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * What an Encounter held: a row of fhir_encounter with its patient. A care channel is the
 * conversation whose uuid is an encounter's uuid.
 */
final class EncounterImpl extends Row {
  PatientImpl patient = new PatientImpl();

  /** An empty encounter, with an empty patient, when there is no such row. */
  static EncounterImpl selectOneByUuid(String uuid) {
    EncounterImpl encounter = new EncounterImpl();
    try (Cursor c = Database.get().rawQuery("SELECT * FROM fhir_encounter WHERE uuid = ?", new String[]{uuid})) {
      if (c.moveToFirst()) encounter.with(c);
    }
    try (Cursor c = Database.get().rawQuery("SELECT * FROM fhir_patient WHERE id = ?", new String[]{encounter.text("patient")})) {
      if (c.moveToFirst()) encounter.patient.with(c);
    }
    return encounter;
  }

  static boolean careChannelExists(String uuid) {
    return DatabaseUtils.queryNumEntries(Database.get(), "fhir_encounter", "uuid = ?", new String[]{uuid}) > 0;
  }

  /** The visit and where it is, e.g. "Visit V-1001, Ward 4 bed 2". */
  String summaryTextForRecentsList() {
    List<String> parts = new ArrayList<>();
    if (!text("visit_number").isEmpty()) parts.add("Visit " + text("visit_number"));
    if (!text("location").isEmpty()) parts.add(text("location"));
    return TextUtils.join(", ", parts);
  }
}
