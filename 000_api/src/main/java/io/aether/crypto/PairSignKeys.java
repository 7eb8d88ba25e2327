package io.aether.crypto;

/**
 * A signing key pair of one provider.
 */
public class PairSignKeys {
    public final AKey.SignPublic publicKey;
    public final AKey.SignPrivate privateKey;

    public PairSignKeys(AKey.SignPublic publicKey, AKey.SignPrivate privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }
}
