/*
 * Builds a patient search query for the last name "doe" and sends it through a shared
 * SearchPatientsWebService. A callback then logs the outcome: the error text when the call reports
 * an error, otherwise the display name of each returned patient.
 */
package com.bravilin.qx.samples;

import android.util.Log;

import com.bravilin.qx.web.Patient;
import com.bravilin.qx.web.PatientVector;
import com.bravilin.qx.web.QliqWebError;
import com.bravilin.qx.web.SearchPatientsWebService;

public class TestSearchPatients {
    /**
     * Static, so every call of testSearchPatients reuses the same service and callback instances.
     */
    static SearchPatientsWebService mService = new SearchPatientsWebService();
    static MySearchPatientsResultCallback mCallback = new MySearchPatientsResultCallback();

    public static void testSearchPatients() {
        SearchPatientsWebService.Query query = new SearchPatientsWebService.Query();
        query.setLastName("doe");
        mService.call(query, 1, 10, mCallback);
    }

    static class MySearchPatientsResultCallback extends SearchPatientsWebService.ResultCallback
    {
        @Override
        public void run(QliqWebError qliqWebError, SearchPatientsWebService.Result result)
        {
            // The result is read only when no error is flagged.
            if (qliqWebError.isError()) {
                Log.e("TestSearchPatients", "error: " + qliqWebError.toString());
            } else {
                PatientVector patients = result.getPatients();
                for(int i=0; i<patients.size(); i++) {
                    Patient p = patients.get(i);
                    Log.i("TestSearchPatients", "patient from server: " + p.displayName());
                }
            }
        }
    }
}
