/*
 * Wraps a Sip instance so that most stack operations run one at a time on a single dedicated
 * HandlerThread. Asynchronous methods post a Runnable to SipServiceExecutor and return at once.
 * sipStart, sipStop and loadStack instead post a ReturnRunnable and block the caller on its
 * semaphore until the worker has stored a result. A few getters, time conversions and listener
 * registration call the Sip instance directly on the caller's thread. The executor logs any
 * exception a task throws, so later tasks still run. destroy calls the stack's destroy on the
 * caller's thread and then quits the looper.
 */
package com.bravilin.sip;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.bravilin.models.qliqconnect.ChatMessage;
import com.bravilin.pjsip.Sip;
import com.bravilin.pjsip.SipMessage;
import com.bravilin.pjsip.SipMessageStatusListener;
import com.bravilin.services.sip.JsonMessageListener;
import com.bravilin.sip.api.SipProfile;
import com.bravilin.utils.Log;
import com.bravilin.utils.UnixTimestamp;

import java.util.concurrent.Semaphore;

public class SipService {
    private static final String THIS_FILE="SIP SRV";

    private Sip mPjSip;

    /**
     * Declared volatile so that the handler and looper assigned in the constructor are visible to
     * whichever thread calls in later.
     */
    private volatile SipServiceExecutor mServiceHandler;
    private volatile Looper mServiceLooper;

	public SipService(Sip sip) {
        mPjSip = sip;

        // One named thread backs every posted task, which gives the stack a single worker that
        // runs tasks in order.
        final HandlerThread handlerThread = new HandlerThread("SipService.Executor");
        handlerThread.start();

        // getLooper waits until the started thread has prepared its looper, so the executor is
        // never built on a null looper.
        mServiceLooper = handlerThread.getLooper();
        mServiceHandler = new SipServiceExecutor(mServiceLooper);
        Log.i(THIS_FILE, "Created SIP Service");
    }

    public void setRegistered(final boolean isRegistered, final boolean logout) {
        // Posted rather than run inline, so registration changes stay ordered with queued sends on
        // the worker thread.
        getExecutor().execute(new Runnable() {
        @Override
        public void run() {
            
            mPjSip.setRegistered(isRegistered, logout);
        }
    });
    }

    public void addJsonMessageListener(final String method, final String temporaryId, final String version,
            final JsonMessageListener jsonMessageListener) {
        // Registers the listener directly on the caller's thread, not through the executor.
        mPjSip.addJsonMessageListener(method, temporaryId, version, jsonMessageListener);
    }

    public void destroy() {
        mPjSip.destroy();
        
        Log.i(THIS_FILE, "Stopping sip service...");
        // Looper.quit discards messages still queued, so tasks posted before destroy may never
        // run.
        mServiceLooper.quit();
    }

