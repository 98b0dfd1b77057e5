/*
 * Requests contacts' public keys for a recipient list through a native web service that extends
 * BaseWebService. It can be built with a given WebClient or with the no-argument constructor. call
 * passes the list and a ResultCallback to native code, and the result comes back through the
 * callback's run as a QliqWebError and a key string. The service keeps its own pointer, while the
 * base class receives the upcast one.
 */
package com.bravilin.qx.web;

public class GetContactPubKeyWebService extends BaseWebService {
    private transient long nativePtr;
    
    protected GetContactPubKeyWebService(long cPtr, boolean cMemoryOwn)
    {
        // The base class gets the pointer returned by the upcast call, while this class keeps cPtr
        // for its own native calls; both share the inherited ownership flag.
        super(qxwebJNI.GetContactPubKeyWebService_SWIGUpcast(cPtr), cMemoryOwn);
        nativePtr = cPtr;
    }
    
    protected static long getCPtr(GetContactPubKeyWebService obj)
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
            // swigCMemOwn is inherited from BaseWebService, so clearing it here happens before
            // super.delete() runs.
            if (swigCMemOwn)
            {
                swigCMemOwn = false;
                qxwebJNI.delete_GetContactPubKeyWebService(nativePtr);
            }
            
            nativePtr = 0;
        }
        
        super.delete();
    }
    
    public GetContactPubKeyWebService(WebClient client)
    {
        this(qxwebJNI.new_GetContactPubKeyWebService__SWIG_0(WebClient.getCPtr(client), client), true);
    }
    
    public GetContactPubKeyWebService()
    {
        this(qxwebJNI.new_GetContactPubKeyWebService__SWIG_1(), true);
    }
    
    public void call(String recipientList, ResultCallback resultCallback)
    {
        // A null callback passes pointer 0.
        qxwebJNI.GetContactPubKeyWebService_call(nativePtr, this, recipientList, ResultCallback.getCPtr(resultCallback), resultCallback);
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
                    qxwebJNI.delete_GetContactPubKeyWebService_ResultCallback(nativePtr);
                }
                
                nativePtr = 0;
            }
        }
        
        /**
         * Clears the flag first, so the delete that follows only zeroes the pointer and never
         * releases the native callback.
         */
        protected void swigDirectorDisconnect()
        {
            swigCMemOwn = false;
            delete();
        }
        
        /**
         * Clears the Java flag and tells native code, so delete and finalize stop releasing the
         * native callback; swigTakeOwnership reverses both.
         */
        public void swigReleaseOwnership()
        {
            swigCMemOwn = false;
            qxwebJNI.GetContactPubKeyWebService_ResultCallback_change_ownership(this, nativePtr, false);
        }
        
        public void swigTakeOwnership()
        {
            swigCMemOwn = true;
            qxwebJNI.GetContactPubKeyWebService_ResultCallback_change_ownership(this, nativePtr, true);
        }
        
        public void run(QliqWebError error, String qliqIdsPublicKeyString)
        {
            qxwebJNI.GetContactPubKeyWebService_ResultCallback_run(nativePtr, this, QliqWebError.getCPtr(error), error, qliqIdsPublicKeyString);
        }
        
        public ResultCallback()
        {
            this(qxwebJNI.new_GetContactPubKeyWebService_ResultCallback(), true);
            // Runs after this(...) so nativePtr and swigCMemOwn are already set when the native
            // callback is linked to this Java object.
            qxwebJNI.GetContactPubKeyWebService_ResultCallback_director_connect(this, nativePtr, swigCMemOwn, true);
        }
    };
};
