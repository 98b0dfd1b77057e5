/*
 * Carries a recipient's name, initials array, avatar URL and a subject, with no behavior.
 */
package com.bravilin.models.qliqconnect;

import java.io.Serializable;

public class RecipientData implements Serializable {
    private static final long serialVersionUID = 7258303677863427162L;
    public String recipientName;
    public String[] recipientInitials;
    public String recipientAvatarUrl;
    public String subject;
}
