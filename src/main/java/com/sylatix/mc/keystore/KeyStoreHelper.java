package com.sylatix.mc.keystore;

import android.annotation.TargetApi;
import android.os.Build;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * KeyStore Helpers are used to create asymmetric keypairs
 */
public interface KeyStoreHelper<T> {

    /**
     * This is used to manually creates the asymmetric keypair that will be stored on the android device keystore
     *
     */
    @TargetApi(Build.VERSION_CODES.M)
    void createAsymmetricKeyPair(final KeyStoreConfiguration keyStoreConfiguration) throws AndroidKeystoreException;

    /**
     * This is used to retrieve private key from Android Device KeyStore
     */
    @TargetApi(Build.VERSION_CODES.M)
    PrivateKey getPrivateKey(final String alias, final String keyStoreName) throws AndroidKeystoreException;


    /**
     * This is used to retrieve public key from Android Device KeyStore
     */
    @TargetApi(Build.VERSION_CODES.M)
    PublicKey getPublicKey(final String alias, final String keyStoreName) throws AndroidKeystoreException;


    /**
     * This is method to generate the crypto format used for signing by different implementations,
     * For example, for Fingerprint Authentication the crypto format will wrap a Signature
     */
    @TargetApi(Build.VERSION_CODES.M)
    T generateCryptoObject(final String alias, final String digest, final String keyStoreName) throws AndroidKeystoreException;


    /**
     * This is to delete keys from Android Device KeyStore
     */
    @TargetApi(Build.VERSION_CODES.M)
    void deleteKeyStore(final String alias, final String keyStoreName) throws AndroidKeystoreException;


    /**
     * This is to check if the Current Key is being secured by the Trusted Execution Environment
     */
    @TargetApi(Build.VERSION_CODES.M)
    boolean isTeeEnabled(KeyStoreConfiguration keyStoreConfiguration) throws AndroidKeystoreException;

}
