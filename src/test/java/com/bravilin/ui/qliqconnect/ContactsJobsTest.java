package com.bravilin.ui.qliqconnect;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.bravilin.MainActivity;
import com.bravilin.R;
import com.bravilin.backend.Backend;
import com.bravilin.models.qliqconnect.BroadcastType;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.ContactGroup;
import com.bravilin.models.qliqconnect.Invitation;
import com.bravilin.models.qliqconnect.MetaData;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.models.qliqconnect.SettingsSoundFile;
import com.bravilin.models.qliqconnect.SoundSetting;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.ConversationDAO;
import com.bravilin.services.db.DbUtil;
import com.bravilin.services.db.InvitationDAO;
import com.bravilin.services.db.LocalListDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.db.SoundSettingsDAO;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.ui.common.login.LoginActivity;
import com.bravilin.ui.common.main.Session;
import com.bravilin.ui.qliqconnect.fragments.ContactGroupsListFragment;
import com.bravilin.ui.qliqconnect.media.DocumentFilesActivity;
import com.bravilin.utils.UnixTimestamp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The groups, favorites, invitations, personal lists, sound details, media lists, new-message
 * alert and widget jobs, logged in as Alice, a seed user of the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    private Application app;

    @Before
    public void logIn() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // The host: a validated network, and WorkManager, whose manifest initializer is a content
        // provider Robolectric does not start.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // Each test has a new application, as a new process would.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        Backend.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onLoginPasswordEntered("alice@northside.test", "Alice#2024");
        waitFor(() -> Session.getInstance().isSessionStarted() && QliqUserDAO.getMyUser() != null);
        // Login goes on to the main screen; the tests open their screens themselves.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void logOut() throws Exception {
        // The next test has a new application, as a new process would: the signed-in state that
        // the app keeps in statics goes with this one.
        DbUtil.close();
        Field instance = DbUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        QliqUserDAO.setMyUser(null);
        Session.getInstance().setCredentials(null);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Bob, a member of Alice's Cardiology group, once the contact download has stored him. */
    private static QliqUser bob() throws InterruptedException {
        waitFor(() -> QliqUserDAO.getUserWithId("1002") != null);
        return QliqUserDAO.getUserWithId("1002");
    }

    private static boolean listShows(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void groupsListOpensAGroupsContacts() throws Exception {
        bob();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.mViewPager.setCurrentItem(MainActivity.PAGE_CONTACTS);
        waitFor(() -> main.findViewById(R.id.groups_page) != null);
        main.findViewById(R.id.groups_page).performClick();
        ListView[] groups = new ListView[1];
        waitFor(() -> (groups[0] = groupList(main)) != null && listShows(groups[0], "Cardiology"));
        for (int i = 0; i < groups[0].getCount(); i++) {
            if (String.valueOf(groups[0].getItemAtPosition(i)).equals("Cardiology")) {
                shadowOf(groups[0]).performItemClick(i);
            }
        }
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("Cardiology", ((ContactGroup) opened.getSerializableExtra("ContactItem")).name);
        ContactsListActivity contacts = Robolectric.buildActivity(ContactsListActivity.class, opened).setup().visible().get();
        ListView members = contacts.findViewById(android.R.id.list);
        waitFor(() -> listShows(members, "Nguyen, Bob"));
    }

    private static ListView groupList(MainActivity main) {
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            for (Fragment child : page.getChildFragmentManager().getFragments()) {
                if (child instanceof ContactGroupsListFragment && child.getView() != null) {
                    return child.getView().findViewById(android.R.id.list);
                }
            }
        }
        return null;
    }

    @Test
    public void favoriteSetOnContactDetailsShowsInFavorites() throws Exception {
        Intent details = ContactDetailsActivity.createStartActivityIntent(app, bob(), "Contacts");
        ContactDetailsActivity activity = Robolectric.buildActivity(ContactDetailsActivity.class, details).setup().visible().get();
        activity.findViewById(R.id.contact_favorities_button).performClick();

        FavoriteListActivity favorites = Robolectric.buildActivity(FavoriteListActivity.class).setup().visible().get();
        ListView list = favorites.findViewById(android.R.id.list);
        waitFor(() -> listShows(list, "Nguyen, Bob"));
    }

    @Test
    public void invitationSentFromContactDetailsReachesTheServerAndShowsAsSent() throws Exception {
        Contact erin = new Contact();
        erin.firstName = "Erin";
        erin.lastName = "Shaw";
        erin.email = "erin@clinic.test";
        erin.contactType = Contact.QliqContactType.QliqContactTypeLocalContact;
        Intent details = ContactDetailsActivity.createStartActivityIntent(app, erin, "Contacts");
        ContactDetailsActivity activity = Robolectric.buildActivity(ContactDetailsActivity.class, details).setup().visible().get();
        waitFor(() -> activity.findViewById(R.id.contact_details_invite) != null);
        activity.findViewById(R.id.contact_details_invite).performClick();
        waitFor(() -> Backend.state().invitations.values().stream().anyMatch(i -> "erin@clinic.test".equals(i.email)));

        InvitationsListActivity invitations = Robolectric.buildActivity(InvitationsListActivity.class).setup().visible().get();
        ListView list = invitations.findViewById(R.id.invitations_list);
        waitFor(() -> list.getChildCount() == 1 && ((TextView) list.getChildAt(0).findViewById(R.id.invitation_name)).getText().toString().contains("Erin"));
    }

    @Test
    public void receivedInvitationIsAccepted() throws Exception {
        // The seed's invitation from Dan, as the app keeps a received one.
        Invitation received = new Invitation();
        received.uuid = "inv-0001";
        received.qliqId = "1004";
        received.name = "Dan";
        received.operation = Invitation.InvitationOperation.received;
        received.status = Invitation.InvitationStatus.InvitationStatusPending;
        received.invitedAt = Calendar.getInstance();
        assertTrue(InvitationDAO.saveInvitation(received));

        InvitationsListActivity invitations = Robolectric.buildActivity(InvitationsListActivity.class).setup().visible().get();
        ListView list = invitations.findViewById(R.id.invitations_list);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.invitation_accept).performClick();
        waitFor(() -> "accepted".equals(Backend.state().invitations.get("inv-0001").status));
        waitFor(() -> list.getCount() == 0);
    }

    @Test
    public void personalListIsCreatedAndAContactAdded() throws Exception {
        QliqUser bob = bob();
        Intent lists = new Intent(app, LocalListsActivity.class).putExtra("contact_id", bob.contactId);
        ActivityController<LocalListsActivity> listsController = Robolectric.buildActivity(LocalListsActivity.class, lists).setup().visible();
        LocalListsActivity listsActivity = listsController.get();
        shadowOf(listsActivity).clickMenuItem(R.id.create_new_local_list_button);

        Intent create = shadowOf(listsActivity).getNextStartedActivity();
        CreateNewLocalListActivity createActivity = Robolectric.buildActivity(CreateNewLocalListActivity.class, create).setup().visible().get();
        ((EditText) createActivity.findViewById(R.id.local_list_text)).setText("Night shift");
        shadowOf(createActivity).clickMenuItem(R.id.next_button);
        Intent pick = shadowOf(createActivity).getNextStartedActivity();
        shadowOf(createActivity).receiveResult(pick, Activity.RESULT_OK, new Intent());
        waitFor(createActivity::isFinishing);

        // Back on the lists, which reload on resume.
        listsController.pause().resume();
        ListView list = listsActivity.findViewById(R.id.local_lists_list);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        assertEquals("Night shift", LocalListDAO.getLocalListsForContact(bob.contactId).get(0).name);
    }

    @Test
    public void soundChosenInSoundDetailsIsSaved() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        settings.findViewById(R.id.settings_sounds_row).performClick();
        ListView[] list = new ListView[1];
        waitFor(() -> (list[0] = settings.findViewById(R.id.settings_sound_profiles_list)) != null && list[0].getCount() > 1);
        SoundSetting chosen = (SoundSetting) list[0].getItemAtPosition(0);
        list[0].performItemClick(list[0].getChildAt(0), 0, 0);
        ListView[] sounds = new ListView[1];
        waitFor(() -> (sounds[0] = settings.findViewById(R.id.settings_sound_files_list)) != null && sounds[0].getCount() > 2);
        for (int i = 0; i < sounds[0].getCount(); i++) {
            if ("ding.mp3".equals(((SettingsSoundFile) sounds[0].getItemAtPosition(i)).getName())) {
                sounds[0].getAdapter().getView(i, null, sounds[0]).performClick();
            }
        }
        assertEquals("miscSounds/ding.mp3", SoundSettingsDAO.getSoundSetting(chosen.getEvent(), chosen.getEventPriority()).getProfile().getSoundFilePath());
    }

    @Test
    public void mediaListShowsTheDocumentTheAppSaved() throws Exception {
        TextDocActivity doc = Robolectric.buildActivity(TextDocActivity.class).setup().visible().get();
        ((EditText) doc.findViewById(R.id.txt_content)).setText("Handover notes");
        doc.findViewById(R.id.report_save_button).performClick();
        waitFor(doc::isFinishing);

        DocumentFilesActivity documents = Robolectric.buildActivity(DocumentFilesActivity.class).setup().visible().get();
        GridView grid = documents.findViewById(R.id.media_grid);
        waitFor(() -> grid.getCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent viewer = shadowOf(documents).getNextStartedActivity();
        assertTrue(viewer.getLongExtra(AttachmentViewerActivity.EXTRA_MEDIA_ID, 0) > 0);
    }

    @Test
    public void newMessageAlertAndWidgetShowTheUnreadMessage() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(QliqAppWidgetProvider.class, R.layout.widget_unread);
        bob();
        // A message from Bob, unread, as the receiving side stores it.
        ChatMessage message = new ChatMessage();
        message.conversationId = ConversationDAO.addConversation("1002", "Rounds", BroadcastType.NotBroadcastType);
        message.fromUserId = "1002";
        message.toUserId = "1001";
        message.message = "Room 12 needs you";
        message.metadata = MetaData.createNew();
        message.timestamp = UnixTimestamp.now();
        assertTrue(ChatMessageDAO.saveMessage(message));

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        Intent alertIntent = QliqConnect.getAlertIntent(app, null);
        QliqAlertFullScreen alert = Robolectric.buildActivity(QliqAlertFullScreen.class, alertIntent).setup().visible().get();
        assertTrue(((TextView) alert.findViewById(R.id.conversations_list_row_name)).getText().toString().startsWith("Nguyen, Bob"));
        assertTrue(((TextView) alert.findViewById(R.id.unread_counter)).getText().toString().contains("1"));
        assertEquals("1", ((TextView) widgets.getViewFor(widget).findViewById(R.id.widget_unread_count)).getText().toString());
    }
}
