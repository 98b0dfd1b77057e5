/*
 * Wraps a native upload-event record reached through the handle in swigCPtr. The constructors get
 * the handle from qxwebJNI, each accessor passes that handle plus this to the matching qxwebJNI
 * call, and delete releases the record. The nested Type class maps event kinds to integer codes
 * that it reads from qxwebJNI when the class loads, and swigToEnum turns a code read back into a
 * Type. After delete, accessors pass a zero handle. The static typeToString overloads need no
 * instance.
 */
package com.bravilin.qx.web;

public class MediaFileUploadEvent {
  /**
   * Handle to the native record. It is zero after delete, or when the wrapper was built from a
   * zero pointer.
   */
  private transient long swigCPtr;
  /**
   * True when delete must free the native record. Wrappers returned by
   * MediaFileUploadEventVector.get are built with false, so dropping them never frees the element.
   */
  protected transient boolean swigCMemOwn;

  /**
   * Wraps an existing handle as it is; cMemoryOwn decides whether delete frees it.
   */
  protected MediaFileUploadEvent(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * A null event yields 0, so a missing event reaches qxwebJNI as a zero handle.
   */
  protected static long getCPtr(MediaFileUploadEvent obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Releases an owned record that was never deleted explicitly; after an explicit delete this does
   * nothing because the handle is already 0.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Clears ownership before the free and zeroes the handle whether owned or not, so a second call
   * finds swigCPtr at 0 and returns at once; synchronized keeps delete and finalize from
   * interleaving.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_MediaFileUploadEvent(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void  setDatabaseId (int value ) {
                qxwebJNI.MediaFileUploadEvent_databaseId_set( swigCPtr, this, value );
  }


                public int  getDatabaseId() {
                return qxwebJNI.MediaFileUploadEvent_databaseId_get( swigCPtr, this );
  }


  public void  setUploadDatabaseId (int value ) {
                qxwebJNI.MediaFileUploadEvent_uploadDatabaseId_set( swigCPtr, this, value );
  }


                public int  getUploadDatabaseId() {
                return qxwebJNI.MediaFileUploadEvent_uploadDatabaseId_get( swigCPtr, this );
  }


  /**
   * Stores the Type's integer code; a null value throws NullPointerException at swigValue().
   */
  public void  setType (MediaFileUploadEvent.Type  value  ) {
                qxwebJNI.MediaFileUploadEvent_type_set( swigCPtr, this, value.swigValue() );
  }


                /**
                 * swigToEnum throws IllegalArgumentException if the code read back matches no Type
                 * constant.
                 */
                public MediaFileUploadEvent.Type  getType () {
                return MediaFileUploadEvent.Type.swigToEnum(qxwebJNI.MediaFileUploadEvent_type_get( swigCPtr, this ));
  }


  public void  setMessage (String  value  ) {
                qxwebJNI.MediaFileUploadEvent_message_set( swigCPtr, this, value );
  }


                public String  getMessage() {
                return qxwebJNI.MediaFileUploadEvent_message_get( swigCPtr, this );
  }



                /**
                 * Creates a new native record owned by this wrapper.
                 */
                public MediaFileUploadEvent() {

    this(qxwebJNI.new_MediaFileUploadEvent(), true);
  }



  /**
   * Enum-like class whose constants take their codes from qxwebJNI rather than from declaration
   * order, since each uses the two-argument constructor.
   */
  static public final class Type {
  public static final MediaFileUploadEvent.Type NoneType = new MediaFileUploadEvent.Type("NoneType", qxwebJNI.MediaFileUploadEvent_NoneType_get());
  public static final MediaFileUploadEvent.Type CreatedType = new MediaFileUploadEvent.Type("CreatedType", qxwebJNI.MediaFileUploadEvent_CreatedType_get());
  public static final MediaFileUploadEvent.Type SyncedType = new MediaFileUploadEvent.Type("SyncedType", qxwebJNI.MediaFileUploadEvent_SyncedType_get());
  public static final MediaFileUploadEvent.Type StartedType = new MediaFileUploadEvent.Type("StartedType", qxwebJNI.MediaFileUploadEvent_StartedType_get());
  public static final MediaFileUploadEvent.Type CloudFailedType = new MediaFileUploadEvent.Type("CloudFailedType", qxwebJNI.MediaFileUploadEvent_CloudFailedType_get());
  public static final MediaFileUploadEvent.Type CloudSucceededType = new MediaFileUploadEvent.Type("CloudSucceededType", qxwebJNI.MediaFileUploadEvent_CloudSucceededType_get());
  public static final MediaFileUploadEvent.Type QliqStorFailedType = new MediaFileUploadEvent.Type("QliqStorFailedType", qxwebJNI.MediaFileUploadEvent_QliqStorFailedType_get());
  public static final MediaFileUploadEvent.Type QliqStorSucceededType = new MediaFileUploadEvent.Type("QliqStorSucceededType", qxwebJNI.MediaFileUploadEvent_QliqStorSucceededType_get());
  public static final MediaFileUploadEvent.Type ThirdPartyFailedType = new MediaFileUploadEvent.Type("ThirdPartyFailedType", qxwebJNI.MediaFileUploadEvent_ThirdPartyFailedType_get());
  public static final MediaFileUploadEvent.Type ThirdPartySucceededType = new MediaFileUploadEvent.Type("ThirdPartySucceededType", qxwebJNI.MediaFileUploadEvent_ThirdPartySucceededType_get());

  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  /**
   * Tries the code as an array index first, which works when codes follow declaration order. For
   * example, code 3 returns swigValues[3] if that constant's code is 3; otherwise a linear scan
   * looks for a match, and a code matching no constant throws.
   */
  public static MediaFileUploadEvent.Type swigToEnum(int swigValue) {
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    throw new IllegalArgumentException("No enum " + MediaFileUploadEvent.Type.class + " with value " + swigValue);
  }

  private Type(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  /**
   * Sets swigNext to code+1 so that a following one-argument constant would continue the
   * numbering.
   */
  private Type(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    swigNext = swigValue+1;
  }

  private Type(String swigName, MediaFileUploadEvent.Type swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  /**
   * Holds the constants in declaration order; swigToEnum can only return constants listed here.
   */
  private static MediaFileUploadEvent.Type[] swigValues = { NoneType, CreatedType, SyncedType, StartedType, CloudFailedType, CloudSucceededType, QliqStorFailedType, QliqStorSucceededType, ThirdPartyFailedType, ThirdPartySucceededType };
  private static int swigNext = 0;
  private final int swigValue;
  private final String swigName;
}


  public boolean  isEmpty() {
                return qxwebJNI.MediaFileUploadEvent_isEmpty( swigCPtr, this );
  }

  public String  typeToString() {
    return qxwebJNI.MediaFileUploadEvent_typeToString__SWIG_0( swigCPtr, this );
  }

  public String  timestampToUiText() {
    return qxwebJNI.MediaFileUploadEvent_timestampToUiText( swigCPtr, this );
  }

  /**
   * Passes only codes, so no instance handle is involved; this overload also sends a
   * MediaFileUpload.ShareType code.
   */
  public static String  typeToString(MediaFileUploadEvent.Type  type, MediaFileUpload.ShareType  shareType ) {
  return qxwebJNI.MediaFileUploadEvent_typeToString__SWIG_1( type.swigValue(), shareType.swigValue() );
}

  public static String  typeToString(MediaFileUploadEvent.Type  type ) {
  return qxwebJNI.MediaFileUploadEvent_typeToString__SWIG_2( type.swigValue() );
}

}
