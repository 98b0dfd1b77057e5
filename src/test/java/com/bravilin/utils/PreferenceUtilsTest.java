/*
 * Checks PreferenceUtils against the default SharedPreferences. setObject and getObject round-trip
 * a stored object under a key; storing null removes it, and a value not written by setObject reads
 * back as null rather than throwing. getStringSet hands back a changeable copy, so edits reach
 * storage only through putStringSet.
 */
package com.bravilin.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The last users of the lock screen and the on-call groups are stored objects; new members of a
 * group are a stored set that contact updates add to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferenceUtilsTest {
    private final Context context = ApplicationProvider.getApplicationContext();
    /**
     * The same default preferences PreferenceUtils is handed in the object tests; the string-set
     * tests pass the context instead.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void objectsReadBackUntilRemovedAndUnreadableIsNull() {
        ArrayList<String> users = new ArrayList<>(Arrays.asList("a@x.test", "b@x.test"));
        PreferenceUtils.setObject(prefs, users, "LAST_USERS");
        // The list read back must equal the one stored, element for element.
        assertEquals(users, PreferenceUtils.getObject(prefs, "LAST_USERS"));

        // Storing null clears the key, so the next read is null.
        PreferenceUtils.setObject(prefs, null, "LAST_USERS");
        assertNull(PreferenceUtils.getObject(prefs, "LAST_USERS"));

        // A plain string put under a key, not written by setObject, cannot be read as an object
        // and yields null.
        prefs.edit().putString("broken", "bm90IGFuIG9iamVjdA==").commit();
        assertNull(PreferenceUtils.getObject(prefs, "broken"));
    }

    @Test
    public void stringSetIsAChangeableCopy() {
        // A key never written gives an empty set, not null.
        Set<String> members = PreferenceUtils.getStringSet(context, "Group");
        assertTrue(members.isEmpty());
        members.add("q1");
        // Adding to the returned set left storage unchanged, so the set is a copy.
        assertTrue(PreferenceUtils.getStringSet(context, "Group").isEmpty());

        PreferenceUtils.putStringSet(context, "Group", members);
        // After putStringSet the stored set holds exactly the one added member.
        assertEquals(Collections.singleton("q1"), PreferenceUtils.getStringSet(context, "Group"));
    }
}
