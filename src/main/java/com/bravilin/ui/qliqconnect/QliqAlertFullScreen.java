package com.bravilin.ui.qliqconnect;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bravilin.R;

/**
 * The alert shown while the screen is off: it turns the screen on and shows over the lock screen.
 * The extra alarm text replaces the new-message line; with the extra redirect URL, Open shows that
 * page instead of the messages.
 */
public class QliqAlertFullScreen extends QliqTranslucentAlert {

    public static final String EXTRA_ALARM = "com.bravilin.ui.qliqconnect.extra.alarm";
    public static final String EXTRA_REDIRECT = "com.bravilin.ui.qliqconnect.extra.redirect";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void updateLayout() {
        super.updateLayout();
        final String redirect = getIntent().getStringExtra(EXTRA_REDIRECT);
        if (!TextUtils.isEmpty(redirect)) {
            findViewById(R.id.open).setOnClickListener(v -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.application_not_available, Toast.LENGTH_LONG).show();
                }
                finish();
            });
        }
    }

    @Override
    protected void setTitle() {
        super.setTitle();
        String alarm = getIntent().getStringExtra(EXTRA_ALARM);
        TextView info = findViewById(R.id.conversation_list_row_info);
        if (!TextUtils.isEmpty(alarm) && info != null) {
            info.setText(alarm);
        }
    }
}
