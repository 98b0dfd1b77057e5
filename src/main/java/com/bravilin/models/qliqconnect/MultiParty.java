/*
 * Models a group conversation as a messaging contact: its own id, SIP address and key pair, plus a
 * list of participants, each with an id and a role. Display names are not stored. On each call,
 * getParticipantsNames resolves every participant through the user DAO, drops ids with no stored
 * user, sorts the names and joins them. getDisplayName returns that joined string with a comma
 * delimiter. The add and remove helpers match participants by id and expect the list to be
 * present.
 */
package com.bravilin.models.qliqconnect;

import android.text.TextUtils;

import com.bravilin.models.sip.SipContact;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiParty implements IRecipient, SipContact {
    public static final String DELIMITER_DEF = ", ";
    public static final String DELIMITER_POINT_COMMA = "; ";

    public String qliqId;
    public String name;
    public ArrayList<Participant> participants;
    public boolean canMessage;
    public boolean isOwner;
    public String sipUri;
    public String publicKey;
    public String privateKey;

    @Override
    public SipContactType getSipContactType() {
        return SipContactType.MultiPartyChat;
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

    public static class Participant {
        public String qliqId;
        public String role;
    }

    /**
     * Sorting uses plain String order, so "Bob" comes before "alice". A null participant list
     * skips the lookups and joins no names.
     */
    public String getParticipantsNames(String delimiter){
        ArrayList<String> names = new ArrayList<>();
        if(participants != null){
            for (Participant participant :
                    participants) {
                QliqUser q =  QliqUserDAO.getUserWithId(participant.qliqId);
                if(q != null){
                    names.add(q.getDisplayName());
                }
            }
            Collections.sort(names);

        }

        return StringUtils.join(names,delimiter);
    }

    public String getParticipantsNames() {
        return getParticipantsNames(MultiParty.DELIMITER_DEF);
    }

    /**
     * Returns the first participant in list order that resolves to a stored user, not the first by
     * name. Returns null when none resolve.
     */
    public QliqUser getFirstParticipant(){
        if(participants != null){
            for (Participant participant :
                    participants) {
                QliqUser q =  QliqUserDAO.getUserWithId(participant.qliqId);
                if(q != null){
                    return  q;
                }
            }
        }
        return null;
    }

    @Override
    public String getDisplayName() {
        return getParticipantsNames();
    }

    public boolean containsParticipant(String qliqId) {
        return containsQliqId(participants, qliqId);
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a null id matches a participant whose id is
     * null.
     */
    public static boolean containsQliqId(List<Participant> qliqIds, String qliqId) {
        for (Participant participant : qliqIds) {
            if (TextUtils.equals(participant.qliqId, qliqId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skipping ids already present keeps each id at most once. The new participant gets no role.
     */
    public void addParticipant(String qliqId) {
        if (!containsParticipant(qliqId)) {
            Participant participant = new Participant();
            participant.qliqId = qliqId;
            participants.add(participant);
        }
    }

    /**
     * Removing inside the for-each works only because the loop breaks right after; continuing
     * would make the iterator throw ConcurrentModificationException. Only the first match is
     * removed.
     */
    public void removeParticipant(String qliqId) {
        for (Participant participant : participants) {
            if (TextUtils.equals(participant.qliqId, qliqId)) {
                participants.remove(participant);
                break;
            }
        }
    }
}
