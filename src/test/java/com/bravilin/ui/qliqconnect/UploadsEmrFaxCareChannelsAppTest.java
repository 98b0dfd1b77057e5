/*
 * Runs the app's upload, EMR, fax and care-channel screens end to end under Robolectric, with one
 * seed user logged in before each test and the host stopped after it. Screens are built through
 * open(), which records every controller so logOut can destroy them before AppHost.stop. Each next
 * screen is built from the intent its predecessor started, taken from that screen's shadow, and
 * chooser results are handed back by hand. Asynchronous outcomes such as SIP reports, server syncs
 * and uploads are polled with AppHost.waitFor. The checks read both the on-screen lists and
 * Backend.state().
 */
package com.bravilin.ui.qliqconnect;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.bravilin.AppHost;
import com.bravilin.R;
import com.bravilin.backend.Backend;
import com.bravilin.backend.BackendState;
import com.bravilin.models.qliqconnect.BroadcastType;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.StructuredAttachment;
import com.bravilin.qx.web.FaxContactDao;
import com.bravilin.qx.web.MediaFileUpload;
import com.bravilin.qx.web.MediaFileUploadDao;
import com.bravilin.services.db.ConversationDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.ui.qliqconnect.fax.ChooseFaxContactsActivity;
import com.bravilin.ui.qliqconnect.fax.QliqFaxActivity;
import com.bravilin.ui.qliqconnect.fax.QliqFaxContact;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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
    /**
     * Every controller opened by open(), in opening order; logOut walks this list so the lists
     * stop listening before the service goes.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Set in logInAlice from the logged-in session; the message tests create and send through it
     * directly, bypassing the chat screen.
     */
    private QliqConnect connect;

    @Before
    public void logInAlice() throws Exception {
        // The host must be started before logIn is called on it.
        AppHost.start();
        connect = AppHost.logIn(AppHost.ALICE, AppHost.ALICE_PASSWORD).getConnect();
    }

    @After
    public void logOut() throws Exception {
        // Their lists stop listening for uploads before the service goes.
        for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
        // Runs only after every recorded screen has been paused, stopped and destroyed.
        AppHost.stop();
    }

    @Test
    public void uploadToQliqStorEndsListedAsDoneWithItsEvents() throws Exception {
        // The upload source is a small cache file written by file(), so the list row's name
        // matches the name given here.
        UploadsMediaActivity uploads = open(UploadsMediaActivity.class,
                UploadsMediaActivity.createQliqStorIntent(app, 1, file("scan.pdf"), "scan.pdf"));
        // qliqSTOR's report comes over SIP; the list shows it.
        RecyclerView list = uploads.findViewById(R.id.feed_list);
        // The row's name and row_info are joined with a space, so the whole check fails until the
        // status text reaches "Completed".
        AppHost.waitFor(() -> list.getChildCount() == 1 && "scan.pdf Completed".equals(text(list.getChildAt(0), R.id.name) + " " + text(list.getChildAt(0), R.id.row_info)));
        View row = list.getChildAt(0);
        // Clicking the row starts the attachment viewer; its intent is taken from the uploads
        // screen's shadow and opened by hand.
        row.performClick();
        Activity viewer = open(AttachmentViewerActivity.class, shadowOf(uploads).getNextStartedActivity());
        // The events list may not be inflated yet, so it is null-checked first; four events are
        // expected, and the fourth (index 3) is the storage message.
        AppHost.waitFor(() -> viewer.findViewById(R.id.events_list) != null && ((RecyclerView) viewer.findViewById(R.id.events_list)).getChildCount() == 4);
        assertEquals("Stored in qliqSTOR", text(((RecyclerView) viewer.findViewById(R.id.events_list)).getChildAt(3), R.id.message));
    }

    @Test
    public void patientSearchFindsTheSeededPatientsAndTheConversationLandsInTheEmr() throws Exception {
        // The message goes from user 1001 to 1002 with text "ECG attached"; that text must later
        // appear in the EMR upload's content.
        ChatMessage message = connect.createMessage("1001", QliqUserDAO.getUserWithId("1002"), "Chest pain", "ECG attached", false,
                ChatMessage.Priority.NORMAL, ChatMessage.Type.NORMAL, null, null, BroadcastType.NotBroadcastType, null, 0, null);
        connect.sendMessage(message, message.conversationId, "", null, false, null, false, 0);
        UploadToEmrActivity search = open(UploadToEmrActivity.class, UploadToEmrActivity.createIntent(app, message.conversationUuid));
        ((EditText) search.findViewById(R.id.settings_last_name)).setText("doe");
        // The save button runs the search with last name "doe"; three matching patients fill the
        // list.
        search.findViewById(R.id.report_save_button).performClick();
        AppHost.waitFor(() -> ((RecyclerView) search.findViewById(R.id.feed_list)).getChildCount() == 3);

        // Clicking the first patient starts the upload screen, which is then opened so the EMR
        // upload record can reach its final status.
        firstRow(search.findViewById(R.id.feed_list)).performClick();
        Intent upload = shadowOf(search).getNextStartedActivity();
        open(UploadsMediaActivity.class, upload);
        // Waits for both sides: the backend has an upload for pat-0001, and the first EMR upload
        // record reports ThirdPartySuccessStatus.
        AppHost.waitFor(() -> uploaded("pat-0001") != null && MediaFileUploadDao.selectWithShareType(MediaFileUpload.ShareType.Emr, 0, 1).get(0)
                .getStatus() == MediaFileUpload.OnClientStatus.ThirdPartySuccessStatus);
        assertTrue(new String(uploaded("pat-0001").content, StandardCharsets.US_ASCII).contains("ECG attached"));
    }

    @Test
    public void faxContactsAreListedSearchedAddedAndDeletedInTheChooserAndAFaxIsSent() throws Exception {
        QliqFaxActivity fax = open(QliqFaxActivity.class, QliqFaxActivity.createFaxIntent(app, 1, file("order.pdf")));
        // Contacts are synced in the background; three are expected before the chooser is opened,
        // so its list is complete.
        AppHost.waitFor(() -> FaxContactDao.search("", 0, 0).size() == 3);
        fax.findViewById(R.id.choose_fax_contact).performClick();
        // Started for result, and its intent is kept so the chooser's result can be delivered to
        // the fax screen under it later.
        Intent choose = shadowOf(fax).getNextStartedActivityForResult().intent;
        ChooseFaxContactsActivity chooser = open(ChooseFaxContactsActivity.class, choose);
        RecyclerView list = chooser.findViewById(R.id.feed_list);
        AppHost.waitFor(() -> list.getChildCount() == 3 && "Acme Labs".equals(text(list.getChildAt(0), R.id.org_name)));

        chooser.findViewById(R.id.add_new_fax_contact).performClick();
        QliqFaxContact add = open(QliqFaxContact.class, shadowOf(chooser).getNextStartedActivity());
        ((EditText) add.findViewById(R.id.fax_number)).setText("5550999001");
        ((EditText) add.findViewById(R.id.fax_organization)).setText("Zeta Care");
        // Saving finishes the add screen once the contact is stored, hence the wait on
        // isFinishing.
        add.saveFaxContact();
        AppHost.waitFor(add::isFinishing);
        // The search action expands the search field; lower-case "zeta" must still match the new
        // contact's organization.
        chooser.findViewById(R.id.action_search).performClick();
        EditText search = chooser.findViewById(R.id.search_src_text);
        search.setText("zeta");
        AppHost.waitFor(() -> list.getChildCount() == 1 && "Zeta Care".equals(text(list.getChildAt(0), R.id.org_name)));
        // Three contacts from the sync plus the one just added.
        assertEquals(4, Backend.state().faxContacts.size());

        // Swiped left, the row offers undo for 3 s, then the contact goes from the server and the list.
        swipeLeft(list, list.getChildAt(0));
        // Idling the main looper for 4 s lets the 3 s undo window lapse, so the delete goes
        // through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AppHost.waitFor(() -> Backend.state().faxContacts.size() == 3 && list.getChildCount() == 0);

        // Clearing the query shows the three remaining contacts again.
        search.setText("");
        AppHost.waitFor(() -> list.getChildCount() == 3);
        list.getChildAt(0).performClick();
        shadowOf(chooser).clickMenuItem(R.id.edit_button);
        // The chooser's result code and intent are delivered to the fax screen as the reply to the
        // kept request.
        shadowOf(fax).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        ((EditText) fax.findViewById(R.id.text_message)).setText("Lab order");
        fax.findViewById(R.id.send_fax).performClick();
        // Sending starts the upload screen, which is opened here; the wait then polls the single
        // fax upload record.
        open(UploadsMediaActivity.class, shadowOf(fax).getNextStartedActivity());
        AppHost.waitFor(() -> MediaFileUploadDao.countWithShareType(MediaFileUpload.ShareType.Fax) == 1
                && MediaFileUploadDao.selectWithShareType(MediaFileUpload.ShareType.Fax, 0, 1).get(0).getStatus()
                == MediaFileUpload.OnClientStatus.ThirdPartySuccessStatus);
        // The last backend upload is the fax; its number comes from the chosen contact and its
        // subject from the typed text.
        BackendState.Upload sent = Backend.state().uploads.get(Backend.state().uploads.size() - 1);
        assertEquals("5550300201 Lab order", sent.fax.get("number").getAsString() + " " + sent.fax.get("subject").getAsString());
    }

    @Test
    public void aMessageWithAnEncounterListsItsConversationAsACareChannel() throws Exception {
        // The recipient user must be synced before createMessage can be given it.
        AppHost.waitFor(() -> QliqUserDAO.getUserWithId("1002") != null);
        ChatMessage message = connect.createMessage("1001", QliqUserDAO.getUserWithId("1002"), "", "admitted", false,
                ChatMessage.Priority.NORMAL, ChatMessage.Type.NORMAL, null, null, BroadcastType.NotBroadcastType, null, 0, null);
        connect.sendMessage(message, message.conversationId, "", null, false, null, false, 0);
        // The FHIR bundle holds a Patient and an Encounter whose id is the conversation's uuid;
        // that id is what links the conversation to the patient.
        StructuredAttachment encounter = new StructuredAttachment();
        encounter.type = "fhir/json";
        encounter.data = new JSONObject("{\"resourceType\":\"Bundle\",\"entry\":[{\"resource\":{\"resourceType\":\"Patient\",\"id\":\"pat-0004\","
                + "\"name\":[{\"family\":\"Lopez\",\"given\":[\"Maria\",\"L\"]}]}},{\"resource\":{\"resourceType\":\"Encounter\",\"id\":\""
                + message.conversationUuid + "\",\"identifier\":[{\"value\":\"V-5002\"}],\"subject\":{\"reference\":\"Patient/pat-0004\"}}}]}");
        assertTrue(QliqConnect.processStructuredAttachments(List.of(encounter)));

        // The patient's first care channel must be this conversation.
        assertEquals(message.conversationUuid, ConversationDAO.getCareChannelsForPatient("pat-0004").get(0).conversation.uuid);

        // Its chat's menu opens the care team under the patient; Carol added there joins on the server and in the chat.
        ChatActivity chat = open(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra(ChatActivity.EXTRA_CONVERSATION_ID, message.conversationId));
        chat.findViewById(R.id.overflow_button).performClick();
        // The add-participants item is picked from the overflow menu's chooser.
        ConversationsJobsTest.choose(chat.getString(R.string.select_add_participants));
        Intent edit = shadowOf(chat).getNextStartedActivityForResult().intent;
        // For a care channel the edit screen is the care channel detail, not the plain participant
        // editor.
        assertEquals(CareChannelDetailActivity.class.getName(), edit.getComponent().getClassName());
        CareChannelDetailActivity detail = open(CareChannelDetailActivity.class, edit);
        // The header joins the given names and family name, then the visit identifier on a second
        // line.
        assertEquals("Maria L Lopez\nVisit V-5002", text(detail.getWindow().getDecorView(), R.id.participants_header));
        // Only one entry is listed before anyone is added.
        assertEquals(1, ((ListView) detail.findViewById(android.R.id.list)).getCount());
        shadowOf(detail).clickMenuItem(R.id.add_participants);
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        AppHost.waitFor(() -> QliqUserDAO.getUserWithId("1003") != null);
        // The picker's result lists users 1002 and 1003; 1002 is already in the chat, so only 1003
        // is new.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("ItemsSelected",
                new ArrayList<>(List.of(QliqUserDAO.getUserWithId("1002"), QliqUserDAO.getUserWithId("1003")))));
        shadowOf(detail).clickMenuItem(R.id.edit_button);
        // The detail screen's saved result goes back to the chat as the reply to the kept edit
        // request.
        shadowOf(chat).receiveResult(edit, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        AppHost.waitFor(() -> Backend.state().multiParties.size() == 1);
        BackendState.MultiParty team = Backend.state().multiParties.values().iterator().next();
        // The server's team is the sender plus both picked users: three participants.
        assertEquals(Set.of("1001", "1002", "1003"), team.participants);
        // The chat's contact becomes the team's qliq id once the server reply is applied.
        AppHost.waitFor(() -> team.qliqId.equals(ConversationDAO.getConversationWithId(message.conversationId).contactQliqId));
    }

    /**
     * setup() runs the screen through create, start and resume; the controller is kept so logOut
     * can tear it down.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private String file(String name) throws Exception {
        // Writes "content of " plus the name, e.g. "content of scan.pdf", into the cache dir and
        // returns the file's path.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * Linear scan of the backend's uploads for an EMR upload whose emr "uuid" equals the given
     * patient id; null when none matches.
     */
    private static BackendState.Upload uploaded(String patientUuid) {
        for (BackendState.Upload upload : Backend.state().uploads) {
            if (upload.emr != null && patientUuid.equals(upload.emr.get("uuid").getAsString())) return upload;
        }
        return null;
    }

    /** A finger drawn across the row from its right edge to its left. */
    private static void swipeLeft(RecyclerView list, View row) {
        // The vertical midpoint of the row; every event of the swipe uses it.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getRight() - 1, y, 0));
        // Ten moves 20 ms apart, each a tenth of the row's width further left; for a 500 px row
        // starting at 0, x goes from 499 down to -1 in 50 px steps.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, row.getRight() - 1 - i * row.getWidth() / 10f, y, 0));
        }
        // The finger lifts at x 0, 220 ms after it went down.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 0, y, 0));
    }

    private static View firstRow(RecyclerView list) throws InterruptedException {
        // Returns the first row only after the list has at least one child.
        AppHost.waitFor(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    private static String text(View row, int id) {
        // The view must be a TextView found under the row; another view type throws
        // ClassCastException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
