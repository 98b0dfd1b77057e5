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
import com.bravilin.utils.MD5;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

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
    private final Context app = ApplicationProvider.getApplicationContext();
    private Bob bob;
    private Intent registration;

    @Before
    public void logIn() throws Exception {
        AppHost.start();
        bob = new Bob();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                registration = intent;
            }
        }, new IntentFilter("com.bravilin.sip.service.REGISTRATION_CHANGED"));
        AppHost.logIn(AppHost.ALICE, AppHost.ALICE_PASSWORD);
        waitFor(() -> registration != null && SipContactDAO.getTypeForQliqId(BOB) == SipContact.SipContactType.User);
    }

    @After
    public void logOut() throws Exception {
        bob.stack.stop();
        AppHost.stop();
    }

    @Test
    public void loginRegistersTheAccount() {
        assertTrue(registration.getBooleanExtra("registered", false));
        assertEquals(200, registration.getIntExtra("status", 0));
    }

    @Test
    public void sentMessageReachesBobAndShowsDelivered() throws Exception {
        ChatMessage sent = send("Room 12 is ready");
        assertTrue(waitFor(bob.texts::poll).contains("Room 12 is ready"));
        waitFor(() -> ChatMessageDAO.getMessage(sent.messageId).isDelivered());
    }

    @Test
    public void bobsReplyIsDecryptedAndStoredInTheSameConversation() throws Exception {
        ChatMessage sent = send("Any news?");
        String received = waitFor(bob.texts::poll);
        JSONObject reply = new JSONObject(received);
        String uuid = UUID.randomUUID().toString();
        reply.getJSONObject("Message").getJSONObject("Data").put("messageId", uuid).put("text", "On my way");
        bob.message("1001", Crypto.encryptToBase64(reply.toString(), Crypto.getInstance().publicKeyString()), uuid);
        ChatMessage stored = waitFor(() -> ChatMessageDAO.getMessageWithUuid(uuid));
        assertEquals("On my way", stored.message);
        assertEquals(sent.conversationId, stored.conversationId);
    }

    @Test
    public void undecipherableAnswerDownloadsBobsKeyAndResends() throws Exception {
        QliqUser stale = QliqUserDAO.getUserWithId(BOB);
        stale.publicKey = Crypto.getInstance().publicKeyString();
        QliqUserDAO.saveUser(stale);
        ChatMessage sent = send("Call me");
        assertTrue(waitFor(bob.texts::poll).contains("Call me"));
        assertEquals(1, bob.undecipherable);
        waitFor(() -> ChatMessageDAO.getMessage(sent.messageId).isDelivered());
    }

    private ChatMessage send(String text) {
        QliqConnect connect = QliqService.getInstance().getConnect();
        QliqUser to = QliqUserDAO.getUserWithId(BOB);
        ChatMessage msg = connect.createMessage(QliqUserDAO.getMyUser().qliqId, to, "", text, false, ChatMessage.Priority.NORMAL,
                ChatMessage.Type.NORMAL, null, null, BroadcastType.NotBroadcastType, null, 0, null);
        return connect.sendMessage(msg, msg.conversationId, "", Collections.<IRecipient>singletonList(to), false, null, false, 0);
    }

    /** Idles the main looper until the condition gives a value other than null or false. */
    private static <T> T waitFor(Callable<T> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Bob's own SIP client on UDP: registers with the relay, then answers each MESSAGE 200 or, when Bob's key cannot decrypt it, 493. */
    private static class Bob implements SipListener {
        final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
        final BlockingQueue<Response> answers = new LinkedBlockingQueue<>();
        final String privateKey = Backend.state().users.get(BOB).privateKey;
        final SipStack stack;
        final SipProvider provider;
        final AddressFactory addresses;
        final HeaderFactory headers;
        final MessageFactory messages;
        final int port;
        volatile int undecipherable;
        long cseq;

        Bob() throws Exception {
            SipFactory factory = SipFactory.getInstance();
            factory.setPathName("gov.nist");
            Properties properties = new Properties();
            properties.setProperty("javax.sip.STACK_NAME", "bob-" + System.nanoTime());
            stack = factory.createSipStack(properties);
            addresses = factory.createAddressFactory();
            headers = factory.createHeaderFactory();
            messages = factory.createMessageFactory();
            try (DatagramSocket socket = new DatagramSocket(0)) {
                port = socket.getLocalPort();
            }
            provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
            provider.addSipListener(this);
            stack.start();
            WWWAuthenticateHeader challenge = (WWWAuthenticateHeader) send(register()).getHeader(WWWAuthenticateHeader.NAME);
            Request register = register();
            AuthorizationHeader auth = headers.createAuthorizationHeader("Digest");
            auth.setUsername(BOB);
            auth.setRealm(challenge.getRealm());
            auth.setNonce(challenge.getNonce());
            auth.setURI(register.getRequestURI());
            String ha1 = MD5.md5(BOB + ":" + challenge.getRealm() + ":" + MD5.md5("Bob#2024x").substring(0, 25));
            auth.setResponse(MD5.md5(ha1 + ":" + challenge.getNonce() + ":" + MD5.md5("REGISTER:" + register.getRequestURI())));
            register.addHeader(auth);
            assertEquals(200, send(register).getStatusCode());
        }

        private Request register() throws Exception {
            Request register = request(Request.REGISTER, BOB, UUID.randomUUID().toString());
            register.addHeader(headers.createContactHeader(addresses.createAddress("sip:" + BOB + "@127.0.0.1:" + port)));
            return register;
        }

        void message(String to, String body, String callId) throws Exception {
            Request message = request(Request.MESSAGE, to, callId);
            message.setContent(body, headers.createContentTypeHeader("application", "octet-stream"));
            assertEquals(200, send(message).getStatusCode());
        }

        private Request request(String method, String to, String callId) throws Exception {
            SipURI target = addresses.createSipURI(to, Backend.sipHost());
            target.setPort(Backend.sipPort());
            List<ViaHeader> via = new ArrayList<>();
            via.add(headers.createViaHeader("127.0.0.1", port, "udp", null));
            return messages.createRequest(target, method, headers.createCallIdHeader(callId), headers.createCSeqHeader(++cseq, method),
                    headers.createFromHeader(addresses.createAddress(addresses.createSipURI(BOB, Backend.sipHost())), "bob"),
                    headers.createToHeader(addresses.createAddress(addresses.createSipURI(to, Backend.sipHost())), null),
                    via, headers.createMaxForwardsHeader(70));
        }

        private Response send(Request request) throws Exception {
            provider.getNewClientTransaction(request).sendRequest();
            return answers.poll(10, TimeUnit.SECONDS);
        }

        @Override
        public void processRequest(RequestEvent event) {
            Request request = event.getRequest();
            int code = Response.OK;
            if (Request.MESSAGE.equals(request.getMethod())) {
                try {
                    texts.add(Crypto.decryptWithKeyFromBase64(new String(request.getRawContent(), StandardCharsets.UTF_8), privateKey, null));
                } catch (Exception e) {
                    undecipherable++;
                    code = 493;
                }
            }
            try {
                provider.sendResponse(messages.createResponse(code, request));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void processResponse(ResponseEvent event) {
            if (event.getResponse().getStatusCode() >= 200) {
                answers.add(event.getResponse());
            }
        }

        @Override
        public void processTimeout(TimeoutEvent event) {
        }

        @Override
        public void processIOException(IOExceptionEvent event) {
        }

        @Override
        public void processTransactionTerminated(TransactionTerminatedEvent event) {
        }

        @Override
        public void processDialogTerminated(DialogTerminatedEvent event) {
        }
    }
}
