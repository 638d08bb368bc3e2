/*
 * Performs the keystore work behind the authentication manager on a JCA KeyStore whose type and
 * provider name both come from the configuration. Key pairs are generated from
 * KeyStoreConfiguration settings and later found again only by alias. The public key is read from
 * the entry's certificate and the private key from the entry itself, and generateCryptoObject and
 * isTeeEnabled build on these lookups. Each method opens the keystore anew with load(null), so
 * instances keep no state, and checked failures are rethrown as AndroidKeystoreException with a
 * KeystoreErrorConstants code and the underlying message.
 */
package com.sylatix.mc.keystore;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.support.annotation.RequiresApi;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

/**
 * Helper Implementation for KeyStore Helper Interface, Specifically for Android Keystore, the KeyPairGenerator, KeyStore classes
 * <p>
 * <b>Prerequisites</b>
 * - The creation of the KeyPair will be implemented using the algorithms provided by Android
 */
public class KeyStoreHelperImpl implements KeyStoreHelper<FingerprintManager.CryptoObject> {

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void createAsymmetricKeyPair(final KeyStoreConfiguration keyStoreConfiguration) throws AndroidKeystoreException {
        try {
            // Generate a key pair in the configured keystore
            KeyPairGenerator fingerprintHelperKeyPairGenerator = KeyPairGenerator
                    .getInstance(keyStoreConfiguration.getAlgorithm(), keyStoreConfiguration.getKeystore());
            // The alias and purpose bits go to KeyGenParameterSpec; each optional setting below is
            // applied only when the configuration has a non-null value, so unset ones keep the
            // platform defaults.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyStoreConfiguration.getAlias(), keyStoreConfiguration.getPurpose());
            if (keyStoreConfiguration.getDigest() != null) {
                builder.setDigests(keyStoreConfiguration.getDigest());
            }
            if(keyStoreConfiguration.getBlockMode() != null){
                builder.setBlockModes(keyStoreConfiguration.getBlockMode());
            }
            if(keyStoreConfiguration.getPaddingMode() != null){
                builder.setEncryptionPaddings(keyStoreConfiguration.getPaddingMode());
            }
            if (keyStoreConfiguration.getSpec() != null) {
                builder.setAlgorithmParameterSpec(keyStoreConfiguration.getSpec());
            }
            builder.setUserAuthenticationRequired(keyStoreConfiguration.isUserAuthenticationRequired());
            // The generated pair is not returned; the provider stores it under the alias, and it
            // is read back later by alias.
            fingerprintHelperKeyPairGenerator.initialize(builder.build());
            fingerprintHelperKeyPairGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException | NoSuchProviderException
                | InvalidAlgorithmParameterException e) {
            // All three generation failures map to one code, keeping only the underlying message.
            throw new AndroidKeystoreException(KeystoreErrorConstants.ERROR_CODE_UNABLE_TO_CREATE_KEY, e.getMessage());
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public PrivateKey getPrivateKey(final String alias, final String keyStoreName) throws AndroidKeystoreException {
        PrivateKey privateKey = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreName);
            keyStore.load(null);
            // Keys are read without a password; when no entry exists for the alias, getKey returns
            // null, and so does this method, with no exception.
            privateKey = (PrivateKey) keyStore.getKey(alias, null);
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | NoSuchAlgorithmException
                | IOException e) {
            throw new AndroidKeystoreException(KeystoreErrorConstants.ERROR_CODE_UNABLE_RETRIEVE_KEY, e.getMessage());
        }
        return privateKey;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public PublicKey getPublicKey(final String alias, final String keyStoreName) throws AndroidKeystoreException {
        PublicKey publicKey = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreName);
            keyStore.load(null);
            // The public key is read from the certificate stored with the entry. A missing entry
            // has no certificate and is reported as a key that cannot be retrieved.
            java.security.cert.Certificate certificate = keyStore.getCertificate(alias);
            if (certificate == null) {
                // Thrown inside the try but not caught by it, because AndroidKeystoreException is
                // not in the catch list, so the caller gets this code with the fixed message.
                throw new AndroidKeystoreException(KeystoreErrorConstants.ERROR_CODE_UNABLE_RETRIEVE_KEY, KeystoreErrorConstants.ERROR_CODE_UNABLE_RETRIEVE_KEY_MESSAGE);
            }
            publicKey = certificate.getPublicKey();
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            throw new AndroidKeystoreException(KeystoreErrorConstants.ERROR_CODE_UNABLE_RETRIEVE_KEY, e.getMessage());
        }
        return publicKey;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public FingerprintManager.CryptoObject generateCryptoObject(final String alias, final String digest, final String keyStoreName) throws AndroidKeystoreException {
        FingerprintManager.CryptoObject cryptoObject;
        try {
            // Set up a valid signature
            Signature signature = Signature.getInstance(digest);
            KeyStore keyStore = KeyStore.getInstance(keyStoreName);
            keyStore.load(null);
            // The private key comes from getPrivateKey; any failure there, including its
            // AndroidKeystoreException, is rethrown below with the signature code, so retrieval
            // and signature set-up failures share one code.
            signature.initSign(getPrivateKey(alias, keyStoreName));
            cryptoObject = new FingerprintManager.CryptoObject(signature);
        } catch (KeyStoreException | CertificateException
                | NoSuchAlgorithmException | IOException | AndroidKeystoreException
                | InvalidKeyException e) {
            throw new AndroidKeystoreException(KeystoreErrorConstants.ERROR_CODE_UNABLE_TO_CREATE_SIGNATURE, e.getMessage());
        }
        return cryptoObject;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void deleteKeyStore(String alias, String keyStoreName) throws AndroidKeystoreException {
        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreName);
            keyStore.load(null);
            // Removes only the entry for this alias; other entries in the keystore stay.
            keyStore.deleteEntry(alias);
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            throw new AndroidKeystoreException(KeystoreErrorConstants.ERROR_CODE_UNABLE_TO_DELETE_KEY, e.getMessage());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public boolean isTeeEnabled(KeyStoreConfiguration keyStoreConfiguration) throws AndroidKeystoreException {
        PrivateKey key;
        KeyStore keyStore;
        try {
            try {
                // Creating a key pair is part of the check, so calling this generates an entry
                // under the configured alias; a creation failure keeps the create-key code.
                createAsymmetricKeyPair(keyStoreConfiguration);
            } catch (AndroidKeystoreException e) {
                throw new AndroidKeystoreException(KeystoreErrorConstants.ERROR_CODE_UNABLE_TO_CREATE_KEY, e.getMessage());
            }
            keyStore = KeyStore.getInstance(keyStoreConfiguration.getKeystore());
            keyStore.load(null);
            // An AndroidKeystoreException from getPrivateKey is not caught below and reaches the
            // caller with the retrieve-key code.
            key = getPrivateKey(keyStoreConfiguration.getAlias(), keyStoreConfiguration.getKeystore());
            // The KeyFactory for the key's algorithm from the same provider can describe a
            // keystore key as KeyInfo, whose isInsideSecureHardware gives the result.
            KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), keyStoreConfiguration.getKeystore());
            KeyInfo keyInfo = factory.getKeySpec(key, KeyInfo.class);
            return keyInfo.isInsideSecureHardware();
        } catch (KeyStoreException | NoSuchAlgorithmException | InvalidKeySpecException | NoSuchProviderException | CertificateException | IOException e) {
            // Every remaining lookup failure is reported as TEE_NOT_PRESENT, so that code covers
            // these failures and not only a missing secure environment.
            throw new AndroidKeystoreException(KeystoreErrorConstants.ERROR_CODE_TEE_NOT_PRESENT, e.getMessage());
        }
    }
}
