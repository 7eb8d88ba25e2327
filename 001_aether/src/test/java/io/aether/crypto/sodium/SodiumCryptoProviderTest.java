package io.aether.crypto.sodium;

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
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class SodiumCryptoProviderTest {
    private static final byte[] DATA = "attack at dawn".getBytes(StandardCharsets.UTF_8);
    private final CryptoProvider provider = SodiumCryptoProvider.INSTANCE;

    @Test
    void secretboxRoundTripAndTamper() {
        AKey.Symmetric key = provider.createSymmetricKey();
        CryptoEngine engine = provider.createSymmetricEngine(key);
        byte[] first = engine.encrypt(DATA);
        byte[] second = engine.encrypt(DATA);
        assertFalse(Arrays.equals(first, second));
        assertArrayEquals(DATA, key.toCryptoEngine().decrypt(first));
        assertArrayEquals(DATA, key.toCryptoEngine().decrypt(second));
        first[first.length - 1] ^= 1;
        assertThrows(DecryptException.class, () -> engine.decrypt(first));
        assertThrows(DecryptException.class, () -> engine.decrypt(new byte[39]));
        assertThrows(DecryptException.class, () -> provider.createSymmetricKey().toCryptoEngine().decrypt(second));
    }

    @Test
    void boxFromPairAndRefusingPublicOnly() {
        PairAsymKeys pair = provider.createAsymmetricKeys();
        CryptoEngine engine = provider.createAsymmetricEngine(pair);
        byte[] encrypted = engine.encrypt(DATA);
        assertArrayEquals(DATA, engine.decrypt(encrypted));
        encrypted[30] ^= 1;
        assertThrows(DecryptException.class, () -> engine.decrypt(encrypted));
        CryptoEngine publicOnly = pair.getPublicKey().toCryptoEngine();
        assertThrows(UnsupportedOperationException.class, () -> publicOnly.encrypt(DATA));
        assertThrows(UnsupportedOperationException.class, () -> publicOnly.decrypt(encrypted));
    }

    @Test
    void signAndCheck() {
        PairSignKeys pair = provider.createSignKeys();
        Sign sign = provider.createSigner(pair).sign(DATA);
        assertTrue(provider.createSigner(pair).checkSign(DATA, sign));
        assertFalse(provider.createSigner(pair).checkSign("other".getBytes(StandardCharsets.UTF_8), sign));
        assertTrue(pair.publicKey.toSignChecker().checkSign(DATA, sign));
        assertFalse(provider.createSignKeys().publicKey.toSignChecker().checkSign(DATA, sign));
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
        String hex = "00".repeat(32);
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("P256_AES_GCM:SYMMETRIC:" + hex));
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("SODIUM:SYMMETRIC:"));
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("SODIUM:SYMMETRIC:" + hex + ":00"));
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("SODIUM:symmetric:" + hex));
        assertThrows(IllegalArgumentException.class, () -> provider.createKey("SODIUM:SYMMETRIC:g" + hex.substring(1)));
        assertThrows(IllegalArgumentException.class, () -> provider.createKey(KeyType.SIGN_PRIVATE, new byte[32]));
        assertThrows(IllegalArgumentException.class, () -> provider.createSign("SODIUM:" + hex + hex + ":00"));
        assertThrows(IllegalArgumentException.class, () -> provider.createSign("SODIUM:" + hex));
    }

    @Test
    void derivedKeysAreStableAndWork() {
        AKey.Symmetric master = provider.createSymmetricKey();
        PairSymKeys keys = provider.deriveSymmetricKeys(master, 1, 2);
        assertEquals(keys.clientToServer, provider.deriveSymmetricKeys(master, 1, 2).clientToServer);
        assertEquals(keys.serverToClient, provider.deriveSymmetricKeys(master, 1, 2).serverToClient);
        assertNotEquals(keys.clientToServer, keys.serverToClient);
        assertNotEquals(keys.clientToServer, provider.deriveSymmetricKeys(master, 2, 2).clientToServer);
        assertNotEquals(keys.clientToServer, provider.deriveSymmetricKeys(master, 1, 3).clientToServer);
        assertArrayEquals(DATA, keys.serverToClient.toCryptoEngine().decrypt(keys.serverToClient.toCryptoEngine().encrypt(DATA)));
        AKey.Symmetric foreign = new AKey.Symmetric() {
            public byte[] getData() { return new byte[16]; }
            public KeyType getKeyType() { return KeyType.SYMMETRIC; }
            public String getProviderName() { return "SODIUM"; }
            public CryptoProvider getCryptoProvider() { return provider; }
        };
        assertThrows(IllegalArgumentException.class, () -> provider.deriveSymmetricKeys(foreign, 1, 2));
    }

    @Test
    void keyedHashOfAskedLength() {
        byte[] h16 = provider.hash(DATA, 16);
        byte[] h64 = provider.hash(DATA, 64);
        assertEquals(16, h16.length);
        assertArrayEquals(h64, provider.hash(DATA, 64));
        assertFalse(Arrays.equals(h16, Arrays.copyOf(h64, 16)));
        assertFalse(Arrays.equals(h64, provider.hash("other".getBytes(StandardCharsets.UTF_8), 64)));
        assertThrows(IllegalArgumentException.class, () -> provider.hash(DATA, 15));
        assertThrows(IllegalArgumentException.class, () -> provider.hash(DATA, 65));
    }

    @Test
    void moduleRegistersProviderByName() {
        AKey.Symmetric key = provider.createSymmetricKey();
        assertSame(provider, CryptoProviderFactory.getProvider("SODIUM"));
        assertSame(provider, CryptoProviderFactory.getProvider(key));
    }
}
