/*
 * Drives the fill-and-sign screens reached from share item 3 of the attachment viewer, logged in
 * with camera and storage permissions granted. Each test builds every screen itself with
 * Robolectric, takes the intent each one starts from its shadow and hands results back with
 * receiveResult. A scanned image goes through corner adjustment, filter and pages; a PDF goes
 * through preview, signer chooser and editor. Each path ends where the PDF engine refuses to
 * create or save. waitAsTimePasses advances the main looper while polling, because these screens
 * post their loads for later.
 */
package com.selretix.qliqsign;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.test.core.app.ApplicationProvider;

import com.bravilin.AppHost;
import com.bravilin.models.qliqconnect.UserFeatureInfo;
import com.bravilin.ui.qliqconnect.AttachmentViewerActivity;
import com.bravilin.ui.qliqconnect.ChooseContactsActivity;
import com.selretix.qliqsign.qsscan.PolygonView;
import com.selretix.qliqsign.qsscan.QSImageAdjustActivity;
import com.selretix.qliqsign.qsscan.QSImageFilterActivity;
import com.selretix.qliqsign.qsscan.QSPagesActivity;
import com.selretix.qliqsign.qsscan.QSPdfEditActivity;
import com.selretix.qliqsign.qsscan.QSPdfPreviewActivity;
import com.selretix.qliqsign.qsscan.QSScanActivity;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fill-and-sign jobs from the attachment viewer's share menu, logged in as a seed user of the
 * backend stand-in. No licence is activated, so the PDF engine refuses to create or save.
 */
@RunWith(RobolectricTestRunner.class)
public class QliqSignTest {
    /**
     * A minimal one-page PDF with a catalog, a page tree and one 612 by 792 page; it is written
     * and read as ISO-8859-1 so every character maps to one byte and the read-back compare is
     * exact.
     */
    private static final String PDF = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
            + "2 0 obj << /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 612 792] >> endobj\n"
            + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n";

    /**
     * Set in logIn after the host starts.
     */
    private Application app;

    @Before
    public void logIn() throws Exception {
        AppHost.start();
        app = ApplicationProvider.getApplicationContext();
        // Camera and storage are granted up front so no screen stops to ask.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.logIn(AppHost.ALICE, AppHost.ALICE_PASSWORD);
    }

    @After
    public void logOut() throws Exception {
        AppHost.stop();
    }

    /** Opens the file in the attachment viewer and picks share item 3 (Save as PDF / Fill and sign). */
    private Intent shareItem3(File file) throws InterruptedException {
        Intent intent = new Intent(app, AttachmentViewerActivity.class)
                .putExtra(AttachmentViewerActivity.EXTRA_ANDROID_MEDIA_PATH, file.getPath());
        // visible() gives the viewer a laid-out window; the share button only gets its listener
        // after loading, hence the wait.
        AttachmentViewerActivity viewer = Robolectric.buildActivity(AttachmentViewerActivity.class, intent).setup().visible().get();
        AppHost.waitFor(() -> viewer.findViewById(com.bravilin.R.id.share_action).hasOnClickListeners());
        // Earlier started activities are cleared so the intent taken below is the one the share
        // item starts, or null if none.
        shadowOf(app).clearNextStartedActivities();
        viewer.findViewById(com.bravilin.R.id.share_action).performClick();
        // Index 3 in the share dialog's item list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        return shadowOf(viewer).getNextStartedActivity();
    }

    /** A one-page PDF form, with the user's fill-and-sign feature on or off. */
    private File form(boolean fillAndSign) throws Exception {
        UserFeatureInfo features = UserFeatureInfo.load(app);
        // The flag is saved to the stored features before the file is shared.
        features.fill_and_sign = fillAndSign;
        features.save(app);
        // The same path is overwritten on each call.
        File pdf = new File(app.getFilesDir(), "form.pdf");
        Files.write(pdf.toPath(), PDF.getBytes("ISO-8859-1"));
        return pdf;
    }

