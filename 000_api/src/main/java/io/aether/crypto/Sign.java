package io.aether.crypto;

/**
 * A signature's bytes. Its toString gives NAME:hex, which the provider's createSign(String) reads
 * back.
 */
public interface Sign {
    byte[] getSignData();

    String getProviderName();

    CryptoProvider getCryptoProvider();
}
