/*
 * Loads fax contacts through a native web service that extends BaseWebService, built with a
 * WebClient or without one. call gives native code a ResultCallback, whose run reports only a
 * QliqWebError; no contact data travels through it. The service keeps its own pointer and hands
 * the upcast one to the base class. delete releases the subclass object when owned and then calls
 * super.delete.
 */
package com.bravilin.qx.web;

public class GetFaxContactsWebService extends BaseWebService {
    private transient long nativePtr;
    
    protected GetFaxContactsWebService(long cPtr, boolean cMemoryOwn)
    {
        // The base class stores the pointer converted by the upcast call, and this class keeps
        // cPtr for its own native calls.
        super(qxwebJNI.GetFaxContactsWebService_SWIGUpcast(cPtr), cMemoryOwn);
        nativePtr = cPtr;
    }
    
    protected static long getCPtr(GetFaxContactsWebService obj)
    {
        return (obj == null) ? 0 : obj.nativePtr;
    }
    
    @Override
    protected void finalize()
    {
        delete();
    }
    
    @Override
    public synchronized void delete()
    {
        if (nativePtr != 0)
        {
            // swigCMemOwn comes from BaseWebService; clearing it here is done before
            // super.delete() runs.
            if (swigCMemOwn)
            {
                swigCMemOwn = false;
                qxwebJNI.delete_GetFaxContactsWebService(nativePtr);
            }
            
            nativePtr = 0;
        }
        
        super.delete();
    }
    
    public GetFaxContactsWebService(WebClient client)
    {
        this(qxwebJNI.new_GetFaxContactsWebService__SWIG_0(WebClient.getCPtr(client), client), true);
    }
    
    public GetFaxContactsWebService()
    {
        this(qxwebJNI.new_GetFaxContactsWebService__SWIG_1(), true);
    }
    
    public void call(ResultCallback resultCallback)
    {
        // A null callback is sent as pointer 0.
        qxwebJNI.GetFaxContactsWebService_call(nativePtr, this, ResultCallback.getCPtr(resultCallback), resultCallback);
    }
    
    public static class ResultCallback {
        private transient long nativePtr;
        protected transient boolean swigCMemOwn;
        
        protected ResultCallback(long cPtr, boolean cMemoryOwn)
        {
            swigCMemOwn = cMemoryOwn;
            nativePtr = cPtr;
        }
        
        protected static long getCPtr(ResultCallback obj)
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
                    qxwebJNI.delete_GetFaxContactsWebService_ResultCallback(nativePtr);
                }
                
                nativePtr = 0;
            }
        }
        
        /**
         * With the flag cleared first, the delete below only zeroes the pointer and leaves the
         * native callback in place.
         */
        protected void swigDirectorDisconnect()
        {
            swigCMemOwn = false;
            delete();
        }
        
        /**
         * After this, delete and finalize no longer release the native callback, and native code
         * is told of the change.
         */
        public void swigReleaseOwnership()
        {
            swigCMemOwn = false;
            qxwebJNI.GetFaxContactsWebService_ResultCallback_change_ownership(this, nativePtr, false);
        }
        
        public void swigTakeOwnership()
        {
            swigCMemOwn = true;
            qxwebJNI.GetFaxContactsWebService_ResultCallback_change_ownership(this, nativePtr, true);
        }
        
        public void run(QliqWebError error)
        {
            // A null error becomes pointer 0.
            qxwebJNI.GetFaxContactsWebService_ResultCallback_run(nativePtr, this, QliqWebError.getCPtr(error), error);
        }
        
        public ResultCallback()
        {
            this(qxwebJNI.new_GetFaxContactsWebService_ResultCallback(), true);
            // Placed after this(...) so nativePtr and swigCMemOwn are ready before the native
            // callback is tied to this object.
            qxwebJNI.GetFaxContactsWebService_ResultCallback_director_connect(this, nativePtr, swigCMemOwn, true);
        }
    };
};
