package com.bravilin.ui.qliqconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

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
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.common.login.LoginActivity;
import com.bravilin.ui.qliqconnect.fax.JavaFaxContact;
import com.bravilin.ui.qliqconnect.fax.QliqFaxActivity;
import com.bravilin.ui.qliqconnect.fax.QliqFaxContact;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
    private QliqConnect connect;

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    @Before
    public void logInAlice() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText("alice@northside.test");
        ((EditText) login.findViewById(R.id.login_password)).setText("Alice#2024");
        login.findViewById(R.id.login_sign_in).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(QliqService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> QliqService.isRunning() && QliqService.getInstance().getConnect() != null);
        connect = QliqService.getInstance().getConnect();
    }

    @Test
    public void uploadToQliqStorEndsListedAsDoneWithItsEvents() throws Exception {
        UploadsMediaActivity uploads = Robolectric.buildActivity(UploadsMediaActivity.class,
                UploadsMediaActivity.createQliqStorIntent(app, 1, file("scan.pdf"), "scan.pdf")).setup().get();
        waitFor(() -> MediaFileUploadDao.countWithShareType(MediaFileUpload.ShareType.QliqStor) == 1
                && MediaFileUploadDao.selectWithShareType(MediaFileUpload.ShareType.QliqStor, 0, 1).get(0).getStatus()
                == MediaFileUpload.OnClientStatus.FinalProcessingSuccesfulStatus);
        View row = firstRow(uploads.findViewById(R.id.feed_list));
        assertEquals("scan.pdf Completed", text(row, R.id.name) + " " + text(row, R.id.row_info));

        row.performClick();
        Activity viewer = Robolectric.buildActivity(AttachmentViewerActivity.class, shadowOf(uploads).getNextStartedActivity()).setup().get();
        waitFor(() -> viewer.findViewById(R.id.events_list) != null && ((RecyclerView) viewer.findViewById(R.id.events_list)).getChildCount() == 4);
        assertEquals("Stored in qliqSTOR", text(((RecyclerView) viewer.findViewById(R.id.events_list)).getChildAt(3), R.id.message));
    }

    @Test
    public void patientSearchFindsTheSeededPatientsAndTheConversationLandsInTheEmr() throws Exception {
        ChatMessage message = connect.createMessage("1001", QliqUserDAO.getUserWithId("1002"), "Chest pain", "ECG attached", false,
                ChatMessage.Priority.NORMAL, ChatMessage.Type.NORMAL, null, null, BroadcastType.NotBroadcastType, null, 0, null);
        connect.sendMessage(message, message.conversationId, "", null, false, null, false, 0);
        UploadToEmrActivity search = Robolectric.buildActivity(UploadToEmrActivity.class,
                UploadToEmrActivity.createIntent(app, message.conversationUuid)).setup().get();
        ((EditText) search.findViewById(R.id.settings_last_name)).setText("doe");
        search.findViewById(R.id.report_save_button).performClick();
        waitFor(() -> ((RecyclerView) search.findViewById(R.id.feed_list)).getChildCount() == 3);

        firstRow(search.findViewById(R.id.feed_list)).performClick();
        Intent upload = shadowOf(search).getNextStartedActivity();
        Robolectric.buildActivity(UploadsMediaActivity.class, upload).setup();
        waitFor(() -> uploaded("pat-0001") != null && MediaFileUploadDao.selectWithShareType(MediaFileUpload.ShareType.Emr, 0, 1).get(0)
                .getStatus() == MediaFileUpload.OnClientStatus.ThirdPartySuccessStatus);
        assertTrue(new String(uploaded("pat-0001").content, StandardCharsets.US_ASCII).contains("ECG attached"));
    }

    @Test
    public void faxContactsAreListedAddedAndDeletedAndAFaxIsSent() throws Exception {
        Robolectric.buildActivity(QliqFaxActivity.class, QliqFaxActivity.createFaxIntent(app, 1, file("order.pdf"))).setup();
        waitFor(() -> FaxContactDao.search("", 0, 0).size() == 3);
        assertEquals(2, FaxContactDao.search("acme", 0, 0).size());

        QliqFaxContact add = Robolectric.buildActivity(QliqFaxContact.class).setup().get();
        ((EditText) add.findViewById(R.id.fax_number)).setText("5550999001");
        ((EditText) add.findViewById(R.id.fax_organization)).setText("Zeta Care");
        add.saveFaxContact();
        waitFor(() -> FaxContactDao.search("zeta", 0, 0).size() == 1);
        assertTrue(Backend.state().faxContacts.containsKey(FaxContactDao.search("zeta", 0, 0).get(0).getUuid()));

        JavaFaxContact labs = new JavaFaxContact();
        labs.faxNumber = "5550300201";
        labs.organization = "Acme Labs";
        Robolectric.buildActivity(UploadsMediaActivity.class, UploadsMediaActivity.createFaxIntent(app, 1, file("order.pdf"), labs, "Lab order")).setup();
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
