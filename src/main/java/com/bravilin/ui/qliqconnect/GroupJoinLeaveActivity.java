/*
 * Shows either the group join screen or the group leave screen, chosen by the starting intent's
 * action. ACTION_JOIN or ACTION_LEAVE, compared ignoring case, selects GroupJoinFragment or
 * GroupLeaveFragment, which is placed in the window content under the tag "f".
 */
package com.bravilin.ui.qliqconnect;

import android.content.Intent;
import android.os.Bundle;

import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.fragments.GroupJoinFragment;
import com.bravilin.ui.qliqconnect.fragments.GroupLeaveFragment;
import com.bravilin.ui.qliqconnect.fragments.GroupSelectionListFragment;

public class GroupJoinLeaveActivity extends BaseActivity {

    public static final String ACTION_JOIN = "join";
    public static final String ACTION_LEAVE = "leave";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            if (getIntent() != null) {
                final Intent intent = getIntent();

                GroupSelectionListFragment fragment = null;
                if (intent.getAction().equalsIgnoreCase(ACTION_JOIN)) {
                    fragment = new GroupJoinFragment();
                } else if (intent.getAction().equalsIgnoreCase(ACTION_LEAVE)) {
                    fragment = new GroupLeaveFragment();
                }
                // Any other action throws, so callers must set one of the two action constants.
                if (fragment == null) {
                    throw new RuntimeException("unknown action");
                }

                getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, fragment, "f").commit();
            }
        }

    }
}
