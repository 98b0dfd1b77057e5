/*
 * Sends JSON and multipart POST requests through OkHttp and reports each outcome back to
 * WebServices.onResult, tagged with two opaque long values that the caller supplies. A request
 * picks the regular or file-server base URL by type, appends a relative path and enqueues the call
 * asynchronously. QliqServerJsonCallback then turns network failures, HTTP error statuses, body
 * reads and optional file downloads into an error code, a system error, a message and a response
 * string. Base URLs are instance state and are set before requests are made. A Throwable raised
 * while building or enqueuing a request is reported through the same callback rather than
 * propagated.
 */
package com.bravilin.qx.web;

import android.text.TextUtils;

import com.bravilin.network.OnProgressListener;
import com.bravilin.network.ProgressMultiPartEntity;
import com.bravilin.network.RestClient;
import com.bravilin.utils.Log;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

public class JavaAndroidWebClient implements WebServices.Client {

    /**
     * Selector values for getServerUrlForType; any other value is logged and falls back to the
     * regular server URL.
     */
    private static final int SERVER_TYPE_REGULAR = 0;
    private static final int SERVER_TYPE_FILE_SERVER = 1;

    /**
     * Body type for postJsonRequest, declared with a UTF-8 charset.
     */
    public static final MediaType JSON_CONTENT_TYPE = MediaType.parse("application/json; charset=utf-8");

    private static final String USER_AGENT = "qliq";

    /**
     * All requests from this instance are enqueued on this client.
     */
    private OkHttpClient client;
    private String mServerUrl;
    private String mFileServerUrl;
    private OnProgressListener mListener;

    /**
     * The default client gets a 30-second read timeout; the other constructor keeps whatever
     * settings the passed client already has.
     */
    public JavaAndroidWebClient() {
        this.client = new OkHttpClient();
        this.client.setReadTimeout(30, TimeUnit.SECONDS); // timeout for this client
    }

