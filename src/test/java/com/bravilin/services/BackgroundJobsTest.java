/*
 * Drives each background path of the messaging client under Robolectric against a test backend
 * that AppHost starts before and stops after every test: the ping worker, boot and
 * package-replaced broadcasts, the unread and failed-message alarms, attachment download work, the
 * update job, crash report sending and on-call group refreshes. Every test first calls logIn,
 * which waits for SIP registration and an enqueued ping. It then fires the job the way the system
 * would, by running WorkManager work by id, sending an alarm's PendingIntent, idling the main
 * looper or building a service by hand. Results are read back from the shadowed Application,
 * AlarmManager and NotificationManager, the DAOs and Backend.state().
 */
package com.bravilin.services;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.bravilin.AppHost;
import com.bravilin.MainActivity;
import com.bravilin.PingWorker;
import com.bravilin.QliqAlarmReceiver;
import com.bravilin.QliqFailMessageAlarmReceiver;
import com.bravilin.QliqPreferences;
import com.bravilin.R;
import com.bravilin.backend.Backend;
import com.bravilin.backend.BackendState;
import com.bravilin.models.qliqconnect.BroadcastType;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.ChatMessageAttachment;
import com.bravilin.models.qliqconnect.MetaData;
import com.bravilin.pjsip.SipPeer;
import com.bravilin.services.db.ChatMessageAttachmentDAO;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.ConversationDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.media.AttachmentDownloadWorker;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.qliqconnect.fragments.ContactsMainFragment;
import com.bravilin.utils.Crypto;
import com.bravilin.utils.MD5;
import com.bravilin.utils.UnixTimestamp;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The background jobs, each from what starts it in the app: workers, alarms, broadcasts and services. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Robolectric's application context; system services taken from it are shadowed, so started
     * services, activities and alarms can be read back through shadowOf.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Scanned by alarm(), which looks through every alarm the app has scheduled on this manager.
     */
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Before
    public void startHost() throws Exception {
        AppHost.start();
    }

    @After
    public void stopHost() throws Exception {
        AppHost.stop();
    }

    /**
     * The first half shows that a ping run by hand reaches the backend and is replaced by a new
     * enqueued ping with another id. The second half shows that once the service is destroyed, the
     * same worker starts the service instead.
     */
    @Test
    public void pingWorkerPingsTheServerOrStartsTheStoppedService() throws Exception {
        QliqService service = logIn();
        // Kept so the wait below can tell when a new ENQUEUED item with a different id has taken
        // its place.
        WorkInfo first = runEnqueuedPing();
        AppHost.waitFor(() -> Backend.state().pings > 0);
        AppHost.waitFor(() -> !enqueuedPing().getId().equals(first.getId()));

        // Destroying the service stands for the system having killed it, so the next ping run has
        // to produce a start intent for it.
        service.onDestroy();
        runEnqueuedPing();
        // The worker may start the service off the main thread, so the test polls until the shadow
        // records a started service and only then consumes it.
        AppHost.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertStartsServiceOfAlice(shadowOf(app).getNextStartedService());
    }

    /**
     * Both broadcasts restart the service of a user whose login is still stored. Package-replaced
     * does so as soon as the looper idles, while boot does so only after a delay.
     */
    @Test
    public void bootOrUpdateStartsTheServiceOfTheUserWhoStayedLoggedIn() throws Exception {
        // The service is destroyed right after login, so the login stays stored but no service is
        // running.
        logIn().onDestroy();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Idling delivers the broadcast to its receiver and runs whatever it posts to the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertStartsServiceOfAlice(shadowOf(app).getNextStartedService());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // No start after 9 seconds of looper time but a start after 10, so the boot start is
        // delayed by more than 9 and at most 10 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertStartsServiceOfAlice(shadowOf(app).getNextStartedService());
    }

    /**
     * An unread incoming message is saved, the service is restarted as the app returning to the
     * front would do it, and then the reminder alarm chain is followed.
     */
    @Test
    public void chimeAlarmRemindsOfUnreadMessagesOrStartsTheService() throws Exception {
        QliqService service = logIn();
        // A message from user 1002 to the logged-in 1001, saved straight into the database without
        // being read.
        ChatMessage unread = new ChatMessage();
        unread.conversationId = ConversationDAO.addConversation("1002", "Rounds", BroadcastType.NotBroadcastType);
        unread.fromUserId = "1002";
        unread.toUserId = "1001";
        unread.message = "Bed 4 needs you";
        unread.metadata = MetaData.createNew();
        unread.timestamp = unread.lastSentAt = UnixTimestamp.now();
        ChatMessageDAO.saveMessage(unread);
        // The app comes back to the front: the service is started again and looks at the unread messages.
        QliqService.startServiceForUser(QliqUserDAO.getMyUser(), app, null);
        // Robolectric records the start intent but does not deliver it, so it is handed to the
        // existing service instance, which then looks at the unread message.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);

        ScheduledAlarm chime = alarm(QliqAlarmReceiver.class, null);
        // The first reminder is due 5 * 60000 = 300000 ms from now. The 10000 ms tolerance absorbs
        // the time spent before this line runs.
        assertEquals(System.currentTimeMillis() + 5 * 60000, chime.triggerAtTime, 10000);
        // Sending the PendingIntent fires the receiver just as the alarm going off would.
        chime.operation.send();
        // The reminder plays and the next one is set while messages stay unread.
        ScheduledAlarm next = alarm(QliqAlarmReceiver.class, chime);

        // With the service gone, the next chime alarm has to start the service rather than only
        // remind.
        service.onDestroy();
        next.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertStartsServiceOfAlice(shadowOf(app).getNextStartedService());
    }

    /**
     * The backend is made to refuse messaging, so the sent message stays undelivered and a
     * reminder alarm is set for it.
     */
    @Test
    public void failedMessageIsNotifiedAgainByItsAlarmWhileItStaysUndelivered() throws Exception {
        QliqConnect connect = logIn().getConnect();
        // The recipient has to be in the local database before a message to it can be created, so
        // the test waits for the row to appear after login.
        AppHost.waitFor(() -> QliqUserDAO.getUserWithId("1002") != null);
        Backend.state().messagingDown = true;
        ChatMessage sent = connect.createMessage("1001", QliqUserDAO.getUserWithId("1002"), "Rounds", "Bed 4 needs you",
                false, ChatMessage.Priority.NORMAL, ChatMessage.Type.NORMAL, null, null, BroadcastType.NotBroadcastType, null, 0, null);
        connect.sendMessage(sent, sent.conversationId, "Rounds", null, false, null, false, 0);

        ScheduledAlarm reminder = alarm(QliqFailMessageAlarmReceiver.class, null);
        // The reminder is due 45000 ms from now, within 5000 ms either way.
        assertEquals(System.currentTimeMillis() + 45000, reminder.triggerAtTime, 5000);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications raised by the failed send itself are cleared, so the check below sees only
        // what the alarm posts.
        notifications.cancelAll();
        reminder.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Sending failed", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
    }

    /**
     * User 1002 uploads a file and sends an encrypted message over SIP that points to it. The app
     * has to fetch the file through WorkManager and keep no password in the stored work input.
     */
    @Test
    public void attachmentOfAReceivedMessageIsDownloadedInTheBackground() throws Exception {
        logIn();
        byte[] scan = "chest film".getBytes(StandardCharsets.UTF_8);
        // The value returned by the upload becomes the attachment's url in the payload.
        String file = Backend.putFile("1002", "1001", "application/pdf", scan);
        String uuid = UUID.randomUUID().toString();
        // The payload's messageId reuses uuid, which is later the key for finding the attachment
        // row.
        JSONObject data = new JSONObject().put("text", "Chest film").put("createdAt", "2026-01-05T10:00:00Z").put("messageId", uuid)
                .put("requiresAcknowledgement", false).put("conversationUuid", UUID.randomUUID().toString())
                .put("toUserId", "1001").put("recipientType", "user").put("attachments", new JSONArray().put(new JSONObject()
                        .put("url", file).put("key", "film-key").put("fileName", "chest.pdf").put("mime", "application/pdf")));
        // Wraps the data in the Message envelope with Type u2u, Command extended-im and Subject
        // text.
        String message = new JSONObject().put("Message", new JSONObject().put("Type", "u2u").put("Command", "extended-im")
                .put("Subject", "text").put("Data", data)).toString();
        // The body is encrypted to the logged-in user's public key, and the MD5 of that key is
        // sent along under the header name X-hash.
        String key = Crypto.getInstance().publicKeyString();
        // A second SIP endpoint acting as user 1002. The finally block stops it even when the wait
        // fails, so it never outlives the test.
        SipPeer bob = new SipPeer("1002", "Bob#2024x");
        try {
            bob.message("1001", Crypto.encryptToBase64(message, key), uuid, "X-hash", MD5.md5(key));
            // Polls until a row for the uuid exists and its first attachment's status field equals
            // 8.
            AppHost.waitFor(() -> !ChatMessageAttachmentDAO.getAttachmentsWithUuid(uuid).isEmpty()
                    && ChatMessageAttachmentDAO.getAttachmentsWithUuid(uuid).get(0).status == 8);
        } finally {
            bob.stop();
        }
        ChatMessageAttachment downloaded = ChatMessageAttachmentDAO.getAttachmentsWithUuid(uuid).get(0);
        assertArrayEquals(scan, Files.readAllBytes(Paths.get(downloaded.encryptedPath)));
        // The job as WorkManager's database keeps it holds no password (read off the main thread, as Room requires).
        WorkInfo job = WorkManager.getInstance(app).getWorkInfosByTag(AttachmentDownloadWorker.TAG).get().get(0);
        Data input = CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                .getWorkSpec(job.getId().toString()).input).get();
        // Every stored input value is checked, not one known key, so the password cannot appear
        // under any key.
        assertFalse(input.getKeyValueMap().containsValue(QliqPreferences.getPassword()));
    }

    /**
     * The backend offers a newer installer. Answering the update dialog with its negative button
     * schedules UpdateService, whose run downloads the file and opens the package installer on it.
     */
    @Test
    public void updateFromOutsideTheStoreDownloadsAndStartsTheInstaller() throws Exception {
        // These installer bytes must reach the installer unchanged, which is checked at the end of
        // the test.
        Backend.state().currentVersion = 72;
        Backend.state().installer = "installer of version 72".getBytes(StandardCharsets.UTF_8);
        logIn();
        Robolectric.buildActivity(MainActivity.class).setup();
        // One second of looper time lets the activity's posted work run and show its dialogs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Other dialogs may be showing too, so only the one titled with update_is_available is
        // answered.
        for (android.app.Dialog shown : ShadowAlertDialog.getShownDialogs()) {
            if (app.getString(R.string.update_is_available).equals(shadowOf((AlertDialog) shown).getTitle().toString())) {
                ((AlertDialog) shown).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(UpdateService.class.getName(), jobs.getPendingJob(UpdateService.JOB_ID).getService().getClassName());
        // JobScheduler is not run here, so onHandleWork is called directly on a created service
        // instance.
        Robolectric.buildService(UpdateService.class).create().get().onHandleWork(new Intent());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The install intent carries a content URI. Reading it back through the resolver proves
        // the downloaded file equals the backend's installer bytes.
        try (InputStream apk = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(Backend.state().installer, apk.readAllBytes());
        }
    }

    @Test
    public void crashReportReachesTheServerAsAnIncident() throws Exception {
        logIn();
        // The report is made without a crash. ACRA then starts a sender service by intent, and the
        // test resolves that intent and runs it by hand.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("broken"));
        AppHost.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent send = shadowOf(app).getNextStartedService();
        // The manifest declares the service the intent names, or the system would start nothing.
        assertEquals(SenderService.class.getName(), app.getPackageManager().resolveService(send, 0).serviceInfo.name);
        // Robolectric does not run started services on its own, so the sender is built with the
        // recorded intent and given one start command.
        Robolectric.buildService(SenderService.class, send).create().startCommand(0, 1);
        AppHost.waitFor(() -> !Backend.state().feedback.isEmpty());
        assertEquals("Android Crash 3.1.5 (71)", Backend.state().feedback.get(0).get("subject").getAsString());
    }

    /**
     * Covers the two refresh paths for on-call group 3001: a change notice from the server, and
     * opening the on-call list on the contacts page.
     */
    @Test
    public void onCallGroupIsRefreshedOnTheServersNoticeOrWhenTheOnCallListOpens() throws Exception {
        logIn();
        BackendState.OnCall group = Backend.state().onCallGroups.get("3001");
        group.name = "Cardiology Nights";
        // Each rename also raises lastUpdatedEpoch by one, giving the group a newer update stamp
        // on the backend.
        group.lastUpdatedEpoch++;
        // Pushes an oncall_group change notice for qliq_id 3001 to user 1001.
        Backend.changeNotification("1001", "oncall_group", Map.of("qliq_id", "3001"));
        AppHost.waitFor(() -> "Cardiology Nights".equals(QliqGroupDAO.getOnCallGroups().message.groups.get(0).name));

        group.name = "Cardiology Weekends";
        group.lastUpdatedEpoch++;
        // This second change is never announced, so only opening the on-call list can fetch it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // The fragment at index PAGE_CONTACTS is taken as the contacts page. Selecting that page
        // first ensures it exists before the on-call groups are shown.
        main.mViewPager.setCurrentItem(MainActivity.PAGE_CONTACTS);
        ((ContactsMainFragment) main.getSupportFragmentManager().getFragments().get(MainActivity.PAGE_CONTACTS)).selectOnCallGroups();
        AppHost.waitFor(() -> "Cardiology Weekends".equals(QliqGroupDAO.getOnCallGroups().message.groups.get(0).name));
    }

    /** Logs Alice in and waits until her service has started: registered at the SIP server, the first ping enqueued. */
    private QliqService logIn() throws Exception {
        // A one-element array lets the anonymous receiver set a flag that the lambda below reads.
        // The flag is ORed so that a later broadcast without the extra cannot clear it.
        boolean[] registered = new boolean[1];
        // The receiver is registered before login, so the first REGISTRATION_CHANGED broadcast
        // cannot be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                registered[0] |= intent.getBooleanExtra("registered", false);
            }
        }, new IntentFilter("com.bravilin.sip.service.REGISTRATION_CHANGED"));
        QliqService service = AppHost.logIn(AppHost.ALICE, AppHost.ALICE_PASSWORD);
        // Login counts as done only when registration has been seen and an ENQUEUED ping exists.
        AppHost.waitFor(() -> registered[0] && enqueuedPing() != null);
        return service;
    }

    /**
     * Returns the first ENQUEUED item of the unique ping work, or null when there is none.
     * Running, finished and cancelled items are skipped.
     */
    private WorkInfo enqueuedPing() {
        try {
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(PingWorker.TAG).get()) {
                if (info.getState() == WorkInfo.State.ENQUEUED) return info;
            }
        } catch (Exception e) {
            // Wraps the checked failure of the future, so callers inside waitFor lambdas need no
            // throws clause.
            throw new AssertionError(e);
        }
        return null;
    }

    /** The three minutes of the enqueued ping are up: WorkManager runs it, as its job service would. */
    private WorkInfo runEnqueuedPing() {
        // The item is returned so that callers can compare its id with the ping enqueued after it
        // runs.
        WorkInfo ping = enqueuedPing();
        WorkManagerImpl.getInstance(app).startWork(ping.getId().toString());
        return ping;
    }

    /** The alarm set for the receiver, once it is another than the one given. */
    private ScheduledAlarm alarm(Class<?> receiver, ScheduledAlarm other) throws Exception {
        // A one-element array lets the lambda hand the match back out.
        ScheduledAlarm[] found = new ScheduledAlarm[1];
        AppHost.waitFor(() -> {
            for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
                Intent intent = shadowOf(a.operation).getSavedIntent();
                // Compared by identity: passing the previous alarm makes the wait hold until
                // another alarm object is scheduled for the same receiver. Intents without an
                // explicit component are skipped.
                if (a != other && intent.getComponent() != null && receiver.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = a;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Checks that a start intent targets the service class and carries a SIP_PROFILE extra.
     */
    private static void assertStartsServiceOfAlice(Intent start) {
        assertNotNull(start);
        assertEquals(QliqService.class.getName(), start.getComponent().getClassName());
        assertNotNull(start.getParcelableExtra("SIP_PROFILE"));
    }
}
