/*
 * Tests HydrogenCryptoProvider.INSTANCE through its public API: symmetric and asymmetric round
 * trips with tampered or mismatched input, signing and checking with full and public-only keys,
 * text forms of keys and signatures parsed back, refusal of foreign or malformed strings, and
 * registration under the name HYDROGEN. Each test creates its own keys from the shared provider,
 * so the order in which tests run does not matter.
 */
package io.aether.crypto.hydrogen;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.CryptoProviderFactory;
import io.aether.crypto.DecryptException;
import io.aether.crypto.PairAsymKeys;
import io.aether.crypto.PairSignKeys;
import io.aether.crypto.Sign;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class HydrogenCryptoProviderTest {
    private static final byte[] DATA = "attack at dawn".getBytes(StandardCharsets.UTF_8);
    private final CryptoProvider provider = HydrogenCryptoProvider.INSTANCE;

    @Test
    void symmetricRoundTripAndTamper() {
        AKey.Symmetric key = provider.createSymmetricKey();
        CryptoEngine engine = provider.createSymmetricEngine(key);
        byte[] first = engine.encrypt(DATA);
        byte[] second = engine.encrypt("second".getBytes(StandardCharsets.UTF_8));
        // A separate engine obtained from the key itself must open what the first engine sealed.
        assertArrayEquals(DATA, key.toCryptoEngine().decrypt(first));
        assertEquals("second", new String(key.toCryptoEngine().decrypt(second), StandardCharsets.UTF_8));
        // Flipping the last bit here and the first bit below must each make authentication fail,
        // so both ends of the message are covered.
        first[first.length - 1] ^= 1;
        assertThrows(DecryptException.class, () -> engine.decrypt(first));
        second[0] ^= 1;
        assertThrows(DecryptException.class, () -> engine.decrypt(second));
        // An arbitrary short buffer must be refused with DecryptException, not with some other
        // exception type.
        assertThrows(DecryptException.class, () -> engine.decrypt(new byte[43]));
    }

    @Test
    void asymmetricToPublicKeyOpenedByPair() {
        PairAsymKeys pair = provider.createAsymmetricKeys();
        CryptoEngine publicOnly = pair.getPublicKey().toCryptoEngine();
        byte[] encrypted = publicOnly.encrypt(DATA);
        assertArrayEquals(DATA, provider.createAsymmetricEngine(pair).decrypt(encrypted));
        // An engine holding only the public key can encrypt but not decrypt. A pair made of other
        // keys must fail authentication rather than return wrong bytes.
        assertThrows(UnsupportedOperationException.class, () -> publicOnly.decrypt(encrypted));
        assertThrows(DecryptException.class, () -> provider.createAsymmetricEngine(provider.createAsymmetricKeys()).decrypt(encrypted));
    }

    @Test
    void signAndCheck() {
        PairSignKeys pair = provider.createSignKeys();
        Sign sign = provider.createSigner(pair).sign(DATA);
        assertTrue(provider.createSigner(pair).checkSign(DATA, sign));
        assertFalse(provider.createSigner(pair).checkSign("other".getBytes(StandardCharsets.UTF_8), sign));
        // The public key alone, through toSignChecker, verifies the signature. A freshly made,
        // unrelated public key does not.
        assertTrue(pair.publicKey.toSignChecker().checkSign(DATA, sign));
        assertFalse(provider.createSignKeys().publicKey.toSignChecker().checkSign(DATA, sign));
        assertThrows(IllegalStateException.class, () -> provider.createSigner(pair.publicKey).sign(DATA));
    }

    @Test
    void textFormsReadBack() {
        PairAsymKeys asym = provider.createAsymmetricKeys();
        PairSignKeys sign = provider.createSignKeys();
        for (AKey key : new AKey[]{provider.createSymmetricKey(), asym.getPublicKey(), asym.getPrivateKey(), sign.publicKey, sign.privateKey}) {
            // For every key type, toString must parse back through createKey to an equal key.
            assertEquals(key, provider.createKey(key.toString()));
        }
        Sign signature = provider.createSigner(sign).sign(DATA);
        // The signature's text form must parse back and still verify under a signer that has only
        // the public key.
        assertTrue(provider.createSigner(sign.publicKey).checkSign(DATA, provider.createSign(signature.toString())));
    }

    @Test
    void foreignOrMalformedStringsRefused() {
        // This is 32 zero bytes in hex. Each case below changes one part of an otherwise
        // well-formed string.
        String hex = "00".repeat(32);
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("SODIUM:SYMMETRIC:" + hex));
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("HYDROGEN:SYMMETRIC"));
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("HYDROGEN:KEY:" + hex));
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("HYDROGEN:SYMMETRIC:" + hex.replace('0', 'x')));
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("HYDROGEN:SIGN_PRIVATE:" + hex));
        assertThrows(IllegalArgumentException.class, () -> provider.createSign("SODIUM:" + hex + hex));
        // This is a 32-byte signature, while HydrogenSign requires exactly hydro_sign_BYTES.
        assertThrows(IllegalArgumentException.class, () -> provider.createSign("HYDROGEN:" + hex));
    }

    @Test
    void moduleRegistersProviderByName() {
        assertSame(provider, CryptoProviderFactory.getProvider("HYDROGEN"));
        // This provider does not support deriveSymmetricKeys and must throw.
        assertThrows(UnsupportedOperationException.class, () -> provider.deriveSymmetricKeys(provider.createSymmetricKey(), 1, 1));
    }
}
