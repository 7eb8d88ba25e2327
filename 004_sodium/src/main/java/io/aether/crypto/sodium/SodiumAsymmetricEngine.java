/*
 * Encrypts data to a public key with libsodium sealed boxes and, when the private key is also
 * held, opens them again. Each sealed box carries its own 48 bytes of overhead (a one-time 32-byte
 * public key plus a 16-byte MAC), so nothing is kept between calls.
 */
package io.aether.crypto.sodium;

import com.goterl.lazysodium.SodiumJava;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.DecryptException;
import io.aether.crypto.EncryptException;

import org.jetbrains.annotations.NotNull;

public class SodiumAsymmetricEngine
implements CryptoEngine {
    private static final SodiumJava SODIUM = new SodiumJava();
    private final AKey.AsymmetricPublic publicKey;
    private final AKey.AsymmetricPrivate privateKey;

    /**
     * An engine built with only the public key can encrypt, but its decrypt always throws.
     */
    public SodiumAsymmetricEngine(AKey.AsymmetricPublic publicKey) {
        this.publicKey = publicKey;
        this.privateKey = null;
    }

    public SodiumAsymmetricEngine(AKey.AsymmetricPrivate privateKey, AKey.AsymmetricPublic publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    @Override
    public byte @NotNull [] encrypt(byte @NotNull [] dataBytes) {
        // Empty or null input returns an empty array instead of a sealed box, so an empty message
        // carries no 48-byte overhead.
        if (dataBytes == null || dataBytes.length == 0) {
            return new byte[0];
        }
        int outputSize = KeySize.SODIUM_CURVE_SEALBYTES + dataBytes.length;
        byte[] output = new byte[outputSize];
        int result = SODIUM.crypto_box_seal(output, dataBytes, dataBytes.length, this.publicKey.getData());
        if (result != 0) {
            throw new EncryptException("Encrypt exception");
        }
        return output;
    }

    @Override
    public byte @NotNull [] decrypt(byte @NotNull [] dataBytes) {
        // The private-key check comes before the empty-input check, so a public-only engine throws
        // even for empty input.
        if (this.privateKey == null) {
            throw new UnsupportedOperationException("This engine is not configured for decryption.");
        }
        if (dataBytes == null || dataBytes.length == 0) {
            return new byte[0];
        }
        if (dataBytes.length < KeySize.SODIUM_CURVE_SEALBYTES) {
            throw new DecryptException("Decrypt exception");
        }
        // Example: a 58-byte box opens to 10 bytes of plaintext. Opening needs both keys of the
        // recipient pair.
        int outputSize = dataBytes.length - KeySize.SODIUM_CURVE_SEALBYTES;
        byte[] output = new byte[outputSize];
        int result = SODIUM.crypto_box_seal_open(output, dataBytes, dataBytes.length, this.publicKey.getData(), this.privateKey.getData());
        if (result != 0) {
            throw new DecryptException("Decrypt exception");
        }
        return output;
    }

    @Override
    public String getProviderName() {
        return "SODIUM";
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return SodiumCryptoProvider.INSTANCE;
    }
}
