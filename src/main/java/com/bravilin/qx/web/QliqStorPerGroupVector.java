/*
 * Java view of a C++ vector of QliqStorPerGroup entries, addressed by swigCPtr. Every size,
 * capacity and element call forwards that address to qxwebJNI. Both constructors allocate the
 * vector and own it, so delete or finalize frees it once.
 */
package com.bravilin.qx.web;

public class QliqStorPerGroupVector {
	protected transient boolean swigCMemOwn;
	  private transient long swigCPtr;

	  protected QliqStorPerGroupVector(long cPtr, boolean cMemoryOwn) {
	    swigCMemOwn = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  protected static long getCPtr(QliqStorPerGroupVector obj) {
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
	        qxwebJNI.delete_QliqStorPerGroupVector(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  public QliqStorPerGroupVector() {
	    this(qxwebJNI.new_QliqStorPerGroupVector__SWIG_0(), true);
	  }

	  public QliqStorPerGroupVector(long n) {
	    this(qxwebJNI.new_QliqStorPerGroupVector__SWIG_1(n), true);
	  }

	  /**
	   * Size and capacity are long, while get and set take an int index, so positions above
	   * Integer.MAX_VALUE cannot be reached.
	   */
	  public long size() {
	    return qxwebJNI.QliqStorPerGroupVector_size(swigCPtr, this);
	  }

	  public long capacity() {
	    return qxwebJNI.QliqStorPerGroupVector_capacity(swigCPtr, this);
	  }

	  public void reserve(long n) {
	    qxwebJNI.QliqStorPerGroupVector_reserve(swigCPtr, this, n);
	  }

	  public boolean isEmpty() {
	    return qxwebJNI.QliqStorPerGroupVector_isEmpty(swigCPtr, this);
	  }

	  public void clear() {
	    qxwebJNI.QliqStorPerGroupVector_clear(swigCPtr, this);
	  }

	  public void add(QliqStorClient.QliqStorPerGroup x) {
	    // A null entry reaches qxwebJNI as address 0.
	    qxwebJNI.QliqStorPerGroupVector_add(swigCPtr, this, QliqStorClient.QliqStorPerGroup.getCPtr(x), x);
	  }

	  public QliqStorClient.QliqStorPerGroup get(int i) {
	    // The returned wrapper is made with ownership false, so deleting or finalizing it never
	    // frees the element.
	    return new QliqStorClient.QliqStorPerGroup(qxwebJNI.QliqStorPerGroupVector_get(swigCPtr, this, i), false);
	  }

	  public void set(int i, QliqStorClient.QliqStorPerGroup val) {
	    qxwebJNI.QliqStorPerGroupVector_set(swigCPtr, this, i, QliqStorClient.QliqStorPerGroup.getCPtr(val), val);
	  }

	}
