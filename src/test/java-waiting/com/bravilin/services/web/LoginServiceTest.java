package com.bravilin.services.web;

import android.content.Context;
import android.util.Base64;

import androidx.test.core.app.ApplicationProvider;

import com.bravilin.backend.Backend;
import com.bravilin.models.qliqconnect.UserFeatureInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** LoginService against the backend stand-in, for a seeded user. */
@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        Backend.start();
    }

    private static LoginService.Result login(String password) throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        return new LoginService(context).login("alice@northside.test", Base64.encodeToString(password.getBytes(), Base64.NO_WRAP));
    }

    @Test
    public void rightPasswordGivesUserSipServerAndFeatures() throws Exception {
        LoginService.Result result = login("Alice#2024");
        assertEquals("1001", result.qliqId);
        assertEquals("Carter", result.user.lastName);
        assertEquals(Backend.sipPort(), result.sipServerInfo.port.intValue());
        assertTrue(UserFeatureInfo.load(ApplicationProvider.getApplicationContext()).oncall_groups);
    }

    @Test
    public void wrongPasswordGivesInvalidCredentials() throws Exception {
        try {
            login("Alice#2025");
            fail("logged in with a wrong password");
        } catch (QliqWebError e) {
            assertEquals(QliqWebError.INVALID_CREDENTIALS, e.getErrorCode());
        }
    }
}
