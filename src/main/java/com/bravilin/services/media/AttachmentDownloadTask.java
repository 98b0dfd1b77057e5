/*
 * Downloads one chat attachment from the server's get-file endpoint into the file named by the
 * attachment's encryptedPath, using an AsyncTask background thread. The convenience execute packs
 * its arguments into a Params object. doInBackground stores the attachment and listener in fields
 * and calls the static getFileInBackground. That method builds the JSON request and opens the
 * destination stream, and doPostRequest streams the response into it while publishing throttled
 * progress. The UI-thread callbacks then read those fields to notify the listener and persist the
 * final status.
 */
package com.bravilin.services.media;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.bravilin.QliqApplication;
import com.bravilin.QliqPreferences;
import com.bravilin.models.qliqconnect.ChatMessageAttachment;
import com.bravilin.network.RestClient;
import com.bravilin.network.ServerApi;
import com.bravilin.services.db.ChatMessageAttachmentDAO;
import com.bravilin.services.sip.AttachmentTransferListener;
import com.bravilin.utils.Log;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;

public class AttachmentDownloadTask extends AsyncTask<AttachmentDownloadTask.Params, Integer, Boolean> {
    private static final String TAG = AttachmentDownloadTask.class.getSimpleName();
    /**
     * Set in doInBackground and read by the UI-thread callbacks. It stays null if doInBackground
     * rejected its arguments, and onPostExecute then skips the status update.
     */
    private ChatMessageAttachment mAttachment;
    Context mContext;
    AttachmentTransferListener mListener;

    public AttachmentDownloadTask(Context context) {
        this.mContext = context;
    }

    /**
     * Argument bundle for the task; doInBackground accepts exactly one of these.
     */
    public static class Params {
        public String userId;
        public String base64pwd;
        public ChatMessageAttachment attachment;
        AttachmentTransferListener listener;
    }
    /**
     * Wraps the four arguments into a single Params and starts the task through AsyncTask's own
     * execute, so each task instance can be started only once, as AsyncTask allows.
     */
    public void execute(String userId, String base64pwd, ChatMessageAttachment attachment, AttachmentTransferListener listener){
        Params params = new Params();
        params.userId = userId;
        params.base64pwd = base64pwd;
        params.attachment = attachment;
        params.listener = listener;
        execute(params);
    }

    @Override
    protected Boolean doInBackground(AttachmentDownloadTask.Params... params) {
        boolean result = false;
        // Any number of Params other than one is rejected before the fields are set, so the
        // callbacks later see a null attachment and listener.
        if (params.length != 1){
            Log.e(TAG, "AttachmentDownloadTask task can handle only one parameter");
            return false;
        }
        Params param = params[0];
        mAttachment= param.attachment;
        mListener = param.listener;
        try {
            // Without an encryptedPath there is nowhere to write, so the result stays false.
            // Success needs HTTP 200 and a non-empty file; for example, a 200 with a zero-byte
            // body still yields false.
            if (param.attachment.encryptedPath != null){
                final File file = new File(param.attachment.encryptedPath);
                int code = getFileInBackground(param.userId, param.base64pwd, param.attachment.url, file, param.attachment, this);
                if (code == 200 && file.exists()){
                    if(file.length() > 0){
                        result = true;
                    }
                }
            }

        } catch (Exception error) {
            // Any exception, including JSON or file-open failures from getFileInBackground, is
            // logged and becomes a false result instead of ending the task abnormally.
            Log.e(TAG, error.toString(), error);
        }
        return result;
    }

    public static int getFileInBackground(final String userName, final String password,
                                          final String fileName, final File destinationFile,
                                          final ChatMessageAttachment descriptor,
                                          final AttachmentDownloadTask asyncTask) throws Exception{
        // The request body has the shape {"Message":{"Data":{password, username, file_name}}}, and
        // file_name carries the attachment's url. Opening the FileOutputStream creates or
        // truncates destinationFile before any network call, and the finally block flushes and
        // closes it whatever doPostRequest does.
        JSONObject data = new JSONObject();
        data.put("password", password);
        data.put("username", userName);
        data.put("file_name", fileName);
        JSONObject message = new JSONObject();
        message.put("Data", data);
        JSONObject request = new JSONObject();
        request.put("Message", message);
        FileOutputStream destination = new FileOutputStream(destinationFile);
        try {
            return doPostRequest(request.toString(), destination, descriptor, asyncTask);
        } finally {
            destination.flush();
            destination.close();
        }
    }

