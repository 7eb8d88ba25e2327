/*
 * Holds a 64-byte Ed25519 signature and produces its text form, the provider name, a colon and the
 * hex bytes, which the provider's createSign(String) parses back.
 */
package io.aether.crypto.sodium;

import io.aether.crypto.CryptoProvider;
import io.aether.crypto.Sign;
import io.aether.nativeLib.SodiumLib;
import io.aether.utils.HexUtils;

public class SodiumSign implements Sign {
    private final byte[] data;

    public SodiumSign(byte[] signData) {
        if (signData == null) throw new NullPointerException("Signature data cannot be null");
        if (signData.length != SodiumLib.crypto_sign_BYTES)
            throw new IllegalArgumentException("SODIUM signature must contain exactly " + SodiumLib.crypto_sign_BYTES + " bytes");

        this.data = signData;
    }

    @Override
    public byte[] getSignData() {
        return data;
    }

    @Override
    public String getProviderName() {
        return SodiumCryptoProvider.INSTANCE.getCryptoLibName();
    }

    @Override
    public String toString() {
        return getProviderName() + ":" + HexUtils.toHexString(data);
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return SodiumCryptoProvider.INSTANCE;
    }
}
