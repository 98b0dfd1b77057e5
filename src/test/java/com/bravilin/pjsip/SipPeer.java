package com.bravilin.pjsip;

import com.bravilin.AppHost;
import com.bravilin.backend.Backend;
import com.bravilin.utils.Crypto;
import com.bravilin.utils.MD5;

import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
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
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExtensionHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import static org.junit.Assert.assertEquals;

/**
 * A second user for the tests, as its own SIP client on UDP: registers with the backend's relay, then answers
 * each MESSAGE 200 (a text/plain body as it is, others decrypted with the user's key) or, when the key cannot
 * decrypt it, 493.
 */
public class SipPeer implements SipListener {
    /** The bodies of the MESSAGEs, decrypted. */
    public final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
    /** The X-Event of each NOTIFY the relay sent. */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /** The last MESSAGE that was read, for its headers. */
    public volatile Request lastMessage;
    /**
     * Counts the MESSAGEs answered with 493. The SIP stack's thread writes it and the tests read
     * it.
     */
    public volatile int undecipherable;
    /**
     * Final responses to this peer's own requests, taken in order by send.
     */
    private final BlockingQueue<Response> answers = new LinkedBlockingQueue<>();
    private final String qliqId;
    private final String privateKey;
    private final SipStack stack;
    private final SipProvider provider;
    private final AddressFactory addresses;
    private final HeaderFactory headers;
    private final MessageFactory messages;
    private final int port;
    /**
     * Increased by one for each request built, whatever its method.
     */
    private long cseq;

