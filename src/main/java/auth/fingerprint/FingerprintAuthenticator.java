/*
 * Runs one Android fingerprint authentication for a dialog, drives its icon and status text, and
 * reports the outcome to an AuthListener. A Factory binds the FingerprintManager, then create
 * supplies the views and listener, and setHintViews can add views that are hidden on success.
 * startAuthentication checks hardware, enrolment and a secure lock screen, generates an AES key in
 * the Android keystore, wraps an encrypting cipher in a CryptoObject and passes this object to
 * FingerprintManager as the callback. The system then calls the on* methods, which update the
 * views at once and usually notify the listener after a delay, while stopAuthentication cancels
 * and suppresses later error callbacks.
 */
package auth.fingerprint;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrotia.global.MQS;
import com.telvezo.ssplus.android.huajin.R;
import com.telvezo.util.Util;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * FingerprintManager, KeyGenParameterSpec and KeyguardManager.isDeviceSecure all need API level
 * 23, and FingerprintDialog creates this class only when SDK_INT is at least M.
 */
@TargetApi(23)
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {

    private final FingerprintManager fingerprintManager;
    private final ImageView iconView;
    private final TextView statusView;
    /**
     * Non-null only between startAuthentication and stopAuthentication, and stopAuthentication
     * uses the null check so it cancels at most once.
     */
    private CancellationSignal cancelSignal;
    /**
     * Set before cancelling so that onAuthenticationError ignores the error that follows a cancel,
     * and reset on each new start.
     */
    private boolean cancelled;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    private final AuthListener callback;
    private TextView hintView;
    private LinearLayout hintContainer;

    /**
     * Restores the idle look with black text, the scan prompt and the plain icon. showError
     * schedules it 1600 ms later, and onAuthenticationSucceeded removes it so that it cannot
     * overwrite the verified state.
     */
    Runnable resetStatusTask = new Runnable() {
        @Override
        public void run() {
            statusView.setTextColor(statusView.getResources().getColor(R.color.black, null));
            statusView.setText(statusView.getResources().getText(R.string.tfa_fingerprint_status_msg));
            iconView.setBackgroundResource(R.drawable.tfa_fingerprint_icon);
        }
    };

    private FingerprintAuthenticator(FingerprintManager fingerprintManager,
                                     ImageView iconView,
                                     TextView statusView,
                                     AuthListener callback) {
        this.fingerprintManager = fingerprintManager;
        this.iconView = iconView;
        this.statusView = statusView;
        this.callback = callback;
    }

    /**
     * Returns false on keystore or cipher setup errors, so startAuthentication then skips
     * authenticating. A RuntimeException from createKey is not among the caught types and reaches
     * the caller.
     */
    private boolean initCipher() {
        try {
            if (keyStore == null) {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
            }
            // The key is generated under the alias my_key first, and the keystore is loaded
            // afterwards so the same alias can be read back.
            createKey();
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("my_key", null);
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // The key requires user authentication, so this cipher becomes usable only after
            // FingerprintManager authenticates it through the CryptoObject.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (NoSuchPaddingException | KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            return false;

        }

    }

    /**
     * Removing any pending reset first means that repeated errors restart the 1600 ms timer
     * instead of stacking several resets.
     */
    private void showError(CharSequence error) {
        iconView.setBackgroundResource(R.drawable.tfa_fingerprint_icon);
        statusView.setText(statusView.getResources().getText(R.string.tfa_reg_touchId_tryAgain));
        statusView.removeCallbacks(resetStatusTask);
        statusView.postDelayed(resetStatusTask, 1600);
    }

    /**
     * Optional. When both views are set, a success hides them and resizes the icon.
     */
    public void setHintViews(TextView textView, LinearLayout bottomGroup) {
        hintView = textView;
        hintContainer = bottomGroup;
    }

    /**
     * Generates an AES key for CBC with PKCS7 padding that can be used only after user
     * authentication. Any generation failure is rethrown as an unchecked RuntimeException.
     */
    public void createKey() {
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder("my_key", KeyProperties.PURPOSE_ENCRYPT
                    | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException ex) {
            throw new RuntimeException(ex);
        }
    }

    public Runnable getResetStatusTask() {
        return resetStatusTask;
    }

    /**
     * All three conditions must hold: a sensor exists, at least one fingerprint is enrolled, and
     * the device has a secure lock screen.
     */
    public boolean isFingerprintAvailable() {
        return fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints()
                && ((KeyguardManager) iconView.getContext().
                getSystemService(Context.KEYGUARD_SERVICE)).isDeviceSecure();
    }

    /**
     * Availability is checked before the cipher and a new key are prepared. If fingerprint is
     * unavailable, or initCipher fails, this returns without calling any AuthListener method.
     */
    public void startAuthentication() {
        if (!isFingerprintAvailable()) {
            return;
        }
        if (this.initCipher()) {
            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager
                    .CryptoObject(cipher);
            // Availability is checked a second time after the key and cipher are set up, just
            // before authentication starts.
            if (!isFingerprintAvailable()) {
                return;
            }
            cancelSignal = new CancellationSignal();
            cancelled = false;
            // Passes flags 0 and no handler, and from here on the system calls back on this
            // object.
            fingerprintManager.authenticate(cryptoObject, cancelSignal, 0, this, null);
            iconView.setBackgroundResource(R.drawable.tfa_fingerprint_icon);
        }
    }

    /**
     * Does nothing when no authentication is running. Otherwise cancelled is set before cancel so
     * that the resulting error callback is ignored.
     */
    public void stopAuthentication() {
        if (cancelSignal != null) {
            cancelled = true;
            cancelSignal.cancel();
            cancelSignal = null;
        }
    }

    /**
     * When cancelled is set, nothing happens. Otherwise the error state is shown and the listener
     * gets onAuthError after 1600 ms, the same delay as the status reset.
     */
    public void onAuthenticationError(int errorCode, CharSequence error) {
        if (!cancelled) {
            this.showError(error);
            iconView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onAuthError();
                }
            }, 1600);
        }

    }

    /**
     * Unlike an error, a rejected finger reaches the listener at once, and the scan continues.
     */
    public void onAuthenticationFailed() {
        this.showError("Fingerprint not recognized. Try again");
        callback.onAuthFailed();
    }

    /**
     * Help hints change only the views, and the listener is not told.
     */
    public void onAuthenticationHelp(int helpCode, CharSequence help) {
        this.showError(help);
    }

    /**
     * Cancels the pending reset first so that the verified icon and text stay on screen.
     */
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        statusView.removeCallbacks(resetStatusTask);
        iconView.setBackgroundResource(R.drawable.tfa_fingerprint_verified);
        statusView.setTextColor(statusView.getResources().getColor(R.color.black, null));
        statusView.setText(statusView.getResources().getText(R.string.tfa_reg_touchId_verified));
        // Only when setHintViews supplied both views, the icon becomes 80 dp square and the hint
        // views are hidden.
        if (hintView != null && hintContainer != null) {
            iconView.getLayoutParams().width = Util.dpToPx(MQS.appContext, 80.0F);
            iconView.getLayoutParams().height = Util.dpToPx(MQS.appContext, 80.0F);
            hintView.setVisibility(View.GONE);
            hintContainer.setVisibility(View.GONE);
        }
        // The listener is told 1300 ms later, so the verified state is visible first.
        iconView.postDelayed(new Runnable() {
            public void run() {
                callback.onAuthSucceeded();
            }
        }, 1300);

    }

    /**
     * onAuthError and onAuthSucceeded run later through View.postDelayed, while onAuthFailed runs
     * directly inside the fingerprint callback.
     */
    public interface AuthListener {
        void onAuthError();

        void onAuthFailed();

        void onAuthSucceeded();
    }

    /**
     * Holds the FingerprintManager so that callers supply only the views and the listener for each
     * authenticator. The constructor is private, so this is the only way to build one.
     */
    public static class Factory {
        private final FingerprintManager manager;

        public Factory(FingerprintManager manager) {
            this.manager = manager;
        }

        public FingerprintAuthenticator create(ImageView iconView,
                                               TextView statusView,
                                               AuthListener callback) {
            return new FingerprintAuthenticator(manager, iconView,
                    statusView, callback);
        }
    }

}