    /** The screens post their loads for later: the clock runs while the test waits. */
    private static void waitAsTimePasses(BooleanSupplier condition) throws InterruptedException {
        AppHost.waitFor(() -> {
            // Each poll moves the main looper's clock 50 ms before checking.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    @Test
    public void scanOfAMediaImageGoesThroughCropFilterAndPagesAndStopsAtTheLicence() throws Exception {
        // A 400 by 300 dark grey picture with a white four-sided sheet at corners (60,40),
        // (340,60), (330,250) and (50,260).
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.DKGRAY);
        Path sheet = new Path();
        sheet.moveTo(60, 40);
        sheet.lineTo(340, 60);
        sheet.lineTo(330, 250);
        sheet.lineTo(50, 260);
        sheet.close();
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        canvas.drawPath(sheet, white);
        File image = new File(app.getFilesDir(), "media.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Intent scanIntent = shareItem3(image);
        QSScanActivity scan = Robolectric.buildActivity(QSScanActivity.class, scanIntent).setup().get();
        Intent adjustIntent = shadowOf(scan).getNextStartedActivity();
        QSImageAdjustActivity adjust = Robolectric.buildActivity(QSImageAdjustActivity.class, adjustIntent).setup().visible().get();
        PolygonView polygon = adjust.findViewById(R.id.polygonView);
        // The corner search runs as posted work, so the clock must advance until four points
        // exist.
        waitAsTimePasses(() -> polygon.getPoints().size() == 4);
        // the sheet's corners are found: the picture is shown at the view's scale
        float scale = adjust.findViewById(R.id.sourceImageView).getWidth() / 400f;
        // Corners are compared within 4 px: point 1's x against the right-top corner, point 2's y
        // against the lowest corner.
        assertEquals(340 * scale, polygon.getPoints().get(1).x, 4);
        assertEquals(260 * scale, polygon.getPoints().get(2).y, 4);

        adjust.findViewById(R.id.confirmBtn).performClick();
        // Confirming starts the filter screen after the crop completes, so the test waits for it.
        AppHost.waitFor(() -> shadowOf(adjust).peekNextStartedActivity() != null);
        Intent filterIntent = shadowOf(adjust).getNextStartedActivity();
        QSImageFilterActivity filter = Robolectric.buildActivity(QSImageFilterActivity.class, filterIntent).setup().visible().get();
        waitAsTimePasses(() -> filter.findViewById(R.id.textIndicator).isShown());
        filter.findViewById(R.id.photoItem).performClick();
        filter.findViewById(R.id.confirmBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        Bitmap page = android.graphics.BitmapFactory.decodeFile(shadowOf(filter).getResultIntent().getData().getPath());
        // The cropped page spans the sheet's extremes: 340 minus 60 is 280 wide, 260 minus 40 is
        // 220 tall.
        assertEquals(280, page.getWidth(), 4);
        assertEquals(220, page.getHeight(), 4);

        // Results are handed back in reverse order, filter to adjust then adjust to scan; scan
        // then starts the pages screen with one image.
        shadowOf(adjust).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        shadowOf(scan).receiveResult(adjustIntent, Activity.RESULT_OK, shadowOf(adjust).getResultIntent());
        Intent pagesIntent = shadowOf(scan).getNextStartedActivity();
        assertEquals(1, pagesIntent.getParcelableArrayListExtra("pageImages").size());
        QSPagesActivity pages = Robolectric.buildActivity(QSPagesActivity.class, pagesIntent).setup().visible().get();
        pages.findViewById(R.id.doneBtn).performClick();
        // Document creation runs off the main thread; the sleep and idle let it finish before the
        // checks.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // the engine refuses to create the document: no file, no preview
        assertFalse(new File(pages.getExternalFilesDir(null), "temp_document.pdf").exists());
        assertNull(shadowOf(pages).getNextStartedActivity());
    }

    @Test
    public void fillAndSignOfAPdfOpensThePreviewAndStopsAtTheLicence() throws Exception {
        File pdf = form(true);
        Intent previewIntent = shareItem3(pdf);
        QSPdfPreviewActivity preview = Robolectric.buildActivity(QSPdfPreviewActivity.class, previewIntent).setup().visible().get();
        preview.findViewById(R.id.signBtn).performClick();
        // Sign-me-only still opens the contact chooser; it is built without any choice and its
        // result handed back as-is.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(QliqSign.SIGN_ME_ONLY);
        Intent chooserIntent = shadowOf(preview).getNextStartedActivity();
        ChooseContactsActivity chooser = Robolectric.buildActivity(ChooseContactsActivity.class, chooserIntent).setup().get();
        shadowOf(preview).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Intent editIntent = shadowOf(preview).getNextStartedActivity();
        assertEquals(QSPdfEditActivity.class.getName(), editIntent.getComponent().getClassName());

        QSPdfEditActivity editor = Robolectric.buildActivity(QSPdfEditActivity.class, editIntent).setup().visible().get();
        // A scale below 1 shows the page has been laid out and fitted to the view.
        AppHost.waitFor(() -> ((com.radaee.reader.PDFLayoutView) editor.findViewById(R.id.pdf_view)).getScale() < 1);
        editor.findViewById(R.id.doneBtn).performClick();
        // the engine refuses to save: the document is unchanged when the app asks where to archive it
        assertEquals(PDF, new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1"));
        assertEquals(app.getString(com.bravilin.R.string.sign_save_doc),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void othersOnlyWithNoContactChosenLetsTheTextToolTapThePage() throws Exception {
        Intent previewIntent = shareItem3(form(true));
        QSPdfPreviewActivity preview = Robolectric.buildActivity(QSPdfPreviewActivity.class, previewIntent).setup().visible().get();
        preview.findViewById(R.id.signBtn).performClick();
        // Others-only with the chooser confirmed at once through edit_button, so no signer is
        // chosen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(QliqSign.SIGN_OTHERS_ONLY);
        Intent chooserIntent = shadowOf(preview).getNextStartedActivity();
        ChooseContactsActivity chooser = Robolectric.buildActivity(ChooseContactsActivity.class, chooserIntent).setup().visible().get();
        shadowOf(chooser).clickMenuItem(com.bravilin.R.id.edit_button);
        AppHost.waitFor(chooser::isFinishing);
        shadowOf(preview).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        QSPdfEditActivity editor = Robolectric.buildActivity(QSPdfEditActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().visible().get();
        com.radaee.reader.PDFLayoutView page = editor.findViewById(R.id.pdf_view);
        AppHost.waitFor(() -> page.getScale() < 1);

        editor.findViewById(R.id.textToolBtn).performClick();
        // A tap at (100,100): down and up 10 ms apart.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // with no signer chosen the tap places nothing: no text box opens and the editor stays
        assertFalse(editor.findViewById(R.id.accessoryView).isShown());
        assertFalse(editor.isFinishing());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void fillAndSignWithTheFeatureOffShowsNotActivated() throws Exception {
        // With the feature off, share item 3 starts no screen and a dialog with the not-activated
        // title shows instead.
        assertNull(shareItem3(form(false)));
        assertEquals(app.getString(com.bravilin.R.string.TitleNotActivated),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
