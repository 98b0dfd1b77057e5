package com.bravilin.network.qliqstor;

import com.bravilin.models.qliqconnect.MetaData;

/** Callback for QliqStor update operations.
 */
public interface QliqStoreUpdateCallback {

    /** Callback for update sending successfully started */
    void onUpdateSuccessful(String senderId, String requestId, String receiverId, String updateId, MetaData itemMetaData);

    /** Callback for qliqStor update sending error */
    void onUpdateFailed(String senderId, String requestId, String receiverId, String updateId, int errorNo, String errorDesc);

    /** Callback for update web service call has failed */
    void onUpdateSendingFailed(String senderId, String requestId, String receiverId, String updateId);

    /** Notifies that update has been successfully completed.
     * @param status Final status of the operation.
     */
    void onUpdateFinished(String senderId, String requestId, String receiverId, String updateId, QliqStorClient.RequestStatus status);
}
