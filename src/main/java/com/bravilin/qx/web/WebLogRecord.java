/*
 * Wraps a native log record as a Java handle that holds a native pointer and a flag saying whether
 * it owns that memory. delete() frees owned memory once through qxwebJNI, whether it is called
 * directly or from finalize. The nested HttpMethod class gives typed constants whose integer
 * values are read from the native side when the class loads, and it maps integers back to those
 * constants.
 */
package com.bravilin.qx.web;

public class WebLogRecord {
  /**
   * True when this wrapper must free the native object; delete clears it before the native call,
   * so the free happens at most once.
   */
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected WebLogRecord(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(WebLogRecord obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // A zero pointer means it was already released or never set, so a second delete or a later
    // finalize does nothing. A non-owning wrapper only forgets the pointer.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_WebLogRecord(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public WebLogRecord() {
    // Allocates a new native record and takes ownership of it.
    this(qxwebJNI.new_WebLogRecord(), true);
  }

  public final static class HttpMethod {
    public final static HttpMethod NoneHttpMethod = new HttpMethod("NoneHttpMethod", qxwebJNI.WebLogRecord_NoneHttpMethod_get());
    public final static HttpMethod GetHttpMethod = new HttpMethod("GetHttpMethod", qxwebJNI.WebLogRecord_GetHttpMethod_get());
    public final static HttpMethod PostHttpMethod = new HttpMethod("PostHttpMethod", qxwebJNI.WebLogRecord_PostHttpMethod_get());
    public final static HttpMethod PutHttpMethod = new HttpMethod("PutHttpMethod", qxwebJNI.WebLogRecord_PutHttpMethod_get());
    public final static HttpMethod DeleteHttpMethod = new HttpMethod("DeleteHttpMethod", qxwebJNI.WebLogRecord_DeleteHttpMethod_get());

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    /**
     * Tries the array slot at the value's own index first, which hits when the values run 0, 1, 2
     * in order. Otherwise it scans all constants and throws IllegalArgumentException when none
     * matches. For example, a value of 7 with five constants skips the fast path and falls through
     * to the scan.
     */
    public static HttpMethod swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + HttpMethod.class + " with value " + swigValue);
    }

    private HttpMethod(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    private HttpMethod(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private HttpMethod(String swigName, HttpMethod swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    /**
     * Static fields initialize in textual order, so this array must follow the constants or it
     * would hold nulls. The next line then resets swigNext to 0 after the constants have set it.
     */
    private static HttpMethod[] swigValues = { NoneHttpMethod, GetHttpMethod, PostHttpMethod, PutHttpMethod, DeleteHttpMethod };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

}
