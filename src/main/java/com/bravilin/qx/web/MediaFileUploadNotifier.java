/*
 * Gives access to a shared notifier through which MediaFileUploadSubscriber objects register and
 * deregister: subscribe and unsubscribe pass the subscriber's handle and the subscriber itself to
 * qxwebJNI. instance wraps the shared notifier without ownership, so discarding that wrapper never
 * frees it.
 */
package com.bravilin.qx.web;

public class MediaFileUploadNotifier {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected MediaFileUploadNotifier(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MediaFileUploadNotifier obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_MediaFileUploadNotifier(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void  subscribe(MediaFileUploadSubscriber  subscriber ) {
  qxwebJNI.MediaFileUploadNotifier_subscribe( swigCPtr, this, MediaFileUploadSubscriber.getCPtr(subscriber), subscriber );
}


  public void  unsubscribe(MediaFileUploadSubscriber  subscriber ) {
  qxwebJNI.MediaFileUploadNotifier_unsubscribe( swigCPtr, this, MediaFileUploadSubscriber.getCPtr(subscriber), subscriber );
}


  public static MediaFileUploadNotifier  instance() {
    long cPtr = qxwebJNI.MediaFileUploadNotifier_instance();
    // A zero handle from qxwebJNI becomes null, so callers must check the result before
    // subscribing.
    return (cPtr == 0) ? null : new MediaFileUploadNotifier(cPtr, false);
}


  public MediaFileUploadNotifier() {
    this(qxwebJNI.new_MediaFileUploadNotifier(), true);
  }

}
