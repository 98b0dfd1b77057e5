/*
 * Offers fingerprint unlock and falls back to the PIN screen whenever it cannot go on. When the
 * activity is created, it checks for a secure lock screen and builds an AES/CBC/PKCS7 cipher in
 * encrypt mode over a keystore key that requires user authentication. It wraps that cipher in a
 * CryptoObject and gives the layout's icon and status views to FingerprintUiHelper. The helper
 * listens only between onResume and onPause, and only when both the CryptoObject and the helper
 * exist. On success, one encryption is run before the host is told; every failure, and the
 * switch-to-PIN button, go through goToBackup.
 */
package com.bravilin.ui.common.login.fragments;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.Fragment;

import com.bravilin.R;
import com.bravilin.utils.DeviceInfo;
import com.bravilin.utils.FingerprintUiHelper;
import com.bravilin.utils.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Results reach the host only if the activity implements Listener; otherwise goToBackup only logs
 * a warning and onAuthenticated does nothing.
 */
public class FingerprintFragment extends Fragment implements FingerprintUiHelper.Callback {
    /**
     * These bytes are encrypted once after a successful scan and the ciphertext is discarded, so
     * only whether doFinal succeeds matters.
     */
    private static final String SECRET_MESSAGE = "vendor";
    /**
     * Alias of the keystore entry; createKey writes the key under it and initCipher reads it back,
     * so both must use the same name.
     */
    private static final String  KEY_NAME = "qliq_fingerprint_key";
    private static final String TAG = FingerprintFragment.class.getSimpleName();

    /**
     * Set by initCipher and reused by tryEncrypt, so onAuthenticated depends on initCipher having
     * completed.
     */
    private Cipher mCipher;
    private KeyStore mKeyStore;
    /**
     * Non-null only after initCipher succeeds; it gates sensor listening in onResume, onPause and
     * goToBackup.
     */
    private FingerprintManagerCompat.CryptoObject mCryptoObject;
    private FingerprintUiHelper mFingerprintUiHelper;


    public FingerprintFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, mKeyStore survives activity recreation, and the
        // repeated onActivityCreated reuses the stored key instead of generating a new one.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a secure lock screen, no cipher or helper is created and the PIN screen is
        // requested at once.
        if (!DeviceInfo.isLockEnabled(getActivity())) {
            Log.e( TAG, "Lock screen security not enabled in Settings" );
            goToBackup();
        } else {
            try {
                // initCipher either returns true or throws, so when this line is reached the
                // CryptoObject is always built.
                if (initCipher()) {
                    mCryptoObject = new FingerprintManagerCompat.CryptoObject(mCipher);
                }

            } catch (Throwable tr) {
                // Returning after goToBackup keeps the helper below from being created; mCryptoObject
                // stays null, which keeps onResume and onPause from touching the sensor.
                Log.e( TAG, "initCipher error: " + tr.toString(), tr );
                goToBackup();
                return;
            }
            // getView() is non-null here because onCreateView has already returned the inflated
            // layout.
            mFingerprintUiHelper = new FingerprintUiHelper(getActivity(),
                    (ImageView) getView().findViewById(R.id.fingerprint_icon),
                    (TextView) getView().findViewById(R.id.fingerprint_status),
                    this );

            // When the helper reports fingerprint authentication unavailable, the host is switched
            // to the PIN screen right away.
            if ( !mFingerprintUiHelper.isFingerprintAuthAvailable() ) {
                goToBackup();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fingerprint_fragment, container, false );
        // Leaves fingerprint for PIN through the same goToBackup route that errors use.
        view.findViewById( R.id.switch_to_pin ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToBackup();
            }
        } );
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both checks are needed because the early fallbacks in onActivityCreated can leave either
        // field null.
        if ((mCryptoObject != null) && (mFingerprintUiHelper != null)) {
            mFingerprintUiHelper.startListening( mCryptoObject );
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if ((mCryptoObject != null) && (mFingerprintUiHelper != null)) {
            mFingerprintUiHelper.stopListening();
        }
    }

    @Override
    public void onAuthenticated() {
        // A scan counts as successful only after the authenticated cipher completes an encryption;
        // if doFinal throws, the host gets onShowPin instead.
        if (getActivity() instanceof Listener) {
            try {
                // This runs before the success callback, so if doFinal throws, the host is sent
                // to the PIN screen instead.
                tryEncrypt();
                ((Listener) getActivity()).onFingerprintAuthenticated();
            } catch (Throwable tr) {
                Log.e( TAG, "Failed to encrypt the data with the generated key." +
                        tr.getMessage() );
                goToBackup();
            }
        }

    }

    /**
     * Runs doFinal on mCipher and discards the output; the checked exceptions propagate, and
     * onAuthenticated turns them into a PIN fallback.
     */
    private void tryEncrypt() throws BadPaddingException, IllegalBlockSizeException {
        mCipher.doFinal( SECRET_MESSAGE.getBytes() );
    }

    @Override
    public void onError() {
        // Any error reported by the helper ends this fingerprint attempt and shows the PIN.
        goToBackup();
    }

    /**
     * Stops the sensor when listening could have started, then asks the host for the PIN; with a
     * non-Listener host it only logs and leaves the sensor as it is.
     */
    private void goToBackup() {
        if (getActivity() instanceof Listener) {
            if ((mCryptoObject != null) && (mFingerprintUiHelper != null)) {
                mFingerprintUiHelper.stopListening();
            }
            ((Listener) getActivity()).onShowPin();
        } else {
            Log.w( TAG, "activity is not instance of Listener class");
        }
    }




    /**
     * Initialize the {@link Cipher} instance with the created key in the
     * {@link #createKey()} method.
     *
     * @return {@code true} if initialization is successful; failures are rethrown as
     * {@link RuntimeException}.
     */
    @TargetApi(23)
    private boolean initCipher() {
        try {

            // The key is generated only on the first call for this instance; later calls reload
            // the key store and reuse the stored key.
            if (null == mKeyStore) {
                createKey();
            }
            // load(null) initializes the key store without an input stream, as the AndroidKeyStore
            // type expects.
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
            // The transformation must match the block mode and padding allowed in createKey, or
            // init fails with InvalidKeyException.
            mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7 );
            mCipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            // An invalidated key, such as after a new fingerprint is enrolled, is rethrown like
            // every other failure and reaches the catch in onActivityCreated.
            throw new RuntimeException( "KeyPermanentlyInvalidatedException", e );
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException e) {
            throw new RuntimeException( "Failed to init Cipher", e );
        }
    }
    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated with fingerprint.
     */
    @TargetApi(23)
    public void createKey() {
        try {
            // Assigning mKeyStore here is what lets later initCipher calls skip key creation.
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Allows only CBC with PKCS7 padding; setUserAuthenticationRequired(true) makes the
            // key usable only after the user authenticates, which is why the cipher travels in a
            // CryptoObject.
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,   KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).
                    setBlockModes(KeyProperties.BLOCK_MODE_CBC).
                    setUserAuthenticationRequired(true).
                    setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).
                    build());
            // Generating under an existing alias replaces the earlier key in AndroidKeyStore.
            keyGenerator.generateKey();

        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | KeyStoreException | CertificateException | NoSuchProviderException | IOException exc) {
            throw new RuntimeException( exc );
        }
    }



    /**
     * onFingerprintAuthenticated follows a scan plus a successful test encryption; onShowPin is
     * sent for every fallback.
     */
    public interface Listener {
        void onFingerprintAuthenticated();

        void onShowPin();
    }
}