    public void sendMessage(final String toQliqId, final String content, final boolean offline, final boolean pushNotify, final String callId,
            final ChatMessage.Priority priority,
            final String alsoNotify,
            final String serverContext,
            final String status,
            final long createdAt,
            final String conversationUuid,
            final SipMessageStatusListener messageStatusListener,
            final Object userData) {

        // The caller returns before the send runs; the listener and userData are handed to the
        // stack unchanged.
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                mPjSip.sendMessage(toQliqId, content, offline, pushNotify, callId, priority, alsoNotify, serverContext, status, createdAt, conversationUuid,
                        messageStatusListener, userData);
            }
        });
    }

    public void sendMessage(final SipMessage msg) {
        // Logs the callId on the caller's thread, before the task is queued.
        Log.i(THIS_FILE,  "Sip Service [sendMessage] : " + msg.callId);
        
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                mPjSip.sendMessage(msg);
            }
        });
    }

    public void sendPlainTextMessage(final SipMessage jsonMessage) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                mPjSip.sendPlainTextMessage(jsonMessage);
            }
        });
    }

    public void sendOpenedStatus(final String toQliqId, final String callId, final String serverContext,
            final SipMessageStatusListener messageStatusListener) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                mPjSip.sendOpenedStatus(toQliqId, callId, serverContext, messageStatusListener);
            }
        });
    }

    public void sendDeletedStatus(final String callId, final String serverContext, final SipMessageStatusListener messageStatusListener) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                mPjSip.sendDeletedStatus(callId, serverContext, messageStatusListener);
            }
        });
    }

    public void sendRecalledStatus(final String qliqId, final String callId, final String serverContext, final String alsoNotify, final SipMessageStatusListener messageStatusListener) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                mPjSip.sendRecalledStatus(qliqId, callId, serverContext, alsoNotify, messageStatusListener);
            }
        });
    }

    public void onConnectivityOnline() {
        // Wrapped in SipRunnable, so a SameThreadException from the stack is logged instead of
        // reaching the executor.
        getExecutor().execute(new SipRunnable() {
            @Override
            protected void doRun() throws SameThreadException {
                mPjSip.onConnectivityOnline();
            }
        });
    }

    public void pingServerAndShutdownTransportsOnFailure() {
        getExecutor().execute(new SipService.SipRunnable() {
            @Override
            protected void doRun() throws SameThreadException {
                mPjSip.pingServerAndShutdownTransportsOnFailure();
            }
        });
    }

    public void processRemoteNotificationWithQliqMessage(final Bundle bundle) {
        getExecutor().execute(new SipService.SipRunnable() {
            @Override
            protected void doRun() throws SameThreadException {
                
                mPjSip.processRemoteNotificationWithQliqMessage(bundle);
            }
        });
    }

    public UnixTimestamp adjustedTimeFromNetwork(final UnixTimestamp time) {
        // Runs on the caller's thread, not on the executor.
        return mPjSip.adjustedTimeFromNetwork(time);
    }

    public UnixTimestamp adjustTimeForNetwork(final UnixTimestamp time) {
        return mPjSip.adjustTimeForNetwork(time);
    }

    public SipMessage toSipMessage(final String toQliqId, final String content, final boolean offline, final boolean pushNotify, final String callId,
            final ChatMessage.Priority priority,
            final String alsoNotify,
            final String serverContext,
            final String status,
            final long createdAt,
            final String conversationUuid,
            final SipMessageStatusListener messageStatusListener,
            final Object userData) {
        // Builds the message synchronously without sending it; the result can be queued later with
        // sendMessage(SipMessage).
        return mPjSip.toSipMessage(toQliqId, content, offline, pushNotify, callId, priority, alsoNotify, serverContext, status, createdAt, conversationUuid,
                messageStatusListener, userData);
    }

    /**
     * Synchronous start call - blocks until the executor has run it.
     *
     * @return true if the sip service could be started.
     * @throws RemoteException
     */
    public boolean sipStart() throws RemoteException {
        ReturnRunnable runnableStart = new ReturnRunnable() {
            protected Object runWithReturn() throws SameThreadException {
                return mPjSip.sipStart();
            }
        };

        // The task is queued first, and then getResult blocks until the worker has released the
        // semaphore.
        getExecutor().execute(runnableStart);
        // A null or non-Boolean result counts as false. For example, if sipStart throws, doRun's
        // finally block stores null, so this returns false.
        return Boolean.TRUE.equals(runnableStart.getResult());
    }

    public void addAccount(final SipProfile profile) {
        getExecutor().execute(new SipService.SipRunnable() {
            @Override
            protected void doRun() throws SameThreadException {
                mPjSip.addAccount(profile);
            }
        });
    }

    public void restart() {
        // Reads the current profile, restarts, and re-adds that same profile inside one task, so
        // no other queued work runs between these steps.
        getExecutor().execute(new SipService.SipRunnable() {
            @Override
            protected void doRun() throws SameThreadException {
                SipProfile profile = mPjSip.getProfile();
                mPjSip.sipRestart();
                mPjSip.addAccount(profile);
            }
        });
    }

    public void changeAccount(final SipProfile profile) {
        getExecutor().execute(new SipService.SipRunnable() {
            @Override
            protected void doRun() throws SameThreadException {
                mPjSip.changeAccount(profile);
            }
        });
    }
    
    public boolean wasIPv6Used() {
        // Queries the stack directly on the caller's thread.
        return mPjSip.wasIPv6Used();
    }
    
    public int shouldUseIPv6() {
        return mPjSip.shouldUseIPv6();
    }


    public void sipStop() throws RemoteException {
        // Blocks like sipStart, but the returned value is ignored; the call only waits for the
        // stop to finish.
        Log.i("SipService", "sipStop");
        ReturnRunnable runnableStop = new ReturnRunnable() {
            @Override
            protected Object runWithReturn() throws SameThreadException {
                mPjSip.sipStop();
                return null;
            }

        };
        getExecutor().execute(runnableStop);
        runnableStop.getResult();
    }

    public SipServiceExecutor getExecutor() {
        return mServiceHandler;
    }

    public boolean loadStack() {
        ReturnRunnable runnableLoadStack = new SyncLoadStackRunnable();
        getExecutor().execute(runnableLoadStack);
        // SyncLoadStackRunnable returns true or false on every path, so after the worker has run
        // the result is a Boolean.
        return (Boolean) runnableLoadStack.getResult();
    }

    public void setNewMessageExpected(boolean isNewMessageExpected) {
        // These flag and statistics accessors bypass the executor and call the stack on the
        // caller's thread.
        mPjSip.setIsNewMessageExpected(isNewMessageExpected);
    }

    public boolean getIsNewMessageExpected() {
        return mPjSip.getIsNewMessageExpected();
    }

    public long getStatReceivedMessages() {
        return mPjSip.getStatReceivedMessages();
    }

    public long getStatReceivedNotifies() {
        return mPjSip.getStatReceivedNotifies();
    }

    public long getStatSentMessages() {
        return mPjSip.getStatSentMessages();
    }

    /**
     * Base for tasks whose body may throw SameThreadException; run catches and logs it, so it
     * never reaches the executor.
     */
    public static abstract class SipRunnable implements Runnable {
        @Override
        public void run() {
            try {
                doRun();

            } catch (SameThreadException e) {
                Log.e(THIS_FILE, "Not done from same thread");
            }
        }

        protected abstract void doRun() throws SameThreadException;
    }

    /**
     * The semaphore starts with zero permits, and each run releases exactly one, so there is one
     * getResult call per execution. As an inner class it needs a SipService instance.
     */
    public abstract class ReturnRunnable extends SipRunnable {
        private Semaphore runSemaphore = new Semaphore(0);
        private Object resultObject;

        public Object getResult() {
            // Wait for result
            try {
                runSemaphore.acquire();
            } catch (InterruptedException e) {
                // If interrupted while waiting, it logs and returns whatever resultObject holds at
                // that moment, which may still be null.
                Log.e(THIS_FILE, "Can't acquire run semaphore... problem...");
            }
            return resultObject;
        }

        @Override
        public void doRun() throws SameThreadException {
            // The finally block releases the permit even when runWithReturn throws, so a waiting
            // caller is not left blocked; the exception still propagates and the caller sees null.
            Object result = null;
            try {
                result = runWithReturn();
            } finally {
                setResult(result);
            }
        }

        private void setResult(Object result) {
            // The field is written before release, and the semaphore's release-before-acquire
            // ordering makes the write visible to the thread in getResult.
            resultObject = result;
            runSemaphore.release();
        }

        protected abstract Object runWithReturn() throws SameThreadException;
    }

    class SyncLoadStackRunnable extends ReturnRunnable {
        @Override
        protected Object runWithReturn() throws SameThreadException {
            // Catches any Throwable, including Errors, logs it and returns false, so loadStack
            // always receives a Boolean.
            try {
                if (mPjSip.tryToLoadStack()) {
                    return true;
                }
            } catch (Throwable e) {
                Log.e(THIS_FILE, "Cannot load SIP stack", e);
            }
            return false;
        }
    }
    /**
     * Special handler to ensure every runnable will be executed from the same thread
     *
     */
    public class SipServiceExecutor extends Handler {
        /**
         * Binds the handler to the worker looper, so handleMessage always runs on that one thread.
         */
        public SipServiceExecutor(Looper looper) {
            super(looper);
        }

        public void execute(Runnable task) {
            // The what value 0 is ignored; the task rides in obj and is queued behind tasks posted
            // earlier.
            Message.obtain(this, 0 /* don't care */, task).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            // A message whose obj is not a Runnable is logged and dropped.
            if ((msg.obj instanceof Runnable)) {
                executeInternal((Runnable) msg.obj);
            } else {
                Log.e(THIS_FILE, "can't handle msg: " + msg);
            }
        }

        /**
         * Catches Throwable so that one failing task does not end the looper thread; the next
         * queued task still runs.
         */
        private void executeInternal(Runnable task) {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
                Log.e(THIS_FILE, "run task: " + task + ": " + t.getClass().getCanonicalName() + ": " + t.getMessage());
            }
        }
    }

    /**
     * Checked exception that SipRunnable.run catches and logs with a fixed message.
     */
    public class SameThreadException extends Exception {
        private static final long serialVersionUID = -905639124232613768L;
        public SameThreadException() {
            super("Should be launched from a single worker thread");
        }
    }
}
