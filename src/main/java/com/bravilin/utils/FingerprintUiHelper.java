/*
 * Runs one fingerprint authentication at a time: startListening begins it with a fresh
 * cancellation signal, the platform calls back into the overridden methods, and stopListening
 * cancels it. The mSelfCancelled flag, shared by stopListening and the error callback, keeps a
 * cancellation the helper asked for from being reported as an error. The icon, status text and
 * callback may all be null, and each use checks them.
 */
package com.bravilin.utils;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

/**
 * Listens for a fingerprint and reports the outcome. While listening, the sensor's hints go to
 * the status text and the icon turns red after a finger that was not recognised.
 */
public class FingerprintUiHelper extends FingerprintManagerCompat.AuthenticationCallback {

    private static final String TAG = "FingerprintUiHelper";

    private final FingerprintManagerCompat mFingerprintManager;
    private final ImageView mIcon;
    private final TextView mStatus;
    private final Callback mCallback;
    private CancellationSignal mCancellationSignal;
    /**
     * Set just before the helper's own cancel and cleared at each start, so only the error that
     * follows that cancel is swallowed.
     */
    private boolean mSelfCancelled;

    /**
     * For the availability checks only.
     */
    public FingerprintUiHelper(Context context) {
        this(context, null, null, null);
    }

    public FingerprintUiHelper(Context context, ImageView icon, TextView status, Callback callback) {
        mFingerprintManager = FingerprintManagerCompat.from(context);
        mIcon = icon;
        mStatus = status;
        mCallback = callback;
    }

    public boolean isHardwareDetected() {
        return mFingerprintManager.isHardwareDetected();
    }

    /**
     * The device has a sensor and at least one enrolled finger.
     */
    public boolean isFingerprintAuthAvailable() {
        return isHardwareDetected() && mFingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManagerCompat.CryptoObject cryptoObject) {
        // Without a sensor or an enrolled finger nothing starts, and no callback is ever made.
        if (!isFingerprintAuthAvailable()) {
            return;
        }
        // A new signal for each start lets stopListening cancel exactly this attempt.
        mCancellationSignal = new CancellationSignal();
        mSelfCancelled = false;
        mFingerprintManager.authenticate(cryptoObject, 0, mCancellationSignal, this, null);
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            // Set before cancel, because the cancellation comes back through
            // onAuthenticationError.
            mSelfCancelled = true;
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Our own stopListening also ends here, as a cancellation.
        if (mSelfCancelled) {
            return;
        }
        Log.e(TAG, "Fingerprint error " + errMsgId + ": " + errString);
        showStatus(errString, true);
        if (mCallback != null) {
            mCallback.onError();
        }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        showStatus(helpString, false);
    }

    @Override
    public void onAuthenticationFailed() {
        // A finger was read but not recognised; no text comes with it, so the status text stays as
        // it was and only the icon turns red.
        showStatus(null, true);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        // Clears any red left by an earlier failed try.
        if (mIcon != null) {
            mIcon.clearColorFilter();
        }
        if (mCallback != null) {
            mCallback.onAuthenticated();
        }
    }

    private void showStatus(CharSequence text, boolean failed) {
        // A null text leaves the last message on screen.
        if (mStatus != null && text != null) {
            mStatus.setText(text);
        }
        if (mIcon != null) {
            if (failed) {
                mIcon.setColorFilter(Color.RED);
            } else {
                mIcon.clearColorFilter();
            }
        }
    }

    public interface Callback {
        void onAuthenticated();

        void onError();
    }
}
