package com.bravilin.sip.service;

import android.text.TextUtils;
import android.util.Base64;

/**
 * The signed-in user's web credentials: the user name (e-mail) and the password as the web
 * services take it, Base64 without line breaks.
 */
public class Credentials {
    private final String email;
    private final String passwordBase64;

    public Credentials(String email, String passwordBase64) {
        this.email = email;
        this.passwordBase64 = passwordBase64;
    }

    public String getEmail() {
        return email;
    }

    public String getPasswordBase64() {
        return passwordBase64;
    }

    /**
     * The password decoded from Base64, as QliqService decodes the stored one.
     */
    public String getPasswordPlain() {
        return new String(Base64.decode(passwordBase64, Base64.NO_WRAP));
    }

    /**
     * True when either the user name or the password is missing.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(email) || TextUtils.isEmpty(passwordBase64);
    }
}
