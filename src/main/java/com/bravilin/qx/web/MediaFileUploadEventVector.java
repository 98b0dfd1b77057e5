/*
 * Wraps a native list of MediaFileUploadEvent records. size, capacity, reserve, isEmpty and clear
 * act on the whole list through its handle, while add, get and set move single elements across by
 * their MediaFileUploadEvent handles. Lists made by the public constructors are owned and freed by
 * delete.
 */
package com.bravilin.qx.web;

public class MediaFileUploadEventVector {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected MediaFileUploadEventVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MediaFileUploadEventVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees only when owned, then zeroes the handle, so repeated calls do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_MediaFileUploadEventVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public MediaFileUploadEventVector() {
    this(qxwebJNI.new_MediaFileUploadEventVector__SWIG_0(), true);
  }

  public MediaFileUploadEventVector(long n) {
    this(qxwebJNI.new_MediaFileUploadEventVector__SWIG_1(n), true);
  }

  public long  size() {
    return qxwebJNI.MediaFileUploadEventVector_size( swigCPtr, this );
  }

  public long  capacity() {
    return qxwebJNI.MediaFileUploadEventVector_capacity( swigCPtr, this );
  }

  public void  reserve(long  n ) {
    qxwebJNI.MediaFileUploadEventVector_reserve( swigCPtr, this, n );
  }

  public boolean  isEmpty() {
    return qxwebJNI.MediaFileUploadEventVector_isEmpty( swigCPtr, this );
  }

  public void  clear() {
    qxwebJNI.MediaFileUploadEventVector_clear( swigCPtr, this );
  }

  /**
   * Sends both x's handle and x itself; a null x reaches qxwebJNI as handle 0 through getCPtr.
   */
  public void  add(MediaFileUploadEvent  x ) {
    qxwebJNI.MediaFileUploadEventVector_add( swigCPtr, this, MediaFileUploadEvent.getCPtr(x), x );
  }

  /**
   * Wraps the element's handle with ownership false, so deleting or finalizing the result leaves
   * the stored element in place.
   */
  public MediaFileUploadEvent  get(int  i ) {
    return new MediaFileUploadEvent(qxwebJNI.MediaFileUploadEventVector_get( swigCPtr, this, i ), false);
  }

  /**
   * Like add, a null val is passed as handle 0.
   */
  public void  set(int  i, MediaFileUploadEvent  val ) {
    qxwebJNI.MediaFileUploadEventVector_set( swigCPtr, this, i, MediaFileUploadEvent.getCPtr(val), val );
  }

}
