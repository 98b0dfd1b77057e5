/*
 * Wraps a native upload-response object through a raw address kept in a long, and exposes its
 * error codes as a class of fixed constants. The public constructor asks qxwebJNI for a new native
 * object and marks it as owned. delete, called directly or from finalize, frees that object once
 * and zeroes the address. UploaderErrorCode reads each code's integer from a native getter when
 * the class loads, and swigToEnum maps an integer back to its constant.
 */
package com.bravilin.qx.web;

public class UploadToQliqStorResponse {
  /**
   * Native object address; 0 means none or already released, and getCPtr hands 0 to native calls
   * for a null wrapper.
   */
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected UploadToQliqStorResponse(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(UploadToQliqStorResponse obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings({"deprecation", "removal"})
  protected void finalize() {
    delete();
  }

  /**
   * Runs at most one native delete: the ownership flag is cleared before the call and the address
   * zeroed after, so a second call, or finalize after an explicit call, does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_UploadToQliqStorResponse(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public UploadToQliqStorResponse() {
    this(qxwebJNI.new_UploadToQliqStorResponse(), true);
  }


  public final static class UploaderErrorCode {
    public final static UploaderErrorCode SuccessUploaderErrorCode = new UploaderErrorCode("SuccessUploaderErrorCode", qxwebJNI.UploadToQliqStorResponse_SuccessUploaderErrorCode_get());
    public final static UploaderErrorCode BadRequestUploaderErrorCode = new UploaderErrorCode("BadRequestUploaderErrorCode", qxwebJNI.UploadToQliqStorResponse_BadRequestUploaderErrorCode_get());
    public final static UploaderErrorCode WrongKeyUploaderErrorCode = new UploaderErrorCode("WrongKeyUploaderErrorCode", qxwebJNI.UploadToQliqStorResponse_WrongKeyUploaderErrorCode_get());
    public final static UploaderErrorCode CorruptedUploadUploaderErrorCode = new UploaderErrorCode("CorruptedUploadUploaderErrorCode", qxwebJNI.UploadToQliqStorResponse_CorruptedUploadUploaderErrorCode_get());
    public final static UploaderErrorCode DecryptionFailedUploaderErrorCode = new UploaderErrorCode("DecryptionFailedUploaderErrorCode", qxwebJNI.UploadToQliqStorResponse_DecryptionFailedUploaderErrorCode_get());
    public final static UploaderErrorCode ThirdPartyFailureErrorCode = new UploaderErrorCode("ThirdPartyFailureErrorCode", qxwebJNI.UploadToQliqStorResponse_ThirdPartyFailureErrorCode_get());

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    /**
     * First tries the constant whose array index equals the value, then scans all six, and throws
     * IllegalArgumentException when none match. For example, if the native codes are 0 to 5, 4 is
     * found directly, while 9 fails both checks and throws.
     */
    public static UploaderErrorCode swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + UploaderErrorCode.class + " with value " + swigValue);
    }

    private UploaderErrorCode(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    private UploaderErrorCode(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private UploaderErrorCode(String swigName, UploaderErrorCode swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    /**
     * Must stay below the constants: static fields initialise in text order, so declared earlier
     * this array would hold six nulls.
     */
    private static UploaderErrorCode[] swigValues = { SuccessUploaderErrorCode, BadRequestUploaderErrorCode, WrongKeyUploaderErrorCode, CorruptedUploadUploaderErrorCode, DecryptionFailedUploaderErrorCode, ThirdPartyFailureErrorCode };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

}
