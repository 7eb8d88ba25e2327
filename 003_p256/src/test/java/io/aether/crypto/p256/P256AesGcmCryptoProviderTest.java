/*
 * Checks the P256_AES_GCM provider end to end through the shared CryptoProvider API: symmetric and
 * public-key round trips and their refusal of changed, short or foreign ciphertext, signing and
 * checking, text and byte forms of keys and signatures, derived directional key pairs, truncated
 * SHA-256 hashing, and lookup through CryptoProviderFactory. Every test reaches the provider
 * through the same INSTANCE field, so all of them share one provider object.
 */
package io.aether.crypto.p256;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.CryptoProviderFactory;
import io.aether.crypto.DecryptException;
import io.aether.crypto.KeyType;
import io.aether.crypto.PairAsymKeys;
import io.aether.crypto.PairSignKeys;
import io.aether.crypto.PairSymKeys;
import io.aether.crypto.Sign;
import io.aether.crypto.Signer;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class P256AesGcmCryptoProviderTest {
    private static final byte[] DATA = "attack at dawn".getBytes(StandardCharsets.UTF_8);
    private final CryptoProvider provider = P256AesGcmCryptoProvider.INSTANCE;

    @Test
    void symmetricRoundTripAndTamper() {
        AKey.Symmetric key = provider.createSymmetricKey();
        byte[] encrypted = provider.createSymmetricEngine(key).encrypt(DATA);
        // A key's own engine must open what the provider's engine for that key produced, so both
        // routes to an engine have to agree on one format.
        assertArrayEquals(DATA, key.toCryptoEngine().decrypt(encrypted));
        // Flipping one bit of the last byte must make decryption throw rather than return altered
        // plain text.
        encrypted[encrypted.length - 1] ^= 1;
        assertThrows(DecryptException.class, () -> key.toCryptoEngine().decrypt(encrypted));
        // Five zero bytes are refused with DecryptException instead of being decoded.
        assertThrows(DecryptException.class, () -> key.toCryptoEngine().decrypt(new byte[5]));
        // A second random key must fail on text sealed under the first.
        assertThrows(DecryptException.class, () -> provider.createSymmetricKey().toCryptoEngine().decrypt(provider.createSymmetricEngine(key).encrypt(DATA)));
    }

    @Test
    void asymmetricToPublicKeyOpenedByPair() {
        PairAsymKeys pair = provider.createAsymmetricKeys();
        CryptoEngine publicOnly = pair.getPublicKey().toCryptoEngine();
        byte[] encrypted = publicOnly.encrypt(DATA);
        assertArrayEquals(DATA, provider.createAsymmetricEngine(pair).decrypt(encrypted));
        // An engine built from the public key alone can encrypt but throws
        // UnsupportedOperationException on decrypt.
        assertThrows(UnsupportedOperationException.class, () -> publicOnly.decrypt(encrypted));
        CryptoEngine other = provider.createAsymmetricEngine(provider.createAsymmetricKeys());
        // A key pair other than the one the text was sealed to must fail with DecryptException.
        assertThrows(DecryptException.class, () -> other.decrypt(encrypted));
    }

    @Test
    void signAndCheck() {
        PairSignKeys pair = provider.createSignKeys();
        Sign sign = provider.createSigner(pair).sign(DATA);
        Signer verifyOnly = provider.createSigner(pair.publicKey);
        assertTrue(provider.createSigner(pair).checkSign(DATA, sign));
        assertFalse(verifyOnly.checkSign("other".getBytes(StandardCharsets.UTF_8), sign));
        assertTrue(pair.publicKey.toSignChecker().checkSign(DATA, sign));
        assertFalse(provider.createSignKeys().publicKey.toSignChecker().checkSign(DATA, sign));
        // Signing through a signer built from the public key alone throws IllegalStateException
        // instead of returning a signature.
        assertThrows(IllegalStateException.class, () -> verifyOnly.sign(DATA));
    }

    @Test
    void textAndByteFormsReadBack() {
        PairAsymKeys asym = provider.createAsymmetricKeys();
        PairSignKeys sign = provider.createSignKeys();
        for (AKey key : new AKey[]{provider.createSymmetricKey(), asym.getPublicKey(), asym.getPrivateKey(), sign.publicKey, sign.privateKey}) {
            assertEquals(key, provider.createKey(key.toString()));
            // Each key must equal both its parsed text form and a key rebuilt from its type and
            // raw bytes.
            assertEquals(key, provider.createKey(key.getKeyType(), key.getData()));
        }
        Sign signature = provider.createSigner(sign).sign(DATA);
        Sign readBack = provider.createSign(signature.toString());
        assertArrayEquals(signature.getSignData(), readBack.getSignData());
        assertTrue(provider.createSigner(sign.publicKey).checkSign(DATA, readBack));
    }

    @Test
    void foreignOrMalformedStringsRefused() {
        // These are 64 hex zeros, the text of 32 bytes. The cases below vary the prefix, the field
        // count, the characters and the length around this value.
        String hex = "00".repeat(32);
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("SODIUM:SYMMETRIC:" + hex));
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("P256_AES_GCM:SYMMETRIC"));
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("P256_AES_GCM:NOPE:" + hex));
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("P256_AES_GCM:SYMMETRIC:zz" + hex.substring(2)));
        // One byte more than the 32 used above must be refused.
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("P256_AES_GCM:SYMMETRIC:" + hex + "00"));
        assertThrows(IllegalArgumentException.class, () -> provider.createSign("SODIUM:" + hex + hex));
        assertThrows(IllegalArgumentException.class, () -> provider.createSign("P256_AES_GCM:" + hex));
        // Raw bytes are checked as well: 32 bytes are refused as SIGN_PUBLIC data.
        assertThrows(IllegalArgumentException.class, () -> provider.createKey(KeyType.SIGN_PUBLIC, new byte[32]));
    }

    @Test
    void derivedKeysAreStableAndWork() {
        AKey.Symmetric master = provider.createSymmetricKey();
        // Derivation takes the master key and two integers. Equal inputs must give equal keys, and
        // a change to either integer must give a different key.
        PairSymKeys keys = provider.deriveSymmetricKeys(master, 7, 1);
        PairSymKeys again = provider.deriveSymmetricKeys(master, 7, 1);
        assertEquals(keys.clientToServer, again.clientToServer);
        assertEquals(keys.serverToClient, again.serverToClient);
        assertNotEquals(keys.clientToServer, keys.serverToClient);
        assertNotEquals(keys.clientToServer, provider.deriveSymmetricKeys(master, 7, 2).clientToServer);
        assertNotEquals(keys.clientToServer, provider.deriveSymmetricKeys(master, 8, 1).clientToServer);
        // The serverToClient keys from two separate derivations interoperate: one encrypts and the
        // other decrypts.
        assertArrayEquals(DATA, again.serverToClient.toCryptoEngine().decrypt(keys.serverToClient.toCryptoEngine().encrypt(DATA)));
    }

    @Test
    void hashIsCutSha256() throws Exception {
        byte[] full = MessageDigest.getInstance("SHA-256").digest(DATA);
        // hash(data, n) returns the first n bytes of SHA-256, checked here at 8 bytes and at the
        // full 32.
        assertArrayEquals(Arrays.copyOf(full, 8), provider.hash(DATA, 8));
        assertArrayEquals(full, provider.hash(DATA, 32));
        // Lengths of 0 and 33, one past the digest size, are refused.
        assertThrows(IllegalArgumentException.class, () -> provider.hash(DATA, 0));
        assertThrows(IllegalArgumentException.class, () -> provider.hash(DATA, 33));
    }

    @Test
    void factoryFindsProviderWithoutNamingModule() {
        AKey.Symmetric key = P256AesGcmCryptoProvider.INSTANCE.createSymmetricKey();
        // The factory resolves the same INSTANCE both by name and from a key the provider made,
        // without the test naming the module.
        assertSame(provider, CryptoProviderFactory.getProvider("P256_AES_GCM"));
        assertSame(provider, CryptoProviderFactory.getProvider(key));
        // An unknown name raises IllegalArgumentException rather than returning null.
        assertThrows(IllegalArgumentException.class, () -> CryptoProviderFactory.getProvider("NO_SUCH_PROVIDER"));
    }
}
