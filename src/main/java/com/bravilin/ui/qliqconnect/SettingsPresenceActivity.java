/*
 * Shows the presence settings fragment in the shared settings layout under a Presence title.
 */
package com.bravilin.ui.qliqconnect;

import android.os.Bundle;

import com.bravilin.R;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.fragments.SettingsPresenceFragment;

public class SettingsPresenceActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()){
            return;
        }

        setContentView(R.layout.settings_activity);
        setToolbar();
        setTitleText(getString(R.string.presence));

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so adding it again would duplicate it.
        if(savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, new SettingsPresenceFragment())
                    .commit();
        }
    }

}
