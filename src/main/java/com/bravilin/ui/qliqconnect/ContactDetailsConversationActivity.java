/*
 * Shows the conversations of one contact or one group in a ConversationsListFragment, and starts a
 * new chat with that same recipient from either the floating button or the add-conversation menu
 * item. The contact or group comes from the start intent, or from saved state on recreation, and
 * the activity finishes when neither is present. The other menu items open settings, an
 * invitation, a new local list, a photo source dialog, or log out.
 */
package com.bravilin.ui.qliqconnect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.github.clans.fab.FloatingActionButton;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.ui.qliqconnect.fragments.ConversationsListFragment;

import java.util.ArrayList;

public class ContactDetailsConversationActivity extends AbstractContactDetailActivity {
    /**
     * Extra keys shared by both start intents, onCreate and onSaveInstanceState.
     */
    private static String KEY_CONTACT = "contact";
    private static String KEY_QLIQ_GROUP = "qliqGroup";
    private QliqGroup qliqGroup;

    /**
     * Each factory sets only one of the two extras, so onCreate normally finds either a contact or
     * a group.
     */
    public static Intent createStartActivityIntent(final Context context, final Contact contact) {
        final Intent i = new Intent(context, ContactDetailsConversationActivity.class);
        i.putExtra(KEY_CONTACT, contact);
        return i;
    }

    public static Intent createStartActivityIntent(final Context context, final QliqGroup qliqGroup) {
        final Intent i = new Intent(context, ContactDetailsConversationActivity.class);
        i.putExtra(KEY_QLIQ_GROUP, qliqGroup);
        return i;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            contactDetail = (Contact) getIntent().getSerializableExtra(KEY_CONTACT);
        } else {
            contactDetail = (Contact) savedInstanceState.getSerializable(KEY_CONTACT);
        }
        if (savedInstanceState == null) {
            qliqGroup = (QliqGroup) getIntent().getSerializableExtra(KEY_QLIQ_GROUP);
        } else {
            qliqGroup = (QliqGroup) savedInstanceState.getSerializable(KEY_QLIQ_GROUP);
        }
        setContentView(R.layout.base_activity_list);

        // When both are present the contact is used and the group is ignored.
        if (contactDetail != null) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_content, ConversationsListFragment.newInstance(contactDetail));
            transaction.commit();
        } else if (qliqGroup != null) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_content, ConversationsListFragment.newInstance(qliqGroup));
            transaction.commit();
        } else {
            // finish only schedules closing; the button setup below still runs.
            finish();
        }
        FloatingActionButton fab = findViewById(R.id.fab_new_conversation);
        if (fab != null) {
            fab.show(true);
            fab.setColorNormal(ContextCompat.getColor(this, R.color.color_primary));
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A contact is resolved to a QliqUser by its contact id, and a group is used
                    // as is; a contact with no matching user leaves the list empty, so no chat
                    // starts.
                    ArrayList selectedRecipients = new ArrayList<>();
                    if (contactDetail != null) {
                        QliqUser user = QliqUserDAO.getUserWithContactId(contactDetail.contactId);
                        if (user != null) {
                            selectedRecipients.add(user);
                        }
                    } else if (qliqGroup != null) {
                        selectedRecipients.add(qliqGroup);
                    }
                    if (selectedRecipients.size() > 0) {
                        Intent chatIntent = ChatActivity.createChatActivityIntent(ContactDetailsConversationActivity.this,
                                selectedRecipients);
                        startActivity(chatIntent);
                    }
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_QLIQ_GROUP, qliqGroup);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.setting) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (id == R.id.add_conversation) {
            // Same recipient resolution as the floating button; true is returned even when no chat
            // starts.
            ArrayList selectedRecipients = new ArrayList<>();
            if (contactDetail != null) {
                QliqUser user = QliqUserDAO.getUserWithContactId(contactDetail.contactId);
                if (user != null) {
                    selectedRecipients.add(user);
                }
            } else if (qliqGroup != null) {
                selectedRecipients.add(qliqGroup);
            }
            if (selectedRecipients.size() > 0) {
                final Intent intent = ChatActivity.createChatActivityIntent(this, selectedRecipients);
                startActivity(intent);
            }
            return true;
        } else if (id == R.id.add_contact) {
            addInvitation();
            return true;
        } else if (id == R.id.add_group) {
            final Intent intent = new Intent(this, CreateNewLocalListActivity.class);
            // Started for a result with request code 1.
            startActivityForResult(intent, 1);
            return true;
        } else if (id == R.id.add_file) {
            // The file and photo items both open the same photo source dialog.
            createPhotoSourceDialog().show();
            return true;
        } else if (id == R.id.add_photo) {
            createPhotoSourceDialog().show();
            return true;
        } else if (id == R.id.log_out) {
            logOut();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
