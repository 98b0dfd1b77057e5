/*
 * Wraps a C++ error value carrying an int code, a network-error-or-HTTP-status number and a
 * message, reached through qxwebJNI by the address in swigCPtr. The four constructors and the two
 * static factories all return wrappers that own a new object, which delete or finalize frees once.
 * Queries such as isError, httpStatus and toString are computed on the C++ side from that object.
 * CustomErrorCode maps the int values of two named codes back to typed constants; those values are
 * read from qxwebJNI when the class loads.
 */
package com.bravilin.qx.web;

public class QliqWebError {
	protected transient boolean swigCMemOwn;
	  private transient long swigCPtr;

	  protected QliqWebError(long cPtr, boolean cMemoryOwn) {
	    swigCMemOwn = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  protected static long getCPtr(QliqWebError obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  @SuppressWarnings("deprecation")
	  protected void finalize() {
	    delete();
	  }

	  /**
	   * Ownership is dropped before the free and the address zeroed, so repeat calls and a later
	   * finalize free nothing.
	   */
	  public synchronized void delete() {
	    if (swigCPtr != 0) {
	      if (swigCMemOwn) {
	        swigCMemOwn = false;
	        qxwebJNI.delete_QliqWebError(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  public void setNetworkErrorOrHttpStatus(int value) {
	    qxwebJNI.QliqWebError_networkErrorOrHttpStatus_set(swigCPtr, this, value);
	  }

	  public int getNetworkErrorOrHttpStatus() {
	    return qxwebJNI.QliqWebError_networkErrorOrHttpStatus_get(swigCPtr, this);
	  }

	  public void setCode(int value) {
	    qxwebJNI.QliqWebError_code_set(swigCPtr, this, value);
	  }

	  public int getCode() {
	    return qxwebJNI.QliqWebError_code_get(swigCPtr, this);
	  }

	  public void setMessage(String value) {
	    qxwebJNI.QliqWebError_message_set(swigCPtr, this, value);
	  }

	  public String getMessage() {
	    return qxwebJNI.QliqWebError_message_get(swigCPtr, this);
	  }

	  public QliqWebError(int cod) {
	    this(qxwebJNI.new_QliqWebError__SWIG_0(cod), true);
	  }

	  public QliqWebError() {
	    this(qxwebJNI.new_QliqWebError__SWIG_1(), true);
	  }

	  public QliqWebError(int cod, String msg) {
	    this(qxwebJNI.new_QliqWebError__SWIG_2(cod, msg), true);
	  }

	  public QliqWebError(String msg, QliqWebError sub) {
	    // A null sub error is passed as address 0.
	    this(qxwebJNI.new_QliqWebError__SWIG_3(msg, QliqWebError.getCPtr(sub), sub), true);
	  }

	  public boolean isError() {
	    return qxwebJNI.QliqWebError_isError(swigCPtr, this);
	  }

	  public int jsonError() {
	    return qxwebJNI.QliqWebError_jsonError(swigCPtr, this);
	  }

	  public int networkError() {
	    return qxwebJNI.QliqWebError_networkError(swigCPtr, this);
	  }

	  public int httpStatus() {
	    return qxwebJNI.QliqWebError_httpStatus(swigCPtr, this);
	  }

	  public void setNetworkError(int err) {
	    qxwebJNI.QliqWebError_setNetworkError(swigCPtr, this, err);
	  }

	  public void setHttpStatus(int statusCode) {
	    qxwebJNI.QliqWebError_setHttpStatus(swigCPtr, this, statusCode);
	  }

	  /**
	   * Overrides Object.toString, so string concatenation and logging show the text returned by
	   * qxwebJNI.
	   */
	  public String toString() {
	    return qxwebJNI.QliqWebError_toString(swigCPtr, this);
	  }

	  public static QliqWebError applicationError(String errorText) {
	    return new QliqWebError(qxwebJNI.QliqWebError_applicationError(errorText), true);
	  }

	  public static QliqWebError fromMessage(String str) {
	    return new QliqWebError(qxwebJNI.QliqWebError_fromMessage(str), true);
	  }

	  public final static class CustomErrorCode {
	    public final static QliqWebError.CustomErrorCode ApplicationError = new QliqWebError.CustomErrorCode("ApplicationError", qxwebJNI.QliqWebError_ApplicationError_get());
	    public final static QliqWebError.CustomErrorCode SubError = new QliqWebError.CustomErrorCode("SubError", qxwebJNI.QliqWebError_SubError_get());

	    public final int swigValue() {
	      return swigValue;
	    }

	    public String toString() {
	      return swigName;
	    }

	    /**
	     * Tries the array slot whose index equals the value first, then scans every constant. For
	     * example, with values 100 and 101, looking up 101 fails the bounds check (101 is not
	     * below 2), and the scan returns SubError at index 1. An unmatched value throws
	     * IllegalArgumentException.
	     */
	    public static CustomErrorCode swigToEnum(int swigValue) {
	      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
	        return swigValues[swigValue];
	      for (int i = 0; i < swigValues.length; i++)
	        if (swigValues[i].swigValue == swigValue)
	          return swigValues[i];
	      throw new IllegalArgumentException("No enum " + CustomErrorCode.class + " with value " + swigValue);
	    }

	    private CustomErrorCode(String swigName) {
	      this.swigName = swigName;
	      this.swigValue = swigNext++;
	    }

	    /**
	     * Sets swigNext to one past this value, so a later constant built without a value would
	     * follow it.
	     */
	    private CustomErrorCode(String swigName, int swigValue) {
	      this.swigName = swigName;
	      this.swigValue = swigValue;
	      swigNext = swigValue+1;
	    }

	    private CustomErrorCode(String swigName, CustomErrorCode swigEnum) {
	      this.swigName = swigName;
	      this.swigValue = swigEnum.swigValue;
	      swigNext = this.swigValue+1;
	    }

	    /**
	     * Lists the constants in declaration order for swigToEnum. Static initialization runs top
	     * to bottom, so both constants exist before this array is built.
	     */
	    private static CustomErrorCode[] swigValues = { ApplicationError, SubError };
	    private static int swigNext = 0;
	    private final int swigValue;
	    private final String swigName;
	  }

	}
