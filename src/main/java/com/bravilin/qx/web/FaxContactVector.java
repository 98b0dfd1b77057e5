/*
 * Wraps a native list of FaxContact objects, with size, capacity, reserve, clear, add, and indexed
 * get and set, each forwarded to qxwebJNI. Sizes are long while indexes are int, so an index past
 * the int range cannot be passed. The vector owns its storage when it is built here or returned by
 * FaxContactDao.search.
 */
package com.bravilin.qx.web;

public class FaxContactVector {
    private transient long nativePtr;
    protected transient boolean swigCMemOwn;
    
    protected FaxContactVector(long cPtr, boolean cMemoryOwn)
    {
        swigCMemOwn = cMemoryOwn;
        nativePtr = cPtr;
    }
    
    protected static long getCPtr(FaxContactVector obj)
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
                qxwebJNI.delete_FaxContactVector(nativePtr);
            }
            
            nativePtr = 0;
        }
    }
    
    public FaxContactVector()
    {
        this(qxwebJNI.new_FaxContactVector__SWIG_0(), true);
    }
        
    public FaxContactVector(long size)
    {
        this(qxwebJNI.new_FaxContactVector__SWIG_1(size), true);
    }
    
    public long size()
    {
        return qxwebJNI.FaxContactVector_size(nativePtr, this);
    }
    
    public long capacity()
    {
        return qxwebJNI.FaxContactVector_capacity(nativePtr, this);
    }
    
    public void reserve(long size)
    {
        qxwebJNI.FaxContactVector_reserve(nativePtr, this, size);
    }
    
    public boolean isEmpty()
    {
        return qxwebJNI.FaxContactVector_isEmpty(nativePtr, this);
    }
    
    public void clear()
    {
        qxwebJNI.FaxContactVector_clear(nativePtr, this);
    }
    
    public void add(FaxContact x)
    {
        // A null contact passes pointer 0 to the native add.
        qxwebJNI.FaxContactVector_add(nativePtr, this, FaxContact.getCPtr(x), x);
    }
    
    public FaxContact get(int i)
    {
        // The wrapper is built with ownership false, so calling delete on the returned contact
        // only zeroes its pointer and leaves the element in the vector.
        return new FaxContact(qxwebJNI.FaxContactVector_get(nativePtr, this, i), false);
    }
    
    public void set(int i, FaxContact val)
    {
        // Passes the element's pointer and the wrapper; a null value becomes pointer 0.
        qxwebJNI.FaxContactVector_set(nativePtr, this, i, FaxContact.getCPtr(val), val);
    }
};
