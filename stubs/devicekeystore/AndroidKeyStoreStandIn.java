/*
 * Keeps key pairs from the JDK's own generators in a map in this provider object, so keys live
 * only in process memory, each new instance starts empty, and nothing is ever inside secure
 * hardware. On a device, the Android Keystore keeps keys across runs and can hold them in trusted
 * hardware.
 */
package devicekeystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * STAND-IN for the device's Android Keystore, which Robolectric lacks. A java.security.Provider
 * named "AndroidKeyStore" that the host installs with Security.addProvider. Key pairs are real
 * ones made by the JDK and kept in memory under their alias; nothing here is secure hardware.
 * Only the members that KeyStoreHelperImpl calls work; the rest throw UnsupportedOperationException.
 */
public class AndroidKeyStoreStandIn extends Provider {

    public static final String NAME = "AndroidKeyStore";

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /**
     * What KeyInfo.isInsideSecureHardware answers; false, as a store in software is.
     */
    private volatile boolean insideSecureHardware;

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Stand-in for the device's Android Keystore");
        for (String algorithm : new String[]{KeyProperties.KEY_ALGORITHM_EC, KeyProperties.KEY_ALGORITHM_RSA}) {
            serve("KeyPairGenerator", algorithm, () -> new Generator(algorithm));
            serve("KeyFactory", algorithm, Factory::new);
        }
        serve("KeyStore", NAME, Store::new);
    }

    public void setInsideSecureHardware(boolean insideSecureHardware) {
        this.insideSecureHardware = insideSecureHardware;
    }

    private void serve(String type, String algorithm, Supplier<Object> spi) {
        putService(new Service(this, type, algorithm, getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return spi.get();
            }
        });
    }

    private static final class Entry {
        final KeyGenParameterSpec spec;
        final KeyPair keyPair;

        Entry(KeyGenParameterSpec spec, KeyPair keyPair) {
            this.spec = spec;
            this.keyPair = keyPair;
        }
    }

    private final class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;
        private KeyPairGenerator generator;

        Generator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
            try {
                generator = KeyPairGenerator.getInstance(algorithm);
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
            if (spec.getAlgorithmParameterSpec() != null) {
                generator.initialize(spec.getAlgorithmParameterSpec());
            } else if (spec.getKeySize() != -1) {
                generator.initialize(spec.getKeySize());
            }
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("Not initialized");
            }
            KeyPair keyPair = generator.generateKeyPair();
            // The spec's user-authentication and purpose settings are stored but not enforced, so
            // the private key signs at once, unlike the Android Keystore, where a key that
            // requires user authentication cannot sign until the user authenticates.
            entries.put(spec.getKeystoreAlias(), new Entry(spec, keyPair));
            return keyPair;
        }
    }

    private final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) {
                throw new UnsupportedOperationException();
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.keyPair.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = entries.get(alias);
            // This certificate only carries the public key and cannot be encoded or verified,
            // whereas the Android Keystore returns an X.509 certificate for a generated pair.
            return entry == null ? null : new PublicKeyCertificate(entry.keyPair.getPublic());
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    private final class Factory extends KeyFactorySpi {
        @Override
        @SuppressWarnings("unchecked")
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            if (keySpec != KeyInfo.class) {
                throw new InvalidKeySpecException("Only KeyInfo is served");
            }
            for (Entry entry : entries.values()) {
                if (entry.keyPair.getPrivate().equals(key)) {
                    KeyGenParameterSpec spec = entry.spec;
                    return (T) new KeyInfo(spec.getKeystoreAlias(), insideSecureHardware,
                            KeyProperties.ORIGIN_GENERATED, spec.getKeySize(),
                            spec.getKeyValidityStart(), spec.getKeyValidityForOriginationEnd(),
                            spec.getKeyValidityForConsumptionEnd(), spec.getPurposes(),
                            spec.getEncryptionPaddings(), spec.getSignaturePaddings(),
                            spec.isDigestsSpecified() ? spec.getDigests() : new String[0],
                            spec.getBlockModes(), spec.isUserAuthenticationRequired(),
                            spec.getUserAuthenticationValidityDurationSeconds(),
                            spec.getUserAuthenticationType(), insideSecureHardware,
                            spec.isUserAuthenticationValidWhileOnBody(), spec.isUnlockedDeviceRequired(),
                            spec.isUserPresenceRequired(), spec.isInvalidatedByBiometricEnrollment(),
                            spec.isUserConfirmationRequired(),
                            insideSecureHardware ? KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                                    : KeyProperties.SECURITY_LEVEL_SOFTWARE,
                            KeyProperties.UNRESTRICTED_USAGE_COUNT);
                }
            }
            throw new InvalidKeySpecException("Key not held by " + NAME);
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected Key engineTranslateKey(Key key) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The certificate stored with an entry: it holds the entry's public key.
     */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "Certificate holding " + publicKey;
        }
    }
}