    public JavaAndroidWebClient(OkHttpClient client) {
        this.client = client;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public void setServerUrl(String url) {
        this.mServerUrl = url;
    }

    public void setFileServerUrl(String fileServerUrl) {
        this.mFileServerUrl = fileServerUrl;
    }

    /**
     * Falls back to the regular server URL when no file server URL is set, so with mFileServerUrl
     * null or empty, file-server requests go to mServerUrl.
     */
    public String getFileServerUrl() {
        return TextUtils.isEmpty(mFileServerUrl) ? mServerUrl : mFileServerUrl;
    }

    /**
     * Maps 0 to the regular URL and 1 to the file-server URL; other values are logged and still
     * use the regular URL, so the request is not abandoned.
     */
    private String getServerUrlForType(int serverType) {
        if (serverType == SERVER_TYPE_REGULAR) {
            return getServerUrl();
        } else if (serverType == SERVER_TYPE_FILE_SERVER) {
            return getFileServerUrl();
        } else {
            Log.e("JavaAndroidWebClient", "BUG: unsupported server type: " + serverType);
            return getServerUrl();
        }
    }

    /**
     * Single exit point to WebServices.onResult; the caller's two handle values are passed back
     * unchanged along with the outcome.
     */
    private static void nativeJsonCallback(long nativeCbObj, long nativeContext, int errCode, int sysErr, String errMessage, String response) {
        WebServices.onResult(nativeCbObj, nativeContext, errCode, sysErr, errMessage, response);
    }

    private static QliqWebError exceptionToWebError(final IOException ioe) {
        return new QliqWebError();
    }

    /**
     * Carries one request's handles and optional download path through to its asynchronous
     * completion; each post method creates a fresh instance.
     */
    static class QliqServerJsonCallback implements Callback {
        final long mNativeCallbackObject;
        final long mNativeContext;
        /**
         * When null or empty, the response body is returned as a string; otherwise the body is
         * written to this path and the response string is empty.
         */
        final String mDownloadToPath;

        QliqServerJsonCallback(long nativeCallbackObject, long nativeContext, String downloadToPath) {
            mNativeCallbackObject = nativeCallbackObject;
            mNativeContext = nativeContext;
            mDownloadToPath = downloadToPath;
        }

        @Override
        public void onFailure(final Request request, final IOException ioe) {
            // A transport failure reports -1, or -4 for a socket timeout, with system error 0, the
            // exception message and an empty response.
            int errCode = -1;
            if (ioe instanceof SocketTimeoutException) {
                errCode = -4;
            }
            nativeJsonCallback(mNativeCallbackObject, mNativeContext, errCode, 0, "Exception: " + ioe.getLocalizedMessage(), "");
        }

        /**
         * Reports a local failure with the ApplicationError code; used when a request cannot be
         * built, or when a successful response cannot be read or saved.
         */
        public void callNativeCallbackWithApplicationError(final String errorMessage) {
            int errCode = QliqWebError.CustomErrorCode.ApplicationError.swigValue();
            nativeJsonCallback(mNativeCallbackObject, mNativeContext, errCode, 0, errorMessage, "");
        }

        @Override
        public void onResponse(final Response response) throws IOException {
            // A response outside 2xx has its body closed unread, and its HTTP status is passed on
            // as the error code with an empty message and response, so a 404 reaches the caller as
            // errCode 404.
            if (!response.isSuccessful()) {
                response.body().close();
                nativeJsonCallback(mNativeCallbackObject, mNativeContext, response.code(), 0, "", "");
            } else {
                if (TextUtils.isEmpty(mDownloadToPath)) {
                    final String resp;
                    // Reading the body can fail after the headers have arrived; that failure is
                    // reported as an application error, and the return prevents a second callback.
                    try {
                        resp = response.body().string();
                    } catch (IOException e) {
                        callNativeCallbackWithApplicationError("I/O error: " + e.getLocalizedMessage());
                        return;
                    }
                    // Success is reported as 200 even when the actual status was another 2xx code.
                    nativeJsonCallback(mNativeCallbackObject, mNativeContext, 200, 0, "", resp);
                } else {
                    FileOutputStream os = null;
                    try {
                        os = new FileOutputStream(mDownloadToPath);
                        // The whole body is loaded into memory, then written to a file that is
                        // created or truncated.
                        os.write(response.body().bytes());
                        os.close();
                        // file written successfully
                        nativeJsonCallback(mNativeCallbackObject, mNativeContext, 200, 0, "", "");
                    } catch (IOException e) {
                        // os is still null if opening the file failed; otherwise it is closed
                        // here, ignoring any close error, before the failure is reported.
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException ignored) {
                            }
                        }
                        callNativeCallbackWithApplicationError("I/O error: " + e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    /**
     * Builds a JSON POST with RestClient's API-key request builder and enqueues it, so the
     * callback fires later on an OkHttp worker thread. If building or enqueuing throws, the
     * failure is turned into an immediate application-error callback instead of propagating to the
     * caller.
     */
    public void postJsonRequest(int serverType, String relativeUrl, String json, String downloadToPath, long nativeCallbackObject, long nativeContext) {

        final QliqServerJsonCallback callback = new QliqServerJsonCallback(nativeCallbackObject, nativeContext, downloadToPath);
        try {
            RequestBody body = RequestBody.create(JSON_CONTENT_TYPE, json);

            Request request = RestClient.newRequestBuilderWithApiKey()
                    .url(getServerUrlForType(serverType) + relativeUrl)
                    .post(body)
                    .build();

            client.newCall(request).enqueue(callback);
        } catch (Throwable th) {
            callback.callNativeCallbackWithApplicationError("Cannot send request: " + th.getLocalizedMessage());
        }
    }

    /**
     * Sends the JSON and one file as the form fields json and uploaded_file, wrapping the file in
     * ProgressMultiPartEntity with mListener. It also adds a User-Agent header that the JSON path
     * does not set. No download path is given, so the response body comes back as a string.
     */
    public void postMultipartRequest(int serverType, String relativeUrl, String json, String contentType, String partName, String filepath, long nativeCallbackObject, long nativeContext) {

        final QliqServerJsonCallback callback = new QliqServerJsonCallback(nativeCallbackObject, nativeContext, null /*downloadToPath*/);

        try {
            File file = new File(filepath);
            // A missing file is turned into an exception, so the catch below reports it through
            // the callback and no request is sent.
            if (!file.exists()) {
                throw new RuntimeException("Cannot post request, file not found: " + filepath);
            }

            RequestBody body = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart("json", json)
                    .addFormDataPart("uploaded_file", partName, new ProgressMultiPartEntity(file, contentType, mListener))
                    .build();

            Request request = RestClient.newRequestBuilderWithApiKey()
                    .url(getServerUrlForType(serverType) + relativeUrl)
                    .addHeader("User-Agent", USER_AGENT)
                    .post(body)
                    .build();

            client.newCall(request).enqueue(callback);
        } catch (Throwable th) {
            callback.callNativeCallbackWithApplicationError("Cannot send multipart request: " + th.getLocalizedMessage());
        }
    }
}
