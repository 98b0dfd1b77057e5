/*
 * Drives the app's contact screens and background jobs end to end under Robolectric, logged in as
 * seed user 1001 against a Backend whose state the test reads and edits directly. Each test builds
 * activities with Robolectric controllers, clicks their views and then polls with waitFor until
 * the server state in Backend.state() or the local DAOs show the effect. waitFor moves the main
 * looper's clock on 20 ms per poll, so posted and delayed work runs. logIn snapshots the seeded
 * user and invitation keys and logOut trims the server back to them, because the server state
 * outlives a test. Tests that change fields of seeded entries put those fields back themselves.
 */
package com.bravilin.ui.qliqconnect;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bravilin.AppHost;
import com.bravilin.MainActivity;
import com.bravilin.R;
import com.bravilin.backend.Backend;
import com.bravilin.backend.BackendState;
import com.bravilin.models.qliqconnect.BroadcastType;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.ContactGroup;
import com.bravilin.models.qliqconnect.Invitation;
import com.bravilin.models.qliqconnect.MetaData;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.DownloadContactsWorker;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.ConversationDAO;
import com.bravilin.services.db.InvitationDAO;
import com.bravilin.services.db.LocalListDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.services.web.GetPagedContactsService;
import com.bravilin.services.web.SetPresenceStatusService;
import com.bravilin.services.web.UpdateProfileService;
import com.bravilin.ui.common.main.BaseActivity;
import com.bravilin.ui.qliqconnect.fragments.ContactFiltersListFragment;
import com.bravilin.ui.qliqconnect.fragments.ContactGroupsListFragment;
import com.bravilin.ui.qliqconnect.fragments.ContactsMainFragment;
import com.bravilin.ui.qliqconnect.media.DocumentFilesActivity;
import com.bravilin.utils.UnixTimestamp;
import com.selretix.qliqsign.QliqSignUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The contacts, groups, invitations, personal lists, presence and contact download jobs, and the
 * sound details, media list, new-message alert and widget jobs, logged in as Alice, a seed user of
 * the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    /**
     * Application context, used for shadows, the web services and WorkManager.
     */
    private Application app;
    /**
     * Key sets taken before login; logOut keeps only these keys, so entries a test adds go, but
     * field changes on seeded entries stay unless the test undoes them.
     */
    private Set<String> seededUsers, seededInvitations;

    @Before
    public void logIn() throws Exception {
        // The snapshot follows AppHost.start directly, so it holds the seed before login or any
        // test step adds entries.
        AppHost.start();
        seededUsers = new HashSet<>(Backend.state().users.keySet());
        seededInvitations = new HashSet<>(Backend.state().invitations.keySet());
        app = ApplicationProvider.getApplicationContext();
        // Logging in also starts the contact download, which bob() and several tests wait on.
        AppHost.logIn(AppHost.ALICE, AppHost.ALICE_PASSWORD);
        // Login goes on to the main screen; the tests open their screens themselves.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void logOut() throws Exception {
        // The server outlives the test: the users and invitations the test made go.
        Backend.state().users.keySet().retainAll(seededUsers);
        Backend.state().invitations.keySet().retainAll(seededInvitations);
        // Stopped only after trimming, so the next test's start sees the seed again.
        AppHost.stop();
    }

    /** AppHost.waitFor, with the app's clock moving on meanwhile, so the screens' delayed reloads run. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each poll idles the main looper 20 ms of virtual time before checking. A reload posted
        // 500 ms ahead therefore runs after about 25 polls, which a plain check would never reach.
        AppHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Bob, a member of Alice's Cardiology group, once the contact download has stored him. */
    private static QliqUser bob() throws InterruptedException {
        // The download runs in the background after login, so the user row may not exist yet; the
        // user is read again after the wait because the lambda's result is only a boolean.
        waitFor(() -> QliqUserDAO.getUserWithId("1002") != null);
        return QliqUserDAO.getUserWithId("1002");
    }

    /**
     * Returns the first position whose item, as text, contains the given string, or -1 when none
     * does, so the tests depend on each adapter's item text holding the shown name, such as
     * "Nguyen, Bob".
     */
    private static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // String.valueOf also covers a null item, which becomes "null" and fails to match
            // instead of throwing.
            if (String.valueOf(list.getItemAtPosition(i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean listShows(ListView list, String text) {
        return rowOf(list, text) >= 0;
    }

    /** The row's view, laid out by the list. */
    private static View rowView(ListView list, int position) {
        // Passing no convert view makes the adapter build a new row on every call, so a test that
        // checks a row after a change must call this again rather than keep an older view.
        return list.getAdapter().getView(position, null, list);
    }

    private static MainActivity contactsPage() {
        // setup runs create, start, postCreate and resume; visible attaches the window so lists
        // lay out their children.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Contact lists live in child fragments of this page, which pageList searches.
        main.mViewPager.setCurrentItem(MainActivity.PAGE_CONTACTS);
        return main;
    }

    /** The list of the contacts page's child fragment of this type, once it shows. */
    private static ListView pageList(MainActivity main, Class<? extends Fragment> type) throws InterruptedException {
        // One-element array, so the lambda can hand back the list it finds.
        ListView[] list = new ListView[1];
        waitFor(() -> {
            // Every child fragment of every top-level fragment is scanned; if several match, the
            // last one wins. A child without a view yet is skipped until a later poll.
            for (Fragment page : main.getSupportFragmentManager().getFragments()) {
                for (Fragment child : page.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(child) && child.getView() != null) {
                        list[0] = child.getView().findViewById(android.R.id.list);
                    }
                }
            }
            // Keeps polling until the matching fragment has built its view.
            return list[0] != null;
        });
        return list[0];
    }

    private static SearchView searchView(Activity activity) {
        // Expanding the item makes the menu create its action view, which is then the appcompat
        // SearchView.
        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        return (SearchView) search.getActionView();
    }

    private static Intent next(Activity activity) throws InterruptedException {
        // Peeking waits without taking the intent off the queue; getNextStartedActivity then takes
        // it, so the next call sees the following start.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
    }

    /** A message from Bob to Alice or a group, unread, as the receiving side stores it; its conversation's id. */
    private static long messageFromBob(String to, String subject) {
        // Filled in as the receiving device stores a message from 1002, not as the sending path
        // builds one.
        ChatMessage message = new ChatMessage();
        // The conversation is keyed by the recipient passed in, either 1002 for a one-to-one chat
        // or a group id such as "2001".
        message.conversationId = ConversationDAO.addConversation(to, subject, BroadcastType.NotBroadcastType);
        message.fromUserId = "1002";
        // For a one-to-one chat the recipient is the logged-in user 1001; for a group the group id
        // is the recipient.
        message.toUserId = to.equals("1002") ? "1001" : to;
        message.message = "Room 12 needs you";
        message.metadata = MetaData.createNew();
        // Stamped now, so it is the newest message in its conversation.
        message.timestamp = UnixTimestamp.now();
        // Fails the test at once if the local store rejects the message, instead of timing out in
        // a later wait.
        assertTrue(ChatMessageDAO.saveMessage(message));
        return message.conversationId;
    }

    /** A user who has Alice among her contacts, at the server only. */
    private static void newContactAtTheServer(String qliqId, String firstName, String lastName) {
        BackendState.User user = new BackendState.User();
        user.qliqId = qliqId;
        user.email = firstName.toLowerCase() + "@northside.test";
        user.firstName = firstName;
        user.lastName = lastName;
        // Listing 1001 among the new user's contacts makes the server include the user in 1001's
        // contact pages.
        user.contacts.add("1001");
        // Its key is not in the snapshot, so logOut removes the user again.
        Backend.state().users.put(qliqId, user);
    }

    @Test
    public void contactsPageFindsContactsLocallyAndAtTheServer() throws Exception {
        // Waits for the login download to store 1002, then for the stored next page number to be
        // -1, which the test takes as the download having finished.
        bob();
        waitFor(() -> GetPagedContactsService.getNextPageNumber(app, AppHost.ALICE) == -1);
        // Erin became a contact after the download; while one runs, a search also asks the server.
        newContactAtTheServer("1005", "Erin", "Shaw");
        // Saving page 1 marks a download as still under way, the case in which a search also asks
        // the server.
        GetPagedContactsService.saveNextPageNumber(app, AppHost.ALICE, 1);

        MainActivity main = contactsPage();
        ListView list = pageList(main, ContactFiltersListFragment.class);
        waitFor(() -> listShows(list, "Nguyen, Bob") && listShows(list, "Diaz, Carol"));
        SearchView search = searchView(main);
        // Not submitted: the list filters as the query text changes.
        search.setQuery("nguy", false);
        // The local filter must drop Carol while keeping Bob.
        waitFor(() -> listShows(list, "Nguyen, Bob") && !listShows(list, "Diaz, Carol"));
        search.setQuery("shaw", false);
        // Erin exists only at the server, so her row can only come from the server search.
        waitFor(() -> listShows(list, "Shaw, Erin"));
    }

    @Test
    public void deviceContactIsInvitedFromTheContactsPage() throws Exception {
        // The phone's address book holds Erin, who is not on the server.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            // Answers every query on the contacts authority with rows for one contact, id 7,
            // whatever URI or selection is asked.
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor rows = new MatrixCursor(projection);
                // A projection under five columns gets an empty cursor, which the test's note ties
                // to the photo query.
                if (projection.length < 5) return rows; // no photo
                // Name row: contact id, mime type, display name, given name and family name.
                rows.addRow(new Object[]{7, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Erin Shaw", "Erin", "Shaw"});
                // Email row in the same five columns; the fifth is unused here.
                rows.addRow(new Object[]{7, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "erin@clinic.test", 1, null});
                return rows;
            }
            // The remaining provider calls are stubs that store nothing.
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // Without this permission the app cannot read the address book and the test would find no
        // rows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = contactsPage();
        shadowOf(main).clickMenuItem(R.id.add_contact);
        // The first entry of the dialog opened by the add-contact menu leads to the phone contacts
        // list built next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        ContactsListActivity phone = Robolectric.buildActivity(ContactsListActivity.class, next(main)).setup().visible().get();
        ListView list = phone.findViewById(android.R.id.list);
        waitFor(() -> listShows(list, "Shaw, Erin"));
        shadowOf(list).performItemClick(rowOf(list, "Shaw, Erin"));
        ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, next(phone)).setup().visible().get();
        // The invite button is only expected to show because Erin has no account at the server.
        waitFor(() -> details.findViewById(R.id.contact_details_invite).isShown());
        details.findViewById(R.id.contact_details_invite).performClick();
        // Built from the intent the details screen started and never clicked, so the invitation to
        // Erin's address goes out during setup.
        Robolectric.buildActivity(InviteInputEmailMobileActivity.class, next(details)).setup().visible();
        // Checked at the server, by the address from the device contact.
        waitFor(() -> Backend.state().invitations.values().stream().anyMatch(i -> "erin@clinic.test".equals(i.email)));

        InvitationsListActivity invitations = Robolectric.buildActivity(InvitationsListActivity.class).setup().visible().get();
        ListView sent = invitations.findViewById(R.id.invitations_list);
        // Counts laid-out children, so the single row must be visible and its name field must
        // mention Erin.
        waitFor(() -> sent.getChildCount() == 1 && ((TextView) sent.getChildAt(0).findViewById(R.id.invitation_name)).getText().toString().contains("Erin"));
    }

    @Test
    public void invitationToATypedMobileNumberReachesTheServer() throws Exception {
        // Built without an intent, so the typed number is its only input.
        InviteInputEmailMobileActivity invite = Robolectric.buildActivity(InviteInputEmailMobileActivity.class).setup().visible().get();
        ((EditText) invite.findViewById(R.id.email_mobile)).setText("5550107777");
        invite.findViewById(R.id.btn_send_invite).performClick();
        // Nobody has the number, so the app asks for the invitee's names.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().findViewById(R.id.new_contact_first_name) != null);
        AlertDialog names = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) names.findViewById(R.id.new_contact_first_name)).setText("Finn");
        ((EditText) names.findViewById(R.id.new_contact_last_name)).setText("Hale");
        // The test submits the names with the dialog's negative button.
        names.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Matched by the mobile field, since the invite went to a number, not an address.
        waitFor(() -> Backend.state().invitations.values().stream().anyMatch(i -> "5550107777".equals(i.mobile)));
    }

    @Test
    public void receivedInvitationIsAccepted() throws Exception {
        // The seed's invitation from Dan, as the app keeps a received one.
        Invitation received = new Invitation();
        // Same uuid as the seeded server invitation, so accepting it changes that entry at the
        // server.
        received.uuid = "inv-0001";
        received.qliqId = "1004";
        received.name = "Dan";
        // Kept as received and pending, the state in which the list shows an accept button.
        received.operation = Invitation.InvitationOperation.received;
        received.status = Invitation.InvitationStatus.InvitationStatusPending;
        received.invitedAt = Calendar.getInstance();
        // Stored locally first, so the list has the invitation without a server fetch.
        assertTrue(InvitationDAO.saveInvitation(received));

        InvitationsListActivity invitations = Robolectric.buildActivity(InvitationsListActivity.class).setup().visible().get();
        ListView list = invitations.findViewById(R.id.invitations_list);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.invitation_accept).performClick();
        // The server must record the acceptance before the row is expected to leave the list.
        waitFor(() -> "accepted".equals(Backend.state().invitations.get("inv-0001").status));
        // An accepted invitation drops out of the pending list.
        waitFor(() -> list.getCount() == 0);
        // The seeded entry stays after logOut, which only removes keys, so its status is put back
        // here.
        Backend.state().invitations.get("inv-0001").status = "pending";
    }

    @Test
    public void groupsListOpensAGroupsContacts() throws Exception {
        // Ensures 1002 is stored, as the group's member list is checked for him.
        bob();
        MainActivity main = contactsPage();
        main.findViewById(R.id.groups_page).performClick();
        ListView groups = pageList(main, ContactGroupsListFragment.class);
        waitFor(() -> listShows(groups, "Cardiology"));
        shadowOf(groups).performItemClick(rowOf(groups, "Cardiology"));
        Intent opened = next(main);
        // The started intent carries the tapped group, serialized under "ContactItem".
        assertEquals("Cardiology", ((ContactGroup) opened.getSerializableExtra("ContactItem")).name);
        ContactsListActivity contacts = Robolectric.buildActivity(ContactsListActivity.class, opened).setup().visible().get();
        ListView members = contacts.findViewById(android.R.id.list);
        waitFor(() -> listShows(members, "Nguyen, Bob"));
    }

    @Test
    public void onCallGroupShowsTodaysMembersAndTheirNotes() throws Exception {
        bob();
        MainActivity main = contactsPage();
        // Takes the fragment at the page index, so this relies on the fragment list's order
        // matching the pager's pages.
        ContactsMainFragment page = (ContactsMainFragment) main.getSupportFragmentManager().getFragments().get(MainActivity.PAGE_CONTACTS);
        page.selectOnCallGroups();
        ListView groups = pageList(main, ContactGroupsListFragment.class);
        waitFor(() -> listShows(groups, "Cardiology On-Call"));
        shadowOf(groups).performItemClick(rowOf(groups, "Cardiology On-Call"));

        ContactsListActivity onCall = Robolectric.buildActivity(ContactsListActivity.class, next(main)).setup().visible().get();
        ListView members = onCall.findViewById(android.R.id.list);
        // Alice is on call every day: the weekday day shift, and the weekend shift's backup.
        waitFor(() -> listShows(members, "Carter, Alice"));
        // A fresh row, whose notes button goes through the adapter's click handler.
        View alice = rowView(members, rowOf(members, "Carter, Alice"));
        alice.findViewById(R.id.on_call_notes).performClick();
        NotesDetailActivity notes = Robolectric.buildActivity(NotesDetailActivity.class, next(onCall)).setup().visible().get();
        RecyclerView list = notes.findViewById(R.id.notes_list);
        // Reads the first laid-out note directly with no wait, so the notes must be shown once
        // setup returns.
        assertEquals("Call the cell phone after 10 pm.", ((TextView) list.getChildAt(0).findViewById(R.id.note)).getText().toString());
    }

    @Test
    public void groupIsLeftAndJoinedAgainFromItsRow() throws Exception {
        // No wait for 1002 here, since only the group list is used.
        MainActivity main = contactsPage();
        main.findViewById(R.id.groups_page).performClick();
        ListView groups = pageList(main, ContactGroupsListFragment.class);
        waitFor(() -> listShows(groups, "Emergency Department"));
        // A member's row offers Leave; a non-member's offers Join.
        TextView leave = rowView(groups, rowOf(groups, "Emergency Department")).findViewById(R.id.group_button);
        assertEquals("Leave", leave.getText().toString());
        leave.performClick();
        // Leaving and joining both ask for confirmation first.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Server membership changes before the row's label is checked.
        waitFor(() -> !Backend.state().groups.get("2002").members.contains("1001"));
        // The row is rebuilt on each poll, so the label reflects the adapter's current data.
        waitFor(() -> "Join".contentEquals(((TextView) rowView(groups, rowOf(groups, "Emergency Department")).findViewById(R.id.group_button)).getText()));

        // The label now reads Join, so the same button joins again and restores the seed's
        // membership.
        rowView(groups, rowOf(groups, "Emergency Department")).findViewById(R.id.group_button).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> Backend.state().groups.get("2002").members.contains("1001"));
        // Also waits for the local group's belongs flag, so the app's copy follows the server.
        waitFor(() -> QliqGroupDAO.getGroupWithQliqId("2002").belongs);
    }

    @Test
    public void personalListIsCreatedWithPickedMembers() throws Exception {
        bob();
        MainActivity main = contactsPage();
        // This floating button opens the screen that creates a personal list.
        main.findViewById(R.id.fab1).performClick();
        CreateNewLocalListActivity create = Robolectric.buildActivity(CreateNewLocalListActivity.class, next(main)).setup().visible().get();
        ((EditText) create.findViewById(R.id.local_list_text)).setText("Night shift");
        shadowOf(create).clickMenuItem(R.id.next_button);
        // Kept, because receiveResult needs the same intent to route the picker's result back.
        Intent pick = next(create);

        ContactsSelectedListActivity picker = Robolectric.buildActivity(ContactsSelectedListActivity.class, pick).setup().visible().get();
        ListView list = picker.findViewById(android.R.id.list);
        waitFor(() -> listShows(list, "Nguyen, Bob"));
        int row = rowOf(list, "Nguyen, Bob");
        // The view, position and id form of the click toggles the row's selection, as a tap would.
        list.performItemClick(rowView(list, row), row, 0);
        shadowOf(picker).clickMenuItem(R.id.edit_button);
        // Confirming the selection finishes the picker at once.
        assertTrue(picker.isFinishing());
        // Robolectric does not deliver results between separately built activities, so the
        // picker's result is passed in by hand.
        shadowOf(create).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(create::isFinishing);
        // The list is found through Bob's contact id; get(0) assumes it is the only list holding
        // him.
        assertEquals("Night shift", LocalListDAO.getLocalListsForContact(bob().contactId).get(0).name);
    }

    @Test
    public void signersArePickedFromTheContacts() throws Exception {
        bob();
        ChooseContactsActivity choose = Robolectric.buildActivity(ChooseContactsActivity.class,
                ChooseContactsActivity.createStartActivityIntent(app, 1)).setup().visible().get();
        ListView list = choose.findViewById(android.R.id.list);
        waitFor(() -> listShows(list, "Nguyen, Bob"));
        int row = rowOf(list, "Nguyen, Bob");
        list.performItemClick(rowView(list, row), row, 0);
        shadowOf(choose).clickMenuItem(R.id.edit_button);
        waitFor(choose::isFinishing);
        Intent signers = shadowOf(choose).getResultIntent();
        // The result parcels the logged-in user as "me", matched by the seeded email.
        assertEquals("alice@northside.test", ((QliqSignUser) signers.getParcelableExtra("me")).email);
        List<QliqSignUser> others = signers.getParcelableArrayListExtra("others");
        // Picked contacts come back as "others", keyed by qliq id.
        assertEquals("1002", others.get(0).key);
    }

    @Test
    public void contactDetailsActOnTheContact() throws Exception {
        QliqUser bob = bob();
        // A conversation with 1002 exists before the details screen opens, so its feed lists it.
        long conversation = messageFromBob("1002", "Rounds");
        ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class,
                ContactDetailsActivity.createStartActivityIntent(app, bob, "Contacts")).setup().visible().get();

        // Adds Bob to favorites; a separately built favorites list must then show him.
        details.findViewById(R.id.contact_favorities_button).performClick();
        FavoriteListActivity favorites = Robolectric.buildActivity(FavoriteListActivity.class).setup().visible().get();
        ListView favoriteList = favorites.findViewById(android.R.id.list);
        waitFor(() -> listShows(favoriteList, "Nguyen, Bob"));

        details.findViewById(R.id.contact_email_head).performClick();
        // The email action starts a mailto intent whose scheme-specific part is the address.
        assertEquals("bob@northside.test", next(details).getData().getSchemeSpecificPart());
        details.findViewById(R.id.contact_mobile_button).performClick();
        // Calling asks for confirmation, then starts a dial intent with the stored mobile number.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent call = next(details);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5550101002", call.getDataString());
        details.findViewById(R.id.fab_new_conversation).performClick();
        assertEquals(ChatActivity.class.getName(), next(details).getComponent().getClassName());
        details.findViewById(R.id.add_this_contact_a_list).performClick();
        // The add-to-list action passes the contact id, so the list screen knows which contact to
        // add.
        assertEquals(bob.contactId, next(details).getLongExtra("contact_id", 0));

        // The conversations with Bob are listed under his details and open in the chat.
        ListView feed = details.findViewById(R.id.feed_list);
        // Matched in lower case, as contains is case-sensitive and the subject was given as
        // "Rounds".
        waitFor(() -> listShows(feed, "rounds"));
        shadowOf(feed).performItemClick(rowOf(feed, "rounds"));
        // Tapping the feed row opens the chat for the same conversation id that messageFromBob
        // returned.
        assertEquals(conversation, next(details).getLongExtra("CONVERSATION_ID", 0));
    }

    @Test
    public void chatWithCarolShowsInHerRecentsButNotInBobs() throws Exception {
        QliqUser bob = bob();
        waitFor(() -> QliqUserDAO.getUserWithId("1003") != null);
        // Bob's details stay open while the chat with Carol is sent, so his feed had the same
        // chance to reload.
        ListView bobsFeed = Robolectric.buildActivity(ContactDetailsActivity.class,
                ContactDetailsActivity.createStartActivityIntent(app, bob, "Contacts")).setup().visible().get().findViewById(R.id.feed_list);
        ContactDetailsActivity carol = Robolectric.buildActivity(ContactDetailsActivity.class,
                ContactDetailsActivity.createStartActivityIntent(app, QliqUserDAO.getUserWithId("1003"), "Contacts")).setup().visible().get();
        carol.findViewById(R.id.fab_new_conversation).performClick();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next(carol)).setup().visible().get();
        ((EditText) chat.findViewById(R.id.new_message)).setText("Bed 4 is free");
        // The message goes out through the chat screen, not stored directly.
        chat.findViewById(R.id.send).performClick();

        ListView carolsFeed = carol.findViewById(R.id.feed_list);
        waitFor(() -> listShows(carolsFeed, "bed 4 is free"));
        // Checked only after Carol's feed updated, when a wrong reload would already have reached
        // Bob's feed.
        assertFalse(listShows(bobsFeed, "bed 4 is free"));
    }

    @Test
    public void groupConversationsOpenFromTheGroup() throws Exception {
        bob();
        // Group message: the recipient is the Cardiology group id, not a person.
        messageFromBob("2001", "Ward round");
        // Built by hand with the seeded group's id and name, as the groups list would pass it.
        ContactGroup cardiology = new ContactGroup();
        cardiology.name = "Cardiology";
        cardiology.id = "2001";
        cardiology.type = ContactGroup.ContactGroupType.UserGroup;
        ContactsListActivity group = Robolectric.buildActivity(ContactsListActivity.class,
                ContactsListActivity.createStartActivityIntent(app, cardiology, "Contacts")).setup().visible().get();
        // The recent chats action opens the group's conversations.
        shadowOf(group).clickMenuItem(R.id.bt_chat_recent_button);
        ContactDetailsConversationActivity conversations = Robolectric.buildActivity(ContactDetailsConversationActivity.class, next(group)).setup().visible().get();
        ListView list = conversations.findViewById(R.id.feed_list);
        waitFor(() -> listShows(list, "ward round"));
    }

    @Test
    public void groupLeftDuringItsFirstLoadShowsItsContactsWhenOpenedAgain() throws Exception {
        bob();
        // The download must be done, so the group load reads a complete contact store.
        waitFor(() -> GetPagedContactsService.getNextPageNumber(app, AppHost.ALICE) == -1);
        ContactGroup cardiology = new ContactGroup();
        cardiology.name = "Cardiology";
        cardiology.id = "2001";
        cardiology.type = ContactGroup.ContactGroupType.UserGroup;
        ActivityController<ContactsListActivity> group = Robolectric.buildActivity(ContactsListActivity.class,
                ContactsListActivity.createStartActivityIntent(app, cardiology, "Contacts"));
        // Left before the main looper runs, so the list's first load is still under way.
        group.create().start().postCreate(null).resume().pause().stop();
        // The loader that fills the contact list, still running after the screen was stopped.
        AsyncTaskLoader<?> loader = (AsyncTaskLoader<?>) LoaderManager.getInstance(group.get()).getLoader(BaseActivity.CONTACT_LIST_LOADER_ID);
        // Waits until the loader no longer counts its background load as canceled, so the reopened
        // screen sees a loader that has settled.
        waitFor(() -> !loader.isLoadInBackgroundCanceled());
        // Reopening must show members even though the first load was cut short.
        group.restart().resume().visible();
        ListView list = group.get().findViewById(android.R.id.list);
        waitFor(() -> listShows(list, "Nguyen, Bob"));
    }

    @Test
    public void presenceChosenInSettingsReachesTheServerAndBobsReachesAlice() throws Exception {
        bob();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        settings.findViewById(R.id.settings_presence_row).performClick();
        SettingsPresenceActivity presence = Robolectric.buildActivity(SettingsPresenceActivity.class, next(settings)).setup().visible().get();
        // Away is chosen, then saved from the toolbar with a message.
        presence.findViewById(R.id.ll_away).performClick();
        ((EditText) presence.findViewById(R.id.presence_message)).setText("At lunch");
        presence.getToolBar().findViewById(R.id.report_save_button).performClick();
        // The server stores the status as "away" and the message as typed.
        waitFor(() -> "away".equals(Backend.state().users.get("1001").presenceStatus));
        assertEquals("At lunch", Backend.state().users.get("1001").presenceMessage);
        // The local user row follows with the matching established status.
        assertEquals(QliqUser.EstablishedPresenceStatus.AWAY, QliqUserDAO.getUserWithId("1001").establishedPresenceStatus);

        // Bob, on his own phone, does not want to be disturbed; the server tells his contacts.
        new SetPresenceStatusService(app).setPresenceStatus("bob@northside.test", "Qm9iIzIwMjR4", "dnd", "", "");
        // The server's change reaches Alice's device and updates Bob's stored status.
        waitFor(() -> QliqUserDAO.getUserWithId("1002").establishedPresenceStatus == QliqUser.EstablishedPresenceStatus.DO_NOT_DISTURB);
        // Both seeded users are put back online, since logOut keeps their entries as changed.
        Backend.state().users.get("1002").presenceStatus = "online";
        Backend.state().users.get("1001").presenceStatus = "online";
    }

    @Test
    public void changeNotificationsUpdateContactsAndGroups() throws Exception {
        // Bob edits his profile on his own phone; the server tells his contacts.
        QliqUser profile = bob();
        // Changed on the stored copy, which is then sent as Bob's profile update.
        profile.profession = "Charge Nurse";
        // Sent with Bob's own credentials, as his device would send it.
        new UpdateProfileService(app).updateProfile("bob@northside.test", "Qm9iIzIwMjR4", profile);
        // The server notifies Alice's device, which stores the new profession.
        waitFor(() -> "Charge Nurse".equals(QliqUserDAO.getUserWithId("1002").profession));

        // An administrator takes Alice out of the Emergency Department.
        Backend.state().groups.get("2002").members.remove("1001");
        // A "group" change notification with the group's qliq id prompts the app to refresh that
        // group.
        Backend.changeNotification("1001", "group", Map.of("qliq_id", "2002"));
        // After the refresh the local group no longer lists Alice as a member.
        waitFor(() -> !QliqGroupDAO.getGroupWithQliqId("2002").belongs);
        // Membership and Bob's profession are restored, as logOut keeps seeded entries as changed.
        Backend.state().groups.get("2002").members.add("1001");
        Backend.state().users.get("1002").profession = "Nurse";
    }

    @Test
    public void contactDownloadOnRequestStoresANewContact() throws Exception {
        bob();
        // Added after login, so only a new download can store this user.
        newContactAtTheServer("1006", "Gail", "Ross");
        // A "sync_contacts" notification asks the app to download contacts again.
        Backend.changeNotification("1001", "sync_contacts", Map.of());
        waitFor(() -> QliqUserDAO.getUserWithId("1006") != null);
        assertEquals("Ross", QliqUserDAO.getUserWithId("1006").lastName);
    }

    @Test
    public void contactsStayWhenTheServerRefusesAResumedDownload() throws Exception {
        bob();
        waitFor(() -> GetPagedContactsService.getNextPageNumber(app, AppHost.ALICE) == -1);
        // Ids of the downloads that login queued, so the resumed one can be told apart.
        List<UUID> loginDownloads = contactDownloads().stream().map(WorkInfo::getId).collect(Collectors.toList());
        // The app ended during a download; Alice's password was then changed on another device.
        GetPagedContactsService.saveNextPageNumber(app, AppHost.ALICE, 1);
        // The next page number saved above makes the reopened app resume the download.
        AppHost.endApp();
        // The server's password for 1001 now differs from the one the app holds.
        Backend.state().users.get("1001").password = "Alice#2025";

        // Reopened, the app resumes the download with the old password, and the server refuses it.
        contactsPage();
        // The resumed download counts as done when it has finished, or is queued again after at
        // least one attempt, as a retry.
        waitFor(() -> contactDownloads().stream().anyMatch(w -> !loginDownloads.contains(w.getId())
                && (w.getState().isFinished() || w.getState() == WorkInfo.State.ENQUEUED && w.getRunAttemptCount() > 0)));
        // A refused download must not mark already stored contacts as deleted.
        assertNotEquals("deleted", bob().status);
        // A second contacts page is opened to check that stored contacts still show.
        ListView list = pageList(contactsPage(), ContactFiltersListFragment.class);
        waitFor(() -> listShows(list, "Nguyen, Bob") && listShows(list, "Diaz, Carol"));
    }

    private List<WorkInfo> contactDownloads() {
        try {
            // Reads every work item tagged with the download worker's class name.
            return WorkManager.getInstance(app).getWorkInfosByTag(DownloadContactsWorker.class.getName()).get();
        } catch (Exception e) {
            // Future.get throws checked exceptions, which the waitFor lambdas cannot throw, so
            // they become an AssertionError.
            throw new AssertionError(e);
        }
    }

    @Test
    public void mediaListShowsTheDocumentTheAppSaved() throws Exception {
        TextDocActivity doc = Robolectric.buildActivity(TextDocActivity.class).setup().visible().get();
        ((EditText) doc.findViewById(R.id.txt_content)).setText("Handover notes");
        // Saving the text document stores it as media and finishes the editor.
        doc.findViewById(R.id.report_save_button).performClick();
        waitFor(doc::isFinishing);

        DocumentFilesActivity documents = Robolectric.buildActivity(DocumentFilesActivity.class).setup().visible().get();
        GridView grid = documents.findViewById(R.id.media_grid);
        // The saved document must be the grid's only item.
        waitFor(() -> grid.getCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Read without waiting, so the tap starts the viewer at once.
        Intent viewer = shadowOf(documents).getNextStartedActivity();
        // The viewer gets the stored media's id, which must be positive.
        assertTrue(viewer.getLongExtra(AttachmentViewerActivity.EXTRA_MEDIA_ID, 0) > 0);
    }

    @Test
    public void newMessageAlertAndWidgetShowTheUnreadMessage() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Registers a widget first, so the unread count reaches it when the message arrives.
        int widget = widgets.createWidget(QliqAppWidgetProvider.class, R.layout.widget_unread);
        bob();
        messageFromBob("1002", "Rounds");

        // The screen is set off before the alert is built.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // The alert intent is built with a null second argument.
        Intent alertIntent = QliqConnect.getAlertIntent(app, null);
        QliqAlertFullScreen alert = Robolectric.buildActivity(QliqAlertFullScreen.class, alertIntent).setup().visible().get();
        // The alert's row shows the sender's name first, in last-name-first form.
        assertTrue(((TextView) alert.findViewById(R.id.conversations_list_row_name)).getText().toString().startsWith("Nguyen, Bob"));
        assertTrue(((TextView) alert.findViewById(R.id.unread_counter)).getText().toString().contains("1"));
        // The widget shows the single unread message as "1".
        assertEquals("1", ((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_unread_count)).getText().toString());
    }
}
