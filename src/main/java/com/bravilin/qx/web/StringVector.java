/*
 * Wraps a native vector of strings with size, capacity, reserve, add, get and set by index. Each
 * call forwards swigCPtr to qxwebJNI. Vectors created from Java own their native storage; wrappers
 * built with ownership false, such as the one from ConversationMessageList.getMessageUuids, never
 * free it.
 */
package com.bravilin.qx.web;

public class StringVector {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected StringVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StringVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_StringVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public StringVector() {
    this(qxwebJNI.new_StringVector__SWIG_0(), true);
  }

  public StringVector(long count) {
    // Builds a native vector with count elements; size is a long here, while get and set take int
    // indexes.
    this(qxwebJNI.new_StringVector__SWIG_1(count), true);
  }

  public long size() {
    return qxwebJNI.StringVector_size(swigCPtr, this);
  }

  public long capacity() {
    return qxwebJNI.StringVector_capacity(swigCPtr, this);
  }

  public void reserve(long n) {
    // Asks for capacity for n elements ahead of time without changing size.
    qxwebJNI.StringVector_reserve(swigCPtr, this, n);
  }

  public boolean isEmpty() {
    return qxwebJNI.StringVector_isEmpty(swigCPtr, this);
  }

  public void clear() {
    qxwebJNI.StringVector_clear(swigCPtr, this);
  }

  public void add(String x) {
    // Appends at the end, so size grows by one.
    qxwebJNI.StringVector_add(swigCPtr, this, x);
  }

  public String get(int i) {
    return qxwebJNI.StringVector_get(swigCPtr, this, i);
  }

  public void set(int i, String val) {
    qxwebJNI.StringVector_set(swigCPtr, this, i, val);
  }

}
