/*
 * Wraps a native multiparty record, a kind of SipContact, behind a long handle and forwards every
 * accessor to a qxwebJNI call that takes the handle plus this object. Instances come from the
 * constructors, from parseJson or from MultipartyDao.selectOneByQliqId. getParticipants hands back
 * a MultipartyParticipantVector whose elements are the nested Participant wrappers. The ownership
 * flag is inherited from SipContact and decides whether delete frees the native object.
 */
package com.bravilin.qx.web;

public class Multiparty extends SipContact {
  /**
   * Handle to the native object as this class sees it. The base class holds the upcast form, and
   * delete zeroes both.
   */
  private transient long swigCPtr;

  protected Multiparty(long cPtr, boolean cMemoryOwn) {
    // The upcast handle goes to SipContact so that base-class calls act on the same native object,
    // seen as its base type.
    super(qxwebJNI.Multiparty_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Multiparty obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees this class's object first and clears the inherited flag, so ownership is already given
   * up by the time super.delete() runs. A second call finds the handle 0 and only reaches the
   * base.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_Multiparty(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public void setName(String value) {
    qxwebJNI.Multiparty_name_set(swigCPtr, this, value);
  }

  public String getName() {
    return qxwebJNI.Multiparty_name_get(swigCPtr, this);
  }

  public Multiparty() {
    this(qxwebJNI.new_Multiparty__SWIG_0(), true);
  }

  public Multiparty(SipContact sipContact) {
    this(qxwebJNI.new_Multiparty__SWIG_1(SipContact.getCPtr(sipContact), sipContact), true);
  }

  public boolean isEmpty() {
    return qxwebJNI.Multiparty_isEmpty(swigCPtr, this);
  }

  public boolean contains(String qliqId) {
    return qxwebJNI.Multiparty_contains(swigCPtr, this, qliqId);
  }

  public String displayName() {
    return qxwebJNI.Multiparty_displayName(swigCPtr, this);
  }

  public MultipartyParticipantVector getParticipants() {
    // Each call returns a new vector wrapper that owns its handle, so the vector is freed by its
    // own delete or finalizer, apart from this Multiparty.
    return new MultipartyParticipantVector(qxwebJNI.Multiparty_getParticipants(swigCPtr, this), true);
  }

  public static Multiparty parseJson(String jsonString) {
    return new Multiparty(qxwebJNI.Multiparty_parseJson(jsonString), true);
  }

  /**
   * Nested participant type, distinct from the top-level Participant class. Wrappers returned by a
   * vector's get do not own their handle.
   */
  public static class Participant {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected Participant(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    protected static long getCPtr(Participant obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          qxwebJNI.delete_Multiparty_Participant(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    public void setQliqId(String value) {
      qxwebJNI.Multiparty_Participant_qliqId_set(swigCPtr, this, value);
    }

    public String getQliqId() {
      return qxwebJNI.Multiparty_Participant_qliqId_get(swigCPtr, this);
    }

    public void setRole(String value) {
      qxwebJNI.Multiparty_Participant_role_set(swigCPtr, this, value);
    }

    public String getRole() {
      return qxwebJNI.Multiparty_Participant_role_get(swigCPtr, this);
    }

    public Participant() {
      this(qxwebJNI.new_Multiparty_Participant__SWIG_0(), true);
    }

    public Participant(String qliqId, String role) {
      this(qxwebJNI.new_Multiparty_Participant__SWIG_1(qliqId, role), true);
    }

    public Participant(String qliqId) {
      this(qxwebJNI.new_Multiparty_Participant__SWIG_2(qliqId), true);
    }

    public boolean isEmpty() {
      return qxwebJNI.Multiparty_Participant_isEmpty(swigCPtr, this);
    }

  }

}
