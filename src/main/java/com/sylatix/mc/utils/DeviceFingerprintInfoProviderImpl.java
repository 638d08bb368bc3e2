/*
 * Answers the fingerprint checks from Android system services and the build level, holding no
 * state and fetching each service afresh on every call. The sensor and enrollment checks return
 * false when the fingerprint permission is missing. The secure-hardware check delegates to the
 * keystore helper and turns its failures into false. The combined check runs the OS test first so
 * that API 23 calls are skipped on older systems.
 */
package com.sylatix.mc.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.sylatix.mc.keystore.AndroidKeystoreException;
import com.sylatix.mc.keystore.KeyStoreConfiguration;
import com.sylatix.mc.keystore.KeyStoreHelperImpl;

public class DeviceFingerprintInfoProviderImpl implements DeviceFingerprintInfoProvider {
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isFingerPrintHardwareSupported(Context context) {
        FingerprintManager fingerprintManager = (FingerprintManager) context
                .getSystemService(Context.FINGERPRINT_SERVICE);

        // Without the USE_FINGERPRINT grant the answer is false, so a missing permission reads as
        // no hardware instead of a failed query. A system without a fingerprint service reads the
        // same way.
        if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean isFingerPrintEnrolled(Context context) {
        FingerprintManager fingerprintManager = (FingerprintManager) context
                .getSystemService(Context.FINGERPRINT_SERVICE);

        // Same rule as the hardware check: a missing grant or a missing service gives false.
        if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
    }

    @Override
    public boolean isOSFingerprintCompatible() {

        // API 23 is where FingerprintManager first appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isSecureHardwarePresent(KeyStoreConfiguration keyStoreConfiguration) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A new helper is built for each call; nothing is cached here.
            KeyStoreHelperImpl keyStoreHelper = new KeyStoreHelperImpl();
            try {
                return keyStoreHelper.isTeeEnabled(keyStoreConfiguration);
            } catch (AndroidKeystoreException ex) {
                return false;
            }
        }

        // Below API 23 the keystore is never consulted.
        return false;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean isKeyguardSecure(Context context) {
        // True when the lock screen is protected, for example by a PIN, pattern or password.
        return context.getSystemService(KeyguardManager.class).isKeyguardSecure();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean isFingerprintAuthenticationSupported(Context context) {
        // The && short-circuits, so below API 23 the API 23-only sensor query never runs.
        return isOSFingerprintCompatible()
                && isFingerPrintHardwareSupported(context);
    }
}
