/*
 * Receives pjsua2 account callbacks and turns them into state on the shared Sip object and into
 * local broadcast intents. These callbacks cover registration changes, incoming pages, delivery
 * results of sent pages and NOTIFY events. Registration results drive recovery: a first 401
 * refreshes SIP credentials, and a 408 or a first 5xx while online asks the SIP service to
 * reconnect. Incoming pages either trigger a key pair download, when marked undecipherable, or go
 * to Sip.onMessageReceived with their X- headers. Status of sent pages is matched to SipMessage
 * objects through the Sip-owned mSentMessagesBySeq map, and NOTIFY X-Event parameters are parsed
 * with regexes into broadcasts.
 */
package com.bravilin.pjsip;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bravilin.QliqApplication;
import com.bravilin.services.sip.QliqConnect;
import com.bravilin.services.web.GetKeyPairService;
import com.bravilin.services.web.UpdateSipCredentialsService;
import com.bravilin.sip.api.SipUri;
import com.bravilin.sip.service.Credentials;
import com.bravilin.utils.Crypto;
import com.bravilin.utils.Log;
import com.bravilin.utils.MD5;
import com.bravilin.utils.NetworkActiviyIndicator;
import com.bravilin.utils.NetworkUtils;
import com.bravilin.utils.UnixTimestamp;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnInstantMessageStatusParam;
import org.pjsip.pjsua2.OnNotifyParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.QliqSip;
import org.pjsip.pjsua2.SWIGTYPE_p_void;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Keeps the config it was built with in cfg plus a few values that must survive between callbacks;
 * each callback first records SIP activity with the network activity indicator.
 */
class MyAccount extends Account {
    public AccountConfig cfg;

    /**
     * Status code of the previous registration callback, 0 before the first one, so onRegState can
     * tell a first 401 from a repeated one.
     */
    private int previousRegistrationStatusCode;
    /**
     * Pending count announced by the last reginfo NOTIFY; onMessageDumpFinished broadcasts only
     * while it is above zero and then clears it.
     */
    private int mPendingMessagesAndNotifiesCount;
    private Sip mSip;
    /**
     * Set when a 5xx restart was requested and cleared only by a later 200, so a run of 5xx
     * replies restarts SIP at most once.
     */
    private boolean mWasSipRestartedOn5xxError;

