/*
 * Posts a patient search to the regular server and turns the reply's Data into a Result. The
 * callback always gets both the error and the Result as new handles, even after a failure. A reply
 * whose fields cannot be read becomes an application error with an empty Result.
 */
package com.bravilin.qx.web;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What SearchPatientsWebService did: one page of the EMR's patients that match a query
 * (first_name, last_name, dob, mrn_or_visit_id), with the qliqSTOR that the EMR is reached through.
 */
final class SearchPatientsImpl {
  /** What a SearchPatientsWebService.Result held; empty after a failure. */
  static final class Result {
    int currentPage;
    int totalCount;
    final List<PatientImpl> patients = new ArrayList<>();
    Row emrSource = new Row();
  }

  private SearchPatientsImpl() {
  }

  static void call(Row query, int page, int perPage, SearchPatientsWebService.ResultCallback callback) {
    Result result = new Result();
    JSONObject data;
    try {
      // page and per_page go alongside the query's own fields in the same JSON object.
      data = query.json().put("page", page).put("per_page", perPage);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    WebServices.post(WebClient.ServerType.RegularServer, "search_patients", data, null, (error, message) -> {
      if (!error.isError()) {
        try {
          JSONObject reply = message.getJSONObject("Data");
          result.currentPage = reply.getInt("current_page");
          result.totalCount = reply.getInt("total_count");
          JSONArray patients = reply.getJSONArray("patients");
          for (int i = 0; i < patients.length(); i++) result.patients.add(new PatientImpl().with(patients.getJSONObject(i)));
          result.emrSource.with(reply.getJSONObject("emr_source"));
        } catch (JSONException e) {
          // A failure partway through the reply would leave some patients already added; these
          // resets empty the Result again.
          result.currentPage = 0;
          result.totalCount = 0;
          result.patients.clear();
          result.emrSource = new Row();
          // Setting code makes isError true, so the callback sees a failure even though the HTTP
          // transfer succeeded.
          error.code = QliqWebErrorImpl.APPLICATION_ERROR;
          error.message = "Cannot read the patients: " + e.getMessage();
        }
      }
      // Both objects are added to Handles on every call and stay there until their proxies remove
      // them.
      callback.run(new QliqWebError(Handles.add(error), true), new SearchPatientsWebService.Result(Handles.add(result), true));
    });
  }
}
