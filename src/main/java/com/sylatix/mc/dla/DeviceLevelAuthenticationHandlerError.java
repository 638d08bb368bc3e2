/*
 * Holds the string code and message that a DeviceLevelAuthenticationHandler reports through
 * onError; AuthenticationManagerImpl copies both into onAuthenticationError. Values are fixed at
 * construction.
 */
package com.sylatix.mc.dla;

public class DeviceLevelAuthenticationHandlerError {
    private String errorCode;
    private String errorMessage;

    public DeviceLevelAuthenticationHandlerError(final String errorCode, final String errorMessage) {
        this(errorCode, errorMessage, null);
    }

    public DeviceLevelAuthenticationHandlerError(final String errorCode, final String errorMessage, Throwable cause) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
