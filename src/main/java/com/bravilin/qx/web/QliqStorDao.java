/*
 * Static operations that link QliqStor ids to groups and look them up, each forwarding its string
 * arguments to qxwebJNI with no instance needed. The three lookups wrap the returned list in a
 * StringVector that owns it, so the caller's delete or the collector frees it. An instance only
 * holds an owned address that delete or finalize frees once.
 */
package com.bravilin.qx.web;

public class QliqStorDao {
	  protected transient boolean swigCMemOwn;
	  private transient long swigCPtr;

	  protected QliqStorDao(long cPtr, boolean cMemoryOwn) {
	    swigCMemOwn = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  protected static long getCPtr(QliqStorDao obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  @SuppressWarnings("deprecation")
	  protected void finalize() {
	    delete();
	  }

	  /**
	   * Clearing ownership before the free means a repeat call, such as a later finalize, frees
	   * nothing.
	   */
	  public synchronized void delete() {
	    if (swigCPtr != 0) {
	      if (swigCMemOwn) {
	        swigCMemOwn = false;
	        qxwebJNI.delete_QliqStorDao(swigCPtr);
	      }
	      swigCPtr = 0;
	    }
	  }

	  public static boolean insertQliqStorForGroup(String qliqStorQliqId, String groupQliqId) {
	    return qxwebJNI.QliqStorDao_insertQliqStorForGroup(qliqStorQliqId, groupQliqId);
	  }

	  public static StringVector qliqStorsForQliqId(String groupQliqId) {
	    return new StringVector(qxwebJNI.QliqStorDao_qliqStorsForQliqId(groupQliqId), true);
	  }

	  public static StringVector qliqStorsForUser(String userQliqId) {
	    return new StringVector(qxwebJNI.QliqStorDao_qliqStorsForUser(userQliqId), true);
	  }

	  public static StringVector qliqStorsForGroup(String groupQliqId) {
	    return new StringVector(qxwebJNI.QliqStorDao_qliqStorsForGroup(groupQliqId), true);
	  }

	  public static boolean deleteQliqStor(String qliqStorQliqId) {
	    return qxwebJNI.QliqStorDao_deleteQliqStor(qliqStorQliqId);
	  }

	  public QliqStorDao() {
	    this(qxwebJNI.new_QliqStorDao(), true);
	  }

	}
