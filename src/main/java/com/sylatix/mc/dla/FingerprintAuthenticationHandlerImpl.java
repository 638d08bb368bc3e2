/*
 * Runs one fingerprint scan through the platform FingerprintManager and reports its outcome to a
 * DeviceLevelAuthenticationCallback. onAuthenticate opens a session with a new CancellationSignal
 * kept in a field, and stopAuthenticate cancels that signal. Because the two methods share this
 * field, stop acts only on the most recently started session.
 */
package com.sylatix.mc.dla;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.annotation.RequiresApi;

/**
 * An implementation of {@link DeviceLevelAuthenticationHandler} that uses the native Android {@link FingerprintManager}
 */
public class FingerprintAuthenticationHandlerImpl implements DeviceLevelAuthenticationHandler<Context, FingerprintManager.CryptoObject> {

    /**
     * The signal used to cancel an open fingerprint scanner session.
     */
    private CancellationSignal cancellationSignal;
    /**
     * Set by stopAuthenticate and never cleared in this class; once set, each onAuthenticate first
     * cancels any session still open before starting a new one.
     */
    private boolean cancelled;

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onAuthenticate(final Context applicationContext, FingerprintManager.CryptoObject cryptoObject, final DeviceLevelAuthenticationCallback deviceLevelAuthenticationCallback) {
        if (this.cancelled) {
            stopAuthenticate();
        }
        FingerprintManager fingerprintManager = (FingerprintManager) applicationContext.getSystemService(Context.FINGERPRINT_SERVICE);
        // A system without a fingerprint service has no sensor to scan with.
        if (fingerprintManager == null) {
            // The platform hardware-unavailable constant is sent as its decimal string so that it
            // fits the string error code.
            deviceLevelAuthenticationCallback.onError(new DeviceLevelAuthenticationHandlerError(String.valueOf(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE), "Fingerprint hardware not available"));
            return;
        }
        cancellationSignal = new CancellationSignal();
        // Flags are 0 and the handler is null; the CryptoObject passed in is the one handed back
        // in the success result.
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                super.onAuthenticationError(errMsgId, errString);
                deviceLevelAuthenticationCallback.onError(new DeviceLevelAuthenticationHandlerError(String.valueOf(errMsgId), errString.toString()));
            }

            @Override
            public void onAuthenticationHelp(final int helpMsgId, final CharSequence helpString) {
                // Help hints, such as a partial scan, are also reported through onError, with the
                // help id as the code, so callers see them alongside real errors.
                deviceLevelAuthenticationCallback.onError(new DeviceLevelAuthenticationHandlerError(String.valueOf(helpMsgId), helpString.toString()));
            }

            @Override
            public void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Only the CryptoObject from the result is forwarded, not the whole
                // AuthenticationResult.
                deviceLevelAuthenticationCallback.onSuccess(result.getCryptoObject());
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                deviceLevelAuthenticationCallback.onAuthenticationFailed();
            }
        }, null);
    }

    @Override
    public void stopAuthenticate() {
        if (cancellationSignal != null) {
            cancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

}
