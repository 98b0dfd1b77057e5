/*
 * Java view of a native vector of Patient. add and set take a Patient wrapper and get returns one,
 * while the other methods report or change the size through qxwebJNI.
 */
package com.bravilin.qx.web;

public class PatientVector {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected PatientVector(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PatientVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_PatientVector(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public PatientVector() {
    this(qxwebJNI.new_PatientVector__SWIG_0(), true);
  }

  public PatientVector(long size) {
    this(qxwebJNI.new_PatientVector__SWIG_1(size), true);
  }

  public long size() {
    return qxwebJNI.PatientVector_size(swigCPtr, this);
  }

  public long capacity() {
    return qxwebJNI.PatientVector_capacity(swigCPtr, this);
  }

  public void reserve(long size) {
    qxwebJNI.PatientVector_reserve(swigCPtr, this, size);
  }

  public boolean isEmpty() {
    return qxwebJNI.PatientVector_isEmpty(swigCPtr, this);
  }

  public void clear() {
    qxwebJNI.PatientVector_clear(swigCPtr, this);
  }

  public void add(Patient x) {
    // Patient.getCPtr sends handle 0 for a null patient. The wrapper object is passed too, so it
    // stays reachable during the call.
    qxwebJNI.PatientVector_add(swigCPtr, this, Patient.getCPtr(x), x);
  }

  public Patient get(int i) {
    // The result is non-owning, so deleting it only zeroes its own handle. A new wrapper is made
    // on each call.
    return new Patient(qxwebJNI.PatientVector_get(swigCPtr, this, i), false);
  }

  public void set(int i, Patient val) {
    qxwebJNI.PatientVector_set(swigCPtr, this, i, Patient.getCPtr(val), val);
  }

}
