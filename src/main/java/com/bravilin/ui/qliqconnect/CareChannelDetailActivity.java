package com.bravilin.ui.qliqconnect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.IRecipient;
import com.bravilin.qx.web.Encounter;
import com.bravilin.qx.web.EncounterDao;

import java.util.List;

/**
 * The care team of a care channel under its patient and encounter, to edit like the participants
 * of any conversation. The subject stays the one given.
 */
public class CareChannelDetailActivity extends ContactsPreviewSelectedListActivity {

    private static final String EXTRA_CONVERSATION_UUID = "conversation_uuid";

    public static Intent createStartActivityIntent(Context context, String conversationUuid, List<IRecipient> recipients, String subject) {
        Intent intent = createIntent(context, CareChannelDetailActivity.class, recipients, subject);
        intent.putExtra(EXTRA_CONVERSATION_UUID, conversationUuid);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setTitleText(getString(R.string.care_channel));
        mSubject.setVisibility(View.GONE);

        // A care channel's conversation uuid is its encounter's uuid.
        Encounter encounter = EncounterDao.selectOneByUuid(getIntent().getStringExtra(EXTRA_CONVERSATION_UUID));
        if (!encounter.isEmpty()) {
            TextView header = findViewById(R.id.participants_header);
            header.setText(encounter.getPatient().fullName() + "\n" + encounter.summaryTextForRecentsList());
            header.setVisibility(View.VISIBLE);
        }
    }
}
