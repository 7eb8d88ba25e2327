package io.aether.crypto.hydrogen;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.DecryptException;
import io.aether.crypto.EncryptException;
import io.aether.nativeLib.HydrogenLib;
import io.aether.utils.DataUtils;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A CryptoEngine for symmetric encryption using the Hydrogen library.
 * It implements the CryptoEngine interface to handle encryption and decryption
 * with a Symmetric key.
 */
public class HydrogenSymmetricEngine implements CryptoEngine {

    private final AKey.Symmetric key;
    /**
     * Message IDs start at 1 and only grow per engine instance; each is used as the secretbox
     * message ID and written in clear so the receiver can supply it on decrypt.
     */
    private final AtomicLong msgId = new AtomicLong(0);

    public HydrogenSymmetricEngine(final AKey.Symmetric key) {
        this.key = key;
    }

    /**
     * Encrypts a plaintext byte array using the symmetric key.
     * The result is a concatenation of the message ID (8 bytes) and the ciphertext.
     *
     * @param data The plaintext byte array.
     * @return The encrypted data byte array.
     * @throws EncryptException If the native encryption call fails.
     */
    public byte[] encrypt(final byte[] data) {

        long currentMsgId = msgId.incrementAndGet();

        // Layout is an 8-byte little-endian message ID, then the ciphertext with its 36-byte
        // header; e.g. 10 bytes of plaintext give 54 bytes.
        byte[] result = new byte[8 + data.length + HydrogenLib.hydro_secretbox_HEADERBYTES]; // Le payload sera ce byte array.

        // Little-endian here must match readLongLE in decrypt.
        DataUtils.writeLongLE(result, 0, currentMsgId);

        final byte[] encryptedOutputBuffer = new byte[data.length + HydrogenLib.hydro_secretbox_HEADERBYTES]; // Buffer de sortie pour l'encryption.

        // The message ID and the library context are bound into the ciphertext, so decrypt must
        // use the same ID and context.
        if (0 != HydrogenLib.hydro_secretbox_encrypt(encryptedOutputBuffer, data, currentMsgId, HydrogenKey.HYDROGEN_LIB_CTX, key.getData())) {
            throw new EncryptException();
        }
        System.arraycopy(encryptedOutputBuffer, 0, result, 8, encryptedOutputBuffer.length);

        return result;
    }

    /**
     * Decrypts an encrypted byte array using the symmetric key.
     * The input data must be a concatenation of the 8-byte message ID and the ciphertext.
     *
     * @param data The encrypted byte array (msgId + ciphertext).
     * @return The decrypted plaintext byte array.
     * @throws DecryptException If the native decryption call fails or the data is invalid.
     */
    public byte[] decrypt(final byte[] data) {
        // The minimum is 44 bytes: an 8-byte ID plus the 36-byte header for empty plaintext.
        if (data.length < 8 + HydrogenLib.hydro_secretbox_HEADERBYTES) {
            throw new DecryptException("Invalid data length. Missing msgId or header.");
        }
        // The ID comes from the message itself, so decryption does not depend on this engine's own
        // counter.
        long currentMsgId = DataUtils.readLongLE(data, 0);

        final byte[] encryptedData = Arrays.copyOfRange(data, 8, data.length);

        // The plaintext is the remainder after the header; e.g. 54 input bytes minus 8 minus 36
        // leaves 10.
        final byte[] result = new byte[encryptedData.length - HydrogenLib.hydro_secretbox_HEADERBYTES];

        // A non-zero result means authentication failed: a wrong key, a wrong ID or context, or
        // altered data.
        if (0 != HydrogenLib.hydro_secretbox_decrypt(result, encryptedData, currentMsgId, HydrogenKey.HYDROGEN_LIB_CTX, key.getData())) {
            throw new DecryptException();
        }

        return result;
    }

    public String getProviderName() {
        return "HYDROGEN";
    }

    public CryptoProvider getCryptoProvider() {
        return HydrogenCryptoProvider.INSTANCE;
    }
}
