/*
 * Seals data under one symmetric key and returns it as the nonce followed by the secretbox output,
 * and decrypt opens that same layout. Each nonce combines a random 16-byte prefix chosen per
 * engine with a counter shared by all encrypt calls on that engine, so nonces don't repeat while
 * the counter lasts. Engines come from SodiumCryptoProvider.createSymmetricEngine.
 */
package io.aether.crypto.sodium;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.DecryptException;
import io.aether.crypto.EncryptException;
import io.aether.nativeLib.SodiumLib;
import io.aether.utils.DataUtils;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Symmetric encryption engine using libsodium.
 * Uses the {@code crypto_secretbox} construction (XSalsa20 + Poly1305)
 * via {@link SodiumLib} bindings with 24 byte nonces.
 * Uses {@code crypto_secretbox_easy} which combines encryption and
 * authentication in one step. Each nonce is a random per-engine prefix
 * followed by an incrementing counter, and is prepended to the ciphertext.
 */
public class SodiumSymmetricEngine implements CryptoEngine {
    private static final int CRYPTO_SECRETBOX_NONCEBYTES = 24;
    private static final int CRYPTO_SECRETBOX_MACBYTES = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final AKey.Symmetric key;
    /**
     * Random per engine, so two engines sharing a key still use different nonces unless their
     * prefixes collide; the remaining 8 nonce bytes hold the counter.
     */
    private final byte[] noncePrefix = new byte[16];
    /**
     * Starts at 0, so the first encrypt uses 1.
     */
    private final AtomicLong nonceCounter = new AtomicLong();

    public SodiumSymmetricEngine(AKey.Symmetric key) {
        this.key = key;
        RANDOM.nextBytes(noncePrefix);
    }

    @Override
    public byte[] encrypt(byte[] data) {
        // Null input yields an empty array, not a sealed empty message; decrypt would reject that
        // empty array as too short.
        if (data == null) {
            return new byte[0];
        }

        // AtomicLong gives each concurrent call its own value. After Long.MAX_VALUE the increment
        // wraps to a negative number, which this check turns into an error instead of reusing a
        // nonce.
        long currentNonce = nonceCounter.incrementAndGet();
        if (currentNonce <= 0) {
            throw new EncryptException("Nonce counter exhausted");
        }

        byte[] nonce = new byte[CRYPTO_SECRETBOX_NONCEBYTES];
        System.arraycopy(noncePrefix, 0, nonce, 0, noncePrefix.length);
        // The counter fills nonce bytes 16 to 23, so the first message's nonce is the prefix
        // followed by the counter value 1.
        DataUtils.writeLongLE(nonce, noncePrefix.length, currentNonce);

        byte[] result = new byte[data.length + CRYPTO_SECRETBOX_MACBYTES];
        if (0 != SodiumLib.crypto_secretbox_easy(result, data, nonce, key.getData())) {
            throw new EncryptException();
        }
        return addArray(nonce, result);
    }

    @Override
    public byte[] decrypt(byte[] data) {
        // The minimum is 24 nonce bytes plus 16 tag bytes; a 40-byte input opens to an empty
        // plaintext, and 50 bytes yield 10.
        if (data == null || data.length < CRYPTO_SECRETBOX_NONCEBYTES + CRYPTO_SECRETBOX_MACBYTES) {
            throw new DecryptException("Invalid encrypted data length");
        }
        byte[] nonce = new byte[CRYPTO_SECRETBOX_NONCEBYTES];
        System.arraycopy(data, 0, nonce, 0, CRYPTO_SECRETBOX_NONCEBYTES);
        byte[] encryptedData = new byte[data.length - CRYPTO_SECRETBOX_NONCEBYTES];
        System.arraycopy(data, CRYPTO_SECRETBOX_NONCEBYTES, encryptedData, 0, encryptedData.length);
        byte[] result = new byte[encryptedData.length - CRYPTO_SECRETBOX_MACBYTES];
        if (0 != SodiumLib.crypto_secretbox_open_easy(result, encryptedData, nonce, key.getData())) {
            throw new DecryptException();
        }
        return result;
    }

    @Override
    public String getProviderName() {
        return "SODIUM";
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return SodiumCryptoProvider.INSTANCE;
    }

    private static byte[] addArray(byte[] first, byte[] second) {
        byte[] res = new byte[first.length + second.length];
        System.arraycopy(first, 0, res, 0, first.length);
        System.arraycopy(second, 0, res, first.length, second.length);
        return res;
    }
}
