package com.sylatix.mc.dla;

/**
 * Device level authentication mechanisms, such as the fingerprint sensor, used by
 * {@link AuthenticationManager}
 *
 * @param <C> the context the mechanism is started from
 * @param <T> the crypto object the mechanism authorizes
 */
public interface DeviceLevelAuthenticationHandler<C, T> {

    /**
     * Starts an authentication attempt for the crypto object and reports its outcome to the callback
     */
    void onAuthenticate(C applicationContext, T cryptoObject, DeviceLevelAuthenticationCallback deviceLevelAuthenticationCallback);

    /**
     * Ends the authentication attempt in progress
     */
    void stopAuthenticate();
}
