/*
 * Encrypts and decrypts with libsodium's original ChaCha20-Poly1305 AEAD under one symmetric key.
 * Each message carries its 8-byte nonce at the end. Encrypt takes a new nonce value from this
 * engine's Nonce object on every call, while decrypt reads the nonce back from the message itself.
 */
package io.aether.crypto.sodium;

import com.goterl.lazysodium.SodiumJava;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.DecryptException;
import io.aether.crypto.EncryptException;
import io.aether.utils.DataUtils;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class SodiumSymmetricEngine
implements CryptoEngine {
    private static final SodiumJava SODIUM = new SodiumJava();
    private final AKey.Symmetric key;
    private final Nonce nonce;

    public SodiumSymmetricEngine(AKey.Symmetric key) {
        this.key = key;
        this.nonce = new Nonce();
    }

    @Override
    public byte @NotNull [] encrypt(byte @NotNull [] data) {
        if (data == null || data.length == 0) {
            return new byte[0];
        }
        // The output is the ciphertext, then the 16-byte tag, then the nonce in little-endian
        // order. For example, a 10-byte input gives 26 bytes of ciphertext and tag plus 8 bytes of
        // nonce, 34 bytes in all.
        int outSize = data.length + KeySize.SODIUM_CHACHA20POLY1305_ABYTES;
        byte[] output = new byte[outSize + KeySize.SODIUM_CHACHA20POLY1305_NONCE_LEN]; // +8 for nonce

        long currentNonce = this.nonce.incAndGet();
        byte[] nonceBuf = new byte[KeySize.SODIUM_CHACHA20POLY1305_NONCE_LEN];
        DataUtils.writeLongLE(nonceBuf, 0, currentNonce);

        // No additional data is authenticated, and the reported ciphertext length is discarded
        // because the size is fixed.
        int result = SODIUM.crypto_aead_chacha20poly1305_encrypt(
                output, new long[1], data, data.length, null, 0, null, nonceBuf, this.key.getData());

        if (result != 0) {
            throw new EncryptException("Encrypt exception");
        }

        System.arraycopy(nonceBuf, 0, output, outSize, KeySize.SODIUM_CHACHA20POLY1305_NONCE_LEN);
        return output;
    }

    @Override
    public byte @NotNull [] decrypt(byte @NotNull [] data) {
        if (data == null || data.length == 0) {
            return new byte[0];
        }
        // A message shorter than the 16-byte tag plus the 8-byte nonce is rejected.
        if (data.length < KeySize.SODIUM_CHACHA20POLY1305_ABYTES + KeySize.SODIUM_CHACHA20POLY1305_NONCE_LEN) {
            throw new DecryptException("Decrypt exception");
        }
        int outSize = data.length - KeySize.SODIUM_CHACHA20POLY1305_ABYTES - KeySize.SODIUM_CHACHA20POLY1305_NONCE_LEN;
        byte[] output = new byte[outSize];
        long[] length = new long[1];

        // The nonce comes from the last 8 bytes, and only the bytes before it are passed as
        // ciphertext. For a 34-byte message, 26 bytes are opened into 10 bytes of plaintext.
        long nonceValue = DataUtils.readLongLE(data, data.length - KeySize.SODIUM_CHACHA20POLY1305_NONCE_LEN);
        byte[] nonceBuf = new byte[KeySize.SODIUM_CHACHA20POLY1305_NONCE_LEN];
        DataUtils.writeLongLE(nonceBuf, 0, nonceValue);

        int result = SODIUM.crypto_aead_chacha20poly1305_decrypt(
                output, length, null, data, data.length - KeySize.SODIUM_CHACHA20POLY1305_NONCE_LEN, null, 0, nonceBuf, this.key.getData());

        if (result == -1) {
            throw new DecryptException("Decrypt exception");
        }

        // Trims the buffer if the library reports a plaintext shorter than the size worked out
        // from the layout.
        if (output.length != length[0]) {
            return Arrays.copyOf(output, (int) length[0]);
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
