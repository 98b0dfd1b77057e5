package com.bravilin.ui.qliqconnect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.OnCallGroup;
import com.bravilin.models.qliqconnect.OnCallGroups;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.adapters.NoteListAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The notes of an on-call group, either those for one day or those about one member.
 */
public class NotesDetailActivity extends BaseActivity {

    private static final String EXTRA_DAY = "day";
    private static final String EXTRA_QLIQ_ID = "qliq_id";
    private static final String EXTRA_GROUP_ID = "group_id";
    private static final String EXTRA_TITLE = "title";

    /**
     * The notes the group's shifts hold for day. title is the group's name.
     */
    public static Intent createStartActivityIntent(Context context, Calendar day, String groupId, String title) {
        Intent intent = new Intent(context, NotesDetailActivity.class);
        intent.putExtra(EXTRA_DAY, day);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    /**
     * The notes the group holds about the member qliqId. title is the group's name.
     */
    public static Intent createStartActivityIntent(Context context, String qliqId, String groupId, String title) {
        Intent intent = new Intent(context, NotesDetailActivity.class);
        intent.putExtra(EXTRA_QLIQ_ID, qliqId);
        intent.putExtra(EXTRA_GROUP_ID, groupId);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.notes_detail);
        Intent intent = getIntent();
        setTitleText(intent.getStringExtra(EXTRA_TITLE));

        Calendar day = (Calendar) intent.getSerializableExtra(EXTRA_DAY);
        String qliqId = intent.getStringExtra(EXTRA_QLIQ_ID);
        OnCallGroup group = findGroup(intent.getStringExtra(EXTRA_GROUP_ID));

        List<OnCallGroup.Note> notes = new ArrayList<>();
        TextView header = findViewById(R.id.notes_header);
        if (day != null) {
            header.setText(getString(R.string.oncall_list, new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US).format(day.getTime())));
            if (group != null) {
                notes = group.notesForDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            }
        } else {
            QliqUser user = QliqUserDAO.getUserWithId(qliqId);
            header.setText(user != null ? user.getDisplayName() : qliqId);
            if (group != null) {
                notes = group.notesForUser(qliqId);
            }
        }

        RecyclerView list = findViewById(R.id.notes_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new NoteListAdapter(this, notes));
    }

    private static OnCallGroup findGroup(String groupId) {
        OnCallGroups groups = QliqGroupDAO.getOnCallGroups();
        if (groups == null || groups.message == null || groups.message.groups == null) {
            return null;
        }
        for (OnCallGroup group : groups.message.groups) {
            if (group.qliqId.equals(groupId)) {
                return group;
            }
        }
        return null;
    }
}
