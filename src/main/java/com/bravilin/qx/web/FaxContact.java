/*
 * Holds one fax contact in a native object: a database id, a uuid, fax and voice numbers, an
 * organization, a contact name, a created-by-user flag and a group id. Every getter and setter is
 * a single qxwebJNI call on nativePtr. Instances come either from the public constructor, which
 * owns the native object, or from FaxContactVector.get, which wraps an element without owning it.
 * delete releases the native object only when it is owned and then zeroes the pointer; finalize
 * calls delete.
 */
package com.bravilin.qx.web;

public class FaxContact {
    /**
     * Native address read by every accessor; after delete it is 0, and accessors still pass that 0
     * to qxwebJNI.
     */
    private transient long nativePtr;
    /**
     * True when delete must release the native object; false for wrappers over vector elements.
     */
    protected transient boolean swigCMemOwn;
    
    protected FaxContact(long cPtr, boolean cMemoryOwn)
    {
        swigCMemOwn = cMemoryOwn;
        nativePtr = cPtr;
    }
    
    protected static long getCPtr(FaxContact obj)
    {
        return (obj == null) ? 0 : obj.nativePtr;
    }
    
    @Override
    protected void finalize()
    {
        delete();
    }
    
    public synchronized void delete()
    {
        // Zeroing the pointer below makes repeat calls, such as finalize after an explicit delete,
        // do nothing.
        if (nativePtr != 0)
        {
            if (swigCMemOwn)
            {
                swigCMemOwn = false;
                qxwebJNI.delete_FaxContact(nativePtr);
            }
            
            nativePtr = 0;
        }
    }
    
    public void setDatabaseId(int value)
    {
        qxwebJNI.FaxContact_databaseId_set(nativePtr, this, value);
    }
    
    public int getDatabaseId()
    {
        return qxwebJNI.FaxContact_databaseId_get(nativePtr, this);
    }
    
    public void setUuid(String value)
    {
        qxwebJNI.FaxContact_uuid_set(nativePtr, this, value);
    }
    
    public String getUuid()
    {
        return qxwebJNI.FaxContact_uuid_get(nativePtr, this);
    }
    
    public void setFaxNumber(String value)
    {
        qxwebJNI.FaxContact_faxNumber_set(nativePtr, this, value);
    }
    
    public String getFaxNumber()
    {
        return qxwebJNI.FaxContact_faxNumber_get(nativePtr, this);
    }
    
    public void setVoiceNumber(String value)
    {
        qxwebJNI.FaxContact_voiceNumber_set(nativePtr, this, value);
    }
    
    public String getVoiceNumber()
    {
        return qxwebJNI.FaxContact_voiceNumber_get(nativePtr, this);
    }
    
    public void setOrganization(String value)
    {
        qxwebJNI.FaxContact_organization_set(nativePtr, this, value);
    }
    
    public String getOrganization()
    {
        return qxwebJNI.FaxContact_organization_get(nativePtr, this);
    }
    
    public void setContactName(String value)
    {
        qxwebJNI.FaxContact_contactName_set(nativePtr, this, value);
    }
    
    public String getContactName()
    {
        return qxwebJNI.FaxContact_contactName_get(nativePtr, this);
    }
    
    public void setIsCreatedByUser(boolean value)
    {
        qxwebJNI.FaxContact_isCreatedByUser_set(nativePtr, this, value);
    }
    
    public boolean getIsCreatedByUser()
    {
        return qxwebJNI.FaxContact_isCreatedByUser_get(nativePtr, this);
    }
    
    public void setGroupQliqId(String value)
    {
        qxwebJNI.FaxContact_groupQliqId_set(nativePtr, this, value);
    }
    
    public String getGroupQliqId()
    {
        return qxwebJNI.FaxContact_groupQliqId_get(nativePtr, this);
    }
    
    public boolean isEmpty()
    {
        // The emptiness test runs entirely in native code; this wrapper adds no check of its own.
        return qxwebJNI.FaxContact_isEmpty(nativePtr, this);
    }
    
    public String toMultiLineString()
    {
        return qxwebJNI.FaxContact_toMultiLineString(nativePtr, this);
    }
    
    public FaxContact()
    {
        // Owns the new native object, so delete or finalize releases it.
        this(qxwebJNI.new_FaxContact(), true);
    }
};
