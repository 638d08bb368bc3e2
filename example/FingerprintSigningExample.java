/*
 * Signs a message with a fingerprint-authorised EC key, acting as both the device and the app
 * inside one Robolectric test. The host part installs the AndroidKeyStoreStandIn provider, grants
 * USE_FINGERPRINT and gives the shadow sensor hardware and one enrolled finger. The app part
 * checks support, inits AuthenticationManagerImpl, creates the key pair and builds a CryptoObject
 * for the same alias. It then starts authentication, and the simulated touch drives
 * onAuthenticationSucceeded, which signs, verifies and prints. The order is required: the provider
 * must be installed before createKeyPair and generateCryptoObject look up "AndroidKeyStore", init
 * must come before any other manager call, and startAuth must come before the touch.
 */
import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyProperties;

import com.sylatix.mc.dla.AuthenticationManager;
import com.sylatix.mc.dla.AuthenticationManagerCallback;
import com.sylatix.mc.dla.AuthenticationManagerImpl;
import com.sylatix.mc.dla.FingerprintAuthenticationHandlerImpl;
import com.sylatix.mc.keystore.KeyStoreConfiguration;
import com.sylatix.mc.keystore.KeyStoreConfigurationBuilder;
import com.sylatix.mc.keystore.KeyStoreHelperImpl;
import com.sylatix.mc.utils.DeviceFingerprintInfoProviderImpl;

import devicekeystore.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

/**
 * The README's example: signs a message (-Dmessage=...) with a fingerprint-authorised key.
 * Run with: mvn -q test -Dtest=FingerprintSigningExample
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintSigningExample {

    @Test
    public void signWithFingerprint() throws Exception {
        // The host's part: the device keystore, the USE_FINGERPRINT grant and a sensor with one finger.
        Security.addProvider(new AndroidKeyStoreStandIn());
        Application context = RuntimeEnvironment.getApplication();
        // Without this grant the device checks answer false even with hardware and a finger
        // present, so the example would print that fingerprints are unavailable and stop.
        Shadows.shadowOf(context).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // Shadow.extract returns Robolectric's shadow of the fingerprint service, which lets the
        // test set the sensor state and later trigger a result.
        ShadowFingerprintManager sensor = Shadow.extract(context.getSystemService(Context.FINGERPRINT_SERVICE));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        // The app's part.
        DeviceFingerprintInfoProviderImpl device = new DeviceFingerprintInfoProviderImpl();
        // Both checks must pass; with zero enrolled fingers, isFingerPrintEnrolled is false and no
        // key is created.
        if (!device.isFingerprintAuthenticationSupported(context) || !device.isFingerPrintEnrolled(context)) {
            System.out.println("Fingerprint authentication is not available");
            return;
        }
        // The alias and keystore name here must match the strings passed to generateCryptoObject
        // below, or the crypto object looks up a different entry; SHA256withECDSA fits this EC key
        // with its SHA-256 digest.
        KeyStoreConfiguration configuration = new KeyStoreConfigurationBuilder()
                .setAlias("fingerprint_key")
                .setKeystore("AndroidKeyStore")
                .setAlgorithm(KeyProperties.KEY_ALGORITHM_EC)
                .setPurpose(KeyProperties.PURPOSE_SIGN)
                .setDigest(KeyProperties.DIGEST_SHA256)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setUserAuthenticationRequired(true)
                .build();
        AuthenticationManager manager = AuthenticationManagerImpl.getInstance();
        // Every other manager call throws AuthenticationException with
        // ERROR_AUTHENTICATION_MANAGER_NOT_INITIALIZED until init has supplied the configuration,
        // handler and helper.
        manager.init(configuration, new FingerprintAuthenticationHandlerImpl(), new KeyStoreHelperImpl());
        manager.createKeyPair();
        FingerprintManager.CryptoObject cryptoObject = new KeyStoreHelperImpl()
                .generateCryptoObject("fingerprint_key", "SHA256withECDSA", "AndroidKeyStore");
        // The text comes from -Dmessage, or the default when that is unset, and is encoded as
        // UTF-8 so that signing and verifying use the same bytes.
        byte[] message = System.getProperty("message", "Hello, fingerprint").getBytes(StandardCharsets.UTF_8);

        manager.startAuth(context, new AuthenticationManagerCallback<FingerprintManager.CryptoObject>() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.CryptoObject result) {
                try {
                    // The callback receives the very crypto object passed to startAuth, whose
                    // Signature is already set up with the private key, so only update and sign
                    // remain.
                    Signature signature = result.getSignature();
                    signature.update(message);
                    byte[] signed = signature.sign();
                    // A separate verifier checks the signature against the stored public key
                    // through the default JCA providers.
                    Signature verifier = Signature.getInstance("SHA256withECDSA");
                    verifier.initVerify(manager.getPublicKey());
                    verifier.update(message);
                    System.out.println("Public key algorithm: " + manager.getPublicKey().getAlgorithm());
                    System.out.println("Signature (Base64): " + Base64.getEncoder().encodeToString(signed));
                    System.out.println("Verified: " + verifier.verify(signed));
                } catch (Exception e) {
                    System.out.println("Signing failed: " + e.getMessage());
                }
            }

            @Override
            public void onAuthenticationError(String errorCode, String errorMessage) {
                System.out.println("Authentication error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void onAuthenticationFailed() {
                System.out.println("Fingerprint not recognised");
            }
        }, cryptoObject);

        // The host's part: the user touches the sensor.
        sensor.authenticationSucceeds();

        // This deletes the keystore entry and removes the provider, so a later test in the same
        // JVM starts without this key.
        manager.disableDeviceLevelAuthentication();
        Security.removeProvider("AndroidKeyStore");
    }
}
