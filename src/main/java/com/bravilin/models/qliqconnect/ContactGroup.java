package com.bravilin.models.qliqconnect;

import java.io.Serializable;

/**
 * One row of the contact filters and group lists: a qliq group, a local list, an on-call group or
 * one of the fixed lists. It travels in intents and saved state, so it is Serializable.
 */
public class ContactGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum ContactGroupType {
        PendingInvitations,
        AllContacts,
        AndroidContacts,
        UserGroup,
        LocalList,
        OnCallGroup,
        QliqAllContactsGroup,
        QliqMembers
    }

    public String id;
    public String name;
    public String acronim;
    public ContactGroupType type;
    public int badgeCounter;

    /**
     * List adapters show the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
