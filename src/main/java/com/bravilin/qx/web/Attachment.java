/*
 * Wraps an attachment record held behind a long handle, forwarding each property getter and setter
 * (content type, data, URL, size, hash) to qxwebJNI together with that handle. The no-argument
 * constructor obtains a fresh handle and marks this wrapper as its owner, so delete or
 * finalization passes it to delete_Attachment once.
 */
package com.bravilin.qx.web;

public class Attachment {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected Attachment(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(Attachment obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    // A zero handle means released or never set; the owner flag is cleared before the release
    // call, so a repeated delete does nothing.
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        qxwebJNI.delete_Attachment(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public void setContentType(String value) {
    qxwebJNI.Attachment_contentType_set(swigCPtr, this, value);
  }
  
  public String getContentType() {
    return qxwebJNI.Attachment_contentType_get(swigCPtr, this);
  }
  
  public void setData(String value) {
    qxwebJNI.Attachment_data_set(swigCPtr, this, value);
  }
  
  public String getData() {
    return qxwebJNI.Attachment_data_get(swigCPtr, this);
  }
  
  public void setUrl(String value) {
    qxwebJNI.Attachment_url_set(swigCPtr, this, value);
  }
  
  public String getUrl() {
    return qxwebJNI.Attachment_url_get(swigCPtr, this);
  }
  
  public void setSize(long value) {
    qxwebJNI.Attachment_size_set(swigCPtr, this, value);
  }
  
  public long getSize() {
    return qxwebJNI.Attachment_size_get(swigCPtr, this);
  }
  
  public void setHash(String value) {
    qxwebJNI.Attachment_hash_set(swigCPtr, this, value);
  }
  
  public String getHash() {
    return qxwebJNI.Attachment_hash_get(swigCPtr, this);
  }
  
  public Attachment() {
    this(qxwebJNI.new_Attachment(), true);
  }
  
  public boolean isEmpty() {
    return qxwebJNI.Attachment_isEmpty(swigCPtr, this);
  }
  
}
