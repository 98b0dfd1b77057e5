/*
 * Shows the members of one contact group in a list and lets the user open a contact, open a
 * subgroup, or edit the list. The group, the edit flag and any preselected recipients arrive in
 * the arguments bundle. Every reload restarts a single loader, whose ContactListCursorLoader picks
 * the query by group type and feeds the cursor to the shared ContactsListAdapter. On-call groups
 * get a calendar header: mCurrentDay, the selected day, drives both the day markers worked out in
 * loadCalendarEvents and the members the loader returns. Editing opens a selection screen, and the
 * result is compared against mOldSelectRecipients so that only added or removed recipients are
 * written.
 */
package com.bravilin.ui.qliqconnect.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarUtils;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.content.AbstractCursorLoader;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.ContactGroup;
import com.bravilin.models.qliqconnect.IRecipient;
import com.bravilin.models.qliqconnect.OnCallGroup;
import com.bravilin.models.qliqconnect.OnCallGroups;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.ContactDAO;
import com.bravilin.services.db.ContactGroupDAO;
import com.bravilin.services.db.LocalListDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.web.GetAllOnCallGroupsService;
import com.bravilin.sip.service.Credentials;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.common.main.Session;
import com.bravilin.ui.qliqconnect.ContactDetailsActivity;
import com.bravilin.ui.qliqconnect.ContactsListActivity;
import com.bravilin.ui.qliqconnect.ContactsSelectedListActivity;
import com.bravilin.ui.qliqconnect.NotesDetailActivity;
import com.bravilin.ui.qliqconnect.SettingsActivity;
import com.bravilin.ui.qliqconnect.adapters.ContactsListAdapter;
import com.bravilin.ui.qliqconnect.misc.CurrentDateDecorator;
import com.bravilin.ui.qliqconnect.misc.EventDecorator;
import com.bravilin.utils.AvatarLetterUtils;
import com.bravilin.utils.BaseActivityUtils;
import com.bravilin.utils.Log;
import com.bravilin.utils.PreferenceUtils;
import com.bravilin.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class ContactsListFragment extends BaseListFragment implements AdapterView.OnItemClickListener,
    LoaderManager.LoaderCallbacks<Cursor>, OnDateSelectedListener, OnMonthChangedListener {

    private static final String TAG = ContactsListFragment.class.getSimpleName();

    /**
     * Request code for the selection screen opened by setEditMode; onActivityResult only acts on
     * results that carry this code.
     */
    private static final int REQUEST_EDIT_MODE = 10;

    protected ListView mListView;
    /**
     * Header inflated with no parent and added to the list at most once; it holds either the group
     * title or the on-call calendar, plus the notes link.
     */
    private View mHeaderViewWithGroup;
    private ContactsListAdapter mListAdapter;
    private ContactGroup mContactGroup;
    /**
     * Edit item from the options menu; it stays null until onPrepareOptionsMenu runs, so updateUi
     * checks it before use.
     */
    private MenuItem mEditModeView;
    private boolean mEditMode;
    /**
     * True only when newInstance was called with edit mode on. It makes the first setEditMode
     * offer the recipients passed in, and is cleared after that one use.
     */
    private boolean mShowStepEdit;
    private ProgressDialog mProgress;
    /**
     * Day the on-call view shows. onDateSelected replaces it; the header text, the notes screen
     * and each new loader read it.
     */
    private Calendar mCurrentDay = GregorianCalendar.getInstance();
    private MaterialCalendarView mHeaderCalendar;
    private View mOnCallNotesPerDay;
    /**
     * Marks days that have on-call members. It starts empty and loadCalendarEvents fills it each
     * time the month changes or the group data changes.
     */
    private EventDecorator mEventDecorator;
    private TextView mContactsHeader;
    private View mHeaderTitle;

    private BroadcastReceiver mContactGroupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A broadcast can arrive after the fragment is detached; the delayed reload below
            // would then touch a missing activity or loader.
            if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                return;
            }
            if (!Session.getInstance().isSessionStarted()) {
                return;
            }
            if (intent != null) {
                // The "oncall" extra asks for the calendar markers to be rebuilt as well as the
                // list.
                final boolean onCallGroup = intent.getBooleanExtra("oncall", false);
                // The reload waits 1000 ms after the broadcast, and any error it throws is
                // printed, not passed on.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (onCallGroup) {
                                Calendar calendar = (Calendar) mCurrentDay.clone();
                                // Markers are always rebuilt for the month of mCurrentDay,
                                // starting from its first day, whatever day is selected.
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                loadCalendarEvents(calendar, false);
                                if (QliqPreferences.isReloadOnCallGroups()) {
                                    // The flag is cleared before the fetch is queued, so later
                                    // broadcasts do not queue it again until something sets the
                                    // flag back.
                                    QliqPreferences.setReloadOnCallGroups(false);
                                    new GetAllOnCallGroupsService(context.getApplicationContext())
                                        .enqueue(null);
                                }
                            }

                            loadList();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            }
        }
    };

    private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                return;
            }
            if (!Session.getInstance().isSessionStarted()) {
                return;
            }
            // Presence changes reload the list after 300 ms so that the rows show the new status.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadList();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }, 300);
        }
    };
  /**
   * Recipients as they stood before editing; the save tasks compare the selection against this
   * list to find additions and removals.
   */
  private List<IRecipient> mOldSelectRecipients = new ArrayList<>();

    /**
     * Builds the fragment with its arguments bundle; initMembersFromBundle reads the same keys
     * back.
     */
    public static ContactsListFragment newInstance(ContactGroup contactGroup, List<IRecipient> selectRecipients, boolean editMode) {
        ContactsListFragment f = new ContactsListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("contact_group", contactGroup);
        bundle.putBoolean("EditMode", editMode);
        // ShowStepEdit is set only with edit mode, so the selection screen first opens with
        // selectRecipients, not with the list contents.
        if (editMode) {
            bundle.putBoolean("ShowStepEdit", true);
        }
      BaseActivityUtils.putRecipientsToBundle(selectRecipients,"ItemsSelected", bundle);

        f.setArguments(bundle);
        return f;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.base_fragment__list, container, false);

        // Inflated with a null parent because initGroupDetail attaches it as a list header, not
        // inside the layout.
        mHeaderViewWithGroup = LayoutInflater.from(getActivity()).inflate(R.layout.group_title_detail, null);
        mHeaderTitle = mHeaderViewWithGroup.findViewById(R.id.group_header);
        mHeaderCalendar = mHeaderViewWithGroup.findViewById(R.id.on_call_calendar);
        mContactsHeader = mHeaderViewWithGroup.findViewById(R.id.contacts_name);
        mOnCallNotesPerDay = mHeaderViewWithGroup.findViewById(R.id.on_call_notes);
        mFeedLoading = view.findViewById(R.id.feed_loading);
        mListView = view.findViewById(android.R.id.list);
        ViewCompat.setNestedScrollingEnabled(mListView, true);
        mListView.setOnItemClickListener(this);

        mOnCallNotesPerDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the group name that updateUi put in the activity's right title for on-call
                // groups.
                String callGroupName = ((TextView)getActivity().findViewById(R.id.right_title)).getText().toString();
                Intent i = NotesDetailActivity.createStartActivityIntent(getActivity(), mCurrentDay, mContactGroup.id, callGroupName);
                startActivity(i);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity().isFinishing()) {
            return;
        }

        // Saved state takes priority over the arguments. ShowStepEdit is not written by
        // onSaveInstanceState, so after a restore it reads false.
        initMembersFromBundle(savedInstanceState == null ? getArguments() : savedInstanceState);

        setHasOptionsMenu(true);

        // The adapter has to exist before setEditMode, because updateUi returns early while
        // mListAdapter is null.
        initListView();

        if (mEditMode) {
            setEditMode(true);
        }
        
        initGroupDetail();

        mListView.setAdapter(mListAdapter);

        // On-call groups skip the first load here; initCalendar loads their members once the
        // calendar markers are ready.
        if (mContactGroup.type != ContactGroup.ContactGroupType.OnCallGroup) {
            loadList();
        }

        // Both actions reach mContactGroupReceiver, and resetNewContacts sends the first one
        // itself. onDestroyView unregisters both receivers.
        IntentFilter contactGroupIntentFilter = new IntentFilter("com.bravilin.ACTION_CONTACT_GROUP_CHANGED");
        contactGroupIntentFilter.addAction("USER_MODIFIED_BROADCAST");

        QliqApplication.registerLocalReceiver(mContactGroupReceiver, contactGroupIntentFilter);

        IntentFilter presenceIntentFilter = new IntentFilter("com.bravilin.ACTION_PRESENCE_CHANGED");

        QliqApplication.registerLocalReceiver(mPresenceReceiver, presenceIntentFilter);
    }

    private ContactsListAdapter getSearchAdapter() {
        return mListAdapter;
    }

    private void initGroupDetail() {
        // Hidden by default, so the AllContacts case and a missing group or list view leave no
        // header.
        mHeaderViewWithGroup.setVisibility(View.GONE);

        if (mContactGroup == null || mListView == null || mContactGroup.type == ContactGroup.ContactGroupType.AllContacts) {
            return;
        }

        mHeaderViewWithGroup.setVisibility(View.VISIBLE);

        if (mContactGroup.type != ContactGroup.ContactGroupType.OnCallGroup) {
            mHeaderTitle.setVisibility(View.VISIBLE);
            mHeaderCalendar.setVisibility(View.GONE);
        } else {
            mHeaderTitle.setVisibility(View.GONE);
            mHeaderCalendar.setVisibility(View.VISIBLE);

            initCalendar();
        }

        // Checking the header count keeps a second call from adding the same header twice.
        if (mListView.getHeaderViewsCount() == 0) {
            mListView.addHeaderView(mHeaderViewWithGroup);
        }

        TextView textView = mHeaderViewWithGroup.findViewById(R.id.group_name);
        
        if (textView != null) {
            textView.setText(mContactGroup.name);
        }
        
        ImageView groupIcon = mHeaderViewWithGroup.findViewById(R.id.icon_avatar);
        // The click listener is cleared so that tapping the group avatar does nothing.
        groupIcon.setOnClickListener(null);
        AvatarLetterUtils.setContactGroupAvatar(groupIcon, mContactGroup);
    }

    private void initCalendar() {
        // Starts with no dates; loadCalendarEvents supplies them later.
        mEventDecorator = new EventDecorator(Color.GRAY, new ArrayList<CalendarDay>());

        mHeaderCalendar.addDecorators(new CurrentDateDecorator(), mEventDecorator);
        mHeaderCalendar.setOnDateChangedListener(this);
        mHeaderCalendar.setOnMonthChangedListener(this);
        mHeaderCalendar.setShowOtherDates(MaterialCalendarView.SHOW_ALL);
        mHeaderCalendar.allowClickDaysOutsideCurrentMonth();
        // Opens on mCurrentDay, which is today unless saved state or a selection changed it.
        mHeaderCalendar.setSelectedDate(mCurrentDay);

        updateGroupsHeader();

        Calendar calendar = (Calendar) mCurrentDay.clone();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // The true flag makes loadCalendarEvents call onDateSelected when it is done, and that
        // starts the first member load for this group.
        loadCalendarEvents(calendar, true);
    }

    private void updateGroupsHeader() {
        String value;
        // Today gets the short date pattern in the "today" string; any other day uses the pattern
        // with the weekday. Both use fixed US locale formatting.
        if (TimeUtils.isToday(mCurrentDay)) {
            value = QliqApplication.getApp().getString(R.string.oncall_list_today, new SimpleDateFormat("MMMM dd, yyyy", Locale.US).format(mCurrentDay.getTime()));
        } else {
            value = QliqApplication.getApp().getString(R.string.oncall_list, new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US).format(mCurrentDay.getTime()));
        }
        mContactsHeader.setText(value);
    }

    @Override
    public void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected) {
        // Redraws the decorators, so the current-date and event markers follow the new selection.
        widget.invalidateDecorators();
        if (selected) {
            // Only the year, month and day are kept, at midnight, and the loader built in
            // onCreateLoader copies those three fields.
            mCurrentDay = new GregorianCalendar(date.getYear(), date.getMonth(), date.getDay());
            if (isAdded()) {
                updateGroupsHeader();

                // Without an adapter the list is not set up yet; the restarted loader rebuilds the
                // cursor for the new mCurrentDay.
                if (mListAdapter != null) {
                    getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, this);
                }
            }
        }
    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        // Recomputes the markers around the date the widget reports for the new month, without
        // reloading the members.
        loadCalendarEvents(new GregorianCalendar(date.getYear(), date.getMonth(), date.getDay()), false);
    }

    protected void initListView() {
        mListView.setOnItemClickListener(this);
        mListView.setTextFilterEnabled(true);

        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }
        // The adapter is created once. Later calls keep the existing one so the cursor it holds is
        // not lost.
        if (getSearchAdapter() == null) {
            mListAdapter = new ContactsListAdapter(getActivity(), null);
            // These flags tell the adapter that it shows on-call rows, and for which group.
            mListAdapter.mOnCallView = isOnCallGroup();
            mListAdapter.mOnCallGroupId = mContactGroup.id;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A dialog left open across a pause could outlive its window; it is dismissed here.
        hideProgressDialog();
        resetNewContacts();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        QliqApplication.unregisterLocalReceiver(mContactGroupReceiver);
        QliqApplication.unregisterLocalReceiver(mPresenceReceiver);
    }

    private void resetNewContacts() {

        // New-contact counters are cleared when the user leaves a group view. Each user group
        // stores its new contacts as a string set under the group's name.
        if (mContactGroup.type.equals(ContactGroup.ContactGroupType.UserGroup)) {

            int oldCount = PreferenceUtils.getStringSet(getActivity(), mContactGroup.name).size();
            if (oldCount != 0) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // For example, a total of 7 with a set of 3 for this group stores 4. If the set is
                // larger than the total, the total is left unchanged but the set is still cleared.
                int newGroupContacts = sharedPrefs.getInt("new_contacts_count", 0) - oldCount;

                if (newGroupContacts >= 0) {
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putInt("new_contacts_count", newGroupContacts);
                    editor.apply();

                    // Tells listeners, this fragment's own receiver included, that the counts have
                    // changed.
                    QliqApplication.sendLocalBroadcast(new Intent("com.bravilin.ACTION_CONTACT_GROUP_CHANGED"));
                }

                PreferenceUtils.putStringSet(getActivity(), mContactGroup.name, Collections.<String>emptySet());
            }
        } else if (mContactGroup.type.equals(ContactGroup.ContactGroupType.AllContacts)) {

            // Leaving the full contact list clears the set of every group the user belongs to and
            // sets the total to zero. This happens only when the local user record exists.
            if (QliqUserDAO.getMyUser() != null) {
                List<QliqGroup> groups = QliqGroupDAO.getGroupsOfUser(QliqUserDAO.getMyUser());
                for (QliqGroup group : groups) {
                    int oldCount = PreferenceUtils.getStringSet(getActivity(), group.name).size();
                    if (oldCount > 0) {
                        PreferenceUtils.putStringSet(getActivity(), group.name, Collections.<String>emptySet());
                    }
                }

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putInt("new_contacts_count", 0);
                editor.apply();

                QliqApplication.sendLocalBroadcast(new Intent("com.bravilin.ACTION_CONTACT_GROUP_CHANGED"));
            }
        } else if (mContactGroup.type.equals(ContactGroup.ContactGroupType.PendingInvitations)) {

            // Pending invitations keep a separate counter, and it is reset to zero.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt("new_invite_count", 0);
            editor.apply();

            QliqApplication.sendLocalBroadcast(new Intent("com.bravilin.ACTION_CONTACT_GROUP_CHANGED"));
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putSerializable("contact_group", mContactGroup);
        outState.putBoolean("EditMode", mEditMode);
      // Saves the pre-edit recipients so that a restored edit can still compute its changes.
      BaseActivityUtils.putRecipientsToBundle(mOldSelectRecipients,"ItemsSelected",outState);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The position counts header rows. With the group header shown, the first contact is at
        // position 1, which gives index 0; tapping the header gives -1 and is ignored.
        int total = position - mListView.getHeaderViewsCount();
        if (total >= 0) {
            Object O = mListAdapter.getItem(total);
            
            if (O instanceof Contact) {
                Contact contact = (Contact) O;
                // Contacts with no email are not opened.
                if (TextUtils.isEmpty(contact.email)) {
                    return;
                }
                // In the QliqMembers list a tap chooses a contact for status forwarding in
                // SettingsActivity, not the details screen; in any other activity the tap does
                // nothing.
                if (mContactGroup.type != ContactGroup.ContactGroupType.QliqMembers) {
                    Intent intent = ContactDetailsActivity.createStartActivityIntent(getActivity(), contact, getString(R.string.tab_contacts));
                    startActivity(intent);
                } else {
                    if (getActivity() instanceof SettingsActivity) {
                        ((SettingsActivity) getActivity()).setStatusForwardingContact(contact);
                    }
                }

            } else if (O instanceof ContactGroup) {
                // A group row opens another list screen for that group.
                Intent intent = ContactsListActivity.createStartActivityIntent(getActivity(), (ContactGroup) O, getString(R.string.contacts));
                startActivity(intent);
            }
        }
    }
    
    protected void initMembersFromBundle(Bundle bundle) {

        // Reads the keys that newInstance and onSaveInstanceState write; a missing ShowStepEdit
        // counts as false.
        mContactGroup = (ContactGroup) bundle.getSerializable("contact_group");
        mEditMode = bundle.getBoolean("EditMode", false);
        mShowStepEdit = bundle.getBoolean("ShowStepEdit", false);
      mOldSelectRecipients = BaseActivityUtils.getRecipientsFromBundle(bundle,"ItemsSelected");
  }

    /**
     * Turns edit mode on or off. Only LocalList and AllContacts groups open the selection screen;
     * every other case, including edit mode for other group types, just reloads the list.
     */
    public void setEditMode(boolean editMode) {
        this.mEditMode = editMode;
        updateUi();

        if (mEditMode && mContactGroup != null && (
            mContactGroup.type == ContactGroup.ContactGroupType.LocalList ||
                mContactGroup.type == ContactGroup.ContactGroupType.AllContacts)) {
            // The first edit after newInstance passes the caller's recipients unchanged.
            if (mShowStepEdit) {
                mShowStepEdit = false;
                startActivityForResult(
                    ContactsSelectedListActivity.createStartActivityIntent(getActivity(), mContactGroup, mOldSelectRecipients, null, getString(R.string.chat_message_action_save), mQuery),
                    REQUEST_EDIT_MODE);
            } else {
                // Later edits first record the list contents as the baseline and then offer the
                // adapter's recipients as the starting selection.
                setOldSelectRecipients();
                startActivityForResult(
                    ContactsSelectedListActivity.createStartActivityIntent(getActivity(), mContactGroup, getSearchAdapter().getRecipients(), null, getString(R.string.chat_message_action_save), mQuery),
                    REQUEST_EDIT_MODE);
            }
        } else {
            loadList();
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled selection leaves the data unchanged and only refreshes the menu and title.
        if (requestCode == REQUEST_EDIT_MODE && resultCode == Activity.RESULT_OK) {
            if (mContactGroup != null && mContactGroup.type == ContactGroup.ContactGroupType.LocalList) {
                List<IRecipient> recipients = BaseActivityUtils.getRecipientsFromIntent(data, "ItemsSelected");
                // The local-list save runs in the background. setEditMode(false) below then
                // reloads the list with the non-edit query.
                saveLocalList(recipients);
            } else if (mContactGroup != null && mContactGroup.type == ContactGroup.ContactGroupType.AllContacts) {
                List<IRecipient> recipients = BaseActivityUtils.getRecipientsFromIntent(data, "ItemsSelected");
                saveFavorites(recipients);
                // The favorites save finishes the activity when it completes, so edit mode is not
                // turned off here.
                return;
            }
            setEditMode(false);
        }
        updateUi();
    }
    
    /**
     * Returns true when the back press only leaves edit mode, so the caller does not close the
     * screen.
     */
    public boolean onBackPressed() {

        if (mEditMode) {
            setEditMode(false);
            return true;
        }
        
        return false;
    }


    /**
     * Sets the title and the edit menu for the group type. It returns early until initListView has
     * created the adapter.
     */
    private void updateUi() {
        if (mListAdapter == null) {
            return;
        }

        ((BaseActivity) getActivity()).setTitleText(getString(R.string.group_info_title));
        if (mContactGroup != null && mContactGroup.type == ContactGroup.ContactGroupType.LocalList) {
            // The menu may not be built yet, in which case onPrepareOptionsMenu calls this method
            // again.
            if (mEditModeView != null) {
                mEditModeView.setVisible(true);
                mEditModeView.setTitle(getString(R.string.edit));
            }
        } else if (mContactGroup != null && mContactGroup.type == ContactGroup.ContactGroupType.AllContacts) {
            if (mEditModeView != null) {
                mEditModeView.setVisible(true);
                mEditModeView.setTitle(getString(R.string.edit));
            }
        } else if (mContactGroup != null && isOnCallGroup()) {
            ((BaseActivity) getActivity()).setTitleText(getString(R.string.group_filters_oncall));
            ((BaseActivity) getActivity()).setRightTitleText(mContactGroup.name);
        }
    }

    /**
     * Safe to call before the group is read, because a null group gives false.
     */
    private boolean isOnCallGroup() {
        return mContactGroup != null && mContactGroup.type == ContactGroup.ContactGroupType.OnCallGroup;
    }

    protected void loadList() {

        // Without a session the loader is not restarted and only an error is logged.
        if (Session.getInstance().isSessionStarted()) {
            getActivity().getSupportLoaderManager().restartLoader(getLoaderId(), null, this);
        } else {
            Log.e(TAG, "invalid session");
        }
    }

    private void showProgressDialog() {

        // A new dialog is made on each call and it cannot be cancelled; hideProgressDialog
        // dismisses whichever one is stored last.
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.please_wait));
        mProgress.setCancelable(false);
        mProgress.show();
    }
    
    /**
     * Linear search using the recipient's own equals, so the cost grows with the size of both
     * lists in the save loops.
     */
    private static boolean existRecipient(IRecipient rec, List<IRecipient> recipients) {
        for (IRecipient item : recipients) {
            if (item.equals(rec)) {
                return true;
            }
        }

        return false;
    }

  /**
   * Applies the difference between two favorite lists. For old {A,B} and new {B,C}, A is removed,
   * C is saved and B is left alone. Only QliqUser entries are written; any error is logged and
   * stops the remaining writes.
   */
  public static void saveFavorites(List<IRecipient> oldRecipients, List<IRecipient> newRecipients) {
    try {
      for (IRecipient rec : oldRecipients) {
        if (!existRecipient(rec, newRecipients)) {
          if (rec instanceof QliqUser) {
            QliqUser user = (QliqUser) rec;
            ContactDAO.removeFavoriteContactById(user.contactId);
          }
        }
      }

      for (IRecipient rec : newRecipients) {
        if (!existRecipient(rec, oldRecipients)) {
          if (rec instanceof QliqUser) {
            ContactDAO.saveFavoriteContact((QliqUser) rec);
          }
        }
      }

    } catch (Throwable e) {
      Log.e(TAG, e.toString());
    }
  }

  /**
   * Runs the favorites diff in the background against mOldSelectRecipients, then closes the dialog
   * and finishes the host activity.
   */
  private void saveFavorites(final List<IRecipient> selectRecipients) {
        showProgressDialog();

        new AsyncTask<Void, Void, com.bravilin.models.qliqconnect.Contact>() {

            @Override
            protected com.bravilin.models.qliqconnect.Contact doInBackground(Void... params) {
          // Calls the static overload; the selection from the result intent is the new state.
          saveFavorites(mOldSelectRecipients, selectRecipients);
                return null;
            }

            @Override
            protected void onPostExecute(com.bravilin.models.qliqconnect.Contact result) {

                hideProgressDialog();

                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

        }.execute(new Void[] { null, null, null });

    }

    /**
     * Fills the baseline from every adapter row. Each row is cast to Contact and then to
     * IRecipient.
     */
    private void setOldSelectRecipients() {
        mOldSelectRecipients.clear();
        for (int i = 0; i < mListAdapter.getCount(); i++) {
            Contact contact = (Contact) mListAdapter.getItem(i);
            mOldSelectRecipients.add((IRecipient) contact);
        }
    }
    
    /**
     * Writes the local-list changes in the background, then leaves edit mode and reloads if the
     * fragment is still attached.
     */
    private void saveLocalList(final List<IRecipient> selectRecipients) {
        showProgressDialog();

        new AsyncTask<Void, Void, com.bravilin.models.qliqconnect.Contact>() {

            @Override
            protected com.bravilin.models.qliqconnect.Contact doInBackground(Void... params) {
                try {
                    // find removed from group
                    for (IRecipient rec : mOldSelectRecipients) {
                        // Recipients that were in the list but are no longer selected are removed
                        // by contact id.
                        if (!existRecipient(rec, selectRecipients)) {
                            if (rec instanceof QliqUser) {
                                QliqUser user = (QliqUser) rec;
                                LocalListDAO.removeContactFromList(user.contactId, mContactGroup);
                            }
                        }
                    }

                    // find added to group
                    for (IRecipient rec : selectRecipients) {
                        // Recipients newly selected are added by contact id; recipients in both
                        // lists are not touched.
                        if (!existRecipient(rec, mOldSelectRecipients)) {
                            if (rec instanceof QliqUser) {
                                QliqUser user = (QliqUser) rec;
                                LocalListDAO.addContactToList(user.contactId, mContactGroup);
                            }
                        }
                    }

                } catch (Throwable e) {
                    Log.e(TAG, e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(com.bravilin.models.qliqconnect.Contact result) {

                // Edit mode is cleared even when the fragment is detached, so a later attach does
                // not resume editing.
                mEditMode = false;
                
                if (isAdded()) {
                    // Clearing the baseline means the next edit snapshots the reloaded list again.
                    mOldSelectRecipients.clear();
                    updateUi();
                    loadList();
                    hideProgressDialog();
                }
            }

        }.execute(new Void[] { null, null, null });

    }

    private void hideProgressDialog() {

        try {
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
                // Clearing the field makes repeated calls, from onPause and the save tasks, do
                // nothing.
                mProgress = null;
            }
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (mContactGroup != null &&
            mContactGroup.type == ContactGroup.ContactGroupType.OnCallGroup) {
            // On-call lists are filtered by day, not by search text, so the search action is
            // removed.
            menu.removeItem(R.id.action_search);
        }

        // Stores the edit item so that updateUi can show it and set its title.
        mEditModeView = menu.findItem(R.id.edit_button);
        
        updateUi();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        // Only LocalList and AllContacts react to the edit item.
        if (item.getItemId() == R.id.edit_button) {
            if (mContactGroup != null && mContactGroup.type == ContactGroup.ContactGroupType.LocalList) {
                setEditMode(true);
            } else if (mContactGroup != null && mContactGroup.type == ContactGroup.ContactGroupType.AllContacts) {
                setEditMode(true);
            }
        } 
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loading view is shown only when the list is empty, so a reload does not hide rows
        // that are already showing.
        if (mListAdapter.getCount() == 0) {
            showLoadingView();
        }
        getSearchAdapter().setLoadData(true);

        Calendar today = CalendarUtils.getInstance();
        // Copies only the date of mCurrentDay. The loader stores year, month and day, so later
        // changes to mCurrentDay do not change a running load.
        CalendarUtils.copyDateTo(mCurrentDay, today);

        // The loader also gets the adapter because, for on-call groups, it sets the adapter's row
        // data itself.
        loader = new ContactListCursorLoader(getActivity(), mQuery, mContactGroup, mEditMode, today, mListAdapter);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        super.onLoadFinished(loader, data);
        if (loader instanceof ContactListCursorLoader) {

            // The notes link shows only when the loader found notes for the loaded day.
            mOnCallNotesPerDay.setVisibility(((ContactListCursorLoader)loader).mOnCallNotesPresent ? View.VISIBLE : View.GONE);

            AbstractCursorLoader cloader = (AbstractCursorLoader) loader;

            // A cancelled load does not replace the cursor; the loader gets the data back through
            // onCanceled.
            if (!cloader.mIsCanceled) {
                mListAdapter.changeCursor(data);
            } else {
                cloader.onCanceled(data);
            }
        }
        
        getSearchAdapter().setLoadData(false);
        hideLoadingView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        super.onLoaderReset(loader);
        // Drops the adapter's cursor when the loader is reset.
        getSearchAdapter().swapCursor(null);
    }

    @Override
    protected int getLoaderId() {
        return BaseActivity.CONTACT_LIST_LOADER_ID;
    }

    @Override
    protected int getSearchId() {
        return R.id.action_search;
    }

    /**
     * True if any member who is not deleted has a day that is active now; an empty or null list
     * gives false.
     */
    private static boolean onCallUsersInCurrentTime(List<OnCallGroup.OnCallMember> users) {
        if (users != null && users.size() > 0) {
            for (OnCallGroup.OnCallMember user : users) {
                if (TextUtils.equals(user.user.status, "deleted")) {
                    continue;
                }

                if (user.day.isActiveNow()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A date is marked when its first shift has at least one primary or backup member.
     */
    private boolean isEventForDate(OnCallGroup onCallGroup, Calendar date) {
        if (onCallGroup != null) {
            OnCallGroup.OnCallShift shift = onCallGroup.firstShiftForDate(date);
            if (shift != null && shift.primaryMembers.size() + shift.backupMembers.size() > 0) {
                return true;
            }
        }

        return false;
    }

    private void loadCalendarEvents(Calendar selectedDate, final boolean loadContacts) {

        // Works on a new calendar holding only the date, so the caller's calendar is left
        // unchanged.
        final Calendar calendar = new GregorianCalendar(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
        new AsyncTask<Void, Void, ArrayList<CalendarDay>>() {
            @Override
            protected ArrayList<CalendarDay> doInBackground(Void... params) {
                ArrayList<CalendarDay> calendarDays = new ArrayList<>();

                try {
                    // Finds this group's schedule among all stored on-call groups; with no match,
                    // onCallGroup stays null and no days are marked.
                    OnCallGroups onCallGroups = QliqGroupDAO.getOnCallGroups();
                    OnCallGroup onCallGroup = null;

                    if (onCallGroups != null && onCallGroups.message != null && onCallGroups.message.groups != null) {
                        for (OnCallGroup tempGroup : onCallGroups.message.groups) {
                            if (tempGroup.qliqId.equals(mContactGroup.id)) {
                                onCallGroup = tempGroup;
                                break;
                            }
                        }
                    }

                    Log.i(TAG, "isEventForDate [in]");
                    // The scan starts 14 days before the given date and covers 58 days. From the
                    // 1st of a 31-day month that is the last 14 days before it, the month itself,
                    // and the first 13 days of the next month.
                    calendar.add(Calendar.DAY_OF_MONTH, -14);
                    for (int i = 0; i < 2 * 29; i++) {
                        if (isEventForDate(onCallGroup, calendar)) {
                            calendarDays.add(CalendarDay.from(calendar));
                        }
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    Log.i(TAG, "isEventForDate [out]");
                } catch (Throwable e) {
                    // On error, the days found so far are still returned and marked.
                    Log.e(TAG, e.toString());
                }

                return calendarDays;
            }

            @Override
            protected void onPostExecute(ArrayList<CalendarDay> result) {
                // The task can finish after the fragment is detached, when the views and the
                // loader are gone.
                if (!isAdded()) {
                    return;
                }

                if (mEventDecorator != null && mHeaderCalendar != null && getActivity() != null) {
                    mEventDecorator.setDates(result);
                    mHeaderCalendar.invalidateDecorators();
                    if (loadContacts) {
                        // Used by initCalendar to load the members only after the markers are set.
                        onDateSelected(mHeaderCalendar, CalendarDay.from((Calendar) mCurrentDay.clone()), true);
                    }
                }
            }

        }.execute(new Void[] { null, null, null });
    }

    /**
     * Builds the list cursor for one group type and one day. year, month and day are copied from
     * the calendar given to the constructor.
     */
    public static class ContactListCursorLoader extends AbstractCursorLoader {
        int year;
        int month;
        int day;
        /**
         * Set by getContactsForDate while it builds the cursor; onLoadFinished reads it to show or
         * hide the notes link.
         */
        boolean mOnCallNotesPresent;
        public Context context;
        public ContactGroup contactGroup;
        boolean editMode;
        private ContactsListAdapter mListAdapter;

        ContactListCursorLoader(Context context, CharSequence query, ContactGroup contactGroup, boolean editMode, Calendar date, ContactsListAdapter listAdapter) {
            super(context, query);
            // The query is stored here as well as in the superclass call; buildCursor reads
            // charSequence.
            this.charSequence = query;
            this.context = context;
            this.contactGroup = contactGroup;
            this.editMode = editMode;
            mListAdapter = listAdapter;

            year = date.get(Calendar.YEAR);
            month = date.get(Calendar.MONTH);
            day = date.get(Calendar.DAY_OF_MONTH);
        }

        @Override
        public Cursor buildCursor() {
            Cursor cursor = null;

            // With no session no cursor is built, and the adapter gets a null cursor.
            if (!Session.getInstance().isSessionStarted()) {
                Log.e(TAG, "invalid session");
                return null;
            }

            Log.e(TAG, "ContactListCursorLoader loadInBackground");

            // Each group type selects a DAO query. The number given to getAllUsersEx differs
            // between the types.
            if (contactGroup.type.equals(ContactGroup.ContactGroupType.QliqAllContactsGroup) ) {
                
                cursor = QliqUserDAO.getAllUsersEx(charSequence, 5, false, null);
                
            } else if(contactGroup.type.equals(ContactGroup.ContactGroupType.AllContacts) ) {

                cursor = QliqUserDAO.getAllUsersEx(charSequence, 0, editMode, null);
                
            } else if (contactGroup.type.equals(ContactGroup.ContactGroupType.AndroidContacts)) {
                
                // Before querying, the address-book contacts are refreshed from the device content
                // resolver.
                ContactGroupDAO.setAddressBookContacts(context.getContentResolver(), context);
                cursor = QliqUserDAO.getAllUsersEx(charSequence, 4, false, null);
                
            } else if( contactGroup.type.equals(ContactGroup.ContactGroupType.UserGroup) ) {

                cursor = ContactGroupDAO.getQliqGroupContacts(charSequence, contactGroup.id, false);
                
            } else if (contactGroup.type.equals(ContactGroup.ContactGroupType.LocalList)) {

                // In edit mode a local list is shown against all users with the list name passed
                // in; otherwise only the list's own members are queried.
                cursor = editMode ? QliqUserDAO.getAllUsersEx(charSequence, 0, false, contactGroup.name)
                                  : ContactGroupDAO.getLocalGroupContacts(charSequence, contactGroup.id, false);
            } else if (contactGroup.type.equals(ContactGroup.ContactGroupType.QliqMembers)) {
                cursor = ContactGroupDAO.getQliqGroupContacts(charSequence);
                
            } else if (contactGroup.type.equals(ContactGroup.ContactGroupType.OnCallGroup)) {

                cursor = getContactsForDate();
                
            } else {
                // Unknown group types give a null cursor.
                Log.e(TAG, "ContactListCursorLoader - invalid group data");
            }
            
            return cursor;
        }

        private Cursor getContactsForDate() {
            Cursor cursor = null;

            long startTimeMillis = SystemClock.elapsedRealtime();
            Log.i(TAG, "getContactsForDate [in]: " + year + "-" + (month + 1) + "-" + day);

            // The stored on-call data drives the result. If it is missing, a fetch is started and
            // the list stays empty for this load.
            OnCallGroups onCallGroups = QliqGroupDAO.getOnCallGroups();

            if (onCallGroups != null && onCallGroups.message != null && onCallGroups.message.groups != null) {
                List<IRecipient> contacts = new ArrayList<>();
                boolean onCallNow = false;
                for (OnCallGroup onCallGroup : onCallGroups.message.groups) {
                    if (onCallGroup.qliqId.equals(contactGroup.id)) {

                        // Notes are checked only for the group whose id matches; the loop stops
                        // after the first match.
                        mOnCallNotesPresent = onCallGroup.notesForDate(year, month, day).size() > 0;

                        List<OnCallGroup.OnCallMember> onCallMembers = onCallGroup.membersForDate(context, year, month, day);
                        for (OnCallGroup.OnCallMember contact : onCallMembers) {

                            // Deleted users are left out of the rows, and onCallUsersInCurrentTime
                            // skips them too.
                            if (TextUtils.equals(contact.user.status, "deleted")) {
                                Log.i(TAG, "skipped deleted user from on call: " + contact.user.qliqId);
                                continue;
                            }

                            contacts.add(contact.user);
                        }

                        onCallNow = onCallUsersInCurrentTime(onCallMembers);
                        break;
                    }
                }

                Log.i(TAG, "getContactsForDate size: " + contacts.size());

                // The adapter reads these fields when it draws on-call rows, so they must be set
                // before the cursor is returned.
                mListAdapter.mQliqUsers = contacts;
                mListAdapter.mIsToday = TimeUtils.isToday(year, month, day);

                // Set before any placeholder is added, so it reflects real members only.
                mListAdapter.isOnCallUsersWithHours = contacts.size() > 0;

                // A placeholder row is needed only when today is shown and nobody is on call at
                // this moment.
                boolean isCreateEmptyRow = mListAdapter.mIsToday && !onCallNow;

                if (isCreateEmptyRow) {
                    //Add empty QliqUser to Cursor
                    mListAdapter.mQliqUsers.add(0, null);
                }

                // The last argument is true when the list is empty or has the placeholder row.
                cursor = QliqUserDAO.getQliqUsersToCursor(contacts, false, (contacts.size() == 0 || isCreateEmptyRow));

                if (cursor != null) {
                    // The cursor is moved to its first row before it is returned to the loader.
                    cursor.moveToFirst();
                }
            } else {
                Log.i(TAG, "Invalid OnCallGroups data");

                try {
                    // Fetches the on-call groups with the session credentials; an error is logged
                    // and the cursor stays null.
                    Credentials storeCredentials = Session.getInstance().getCredentials();
                    new GetAllOnCallGroupsService(context.getApplicationContext()).get(
                        storeCredentials.getEmail(), storeCredentials.getPasswordBase64(), true);
                } catch (Throwable e) {
                    Log.e(TAG, "Error occurred while sync OnCallGroups" + e.toString());
                }

            }

            // The elapsed time of the whole lookup is logged on exit.
            long totalTimeMillis = SystemClock.elapsedRealtime() - startTimeMillis;
            Log.i(TAG, "getContactsForDate [out]: " + totalTimeMillis);
            return cursor;
        }
    }

}
