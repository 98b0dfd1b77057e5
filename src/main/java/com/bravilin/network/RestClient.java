/*
 * Posts one request to a fixed URL and keeps the response so its code and message can be read
 * after execute. Without a file the body is JSON; with one it is a multipart form whose json part
 * carries the data and whose uploaded_file part streams the file through ProgressMultiPartEntity
 * to the listener set beforehand. Every request carries the user agent and, if one is stored, the
 * API key.
 */
package com.bravilin.network;

import android.text.TextUtils;

import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.models.qliqconnect.MediaFile;
import com.bravilin.services.web.QliqWebError;
import com.bravilin.utils.Log;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

public class RestClient {
    public static final String TAG = RestClient.class.getSimpleName();

    private String url;
    /**
     * Null until execute gets a response; the getters below read it.
     */
    private Response response;
    public static final String USER_AGENT = "qliq 2.0.0";

    private OnProgressListener mListener;
    public static final MediaType JSON_CONTENT_TYPE = MediaType.parse("application/json; charset=utf-8");

    public RestClient(String url) {
        this.url = url;
        this.response = null;
    }

    public void setProgressListener(OnProgressListener listener) {
        mListener = listener;
    }

    public String getResponse() throws IOException {
        return response.body().string();
    }

    public String getErrorMessage() {
        return response.message();
    }

    public int getResponseCode() {
        return response.code();
    }

    public String execute(String data) throws IOException, QliqWebError {
        return execute(data, null);
    }

    public String execute(String data, MediaFile file) throws IOException, QliqWebError {
        RequestBody body;
        if (file != null) {
            File sourceFile = new File(file.filePath);
            // A missing file fails before any request is built or sent.
            if (!sourceFile.exists()) {
                throw new IOException("File not found");
            }

            body = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addFormDataPart("json", data)
                    .addFormDataPart("uploaded_file", sourceFile.getName(),
                            new ProgressMultiPartEntity(sourceFile, file.mimeType, mListener))
                    .build();
        } else {
            body = RequestBody.create(JSON_CONTENT_TYPE, data);
        }

        Request request = newRequestBuilderWithApiKey()
                .url(url)
                .addHeader("User-Agent", USER_AGENT)
                .post(body)
                .build();

        OkHttpClient httpClient = QliqApplication.getApp().getOkHttpClient();

        try {
            response = httpClient.newCall(request).execute();

            // For a non-2xx response the body is closed and the HTTP code is passed as a string
            // inside QliqWebError, e.g. 404 becomes "404".
            if (!response.isSuccessful()) {
                response.body().close();
                throw new QliqWebError(response.message(), "" + response.code());
            }

        } catch (Throwable err) {
            Log.e(TAG, "Exception while executing web request: ", err);
            throw err;
        }

        // The success path reads the whole body as a string.
        return getResponse();
    }

    private static void addApiKeyHeader(final Request.Builder builder) {
        String apiKey = QliqPreferences.getApiKey();
        // With no stored key the Authorization header is left out rather than sent empty.
        if (!TextUtils.isEmpty(apiKey)) {
            builder.addHeader("Authorization", "Basic " + apiKey);
        }
    }

    public static Request.Builder newRequestBuilderWithApiKey() {
        Request.Builder builder = new Request.Builder();
        addApiKeyHeader(builder);
        return builder;
    }
}
