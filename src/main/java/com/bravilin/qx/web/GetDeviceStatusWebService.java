/*
 * Fetches device status through a native web service that extends BaseWebService, built with a
 * given WebClient or without one. call hands a ResultCallback to native code, whose run receives a
 * QliqWebError and a DeviceStatus. The static processResponse passes a response string to native
 * code without any instance. The service keeps its own pointer and gives the base class the upcast
 * pointer; delete releases the subclass object first, then calls super.delete.
 */
package com.bravilin.qx.web;

public class GetDeviceStatusWebService extends BaseWebService {
    private transient long nativePtr;
    
    protected GetDeviceStatusWebService(long cPtr, boolean cMemoryOwn)
    {
        // Base class receives the upcast pointer, and this class keeps cPtr for the calls it makes
        // itself.
        super(qxwebJNI.GetDeviceStatusWebService_SWIGUpcast(cPtr), cMemoryOwn);
        nativePtr = cPtr;
    }
    
    protected static long getCPtr(GetDeviceStatusWebService obj)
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
            // The ownership flag is inherited from BaseWebService and is cleared here before
            // super.delete() runs.
            if (swigCMemOwn)
            {
                swigCMemOwn = false;
                qxwebJNI.delete_GetDeviceStatusWebService(nativePtr);
            }
            
            nativePtr = 0;
        }
        
        super.delete();
    }
    
    public GetDeviceStatusWebService(WebClient client)
    {
        this(qxwebJNI.new_GetDeviceStatusWebService__SWIG_0(WebClient.getCPtr(client), client), true);
    }
    
    public GetDeviceStatusWebService()
    {
        this(qxwebJNI.new_GetDeviceStatusWebService__SWIG_1(), true);
    }
    
    public void call(ResultCallback resultCallback)
    {
        // A null callback becomes pointer 0 on the native side.
        qxwebJNI.GetDeviceStatusWebService_call(nativePtr, this, ResultCallback.getCPtr(resultCallback), resultCallback);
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
                    qxwebJNI.delete_GetDeviceStatusWebService_ResultCallback(nativePtr);
                }
                
                nativePtr = 0;
            }
        }
        
        /**
         * The flag is cleared before delete, so only the Java pointer is zeroed and the native
         * callback is not released.
         */
        protected void swigDirectorDisconnect()
        {
            swigCMemOwn = false;
            delete();
        }
        
        /**
         * Hands ownership to native code: delete and finalize will no longer release the callback,
         * and the change is reported through change_ownership.
         */
        public void swigReleaseOwnership()
        {
            swigCMemOwn = false;
            qxwebJNI.GetDeviceStatusWebService_ResultCallback_change_ownership(this, nativePtr, false);
        }
        
        public void swigTakeOwnership()
        {
            swigCMemOwn = true;
            qxwebJNI.GetDeviceStatusWebService_ResultCallback_change_ownership(this, nativePtr, true);
        }
        
        public void run(QliqWebError error, DeviceStatus status)
        {
            // Both the error and the status are passed as pointer and wrapper; a null argument
            // becomes pointer 0.
            qxwebJNI.GetDeviceStatusWebService_ResultCallback_run(nativePtr, this, QliqWebError.getCPtr(error), error, DeviceStatus.getCPtr(status), status);
        }
        
        public ResultCallback()
        {
            this(qxwebJNI.new_GetDeviceStatusWebService_ResultCallback(), true);
            // Comes after this(...) so the pointer and flag are set before native code is linked
            // back to this Java instance.
            qxwebJNI.GetDeviceStatusWebService_ResultCallback_director_connect(this, nativePtr, swigCMemOwn, true);
        }
    };
    
    public static void processResponse(String response)
    {
        // Static: needs no service object and passes the response text straight to native code.
        qxwebJNI.GetDeviceStatusWebService_processResponse(response);
    }
};