    public SipPeer(String qliqId, String password) throws Exception {
        this.qliqId = qliqId;
        // Read from the backend's user table, so that user must exist before a peer is made.
        privateKey = Backend.state().users.get(qliqId).privateKey;
        SipFactory factory = SipFactory.getInstance();
        // gov.nist is the path prefix of the JAIN SIP reference implementation.
        factory.setPathName("gov.nist");
        Properties properties = new Properties();
        // The nano time keeps stack names distinct when several peers exist.
        properties.setProperty("javax.sip.STACK_NAME", "peer-" + System.nanoTime());
        // No dialogs are made automatically, since the peer sends only REGISTER and MESSAGE
        // requests outside any dialog.
        properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
        stack = factory.createSipStack(properties);
        addresses = factory.createAddressFactory();
        headers = factory.createHeaderFactory();
        messages = factory.createMessageFactory();
        // Binding a socket to port 0 and closing it finds a free UDP port for the listening point.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            port = socket.getLocalPort();
        }
        provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
        provider.addSipListener(this);
        stack.start();
        // The first REGISTER carries no credentials, and its answer must hold a WWW-Authenticate
        // header with realm and nonce. If no answer comes within 10 s, send returns null and this
        // line throws.
        WWWAuthenticateHeader challenge = (WWWAuthenticateHeader) send(register()).getHeader(WWWAuthenticateHeader.NAME);
        Request register = register();
        AuthorizationHeader auth = headers.createAuthorizationHeader("Digest");
        auth.setUsername(qliqId);
        auth.setRealm(challenge.getRealm());
        auth.setNonce(challenge.getNonce());
        auth.setURI(register.getRequestURI());
        // HA1 is the MD5 of the user, the realm and the first 25 characters of the MD5 of the
        // password, joined by colons.
        String ha1 = MD5.md5(qliqId + ":" + challenge.getRealm() + ":" + MD5.md5(password).substring(0, 25));
        // The digest answer without qop: the MD5 of HA1, the nonce and the MD5 of "REGISTER:" plus
        // the request URI, joined by colons. That URI must match the one set in the header.
        auth.setResponse(MD5.md5(ha1 + ":" + challenge.getNonce() + ":" + MD5.md5("REGISTER:" + register.getRequestURI())));
        register.addHeader(auth);
        assertEquals(200, send(register).getStatusCode());
    }

    public void stop() {
        stack.stop();
    }

    private Request register() throws Exception {
        Request register = request(Request.REGISTER, qliqId, UUID.randomUUID().toString());
        // The Contact header tells the relay this peer's address and port, where NOTIFY and
        // MESSAGE requests are sent.
        register.addHeader(headers.createContactHeader(addresses.createAddress("sip:" + qliqId + "@127.0.0.1:" + port)));
        return register;
    }

    /** Sends a MESSAGE with this body, Call-ID and headers (name, value, ...); returns the final answer's code. */
    public int message(String to, String body, String callId, String... extraHeaders) throws Exception {
        Request message = request(Request.MESSAGE, to, callId);
        // The body is labelled application/octet-stream. Extra headers come as name-value pairs,
        // so an odd count throws on the last name.
        message.setContent(body, headers.createContentTypeHeader("application", "octet-stream"));
        for (int i = 0; i < extraHeaders.length; i += 2) {
            message.addHeader(headers.createHeader(extraHeaders[i], extraHeaders[i + 1]));
        }
        return send(message).getStatusCode();
    }

    /** A status notice about the message with this Call-ID: an empty MESSAGE with X-status ("opened", ...). */
    public int status(String to, String callId, String status) throws Exception {
        Request message = request(Request.MESSAGE, to, UUID.randomUUID().toString());
        // The random Call-ID from request() is replaced, so the notice carries the Call-ID of the
        // message it reports on.
        message.setHeader(headers.createCallIdHeader(callId));
        message.addHeader(headers.createHeader("X-status", status));
        return send(message).getStatusCode();
    }

    /** The next decrypted MESSAGE body, waiting (with the app's main looper running) up to 30 s. */
    public String nextText() throws InterruptedException {
        // Waits through AppHost so the app's main looper keeps running while the peer waits for
        // the app to send.
        AppHost.waitFor(() -> !texts.isEmpty());
        return texts.poll();
    }

    /** The value of a header of the last decrypted MESSAGE, or null. */
    public String header(String name) {
        // Cast to ExtensionHeader, which fits custom headers such as X-status; a header the stack
        // parses as a standard type fails the cast.
        ExtensionHeader h = (ExtensionHeader) lastMessage.getHeader(name);
        return h == null ? null : h.getValue();
    }

    private Request request(String method, String to, String callId) throws Exception {
        // The request URI, From and To all use the backend's SIP host; only the request URI
        // carries the port, and that is where the stack sends it.
        SipURI target = addresses.createSipURI(to, Backend.sipHost());
        target.setPort(Backend.sipPort());
        List<ViaHeader> via = new ArrayList<>();
        // Via names this peer's port so that responses come back to this listening point.
        via.add(headers.createViaHeader("127.0.0.1", port, "udp", null));
        return messages.createRequest(target, method, headers.createCallIdHeader(callId), headers.createCSeqHeader(++cseq, method),
                headers.createFromHeader(addresses.createAddress(addresses.createSipURI(qliqId, Backend.sipHost())), "peer"),
                headers.createToHeader(addresses.createAddress(addresses.createSipURI(to, Backend.sipHost())), null),
                via, headers.createMaxForwardsHeader(70));
    }

    private Response send(Request request) throws Exception {
        // Each request gets a new client transaction. poll returns null if no final response
        // arrives within 10 s.
        provider.getNewClientTransaction(request).sendRequest();
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        // Every request is answered. The code is 200, including for methods other than NOTIFY and
        // MESSAGE, unless decrypting a MESSAGE fails.
        int code = Response.OK;
        if (Request.NOTIFY.equals(request.getMethod())) {
            events.add(((ExtensionHeader) request.getHeader("X-Event")).getValue());
        } else if (Request.MESSAGE.equals(request.getMethod())) {
            try {
                String body = new String(request.getRawContent(), StandardCharsets.UTF_8);
                // A plain subtype means the body was sent unencrypted; any other subtype is
                // treated as base64 ciphertext for this user's private key.
                boolean plain = "plain".equals(((ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME)).getContentSubType());
                String text = plain ? body : Crypto.decryptWithKeyFromBase64(body, privateKey, null);
                // lastMessage and texts are set only after decryption succeeds, so header() reads
                // the last MESSAGE that could be read.
                lastMessage = request;
                texts.add(text);
            } catch (Exception e) {
                undecipherable++;
                // 493 is SIP's Undecipherable status, which tells the sender the body could not be
                // decrypted.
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
        // Provisional 1xx responses are skipped so that send waits for the final one.
        if (event.getResponse().getStatusCode() >= 200) {
            answers.add(event.getResponse());
        }
    }

    /**
     * Timeouts and IO errors are not recorded; send then finds no answer within its 10 s.
     */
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
