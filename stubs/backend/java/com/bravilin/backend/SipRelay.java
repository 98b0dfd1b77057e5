/*
 * Backend stand-in (test-only, not part of the app): the maker's SIP server, as a registrar and relay
 * on a loopback port (UDP and TCP), built on JAIN-SIP. REGISTER is checked with digest auth against the
 * seeded users (user = qliq id, password = MD5 of the plain password cut to 25 characters, realm = the
 * host handed out). A MESSAGE goes to the recipient's registered devices and the recipient's final
 * answer goes back to the sender; for an offline recipient it is kept (202) and handed over when the
 * recipient registers. Delivery reports, and the status notices the app sends as an empty MESSAGE with
 * X-status, reach users as the out-of-dialog NOTIFYs with an X-Event header that MyAccount.onNotify
 * reads (m-status, recipient-status, opened/acked/deleted, reginfo, message-end). Change notifications
 * go out as MESSAGEs from "notifier".
 */
package com.bravilin.backend;

import com.bravilin.backend.BackendState.User;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExtensionHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

class SipRelay implements SipListener {
    static final String HOST = "127.0.0.1";
    /** How long a relayed MESSAGE may wait for the recipient before it is kept for later. */
    static final int RELAY_SECONDS = 8;

    final BackendState state;
    int port;
    private SipStack stack;
    private SipProvider provider;
    private AddressFactory addresses;
    private HeaderFactory headers;
    private MessageFactory messages;
    private final Map<String, List<Binding>> bindings = new HashMap<>();
    private final Map<String, List<Item>> pending = new HashMap<>();
    private final Map<String, Set<String>> noticesBy = new HashMap<>();
    private final Map<ClientTransaction, Waiter> waiting = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final AtomicLong cseq = new AtomicLong(1);
    private final String tag = Long.toHexString(System.nanoTime());
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "backend-sip");
        t.setDaemon(true);
        return t;
    });

    /** A registered device of a user. */
    static class Binding {
        String user, instance, transport;
        SipURI contact;
        long expires;
    }

    /** Something to hand to a user: a MESSAGE relayed from origin, or a NOTIFY with an X-Event. */
    static class Item {
        Request message;
        String origin, recipient, callId, xEvent;
        long receivedAt = Backend.now();
        int rcount;
        AtomicInteger dcount;
    }

    private static class Waiter {
        final Binding binding;
        final IntConsumer done;

        Waiter(Binding binding, IntConsumer done) {
            this.binding = binding;
            this.done = done;
        }
    }

    SipRelay(BackendState state) {
        this.state = state;
    }

    void start(int wantedPort) throws Exception {
        SipFactory factory = SipFactory.getInstance();
        factory.setPathName("gov.nist");
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "backend-" + System.identityHashCode(this));
        properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
        properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        stack = factory.createSipStack(properties);
        addresses = factory.createAddressFactory();
        headers = factory.createHeaderFactory();
        messages = factory.createMessageFactory();
        for (int attempt = 0; provider == null; attempt++) {
            int candidate = wantedPort;
            if (candidate == 0) {
                try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
                    candidate = probe.getLocalPort();
                }
            }
            ListeningPoint udp = null;
            try {
                udp = stack.createListeningPoint(HOST, candidate, ListeningPoint.UDP);
                ListeningPoint tcp = stack.createListeningPoint(HOST, candidate, ListeningPoint.TCP);
                provider = stack.createSipProvider(udp);
                provider.addListeningPoint(tcp);
                port = candidate;
            } catch (Exception e) {
                if (udp != null) stack.deleteListeningPoint(udp);
                if (wantedPort != 0 || attempt > 5) throw e;
            }
        }
        provider.addSipListener(this);
        stack.start();
    }

    void stop() {
        timer.shutdownNow();
        stack.stop();
    }

    // ---- requests ------------------------------------------------------------------------------

    @Override
    public void processRequest(RequestEvent event) {
        Request request = event.getRequest();
        try {
            ServerTransaction st = event.getServerTransaction();
            if (st == null) st = provider.getNewServerTransaction(request);
            switch (request.getMethod()) {
                case Request.REGISTER:
                    register(request, st);
                    break;
                case Request.MESSAGE:
                    if (state.messagingDown) respond(st, Response.SERVICE_UNAVAILABLE, null);
                    else message(request, st);
                    break;
                case Request.OPTIONS:
                    state.pings++;
                    respond(st, Response.OK, null);
                    break;
                default:
                    respond(st, Response.METHOD_NOT_ALLOWED, null);
            }
        } catch (TransactionAlreadyExistsException e) {
            // a retransmission: its transaction answers it
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void register(Request request, ServerTransaction st) throws Exception {
        String userId = userOf(((ToHeader) request.getHeader(ToHeader.NAME)).getAddress());
        User u = state.users.get(userId);
        AuthorizationHeader auth = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
        if (u == null || u.password == null || auth == null || !authorized(auth, u, request.getMethod())) {
            Response challenge = response(st, Response.UNAUTHORIZED);
            WWWAuthenticateHeader www = headers.createWWWAuthenticateHeader("Digest");
            String nonce = UUID.randomUUID().toString().replace("-", "");
            nonces.add(nonce);
            www.setRealm(HOST);
            www.setNonce(nonce);
            www.setAlgorithm("MD5");
            www.setQop("auth");
            challenge.addHeader(www);
            st.sendResponse(challenge);
            return;
        }
        int defaultExpires = request.getExpires() == null ? 3600 : request.getExpires().getExpires();
        String arrivedOn = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport().toLowerCase();
        Binding added = null;
        synchronized (this) {
            List<Binding> list = bindings.computeIfAbsent(userId, k -> new ArrayList<>());
            for (ListIterator<?> it = request.getHeaders(ContactHeader.NAME); it.hasNext(); ) {
                ContactHeader contact = (ContactHeader) it.next();
                if (contact.isWildCard()) {
                    list.clear();
                    continue;
                }
                SipURI uri = (SipURI) contact.getAddress().getURI();
                String instance = instanceId(contact.getParameter("+sip.instance"));
                list.removeIf(b -> b.contact.equals(uri) || (instance != null && instance.equals(b.instance)));
                int expires = contact.getExpires() >= 0 ? contact.getExpires() : defaultExpires;
                if (expires > 0) {
                    Binding b = new Binding();
                    b.user = userId;
                    b.instance = instance;
                    b.contact = uri;
                    b.transport = uri.getTransportParam() != null ? uri.getTransportParam().toLowerCase() : arrivedOn;
                    b.expires = Backend.now() + expires;
                    list.add(b);
                    added = b;
                }
            }
        }
        Response ok = response(st, Response.OK);
        for (Binding b : live(userId, null)) {
            ContactHeader contact = headers.createContactHeader(addresses.createAddress(b.contact));
            contact.setExpires((int) (b.expires - Backend.now()));
            ok.addHeader(contact);
        }
        st.sendResponse(ok);
        if (added != null) {
            Binding b = added;
            timer.execute(() -> afterRegister(b));
        }
    }

    private boolean authorized(AuthorizationHeader auth, User u, String method) {
        if (!u.qliqId.equals(auth.getUsername()) || !HOST.equals(auth.getRealm()) || !nonces.contains(auth.getNonce())) return false;
        String ha1 = BackendState.md5(u.qliqId + ":" + HOST + ":" + BackendState.sipPassword(u));
        String ha2 = BackendState.md5(method + ":" + auth.getParameter("uri"));
        String expected = auth.getQop() == null
                ? BackendState.md5(ha1 + ":" + auth.getNonce() + ":" + ha2)
                : BackendState.md5(ha1 + ":" + auth.getNonce() + ":" + auth.getParameter("nc") + ":" + auth.getCNonce() + ":" + auth.getQop() + ":" + ha2);
        return expected.equalsIgnoreCase(auth.getResponse());
    }

    /** Hands what was kept for the user to the device that just registered, between reginfo and message-end. */
    private void afterRegister(Binding b) {
        List<Item> items;
        synchronized (this) {
            items = pending.remove(b.user);
        }
        List<Item> kept = items == null ? List.of() : items;
        AtomicInteger left = new AtomicInteger(kept.size());
        Runnable end = () -> send(notify(b, UUID.randomUUID().toString(), "200; id=message-end"), b, code -> { });
        send(notify(b, UUID.randomUUID().toString(), "200; id=reginfo; tse=" + Backend.now() + "; pending-messages=" + kept.size()), b, code -> {
            for (Item item : kept) {
                deliver(item, b, () -> {
                    if (left.decrementAndGet() == 0) end.run();
                });
            }
        });
    }

    private void message(Request request, ServerTransaction st) {
        String from = userOf(((FromHeader) request.getHeader(FromHeader.NAME)).getAddress());
        String to = userOf(((ToHeader) request.getHeader(ToHeader.NAME)).getAddress());
        String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        String senderInstance = instanceId(headerValue(request, "X-instance"));
        byte[] body = request.getRawContent();
        String status = headerValue(request, "X-status");
        if ((body == null || body.length == 0) && status != null) {
            respond(st, 220, "Status Accepted");
            notice(from, to, callId, status, senderInstance);
            return;
        }
        List<String> recipients = members(to);
        if (recipients != null) {
            recipients.remove(from);
            respond(st, Response.ACCEPTED, null);
            AtomicInteger delivered = new AtomicInteger();
            for (String r : recipients) deliverOrKeep(item(request, from, r, recipients.size(), delivered));
            return;
        }
        if (!state.users.containsKey(to)) {
            respond(st, Response.NOT_FOUND, null);
            return;
        }
        Item item = item(request, from, to, 1, new AtomicInteger());
        List<Binding> targets = live(to, to.equals(from) ? senderInstance : null);
        if (!targets.isEmpty()) {
            relay(st, targets, item);
        } else if (to.equals(from)) {
            respond(st, Response.OK, null);
        } else if ("yes".equals(headerValue(request, "X-offline"))) {
            respond(st, Response.ACCEPTED, null);
            keep(item, true);
        } else {
            respond(st, Response.TEMPORARILY_UNAVAILABLE, null);
        }
    }

    /** Relays to the recipient's devices; the first 2xx answers the sender, a timeout keeps the message. */
    private void relay(ServerTransaction st, List<Binding> targets, Item item) {
        AtomicBoolean answered = new AtomicBoolean();
        AtomicBoolean kept = new AtomicBoolean();
        AtomicInteger remaining = new AtomicInteger(targets.size());
        AtomicInteger error = new AtomicInteger();
        for (Binding b : targets) {
            send(forward(item, b), b, code -> {
                if (code / 100 == 2) {
                    if (answered.compareAndSet(false, true)) respond(st, code, null);
                    else if (kept.get() && unkeep(item)) reportDelivery(item, code);
                    return;
                }
                if (code != Response.REQUEST_TIMEOUT) error.set(code);
                if (remaining.decrementAndGet() == 0 && answered.compareAndSet(false, true)) {
                    if (error.get() != 0) {
                        respond(st, error.get(), null);
                    } else {
                        respond(st, Response.ACCEPTED, null);
                        kept.set(true);
                        keep(item, true);
                    }
                }
            });
        }
        timer.schedule(() -> {
            if (answered.compareAndSet(false, true)) {
                respond(st, Response.ACCEPTED, null);
                kept.set(true);
                keep(item, true);
            }
        }, RELAY_SECONDS, TimeUnit.SECONDS);
    }

    /** An empty MESSAGE with X-status (opened, deleted; reason=...): a NOTIFY to the user it names. */
    private void notice(String from, String to, String callId, String status, String senderInstance) {
        String id = status.split(";")[0].trim();
        List<String> targets = members(to);
        if (targets == null) targets = new ArrayList<>(List.of(to));
        else targets.remove(from);
        int count;
        synchronized (this) {
            Set<String> by = noticesBy.computeIfAbsent(callId + "/" + id, k -> new HashSet<>());
            by.add(from);
            count = by.size();
        }
        String xEvent = "200; id=" + id + "; by=" + from + "; at=" + Backend.now() + "; count=" + count + "; rcount=" + Math.max(1, targets.size());
        Matcher reason = Pattern.compile("reason=([^;\\s]+)").matcher(status);
        if (reason.find()) xEvent += "; reason=" + reason.group(1);
        for (String t : targets) notifyUser(t, callId, xEvent, t.equals(from) ? senderInstance : null);
    }

    /** Sends a change notification {"Message":{"Type":"a2a","Command":"change-notification",...}} from "notifier". */
    void changeNotification(String userId, String subject, Object data) {
        try {
            Map<String, Object> message = Map.of("Type", "a2a", "Command", "change-notification", "Subject", subject, "Data", data);
            byte[] body = BackendState.GSON.toJson(Map.of("Message", message)).getBytes(StandardCharsets.UTF_8);
            Request request = messages.createRequest(addresses.createSipURI(userId, HOST), Request.MESSAGE,
                    headers.createCallIdHeader(UUID.randomUUID().toString()), headers.createCSeqHeader(cseq.getAndIncrement(), Request.MESSAGE),
                    headers.createFromHeader(addresses.createAddress(addresses.createSipURI("notifier", HOST)), tag),
                    headers.createToHeader(addresses.createAddress(addresses.createSipURI(userId, HOST)), null),
                    List.of(headers.createViaHeader(HOST, port, ListeningPoint.UDP, null)), headers.createMaxForwardsHeader(70),
                    headers.createContentTypeHeader("text", "plain"), body);
            deliverOrKeep(item(request, null, userId, 1, new AtomicInteger()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The kept message with this Call-ID for the user, as get_qliq_message_for_push answers it. */
    synchronized Map<String, Object> pendingMessage(String userId, String callId) {
        for (Item item : pending.getOrDefault(userId, List.of())) {
            if (item.message != null && item.callId.equals(callId)) {
                String xhash = headerValue(item.message, "X-hash");
                return Map.of("message", new String(item.message.getRawContent(), StandardCharsets.UTF_8), "xhash", xhash == null ? "" : xhash);
            }
        }
        return null;
    }

    // ---- delivery ------------------------------------------------------------------------------

    private Item item(Request message, String origin, String recipient, int rcount, AtomicInteger dcount) {
        Item item = new Item();
        item.message = message;
        item.origin = origin;
        item.recipient = recipient;
        item.callId = ((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId();
        item.rcount = rcount;
        item.dcount = dcount;
        return item;
    }

    private void deliverOrKeep(Item item) {
        List<Binding> targets = live(item.recipient, null);
        if (targets.isEmpty()) keep(item, true);
        for (Binding b : targets) deliver(item, b);
    }

    private void notifyUser(String userId, String callId, String xEvent, String exceptInstance) {
        Item item = new Item();
        item.recipient = userId;
        item.callId = callId;
        item.xEvent = xEvent;
        List<Binding> targets = live(userId, exceptInstance);
        if (targets.isEmpty() && exceptInstance == null) keep(item, false);
        for (Binding b : targets) deliver(item, b);
    }

    private void deliver(Item item, Binding b) {
        deliver(item, b, () -> { });
    }

    private void deliver(Item item, Binding b, Runnable then) {
        send(item.message == null ? notify(b, item.callId, item.xEvent) : forward(item, b), b, code -> {
            if (code == Response.REQUEST_TIMEOUT) keep(item, false);
            else if (item.message != null) reportDelivery(item, code);
            then.run();
        });
    }

    /** Tells the sender of a message that was not answered at once how its delivery ended. */
    private void reportDelivery(Item item, int code) {
        if (item.origin == null) return;
        String xEvent = code + "; id=m-status; delivered-to=" + item.recipient;
        if (code / 100 == 2) {
            xEvent += "; rcount=" + item.rcount + "; dcount=" + item.dcount.incrementAndGet() + "; delivered-at=" + Backend.now();
        }
        notifyUser(item.origin, item.callId, xEvent, null);
    }

    private void keep(Item item, boolean announce) {
        synchronized (this) {
            pending.computeIfAbsent(item.recipient, k -> new ArrayList<>()).add(item);
        }
        if (announce && item.origin != null) {
            notifyUser(item.origin, item.callId, "202; id=recipient-status; recipient-id=" + item.recipient
                    + "; status=pending; status-code=202; rcount=" + item.rcount, null);
        }
    }

    private synchronized boolean unkeep(Item item) {
        List<Item> list = pending.get(item.recipient);
        return list != null && list.remove(item);
    }

    private synchronized List<Binding> live(String userId, String exceptInstance) {
        List<Binding> result = new ArrayList<>();
        List<Binding> list = bindings.get(userId);
        if (list == null) return result;
        list.removeIf(b -> b.expires <= Backend.now());
        for (Binding b : list) if (exceptInstance == null || !exceptInstance.equals(b.instance)) result.add(b);
        return result;
    }

    private void send(Request request, Binding b, IntConsumer done) {
        if (request == null) {
            done.accept(Response.REQUEST_TIMEOUT);
            return;
        }
        ClientTransaction ct = null;
        try {
            ct = provider.getNewClientTransaction(request);
            waiting.put(ct, new Waiter(b, done));
            ct.sendRequest();
        } catch (Exception e) {
            if (ct != null) waiting.remove(ct);
            drop(b);
            done.accept(Response.REQUEST_TIMEOUT);
        }
    }

    private synchronized void drop(Binding b) {
        List<Binding> list = bindings.get(b.user);
        if (list != null) list.remove(b);
    }

    /**
     * The MESSAGE as it goes on to a device: same Call-ID, From, To, body and X- headers, plus X-sent and,
     * in a conversation the recipient muted, X-conversation-muted.
     */
    private Request forward(Item item, Binding b) {
        try {
            Request src = item.message;
            Request r = messages.createRequest((SipURI) b.contact.clone(), Request.MESSAGE,
                    (CallIdHeader) src.getHeader(CallIdHeader.NAME).clone(), headers.createCSeqHeader(cseq.getAndIncrement(), Request.MESSAGE),
                    (FromHeader) src.getHeader(FromHeader.NAME).clone(), (ToHeader) src.getHeader(ToHeader.NAME).clone(),
                    List.of(headers.createViaHeader(HOST, port, b.transport, null)), headers.createMaxForwardsHeader(70));
            ContentTypeHeader type = (ContentTypeHeader) src.getHeader(ContentTypeHeader.NAME);
            if (src.getRawContent() != null && type != null) r.setContent(src.getRawContent(), (ContentTypeHeader) type.clone());
            for (ListIterator<?> names = src.getHeaderNames(); names.hasNext(); ) {
                String name = (String) names.next();
                if (!name.regionMatches(true, 0, "X-", 0, 2)) continue;
                for (ListIterator<?> values = src.getHeaders(name); values.hasNext(); ) r.addHeader((Header) ((Header) values.next()).clone());
            }
            if (r.getHeader("X-sent") == null) r.addHeader(headers.createHeader("X-sent", "at=" + item.receivedAt + ";"));
            // A conversation the recipient muted (modify_conversations_status) stays muted on each message to it.
            User recipient = state.users.get(item.recipient);
            String conversation = headerValue(src, "X-conversation-uuid");
            if (recipient != null && conversation != null && Boolean.TRUE.equals(recipient.mutedConversations.get(conversation))) {
                r.addHeader(headers.createHeader("X-conversation-muted", "yes"));
            }
            return r;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Request notify(Binding b, String callId, String xEvent) {
        try {
            Request r = messages.createRequest((SipURI) b.contact.clone(), Request.NOTIFY, headers.createCallIdHeader(callId),
                    headers.createCSeqHeader(cseq.getAndIncrement(), Request.NOTIFY),
                    headers.createFromHeader(addresses.createAddress(addresses.createSipURI("notifier", HOST)), tag),
                    headers.createToHeader(addresses.createAddress(addresses.createSipURI(b.user, HOST)), null),
                    List.of(headers.createViaHeader(HOST, port, b.transport, null)), headers.createMaxForwardsHeader(70));
            r.addHeader(headers.createEventHeader("x-delivery"));
            r.addHeader(headers.createSubscriptionStateHeader("active"));
            r.addHeader(headers.createHeader("X-Event", xEvent));
            r.addHeader(headers.createHeader("X-sent", "at=" + Backend.now() + ";"));
            return r;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---- answers and events --------------------------------------------------------------------

    private Response response(ServerTransaction st, int code) throws Exception {
        Response r = messages.createResponse(code, st.getRequest());
        ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
        if (to.getTag() == null && code >= 200) to.setTag(tag);
        return r;
    }

    private void respond(ServerTransaction st, int code, String reason) {
        try {
            Response r = response(st, code);
            if (reason != null) r.setReasonPhrase(reason);
            st.sendResponse(r);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processResponse(ResponseEvent event) {
        if (event.getClientTransaction() == null || event.getResponse().getStatusCode() < 200) return;
        Waiter w = waiting.remove(event.getClientTransaction());
        if (w != null) w.done.accept(event.getResponse().getStatusCode());
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        if (event.isServerTransaction()) return;
        Waiter w = waiting.remove(event.getClientTransaction());
        if (w != null) {
            drop(w.binding);
            w.done.accept(Response.REQUEST_TIMEOUT);
        }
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

    /** A copy of the members of a group or multiparty, or null for any other qliq id. */
    private List<String> members(String qliqId) {
        synchronized (state) {
            Set<String> members = state.membersOf(qliqId);
            return members == null ? null : new ArrayList<>(members);
        }
    }

    private static String userOf(Address address) {
        return ((SipURI) address.getURI()).getUser();
    }

    private static String headerValue(Request request, String name) {
        Header h = request.getHeader(name);
        return h instanceof ExtensionHeader ? ((ExtensionHeader) h).getValue().trim() : null;
    }

    /** "urn:uuid:..." from a +sip.instance parameter or an X-instance header. */
    private static String instanceId(String value) {
        return value == null ? null : value.replaceAll("[\"<>\\s]", "");
    }
}
