/*
 * Signs and checks signatures through HydrogenLib with the provider's context,
 * HydrogenKey.HYDROGEN_LIB_CTX. A signer built without a private key only checks.
 */
package io.aether.crypto.hydrogen;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.EncryptException;
import io.aether.crypto.Sign;
import io.aether.crypto.Signer;
import io.aether.nativeLib.HydrogenLib;

/**
 * Both keys are fixed at construction; sign needs the private key and checkSign needs the public
 * key.
 */
public class HydrogenSigner implements Signer {
    private final AKey.SignPublic publicKey;
    private final AKey.SignPrivate privateKey;

    public HydrogenSigner(AKey.SignPublic publicKey, AKey.SignPrivate privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    @Override
    public Sign sign(byte[] data) {
        // This is checked before the native library is called, so a verify-only signer fails with
        // IllegalStateException instead of passing a null key to hydro_sign_create.
        if (privateKey == null) throw new IllegalStateException("This Signer is not configured with a private key");
        byte[] signature = new byte[HydrogenLib.hydro_sign_BYTES];
        // The buffer has hydro_sign_BYTES bytes, the exact size HydrogenSign's constructor
        // demands. Any nonzero result from the library is reported as EncryptException.
        if (0 != HydrogenLib.hydro_sign_create(signature, data, HydrogenKey.HYDROGEN_LIB_CTX, privateKey.getData())) {
            throw new EncryptException("HYDROGEN signing failed");
        }
        return new HydrogenSign(signature);
    }

    @Override
    public boolean checkSign(byte[] data, Sign sign) {
        // A Sign from another provider is refused with an exception rather than checked. A false
        // result therefore always means that a HydrogenSign failed to verify.
        if (!(sign instanceof HydrogenSign)) {
            throw new IllegalArgumentException("Sign must be a HydrogenSign instance");
        }
        // Zero means valid. The same context is passed here as in sign.
        return 0 == HydrogenLib.hydro_sign_verify(sign.getSignData(), data, HydrogenKey.HYDROGEN_LIB_CTX, publicKey.getData());
    }

    @Override
    public AKey.SignPublic getPublicKey() {
        return publicKey;
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return HydrogenCryptoProvider.INSTANCE;
    }
}
