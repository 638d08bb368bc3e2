package com.sylatix.mc.dla;

/**
 * Callback methods for completion
 */
public interface DeviceLevelAuthenticationCallback<T> {

    /**
     * Called when the authentication attempt completed successfully
     *
     * @param result the result of the attempt
     */
    void onSuccess(T result);

    /**
     * Called when an authentication error occurs
     */
    void onError(DeviceLevelAuthenticationHandlerError handlerError);

    /**
     * Called when authentication fails (i.e. authentication could be validated but did not succeed)
     */
    void onAuthenticationFailed();

}
