/*
 * Checks under Robolectric that the package's launch intent opens MainActivity, that app_name has
 * its expected text, and that the running application object is the app's QliqApplication.
 */
package com.bravilin;

import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void manifestNamesTheLauncherAndResources() {
        Context ctx = ApplicationProvider.getApplicationContext();
        // getLaunchIntentForPackage resolves the activity that declares the MAIN and LAUNCHER
        // filter. Without one the result is null, and the next line ends the test with a
        // NullPointerException.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals("com.bravilin.MainActivity", launch.getComponent().getClassName());
        assertEquals("Bravilin Messaging", ctx.getString(R.string.app_name));
        assertTrue(ctx instanceof QliqApplication);
    }
}