    private static int doPostRequest(final String body, final OutputStream os, final ChatMessageAttachment descriptor, final AttachmentDownloadTask asyncTask) throws Exception {
        // The endpoint is derived from the stored user name, while the userName argument only goes
        // into the JSON body.
        final String getFileUrl = ServerApi.getGetFileUrl(QliqPreferences.getUserName());
        final OkHttpClient client = QliqApplication.getApp().getOkHttpClient();

        final Request request = RestClient.newRequestBuilderWithApiKey()
                .url(getFileUrl)
                .addHeader("User-Agent", "qliq 2.0.0")
                .post(RequestBody.create(RestClient.JSON_CONTENT_TYPE, body))
                .build();

        // Starts at 500 so that a call throwing before any response arrives reports failure. A
        // non-2xx response keeps its real code, because the code is recorded before the
        // IOException below is thrown and caught.
        int httpResponseCode = 500;

        Response response = null;
        try {
            long totalMediaSizeInBytes;
            response = client.newCall(request).execute();
            httpResponseCode = response.code();
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            // Total size in bytes; falls back to the attachment's size when the header is missing
            try{
                final List<String> header = response.headers("Content-Length");
                totalMediaSizeInBytes = Long.parseLong(header.get(0));
            } catch (Exception e){
                totalMediaSizeInBytes = descriptor.size;
            }

            if (httpResponseCode == 200) {
                final InputStream in = response.body().byteStream();
                final byte[] data = new byte[4096];
                int count;
                long totalReadSize = 0;
                // To avoid frequent update in UI block, update it only once every 250 ms
                long lastTimeReported = SystemClock.uptimeMillis();
                // Copies in 4 KB chunks and checks for cancellation before each write. A cancelled
                // task reports 500, so callers treat the partial file as failed.
                while ((count = in.read(data)) != -1) {
                    if (asyncTask != null && asyncTask.isCancelled()) {
                        httpResponseCode = 500;
                        break;
                    }
                    os.write(data, 0, count);
                    totalReadSize += count;

                    if (totalMediaSizeInBytes > 0) {
                        // For example, 2048 of 8192 bytes gives 2048*100/8192 = 25. Progress is
                        // published when 250 ms have passed since the last report, or when the
                        // value reaches 100, so throttling cannot drop the final update. With no
                        // usable size the percentage is never computed.
                        int percent = (int) (totalReadSize * 100 / totalMediaSizeInBytes);
                        long now = SystemClock.uptimeMillis();

                        if (now - lastTimeReported >= 250 || percent == 100) {
                            if (asyncTask != null) {
                                asyncTask.publishProgress(percent);
                            }
                            lastTimeReported = now;
                        }
                    }
                }
                in.close();
            }
        } catch (final IOException e) {
            // A read or write failure partway through a 200 body is downgraded to 500, so a
            // truncated file is not taken as complete. Only the body length is logged.
            if (httpResponseCode == 200) {
                httpResponseCode = 500;
            }
            if (body != null) {
                Log.e("executeRequest", "Request Body|" + body.length() + " chars");
            }
            final String err = e.getMessage();
            Log.e("executeRequest", "Error| " + err);
            e.printStackTrace();
        } finally {
            // Closing the body releases the connection on every path, including errors and
            // cancellation.
            if (response != null) {
                response.body().close();
            }
        }
        return httpResponseCode;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the UI thread and forwards the percentage together with the attachment stored by
        // doInBackground.
        Log.d(TAG, "onProgressUpdate:" + values[0]);
        if (mListener != null) {
            mListener.onAttachmentTransferProgress(mAttachment, values[0]);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The new status is written through the DAO before the listener is notified.
        if (mAttachment != null) {
            // Persist the outcome: DOWNLOADED after success, DOWNLOAD_FAILED otherwise.
            if (result) {
                mAttachment.status = ChatMessageAttachment.DOWNLOADED;
            } else {
                mAttachment.status = ChatMessageAttachment.DOWNLOAD_FAILED;
            }
            ChatMessageAttachmentDAO.updateAttachment(mAttachment);
        }
        if (mListener != null) {
            mListener.onAttachmentTransferFinished(mAttachment, result);
        }
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        // AsyncTask calls this instead of onPostExecute after a cancel. The partial download is
        // deleted here, and onPostExecute(false) is reused to record DOWNLOAD_FAILED and notify
        // the listener.
        if (mAttachment != null && mAttachment.encryptedPath != null) {
            final File file = new File(mAttachment.encryptedPath);
            if (file.exists() && file.canWrite()) {
                file.delete();
            }
        }
        onPostExecute(false);
    }
}
