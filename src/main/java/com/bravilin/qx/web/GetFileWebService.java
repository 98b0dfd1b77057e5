/*
 * Downloads a file by conversation uuid and file uuid through a native web service that extends
 * BaseWebService, built with a WebClient or without one. call hands both ids and a ResultCallback
 * to native code, whose run receives a QliqWebError and the file content as a String. The service
 * keeps its own pointer and passes the upcast one to the base class. delete releases the subclass
 * object when owned, then calls super.delete.
 */
package com.bravilin.qx.web;

public class GetFileWebService extends BaseWebService {
    private transient long nativePtr;
    
    protected GetFileWebService(long cPtr, boolean cMemoryOwn)
    {
        // The base class receives the pointer converted by the upcast call, while cPtr stays here
        // for this class's own calls.
        super(qxwebJNI.GetFileWebService_SWIGUpcast(cPtr), cMemoryOwn);
        nativePtr = cPtr;
    }
    
    protected static long getCPtr(GetFileWebService obj)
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
            // The ownership flag is inherited and cleared here before super.delete() runs.
            if (swigCMemOwn)
            {
                swigCMemOwn = false;
                qxwebJNI.delete_GetFileWebService(nativePtr);
            }
            
            nativePtr = 0;
        }
        
        super.delete();
    }
    
    public GetFileWebService(WebClient client)
    {
        this(qxwebJNI.new_GetFileWebService__SWIG_0(WebClient.getCPtr(client), client), true);
    }
    
    public GetFileWebService()
    {
        this(qxwebJNI.new_GetFileWebService__SWIG_1(), true);
    }
    
    public void call(String conversationUuid, String fileUuid, ResultCallback resultCallback)
    {
        // A null callback passes pointer 0.
        qxwebJNI.GetFileWebService_call(nativePtr, this, conversationUuid, fileUuid, ResultCallback.getCPtr(resultCallback), resultCallback);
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
                    qxwebJNI.delete_GetFileWebService_ResultCallback(nativePtr);
                }
                
                nativePtr = 0;
            }
        }
        
        /**
         * Clearing the flag first means the delete below zeroes only the pointer and never
         * releases the native callback.
         */
        protected void swigDirectorDisconnect()
        {
            swigCMemOwn = false;
            delete();
        }
        
        /**
         * Hands ownership to native code, so delete and finalize stop releasing the callback, and
         * reports the change through change_ownership.
         */
        public void swigReleaseOwnership()
        {
            swigCMemOwn = false;
            qxwebJNI.GetFileWebService_ResultCallback_change_ownership(this, nativePtr, false);
        }
        
        public void swigTakeOwnership()
        {
            swigCMemOwn = true;
            qxwebJNI.GetFileWebService_ResultCallback_change_ownership(this, nativePtr, true);
        }
        
        public void run(QliqWebError error, String fileContent)
        {
            // A null error becomes pointer 0, and the file content is passed as a String.
            qxwebJNI.GetFileWebService_ResultCallback_run(nativePtr, this, QliqWebError.getCPtr(error), error, fileContent);
        }
        
        public ResultCallback()
        {
            this(qxwebJNI.new_GetFileWebService_ResultCallback(), true);
            // Runs after this(...) so the pointer and ownership flag are set before the native
            // callback is linked to this Java object.
            qxwebJNI.GetFileWebService_ResultCallback_director_connect(this, nativePtr, swigCMemOwn, true);
        }
    };
};
