/*
 * Wraps a native conversation exporter reached through qxwebJNI. The static toRtf overloads take a
 * ConversationMessageList, which holds a conversation uuid and a StringVector of message uuids,
 * and either return RTF text or write it to a file path and return a boolean. A caller builds the
 * list, fills it through its setters, then hands it to toRtf. Each wrapper holds a native pointer
 * and an ownership flag. delete passes the pointer to the matching qxwebJNI delete call only when
 * the wrapper owns it, then zeroes it, and finalize calls delete so garbage collection takes the
 * same path.
 */
package com.bravilin.qx.web;

public class ExportConversation {
    /**
     * Native address of the exporter; it is 0 after delete, and the static toRtf methods never
     * read it.
     */
    private transient long nativePtr;
    protected transient boolean swigCMemOwn;
    
    protected ExportConversation(long cPtr, boolean cMemoryOwn)
    {
        swigCMemOwn = cMemoryOwn;
        nativePtr = cPtr;
    }
    
    protected static long getCPtr(ExportConversation obj)
    {
        // A null wrapper maps to pointer 0, so passing null to any method that calls getCPtr sends
        // 0 to native code.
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
            // The flag is cleared before the native call, and the pointer is zeroed afterwards. A
            // second delete, such as finalize after an explicit delete, therefore does nothing,
            // and a borrowed pointer (flag false) is only zeroed, never released.
            if (swigCMemOwn)
            {
                swigCMemOwn = false;
                qxwebJNI.delete_ExportConversation(nativePtr);
            }
            
            nativePtr = 0;
        }
    }
    
    public static String toRtf(ConversationMessageList messages)
    {
        // Passes both the raw pointer and the wrapper itself; a null list becomes pointer 0.
        return qxwebJNI.ExportConversation_toRtf__SWIG_0(ConversationMessageList.getCPtr(messages), messages);
    }
        
    public static boolean toRtf(ConversationMessageList messages, String rtfFilePath)
    {
        return qxwebJNI.ExportConversation_toRtf__SWIG_1(ConversationMessageList.getCPtr(messages), messages, rtfFilePath);
    }
    
    public ExportConversation()
    {
        // The new native object is owned, so delete or finalize will release it.
        this(qxwebJNI.new_ExportConversation(), true);
    }
        
    public static class ConversationMessageList
    {
        private transient long nativePtr;
        protected transient boolean swigCMemOwn;
        
        protected ConversationMessageList(long cPtr, boolean cMemoryOwn)
        {
            swigCMemOwn = cMemoryOwn;
            nativePtr = cPtr;
        }
        
        protected static long getCPtr(ConversationMessageList obj)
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
                    qxwebJNI.delete_ExportConversation_ConversationMessageList(nativePtr);
                }
                
                nativePtr = 0;
            }
        }
        
        public void setConversationUuid(String value)
        {
            qxwebJNI.ExportConversation_ConversationMessageList_conversationUuid_set(nativePtr, this, value);
        }
        
        public String getConversationUuid()
        {
            return qxwebJNI.ExportConversation_ConversationMessageList_conversationUuid_get(nativePtr, this);
        }
        
        public void setMessageUuids(StringVector value)
        {
            qxwebJNI.ExportConversation_ConversationMessageList_messageUuids_set(nativePtr, this, StringVector.getCPtr(value), value);
        }
        
        public StringVector getMessageUuids()
        {
            long cPtr = qxwebJNI.ExportConversation_ConversationMessageList_messageUuids_get(nativePtr, this);
            // A 0 pointer yields null. Otherwise the wrapper is built with ownership false, so
            // calling delete on it zeroes only its own pointer and leaves the native vector with
            // this list.
            return (cPtr == 0) ? null : new StringVector(cPtr, false);
        }
        
        public ConversationMessageList()
        {
            this(qxwebJNI.new_ExportConversation_ConversationMessageList(), true);
        }
    };    
};
