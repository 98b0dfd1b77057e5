/*
 * Wraps a native participant record whose role is a Type enum plus free text, with an optional
 * Practitioner as doctor. Enum values cross the boundary as ints through swigValue and come back
 * through swigToEnum. This class is distinct from Multiparty.Participant despite the shared simple
 * name.
 */
package com.bravilin.qx.web;

public class Participant {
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
        qxwebJNI.delete_Participant(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setType(Participant.Type value) {
    // A null value throws NullPointerException here, before any native call is made.
    qxwebJNI.Participant_type_set(swigCPtr, this, value.swigValue());
  }

  public Participant.Type getType() {
    // An int that matches no Type constant makes swigToEnum throw IllegalArgumentException.
    return Participant.Type.swigToEnum(qxwebJNI.Participant_type_get(swigCPtr, this));
  }

  public void setTypeText(String value) {
    qxwebJNI.Participant_typeText_set(swigCPtr, this, value);
  }

  public String getTypeText() {
    return qxwebJNI.Participant_typeText_get(swigCPtr, this);
  }

  public void setDoctor(Practitioner value) {
    // Practitioner.getCPtr maps a null doctor to handle 0.
    qxwebJNI.Participant_doctor_set(swigCPtr, this, Practitioner.getCPtr(value), value);
  }

  public Practitioner getDoctor() {
    // A zero handle means no doctor and gives null. Otherwise the Practitioner does not own its
    // handle, so its delete leaves the native doctor alone.
    long cPtr = qxwebJNI.Participant_doctor_get(swigCPtr, this);
    return (cPtr == 0) ? null : new Practitioner(cPtr, false);
  }

  public Participant() {
    this(qxwebJNI.new_Participant(), true);
  }

  public boolean isEmpty() {
    return qxwebJNI.Participant_isEmpty(swigCPtr, this);
  }

  public final static class Type {
    /**
     * Values follow declaration order through swigNext: Unknown 0, AdmittingDoctor 1,
     * AttendingDoctor 2, ConsultingDoctor 3, ReferringDoctor 4, TypeCount 5.
     */
    public final static Participant.Type Unknown = new Participant.Type("Unknown");
    public final static Participant.Type AdmittingDoctor = new Participant.Type("AdmittingDoctor");
    public final static Participant.Type AttendingDoctor = new Participant.Type("AttendingDoctor");
    public final static Participant.Type ConsultingDoctor = new Participant.Type("ConsultingDoctor");
    public final static Participant.Type ReferringDoctor = new Participant.Type("ReferringDoctor");
    public final static Participant.Type TypeCount = new Participant.Type("TypeCount");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    public static Participant.Type swigToEnum(int swigValue) {
      // For example, 3 matches slot 3 and returns ConsultingDoctor directly. 6 fails the bound
      // check, finds nothing in the scan and throws.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + Participant.Type.class + " with value " + swigValue);
    }

    private Type(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    /**
     * These two constructors let a constant take an explicit or copied value and restart numbering
     * after it.
     */
    private Type(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private Type(String swigName, Participant.Type swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    private static Participant.Type[] swigValues = { Unknown, AdmittingDoctor, AttendingDoctor, ConsultingDoctor, ReferringDoctor, TypeCount };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

}
