/*
 * Runs the app's start sequence under Robolectric as one JUnit method, for inspection rather than
 * assertions. After AppHost.start it resolves the launcher intent and loops: it builds the named
 * activity, advances the main looper five seconds, prints the window's view tree, and takes the
 * next intent that the screen or the application started. The last activity reached is drawn into
 * a bitmap and written as a PNG. main runs the same class through JUnitCore and turns the outcome
 * into an exit code.
 */
package com.bravilin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: starts the host (AppHost: the backend stand-in and what a device has), runs the manifest's LAUNCHER activity under
 * Robolectric with the app's own Application, follows the activities it starts, prints each
 * screen's view tree and writes a PNG of the last one. Not a test (surefire's default includes don't match its name).
 * Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        AppHost.start();
        android.content.Context app = ApplicationProvider.getApplicationContext();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("== application " + app.getClass().getName() + ", launcher " + intent.getComponent().getClassName());
        Activity activity = null;
        // At most five screens are opened even if each one starts another. A null intent from
        // nextActivity ends the walk sooner.
        for (int i = 0; intent != null && i < 5; i++) {
            Class<? extends Activity> cls;
            try {
                // A class named by an intent but not on the classpath ends the walk with a message
                // instead of failing the run. The last built activity is still captured.
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("== " + intent.getComponent().getClassName() + " is not in the build yet: stop");
                break;
            }
            // Passing the intent lets the activity read its extras. setup takes it through create,
            // start and resume and makes its window visible, so the decor view is laid out before
            // it is printed.
            activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
            // Advances the main looper's clock by five seconds and runs the tasks that fall due,
            // so work posted or delayed during start runs before the tree is printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            View root = activity.getWindow().getDecorView();
            System.out.println("== launched " + cls.getName() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
            print(root, "");
            // The next screen may have been started through the activity or through the
            // application context, so both queues are consulted.
            intent = nextActivity(activity, (Application) app);
        }
        if (activity != null) {
            View root = activity.getWindow().getDecorView();
            // Math.max(1, …) keeps createBitmap from getting a zero size when the decor view has
            // no layout.
            Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            // The launch.png system property overrides the output path. The default is relative to
            // the working directory.
            File out = new File(System.getProperty("launch.png", "target/screenshots/launcher.png"));
            // Creates the missing folders; its boolean result is not checked, so a failure shows
            // up when the stream opens.
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("== screenshot " + out.getAbsolutePath() + " (" + out.length() + " bytes)");
        }
    }

    /** The next activity of the app that was started; system screens (a permission request) are passed by. */
    static Intent nextActivity(Activity activity, Application app) {
        Intent next;
        // The activity's queue is drained first; the application's is read only when the
        // activity's is empty. An intent without a component, such as an implicit system request,
        // is dropped and the next one is taken. The method returns null once both queues are
        // empty.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null || (next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null) {
                return next;
            }
        }
        return null;
    }

    private static void print(View v, String indent) {
        // Each line holds the indent, the simple class name, "#name" when the id has a resource
        // entry, the quoted text of a non-empty TextView, the rectangle as [left,top
        // widthxheight], and a visibility note. Example: "  TextView #title "Inbox" [0,56
        // 411x48]".
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // getResourceEntryName throws for an id made at run time or absent from the
                // resources. Such a view is printed without a name.
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception ignored) {
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        Rect r = new Rect();
        // The rectangle is the part of the view visible in the window, not its full bounds, so
        // clipped views show smaller sizes.
        v.getGlobalVisibleRect(r);
        sb.append(" [").append(r.left).append(',').append(r.top).append(' ').append(r.width()).append('x').append(r.height()).append(']');
        if (v.getVisibility() != View.VISIBLE) {
            sb.append(v.getVisibility() == View.GONE ? " gone" : " invisible");
        }
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Each level of children adds two spaces of indent, so the printout mirrors the
                // tree's depth.
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }

    public static void main(String[] args) {
        // The exit status is 0 when the launch method passed and 1 otherwise.
        System.exit(JUnitCore.runClasses(LaunchApp.class).wasSuccessful() ? 0 : 1);
    }
}
