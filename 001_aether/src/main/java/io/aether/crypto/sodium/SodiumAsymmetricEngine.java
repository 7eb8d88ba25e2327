/*
 * Seals and opens messages with libsodium's crypto_box, holding a Curve25519 public key and an
 * optional secret key that both operations need. encrypt draws a fresh 24-byte nonce, boxes the
 * data with the two keys, and returns the nonce followed by the box. decrypt splits that layout
 * apart again and opens it with the same two keys. Engines are obtained through
 * SodiumCryptoProvider, which getCryptoProvider returns.
 */
package io.aether.crypto.sodium;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.DecryptException;
import io.aether.crypto.EncryptException;
import io.aether.nativeLib.SodiumLib;

import java.security.SecureRandom;

/**
 * Asymmetric encryption engine using libsodium.
 * Uses the {@code crypto_box} construction (Curve25519 + XSalsa20 + Poly1305)
 * via {@link SodiumLib} bindings.
 *
 * <p>{@link AKey.AsymmetricPublic} in combination with {@link AKey.AsymmetricPrivate} supports both {@link CryptoEngine#encrypt(byte[])} and {@link CryptoEngine#decrypt(byte[])}.
 * <p>With only {@link AKey.AsymmetricPublic} both operations throw {@link UnsupportedOperationException}.
 * Uses {@code crypto_box_easy} which combines encryption and authentication in one step. Each message is encrypted with a new random nonce, which is prepended to the ciphertext for use during decryption.
 *
 */
public class SodiumAsymmetricEngine implements CryptoEngine {
    private static final int CRYPTO_BOX_NONCEBYTES = 24;
    private static final int CRYPTO_BOX_MACBYTES = 16;
    private static final SecureRandom RANDOM = new SecureRandom();
    private final AKey.AsymmetricPublic publicKey;
    /**
     * Null when built from the public-only constructor; encrypt and decrypt both check it and
     * throw UnsupportedOperationException.
     */
    private final AKey.AsymmetricPrivate privateKey;

    public SodiumAsymmetricEngine(AKey.AsymmetricPublic publicKey) {
        this.publicKey = publicKey;
        this.privateKey = null;
    }

    public SodiumAsymmetricEngine(AKey.AsymmetricPrivate privateKey, AKey.AsymmetricPublic publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    @Override
    public byte[] encrypt(byte[] data) {
        byte[] nonce = new byte[CRYPTO_BOX_NONCEBYTES];
        // The box is the plaintext length plus the 16-byte Poly1305 tag, e.g. 10 bytes of data
        // give a 26-byte box.
        byte[] result = new byte[data.length + CRYPTO_BOX_MACBYTES];
        if (privateKey == null) throw new UnsupportedOperationException("This engine is not configured for encryption.");
        // A new random nonce on every call keeps two messages under the same key pair from sharing
        // a nonce; the nonce travels in the clear ahead of the box.
        RANDOM.nextBytes(nonce);
        if (0 != SodiumLib.crypto_box_easy(result, data, nonce, publicKey.getData(), privateKey.getData())) {
            throw new EncryptException();
        }
        // The result layout is nonce || box, so 10 bytes of data become 24 + 26 = 50 bytes.
        return addArray(nonce, result);
    }

    @Override
    public byte[] decrypt(byte[] data) {
        byte[] nonce = new byte[CRYPTO_BOX_NONCEBYTES];
        System.arraycopy(data, 0, nonce, 0, CRYPTO_BOX_NONCEBYTES);
        // For the 50-byte example this leaves 26 box bytes, and the plaintext buffer below gets 26
        // - 16 = 10 bytes.
        byte[] encryptedData = new byte[data.length - CRYPTO_BOX_NONCEBYTES];
        System.arraycopy(data, CRYPTO_BOX_NONCEBYTES, encryptedData, 0, encryptedData.length);
        byte[] result = new byte[encryptedData.length - CRYPTO_BOX_MACBYTES];
        if (privateKey == null) throw new UnsupportedOperationException("This engine is not configured for decryption.");
        // Uses the same public/secret pair as encrypt. Both crypto_box directions compute the same
        // Curve25519 shared key, so this opens data sealed by this engine or by one holding the
        // opposite pair. A nonzero return, such as a failed tag check, becomes DecryptException.
        if (0 != SodiumLib.crypto_box_open_easy(result, encryptedData, nonce, publicKey.getData(), privateKey.getData())) {
            throw new DecryptException();
        }
        return result;
    }


    @Override
    public CryptoProvider getCryptoProvider() {
        return SodiumCryptoProvider.INSTANCE;
    }

    @Override
    public String getProviderName() {
        return "SODIUM";
    }

    private static byte[] addArray(byte[] first, byte[] second) {
        byte[] res = new byte[first.length + second.length];
        System.arraycopy(first, 0, res, 0, first.length);
        System.arraycopy(second, 0, res, first.length, second.length);
        return res;
    }
}
