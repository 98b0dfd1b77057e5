/*
 * Java handle for PushNotificationLogRecordDao whose useful operations are the two static methods,
 * which pass their strings straight to qxwebJNI and need no instance. An instance only holds an
 * owned address that delete or finalize frees once.
 */
package com.bravilin.qx.web;

public class PushNotificationLogRecordDao {
	 protected transient boolean swigCMemOwn;
	  private transient long swigCPtr;

	  protected PushNotificationLogRecordDao(long cPtr, boolean cMemoryOwn) {
	    swigCMemOwn = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  protected static long getCPtr(PushNotificationLogRecordDao obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  @SuppressWarnings("deprecation")
	  protected void finalize() {
	    delete();
	  }

	  /**
	   * Ownership is cleared before the free and the address zeroed after it, so a second delete
	   * or a later finalize does nothing.
	   */
	  public synchronized void delete() {
	    if (swigCPtr != 0) {
	      if (swigCMemOwn) {
	        swigCMemOwn = false;
	        qxwebJNI.delete_PushNotificationLogRecordDao(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  public static void insertToDatabaseOrQueue(String pnId, String data) {
	    qxwebJNI.PushNotificationLogRecordDao_insertToDatabaseOrQueue(pnId, data);
	  }

	  public static boolean flushQueueToDatabase() {
	    return qxwebJNI.PushNotificationLogRecordDao_flushQueueToDatabase();
	  }

	  public PushNotificationLogRecordDao() {
	    this(qxwebJNI.new_PushNotificationLogRecordDao(), true);
	  }

	}
