/*
 * Checks the per-user database as login opens it. Before each test, a database password is stored
 * for user 1001, the database is prepared and brought to the code version, and that user is saved
 * and made the current user; AppHost is stopped after each test. Most tests write one table family
 * through its DAO and read it back. One test lowers user_version and reopens to run the upgrade.
 * Another overwrites the file so that the main activity routes to the corruption screen, whose
 * confirm deletes the file and logs out before a fresh database is opened.
 */
package com.bravilin.services.db;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.test.core.app.ApplicationProvider;

import com.bravilin.AppHost;
import com.bravilin.MainActivity;
import com.bravilin.QliqPreferences;
import com.bravilin.models.qliqconnect.AdaptableConversation;
import com.bravilin.models.qliqconnect.BroadcastType;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.ChatMessageAttachment;
import com.bravilin.models.qliqconnect.Contact;
import com.bravilin.models.qliqconnect.ContactGroup;
import com.bravilin.models.qliqconnect.Conversation;
import com.bravilin.models.qliqconnect.Invitation;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.models.qliqconnect.MessageStatusLog;
import com.bravilin.models.qliqconnect.MetaData;
import com.bravilin.models.qliqconnect.QliqGroup;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.models.qliqconnect.QuickMessage;
import com.bravilin.models.qliqconnect.SoundNotificationProfile;
import com.bravilin.models.qliqconnect.SoundSetting;
import com.bravilin.ui.common.main.DatabaseCorruptionActivity;
import com.bravilin.utils.UnixTimestamp;
import com.bravilin.utils.UserNotifications;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user's database as login opens it, each table family read back through its DAO, the upgrade
 * path and the recovery from a damaged file.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {
    /**
     * The user the database is opened for; every message built by sendMessage is sent from this
     * id.
     */
    private static final String ME = "1001";
    private Context ctx;
    private QliqUser me;

    @Before
    public void logIn() throws Exception {
        AppHost.start();
        ctx = ApplicationProvider.getApplicationContext();
        QliqPreferences.setDbPassword(ME, "db-key");
        open();
        me = user(ME, "Ann", "Lee");
        // Saved as a row first and then made the current user, so the DAO calls in the tests run
        // with an own user in place.
        QliqUserDAO.saveUser(me);
        QliqUserDAO.setMyUser(me);
    }

    @After
    public void logOut() throws Exception {
        AppHost.stop();
    }

    /**
     * Also the reopen path: after user_version has been lowered, calling it again brings the
     * version back to the code version, as upgradesFromTheOldestVersion checks.
     */
    private void open() {
        DbUtil.prepareDBForUser(ctx, ME);
        DbUtil.instantiateAdapterAndTriggerUpdate(ctx);
    }

    private static int userVersion() {
        Cursor c = DbUtil.getReadableDatabase().rawQuery("PRAGMA user_version", null);
        c.moveToFirst();
        int version = c.getInt(0);
        c.close();
        return version;
    }

    private static QliqUser user(String qliqId, String first, String last) {
        QliqUser u = new QliqUser();
        u.qliqId = qliqId;
        u.firstName = first;
        u.lastName = last;
        u.email = first.toLowerCase() + "@clinic.test";
        u.status = "active";
        u.sipUri = "sip:" + qliqId + "@clinic.test";
        u.establishedPresenceStatus = QliqUser.EstablishedPresenceStatus.ONLINE;
        u.contactType = Contact.QliqContactType.QliqContactTypeQliqUser;
        return u;
    }

    /**
     * Adds a conversation with the recipient under the subject Rounds, then saves a message from
     * ME stamped now. The assert fails the test if the save is refused.
     */
    private ChatMessage sendMessage(String to, String text) {
        ChatMessage m = new ChatMessage();
        m.conversationId = ConversationDAO.addConversation(to, "Rounds", BroadcastType.NotBroadcastType);
        m.fromUserId = ME;
        m.toUserId = to;
        m.message = text;
        m.metadata = MetaData.createNew();
        m.timestamp = m.lastSentAt = UnixTimestamp.now();
        assertTrue(ChatMessageDAO.saveMessage(m));
        return m;
    }

    @Test
    public void opensAtTheCurrentVersionAndCloses() {
        assertEquals(DbUtil.getDatabaseCodeVersion(), userVersion());
        assertTrue(new File(DbUtil.getDatabasePath()).exists());
        DbUtil.close();
        // After close, the session no longer counts as initialized for this user.
        assertFalse(DbUtil.isInitializedForUserSession(ME));
    }

    @Test
    public void usersAndContacts() {
        QliqUser bob = user("1002", "Bob", "Smith");
        // The contact row is saved first. The user saved after it comes back with the same
        // contactId, which links the two.
        long contactId = ContactDAO.saveContact(bob);
        assertTrue(QliqUserDAO.saveUser(bob));
        QliqUser read = QliqUserDAO.getUserWithId("1002");
        assertEquals(contactId, read.contactId);
        assertEquals("bob@clinic.test", read.email);
        assertEquals("sip:1002@clinic.test", read.sipUri);
        assertEquals(QliqUser.EstablishedPresenceStatus.ONLINE, read.establishedPresenceStatus);

        assertTrue(ContactDAO.saveFavoriteContact(read));
        assertEquals(1, ContactDAO.getFavoriteContacts(null).getCount());
        // There is one favorite and one user under FILTER_QLIQ. Only the other user's contact row
        // was saved, so the own user does not add to either count.
        assertEquals(1, QliqUserDAO.getAllUsersEx(null, QliqUserDAO.FILTER_QLIQ, false, null).getCount());
    }

    @Test
    public void groups() {
        QliqGroup group = new QliqGroup();
        group.qliqId = "2001";
        group.name = "Cardiology";
        group.acronym = "CARD";
        group.sipUri = "sip:2001@clinic.test";
        group.openMembership = true;
        assertTrue(QliqGroupDAO.saveGroup(group));
        QliqGroupDAO.addUserToGroup(me, group);

        assertTrue(QliqGroupDAO.getGroupWithQliqId("2001").openMembership);
        assertEquals("Cardiology", QliqGroupDAO.getGroupsOfUser(me).get(0).name);
        Cursor list = ContactGroupDAO.getCursorContactGroupList(null, ctx, ContactGroupDAO.FILTER_ORG_GROUPS);
        // The new group is expected as the last row of the org-group list.
        list.moveToLast();
        assertEquals("Cardiology", ContactGroupDAO.cursorToContactGroup(list, ctx).name);
    }

    @Test
    public void conversationsAndMessages() {
        ChatMessage sent = sendMessage("1002", "Patient in bed 4");
        List<AdaptableConversation> list = ConversationDAO.getAdaptableConversations(10, 0, null);
        assertEquals(1, list.size());
        Conversation conversation = list.get(0).conversation;
        assertEquals("Patient in bed 4", ChatMessageDAO.getMessages(conversation, 0, 10).get(0).message);

        // Saving a log for the same message and user twice keeps one entry holding the later
        // status: 200 and then 202 leave a single log with 202.
        MessageStatusLog log = new MessageStatusLog();
        log.messageId = sent.messageId;
        log.qliqId = "1002";
        log.status = 200;
        log.msgTimestamp = UnixTimestamp.now();
        MessageStatusLogDAO.saveMessageStatusLog(log);
        log.status = 202;
        MessageStatusLogDAO.saveMessageStatusLog(log);
        List<MessageStatusLog> logs = MessageStatusLogDAO.getMessageStatusLogs(sent.messageId);
        assertEquals(1, logs.size());
        assertEquals(202, logs.get(0).status);
    }

    @Test
    public void attachmentsAndMedia() {
        ChatMessage sent = sendMessage("1002", "X-ray");
        MediaFile file = new MediaFile();
        file.filePath = "/media/xray.jpg";
        file.mimeType = "image/jpeg";
        assertTrue(MediaFilesDAO.saveMediaFile(file));
        ChatMessageAttachment attachment = new ChatMessageAttachment();
        // The attachment is linked through the message's metadata uuid but read back by messageId,
        // so the DAO has to join the two.
        attachment.messageUuid = sent.metadata.uuid;
        attachment.fileName = "xray.jpg";
        attachment.mediaFile = file;
        assertTrue(ChatMessageAttachmentDAO.insertAttachment(attachment) > 0);

        assertEquals("xray.jpg", ChatMessageAttachmentDAO.getAttachmentsForMessageId(sent.messageId).get(0).fileName);
        // The media file is listed under the sender's id and carries toUserId 1002, which was
        // never set on it and so comes from the message the attachment belongs to.
        List<MediaFile> files = MediaFilesDAO.getMediaFilesWithQliqId(ME);
        assertEquals("/media/xray.jpg", files.get(0).filePath);
        assertEquals("1002", files.get(0).toUserId);
    }

    @Test
    public void quickMessages() {
        // The database opens with seeded quick messages. The new one gets displayOrder one past
        // their count, so 3 seeded gives 4, and it is read back as the last row.
        List<QuickMessage> seeded = QuickMessageDAO.getQuickMessages();
        assertFalse(seeded.isEmpty());
        QuickMessage added = new QuickMessage();
        added.message = "Lab results are in";
        added.displayOrder = seeded.size() + 1;
        assertTrue(QuickMessageDAO.addQuickMessage(added));
        Cursor c = QuickMessageDAO.getCursorQuickMessages(null);
        c.moveToLast();
        assertEquals("Lab results are in", QuickMessageDAO.cursorToQuickMessage(c).message);
    }

    @Test
    public void invitations() {
        Invitation invitation = new Invitation();
        invitation.uuid = "inv-1";
        invitation.email = "carl@clinic.test";
        invitation.operation = Invitation.InvitationOperation.sent;
        invitation.status = Invitation.InvitationStatus.InvitationStatusPending;
        invitation.invitedAt = Calendar.getInstance();
        assertTrue(InvitationDAO.saveInvitation(invitation));
        assertEquals("carl@clinic.test", InvitationDAO.getSentInvitations().get(0).email);
    }

    @Test
    public void localLists() {
        QliqUser bob = user("1002", "Bob", "Smith");
        long contactId = ContactDAO.saveContact(bob);
        QliqUserDAO.saveUser(bob);
        ContactGroup list = new ContactGroup();
        list.name = "Night shift";
        LocalListDAO.createLocalList(list);
        LocalListDAO.addContactToList(contactId, list);

        assertEquals("Night shift", LocalListDAO.getLocalListsForContact(contactId).get(0).name);
        Cursor lists = ContactGroupDAO.getCursorContactGroupList(null, ctx, ContactGroupDAO.FILTER_MY_GROUPS);
        String listId = ContactGroupDAO.cursorToContactGroup(lists, ctx).id;
        // An empty filter string lists every contact of the local list, which here is the one
        // contact added.
        assertEquals(1, ContactGroupDAO.getLocalGroupContacts("", listId, false).getCount());
    }

    @Test
    public void soundSettings() {
        SoundNotificationProfile profile = new SoundNotificationProfile();
        profile.setVolume(UserNotifications.Volume.HIGH);
        profile.setReminderInterval(5);
        SoundNotificationProfileDAO.saveNotificationProfile(profile);
        SoundSetting setting = new SoundSetting();
        // Any event works, so the first enum value is used.
        setting.setEvent(UserNotifications.SoundEvent.values()[0]);
        setting.setEventPriority(UserNotifications.EventPriority.URGENT);
        setting.setProfile(profile);
        assertTrue(SoundSettingsDAO.saveSoundSetting(setting) > 0);

        // Saved with EventPriority.URGENT but looked up with ChatMessage.Priority.URGENT, so the
        // DAO has to map the message priority onto the event priority.
        SoundSetting read = SoundSettingsDAO.getSoundSetting(setting.getEvent(), ChatMessage.Priority.URGENT);
        assertEquals(UserNotifications.Volume.HIGH, read.getProfile().getVolume());
        assertEquals(5, read.getProfile().getReminderInterval());
    }

    @Test
    public void upgradesFromTheOldestVersion() {
        // A user row saved before the version is lowered has to survive the upgrade run on reopen.
        QliqUserDAO.saveUser(user("1002", "Bob", "Smith"));
        // Lowering user_version to 17 makes the next open() upgrade the file from that version.
        DbUtil.getWritableDatabase().execSQL("PRAGMA user_version = 17");
        DbUtil.close();
        open();
        assertEquals(DbUtil.getDatabaseCodeVersion(), userVersion());
        assertEquals("Bob", QliqUserDAO.getUserWithId("1002").firstName);
    }

    @Test
    public void damagedDatabaseIsDeletedSoTheNextLoginStartsClean() throws Exception {
        // Login data is stored so that the main activity starts as it would for a logged-in user,
        // and so the logout can be checked to clear it.
        QliqPreferences.setQliqId(ME);
        QliqPreferences.setUserName("ann@clinic.test");
        QliqPreferences.setPassword("cGFzc3dvcmQ=");
        // The database is closed before its file is overwritten, so no open connection still holds
        // it.
        DbUtil.close();
        File file = new File(DbUtil.getDatabasePath());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 4096 zero bytes followed by text replace the SQLite file header, so the next open
            // finds a damaged database.
            out.write(new byte[4096]);
            out.write("not a database".getBytes());
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Instead of using the database, the main activity starts the corruption screen.
        Intent recovery = shadowOf(main).getNextStartedActivity();
        assertEquals(DatabaseCorruptionActivity.class.getName(), recovery.getComponent().getClassName());
        Robolectric.buildActivity(DatabaseCorruptionActivity.class, recovery).setup();
        // Confirming the dialog starts the logout.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The logout closes the database in the background and ends by opening the login.
        AppHost.waitFor(() -> shadowOf((Application) ctx).peekNextStartedActivity() != null);
        assertFalse(file.exists());
        assertNull(QliqPreferences.getQliqId());

        // With a new password, open() creates a fresh file at the code version, and the qliq_user
        // table starts with zero rows.
        QliqPreferences.setDbPassword(ME, "new-key");
        open();
        assertEquals(DbUtil.getDatabaseCodeVersion(), userVersion());
        assertEquals(0, QliqGroupDAO.getCountRecs("qliq_user"));
    }
}
