package com.bravilin.network.qliqstor;

import com.bravilin.services.db.QliqStorDAO;
import com.bravilin.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback for QliqStor query operations.
 * Extend this class for processing qliqStor data received in response to the query.
 *
 */
public abstract class QliqStoreQueryCallback {

    /**
     * Called when query has been successfully sent to qliqStor but no response data have been received.
     *
     * @param senderId The qliq user id who own the data;
     * @param receiverId The qliq user id who request the data;
     * @param queryId A GUID marking a single query on all it's paged requests;
     */
    public abstract void onQuerySent(String senderId, String receiverId, String queryId);

    /**
     * Called when sending of query to a qliqStor has failed.
     *
     * @param senderId The qliq user id who own the data;
     * @param receiverId The qliq user id who request the data;
     * @param queryId A GUID marking a single query on all it's paged requests;
     */
    public abstract void onQuerySendingFailed(String senderId, String receiverId, String queryId);

    /**
     * Called when an individual data item has been received by the application after decryption.
     * If e.g. data has been decrypted, but cannot be saved to the app db, "false" value
     * should bel returned indicating that the web service side should re-send the query later.
     *
     * @param senderId The qliq user id who own the data;
     * @param receiverId The qliq user id who request the data;
     * @param queryId A GUID marking a single query on all it's paged requests;
     * @param jsonObj JSON object with all the parameters of a report.
     * @return indicates if the query can be considered successful upon this result.
     * False means "cancel further data receipt", true means "proceed with further data".
     */
    public abstract boolean onQueryResultReceived(String senderId, String receiverId, String queryId, JSONObject jsonObj);

    /**
     * Notifies that query has been successfully completed.
     *
     * @param senderId The qliq user id who own the data;
     * @param receiverId The qliq user id who request the data;
     * @param queryId A GUID marking a single query on all it's paged requests;
     * @param result Final status of the query
    */
    public abstract void onQueryFinished(String senderId, String receiverId, String queryId,QliqStorClient.RequestStatus result);


    /**
     * Default page handler. It passes each JSON object item, in page order, to
     * onQueryResultReceived and skips items that are not objects. It stops at the first false and
     * returns false, leaving later items unprocessed. An empty page returns true.
     */
    public boolean onQueryPageReceived(String senderId, String receiverId, String queryId, JSONArray items,
                                       int currentPage, int pageCount, int totalRecordsCount) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject jsonObj = items.optJSONObject(i);
            if (jsonObj != null) {
                boolean result = onQueryResultReceived(senderId, receiverId, queryId, jsonObj);
                if (result) {
                    //store the sequence number from the metadata
                    try {
                        // The seq is stored only after the item was accepted, so a rejected item
                        // never advances the last PULL seq.
                        JSONObject metadata = jsonObj.getJSONObject("metadata");
                        long created = metadata.getLong("seq");
                        // A seq of 0 or less is not recorded.
                        if (created > 0) {
                            QliqStorDAO.setLastSubjectSeq(created,receiverId,senderId,QliqStorDAO.SyncOperation.PULL,true);
                        }
                    }
                    catch (JSONException e) {
                        // A missing metadata or seq only logs, and the item still counts as
                        // accepted.
                        Log.e("QliqStoreQueryCallback","metadata.seq not found in JSON");

                    }
                } else {
                    //return and don't process remaining individual items
                    return false;
                }
            }
        }
        return true;
    }

}