    MyAccount(Sip sip, AccountConfig config) {
        cfg = config;
        mSip = sip;
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        NetworkActiviyIndicator.getInstance().registerSipActivity();

        int statusCode = prm.getCode().swigValue();
        // A 200 whose expiration is -1 is not counted as registered.
        boolean registered = (statusCode == 200) && (prm.getExpiration() != -1);

        Context context = mSip.getContext();
        Log.i(Sip.TAG, "Reg state changed: " + registered);
        mSip.mIsRegistered = registered;
        if (registered) {
            mSip.mIsOfflineDueToConnectionLoss = false;
        }
        // The expected-message flag is cleared by any registration result; a failure is only
        // logged.
        if (mSip.mIsNewMessageExpected) {
            if (statusCode != 200) {
                Log.e(Sip.TAG, "There is a pending message because PUSH was received but registration failed with status: " + statusCode);
            }
            mSip.mIsNewMessageExpected = false;
        }

        boolean isRegistrationChangedBroadcastNeeded = true;
        // Set after a timeout, refreshed credentials or a 5xx error to reconnect
        boolean isOnlineNotificationNeeded = false;

        // Swapped before branching so the 401 check below compares with the previous callback's
        // status, not this one.
        int previousStatusCode = previousRegistrationStatusCode;
        previousRegistrationStatusCode = statusCode;

        if (statusCode == 200) {
            mWasSipRestartedOn5xxError = false;
        } else if (statusCode == 401) {
            // Consecutive 401 replies call the service once, e.g. 401, 401 runs it only for the
            // first, while 401, 200, 401 runs it twice.
            if (previousStatusCode != 401) {
                UpdateSipCredentialsService updateSipCredentials;
                try {
                    Log.e(Sip.TAG, "Got 401 SIP registration status, calling update_sip_credentials service");
                    updateSipCredentials = new UpdateSipCredentialsService(context);
                    // On success the reconnect below replaces the broadcast, so listeners are not
                    // told about this 401.
                    if (updateSipCredentials.execute()) {
                        isRegistrationChangedBroadcastNeeded = false;
                        isOnlineNotificationNeeded = true;
                    } else {
                        // Only error code 100 from the service logs the user out and erases saved
                        // credentials; any other failure is just logged.
                        if ((updateSipCredentials.getRequestResult() != null) && (updateSipCredentials.getRequestResult().errorCode == 100)) {
                            QliqConnect.logoutAndEraseSavedCredentials(context, null,
                                    "Logging out due to 'invalid credentials' error for update_sip_credentials");
                        }
                        Log.e(Sip.TAG, "Call to update_sip_credentials failed");
                    }
                } catch (Exception e) {
                    // Exceptions are swallowed so the callback still reaches the reconnect and
                    // broadcast steps below.
                    Log.e(Sip.TAG, "Exception while update_sip_credentials: " + e.toString());
                }
            }
        } else if (statusCode == 408) {
            Log.w(Sip.TAG, "Registering Timedout. Restarting SIP");
            // Unlike the credentials and 5xx paths, a 408 both asks for a reconnect and still
            // broadcasts the change.
            isOnlineNotificationNeeded = true;
        } else if (statusCode / 100 == 5) {
            // 5xx server error
            if (mWasSipRestartedOn5xxError) {
                Log.i(Sip.TAG, "Got " + statusCode + " error but already tried SIP restarted, doing nothing");
            } else if (!NetworkUtils.hasInternetConnection(context)) {
                Log.i(Sip.TAG, "Got " + statusCode + " error but we are offline, doing nothing");
            } else {
                Log.i(Sip.TAG, "Got " + statusCode + " error and we are online, restarting SIP");
                mWasSipRestartedOn5xxError = true;
                isOnlineNotificationNeeded = true;
                isRegistrationChangedBroadcastNeeded = false;
            }
        }

        // onConnectivityOnline on the SIP service is the one reconnect step shared by the 401, 408
        // and 5xx branches.
        if (isOnlineNotificationNeeded) {
            mSip.getSipService().onConnectivityOnline();
        }

        // context may be null, in which case nothing is broadcast; the intent carries the
        // registered flag and the raw status code.
        if (isRegistrationChangedBroadcastNeeded && (context != null)) {
            Intent intent = new Intent("com.bravilin.sip.service.REGISTRATION_CHANGED");
            intent.putExtra("registered", registered);
            intent.putExtra("status", statusCode);
            QliqApplication.sendLocalBroadcast(intent);
        }
    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
        NetworkActiviyIndicator.getInstance().registerSipActivity();
        mSip.mStatReceivedMessages++;

        String fromSipURI = SipUri.undecorateSipUri(prm.getFromUri());
        String toSipURI = SipUri.undecorateSipUri(prm.getToUri());
        String message = prm.getMsgBody();
        String contentType = prm.getContentType();
        // The raw packet is kept because the custom headers used below are read from it, not from
        // the param fields.
        String wholePacket = prm.getRdata().getWholeMsg();

        // Pages with the undecipherable MIME type never reach onMessageReceived; instead our own
        // key pair may be downloaded again so later pages can be read.
        if (TextUtils.equals(contentType, QliqSip.mimeTypeUndecipherable())) {
            Context context = mSip.getContext();
            String sourceXhash = null;
            // Group 1 is the X-hash value up to the next whitespace; the header must follow
            // whitespace, and it is compared with the MD5 of our public key string.
            Pattern p = Pattern.compile("\\sX-hash: ([^\\s]+)");
            Matcher m = p.matcher(wholePacket);
            if (m.find()) {
                sourceXhash = m.group(1);
            }

            // When the hash already equals the MD5 of our current public key, downloading the same
            // pair again cannot help.
            if (MD5.equals(sourceXhash, MD5.md5(Crypto.getInstance().publicKeyString()))) {
                Log.e(Sip.TAG, "Cannot decrypt message but xhash matches our value, there is no point in getting key pair");
                return;
            }

            // Hashes that an earlier download failed to match are skipped; a page without X-hash
            // always leads to a download.
            if (!TextUtils.isEmpty(sourceXhash)) {
                if (mSip.mStaleXhashes.contains(sourceXhash)) {
                    Log.e(Sip.TAG, "Cannot decrypt message to: " + toSipURI + " and xhash: " + sourceXhash +
                                    " is on stale xhashes list, there is no point in getting key pair");
                    return;
                }
            }

            Credentials credentials = mSip.getService().getCredentials();
            GetKeyPairService getKeyPair = new GetKeyPairService(context);
            try {
                // Crypto is read right after getKeyPair returns and its pair is passed to
                // mSip.setKeyPair for our own qliqId.
                getKeyPair.getKeyPair(credentials.getEmail(), credentials.getPasswordBase64(), mSip.getMyUser().qliqId);

                Crypto crypto = Crypto.getInstance();
                mSip.setKeyPair(mSip.getMyUser().qliqId, crypto.publicKeyString(), crypto.privateKeyString(), crypto.getPrivateKeyPassword());
                // check if we got correct key pair
                String myXhash = MD5.md5(Crypto.getInstance().publicKeyString());
                // A downloaded key that still doesn't match marks the hash stale, so later pages
                // carrying it return early above instead of downloading again.
                if (!TextUtils.isEmpty(sourceXhash) && !MD5.equals(sourceXhash, myXhash)) {
                    Log.e(Sip.TAG, "Downloaded key pair but xhash doesn't match one from message, adding it to list of stale xhahes");
                    mSip.mStaleXhashes.add(sourceXhash);
                }
            } catch (Exception e) {
                // Download failures are logged and the page is dropped.
                Log.e(Sip.TAG, "Cannot get self key pair: ", e);
            }
        } else {
            // X-sender replaces the user part of the From URI and keeps the '@' and domain, e.g.
            // From 'a@h' with X-sender 'b' becomes 'b@h'.
            String x_sender = headerValue("X-sender", wholePacket);
            if (!TextUtils.isEmpty(x_sender)) {
                String realFrom = x_sender + fromSipURI.substring(fromSipURI.indexOf('@'));
                Log.i(Sip.TAG, "Changing from URI, original: " + fromSipURI + ", impersonated: " + realFrom);
                fromSipURI = realFrom;
            }
            String fromQliqId = Sip.qliqIdFromSipUri(fromSipURI);
            String toQliqId = Sip.qliqIdFromSipUri(toSipURI);
            // The parsed X- headers, including X-sender, are passed along with the page.
            mSip.onMessageReceived(fromQliqId, toQliqId, message, contentType, getExtraHeaders(wholePacket));
        }
    }

