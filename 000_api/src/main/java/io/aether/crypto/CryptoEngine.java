package io.aether.crypto;

/**
 * Encrypts and decrypts with the keys it was built from. Failures surface as EncryptException or
 * DecryptException.
 */
public interface CryptoEngine {
    byte[] encrypt(byte[] clear);

    byte[] decrypt(byte[] encrypted);

    String getProviderName();

    CryptoProvider getCryptoProvider();
}
