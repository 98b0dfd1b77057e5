package com.bravilin.ui.qliqconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.bravilin.R;
import com.bravilin.backend.Backend;
import com.bravilin.backend.BackendState;
import com.bravilin.models.qliqconnect.BroadcastType;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.StructuredAttachment;
import com.bravilin.qx.web.Encounter;
import com.bravilin.qx.web.EncounterDao;
import com.bravilin.qx.web.FaxContactDao;
import com.bravilin.qx.web.MediaFileUpload;
import com.bravilin.qx.web.MediaFileUploadDao;
import com.bravilin.services.db.ConversationDAO;
import com.bravilin.services.db.DbUtil;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.common.login.LoginActivity;
import com.bravilin.ui.common.main.Session;
import com.bravilin.ui.qliqconnect.fax.JavaFaxContact;
import com.bravilin.ui.qliqconnect.fax.QliqFaxActivity;
import com.bravilin.ui.qliqconnect.fax.QliqFaxContact;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alice, logged in through the login screen, uploads to qliqSTOR, the EMR and a fax number through
 * the app's screens; qliqSTOR's reports come back over SIP. A message with an encounter makes its
 * conversation a care channel.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadsEmrFaxCareChannelsAppTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private ServiceController<QliqService> service;
    private QliqConnect connect;

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Before
    public void logInAlice() throws Exception {
        // The host: a validated network, and WorkManager, whose manifest initializer is a content
        // provider Robolectric does not start.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText("alice@northside.test");
        ((EditText) login.findViewById(R.id.login_password)).setText("Alice#2024");
        login.findViewById(R.id.login_sign_in).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        service = Robolectric.buildService(QliqService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> QliqService.isRunning() && QliqService.getInstance().getConnect() != null);
        connect = QliqService.getInstance().getConnect();
    }

    /** The next test has a new application, as a new process would; the app's statics go with this one. */
    @After
    public void logOut() throws Exception {
        // Their lists stop listening for uploads; loads already started get time to end.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        DbUtil.close();
        Field instance = DbUtil.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        QliqUserDAO.setMyUser(null);
        Session.getInstance().setCredentials(null);
    }

    @Test
    public void uploadToQliqStorEndsListedAsDoneWithItsEvents() throws Exception {
        UploadsMediaActivity uploads = open(UploadsMediaActivity.class,
                UploadsMediaActivity.createQliqStorIntent(app, 1, file("scan.pdf"), "scan.pdf"));
        // qliqSTOR's report comes over SIP; the list shows it.
        RecyclerView list = uploads.findViewById(R.id.feed_list);
        waitFor(() -> list.getChildCount() == 1 && "scan.pdf Completed".equals(text(list.getChildAt(0), R.id.name) + " " + text(list.getChildAt(0), R.id.row_info)));
        View row = list.getChildAt(0);
        row.performClick();
        Activity viewer = open(AttachmentViewerActivity.class, shadowOf(uploads).getNextStartedActivity());
        waitFor(() -> viewer.findViewById(R.id.events_list) != null && ((RecyclerView) viewer.findViewById(R.id.events_list)).getChildCount() == 4);
        assertEquals("Stored in qliqSTOR", text(((RecyclerView) viewer.findViewById(R.id.events_list)).getChildAt(3), R.id.message));
    }

    @Test
    public void patientSearchFindsTheSeededPatientsAndTheConversationLandsInTheEmr() throws Exception {
        ChatMessage message = connect.createMessage("1001", QliqUserDAO.getUserWithId("1002"), "Chest pain", "ECG attached", false,
                ChatMessage.Priority.NORMAL, ChatMessage.Type.NORMAL, null, null, BroadcastType.NotBroadcastType, null, 0, null);
        connect.sendMessage(message, message.conversationId, "", null, false, null, false, 0);
        UploadToEmrActivity search = open(UploadToEmrActivity.class, UploadToEmrActivity.createIntent(app, message.conversationUuid));
        ((EditText) search.findViewById(R.id.settings_last_name)).setText("doe");
        search.findViewById(R.id.report_save_button).performClick();
        waitFor(() -> ((RecyclerView) search.findViewById(R.id.feed_list)).getChildCount() == 3);

        firstRow(search.findViewById(R.id.feed_list)).performClick();
        Intent upload = shadowOf(search).getNextStartedActivity();
        open(UploadsMediaActivity.class, upload);
        waitFor(() -> uploaded("pat-0001") != null && MediaFileUploadDao.selectWithShareType(MediaFileUpload.ShareType.Emr, 0, 1).get(0)
                .getStatus() == MediaFileUpload.OnClientStatus.ThirdPartySuccessStatus);
        assertTrue(new String(uploaded("pat-0001").content, StandardCharsets.US_ASCII).contains("ECG attached"));
    }

    @Test
    public void faxContactsAreListedAddedAndDeletedAndAFaxIsSent() throws Exception {
        open(QliqFaxActivity.class, QliqFaxActivity.createFaxIntent(app, 1, file("order.pdf")));
        waitFor(() -> FaxContactDao.search("", 0, 0).size() == 3);
        assertEquals(2, FaxContactDao.search("acme", 0, 0).size());

        QliqFaxContact add = open(QliqFaxContact.class, new Intent(app, QliqFaxContact.class));
        ((EditText) add.findViewById(R.id.fax_number)).setText("5550999001");
        ((EditText) add.findViewById(R.id.fax_organization)).setText("Zeta Care");
        add.saveFaxContact();
        waitFor(() -> FaxContactDao.search("zeta", 0, 0).size() == 1);
        assertTrue(Backend.state().faxContacts.containsKey(FaxContactDao.search("zeta", 0, 0).get(0).getUuid()));

        JavaFaxContact labs = new JavaFaxContact();
        labs.faxNumber = "5550300201";
        labs.organization = "Acme Labs";
        open(UploadsMediaActivity.class, UploadsMediaActivity.createFaxIntent(app, 1, file("order.pdf"), labs, "Lab order"));
        waitFor(() -> MediaFileUploadDao.countWithShareType(MediaFileUpload.ShareType.Fax) == 1
                && MediaFileUploadDao.selectWithShareType(MediaFileUpload.ShareType.Fax, 0, 1).get(0).getStatus()
                == MediaFileUpload.OnClientStatus.ThirdPartySuccessStatus);
        BackendState.Upload fax = Backend.state().uploads.get(Backend.state().uploads.size() - 1);
        assertEquals("5550300201 Lab order", fax.fax.get("number").getAsString() + " " + fax.fax.get("subject").getAsString());
    }

    @Test
    public void aMessageWithAnEncounterListsItsConversationAsACareChannel() throws Exception {
        ChatMessage message = connect.createMessage("1001", QliqUserDAO.getUserWithId("1002"), "", "admitted", false,
                ChatMessage.Priority.NORMAL, ChatMessage.Type.NORMAL, null, null, BroadcastType.NotBroadcastType, null, 0, null);
        connect.sendMessage(message, message.conversationId, "", null, false, null, false, 0);
        StructuredAttachment encounter = new StructuredAttachment();
        encounter.type = "fhir/json";
        encounter.data = new JSONObject("{\"resourceType\":\"Bundle\",\"entry\":[{\"resource\":{\"resourceType\":\"Patient\",\"id\":\"pat-0004\","
                + "\"name\":[{\"family\":\"Lopez\",\"given\":[\"Maria\",\"L\"]}]}},{\"resource\":{\"resourceType\":\"Encounter\",\"id\":\""
                + message.conversationUuid + "\",\"identifier\":[{\"value\":\"V-5002\"}],\"subject\":{\"reference\":\"Patient/pat-0004\"}}}]}");
        assertTrue(QliqConnect.processStructuredAttachments(List.of(encounter)));

        assertEquals(message.conversationUuid, ConversationDAO.getCareChannelsForPatient("pat-0004").get(0).conversation.uuid);
        Encounter channel = EncounterDao.selectOneByUuid(message.conversationUuid);
        assertEquals("Maria L Lopez: Visit V-5002", channel.getPatient().fullName() + ": " + channel.summaryTextForRecentsList());
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private String file(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static BackendState.Upload uploaded(String patientUuid) {
        for (BackendState.Upload upload : Backend.state().uploads) {
            if (upload.emr != null && patientUuid.equals(upload.emr.get("uuid").getAsString())) return upload;
        }
        return null;
    }

    private static View firstRow(RecyclerView list) throws InterruptedException {
        waitFor(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds, for up to 30 seconds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
