/*
 * Holds a 64-byte libhydrogen signature and produces its text form, the provider name, a colon and the
 * hex bytes, which the provider's createSign(String) parses back.
 */
package io.aether.crypto.hydrogen;

import io.aether.crypto.CryptoProvider;
import io.aether.crypto.Sign;
import io.aether.nativeLib.HydrogenLib;
import io.aether.utils.HexUtils;

public class HydrogenSign implements Sign {
    private final byte[] data;

    public HydrogenSign(byte[] signData) {
        if (signData == null) throw new NullPointerException("Signature data cannot be null");
        if (signData.length != HydrogenLib.hydro_sign_BYTES)
            throw new IllegalArgumentException("HYDROGEN signature must contain exactly " + HydrogenLib.hydro_sign_BYTES + " bytes");

        this.data = signData;
    }

    @Override
    public byte[] getSignData() {
        return data;
    }

    @Override
    public String getProviderName() {
        return HydrogenCryptoProvider.INSTANCE.getCryptoLibName();
    }

    @Override
    public String toString() {
        return getProviderName() + ":" + HexUtils.toHexString(data);
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return HydrogenCryptoProvider.INSTANCE;
    }
}
