/*
 * Shows the members of one contact group through a ContactsListFragment and lets the user start a
 * chat with that group. Static factories pack the group, the back-button text and, for editing,
 * the preselected recipients into an Intent; onCreate reads these back and adds the fragment
 * unless a restored one already exists. For on-call groups, onStart may refresh them in the
 * background and shows the status in a toolbar banner. onCreateOptionsMenu chooses which menu
 * items and floating buttons appear from the group type and its permissions. sendMessage routes to
 * ChatActivity, first loading a local list's members on a background thread.
 */
package com.bravilin.ui.qliqconnect;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.ContactGroup;
import com.bravilin.models.qliqconnect.ContactGroup.ContactGroupType;
import com.bravilin.models.qliqconnect.IRecipient;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.ContactGroupDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.web.BaseService;
import com.bravilin.services.web.GetAllOnCallGroupsService;
import com.bravilin.ui.qliqconnect.fragments.ContactsListFragment;
import com.bravilin.utils.BaseActivityUtils;
import com.bravilin.utils.Log;
import com.bravilin.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/* The most basic way to add ContactListFragment on your screen along with other UI widgets
 * */

public class ContactsListActivity extends AbstractContactDetailActivity {
    /**
     * Log tag used by the error logging in the background task and in hideLoading.
     */
    private final static String TAG = "ContactsListActivity";
    public static final String SHOW_SELECT_TEXT_EXTRA = "ShowSelect";
    public static final String FILTER_TEXT_EXTRA = "FilterText";
    public static final String MULTI_SELECT_TEXT_EXTRA = "MultiSelect";
    public static final String BACK_BUTTON_TEXT_EXTRA = "BackButtonText";
    public static final String TITLE_TEXT_EXTRA = "TitleText";
    public static final String EDIT_MODE_STEP_EXTRA = "ShowStepEdit";
    public static final String EDIT_MODE_EXTRA = "EditMode";
    public static final String ITEMS_SELECTED_EXTRA = "ItemsSelected";
    public static final String GROUP_ITEM_EXTRA = "ContactGroup";
    /**
     * Extra key for the ContactGroup; it is private, so callers must go through the static factory
     * methods.
     */
    private static final String ITEM_EXTRA = "ContactItem";
    public static final String CONTACT_LIST_FRAGMENT = "ContactsListFragment";
    /**
     * Progress dialog created by showLoading and cleared by hideLoading once it has been
     * dismissed.
     */
    ProgressDialog mProgress;

    /**
     * Stays null when the Intent has no extras, which is why most methods below check it before
     * use.
     */
    ContactGroup contactGroup;
    ContactsListFragment contactsListFragment;
    /**
     * Recipients preselected in edit mode; this empty list is replaced by whatever the bundle
     * holds.
     */
    private List<IRecipient> mOldSelectRecipients = new ArrayList<IRecipient>();
    private boolean editMode;

    /**
     * Creates an Intent to start activity
     * @param backBtnText    default text for back button
     */
    public static Intent createStartActivityIntent(Context context, QliqGroup group, String backBtnText) {
        Intent intent = new Intent(context, ContactsListActivity.class);
        // Converts the QliqGroup into a ContactGroup of type UserGroup, using qliqId as the id, so
        // that both factories hand the activity the same kind of extra.
        ContactGroup contactGroup = new ContactGroup();
        contactGroup.name = group.name;
        contactGroup.id = group.qliqId;
        contactGroup.type = ContactGroup.ContactGroupType.UserGroup;
        intent.putExtra(ITEM_EXTRA, contactGroup);
        intent.putExtra(ContactsListActivity.BACK_BUTTON_TEXT_EXTRA, backBtnText);
        return intent;
    }

    /**
     * Creates an Intent to start activity
     * @param backBtnText    default text for back button
     */
    public static Intent createStartActivityIntent(Context context, ContactGroup group, String backBtnText) {
        Intent intent = new Intent(context, ContactsListActivity.class);
        intent.putExtra(ITEM_EXTRA, group);
        intent.putExtra(ContactsListActivity.BACK_BUTTON_TEXT_EXTRA, backBtnText);
        return intent;
    }

