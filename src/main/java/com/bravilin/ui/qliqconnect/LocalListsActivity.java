/*
 * Lists the stored local contact lists, building the adapter with the contact id from the starting
 * extras. The list is rebuilt on every resume, so a list created through the menu shows up on
 * return.
 */
package com.bravilin.ui.qliqconnect;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.bravilin.R;
import com.bravilin.models.qliqconnect.ContactGroup;
import com.bravilin.services.db.LocalListDAO;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.adapters.LocalListsAdapter;
import com.bravilin.utils.BaseActivityUtils;

import java.util.List;

public class LocalListsActivity extends BaseActivity {

    private ListView mLocalListsList;
    /**
     * Left at 0 when the activity starts without extras; passed to each adapter built.
     */
    private long contactId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.local_contact_lists_list);

        Bundle params = getIntent().getExtras();
        if (params != null) {
            contactId = params.getLong("contact_id");
        }

        mLocalListsList = findViewById(R.id.local_lists_list);

        BaseActivityUtils.setTitleText(this, R.string.your_contact_lists_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate picks up lists created in
        // CreateNewLocalListActivity after returning.
        loadListData();
    }

    private void loadListData() {
        if (isFinishing()) {
            return;
        }

        // A fresh adapter is built on each load instead of clearing the old one.
        LocalListsAdapter mLocalListsAdapter = new LocalListsAdapter(this, contactId);
        List<ContactGroup> data = LocalListDAO.getLocalLists();
        for (ContactGroup info : data) {
            mLocalListsAdapter.add(info);
        }
        mLocalListsList.setAdapter(mLocalListsAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.local_lists_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int iId = item.getItemId();
        if (iId == R.id.create_new_local_list_button) {
            Intent intent = new Intent(this, CreateNewLocalListActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
