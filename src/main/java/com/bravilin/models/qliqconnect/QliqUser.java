/*
 * Models a user contact that works as a message recipient, a SIP contact and a chip in a
 * chip-input view. Identity is the qliqId alone for equals, hashCode and the chip id. The display
 * text, the label and the info all use the form last name, first name, credentials. toJson writes
 * the profile out. EstablishedPresenceStatus maps presence to numeric ids and API strings.
 * toQliqSignUser copies the profile into a QliqSignUser with the effective presence and initials.
 */
package com.bravilin.models.qliqconnect;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.pchmn.materialchips.model.ChipInterface;
import com.selretix.qliqsign.QliqSignUser;
import com.bravilin.models.sip.SipContact;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact that is also a recipient, a SIP contact and a ChipInterface item. Equality and hashing use
 * qliqId only.
 */
public class QliqUser extends Contact implements ChipInterface, IRecipient, SipContact, Serializable  {

    public enum EstablishedPresenceStatus {
        /**
         * Each status carries a numeric id, which toJson writes as presence_status, and an API
         * string, which getFromString and toQliqSignUser read back.
         */
        OFFLINE(0, "offline"), ONLINE(1, "online"), DO_NOT_DISTURB(2, "dnd"), AWAY(3, "away"), PAGER_USER(4, "pager_user");

        private int id;
        private String apiString;
        EstablishedPresenceStatus(int id, String apiString) { this.id = id; this.apiString = apiString; }
        public int getId() { return this.id; }
        /**
         * Linear lookup by id; an id outside 0 to 4 returns null.
         */
        public static EstablishedPresenceStatus fromId(int id) {
            for (EstablishedPresenceStatus type : EstablishedPresenceStatus.values()) {
                if (type.getId() == id) { return type; }
            } return null;
        }
        public static EstablishedPresenceStatus getFromString(String apiString) {
            // Unknown or null strings fall back to ONLINE; for example, "busy" gives ONLINE, while
            // "dnd" gives DO_NOT_DISTURB.
            EstablishedPresenceStatus presenceStatus = ONLINE;
            for (EstablishedPresenceStatus establishedPresenceStatus : values()) {
                if (establishedPresenceStatus.getApiString().equals(apiString)) {
                    presenceStatus = establishedPresenceStatus;
                    break;
                }
            }
            return presenceStatus;
        }
        public String getApiString() { return apiString; }
    }

    public String qliqId;
    public String sipUri;
    public String status;
    public String participantRole;
    public String credentials;
    public String simpleName;
    public String profession;
    public String nameDescription;
    public String npi;
    public String taxonomyCode;
    public EstablishedPresenceStatus establishedPresenceStatus;
    public String establishedPresenceMessage;
    public String establishedForwardingQliqId;
    public boolean isPagerUser;
    public String pagerInfo;
    public String publicKey;
    public boolean service;
    /** the shift on an oncall group this user might have */
    public transient OnCallGroup.OnCallShift shift;

    public QliqUser() {
        super();
    }

