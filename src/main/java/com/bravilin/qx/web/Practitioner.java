/*
 * Wraps a C++ Practitioner object whose address is held in swigCPtr. Every getter, setter and
 * isEmpty passes that address and this wrapper to a qxwebJNI static method. The public constructor
 * allocates a new object and takes ownership of it, so delete, or finalize when the wrapper is
 * collected, releases it once. After delete the address is zero, and any later accessor call
 * passes zero through.
 */
package com.bravilin.qx.web;

public class Practitioner {
	protected transient boolean swigCMemOwn;
	  private transient long swigCPtr;

	  protected Practitioner(long cPtr, boolean cMemoryOwn) {
	    swigCMemOwn = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  /**
	   * Returns 0 for null, so callers can pass a missing Practitioner as a zero address.
	   */
	  protected static long getCPtr(Practitioner obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  @SuppressWarnings("deprecation")
	  protected void finalize() {
	    delete();
	  }

	  /**
	   * Clearing the ownership flag before the free and zeroing the address afterwards make repeat
	   * calls do nothing, including the later finalize. synchronized stops two threads from
	   * freeing the same object. A non-owning wrapper only forgets its address.
	   */
	  public synchronized void delete() {
	    if (swigCPtr != 0) {
	      if (swigCMemOwn) {
	        swigCMemOwn = false;
	        qxwebJNI.delete_Practitioner(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  public void setId(long value) {
	    qxwebJNI.Practitioner_id_set(swigCPtr, this, value);
	  }

	  public long getId() {
	    return qxwebJNI.Practitioner_id_get(swigCPtr, this);
	  }

	  public void setUuid(String value) {
	    qxwebJNI.Practitioner_uuid_set(swigCPtr, this, value);
	  }

	  public String getUuid() {
	    return qxwebJNI.Practitioner_uuid_get(swigCPtr, this);
	  }

	  public void setFirstName(String value) {
	    qxwebJNI.Practitioner_firstName_set(swigCPtr, this, value);
	  }

	  public String getFirstName() {
	    return qxwebJNI.Practitioner_firstName_get(swigCPtr, this);
	  }

	  public void setMiddleName(String value) {
	    qxwebJNI.Practitioner_middleName_set(swigCPtr, this, value);
	  }

	  public String getMiddleName() {
	    return qxwebJNI.Practitioner_middleName_get(swigCPtr, this);
	  }

	  public void setLastName(String value) {
	    qxwebJNI.Practitioner_lastName_set(swigCPtr, this, value);
	  }

	  public String getLastName() {
	    return qxwebJNI.Practitioner_lastName_get(swigCPtr, this);
	  }

	  public void setHl7Id(String value) {
	    qxwebJNI.Practitioner_hl7Id_set(swigCPtr, this, value);
	  }

	  public String getHl7Id() {
	    return qxwebJNI.Practitioner_hl7Id_get(swigCPtr, this);
	  }

	  public void setQliqId(String value) {
	    qxwebJNI.Practitioner_qliqId_set(swigCPtr, this, value);
	  }

	  public String getQliqId() {
	    return qxwebJNI.Practitioner_qliqId_get(swigCPtr, this);
	  }

	  public Practitioner() {
	    this(qxwebJNI.new_Practitioner(), true);
	  }

	  public boolean isEmpty() {
	    return qxwebJNI.Practitioner_isEmpty(swigCPtr, this);
	  }

}
