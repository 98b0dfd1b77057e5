/*
 * Wraps a native list of MediaFileUpload records in the same way as MediaFileUploadEventVector.
 * Whole-list operations pass only the handle, while add, get and set move single elements by
 * handle through MediaFileUpload.getCPtr. Lists made by the public constructors are owned and
 * freed by delete.
 */
package com.bravilin.qx.web;

public class MediaFileUploadVector {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected MediaFileUploadVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MediaFileUploadVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees only when owned, then zeroes the handle, so repeated calls and a later finalize do
   * nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_MediaFileUploadVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public MediaFileUploadVector() {
    this(qxwebJNI.new_MediaFileUploadVector__SWIG_0(), true);
  }

  public MediaFileUploadVector(long n) {
    this(qxwebJNI.new_MediaFileUploadVector__SWIG_1(n), true);
  }

  public long  size() {
    return qxwebJNI.MediaFileUploadVector_size( swigCPtr, this );
  }

  public long  capacity() {
    return qxwebJNI.MediaFileUploadVector_capacity( swigCPtr, this );
  }

  public void  reserve(long  n ) {
    qxwebJNI.MediaFileUploadVector_reserve( swigCPtr, this, n );
  }

  public boolean  isEmpty() {
    return qxwebJNI.MediaFileUploadVector_isEmpty( swigCPtr, this );
  }

  public void  clear() {
    qxwebJNI.MediaFileUploadVector_clear( swigCPtr, this );
  }

  /**
   * Sends both x's handle and x itself; a null x becomes handle 0.
   */
  public void  add(MediaFileUpload  x ) {
    qxwebJNI.MediaFileUploadVector_add( swigCPtr, this, MediaFileUpload.getCPtr(x), x );
  }

  /**
   * Returns a wrapper built with ownership false, so deleting it leaves the stored element in the
   * list.
   */
  public MediaFileUpload  get(int  i ) {
    return new MediaFileUpload(qxwebJNI.MediaFileUploadVector_get( swigCPtr, this, i ), false);
  }

  /**
   * A null val is passed as handle 0, as in add.
   */
  public void  set(int  i, MediaFileUpload  val ) {
    qxwebJNI.MediaFileUploadVector_set( swigCPtr, this, i, MediaFileUpload.getCPtr(val), val );
  }

}
