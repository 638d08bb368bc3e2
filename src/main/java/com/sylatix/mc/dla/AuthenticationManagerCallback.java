package com.sylatix.mc.dla;

/**
 * Callback methods for completion
 */
public interface AuthenticationManagerCallback<T> {

    /**
     * This happens if authentication succeeds
     */
    void onAuthenticationSucceeded(T result);

    /**
     * This happens if an authentication error occurs
     *
     * @param errorCode    updates with the error Code
     * @param errorMessage message authentication error message
     */
    void onAuthenticationError(String errorCode, String errorMessage);

    /**
     * This happens if authentication fails
     */
    void onAuthenticationFailed();
}
