/*
 * Converts chat "participants-changed" events between a JSON string and a readable sentence.
 * formatParticipantsChangedEvent writes the JSON with the current user as originator, plus
 * optional added and removed id arrays and recipient ids. eventToString parses such a string and
 * builds text like "You added Ann, Bob to the conversation." Names are resolved through
 * QliqUserDAO: the current user becomes "You" or "you", and ids without a stored user become
 * "Unknown (id)".
 */
package com.bravilin.services.qliqconnect;

import android.text.TextUtils;

import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.services.db.QliqUserDAO;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Helper class to parse a chat-event JSON document and convert it to display text.
 */
public class ChatEventHelper {
    private static final String PARTICIPANTS_CHANGED_EVENT = "participants-changed";

    /**
     * Returns null for any eventType other than participants-changed. It also returns null when a
     * JSONException occurs, for example malformed text or a missing eventType key; that case is
     * logged at SEVERE.
     */
    public static String eventToString(String eventJsonString){
        String eventString = null;
        try {
            JSONObject jsonObject = (JSONObject) new JSONTokener(eventJsonString).nextValue();
            String eventType = jsonObject.getString("eventType");
            if(PARTICIPANTS_CHANGED_EVENT.equals(eventType)) {
                eventString = participantsChangedEventToString(jsonObject);
            }
        }catch(JSONException ex) {
            Logger.getLogger(ChatEventHelper.class.getName()).log(Level.SEVERE, null, ex);
        }

        return  eventString;
    }

    /**
     * Builds the subject, then the verb clauses. Example: added ["a"] and removed ["b"] give "You
     * added Ann", then " and removed Bob from the conversation.". If both arrays are missing or
     * empty, the result is only the originator's name.
     */
    private static String participantsChangedEventToString(JSONObject event) throws JSONException {
        StringBuilder sb = new StringBuilder();
        String originatorQliqId = event.getString("originatorQliqId");
        // The originator starts the sentence, so the current user is written as capitalised "You"
        // here. In the name lists it is lowercase "you".
        if(TextUtils.equals(originatorQliqId, QliqUserDAO.getMyUser().qliqId)) {
            sb.append("You");
        }else {
            QliqUser u = QliqUserDAO.getUserWithId(originatorQliqId);
            if(u != null) {
                sb.append(u.getDisplayName());
            }else {
                sb.append("Unknown (").append(originatorQliqId).append(")");
            }
        }

        // optJSONArray gives null when the key is absent or not an array; isEmpty treats null the
        // same as an empty array.
        JSONArray addedArray = event.optJSONArray("added");
        JSONArray removedArray = event.optJSONArray("removed");

        if(!isEmpty(addedArray)) {
            sb.append(" added ");
            sb.append(qliqIdArrayToNameString(addedArray));
            // The " to the conversation." ending is added only when nothing was removed. A
            // combined sentence ends once, with " from the conversation.".
            if(isEmpty(removedArray)){
                sb.append(" to the conversation.");
            }
        }

        if(!isEmpty(removedArray)) {
            if(!isEmpty(addedArray)) {
                sb.append(" and");
            }
            sb.append(" removed ");
            sb.append(qliqIdArrayToNameString(removedArray));
            sb.append(" from the conversation.");
        }

        return sb.toString();
    }

    /**
     * Joins names with ", " only, with no final "and". For example ["x", own id] becomes "Ann,
     * you". Any non-string element makes getString throw, which fails the whole eventToString
     * call.
     */
    private static String qliqIdArrayToNameString(JSONArray addedArray) throws JSONException {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < addedArray.length(); i++) {
            if(i > 0) {
                sb.append(", ");
            }
            String qliqId = addedArray.getString(i);
            if(TextUtils.equals(qliqId, QliqUserDAO.getMyUser().qliqId)) {
                sb.append("you");
            }else {
                sb.append(qliqIdToDisplayName(qliqId));
            }
        }
        return sb.toString();
    }

    private static String qliqIdToDisplayName(String qliqId) {
        QliqUser u = QliqUserDAO.getUserWithId(qliqId);
        if(u != null) {
            return u.getDisplayName();
        }
        return "Unknown (" + qliqId + ")";
    }

    private static boolean isEmpty(JSONArray array) {
        return (array == null || array.length() == 0);
    }

    /**
     * Null or empty lists and empty recipient strings are left out of the JSON. A JSONException is
     * swallowed and gives null. eventToString never reads the recipient_qliq_id_before and
     * recipient_qliq_id_after keys.
     */
    public static String formatParticipantsChangedEvent(List<String> added, List<String> removed, String recipientBefore, String recipientAfter) {
        String eventText = null;
        try {
            JSONObject object = new JSONObject();
            object.put("eventType", PARTICIPANTS_CHANGED_EVENT);
            object.put("originatorQliqId", QliqUserDAO.getMyUser().qliqId);

            if(added != null && added.size() > 0) {
                JSONArray array = new JSONArray();
                for(String qliqid : added) {
                    array.put(qliqid);
                }
                object.put("added", array);
            }

            if(removed != null && removed.size() > 0) {
                JSONArray array = new JSONArray();
                for(String qliqid : removed) {
                    array.put(qliqid);
                }
                object.put("removed", array);
            }

            if(!TextUtils.isEmpty(recipientBefore)) {
                object.put("recipient_qliq_id_before", recipientBefore);
            }

            if(!TextUtils.isEmpty(recipientAfter)) {
                object.put("recipient_qliq_id_after", recipientAfter);
            }

            eventText = object.toString();
        } catch (JSONException e) {
        }

        return eventText;
    }
}
