/*
 * Wraps a native data-access object. Its static selectOneWithId asks the native side for the
 * record with the given id and returns it as a MediaFile that owns, and will free, the returned
 * native object.
 */
package com.bravilin.qx.web;

public class MediaFileDao {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected MediaFileDao(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MediaFileDao obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_MediaFileDao(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public static MediaFile selectOneWithId(int id) {
    return new MediaFile(qxwebJNI.MediaFileDao_selectOneWithId(id), true);
  }

  public MediaFileDao() {
    this(qxwebJNI.new_MediaFileDao(), true);
  }

}
