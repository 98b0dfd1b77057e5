package com.bravilin.qx.web;

/**
 * What a QliqWebError holds: the transport outcome (0 unset, 200 OK, a negative network error or
 * another HTTP status), the server's error_code or a CustomErrorCode, and a message.
 */
final class QliqWebErrorImpl {
  static final int APPLICATION_ERROR = 10002;
  static final int SUB_ERROR = 10003;

  int networkErrorOrHttpStatus;
  int code;
  String message = "";

  static QliqWebErrorImpl applicationError(String message) {
    QliqWebErrorImpl error = new QliqWebErrorImpl();
    error.code = APPLICATION_ERROR;
    error.message = message;
    return error;
  }

  boolean isError() {
    return networkErrorOrHttpStatus != 0 && networkErrorOrHttpStatus != 200 || code != 0;
  }

  /** Empty when there is no error, so it reads as the "" that means success. */
  @Override
  public String toString() {
    if (!isError()) return "";
    if (message != null && !message.isEmpty()) return message;
    if (code != 0) return "Error " + code;
    return networkErrorOrHttpStatus < 0 ? "Network error " + networkErrorOrHttpStatus : "HTTP status " + networkErrorOrHttpStatus;
  }
}
