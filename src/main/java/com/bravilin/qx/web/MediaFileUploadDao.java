/*
 * Static queries load upload records by id, by media file id or by share type and count them by
 * share type with optional status, negation or success filters, each forwarding to qxwebJNI.
 * Returned records and vectors are wrapped with ownership true, so the caller's wrapper frees them
 * on delete or finalize.
 */
package com.bravilin.qx.web;

public class MediaFileUploadDao {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected MediaFileUploadDao(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MediaFileUploadDao obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_MediaFileUploadDao(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * The result is always wrapped as owned, and no check is made here on the handle qxwebJNI
   * returns.
   */
  public static MediaFileUpload selectOneWithId(int id) {
    return new MediaFileUpload(qxwebJNI.MediaFileUploadDao_selectOneWithId(id), true);
  }

  public static MediaFileUpload selectOneWithMediaFileId(int mediaFileId) {
    return new MediaFileUpload(qxwebJNI.MediaFileUploadDao_selectOneWithMediaFileId(mediaFileId), true);
  }

  /**
   * offset and limit page the results; a null shareType throws NullPointerException before the
   * query runs.
   */
  public static MediaFileUploadVector selectWithShareType(MediaFileUpload.ShareType shareType, int offset, int limit) {
    return new MediaFileUploadVector(qxwebJNI.MediaFileUploadDao_selectWithShareType(shareType.swigValue(), offset, limit), true);
  }

  public static int countWithShareType(MediaFileUpload.ShareType shareType) {
    return qxwebJNI.MediaFileUploadDao_countWithShareType__SWIG_0(shareType.swigValue());
  }

  public static int countWithShareTypeAndStatus(MediaFileUpload.ShareType shareType, MediaFileUpload.OnClientStatus status) {
    return qxwebJNI.MediaFileUploadDao_countWithShareTypeAndStatus(shareType.swigValue(), status.swigValue());
  }

  /**
   * Passes negate through to a separate qxwebJNI entry point from the one-argument overload.
   */
  public static int countWithShareType(MediaFileUpload.ShareType shareType, boolean negate) {
    return qxwebJNI.MediaFileUploadDao_countWithShareType__SWIG_1(shareType.swigValue(), negate);
  }

  public static int countSuccessfulWithShareType(MediaFileUpload.ShareType shareType, boolean countSuccessful) {
    return qxwebJNI.MediaFileUploadDao_countSuccessfulWithShareType(shareType.swigValue(), countSuccessful);
  }

  /**
   * Instances only hold an owned handle; every query is static and needs no instance.
   */
  public MediaFileUploadDao() {
    this(qxwebJNI.new_MediaFileUploadDao(), true);
  }

}
