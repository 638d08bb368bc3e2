/*
 * Process-wide singleton that holds a keystore configuration, a device authentication handler and
 * a keystore helper, and turns each AuthenticationManager call into a call on one of them. init
 * must run first: every other method checks that the fields it needs are non-null and otherwise
 * throws AuthenticationException with the not-initialized code. Keystore failures arrive as
 * AndroidKeystoreException and are rethrown as AuthenticationException with the same code and
 * message. startAuth wraps the caller's callback so that handler events reach it under
 * AuthenticationManagerCallback's method names.
 */
package com.sylatix.mc.dla;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.sylatix.mc.keystore.AndroidKeystoreException;
import com.sylatix.mc.keystore.KeyStoreConfiguration;
import com.sylatix.mc.keystore.KeyStoreHelper;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Authentication Manager Implementation that implements {@link AuthenticationManager} Interface
 * it will have an associated Handler {@link DeviceLevelAuthenticationHandler} and a KeyStoreHelper {@link KeyStoreHelper}
 */
public class AuthenticationManagerImpl implements AuthenticationManager {

    /**
     * Error code thrown by every method when a collaborator it needs is still null, for example
     * when it is called before init or after init was given null.
     */
    public final static String ERROR_AUTHENTICATION_MANAGER_NOT_INITIALIZED = "ERROR_AUTHENTICATION_MANAGER_NOT_INITIALIZED";
    public final static String ERROR_AUTHENTICATION_MANAGER_NOT_INITIALIZED_MESSAGE = "Authentication manager not Initialized";
    private static final String tag = AuthenticationManagerImpl.class.getSimpleName();
    /**
     * Created lazily on the first getInstance call and then returned to every later caller, so all
     * callers share the fields set by init.
     */
    private static AuthenticationManagerImpl instance;
    private DeviceLevelAuthenticationHandler deviceLevelAuthenticationHandler;
    private KeyStoreConfiguration keyStoreConfiguration;
    private KeyStoreHelper keyStoreHelper;
    private AuthenticationManagerImpl() {
    }

    public static AuthenticationManager getInstance() {
        if (instance == null) {
            instance = new AuthenticationManagerImpl();
        }
        return instance;
    }

    /**
     * Replaces all three collaborators on each call without checking them; passing null for one
     * makes any later method that needs it throw the not-initialized error.
     */
    @Override
    public void init(final KeyStoreConfiguration keyStoreConfiguration, final DeviceLevelAuthenticationHandler deviceLevelAuthenticationHandler, final KeyStoreHelper keyStoreHelper) {
        this.keyStoreConfiguration = keyStoreConfiguration;
        this.deviceLevelAuthenticationHandler = deviceLevelAuthenticationHandler;
        this.keyStoreHelper = keyStoreHelper;
    }

