/*
 * Robolectric UI tests of chat jobs in which the app is logged in as user 1001 and a SipPeer acts
 * as user 1002. Each test builds activities with Robolectric, drives clicks, long presses, menus
 * and drags, and polls with AppHost.waitFor until the DAOs or visible views show the result. Some
 * tests first change Backend.state() directly, for example marking 1002 as a pager user or
 * removing it, to force a path. Helpers read action-mode menus by reflection, simulate drags in
 * the quick message list, and build encrypted messages from 1002. Setup starts the host; teardown
 * stops the peer if one was made, then the host, then the backend.
 */
package com.bravilin.ui.qliqconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.bravilin.AppHost;
import com.bravilin.MainActivity;
import com.bravilin.R;
import com.bravilin.backend.Backend;
import com.bravilin.backend.BackendState;
import com.bravilin.content.ClipboardManager;
import com.bravilin.models.qliqconnect.BroadcastType;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.IRecipient;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.pjsip.SipPeer;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.ConversationDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.db.QuickMessageDAO;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.sip.service.QliqService;
import com.bravilin.utils.Crypto;
import com.bravilin.utils.MD5;
import com.bravilin.utils.UnixTimestamp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat jobs from the screens: the app is Alice (1001); Bob (1002) is a SIP client of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private static final String ALICE = "1001";
    private static final String BOB = "1002";
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Stays null in tests that never need the peer, hence the null check in teardown.
     */
    private SipPeer bob;

    @Before
    public void startHost() throws Exception {
        AppHost.start();
    }

    @After
    public void logOut() throws Exception {
        if (bob != null) {
            bob.stop();
        }
        AppHost.stop();
        // The backend is stopped too, since several tests change its state directly.
        Backend.stop();
    }

    /**
     * Waits for contact 1002 so that getUserWithId(BOB) is non-null in every test. The second wait
     * drains the application's started-activity queue until MainActivity appears, so later checks
     * of that queue only see activities started afterwards.
     */
    private void logIn() throws Exception {
        AppHost.logIn(AppHost.ALICE, AppHost.ALICE_PASSWORD);
        AppHost.waitFor(() -> QliqUserDAO.getUserWithId(BOB) != null);
        AppHost.waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
    }

    @Test
    public void chatFromContactSendsUrgentWithAckToPagerUser() throws Exception {
        // Set before login so the synced contact carries the pager flag. The chat then hides the
        // attach button and shows the pager-only panel, as asserted below.
        Backend.state().users.get(BOB).pagerUser = true;
        logIn();
        bob = new SipPeer(BOB, "Bob#2024x");
        Activity contact = Robolectric.buildActivity(ContactDetailsActivity.class,
                ContactDetailsActivity.createStartActivityIntent(app, QliqUserDAO.getUserWithId(BOB), "")).setup().get();
        contact.findViewById(R.id.fab_new_conversation).performClick();
        ChatActivity chat = open(ChatActivity.class, shadowOf(contact).getNextStartedActivity());
        assertEquals(View.GONE, chat.findViewById(R.id.new_attach).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.pager_only_panel).getVisibility());

        ((EditText) chat.findViewById(R.id.new_message)).setText("Bed 4 needs you");
        // Marking the message urgent also sets it to require acknowledgement, as the assertions on
        // the received data and headers show.
        chat.findViewById(R.id.tvUrgent).performClick();
        chat.findViewById(R.id.send).performClick();

        // The peer returns the received body, whose JSON nests the fields under Message and then
        // Data.
        JSONObject data = new JSONObject(bob.nextText()).getJSONObject("Message").getJSONObject("Data");
        assertEquals("Bed 4 needs you", data.getString("text"));
        assertTrue(data.getBoolean("requiresAcknowledgement"));
        assertEquals(ChatMessage.Priority.URGENT.toString(), bob.header("X-priority"));
        // Because 1002 is a pager user, the contact's pager number travels in the X-send-pager
        // header.
        assertEquals("5550109002", bob.header("X-send-pager"));
    }

    @Test
    public void receivedMessageIsStoredAlertedAndListed() throws Exception {
        logIn();
        bob = new SipPeer(BOB, "Bob#2024x");
        // A random conversation uuid makes the message start a new conversation; offline is false,
        // so the peer expects a 200 reply.
        String uuid = bobSends("Lab results are back", UUID.randomUUID().toString(), false);
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it and
        // check that it is the alert activity.
        AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(QliqTranslucentAlert.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(BOB, ChatMessageDAO.getMessageWithUuid(uuid).fromUserId);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(() -> shows(main.getWindow().getDecorView(), "Lab results are back"));
    }

    @Test
    public void pendingMessageTurnsDeliveredReadAndAckedByTheRelaysNotifies() throws Exception {
        // No qliqSTOR copy: its log entry, made when the qliqSTOR answers, would take the second of a step's entry.
        Backend.state().groups.values().forEach(g -> g.qliqStor = null);
        logIn();
        // Acknowledgement is required so that the message can reach the acked state at the end.
        ChatMessage sent = aliceSends("Rounds at 9", true);
        // The peer is not registered yet, so the message is held and its status first becomes 202.
        AppHost.waitFor(() -> ChatMessageDAO.getMessage(sent.messageId).getDeliveryStatus() == 202);
        // Each status change below is separated by a second so that each gets its own log entry,
        // which the details screen needs in order to list all three.
        nextSecond();

        // Registering the peer makes the held message arrive, which moves the status to 200.
        bob = new SipPeer(BOB, "Bob#2024x");
        assertTrue(bob.nextText().contains("Rounds at 9"));
        AppHost.waitFor(() -> ChatMessageDAO.getMessage(sent.messageId).getDeliveryStatus() == 200);
        nextSecond();
        // The peer sends an opened notify and expects a 220 answer; the app then records status
        // 298.
        assertEquals(220, bob.status(ALICE, sent.metadata.uuid, "opened"));
        AppHost.waitFor(() -> ChatMessageDAO.getMessage(sent.messageId).getDeliveryStatus() == 298);
        nextSecond();
        assertEquals(220, bob.status(ALICE, sent.metadata.uuid, "acked"));
        AppHost.waitFor(() -> ChatMessageDAO.getMessage(sent.messageId).isAcked());

        ChatActivity chat = openChat(sent.conversationId);
        select(chat, "Rounds at 9").performIdentifierAction(R.id.ctx_menu_message_details, 0);
        View details = open(MessageDetailsActivity.class, shadowOf(chat).getNextStartedActivity()).getWindow().getDecorView();
        String name = QliqUserDAO.getUserWithId(BOB).getDisplayName();
        assertTrue(shows(details, "Delivered to " + name));
        assertTrue(shows(details, "Read by " + name));
        assertTrue(shows(details, "Ack Received from " + name));
    }

    /** Waits for the clock's next second, as between a user's steps: the status log keeps one entry a message and second. */
    private static void nextSecond() throws InterruptedException {
        // Strictly greater than the captured second. For example, if the clock reads 100, the wait
        // ends once it reads 101.
        long now = UnixTimestamp.now().getUnixTimestamp();
        AppHost.waitFor(() -> UnixTimestamp.now().getUnixTimestamp() > now);
    }

    @Test
    public void sentMessageIsCopiedSavedForwardedDetailedAndRecalled() throws Exception {
        logIn();
        bob = new SipPeer(BOB, "Bob#2024x");
        ChatMessage sent = aliceSends("Rounds at 9", false);
        // Consumes the delivered text so the peer's queue does not hold it for later reads.
        bob.nextText();
        AppHost.waitFor(() -> ChatMessageDAO.getMessage(sent.messageId).isDelivered());
        ChatActivity chat = openChat(sent.conversationId);

        // A delivered message offers recall but not resend, the reverse of the failed case in the
        // next test.
        Menu menu = select(chat, "Rounds at 9");
        assertTrue(menu.findItem(R.id.ctx_menu_recall).isVisible());
        assertFalse(menu.findItem(R.id.ctx_menu_resend).isVisible());
        menu.performIdentifierAction(R.id.ctx_menu_copy, 0);
        // Copy goes through the app's own ClipboardManager singleton, which is read back here.
        assertEquals("Rounds at 9", ClipboardManager.getInstance().getText().toString());
        // Each action starts from a fresh long press through select.
        select(chat, "Rounds at 9").performIdentifierAction(R.id.ctx_menu_save, 0);
        assertTrue(QuickMessageDAO.isQuickMessageExistWithMessage("Rounds at 9"));
        // Once the text is stored as a quick message, the save item is hidden.
        assertFalse(select(chat, "Rounds at 9").findItem(R.id.ctx_menu_save).isVisible());

        select(chat, "Rounds at 9").performIdentifierAction(R.id.ctx_menu_forward, 0);
        Intent forward = shadowOf(chat).getNextStartedActivity();
        assertTrue(forward.getStringExtra(ChatActivity.EXTRA_MESSAGE_TEXT).contains("Rounds at 9"));
        // The reply uses the conversation's uuid so it lands in the open chat; the returned value
        // is the reply's message uuid.
        String reply = bobSends("Fine", ConversationDAO.getConversationWithId(sent.conversationId).uuid, false);
        select(chat, "Fine").performIdentifierAction(R.id.ctx_menu_message_details, 0);
        MessageDetailsActivity details = open(MessageDetailsActivity.class, shadowOf(chat).getNextStartedActivity());
        // The details screen is expected to show the message uuid.
        assertTrue(shows(details.getWindow().getDecorView(), reply));

        select(chat, "Rounds at 9").performIdentifierAction(R.id.ctx_menu_recall, 0);
        // Recall asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> ChatMessageDAO.getMessage(sent.messageId).recalledStatus == ChatMessage.RecalledStatus.RECALLED_AND_SENT);
        // The peer records the recall as an event whose text contains reason=recall.
        AppHost.waitFor(() -> bob.events.stream().anyMatch(e -> e.contains("reason=recall")));
    }

    @Test
    public void failedMessageIsResentAndADeletedOneLeavesTheChat() throws Exception {
        logIn();
        bob = new SipPeer(BOB, "Bob#2024x");
        // With 1002 removed from the backend, the send fails and the status becomes 1000. The user
        // is put back before resending so that the resend can succeed.
        BackendState.User user = Backend.state().users.remove(BOB);
        ChatMessage sent = aliceSends("Rounds at 10", false);
        AppHost.waitFor(() -> ChatMessageDAO.getMessage(sent.messageId).getDeliveryStatus() == 1000);
        Backend.state().users.put(BOB, user);
        ChatActivity chat = openChat(sent.conversationId);

        // A failed message offers resend, which the peer then receives.
        select(chat, "Rounds at 10").performIdentifierAction(R.id.ctx_menu_resend, 0);
        assertTrue(bob.nextText().contains("Rounds at 10"));
        AppHost.waitFor(() -> ChatMessageDAO.getMessage(sent.messageId).isDelivered());

        select(chat, "Rounds at 10").performIdentifierAction(R.id.ctx_menu_delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> ChatMessageDAO.getMessage(sent.messageId).deletedStatus == ChatMessage.DeletedStatus.DELETED_AND_SENT);
        // Once deleted and sent, the row is no longer shown in the chat.
        assertFalse(shows(chat.getWindow().getDecorView(), "Rounds at 10"));
    }

    @Test
    public void quickMessageIsPickedIntoTheChatThenReorderedAddedEditedAndDeleted() throws Exception {
        logIn();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createChatActivityIntent(app, new ArrayList<>(List.of(QliqUserDAO.getUserWithId(BOB))))).setup().get();
        // Starts the quick message picker for a result.
        chat.onQuickMessagePressed(null);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        QuickMessageActivity quick = open(QuickMessageActivity.class, pick.intent);
        ListView list = quick.findViewById(android.R.id.list);
        int row = waitForRow(list, "On my way");
        list.performItemClick(list.getChildAt(row), row, 0);
        // The result is handed back to the chat by hand with receiveResult, so the picked text
        // appears in the input field.
        shadowOf(chat).receiveResult(pick.intent, shadowOf(quick).getResultCode(), shadowOf(quick).getResultIntent());
        assertEquals("On my way", ((EditText) chat.findViewById(R.id.new_message)).getText().toString());

        // The picker is opened again from the same intent, this time to edit the list.
        quick = open(QuickMessageActivity.class, pick.intent);
        shadowOf(quick).clickMenuItem(R.id.edit_button);
        list = quick.findViewById(android.R.id.list);
        waitForRow(list, "Running late");
        // The assertions imply the seeded order Please call me, Call me when you are free, On my
        // way, Running late. Moving 3 to 0 gives Running late, Please call me, Call me when you
        // are free, On my way. Moving 2 to 1 then gives Running late, Call me when you are free,
        // Please call me, On my way.
        drag(list, 3, 0);
        drag(list, 2, 1);
        assertEquals(List.of("Running late", "Call me when you are free", "Please call me"), rows(list).subList(0, 3));

        // Add, edit and delete are items of the activity's action mode. Each opens a dialog that
        // typeAndConfirm fills in.
        actionMenu(quick).performIdentifierAction(R.id.quick_message_list_row_add, 0);
        typeAndConfirm("Back in 5");
        row = waitForRow(list, "Thank you");
        // Selecting "Thank you" makes it the row that edit and delete act on.
        list.performItemClick(list.getChildAt(row), row, 0);
        actionMenu(quick).performIdentifierAction(R.id.quick_message_list_row_edit, 0);
        typeAndConfirm("Thanks!");
        waitForRow(list, "Thanks!");
        actionMenu(quick).performIdentifierAction(R.id.quick_message_list_row_delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> !QuickMessageDAO.exists("Thanks!"));
        assertTrue(QuickMessageDAO.exists("Back in 5"));
        // "Thank you" is gone because it was edited into "Thanks!", which was then deleted.
        assertFalse(QuickMessageDAO.exists("Thank you"));
    }

    @Test
    public void editingSearchedQuickMessagesHidesTheSearchAndReordersTheWholeList() throws Exception {
        logIn();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createChatActivityIntent(app, new ArrayList<>(List.of(QliqUserDAO.getUserWithId(BOB))))).setup().get();
        chat.onQuickMessagePressed(null);
        QuickMessageActivity quick = open(QuickMessageActivity.class, shadowOf(chat).getNextStartedActivityForResult().intent);
        waitForRow(quick.findViewById(android.R.id.list), "Thank you");
        MenuItem search = optionsMenu(quick).findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("call", false);
        // The query "call" is expected to match both rows regardless of case, in list order.
        AppHost.waitFor(() -> rows(quick.findViewById(android.R.id.list)).equals(List.of("Please call me", "Call me when you are free")));

        // Entering edit mode hides the search item and shows the whole list again, not just the
        // filtered rows.
        optionsMenu(quick).performIdentifierAction(R.id.edit_button, 0);
        assertFalse(optionsMenu(quick).findItem(R.id.action_search).isVisible());
        ListView list = quick.findViewById(android.R.id.list);
        waitForRow(list, "Thank you");
        drag(list, 2, 0);
        // From the seeded order, moving On my way from index 2 to 0 gives On my way, Please call
        // me, Call me when you are free, Running late.
        assertEquals(List.of("On my way", "Please call me", "Call me when you are free", "Running late"), rows(list).subList(0, 4));
    }

    @Test
    public void pushedCallIdFetchesTheKeptMessageAndTheAlertOpensItsChat() throws Exception {
        pushOpensTheKeptMessagesChat(true);
    }

    @Test
    public void pushWithoutXheadersStillFetchesTheKeptMessageAndTheAlertOpensItsChat() throws Exception {
        pushOpensTheKeptMessagesChat(false);
    }

    /** Bob's message is kept while Alice is offline; its push, with or without "xheaders", brings it and its alert opens the chat. */
    private void pushOpensTheKeptMessagesChat(boolean withXheaders) throws Exception {
        logIn();
        bob = new SipPeer(BOB, "Bob#2024x");
        // Starts as true and is updated from the "registered" extra of each registration-changed
        // local broadcast.
        boolean[] registered = {true};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                registered[0] = intent.getBooleanExtra("registered", true);
            }
        }, new IntentFilter("com.bravilin.sip.service.REGISTRATION_CHANGED"));
        // Unregistering makes the backend hold the peer's message, so the reply is 202, and the
        // message can only reach the app through the push.
        QliqService.getInstance().getSip().setRegistered(false, false);
        AppHost.waitFor(() -> !registered[0]);
        // offline=true adds the X-offline header, so the peer expects a 202 reply instead of 200.
        String uuid = bobSends("Pushed: call me", UUID.randomUUID().toString(), true);

        // The push carries the held message's uuid as call_id along with sender and recipient ids.
        // "xheaders" is added only in one variant so that both paths are covered.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.bravilin")
                .putExtra("call_id", uuid).putExtra("fuser", BOB).putExtra("ruser", ALICE).putExtra("touser", ALICE)
                .putExtra("content_type", "application/octet-stream");
        if (withXheaders) {
            push.putExtra("xheaders", "{}");
        }
        app.sendBroadcast(push);
        AppHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        QliqTranslucentAlert alert = open(QliqTranslucentAlert.class, shadowOf(app).getNextStartedActivity());
        // The alert shows the generic new-message string rather than the message text.
        assertEquals(app.getString(R.string.new_message_received), ((TextView) alert.findViewById(R.id.conversation_list_row_info)).getText().toString());
        alert.findViewById(R.id.open).performClick();
        ChatActivity chat = open(ChatActivity.class, shadowOf(alert).getNextStartedActivity());
        AppHost.waitFor(() -> shows(chat.getWindow().getDecorView(), "Pushed: call me"));
    }

    /**
     * Creates a normal-priority text message without an attachment and sends it to 1002 as the
     * only recipient. It returns what sendMessage returns, whose messageId, conversationId and
     * uuid the tests use.
     */
    private ChatMessage aliceSends(String text, boolean ackRequired) {
        QliqConnect connect = QliqService.getInstance().getConnect();
        QliqUser to = QliqUserDAO.getUserWithId(BOB);
        ChatMessage sent = connect.createMessage(ALICE, to, "", text, ackRequired, ChatMessage.Priority.NORMAL,
                ChatMessage.Type.NORMAL, null, null, BroadcastType.NotBroadcastType, null, 0, null);
        return connect.sendMessage(sent, sent.conversationId, "", Collections.<IRecipient>singletonList(to), false, null, false, 0);
    }

    /** The chat as the conversations list opens it. */
    private ChatActivity openChat(long conversationId) throws InterruptedException {
        // Opens the chat by conversation id and waits until the feed has laid out at least one
        // row.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(app, ChatActivity.class).putExtra("CONVERSATION_ID", conversationId)).setup().get();
        AppHost.waitFor(() -> chat.getWindow().getDecorView().findViewById(R.id.feed_list) != null
                && ((RecyclerView) chat.findViewById(R.id.feed_list)).getChildCount() > 0);
        return chat;
    }

    /** Long-presses the row with this text; returns the menu of the action mode it starts. */
    private static Menu select(ChatActivity chat, String text) throws Exception {
        RecyclerView list = chat.findViewById(R.id.feed_list);
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.waitFor(() -> row(list, text) != null);
        row(list, text).performLongClick();
        return actionMenu(chat.getSupportFragmentManager().findFragmentById(R.id.chat_list_fragment));
    }

    /**
     * Only laid-out children are searched, and the first row showing the text wins.
     */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits for the list's row with this text; returns its index among the list's children. */
    private static int waitForRow(ListView list, String text) throws InterruptedException {
        AppHost.waitFor(() -> rows(list).contains(text));
        return rows(list).indexOf(text);
    }

    /**
     * Each row must contain a TextView with id text1; the looper is idled first so the texts are
     * current.
     */
    private static List<String> rows(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText().toString());
        }
        return texts;
    }

    /** Drags the row at one position by its grip onto the row at another, and lets it go. */
    private static void drag(ListView list, int from, int to) throws InterruptedException {
        String moved = rows(list).get(from);
        View grip = list.getChildAt(from).findViewById(R.id.icon);
        View target = list.getChildAt(to);
        float x = grip.getLeft() + grip.getWidth() / 2f;
        float y = list.getChildAt(from).getTop() + grip.getTop() + grip.getHeight() / 2f;
        float toY = target.getTop() + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, toY, 0));
        AppHost.waitFor(() -> rows(list).indexOf(moved) == to);
    }

    /** Types into the quick message dialog and confirms it. */
    private static void typeAndConfirm(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The menu of the action mode the activity or fragment shows. */
    private static Menu actionMenu(Object owner) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so that class must declare
        // mActionMode or NoSuchFieldException is thrown.
        Field field = owner.getClass().getDeclaredField("mActionMode");
        field.setAccessible(true);
        return ((ActionMode) field.get(owner)).getMenu();
    }

    /** The options menu the activity's action bar shows. */
    private static Menu optionsMenu(Activity activity) {
        // The menu is read from the toolbar with id action_bar after idling the looper.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    /** Bob sends Alice a message in this conversation, as his app would, to be kept if she is offline; returns its uuid. */
    private String bobSends(String text, String conversationUuid, boolean offline) throws Exception {
        String uuid = UUID.randomUUID().toString();
        JSONObject data = new JSONObject().put("text", text).put("createdAt", "2026-01-05T10:00:00Z").put("messageId", uuid)
                .put("requiresAcknowledgement", false).put("conversationUuid", conversationUuid)
                .put("toUserId", ALICE).put("recipientType", "user");
        JSONObject message = new JSONObject().put("Message", new JSONObject().put("Type", "u2u")
                .put("Command", "extended-im").put("Subject", "text").put("Data", data));
        String key = Crypto.getInstance().publicKeyString();
        String[] headers = offline ? new String[]{"X-hash", MD5.md5(key), "X-offline", "yes"} : new String[]{"X-hash", MD5.md5(key)};
        assertEquals(offline ? 202 : 200, bob.message(ALICE, Crypto.encryptToBase64(message.toString(), key), uuid, headers));
        return uuid;
    }

    /**
     * Depth-first search for a shown TextView whose text equals the given text exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checks that the intent targets the expected activity before building it through setup.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
