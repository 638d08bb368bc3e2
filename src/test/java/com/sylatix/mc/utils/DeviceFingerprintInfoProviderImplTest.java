/*
 * Checks DeviceFingerprintInfoProviderImpl against Robolectric shadows. The fingerprint answers
 * depend on the USE_FINGERPRINT grant and on the shadow sensor together, a missing fingerprint
 * service reads as no hardware, and the keyguard answer follows the shadow KeyguardManager.
 */
package com.sylatix.mc.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceFingerprintInfoProviderImplTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final DeviceFingerprintInfoProviderImpl provider = new DeviceFingerprintInfoProviderImpl();

    @Test
    public void sensorAnswersOnlyBehindTheFingerprintGrant() {
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // The OS check needs no context and is true here whatever the grant.
        assertTrue(provider.isOSFingerprintCompatible());
        // Hardware and a finger are present, yet all three answers are false until the permission
        // is granted.
        assertFalse(provider.isFingerPrintHardwareSupported(context));
        assertFalse(provider.isFingerPrintEnrolled(context));
        assertFalse(provider.isFingerprintAuthenticationSupported(context));

        Shadows.shadowOf(context).grantPermissions(Manifest.permission.USE_FINGERPRINT);

        assertTrue(provider.isFingerPrintHardwareSupported(context));
        assertTrue(provider.isFingerPrintEnrolled(context));
        assertTrue(provider.isFingerprintAuthenticationSupported(context));
        // With the grant in place, the answers follow the sensor; both settings change at once
        // here, so this does not show which one alone turns the combined check false.
        sensor.setIsHardwareDetected(false);
        sensor.setDefaultFingerprints(0);
        assertFalse(provider.isFingerPrintHardwareSupported(context));
        assertFalse(provider.isFingerPrintEnrolled(context));
        assertFalse(provider.isFingerprintAuthenticationSupported(context));
    }

    @Test
    public void noFingerprintServiceReadsAsNoHardware() {
        // An app targeting O or later gets no fingerprint service when the system has none.
        context.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.O;
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        Shadows.shadowOf(context).grantPermissions(Manifest.permission.USE_FINGERPRINT);

        // Even with the grant, a missing service gives false for all three answers instead of an
        // exception.
        assertFalse(provider.isFingerPrintHardwareSupported(context));
        assertFalse(provider.isFingerPrintEnrolled(context));
        assertFalse(provider.isFingerprintAuthenticationSupported(context));
    }

    @Test
    public void keyguardSecureFollowsTheKeyguard() {
        // Robolectric's keyguard starts out not secure.
        assertFalse(provider.isKeyguardSecure(context));

        Shadows.shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);

        assertTrue(provider.isKeyguardSecure(context));
    }
}
