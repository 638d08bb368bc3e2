/*
 * Immutable set of key-generation settings, copied field by field from a
 * KeyStoreConfigurationBuilder at construction, so later changes to the builder do not reach an
 * existing configuration. Nothing is validated: settings never set on the builder come through as
 * null, 0 or false.
 */
package com.sylatix.mc.keystore;

import java.security.spec.AlgorithmParameterSpec;

public class KeyStoreConfiguration {
    /**
     * Entry name under which keys are created, read and deleted.
     */
    private String alias;
    private String algorithm;
    /**
     * Bit set of key purposes, passed unchanged to KeyGenParameterSpec.Builder in
     * KeyStoreHelperImpl.
     */
    private int purpose;
    private int keySize;
    private AlgorithmParameterSpec spec;
    /**
     * KeyStoreHelperImpl uses this name both as the KeyStore type and as the provider name for
     * KeyPairGenerator and KeyFactory.
     */
    private String keystore;
    private String digest;

    /**
     * Passed to KeyGenParameterSpec so that the key can be used only after the user has
     * authenticated.
     */
    private boolean userAuthenticationRequired;

    private String signatureAlgorithm;
    private String blockMode;
    private String paddingMode;

    /**
     * A configuration bundle that will be passed to KeyStore Helper {@link KeyStoreHelper} for custom implementations
     * Configuration is set by using the configuration builder KeyStoreConfigurationBuilder
     */
    public KeyStoreConfiguration(KeyStoreConfigurationBuilder keyStoreConfigurationBuilder) {
        this.alias = keyStoreConfigurationBuilder.alias;
        this.keystore = keyStoreConfigurationBuilder.keystore;
        this.algorithm = keyStoreConfigurationBuilder.algorithm;
        this.purpose = keyStoreConfigurationBuilder.purpose;
        this.digest = keyStoreConfigurationBuilder.digest;
        this.keySize = keyStoreConfigurationBuilder.keySize;
        this.spec = keyStoreConfigurationBuilder.spec;
        this.signatureAlgorithm = keyStoreConfigurationBuilder.signatureAlgorithm;
        this.userAuthenticationRequired = keyStoreConfigurationBuilder.userAuthenticationRequired;
        this.blockMode = keyStoreConfigurationBuilder.blockMode;
        this.paddingMode = keyStoreConfigurationBuilder.paddingMode;
    }

    public String getAlias() {
        return alias;
    }

    public String getKeystore() {
        return keystore;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public int getPurpose() {
        return purpose;
    }

    public String getDigest() {
        return digest;
    }

    public int getKeySize() {
        return keySize;
    }

    public String getBlockMode() {
        return blockMode;
    }

    public String getPaddingMode() {
        return paddingMode;
    }

    public AlgorithmParameterSpec getSpec() {
        return spec;
    }

    public boolean isUserAuthenticationRequired() {
        return userAuthenticationRequired;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }
}
