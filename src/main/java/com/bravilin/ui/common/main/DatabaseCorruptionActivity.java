/*
 * Offers a way out when a user's local database is corrupt. On create it shows a dialog that
 * cannot be dismissed by cancelling. Proceed reads the "qliqId" extra, closes the qxlib database
 * and deletes that user's database file if it exists, then wipes stored login state and logs out.
 * Cancel only finishes the activity. Every failure in the proceed path is logged and does not stop
 * the logout.
 */
package com.bravilin.ui.common.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.services.db.DbUtil;
import com.bravilin.utils.Crypto;
import com.bravilin.utils.Log;
import com.bravilin.utils.UIUtils;

import java.io.File;

public class DatabaseCorruptionActivity extends AppCompatActivity {

    private static final String TAG = "DatabaseCorruptionActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.database_corruption);

        // The button lambdas call the activity's own methods through this reference.
        final DatabaseCorruptionActivity that = this;
        UIUtils.showDialog(DatabaseCorruptionActivity.this,
                new AlertDialog.Builder(DatabaseCorruptionActivity.this).setTitle(R.string.login_failed)
                        .setMessage(R.string.description_error)
                        .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false)
                        .setPositiveButton(R.string.proceed_button, (dlgInterface, which) -> {
                            dlgInterface.dismiss();

                            // qliqId stays null when the intent or the extra is missing, and
                            // showLoginScreen is still called with that null.
                            String qliqId = null;
                            Intent intent = getIntent();
                            if (intent != null) {
                                qliqId = intent.getStringExtra("qliqId");
                                if (!TextUtils.isEmpty(qliqId)) {
                                    Context ctx = that.getApplicationContext();
                                    // DbUtil builds the file name from the user id, so only this
                                    // user's database file is checked and deleted.
                                    String dbName = DbUtil.getDatabaseFileName(ctx, qliqId);
                                    final File dbPath = ctx.getDatabasePath(dbName);
                                    if (dbPath.exists()) {
                                        try {
                                            // The library's handle is closed before the file is
                                            // deleted, and a failure here is only logged so
                                            // deletion is still tried.
                                            QliqApplication.getApp().closeQxLibDatabase();
                                        } catch (Throwable e) {
                                            Log.e(TAG, "Exception while trying to close qxlib database", e);
                                        }
                                        // deleteDatabase returns false when the file could not be
                                        // removed, and the flow continues to logout in either
                                        // case.
                                        if (ctx.deleteDatabase(dbName)) {
                                            Log.w(TAG, "Deleted corrupted database: " + dbName);
                                        } else {
                                            Log.w(TAG, "Cannot delete corrupted database: " + dbName);
                                        }


                                    } else {
                                        Log.w(TAG, "The corrupted database doesn't exist");
                                    }
                                } else {
                                    Log.e(TAG, "The qliq id is empty");
                                }
                            } else {
                                Log.e(TAG, "Cannot get intent");
                            }
                            // Reached on every proceed path, including a missing intent, an empty
                            // id or a missing file.
                            that.showLoginScreen(qliqId);
                        })
                        .setNegativeButton(R.string.alert_dialog_cancel, (dlgInterface, which) -> {
                            dlgInterface.dismiss();
                            that.finish();
                        })
        );
    }

    /**
     * Clears stored secrets and login flags so the next login starts as a first login, then hands
     * off to the application's logout.
     */
    private void showLoginScreen(String qliqId) {
        Log.e(TAG, "Logging out due to 'invalid DB' error");
        String username = QliqPreferences.getUserName();

        // Only a known id has its DB password blanked, and the calls after this still run when
        // qliqId is null.
        if (qliqId != null) {
            QliqPreferences.setDbPassword(qliqId, "");
        }
        // Crypto keys are removed by the username from preferences, not by qliqId.
        Crypto.getInstance().deleteKeysForUser(username);

        QliqPreferences.removePasswordAndPin(qliqId);
        QliqPreferences.setLastLoginNetworkTime(0);
        QliqPreferences.setFirstLogin(qliqId, true);
        QliqPreferences.setPinLogin(qliqId, false);

        QliqPreferences.setQliqId(null);
        QliqApplication.getApp().doLogout(true, DatabaseCorruptionActivity.this, true);
        finish();
    }

}
