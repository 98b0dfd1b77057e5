package com.bravilin.utils;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.bravilin.QliqApplication;
import com.squareup.okhttp.Request;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells the screens when the app talks to the network, for the progress mark in the title bar,
 * and counts web requests and change notifications for the support screen. It is active while a
 * web request runs and for a moment after SIP traffic. Each change of the active state is sent
 * as the local broadcast ACTION_NETWORK_ACTIVITY_CHANGED with the extra "is_active".
 */
public class NetworkActiviyIndicator {
    public static final String ACTION_NETWORK_ACTIVITY_CHANGED = "com.bravilin.utils.NetworkActiviyIndicator.ACTION_NETWORK_ACTIVITY_CHANGED";
    private static final long SIP_ACTIVITY_DURATION_MS = 1000;

    private static NetworkActiviyIndicator instance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<Request> mRunningWebRequests = new HashSet<>();
    private boolean mSipActive;
    private boolean mActive;
    private long mWebRequestsCount;
    private long mChangeNotificationCount;

    private final Runnable mSipActivityEnded = new Runnable() {
        @Override
        public void run() {
            synchronized (NetworkActiviyIndicator.this) {
                mSipActive = false;
                update();
            }
        }
    };

    public static synchronized NetworkActiviyIndicator getInstance() {
        if (instance == null) {
            instance = new NetworkActiviyIndicator();
        }
        return instance;
    }

    public synchronized void registerWebRequestStarted(Request request) {
        mWebRequestsCount++;
        mRunningWebRequests.add(request);
        update();
    }

    public synchronized void registerWebRequestFinished(Request request) {
        mRunningWebRequests.remove(request);
        update();
    }

    public synchronized void registerSipActivity() {
        mSipActive = true;
        mHandler.removeCallbacks(mSipActivityEnded);
        mHandler.postDelayed(mSipActivityEnded, SIP_ACTIVITY_DURATION_MS);
        update();
    }

    public synchronized void registerChangeNotification() {
        mChangeNotificationCount++;
    }

    public synchronized boolean isActive() {
        return mActive;
    }

    public synchronized long getWebRequestsCount() {
        return mWebRequestsCount;
    }

    public synchronized long getChangeNotificationCount() {
        return mChangeNotificationCount;
    }

    /**
     * At logout: forgets the running requests and the counts.
     */
    public synchronized void reset() {
        mHandler.removeCallbacks(mSipActivityEnded);
        mRunningWebRequests.clear();
        mSipActive = false;
        mWebRequestsCount = 0;
        mChangeNotificationCount = 0;
        update();
    }

    private void update() {
        boolean active = mSipActive || !mRunningWebRequests.isEmpty();
        if (active != mActive) {
            mActive = active;
            QliqApplication.sendLocalBroadcast(new Intent(ACTION_NETWORK_ACTIVITY_CHANGED).putExtra("is_active", active));
        }
    }
}