    /**
     * Sets both EDIT_MODE_EXTRA and EDIT_MODE_STEP_EXTRA, but onCreate reads only EDIT_MODE_EXTRA
     * and ITEMS_SELECTED_EXTRA of these.
     */
    public static Intent createEditActivityIntent(Context context, ContactGroup group, List<IRecipient> contactList, String backBtnText) {
        Intent intent = new Intent(context, ContactsListActivity.class);
        intent.putExtra(ITEM_EXTRA, group);
        intent.putExtra(EDIT_MODE_EXTRA, true);
        intent.putExtra(EDIT_MODE_STEP_EXTRA, true);
        intent.putExtra(ContactsListActivity.BACK_BUTTON_TEXT_EXTRA, backBtnText);
        BaseActivityUtils.putRecipientsToIntent(contactList, ITEMS_SELECTED_EXTRA, intent);
        return intent;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class has already finished the activity, no layout or fragment is set up.
        if (isFinishing()) return;

        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                // Yields null when the key is absent, leaving contactGroup null.
                contactGroup = (ContactGroup)bundle.get(ITEM_EXTRA);
                // getBoolean returns false when the extra is missing, so the start intents open in
                // view mode.
                editMode = bundle.getBoolean(EDIT_MODE_EXTRA);
                mOldSelectRecipients = BaseActivityUtils.getRecipientsFromBundle(bundle, ITEMS_SELECTED_EXTRA);
            }
        }

        setContentView(R.layout.base_activity_list);
        handleTitle();

        // After recreation the fragment manager has already restored the fragment under this tag,
        // so reusing it avoids stacking a second list on top.
        contactsListFragment = (ContactsListFragment) getSupportFragmentManager().findFragmentByTag(CONTACT_LIST_FRAGMENT);
        if (contactsListFragment == null) {
            contactsListFragment = ContactsListFragment.newInstance(contactGroup, mOldSelectRecipients, editMode);
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_content, contactsListFragment, CONTACT_LIST_FRAGMENT);
            ft.commit();
            // Runs the add at once, so the fragment is attached before onCreate returns rather
            // than on a later pass of the main loop.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only on-call groups use the banner; for every other type it keeps its layout state.
        if (contactGroup != null && contactGroup.type == ContactGroup.ContactGroupType.OnCallGroup) {
            TextView serviceText = findViewById(R.id.toolbar_banner);
            serviceText.setText(R.string.updating);
            serviceText.setTextColor(ContextCompat.getColor(this, R.color.gray));
            // The preference flag is cleared before the request is sent, so a later onStart does
            // not reload even if this request fails; a failure is reported only through the red
            // banner.
            if (QliqPreferences.isReloadOnCallGroups()) {
                serviceText.setVisibility(View.VISIBLE);
                QliqPreferences.setReloadOnCallGroups(false);
                // The callback is not assumed to run on the main thread, so
                // handleOnCallUpdateResult moves the view updates there.
                new GetAllOnCallGroupsService(getApplicationContext()).enqueue(new BaseService.ResultCallback() {
                    @Override
                    public void onResponse(BaseService.Result result) {
                        handleOnCallUpdateResult(result);
                    }
                });
            } else {
                serviceText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts to the main looper because views may only be changed on the UI thread; an error keeps
     * the banner visible in red, and success hides it and restores gray.
     */
    private void handleOnCallUpdateResult(final BaseService.Result result) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView serviceText = findViewById(R.id.toolbar_banner);
                if (result.isError()) {
                    serviceText.setVisibility(View.VISIBLE);
                    serviceText.setText(R.string.updating_failed);
                    serviceText.setTextColor(ContextCompat.getColor(ContactsListActivity.this, R.color.red));
                } else {
                    serviceText.setVisibility(View.GONE);
                    serviceText.setTextColor(ContextCompat.getColor(ContactsListActivity.this, R.color.gray));
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to handle Back, for example to leave a mode of its
        // own; true means it consumed the event.
        if(contactsListFragment.onBackPressed())
            return;

        super.onBackPressed();
    }

    /**
     * Sets the list title when a group is present, then applies standard navigation with custom
     * and home display and the up arrow.
     */
    private void handleTitle() {
        if (contactGroup != null) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getString(R.string.group_info_title_list));
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.contacts_menu, menu);

        MenuItem newContact = menu.findItem(R.id.add_contact);
        // The add-contact item is shown only for the all-contacts group.
        if (newContact != null)
            newContact.setVisible(contactGroup != null && contactGroup.type == ContactGroupType.QliqAllContactsGroup);

        MenuItem recentBt = menu.findItem(R.id.bt_chat_recent_button);
        QliqGroup group = null;
        if (contactGroup != null) {
            // Looks the group up by name; for lists with no matching QliqGroup this stays null,
            // which hides the recent button and the group-based permissions.
            group = QliqGroupDAO.getGroupWithName(contactGroup.name);
        }
        if (recentBt != null) {
            // Recent conversations need a matching QliqGroup and are never offered for on-call
            // groups.
            boolean showRecentBt = (group != null) && (contactGroup.type != ContactGroupType.OnCallGroup);
            recentBt.setVisible(showRecentBt);
        }

        if (contactGroup != null) {
            FloatingActionButton fabNewConversation = findViewById(R.id.fab_new_conversation);
            if (fabNewConversation != null) {
                // With a group shown, the single new-conversation button is replaced by the
                // floating menu below.
                fabNewConversation.hide(false);
            }

            final FloatingActionMenu fab_menu = findViewById(R.id.fab_menu_conversation);
            if (fab_menu != null) {
                // Hidden first, then shown again only for types other than on-call, so on-call
                // groups never get the menu.
                fab_menu.setVisibility(View.GONE);

                if (contactGroup.type != ContactGroupType.OnCallGroup) {
                    fab_menu.setVisibility(View.VISIBLE);
                    fab_menu.showMenu(false);

                    boolean canBroadcast = false;
                    boolean canMessage = false;
                    // Pager check for QliqGroup-backed groups; the else branch overrides it from
                    // the contact group instead.
                    boolean containsPhoneOrPager = (group != null) && QliqGroupDAO.isPagerUsersContainsInGroup(group.qliqId);
                    if (contactGroup.type == ContactGroup.ContactGroupType.UserGroup) {
                        canBroadcast = (group != null) && group.canBroadcast && !group.isDeleted;
                        canMessage = (group != null) && group.canMessage && !group.isDeleted;
                    } else {
                        // For types other than UserGroup, any named member enables both broadcast
                        // and messaging; with no members both stay false and the pager check is
                        // reset.
                        String[] members = ContactGroupDAO.getNameOfMembers(contactGroup);
                        if (members != null && members.length > 0) {
                            canBroadcast = true;
                        }
                        if (canBroadcast) {
                            containsPhoneOrPager = ContactGroupDAO.isPagerUsersContainsInGroup(contactGroup.id);
                            canMessage = true;
                        } else {
                            containsPhoneOrPager = false;
                        }
                    }
                    FloatingActionButton fabNewBroadcast = findViewById(R.id.fab_new_broadcast_conversation);
                    fabNewBroadcast.setVisibility(canBroadcast ? View.VISIBLE : View.GONE);
                    fabNewBroadcast.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendMessage(true, contactGroup.type == ContactGroupType.LocalList);
                            fab_menu.close(false);
                        }
                    });

                    FloatingActionButton fabNewGroup = findViewById(R.id.fab_new_group_conversation);
                    // The group-conversation button needs messaging rights and a false pager
                    // check.
                    fabNewGroup.setVisibility(canMessage && !containsPhoneOrPager ? View.VISIBLE : View.GONE);
                    fabNewGroup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fab_menu.close(false);

                            // For every type but LocalList, a warning that states the member count
                            // is shown before a group conversation, e.g. a count of 12 is
                            // formatted into the message as "12".
                            if (contactGroup.type != ContactGroupType.LocalList) {
                                QliqGroup grp = QliqGroupDAO.getGroupWithName(contactGroup.name);
                                if (grp != null) {
                                    int memberCount = QliqGroupDAO.getMemberCountForQliqId(grp.getQliqId());
                                    if (memberCount > 0) {
                                        UIUtils.showMessage(ContactsListActivity.this,
                                                getString(R.string.warning),
                                                getString(R.string.selected_group_with_some_members, String.valueOf(memberCount)),
                                                R.string.alert_dialog_yes,
                                                R.string.alert_dialog_no,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The send runs from the dialog listener; the return
                                                        // below skips the direct send so the chat is not
                                                        // opened twice.
                                                        sendMessage(false, contactGroup.type == ContactGroupType.LocalList);
                                                    }
                                                });
                                        return;
                                    }
                                }
                            }
                            sendMessage(false, contactGroup.type == ContactGroupType.LocalList);
                        }
                    });

                    // When neither action is available, the whole floating menu is hidden instead
                    // of showing an empty menu.
                    if (fabNewBroadcast.getVisibility() == View.GONE && fabNewGroup.getVisibility() == View.GONE) {
                        fab_menu.hideMenu(false);
                    }
                }
            }
        }

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Settings is consumed here, while home and recent act and then still pass the item on to
        // the superclass.
        if (id == R.id.setting) {
            Intent intent=new Intent(this,SettingsActivity.class);
            startActivity(intent);
            return true;
        }else if (id == R.id.home) {
            finish();
        }else if (id == R.id.bt_chat_recent_button) {
            onConversationRecentBtPressed(null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(View v) {
        finish();
    }

    @Override
    public void onConversationRecentBtPressed(View v) {
        // A recent conversation opens only for a group whose name matches a QliqGroup; otherwise a
        // toast says there are none.
        QliqGroup group = null;
        boolean isCatched = false;
        if (contactGroup != null) {
            group = QliqGroupDAO.getGroupWithName(contactGroup.name);
            if (group != null) {
                isCatched = true;
                startActivity(ContactDetailsConversationActivity.createStartActivityIntent(this, group));
            }
        }
        if (!isCatched) {
            Toast.makeText(this, R.string.no_recent_messages_for_this_contact, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTextBtPressed(View v) {
        // Always asks for a plain, non-local message; a LocalList still takes the local path,
        // because sendMessage chooses by group type.
        sendMessage(false, false);
    }

    /**
     * UserGroup with a matching QliqGroup opens a chat with the group as its only recipient,
     * LocalList loads its members first, and any other type or missing match shows a toast.
     */
    private void sendMessage(boolean broadcast, boolean isLocalGroup) {
        boolean isCatched = false;

        if (contactGroup != null && contactGroup.type == ContactGroup.ContactGroupType.UserGroup) {
            QliqGroup group = QliqGroupDAO.getGroupWithName(contactGroup.name);
            if (group != null) {
                isCatched = true;
                ArrayList<IRecipient> recipients = new ArrayList<>();
                recipients.add(group);

                startActivity(ChatActivity.createChatActivityIntent(this, recipients, broadcast, isLocalGroup));
            }
        }else if (contactGroup != null && contactGroup.type == ContactGroup.ContactGroupType.LocalList) {
            isCatched = true;
            sendMessageForLocalGroup(broadcast);
        }

        if (!isCatched) {
            Toast.makeText(this, R.string.cannot_send_text_message_to_this_group, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A non-cancelable dialog blocks input while the members load; onPostExecute dismisses it and
     * opens the chat.
     */
    private void sendMessageForLocalGroup(final boolean broadcast) {
        showLoading();

        new AsyncTask<Void, Void, ArrayList>() {
            @Override
            protected ArrayList doInBackground(final Void... contextId) {
                ArrayList<IRecipient> contactList = new ArrayList<>();
                Cursor c = null;
                try{
                    // Queries the local group's contacts by contactGroup.id, off the main thread
                    // because it reads the database.
                    c = ContactGroupDAO.getLocalGroupContacts("", contactGroup.id, false);
                    // moveToFirst is false for an empty result, leaving the list empty, so the
                    // chat opens with no recipients.
                    if (c.moveToFirst()) {
                        do {
                            QliqUser user = QliqUserDAO.cursorToFullQliqUser(c, "");
                            contactList.add(user);
                        } while (c.moveToNext());
                    }
                }catch (Throwable e) {
                    Log.e(TAG, e.toString());
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                return contactList;
            }

            @Override
            protected void onPostExecute(final ArrayList contactList) {
                hideLoading();
                ArrayList<IRecipient> recipients = new ArrayList<>();

                if (contactList != null) {
                    for (int i = 0; i < contactList.size(); i++) {
                        IRecipient recipient = (IRecipient) contactList.get(i);
                        // Keeps only users and groups from the result.
                        if (recipient instanceof QliqUser || recipient instanceof QliqGroup) {
                            recipients.add(recipient);
                        }
                    }
                }
                // The local-group flag is always true on this path, whatever the caller passed to
                // sendMessage.
                startActivity(ChatActivity.createChatActivityIntent(ContactsListActivity.this, recipients, broadcast, true));
            }
        }.execute(null, null, null);
    }

    private void showLoading() {
        // Each call creates a new dialog and replaces the stored reference.
        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.please_wait));
        mProgress.setCancelable(false);
        mProgress.show();
    }

    private void hideLoading() {
        // Any Throwable from the check or the dismissal is logged and swallowed, so finishing the
        // task cannot crash the activity.
        try {
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
                // The reference is cleared only when the dialog was showing.
                mProgress = null;
            }
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
    }
}
