/*
 * Drives the fingerprint flow through Robolectric's shadow sensor. setUp installs the provider,
 * gives the sensor hardware and one finger, inits the manager, creates the key pair and builds a
 * crypto object for that alias, in that order, because the crypto object reads the stored entry.
 * The shared callback appends each outcome to events in arrival order: the crypto object itself on
 * success, "code: message" on error, and "failed" on a rejected finger. Each test compares that
 * list after acting on the sensor.
 */
package com.sylatix.mc.dla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyProperties;

import com.sylatix.mc.keystore.KeyStoreHelperImpl;

import devicekeystore.AndroidKeyStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FingerprintAuthenticationTest {

    private final List<Object> events = new ArrayList<>();
    private final AuthenticationManagerCallback<FingerprintManager.CryptoObject> callback =
            new AuthenticationManagerCallback<FingerprintManager.CryptoObject>() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManager.CryptoObject result) {
                    // The object itself is stored, not a copy or a marker, so tests can check
                    // identity with assertSame.
                    events.add(result);
                }

                @Override
                public void onAuthenticationError(String errorCode, String errorMessage) {
                    // The error code arrives as a String, so a lockout is recorded as "7: Too many
                    // attempts".
                    events.add(errorCode + ": " + errorMessage);
                }

                @Override
                public void onAuthenticationFailed() {
                    events.add("failed");
                }
            };
    private Application context;
    private ShadowFingerprintManager sensor;
    private AuthenticationManager manager;
    private FingerprintManager.CryptoObject cryptoObject;

    @Before
    public void setUp() throws Exception {
        Security.addProvider(new AndroidKeyStoreStandIn());
        context = RuntimeEnvironment.getApplication();
        sensor = Shadow.extract(context.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        manager = AuthenticationManagerImpl.getInstance();
        manager.init(AuthenticationManagerImplTest.configuration(KeyProperties.KEY_ALGORITHM_EC, AndroidKeyStoreStandIn.NAME),
                new FingerprintAuthenticationHandlerImpl(), new KeyStoreHelperImpl());
        manager.createKeyPair();
        cryptoObject = new KeyStoreHelperImpl().generateCryptoObject(AuthenticationManagerImplTest.ALIAS,
                AuthenticationManagerImplTest.SIGNATURE_ALGORITHM, AndroidKeyStoreStandIn.NAME);
    }

    @After
    public void tearDown() {
        Security.removeProvider(AndroidKeyStoreStandIn.NAME);
    }

    @Test
    public void recognisedFingerHandsBackTheCryptoObjectThatSigns() throws Exception {
        manager.startAuth(context, callback, cryptoObject);
        sensor.authenticationSucceeds();

        assertEquals(1, events.size());
        // The handler hands back the exact instance given to startAuth.
        assertSame(cryptoObject, events.get(0));
        byte[] signature = AuthenticationManagerImplTest.sign(cryptoObject.getSignature());
        assertTrue(AuthenticationManagerImplTest.verifies(signature, manager.getPublicKey()));
    }

    @Test
    public void unrecognisedFingerSensorErrorsAndHelpReachTheCaller() throws Exception {
        manager.startAuth(context, callback, cryptoObject);
        sensor.authenticationFails();
        // Reflection reaches the callback the shadow stored for the running scan, so help and
        // error events can be delivered to it directly.
        FingerprintManager.AuthenticationCallback pending =
                ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        pending.onAuthenticationHelp(FingerprintManager.FINGERPRINT_ACQUIRED_PARTIAL, "Partial fingerprint");
        pending.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");

        // The expected list shows that a help event, code 1, reaches the caller through
        // onAuthenticationError in the same "code: message" form as an error, and that events
        // arrive in the order they were raised.
        assertEquals(Arrays.asList("failed", "1: Partial fingerprint", "7: Too many attempts"), events);
    }

    @Test
    public void stopAuthCancelsTheScanAndALaterStartDelivers() throws Exception {
        manager.startAuth(context, callback, cryptoObject);
        manager.stopAuth();
        // The sensor has no scan left to deliver to.
        assertThrows(IllegalStateException.class, sensor::authenticationSucceeds);
        assertTrue(events.isEmpty());

        // A new start must register a fresh scan; the list ending with one crypto object shows
        // that the cancelled scan delivered nothing.
        manager.startAuth(context, callback, cryptoObject);
        sensor.authenticationSucceeds();

        assertEquals(Arrays.<Object>asList(cryptoObject), events);
    }

    @Test
    public void noFingerprintServiceReportsTheHardwareUnavailable() throws Exception {
        // The target SDK is raised so that the service can be made unavailable, as in the provider
        // tests.
        context.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.O;
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);
        // A new context, as the application's already holds the service fetched in setUp.
        Context fresh = context.createConfigurationContext(context.getResources().getConfiguration());

        manager.startAuth(fresh, callback, cryptoObject);

        // Without the service, startAuth reports FINGERPRINT_ERROR_HW_UNAVAILABLE with a fixed
        // message through the callback, at once and without any sensor event, instead of throwing.
        assertEquals(Arrays.asList(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE + ": Fingerprint hardware not available"), events);
    }
}
