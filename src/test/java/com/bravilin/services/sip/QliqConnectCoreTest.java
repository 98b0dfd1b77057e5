/*
 * Robolectric tests that start the app host, log in user 1001 and wait until contact 1002 is
 * stored before each test, then stop the host afterwards. One test posts a profile change to the
 * backend's web service and polls until the stored contact's last name changes. The other sends a
 * message with a random attachment and waits for the upload. It then deletes the local encrypted
 * copy, downloads the attachment again, decrypts it and compares it with the original bytes.
 */
package com.bravilin.services.sip;

import android.net.Uri;
import android.util.Base64;

import androidx.test.core.app.ApplicationProvider;

import com.bravilin.AppHost;
import com.bravilin.backend.Backend;
import com.bravilin.models.qliqconnect.BroadcastType;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.ChatMessageAttachment;
import com.bravilin.services.db.ChatMessageAttachmentDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.utils.MediaUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Alice logs in through the login screen; QliqService then builds QliqConnect, whose change
 * notification processor (the Java qxlib core) takes CNs that arrive over SIP, and whose
 * attachments go through the backend's file server.
 */
@RunWith(RobolectricTestRunner.class)
public class QliqConnectCoreTest {
    /**
     * Connection from the login, used by the attachment test to create, send and download the
     * message.
     */
    private QliqConnect connect;

    @Before
    public void logInAlice() throws Exception {
        AppHost.start();
        connect = AppHost.logIn(AppHost.ALICE, AppHost.ALICE_PASSWORD).getConnect();
        // Both tests read contact 1002 from QliqUserDAO without a null check, so contact sync must
        // have stored it first.
        AppHost.waitFor(() -> QliqUserDAO.getUserWithId("1002") != null);
    }

    @After
    public void stopHost() throws Exception {
        AppHost.stop();
    }

    @Test
    public void contactChangeNotificationOverSipUpdatesTheStoredContact() throws Exception {
        // NO_WRAP keeps the Base64 password free of line breaks, which would otherwise land inside
        // the JSON string literal.
        post("update_profile", "{\"username\":\"bob@northside.test\",\"password\":\""
                + Base64.encodeToString("Bob#2024x".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "\",\"last_name\":\"Nguyen-Park\"}");
        // The test has no assertion of its own: it passes once the stored contact shows the new
        // last name.
        AppHost.waitFor(() -> "Nguyen-Park".equals(QliqUserDAO.getUserWithId("1002").lastName));
    }

    @Test
    public void attachmentIsUploadedThenDownloadedAndDecryptedToTheSameBytes() throws Exception {
        byte[] content = new byte[20000];
        // The fixed seed 12 makes the 20000 bytes the same on every run.
        new Random(12).nextBytes(content);
        File file = new File(ApplicationProvider.getApplicationContext().getCacheDir(), "scan.bin");
        Files.write(file.toPath(), content);
        ChatMessage message = connect.createMessage("1001", QliqUserDAO.getUserWithId("1002"), "", "see attached", false,
                ChatMessage.Priority.NORMAL, ChatMessage.Type.NORMAL, file.getPath(), "application/octet-stream",
                BroadcastType.NotBroadcastType, null, 0, null);
        connect.sendMessage(message, message.conversationId, "", null, false, Uri.fromFile(file), false, 0);
        // Polls the stored attachment row until its status is 4, the state the test waits for
        // before downloading.
        AppHost.waitFor(() -> ChatMessageAttachmentDAO.getAttachmentsWithUuid(message.metadata.uuid).get(0).status == 4);

        ChatMessageAttachment sent = ChatMessageAttachmentDAO.getAttachmentsWithUuid(message.metadata.uuid).get(0);
        // Deleting the local encrypted file means the decrypted bytes checked below can only come
        // from the download.
        new File(sent.encryptedPath).delete();
        // Index 0 is the done flag and index 1 the success result. An array is used because the
        // anonymous listener can only capture effectively final locals, while its elements can
        // still change. Success is written before done, so once the wait sees done the result is
        // already set.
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
        AppHost.waitFor(() -> finished[0]);
        assertTrue(finished[1]);
        // Re-read by id to get the encrypted path and key as stored after the download.
        ChatMessageAttachment downloaded = ChatMessageAttachmentDAO.getAttachmentsWithId(sent.id);
        File decrypted = MediaUtils.decryptFile(ApplicationProvider.getApplicationContext(), downloaded.encryptedPath, downloaded.key, downloaded.fileName);
        assertArrayEquals(content, Files.readAllBytes(decrypted.toPath()));
    }

    /**
     * Wraps already-encoded JSON in the service envelope and requires HTTP 200. For example, data
     * {"a":1} is sent as {"Message":{"Data":{"a":1}}}.
     */
    private static void post(String service, String data) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://" + Backend.WEB_HOST + "/services/" + service).openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(("{\"Message\":{\"Data\":" + data + "}}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
    }
}
