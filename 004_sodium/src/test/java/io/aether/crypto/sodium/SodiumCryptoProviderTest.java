/*
 * Runs the libsodium provider through the same shared API: ChaCha20-Poly1305 round trips, sealed
 * boxes to a public key, Ed25519 signing, text forms of keys and signatures, derived key pairs,
 * and registration by name. It also pins down what this provider refuses, including foreign or
 * wrongly sized text and hashing.
 */
package io.aether.crypto.sodium;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.CryptoProviderFactory;
import io.aether.crypto.DecryptException;
import io.aether.crypto.PairAsymKeys;
import io.aether.crypto.PairSignKeys;
import io.aether.crypto.PairSymKeys;
import io.aether.crypto.Sign;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class SodiumCryptoProviderTest {
    private static final byte[] DATA = "attack at dawn".getBytes(StandardCharsets.UTF_8);
    private final CryptoProvider provider = SodiumCryptoProvider.INSTANCE;

    @Test
    void symmetricRoundTripAndTamper() {
        AKey.Symmetric key = provider.createSymmetricKey();
        CryptoEngine engine = provider.createSymmetricEngine(key);
        byte[] first = engine.encrypt(DATA);
        // Encrypting the same text twice with one engine must give two outputs that both decrypt,
        // so a second call has to work as well as the first.
        byte[] second = engine.encrypt(DATA);
        assertArrayEquals(DATA, key.toCryptoEngine().decrypt(first));
        assertArrayEquals(DATA, key.toCryptoEngine().decrypt(second));
        // A single flipped bit at the start must make decryption fail.
        first[0] ^= 1;
        assertThrows(DecryptException.class, () -> key.toCryptoEngine().decrypt(first));
        // A 23-byte input is refused with DecryptException instead of being read.
        assertThrows(DecryptException.class, () -> engine.decrypt(new byte[23]));
        assertThrows(DecryptException.class, () -> provider.createSymmetricKey().toCryptoEngine().decrypt(second));
    }

    @Test
    void sealedBoxToPublicKeyOpenedByPair() {
        PairAsymKeys pair = provider.createAsymmetricKeys();
        CryptoEngine publicOnly = pair.getPublicKey().toCryptoEngine();
        byte[] encrypted = publicOnly.encrypt(DATA);
        // A sealed box adds exactly SODIUM_CURVE_SEALBYTES to the message. For example, the 14
        // bytes of "attack at dawn" become 14 plus that constant.
        assertEquals(DATA.length + KeySize.SODIUM_CURVE_SEALBYTES, encrypted.length);
        assertArrayEquals(DATA, provider.createAsymmetricEngine(pair).decrypt(encrypted));
        assertThrows(UnsupportedOperationException.class, () -> publicOnly.decrypt(encrypted));
        assertThrows(DecryptException.class, () -> provider.createAsymmetricEngine(provider.createAsymmetricKeys()).decrypt(encrypted));
    }

    @Test
    void signAndCheck() {
        PairSignKeys pair = provider.createSignKeys();
        Sign sign = provider.createSigner(pair).sign(DATA);
        assertTrue(provider.createSigner(pair).checkSign(DATA, sign));
        assertFalse(provider.createSigner(pair).checkSign("other".getBytes(StandardCharsets.UTF_8), sign));
        assertTrue(pair.publicKey.toSignChecker().checkSign(DATA, sign));
        assertFalse(provider.createSigner(provider.createSignKeys().publicKey).checkSign(DATA, sign));
        // A signer built from the public key alone has no private key, so sign throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> provider.createSigner(pair.publicKey).sign(DATA));
    }

    @Test
    void textFormsReadBack() {
        PairAsymKeys asym = provider.createAsymmetricKeys();
        PairSignKeys sign = provider.createSignKeys();
        for (AKey key : new AKey[]{provider.createSymmetricKey(), asym.getPublicKey(), asym.getPrivateKey(), sign.publicKey, sign.privateKey}) {
            assertEquals(key, provider.createKey(key.toString()));
        }
        Sign signature = provider.createSigner(sign).sign(DATA);
        assertTrue(provider.createSigner(sign.publicKey).checkSign(DATA, provider.createSign(signature.toString())));
    }

    @Test
    void foreignOrMalformedStringsRefused() {
        // These are 64 hex zeros, the text of 32 bytes. The malformed key strings below are built
        // around this value.
        String hex = "00".repeat(32);
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("HYDROGEN:SYMMETRIC:" + hex));
        // An empty data field after the key type is refused.
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("SODIUM:SYMMETRIC:"));
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("SODIUM:NOPE:" + hex));
        // Dropping one hex digit leaves 63 characters, an odd count that cannot be read as bytes.
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("SODIUM:SYMMETRIC:" + hex.substring(1)));
        // 32 bytes are refused for SIGN_PRIVATE, whose size is SODIUM_SIGN_PRIVATE: the seed
        // followed by the public key.
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("SODIUM:SIGN_PRIVATE:" + hex));
        assertThrows(IllegalArgumentException.class, () -> provider.createSign("P256_AES_GCM:" + hex + hex));
        // A 32-byte signature is refused, because SodiumSign accepts only SODIUM_SIGN_BYTES.
        assertThrows(IllegalArgumentException.class, () -> provider.createSign("SODIUM:" + hex));
    }

    @Test
    void derivedKeysAreStableAndWork() {
        AKey.Symmetric master = provider.createSymmetricKey();
        // Derivation inputs are the master key and two integers, here 1 and -1, and changing
        // either integer must change the result.
        PairSymKeys keys = provider.deriveSymmetricKeys(master, 1, -1);
        assertEquals(keys.clientToServer, provider.deriveSymmetricKeys(master, 1, -1).clientToServer);
        assertEquals(keys.serverToClient, provider.deriveSymmetricKeys(master, 1, -1).serverToClient);
        assertNotEquals(keys.clientToServer, keys.serverToClient);
        assertNotEquals(keys.clientToServer, provider.deriveSymmetricKeys(master, 0, -1).clientToServer);
        assertNotEquals(keys.clientToServer, provider.deriveSymmetricKeys(master, 1, 1).clientToServer);
        // A derived key's engine must open what it sealed.
        assertArrayEquals(DATA, keys.clientToServer.toCryptoEngine().decrypt(keys.clientToServer.toCryptoEngine().encrypt(DATA)));
    }

    @Test
    void moduleRegistersProviderByName() {
        assertSame(provider, CryptoProviderFactory.getProvider("SODIUM"));
        // This provider registers under SODIUM but does not support hash, which throws
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> provider.hash(DATA, 32));
    }
}
