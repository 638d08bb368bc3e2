/*
 * Checked exception that carries a string error code beside its message, so callers can branch on
 * getErrorCode() instead of parsing the text.
 */
package com.sylatix.mc.dla;

/**
 * Error code plus message thrown by {@link AuthenticationManager} methods. Keystore failures keep
 * their KeystoreErrorConstants code unchanged.
 */
public class AuthenticationException extends Exception {

    //Error code holder
    private String errorCode;

    public AuthenticationException(String errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    /**
     * A method to get the error code
     */
    public String getErrorCode() {
        return errorCode;
    }
}
