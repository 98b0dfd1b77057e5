/*
 * Runs the Java core's web-service calls against a local HTTP backend that is started once for the
 * class and stopped after its last test. Before each test, a temporary SQLite database gets the
 * app's schema from the raw CSV files, session credentials are set and WebServices is wired to a
 * small OkHttp client. That client posts to Backend.WEB_HOST and reports back through
 * WebServices.onResult on OkHttp's thread. Uploads are checked in three places: the result
 * callback, the backend's record of what it processed, and the upload rows and events the core
 * keeps. Each upload's status change notification is fed in by hand. Results come from another
 * thread, so tests wait on blocking queues for up to 20 s.
 */
package com.bravilin.qx.web;

import android.app.Application;

import com.bravilin.backend.Backend;
import com.bravilin.backend.BackendState;
import com.bravilin.qx.samples.TestSearchPatients;
import com.google.gson.JsonObject;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Java core's uploads, patient search, fax contacts and care channels through their proxies, on
 * the app's schema, against the backend stand-in over HTTP (as Alice).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QxUploadsFaxCareChannelsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Each upload callback adds error.toString(), and the tests expect an empty string on success.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(10);
    private final UploadToQliqStorWebService.ResultCallback uploaded = new UploadToQliqStorWebService.ResultCallback() {
        @Override
        public void run(QliqWebError error) {
            results.add(error.toString());
        }
    };

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started once for the class, so backend state such as processed uploads and fax contacts
        // carries from one test to the next.
        Backend.start();
    }

    @AfterClass
    public static void stopBackend() {
        Backend.stop();
    }

    @Before
    public void openDatabase() throws Exception {
        assertTrue(Database.open(dir.newFile("user.sqlite").getPath(), "key"));
        for (String schema : new String[]{"common_schema.csv", "qliqconnect_schema.csv"}) {
            // Each schema line holds the SQL between the second character after the first comma
            // and the last double quote. For x,"CREATE TABLE t (a)" the comma is at index 1, so
            // the text from index 3 up to the closing quote is run. The path is relative to the
            // working directory.
            for (String line : Files.readAllLines(Paths.get("src/main/res/raw", schema))) {
                Database.get().execSQL(line.substring(line.indexOf(',') + 2, line.lastIndexOf('"')));
            }
        }
        MediaFileManager.setMediaFilesDirPath(dir.newFolder("media").getPath());
        SessionImpl.INSTANCE.email = "alice@northside.test";
        SessionImpl.INSTANCE.password = "Alice#2024";
        // All web calls in this class go through the OkHttp client defined at the end of the file.
        WebServices.setClient(new HttpClient());
    }

    @After
    public void closeDatabase() {
        Database.close();
    }

    @Test
    public void uploadToQliqStorEndsDoneWithItsEvents() throws Exception {
        // A thread-safe list, since the notifier may call in from the HTTP thread while the test
        // thread reads.
        List<String> told = new CopyOnWriteArrayList<>();
        MediaFileUploadSubscriber subscriber = new MediaFileUploadSubscriber() {
            @Override
            public void onMediaFileUploadEvent(Event event, int uploadId) {
                told.add(event + " " + uploadId);
            }
        };
        MediaFileUploadNotifier.instance().subscribe(subscriber);
        UploadToQliqStorWebService.UploadParams params = new UploadToQliqStorWebService.UploadParams();
        params.setUploadUuid("up-stor");
        params.setQliqStorQliqId("1900");
        byte[] content = "scanned page".getBytes(StandardCharsets.UTF_8);
        // Without the qliqSTOR's public key, the core fetches it.
        new UploadToQliqStorTask().uploadFile(params, file("scan.pdf", content), "scan.pdf", null, null, uploaded);
        // An empty error means the whole upload succeeded, including fetching the qliqSTOR's key.
        assertEquals("", results.poll(20, TimeUnit.SECONDS));
        BackendState.Upload processed = processed("up-stor");
        assertArrayEquals(content, processed.content);
        // Feeds in the status change notification with the status the backend stored, which moves
        // the upload to its final state.
        UploadToQliqStorTask.processChangeNotification("qliqstor-upload-status", "{\"upload_uuid\":\"up-stor\",\"status\":\"" + processed.status + "\"}");

        // Offset 0 and limit 10 of the qliqSTOR uploads; this test makes exactly one.
        MediaFileUpload upload = MediaFileUploadDao.selectWithShareType(MediaFileUpload.ShareType.QliqStor, 0, 10).get(0);
        assertEquals(MediaFileUpload.OnClientStatus.FinalProcessingSuccesfulStatus, upload.getStatus());
        assertEquals("scan.pdf Completed", upload.getMediaFile().getFileName() + " " + upload.statusToUiText());
        // The event log is shown as text for a qliqSTOR share: four steps from creation to
        // storage.
        assertEquals("Created, Upload started, Uploaded to cloud, Stored in qliqSTOR", events(upload));
        // Removing the upload deletes its row too, which sends the Deleted event before the
        // subscriber leaves.
        MediaFileManager.remove(upload);
        MediaFileUploadNotifier.instance().unsubscribe(subscriber);
        assertEquals(0, MediaFileUploadDao.countWithShareType(MediaFileUpload.ShareType.QliqStor));
        int id = upload.getDatabaseId();
        // One Created, three Updated and one Deleted event, all carrying the same upload id, in
        // the order they happened.
        assertEquals(List.of("CreatedMediaFileUploadEvent " + id, "UpdatedMediaFileUploadEvent " + id, "UpdatedMediaFileUploadEvent " + id,
                "UpdatedMediaFileUploadEvent " + id, "DeletedMediaFileUploadEvent " + id), told);
    }

    @Test
    public void patientSearchPagesTheSeededMatchesAndEmrUploadsLandOrFailForUnknownPatients() throws Exception {
        BlockingQueue<SearchPatientsWebService.Result> found = new ArrayBlockingQueue<>(3);
        SearchPatientsWebService.ResultCallback callback = new SearchPatientsWebService.ResultCallback() {
            @Override
            public void run(QliqWebError error, SearchPatientsWebService.Result result) {
                if (!error.isError()) found.add(result);
            }
        };
        SearchPatientsWebService.Query query = new SearchPatientsWebService.Query();
        query.setLastName("doe");
        // Page 2 with 2 per page: of the 3 last-name matches for "doe", the second page starts
        // with the third one.
        new SearchPatientsWebService().call(query, 2, 2, callback);
        SearchPatientsWebService.Result page = found.poll(20, TimeUnit.SECONDS);
        assertEquals("3 2 Doerr, Robert", page.getTotalCount() + " " + page.getCurrentPage() + " " + page.getPatients().get(0).displayName());
        SearchPatientsWebService.Query byVisit = new SearchPatientsWebService.Query();
        byVisit.setMrnOrVisitId("V-5002");
        new SearchPatientsWebService().call(byVisit, 1, 10, callback);
        // The EMR source returned by the visit search is the qliqSTOR that the uploads below
        // target.
        SearchPatientsWebService.EmrSource source = found.poll(20, TimeUnit.SECONDS).getEmrSource();
        TestSearchPatients.testSearchPatients();
        // The sample logs from another thread; the loop waits up to 10 s for its three log lines
        // before the first is checked.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("TestSearchPatients").size() < 3; i++) Thread.sleep(100);
        assertEquals("patient from server: Doe, John Q", ShadowLog.getLogsForTag("TestSearchPatients").get(0).msg);

        // The conversation export writes its file under this temporary directory.
        SessionImpl.INSTANCE.temporaryDirPath = dir.newFolder("tmp").getPath();
        Database.get().execSQL("INSERT INTO conversation (id, conversation_uuid, subject) VALUES (7, 'conv-7', 'Chest pain')");
        Database.get().execSQL("INSERT INTO qliq_user (qliq_id, first_name, last_name) VALUES ('1002', 'Bob', 'Nguyen')");
        // The braces in the text let the export's RTF escaping be checked below.
        Database.get().execSQL("INSERT INTO message (conversation_id, from_qliq_id, message, timestamp) VALUES (7, '1002', 'ECG {attached}', 1700000000)");
        ExportConversation.ConversationMessageList conversation = new ExportConversation.ConversationMessageList();
        conversation.setConversationUuid("conv-7");
        // A file for a known patient, the conversation for an unknown one.
        for (String patient : new String[]{"pat-0002", "pat-0404"}) {
            UploadToQliqStorWebService.UploadParams params = new UploadToQliqStorWebService.UploadParams();
            params.setUploadUuid("up-" + patient);
            UploadToQliqStorWebService.UploadParams.EmrTarget target = new UploadToQliqStorWebService.UploadParams.EmrTarget();
            target.setType("patient");
            target.setUuid(patient);
            params.setEmr(target);
            params.setQliqStorQliqId(source.getQliqId());
            params.setQliqStorDeviceUuid(source.getDeviceUuid());
            if (patient.equals("pat-0002")) {
                new UploadToQliqStorTask().uploadFile(params, file("note.txt", new byte[]{7}), "note.txt", null, source.getPublicKey(), uploaded);
            } else {
                new UploadToQliqStorTask().uploadConversation(params, conversation, source.getPublicKey(), uploaded);
            }
            // Both web calls succeed; the unknown patient's upload fails only later, through the
            // status notification.
            assertEquals("", results.poll(20, TimeUnit.SECONDS));
            BackendState.Upload processed = processed("up-" + patient);
            assertEquals(patient, processed.emr.get("uuid").getAsString());
            UploadToQliqStorTask.processChangeNotification("qliqstor-upload-status", "{\"upload_uuid\":\"up-" + patient + "\",\"status\":\"" + processed.status + "\"}");
        }
        MediaFileUploadVector uploads = MediaFileUploadDao.selectWithShareType(MediaFileUpload.ShareType.Emr, 0, 10);
        // The regular expression removes everything up to the last comma and space, so only the
        // final event of the first EMR upload is compared.
        assertEquals("Delivered to EMR", events(uploads.get(0)).replaceAll(".*, ", ""));
        // The exported conversation is RTF, with the sender's name in bold and the message's
        // braces escaped by backslashes.
        String rtf = new String(processed("up-pat-0404").content, StandardCharsets.US_ASCII);
        assertTrue(rtf, rtf.startsWith("{\\rtf1") && rtf.contains("{\\b Bob Nguyen}") && rtf.contains("ECG \\{attached\\}"));
        assertEquals("Chest pain.rtf", uploads.get(1).getMediaFile().getFileName());
        // The status the backend stored for the unknown patient marks this upload failed, with
        // "Target not found" as its text.
        assertTrue(uploads.get(1).isFailed());
        assertEquals("Target not found", uploads.get(1).statusToUiText());
    }

    @Test
    public void faxContactsPageSearchAddAndDeleteAndAFaxIsSent() throws Exception {
        BlockingQueue<String> done = new ArrayBlockingQueue<>(3);
        new GetFaxContactsWebService().call(new GetFaxContactsWebService.ResultCallback() {
            @Override
            public void run(QliqWebError error) {
                done.add(error.toString());
            }
        });
        assertEquals("", done.poll(20, TimeUnit.SECONDS));
        assertEquals("[Acme Labs, Acme Pharmacy, Springfield Imaging]", organizations(FaxContactDao.search("", 0, 0)));
        // With 0, 0 all three contacts come back; with 2, 1 the search skips one and keeps two,
        // giving the last two in organization order.
        assertEquals("[Acme Pharmacy, Springfield Imaging]", organizations(FaxContactDao.search("", 2, 1)));
        // The search text matches more than the organization name: "refill" finds Acme Pharmacy,
        // whose name lacks that word.
        assertEquals("[Acme Pharmacy]", organizations(FaxContactDao.search("refill", 0, 0)));

        ModifyFaxContactsWebService.ResultCallback modified = new ModifyFaxContactsWebService.ResultCallback() {
            @Override
            public void run(QliqWebError error) {
                done.add(error.toString());
            }
        };
        FaxContact added = new FaxContact();
        // Marked as made by the user, which is what allows its removal later.
        added.setIsCreatedByUser(true);
        added.setFaxNumber("5550999001");
        added.setVoiceNumber("");
        added.setOrganization("Zeta Care");
        added.setContactName("Ward clerk");
        new ModifyFaxContactsWebService().call(added, ModifyFaxContactsWebService.Operation.Add, modified);
        assertEquals("", done.poll(20, TimeUnit.SECONDS));
        FaxContact stored = FaxContactDao.search("zeta", 0, 0).get(0);
        // The voice number is empty, so the multi-line text has no line for it.
        assertEquals("Zeta Care\nWard clerk\nFax: 5550999001", stored.toMultiLineString());
        new ModifyFaxContactsWebService().call(FaxContactDao.search("Results", 0, 0).get(0), ModifyFaxContactsWebService.Operation.Remove, modified);
        // A contact the user did not make cannot be removed, and the call reports that as its
        // error.
        assertEquals("Only the contacts the user made can be removed", done.poll(20, TimeUnit.SECONDS));
        new ModifyFaxContactsWebService().call(stored, ModifyFaxContactsWebService.Operation.Remove, modified);
        assertEquals("", done.poll(20, TimeUnit.SECONDS));
        assertEquals("[Acme Labs, Acme Pharmacy, Springfield Imaging]", organizations(FaxContactDao.search("", 0, 0)));
        // The removal reaches the backend as well as the local table.
        assertFalse(Backend.state().faxContacts.containsKey(stored.getUuid()));

        UploadToQliqStorWebService.UploadParams params = new UploadToQliqStorWebService.UploadParams();
        params.setUploadUuid("up-fax");
        params.setQliqStorQliqId("1900");
        UploadToQliqStorWebService.UploadParams.FaxTarget fax = new UploadToQliqStorWebService.UploadParams.FaxTarget();
        fax.setNumber("5550300201");
        fax.setSubject("Lab order");
        params.setFax(fax);
        // No public key is passed, so the core fetches the qliqSTOR's key, as in the first upload
        // test.
        new UploadToQliqStorTask().uploadFile(params, file("order.pdf", new byte[]{1, 2, 3}), "order.pdf", null, null, uploaded);
        assertEquals("", results.poll(20, TimeUnit.SECONDS));
        JsonObject sent = processed("up-fax").fax;
        // The backend kept the fax target's number and subject as they were sent.
        assertEquals("5550300201 Lab order", sent.get("number").getAsString() + " " + sent.get("subject").getAsString());
        assertEquals(1, MediaFileUploadDao.countWithShareType(MediaFileUpload.ShareType.Fax));
    }

    @Test
    public void anEncounterMakesItsConversationACareChannelWithThePatient() {
        String patient = "{\"resourceType\":\"Patient\",\"id\":\"pat-0001\",\"name\":[{\"family\":\"Doe\",\"given\":[\"John\",\"Q\"]}],"
                + "\"gender\":\"male\",\"birthDate\":\"1961-04-12\",\"identifier\":[{\"type\":{\"coding\":[{\"code\":\"MR\"}]},\"value\":\"MRN-100001\"}]}";
        String encounter = "{\"resourceType\":\"Encounter\",\"id\":\"enc-0001\",\"status\":\"in-progress\",\"identifier\":[{\"value\":\"V-5001\"}],"
                + "\"subject\":{\"reference\":\"Patient/pat-0001\"},\"location\":[{\"location\":{\"display\":\"Cardiology ward, bed 4\"}}]}";
        // An Encounter on its own is rejected because the patient it refers to is not known yet.
        assertFalse("an encounter needs its patient", FhirProcessor.processFhirAttachment(encounter));
        // A Bundle that carries both resources succeeds even though the Encounter comes before its
        // Patient.
        assertTrue(FhirProcessor.processFhirAttachment("{\"resourceType\":\"Bundle\",\"entry\":[{\"resource\":" + encounter + "},{\"resource\":" + patient + "}]}"));
        // A later Patient with the same id replaces the stored name, so the full name below reads
        // Doe-Smith.
        assertTrue(FhirProcessor.processFhirAttachment(patient.replace("\"Doe\"", "\"Doe-Smith\"")));

        assertTrue(CareChannelDao.existsWithUuid("enc-0001"));
        // Only the encounter becomes a care channel; the patient id does not.
        assertFalse(CareChannelDao.existsWithUuid("pat-0001"));
        Encounter channel = EncounterDao.selectOneByUuid("enc-0001");
        Patient p = channel.getPatient();
        assertEquals("John Q Doe-Smith: Visit V-5001, Cardiology ward, bed 4", p.fullName() + ": " + channel.summaryTextForRecentsList());
        // The age depends on today's date, so the expected value uses the same Period calculation.
        assertEquals(Gender.Male + " " + Period.between(LocalDate.of(1961, 4, 12), LocalDate.now()).getYears() + " MRN-100001",
                p.getGender() + " " + p.age() + " " + p.getMedicalRecordNumber());
    }

    private String file(String name, byte[] content) throws IOException {
        File file = new File(dir.getRoot(), name);
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    private static BackendState.Upload processed(String uuid) {
        // A linear search of every processed upload; a missing uuid fails the test.
        for (BackendState.Upload upload : Backend.state().uploads) if (upload.uuid.equals(uuid)) return upload;
        throw new AssertionError("no upload " + uuid);
    }

    private static String events(MediaFileUpload upload) {
        List<String> texts = new ArrayList<>();
        MediaFileUploadEventVector events = MediaFileUploadEventDao.selectWithUploadId(upload.getDatabaseId());
        // The text for each event depends on the upload's share type as well as on the event's
        // type.
        for (int i = 0; i < events.size(); i++) texts.add(MediaFileUploadEvent.typeToString(events.get(i).getType(), upload.getShareType()));
        return String.join(", ", texts);
    }

    private static String organizations(FaxContactVector contacts) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < contacts.size(); i++) names.add(contacts.get(i).getOrganization());
        return names.toString();
    }

    /** The app's web client in short: JSON or a form with the file, to the stand-in behind the proxy. */
    private static class HttpClient implements WebServices.Client {
        private final OkHttpClient http = new OkHttpClient();

        @Override
        public void postJsonRequest(int serverType, String relativeUrl, String json, String downloadToPath, long callback, long context) {
            // serverType, downloadToPath and context are ignored: every request goes to the same
            // host, and the body comes back as text rather than being saved.
            send(RequestBody.create(MediaType.parse("application/json"), json), relativeUrl, callback);
        }

        @Override
        public void postMultipartRequest(int serverType, String relativeUrl, String json, String contentType, String partName, String filepath, long callback, long context) {
            // The form carries the JSON in a "json" field and the file in "uploaded_file", under
            // the name given by partName.
            send(new MultipartBuilder().type(MultipartBuilder.FORM).addFormDataPart("json", json)
                    .addFormDataPart("uploaded_file", partName, RequestBody.create(MediaType.parse(contentType), new File(filepath))).build(), relativeUrl, callback);
        }

        private void send(RequestBody body, String relativeUrl, long callback) {
            // enqueue runs the call on OkHttp's own thread, so results reach the core away from
            // the test thread.
            http.newCall(new Request.Builder().url("http://" + Backend.WEB_HOST + relativeUrl).post(body).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // A transport failure is reported as status -1 with the exception text;
                    // context is passed as 0 in both branches.
                    WebServices.onResult(callback, 0, -1, 0, e.toString(), "");
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // Any HTTP status, errors included, is passed on together with the body text.
                    WebServices.onResult(callback, 0, response.code(), 0, "", response.body().string());
                }
            });
        }
    }
}