    /**
     * Finds the first header named exactly headerName, case-sensitively; the leading CRLF in the
     * search keeps the start line and longer names ending the same way out. The char after the
     * colon, normally a space, is dropped and the value ends at the next CRLF, so 'Call-ID: abc'
     * yields 'abc'; null when absent.
     */
    private String headerValue(String headerName, String allMessageText) {
        String headerSearch = "\r\n" + headerName + ":";
        int idx = allMessageText.indexOf(headerSearch);
        if (idx > -1) {
            String firstPart = allMessageText.substring(idx + headerSearch.length());
            int endIdx = firstPart.indexOf("\r\n");
            return firstPart.substring(1, endIdx);
        } else {
            return null;
        }
    }

    // Collects all custom "X-" header fields of the message
    private HashMap<String, String> getExtraHeaders(String message){
        HashMap<String, String> map = new HashMap<String, String>();

        // Each match starts at the CRLF before 'X-'; the name runs to the first ':' and the value
        // from two chars later to the next CRLF, e.g. '\r\nX-a: 1\r\n' maps X-a to 1. A later
        // header with the same name overwrites an earlier one.
        int idx = message.indexOf("\r\nX-");
        while(idx != -1){
            try{
                int delimiterPos = message.indexOf(":", idx);
                map.put(message.substring(idx+2, delimiterPos), message.substring(delimiterPos + 2, message.indexOf("\r\n", delimiterPos)));
            } catch (Exception ex){
                // A malformed header is logged and skipped; the index still advances below, so the
                // loop ends.
                Log.e(Sip.TAG, "Cannot parse message for extra headers", ex);
            }
            // Searching from idx + 4 moves past the current '\r\nX-' so the same match is not
            // found again.
            idx = message.indexOf("\r\nX-", idx + 4);
        }
        return map;
    }

