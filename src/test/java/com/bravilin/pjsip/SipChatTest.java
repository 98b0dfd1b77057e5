/*
 * Checks chat over SIP from end to end. Before each test AppHost starts, a SipPeer registers as
 * user 1002, and a local receiver records the registration broadcast. The app then logs in, and
 * setup waits until that broadcast has arrived and 1002 is stored as a user contact. Tests send
 * through the app's QliqConnect and read what the peer got, or have the peer send to 1001 and look
 * for the stored message. Teardown stops the peer, then the app host, then the backend.
 */
package com.bravilin.pjsip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;

import com.bravilin.AppHost;
import com.bravilin.backend.Backend;
import com.bravilin.models.qliqconnect.BroadcastType;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.IRecipient;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.models.sip.SipContact;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.db.SipContactDAO;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.sip.service.QliqService;
import com.bravilin.utils.Crypto;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat jobs over SIP: the app logs in as Alice (1001) against the backend stand-in, and the test plays
 * Bob (1002) as a SIP client of its own that decrypts with Bob's key and answers 493 when it cannot.
 */
@RunWith(RobolectricTestRunner.class)
public class SipChatTest {
    private static final String BOB = "1002";
    /**
     * The receiver writes this from the main looper, so it changes only while waitFor idles that
     * looper.
     */
    private final Context app = ApplicationProvider.getApplicationContext();
    private SipPeer bob;
    private Intent registration;

    @Before
    public void logIn() throws Exception {
        AppHost.start();
        // Registers with the relay inside its constructor, before the app logs in, so it can
        // already receive when the tests send.
        bob = new SipPeer(BOB, "Bob#2024x");
        // Registered before the login so that the broadcast the login causes cannot be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                registration = intent;
            }
        }, new IntentFilter("com.bravilin.sip.service.REGISTRATION_CHANGED"));
        AppHost.logIn(AppHost.ALICE, AppHost.ALICE_PASSWORD);
        // Waits for both the registration and the contact record of 1002, since the tests send to
        // 1002 right away.
        waitFor(() -> registration != null && SipContactDAO.getTypeForQliqId(BOB) == SipContact.SipContactType.User);
    }

    @After
    public void logOut() throws Exception {
        bob.stop();
        AppHost.stop();
        Backend.stop();
    }

    @Test
    public void loginRegistersTheAccount() {
        assertTrue(registration.getBooleanExtra("registered", false));
        // 200 is the SIP OK status of the app's REGISTER.
        assertEquals(200, registration.getIntExtra("status", 0));
    }

    @Test
    public void sentMessageReachesBobAndShowsDelivered() throws Exception {
        ChatMessage sent = send("Room 12 is ready");
        // nextText returns only after the peer has decrypted the MESSAGE; the delivered flag then
        // follows from the 200 the peer answered with.
        assertTrue(bob.nextText().contains("Room 12 is ready"));
        waitFor(() -> ChatMessageDAO.getMessage(sent.messageId).isDelivered());
    }

    @Test
    public void bobsReplyIsDecryptedAndStoredInTheSameConversation() throws Exception {
        ChatMessage sent = send("Any news?");
        String received = bob.nextText();
        JSONObject reply = new JSONObject(received);
        // One fresh UUID is used as the message id in the body and as the SIP Call-ID, and the
        // stored message is later looked up by it.
        String uuid = UUID.randomUUID().toString();
        // Reuses the received JSON so the reply keeps the sent message's structure and
        // conversation data; only the message id and the text change.
        reply.getJSONObject("Message").getJSONObject("Data").put("messageId", uuid).put("text", "On my way");
        // Encrypted with the app user's own public key so the app can decrypt it; 200 means the
        // app accepted the MESSAGE.
        assertEquals(200, bob.message("1001", Crypto.encryptToBase64(reply.toString(), Crypto.getInstance().publicKeyString()), uuid));
        ChatMessage stored = waitFor(() -> ChatMessageDAO.getMessageWithUuid(uuid));
        assertEquals("On my way", stored.message);
        assertEquals(sent.conversationId, stored.conversationId);
    }

    @Test
    public void undecipherableAnswerDownloadsBobsKeyAndResends() throws Exception {
        QliqUser stale = QliqUserDAO.getUserWithId(BOB);
        // Storing the app user's own public key as 1002's key makes the first copy undecipherable
        // for the peer, which answers 493.
        stale.publicKey = Crypto.getInstance().publicKeyString();
        QliqUserDAO.saveUser(stale);
        ChatMessage sent = send("Call me");
        assertTrue(bob.nextText().contains("Call me"));
        // One 493 followed by a decrypted copy shows the app fetched the right key and sent the
        // message again.
        assertEquals(1, bob.undecipherable);
        waitFor(() -> ChatMessageDAO.getMessage(sent.messageId).isDelivered());
    }

    private ChatMessage send(String text) {
        QliqConnect connect = QliqService.getInstance().getConnect();
        QliqUser to = QliqUserDAO.getUserWithId(BOB);
        // A message from the logged-in user to 1002 with normal priority and type and no
        // broadcast; the empty strings, nulls and zero leave the other options unset.
        ChatMessage msg = connect.createMessage(QliqUserDAO.getMyUser().qliqId, to, "", text, false, ChatMessage.Priority.NORMAL,
                ChatMessage.Type.NORMAL, null, null, BroadcastType.NotBroadcastType, null, 0, null);
        // Sent in the conversation the new message was given, with 1002 as its only recipient.
        return connect.sendMessage(msg, msg.conversationId, "", Collections.<IRecipient>singletonList(to), false, null, false, 0);
    }

    /** Idles the main looper until the condition gives a value other than null or false. */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        // Gives up after 30 s of wall time and sleeps 50 ms between passes; each pass first runs
        // all due main-looper tasks.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // Any non-null value other than Boolean.FALSE counts as done, so both a boolean check
            // and a lookup that returns null until found work here.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        throw new AssertionError("timed out");
    }
}
