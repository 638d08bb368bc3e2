/*
 * Tests AuthenticationManagerImpl against an in-memory AndroidKeyStoreStandIn provider that each
 * test installs in setUp and removes in tearDown. The tests cover key creation and read-back,
 * deletion, the secure-hardware flag, keystore failures that keep their error codes, and the
 * rejection of calls made before a full init. The static helpers configuration, sign and verifies
 * are shared with FingerprintAuthenticationTest. Both sign and verifies use the fixed text
 * "message", so a signature verifies only when the private and public keys belong to the same
 * entry.
 */
package com.sylatix.mc.dla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyProperties;

import com.sylatix.mc.keystore.AndroidKeystoreException;
import com.sylatix.mc.keystore.KeyStoreConfiguration;
import com.sylatix.mc.keystore.KeyStoreConfigurationBuilder;
import com.sylatix.mc.keystore.KeyStoreHelperImpl;
import com.sylatix.mc.keystore.KeystoreErrorConstants;
import com.sylatix.mc.utils.DeviceFingerprintInfoProviderImpl;

import devicekeystore.AndroidKeyStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationManagerImplTest {

    /**
     * The alias in the configuration must also be passed to generateCryptoObject, or that call
     * looks up a different entry.
     */
    static final String ALIAS = "fingerprint_key";
    static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";

    private AndroidKeyStoreStandIn keyStore;
    private AuthenticationManager manager;

    /**
     * Lets manager methods that throw checked exceptions be passed as method references, both to
     * assertThrows and in an array.
     */
    private interface ManagerCall {
        void run(AuthenticationManager manager) throws Exception;
    }

    /**
     * Only the algorithm and keystore vary, and the EC parameter spec is always set. Passing "DSA"
     * asks for a key type the provider does not serve, since it registers only EC and RSA
     * generators, and "NoSuchKeyStore" names no installed keystore.
     */
    static KeyStoreConfiguration configuration(String algorithm, String keystore) {
        return new KeyStoreConfigurationBuilder()
                .setAlias(ALIAS)
                .setKeystore(keystore)
                .setAlgorithm(algorithm)
                .setPurpose(KeyProperties.PURPOSE_SIGN)
                .setDigest(KeyProperties.DIGEST_SHA256)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setUserAuthenticationRequired(true)
                .build();
    }

    static boolean verifies(byte[] signature, PublicKey publicKey) throws Exception {
        Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
        verifier.initVerify(publicKey);
        verifier.update("message".getBytes(StandardCharsets.UTF_8));
        return verifier.verify(signature);
    }

    static byte[] sign(Signature signature) throws Exception {
        signature.update("message".getBytes(StandardCharsets.UTF_8));
        return signature.sign();
    }

    @Before
    public void setUp() {
        // A new provider instance per test starts with no entries, so keys do not carry over
        // between tests.
        keyStore = new AndroidKeyStoreStandIn();
        Security.addProvider(keyStore);
        manager = AuthenticationManagerImpl.getInstance();
        manager.init(configuration(KeyProperties.KEY_ALGORITHM_EC, AndroidKeyStoreStandIn.NAME),
                new FingerprintAuthenticationHandlerImpl(), new KeyStoreHelperImpl());
    }

    @After
    public void tearDown() {
        // Removal is needed because Security.addProvider ignores a provider whose name is already
        // installed, so without it the next test's new instance would not take effect and the old
        // entries would remain.
        Security.removeProvider(AndroidKeyStoreStandIn.NAME);
    }

    @Test
    public void createKeyPairStoresAPairThatIsReadBack() throws Exception {
        manager.createKeyPair();

        PublicKey publicKey = manager.getPublicKey();
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        // The stored private key goes straight into initSign, with no fingerprint step, because
        // this provider keeps plain JDK keys.
        signature.initSign(manager.getPrivateKey());
        assertEquals(KeyProperties.KEY_ALGORITHM_EC, publicKey.getAlgorithm());
        assertTrue(verifies(sign(signature), publicKey));
    }

    @Test
    public void cryptoObjectSignsWithTheStoredPrivateKey() throws Exception {
        manager.createKeyPair();

        FingerprintManager.CryptoObject cryptoObject = new KeyStoreHelperImpl()
                .generateCryptoObject(ALIAS, SIGNATURE_ALGORITHM, AndroidKeyStoreStandIn.NAME);

        assertTrue(verifies(sign(cryptoObject.getSignature()), manager.getPublicKey()));
    }

    @Test
    public void disableDeviceLevelAuthenticationDeletesTheEntry() throws Exception {
        manager.createKeyPair();
        assertNotNull(manager.getPrivateKey());

        manager.disableDeviceLevelAuthentication();

        // After deletion the two getters differ: getPrivateKey returns null, while getPublicKey
        // throws ERROR_CODE_UNABLE_RETRIEVE_KEY.
        assertNull(manager.getPrivateKey());
        assertThrows(KeystoreErrorConstants.ERROR_CODE_UNABLE_RETRIEVE_KEY, AuthenticationManager::getPublicKey);
    }

    @Test
    public void secureHardwareFollowsTheKeystore() throws Exception {
        KeyStoreConfiguration configuration = configuration(KeyProperties.KEY_ALGORITHM_EC, AndroidKeyStoreStandIn.NAME);
        DeviceFingerprintInfoProviderImpl provider = new DeviceFingerprintInfoProviderImpl();
        // Both checks read the inside-secure-hardware flag of the key's KeyInfo, which is false
        // until the provider is told otherwise.
        assertFalse(new KeyStoreHelperImpl().isTeeEnabled(configuration));
        assertFalse(provider.isSecureHardwarePresent(configuration));

        keyStore.setInsideSecureHardware(true);

        assertTrue(new KeyStoreHelperImpl().isTeeEnabled(configuration));
        assertTrue(provider.isSecureHardwarePresent(configuration));
    }

    @Test
    public void keystoreFailuresKeepTheirCodes() throws Exception {
        // A null handler is accepted for calls that touch only the keystore; a failed lookup makes
        // isSecureHardwarePresent return false rather than throw.
        manager.init(configuration("DSA", AndroidKeyStoreStandIn.NAME), null, new KeyStoreHelperImpl());
        assertThrows(KeystoreErrorConstants.ERROR_CODE_UNABLE_TO_CREATE_KEY, AuthenticationManager::createKeyPair);
        assertFalse(new DeviceFingerprintInfoProviderImpl()
                .isSecureHardwarePresent(configuration("DSA", AndroidKeyStoreStandIn.NAME)));

        manager.init(configuration(KeyProperties.KEY_ALGORITHM_EC, "NoSuchKeyStore"), null, new KeyStoreHelperImpl());
        assertThrows(KeystoreErrorConstants.ERROR_CODE_UNABLE_RETRIEVE_KEY, AuthenticationManager::getPrivateKey);
        assertThrows(KeystoreErrorConstants.ERROR_CODE_UNABLE_TO_DELETE_KEY, AuthenticationManager::disableDeviceLevelAuthentication);

        try {
            // Unlike the manager methods, the helper throws AndroidKeystoreException rather than
            // AuthenticationException, with ERROR_CODE_UNABLE_TO_CREATE_SIGNATURE for an unknown
            // signature algorithm.
            new KeyStoreHelperImpl().generateCryptoObject(ALIAS, "NoSuchSignature", AndroidKeyStoreStandIn.NAME);
            fail("expected AndroidKeystoreException");
        } catch (AndroidKeystoreException e) {
            assertEquals(KeystoreErrorConstants.ERROR_CODE_UNABLE_TO_CREATE_SIGNATURE, e.getErrorCode());
        }
    }

    @Test
    public void everyCallBeforeInitThrowsNotInitialized() throws Exception {
        // stopAuth must stay the last entry, because the second loop skips it by stopping at
        // length - 1.
        ManagerCall[] calls = {
                AuthenticationManager::createKeyPair,
                m -> m.startAuth(RuntimeEnvironment.getApplication(), null, null),
                AuthenticationManager::getPublicKey,
                AuthenticationManager::getPrivateKey,
                AuthenticationManager::disableDeviceLevelAuthentication,
                AuthenticationManager::stopAuth,
        };
        // With all three parts null, every call, stopAuth included, must throw the not-initialized
        // code.
        manager.init(null, null, null);
        for (ManagerCall call : calls) {
            assertThrows(AuthenticationManagerImpl.ERROR_AUTHENTICATION_MANAGER_NOT_INITIALIZED, call);
        }
        // Handler and helper without a configuration: all but stopAuth, which needs only the handler.
        manager.init(null, new FingerprintAuthenticationHandlerImpl(), new KeyStoreHelperImpl());
        for (int i = 0; i < calls.length - 1; i++) {
            assertThrows(AuthenticationManagerImpl.ERROR_AUTHENTICATION_MANAGER_NOT_INITIALIZED, calls[i]);
        }
    }

    /**
     * Passes only when an AuthenticationException with exactly this code is thrown; any other
     * exception propagates and fails the test.
     */
    private void assertThrows(String errorCode, ManagerCall call) throws Exception {
        try {
            call.run(manager);
            fail("expected AuthenticationException " + errorCode);
        } catch (AuthenticationException e) {
            assertEquals(errorCode, e.getErrorCode());
        }
    }
}
