/*
 * Robolectric tests that check the app's packaged resources still match what the code expects: the
 * theme the manifest gives an activity, the shape of format strings and plurals, the index order
 * of string and int arrays, and assets that the code opens by path. Every test reads these through
 * the one application context held in the field.
 */
package com.bravilin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.content.res.TypedArray;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Running under a plain Application reads the real manifest and resources without starting the
 * app's own Application class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets this field afresh.
     */
    private final Context ctx = ApplicationProvider.getApplicationContext();

    @Test
    public void screensGetTheirThemeFromTheManifest() throws Exception {
        // ChatActivity brings its own Toolbar, so its theme has no action bar; the app theme has one.
        int chatTheme = ctx.getPackageManager().getActivityInfo(
                new ComponentName(ctx, "com.bravilin.ui.qliqconnect.ChatActivity"), 0).theme;
        assertEquals(R.style.AppTheme_NoActionBar, chatTheme);
        ctx.setTheme(chatTheme);
        // Read after setTheme so both attributes resolve through the chat theme; index 0 is
        // colorPrimary and index 1 is windowActionBar, and the default of true makes a missing
        // attribute fail.
        TypedArray a = ctx.obtainStyledAttributes(new int[]{
                androidx.appcompat.R.attr.colorPrimary, androidx.appcompat.R.attr.windowActionBar});
        assertEquals(ctx.getColor(R.color.color_primary), a.getColor(0, 0));
        assertFalse(a.getBoolean(1, true));
        a.recycle();
    }

    @Test
    public void formatsMatchWhatTheCodeBuildsOnThem() {
        Resources res = ctx.getResources();
        // The unread badge span starts one character after the title.
        String badge = res.getString(R.string.page_title_format, "Locked", "12");
        // "Locked" is 6 characters, so the text from index 7 must be exactly "12": title, one
        // separator character, then the count.
        assertEquals("12", badge.substring("Locked".length() + 1));
        // AudioRecordActivity passes hours, total minutes, minutes in the hour, seconds, seconds in the minute.
        Object[] t3725 = {1L, 62L, 2L, 3725L, 5L};
        assertEquals("1:02:05", String.format(res.getString(R.string.durationformatlong), t3725));
        // 125 seconds gives 2 minutes and 5 seconds; the short format ignores the hours.
        assertEquals("2:05", String.format(res.getString(R.string.durationformatshort), 0L, 2L, 2L, 125L, 5L));
        assertTrue(res.getString(R.string.entered_pin_incorrectly, "3", "5 seconds").contains("5 seconds"));
        assertEquals("1 day", res.getQuantityString(R.plurals.count_days, 1, 1));
        assertEquals("7 days", res.getQuantityString(R.plurals.count_days, 7, 7));
        // Messages are compared with this text to spot a message still being sent.
        assertEquals("Sending...", res.getString(R.string.sending));
    }

    @Test
    public void arraysKeepTheIndexOrderTheCodeUses() {
        Resources res = ctx.getResources();
        String[] pdf = res.getStringArray(R.array.share_pdf_actions);
        // Entries are picked by position, so inserting one would move "Fill and sign" off 3 and
        // "Print" off 5.
        assertEquals(6, pdf.length);
        assertEquals("Fill and sign", pdf[3]);
        assertEquals("Print", pdf[5]);
        assertEquals("Save as PDF", res.getStringArray(R.array.share_actions)[3]);
        int[] quality = res.getIntArray(R.array.image_quality);
        // Values and titles are parallel arrays, with the highest quality, 100, last.
        assertEquals(res.getTextArray(R.array.image_quality_titles).length, quality.length);
        assertEquals(100, quality[quality.length - 1]);
        assertEquals(1, res.getStringArray(R.array.avatar_actions_only_create).length);
    }

    @Test
    public void assetsTheWebCallsAndSoundsOpen() throws Exception {
        ctx.getAssets().open("login_response.schema").close();
        ctx.getAssets().open("json-schema/services/get_group_contacts_request.schema").close();
        // MediaPlayer reads sounds through a file descriptor, which needs them stored uncompressed.
        try (AssetFileDescriptor fd = ctx.getAssets().openFd("qliqSounds/qliqchime_High.mp3")) {
            // openFd throws for a compressed asset, so reaching this shows the chime is stored
            // uncompressed and is not empty.
            assertTrue(fd.getLength() > 0);
        }
    }
}
