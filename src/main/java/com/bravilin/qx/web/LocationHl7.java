/*
 * Holds point of care, room, bed, facility, building and floor strings in an object reached
 * through a long handle. Every getter and setter, plus isEmpty and singleLineString, delegates to
 * qxwebJNI with that handle. The object is released once, by delete or by finalize, after which
 * the handle is 0.
 */
package com.bravilin.qx.web;

public class LocationHl7 {
  private transient long swigCPtr;
  /**
   * True only when this wrapper must free the object; wrappers constructed with false leave
   * freeing to someone else.
   */
  protected transient boolean swigCMemOwn;
  
  protected LocationHl7(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  /**
   * Lets other wrappers pass this object across qxwebJNI, with a null object mapped to handle 0.
   */
  protected static long getCPtr(LocationHl7 obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized, and it clears the ownership flag and zeroes the handle, so a second call or the
   * later finalizer does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_LocationHl7(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public void setPointOfCare(String value) {
    qxwebJNI.LocationHl7_pointOfCare_set(swigCPtr, this, value);
  }
  
  public String getPointOfCare() {
    return qxwebJNI.LocationHl7_pointOfCare_get(swigCPtr, this);
  }
  
  public void setRoom(String value) {
    qxwebJNI.LocationHl7_room_set(swigCPtr, this, value);
  }
  
  public String getRoom() {
    return qxwebJNI.LocationHl7_room_get(swigCPtr, this);
  }
  
  public void setBed(String value) {
    qxwebJNI.LocationHl7_bed_set(swigCPtr, this, value);
  }
  
  public String getBed() {
    return qxwebJNI.LocationHl7_bed_get(swigCPtr, this);
  }
  
  public void setFacility(String value) {
    qxwebJNI.LocationHl7_facility_set(swigCPtr, this, value);
  }
  
  public String getFacility() {
    return qxwebJNI.LocationHl7_facility_get(swigCPtr, this);
  }
  
  public void setBuilding(String value) {
    qxwebJNI.LocationHl7_building_set(swigCPtr, this, value);
  }
  
  public String getBuilding() {
    return qxwebJNI.LocationHl7_building_get(swigCPtr, this);
  }
  
  public void setFloor(String value) {
    qxwebJNI.LocationHl7_floor_set(swigCPtr, this, value);
  }
  
  public String getFloor() {
    return qxwebJNI.LocationHl7_floor_get(swigCPtr, this);
  }
  
  public boolean isEmpty() {
    return qxwebJNI.LocationHl7_isEmpty(swigCPtr, this);
  }
  
  public String singleLineString() {
    return qxwebJNI.LocationHl7_singleLineString(swigCPtr, this);
  }
  
  /**
   * Creates a new object through qxwebJNI and takes ownership of it.
   */
  public LocationHl7() {
    this(qxwebJNI.new_LocationHl7(), true);
  }
  
}
