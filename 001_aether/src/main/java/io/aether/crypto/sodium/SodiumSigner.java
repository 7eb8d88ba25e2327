/*
 * Signs and checks Ed25519 detached signatures through SodiumLib. A signer built without a private
 * key only checks.
 */
package io.aether.crypto.sodium;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.EncryptException;
import io.aether.crypto.Sign;
import io.aether.crypto.Signer;
import io.aether.nativeLib.SodiumLib;

public class SodiumSigner implements Signer {
    private final SodiumKey.SignPublic publicKey;
    private final SodiumKey.SignPrivate privateKey;

    public SodiumSigner(SodiumKey.SignPublic publicKey, SodiumKey.SignPrivate privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    @Override
    public Sign sign(byte[] data) {
        if (privateKey == null) throw new IllegalStateException("This Signer is not configured with a private key");
        byte[] signature = new byte[SodiumLib.crypto_sign_BYTES];
        if (0 != SodiumLib.crypto_sign_detached(signature, data, privateKey.getData())) {
            throw new EncryptException("Ed25519 signing failed");
        }
        return new SodiumSign(signature);
    }

    @Override
    public boolean checkSign(byte[] data, Sign sign) {
        if (!(sign instanceof SodiumSign)) {
            throw new IllegalArgumentException("Sign must be a SodiumSign instance");
        }
        return 0 == SodiumLib.crypto_sign_verify_detached(sign.getSignData(), data, publicKey.getData());
    }

    @Override
    public AKey.SignPublic getPublicKey() {
        return publicKey;
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return SodiumCryptoProvider.INSTANCE;
    }
}
