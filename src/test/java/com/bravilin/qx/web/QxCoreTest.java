/*
 * Tests the Java core directly, on a temporary SQLite database holding just the two tables these
 * paths use. The first test feeds change notifications to a ChangeNotificationProcessor and
 * watches, through its listener, when each stored row is handed out. It covers row ids and results
 * that keep a row, resend it later or clear the queue. The second test stores an AES-encrypted
 * media file record and installs a web client whose status and body the test sets before each
 * call. It then runs download and decrypt through MediaFileManager and expects each result to be
 * queued as soon as download returns.
 */
package com.bravilin.qx.web;

import android.app.Application;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Java core through its proxies, over the app's database tables and a web client that answers at once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QxCoreTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void openDatabase() throws Exception {
        // A new file for each test from the TemporaryFolder rule, so rows and ids start over every
        // time.
        assertTrue(Database.open(dir.newFile("user.sqlite").getPath(), "key"));
        // Rows get ids 1, 2, 3 in the order notifications arrive, which is what the listener's
        // text shows.
        Database.get().execSQL("CREATE TABLE change_notification (id INTEGER PRIMARY KEY, type TEXT, qliq_id TEXT, json TEXT, received_at INTEGER DEFAULT 0)");
        Database.get().execSQL("CREATE TABLE media_file (id INTEGER PRIMARY KEY, file_name TEXT, mime TEXT, size INTEGER DEFAULT 0, checksum TEXT, url TEXT, thumbnail TEXT, encryption_key TEXT, encrypted_key TEXT, encryption_method TEXT, encrypted_file_path TEXT, decrypted_file_path TEXT, original_file_path TEXT, status INTEGER DEFAULT 0, timestamp INTEGER DEFAULT 0)");
    }

    @After
    public void closeDatabase() {
        Database.close();
    }

    @Test
    public void changeNotificationsGoOutOneAtATimeAndRetryOnlyTransientFailures() throws Exception {
        // Filled from whatever thread the processor uses, so the test reads it with timed polls.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
        ChangeNotificationProcessor processor = new ChangeNotificationProcessor("device");
        ChangeNotificationListener listener = new ChangeNotificationListener() {
            @Override
            public boolean onChangeNotificationReceived(int id, String type, String qliqId, String json) {
                received.add(id + " " + type + " " + qliqId + " " + json);
                // Returning false for "unknown" lets the processor move on at once: rows 2 and 3
                // both arrive after a single finish call.
                return !type.equals("unknown");
            }
        };
        processor.setListener(listener);
        // Notifications are stored but not handed out before the session starts. This one becomes
        // row 1, and the bulk-cn becomes rows 2 and 3, one per entry, each with its own subject
        // and data. The qliq_id is taken from the entry's data and is empty when the data has
        // none, as row 2 shows.
        processor.onSipMessage("{\"Type\":\"a2a\",\"Command\":\"change-notification\",\"Subject\":\"user\",\"Data\":{\"qliq_id\":\"u1\"}}");
        processor.onSipMessage("{\"Type\":\"a2a\",\"Command\":\"bulk-cn\",\"Subject\":\"\",\"Data\":["
                + "{\"Subject\":\"unknown\",\"Data\":{}},{\"Subject\":\"group\",\"Data\":{\"qliq_id\":\"g1\",\"operation\":\"add\"}}]}");
        assertNull("nothing before the session starts", received.poll(300, TimeUnit.MILLISECONDS));

        processor.onSessionStarted();
        assertEquals("1 user u1 {\"qliq_id\":\"u1\"}", received.poll(5, TimeUnit.SECONDS));
        // Row 2 is held back until row 1's result is reported.
        assertNull("one at a time", received.poll(300, TimeUnit.MILLISECONDS));

        // Reports row 1's result code. After -4 nothing is sent again until the network monitor
        // reports a connection, and then row 1 comes back.
        processor.onProcessingFinished(1, -4);
        assertNull("a timeout keeps it waiting", received.poll(300, TimeUnit.MILLISECONDS));
        NetworkMonitor.instance().notifyNetworkChanged(true);
        assertEquals("1 user u1 {\"qliq_id\":\"u1\"}", received.poll(5, TimeUnit.SECONDS));

        // 200 ends row 1, and the rows after it follow.
        processor.onProcessingFinished(1, 200);
        assertEquals("2 unknown  {}", received.poll(5, TimeUnit.SECONDS));
        assertEquals("3 group g1 {\"qliq_id\":\"g1\",\"operation\":\"add\"}", received.poll(5, TimeUnit.SECONDS));

        // After -1 on row 3 the queue is emptied. The new logout notification therefore gets id 1
        // again, because SQLite gives an empty table's next integer key the value 1.
        processor.onProcessingFinished(3, -1);
        processor.onSipMessage("{\"Type\":\"a2a\",\"Command\":\"change-notification\",\"Subject\":\"logout\",\"Data\":{}}");
        assertEquals("a failure of the app's own drops it, emptying the queue", "1 logout  {}", received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void mediaFileDownloadsDecryptsAndReportsFailures() throws Exception {
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        iv[0] = 7;
        // The picture bytes are encrypted here with the same key and IV that are stored in the row
        // for the manager to decrypt with.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal("picture bytes".getBytes(StandardCharsets.UTF_8));
        // The stored encryption_key is the base64 key and the base64 IV joined by "|".
        String keyAndIv = Base64.encodeToString(key, Base64.DEFAULT) + "|" + Base64.encodeToString(iv, Base64.DEFAULT);
        // url holds the server's name for the file, which the request must send as file_name, as
        // the client below checks.
        Database.get().execSQL("INSERT INTO media_file (id, file_name, mime, url, encryption_key) VALUES (5, 'a.jpg', 'image/jpeg', 'saved-1', ?)", new Object[]{keyAndIv});
        MediaFileManager.setMediaFilesDirPath(dir.newFolder("media").getPath());
        MediaFileManager.setDecryptedDirPath(dir.newFolder("decrypted").getPath());
        // The download reads the session's credentials; the client here checks only the server
        // type, the URL and the file name.
        SessionImpl.INSTANCE.email = "me@example.test";
        SessionImpl.INSTANCE.password = "secret";

        // reply[0] is the status to return, where null means 200 with the encrypted bytes written
        // to downloadToPath; reply[1] is the body.
        String[] reply = new String[2];
        BlockingQueue<String> results = new ArrayBlockingQueue<>(3);
        WebServices.setClient(new WebServices.Client() {
            @Override
            public void postJsonRequest(int serverType, String relativeUrl, String json, String downloadToPath, long callback, long context) {
                try {
                    assertEquals(1, serverType);
                    assertEquals("/services/get_file", relativeUrl);
                    assertTrue(json.contains("\"file_name\":\"saved-1\""));
                    // The file is written only for the success case, so failed replies leave
                    // nothing at the download path.
                    if (reply[0] == null) Files.write(new File(downloadToPath).toPath(), encrypted);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                WebServices.onResult(callback, context, reply[0] == null ? 200 : Integer.parseInt(reply[0]), 0, "", reply[1]);
            }

            @Override
            public void postMultipartRequest(int serverType, String relativeUrl, String json, String contentType, String partName, String filepath, long callback, long context) {
            }
        });
        MediaFileManager.ResultCallback callback = new MediaFileManager.ResultCallback() {
            @Override
            public void run(int mediaFileId, String error) {
                results.add(mediaFileId + ":" + error);
            }
        };

        MediaFile file = MediaFileDao.selectOneWithId(5);
        // With only a url and a key, the file can be downloaded but not yet decrypted or viewed.
        assertTrue(file.isCanDownload() && !file.isCanDecrypt() && !file.isCanView());
        reply[0] = "404";
        MediaFileManager.download(file, callback);
        // A status other than 200 comes back as "HTTP status" followed by the code.
        assertEquals("5:HTTP status 404", results.poll());
        reply[0] = "200";
        // A 200 whose body holds Message.Error reports that error's error_msg as the failure.
        reply[1] = "{\"Message\":{\"Error\":{\"error_code\":103,\"error_msg\":\"No such file\"}}}";
        MediaFileManager.download(file, callback);
        assertEquals("5:No such file", results.poll());
        reply[0] = null;
        reply[1] = "";
        MediaFileManager.download(file, callback);
        // Success gives "5:" because the error string is empty.
        assertEquals("5:", results.poll());

        // Read again from the database, because the download stored the local file there, which is
        // what makes it decryptable now.
        MediaFile downloaded = MediaFileDao.selectOneWithId(5);
        assertTrue(downloaded.isCanDecrypt() && MediaFileManager.decrypt(downloaded));
        // filePathForView points to the decrypted copy written into the decrypted directory.
        assertEquals("picture bytes", new String(Files.readAllBytes(new File(downloaded.filePathForView()).toPath()), StandardCharsets.UTF_8));
        assertTrue(MediaFileDao.selectOneWithId(5).isCanView());
    }
}
