/*
 * Single entry point for the P256_AES_GCM scheme. It builds key objects from raw bytes or strings,
 * generates key pairs through P256AesGcmWire, and hands out engines and signers after checking
 * that the keys belong to this scheme. The keys, engines and signers it creates all return
 * INSTANCE, so every path leads back here. String forms begin with NAME and are split on colons.
 */
package io.aether.crypto.p256;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.KeyType;
import io.aether.crypto.PairAsymKeys;
import io.aether.crypto.PairSignKeys;
import io.aether.crypto.PairSymKeys;
import io.aether.crypto.Sign;
import io.aether.crypto.Signer;
import io.aether.utils.HexUtils;
import io.aether.utils.RU;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Crypto provider for P-256 keys with AES-GCM encryption.
 * Hashing uses SHA-256, truncated to the requested length.
 */
public class P256AesGcmCryptoProvider implements CryptoProvider {

    public static final String NAME = "P256_AES_GCM";
    /**
     * This is the only instance because the constructor is private.
     */
    public static final P256AesGcmCryptoProvider INSTANCE = new P256AesGcmCryptoProvider();

    private P256AesGcmCryptoProvider() {
    }

    @Override
    public AKey.SignPublic createSignPublicKey(byte[] key) {
        return new P256AesGcmKey.SignPublic(key);
    }

    @Override
    public AKey.SignPrivate createSignPrivateKey(byte[] key) {
        return new P256AesGcmKey.SignPrivate(key);
    }

    @Override
    public AKey.Symmetric createSymmetricKey(byte[] key) {
        return new P256AesGcmKey.Symmetric(key);
    }

    @Override
    public String getCryptoLibName() {
        return NAME;
    }

    @Override
    public PairAsymKeys createAsymmetricKeys() {
        // Asymmetric and signing pairs come from the same generator, and only the wrapper classes
        // differ. The raw forms must fit the 64-byte public and 32-byte private wrappers, or those
        // constructors throw.
        KeyPair kp = P256AesGcmWire.generateKeyPair();
        return new PairAsymKeys(
            new P256AesGcmKey.AsymmetricPublic(P256AesGcmWire.rawPublic(kp.getPublic())),
            new P256AesGcmKey.AsymmetricPrivate(P256AesGcmWire.rawPrivate(kp.getPrivate())));
    }

    @Override
    public AKey.Symmetric createSymmetricKey() {
        // 32 bytes is the size the Symmetric constructor requires.
        byte[] key = new byte[32];
        P256AesGcmWire.randomBytes(key);
        return new P256AesGcmKey.Symmetric(key);
    }

    @Override
    public PairSignKeys createSignKeys() {
        KeyPair kp = P256AesGcmWire.generateKeyPair();
        return new PairSignKeys(
            new P256AesGcmKey.SignPublic(P256AesGcmWire.rawPublic(kp.getPublic())),
            new P256AesGcmKey.SignPrivate(P256AesGcmWire.rawPrivate(kp.getPrivate())));
    }

    @Override
    public Signer createSigner(PairSignKeys keys) {
        return createSigner(keys.publicKey, keys.privateKey);
    }

    @Override
    public Signer createSigner(AKey.SignPublic pub, AKey.SignPrivate priv) {
        // Both checks must pass. A key from another provider, or null, fails instanceof and leads
        // to the exception below.
        if (pub instanceof P256AesGcmKey.SignPublic && priv instanceof P256AesGcmKey.SignPrivate) {
            return new P256AesGcmSigner(pub, priv);
        }
        throw new IllegalArgumentException("Keys must be P256_AES_GCM signing keys");
    }

    @Override
    public Signer createSigner(AKey.SignPublic pub) {
        if (!(pub instanceof P256AesGcmKey.SignPublic)) {
            throw new IllegalArgumentException("Public key must be a P256_AES_GCM signing key");
        }
        // A null private key makes a verify-only signer, and its sign throws
        // IllegalStateException.
        return new P256AesGcmSigner(pub, null);
    }

    @Override
    public CryptoEngine createSymmetricEngine(AKey.Symmetric key) {
        if (!(key instanceof P256AesGcmKey.Symmetric)) {
            throw new IllegalArgumentException("Key must be a P256_AES_GCM symmetric key");
        }
        return new P256AesGcmSymmetricEngine(key);
    }

    @Override
    public CryptoEngine createAsymmetricEngine(AKey.AsymmetricPublic peerPublicKey) {
        if (!(peerPublicKey instanceof P256AesGcmKey.AsymmetricPublic)) {
            throw new IllegalArgumentException("Key must be a P256_AES_GCM public key");
        }
        // Only a peer public key is kept, so the engine can encrypt but throws on decrypt.
        return new P256AesGcmAsymmetricEngine(peerPublicKey);
    }

