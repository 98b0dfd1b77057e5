/*
 * Robolectric tests that drive the conversation screens against the in-process host that AppHost
 * starts. logIn runs before each test: it signs Alice in, waits for her contacts to sync, and
 * consumes the started-activity records up to the main screen. Tests then seed conversations
 * through connect.createMessage and the DAOs, build activities with Robolectric, and check both
 * the views and Backend.state(). An activity started by a screen is rebuilt from the intent its
 * shadow recorded (open, next), and results are handed back by hand with receiveResult. Rows are
 * found by the text they visibly show (shows, row), so the checks follow what a user would see.
 */
package com.bravilin.ui.qliqconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.bravilin.AppHost;
import com.bravilin.MainActivity;
import com.bravilin.R;
import com.bravilin.backend.Backend;
import com.bravilin.backend.BackendState;
import com.bravilin.models.qliqconnect.BroadcastType;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.Conversation;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.models.qliqconnect.StructuredAttachment;
import com.bravilin.pjsip.SipPeer;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.ConversationDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.ui.qliqconnect.fragments.CareChannelsFragment;
import com.bravilin.ui.qliqconnect.fragments.ConversationsListFragment;
import com.bravilin.utils.Crypto;
import com.bravilin.utils.MD5;
import com.bravilin.utils.UnixTimestamp;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The conversations jobs from the screens: the app is Alice (1001); Bob (1002) and Carol (1003) are her contacts. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsJobsTest {
    /**
     * Contact ids that logIn waits for in the local user table; message() addresses every seeded
     * message to BOB.
     */
    private static final String BOB = "1002";
    private static final String CAROL = "1003";
    /**
     * The Robolectric application; its shadow records the activities and popups that any screen
     * starts.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    private QliqConnect connect;
    /**
     * Only the mute test creates this peer; it stays null otherwise, and stopHost stops it before
     * the host goes down.
     */
    private SipPeer bob;

    @Before
    public void logIn() throws Exception {
        // The host must be running before logIn, because logging in talks to it.
        AppHost.start();
        connect = AppHost.logIn(AppHost.ALICE, AppHost.ALICE_PASSWORD).getConnect();
        // Contacts arrive asynchronously after login, and message() looks Bob up by id, so this
        // waits for both users.
        AppHost.waitFor(() -> QliqUserDAO.getUserWithId(BOB) != null && QliqUserDAO.getUserWithId(CAROL) != null);
        // The login ends on the main screen, which each test opens as it needs.
        AppHost.waitFor(() -> {
            // Each poll takes one record off the queue, so every activity started before
            // MainActivity is discarded and later getNextStartedActivity calls see only what the
            // test triggers.
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && MainActivity.class.getName().equals(started.getComponent().getClassName());
        });
    }

    @After
    public void stopHost() throws Exception {
        // bob is only set by the mute test, hence the null check.
        if (bob != null) {
            bob.stop();
        }
        // Stopped last, after the peer that is registered against it.
        AppHost.stop();
    }

    @Test
    public void recentsAreSearchedSwitchedToCareChannelsAndPaged() throws Exception {
        // With PAGE_SIZE n, this loop makes n-1 conversations, and Rounds and Labs bring the total
        // to n+1, one more than the first page holds.
        for (int i = 0; i < ConversationsListFragment.PAGE_SIZE - 1; i++) {
            conversation("Shift " + i, "Handover note");
        }
        conversation("Rounds", "Ward round at 9");
        // conversationId 0 makes a new conversation, and its unread message is what the segment
        // label counts below.
        fromBob(0, "Labs", "Potassium is back");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.feed_list);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == ConversationsListFragment.PAGE_SIZE);
        // The segment shows the unread message.
        TextView recents = main.findViewById(R.id.conversations_page);
        // The label is the conversations string, a space, then the unread count, here 1 from the
        // single message of Bob's.
        AppHost.waitFor(() -> recents.getText().toString().equals(main.getString(R.string.conversations) + " 1"));
        // The end of the first page asks for the next one.
        list.setSelection(ConversationsListFragment.PAGE_SIZE - 1);
        // The extra row is the (n+1)th conversation, fetched when the last row of page one is
        // selected.
        AppHost.waitFor(() -> list.getAdapter().getCount() == ConversationsListFragment.PAGE_SIZE + 1);

        MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.action_search_convertation);
        // The search view only exists once the action view is expanded, so that step comes before
        // setQuery.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("ward", false);
        // Lowercase "ward" matches only Rounds's "Ward round at 9": Shift rows hold "Handover
        // note" and Labs holds "Potassium is back".
        AppHost.waitFor(() -> list.getAdapter().getCount() == 1 && shows(list, "Rounds"));

        main.findViewById(R.id.care_channels_page).performClick();
        assertTrue(fragment(main, CareChannelsFragment.class).isVisible());
        // Showing care channels hides the pull-to-refresh layout that wraps the recents list.
        assertEquals(View.GONE, main.findViewById(R.id.ptr_layout).getVisibility());
        main.findViewById(R.id.conversations_page).performClick();
        // Going back removes the care channels fragment rather than hiding it, so fragment() finds
        // nothing and returns null.
        assertNull(fragment(main, CareChannelsFragment.class));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ptr_layout).getVisibility());
    }

    @Test
    public void conversationIsArchivedRestoredFromTheArchiveAndDeleted() throws Exception {
        long rounds = conversation("Rounds", "Ward round at 9");
        long discharge = conversation("Discharge", "Bed 4 goes home");
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        ConversationsListFragment recents = fragment(main, ConversationsListFragment.class);
        ListView list = main.findViewById(R.id.feed_list);
        AppHost.waitFor(() -> shows(list, "Rounds") && shows(list, "Discharge"));
        select(list, "Rounds");
        // The long press in select() starts the fragment's action mode, whose menu carries the
        // archive and delete items.
        recents.getActionMode().getMenu().performIdentifierAction(R.id.conversations_list_row_archive, 0);
        AppHost.waitFor(() -> !shows(list, "Rounds"));
        // Archiving writes the flag to the database, not just to the list.
        assertTrue(ConversationDAO.getConversationWithId(rounds).archived);

        // Bob answers there: the archive's row shows, and opens the archive.
        fromBob(rounds, "Rounds", "On my way");
        // The pause and resume make the main screen load again; after that the list gains one
        // header, the archive row.
        mainScreen.pause().resume();
        AppHost.waitFor(() -> list.getHeaderViewsCount() == 1);
        recents.getHeaderListView().performClick();
        ActivityController<ConversationsChangeActivity> archiveScreen = Robolectric.buildActivity(ConversationsChangeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ListView archived = archiveScreen.get().findViewById(R.id.feed_list);
        AppHost.waitFor(() -> shows(archived, "Rounds"));
        // Only archived conversations appear here; Discharge stayed in recents.
        assertFalse(shows(archived, "Discharge"));
        int row = row(archived, "Rounds");
        // The child index from row() is passed as the position as well.
        archived.performItemClick(archived.getChildAt(row), row, 0);
        ChatActivity chat = open(ChatActivity.class, shadowOf(archiveScreen.get()).getNextStartedActivity());
        // Pausing and stopping the archive screen lets restart().resume() below replay its return
        // to the front once the chat is done.
        archiveScreen.pause().stop();
        chat.findViewById(R.id.overflow_button).performClick();
        choose(chat.getString(R.string.menu_restore));
        // Restore clears the flag before the menu tap returns, so no wait is needed.
        assertFalse(ConversationDAO.getConversationWithId(rounds).archived);
        archiveScreen.restart().resume();
        // On return, the archive screen reloads and no longer lists the restored conversation.
        AppHost.waitFor(() -> !shows(archived, "Rounds"));

        mainScreen.pause().resume();
        // Restored, Rounds comes back to recents after the main screen resumes.
        AppHost.waitFor(() -> shows(list, "Rounds"));
        select(list, "Discharge");
        recents.getActionMode().getMenu().performIdentifierAction(R.id.conversations_list_row_delete, 0);
        AppHost.waitFor(() -> !shows(list, "Discharge"));
        assertTrue(ConversationDAO.getConversationWithId(discharge).deleted);
        // The delete acts only on the selected conversation; Rounds keeps deleted false.
        assertFalse(ConversationDAO.getConversationWithId(rounds).deleted);
    }

    @Test
    public void muteFromTheChatMenuReachesTheServerTheListAndLaterMessages() throws Exception {
        long rounds = conversation("Rounds", "Ward round at 9");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.feed_list);
        AppHost.waitFor(() -> shows(list, "Rounds"));
        int row = row(list, "Rounds");
        list.performItemClick(list.getChildAt(row), row, 0);
        ChatActivity chat = open(ChatActivity.class, shadowOf(main).getNextStartedActivity());
        chat.findViewById(R.id.overflow_button).performClick();
        choose(chat.getString(R.string.menu_mute));
        Conversation muted = ConversationDAO.getConversationWithId(rounds);
        // The local flag is set before the menu tap returns; the server update follows
        // asynchronously.
        assertTrue(muted.isMuted);
        // The server keeps mutes per user, keyed by the conversation's uuid, with true for muted.
        AppHost.waitFor(() -> Boolean.TRUE.equals(Backend.state().users.get("1001").mutedConversations.get(muted.uuid)));
        // The row is looked up again on each poll because the list may rebuild its rows after the
        // change.
        AppHost.waitFor(() -> list.getChildAt(row(list, "Rounds")).findViewById(R.id.conversation_muted).getVisibility() == View.VISIBLE);

        // Bob writes there: the server marks his message muted for Alice, and the conversation stays muted.
        bob = new SipPeer(BOB, "Bob#2024x");
        String uuid = UUID.randomUUID().toString();
        // messageId and the SIP call id below are the same uuid, which is what
        // ChatMessageDAO.getMessageWithUuid looks up afterwards.
        JSONObject data = new JSONObject().put("text", "Any news?").put("createdAt", "2026-01-05T10:00:00Z").put("messageId", uuid)
                .put("conversationUuid", muted.uuid).put("toUserId", "1001").put("recipientType", "user");
        String message = new JSONObject().put("Message", new JSONObject().put("Type", "u2u").put("Command", "extended-im")
                .put("Subject", "text").put("Data", data)).toString();
        // The body is encrypted to Alice's public key, and the headers carry the MD5 of that key
        // string and the conversation uuid.
        String key = Crypto.getInstance().publicKeyString();
        // 200 is the SIP final response the peer gets back for the MESSAGE request.
        assertEquals(200, bob.message("1001", Crypto.encryptToBase64(message, key), uuid, "X-hash", MD5.md5(key), "X-conversation-uuid", muted.uuid));
        // The open chat shows it, read.
        AppHost.waitFor(() -> ChatMessageDAO.getMessageWithUuid(uuid) != null && ChatMessageDAO.getMessageWithUuid(uuid).isRead());
        // An incoming message does not lift the mute.
        assertTrue(ConversationDAO.getConversationWithId(rounds).isMuted);
    }

    @Test
    public void participantsAddedMakeAMultipartyThatIsThenEdited() throws Exception {
        long rounds = conversation("Rounds", "Ward round at 9");
        // The chat opens straight on the stored conversation by its id, with no list in between.
        Intent open = new Intent(app, ChatActivity.class).putExtra(ChatActivity.EXTRA_CONVERSATION_ID, rounds);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();

        // The add button starts the contact picker for its result; pickContact answers it inside
        // the preview screen.
        editParticipants(chat, preview -> {
            shadowOf(preview).clickMenuItem(R.id.add_participants);
            pickContact(preview, "Carol");
        });
        AppHost.waitFor(() -> Backend.state().multiParties.size() == 1);
        BackendState.MultiParty multiparty = Backend.state().multiParties.values().iterator().next();
        // The server's multiparty holds all three: Alice, Bob and Carol.
        assertEquals(Set.of("1001", BOB, CAROL), multiparty.participants);
        // The conversation is re-pointed at the multiparty's own id once the server has answered.
        AppHost.waitFor(() -> multiparty.qliqId.equals(ConversationDAO.getConversationWithId(rounds).contactQliqId));

        editParticipants(chat, preview -> {
            ListView participants = preview.findViewById(android.R.id.list);
            // Each participant row has its own remove button; the one in Carol's row is tapped.
            participants.getChildAt(row(participants, "Carol")).findViewById(R.id.remove).performClick();
        });
        // The same multiparty object is polled, so the test expects the server to edit it in place
        // rather than create a second one.
        AppHost.waitFor(() -> multiparty.participants.equals(Set.of("1001", BOB)));
    }

    @Test
    public void nonMemberIsMessagedByEmailThenInTheChat() throws Exception {
        Activity form = Robolectric.buildActivity(SendToNonQliqContactActivity.class,
                SendToNonQliqContactActivity.createStartActivityIntent(app)).setup().get();
        ((EditText) form.findViewById(R.id.email_mobile)).setText("erin@outside.test");
        ((EditText) form.findViewById(R.id.subject)).setText("Referral");
        ((EditText) form.findViewById(R.id.message)).setText("Please call the clinic");
        form.findViewById(R.id.btn_send).performClick();
        // Sending is asynchronous, so next() waits until the chat has been started.
        ChatActivity chat = open(ChatActivity.class, next(form));
        List<JsonObject> outbox = Backend.state().outbox;
        assertEquals(1, outbox.size());
        assertEquals("Please call the clinic", outbox.get(0).get("body").getAsString());
        // Sending creates a server-side user for the address; the app stores it locally with
        // status inactive.
        QliqUser erin = QliqUserDAO.getUserWithId(Backend.state().userByEmail("erin@outside.test").qliqId);
        assertEquals("inactive", erin.status);
        // The outbox entry's call_id is the uuid of the chat message the app saved.
        AppHost.waitFor(() -> ChatMessageDAO.getMessageWithUuid(outbox.get(0).get("call_id").getAsString()) != null);

        // Later messages in the chat reach her through the server as well.
        ((EditText) chat.findViewById(R.id.new_message)).setText("Tomorrow at 10 works");
        chat.findViewById(R.id.send).performClick();
        // The second message adds a second outbox entry rather than going over SIP.
        AppHost.waitFor(() -> outbox.size() == 2);
        assertEquals("Tomorrow at 10 works", outbox.get(1).get("body").getAsString());
    }

    @Test
    public void recycledHeaderShowsItsOwnTitle() throws Exception {
        long rounds = conversation("Rounds", "Ward round at 9");
        StructuredAttachment encounter = new StructuredAttachment();
        encounter.type = "fhir/json";
        encounter.data = new JSONObject("{\"resourceType\":\"Bundle\",\"entry\":[{\"resource\":{\"resourceType\":\"Patient\",\"id\":\"pat-0004\","
                + "\"name\":[{\"family\":\"Lopez\",\"given\":[\"Maria\"]}]}},{\"resource\":{\"resourceType\":\"Encounter\",\"id\":\""
                + ConversationDAO.getConversationWithId(rounds).uuid + "\",\"subject\":{\"reference\":\"Patient/pat-0004\"}}}]}");
        // The call returns true once the bundle has been taken in.
        assertTrue(QliqConnect.processStructuredAttachments(List.of(encounter)));
        ChatActivity chat = open(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra(ChatActivity.EXTRA_CONVERSATION_ID, rounds));
        chat.findViewById(R.id.overflow_button).performClick();
        choose(chat.getString(R.string.patient_info));
        ListView list = open(ContactDetailsActivity.class, shadowOf(chat).getNextStartedActivity()).findViewById(R.id.feed_list);
        AppHost.waitFor(() -> list.getAdapter().getCount() > 0);

        // The list hands the patient info title's row over to the care channels title.
        ListAdapter adapter = list.getAdapter();
        // Position 0 is the patient info title, so the search for the next row of view type 1 (the
        // other title) starts at 1.
        int second = 1;
        while (adapter.getItemViewType(second) != 1) second++;
        // Passing row 0's view as convertView makes the adapter reuse it, as ListView does on
        // scroll.
        View recycled = adapter.getView(second, adapter.getView(0, null, list), list);
        assertEquals(chat.getString(R.string.recent_care_channels), ((TextView) recycled.findViewById(R.id.row_header_text)).getText().toString());
    }

    /**
     * The change made on the participants screen, with the screen passed in; it may throw, like
     * the actions it wraps.
     */
    private interface Step {
        void run(ContactsPreviewSelectedListActivity preview) throws Exception;
    }

    /** Opens the participants screen from the chat's menu, changes them, saves and updates the conversation. */
    private void editParticipants(ChatActivity chat, Step change) throws Exception {
        chat.findViewById(R.id.overflow_button).performClick();
        choose(chat.getString(R.string.select_add_participants));
        // The chat starts the participants screen for a result, so its intent comes from the
        // for-result queue.
        Intent edit = shadowOf(chat).getNextStartedActivityForResult().intent;
        ContactsPreviewSelectedListActivity preview = open(ContactsPreviewSelectedListActivity.class, edit);
        change.run(preview);
        shadowOf(preview).clickMenuItem(R.id.edit_button);
        // The preview's result goes back to the chat under the same intent, as Android would
        // deliver it.
        shadowOf(chat).receiveResult(edit, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // Taps the second entry of the list dialog the chat shows once it has the result.
        question.getListView().performItemClick(null, 1, 0);
    }

    /** A new conversation with Bob holding one message of Alice's, as the chat makes it. */
    private long conversation(String subject, String text) {
        // From 1001 with conversationId 0 makes a new conversation; the message's conversationId
        // is that new id.
        return message("1001", 0, subject, text).conversationId;
    }

    /** A message of Bob's, not read yet, in the conversation (0: a new one). */
    private void fromBob(long conversationId, String subject, String text) {
        ChatMessage message = message(BOB, conversationId, subject, text);
        // A readAt of timestamp 0 marks the message as not read; saveMessage then stores the
        // change.
        message.readAt = new UnixTimestamp(0);
        ChatMessageDAO.saveMessage(message);
    }

    private ChatMessage message(String from, long conversationId, String subject, String text) {
        // The recipient is always Bob, whoever the sender is, so every seeded conversation is with
        // him.
        return connect.createMessage(from, QliqUserDAO.getUserWithId(BOB), subject, text, false, ChatMessage.Priority.NORMAL,
                ChatMessage.Type.NORMAL, null, null, BroadcastType.NotBroadcastType, null, conversationId, null);
    }

    /**
     * Looks in the activity's fragments and one level of their child fragments; returns null when
     * none matches, which the care channels check relies on.
     */
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (type.isInstance(child)) return type.cast(child);
            }
        }
        return null;
    }

    /** Long-presses the row that shows this text. */
    private static void select(ListView list, String text) {
        int row = row(list, text);
        // Calls the long-click listener directly with the child's index as the position.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, 0);
    }

    /** Taps the item of the popup menu in front that has this title. */
    static void choose(String title) {
        // The options the chat overflow button shows are the content of the latest popup window,
        // and each adapter item is a MenuItem.
        ListView items = (ListView) shadowOf((Application) ApplicationProvider.getApplicationContext()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString())) {
                items.performItemClick(null, i, 0);
                return;
            }
        }
        // Fails loudly instead of returning when no title matches, so a renamed string shows up at
        // once.
        throw new AssertionError("no menu item " + title);
    }

    /** In the contact picker the activity started for its result, picks the contact showing this text; the activity gets the result. */
    static void pickContact(Activity activity, String text) throws InterruptedException {
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        ContactsSelectedListActivity picker = open(ContactsSelectedListActivity.class, pick);
        ListView contacts = picker.findViewById(android.R.id.list);
        AppHost.waitFor(() -> shows(contacts, text));
        int row = row(contacts, text);
        contacts.performItemClick(contacts.getChildAt(row), row, 0);
        shadowOf(picker).clickMenuItem(R.id.edit_button);
        // The picker's own result code and intent are handed back unchanged.
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static Intent next(Activity activity) throws InterruptedException {
        // Peeks first so that nothing is consumed until the started activity is there.
        AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checks that the intent targets the expected class before building it, so a wrong screen
        // fails here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static int row(ListView list, String text) {
        // Only children that are currently laid out are searched, so a row scrolled out of view
        // gives -1.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) return i;
        }
        return -1;
    }

    private static boolean shows(View view, String text) {
        // A case-sensitive substring match on shown TextViews only, so hidden labels never count.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            // Depth-first over every descendant; the first match returns at once.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
