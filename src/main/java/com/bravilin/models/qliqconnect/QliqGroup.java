/*
 * Models a group contact that can be a message recipient and a SIP contact. Identity for equals
 * and hashCode is the qliqId, and groups are ordered by acronym, then name. parseJson builds an
 * instance from a server JSON object. parseJsonAndSave builds on it and merges with the stored
 * copy through QliqGroupDAO: it keeps the stored key pair, saves the group, records the given
 * user's membership, stores or links the parent group, and sets up or removes the group's qliqStor
 * user through QliqUserDAO. SavingResult reports the parsed group and whether no stored copy
 * existed.
 */
package com.bravilin.models.qliqconnect;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.bravilin.models.sip.SipContact;
import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.utils.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class QliqGroup implements IRecipient, SipContact, Serializable, Comparable<QliqGroup> {
    private static final long serialVersionUID = 1L;
    private static final String TAG = QliqGroup.class.getSimpleName();

    public static final String STATUS_QLIQ_STOR    = "qliqstor";
    public static final String STATUS_QLIQ_DIRECT  = "qliqdirect";
    public static final String PART_EMAIL_QLIQ_STOR_NET = "@qliqstor.net";

    @SerializedName("qliq_id") public String      qliqId;
    @SerializedName("name") public String         name;
    @SerializedName("acronym") public String      acronym;
    public String address;
    public String city;
    public String state;
    public String zip;
    public String phone;
    public String fax;
    @SerializedName("sip_uri") public String      sipUri;
    /**
     * parseJson never reads either key; parseJsonAndSave copies both from the stored group with
     * the same qliqId, so a resave keeps them.
     */
    public String privateKey;
    public String publicKey;
    public String npi;
    public String taxonomyCode;
    public String accessType;
    public boolean openMembership, belongs;
    @SerializedName("can_broadcast")
    public boolean canBroadcast;
    @SerializedName("can_group_message")
    public boolean canMessage;
    public String parentQliqId;
    public boolean isDeleted;
    public boolean selected; // For UI contact selection only
    
    /** Creates an empty QliqGroup */
    public QliqGroup() {
    }
    
    /** Returns true if the group is empty */
    public boolean isEmpty() {
        // A group counts as empty when it has no qliqId, as with a freshly constructed instance;
        // an empty string counts too.
        return TextUtils.isEmpty(this.qliqId);
    }
    
    @Override
    public int compareTo(QliqGroup another) {
        // Acronyms decide first and names break ties, both ignoring case with null last. For
        // example, "ER"/"Cardio" vs "er"/"Burn" ties on the acronym, and the names put "Burn"
        // first. An acronym of "" (what parseJson stores when the key is missing) sorts before any
        // non-empty one, while a null acronym sorts after all.
        int result = QliqGroup.nullSafeStringComparator(this.acronym, another.acronym);
        if (result == 0) {
            result = QliqGroup.nullSafeStringComparator(this.name, another.name);
        }
        
        return result;
    }

    /**
     * Provides a null-safe way to compare Strings, ignoring case. It assumes that null is greater
     * (comes after) any other string.
     * @param s1 String One (can be null)
     * @param s2 String Two (can be null)
     * @return 0 if the Strings are equal or both are null, -1 if s1 comes before s2 or if only s2 is null, and 1 if s2 comes before s1.
     */    
    public static int nullSafeStringComparator(String s1, String s2) {
        // The XOR is true when exactly one side is null, so the null side is reported as the
        // greater.
        if (s1 == null ^ s2 == null) {
            return (s1 == null) ? 1 : -1;
        }
     
        if (s1 == null && s2 == null) {
            return 0;
        }
     
        // Both are non-null here. The value of compareToIgnoreCase passes through unchanged, so
        // only its sign is reliable; for example, "a" vs "c" gives -2.
        return s1.compareToIgnoreCase(s2);
    }

    @Override
    public String getDisplayName() {
        return name;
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

        QliqGroup other = (QliqGroup) object;
        // Identity rests on qliqId alone, so two instances with the same id and different names
        // are equal; the exact-class check keeps subclasses unequal to this class.
        return qliqId.equals(other.qliqId);
    }

    @Override
    public int hashCode() {
        return qliqId != null ? qliqId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return acronym + " \u2022 " + name;
    }

    @Override
    public SipContactType getSipContactType() {
        return SipContact.SipContactType.Group;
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
    public String getPrivateKey() {
        return privateKey;
    }

    @Override
    public String getPublicKey() {
        return publicKey;
    }

    public static QliqGroup parseJson(JSONObject json) {
        final QliqGroup qliqGroup;

        try {
            qliqGroup = new QliqGroup();
            // qliq_id and name use getString, so a missing key throws JSONException and the whole
            // parse returns null; the other text fields use optString and get an empty string when
            // absent.
            qliqGroup.qliqId = json.getString ("qliq_id");
            qliqGroup.name = json.getString("name");
            qliqGroup.acronym = json.optString("acronym");
            qliqGroup.address = json.optString("address");
            qliqGroup.city = json.optString("city");
            qliqGroup.state = json.optString("state");
            qliqGroup.zip = json.optString("zip");
            qliqGroup.phone = json.optString("phone");
            qliqGroup.fax = json.optString("fax");
            qliqGroup.sipUri = json.optString("sip_uri");
            qliqGroup.npi = json.optString("npi");
            qliqGroup.taxonomyCode = json.optString("taxonomy_code");
            qliqGroup.accessType = json.optString("access_type");
            // Flags are read as text and then parsed, so a JSON true or "true" in any case gives
            // true, while a missing key gives "" and so false.
            qliqGroup.openMembership = Boolean.parseBoolean(json.optString("open_membership"));
            qliqGroup.belongs = Boolean.parseBoolean(json.optString("belongs"));
            qliqGroup.canBroadcast = Boolean.parseBoolean(json.optString("can_broadcast"));
            qliqGroup.canMessage = Boolean.parseBoolean(json.optString("can_group_message"));

            JSONObject objParentGroup = json.optJSONObject("parent_group");
            if (objParentGroup != null) {
                // Inside parent_group, qliq_id is required; if it is absent the entire parse
                // fails, not just the parent link.
                qliqGroup.parentQliqId = objParentGroup.getString ("qliq_id");
            }
        }
        catch (JSONException exc) {
            return null;
        }

        return qliqGroup;
    }

    public static SavingResult parseJsonAndSave(JSONObject json, QliqUser user) {
        SavingResult result = new SavingResult();
        result.isNew = false;

        QliqGroup qliqGroup = parseJson(json);
        result.group = qliqGroup;

        if (qliqGroup != null) {
            QliqGroup existingQliqGroup = QliqGroupDAO.getGroupWithQliqId(qliqGroup.qliqId);
            if (existingQliqGroup != null) {
                // parseJson never sets the key pair, so it is taken from the stored group with the
                // same qliqId before this object is saved.
                qliqGroup.privateKey = existingQliqGroup.privateKey;
                qliqGroup.publicKey = existingQliqGroup.publicKey;
            }
            else {
                result.isNew = true;
            }

            // Add group to the database.
            if (QliqGroupDAO.saveGroup(qliqGroup)) {
                // Add the group membership.
                if (user != null) {
                    // Membership is added only after a successful save and only for a non-null
                    // user; a failure is logged, not reported in the result.
                    if (!QliqGroupDAO.addUser(user, qliqGroup)) {
                        Log.e(TAG, String.format ("Cant add user: %s to qliqGroup: %s", user, qliqGroup));
                    }
                }
            }
            else {
                Log.e(TAG, String.format ("Cant save qliqGroup: %s", qliqGroup));
            }

            // Save parent group if any.
            try {
                // The parent step runs even when the group save failed, and its own try keeps a
                // malformed parent_group from skipping the qliqStor step below.
                JSONObject objParentGroup = json.optJSONObject("parent_group");
                if (objParentGroup != null) {
                    String parentQliqId = objParentGroup.getString ("qliq_id");

                    QliqGroup parentGroup = QliqGroupDAO.getGroupWithQliqId(parentQliqId);
                    // An unknown parent is stored as a stub holding only qliq_id, name and
                    // acronym, all of them required. A parent that is already stored is reused as
                    // is, not updated from this JSON.
                    if (parentGroup == null) {
                        parentGroup = new QliqGroup();
                        parentGroup.qliqId = parentQliqId;
                        parentGroup.name = objParentGroup.getString("name");
                        parentGroup.acronym = objParentGroup.getString("acronym");

                        if (!QliqGroupDAO.saveGroup(parentGroup)) {
                            Log.e(TAG, String.format ("Cant save parent group: %s", parentGroup));
                            parentGroup = null;
                        }
                    }

                    if (parentGroup != null) {
                        if (user != null) {
                            if (!QliqGroupDAO.addUser(user, parentGroup)) {
                                Log.e(TAG, String.format("Cant add user: %s to parent group: %s", user, parentGroup));
                            }
                        }

                        // This repeats the id that parseJson already set, since both come from the
                        // same parent_group.qliq_id.
                        qliqGroup.parentQliqId = parentGroup.qliqId;
                    }
                }
            }
            catch (JSONException exc) {}

            // Set up or remove the qliqStor of the group.
            try {
                JSONObject objQliqStorInfo = json.optJSONObject("qliq_stor_info");
                if (objQliqStorInfo != null) {
                    // qliq_id and sip_uri are required; if either is missing, the JSONException
                    // skips both the assignment and the deletion, so this call makes no qliqStor
                    // change.
                    QliqUser qliqStor = new QliqUser();
                    qliqStor.qliqId = objQliqStorInfo.getString("qliq_id");
                    qliqStor.sipUri = objQliqStorInfo.getString("sip_uri");
                    qliqStor.email = objQliqStorInfo.optString("email");
                    if (TextUtils.isEmpty(qliqStor.email)) {
                        qliqStor.email = qliqStor.qliqId + PART_EMAIL_QLIQ_STOR_NET;
                    }
                    qliqStor.status = STATUS_QLIQ_STOR;

                    // Keep the public key already stored for this user.
                    QliqUser existingQliqUser = QliqUserDAO.getUserWithId(qliqStor.qliqId);
                    if (existingQliqUser != null) {
                        qliqStor.publicKey = existingQliqUser.publicKey;
                    }

                    // Add user to the database.
                    QliqUserDAO.saveUser(qliqStor);
                    // Assign the qliqStor to the group.
                    QliqGroupDAO.setQliqStorForGroup (qliqGroup, qliqStor);
                }
                else {
                    QliqGroupDAO.deleteQliqStorForGroup(qliqGroup);
                }
            }
            catch (JSONException exc) {}

        }

        return result;
    }

    /**
     * Outcome of parseJsonAndSave: group is null when parsing failed, and isNew is true only when
     * no stored group had the parsed qliqId.
     */
    public static class SavingResult {
        public boolean  isNew;
        public QliqGroup group;
    }
}
