/*
 * Exposes native data-access routines for web request logs as static methods that pass their
 * arguments straight to qxwebJNI, turning each HttpMethod into its integer value. insertRequest,
 * updateResponse, updateJsonError and flushQueueToDatabase return the native result, while the
 * three InQueue variants return nothing. The instance part repeats the pointer-and-ownership
 * handling of WebLogRecord.
 */
package com.bravilin.qx.web;

public class WebLogRecordDao {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected WebLogRecordDao(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(WebLogRecordDao obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Frees the native object only when this wrapper owns it, then zeroes the pointer so later calls
   * and finalize do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_WebLogRecordDao(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static int insertRequest(int queueId, WebLogRecord.HttpMethod method, String url, String request) {
    // method must not be null, because its swigValue() is read before the native call.
    return qxwebJNI.WebLogRecordDao_insertRequest(queueId, method.swigValue(), url, request);
  }

  public static boolean updateResponse(int queueId, int logId, int code, int numBytes, String response) {
    return qxwebJNI.WebLogRecordDao_updateResponse(queueId, logId, code, numBytes, response);
  }

  public static boolean updateJsonError(int queueId, int logId) {
    return qxwebJNI.WebLogRecordDao_updateJsonError(queueId, logId);
  }

  public static void insertRequestToQueue(int queueId, int logId, WebLogRecord.HttpMethod method, String url, String request) {
    qxwebJNI.WebLogRecordDao_insertRequestToQueue(queueId, logId, method.swigValue(), url, request);
  }

  public static void updateResponseInQueue(int queueId, int logId, int code, int numBytes, String response) {
    qxwebJNI.WebLogRecordDao_updateResponseInQueue(queueId, logId, code, numBytes, response);
  }

  public static void updateJsonErrorInQueue(int queueId, int logId) {
    qxwebJNI.WebLogRecordDao_updateJsonErrorInQueue(queueId, logId);
  }

  public static boolean flushQueueToDatabase() {
    return qxwebJNI.WebLogRecordDao_flushQueueToDatabase();
  }

  public WebLogRecordDao() {
    this(qxwebJNI.new_WebLogRecordDao(), true);
  }

}