    @Override
    public String getDisplayName() {
        // Starts with the first name and adds "last, " in front only for a non-empty last name.
        // For example, Ann, Lee, MD gives "Lee, Ann MD", and Ann alone gives "Ann".
        StringBuilder sb = new StringBuilder();
        sb.append(getFirstName());
        if (!TextUtils.isEmpty(lastName)) sb.insert(0, lastName + ", ");
        if (!TextUtils.isEmpty(credentials)) {
            sb.append(" ");
            sb.append(credentials);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Yields the same text as getDisplayName: an empty last name adds nothing, so the length
        // check skips the comma.
        if (lastName != null) sb.append(lastName);
        if (sb.length() >0) sb.append(", ");
        sb.append(getFirstName());
        if (!TextUtils.isEmpty(credentials)) {
            sb.append(" ");
            sb.append(credentials);
        }
        return sb.toString();
    }

    public JSONObject toJson() {
        JSONObject objUser;

        try {
            objUser = new JSONObject();
            // Identity, email, SIP URI, both names and the pager and service fields are always
            // put; the other fields only when non-empty or set.
            objUser.put("qliq_id", qliqId);
            objUser.put("primary_email", email);
            objUser.put("sip_uri", sipUri);
            objUser.put("first_name", firstName);
            objUser.put("last_name", lastName);
            if (!TextUtils.isEmpty(middleName)) objUser.put("middle_name", middleName);
            if (!TextUtils.isEmpty(address)) objUser.put("address", address);
            if (!TextUtils.isEmpty(city)) objUser.put("city", city);
            if (!TextUtils.isEmpty(state)) objUser.put("state", state);
            if (!TextUtils.isEmpty(zip)) objUser.put("zip", zip);
            if (!TextUtils.isEmpty(mobile)) objUser.put("mobile", mobile);
            if (!TextUtils.isEmpty(phone)) objUser.put("phone", phone);
            if (!TextUtils.isEmpty(fax)) objUser.put("fax", fax);
            if (!TextUtils.isEmpty(profession)) objUser.put("profession", profession);
            if (!TextUtils.isEmpty(credentials)) objUser.put("credentials", credentials);
            if (!TextUtils.isEmpty(taxonomyCode)) objUser.put("taxonomy_code", taxonomyCode);
            if (!TextUtils.isEmpty(npi)) objUser.put("npi", npi);
            // Presence goes out as the numeric id, not the API string.
            if (this.establishedPresenceStatus != null ) objUser.put("presence_status", this.establishedPresenceStatus.getId());
            if (!TextUtils.isEmpty(establishedPresenceMessage)) objUser.put("presence_message", establishedPresenceMessage);
            if (!TextUtils.isEmpty(establishedForwardingQliqId)) objUser.put("forwarding_qliq_id", establishedForwardingQliqId);
            objUser.put("pager_info", pagerInfo);
            objUser.put("pager_user", isPagerUser);
            objUser.put("service", service);
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSONException yields null rather than a partial object.
            return null;
        }
        return objUser;
    }
    
    @Override
    public boolean equals(Object object) {
        // unusual case of identity.
        if (object == this) {
            return true;
        }

        // this handles null as well as a different class.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        QliqUser other = (QliqUser) object;
        // Equality rests on qliqId alone, so other profile fields may differ between equal users.
        return qliqId.equals(other.qliqId);
    }

    @Override
    public int hashCode() {
        // Hashes only qliqId, matching equals.
        return qliqId.hashCode();
    }

    @Override
    public Object getId() {
        // The chip id is the qliqId, matching equals.
        return qliqId;
    }

    @Override
    public String getLabel() {
        return getDisplayName();
    }

    @Override
    public String getInfo() {
        return toString();
    }

    @Override
    public Drawable getAvatarDrawable() {
        return null;
    }

    @Override
    public Uri getAvatarUri() {
        return null;
    }

    @Override
    public SipContactType getSipContactType() {
        return SipContact.SipContactType.User;
    }

    @Override
    public String getQliqId() {
        return qliqId;
    }

    @Override
    public String getSipUri() {
        return sipUri;
    }

    @Override
    public String getPublicKey() {
        return publicKey;
    }

    @Override
    public String getPrivateKey() {
        // A user here holds only a public key, so this is always null.
        return null;
    }

    public EstablishedPresenceStatus getPresenceStatus() {
        EstablishedPresenceStatus presenceStatus = establishedPresenceStatus;
        // isPagerUser overrides the stored status; for example, an ONLINE pager user reports
        // PAGER_USER.
        if (this.isPagerUser)
            presenceStatus = EstablishedPresenceStatus.PAGER_USER;

        return presenceStatus;
    }

    public QliqSignUser toQliqSignUser () {
        QliqSignUser user = new QliqSignUser();
        user.avatarUrl = avatarUrl;
        user.email = email;
        user.firstName = firstName;
        user.lastName = lastName;
        user.profession = profession;
        user.key = qliqId;
        // Without a presence status or isPagerUser, getPresenceStatus() returns null and so does the status.
        EstablishedPresenceStatus presenceStatus = getPresenceStatus();
        user.status = presenceStatus != null ? presenceStatus.getApiString() : null;
        // Initials take the upper-cased first letter of each non-empty name. For example, "ann"
        // and "lee" give "AL", one name gives one letter, and no names give "".
        user.initials = "";
        if (!TextUtils.isEmpty(firstName)) {
            user.initials = user.initials + firstName.substring(0, 1).toUpperCase();
        }
        if (!TextUtils.isEmpty(lastName)) {
            user.initials = user.initials + lastName.substring(0, 1).toUpperCase();
        }

        return user;
    }

}
