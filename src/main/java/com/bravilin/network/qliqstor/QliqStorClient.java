/*
 * Sends query and update requests to a storage peer as JSON messages over SIP and tracks their
 * replies, with at most one request in flight at a time in mSentRequest. sendQuery and sendUpdate
 * build a descriptor and either send it at once or park it in a queue map: queries are keyed by
 * subject and updates by uuid. SIP delivery statuses arrive in onSipMessageStatusChanged, which
 * starts a 60 second response timer on 200. JSON responses arrive in onJsonMessageReceived, which
 * routes query pages and update results. Every path ends in finishing the request, which fires the
 * caller's callback and sends the next queued request, queries first.
 */
package com.bravilin.network.qliqstor;

import android.os.Handler;
import android.text.TextUtils;

import com.bravilin.models.common.JsonMessage;
import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.models.qliqconnect.MetaData;
import com.bravilin.models.qliqconnect.QliqUser;
import com.bravilin.pjsip.SipMessage;
import com.bravilin.pjsip.SipMessageStatusListener;
import com.bravilin.services.db.QliqStorDAO;
import com.bravilin.services.db.QliqUserDAO;
import com.bravilin.services.sip.JsonMessageListener;
import com.bravilin.sip.SipService;
import com.bravilin.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QliqStorClient implements SipMessageStatusListener, JsonMessageListener {
	
	private static final String TAG = "QliqStorClient";
	/**
	 * Response window in milliseconds: 60 * 1000 = 60000, so 60 seconds, restarted on each SIP 200
	 * and after each non-final query page.
	 */
	private static final long RESPONSE_TIMEOUT_INTERVAL = 60 * 1000;
	
	private static final String KEY_REQUEST = "request";
	private static final String KEY_REQUEST_ID = "requestId";
	private static final String KEY_QUERY = "query";
	private static final String KEY_DOLLAR_QUERY = "$query";
	private static final String KEY_DOLLAR_ORDER_BY = "$orderby";
	private static final String KEY_DOLLAR_GT = "$gt";
	private static final String KEY_LIMIT = "limit";

	private static final String KEY_METADATA_SEQ = "metadata.seq";
	
	private static final String KEY_RESULT = "result";
	private static final String KEY_ERROR = "error";
	private static final String KEY_ERROR_CODE = "code";
	private static final String KEY_ERROR_MESSAGE = "message";
	private static final String KEY_DATABASE_INFO = "databaseInfo";
	private static final String KEY_DATABASE_UUID = "databaseUuid";
	private static final String KEY_METADATA = "metadata";

	/**
	 * Static counter behind generateRequestId, so ids stay distinct across all client instances in
	 * the process; it is pre-incremented, so the first id uses 1.
	 */
	private static long mSeq = 0;
	
	private SipService mSip;
	/**
	 * The single request currently in flight; null means the next send goes out at once instead of
	 * being queued. Responses and SIP statuses are only acted on when they belong to this
	 * descriptor.
	 */
	private RequestDescriptor mSentRequest;
	/**
	 * Waiting queries keyed by subject; sendQuery refuses a subject that is already sent or
	 * queued, so each subject has at most one entry here.
	 */
	private HashMap<String, RequestDescriptor> mQueuedQueryRequests = new HashMap<String, RequestDescriptor>();
	/**
	 * Waiting updates keyed by object uuid, so a second update for the same uuid replaces the
	 * queued one while keeping its requestId.
	 */
	private HashMap<String, RequestDescriptor> mQeuedUpdateRequests = new HashMap<String, RequestDescriptor>();
	/**
	 * Built with the no-argument constructor, so it is tied to the Looper of the thread that
	 * creates the client, and the timeout runnable runs on that thread.
	 */
	private Handler mHandler = new Handler(); 
	private ResponseTimedOutRunnable mResponseTimedOutRunnable = new ResponseTimedOutRunnable();
	/**
	 * Database uuid from the latest query or update response, null when that response had no
	 * databaseInfo.
	 */
	private String mRecentDatabaseUuid;
	
	/**
	 * Per-request state carried from send to finish; it is also passed as SIP userData so that
	 * delivery statuses can be matched to the request in flight.
	 */
	private static class RequestDescriptor {
		
		RequestType requestType;
		RequestStatus status = RequestStatus.None;
		String userId;
		String requestId;
		/**
		 * Database uuid stored for this subject and peer when the request was built, compared
		 * against the uuid in each response.
		 */
		String databaseUuid;
		String uuid; // for update requests
		
		String json; // JSON encoded message to send
		/**
		 * A query completes when the received page number equals this value.
		 */
		int pageCount; // page count from the query result page response
		/**
		 * Last accepted page, starting at 0, so pages must arrive as 1, 2, 3 and so on, with no
		 * gaps or repeats.
		 */
		int previousPage; // previous query page number
		QliqStoreQueryCallback query; // query callback
		QliqStoreUpdateCallback update; // update callback
		String subject;
	}
	
	public enum RequestType {
		
		QueryRequestType,
		UpdateRequestType
	}
	
	/**
	 * Final status handed to the finish callbacks; Trying is set on creation and
	 * WaitingForResponseStatus once the SIP 200 arrives.
	 */
	public enum RequestStatus {
	
		None,
		Completed,
		InvalidResponse,
		CallbackError,
		RequestSendingFailedStatus,
		ResponseTimedOutStatus,
		ResponseErrorStatus,
		DatabaseUuidMismatchErrorStatus,
		RequestCancelledStatus,
		Trying,
		WaitingForResponseStatus
	}
	
	/**
	 * A single reusable instance, so removeCallbacks can cancel the pending timeout by identity.
	 */
	private class ResponseTimedOutRunnable implements Runnable {
		
		@Override
		public void run() {
			
			// The status check skips requests that never got a SIP 200 or that already finished,
			// since only scheduleResponseTimeOutTimerForRequest sets WaitingForResponseStatus.
			if (mSentRequest != null && mSentRequest.status == RequestStatus.WaitingForResponseStatus) {
				
				Log.e(TAG, "Response timed out for subject " + mSentRequest.subject + " for query type " + mSentRequest.requestType);
				
				mSentRequest.status = RequestStatus.ResponseTimedOutStatus;
				finishRequestAndDequeAnother(mSentRequest);
			}							
		}
	}

	public QliqStorClient(SipService sip) {
		
		mSip = sip;
		
		// Registers for response messages of both the query and update commands;
		// onJsonMessageReceived splits them by command.
		sip.addJsonMessageListener("response", KEY_QUERY, 
				"*", this);
		sip.addJsonMessageListener("response", "update", 
				"*", this);
	}

	public SipService getSip() {
		
		return mSip;
	}
	
	public boolean hasSentRequest(RequestType requestType, String subject) {
		
		// Compares against the in-flight request only; queued requests are covered by
		// hasQueuedRequest.
		return (mSentRequest != null && mSentRequest.requestType == requestType && 
				mSentRequest.subject.equals(subject));
	}
	
	public boolean hasQueuedRequest(RequestType requestType, String subject) {
		
		switch(requestType) {
		
			case QueryRequestType:{
				
				return mQueuedQueryRequests.containsKey(subject);
			}
			// Updates are keyed by uuid, not subject, so the subject check needs a scan of every
			// queued update.
			case UpdateRequestType: {
				
				for (RequestDescriptor request : mQeuedUpdateRequests.values()) {
					
					if (request.subject.equals(subject)) {
						
						return true;
					}
				}
				
				return false;
			}
			default: {
				
				return false;
			}
		}		
	}
	
	public boolean hasRequestInProgress(RequestType requestType, String subject) {
		
		return hasSentRequest(requestType, subject) || hasQueuedRequest(requestType, subject);
	}

	public String sendQuery(QliqUser qliqStor, String subject, QliqStoreQueryCallback callback,
			JSONObject queryFilter, int limit, long sinceSeq) {
				
		if (qliqStor == null) {
			
			Log.v(TAG, "Cannot send query: no QliqStor specified.");
			return "";		
		}
		
		// A duplicate for a subject returns an empty id before any descriptor is built, so the
		// callback passed here is never invoked.
		if (hasRequestInProgress(RequestType.QueryRequestType, subject)) {
			
			Log.v(TAG, "Already have an outstanding query for: " + subject);
			return "";
		}
		
		String requestId = generateRequestId();

		// A negative sinceSeq means resume from the seq stored for this subject and peer under
		// PULL; 0 or more is used as given, e.g. sinceSeq 0 asks for every record with
		// metadata.seq greater than 0.
		long lastSeq = (sinceSeq < 0) ? 
				QliqStorDAO.lastSubjectSeq(subject, qliqStor.qliqId, QliqStorDAO.SyncOperation.PULL) :
					sinceSeq;
		
		try {
			
			JSONObject gtObj = new JSONObject();
			gtObj.put(KEY_DOLLAR_GT, lastSeq);
			
			if (queryFilter == null) {
				
				queryFilter = new JSONObject();
			}
			
			// The caller's own filter object gains the metadata.seq condition, replacing any key
			// of that name it already had.
			queryFilter.put(KEY_METADATA_SEQ, gtObj);
			
			JSONObject orderBy = new JSONObject();
			orderBy.put(KEY_METADATA_SEQ, 1);
			
			// The resulting Data is {requestId, query: {$query: filter, $orderby: {metadata.seq:
			// 1}}, limit}, so results come back in ascending seq order; limit is omitted when it
			// is 0 or less.
			JSONObject querySelectJson = new JSONObject();
			querySelectJson.put(KEY_DOLLAR_QUERY, queryFilter);
			querySelectJson.put(KEY_DOLLAR_ORDER_BY, orderBy);
		
			JSONObject request = new JSONObject();
			request.put(KEY_REQUEST_ID, requestId);
			request.put(KEY_QUERY, querySelectJson);
			
			if (limit > 0) {
				
				request.put(KEY_LIMIT, limit);
			}
			
			String json = formatMessage(KEY_REQUEST, KEY_QUERY, 
					subject, request);
			
			RequestDescriptor requestDescriptor = new RequestDescriptor();
			requestDescriptor.requestType = RequestType.QueryRequestType;
			requestDescriptor.userId = qliqStor.qliqId;
			requestDescriptor.subject = subject;
			requestDescriptor.requestId = requestId;
			requestDescriptor.pageCount = 0;
			requestDescriptor.previousPage = 0;
			requestDescriptor.query = callback;
			requestDescriptor.status = RequestStatus.Trying;
			requestDescriptor.json = json;
			// Kept so that a response from a different database can be detected in
			// processDataServerQueryPage.
			requestDescriptor.databaseUuid = QliqStorDAO.lastSubjectDatabaseUuid(subject, qliqStor.qliqId, 
					QliqStorDAO.SyncOperation.PULL);
			
			// Anything in flight, of either type, forces queuing; the query is sent later when
			// finishRequestAndDequeAnother picks it.
			if (mSentRequest != null) {
			
				Log.v(TAG, "The query for " + subject + " has been queued");
				
				mQueuedQueryRequests.put(subject, requestDescriptor);
			} else {
			
				Log.v(TAG, "The query for " + subject + " has been sent");
				mSentRequest = requestDescriptor;
				// The descriptor rides along as userData so onSipMessageStatusChanged can tell
				// this message's statuses apart.
				mSip.sendMessage(requestDescriptor.userId, requestDescriptor.json, false, false, null, 
						ChatMessage.Priority.UNKNOWN, null, null, null, 0, null, this, requestDescriptor);
			}
			
			// The id is returned whether the query was sent or queued; an empty string means
			// nothing was created.
			return requestId;
			
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		return "";
	}
	
	public String sendUpdate(QliqUser qliqStor, JSONObject update, String uuid, String subject, 
			QliqStoreUpdateCallback callback, boolean responseRequired) {
				
		if (qliqStor == null) {
			
			Log.v(TAG, "Cannot send query: no QliqStor specified.");
			return "";
		}
		
		String requestId = "";
				
		// A queued update for the same uuid is replaced, and its requestId is reused so the id the
		// caller got earlier still names the pending write.
		RequestDescriptor queuedUpdateRequestDescriptor = mQeuedUpdateRequests.get(uuid);
		
		if (queuedUpdateRequestDescriptor != null) {
			
			Log.v(TAG,"There is already an existing update request for " + subject + " overwriting it");
			requestId = queuedUpdateRequestDescriptor.requestId;
		} else {
			
			requestId = generateRequestId();
		}
		
		JSONObject data = generateUpdateJson(update, uuid, requestId, responseRequired);
		
		String json = formatMessage(KEY_REQUEST, "update", 
				subject, data);
		
		RequestDescriptor requestDescriptor = new RequestDescriptor();
		requestDescriptor.requestType = RequestType.UpdateRequestType;
		requestDescriptor.userId = qliqStor.qliqId;
		requestDescriptor.subject = subject;
		requestDescriptor.uuid = uuid;
		requestDescriptor.requestId = requestId;
		requestDescriptor.update = callback;
		requestDescriptor.status = RequestStatus.Trying;
		requestDescriptor.json = json;
		requestDescriptor.databaseUuid = QliqStorDAO.lastSubjectDatabaseUuid(subject, 
				requestDescriptor.userId, QliqStorDAO.SyncOperation.PUSH);
		
		// Unlike sendQuery, there is no check against the in-flight request, so an update for a
		// uuid that is already sent is queued as a separate request.
		if (mSentRequest != null) {
		
			Log.v(TAG, "The update for " + subject + " uuid " + uuid + " has been queued");
			
			mQeuedUpdateRequests.put(uuid, requestDescriptor);
		} else {
		
			Log.v(TAG, "The update for " + subject + " uuid " + uuid + " has been sent");
			mSentRequest = requestDescriptor;
			
			// The SIP message id is derived from the object uuid, e.g. uuid abc gives qsp-abc.
			String messageId = "qsp-" + uuid;
			mSip.sendMessage(requestDescriptor.userId, requestDescriptor.json, true, false, messageId, 
					ChatMessage.Priority.UNKNOWN, null, null, null,	0, null, this, requestDescriptor);
		}
		
		return requestId;
	}
	
	private String generateRequestId() {
		
		// Produces ids like qscia-1-<current millis>; the counter keeps ids distinct even within
		// the same millisecond.
		return "qscia-" + String.valueOf(mSeq += 1) + "-" + String.valueOf(System.currentTimeMillis());
	}
	
	private JSONObject generateUpdateJson(JSONObject update, String uuid, String requestId, boolean responseRequired) {
		
		JSONObject json = null;
		
		// The condition matches the stored object by _id, written as the string
		// ObjectId("<uuid>").
		String objectId = "ObjectId(\"" + uuid + "\")";
		
		try {
			
			JSONObject condition = new JSONObject();
			condition.put("_id", objectId);
					
			JSONObject modifier = new JSONObject();
			modifier.put("$set", update);		
					
			// Data is {requestId, flags: upsert, condition, modifier: {$set: update}}, so the
			// given fields are set on the matching object; response_required is only written when
			// it is false.
			json = new JSONObject();			
			json.put(KEY_REQUEST_ID, requestId);
			json.put("flags", "upsert");
			json.put("condition", condition);
			json.put("modifier", modifier);
			
			if (!responseRequired) {
				
				json.put("response_required", false);
			}
		
		} catch (JSONException e) {
			
			e.printStackTrace();
			json = null;
		}
		
		return json;
	}
	
	/**
	 * Clears mSentRequest only when it is this request, so it also works for queued requests being
	 * cancelled. It removes the timeout only for the sent request and calls the callback, if any, for the request's
	 * type.
	 */
	private void finishRequest(RequestDescriptor request) {
		
		if (request != null) {
			
			if (mSentRequest == request) {
			
				mSentRequest = null;
				mHandler.removeCallbacks(mResponseTimedOutRunnable);
			}
			
			// Query callbacks are skipped when null; for updates, onUpdateFinished is called on
			// the stored callback directly.
			if (request.requestType == RequestType.QueryRequestType) {
				
				if (request.query != null) {
					request.query.onQueryFinished(request.userId, request.subject, request.requestId, 
							request.status);
				}
			} else if (request.requestType == RequestType.UpdateRequestType) {
				
				request.update.onUpdateFinished(request.userId, request.subject, request.requestId, 
						request.uuid, request.status);
			}
		}		
	}
	
	/**
	 * Finishing comes first so that mSentRequest is cleared before sendRequest runs; otherwise
	 * sendRequest would only log an error.
	 */
	private void finishRequestAndDequeAnother(RequestDescriptor sentRequest) {
		
		finishRequest(sentRequest);
		
		// The query queue is listed first, so waiting queries are always sent before waiting
		// updates; within one map the pick follows HashMap iteration order, not submission order.
		@SuppressWarnings("unchecked")
		HashMap<String, RequestDescriptor>[] arrayOfMaps = 
			new HashMap[2];
		arrayOfMaps[0] = mQueuedQueryRequests;		
		arrayOfMaps[1] = mQeuedUpdateRequests;
		
		boolean fetched = false;
		
		for (HashMap<String, RequestDescriptor> queue : arrayOfMaps) {
		
			if (fetched) {
				
				break;
			}
			
			for (Iterator<Map.Entry<String, RequestDescriptor>> it = queue.entrySet().iterator(); 
					it.hasNext();) {
				
				Map.Entry<String, RequestDescriptor> entry = it.next();
				RequestDescriptor request = entry.getValue();
				
				if (request != null) {
				
					// The entry is removed through the iterator before sending, so the descriptor
					// is never both queued and in flight.
					it.remove();
				
					sendRequest(request);
					fetched = true;
					// Only one request is dequeued per finish; the rest wait until this one
					// finishes in turn.
					break;
				}
			}
		}		
	}
	
	/**
	 * Makes a dequeued descriptor the in-flight request and sends it; if something is already in
	 * flight it only logs an error.
	 */
	private void sendRequest(RequestDescriptor request) {
		
		if (mSentRequest == null) {
			
			Log.v(TAG, "The queued request for " + request.subject + " of type " + request.requestType + 
					" has been sent");
			
			mSentRequest = request;
								
			boolean isUpdate = (request.requestType == RequestType.UpdateRequestType);			
			// The message id is built from uuid the same way as in sendUpdate, so a queued update
			// goes out with the same qsp- id it would have had if it had been sent directly.
			String messageId = "qsp-" + request.uuid;			
			mSip.sendMessage(request.userId, request.json, isUpdate, false, messageId, 
					ChatMessage.Priority.UNKNOWN, null, null, null,	0, null, this, request);
		} else {
			
			Log.e(TAG, "Trying to send a request while already have an outstanding one");
		}
	}
	
	/**
	 * Cancels are fire and forget: no listener and no descriptor are passed, so
	 * onSipMessageStatusChanged cannot match their statuses to any request.
	 */
	private void sendCancelRequest(RequestDescriptor request) {
		
		if (request != null) {
		
			Log.v(TAG, "The cancel for request for " + request.subject + " of type " + request.requestType + 
					" has been sent");
			
			try {
								
				JSONObject json = new JSONObject();
				json.put(KEY_REQUEST_ID, request.requestId);
			
				String jsonStr = formatMessage(KEY_REQUEST, "cancel", 
						request.subject, json);
				
				mSip.sendMessage(request.userId, jsonStr, false, false, null, ChatMessage.Priority.UNKNOWN, 
						null, null, null, 0, null, null, null);
				
			} catch (JSONException e) {
				
				e.printStackTrace();
			}		
		}
	}
	
	/**
	 * Wraps every outgoing request as {Message: {Type, Command, Subject, Data}}, e.g. Type request
	 * and Command query; returns null if any put fails.
	 */
	private static String formatMessage(String type, String command, String subject, Object data) {
		
		JSONObject msgObj = null;
		
		try {
		
			msgObj = new JSONObject();
			msgObj.put("Type", type);
			msgObj.put("Command", command);
			msgObj.put("Subject", subject);
			msgObj.put("Data", data);
			
			JSONObject outerObj = new JSONObject();
			outerObj.put("Message", msgObj);
			
			return outerObj.toString();
			
		} catch (JSONException e) {
		
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Removing before posting keeps a single pending timeout, so each query page pushes the 60
	 * second deadline back rather than stacking timers.
	 */
	private void scheduleResponseTimeOutTimerForRequest(RequestDescriptor request) {
		
		request.status = RequestStatus.WaitingForResponseStatus;
		
		mHandler.removeCallbacks(mResponseTimedOutRunnable);
		mHandler.postDelayed(mResponseTimedOutRunnable, RESPONSE_TIMEOUT_INTERVAL);		
	}

	@Override
	public void onJsonMessageReceived(JsonMessage jsonMessage, Map mapExtras) {

		if (jsonMessage.type.equals("response")) {
			
			// Responses from senders with no stored user record are dropped without touching the
			// in-flight request.
			QliqUser qliqStor = QliqUserDAO.getUserWithId(jsonMessage.fromQliqId);
			
			if (qliqStor != null) {
				
				if (jsonMessage.command.equals(KEY_QUERY)) {
					
					processDataServerQueryPage(jsonMessage.data, jsonMessage.subject, 
							qliqStor.qliqId);
				} else if (jsonMessage.command.equals("update")) {
					
					processDataServerUpdateResponse(jsonMessage.data, jsonMessage.subject, 
							qliqStor.qliqId);
				}
			}
		}
	}

	@Override
	public void onSipMessageStatusChanged(SipMessage sipMessage, 
			String statusText, int responseStatus, String mediaStatusText,
			int currentExpires, int totalExpires, int rowIdInSmDb) {
				
		// Only statuses for messages sent with a RequestDescriptor as userData are handled; cancel
		// messages and unrelated traffic stop here.
		if (sipMessage == null || !(sipMessage.userData instanceof RequestDescriptor)) {
			
			return;
		}
		
		RequestDescriptor request = (RequestDescriptor)sipMessage.userData;
		
		// Late statuses for a request that has already finished or been replaced are ignored.
		if (request != mSentRequest) {
			
			return;
		}
		
		// A 200 means the peer took the message, so the wait for the JSON response starts now.
		if (responseStatus == 200) {
			
			scheduleResponseTimeOutTimerForRequest(request);
		}
		
		// Any 2xx finishes an update as successful at once, without waiting for a JSON update
		// response. Example: 202 for an update succeeds without a timer, while 202 for a query
		// falls into the failure branch below, because only 200 counts for queries.
		if ((responseStatus / 100) == 2 && (request.requestType == RequestType.UpdateRequestType)) {
			
			processDataServerUpdateStatusChange(responseStatus, request.subject, request.userId);
		} else if (responseStatus != 200) {
			
			// Example: a 408 reports onQuerySendingFailed or onUpdateSendingFailed, then the
			// request finishes with RequestSendingFailedStatus and the next queued one is sent.
			switch(request.requestType) {
			
				case QueryRequestType: {
					
					if (request.query != null) {
						request.query.onQuerySendingFailed(request.userId, request.subject, request.requestId);
					}
					break;
				}
				case UpdateRequestType: {
					
					request.update.onUpdateSendingFailed(request.userId, request.subject, request.requestId, 
							request.uuid);
					break;
				}		
			}
			
			request.status = RequestStatus.RequestSendingFailedStatus;
			finishRequestAndDequeAnother(request);
		}		
	}
		
	private void processDataServerQueryPage(JSONObject response, String subject, String fromQliqId) {
		
		// Checks run in order: request id, database uuid, page count, page number, then the
		// callback; the first failure sets the status and finishes the query, and a valid
		// non-final page keeps it in flight.
		RequestDescriptor request = mSentRequest;
		
		if (request == null) {
			
			return;
		}
		
		if (request.requestType != RequestType.QueryRequestType) {
			
			Log.e(TAG, "The active request isn't of query type (type: " + request.requestType + ")");
			return;
		}
		
		try {
			
			// A missing requestId, pageCount, page or count throws JSONException, caught at the
			// end, which leaves the query in flight until a pending timeout, if any, finishes it.
			String requestId = response.getString(KEY_REQUEST_ID);
			int pageCount = response.getInt("pageCount");
			int page = response.getInt("page");
			int count = response.getInt("count");
			
			// A mismatched id, such as a late page of an earlier query, is ignored without
			// finishing the query or restarting the timer.
			if (TextUtils.isEmpty(requestId) || !requestId.equals(request.requestId)) {
				
				Log.e(TAG, "Received requestId doesn't match the sent one for " + subject + 
						" query, received: '" + requestId + "', sent: '" + request.requestId + "'");
				return;
			}
			
			JSONObject databaseInfoObj = response.optJSONObject(KEY_DATABASE_INFO);
			String databaseUuid =  (databaseInfoObj != null) ? databaseInfoObj.getString(KEY_DATABASE_UUID) : null;
			mRecentDatabaseUuid = databaseUuid;
			boolean shouldFinishRequest = false;
			
			// Check for DB mismatch
			if (!TextUtils.isEmpty(databaseUuid) && !databaseUuid.equals(request.databaseUuid)) {
				
				Log.e(TAG, "Database uuid doesn't match in response received from user: " + fromQliqId);
				// An empty uuid in the response skips this check, while a null stored uuid paired
				// with a non-empty response uuid counts as a mismatch.
				request.status = RequestStatus.DatabaseUuidMismatchErrorStatus;
				
				Log.v(TAG, "Resetting pull counter for subject " + subject + " and user " + fromQliqId);
				// The stored pull seq for this subject and peer becomes 0 and the new uuid is
				// recorded, so later queries are built against the new database.
				QliqStorDAO.setLastSubjectSeq(0, subject, fromQliqId, QliqStorDAO.SyncOperation.PULL, false);
				QliqStorDAO.setLastSubjectDatabaseUuid(databaseUuid, subject, fromQliqId, 
						QliqStorDAO.SyncOperation.PULL);
							
				shouldFinishRequest = true;
			}
			
			// Check for pageCount error
			if (!shouldFinishRequest && pageCount < 1) {
			
				Log.e(TAG, "Invalid response received from user: " + fromQliqId + ", pageCount: " + pageCount);	
				shouldFinishRequest = true;
				request.status = RequestStatus.InvalidResponse;
			} else if (!shouldFinishRequest) {
				
				// pageCount is taken from each page, so the final-page test below uses the latest
				// value.
				request.pageCount = pageCount;
			}
			
			// Check for invalid page number error
			if (!shouldFinishRequest &&
					(page < 1 || 
					page > pageCount ||
					page != (request.previousPage + 1))) {
				
				// Example: with pageCount 3 and previousPage 1, only page 2 is accepted; page 3 or
				// a repeated page 1 ends the query as InvalidResponse.
				Log.e(TAG, "Invalid response received from user: " + fromQliqId + ", pageCount: " + 
						pageCount + ", page: " + page + ", previous page: " + request.previousPage);
				shouldFinishRequest = true;
				request.status = RequestStatus.InvalidResponse;
			} else if (!shouldFinishRequest) {
				
				request.previousPage = page;
			}
			
			if (!shouldFinishRequest && request.query != null) {
				
				// A false return from onQueryPageReceived ends the query as CallbackError; with no
				// callback set, pages are still counted but the uuid is not stored.
				JSONArray results = response.getJSONArray("results");
				
				if (!request.query.onQueryPageReceived(fromQliqId, subject, request.requestId, results, page, pageCount, count)) {
					
					request.status = RequestStatus.CallbackError;
					shouldFinishRequest = true;
				} else {
					
					// Update databaseUuid
					if (!TextUtils.isEmpty(databaseUuid)) {
					
						// The uuid is stored only after the callback accepted the page.
						QliqStorDAO.setLastSubjectDatabaseUuid(databaseUuid, subject, fromQliqId, 
								QliqStorDAO.SyncOperation.PULL);
					}
				}				
			}
			
			if (!shouldFinishRequest) {
				
				// Example: with pageCount 3 the query completes on page 3, while pages 1 and 2
				// restart the 60 second timer instead.
				if (page == request.pageCount) {
					 
					request.status = RequestStatus.Completed;
					shouldFinishRequest = true;
				} else {
					
					scheduleResponseTimeOutTimerForRequest(request);
				}
			}
			
			if (shouldFinishRequest) {
				
				finishRequestAndDequeAnother(request);
			}
									
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	private void processDataServerUpdateResponse(JSONObject response, String subject, String fromQliqId) {
		
		// Handles the JSON reply to the in-flight update: it checks the request id and database
		// uuid, then reports success with the returned metadata or failure with the error code and
		// message.
		RequestDescriptor request = mSentRequest;
		
		if (request == null) {
			
			return;
		}
		
		if (request.requestType != RequestType.UpdateRequestType) {
			
			Log.e(TAG, "The active request isn't of update type");
			return;
		}
		
		// optString gives an empty string when the key is missing, so such a response is ignored
		// like a mismatched one.
		String requestId = response.optString(KEY_REQUEST_ID);
		
		if (TextUtils.isEmpty(requestId) || !requestId.equals(request.requestId)) {
			
			Log.e(TAG, "Received requestId doesn't match the sent one for " + subject + 
					" update, received: '" + requestId + "', sent: '" + request.requestId + "'");
			return;
		}
		
		JSONObject databaseInfoObj = response.optJSONObject(KEY_DATABASE_INFO);
		String databaseUuid =  (databaseInfoObj != null) ? databaseInfoObj.optString(KEY_DATABASE_UUID) : null;
		mRecentDatabaseUuid = databaseUuid;
		boolean shouldFinichRequest = false;
		
		// Unlike the query path, a mismatch here ends the request without resetting the stored seq
		// or recording the new uuid.
		if (!TextUtils.isEmpty(databaseUuid) && !databaseUuid.equals(request.databaseUuid)) {
			
			Log.e(TAG, "Database uuid doesn't match in response received from user: " + fromQliqId);
			
			request.status = RequestStatus.DatabaseUuidMismatchErrorStatus;
			shouldFinichRequest = true;
		}
		
		if (!shouldFinichRequest) {
			
			JSONObject result = response.optJSONObject(KEY_RESULT);
			JSONObject error = response.optJSONObject(KEY_ERROR);
			
			// Success needs a result and no error; anything else, including a response with
			// neither, goes to onUpdateFailed.
			if (result != null && error == null) {
			
				try {
					// If metadata, uuid or rev is missing, the exception is only printed, no
					// callback fires and the status stays as it was, but the request still
					// finishes below.
					JSONObject jsonMetaData = result.getJSONObject(KEY_METADATA);
					
					MetaData metaData = new MetaData();
					metaData.uuid = jsonMetaData.getString("uuid");
					metaData.rev = jsonMetaData.getString("rev");

					Log.v(TAG, "Received update response for requestId: " + request.requestId +
							", uuid: " + metaData.uuid + ", rev: " + metaData.rev);
					
					request.update.onUpdateSuccessful(fromQliqId, subject, requestId, metaData.uuid, metaData);
					request.status = RequestStatus.Completed;
					
					// Update databaseUuid
					if (!TextUtils.isEmpty(databaseUuid)) {
					
						QliqStorDAO.setLastSubjectDatabaseUuid(databaseUuid, subject, fromQliqId, 
								QliqStorDAO.SyncOperation.PUSH);
					}
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			} else {
				
				// code stays -1 and message stays null when the response carries no error object.
				int code = -1;
				String message = null; 
				
				if (error != null) {
					
					try {
						
						code = error.getInt(KEY_ERROR_CODE);
						message = error.getString(KEY_ERROR_MESSAGE);
					} catch (JSONException e) {
						
						e.printStackTrace();
						message = null;
					}
				}
				
				Log.v(TAG, "Received update error for requestId: " + request.requestId + " code: " + 
						code + ", message: " + message);
				request.update.onUpdateFailed(fromQliqId, subject, requestId, request.uuid, code, message);
				request.status = RequestStatus.ResponseErrorStatus;
			}
		}
		
		// Reached on every path past the id check, so a matching response always ends the update
		// and frees the slot for the next request.
		finishRequestAndDequeAnother(request);
	}
	
	private void processDataServerUpdateStatusChange(int responseStatus, String subject, String fromQliqId) {
		
		// Reached from a 2xx delivery status for an update, so success is reported from delivery
		// alone, with metadata holding only the uuid and no rev.
		RequestDescriptor request = mSentRequest;
		
		if (request == null) {
			
			return;
		}
		
		if (request.requestType != RequestType.UpdateRequestType) {
			
			Log.e(TAG, "The active request isn't of update type");
			return;
		}
				
		MetaData metaData = new MetaData();
		metaData.uuid = request.uuid;
		
		request.update.onUpdateSuccessful(fromQliqId, subject, request.requestId, metaData.uuid, metaData);
		request.status = RequestStatus.Completed;
		
		finishRequestAndDequeAnother(request);		
	}
	
	/**
	 * Queued requests for the subject get a cancel message and finish as RequestCancelledStatus.
	 * The sent request is finished with its current status and gets no cancel message, and the next
	 * queued request is then sent.
	 */
	public void cancelAllRequestsForSubject(String subject) {
		
		// Cancelled requests are collected first and finished after both maps are cleaned, so
		// callbacks never see them still queued.
		ArrayList<RequestDescriptor> cancelledRequests = new ArrayList<RequestDescriptor>();
		
		RequestDescriptor queryRequest = mQueuedQueryRequests.get(subject);
		
		if (queryRequest != null) {
	
			cancelledRequests.add(queryRequest);
			mQueuedQueryRequests.remove(subject);
		}
		
		// Iterator.remove lets matching updates be dropped while the map is being walked.
		for(Iterator<Map.Entry<String, RequestDescriptor>> it = mQeuedUpdateRequests.entrySet().iterator(); 
				it.hasNext();) {
			
			Map.Entry<String, RequestDescriptor> entry = it.next();
			RequestDescriptor request = entry.getValue();
			
			if (request.subject.equals(subject)) {
			
				cancelledRequests.add(request);
				it.remove();
			}
		}
		
		for (RequestDescriptor request : cancelledRequests) {
			
			sendCancelRequest(request);
			
			request.status = RequestStatus.RequestCancelledStatus;
			finishRequest(request);
		}
		
		// Example: an in-flight query still waiting for its pages finishes with
		// WaitingForResponseStatus.
		if (mSentRequest != null) {
			
			if (mSentRequest.subject.equals(subject)) {
				
				finishRequestAndDequeAnother(mSentRequest);
			}
		}		
	}
	
	/**
	 * Holds the value from the last response of either type, even one that caused a database
	 * mismatch.
	 */
	public String getRecentDatabaseUuid() {
		
		return mRecentDatabaseUuid;
	}	

}
