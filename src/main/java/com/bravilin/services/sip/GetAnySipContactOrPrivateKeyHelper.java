/*
 * Resolves a qliq id through web services, either to fetch the contact it names or to fetch its
 * private key, trying multiparty, user and group lookups in an order set by a probable contact
 * type. A request enters through getContact or getPrivateKey, which may narrow the type from SIP
 * headers, then joins a per-key waiting list in contexts; if that list's head is still awaiting a
 * response, the new request just waits for that result. sendGetAnySipContact picks the next
 * service from the probable and last tried types. Each service callback either calls it again for
 * the next step or ends in handleGetAnySipContactFinished, which on success or not-found notifies
 * every queued listener.
 */
package com.bravilin.services.sip;

import android.text.TextUtils;

import com.bravilin.services.db.QliqGroupDAO;
import com.bravilin.services.db.SipContactDAO;
import com.bravilin.services.web.BaseService;
import com.bravilin.services.web.GetContactInfoService;
import com.bravilin.services.web.GetGroupInfoService;
import com.bravilin.services.web.GetGroupKeyPairService;
import com.bravilin.services.web.GetMultiPartyService;
import com.bravilin.sip.service.Credentials;
import com.bravilin.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetAnySipContactOrPrivateKeyHelper {

    static final String TAG = "GetAnySipContactOrPrivateKeyHelper";

    /**
     * Qualified with its package because the nested Context class below shadows the simple name;
     * it is handed to each web service.
     */
    android.content.Context mAndroidContext;
    private Credentials mCredentials;
    /**
     * Waiting requests per key, the qliq id or "privkey-" plus the id, so contact and key lookups
     * for one id queue apart; every access synchronizes on the map itself.
     */
    HashMap<String, ArrayList<Context>> contexts = new HashMap<>();

    /**
     * Listeners receive the service error code, 0 for success or 103, the not-found code; these
     * are the only two codes ever delivered, others are just logged.
     */
    public interface Listener {
        void onGetSipContactFinished(String qliqId, int errorCode, Object userData);
        /**
         * privateKey is read from SipContactDAO on code 0 and may still be null if none is stored;
         * it is always null on 103.
         */
        void onGetPrivateKeyFinished(String qliqId, int errorCode, Object userData, String privateKey);
    }

    public GetAnySipContactOrPrivateKeyHelper(android.content.Context context, Credentials credentials) {
        mAndroidContext = context;
        mCredentials = credentials;
    }

    public void getContact(String qliqId, ProbableContactType contactType, Map headers, Listener listener, Object userData) {
        getContactOrPrivateKey(qliqId, contactType, headers, false, listener, userData);
    }

    public void getPrivateKey(String qliqId, ProbableContactType contactType, Map headers, Listener listener, Object userData) {
        getContactOrPrivateKey(qliqId, contactType, headers, true, listener, userData);
    }

    /**
     * Header inference runs only for an UNKNOWN type with headers present. Example: getContact
     * with neither X-multiparty nor X-sender-sync becomes USER and tries only get_contact_info,
     * while getPrivateKey with the same headers is treated as multiparty and, lacking
     * X-groupmessage, becomes MULTIPARTY_OR_GROUP.
     */
    private void getContactOrPrivateKey(final String qliqId, ProbableContactType contactType, Map headers, boolean isGetPrivateKeyAction,
                                        Listener listener, Object userData) {
        if (contactType == ProbableContactType.UNKNOWN && headers != null) {
            boolean isMultiparty = headers.containsKey("X-multiparty");
            if (!isMultiparty) {
                String isMultipartyHeader = (String) headers.get("X-sender-sync");
                // A sender-sync message stays UNKNOWN so the full multiparty, user, group sequence
                // remains open.
                if (TextUtils.equals(isMultipartyHeader, "yes")) {
                    contactType = ProbableContactType.UNKNOWN;

                } else {
                    if (!isGetPrivateKeyAction) {
                        // if we are getting the contact then it's probably a user
                        contactType = ProbableContactType.USER;
                    } else {
                        // User lookups are never made for private keys, so a key request is sent
                        // down the multiparty or group path instead.
                        isMultiparty = true;
                    }
                }
            }
            if (isMultiparty) {
                contactType = ProbableContactType.MULTIPARTY_OR_GROUP;
                String multiPartyHeader = (String) headers.get("X-groupmessage");
                if (multiPartyHeader != null) {
                    if (TextUtils.equals(multiPartyHeader, "yes")) {
                        contactType = ProbableContactType.GROUP;
                    } else if (TextUtils.equals(multiPartyHeader, "no")) {
                        contactType = ProbableContactType.MULTIPARTY;
                    } else {
                        // An unrecognised value keeps the MULTIPARTY_OR_GROUP type set above.
                        Log.e(TAG, "BUG: invalid value for X-groupmessage header: " + multiPartyHeader);
                    }
                } else {
                    contactType = ProbableContactType.MULTIPARTY_OR_GROUP;
                }
            }
        }
        Context context = new Context();
        context.qliqId = qliqId;
        context.probableContactType = contactType;
        context.lastTriedContactType = ProbableContactType.UNKNOWN;
        context.isGetPrivateKeyAction = isGetPrivateKeyAction;
        context.listener = listener;
        context.userData = userData;
        // Starts empty so the appends in sendGetAnySipContact build a trail such as "MP user group
        // ".
        context.triedServices = "";

        String key;
        if (context.isGetPrivateKeyAction) {
            key = "privkey-" + context.qliqId;
        } else {
            key = context.qliqId;
        }

        // When the list's head is still awaiting a response this request only queues, and the
        // running lookup's result is delivered to it as well.
        boolean sendRequest = true;
        synchronized (contexts) {
            ArrayList<Context> contextsArray = contexts.get(key);
            if (contextsArray == null) {
                contextsArray = new ArrayList<>();
                contexts.put(key, contextsArray);
            } else {
                if (contextsArray.size() != 0) {
                    if (contextsArray.get(0).isAwaitingResponse)
                        sendRequest = false;
                }
            }
            contextsArray.add(context);
        }

        if (!sendRequest)
            return;

        sendGetAnySipContact(context);
    }

    /**
     * Called again by the callbacks to move along, it records each choice in lastTriedContactType.
     * Resulting orders: MULTIPARTY tries MP only, MULTIPARTY_OR_GROUP tries MP then group, USER on
     * a contact tries user only, GROUP tries group only, and UNKNOWN tries MP, user, group for a
     * contact but MP then group for a key.
     */
    private void sendGetAnySipContact(final Context context) {
        // Set before any call goes out so a request arriving meanwhile queues behind this one
        // instead of sending its own.
        context.isAwaitingResponse = true;

        // && binds tighter than ||, so MP is chosen for MULTIPARTY every time, but for
        // MULTIPARTY_OR_GROUP or UNKNOWN only before anything has been tried.
        if (context.probableContactType == ProbableContactType.MULTIPARTY ||
                context.probableContactType == ProbableContactType.MULTIPARTY_OR_GROUP &&
                        context.lastTriedContactType == ProbableContactType.UNKNOWN ||
                context.probableContactType == ProbableContactType.UNKNOWN &&
                        context.lastTriedContactType == ProbableContactType.UNKNOWN) {
            context.lastTriedContactType = ProbableContactType.MULTIPARTY;
            context.triedServices += "MP ";
            Log.i(TAG, "Trying to get MP for contact type: " + context.probableContactType + ", qliq id: " + context.qliqId);
            getMultiparty(context);
        } else if (!context.isGetPrivateKeyAction && (
                context.probableContactType == ProbableContactType.USER ||
                        (context.probableContactType == ProbableContactType.UNKNOWN &&
                                context.lastTriedContactType == ProbableContactType.MULTIPARTY))) {
            context.lastTriedContactType = ProbableContactType.USER;
            context.triedServices += "user ";
            Log.i(TAG, "Trying to get user (get_contact_info) for contact type: " + context.probableContactType + ", qliq id: " + context.qliqId);
            getContactInfo(context);
        } else if (context.probableContactType == ProbableContactType.GROUP ||
                (context.probableContactType == ProbableContactType.MULTIPARTY_OR_GROUP &&
                        context.lastTriedContactType == ProbableContactType.MULTIPARTY) ||
                (context.probableContactType == ProbableContactType.UNKNOWN &&
                        (context.lastTriedContactType == ProbableContactType.USER ||
                                context.isGetPrivateKeyAction &&
                                        context.lastTriedContactType == ProbableContactType.MULTIPARTY))) {

            context.lastTriedContactType = ProbableContactType.GROUP;

            // a group already known locally can have its key pair fetched directly,
            // otherwise the group info is fetched first
            boolean isGroupKeyAvailable = QliqGroupDAO.getGroupWithQliqId(context.qliqId) != null;
            // For key requests getGroupInfo re-enters this branch after a successful fetch, by
            // which time the group may be stored and the key pair can be requested.
            if (context.isGetPrivateKeyAction && isGroupKeyAvailable) {
                context.triedServices += "[group priv key] ";
                Log.i(TAG, "Trying to get group private key for contact type: " + context.probableContactType + ", qliq id: " + context.qliqId);
                getGroupKeyPair(context);
            } else {
                context.triedServices += "group ";
                Log.i(TAG, "Trying to get group for contact type: " + context.probableContactType + ", qliq id: " + context.qliqId);
                getGroupInfo(context);
            }
        } else {
            // Combinations no branch covers, such as a USER type on a key request, end here with
            // code 103 so queued listeners are still called.
            context.isAwaitingResponse = false;
            Log.e(TAG, "BUG: code should never reach this line");
            handleGetAnySipContactFinished(context, 103, "No service to try for contact type: " + context.probableContactType);
        }
    }

    /**
     * Finds waiters by the same key scheme as getContactOrPrivateKey. Codes 0 and 103 remove the
     * list and notify it; any other code only logs and leaves the waiters queued, so a later
     * request for the key finds the head no longer awaiting, sends afresh, and its result reaches
     * them all.
     */
    private void handleGetAnySipContactFinished(Context context, int resultCode, String resultMessage) {
        try {
            String key;
            if (context.isGetPrivateKeyAction) {
                key = "privkey-" + context.qliqId;
            } else {
                key = context.qliqId;
            }

            ArrayList<Context> contextsArray;
            synchronized (contexts) {
                contextsArray = contexts.get(key);

                if (resultCode == 0 || resultCode == 103) {
                    contexts.remove(key);
                }
            }

            if (contextsArray == null || contextsArray.size() == 0) {
                Log.e(TAG, "Webservice call finished but we don't have any context to work with for key: " + key);
                return;
            }

            if (resultCode == 0) {

                String privKey = null;
                // Every waiter under one key shares its action type, so the stored key is read
                // once and handed to each listener.
                if (contextsArray.get(0).isGetPrivateKeyAction) {
                    privKey = SipContactDAO.getPrivateKeyForQliqId(context.qliqId);
                }

                for (Context ctx : contextsArray) {
                    if (ctx.listener != null) {
                        if (ctx.isGetPrivateKeyAction) {
                            ctx.listener.onGetPrivateKeyFinished(ctx.qliqId, resultCode, ctx.userData, privKey);
                        } else {
                            ctx.listener.onGetSipContactFinished(ctx.qliqId, resultCode, ctx.userData);
                        }
                    }
                }

            } else if (resultCode == 103) {
                for (Context ctx : contextsArray) {
                    if (ctx.listener != null) {
                        if (ctx.isGetPrivateKeyAction) {
                            ctx.listener.onGetPrivateKeyFinished(ctx.qliqId, resultCode, ctx.userData, null);
                        } else {
                            ctx.listener.onGetSipContactFinished(ctx.qliqId, resultCode, ctx.userData);
                        }
                    }
                }

            } else {
                String contactTypeString = context.isGetPrivateKeyAction ? "private key" : "contact";
                Log.e(TAG, "Couldn't get " + contactTypeString + " for qliq id: " + context.qliqId +
                        ", probable type: " + context.probableContactType + ", last tried type: " + context.lastTriedContactType +
                        ", error: " + resultCode + ": " + resultMessage);
            }

        } catch (Throwable e) {
            // A listener that throws ends the loop here, so later listeners in the list are not
            // called although the list is already removed.
            Log.e(TAG, "Error: " + e.toString());
        }
    }

    /**
     * MULTIPARTY_OR_GROUP means the id is one of the two without saying which; UNKNOWN allows the
     * widest search.
     */
    public enum ProbableContactType {
        UNKNOWN, USER, GROUP, MULTIPARTY, MULTIPARTY_OR_GROUP
    }

    /**
     * Per-request state that also serves as the cursor the service callbacks advance while
     * retrying.
     */
    private static class Context {
        ProbableContactType probableContactType = ProbableContactType.UNKNOWN;
        ProbableContactType lastTriedContactType = ProbableContactType.UNKNOWN;
        String qliqId;
        boolean isGetPrivateKeyAction;
        /**
         * Later requests read this flag only on a list's first entry; it stays true across retries
         * and is cleared just before the finishing call.
         */
        boolean isAwaitingResponse;
        Listener listener;
        Object userData;
        String triedServices;
    }

    private void getMultiparty(final Context context) {
        new GetMultiPartyService(mAndroidContext).enqueue(mCredentials.getEmail(), mCredentials.getPasswordBase64(), context.qliqId,
                new BaseService.ResultCallback() {
                    @Override
                    public void onResponse(BaseService.Result result) {
                        // Not-found moves on unless the type was MULTIPARTY, where MP was the only
                        // candidate; UNKNOWN continues to user for a contact and to group for a
                        // key.
                        if (result.errorCode == 103 &&
                                context.probableContactType != ProbableContactType.MULTIPARTY) {
                            Log.i(TAG, "MP not found on server, retrying other contact type, qliq id: " + context.qliqId);
                            sendGetAnySipContact(context);
                        } else {
                            Log.i(TAG, "get_multiparty finished with code: " + result.errorCode);
                            // Cleared before finishing so the next request for this key sends its
                            // own lookup.
                            context.isAwaitingResponse = false;
                            handleGetAnySipContactFinished(context, result.errorCode, result.errorMessage);
                        }
                    }
                });
    }

    private void getContactInfo(final Context context) {
        new GetContactInfoService(mAndroidContext).enqueue(mCredentials.getEmail(), mCredentials.getPasswordBase64(), context.qliqId,
                true, new BaseService.ResultCallback() {
                    @Override
                    public void onResponse(BaseService.Result result) {
                        // Only UNKNOWN can move on here, reaching the group branch because
                        // lastTried is now USER; a USER type finishes with 103.
                        if (result.errorCode == 103 &&
                                context.probableContactType != ProbableContactType.USER) {
                            Log.i(TAG, "User (get_contact_info) not found on server, retrying other contact type, qliq id: " + context.qliqId);
                            sendGetAnySipContact(context);
                        } else {
                            context.isAwaitingResponse = false;
                            handleGetAnySipContactFinished(context, result.errorCode, result.errorMessage);
                            Log.i(TAG, "get_contact_info finished with code: " + result.errorCode);
                        }
                    }
                });
    }

    private void getGroupInfo(final Context context) {
        new GetGroupInfoService(mAndroidContext).enqueue(mCredentials.getEmail(), mCredentials.getPasswordBase64(), context.qliqId,
                true, new BaseService.ResultCallback() {
                    @Override
                    public void onResponse(BaseService.Result result) {
                        if (result.errorCode == 103) {
                            Log.i(TAG, "Group not found on server, retrying other contact type, qliq id: " + context.qliqId);
                        }

                        Log.i(TAG, "get_group_info finished with code: " + result.errorCode);

                        // For a key request a successful group fetch is not final, because the key
                        // pair still has to be fetched.
                        if (context.isGetPrivateKeyAction && result.errorCode == 0) {

                            // the group key pair might be available now so we can try get_group_kp again
                            if (context.probableContactType == ProbableContactType.MULTIPARTY_OR_GROUP) {
                                // Sets lastTried to the value that selects the group branch again,
                                // MULTIPARTY for MULTIPARTY_OR_GROUP and USER for UNKNOWN; GROUP
                                // matches that branch regardless.
                                context.lastTriedContactType = ProbableContactType.MULTIPARTY;
                            } else if (context.probableContactType == ProbableContactType.UNKNOWN) {
                                context.lastTriedContactType = ProbableContactType.USER;
                            }

                            sendGetAnySipContact(context);
                        } else {
                            // Any other outcome, including 103 and every result of a contact
                            // request, is final.
                            context.isAwaitingResponse = false;
                            handleGetAnySipContactFinished(context, result.errorCode, result.errorMessage);
                        }
                    }
                });
    }

    private void getGroupKeyPair(final Context context) {
        new GetGroupKeyPairService(mAndroidContext).getKeyPair(
                mCredentials.getEmail(), mCredentials.getPasswordBase64(),
                context.qliqId, new BaseService.ResultCallback() {
                    @Override
                    public void onResponse(BaseService.Result result) {
                        Log.i(TAG, "get_group_keypair finished with code: " + result.errorCode);

                        // check if the private key really exists in the db then send the result
                        String privKey = SipContactDAO.getPrivateKeyForQliqId(context.qliqId);
                        // An empty key is only logged; the service's code is still passed on, and
                        // on 0 handleGetAnySipContactFinished reads the key again for the
                        // listeners.
                        if (TextUtils.isEmpty(privKey)) {
                            Log.e(TAG, "Cannot retrieve group key pair for: " + context.qliqId);
                        }

                        context.isAwaitingResponse = false;
                        handleGetAnySipContactFinished(context, result.errorCode, result.errorMessage);
                    }
                });
    }
}
