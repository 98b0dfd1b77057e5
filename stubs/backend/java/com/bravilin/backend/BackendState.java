/*
 * Backend stand-in (test-only, not part of the app): the in-memory state behind the stand-in for the
 * maker's web, file and SIP servers (see Backend). It is seeded from backend-seed.json on the test class
 * path (users with plain passwords and RSA keys, groups, on-call groups, quick messages, invitations, a
 * qliqSTOR, the EMR's patients and encounters, fax contacts); every answer is built from it and from
 * the request.
 */
package com.bravilin.backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMWriter;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackendState {
    static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .disableHtmlEscaping().create();

    public static class User {
        public String qliqId, email, password, firstName, middleName, lastName, mobile, phone, fax, address, city, state, zip,
                npi, taxonomyCode, credentials, profession, pagerInfo = "", privateKey;
        public String status = "active", presenceStatus = "online", presenceMessage = "", forwardingQliqId = "";
        public boolean pagerUser, tempPassword;
        public List<String> contacts = new ArrayList<>();
        transient KeyPair keys;
        transient String apiKey;
        transient byte[] avatar;
        transient int avatarVersion, configVersion;
        transient JsonObject escalation;
        public transient Map<String, Boolean> mutedConversations = new HashMap<>();
    }

    public static class Group {
        public String qliqId, name, acronym, address, city, state, zip, phone, fax, npi = "", taxonomyCode = "", privateKey, qliqStor;
        public boolean openMembership, canBroadcast, canMessage;
        public Set<String> members = new LinkedHashSet<>();
        transient KeyPair keys;
    }

    public static class OnCall {
        public String qliqId, name, acronym;
        public long lastUpdatedEpoch;
        public List<String> members = new ArrayList<>();
        public JsonArray shifts = new JsonArray(), memberNotes = new JsonArray();
    }

    public static class MultiParty {
        public String qliqId, name, owner;
        public Set<String> participants = new LinkedHashSet<>();
        KeyPair keys;
    }

    public static class Invitation {
        public String uuid, senderId, recipientId, email, mobile, status = "pending";
    }

    public static class Device {
        public String uuid, qliqId, name, deviceKey, lockState = "unlocked", wipeState = "none";
        public boolean loggedIn, inBackground, pushEnabled;
        int seenConfigVersion = -1;
    }

    /** An upload to a qliqSTOR as it processed it: the decrypted file (null when it could not), its EMR or fax target. */
    public static class Upload {
        public String uuid, uploader, qliqStor, fileName, status;
        public JsonObject emr, fax;
        public byte[] content;
    }

    static class Seed {
        int currentVersion;
        JsonObject featuresInfo, securitySettings;
        JsonArray quickMessages;
        List<User> users;
        List<Group> groups;
        List<OnCall> oncallGroups;
        List<Invitation> invitations;
        List<JsonObject> patients, encounters, faxContacts;
    }

    public int currentVersion;
    /** The installer package of the current version, offered at login when there is one. */
    public byte[] installer;
    /** OPTIONS pings answered by the SIP server; while messagingDown, it answers MESSAGE with 503. */
    public volatile int pings;
    public volatile boolean messagingDown;
    public final JsonObject featuresInfo, securitySettings;
    public final JsonArray quickMessages;
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Group> groups = new LinkedHashMap<>();
    public final Map<String, OnCall> onCallGroups = new LinkedHashMap<>();
    public final Map<String, MultiParty> multiParties = new LinkedHashMap<>();
    public final Map<String, Invitation> invitations = new LinkedHashMap<>();
    public final Map<String, Device> devices = new HashMap<>();
    public final List<JsonObject> feedback = new ArrayList<>();
    /** The files sent with report_incident (the zipped logs and attachments), in order. */
    public final List<byte[]> incidentFiles = new ArrayList<>();
    /** The messages sent on to non-members by e-mail or text (qliq_message_to_nonqliq_user), as requested. */
    public final List<JsonObject> outbox = new ArrayList<>();
    /** The EMR's patients and encounters, as search_patients sends them. */
    public final List<JsonObject> patients, encounters;
    /** By uuid; those a user made carry "created_by" (not sent). */
    public final Map<String, JsonObject> faxContacts = new LinkedHashMap<>();
    public final List<Upload> uploads = new ArrayList<>();
    private int nextId = 9001;

    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    public BackendState() {
        Seed seed;
        try (Reader in = new InputStreamReader(BackendState.class.getResourceAsStream("/backend-seed.json"), StandardCharsets.UTF_8)) {
            seed = GSON.fromJson(in, Seed.class);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read backend-seed.json", e);
        }
        currentVersion = seed.currentVersion;
        featuresInfo = seed.featuresInfo;
        securitySettings = seed.securitySettings;
        quickMessages = seed.quickMessages;
        for (User u : seed.users) {
            u.keys = u.privateKey == null ? newKeyPair() : keyPair(u.privateKey);
            users.put(u.qliqId, u);
        }
        for (Group g : seed.groups) {
            g.keys = keyPair(g.privateKey);
            groups.put(g.qliqId, g);
        }
        for (OnCall o : seed.oncallGroups) {
            onCallGroups.put(o.qliqId, o);
        }
        for (Invitation i : seed.invitations) {
            invitations.put(i.uuid, i);
        }
        patients = seed.patients;
        encounters = seed.encounters;
        for (JsonObject f : seed.faxContacts) {
            faxContacts.put(f.get("uuid").getAsString(), f);
        }
    }

    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    public User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    public User userByMobile(String digits) {
        for (User u : users.values()) {
            if (u.mobile != null && !digits.isEmpty() && u.mobile.replaceAll("\\D+", "").equals(digits)) return u;
        }
        return null;
    }

    /** The user whose username and Base64 password match, or null. */
    public User authenticate(String username, String base64Password) {
        User u = username == null ? null : userByEmail(username);
        if (u == null || base64Password == null || u.password == null) return null;
        try {
            return u.password.equals(new String(Base64.getMimeDecoder().decode(base64Password), StandardCharsets.UTF_8)) ? u : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The SIP digest password: the MD5 of the plain password cut to 25 characters. */
    public static String sipPassword(User u) {
        return md5(u.password).substring(0, 25);
    }

    public Device device(User u, String uuid) {
        return devices.computeIfAbsent(u.qliqId + "/" + uuid, k -> {
            Device d = new Device();
            d.uuid = uuid;
            d.qliqId = u.qliqId;
            return d;
        });
    }

    public boolean inOrganisation(User u) {
        for (Group g : groups.values()) if (g.members.contains(u.qliqId)) return true;
        return false;
    }

    /** The groups a user sees: every group of the organisation, for a user in at least one of them. */
    public List<Group> visibleGroups(User viewer) {
        return inOrganisation(viewer) ? new ArrayList<>(groups.values()) : new ArrayList<>();
    }

    public boolean sharesGroup(User a, User b) {
        for (Group g : groups.values()) if (g.members.contains(a.qliqId) && g.members.contains(b.qliqId)) return true;
        return false;
    }

    /** Whether the viewer has the other user among its contacts. */
    public boolean sees(User viewer, User other) {
        if (viewer == other || sharesGroup(viewer, other)
                || viewer.contacts.contains(other.qliqId) || other.contacts.contains(viewer.qliqId)) return true;
        for (Invitation i : invitations.values()) {
            boolean between = (viewer.qliqId.equals(i.senderId) && other.qliqId.equals(i.recipientId))
                    || (other.qliqId.equals(i.senderId) && viewer.qliqId.equals(i.recipientId));
            if (between && ("pending".equals(i.status) || "accepted".equals(i.status))) return true;
        }
        for (MultiParty mp : multiParties.values()) {
            if (mp.participants.contains(viewer.qliqId) && mp.participants.contains(other.qliqId)) return true;
        }
        return false;
    }

    /** The qliqSTORs of the user's groups. */
    public List<User> qliqStorsOf(User u) {
        List<User> result = new ArrayList<>();
        for (Group g : groups.values()) {
            User stor = g.qliqStor == null ? null : users.get(g.qliqStor);
            if (g.members.contains(u.qliqId) && stor != null && !result.contains(stor)) result.add(stor);
        }
        return result;
    }

    public List<User> contactsOf(User viewer) {
        List<User> result = new ArrayList<>();
        for (User u : users.values()) if (u != viewer && sees(viewer, u)) result.add(u);
        return result;
    }

    /** The members of a group or the participants of a multiparty, or null for any other qliq id. */
    public Set<String> membersOf(String qliqId) {
        if (groups.containsKey(qliqId)) return groups.get(qliqId).members;
        if (multiParties.containsKey(qliqId)) return multiParties.get(qliqId).participants;
        return null;
    }

    /** A user that is not yet a member, made for an invitation or a message by e-mail or mobile. */
    public synchronized User placeholderFor(String email, String mobile, String firstName, String lastName, String status) {
        User u = email != null && !email.isEmpty() ? userByEmail(email) : userByMobile(mobile == null ? "" : mobile.replaceAll("\\D+", ""));
        if (u != null) return u;
        u = new User();
        u.qliqId = newId();
        u.email = email;
        u.mobile = mobile;
        u.firstName = firstName == null ? "" : firstName;
        u.lastName = lastName == null ? "" : lastName;
        u.status = status;
        u.keys = newKeyPair();
        users.put(u.qliqId, u);
        return u;
    }

    // ---- JSON as the app reads it -----------------------------------------------------------

    public String sipUri(String qliqId) {
        return qliqId + "@" + Backend.sipHost();
    }

    public Map<String, Object> userJson(User u, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("primary_email", u.email == null ? "" : u.email);
        m.put("first_name", u.firstName);
        m.put("middle_name", u.middleName);
        m.put("last_name", u.lastName);
        m.put("address", u.address);
        m.put("city", u.city);
        m.put("state", u.state);
        m.put("zip", u.zip);
        m.put("phone", u.phone);
        m.put("mobile", u.mobile);
        m.put("fax", u.fax);
        m.put("qliq_id", u.qliqId);
        m.put("sip_uri", sipUri(u.qliqId));
        m.put("npi", u.npi);
        m.put("taxonomy_code", u.taxonomyCode);
        m.put("credentials", u.credentials);
        m.put("profession", u.profession);
        m.put("user_status", u.status);
        m.put("pager_info", u.pagerInfo);
        m.put("pager_user", u.pagerUser);
        m.put("service", false);
        m.put("presence_status", u.presenceStatus);
        m.put("presence_message", u.presenceMessage);
        m.put("forwarding_qliq_id", u.forwardingQliqId);
        if (u.avatar != null) m.put("avatar", "/avatars/" + u.qliqId + "-" + u.avatarVersion + ".png");
        List<Map<String, Object>> shared = new ArrayList<>();
        for (Group g : visibleGroups(viewer)) {
            if (g.members.contains(u.qliqId)) shared.add(Map.of("qliq_id", g.qliqId, "access_type", "member"));
        }
        m.put("shared_groups", shared);
        return m;
    }

    public Map<String, Object> groupJson(Group g, User viewer) {
        boolean belongs = g.members.contains(viewer.qliqId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("qliq_id", g.qliqId);
        m.put("name", g.name);
        m.put("acronym", g.acronym);
        m.put("address", g.address);
        m.put("city", g.city);
        m.put("state", g.state);
        m.put("zip", g.zip);
        m.put("phone", g.phone);
        m.put("fax", g.fax);
        m.put("sip_uri", sipUri(g.qliqId));
        m.put("npi", g.npi);
        m.put("taxonomy_code", g.taxonomyCode);
        m.put("access_type", belongs ? "member" : "non-member");
        m.put("open_membership", g.openMembership);
        m.put("belongs", belongs);
        m.put("can_broadcast", g.canBroadcast);
        m.put("can_group_message", g.canMessage);
        User stor = g.qliqStor == null ? null : users.get(g.qliqStor);
        if (stor != null) m.put("qliq_stor_info", Map.of("qliq_id", stor.qliqId, "sip_uri", sipUri(stor.qliqId), "email", stor.email));
        return m;
    }

    public Map<String, Object> onCallJson(OnCall o, String status) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("qliq_id", o.qliqId);
        m.put("name", o.name);
        m.put("acronym", o.acronym);
        m.put("last_updated_epoch", o.lastUpdatedEpoch);
        m.put("status", status);
        m.put("members", o.members);
        m.put("shifts", o.shifts);
        m.put("member_notes", o.memberNotes);
        return m;
    }

    public Map<String, Object> keysJson(KeyPair keys, User reader) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("public_key", publicPem(keys));
        m.put("private_key", privatePem(keys, reader.password));
        return m;
    }

    // ---- keys --------------------------------------------------------------------------------

    static KeyPair keyPair(String pkcs8Base64) {
        try {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pkcs8Base64)));
            return new KeyPair(kf.generatePublic(new RSAPublicKeySpec(key.getModulus(), key.getPublicExponent())), key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The public key as the app writes it: PEM with 64-character lines and a final newline. */
    public static String publicPem(KeyPair keys) {
        String b64 = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        StringBuilder sb = new StringBuilder("-----BEGIN PUBLIC KEY-----\n");
        for (int i = 0; i < b64.length(); i += 64) sb.append(b64, i, Math.min(i + 64, b64.length())).append('\n');
        return sb.append("-----END PUBLIC KEY-----\n").toString();
    }

    /** The private key as an RSA PEM encrypted with AES-256-CBC under the given password. */
    public static String privatePem(KeyPair keys, String password) {
        try {
            StringWriter out = new StringWriter();
            PEMWriter writer = new PEMWriter(out);
            writer.writeObject(keys.getPrivate(), "AES-256-CBC", password.toCharArray(), new SecureRandom());
            writer.flush();
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String md5(String s) {
        try {
            String hex = new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))).toString(16);
            return "0".repeat(32 - hex.length()) + hex;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
