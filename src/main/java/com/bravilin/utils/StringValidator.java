package com.bravilin.utils;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks of user-typed e-mail addresses and phone numbers.
 */
public class StringValidator {

    public static boolean validateEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Digits only, so that the number can stand as the user part of an address, e.g.
     * "5551234567" but not "555-123-4567".
     */
    public static boolean validatePhone(String phone) {
        return !TextUtils.isEmpty(phone) && TextUtils.isDigitsOnly(phone);
    }
}
