/*
 * Robolectric tests for attachments and the media library: sending files to Bob and his decrypting
 * them, calling, searching, archiving, deleting, sharing, the attachment viewer, and audio
 * recording. Each test logs Alice in on a fresh host, seeds files with media(), builds the screens
 * involved and chains them by hand. Robolectric records a started activity but does not run it, so
 * each next screen is built from that recorded intent, and results are passed back with
 * receiveResult from the innermost screen outward. The main looper is idled explicitly wherever a
 * screen posts its work. sendToBob and recordAndSave are shared by several tests, and contact
 * picking reuses ConversationsJobsTest.pickContact.
 */
package com.bravilin.ui.qliqconnect;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.test.core.app.ApplicationProvider;

import com.bravilin.AppHost;
import com.bravilin.MainActivity;
import com.bravilin.R;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.ChatMessageAttachment;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.services.db.ChatMessageAttachmentDAO;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.MediaFilesDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.ui.qliqconnect.fragments.MediaMainFragment;
import com.bravilin.ui.qliqconnect.media.AllMediaActivity;
import com.bravilin.ui.qliqconnect.media.AudioRecordActivity;
import com.bravilin.ui.qliqconnect.media.DocumentFilesActivity;
import com.bravilin.utils.MediaUtils;
import com.radaee.reader.PDFLayoutView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The media jobs: attachments in a chat, calls, the media library, the viewer, audio and text documents. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * A minimal one-page PDF, given wherever a viewer has to open a real document; the viewer test
     * expects a page count of 1.
     */
    private static final String PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 612 792] >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n";
    /**
     * The Robolectric application; its shadow holds started activities and granted permissions for
     * all screens.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void logInAlice() throws Exception {
        AppHost.start();
        AppHost.logIn(AppHost.ALICE, AppHost.ALICE_PASSWORD);
        // Drops the records of the login's screens, so each test's getNextStartedActivity sees
        // only what it triggers.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void logOut() throws Exception {
        // Stopping the host ends the session; there is no separate log-out call.
        AppHost.stop();
    }

    @Test
    public void aDocumentFromTheLibraryGoesEncryptedToBobWhoDownloadsAndDecryptsIt() throws Exception {
        media("round.txt", "text/plain", "ward round notes");
        ChatActivity chat = chatWithBob();
        chat.findViewById(R.id.new_attach).performClick();
        ((ViewGroup) chat.findViewById(R.id.chat_attach_panel)).getChildAt(2).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        AllMediaActivity library = Robolectric.buildActivity(AllMediaActivity.class, pick).setup().get();
        ListView groups = ((ListFragment) library.getSupportFragmentManager().findFragmentById(R.id.media_library_list)).getListView();
        // The library shows four groups; the one at position 3 opens DocumentFilesActivity.
        AppHost.waitFor(() -> groups.getCount() == 4);
        groups.performItemClick(null, 3, 0);
        Intent pickDocument = shadowOf(library).getNextStartedActivity();
        Activity documents = Robolectric.buildActivity(DocumentFilesActivity.class, pickDocument).setup().get();
        AdapterView<?> grid = documents.findViewById(R.id.media_grid);
        // Only round.txt is seeded, so the document grid holds one file.
        AppHost.waitFor(() -> grid.getCount() == 1);
        grid.performItemClick(null, 0, 0);
        shadowOf(library).receiveResult(pickDocument, shadowOf(documents).getResultCode(), shadowOf(documents).getResultIntent());
        // Results go back innermost first: documents to the library, then the library to the chat,
        // each under the intent that started it.
        shadowOf(chat).receiveResult(pick, shadowOf(library).getResultCode(), shadowOf(library).getResultIntent());
        // Send becomes enabled only once the picked attachment is ready in the chat.
        AppHost.waitFor(() -> chat.findViewById(R.id.send).isEnabled());
        chat.findViewById(R.id.send).performClick();
        // Uploaded to the file server, the message is kept for Bob, who is offline.
        AppHost.waitFor(() -> ChatMessageAttachmentDAO.getAttachments().size() == 1
                && ChatMessageDAO.getMessageWithUuid(ChatMessageAttachmentDAO.getAttachments().get(0).messageUuid).getDeliveryStatus() == 202);

        // The app's session ends so that the same host can log Bob in on the same device.
        AppHost.endApp();
        AppHost.logIn("bob@northside.test", "Bob#2024x");
        // Bob's device gets the message when it registers, and its worker downloads the file.
        AppHost.waitFor(() -> ChatMessageAttachmentDAO.getAttachments().size() == 1 && ChatMessageAttachmentDAO.getAttachments().get(0).status == 8);
        ChatMessageAttachment received = ChatMessageAttachmentDAO.getAttachments().get(0);
        // The stored key and encrypted path are enough to get the plain file back.
        File plain = MediaUtils.decryptFile(app, received.encryptedPath, received.key, received.fileName);
        assertEquals("ward round notes", new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void callingFromTheChatDialsTheContactsMobileAfterConfirmation() throws Exception {
        ChatActivity chat = chatWithBob();
        chat.findViewById(R.id.call_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("5550101002", shadowOf(confirm).getMessage().toString());
        // Cleared just before confirming, so the next record is the dial intent.
        shadowOf(app).clearNextStartedActivities();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dial intent is started from posted work, so the looper must run first.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(chat).getNextStartedActivity();
        // Action and data are joined into one string so that a failure shows both.
        assertEquals(Intent.ACTION_DIAL + " tel:5550101002", dial.getAction() + " " + dial.getData());
    }

    @Test
    public void aNewDocumentAndTheLibrarysFilesAreListedSearchedArchivedDeletedAndShared() throws Exception {
        media("chart.pdf", "application/pdf", PDF);
        media("memo.txt", "text/plain", "memo");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.mViewPager.setCurrentItem(MainActivity.PAGE_MEDIA);
        // The page change posts fragment work; idling runs it before the buttons are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // This media button opens the text document editor.
        main.findViewById(R.id.fab_media1).performClick();
        TextDocActivity doc = Robolectric.buildActivity(TextDocActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) doc.findViewById(R.id.txt_content)).setText("handover: bed 4");
        doc.findViewById(R.id.report_save_button).performClick();
        // Saving finishes the editor once the file is written.
        AppHost.waitFor(doc::isFinishing);
        // Switches the media page to the list that mediaList() finds.
        main.findViewById(R.id.tab_page).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = mediaList(main);
        AppHost.waitFor(() -> list.getCount() == 3);
        String typed = "";
        for (int i = 0; i < 3; i++) {
            String path = ((MediaFile) list.getItemAtPosition(i)).filePath;
            // The file the editor wrote has "document_" in its path, which sets it apart from
            // chart.pdf and memo.txt.
            if (path.contains("document_")) typed = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        }
        assertEquals("handover: bed 4", typed);

        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search_media).getActionView();
        search.setQuery("chart", false);
        // Only chart.pdf matches "chart"; the empty query below brings all three back.
        AppHost.waitFor(() -> list.getCount() == 1);
        search.setQuery("", false);
        AppHost.waitFor(() -> list.getCount() == 3);

        // A long press on row 0 with no view starts the contextual action mode that pickAction
        // acts on.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        pickAction(main, R.id.archive_button);
        AppHost.waitFor(() -> list.getCount() == 2);
        // The archived file is still stored: the archived query (true) returns one document.
        assertEquals(1, MediaFilesDAO.getMediaFilesWithMimeTypes(MediaUtils.documentsTypes, true).size());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        pickAction(main, R.id.delete_button);
        AppHost.waitFor(() -> list.getCount() == 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        pickAction(main, R.id.share_button);
        // The remaining file's bytes are read before sending, to compare with what Bob's copy
        // decrypts to.
        byte[] shared = Files.readAllBytes(new File(((MediaFile) list.getItemAtPosition(0)).filePath).toPath());
        // Share starts a chat for a new conversation, which sendToBob completes.
        ChatMessageAttachment sent = sendToBob(shadowOf(main).getNextStartedActivity());
        assertArrayEquals(shared, Files.readAllBytes(MediaUtils.decryptFile(app, sent.encryptedPath, sent.key, sent.fileName).toPath()));
    }

    @Test
    public void afterTheScreenTurnsDeleteRemovesOnlyTheCheckedFile() throws Exception {
        media("chart.pdf", "application/pdf", PDF);
        media("memo.txt", "text/plain", "memo");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup().visible();
        screen.get().mViewPager.setCurrentItem(MainActivity.PAGE_MEDIA);
        shadowOf(Looper.getMainLooper()).idle();
        screen.get().findViewById(R.id.tab_page).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = mediaList(screen.get());
        AppHost.waitFor(() -> list.getCount() == 2);
        // A long press on the first row, then taps that check the second and uncheck the first.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        list.performItemClick(null, 0, 0);
        // Both the position and the id are 1 for the second row.
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 0, 0);
        // Row 0 is the file that is unchecked by the end and so must be left after the delete.
        MediaFile kept = (MediaFile) list.getItemAtPosition(0);

        // recreate() destroys and rebuilds the activity, as a rotation does.
        MainActivity turned = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView restored = mediaList(turned);
        AppHost.waitFor(() -> restored.getCount() == 2);
        pickAction(turned, R.id.delete_button);
        // The non-archived query (false) returns exactly the one kept path after the delete.
        List<MediaFile> left = MediaFilesDAO.getMediaFilesWithMimeTypes(MediaUtils.documentsTypes, false);
        assertEquals(List.of(kept.filePath), left.stream().map(f -> f.filePath).collect(Collectors.toList()));
        AppHost.waitFor(() -> restored.getCount() == 1);
        assertEquals(kept.filePath, ((MediaFile) restored.getItemAtPosition(0)).filePath);
    }

    @Test
    public void theViewerShowsEachKindInItsViewAndPrintsAndSharesIt() throws Exception {
        // kinds and views share indexes: each file's viewer must show the view listed at the same
        // position.
        String[][] kinds = {{"scan.png", "image/png"}, {"note.m4a", "audio/mp4"}, {"clip.mp4", "video/mp4"},
                {"form.pdf", "application/pdf"}, {"chart.html", "text/html"}};
        int[] views = {R.id.image_view, R.id.audio_view, R.id.video_view, R.id.pdf_view, R.id.html_view};
        AttachmentViewerActivity[] viewers = new AttachmentViewerActivity[kinds.length];
        MediaFile[] files = new MediaFile[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            // Index 3 gets the real PDF so that the PDF engine can parse it; the others get plain
            // text.
            MediaFile file = files[i] = media(kinds[i][0], kinds[i][1], i == 3 ? PDF : "content");
            if (i == 0) {
                try (OutputStream out = new FileOutputStream(file.filePath)) {
                    // The image slot is overwritten with a real 40x30 PNG so that the viewer can
                    // decode it.
                    Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            Intent open = new Intent(app, AttachmentViewerActivity.class).putExtra(AttachmentViewerActivity.EXTRA_MEDIA_ID, file.mediafileId);
            viewers[i] = Robolectric.buildActivity(AttachmentViewerActivity.class, open).setup().visible().get();
            View shown = viewers[i].findViewById(views[i]);
            // Each viewer is checked as it opens, before the next one is built.
            AppHost.waitFor(() -> shown.getVisibility() == View.VISIBLE);
        }
        PDFLayoutView pdf = viewers[3].findViewById(R.id.pdf_view);
        // The PDF view loads the document asynchronously; it counts as ready once it reports one
        // page.
        AppHost.waitFor(() -> pdf.PDFGetDoc() != null && pdf.PDFGetDoc().GetPageCount() == 1);
        assertEquals("file://" + new File(QliqConnect.getAttachmentsDirectory(app), "chart.html"),
                shadowOf((WebView) viewers[4].findViewById(R.id.html_view)).getLastLoadedUrl());

        // The picture is printed, then sent in a new conversation.
        ImageView image = viewers[0].findViewById(R.id.image_view);
        waitAsTimePasses(() -> image.getDrawable() != null);
        // Granted before the share menu opens, so that the print and share paths are not stopped
        // by a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewers[0].findViewById(R.id.share_action).performClick();
        // Entry 4 of the share dialog is print, and entry 0 below sends the file in a new
        // conversation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        // The host has no print service: the job reaches the platform's print manager, which refuses it.
        assertEquals("Feature android.software.print not available", ShadowLog.getLogsForTag("PrintManager").get(0).msg);
        viewers[0].findViewById(R.id.share_action).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent share = shadowOf(viewers[0]).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), share.getComponent().getClassName());
        // The share intent carries the media ids as a list of strings, here just the image's.
        assertEquals(List.of(String.valueOf(files[0].mediafileId)), share.getStringArrayListExtra(ChatActivity.EXTRA_ATTACHMENTS_ID));
    }

    @Test
    public void audioRecordedFromTheChatGoesOutAsAnAudioAttachment() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity chat = chatWithBob();
        chat.findViewById(R.id.new_attach).performClick();
        ((ViewGroup) chat.findViewById(R.id.chat_attach_panel)).getChildAt(3).performClick();
        Intent record = shadowOf(chat).getNextStartedActivity();
        shadowOf(chat).receiveResult(record, Activity.RESULT_OK, recordAndSave(record));
        chat.findViewById(R.id.send).performClick();
        // The attachment row's url is filled in once the upload is done.
        AppHost.waitFor(() -> ChatMessageAttachmentDAO.getAttachments().size() == 1 && ChatMessageAttachmentDAO.getAttachments().get(0).url != null);
        assertEquals("audio/mp4", ChatMessageAttachmentDAO.getAttachments().get(0).mime);
    }

    @Test
    public void audioRecordedFromTheMediaPageIsKeptInTheLibraryOrSentInANewConversation() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.mViewPager.setCurrentItem(MainActivity.PAGE_MEDIA);
        shadowOf(Looper.getMainLooper()).idle();
        // This media button starts the audio recorder.
        main.findViewById(R.id.fab_media4).performClick();
        Intent record = shadowOf(main).getNextStartedActivity();
        Intent recorded = recordAndSave(record);
        shadowOf(main).receiveResult(record, Activity.RESULT_OK, recorded);
        List<MediaFile> audio = MediaFilesDAO.getMediaFilesWithMimeTypes(MediaUtils.audioTypes, false);
        assertEquals(1, audio.size());
        // Keeping the recording opens the viewer on the new library entry, with its id in the
        // extra.
        assertEquals(audio.get(0).mediafileId, shadowOf(main).getNextStartedActivity().getLongExtra(AttachmentViewerActivity.EXTRA_MEDIA_ID, 0));

        // putExtra changes the same intent that was delivered first, now with the send flag set.
        shadowOf(main).receiveResult(record, Activity.RESULT_OK, recorded.putExtra("attach_and_send", true));
        assertEquals("audio/mp4", sendToBob(shadowOf(main).getNextStartedActivity()).mime);
    }

    /** In the chat the intent opens, picks Bob through the To field and sends a note; returns the attachment once uploaded. */
    private ChatMessageAttachment sendToBob(Intent open) throws Exception {
        // Contacts sync after login, and picking Bob needs his user row.
        AppHost.waitFor(() -> QliqUserDAO.getUserWithId("1002") != null);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().visible().get();
        // What the screens before it started is still on record.
        shadowOf(app).clearNextStartedActivities();
        // The To field listens for typing 150 ms after it is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        ((EditText) chat.findViewById(R.id.chat_to_edit)).setText("Ng");
        ConversationsJobsTest.pickContact(chat, "Nguyen, Bob");
        AppHost.waitFor(() -> chat.findViewById(R.id.send).isEnabled());
        ((EditText) chat.findViewById(R.id.new_message)).setText("Please review");
        // Send is pressed only after the field enables it, since the attachment and recipient load
        // asynchronously.
        chat.findViewById(R.id.send).performClick();
        // The file is on the file server and the message is kept there for Bob, who is offline.
        AppHost.waitFor(() -> ChatMessageAttachmentDAO.getAttachments().size() == 1 && ChatMessageAttachmentDAO.getAttachments().get(0).url != null
                && ChatMessageDAO.getMessageWithUuid(ChatMessageAttachmentDAO.getAttachments().get(0).messageUuid).getDeliveryStatus() == 202);
        ChatMessageAttachment sent = ChatMessageAttachmentDAO.getAttachments().get(0);
        ChatMessage message = ChatMessageDAO.getMessageWithUuid(sent.messageUuid);
        // Recipient and text are joined into one string so that a failure shows both.
        assertEquals("1002 Please review", message.toUserId + " " + message.message);
        return sent;
    }

    /** Records in the recorder the intent starts, stops and saves; returns the recorder's result. */
    private Intent recordAndSave(Intent record) throws Exception {
        // The recorder gets a copy of the intent, leaving the chat's intent as the key for
        // receiveResult.
        AudioRecordActivity recorder = Robolectric.buildActivity(AudioRecordActivity.class, new Intent(record)).setup().get();
        recorder.findViewById(R.id.rd_start).performClick();
        assertEquals(app.getString(R.string.recording), ((TextView) recorder.findViewById(R.id.tv_status)).getText().toString());
        recorder.findViewById(R.id.rd_stop).performClick();
        // Stopping enables play, which shows that a recording was taken.
        assertTrue(recorder.findViewById(R.id.rd_play).isEnabled());
        recorder.onBackPressed();
        // Pressing back asks whether to save; the positive button saves and sets the result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent recorded = shadowOf(recorder).getResultIntent();
        // The result names the MIME type in its mime extra, and the file's path in its data URI.
        assertEquals("audio/mp4", recorded.getStringExtra("mime"));
        // The host's recorder writes nothing: the microphone's bytes stand in.
        Files.write(new File(recorded.getData().getPath()).toPath(), new byte[]{1, 2, 3});
        return recorded;
    }

    /** Picasso delivers its loads in batches, later: the clock runs while the test waits. */
    private static void waitAsTimePasses(BooleanSupplier condition) throws InterruptedException {
        AppHost.waitFor(() -> {
            // Each poll advances the main looper by 50 ms, so that delayed image loads can arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    private ChatActivity chatWithBob() throws InterruptedException {
        // The contacts come down after the login.
        AppHost.waitFor(() -> QliqUserDAO.getUserWithId("1002") != null);
        ArrayList<Object> bob = new ArrayList<>(List.of(QliqUserDAO.getUserWithId("1002")));
        // The chat intent takes the recipients as a list; here Bob is the only one.
        return Robolectric.buildActivity(ChatActivity.class, ChatActivity.createChatActivityIntent(app, bob)).setup().get();
    }

    /** A file in the media library, as the app keeps one it made itself (not encrypted). */
    private MediaFile media(String name, String mime, String content) throws Exception {
        // Written under the attachments directory, which is where the viewer and library look for
        // files.
        File file = new File(QliqConnect.getAttachmentsDirectory(app), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        MediaFile media = new MediaFile();
        media.filePath = file.getPath();
        media.mimeType = mime;
        media.encryptionKey = "";
        // Saving registers the file in the library table that the list and the DAO queries read.
        MediaFilesDAO.saveMediaFile(media);
        return media;
    }

    private static ListView mediaList(MainActivity main) {
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof MediaMainFragment) {
                // The media page's list is the feed_list of its first child fragment.
                return page.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.feed_list);
            }
        }
        // Fails when the media page has not been added yet.
        throw new AssertionError("no media page");
    }

    /** Picks an item of the contextual action bar, from its buttons or its overflow. */
    private static void pickAction(Activity activity, int id) {
        // Idling first lets the action mode lay out its bar before the search.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        // Breadth-first over the window: views grows as each group's children are appended.
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof ActionMenuView && view.getParent() instanceof ActionBarContextView) {
                ((ActionMenuView) view).getMenu().performIdentifierAction(id, 0);
                return;
            }
            if (view instanceof ViewGroup) {
                for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) views.add(((ViewGroup) view).getChildAt(c));
            }
        }
        throw new AssertionError("no contextual action bar");
    }
}
