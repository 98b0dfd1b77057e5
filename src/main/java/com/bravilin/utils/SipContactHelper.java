package com.bravilin.utils;

import android.text.TextUtils;

import com.bravilin.QliqApplication;
import com.bravilin.models.qliqconnect.IRecipient;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.models.sip.SipContact;
import com.bravilin.services.db.MultiPartyDAO;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.db.SipContactDAO;

/**
 * Names and presence of SIP contacts looked up by qliq id.
 */
public class SipContactHelper {

    /**
     * The display name of the user, group or multiparty with this id, or "" when none is stored.
     */
    public static String getDisplayName(String qliqId) {
        IRecipient recipient = null;
        SipContact.SipContactType type = SipContactDAO.getTypeForQliqId(qliqId);
        if (type == SipContact.SipContactType.User) {
            recipient = QliqUserDAO.getUserWithId(qliqId);
        } else if (type == SipContact.SipContactType.Group) {
            recipient = QliqGroupDAO.getGroupWithQliqId(qliqId);
        } else if (type == SipContact.SipContactType.MultiPartyChat) {
            recipient = MultiPartyDAO.getMultiParty(qliqId);
        }
        return recipient != null ? recipient.getDisplayName() : "";
    }

    /**
     * The presence line of the user with this id, as StatusUtils words it, or null when there is
     * no such user, for example for a group or a chat with several members.
     */
    public static String getDisplayUserStatus(String qliqUserId) {
        if (TextUtils.isEmpty(qliqUserId)) {
            return null;
        }
        QliqUser user = QliqUserDAO.getUserWithId(qliqUserId);
        return user != null ? StatusUtils.getStatusText(QliqApplication.getApp(), user, true) : null;
    }
}
