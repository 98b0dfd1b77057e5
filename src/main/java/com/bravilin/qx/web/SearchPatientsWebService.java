/*
 * Wraps a native patient-search service and its nested value types so Java code can build a query,
 * start a paged search and read the results. Each class keeps the address of a native object in
 * swigCPtr and forwards every getter, setter and action through a static qxwebJNI call, passing
 * both that address and the Java object. A caller fills a Query and calls call with a page number,
 * a page size and a ResultCallback. ResultCallback.run carries an error object and a Result that
 * holds paging counts, a PatientVector and an EmrSource. An ownership flag decides whether delete,
 * called directly or from finalize, frees each native object.
 */
package com.bravilin.qx.web;

public class SearchPatientsWebService extends BaseWebService {
  /**
   * Address of the native object as this subtype; the base class keeps its own upcast address, so
   * delete must clear both.
   */
  private transient long swigCPtr;

  protected SearchPatientsWebService(long cPtr, boolean cMemoryOwn) {
    // The base wrapper needs the address of its own part of the native object, so the pointer is
    // converted by the upcast call first, while this class keeps the original address.
    super(qxwebJNI.SearchPatientsWebService_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  /**
   * Returns 0 for null, so native calls get a null address instead of a NullPointerException being
   * thrown here.
   */
  protected static long getCPtr(SearchPatientsWebService obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Lets garbage collection free an owned native object the caller never deleted; because delete
   * zeroes the pointer, running it again here after an explicit delete does nothing.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized, so two threads cannot both pass the nonzero check and free twice. The inherited
   * ownership flag is cleared before the native delete, and the pointer is zeroed for owning and
   * non-owning wrappers alike, so later calls skip the free. super.delete then releases the base
   * wrapper's own address.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_SearchPatientsWebService(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  public SearchPatientsWebService() {
    // Creates a new native service and takes ownership of it, so delete or finalize will free it.
    this(qxwebJNI.new_SearchPatientsWebService(), true);
  }

  /**
   * Sends the query, page and page size to the native service; a null query or callback is passed
   * as address 0, and the callback goes over both as that address and as the Java object.
   */
  public void call(Query query, int page, int perPage, SearchPatientsWebService.ResultCallback callback) {
    qxwebJNI.SearchPatientsWebService_call(swigCPtr, this, Query.getCPtr(query), query, page, perPage, SearchPatientsWebService.ResultCallback.getCPtr(callback), callback);
  }

  /**
   * Result handler whose no-arg constructor connects the Java object to the native callback as its
   * director, so a subclass can override run.
   */
  public static class ResultCallback {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected ResultCallback(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    protected static long getCPtr(SearchPatientsWebService.ResultCallback obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
      delete();
    }

    /**
     * Same guarded release as the outer delete, but with no base class to release afterwards.
     */
    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          qxwebJNI.delete_SearchPatientsWebService_ResultCallback(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    /**
     * Ownership is dropped first so that delete only zeroes the pointer and does not free the
     * native callback.
     */
    protected void swigDirectorDisconnect() {
      swigCMemOwn = false;
      delete();
    }

    /**
     * After this, delete and finalize no longer free the native callback; the native side is told
     * about the change through change_ownership with false.
     */
    public void swigReleaseOwnership() {
      swigCMemOwn = false;
      qxwebJNI.SearchPatientsWebService_ResultCallback_change_ownership(this, swigCPtr, false);
    }

    /**
     * Reverse of swigReleaseOwnership: from here on delete or finalize frees the native callback.
     */
    public void swigTakeOwnership() {
      swigCMemOwn = true;
      qxwebJNI.SearchPatientsWebService_ResultCallback_change_ownership(this, swigCPtr, true);
    }

    public void run(QliqWebError error, SearchPatientsWebService.Result result) {
      // A null error or result is passed as address 0.
      qxwebJNI.SearchPatientsWebService_ResultCallback_run(swigCPtr, this, QliqWebError.getCPtr(error), error, SearchPatientsWebService.Result.getCPtr(result), result);
    }

    public ResultCallback() {
    // The this(...) call must run first, because director_connect reads the swigCPtr and
    // swigCMemOwn that it sets.
    this(qxwebJNI.new_SearchPatientsWebService_ResultCallback(), true);
    qxwebJNI.SearchPatientsWebService_ResultCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  }

  /**
   * One page of search results: the search id, total count, page size, current page, total pages,
   * the patient list and the EMR source.
   */
  public static class Result {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected Result(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    protected static long getCPtr(SearchPatientsWebService.Result obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          qxwebJNI.delete_SearchPatientsWebService_Result(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    public void setSearchUuid(String value) {
      qxwebJNI.SearchPatientsWebService_Result_searchUuid_set(swigCPtr, this, value);
    }

    public String getSearchUuid() {
      return qxwebJNI.SearchPatientsWebService_Result_searchUuid_get(swigCPtr, this);
    }

    public void setTotalCount(int value) {
      qxwebJNI.SearchPatientsWebService_Result_totalCount_set(swigCPtr, this, value);
    }

    public int getTotalCount() {
      return qxwebJNI.SearchPatientsWebService_Result_totalCount_get(swigCPtr, this);
    }

    public void setPerPage(int value) {
      qxwebJNI.SearchPatientsWebService_Result_perPage_set(swigCPtr, this, value);
    }

    public int getPerPage() {
      return qxwebJNI.SearchPatientsWebService_Result_perPage_get(swigCPtr, this);
    }

    public void setCurrentPage(int value) {
      qxwebJNI.SearchPatientsWebService_Result_currentPage_set(swigCPtr, this, value);
    }

    public int getCurrentPage() {
      return qxwebJNI.SearchPatientsWebService_Result_currentPage_get(swigCPtr, this);
    }

    public void setTotalPages(int value) {
      qxwebJNI.SearchPatientsWebService_Result_totalPages_set(swigCPtr, this, value);
    }

    public int getTotalPages() {
      return qxwebJNI.SearchPatientsWebService_Result_totalPages_get(swigCPtr, this);
    }

    public void setPatients(PatientVector value) {
      // A null vector is passed as address 0.
      qxwebJNI.SearchPatientsWebService_Result_patients_set(swigCPtr, this, PatientVector.getCPtr(value), value);
    }

    /**
     * Returns null when the native address is 0. Otherwise the PatientVector wrapper is
     * non-owning, so deleting it never frees the vector held inside this Result, and it does not
     * keep this Result reachable.
     */
    public PatientVector getPatients() {
      long cPtr = qxwebJNI.SearchPatientsWebService_Result_patients_get(swigCPtr, this);
      return (cPtr == 0) ? null : new PatientVector(cPtr, false);
    }

    public void setEmrSource(SearchPatientsWebService.EmrSource value) {
      qxwebJNI.SearchPatientsWebService_Result_emrSource_set(swigCPtr, this, SearchPatientsWebService.EmrSource.getCPtr(value), value);
    }

    public SearchPatientsWebService.EmrSource getEmrSource() {
      // Same non-owning wrapping as getPatients, with null for address 0.
      long cPtr = qxwebJNI.SearchPatientsWebService_Result_emrSource_get(swigCPtr, this);
      return (cPtr == 0) ? null : new SearchPatientsWebService.EmrSource(cPtr, false);
    }

    public Result() {
      this(qxwebJNI.new_SearchPatientsWebService_Result(), true);
    }

  }

  /**
   * Describes where results came from; every field is a string held on the native side.
   */
  public static class EmrSource {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected EmrSource(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    protected static long getCPtr(SearchPatientsWebService.EmrSource obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          qxwebJNI.delete_SearchPatientsWebService_EmrSource(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    public void setQliqId(String value) {
      qxwebJNI.SearchPatientsWebService_EmrSource_qliqId_set(swigCPtr, this, value);
    }

    public String getQliqId() {
      return qxwebJNI.SearchPatientsWebService_EmrSource_qliqId_get(swigCPtr, this);
    }

    public void setName(String value) {
      qxwebJNI.SearchPatientsWebService_EmrSource_name_set(swigCPtr, this, value);
    }

    public String getName() {
      return qxwebJNI.SearchPatientsWebService_EmrSource_name_get(swigCPtr, this);
    }

    public void setDeviceUuid(String value) {
      qxwebJNI.SearchPatientsWebService_EmrSource_deviceUuid_set(swigCPtr, this, value);
    }

    public String getDeviceUuid() {
      return qxwebJNI.SearchPatientsWebService_EmrSource_deviceUuid_get(swigCPtr, this);
    }

    public void setPublicKey(String value) {
      qxwebJNI.SearchPatientsWebService_EmrSource_publicKey_set(swigCPtr, this, value);
    }

    public String getPublicKey() {
      return qxwebJNI.SearchPatientsWebService_EmrSource_publicKey_get(swigCPtr, this);
    }

    public void setPublicKeyMd5(String value) {
      qxwebJNI.SearchPatientsWebService_EmrSource_publicKeyMd5_set(swigCPtr, this, value);
    }

    public String getPublicKeyMd5() {
      return qxwebJNI.SearchPatientsWebService_EmrSource_publicKeyMd5_get(swigCPtr, this);
    }

    public EmrSource() {
      this(qxwebJNI.new_SearchPatientsWebService_EmrSource(), true);
    }

  }

  /**
   * Search criteria sent by call: name, date of birth, MRN or visit id, last visit, a
   * my-patients-only flag, plus the search id and the qliqStorQliq value.
   */
  public static class Query {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected Query(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    protected static long getCPtr(SearchPatientsWebService.Query obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          qxwebJNI.delete_SearchPatientsWebService_Query(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    public void setQliqStorQliq(String value) {
      qxwebJNI.SearchPatientsWebService_Query_qliqStorQliq_set(swigCPtr, this, value);
    }

    public String getQliqStorQliq() {
      return qxwebJNI.SearchPatientsWebService_Query_qliqStorQliq_get(swigCPtr, this);
    }

    public void setSearchUuid(String value) {
      qxwebJNI.SearchPatientsWebService_Query_searchUuid_set(swigCPtr, this, value);
    }

    public String getSearchUuid() {
      return qxwebJNI.SearchPatientsWebService_Query_searchUuid_get(swigCPtr, this);
    }

    public void setLastName(String value) {
      qxwebJNI.SearchPatientsWebService_Query_lastName_set(swigCPtr, this, value);
    }

    public String getLastName() {
      return qxwebJNI.SearchPatientsWebService_Query_lastName_get(swigCPtr, this);
    }

    public void setFirstName(String value) {
      qxwebJNI.SearchPatientsWebService_Query_firstName_set(swigCPtr, this, value);
    }

    public String getFirstName() {
      return qxwebJNI.SearchPatientsWebService_Query_firstName_get(swigCPtr, this);
    }

    public void setDob(String value) {
      qxwebJNI.SearchPatientsWebService_Query_dob_set(swigCPtr, this, value);
    }

    public String getDob() {
      return qxwebJNI.SearchPatientsWebService_Query_dob_get(swigCPtr, this);
    }

    public void setMrnOrVisitId(String value) {
      qxwebJNI.SearchPatientsWebService_Query_mrnOrVisitId_set(swigCPtr, this, value);
    }

    public String getMrnOrVisitId() {
      return qxwebJNI.SearchPatientsWebService_Query_mrnOrVisitId_get(swigCPtr, this);
    }

    public void setLastVisit(String value) {
      qxwebJNI.SearchPatientsWebService_Query_lastVisit_set(swigCPtr, this, value);
    }

    public String getLastVisit() {
      return qxwebJNI.SearchPatientsWebService_Query_lastVisit_get(swigCPtr, this);
    }

    public void setMyPatientsOnly(boolean value) {
      qxwebJNI.SearchPatientsWebService_Query_myPatientsOnly_set(swigCPtr, this, value);
    }

    public boolean getMyPatientsOnly() {
      return qxwebJNI.SearchPatientsWebService_Query_myPatientsOnly_get(swigCPtr, this);
    }

    /**
     * The emptiness test is done by the native object, not by checking these getters in Java.
     */
    public boolean isEmpty() {
      return qxwebJNI.SearchPatientsWebService_Query_isEmpty(swigCPtr, this);
    }

    /**
     * Resets the criteria on the native side, so this same Query can be reused for a new search.
     */
    public void clear() {
      qxwebJNI.SearchPatientsWebService_Query_clear(swigCPtr, this);
    }

    public Query() {
      this(qxwebJNI.new_SearchPatientsWebService_Query(), true);
    }

  }

}
