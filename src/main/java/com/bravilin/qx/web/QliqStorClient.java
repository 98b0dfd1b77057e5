/*
 * Static entry points for listing QliqStor entries per group and for reading or setting the
 * default one, each forwarding to qxwebJNI. The outer class has no public constructor and no
 * finalize. Lists and the default entry come back as new wrappers that own their C++ objects. The
 * nested QliqStorPerGroup holds one entry's ids and group name. It is the type that the vector,
 * the default getter and the setter pass around by address.
 */
package com.bravilin.qx.web;

public class QliqStorClient {
	protected transient boolean swigCMemOwn;
	  private transient long swigCPtr;

	  protected QliqStorClient(long cPtr, boolean cMemoryOwn) {
	    swigCMemOwn = cMemoryOwn;
	    swigCPtr = cPtr;
	  }

	  protected static long getCPtr(QliqStorClient obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }

	  /**
	   * An owning wrapper cannot free its object. The first call clears the ownership flag, then
	   * throws UnsupportedOperationException before zeroing the address, so a second call only
	   * zeroes it. A non-owning wrapper just forgets its address.
	   */
	  public synchronized void delete() {
	    if (swigCPtr != 0) {
	      if (swigCMemOwn) {
	        swigCMemOwn = false;
	        throw new UnsupportedOperationException("C++ destructor does not have public access");
	      }
	      swigCPtr = 0;
	    }
	  }

	  public static QliqStorPerGroupVector qliqStors() {
	    return new QliqStorPerGroupVector(qxwebJNI.QliqStorClient_qliqStors(), true);
	  }

	  public static QliqStorClient.QliqStorPerGroup defaultQliqStor() {
	    return new QliqStorClient.QliqStorPerGroup(qxwebJNI.QliqStorClient_defaultQliqStor(), true);
	  }

	  /**
	   * A null argument is passed as address 0 by getCPtr.
	   */
	  public static void setDefaultQliqStor(QliqStorClient.QliqStorPerGroup defaultStor) {
	    qxwebJNI.QliqStorClient_setDefaultQliqStor(QliqStorClient.QliqStorPerGroup.getCPtr(defaultStor), defaultStor);
	  }

	  public static boolean shouldShowQliqStorSelectionDialog() {
	    return qxwebJNI.QliqStorClient_shouldShowQliqStorSelectionDialog();
	  }

	  public static class QliqStorPerGroup {
	    protected transient boolean swigCMemOwn;
	    private transient long swigCPtr;

	    protected QliqStorPerGroup(long cPtr, boolean cMemoryOwn) {
	      swigCMemOwn = cMemoryOwn;
	      swigCPtr = cPtr;
	    }

	    protected static long getCPtr(QliqStorClient.QliqStorPerGroup obj) {
	      return (obj == null) ? 0 : obj.swigCPtr;
	    }

	    @SuppressWarnings("deprecation")
	    protected void finalize() {
	      delete();
	    }

	    /**
	     * Frees the entry once when owned. Clearing the flag first and zeroing the address make
	     * repeat calls do nothing, such as finalize after an explicit delete.
	     */
	    public synchronized void delete() {
	      if (swigCPtr != 0) {
	        if (swigCMemOwn) {
	          swigCMemOwn = false;
	          qxwebJNI.delete_QliqStorClient_QliqStorPerGroup(swigCPtr);
	        }
	        swigCPtr = 0;
	      }
	    }

	    public void setQliqStorQliqId(String value) {
	      qxwebJNI.QliqStorClient_QliqStorPerGroup_qliqStorQliqId_set(swigCPtr, this, value);
	    }

	    public String getQliqStorQliqId() {
	      return qxwebJNI.QliqStorClient_QliqStorPerGroup_qliqStorQliqId_get(swigCPtr, this);
	    }

	    public void setGroupQliqId(String value) {
	      qxwebJNI.QliqStorClient_QliqStorPerGroup_groupQliqId_set(swigCPtr, this, value);
	    }

	    public String getGroupQliqId() {
	      return qxwebJNI.QliqStorClient_QliqStorPerGroup_groupQliqId_get(swigCPtr, this);
	    }

	    public void setGroupName(String value) {
	      qxwebJNI.QliqStorClient_QliqStorPerGroup_groupName_set(swigCPtr, this, value);
	    }

	    public String getGroupName() {
	      return qxwebJNI.QliqStorClient_QliqStorPerGroup_groupName_get(swigCPtr, this);
	    }

	    public boolean isEmpty() {
	      return qxwebJNI.QliqStorClient_QliqStorPerGroup_isEmpty(swigCPtr, this);
	    }

	    public String displayName() {
	      return qxwebJNI.QliqStorClient_QliqStorPerGroup_displayName(swigCPtr, this);
	    }

	    public QliqStorPerGroup() {
	      this(qxwebJNI.new_QliqStorClient_QliqStorPerGroup(), true);
	    }

	  }

	}
