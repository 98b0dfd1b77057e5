/*
 * Turns a FHIR JSON attachment into rows. processFhirAttachment collects the resources and stores
 * every Patient before any Encounter. savePatient and saveEncounter copy fields into PatientImpl
 * and EncounterImpl values and save them. The helpers first and text turn absent arrays and
 * concepts into empty objects or strings, so missing optional fields are stored as empty values
 * instead of throwing.
 */
package com.bravilin.qx.web;

import android.database.DatabaseUtils;

import com.bravilin.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What FhirProcessor did: it stores the Patient and Encounter resources of a "fhir/json" message
 * attachment (one resource, or a Bundle of them) in fhir_patient and fhir_encounter, where an
 * encounter makes its conversation a care channel.
 */
final class FhirProcessorImpl {
  /** HL7 identifier types and the columns that keep them. */
  private static final String[] IDENTIFIER_TYPES = {"MR", "AN", "SS", "DL", "PI"};
  /**
   * Matched to IDENTIFIER_TYPES by index: an identifier coded "SS" (index 2 in both arrays) goes
   * to social_security_number.
   */
  private static final String[] IDENTIFIER_COLUMNS = {"medical_record_number", "patient_account_number",
      "social_security_number", "drivers_license_number", "master_patient_index"};
  /** Encounter.Status, in its order. */
  private static final List<String> ENCOUNTER_STATUSES = Arrays.asList("unknown", "planned", "arrived", "in-progress",
      "onleave", "finished", "cancelled");

  private FhirProcessorImpl() {
  }

  /** False when the attachment holds no patient or encounter, or one can't be stored. */
  static boolean processFhirAttachment(String json) {
    try {
      JSONObject root = new JSONObject(json);
      List<JSONObject> resources = new ArrayList<>();
      JSONArray entries = root.optJSONArray("entry");
      // Without an entry array, the root is the single resource. In a Bundle, an entry with no
      // resource object throws, and the attachment yields false before anything is stored.
      if (entries == null) resources.add(root);
      for (int i = 0; entries != null && i < entries.length(); i++) resources.add(entries.getJSONObject(i).getJSONObject("resource"));
      boolean stored = false;
      // Patients first, so that the encounters find theirs.
      for (JSONObject resource : resources) {
        if ("Patient".equals(resource.optString("resourceType"))) {
          savePatient(resource);
          stored = true;
        }
      }
      for (JSONObject resource : resources) {
        if ("Encounter".equals(resource.optString("resourceType"))) {
          saveEncounter(resource);
          stored = true;
        }
      }
      return stored;
    } catch (JSONException | RuntimeException e) {
      // A missing required field, such as an id or a subject reference, or any runtime error ends
      // processing here with false.
      Log.e("qxlib", "Cannot process FHIR attachment", e);
      return false;
    }
  }

  private static void savePatient(JSONObject resource) throws JSONException {
    PatientImpl patient = new PatientImpl();
    patient.set("uuid", resource.getString("id"));
    JSONObject name = first(resource, "name");
    JSONArray given = name.optJSONArray("given");
    // optString returns "" for a missing index, so a single given name fills first_name and leaves
    // middle_name empty.
    patient.set("first_name", given == null ? "" : given.optString(0));
    patient.set("middle_name", given == null ? "" : given.optString(1));
    patient.set("last_name", name.optString("family"));
    // indexOf is -1 for an unknown or absent gender, so Math.max falls back to index 0 of
    // PatientImpl.GENDERS.
    patient.values.put("gender", Math.max(0, PatientImpl.GENDERS.indexOf(resource.optString("gender"))));
    patient.set("date_of_birth", resource.optString("birthDate"));
    patient.set("date_of_death", resource.optString("deceasedDateTime"));
    // Either deceasedBoolean true or the mere presence of deceasedDateTime marks the patient
    // deceased.
    patient.values.put("deceased", resource.optBoolean("deceasedBoolean") || resource.has("deceasedDateTime") ? 1 : 0);
    JSONArray telecom = resource.optJSONArray("telecom");
    for (int i = 0; telecom != null && i < telecom.length(); i++) {
      JSONObject contact = telecom.getJSONObject(i);
      // Email addresses go to email, numbers with use "work" to phone_work, and everything else to
      // phone_home. A later entry of the same kind overwrites an earlier one.
      String column = "email".equals(contact.optString("system")) ? "email" : "work".equals(contact.optString("use")) ? "phone_work" : "phone_home";
      patient.set(column, contact.optString("value"));
    }
    patient.set("address", first(resource, "address").optString("text"));
    patient.set("marital_status", text(resource.optJSONObject("maritalStatus")));
    patient.set("language", text(first(resource, "communication").optJSONObject("language")));
    JSONArray identifiers = resource.optJSONArray("identifier");
    for (int i = 0; identifiers != null && i < identifiers.length(); i++) {
      JSONObject identifier = identifiers.getJSONObject(i);
      // Only the first coding's code is checked, and codes not in IDENTIFIER_TYPES are skipped.
      int type = Arrays.asList(IDENTIFIER_TYPES).indexOf(first(identifier.optJSONObject("type"), "coding").optString("code"));
      if (type >= 0) patient.set(IDENTIFIER_COLUMNS[type], identifier.optString("value"));
    }
    patient.set("raw_json", resource.toString());
    patient.save("fhir_patient");
  }

  /** The subject must be a stored patient ("Patient/<id>"). */
  private static void saveEncounter(JSONObject resource) throws JSONException {
    EncounterImpl encounter = new EncounterImpl();
    encounter.set("uuid", resource.getString("id"));
    encounter.set("visit_number", first(resource, "identifier").optString("value"));
    JSONObject period = resource.optJSONObject("period");
    if (period != null) {
      encounter.set("period_start", period.optString("start"));
      encounter.set("period_end", period.optString("end"));
    }
    // An unknown status maps to 0, "unknown"; for example, "finished" is stored as 5.
    encounter.values.put("status", Math.max(0, ENCOUNTER_STATUSES.indexOf(resource.optString("status"))));
    JSONObject location = first(resource, "location").optJSONObject("location");
    encounter.set("location", location == null ? "" : location.optString("display"));
    String reference = resource.getJSONObject("subject").getString("reference");
    // For "Patient/abc" the uuid looked up is "abc". longForQuery throws when no stored patient
    // has that uuid, which is why patients are saved first.
    encounter.values.put("patient", DatabaseUtils.longForQuery(Database.get(), "SELECT id FROM fhir_patient WHERE uuid = ?",
        new String[]{reference.substring(reference.lastIndexOf('/') + 1)}));
    encounter.set("raw_json", resource.toString());
    encounter.save("fhir_encounter");
  }

  /** The first object of an array field, or an empty one. */
  private static JSONObject first(JSONObject object, String key) {
    JSONArray array = object == null ? null : object.optJSONArray(key);
    JSONObject first = array == null ? null : array.optJSONObject(0);
    return first == null ? new JSONObject() : first;
  }

  /** A CodeableConcept's text. */
  private static String text(JSONObject concept) {
    return concept == null ? "" : concept.optString("text");
  }
}
