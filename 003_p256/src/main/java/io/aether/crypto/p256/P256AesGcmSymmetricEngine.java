/*
 * Wraps P256AesGcmWire's symmetric calls around one key and maps every failure to EncryptException
 * or DecryptException. The same key both encrypts and decrypts.
 */
package io.aether.crypto.p256;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.DecryptException;
import io.aether.crypto.EncryptException;

public class P256AesGcmSymmetricEngine implements CryptoEngine {
    private final AKey.Symmetric key;

    public P256AesGcmSymmetricEngine(AKey.Symmetric key) {
        this.key = key;
    }

    @Override
    public byte[] encrypt(byte[] clear) {
        // A null input returns an empty array and never reaches the wire call.
        if (clear == null) return new byte[0];
        try {
            return P256AesGcmWire.symmetricEncrypt(key.getData(), clear);
        } catch (RuntimeException exception) {
            // The wire error is not attached, so callers see only EncryptException.
            throw new EncryptException();
        }
    }

    @Override
    public byte[] decrypt(byte[] encrypted) {
        try {
            return P256AesGcmWire.symmetricDecrypt(key.getData(), encrypted);
        } catch (Exception exception) {
            throw new DecryptException("P256_AES_GCM authentication failed");
        }
    }

    @Override
    public String getProviderName() {
        return P256AesGcmCryptoProvider.NAME;
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return P256AesGcmCryptoProvider.INSTANCE;
    }
}