    @Override
    public void onInstantMessageStatus(OnInstantMessageStatusParam prm) {
        NetworkActiviyIndicator.getInstance().registerSipActivity();

        // Call-ID is used only in the log line; the message itself is found by the user-data key
        // below.
        String x_callId = headerValue("Call-ID", prm.getRdata().getWholeMsg());
        String toSipURI = SipUri.undecorateSipUri(prm.getToUri());
        String toQliqId = Sip.qliqIdFromSipUri(toSipURI);
        int status = prm.getCodeWithoutValidation();

        // The native user-data pointer value is used as a number; a sent message is found only if
        // it was stored in mSentMessagesBySeq under that same value.
        long userData = SWIGTYPE_p_void.getCPtr(prm.getUserData());

        Log.d(Sip.TAG, "on_pager_status2: callId: " + x_callId + ", status: " + status);

        if (!TextUtils.isEmpty(toQliqId)) {
            SipMessage msg;
            // mSentMessagesBySeq is locked on itself for every access in this class.
            synchronized (mSip.mSentMessagesBySeq) { msg = mSip.mSentMessagesBySeq.get(userData); }
            if (msg != null) {
                onSipMessageStatus(msg, status);
            } else {
                Log.e(Sip.TAG, "on_pager_status cannot find sent message by seq: " + userData);
            }
        } else {
            Log.e(Sip.TAG, "on_pager_status cannot find to buddy");
        }
    }

    void onSipMessageStatus(SipMessage msg, int status) {
        // Removing first means a message gets at most one status through onInstantMessageStatus; a
        // later status for the same seq is logged as not found.
        synchronized (mSip.mSentMessagesBySeq) { mSip.mSentMessagesBySeq.remove(Long.valueOf(msg.seq)); }

        // An undecipherable reply is not passed to the listener; the message is queued for resend
        // to the same recipient instead.
        if (status == pjsip_status_code.PJSIP_SC_UNDECIPHERABLE.swigValue()) {
            mSip.scheduleMessageResend(msg, msg.toQliqId);
            return;
        }

        if (msg.listener != null) {
            // Only callId and status are known here, so statusText is null and all counts are 0.
            msg.listener.onSipMessageStatusChanged(msg, msg.callId, status, null, 0, 0, 0);
        } else {
            Log.d(Sip.TAG, "on_pager_status msg listener is null");
        }
    }

