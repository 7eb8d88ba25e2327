package io.aether.crypto;

/**
 * Checks signatures against one public key.
 */
public interface SignChecker {
    boolean checkSign(byte[] data, Sign sign);

    AKey.SignPublic getPublicKey();

    CryptoProvider getCryptoProvider();
}