    @Override
    public CryptoEngine createAsymmetricEngine(AKey.AsymmetricPrivate privateKey, AKey.AsymmetricPublic peerPublicKey) {
        if (privateKey instanceof P256AesGcmKey.AsymmetricPrivate && peerPublicKey instanceof P256AesGcmKey.AsymmetricPublic) {
            return new P256AesGcmAsymmetricEngine(privateKey, peerPublicKey);
        }
        throw new IllegalArgumentException("Keys must be P256_AES_GCM asymmetric keys");
    }

    @Override
    public CryptoEngine createAsymmetricEngine(PairAsymKeys pairAsymKeys) {
        // The pair's own public key is passed as the peer, so encrypt targets this same pair and
        // decrypt uses its private key.
        return createAsymmetricEngine(pairAsymKeys.getPrivateKey(), pairAsymKeys.getPublicKey());
    }

    @Override
    public <T extends AKey> T createKey(KeyType keyType, byte[] bytes) {
        // The switch covers every KeyType constant and has no default, so a new constant needs its
        // own case before this compiles. Sizes are checked in each leaf constructor.
        AKey key = switch (keyType) {
            case SYMMETRIC -> new P256AesGcmKey.Symmetric(bytes);
            case ASYMMETRIC_PUBLIC -> new P256AesGcmKey.AsymmetricPublic(bytes);
            case ASYMMETRIC_PRIVATE -> new P256AesGcmKey.AsymmetricPrivate(bytes);
            case SIGN_PUBLIC -> new P256AesGcmKey.SignPublic(bytes);
            case SIGN_PRIVATE -> new P256AesGcmKey.SignPrivate(bytes);
        };
        return RU.cast(key);
    }

    @Override
    public <T extends AKey> T createKey(String keyString) {
        // The expected form is NAME:TYPE:hex, for example "P256_AES_GCM:SYMMETRIC:" followed by 64
        // hex digits for a 32-byte key. An unknown TYPE makes valueOf throw
        // IllegalArgumentException.
        String[] parts = keyString.split(":");
        if (parts.length != 3 || !parts[0].equals(NAME)) {
            throw new IllegalArgumentException("Invalid P256_AES_GCM key string");
        }
        return createKey(KeyType.valueOf(parts[1]), HexUtils.hexToBytes(parts[2]));
    }

    @Override
    public Sign createSign(String signString) {
        // The expected form is NAME:hex, the same shape P256AesGcmSign.toString writes, so the two
        // round-trip. The byte length is checked by the Sign constructor.
        String[] parts = signString.split(":");
        if (parts.length != 2 || !parts[0].equals(NAME)) {
            throw new IllegalArgumentException("Invalid P256_AES_GCM signature string");
        }
        return createSign(HexUtils.hexToBytes(parts[1]));
    }

    @Override
    public Sign createSign(byte[] signData) {
        return new P256AesGcmSign(signData);
    }

    @Override
    public PairSymKeys deriveSymmetricKeys(AKey.Symmetric masterKey, int serverId, int keyNumber) {
        if (!(masterKey instanceof P256AesGcmKey.Symmetric)) {
            throw new IllegalArgumentException("Master key must be a P256_AES_GCM symmetric key");
        }
        // serverId and keyNumber go to the wire call unchanged. The result is split so that bytes
        // 0..31 form the first key and bytes 32..63 the second, and each must make a valid 32-byte
        // Symmetric key.
        byte[] d = P256AesGcmWire.deriveServerKeys(masterKey.getData(), serverId, keyNumber);
        return new PairSymKeys(
            new P256AesGcmKey.Symmetric(Arrays.copyOfRange(d, 0, 32)),
            new P256AesGcmKey.Symmetric(Arrays.copyOfRange(d, 32, 64)));
    }

    @Override
    public byte[] hash(byte[] clear, int outLen) {
        // A null input is hashed as empty rather than rejected.
        if (clear == null) clear = new byte[0];
        // 32 is the full SHA-256 length, so no larger output can be served.
        if (outLen < 1 || outLen > 32) {
            throw new IllegalArgumentException("outLen must be in 1..32 for P256_AES_GCM, got " + outLen);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(clear);
            // For outLen 8, only the first 8 of the 32 digest bytes are returned.
            return Arrays.copyOf(digest, outLen);
        } catch (NoSuchAlgorithmException e) {
            // NoSuchAlgorithmException is checked, so it is rethrown unchecked. Every Java
            // platform must provide SHA-256.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
