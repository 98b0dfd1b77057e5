/*
 * Wraps an encounter record behind a long handle. Scalar fields (id, UUID, visit and preadmit
 * numbers, period bounds, status, raw JSON, last update reason) are read and written through
 * qxwebJNI, while the patient and location are nested objects exchanged as handles. Getters for
 * those nested objects return wrappers created with ownership false. Status names the encounter
 * states and takes each numeric value from qxwebJNI instead of fixing it in Java.
 */
package com.bravilin.qx.web;

public class Encounter {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected Encounter(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(Encounter obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_Encounter(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public void setId(long value) {
    qxwebJNI.Encounter_id_set(swigCPtr, this, value);
  }
  
  public long getId() {
    return qxwebJNI.Encounter_id_get(swigCPtr, this);
  }
  
  public void setUuid(String value) {
    qxwebJNI.Encounter_uuid_set(swigCPtr, this, value);
  }
  
  public String getUuid() {
    return qxwebJNI.Encounter_uuid_get(swigCPtr, this);
  }
  
  public void setVisitNumber(String value) {
    qxwebJNI.Encounter_visitNumber_set(swigCPtr, this, value);
  }
  
  public String getVisitNumber() {
    return qxwebJNI.Encounter_visitNumber_get(swigCPtr, this);
  }
  
  public void setAlternateVisitId(String value) {
    qxwebJNI.Encounter_alternateVisitId_set(swigCPtr, this, value);
  }
  
  public String getAlternateVisitId() {
    return qxwebJNI.Encounter_alternateVisitId_get(swigCPtr, this);
  }
  
  public void setPreadmitNumber(String value) {
    qxwebJNI.Encounter_preadmitNumber_set(swigCPtr, this, value);
  }
  
  public String getPreadmitNumber() {
    return qxwebJNI.Encounter_preadmitNumber_get(swigCPtr, this);
  }
  
  public void setPatient(Patient value) {
    // getCPtr maps a null Patient to handle 0; the Patient object itself is passed alongside its
    // handle.
    qxwebJNI.Encounter_patient_set(swigCPtr, this, Patient.getCPtr(value), value);
  }
  
  public Patient getPatient() {
    long cPtr = qxwebJNI.Encounter_patient_get(swigCPtr, this);
    // Ownership false: the returned Patient is not marked as owner, and a zero handle gives null
    // rather than a wrapper.
    return (cPtr == 0) ? null : new Patient(cPtr, false);
  }
  
  public void setPeriodStart(String value) {
    qxwebJNI.Encounter_periodStart_set(swigCPtr, this, value);
  }
  
  public String getPeriodStart() {
    return qxwebJNI.Encounter_periodStart_get(swigCPtr, this);
  }
  
  public void setPeriodEnd(String value) {
    qxwebJNI.Encounter_periodEnd_set(swigCPtr, this, value);
  }
  
  public String getPeriodEnd() {
    return qxwebJNI.Encounter_periodEnd_get(swigCPtr, this);
  }
  
  /**
   * Takes a plain int, not a Status constant; Status.swigValue() gives the int for a named state.
   */
  public void setStatus(int value) {
    qxwebJNI.Encounter_status_set(swigCPtr, this, value);
  }
  
  public int getStatus() {
    return qxwebJNI.Encounter_status_get(swigCPtr, this);
  }
  
  public void setLocation(LocationHl7 value) {
    qxwebJNI.Encounter_location_set(swigCPtr, this, LocationHl7.getCPtr(value), value);
  }
  
  public LocationHl7 getLocation() {
    long cPtr = qxwebJNI.Encounter_location_get(swigCPtr, this);
    // Same shape as getPatient: null on a zero handle, otherwise a LocationHl7 wrapper with
    // ownership false.
    return (cPtr == 0) ? null : new LocationHl7(cPtr, false);
  }
  
  public void setRawJson(String value) {
    qxwebJNI.Encounter_rawJson_set(swigCPtr, this, value);
  }
  
  public String getRawJson() {
    return qxwebJNI.Encounter_rawJson_get(swigCPtr, this);
  }
  
  public void setLastUpdateReason(String value) {
    qxwebJNI.Encounter_lastUpdateReason_set(swigCPtr, this, value);
  }
  
  public String getLastUpdateReason() {
    return qxwebJNI.Encounter_lastUpdateReason_get(swigCPtr, this);
  }
  
  public Encounter() {
    // Marks itself owner, so delete or finalization passes the handle to delete_Encounter once and
    // then zeroes it.
    this(qxwebJNI.new_Encounter(), true);
  }
  
  public boolean isEmpty() {
    return qxwebJNI.Encounter_isEmpty(swigCPtr, this);
  }
  
  public String summaryTextForRecentsList() {
    return qxwebJNI.Encounter_summaryTextForRecentsList(swigCPtr, this);
  }
  
  /**
   * Values come from qxwebJNI when the class initializes, so they need not be 0 through 6, and the
   * Java side fixes no numbering.
   */
  public final static class Status {
    public final static Encounter.Status UnknownStatus = new Encounter.Status("UnknownStatus", qxwebJNI.Encounter_UnknownStatus_get());
    public final static Encounter.Status PlannedStatus = new Encounter.Status("PlannedStatus", qxwebJNI.Encounter_PlannedStatus_get());
    public final static Encounter.Status ArrivedStatus = new Encounter.Status("ArrivedStatus", qxwebJNI.Encounter_ArrivedStatus_get());
    public final static Encounter.Status InProgressStatus = new Encounter.Status("InProgressStatus", qxwebJNI.Encounter_InProgressStatus_get());
    public final static Encounter.Status OnLeaveStatus = new Encounter.Status("OnLeaveStatus", qxwebJNI.Encounter_OnLeaveStatus_get());
    public final static Encounter.Status FinishedStatus = new Encounter.Status("FinishedStatus", qxwebJNI.Encounter_FinishedStatus_get());
    public final static Encounter.Status CancelledStatus = new Encounter.Status("CancelledStatus", qxwebJNI.Encounter_CancelledStatus_get());
    
    public final int swigValue() {
      return swigValue;
    }
    
    public String toString() {
      return swigName;
    }
    
    public static Status swigToEnum(int swigValue) {
      // The index fast path hits only when a constant's value equals its position in swigValues.
      // For example, if FinishedStatus held 5 at index 5, it would return directly. Otherwise the
      // loop scans all seven constants, and a value matching none throws IllegalArgumentException.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + Status.class + " with value " + swigValue);
    }
    
    private Status(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }
    
    private Status(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      // Moves swigNext past the given value, so a constant built later with the name-only
      // constructor would take the next integer.
      swigNext = swigValue+1;
    }
    
    private Status(String swigName, Status swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      // Copies another constant's value, giving two names for one number; swigToEnum then returns
      // whichever appears first in swigValues.
      swigNext = this.swigValue+1;
    }
    
    private final int swigValue;
    private final String swigName;
    /**
     * Both the index check and the scan use this order.
     */
    private static Encounter.Status[] swigValues = { UnknownStatus, PlannedStatus, ArrivedStatus, InProgressStatus, OnLeaveStatus, FinishedStatus, CancelledStatus };
    private static int swigNext = 0;
  }
  
}