    @Override
    public void createKeyPair() throws AuthenticationException {
        if (keyStoreHelper != null && keyStoreConfiguration != null) {
            try {
                keyStoreHelper.createAsymmetricKeyPair(keyStoreConfiguration);
            } catch (AndroidKeystoreException e) {
                // Keeps the keystore error code, so a caller sees, for example,
                // UNABLE_TO_CREATE_KEY as the AuthenticationException code.
                throw new AuthenticationException(e.getErrorCode(), e.getMessage());
            }

        } else {
            throw new AuthenticationException(ERROR_AUTHENTICATION_MANAGER_NOT_INITIALIZED, ERROR_AUTHENTICATION_MANAGER_NOT_INITIALIZED_MESSAGE);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void startAuth(final Context applicationContext, final AuthenticationManagerCallback authenticationManagerCallback, final Object cryptoObject) throws AuthenticationException {
        // The keystore helper and configuration are required here even though only the handler is
        // called, so startAuth fails in the same cases as the key methods.
        if (deviceLevelAuthenticationHandler != null && keyStoreHelper != null && keyStoreConfiguration != null) {
            // The adapter forwards success results unchanged, splits the handler error into
            // separate code and message strings, and passes failed attempts on without data.
            deviceLevelAuthenticationHandler.onAuthenticate(applicationContext, cryptoObject, new DeviceLevelAuthenticationCallback<Object>() {
                @Override
                public void onSuccess(final Object result) {
                    authenticationManagerCallback.onAuthenticationSucceeded(result);
                }

                @Override
                public void onError(final DeviceLevelAuthenticationHandlerError deviceLevelAuthenticationHandlerError) {
                    authenticationManagerCallback.onAuthenticationError(deviceLevelAuthenticationHandlerError.getErrorCode(), deviceLevelAuthenticationHandlerError.getErrorMessage());
                }

                @Override
                public void onAuthenticationFailed() {
                    authenticationManagerCallback.onAuthenticationFailed();
                }
            });
        } else {
            throw new AuthenticationException(ERROR_AUTHENTICATION_MANAGER_NOT_INITIALIZED, ERROR_AUTHENTICATION_MANAGER_NOT_INITIALIZED_MESSAGE);
        }
    }

    @Override
    public void disableDeviceLevelAuthentication() throws AuthenticationException {
        if (keyStoreHelper != null && keyStoreConfiguration != null) {
            try {
                // Deletes only the entry under the configured alias in the configured keystore, so
                // a later getPublicKey for that alias fails with the retrieve-key code.
                keyStoreHelper.deleteKeyStore(keyStoreConfiguration.getAlias(), keyStoreConfiguration.getKeystore());
            } catch (AndroidKeystoreException e) {
                throw new AuthenticationException(e.getErrorCode(), e.getMessage());
            }
        } else {
            throw new AuthenticationException(ERROR_AUTHENTICATION_MANAGER_NOT_INITIALIZED, ERROR_AUTHENTICATION_MANAGER_NOT_INITIALIZED_MESSAGE);
        }
    }

    @Override
    public void stopAuth() throws AuthenticationException {
        // Needs only the handler, so it works after init even if the configuration or helper were
        // null.
        if (deviceLevelAuthenticationHandler != null) {
            deviceLevelAuthenticationHandler.stopAuthenticate();
        } else {
            throw new AuthenticationException(ERROR_AUTHENTICATION_MANAGER_NOT_INITIALIZED, ERROR_AUTHENTICATION_MANAGER_NOT_INITIALIZED_MESSAGE);
        }
    }

    @Override
    public PublicKey getPublicKey() throws AuthenticationException {
        if (keyStoreHelper != null && keyStoreConfiguration != null) {
            try {
                // Below API level 8 the helper is never asked, and null is returned instead of a
                // key.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                    return null;
                } else {
                    return keyStoreHelper.getPublicKey(keyStoreConfiguration.getAlias(), keyStoreConfiguration.getKeystore());
                }
            } catch (AndroidKeystoreException e) {
                throw new AuthenticationException(e.getErrorCode(), e.getMessage());
            }
        } else {
            throw new AuthenticationException(ERROR_AUTHENTICATION_MANAGER_NOT_INITIALIZED, ERROR_AUTHENTICATION_MANAGER_NOT_INITIALIZED_MESSAGE);
        }
    }

    @Override
    public PrivateKey getPrivateKey() throws AuthenticationException {
        if (keyStoreHelper != null && keyStoreConfiguration != null) {
            try {
                return keyStoreHelper.getPrivateKey(keyStoreConfiguration.getAlias(), keyStoreConfiguration.getKeystore());
            } catch (AndroidKeystoreException e) {
                throw new AuthenticationException(e.getErrorCode(), e.getMessage());
            }
        } else {
            throw new AuthenticationException(ERROR_AUTHENTICATION_MANAGER_NOT_INITIALIZED, ERROR_AUTHENTICATION_MANAGER_NOT_INITIALIZED_MESSAGE);
        }
    }
}
