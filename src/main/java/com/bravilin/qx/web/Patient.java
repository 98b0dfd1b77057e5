/*
 * Holds one patient's demographics and identifiers in a native object and exposes each field as a
 * getter/setter pair that forwards to qxwebJNI with the handle and this object. The fields are
 * strings, a long id, a deceased flag, a Gender enum and an Attachment photo. displayName,
 * fullName, age, demographicsText and toLogString are computed on the native side from the same
 * handle. PatientVector builds and reads these objects through getCPtr and the protected
 * constructor.
 */
package com.bravilin.qx.web;

public class Patient {
  /**
   * Native handle; it is zero once delete has run.
   */
  private transient long swigCPtr;
  /**
   * True only while this wrapper must free the native object. Wrappers handed out by
   * PatientVector.get start out false.
   */
  protected transient boolean swigCMemOwn;

  protected Patient(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Patient obj) {
    // A null patient maps to handle 0, which PatientVector.add and set pass on.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    // The garbage collector may call this, so delete has to cope with running after an explicit
    // delete.
    delete();
  }

  /**
   * Synchronized so that two threads cannot both pass the ownership check. The flag is cleared
   * before the native free and the handle zeroed after it, which makes any later call a no-op.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_Patient(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setId(long value) {
    // Passing this alongside the handle keeps the wrapper reachable during the native call, so its
    // finalizer cannot free the object mid-call. Every accessor below does the same.
    qxwebJNI.Patient_id_set(swigCPtr, this, value);
  }

  public long getId() {
    return qxwebJNI.Patient_id_get(swigCPtr, this);
  }

  public void setUuid(String value) {
    qxwebJNI.Patient_uuid_set(swigCPtr, this, value);
  }

  public String getUuid() {
    return qxwebJNI.Patient_uuid_get(swigCPtr, this);
  }

  public void setHl7Id(String value) {
    qxwebJNI.Patient_hl7Id_set(swigCPtr, this, value);
  }

  public String getHl7Id() {
    return qxwebJNI.Patient_hl7Id_get(swigCPtr, this);
  }

  public void setHl7RawPid(String value) {
    qxwebJNI.Patient_hl7RawPid_set(swigCPtr, this, value);
  }

  public String getHl7RawPid() {
    return qxwebJNI.Patient_hl7RawPid_get(swigCPtr, this);
  }

  public void setAlternatePatientId(String value) {
    qxwebJNI.Patient_alternatePatientId_set(swigCPtr, this, value);
  }

  public String getAlternatePatientId() {
    return qxwebJNI.Patient_alternatePatientId_get(swigCPtr, this);
  }

  public void setFirstName(String value) {
    qxwebJNI.Patient_firstName_set(swigCPtr, this, value);
  }

  public String getFirstName() {
    return qxwebJNI.Patient_firstName_get(swigCPtr, this);
  }

  public void setMiddleName(String value) {
    qxwebJNI.Patient_middleName_set(swigCPtr, this, value);
  }

  public String getMiddleName() {
    return qxwebJNI.Patient_middleName_get(swigCPtr, this);
  }

  public void setLastName(String value) {
    qxwebJNI.Patient_lastName_set(swigCPtr, this, value);
  }

  public String getLastName() {
    return qxwebJNI.Patient_lastName_get(swigCPtr, this);
  }

  public void setDateOfBirth(String value) {
    qxwebJNI.Patient_dateOfBirth_set(swigCPtr, this, value);
  }

  public String getDateOfBirth() {
    return qxwebJNI.Patient_dateOfBirth_get(swigCPtr, this);
  }

  public void setDateOfDeath(String value) {
    qxwebJNI.Patient_dateOfDeath_set(swigCPtr, this, value);
  }

  public String getDateOfDeath() {
    return qxwebJNI.Patient_dateOfDeath_get(swigCPtr, this);
  }

  public void setDeceased(boolean value) {
    qxwebJNI.Patient_deceased_set(swigCPtr, this, value);
  }

  public boolean getDeceased() {
    return qxwebJNI.Patient_deceased_get(swigCPtr, this);
  }

  public void setGender(Gender value) {
    // A null gender throws NullPointerException before reaching native code.
    qxwebJNI.Patient_gender_set(swigCPtr, this, value.swigValue());
  }

  public Gender getGender() {
    // The int from the native side is mapped back to a constant by Gender.swigToEnum.
    return Gender.swigToEnum(qxwebJNI.Patient_gender_get(swigCPtr, this));
  }

  public void setRace(String value) {
    qxwebJNI.Patient_race_set(swigCPtr, this, value);
  }

  public String getRace() {
    return qxwebJNI.Patient_race_get(swigCPtr, this);
  }

  public void setPhoneHome(String value) {
    qxwebJNI.Patient_phoneHome_set(swigCPtr, this, value);
  }

  public String getPhoneHome() {
    return qxwebJNI.Patient_phoneHome_get(swigCPtr, this);
  }

  public void setPhoneWork(String value) {
    qxwebJNI.Patient_phoneWork_set(swigCPtr, this, value);
  }

  public String getPhoneWork() {
    return qxwebJNI.Patient_phoneWork_get(swigCPtr, this);
  }

  public void setEmail(String value) {
    qxwebJNI.Patient_email_set(swigCPtr, this, value);
  }

  public String getEmail() {
    return qxwebJNI.Patient_email_get(swigCPtr, this);
  }

  public void setInsurance(String value) {
    qxwebJNI.Patient_insurance_set(swigCPtr, this, value);
  }

  public String getInsurance() {
    return qxwebJNI.Patient_insurance_get(swigCPtr, this);
  }

  public void setAddress(String value) {
    qxwebJNI.Patient_address_set(swigCPtr, this, value);
  }

  public String getAddress() {
    return qxwebJNI.Patient_address_get(swigCPtr, this);
  }

  public void setMasterPatientIndex(String value) {
    qxwebJNI.Patient_masterPatientIndex_set(swigCPtr, this, value);
  }

  public String getMasterPatientIndex() {
    return qxwebJNI.Patient_masterPatientIndex_get(swigCPtr, this);
  }

  public void setMedicalRecordNumber(String value) {
    qxwebJNI.Patient_medicalRecordNumber_set(swigCPtr, this, value);
  }

  public String getMedicalRecordNumber() {
    return qxwebJNI.Patient_medicalRecordNumber_get(swigCPtr, this);
  }

  public void setPatientAccountNumber(String value) {
    qxwebJNI.Patient_patientAccountNumber_set(swigCPtr, this, value);
  }

  public String getPatientAccountNumber() {
    return qxwebJNI.Patient_patientAccountNumber_get(swigCPtr, this);
  }

  public void setSocialSecurityNumber(String value) {
    qxwebJNI.Patient_socialSecurityNumber_set(swigCPtr, this, value);
  }

  public String getSocialSecurityNumber() {
    return qxwebJNI.Patient_socialSecurityNumber_get(swigCPtr, this);
  }

  public void setDriversLicenseNumber(String value) {
    qxwebJNI.Patient_driversLicenseNumber_set(swigCPtr, this, value);
  }

  public String getDriversLicenseNumber() {
    return qxwebJNI.Patient_driversLicenseNumber_get(swigCPtr, this);
  }

  public void setNationality(String value) {
    qxwebJNI.Patient_nationality_set(swigCPtr, this, value);
  }

  public String getNationality() {
    return qxwebJNI.Patient_nationality_get(swigCPtr, this);
  }

  public void setLanguage(String value) {
    qxwebJNI.Patient_language_set(swigCPtr, this, value);
  }

  public String getLanguage() {
    return qxwebJNI.Patient_language_get(swigCPtr, this);
  }

  public void setMaritalStatus(String value) {
    qxwebJNI.Patient_maritalStatus_set(swigCPtr, this, value);
  }

  public String getMaritalStatus() {
    return qxwebJNI.Patient_maritalStatus_get(swigCPtr, this);
  }

  public void setPhoto(Attachment value) {
    // Attachment.getCPtr turns a null photo into handle 0.
    qxwebJNI.Patient_photo_set(swigCPtr, this, Attachment.getCPtr(value), value);
  }

  public Attachment getPhoto() {
    // A zero handle means no photo and gives null. Otherwise the Attachment is non-owning, so
    // deleting it does not free the patient's photo.
    long cPtr = qxwebJNI.Patient_photo_get(swigCPtr, this);
    return (cPtr == 0) ? null : new Attachment(cPtr, false);
  }

  public void setLastUpdateReason(String value) {
    qxwebJNI.Patient_lastUpdateReason_set(swigCPtr, this, value);
  }

  public String getLastUpdateReason() {
    return qxwebJNI.Patient_lastUpdateReason_get(swigCPtr, this);
  }

  public Patient() {
    // The new native patient is owned, so this wrapper frees it.
    this(qxwebJNI.new_Patient(), true);
  }

  public boolean isEmpty() {
    return qxwebJNI.Patient_isEmpty(swigCPtr, this);
  }

  public String displayName() {
    return qxwebJNI.Patient_displayName(swigCPtr, this);
  }

  public String fullName() {
    return qxwebJNI.Patient_fullName(swigCPtr, this);
  }

  public int age() {
    return qxwebJNI.Patient_age(swigCPtr, this);
  }

  public String demographicsText() {
    return qxwebJNI.Patient_demographicsText(swigCPtr, this);
  }

  public String toLogString() {
    return qxwebJNI.Patient_toLogString(swigCPtr, this);
  }

}
