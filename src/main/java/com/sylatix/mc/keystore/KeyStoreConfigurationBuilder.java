/*
 * Fluent builder for KeyStoreConfiguration: each setter stores one value and returns this, so
 * calls chain, and build copies the current values into a new configuration. Fields are
 * package-private because the KeyStoreConfiguration constructor reads them directly.
 */
package com.sylatix.mc.keystore;

import java.security.spec.AlgorithmParameterSpec;

public class KeyStoreConfigurationBuilder {
    String alias;
    String algorithm;
    /**
     * Left at 0 if never set, and 0 is then passed as the purpose when keys are generated.
     */
    int purpose;
    int keySize;
    AlgorithmParameterSpec spec;
    String keystore;
    String digest;
    String signatureAlgorithm;
    String blockMode;
    String paddingMode;
    /**
     * Defaults to false, so keys need no user authentication unless this is set.
     */
    boolean userAuthenticationRequired;

    public KeyStoreConfigurationBuilder setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public KeyStoreConfigurationBuilder setKeystore(String keystore) {
        this.keystore = keystore;
        return this;
    }

    public KeyStoreConfigurationBuilder setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    public KeyStoreConfigurationBuilder setPurpose(int purpose) {
        this.purpose = purpose;
        return this;
    }

    public KeyStoreConfigurationBuilder setDigest(String digest) {
        this.digest = digest;
        return this;
    }

    public KeyStoreConfigurationBuilder setKeySize(int keySize) {
        this.keySize = keySize;
        return this;
    }

    public KeyStoreConfigurationBuilder setAlgorithmParameterSpec(AlgorithmParameterSpec spec) {
        this.spec = spec;
        return this;
    }

    public KeyStoreConfigurationBuilder setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
        return this;
    }

    public KeyStoreConfigurationBuilder setBlockMode(String blockMode) {
        this.blockMode = blockMode;
        return this;
    }

    public KeyStoreConfigurationBuilder setPaddingMode(String paddingMode) {
        this.paddingMode = paddingMode;
        return this;
    }

    public KeyStoreConfigurationBuilder setUserAuthenticationRequired(boolean userAuthenticationRequired) {
        this.userAuthenticationRequired = userAuthenticationRequired;
        return this;
    }

    /**
     * Each call makes a new configuration, so one builder can produce several: setting alias "a",
     * building, then setting alias "b" and building again gives two configurations that differ
     * only in alias.
     */
    public KeyStoreConfiguration build(){
        return new KeyStoreConfiguration(this);
    }
}
