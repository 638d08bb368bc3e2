package com.sylatix.mc.dla;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.sylatix.mc.keystore.KeyStoreConfiguration;
import com.sylatix.mc.keystore.KeyStoreHelper;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Available Authentication Manager methods
 * <p>
 * <b>Prerequisites</b>
 * - Each implementation should have an associated configuration {@link KeyStoreConfiguration},
 * an associated Handler {@link DeviceLevelAuthenticationHandler} and an associated KeyStore Helper {@link KeyStoreHelper}
 */
public interface AuthenticationManager<T> {

    /**
     * Initializes the manager with a KeyStoreConfiguration, a DeviceLevelAuthenticationHandler and a
     * KeyStoreHelper implementation
     */
    void init(KeyStoreConfiguration keyStoreConfiguration, DeviceLevelAuthenticationHandler deviceLevelAuthenticationHandler, KeyStoreHelper keyStoreHelper);

    /**
     * Creates the asymmetric key pair described by the configuration through the associated KeyStoreHelper
     *
     * @throws AuthenticationException if the manager is not initialized or the key pair cannot be created
     */
    void createKeyPair() throws AuthenticationException;

    /**
     * Starts device level authentication through the associated handler
     */
    @TargetApi(Build.VERSION_CODES.M)
    void startAuth(Context applicationContext, final AuthenticationManagerCallback authenticationManagerCallback, final T cryptoObject) throws AuthenticationException;

    /**
     * Ends the authentication session in progress through the associated handler.
     */
    void stopAuth() throws AuthenticationException;

    /**
     * Reads the public key of the configured entry through the associated KeyStoreHelper.
     */
    PublicKey getPublicKey() throws AuthenticationException;

    /**
     * Reads the private key of the configured entry through the associated KeyStoreHelper.
     */
    PrivateKey getPrivateKey() throws AuthenticationException;

    /**
     * This will disable Device Level Authentication by deleting the Authentication KeyStore entry
     */
    void disableDeviceLevelAuthentication() throws AuthenticationException;
}
