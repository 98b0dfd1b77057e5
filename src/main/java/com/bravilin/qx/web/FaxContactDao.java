/*
 * Exposes a paged contact search. The static search passes the query text, a start index and a
 * maximum count to native code. It wraps the returned vector as owned, so the caller releases it
 * through delete or finalize. The instance created by the constructor is not needed for searching.
 */
package com.bravilin.qx.web;

public class FaxContactDao {
    private transient long nativePtr;
    protected transient boolean swigCMemOwn;
    
    protected FaxContactDao(long cPtr, boolean cMemoryOwn)
    {
        swigCMemOwn = cMemoryOwn;
        nativePtr = cPtr;
    }
    
    protected static long getCPtr(FaxContactDao obj)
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
                qxwebJNI.delete_FaxContactDao(nativePtr);
            }
            
            nativePtr = 0;
        }
    }
    
    public static FaxContactVector search(String search, int startIndex, int maxCount)
    {
        // Ownership true: this FaxContactVector releases its native storage on delete, while
        // contacts taken from it with get do not own theirs.
        return new FaxContactVector(qxwebJNI.FaxContactDao_search(search, startIndex, maxCount), true);
    }
    
    public FaxContactDao()
    {
        this(qxwebJNI.new_FaxContactDao(), true);
    }
};
