/*
 * Shows one contact's profile, invitation controls and recent conversations on a single screen.
 * The contact comes in as an intent extra. Address-book and local contacts are first resolved in
 * the background, from the local database and then from the web service, before the screen is
 * drawn; other types are drawn at once and then refreshed from the server. setContactDetails is
 * the central redraw: it resolves mQliqUser from contactDetail, fills the header, invitation area,
 * favorite star and local lists, and reloads the first page of conversations. A local broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, keeps the list and header in
 * step with messages and user changes while the screen is open.
 */
package com.bravilin.ui.qliqconnect;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.clans.fab.FloatingActionButton;
import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.content.ClipboardManager;
import com.bravilin.models.qliqconnect.AdaptableConversation;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.ContactGroup;
import com.bravilin.models.qliqconnect.Conversation;
import com.bravilin.models.qliqconnect.Invitation;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.ContactDAO;
import com.bravilin.services.db.ConversationDAO;
import com.bravilin.services.db.InvitationDAO;
import com.bravilin.services.db.LocalListDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.web.GetContactInfoService;
import com.bravilin.ui.qliqconnect.adapters.ConversationListAdapter;
import com.bravilin.ui.qliqconnect.asynctasks.SendInvitationTask;
import com.bravilin.utils.AvatarLetterUtils;
import com.bravilin.utils.BaseActivityUtils;
import com.bravilin.utils.Log;
import com.bravilin.utils.MediaUtils;
import com.bravilin.utils.PhoneUtils;
import com.bravilin.utils.SmsEmailUtils;
import com.bravilin.utils.StatusUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener: the invite, remind and cancel buttons go to onClick, and list
 * rows go to onItemClick. The contactDetail field it reads and replaces throughout belongs to the
 * parent class.
 */
