/*
 * Backend stand-in (test-only, not part of the app): a small working replacement for the maker's
 * servers, which can't be had here. One program: the web services (POST /services/<name> with
 * {"Message":{"Data":{...}}}), the file server (put_file, get_file, and the uploads to qliqSTOR and the
 * EMR, which the seeded qliqSTOR processes at once and reports over SIP), avatars, and a SIP registrar
 * and relay (SipRelay) on a loopback port. State lives in memory (BackendState), seeded from
 * backend-seed.json. The app reaches it unchanged: the seeded users' addresses end in ".test", so
 * ServerApi uses the plain-http staging host, and start() points the JVM's http.proxyHost/http.proxyPort
 * at this server.
 * Start: Backend.start() from a test, or main() (optional arguments: HTTP port, SIP port).
 */
package com.bravilin.backend;

import com.bravilin.backend.BackendState.Device;
import com.bravilin.backend.BackendState.Group;
import com.bravilin.backend.BackendState.Invitation;
import com.bravilin.backend.BackendState.MultiParty;
import com.bravilin.backend.BackendState.OnCall;
import com.bravilin.backend.BackendState.Upload;
import com.bravilin.backend.BackendState.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Backend {
    /** The staging host that ServerApi gives users whose address ends in ".test". */
    public static final String WEB_HOST = "staging.service.example";
    static final String BASE_URL = "http://" + WEB_HOST;

    /** A web service: gets the request, answers its Data (a Map, List or JsonElement) or raw bytes. */
    public interface Handler {
        Object handle(Call call) throws Fault;
    }

    /** An answer {"Message":{"Error":{"error_code":code,"error_msg":message}}}. */
    public static class Fault extends Exception {
        final int code;

        public Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: its Data, the multipart parts, and the user its credentials name. */
    public static class Call {
        public final JsonObject data;
        public final Map<String, Part> parts;
        public User user;

        Call(JsonObject data, Map<String, Part> parts) {
            this.data = data;
            this.parts = parts;
        }

        public String str(String key) {
            JsonElement e = data.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        public int num(String key, int otherwise) {
            JsonElement e = data.get(key);
            return e == null || e.isJsonNull() ? otherwise : e.getAsInt();
        }

        public boolean flag(String key) {
            JsonElement e = data.get(key);
            return e != null && !e.isJsonNull() && e.getAsBoolean();
        }

        public JsonArray list(String key) {
            JsonElement e = data.get(key);
            return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        }
    }

    public static class Part {
        public byte[] content;
        public String fileName, type;
    }

    static class StoredFile {
        String owner, recipient, type;
        byte[] content;
    }

    private static final Map<String, Handler> HANDLERS = new HashMap<>();
    private static final Map<String, StoredFile> FILES = new HashMap<>();
    private static BackendState state;
    private static HttpServer server;
    private static SipRelay sip;

    /** Adds or replaces the handler of POST /services/<service>. */
    public static void on(String service, Handler handler) {
        HANDLERS.put(service, handler);
    }

    /** Starts the stand-in on free loopback ports and points the JVM's HTTP proxy at it. */
    public static void start() throws Exception {
        start(0, 0);
    }

    public static synchronized void start(int httpPort, int sipPort) throws Exception {
        if (server != null) return;
        state = new BackendState();
        FILES.clear();
        sip = new SipRelay(state);
        sip.start(sipPort);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        server.createContext("/", Backend::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(httpPort()));
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        sip.stop();
        server = null;
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Sends the user a change notification, as the server does on a change made at its end (by an administrator). */
    public static void changeNotification(String qliqId, String subject, Map<String, Object> data) {
        sip.changeNotification(qliqId, subject, data);
    }

    /** Stores a file that the owner uploaded for the recipient, as put_file does; returns its name for get_file. */
    public static String putFile(String owner, String recipient, String type, byte[] content) {
        StoredFile f = new StoredFile();
        f.owner = owner;
        f.recipient = recipient;
        f.type = type;
        f.content = content;
        String name = UUID.randomUUID().toString();
        FILES.put(name, f);
        return name;
    }

    public static BackendState state() {
        return state;
    }

    public static int httpPort() {
        return server.getAddress().getPort();
    }

    public static String sipHost() {
        return SipRelay.HOST;
    }

    public static int sipPort() {
        return sip.port;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Backend stand-in: HTTP 127.0.0.1:" + httpPort() + " (as a proxy for " + WEB_HOST
                + "), SIP 127.0.0.1:" + sipPort() + " (UDP and TCP)");
        for (User u : state.users.values()) {
            if (u.password != null) System.out.println("  user " + u.email + " / " + u.password + " (qliq id " + u.qliqId + ")");
        }
        Thread.currentThread().join();
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private static void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/avatars/") && "GET".equals(ex.getRequestMethod())) {
                Matcher m = Pattern.compile("/avatars/(.+)-\\d+\\.png").matcher(path);
                User u = m.matches() ? state.users.get(m.group(1)) : null;
                reply(ex, u == null || u.avatar == null ? 404 : 200, "image/png", u == null ? null : u.avatar);
                return;
            }
            if (path.startsWith("/installer/") && "GET".equals(ex.getRequestMethod())) {
                boolean current = path.equals("/installer/" + state.currentVersion + ".apk") && state.installer != null;
                reply(ex, current ? 200 : 404, "application/vnd.android.package-archive", current ? state.installer : null);
                return;
            }
            Handler handler = path.startsWith("/services/") ? HANDLERS.get(path.substring("/services/".length())) : null;
            if (handler == null || !"POST".equals(ex.getRequestMethod())) {
                reply(ex, 404, "text/plain", ("No service at " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, Part> parts = type != null && type.startsWith("multipart/") ? multipart(body, type) : Map.of();
            String json = parts.containsKey("json") ? new String(parts.get("json").content, StandardCharsets.UTF_8)
                    : new String(body, StandardCharsets.UTF_8);
            String service = path.substring("/services/".length());
            Call call = new Call(JsonParser.parseString(json).getAsJsonObject().getAsJsonObject("Message").getAsJsonObject("Data"), parts);
            Object answer;
            try {
                synchronized (state) {
                    answer = handler.handle(call);
                }
            } catch (Fault f) {
                if ("get_file".equals(service)) {
                    reply(ex, 404, "text/plain", f.getMessage().getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Map<String, Object> error = new LinkedHashMap<>();
                error.put("error_code", f.code);
                error.put("error_msg", f.getMessage());
                answer = Map.of("Message", Map.of("Error", error));
                reply(ex, 200, "application/json; charset=utf-8", BackendState.GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (answer instanceof StoredFile) {
                reply(ex, 200, ((StoredFile) answer).type, ((StoredFile) answer).content);
            } else {
                String text = BackendState.GSON.toJson(Map.of("Message", Map.of("Data", answer)));
                reply(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] content) {
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
            ex.sendResponseHeaders(status, content == null ? -1 : content.length);
            if (content != null) out.write(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Splits a multipart/form-data body into its named parts. */
    static Map<String, Part> multipart(byte[] body, String type) {
        Map<String, Part> parts = new HashMap<>();
        String boundary = "--" + type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = text.indexOf(boundary);
        while (at >= 0 && !text.startsWith("--", at + boundary.length())) {
            int headersEnd = text.indexOf("\r\n\r\n", at);
            int next = text.indexOf("\r\n" + boundary, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = text.substring(at, headersEnd);
            Part part = new Part();
            part.content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            Matcher name = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            Matcher contentType = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
            part.fileName = file.find() ? file.group(1) : null;
            part.type = contentType.find() ? contentType.group(1).trim() : null;
            if (name.find()) parts.put(name.group(1), part);
            at = next + 2;
        }
        return parts;
    }

    // ---- the web services ----------------------------------------------------------------------

    static final Fault INVALID_CREDENTIALS = new Fault(100, "Invalid username or password");

    /** The user named by the request's username and password, else the invalid-credentials error. */
    static User user(Call c) throws Fault {
        User u = state.authenticate(c.str("username"), c.str("password"));
        if (u == null) throw INVALID_CREDENTIALS;
        c.user = u;
        return u;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static Map<String, Object> sipServerInfo() {
        return Map.of("url", SipRelay.HOST, "port", sip.port, "transport", "TCP", "multi_device", true);
    }

    static Map<String, Object> fileServerInfo() {
        return Map.of("url", BASE_URL);
    }

    static User visibleUser(Call c, User u) throws Fault {
        if (u == null) throw new Fault(103, "No such user");
        if (!state.sees(c.user, u)) throw new Fault(104, "Not a contact of the user");
        return u;
    }

    static Group group(String qliqId) throws Fault {
        Group g = state.groups.get(qliqId);
        if (g == null) throw new Fault(103, "No such group");
        return g;
    }

    static MultiParty multiParty(Call c) throws Fault {
        MultiParty mp = state.multiParties.get(c.str("multiparty_qliq_id"));
        if (mp == null) throw new Fault(103, "No such multiparty");
        if (!mp.participants.contains(c.user.qliqId)) throw new Fault(105, "Not a member of the multiparty");
        return mp;
    }

    static Map<String, Object> usersPage(Call c, List<User> users, int page, int perPage) {
        int pages = Math.max(1, (users.size() + perPage - 1) / perPage);
        int current = Math.max(1, page);
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = (current - 1) * perPage; i < Math.min(users.size(), current * perPage); i++) {
            list.add(state.userJson(users.get(i), c.user));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("qliq_users", list);
        m.put("current_page", current);
        m.put("total_pages", pages);
        return m;
    }

    static List<User> members(Group g) {
        List<User> list = new ArrayList<>();
        for (String id : g.members) list.add(state.users.get(id));
        return list;
    }

    static Map<String, Object> multiPartyJson(MultiParty mp, User reader) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("qliq_id", mp.qliqId);
        m.put("sip_uri", state.sipUri(mp.qliqId));
        m.put("multiparty_name", mp.name);
        m.putAll(state.keysJson(mp.keys, reader));
        List<Map<String, Object>> participants = new ArrayList<>();
        for (String id : mp.participants) participants.add(Map.of("qliq_id", id, "role", id.equals(mp.owner) ? "owner" : "participant"));
        m.put("participants", participants);
        return m;
    }

    static Map<String, Object> receiver(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("receiver_qliq_id", u.qliqId);
        m.put("sip_uri", state.sipUri(u.qliqId));
        m.put("receiver_public_key", BackendState.publicPem(u.keys));
        return m;
    }

    /** Whether the text is empty or the field starts with it, ignoring case. */
    static boolean startsWith(JsonObject o, String field, String text) {
        return text == null || text.isEmpty() || o.get(field).getAsString().toLowerCase(Locale.ROOT).startsWith(text.toLowerCase(Locale.ROOT));
    }

    static JsonObject patient(String uuid, String hl7Id) {
        for (JsonObject p : state.patients) {
            if (p.get("uuid").getAsString().equals(uuid) || p.get("hl7_id").getAsString().equals(hl7Id)) return p;
        }
        return null;
    }

    /**
     * An upload to one of the user's qliqSTORs: the file is kept as put_file keeps it, and the
     * qliqSTOR opens it (the AES "key|iv" comes RSA-encrypted for it) and delivers it to its EMR
     * target or fax number. Its outcome reaches the uploader as a qliqstor-upload-status change
     * notification, a moment after this answer.
     */
    static Object upload(Call c, boolean toEmr) throws Fault {
        User u = user(c);
        User stor = state.users.get(String.valueOf(c.str("qliqstor_qliq_id")));
        if (!state.qliqStorsOf(u).contains(stor)) throw new Fault(103, "No such qliqSTOR in the user's groups");
        Part file = c.parts.get("uploaded_file");
        if (file == null) throw new Fault(102, "No file");
        StoredFile f = new StoredFile();
        f.owner = u.qliqId;
        f.recipient = stor.qliqId;
        f.type = c.str("mime");
        f.content = file.content;
        String name = UUID.randomUUID().toString();
        FILES.put(name, f);
        Upload up = new Upload();
        up.uuid = c.str("upload_uuid");
        up.uploader = u.qliqId;
        up.qliqStor = stor.qliqId;
        up.fileName = c.str("file_name");
        up.emr = c.data.has("emr") ? c.data.getAsJsonObject("emr") : null;
        up.fax = c.data.has("fax") ? c.data.getAsJsonObject("fax") : null;
        String message = "";
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, stor.keys.getPrivate());
            String[] key = new String(rsa.doFinal(java.util.Base64.getDecoder().decode(c.str("encrypted_key"))), StandardCharsets.UTF_8).split("\\|");
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(java.util.Base64.getDecoder().decode(key[0]), "AES"),
                    new IvParameterSpec(java.util.Base64.getDecoder().decode(key[1])));
            up.content = aes.doFinal(file.content);
        } catch (Exception e) {
            message = "Cannot decrypt the file";
        }
        if (up.content == null) {
            up.status = "permanent_failure";
        } else if (toEmr) {
            JsonObject target = up.emr == null ? new JsonObject() : up.emr;
            boolean found = patient(target.has("uuid") ? target.get("uuid").getAsString() : "", target.has("hl7_id") ? target.get("hl7_id").getAsString() : "") != null;
            up.status = found ? "third_party_success" : "target_not_found";
        } else if (up.fax != null) {
            boolean number = up.fax.has("number") && up.fax.get("number").getAsString().replaceAll("\\D+", "").length() >= 7;
            up.status = number ? "third_party_success" : "third_party_failure";
            if (!number) message = "Not a fax number";
        } else {
            up.status = "success";
        }
        state.uploads.add(up);
        Map<String, Object> payload = Map.of("upload_uuid", up.uuid, "status", up.status, "message", message);
        CompletableFuture.runAsync(() -> sip.changeNotification(u.qliqId, "qliqstor-upload-status", Map.of("payload", payload)),
                CompletableFuture.delayedExecutor(500, TimeUnit.MILLISECONDS));
        return Map.of("upload_uuid", up.uuid, "saved_file_name", name);
    }

    /** The fax contacts of the user's groups and those the user made. */
    static List<JsonObject> faxContacts(User u) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject f : state.faxContacts.values()) {
            Group g = f.has("group_qliq_id") ? state.groups.get(f.get("group_qliq_id").getAsString()) : null;
            if (g != null ? g.members.contains(u.qliqId) : u.qliqId.equals(f.get("created_by").getAsString())) list.add(f);
        }
        return list;
    }

    static JsonObject faxContactJson(JsonObject f) {
        JsonObject json = f.deepCopy();
        json.remove("created_by");
        json.addProperty("is_created_by_user", f.has("created_by"));
        return json;
    }

    static boolean canRead(User u, StoredFile f) {
        if (u.qliqId.equals(f.owner) || u.qliqId.equals(f.recipient)) return true;
        java.util.Set<String> members = state.membersOf(f.recipient);
        return members != null && members.contains(u.qliqId);
    }

    static {
        on("login", c -> {
            User u = user(c);
            Device d = state.device(u, c.str("device_uuid"));
            d.name = c.str("device_name");
            d.deviceKey = c.str("device_key");
            d.loggedIn = true;
            if (u.apiKey == null) u.apiKey = UUID.randomUUID().toString().replace("-", "");
            boolean configChanged = d.seenConfigVersion != u.configVersion;
            d.seenConfigVersion = u.configVersion;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("qliq_id", u.qliqId);
            m.put("pubkey_md5", BackendState.md5(BackendState.publicPem(u.keys)));
            m.put("temp_password", String.valueOf(u.tempPassword));
            m.put("current_version", String.valueOf(state.currentVersion));
            if (state.installer != null) m.put("installer_url", BASE_URL + "/installer/" + state.currentVersion + ".apk");
            m.put("config_changed", configChanged);
            m.put("features_info", state.featuresInfo);
            m.put("security_settings", state.securitySettings);
            m.put("user", state.userJson(u, u));
            m.put("presence_status", u.presenceStatus);
            m.put("presence_message", u.presenceMessage);
            m.put("forwarding_qliq_id", u.forwardingQliqId);
            m.put("sip_server_info", sipServerInfo());
            m.put("device_status", Map.of("lock_state", d.lockState, "wipe_state", d.wipeState));
            m.put("api_key", u.apiKey);
            m.put("file_server_info", fileServerInfo());
            for (Invitation i : state.invitations.values()) {
                if (u.qliqId.equals(i.recipientId) && "pending".equals(i.status)) m.put("show_alert", "invite_action");
            }
            return m;
        });
        on("logout", c -> {
            state.device(user(c), c.str("uuid")).loggedIn = false;
            return Map.of();
        });
        on("get_user_config", c -> {
            User u = user(c);
            List<Map<String, Object>> groups = new ArrayList<>();
            for (Group g : state.visibleGroups(u)) groups.add(state.groupJson(g, u));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("features_info", state.featuresInfo);
            m.put("qliq_groups", groups);
            m.put("sip_server_info", sipServerInfo());
            m.put("user", state.userJson(u, u));
            m.put("file_server_info", fileServerInfo());
            if (u.escalation != null) m.put("escalated_callnotify_info", u.escalation);
            return m;
        });
        on("get_paged_contacts", c -> usersPage(c, state.contactsOf(user(c)), c.num("page", 0), c.num("per_page", 200)));
        on("search_contacts", c -> {
            String term = c.str("search_by") == null ? "" : c.str("search_by").toLowerCase(Locale.ROOT);
            List<User> found = new ArrayList<>();
            for (User u : state.contactsOf(user(c))) {
                String text = (u.firstName + " " + u.lastName + " " + u.email + " " + u.mobile).toLowerCase(Locale.ROOT);
                if (text.contains(term)) found.add(u);
            }
            return usersPage(c, found, 1, c.num("per_page", 50));
        });
        on("get_contact_info", c -> {
            user(c);
            User u = c.str("qliq_id") != null ? state.users.get(c.str("qliq_id"))
                    : c.str("email") != null ? state.userByEmail(c.str("email"))
                    : state.userByMobile(c.str("mobile") == null ? "" : c.str("mobile").replaceAll("\\D+", ""));
            return Map.of("qliq_user", state.userJson(visibleUser(c, u), c.user));
        });
        on("get_group_info", c -> {
            User u = user(c);
            return state.groupJson(group(c.str("qliq_id")), u);
        });
        on("get_group_contacts", c -> {
            user(c);
            return usersPage(c, members(group(c.str("group_qliq_id"))), 1, 100000);
        });
        on("get_group_paged_contacts", c -> {
            user(c);
            return usersPage(c, members(group(c.str("group_qliq_id"))), c.num("page", 1), c.num("per_page", 200));
        });
        on("update_group_membership", c -> {
            User u = user(c);
            for (JsonElement e : c.list("groups")) {
                Group g = group(e.getAsJsonObject().get("qliq_id").getAsString());
                if ("join".equals(e.getAsJsonObject().get("operation").getAsString())) {
                    if (!g.openMembership) throw new Fault(107, "The group " + g.name + " is not open for joining");
                    g.members.add(u.qliqId);
                } else {
                    g.members.remove(u.qliqId);
                }
            }
            u.configVersion++;
            return Map.of();
        });
        on("get_all_oncall_groups", c -> {
            User u = user(c);
            List<Map<String, Object>> list = new ArrayList<>();
            for (OnCall o : state.onCallGroups.values()) if (o.members.contains(u.qliqId)) list.add(state.onCallJson(o, null));
            return list;
        });
        on("get_oncall_group", c -> {
            User u = user(c);
            OnCall o = state.onCallGroups.get(c.str("group_qliq_id"));
            if (o == null || !o.members.contains(u.qliqId)) throw new Fault(103, "No such on-call group");
            return state.onCallJson(o, null);
        });
        on("get_oncall_updates", c -> {
            User u = user(c);
            Map<String, Long> known = new HashMap<>();
            for (JsonElement e : c.list("oncall_groups")) {
                known.put(e.getAsJsonObject().get("qliq_id").getAsString(), e.getAsJsonObject().get("last_updated_epoch").getAsLong());
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<String, Long> k : known.entrySet()) {
                OnCall o = state.onCallGroups.get(k.getKey());
                if (o == null || !o.members.contains(u.qliqId)) {
                    list.add(Map.of("qliq_id", k.getKey(), "status", "unknown"));
                } else if (o.lastUpdatedEpoch > k.getValue()) {
                    list.add(state.onCallJson(o, "updated"));
                }
            }
            for (OnCall o : state.onCallGroups.values()) {
                if (o.members.contains(u.qliqId) && !known.containsKey(o.qliqId)) list.add(state.onCallJson(o, "added"));
            }
            return list;
        });
        on("get_device_status", c -> {
            Device d = state.device(user(c), c.str("device_uuid"));
            return Map.of("lock_state", d.lockState, "wipe_state", d.wipeState);
        });
        on("set_device_status", c -> {
            Device d = state.device(user(c), c.str("device_uuid"));
            if (c.str("lock_state") != null) d.lockState = c.str("lock_state");
            if (c.str("wipe_state") != null) d.wipeState = c.str("wipe_state");
            d.inBackground = c.flag("app_in_background");
            d.loggedIn = d.loggedIn && !c.flag("app_terminated");
            d.pushEnabled = c.flag("push_notifications_enabled");
            return Map.of();
        });
        on("set_presence_status", c -> {
            User u = user(c);
            u.presenceStatus = c.str("status");
            u.presenceMessage = c.str("message") == null ? "" : c.str("message");
            u.forwardingQliqId = c.str("forwarding_qliq_id") == null ? "" : c.str("forwarding_qliq_id");
            for (User viewer : state.contactsOf(u)) sip.changeNotification(viewer.qliqId, "presence", Map.of("qliq_id", u.qliqId));
            return Map.of();
        });
        on("get_presence_status", c -> {
            user(c);
            User u = visibleUser(c, state.users.get(c.str("qliq_id")));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("qliq_id", u.qliqId);
            m.put("presence_status", u.presenceStatus);
            m.put("presence_message", u.presenceMessage);
            m.put("forwarding_qliq_id", u.forwardingQliqId);
            return m;
        });
        on("get_security_settings", c -> {
            user(c);
            return state.securitySettings;
        });
        on("get_quick_messages", c -> {
            user(c);
            return Map.of("quick_messages", state.quickMessages);
        });
        on("update_profile", c -> {
            User u = user(c);
            if (c.str("title") != null) u.profession = c.str("title");
            if (c.str("city") != null) u.city = c.str("city");
            if (c.str("state") != null) u.state = c.str("state");
            if (c.str("mobile") != null) u.mobile = c.str("mobile");
            if (c.str("first_name") != null) u.firstName = c.str("first_name");
            if (c.str("last_name") != null) u.lastName = c.str("last_name");
            if (c.str("zip") != null) u.zip = c.str("zip");
            u.configVersion++;
            for (User viewer : state.contactsOf(u)) sip.changeNotification(viewer.qliqId, "user", Map.of("qliq_id", u.qliqId));
            return Map.of();
        });
        on("update_password", c -> {
            User u = user(c);
            String password = c.str("new_password");
            if (password == null || password.isEmpty()) throw new Fault(102, "The new password is empty");
            u.password = password;
            u.tempPassword = false;
            return Map.of();
        });
        on("reset_password", c -> {
            if (state.userByEmail(c.str("email")) == null) throw new Fault(103, "No user with this e-mail");
            return Map.of();
        });
        on("update_sip_credentials", c -> {
            user(c);
            return Map.of();
        });
        on("get_key_pair", c -> {
            User u = user(c);
            if (c.str("qliq_id") != null && !u.qliqId.equals(c.str("qliq_id"))) throw new Fault(107, "Not the user's key pair");
            return state.keysJson(u.keys, u);
        });
        on("get_group_keypair", c -> {
            User u = user(c);
            Group g = group(c.str("group_qliq_id"));
            if (!g.members.contains(u.qliqId)) throw new Fault(105, "Not a member of the group");
            return state.keysJson(g.keys, u);
        });
        on("get_contact_pubkey", c -> {
            User u = state.users.get(c.str("qliq_id"));
            if (!state.qliqStorsOf(user(c)).contains(u)) visibleUser(c, u);
            List<Map<String, Object>> devices = new ArrayList<>();
            for (Device d : state.devices.values()) if (d.qliqId.equals(u.qliqId)) devices.add(Map.of("device_uuid", d.uuid));
            return Map.of("qliq_id", u.qliqId, "public_key", BackendState.publicPem(u.keys), "devices", devices);
        });
        on("create_multiparty", c -> {
            User u = user(c);
            MultiParty mp = new MultiParty();
            mp.qliqId = state.newId();
            mp.name = c.str("multiparty_name");
            mp.owner = u.qliqId;
            mp.participants.add(u.qliqId);
            for (JsonElement e : c.list("participants")) mp.participants.add(e.getAsJsonObject().get("qliq_id").getAsString());
            mp.keys = BackendState.newKeyPair();
            state.multiParties.put(mp.qliqId, mp);
            return multiPartyJson(mp, u);
        });
        on("get_multiparty", c -> {
            User u = user(c);
            return multiPartyJson(multiParty(c), u);
        });
        on("modify_multiparty", c -> {
            user(c);
            MultiParty mp = multiParty(c);
            if (c.str("multiparty_name") != null) mp.name = c.str("multiparty_name");
            for (JsonElement e : c.list("participants")) {
                String id = e.getAsJsonObject().get("qliq_id").getAsString();
                if ("add".equals(e.getAsJsonObject().get("operation").getAsString())) mp.participants.add(id);
                else mp.participants.remove(id);
            }
            return Map.of();
        });
        on("create_invitation", c -> {
            User u = user(c);
            JsonObject to = c.data.getAsJsonObject("recipient_details");
            String email = to.has("email") ? to.get("email").getAsString() : null;
            String mobile = to.has("mobile") ? to.get("mobile").getAsString() : null;
            User r = state.placeholderFor(email, mobile, to.has("first_name") ? to.get("first_name").getAsString() : null,
                    to.has("last_name") ? to.get("last_name").getAsString() : null, "pending");
            if (r == u) throw new Fault(102, "Cannot invite oneself");
            Invitation i = new Invitation();
            i.uuid = UUID.randomUUID().toString();
            i.senderId = u.qliqId;
            i.recipientId = r.qliqId;
            i.email = email;
            i.mobile = mobile;
            state.invitations.put(i.uuid, i);
            Map<String, Object> m = receiver(r);
            m.put("invitation_url", BASE_URL + "/invitations/" + i.uuid);
            m.put("invitation_guid", i.uuid);
            m.put("connection_state", i.status);
            return m;
        });
        on("invitation_action", c -> {
            User u = user(c);
            Invitation i = state.invitations.get(c.str("invitation_guid"));
            if (i == null) throw new Fault(103, "No such invitation");
            String action = c.str("action");
            boolean bySender = u.qliqId.equals(i.senderId), byRecipient = u.qliqId.equals(i.recipientId);
            if ("cancel".equals(action) ? !bySender : !byRecipient) throw new Fault(107, "Not allowed for this invitation");
            if (!"pending".equals(i.status)) throw new Fault(102, "The invitation is already " + i.status);
            i.status = "accept".equals(action) ? "accepted" : "deny".equals(action) ? "declined" : "canceled";
            if ("accepted".equals(i.status)) {
                u.contacts.add(i.senderId);
                state.users.get(i.senderId).contacts.add(u.qliqId);
            }
            if (!bySender) {
                sip.changeNotification(i.senderId, "invitation-response",
                        Map.of("invitation_guid", i.uuid, "connection_state", i.status, "qliq_id", u.qliqId));
            }
            return Map.of();
        });
        on("is_qliq_member", c -> {
            user(c);
            User u = c.str("recipient_email") != null ? state.userByEmail(c.str("recipient_email"))
                    : state.userByMobile(String.valueOf(c.str("recipient_verified_mobile")).replaceAll("\\D+", ""));
            if (u == null || u.password == null) throw new Fault(103, "Not a member");
            return Map.of("qliq_id", u.qliqId);
        });
        on("qliq_message_to_nonqliq_user", c -> {
            user(c);
            JsonObject to = c.data.getAsJsonObject("recipient_details");
            state.outbox.add(c.data);
            return receiver(state.placeholderFor(to.has("email") ? to.get("email").getAsString() : null,
                    to.has("mobile") ? to.get("mobile").getAsString() : null, null, null, "inactive"));
        });
        on("click2call", c -> {
            user(c);
            if (c.str("callee") == null || c.str("callee").isEmpty()) throw new Fault(102, "No number to call");
            return Map.of();
        });
        on("modify_conversations_status", c -> {
            User u = user(c);
            for (JsonElement e : c.list("conversations")) {
                u.mutedConversations.put(e.getAsJsonObject().get("conversation_uuid").getAsString(), e.getAsJsonObject().get("muted").getAsBoolean());
            }
            return Map.of();
        });
        on("get_qliq_message_for_push", c -> {
            User u = user(c);
            Map<String, Object> m = sip.pendingMessage(u.qliqId, c.str("callid"));
            if (m == null) throw new Fault(103, "The message is not found");
            return m;
        });
        on("update_escalated_callnotify_info", c -> {
            User u = user(c);
            JsonObject info = new JsonObject();
            for (String key : new String[]{"callerid_name", "callerid_number", "escalation_number", "escalate_weekends", "escalate_weeknights", "escalate_weekdays"}) {
                if (c.data.has(key)) info.add(key, c.data.get(key));
            }
            u.escalation = info;
            return Map.of();
        });
        on("send_feedback", c -> {
            user(c);
            state.feedback.add(c.data);
            return Map.of();
        });
        on("report_incident", c -> {
            user(c);
            state.feedback.add(c.data);
            Part file = c.parts.get("uploaded_file");
            if (file != null) state.incidentFiles.add(file.content);
            return Map.of("incident_number", String.format("INC-%05d", state.feedback.size()));
        });
        on("set_avatar", c -> {
            User u = user(c);
            Part file = c.parts.get("uploaded_file");
            u.avatar = file == null || file.content.length == 0 ? null : file.content;
            u.avatarVersion++;
            return Map.of();
        });
        on("put_file", c -> {
            User u = user(c);
            Part file = c.parts.get("uploaded_file");
            if (file == null) throw new Fault(102, "No file");
            StoredFile f = new StoredFile();
            f.owner = u.qliqId;
            f.recipient = c.str("recipient_qliq_id");
            f.type = file.type;
            f.content = file.content;
            String name = UUID.randomUUID() + (file.fileName != null && file.fileName.contains(".") ? file.fileName.substring(file.fileName.lastIndexOf('.')) : "");
            FILES.put(name, f);
            return Map.of("saved_file_name", name);
        });
        on("get_file", c -> {
            User u = user(c);
            StoredFile f = FILES.get(c.str("file_name"));
            if (f == null || !canRead(u, f)) throw new Fault(103, "No such file");
            return f;
        });
        on("upload_to_qliq_stor", c -> upload(c, false));
        on("upload_to_emr", c -> upload(c, true));
        on("search_patients", c -> {
            List<User> stors = state.qliqStorsOf(user(c));
            if (stors.isEmpty()) throw new Fault(103, "No EMR is reachable from the user's groups");
            String visit = c.str("mrn_or_visit_id");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject p : state.patients) {
                boolean byVisit = visit == null || visit.equalsIgnoreCase(p.get("medical_record_number").getAsString());
                for (JsonObject e : visit == null ? List.<JsonObject>of() : state.encounters) {
                    byVisit |= e.get("patient_uuid").equals(p.get("uuid")) && visit.equalsIgnoreCase(e.get("visit_number").getAsString());
                }
                if (startsWith(p, "first_name", c.str("first_name")) && startsWith(p, "last_name", c.str("last_name"))
                        && (c.str("dob") == null || c.str("dob").equals(p.get("date_of_birth").getAsString())) && byVisit) found.add(p);
            }
            int perPage = Math.max(1, c.num("per_page", 10)), page = Math.max(1, c.num("page", 1));
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("patients", found.subList(Math.min(found.size(), (page - 1) * perPage), Math.min(found.size(), page * perPage)));
            m.put("current_page", page);
            m.put("per_page", perPage);
            m.put("total_pages", Math.max(1, (found.size() + perPage - 1) / perPage));
            m.put("total_count", found.size());
            User stor = stors.get(0);
            m.put("emr_source", Map.of("qliq_id", stor.qliqId, "name", stor.firstName + " " + stor.lastName,
                    "device_uuid", "device-" + stor.qliqId, "public_key", BackendState.publicPem(stor.keys)));
            return m;
        });
        on("get_fax_contacts", c -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject f : faxContacts(user(c))) list.add(faxContactJson(f));
            return Map.of("fax_contacts", list);
        });
        on("modify_fax_contacts", c -> {
            User u = user(c);
            JsonObject contact = c.data.getAsJsonObject("fax_contact");
            if ("add".equals(c.str("operation"))) {
                if (!contact.has("fax_number") || contact.get("fax_number").getAsString().isEmpty()) throw new Fault(102, "No fax number");
                JsonObject f = new JsonObject();
                f.addProperty("uuid", UUID.randomUUID().toString());
                for (String key : new String[]{"fax_number", "voice_number", "organization", "contact_name"}) {
                    f.addProperty(key, contact.has(key) ? contact.get(key).getAsString() : "");
                }
                f.addProperty("created_by", u.qliqId);
                state.faxContacts.put(f.get("uuid").getAsString(), f);
                return Map.of("fax_contact", faxContactJson(f));
            }
            JsonObject f = state.faxContacts.get(contact.has("uuid") ? contact.get("uuid").getAsString() : "");
            if (f == null || !faxContacts(u).contains(f)) throw new Fault(103, "No such fax contact");
            if (!f.has("created_by")) throw new Fault(107, "Only the contacts the user made can be removed");
            state.faxContacts.remove(f.get("uuid").getAsString());
            return Map.of();
        });
    }
}
