package com.bravilin.services.sip;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.bravilin.R;
import com.bravilin.backend.Backend;
import com.bravilin.models.qliqconnect.BroadcastType;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.ChatMessageAttachment;
import com.bravilin.services.db.ChatMessageAttachmentDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.sip.service.QliqService;
import com.bravilin.ui.common.login.LoginActivity;
import com.bravilin.utils.MediaUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alice logs in through the login screen; QliqService then builds QliqConnect, whose change
 * notification processor (the Java qxlib core) takes CNs that arrive over SIP, and whose
 * attachments go through the backend's file server.
 */
@RunWith(RobolectricTestRunner.class)
public class QliqConnectCoreTest {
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
        Application app = ApplicationProvider.getApplicationContext();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(QliqService.class, started).create().startCommand(0, 1);
        waitFor(() -> QliqService.isRunning() && QliqService.getInstance().getConnect() != null);
        connect = QliqService.getInstance().getConnect();
    }

    @Test
    public void contactChangeNotificationOverSipUpdatesTheStoredContact() throws Exception {
        post("update_profile", "{\"username\":\"bob@northside.test\",\"password\":\""
                + Base64.encodeToString("Bob#2024x".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\",\"last_name\":\"Nguyen-Park\"}");
        waitFor(() -> "Nguyen-Park".equals(QliqUserDAO.getUserWithId("1002").lastName));
    }

    @Test
    public void attachmentIsUploadedThenDownloadedAndDecryptedToTheSameBytes() throws Exception {
        byte[] content = new byte[20000];
        new Random(12).nextBytes(content);
        File file = new File(ApplicationProvider.getApplicationContext().getCacheDir(), "scan.bin");
        Files.write(file.toPath(), content);
        ChatMessage message = connect.createMessage("1001", QliqUserDAO.getUserWithId("1002"), "", "see attached", false,
                ChatMessage.Priority.NORMAL, ChatMessage.Type.NORMAL, file.getPath(), "application/octet-stream",
                BroadcastType.NotBroadcastType, null, 0, null);
        connect.sendMessage(message, message.conversationId, "", null, false, Uri.fromFile(file), false, 0);
        waitFor(() -> ChatMessageAttachmentDAO.getAttachmentsWithUuid(message.metadata.uuid).get(0).status == 4);

        ChatMessageAttachment sent = ChatMessageAttachmentDAO.getAttachmentsWithUuid(message.metadata.uuid).get(0);
        new File(sent.encryptedPath).delete();
        boolean[] finished = new boolean[2];
        connect.downloadAttachment(sent, new AttachmentTransferListener() {
            @Override
            public void onAttachmentTransferProgress(ChatMessageAttachment attachment, int progress) {
            }

            @Override
            public void onAttachmentTransferFinished(ChatMessageAttachment attachment, boolean success) {
                finished[1] = success;
                finished[0] = true;
            }
        });
        waitFor(() -> finished[0]);
        assertTrue(finished[1]);
        ChatMessageAttachment downloaded = ChatMessageAttachmentDAO.getAttachmentsWithId(sent.id);
        File decrypted = MediaUtils.decryptFile(ApplicationProvider.getApplicationContext(), downloaded.encryptedPath, downloaded.key, downloaded.fileName);
        assertArrayEquals(content, Files.readAllBytes(decrypted.toPath()));
    }

    private static void post(String service, String data) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + Backend.WEB_HOST + "/services/" + service).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(("{\"Message\":{\"Data\":" + data + "}}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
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
