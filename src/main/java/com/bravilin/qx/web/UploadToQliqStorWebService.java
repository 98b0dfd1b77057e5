/*
 * Wraps a native upload service that extends the native base service, together with the parameter
 * and callback types its uploads take. UploadParams carries upload and device identifiers and,
 * optionally, an EMR target or a fax target, each of which is a separate native object. The
 * service's uploadFile sends the params, a MediaFile and a ResultCallback to native code.
 * ResultCallback is connected back to its Java object when built, so native code can reach an
 * override of run. Every wrapper here keeps a native address and an ownership flag, and releases
 * its native object at most once in delete.
 */
package com.bravilin.qx.web;

public class UploadToQliqStorWebService extends BaseWebService {
  /**
   * Address of the derived native object; the base class is given a separately converted address
   * for the same object.
   */
  private transient long swigCPtr;

  protected UploadToQliqStorWebService(long cPtr, boolean cMemoryOwn) {
    // The pointer is converted to the base type by native code before it reaches BaseWebService,
    // because under native inheritance the two addresses need not be equal.
    super(qxwebJNI.UploadToQliqStorWebService_SWIGUpcast(cPtr), cMemoryOwn);
    swigCPtr = cPtr;
  }

  protected static long getCPtr(UploadToQliqStorWebService obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @SuppressWarnings({"deprecation", "removal"})
  protected void finalize() {
    delete();
  }

  /**
   * Frees the derived native object only when owned, clearing the inherited ownership flag first,
   * then always calls super.delete(), which therefore sees the flag already false.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_UploadToQliqStorWebService(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  /**
   * Builds a native service bound to the given client's native object; a null client is passed as
   * address 0.
   */
  public UploadToQliqStorWebService(WebClient client) {
    this(qxwebJNI.new_UploadToQliqStorWebService__SWIG_0(WebClient.getCPtr(client), client), true);
  }

  public UploadToQliqStorWebService() {
    this(qxwebJNI.new_UploadToQliqStorWebService__SWIG_1(), true);
  }

  /**
   * All three arguments cross as address plus object; any null argument becomes address 0.
   */
  public void uploadFile(UploadParams uploadParams, MediaFile mf, ResultCallback callback) {
    qxwebJNI.UploadToQliqStorWebService_uploadFile(swigCPtr, this, UploadParams.getCPtr(uploadParams), uploadParams, MediaFile.getCPtr(mf), mf, ResultCallback.getCPtr(callback), callback);
  }


  /**
   * Holds the settings for one upload in a native object; the setters and getters read and write
   * its fields through native calls, and nothing is cached in Java.
   */
  public static class UploadParams {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected UploadParams(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    protected static long getCPtr(UploadParams obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }

    @SuppressWarnings({"deprecation", "removal"})
    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          qxwebJNI.delete_UploadToQliqStorWebService_UploadParams(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    public void setUploadUuid(String value) {
      qxwebJNI.UploadToQliqStorWebService_UploadParams_uploadUuid_set(swigCPtr, this, value);
    }

    public String getUploadUuid() {
      return qxwebJNI.UploadToQliqStorWebService_UploadParams_uploadUuid_get(swigCPtr, this);
    }

    public void setQliqStorQliqId(String value) {
      qxwebJNI.UploadToQliqStorWebService_UploadParams_qliqStorQliqId_set(swigCPtr, this, value);
    }

    public String getQliqStorQliqId() {
      return qxwebJNI.UploadToQliqStorWebService_UploadParams_qliqStorQliqId_get(swigCPtr, this);
    }

    public void setQliqStorDeviceUuid(String value) {
      qxwebJNI.UploadToQliqStorWebService_UploadParams_qliqStorDeviceUuid_set(swigCPtr, this, value);
    }

    public String getQliqStorDeviceUuid() {
      return qxwebJNI.UploadToQliqStorWebService_UploadParams_qliqStorDeviceUuid_get(swigCPtr, this);
    }

    /**
     * Native code receives the target's address, which is 0 when value is null.
     */
    public void setEmr(EmrTarget value) {
      qxwebJNI.UploadToQliqStorWebService_UploadParams_emr_set(swigCPtr, this, EmrTarget.getCPtr(value), value);
    }

    public EmrTarget getEmr() {
      // The returned wrapper is built without ownership, so calling delete on it frees nothing; a
      // 0 address from native code yields null.
      long cPtr = qxwebJNI.UploadToQliqStorWebService_UploadParams_emr_get(swigCPtr, this);
      return (cPtr == 0) ? null : new EmrTarget(cPtr, false);
    }

    public void setFax(FaxTarget value) {
      qxwebJNI.UploadToQliqStorWebService_UploadParams_fax_set(swigCPtr, this, FaxTarget.getCPtr(value), value);
    }

    /**
     * Same borrowed-wrapper rule as getEmr.
     */
    public FaxTarget getFax() {
      long cPtr = qxwebJNI.UploadToQliqStorWebService_UploadParams_fax_get(swigCPtr, this);
      return (cPtr == 0) ? null : new FaxTarget(cPtr, false);
    }

    /**
     * Computed entirely in native code; no Java field is consulted.
     */
    public boolean isEmrUpload() {
      return qxwebJNI.UploadToQliqStorWebService_UploadParams_isEmrUpload(swigCPtr, this);
    }

    public boolean isFaxUpload() {
      return qxwebJNI.UploadToQliqStorWebService_UploadParams_isFaxUpload(swigCPtr, this);
    }

    /**
     * Creates and owns a fresh native params object; EMR and fax targets are set separately.
     */
    public UploadParams() {
      this(qxwebJNI.new_UploadToQliqStorWebService_UploadParams(), true);
    }


    /**
     * One EMR destination, held natively, with type, uuid, HL7 id and name strings.
     */
    public static class EmrTarget {
      private transient long swigCPtr;
      protected transient boolean swigCMemOwn;

      protected EmrTarget(long cPtr, boolean cMemoryOwn) {
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
      }

      protected static long getCPtr(EmrTarget obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
      }

      @SuppressWarnings({"deprecation", "removal"})
      protected void finalize() {
        delete();
      }

      /**
       * Frees only when owned, so a wrapper returned by getEmr, which was built with ownership
       * false, just has its address zeroed.
       */
      public synchronized void delete() {
        if (swigCPtr != 0) {
          if (swigCMemOwn) {
            swigCMemOwn = false;
            qxwebJNI.delete_UploadToQliqStorWebService_UploadParams_EmrTarget(swigCPtr);
          }
          swigCPtr = 0;
        }
      }

      public void setType(String value) {
        qxwebJNI.UploadToQliqStorWebService_UploadParams_EmrTarget_type_set(swigCPtr, this, value);
      }

      public String getType() {
        return qxwebJNI.UploadToQliqStorWebService_UploadParams_EmrTarget_type_get(swigCPtr, this);
      }

      public void setUuid(String value) {
        qxwebJNI.UploadToQliqStorWebService_UploadParams_EmrTarget_uuid_set(swigCPtr, this, value);
      }

      public String getUuid() {
        return qxwebJNI.UploadToQliqStorWebService_UploadParams_EmrTarget_uuid_get(swigCPtr, this);
      }

      public void setHl7Id(String value) {
        qxwebJNI.UploadToQliqStorWebService_UploadParams_EmrTarget_hl7Id_set(swigCPtr, this, value);
      }

      public String getHl7Id() {
        return qxwebJNI.UploadToQliqStorWebService_UploadParams_EmrTarget_hl7Id_get(swigCPtr, this);
      }

      public void setName(String value) {
        qxwebJNI.UploadToQliqStorWebService_UploadParams_EmrTarget_name_set(swigCPtr, this, value);
      }

      public String getName() {
        return qxwebJNI.UploadToQliqStorWebService_UploadParams_EmrTarget_name_get(swigCPtr, this);
      }

      public EmrTarget() {
        this(qxwebJNI.new_UploadToQliqStorWebService_UploadParams_EmrTarget(), true);
      }

    }


    /**
     * One fax destination, held natively, with number, voice number, organization, contact name,
     * subject and body strings.
     */
    public static class FaxTarget {
      private transient long swigCPtr;
      protected transient boolean swigCMemOwn;

      protected FaxTarget(long cPtr, boolean cMemoryOwn) {
        swigCMemOwn = cMemoryOwn;
        swigCPtr = cPtr;
      }

      protected static long getCPtr(FaxTarget obj) {
        return (obj == null) ? 0 : obj.swigCPtr;
      }

      @SuppressWarnings({"deprecation", "removal"})
      protected void finalize() {
        delete();
      }

      /**
       * Same rule as EmrTarget.delete: a wrapper from getFax is not owned, so only its address is
       * cleared.
       */
      public synchronized void delete() {
        if (swigCPtr != 0) {
          if (swigCMemOwn) {
            swigCMemOwn = false;
            qxwebJNI.delete_UploadToQliqStorWebService_UploadParams_FaxTarget(swigCPtr);
          }
          swigCPtr = 0;
        }
      }

      public void setNumber(String value) {
        qxwebJNI.UploadToQliqStorWebService_UploadParams_FaxTarget_number_set(swigCPtr, this, value);
      }

      public String getNumber() {
        return qxwebJNI.UploadToQliqStorWebService_UploadParams_FaxTarget_number_get(swigCPtr, this);
      }

      public void setVoiceNumber(String value) {
        qxwebJNI.UploadToQliqStorWebService_UploadParams_FaxTarget_voiceNumber_set(swigCPtr, this, value);
      }

      public String getVoiceNumber() {
        return qxwebJNI.UploadToQliqStorWebService_UploadParams_FaxTarget_voiceNumber_get(swigCPtr, this);
      }

      public void setOrganization(String value) {
        qxwebJNI.UploadToQliqStorWebService_UploadParams_FaxTarget_organization_set(swigCPtr, this, value);
      }

      public String getOrganization() {
        return qxwebJNI.UploadToQliqStorWebService_UploadParams_FaxTarget_organization_get(swigCPtr, this);
      }

      public void setContactName(String value) {
        qxwebJNI.UploadToQliqStorWebService_UploadParams_FaxTarget_contactName_set(swigCPtr, this, value);
      }

      public String getContactName() {
        return qxwebJNI.UploadToQliqStorWebService_UploadParams_FaxTarget_contactName_get(swigCPtr, this);
      }

      public void setSubject(String value) {
        qxwebJNI.UploadToQliqStorWebService_UploadParams_FaxTarget_subject_set(swigCPtr, this, value);
      }

      public String getSubject() {
        return qxwebJNI.UploadToQliqStorWebService_UploadParams_FaxTarget_subject_get(swigCPtr, this);
      }

      public void setBody(String value) {
        qxwebJNI.UploadToQliqStorWebService_UploadParams_FaxTarget_body_set(swigCPtr, this, value);
      }

      public String getBody() {
        return qxwebJNI.UploadToQliqStorWebService_UploadParams_FaxTarget_body_get(swigCPtr, this);
      }

      public FaxTarget() {
        this(qxwebJNI.new_UploadToQliqStorWebService_UploadParams_FaxTarget(), true);
      }

    }

  }


  /**
   * Callback handed to uploads; subclassing it and overriding run lets native code call back into
   * Java.
   */
  public static class ResultCallback {
    private transient long swigCPtr;
    protected transient boolean swigCMemOwn;

    protected ResultCallback(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      swigCPtr = cPtr;
    }

    protected static long getCPtr(ResultCallback obj) {
      return (obj == null) ? 0 : obj.swigCPtr;
    }

    @SuppressWarnings({"deprecation", "removal"})
    protected void finalize() {
      delete();
    }

    public synchronized void delete() {
      if (swigCPtr != 0) {
        if (swigCMemOwn) {
          swigCMemOwn = false;
          qxwebJNI.delete_UploadToQliqStorWebService_ResultCallback(swigCPtr);
        }
        swigCPtr = 0;
      }
    }

    /**
     * Detaches from the native side without freeing it: ownership is dropped first, so the delete
     * that follows only zeroes the address.
     */
    protected void swigDirectorDisconnect() {
      swigCMemOwn = false;
      delete();
    }

    /**
     * Hands ownership to native code, so this wrapper's delete or finalize will no longer free the
     * native callback.
     */
    public void swigReleaseOwnership() {
      swigCMemOwn = false;
      qxwebJNI.UploadToQliqStorWebService_ResultCallback_change_ownership(this, swigCPtr, false);
    }

    /**
     * Takes ownership back, so delete frees the native callback again.
     */
    public void swigTakeOwnership() {
      swigCMemOwn = true;
      qxwebJNI.UploadToQliqStorWebService_ResultCallback_change_ownership(this, swigCPtr, true);
    }

    /**
     * The native object is created owned, then connected to this Java object, so calls made on it
     * from native code reach this instance.
     */
    public ResultCallback() {
      this(qxwebJNI.new_UploadToQliqStorWebService_ResultCallback(), true);
      qxwebJNI.UploadToQliqStorWebService_ResultCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
    }

    /**
     * Calls the native run with the error's address, which is 0 when error is null.
     */
    public void run(QliqWebError error) {
      qxwebJNI.UploadToQliqStorWebService_ResultCallback_run(swigCPtr, this, QliqWebError.getCPtr(error), error);
    }

  }

}
