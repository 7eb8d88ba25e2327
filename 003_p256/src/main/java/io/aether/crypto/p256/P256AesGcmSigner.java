/*
 * Hands signing and checking to P256AesGcmWire, passing it the raw key bytes. The Sign returned
 * wraps the wire output, which must be 64 bytes or the P256AesGcmSign constructor throws.
 */
package io.aether.crypto.p256;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.Sign;
import io.aether.crypto.Signer;

/**
 * P-256 signer and signature checker. It verifies with the public key and
 * signs with the private key; the private key may be absent for verify-only use.
 */
public class P256AesGcmSigner implements Signer {
    private final AKey.SignPublic publicKey;
    private final AKey.SignPrivate privateKey;

    public P256AesGcmSigner(AKey.SignPublic publicKey, AKey.SignPrivate privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    @Override
    public Sign sign(byte[] data) {
        // A verify-only signer from createSigner(pub) always fails this check.
        if (privateKey == null) throw new IllegalStateException("This Signer is not configured with a private key");
        return new P256AesGcmSign(P256AesGcmWire.sign(privateKey.getData(), data));
    }

    @Override
    public boolean checkSign(byte[] data, Sign sign) {
        // The type check runs before the key check, so a foreign Sign is rejected even on a signer
        // without a public key.
        if (!(sign instanceof P256AesGcmSign)) {
            throw new IllegalArgumentException("Sign must be a P256AesGcmSign instance");
        }
        // The provider's factory methods never pass a null public key, because their instanceof
        // checks exclude null. Only direct construction can reach this.
        if (publicKey == null) throw new IllegalStateException("This Signer is not configured with a public key");
        return P256AesGcmWire.verify(publicKey.getData(), data, sign.getSignData());
    }

    @Override
    public AKey.SignPublic getPublicKey() {
        return publicKey;
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return P256AesGcmCryptoProvider.INSTANCE;
    }
}
