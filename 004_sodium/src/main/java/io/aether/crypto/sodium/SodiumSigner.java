/*
 * Signs and checks Ed25519 detached signatures through lazysodium. A signer built without a
 * private key only checks.
 */
package io.aether.crypto.sodium;

import com.goterl.lazysodium.LazySodiumJava;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.EncryptException;
import io.aether.crypto.Sign;
import io.aether.crypto.Signer;

/**
 * With a null private key the signer can only check, and sign then throws IllegalStateException.
 */
public class SodiumSigner implements Signer {
    private final AKey.SignPublic publicKey;
    private final AKey.SignPrivate privateKey;
    private final LazySodiumJava lazySodium;

    public SodiumSigner(AKey.SignPublic publicKey, AKey.SignPrivate privateKey, LazySodiumJava lazySodium) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.lazySodium = lazySodium;
    }

    @Override
    public Sign sign(byte[] data) {
        if (privateKey == null) throw new IllegalStateException("This Signer is not configured with a private key");
        // Detached Ed25519 signatures have a fixed size, so lazysodium fills a buffer of exactly
        // that size in place.
        byte[] signature = new byte[KeySize.SODIUM_SIGN_BYTES];
        // lazysodium reports a failure by returning false, and that result is raised as an
        // EncryptException.
        if (!lazySodium.cryptoSignDetached(signature, data, data.length, privateKey.getData())) {
            throw new EncryptException("Ed25519 signing failed");
        }
        // SodiumSign checks the length again, so a mismatched KeySize constant would surface here.
        return new SodiumSign(signature);
    }

    @Override
    public boolean checkSign(byte[] data, Sign sign) {
        // A Sign from another provider raises IllegalArgumentException instead of giving false.
        if (!(sign instanceof SodiumSign)) {
            throw new IllegalArgumentException("Sign must be a SodiumSign instance");
        }
        // Verification always uses the stored public key, even when a private key is present, and
        // returns false when the signature does not match.
        return lazySodium.cryptoSignVerifyDetached(sign.getSignData(), data, data.length, publicKey.getData());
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
