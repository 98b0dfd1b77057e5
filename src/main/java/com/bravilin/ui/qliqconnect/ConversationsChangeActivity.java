/*
 * Shows one conversation list fragment picked by the intent action: either archived conversations,
 * optionally filtered by a contact id and a group id from the extras, or care channels. In both
 * cases the new-conversation button is hidden. The fragment is added only on first creation, and
 * an unknown action throws. After recreation the fragment manager restores the fragment, and only
 * the button is hidden again.
 */
package com.bravilin.ui.qliqconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bravilin.R;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.fragments.CareChannelsFragment;
import com.bravilin.ui.qliqconnect.fragments.ConversationsListFragment;

public class ConversationsChangeActivity extends BaseActivity {

    public static final String ACTION_SHOW_ARCHIVE  = "show_archive";
    public static final String ACTION_SHOW_CARE_CHANNELS  = "ACTION_SHOW_CARE_CHANNELS";

    public static final String INTENT_CONTACT_FILTER_ID = "CONTACT_FILTER_ID";
    public static final String INTENT_QLIQ_GROUP_FILTER_ID = "QLIQ_GROUP_FILTER_ID";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops when the activity is already finishing after super.onCreate, before any layout is
        // set.
        if (isFinishing()) return;
        setContentView(R.layout.base_activity_list);

        if (savedInstanceState == null && getIntent() != null) {
            Intent intent = getIntent();
            Fragment f = null;
            if (ACTION_SHOW_ARCHIVE.equalsIgnoreCase(intent.getAction())) {
                // A missing contact filter extra reads as −1, and a missing group filter extra
                // reads as null.
                f = ConversationsListFragment.archiveInstance(
                        intent.getLongExtra(INTENT_CONTACT_FILTER_ID, -1),
                        intent.getStringExtra(INTENT_QLIQ_GROUP_FILTER_ID));
                findViewById(R.id.fab_new_conversation).setVisibility(View.GONE);
            } else if (ACTION_SHOW_CARE_CHANNELS.equalsIgnoreCase(intent.getAction())) {
                f = CareChannelsFragment.archiveInstance();
                findViewById(R.id.fab_new_conversation).setVisibility(View.GONE);
            }
            if (f == null) {
                throw  new RuntimeException("unknown action");
            }
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_content, f).commit();
        } else if (savedInstanceState != null && getIntent() != null
                && (ACTION_SHOW_ARCHIVE.equalsIgnoreCase(getIntent().getAction())
                || ACTION_SHOW_CARE_CHANNELS.equalsIgnoreCase(getIntent().getAction()))) {
            // The restored fragment is not added a second time, but the newly inflated layout
            // still needs the button hidden.
            findViewById(R.id.fab_new_conversation).setVisibility(View.GONE);
        }
    }
}
