package com.bravilin.ui.qliqconnect;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.bravilin.AppHost;
import com.bravilin.R;
import com.bravilin.backend.Backend;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.pjsip.SipPeer;
import com.bravilin.services.db.ChatMessageDAO;
import com.bravilin.services.db.QliqUserDAO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat jobs from the screens: the app is Alice (1001); Bob (1002) is a SIP client of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private static final String BOB = "1002";
    private SipPeer bob;

    @Before
    public void logIn() throws Exception {
        AppHost.start();
        Backend.state().users.get(BOB).pagerUser = true;
        bob = new SipPeer(BOB, "Bob#2024x");
        AppHost.logIn(AppHost.ALICE, AppHost.ALICE_PASSWORD);
        AppHost.waitFor(() -> QliqUserDAO.getUserWithId(BOB) != null);
    }

    @After
    public void logOut() throws Exception {
        bob.stop();
        java.nio.file.Files.copy(java.nio.file.Paths.get(com.bravilin.utils.LogUtils.getLogFile(ApplicationProvider.getApplicationContext()).filePath), java.nio.file.Paths.get("/tmp/h16b-app.log"), java.nio.file.StandardCopyOption.REPLACE_EXISTING); // DEBUG
        AppHost.stop();
    }

    @Test
    public void chatFromContactSendsUrgentWithAckToPagerUser() throws Exception {
        Activity contact = Robolectric.buildActivity(ContactDetailsActivity.class,
                ContactDetailsActivity.createStartActivityIntent(ApplicationProvider.getApplicationContext(), QliqUserDAO.getUserWithId(BOB), "")).setup().get();
        contact.findViewById(R.id.fab_new_conversation).performClick();
        ChatActivity chat = open(ChatActivity.class, shadowOf(contact).getNextStartedActivity());
        assertEquals(View.GONE, chat.findViewById(R.id.new_attach).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.pager_only_panel).getVisibility());

        ((EditText) chat.findViewById(R.id.new_message)).setText("Bed 4 needs you");
        chat.findViewById(R.id.tvUrgent).performClick();
        chat.findViewById(R.id.send).performClick();

        JSONObject data = new JSONObject(bob.nextText()).getJSONObject("Message").getJSONObject("Data");
        assertEquals("Bed 4 needs you", data.getString("text"));
        assertTrue(data.getBoolean("requiresAcknowledgement"));
        assertEquals(ChatMessage.Priority.URGENT.toString(), bob.header("X-priority"));
        assertEquals("5550109002", bob.header("X-send-pager"));
        AppHost.waitFor(() -> ChatMessageDAO.getMessageWithUuid(data.optString("messageId")).isDelivered());
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
