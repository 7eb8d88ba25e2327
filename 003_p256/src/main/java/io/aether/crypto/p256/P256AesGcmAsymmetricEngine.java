/*
 * Wraps P256AesGcmWire's asymmetric calls behind the CryptoEngine interface and turns any failure
 * into the library's own encrypt or decrypt exception. An engine built from a public key alone can
 * only encrypt. An engine that also holds a private key can decrypt, and its decrypt passes both
 * keys to the wire call.
 */
package io.aether.crypto.p256;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.DecryptException;
import io.aether.crypto.EncryptException;

public class P256AesGcmAsymmetricEngine implements CryptoEngine {
    private final AKey.AsymmetricPrivate privateKey;
    private final AKey.AsymmetricPublic publicKey;

    public P256AesGcmAsymmetricEngine(AKey.AsymmetricPublic publicKey) {
        this.privateKey = null;
        this.publicKey = publicKey;
    }

    public P256AesGcmAsymmetricEngine(AKey.AsymmetricPrivate privateKey, AKey.AsymmetricPublic publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    @Override
    public byte[] encrypt(byte[] clear) {
        // A null input returns an empty array without touching the key, so null never reaches the
        // wire call.
        if (clear == null) return new byte[0];
        try {
            return P256AesGcmWire.asymmetricEncrypt(publicKey.getData(), clear);
        } catch (RuntimeException exception) {
            // The wire error is not attached, so callers see only an EncryptException with no
            // cause.
            throw new EncryptException();
        }
    }

    @Override
    public byte[] decrypt(byte[] encrypted) {
        // This is thrown before the try block, so it reaches callers as is and not as a
        // DecryptException.
        if (this.privateKey == null) throw new UnsupportedOperationException("This engine is not configured for decryption");
        try {
            return P256AesGcmWire.asymmetricDecrypt(privateKey.getData(), publicKey.getData(), encrypted);
        } catch (Exception exception) {
            throw new DecryptException("P256_AES_GCM asymmetric authentication failed");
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
