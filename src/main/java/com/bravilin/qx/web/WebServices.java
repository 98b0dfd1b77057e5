package com.bravilin.qx.web;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * How the core calls the web services: through the client the platform was given (the app's
 * JavaAndroidWebClient). Every request ends in exactly one ResultCallback run, on the client's
 * thread, with an error whose isError() is false on success.
 */
public final class WebServices {

  /** What the platform's web client does for the core; each answer comes back through onResult. */
  public interface Client {
    void postJsonRequest(int serverType, String relativeUrl, String json, String downloadToPath, long callback, long context);

    void postMultipartRequest(int serverType, String relativeUrl, String json, String contentType, String partName, String filepath, long callback, long context);
  }

  interface ResultCallback {
    /** message is the reply's "Message" object; null on a failure or when the reply went to a file. */
    void run(QliqWebErrorImpl error, JSONObject message);
  }

  private static volatile Client client;

  private WebServices() {
  }

  public static void setClient(Client webClient) {
    client = webClient;
  }

  /**
   * POSTs {"Message":{"Data":data}}, with the session's credentials added to data, to
   * /services/name. With downloadToPath, a successful reply is written to that file.
   */
  static void post(WebClient.ServerType serverType, String name, JSONObject data, String downloadToPath, ResultCallback callback) {
    long handle = Handles.add(callback);
    try {
      client.postJsonRequest(serverType.swigValue(), "/services/" + name, request(data), downloadToPath, handle, 0);
    } catch (Exception e) {
      onResult(handle, 0, QliqWebErrorImpl.APPLICATION_ERROR, 0, "Cannot send request: " + e, "");
    }
  }

  /** The same, as a form with the request's JSON and the file. */
  static void postMultipart(WebClient.ServerType serverType, String name, JSONObject data, String contentType, String filePath, ResultCallback callback) {
    long handle = Handles.add(callback);
    try {
      client.postMultipartRequest(serverType.swigValue(), "/services/" + name, request(data), contentType, new File(filePath).getName(), filePath, handle, 0);
    } catch (Exception e) {
      onResult(handle, 0, QliqWebErrorImpl.APPLICATION_ERROR, 0, "Cannot send request: " + e, "");
    }
  }

  private static String request(JSONObject data) throws JSONException {
    data.put("username", SessionImpl.INSTANCE.email);
    data.put("password", SessionImpl.INSTANCE.passwordWeb());
    return new JSONObject().put("Message", new JSONObject().put("Data", data)).toString();
  }

  /**
   * The end of every request (the client's nativeJsonCallback). errCode is the HTTP status, a
   * negative network error or APPLICATION_ERROR; a 200 reply may still carry the server's
   * {"Message":{"Error":{"error_code","error_msg"}}}.
   */
  public static void onResult(long callback, long context, int errCode, int sysErr, String errMessage, String response) {
    ResultCallback resultCallback = (ResultCallback) Handles.get(callback);
    Handles.remove(callback);
    QliqWebErrorImpl error = new QliqWebErrorImpl();
    if (errCode == QliqWebErrorImpl.APPLICATION_ERROR) {
      error.code = errCode;
    } else {
      error.networkErrorOrHttpStatus = errCode;
    }
    error.message = errMessage;
    JSONObject message = null;
    if (errCode == 200 && !TextUtils.isEmpty(response)) {
      try {
        JSONObject reply = new JSONObject(response).getJSONObject("Message");
        JSONObject serverError = reply.optJSONObject("Error");
        if (serverError == null) {
          message = reply;
        } else {
          error.code = serverError.getInt("error_code");
          error.message = serverError.optString("error_msg");
        }
      } catch (JSONException e) {
        error.code = QliqWebErrorImpl.APPLICATION_ERROR;
        error.message = "Cannot parse the reply: " + e.getMessage();
      }
    }
    resultCallback.run(error, message);
  }
}
