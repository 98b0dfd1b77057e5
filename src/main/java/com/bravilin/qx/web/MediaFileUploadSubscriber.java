/*
 * Callback base for upload-event notifications. A Java subclass overrides onMediaFileUploadEvent,
 * and the constructor registers this Java object with qxwebJNI next to its new handle through
 * director_connect. Event numbers its three kinds 0, 1 and 2 in declaration order, and those codes
 * are what onMediaFileUploadEvent passes across. swigReleaseOwnership and swigTakeOwnership move
 * responsibility for freeing the native object.
 */
package com.bravilin.qx.web;

public class MediaFileUploadSubscriber {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected MediaFileUploadSubscriber(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(MediaFileUploadSubscriber obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_MediaFileUploadSubscriber(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Drops ownership before delete, so the handle is zeroed without freeing the native object.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * After this, delete and finalize no longer free the native object; change_ownership reports the
   * switch to qxwebJNI.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    qxwebJNI.MediaFileUploadSubscriber_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    qxwebJNI.MediaFileUploadSubscriber_change_ownership(this, swigCPtr, true);
  }

  /**
   * Forwards the event code and id to qxwebJNI; subclasses override it to receive notifications.
   */
  public void  onMediaFileUploadEvent(MediaFileUploadSubscriber.Event  e, int  databaseId ) {
    qxwebJNI.MediaFileUploadSubscriber_onMediaFileUploadEvent( swigCPtr, this, e.swigValue(), databaseId );
}



  static public final class Event {
  public static final MediaFileUploadSubscriber.Event CreatedMediaFileUploadEvent = new MediaFileUploadSubscriber.Event("CreatedMediaFileUploadEvent");
  public static final MediaFileUploadSubscriber.Event UpdatedMediaFileUploadEvent = new MediaFileUploadSubscriber.Event("UpdatedMediaFileUploadEvent");
  public static final MediaFileUploadSubscriber.Event DeletedMediaFileUploadEvent = new MediaFileUploadSubscriber.Event("DeletedMediaFileUploadEvent");

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Codes equal indexes here, so the fast path returns swigValues[code]; any code outside 0 to 2
   * throws IllegalArgumentException.
   */
  public static MediaFileUploadSubscriber.Event swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MediaFileUploadSubscriber.Event.class + " with value " + swigValue);
  }

  /**
   * Each constant takes swigNext and then increments it: Created gets 0, Updated 1, Deleted 2.
   * Statics initialize in textual order, so swigNext's initializer to 0 runs after the constants.
   */
  private Event(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private Event(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private Event(String swigName, MediaFileUploadSubscriber.Event swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private static MediaFileUploadSubscriber.Event[] swigValues = { CreatedMediaFileUploadEvent, UpdatedMediaFileUploadEvent, DeletedMediaFileUploadEvent };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}


  /**
   * director_connect must come after this(...) because it reads the swigCPtr and swigCMemOwn that
   * constructor just set.
   */
  public MediaFileUploadSubscriber() {
    this(qxwebJNI.new_MediaFileUploadSubscriber(), true);
    qxwebJNI.MediaFileUploadSubscriber_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

}
