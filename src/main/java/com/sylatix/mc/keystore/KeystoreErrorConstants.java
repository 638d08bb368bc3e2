/*
 * String error codes, with matching human-readable messages, that KeyStoreHelperImpl attaches to
 * AndroidKeystoreException; AuthenticationManagerImpl passes the code on unchanged as the
 * AuthenticationException code.
 */
package com.sylatix.mc.keystore;

public class KeystoreErrorConstants {
    //Provided Errors
    public final static String ERROR_CODE_UNABLE_TO_CREATE_KEY = "UNABLE_TO_CREATE_KEY";
    public final static String ERROR_CODE_UNABLE_RETRIEVE_KEY = "UNABLE_TO_RETRIEVE_KEY";
    public final static String ERROR_CODE_UNABLE_TO_CREATE_SIGNATURE = "UNABLE_TO_CREATE_SIGNATURE";
    public final static String ERROR_CODE_UNABLE_TO_DELETE_KEY = "UNABLE_TO_DELETE_KEY";
    /**
     * Used by isTeeEnabled for lookup failures after the key pair was created.
     */
    public final static String ERROR_CODE_TEE_NOT_PRESENT="TEE_NOT_PRESENT";

    //Provided Errors Messages
    public final static String ERROR_CODE_UNABLE_TO_CREATE_KEY_MESSAGE = "Unable to create asymmetric keypair";
    /**
     * Paired with the retrieve-key code by getPublicKey when the alias has no certificate.
     */
    public final static String ERROR_CODE_UNABLE_RETRIEVE_KEY_MESSAGE = "Unable to retrieve asymmetric keypair";
    public final static String ERROR_CODE_UNABLE_TO_CREATE_SIGNATURE_MESSAGE = "Unable to create signature";
    public final static String ERROR_CODE_UNABLE_TO_DELETE_KEY_MESSAGE = "Unable to delete keypair";
    public final static String ERROR_CODE_TEE_NOT_PRESENT_MESSAGE = "TEE not present";
}