    @Override
    public void onNotify(OnNotifyParam prm) {
        NetworkActiviyIndicator.getInstance().registerSipActivity();

        mSip.mStatReceivedNotifies++;

        // Parameters come from the X-Event header, whose leading number is the status, e.g.
        // 'X-Event: 200;id=opened;by=x; at=5' gives status 200 and id 'opened'.
        String wholePacket = prm.getRdata().getWholeMsg();
        String xEvent = headerValue("X-Event", wholePacket);
        // A ';' is appended so the last parameter is closed by ';' too, which every lazy '(.+?);'
        // pattern below needs.
        String allMessageText = xEvent + ";";
        String x_callId = headerValue("Call-ID", wholePacket);
        Pattern statusPattern = Pattern.compile("X-Event: (\\d+);");
        Matcher statusMatcher = statusPattern.matcher(wholePacket);

        boolean countMessage = false;
        int status = 0;

        if (statusMatcher.find()) {
            // status stays 0 when X-Event has no leading number.
            status = Integer.valueOf(statusMatcher.group(1));
        }

        Log.i(Sip.TAG, "SIP notify: xevent: " + allMessageText + "; callId: " + x_callId + ", status: " + status);

        // The lazy match stops at the first ';', so id is a single parameter value; without an id
        // nothing below runs.
        Matcher matcher = Pattern.compile("id=(.+?);").matcher(allMessageText);
        if (matcher.find()) {
            String id = matcher.group(1);

            if ("m-status".equals(id)) {
                String x_deliveredTo = null;
                int x_callCountRecipients = 0;
                int x_callCountDelivered = 0;
                int x_deliveredAt = 0;
                String action = null;
                boolean hasX_callCountDelivered = false;

                // delivered-to, rcount and dcount are read in a chain: rcount only after
                // delivered-to, dcount only after rcount, and only a found dcount makes the event
                // usable here.
                matcher = Pattern.compile("delivered-to=(.+?);").matcher(allMessageText);
                if (matcher.find()) {
                    x_deliveredTo = matcher.group(1);
                    Matcher x_callCountRecipientsMatcher = Pattern.compile("rcount=(\\d+);").matcher(allMessageText);
                    if (x_callCountRecipientsMatcher.find()) {
                        x_callCountRecipients = Integer.parseInt(x_callCountRecipientsMatcher.group(1));
                        Matcher x_callCountDeliveredMatcher = Pattern.compile("dcount=(\\d+);").matcher(allMessageText);
                        if (x_callCountDeliveredMatcher.find()) {
                            x_callCountDelivered = Integer.parseInt(x_callCountDeliveredMatcher.group(1));
                            hasX_callCountDelivered = true;
                        }
                    }
                }
                // delivered-at is read on its own, whatever the chain above found.
                Matcher x_deliveredAtMatcher = Pattern.compile("delivered-at=(.+?);").matcher(allMessageText);
                if (x_deliveredAtMatcher.find()) {
                    x_deliveredAt = Integer.parseInt(x_deliveredAtMatcher.group(1));
                }
                // Without dcount the event is still broadcast when the status isn't 2xx and
                // callId, a positive status and delivered-to are all present; a 2xx without dcount
                // is dropped.
                if (!hasX_callCountDelivered && ((status / 100) != 2)) {
                    hasX_callCountDelivered = !TextUtils.isEmpty(x_callId) && (status > 0) && !TextUtils.isEmpty(x_deliveredTo);
                }

                if (hasX_callCountDelivered) {
                    action = "com.bravilin.sip.service.PENDING_MESSAGE_STATUS_CHANGED";

                    Intent intent = new Intent(action);
                    intent.putExtra(SipMessage.FIELD_CALL_ID, x_callId);
                    intent.putExtra(SipMessage.FIELD_STATUS, status);

                    // Delivery extras are added only with a delivered-to value; missing counts
                    // stay 0.
                    if (!TextUtils.isEmpty(x_deliveredTo)) {
                        intent.putExtra(SipMessage.FIELD_DELIVERED_TO_QLIQ_ID, x_deliveredTo);
                        intent.putExtra(SipMessage.FIELD_DELIVERED_TO_COUNT, x_callCountDelivered);
                        intent.putExtra(SipMessage.FIELD_TOTAL_RECIPIENT_COUNT, x_callCountRecipients);
                        intent.putExtra(SipMessage.FIELD_DELIVERED_AT, x_deliveredAt);
                    }
                    QliqApplication.sendLocalBroadcast(intent);
                } else {
                    Log.e(Sip.TAG, "fail to process \"m-status\"");
                }
                countMessage = true;
            } else if ("recipient-status".equals(id)) {
                String x_recipientId = null;
                String x_recipientStatus = null;
                int x_recipientStatusCode = 0;
                int x_totalRecipientsCount = 0;

                Matcher x_recipientIdMatcher = Pattern.compile("recipient-id=(.+?);").matcher(allMessageText);
                if (x_recipientIdMatcher.find()) {
                    x_recipientId = x_recipientIdMatcher.group(1);
                }
                // The leading space in this and the next patterns means each name must follow a
                // space in the header, so a parameter written right after ';' with no space is not
                // found.
                Matcher x_recipientStatusMatcher = Pattern.compile(" status=(.+?);").matcher(allMessageText);
                if (x_recipientStatusMatcher.find()) {
                    x_recipientStatus = x_recipientStatusMatcher.group(1);
                }
                Matcher x_recipientStatusCodeMatcher = Pattern.compile(" status-code=(\\d+?);").matcher(allMessageText);
                if (x_recipientStatusCodeMatcher.find()) {
                    x_recipientStatusCode = Integer.parseInt(x_recipientStatusCodeMatcher.group(1));
                }
                Matcher x_totalRecipientsCountMatcher = Pattern.compile(" rcount=(\\d+?);").matcher(allMessageText);
                if (x_totalRecipientsCountMatcher.find()) {
                    x_totalRecipientsCount = Integer.parseInt(x_totalRecipientsCountMatcher.group(1));
                }

                String xSentHeader = headerValue("X-sent", wholePacket);
                int serverSentAt = 0;
                if (!TextUtils.isEmpty(xSentHeader)) {
                    // The server send time comes from the separate X-sent header; '\b' stops a
                    // match inside a longer word such as 'format=', and it stays 0 when missing.
                    Matcher serverSentAtMatcher = Pattern.compile("\\bat=(\\d+?);").matcher(xSentHeader);
                    if (serverSentAtMatcher.find()) {
                        serverSentAt = Integer.parseInt(serverSentAtMatcher.group(1));
                    }
                }

                String action = "com.bravilin.sip.service.ACTION_SIP_RECIPIENT_STATUS";

                // A recipient status is broadcast only with recipient-id, status text and a
                // status-code of 1 or more; otherwise the event is logged and dropped.
                if (TextUtils.isEmpty(x_recipientId)) {
                    Log.e(Sip.TAG, "Invalid NOTIFY received, 'recipient-id' is missing: " + allMessageText);
                } else if (TextUtils.isEmpty(x_recipientStatus)) {
                    Log.e(Sip.TAG, "Invalid NOTIFY received, 'status' is missing: " + allMessageText);
                } else if (x_recipientStatusCode < 1) {
                    Log.e(Sip.TAG, "Invalid NOTIFY received, 'status-code' is missing: " + allMessageText);
                } else {
                    Intent intent = new Intent(action);
                    intent.putExtra(SipMessage.FIELD_CALL_ID, x_callId);
                    intent.putExtra(SipMessage.FIELD_STATUS_TEXT, x_recipientStatus);
                    intent.putExtra(SipMessage.FIELD_STATUS, x_recipientStatusCode);
                    intent.putExtra(SipMessage.FIELD_RECIPIENT_QLIQ_ID, x_recipientId);
                    intent.putExtra(SipMessage.FIELD_SERVER_SENT_AT, serverSentAt);
                    intent.putExtra(SipMessage.FIELD_TOTAL_RECIPIENT_COUNT, x_totalRecipientsCount);
                    QliqApplication.sendLocalBroadcast(intent);
                }
                countMessage = true;
            } else if ("opened".equals(id) || "acked".equals(id) || "deleted".equals(id) || "recalled".equals(id)) {
                String x_openedBy = null;
                int x_openedAt = 0;
                int x_totalRecipientsCount = 0;
                int x_openedRecipientsCount = 0;
                String action = "opened";

                // by and at are both required for any broadcast; rcount and count are optional and
                // stay 0 when absent.
                Matcher x_openedByMatcher = Pattern.compile("by=(.+?);").matcher(allMessageText);
                if (x_openedByMatcher.find()) {
                    x_openedBy = x_openedByMatcher.group(1);
                    // ' at=' needs a space before it, so names such as 'delivered-at=' cannot
                    // match.
                    Matcher x_openedAtMatcher = Pattern.compile(" at=(.+?);").matcher(allMessageText);
                    if (x_openedAtMatcher.find()) {
                        x_openedAt = Integer.parseInt(x_openedAtMatcher.group(1));

                        Matcher x_totalRecipientsCountMatcher = Pattern.compile("rcount=(\\d+);").matcher(allMessageText);
                        if (x_totalRecipientsCountMatcher.find()) {
                            x_totalRecipientsCount = Integer.parseInt(x_totalRecipientsCountMatcher.group(1));
                            // '\b' keeps 'count=' from matching inside 'rcount=', since there is
                            // no word boundary between 'r' and 'c'.
                            Matcher x_openedRecipientsCountMatcher = Pattern.compile("\\bcount=(\\d+);").matcher(allMessageText);
                            if (x_openedRecipientsCountMatcher.find()) {
                                x_openedRecipientsCount = Integer.parseInt(x_openedRecipientsCountMatcher.group(1));
                            }
                        }

                        if ("opened".equals(id)) {
                            action = "com.bravilin.sip.service.ACTION_SIP_MESSAGE_OPENED";
                        } else if ("acked".equals(id)) {
                            action = "com.bravilin.sip.service.ACTION_SIP_MESSAGE_ACKED";
                        } else if ("deleted".equals(id)) {
                            action = "com.bravilin.sip.service.ACTION_SIP_MESSAGE_DELETED";
                            // A delete whose reason is 'recall' is broadcast with the recalled
                            // action instead.
                            Matcher reasonMatcher = Pattern.compile(" reason=(.+?);").matcher(allMessageText);
                            if (reasonMatcher.find() && "recall".equals(reasonMatcher.group(1))) {
                                action = "com.bravilin.sip.service.ACTION_SIP_MESSAGE_RECALLED";
                            }
                        }

                        Intent intent = new Intent(action);
                        intent.putExtra(SipMessage.FIELD_CALL_ID, x_callId);
                        intent.putExtra(SipMessage.FIELD_STATUS, status);
                        intent.putExtra(SipMessage.FIELD_OPENED_BY_QLIQ_ID, x_openedBy);
                        intent.putExtra(SipMessage.FIELD_OPENED_RECIPIENT_COUNT, x_openedRecipientsCount);
                        intent.putExtra(SipMessage.FIELD_TOTAL_RECIPIENT_COUNT, x_totalRecipientsCount);
                        intent.putExtra(SipMessage.FIELD_OPENED_AT, x_openedAt);

                        QliqApplication.sendLocalBroadcast(intent);
                    }
                }
                countMessage = true;
            } else if ("reginfo".equals(id)) {
                Matcher x_tseMatcher = Pattern.compile(" tse=(.+?);").matcher(allMessageText);

                if (x_tseMatcher.find()) {
                    // The delta is local Unix time minus the server's tse, e.g. local 1000 and tse
                    // 990 give 10; tse is parsed as an int before widening, and without it the
                    // delta is reset to 0.
                    long s_tse = Integer.parseInt(x_tseMatcher.group(1));
                    long serverTimeDelta = UnixTimestamp.now().getUnixTimestamp() - s_tse;
                    mSip.setServerTimeDelta(serverTimeDelta);
                } else {
                    mSip.setServerTimeDelta(0L);
                }

                Matcher pendingMessagesMatcher = Pattern.compile(" pending-messages=(.+?);").matcher(allMessageText);
                if (pendingMessagesMatcher.find()) {
                    // Without pending-messages the count is 0, which takes the shortcut below.
                    mPendingMessagesAndNotifiesCount = Integer.parseInt(pendingMessagesMatcher.group(1));
                } else {
                    mPendingMessagesAndNotifiesCount = 0;
                }

                Intent intent = new Intent("com.bravilin.sip.service.ACTION_SIP_REGINFO_RECEIVED");
                intent.putExtra("pendingCount", mPendingMessagesAndNotifiesCount);
                QliqApplication.sendLocalBroadcast(intent);

                // With nothing pending the count is forced to 1 so onMessageDumpFinished passes
                // its check and announces the finished download at once.
                if (mPendingMessagesAndNotifiesCount < 1) {
                    mPendingMessagesAndNotifiesCount = 1;
                    onMessageDumpFinished(false);
                }
            } else if ("message-end".equals(id)) {
                // message-end finishes the dump begun by reginfo; it broadcasts only if the count
                // set there is still above 0.
                onMessageDumpFinished(false);
            } else {
                countMessage = true;
            }
            if (countMessage) {
                increaseReceivedMessagesAndNotifiesCount();
            }
        }
    }

    private void increaseReceivedMessagesAndNotifiesCount() {
    }

    /**
     * Broadcasts the download-finished intent at most once per nonzero pending count, then clears
     * the count, so repeated calls do nothing until the next reginfo.
     */
    private void onMessageDumpFinished(boolean isImmediately) {
        if (mPendingMessagesAndNotifiesCount > 0) {
            mPendingMessagesAndNotifiesCount = 0;

            Intent intent = new Intent("com.bravilin.sip.service.ACTION_SIP_MESSAGES_DOWNLOADED");
            intent.putExtra("error", isImmediately);
            QliqApplication.sendLocalBroadcast(intent);
        }
    }
}
