/*
 * Searches the server's contacts for a typed substring and stores the matches locally, posting
 * asynchronously through the app's OkHttp client. The constructor builds the request body once,
 * with the credentials, the device UUID and a page size of 50. Each search writes its "search_by"
 * term into that shared body before posting. A static set of searched terms, shared by every
 * instance, lets a search be skipped when an earlier term is a prefix of the new one. clearCache
 * empties that set.
 */
package com.bravilin.services.web;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.bravilin.QliqApplication;
import com.bravilin.json.JSONSchemaValidator;
import com.bravilin.models.qliqconnect.Device;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchContactsService extends BaseService
{
    private static final String TAG = "SearchContactsService";
    private String mCurrentUserName = null;
    private String apiUrl;

    /**
     * The inner "Data" object. search() sets "search_by" here, so the last term stays until the
     * next call overwrites it.
     */
    private JSONObject mContentDict;
    /**
     * The outer envelope wrapping mContentDict, serialized as the request body on each search.
     */
    private JSONObject jsonDict;

    /*When set, responses are ignored*/
    private boolean mCanceled = false;

    /**
     * A failure while building the body is printed and construction goes on. The URL is built from
     * the user name either way.
     */
    public SearchContactsService(Context context, String currentUserName, String password) {
        mContext = context;
        mCurrentUserName = currentUserName;
        try {
            // Password and username
            mContentDict = new JSONObject();
            mContentDict.put("password", password);
            mContentDict.put("username", mCurrentUserName);
            // Device UUID
            mContentDict.put("device_uuid", Device.getUuid(mContext));
            mContentDict.put("per_page", 50);
            // Build data & Message
            final JSONObject dataDict = new JSONObject();
            dataDict.put("Data", mContentDict);
            jsonDict = new JSONObject();
            jsonDict.put("Message", dataDict);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        apiUrl = ServerApi.getSearchContactsUrl(mCurrentUserName);
    }

    public void search(final String subString) throws Exception
    {
        // Blank or whitespace-only input returns without a request.
        if (TextUtils.getTrimmedLength(subString) == 0)
            return;
        // Skip if a prefix of this substring has already been searched for
        final String subStr = subString.toLowerCase().trim();
        for (String s: mUsedFilters)
            if (subStr.startsWith(s))
            {
                Log.i(TAG, "Not calling /search_contacts for '" +subStr+ "' because it was already called for '" +s+ "'");
                return;
            }
        // The filter is recorded before the request is sent. A failed or empty response removes
        // it again so the prefix can be searched once more.
        mUsedFilters.add(subStr);

            Log.i(TAG, "Calling /search_contacts for '" + subStr + "'");
            // Add searchBy to jsonDict
            mContentDict.put("search_by", subStr);

            // The builder comes from RestClient's API-key variant. The body is serialized as it
            // stands at this moment, including the term just set.
            final Request request = RestClient.newRequestBuilderWithApiKey()
                .url(apiUrl)
                .post(RequestBody.create(MEDIA_TYPE_JSON, jsonDict.toString()))
                .build();

            // enqueue returns at once and the callbacks run later, so search() reports no result
            // to its caller.
            QliqApplication.getApp().getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    Log.e(TAG, "Request failed with exception", e);
                    // A transport failure removes the term from the set, so a later search for it,
                    // or for a longer term, can retry.
                    mUsedFilters.remove(subStr);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    String resTxt = response.body().string();
                    if (! TextUtils.isEmpty(resTxt)) {
                        // Once mCanceled is set, a response is dropped without storing, and its
                        // term stays in the set.
                        if (mCanceled) return;
                        try {
                            JSONObject rootMessageJSON = new JSONObject(resTxt);
                            final JSONObject messageObject = rootMessageJSON.getJSONObject("Message");
                            if (messageObject.has("Error")) {
                                Log.e(TAG, " Error Message: " + resTxt);
                            } else {
                                // A reply is stored only when it has no "Error" and passes the
                                // get_all_contacts response schema. Storage then goes through
                                // AllContactsService.storeAllContactsData.
                                final boolean isValidJSONMessage = JSONSchemaValidator.validate(resTxt, "get_all_contacts_response.schema", mContext);
                                if (isValidJSONMessage) {
                                    // Cancellation is checked again after validation, just before
                                    // storing.
                                    if (mCanceled) return;
                                    try{
                                        final JSONObject data = messageObject.getJSONObject("Data");
                                        final long startStoreTimeMils = SystemClock.uptimeMillis();
                                        AllContactsService.storeAllContactsData(data, mCurrentUserName);
                                        final long endStoreTimeMils = SystemClock.uptimeMillis();
                                        Log.i(TAG, "Storing time: " + ((double) (endStoreTimeMils - startStoreTimeMils) / (double) 1000) + " sec");
                                        Log.i(TAG, "Successfully searched contacts from the server");
                                    } catch (JSONException e) {
                                        Log.e(TAG, "Cannot parse searched contacts from the server", e);
                                    }
                                } else {
                                    // invalid json schema
                                    Log.e(TAG, "Invalid response message for get_paged_contacts");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An empty body, whatever the status code, removes the term so it can be
                        // searched again.
                        Log.e(TAG, "Request failed with http status: " + response.code());
                        mUsedFilters.remove(subStr);
                    }
                }
            });
    }

    /*cached substrings for which /search_contacts has already been executed*/
    private static HashSet<String> mUsedFilters = new HashSet<String>();

    /**
     * Empties the set shared by every instance, so earlier terms no longer cause later searches to
     * be skipped.
     */
    public static void clearCache() {
        mUsedFilters.clear();
    }
}
