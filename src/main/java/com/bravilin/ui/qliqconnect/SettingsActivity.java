/*
 * Hosts the settings screens in one fragment container and handles back navigation for them.
 * onCreate adds either the main settings fragment or, when EXTRA_SEND_ERROR is true, the
 * error-report fragment, both under the main fragment's tag. It may then schedule an upgrade
 * suggestion. setStatusForwardingContact stores a chosen contact's user as the current user's
 * status forwarding target in the background, then navigates back.
 */
package com.bravilin.ui.qliqconnect;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.bravilin.MainActivity;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.fragments.SettingsMainFragment;
import com.bravilin.ui.qliqconnect.fragments.SettingsReportErrorFragment;
import com.bravilin.utils.AppInfo;
import com.bravilin.utils.KeyboardListener;
import com.bravilin.utils.Log;

import java.util.Date;

public class SettingsActivity extends BaseActivity {
    public static final String EXTRA_SEND_ERROR = "EXTRA_SEND_ERROR";
    /**
     * Created in onCreate from a KeyboardListener and public for other code to use; it is null
     * before onCreate runs.
     */
    public View.OnFocusChangeListener keyBoardListener;
    private final Handler mHandler = new Handler();
    private static final int UPDATE_MESSAGE_DELAY = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(isFinishing()) {
            return;
        }

        setContentView(R.layout.settings_activity);
        setToolbar();
        setTitleText(getString(R.string.settings_title));
        keyBoardListener = new KeyboardListener(this);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A fragment is added only when none with that tag exists, so a recreated activity keeps
        // its restored fragment instead of stacking a second one. Both choices share the tag, so
        // either one blocks the add.
        if (getSupportFragmentManager().findFragmentByTag(
                SettingsMainFragment.class.getSimpleName()) == null) {
            final boolean sendIntelligenceClicked =
                    getIntent().getBooleanExtra(EXTRA_SEND_ERROR, false);
            ft.add(R.id.fragment_container,
                    sendIntelligenceClicked ? SettingsReportErrorFragment.newInstance() :
                            SettingsMainFragment.newInstance(), SettingsMainFragment.class.getSimpleName());

        }
        ft.commit();
        // Runs the commit immediately, so the fragment is attached before onCreate returns.
        getSupportFragmentManager().executePendingTransactions();
        // The upgrade hint appears only when an update is available and the remind-me-later date
        // is in the past; it is posted 1000 ms later on this thread's handler.
        final boolean isDateExpired = new Date().after(MainActivity.getUpdateRemindMeLaterDate(this));
        if(AppInfo.getInstance().isUpdateAvailable(this) && isDateExpired) {
            mHandler.postDelayed(SettingsActivity.this::showUpgradeSuggested, UPDATE_MESSAGE_DELAY);
        }
    }

    /**
     * Overridden with no body, so this screen adds no action bar setup of its own.
     */
    @Override
    protected void setActionBar() {
    }

    @Override
    public void onBackPressed() {
        Intent i = getIntent();
        // When the launching intent carries any category, the activity simply finishes instead of
        // taking the default back path.
        if (i != null && i.getCategories() != null) {
            finish();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onBackPressed(View view) {
        // Hides the soft keyboard from the focused view before the default back handling.
        View curFocus = getCurrentFocus();
        if (curFocus != null) {
            KeyboardListener.hideSoftInput(this, curFocus);
        }
        super.onBackPressed();
    }

    /**
     * Only a contact marked as a QliqUser is accepted: its user's qliqId is written into the
     * current user's establishedForwardingQliqId and saved. For any other contact an error is
     * logged and nothing changes, yet onPostExecute goes back in both cases.
     */
    public void setStatusForwardingContact(final Contact contact) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if(contact.isQliqUsers ) {
                    final QliqUser user = QliqUserDAO.getUserWithContactId(contact.contactId);
                    final QliqUser me = QliqUserDAO.getUserWithId(QliqUserDAO.getMyUser().qliqId);
                    me.establishedForwardingQliqId = user.qliqId;
                    QliqUserDAO.saveUser(me);
                } else {
                    Log.e(TAG, "Cannot set non qliq user as status recipient");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onBackPressed();
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item uses the same back logic as the hardware key.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