public class ContactDetailsActivity extends AbstractContactDetailActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Private key, so only createStartActivityIntent writes the contact and only onCreate reads it
     * back.
     */
    private static final String ITEM_EXTRA = "ContactItem";

    public static final String BACK_BUTTON_TEXT_EXTRA = "BackButtonText";
    /**
     * When true, the invite button is pressed for the user once the background lookup for an
     * address-book or local contact ends; the other contact types never read it after onCreate.
     */
    public static final String CLICK_INVITE_EXTRA = "ClickInviteExtra";


    /**
     * Same as the four-argument form with clickInvite false.
     */
    public static Intent createStartActivityIntent(Context ctx, Contact detailedContact, String backButtonText) {
        return createStartActivityIntent(ctx, detailedContact, backButtonText, false );
    }

    /**
     * Returns a SettingsActivity intent instead when the contact is the signed-in user, matched by
     * qliqId, so a user never sees their own profile here.
     */
    public static Intent createStartActivityIntent(Context ctx, Contact detailedContact, String backButtonText, boolean clickInvite) {

        // The null check on getMyUser keeps the qliqId comparison from failing when no user is
        // signed in.
        if (( detailedContact instanceof QliqUser) && ( QliqUserDAO.getMyUser() != null )&&
                ((QliqUser) detailedContact).qliqId.equals(QliqUserDAO.getMyUser().qliqId)) {
            return new Intent(ctx, SettingsActivity.class);
        }

        Intent intent = new Intent(ctx, ContactDetailsActivity.class);
        intent.putExtra(ITEM_EXTRA, detailedContact);
        intent.putExtra(BACK_BUTTON_TEXT_EXTRA, backButtonText);
        intent.putExtra(CLICK_INVITE_EXTRA, clickInvite);

        return intent;
    }

    private final static String TAG = ContactDetailsActivity.class.getSimpleName();

    private LinearLayout mInviteButtonPanel;
    private LinearLayout mManageInvitationPanel;
    private Button mRemindInvitation;
    private Button mCancelInvitation;
    private ImageView mContactAvatar;
    /**
     * The account record linked to contactDetail; null for contacts without one. Paging, the
     * server refresh and several header fields depend on whether it is set.
     */
    private QliqUser mQliqUser;
    private View mHeaderView;
    private TextView mInviteConnectButton;
    protected LayoutInflater mInflater;
    private ConversationListAdapter mListAdapter;
    private ListView mListView;
    /**
     * Pending invitation found by showButtonsInvitationArea; the remind and cancel handlers read
     * its url and uuid.
     */
    private Invitation mInvitation = null;
    /**
     * Set from the telephony feature in onCreate; when false, the remind dialog offers email only.
     */
    private boolean canSendSms = true;
    private TextView mInvitationText;
    private ProgressDialog progressDialog;
    /**
     * Start time for the duration logs in loadConversationList; each call and each background run
     * overwrite it.
     */
    long time;
    private LinearLayout mOrgGroups;
    private LinearLayout mMyListGroups;
    private LinearLayout mMyGroups;
    private TextView mAddThisContactList;
    private boolean mClickInvite = false;

    @Override
    @SuppressLint("InflateParams")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset before reading extras, so a missing extra means no automatic invite.
        mClickInvite = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            contactDetail = (Contact) extras.get(ITEM_EXTRA);
            mClickInvite = extras.getBoolean(CLICK_INVITE_EXTRA, false);
        }

        // The layout must be set before setToolbar and the findViewById calls below, which look up
        // views in it.
        setContentView(R.layout.contact_details_main);

        setToolbar();

        // A missing contact closes the screen before any code below reads contactDetail, including
        // isFhirPatient.
        if (contactDetail == null) {
            Log.e(TAG, "Null contact supplied");
            finish();
            return;
        }
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the ListView owns it as a header row.
        mHeaderView = mInflater.inflate(R.layout.contact_details, null);
        mInviteButtonPanel = mHeaderView.findViewById(R.id.contact_details_invite_area);
        // The invitation management panel and its remind and cancel buttons are in the activity
        // layout, not in the header.
        mManageInvitationPanel = findViewById(R.id.buttons_invite_layout);
        mInvitationText = mHeaderView.findViewById(R.id.contact_details_invitation_text);
        mRemindInvitation = findViewById(R.id.btn_remind_invite);
        mRemindInvitation.setOnClickListener(this);
        mCancelInvitation = findViewById(R.id.btn_cancel_invite);
        mCancelInvitation.setOnClickListener(this);
        mInviteConnectButton = mHeaderView.findViewById(R.id.contact_details_invite);
        mInviteConnectButton.setOnClickListener(this);
        mContactAvatar = findViewById(R.id.contact_avatar_img);

        mListView = findViewById(R.id.feed_list);

        mListAdapter = new ConversationListAdapter(this, isFhirPatient());
        // Patients get no header, so list positions map straight to adapter positions for them.
        if (!isFhirPatient()) {
            mListView.addHeaderView(mHeaderView);
        }
        mListView.setAdapter(mListAdapter);


        // Gives the adapter loadConversationList as its callback, so it can ask for more rows by
        // limit and start position.
        mListAdapter.setListener(this::loadConversationList);

        mListView.setScrollingCacheEnabled(false);
        mListView.setOnItemClickListener(this);

        mOrgGroups = mHeaderView.findViewById(R.id.org_groups);
        mAddThisContactList = mHeaderView.findViewById(R.id.add_this_contact_a_list);
        mMyGroups = mHeaderView.findViewById(R.id.local_lists_linear_layout);
        mMyListGroups = mHeaderView.findViewById(R.id.my_groups);

        // Address-book and local contacts may match a stored contact or an account, so they are
        // resolved first, behind a progress dialog, and drawn only in onPostExecute.
        if (contactDetail.contactType == Contact.QliqContactType.QliqContactTypeAddressBookContact
                || contactDetail.contactType == Contact.QliqContactType.QliqContactTypeLocalContact) {

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();

            @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Contact> task = new AsyncTask<Void, Void, Contact>() {


                @Override
                protected Contact doInBackground(Void... params) {
                    try {
                        Contact contactDetailView = null;
                        // Local lookup order: by email first, then by mobile only if the email
                        // gave no match.
                        if (!TextUtils.isEmpty(contactDetail.email)) {
                            contactDetailView = ContactDAO.getContactByEmail(contactDetail.email);
                        }
                        if (contactDetailView == null && !TextUtils.isEmpty(contactDetail.mobile)) {
                            contactDetailView = ContactDAO.getContactByMobile(contactDetail.mobile);
                        }
                        // When a local match has a linked account, the account replaces
                        // contactDetail. The method still returns the contact, but onPostExecute
                        // ignores its argument and reads contactDetail.
                        if (contactDetailView != null) {
                            contactDetail = contactDetailView;
                            QliqUser qliqUser = QliqUserDAO.getUserWithContactId(contactDetailView.contactId);
                            if (qliqUser != null) {
                                contactDetail = qliqUser;
                            }
                            return contactDetailView;
                        } else {
                            // Server fallback. Unlike the local lookup, mobile is used only when
                            // the email is empty, not when an email search finds nothing.
                            QliqUser qliqUser = null;
                            if (!TextUtils.isEmpty(contactDetail.email)) {
                                qliqUser = new GetContactInfoService(ContactDetailsActivity.this).getContactByEmail(contactDetail.email);
                            } else if (!TextUtils.isEmpty(contactDetail.mobile)) {
                                qliqUser = new GetContactInfoService(ContactDetailsActivity.this).getContactByPhone(contactDetail.mobile);
                            }
                            if (qliqUser != null) {
                                contactDetail = qliqUser;
                                return qliqUser;
                            }
                        }
                    } catch (Throwable e) {
                        // Any failure is logged and the task returns null; contactDetail keeps the
                        // value it had before the failure.
                        Log.e(TAG, e.toString());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(final Contact contactDetailView) {
                    try {
                        // The dismiss is guarded because the dialog may already be gone or
                        // detached from the window.
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Skips drawing when the activity is closing, so views are not touched after
                    // finish.
                    if (!isFinishing()) {
                        if (contactDetail != null) setContactDetails();
                    }
                    // Runs after setContactDetails, so the invite button and contact type it reads
                    // are already up to date.
                    if (mClickInvite && !isFinishing()) {
                        onClick(mInviteConnectButton);
                    }

                }

            };
            task.execute(null, null, null);

        } else {
            // Other types are drawn from local data at once, then refreshed from the server;
            // requestContactDetails does nothing until mQliqUser is set.
            setContactDetails();
            requestContactDetails();
        }

        final PackageManager pm = getPackageManager();
        canSendSms = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        // Registration comes last, after the views and adapter that the receiver uses exist.
        registerLocalReceivers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLocalReceivers();
    }

    protected void registerLocalReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bravilin.qliqconnect.CHAT_MESSAGE_SENT");
        intentFilter.addAction("com.bravilin.qliqconnect.CHAT_MESSAGE_RECEIVED");
        intentFilter.addAction("com.bravilin.ACTION_CONVERSATION_REMOVED");
        intentFilter.addAction("com.bravilin.qliqconnect.CHAT_MESSAGE_READ");
        intentFilter.addAction("USER_MODIFIED_BROADCAST");
        QliqApplication.registerLocalReceiver(mMessageListener, intentFilter);
    }

    protected void unregisterLocalReceivers() {
        QliqApplication.unregisterLocalReceiver(mMessageListener);
    }

    /**
     * Runs for the actions registered in registerLocalReceivers and updates the list in place
     * rather than reloading it. Every failure is caught and printed, so a bad broadcast leaves the
     * list as it was.
     */
    private BroadcastReceiver mMessageListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A user change with no qliqUserId extra refreshes whatever user is shown; one
                // with an id refreshes only if it matches.
                if (intent.getAction().equals("USER_MODIFIED_BROADCAST")) {
                    String qliqId = intent.getStringExtra("qliqUserId");

                    if (mQliqUser != null && (TextUtils.isEmpty(qliqId) || mQliqUser.qliqId.equals(qliqId))) {
                        mQliqUser = QliqUserDAO.getUserWithId(mQliqUser.qliqId);
                        // A user whose reloaded status is deleted closes the screen; any other
                        // status redraws the details.
                        if ( "deleted".equals(mQliqUser.status) ) {
                            finish();
                        }
                        else setContactDetails();
                    }

                    // Returns before notifyDataSetChanged, since setContactDetails reloads the
                    // list itself.
                    return;
                }

                boolean needRemove = intent.getAction().equals("com.bravilin.ACTION_CONVERSATION_REMOVED") ||
                        intent.getAction().equals("com.bravilin.ACTION_CONVERSATION_ARCHIVED");

                if (needRemove) {
                    // Removal happens only when the archive or delete extra is nonzero; both
                    // default to 0 when absent.
                    int archive = intent.getIntExtra("archive", 0);
                    int delete = intent.getIntExtra("delete", 0);

                    if (archive != 0 || delete != 0) {
                        // A bare wrapper that carries only the conversation id taken from the id
                        // extra, built just to pass to remove.
                        AdaptableConversation adaptableConversation = new AdaptableConversation(new com.bravilin.models.qliqconnect.Conversation(), "", 0);
                        // A non-numeric id extra throws here and ends up in the catch below.
                        adaptableConversation.conversation.conversationId = Integer.valueOf(intent.getStringExtra("id"));
                        mListAdapter.remove(adaptableConversation);
                    }
                }
                else {
                    AdaptableConversation adaptableConversation;

                    // Read updates look the conversation up by id; sent and received ones by
                    // conversation uuid.
                    if (intent.getAction().equals("com.bravilin.qliqconnect.CHAT_MESSAGE_READ")) {
                        adaptableConversation = ConversationDAO.getAdaptableConversationById(intent.getStringExtra("id"));
                    }
                    else {
                        adaptableConversation = ConversationDAO.getAdaptableConversationByUuid(intent.getStringExtra("conversationuuid"));
                    }

                    // A conversation not shown yet comes in only if this screen's own query lists it,
                    // so another contact's conversation stays out.
                    if (adaptableConversation == null || mListAdapter.getPosition(adaptableConversation) < 0
                            && !(isFhirPatient() ? ConversationDAO.getCareChannelsForPatient(contactDetail.uuid)
                            : ConversationDAO.getAdaptableConversationsByUser(false, false, mQliqUser.qliqId, 0, 0, null))
                            .contains(adaptableConversation))
                        return;

                    // A read update keeps the row where it was. Sent and received messages move it
                    // to the top, just below the section title (position 1).
                    int pos = 1;
                    // Example: a read update for the row at position 3 is removed and put back at
                    // 3, while a new message for it goes to position 1.
                    if (intent.getAction().equals("com.bravilin.qliqconnect.CHAT_MESSAGE_READ")) {
                        pos = mListAdapter.getPosition(adaptableConversation);
                    }
                    // Removed first so the insert below does not leave a duplicate row.
                    mListAdapter.remove(adaptableConversation);

                    // An archived or deleted conversation stays removed and is not inserted again.
                    if (adaptableConversation.conversation.archived || adaptableConversation.conversation.deleted)
                        return;
                    if (mListAdapter != null) {
                        // A first conversation gets the section title that loadConversationList
                        // adds only when it finds rows.
                        if (pos == 1 && mListAdapter.getCount() == 0 && !isFhirPatient())
                            mListAdapter.add(new AdaptableConversation(true, getString(R.string.contact_detail_recents)));
                        // Math.min keeps the index in range: with an empty list, the title is
                        // added first, the count becomes 1, and the row goes in at index 1.
                        mListAdapter.insert(adaptableConversation, Math.min(pos, mListAdapter.getCount()));
                    }
                }
                mListAdapter.notifyDataSetChanged();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows are subtracted first. Index 0 is the first section title, so it is skipped.
        // Example: with one header, tapping position 2 gives index 1, the first conversation for a
        // non-patient.
        int index = position - mListView.getHeaderViewsCount();
        if(index > 0){
            Conversation conversation = mListAdapter.getItem(index).conversation;
            // Rows without a conversation, such as patient data rows and later section titles, are
            // ignored.
            if( conversation != null ){
                Intent chatIntent = new Intent(this, ChatActivity.class);
                chatIntent.putExtra("CONVERSATION_ID", (long) conversation.conversationId);
                chatIntent.putExtra("CHAT_ACTIVITY_BACK_BUTTON_TEXT", getResources().getString(R.string.conversations));
                startActivity(chatIntent);
            }
        }
    }

    /**
     * Asks the server for this user's contact info using the stored credentials. The result is
     * checked only for error codes 103 and 104, which show the server's message and close the
     * screen; other results get no handling here.
     */
    public void requestContactDetails() {
        if (mQliqUser == null)
            return;

        final String username = QliqPreferences.getUserName();
        final String password = QliqPreferences.getPassword();

        ContactDetailsActivity activity = this;
        new GetContactInfoService(this).enqueue(username, password, mQliqUser.qliqId, true, result -> {
            if (result.errorCode == 103
                    || result.errorCode == 104) {
                // The toast and finish are posted to the UI thread, since they touch the activity
                // from the service callback.
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, result.errorMessage, Toast.LENGTH_SHORT).show();
                    activity.finish();
                });
            }
        });
    }

    public void setContactDetails() {
        if (contactDetail instanceof QliqUser) {
            // Reloads the account from the database by qliqId; if it is not found, the passed
            // contact is kept.
            mQliqUser = QliqUserDAO.getUserWithId(((QliqUser) contactDetail).qliqId);
            if (mQliqUser != null) {
                contactDetail = mQliqUser;
            }
        } else {
            if (!isFhirPatient()) {
                // For a non-account, non-patient contact, the linked account is looked up by
                // contact id and may stay null.
                mQliqUser = QliqUserDAO.getUserWithContactId(contactDetail.contactId);
            }
        }
        // A contact with no type is treated as an account contact for the branches below.
        if (contactDetail != null && contactDetail.contactType == null)
            contactDetail.contactType = Contact.QliqContactType.QliqContactTypeQliqUser;

        if (contactDetail.contactType.equals(Contact.QliqContactType.QliqContactTypeQliqUser)) {
            mContactAvatar.setVisibility(View.VISIBLE);
            // The account avatar is drawn only when the contact is connected to the signed-in user
            // and the account is known.
            if (ContactDAO.isConnectedToMe(contactDetail) && mQliqUser != null) {
                AvatarLetterUtils.setQliqUserAvatar(mContactAvatar, mQliqUser);
            }
        } else if (contactDetail.contactType.equals(Contact.QliqContactType.QliqContactTypeAddressBookContact)
                || contactDetail.contactType.equals(Contact.QliqContactType.QliqContactTypeLocalContact)) {
            // Only contacts without an account and with ids of 45000 or more load a device photo;
            // the default image stays if none is found.
            if (!contactDetail.isQliqUsers && contactDetail.contactId >= 45000) {
                mContactAvatar.setVisibility(View.VISIBLE);
                mContactAvatar.setImageResource(R.drawable.contact_default_avatar);  // default avatar
                // the photo is looked up with the id shifted back by 45000
                Bitmap contactPhoto = MediaUtils.loadContactPhoto(this, contactDetail.contactId - 45000);
                if (contactPhoto != null) {
                    mContactAvatar.setImageBitmap(contactPhoto);
                }
            } else {
                mContactAvatar.setVisibility(View.VISIBLE);
                if (ContactDAO.isConnectedToMe(contactDetail) && mQliqUser != null) {
                    AvatarLetterUtils.setQliqUserAvatar(mContactAvatar, mQliqUser);
                }
            }
        } else if (contactDetail.contactType == Contact.QliqContactType.QliqContactTypeFhirPatient) {
            // Patients get their own title, no favorite star, a letter avatar built from the
            // display name, and no header.
            BaseActivityUtils.setTitleText(this, getString(R.string.patient_info));
            findViewById(R.id.contact_favorities_button).setVisibility(View.GONE);
            AvatarLetterUtils.setQliqUserAvatar(mContactAvatar, null, contactDetail.getDisplayName());
            mHeaderView.setVisibility(View.GONE);
        }

        TextView name = findViewById(R.id.contact_name_head);
        name.setText(contactDetail.getDisplayName());
        TextView email = findViewById(R.id.contact_email_head);
        email.setText(contactDetail.email);
        // The email field gets the copy context menu; onCreateContextMenu uses the view id as the
        // item id.
        registerForContextMenu(email);

        TextView status = findViewById(R.id.contact_status_head);
        ImageView statusIcon = findViewById(R.id.icon_status);

        TextView qliq_id = mHeaderView.findViewById(R.id.contact_qliq_id);
        TextView profession = mHeaderView.findViewById(R.id.contact_qliq_profession);
        TextView phone = mHeaderView.findViewById(R.id.contact_qliq_phone);
        TextView mobile = mHeaderView.findViewById(R.id.contact_qliq_mobile);

        // Without an account, the name is gray and the status, qliq id and profession are cleared
        // or hidden; patients only lose the status views.
        if (mQliqUser == null) {

            if ( !isFhirPatient() ) {
                name.setTextColor(Color.GRAY);
                status.setVisibility(View.GONE);
                statusIcon.setVisibility(View.INVISIBLE);
                qliq_id.setText("");
                profession.setText("");
            }
            else {
                statusIcon.setVisibility(View.INVISIBLE);
                status.setVisibility(View.GONE);
            }

        } else {
            String qliqUserStatus = mQliqUser.status;

            if (qliqUserStatus != null) {
                // Only the exact status "active" gives a blue name; any other status, or none,
                // leaves it gray.
                if (qliqUserStatus.equals("active")) {
                    name.setTextColor(ContextCompat.getColor(this, R.color.text_color_blue));
                } else
                    name.setTextColor(Color.GRAY);
            } else
                name.setTextColor(Color.GRAY);

            status.setVisibility(View.VISIBLE);
            StatusUtils.setActionForStatusText(status, mQliqUser, this);
            StatusUtils.setActionForStatusImage(statusIcon, mQliqUser);

            qliq_id.setText(mQliqUser.qliqId);
            // Patients show the participant role in place of the profession.
            profession.setText( !isFhirPatient() ? mQliqUser.profession : mQliqUser.participantRole );
        }

        if (!isFhirPatient()) {

            // Each number row shows only when the number is non-empty. The click reads
            // contactDetail when pressed, so it always dials the current number.
            if (contactDetail != null && !TextUtils.isEmpty(contactDetail.phone)) {
                phone.setText(contactDetail.phone);
                mHeaderView.findViewById(R.id.layout_qliq_phone).setVisibility(View.VISIBLE);
                mHeaderView.findViewById(R.id.view_qliq_phone).setVisibility(View.VISIBLE);
                mHeaderView.findViewById(R.id.contact_phone_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PhoneUtils.onCallPressed(ContactDetailsActivity.this, contactDetail.getDisplayName(), contactDetail.phone);
                    }
                });
            } else {
                mHeaderView.findViewById(R.id.layout_qliq_phone).setVisibility(View.GONE);
                mHeaderView.findViewById(R.id.view_qliq_phone).setVisibility(View.GONE);
            }

            if (contactDetail != null && !TextUtils.isEmpty(contactDetail.mobile)) {
                mobile.setText(contactDetail.mobile);
                mHeaderView.findViewById(R.id.layout_qliq_mobile).setVisibility(View.VISIBLE);
                mHeaderView.findViewById(R.id.view_qliq_mobile).setVisibility(View.VISIBLE);
                mHeaderView.findViewById(R.id.contact_mobile_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PhoneUtils.onCallPressed(ContactDetailsActivity.this, contactDetail.getDisplayName(), contactDetail.mobile);
                    }
                });
            } else {
                mHeaderView.findViewById(R.id.layout_qliq_mobile).setVisibility(View.GONE);
                mHeaderView.findViewById(R.id.view_qliq_mobile).setVisibility(View.GONE);
            }

            // Keeps the first child, the section title, and rebuilds the group rows, so repeated
            // calls do not pile up rows.
            View titleOrg = mOrgGroups.getChildAt(0);
            mOrgGroups.removeAllViews();
            mOrgGroups.addView(titleOrg);

            List<QliqGroup> qliqGroups = QliqGroupDAO.getGroupsOfUser(mQliqUser);

            for (QliqGroup qliqGroup : qliqGroups) {
                View rootGroups = View.inflate(this, R.layout.group_list_row, null);;
                TextView nameGroup = rootGroups.findViewById(R.id.name);
                nameGroup.setText(qliqGroup.name);
                mOrgGroups.addView(rootGroups);
            }
        }
        // Order matters: the invitation area and star need the resolved contact, and
        // loadConversationList needs mQliqUser set above. Position 0 clears the list and loads the
        // first 200 rows.
        showButtonsInvitationArea();
        updateUI();
        setLocalLists();
        loadConversationList(200, 0);
    }

    /**
     * Always hides the button first without animation, then shows it with animation only when
     * asked, so showMenu(false) leaves it hidden.
     */
    private void showMenu(boolean isShow) {
        FloatingActionButton newMessageButton = findViewById(R.id.fab_new_conversation);
        newMessageButton.hide(false);
        if (isShow) {
            newMessageButton.show(true);
            newMessageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTextBtPressed(view);
                }
            });
        }
    }

    /**
     * Resets to a default state first: both panels hidden, new-message button shown and detail
     * rows visible. Each branch then changes only what differs. It runs again from
     * onPrepareOptionsMenu and after an invitation is cancelled.
     */
    public void showButtonsInvitationArea() {

        mInviteButtonPanel.setVisibility(View.GONE);
        mManageInvitationPanel.setVisibility(View.GONE);
        showMenu(true);
        showOrHideControls(false);
        // A connected account shows the remind and cancel panel, and hides the new-message button,
        // only while a pending invitation exists.
        if ((contactDetail instanceof QliqUser) && ContactDAO.isConnectedToMe(contactDetail)) {

            mInvitation = InvitationDAO.getInvitationForContact(contactDetail);

            if (mInvitation != null) {
                mManageInvitationPanel.setVisibility(View.VISIBLE);
                showMenu(false);
            }
        } else if (contactDetail.contactType == Contact.QliqContactType.QliqContactTypeFhirPatient) {
            showMenu(false);
            mInviteButtonPanel.setVisibility(View.GONE);
            showOrHideControls(false);
        } else {
            // Unconnected contacts see the invite panel; showOrHideControls(true) hides the qliq
            // id, profession and body rows.
            mInviteButtonPanel.setVisibility(View.VISIBLE);
            showOrHideControls(true);
            if (contactDetail.contactType == Contact.QliqContactType.QliqContactTypeQliqUser) {
                mInvitationText.setText(R.string.connect_to_contact_text);
                mInviteConnectButton.setText(R.string.invitations_connect);
                showMenu(false);
            } else if ((contactDetail.contactType == Contact.QliqContactType.QliqContactTypeAddressBookContact)
                    || (contactDetail.contactType == Contact.QliqContactType.QliqContactTypeLocalContact)) {
                // An address-book or local contact with an account is offered a connection and
                // keeps the new-message button; one without an account is offered an invitation
                // and loses it.
                if (contactDetail.isQliqUsers) {
                    mInvitationText.setText(R.string.connect_to_contact_text);
                    mInviteConnectButton.setText(R.string.invitations_connect);
                } else {
                    showMenu(false);
                    mInvitationText.setText(R.string.not_qliq_user);
                    mInviteConnectButton.setText(R.string.invitations_invite);
                }
            }
        }
    }

    /**
     * Rebuilds the list rows from the database each time. The add-to-list prompt shows only when
     * the contact is in no list, and both the section and the prompt open LocalListsActivity with
     * the contact id.
     */
    private void setLocalLists() {
        if(contactDetail != null){
            mMyListGroups.removeAllViews();
            List<ContactGroup> localLists = LocalListDAO.getLocalListsForContact(contactDetail.contactId);
            for (ContactGroup group : localLists) {
                View rootGroup = View.inflate(this, R.layout.group_list_row, null);
                TextView nameGroup = rootGroup.findViewById(R.id.name);
                nameGroup.setText(group.name);
                mMyListGroups.addView(rootGroup);
            }
            mAddThisContactList.setVisibility(localLists.size() != 0 ? View.GONE : View.VISIBLE);
            View.OnClickListener onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bun = new Bundle();
                    bun.putLong("contact_id", contactDetail.contactId);
                    Intent intent = new Intent(ContactDetailsActivity.this, LocalListsActivity.class);
                    intent.putExtras(bun);
                    startActivity(intent);
                }
            };
            mMyGroups.setOnClickListener(onClick);
            mAddThisContactList.setOnClickListener(onClick);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs again on return from LocalListsActivity, so list changes made there show at once.
        setLocalLists();
    }

    @Override
    public void onClick(View view) {
        if (view == mInviteConnectButton) {
            // For an account contact, the connect request is sent only when not yet connected, and
            // the screen stays open.
            if (contactDetail.contactType == Contact.QliqContactType.QliqContactTypeQliqUser) {
                if (!ContactDAO.isConnectedToMe(contactDetail)) {
                    sendConnectInvitation(contactDetail);
                }
            } else if ((contactDetail.contactType == Contact.QliqContactType.QliqContactTypeAddressBookContact)
                    || (contactDetail.contactType == Contact.QliqContactType.QliqContactTypeLocalContact)) {
                // Address-book and local contacts get a connect request when they have an account,
                // or the invite input screen when they do not; this screen closes either way.
                if (contactDetail.isQliqUsers) {
                    sendConnectInvitation(contactDetail);
                } else {
                    sendInviteInvitation(contactDetail);
                }
                finish();
            }
        } else if (view == mRemindInvitation) {
            // Item 0 is always email; item 1, message, exists only when the device has telephony.
            CharSequence[] items =
                    canSendSms ? new CharSequence[]{getString(R.string.invite_via_email), getString(R.string.invite_via_message)}
                            : new CharSequence[]{getString(R.string.invite_via_email)};

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.remind_by));
            builder.setItems(items, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        // An empty email or mobile means the chosen option does nothing, with no
                        // message shown.
                        if (!TextUtils.isEmpty(contactDetail.email)) {
                            SmsEmailUtils smsUtils = new SmsEmailUtils(ContactDetailsActivity.this);
                            smsUtils.sendEmail(mInvitation.url, contactDetail.email, getString(R.string.remind_subject));
                        }

                    } else if (item == 1) {
                        if (!TextUtils.isEmpty(contactDetail.mobile)) {
                            SmsEmailUtils smsUtils = new SmsEmailUtils(ContactDetailsActivity.this);
                            smsUtils.sendSms(getString(R.string.text_email_invite_create) + "\n" + mInvitation.url, contactDetail.mobile);
                        }
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            showDialog(builder);

        } else if (view == mCancelInvitation) {

            AlertDialog.Builder builder = new AlertDialog.Builder(ContactDetailsActivity.this);
            builder.setMessage(R.string.invite_cancel_question);
            builder.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Sends a cancel for the pending invitation's uuid. When the listener is
                    // called, the area is redrawn, which looks the invitation up again.
                    SendInvitationTask invitationTask =
                            new SendInvitationTask(ContactDetailsActivity.this, mInvitation.uuid, Invitation.Action.CANCEL);
                    SendInvitationTask.OnReceiveListener listener = new SendInvitationTask.OnReceiveListener() {
                        @Override
                        public void onReceivedUrl(String url) {
                            showButtonsInvitationArea();
                        }
                    };
                    invitationTask.setOnReceiveListener(listener);

                    invitationTask.execute(null, null, null);
                }
            });
            builder.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }
    }

    public void onChatPressed(View view) {
        // Opens a chat with the shown account as the single recipient.
        ArrayList<QliqUser> users = new ArrayList<QliqUser>();
        users.add(mQliqUser);

        startActivity(ChatActivity.createChatActivityIntent(this, users));
    }

    public void onFavoritePressed(View view) {
        try {
            // Toggles favorite status, then redraws the star to match.
            if (!ContactDAO.isFavoriteContact(contactDetail)) {
                ContactDAO.saveFavoriteContact(contactDetail);
            } else
                ContactDAO.removeFavoriteContactById(contactDetail.contactId);
            updateUI();
        } catch (Throwable e) {
            Log.e(TAG, "onFavoritePressed error: " + e.toString());
        }
    }

    private void updateUI() {
        try {
            // Patients are skipped because their star view is hidden in setContactDetails.
            if (contactDetail.contactType == Contact.QliqContactType.QliqContactTypeFhirPatient) {
                return;
            }
            boolean isConnectedTo = ContactDAO.isFavoriteContact(contactDetail);
            ImageView starImage = findViewById(R.id.contact_favorities_button);
            // The flag holds the favorite status and picks the filled or empty star.
            starImage.setImageDrawable(ContextCompat.getDrawable(this, isConnectedTo ? R.drawable.star_blue_fill : R.drawable.star_blue_empty));
        } catch (Throwable e) {
            Log.e(TAG, "updateUI error: " + e.toString());
        }
    }

    private void sendConnectInvitation(final Contact contact) {

        // The invitee gets copies of the contact's name, email and mobile; the qliq id is added
        // only when a linked account exists.
        QliqUser invitee = new QliqUser();
        invitee.firstName = contact.firstName;
        invitee.middleName = contact.middleName;
        invitee.lastName = contact.lastName;
        invitee.email = contact.email;
        invitee.mobile = contact.mobile;

        QliqUser qliqUser = QliqUserDAO.getUserWithContactId(contact.contactId);

        if (qliqUser != null) {
            invitee.qliqId = qliqUser.qliqId;
        }

        final PackageManager pm = getPackageManager();
        boolean isTelephonyAvailable = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

        // The invitation is sent from the signed-in user, with the device's telephony flag passed
        // to the task.
        SendInvitationTask task = new SendInvitationTask(this, QliqUserDAO.getMyUser(), invitee, true, isTelephonyAvailable);
        task.execute(null, null, null);

    }

    private void sendInviteInvitation(final Contact contact) {
        Intent intent = new Intent(ContactDetailsActivity.this, InviteInputEmailMobileActivity.class);
        intent.putExtra("invitation_contact", contact);
        startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The item id is the pressed view's id, so onContextItemSelected can find that TextView
        // again.
        menu.add(0, v.getId(), 0, getResources().getString(R.string.ctx_menu_copy));
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) { // Handle item selection
        // Copies whatever text the view shows at selection time.
        TextView textView = findViewById(aItem.getItemId());
        ClipboardManager.getInstance().setText(textView.getText().toString());
        return true;
    }

    @Override
    public void onEmailBtPressed(View view) {
        super.onEmailBtPressed(view);
    }

    @Override
    public void onTextBtPressed(View view) {
        super.onTextBtPressed(view);
    }

    @Override
    public void onCallsRecentBtPressed(View view) {
        super.onCallsRecentBtPressed(view);
    }

    @Override
    public void onCallBtPressed(View view) {
        super.onCallBtPressed(view);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Redraws the invitation area each time the options menu is prepared.
        showButtonsInvitationArea();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItem = item.getItemId();
        if (menuItem == R.id.setting) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        } else if (menuItem == R.id.add_conversation) {
            onTextBtPressed(null);
            return true;
        } else if (menuItem == R.id.home) {
            // Home finishes the screen but still falls through to the parent handler.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The argument works inversely: true hides the qliq id, profession and body rows, and false
     * shows them.
     */
    public void showOrHideControls(boolean isShow) {
        ((LinearLayout) mHeaderView.findViewById(R.id.layout_qliq_id)).setVisibility(isShow ? View.GONE : View.VISIBLE);
        mHeaderView.findViewById(R.id.view_qliq_id).setVisibility(isShow ? View.GONE : View.VISIBLE);
        ((LinearLayout) mHeaderView.findViewById(R.id.layout_qliq_profession)).setVisibility(isShow ? View.GONE : View.VISIBLE);
        mHeaderView.findViewById(R.id.view_qliq_profession).setVisibility(isShow ? View.GONE : View.VISIBLE);
        ((LinearLayout) mHeaderView.findViewById(R.id.body_layout)).setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    /**
     * Loads conversations in the background and appends them to the adapter. A non-patient contact
     * without an account has no conversations to query, so the call returns at once.
     */
    public void loadConversationList(int limit, int position) {
        time = System.currentTimeMillis();
        if (mQliqUser == null && ! isFhirPatient() )
            return;

        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, List<AdaptableConversation>> task = new AsyncTask<Void, Void, List<AdaptableConversation>>() {

            @Override
            protected List<AdaptableConversation> doInBackground(Void... params) {
                try {
                    time = System.currentTimeMillis();
                    List<AdaptableConversation> list;
                    if ( isFhirPatient() ) {
                        // Patient care channels ignore limit and position and always come back in
                        // full.
                        list = ConversationDAO.getCareChannelsForPatient( contactDetail.uuid );
                    }
                    else {
                        list = ConversationDAO.getAdaptableConversationsByUser(false, false, mQliqUser.qliqId, limit, position, null);
                    }
                    Log.i(TAG, "getConversations query time: " + (System.currentTimeMillis() - time) + "; count = " + list.size());
                    return list;
                }
                catch (Exception e) {
                    Log.w(TAG, "loadConversationList", e);
                    // A failed query returns null, which onPostExecute treats like an empty page.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<AdaptableConversation> result) {
                try {
                    if (mListAdapter != null) {
                        // Only the first page clears the list; later pages append.
                        if (position == 0) {
                            mListAdapter.clear();
                        }
                        if (result != null && result.size() > 0) {

                            // Patient layout: a patient info title, one row per patient data pair
                            // with the key and value in the name and message fields, a care
                            // channels title, then the channels. Paging is off because everything
                            // arrives at once.
                            if ( isFhirPatient() ) {

                                AdaptableConversation adaptableConversation = new AdaptableConversation( true, getString(R.string.patient_info) );
                                mListAdapter.add( adaptableConversation );

                                if ( contactDetail.patientData != null ) {

                                    for ( Contact.Pair item : contactDetail.patientData ) {
                                        adaptableConversation = new AdaptableConversation(null, null, 0);
                                        adaptableConversation.recipientNameText = item.key;
                                        adaptableConversation.messageLastMessage = item.value;
                                        mListAdapter.add( adaptableConversation );
                                    }
                                }

                                adaptableConversation = new AdaptableConversation( true, getString(R.string.recent_care_channels) );
                                mListAdapter.add( adaptableConversation );
                                mListAdapter.addAll( result );
                                mListAdapter.setLoadNextPage(false);
                            }
                            else {
                                // Non-patient example: (200, 0) clears the list, adds the recents
                                // title and up to 200 rows; later pages add rows only. Paging
                                // stays on while pages return rows.
                                if (position == 0) {
                                    AdaptableConversation adaptableConversation = new AdaptableConversation(true, getString(R.string.contact_detail_recents));
                                    mListAdapter.add(adaptableConversation);
                                }
                                mListAdapter.setLoadNextPage(true);
                                mListAdapter.addAll(result);
                            }
                        } else {
                            // An empty or failed page turns paging off. On the first page the list
                            // is left empty; for a patient this also omits the patient data rows.
                            mListAdapter.setLoadNextPage(false);
                        }
                    }
                    Log.d(TAG, "getConversations all time: " + (System.currentTimeMillis() - time));
                } catch (Throwable e) {
                    Log.e(TAG, e.toString());
                }
            }
        };
        task.execute(null, null, null);
    }

    @Override
    protected void setToolbar() {
        try {
            Toolbar mToolbar = findViewById(R.id.toolbar_top);
            if (mToolbar != null) {
                setToolBar(mToolbar);
                Drawable backDrawable = ContextCompat.getDrawable(this, R.drawable.ic_ab_back);
                backDrawable.setColorFilter(ContextCompat.getColor(this, R.color.text_main_blue), PorterDuff.Mode.SRC_ATOP);
                mToolbar.setNavigationIcon(backDrawable);
                mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                BaseActivityUtils.setTitleText(this, getString(R.string.contact_info));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads contactDetail, so it may be called only after onCreate has confirmed that the contact
     * is not null.
     */
    private boolean isFhirPatient() {
        return contactDetail.contactType == Contact.QliqContactType.QliqContactTypeFhirPatient;
    }

}
