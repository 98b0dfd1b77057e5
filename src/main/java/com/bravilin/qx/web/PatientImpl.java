package com.bravilin.qx.web;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * What a Patient held: a row of fhir_patient, or a patient of a search result (which also has an
 * hl7_id). date_of_birth is yyyy-MM-dd (or the HL7 yyyyMMdd).
 */
final class PatientImpl extends Row {
  /** Gender, in its order. */
  static final List<String> GENDERS = Arrays.asList("unknown", "male", "female", "other");

  /** The search results give the gender as its FHIR name, the table as its number. */
  int gender() {
    int index = GENDERS.indexOf(text("gender"));
    return index >= 0 ? index : number("gender");
  }

  String fullName() {
    List<String> names = new ArrayList<>();
    for (String key : new String[]{"first_name", "middle_name", "last_name"}) {
      if (!text(key).isEmpty()) names.add(text(key));
    }
    return TextUtils.join(" ", names);
  }

  /** "Last, First Middle", as patient lists show it. */
  String displayName() {
    if (text("last_name").isEmpty()) return fullName();
    String given = (text("first_name") + " " + text("middle_name")).trim();
    return given.isEmpty() ? text("last_name") : text("last_name") + ", " + given;
  }

  /** Whole years from the birth date to today (or to the date of death); 0 when unknown. */
  int age() {
    Calendar birth = date(text("date_of_birth"));
    if (birth == null) return 0;
    Calendar end = date(text("date_of_death"));
    if (end == null) end = Calendar.getInstance();
    int age = end.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
    if (end.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
        || (end.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
            && end.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) age--;
    return Math.max(age, 0);
  }

  private static Calendar date(String text) {
    String digits = text.replace("-", "");
    if (digits.length() < 8) return null;
    try {
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(digits.substring(0, 8)));
      return calendar;
    } catch (ParseException e) {
      return null;
    }
  }
}
