/*
 * Wraps a native SIP contact that holds a qliq id, a private key, a public key and a Type. Type is
 * an enum-like class whose integer values are read from native code when the class loads, and
 * swigToEnum maps integers returned by native code back to those constants. Objects created from
 * Java own their native object, and delete or finalize frees it.
 */
package com.bravilin.qx.web;

public class SipContact {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected SipContact(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(SipContact obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_SipContact(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setQliqId(String value) {
    qxwebJNI.SipContact_qliqId_set(swigCPtr, this, value);
  }

  public String getQliqId() {
    return qxwebJNI.SipContact_qliqId_get(swigCPtr, this);
  }

  public void setPrivateKey(String value) {
    qxwebJNI.SipContact_privateKey_set(swigCPtr, this, value);
  }

  public String getPrivateKey() {
    return qxwebJNI.SipContact_privateKey_get(swigCPtr, this);
  }

  public void setPublicKey(String value) {
    qxwebJNI.SipContact_publicKey_set(swigCPtr, this, value);
  }

  public String getPublicKey() {
    return qxwebJNI.SipContact_publicKey_get(swigCPtr, this);
  }

  public void setType(SipContact.Type value) {
    // Sends the constant's integer value; a null type throws NullPointerException from
    // value.swigValue().
    qxwebJNI.SipContact_type_set(swigCPtr, this, value.swigValue());
  }

  public SipContact.Type getType() {
    // An integer that matches no constant makes swigToEnum throw IllegalArgumentException.
    return SipContact.Type.swigToEnum(qxwebJNI.SipContact_type_get(swigCPtr, this));
  }

  public SipContact() {
    this(qxwebJNI.new_SipContact__SWIG_0(), true);
  }

  public SipContact(SipContact.Type type) {
    // A null type throws NullPointerException before any native object is created.
    this(qxwebJNI.new_SipContact__SWIG_1(type.swigValue()), true);
  }

  public boolean isEmpty() {
    return qxwebJNI.SipContact_isEmpty(swigCPtr, this);
  }

  /**
   * Enum-like type whose four constants take their integer values from native getters when the
   * class is initialized.
   */
  public final static class Type {
    public final static SipContact.Type Uknown = new SipContact.Type("Uknown", qxwebJNI.SipContact_Type_Uknown_get());
    public final static SipContact.Type User = new SipContact.Type("User", qxwebJNI.SipContact_Type_User_get());
    public final static SipContact.Type Group = new SipContact.Type("Group", qxwebJNI.SipContact_Type_Group_get());
    public final static SipContact.Type MultiParty = new SipContact.Type("MultiParty", qxwebJNI.SipContact_Type_MultiParty_get());

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    /**
     * If the native values were 0,1,2,3, then 2 hits swigValues[2] directly; if they were
     * 10,20,30,40, then 20 fails the range check and the loop finds index 1.
     */
    public static SipContact.Type swigToEnum(int swigValue) {
      // Fast path when the value matches its array index, otherwise a linear search
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      // Reached only when no constant holds the value, e.g. 7 when the values are 0 to 3.
      throw new IllegalArgumentException("No enum " + SipContact.Type.class + " with value " + swigValue);
    }

    private Type(String swigName) {
      this.swigName = swigName;
      // Numbers this constant one past the previous one; the four constants here use the
      // explicit-value constructor instead.
      this.swigValue = swigNext++;
    }

    private Type(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      // Keeps the counter one past the last explicit value, so a later constant built without a
      // value would follow it.
      swigNext = swigValue+1;
    }

    private Type(String swigName, SipContact.Type swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    /**
     * Static initializers run in textual order, so the four constants exist before this array
     * reads them; swigNext is then reset to 0, undoing what their constructors set.
     */
    private static SipContact.Type[] swigValues = { Uknown, User, Group, MultiParty };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

}
