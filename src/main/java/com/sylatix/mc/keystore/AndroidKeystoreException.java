package com.sylatix.mc.keystore;

/**
 * Error code plus message, used by KeyStoreHelper implementations. AuthenticationManagerImpl
 * copies both into an AuthenticationException.
 */
public class AndroidKeystoreException extends Exception{


    //Error code holder
    private String errorCode;

    //Error message holder
    private String errorMessage;

    /**
     * AndroidKeystoreException class constructor allows to override
     * the error code and custom error message.
     */
    public AndroidKeystoreException(String errorCode, String errorMessage) {
        this(errorCode, errorMessage, null);
    }

    /**
     * AndroidKeystoreException class constructor allows to override
     * the error code ,custom error message and cause of exception.
     */
    public AndroidKeystoreException(String errorCode, String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * A method to get the error code
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * A method to get the custom error message
     */
    private String getStoredMessage() {
        return errorMessage;
    }

    @Override
    public String getMessage() {
        // Returns the stored custom message, which AuthenticationManagerImpl passes on as the
        // authentication error message.
        return getStoredMessage();
    }
}
