/*
 * Holds a 64-byte signature and produces its text form, NAME, a colon and the hex bytes, which the
 * provider's createSign(String) parses back.
 */
package io.aether.crypto.p256;

import io.aether.crypto.CryptoProvider;
import io.aether.crypto.Sign;
import io.aether.utils.HexUtils;

/**
 * P256_AES_GCM signature of exactly 64 bytes.
 */
public class P256AesGcmSign implements Sign {
    private final byte[] data;

    public P256AesGcmSign(byte[] signData) {
        if (signData == null) throw new NullPointerException("Signature data cannot be null");
        // Any other length is rejected here, so every Sign that exists has exactly 64 bytes. The
        // array is kept without a copy.
        if (signData.length != 64)
            throw new IllegalArgumentException("P256_AES_GCM signature must contain exactly 64 bytes");

        this.data = signData;
    }

    @Override
    public byte[] getSignData() {
        return data;
    }

    @Override
    public String getProviderName() {
        return P256AesGcmCryptoProvider.NAME;
    }

    @Override
    public String toString() {
        return getProviderName() + ":" + HexUtils.toHexString(data);
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return P256AesGcmCryptoProvider.INSTANCE;
    }
}
