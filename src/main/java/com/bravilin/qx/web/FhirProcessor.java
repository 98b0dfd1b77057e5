/*
 * Wraps native processing of a FHIR attachment. The static processFhirAttachment passes a file
 * path to qxwebJNI and returns its boolean result. The instance side only manages an owned native
 * object through the constructor, delete and finalize, and processFhirAttachment does not use it.
 */
package com.bravilin.qx.web;

public class FhirProcessor {
    private transient long nativePtr;
    protected transient boolean swigCMemOwn;
    
    protected FhirProcessor(long cPtr, boolean cMemoryOwn)
    {
        swigCMemOwn = cMemoryOwn;
        nativePtr = cPtr;
    }
    
    protected static long getCPtr(FhirProcessor obj)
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
        if (nativePtr != 0)
        {
            if (swigCMemOwn)
            {
                swigCMemOwn = false;
                qxwebJNI.delete_FhirProcessor(nativePtr);
            }
            
            nativePtr = 0;
        }
    }
    
    public static boolean processFhirAttachment(String filePath)
    {
        return qxwebJNI.FhirProcessor_processFhirAttachment(filePath);
    }
    
    public FhirProcessor()
    {
        this(qxwebJNI.new_FhirProcessor(), true);
    }
};
