/*
 * Checks the two login-name rules: validateEmail accepts only a full address with text after the
 * @, and validatePhone accepts only a run of digits. Each rejects the other's form and the empty
 * string.
 */
package com.bravilin.utils;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The login screen takes an e-mail address, or a phone number of digits that becomes one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringValidatorTest {

    @Test
    public void loginNameIsAnEmailOrADigitsOnlyPhone() {
        assertTrue(StringValidator.validateEmail("jane.doe@clinic.test"));
        assertFalse(StringValidator.validateEmail("jane.doe@"));
        // Digits alone are not an address.
        assertFalse(StringValidator.validateEmail("5551234567"));
        assertFalse(StringValidator.validateEmail(""));

        assertTrue(StringValidator.validatePhone("5551234567"));
        // Separators such as dashes fail; the phone must be digits only.
        assertFalse(StringValidator.validatePhone("555-123-4567"));
        assertFalse(StringValidator.validatePhone("jane.doe@clinic.test"));
        assertFalse(StringValidator.validatePhone(""));
    }
}
