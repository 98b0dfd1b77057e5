/*
 * Opaque address holder passed between qxwebJNI calls. It has no delete or finalize, so it never
 * frees what it points to.
 */
package com.bravilin.qx.web;

public class SWIGTYPE_p_SQLite__Database {
	 private transient long swigCPtr;

	  protected SWIGTYPE_p_SQLite__Database(long cPtr, boolean futureUse) {
	    swigCPtr = cPtr;
	  }

	  protected SWIGTYPE_p_SQLite__Database() {
	    swigCPtr = 0;
	  }

	  protected static long getCPtr(SWIGTYPE_p_SQLite__Database obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }
}
