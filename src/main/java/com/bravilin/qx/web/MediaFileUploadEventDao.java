/*
 * Gives static access to stored upload events: selectWithUploadId asks qxwebJNI for the events of
 * one upload and wraps the result in a MediaFileUploadEventVector that owns it, so deleting that
 * vector frees the result. An instance only holds and frees its own handle.
 */
package com.bravilin.qx.web;

public class MediaFileUploadEventDao {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected MediaFileUploadEventDao(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MediaFileUploadEventDao obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_MediaFileUploadEventDao(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static MediaFileUploadEventVector  selectWithUploadId(int  uploadId ) {
  return new MediaFileUploadEventVector(qxwebJNI.MediaFileUploadEventDao_selectWithUploadId( uploadId ), true);
}


  public MediaFileUploadEventDao() {
    this(qxwebJNI.new_MediaFileUploadEventDao(), true);
  }

}
