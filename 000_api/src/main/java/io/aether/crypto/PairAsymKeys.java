package io.aether.crypto;

/**
 * An encryption key pair of one provider.
 */
public class PairAsymKeys {
    private final AKey.AsymmetricPublic publicKey;
    private final AKey.AsymmetricPrivate privateKey;

    public PairAsymKeys(AKey.AsymmetricPublic publicKey, AKey.AsymmetricPrivate privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public AKey.AsymmetricPublic getPublicKey() {
        return publicKey;
    }

    public AKey.AsymmetricPrivate getPrivateKey() {
        return privateKey;
    }
}
