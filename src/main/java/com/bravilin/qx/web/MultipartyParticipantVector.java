/*
 * Java view of a native vector of Multiparty.Participant. Size, capacity, reserve, clear and
 * indexed access are all forwarded to qxwebJNI; sizes are longs while indexes are ints.
 */
package com.bravilin.qx.web;

public class MultipartyParticipantVector {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected MultipartyParticipantVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MultipartyParticipantVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * The ownership flag is cleared before the native free and the handle is zeroed after it, so a
   * repeated delete or a later finalizer does nothing more.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_MultipartyParticipantVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public MultipartyParticipantVector() {
    this(qxwebJNI.new_MultipartyParticipantVector__SWIG_0(), true);
  }

  public MultipartyParticipantVector(long size) {
    this(qxwebJNI.new_MultipartyParticipantVector__SWIG_1(size), true);
  }

  public long size() {
    return qxwebJNI.MultipartyParticipantVector_size(swigCPtr, this);
  }

  public long capacity() {
    return qxwebJNI.MultipartyParticipantVector_capacity(swigCPtr, this);
  }

  public void reserve(long size) {
    qxwebJNI.MultipartyParticipantVector_reserve(swigCPtr, this, size);
  }

  public boolean isEmpty() {
    return qxwebJNI.MultipartyParticipantVector_isEmpty(swigCPtr, this);
  }

  public void clear() {
    qxwebJNI.MultipartyParticipantVector_clear(swigCPtr, this);
  }

  /**
   * getCPtr turns a null participant into handle 0 before the call.
   */
  public void add(Multiparty.Participant x) {
    qxwebJNI.MultipartyParticipantVector_add(swigCPtr, this, Multiparty.Participant.getCPtr(x), x);
  }

  public Multiparty.Participant get(int i) {
    // The result is wrapped with ownership false, so calling delete on it only clears its own
    // handle and never frees the element.
    return new Multiparty.Participant(qxwebJNI.MultipartyParticipantVector_get(swigCPtr, this, i), false);
  }

  public void set(int i, Multiparty.Participant val) {
    qxwebJNI.MultipartyParticipantVector_set(swigCPtr, this, i, Multiparty.Participant.getCPtr(val), val);
  }

}
