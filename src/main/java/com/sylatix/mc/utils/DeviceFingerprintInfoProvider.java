/*
 * Declares the checks that decide whether fingerprint authentication can be offered: OS level,
 * sensor presence, enrolled fingerprints, a secured lock screen, and hardware-backed key storage
 * for a given keystore configuration.
 */
package com.sylatix.mc.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.sylatix.mc.keystore.KeyStoreConfiguration;

public interface DeviceFingerprintInfoProvider {

    @TargetApi(Build.VERSION_CODES.M)
    boolean isFingerPrintHardwareSupported(Context context);

    boolean isFingerPrintEnrolled(Context context);

    boolean isOSFingerprintCompatible();

    boolean isSecureHardwarePresent(KeyStoreConfiguration keyStoreConfiguration);

    @RequiresApi(api = Build.VERSION_CODES.M)
    boolean isKeyguardSecure(Context context);

    /**
     * Combined check; the implementation below covers only OS level and sensor presence, not
     * enrollment or lock screen.
     */
    boolean isFingerprintAuthenticationSupported(Context context);
}
