/*
 * Creates libsodium keys, signers and encryption engines, and parses keys and signatures from
 * strings that start with "SODIUM". The factory methods first check that the keys are SodiumKey
 * instances, then wrap them in SodiumSigner, SodiumSymmetricEngine or SodiumAsymmetricEngine, and
 * those engines point back here through INSTANCE. deriveSymmetricKeys uses libsodium's KDF to turn
 * one master key into a pair of keys, one for each direction. The single shared instance holds the
 * native bindings and keeps no other state.
 */
package io.aether.crypto.sodium;

import com.goterl.lazysodium.LazySodiumJava;
import com.goterl.lazysodium.SodiumJava;
import com.goterl.lazysodium.exceptions.SodiumException;
import com.goterl.lazysodium.utils.KeyPair;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.EncryptException;
import io.aether.crypto.KeyType;
import io.aether.crypto.PairAsymKeys;
import io.aether.crypto.PairSignKeys;
import io.aether.crypto.PairSymKeys;
import io.aether.crypto.Sign;
import io.aether.crypto.Signer;
import io.aether.utils.HexUtils;
import io.aether.utils.RU;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SodiumCryptoProvider implements CryptoProvider {
    /**
     * The constructor is private, so every engine's getCryptoProvider() returns this same object.
     */
    public static final SodiumCryptoProvider INSTANCE = new SodiumCryptoProvider();
    /**
     * crypto_kdf needs a context of exactly 8 bytes, and these eight ASCII characters encode to 8
     * bytes. Changing them changes every derived key.
     */
    private static final byte[] SODIUM_KDF_CONTEXT = "_aether_".getBytes(StandardCharsets.UTF_8);

    private final LazySodiumJava lazySodium;
    private final SodiumJava sodium;

    private SodiumCryptoProvider() {
        sodium = new SodiumJava();
        lazySodium = new LazySodiumJava(sodium);
    }

    /**
     * No length check is done here; the bytes go straight to the SodiumKey constructor.
     */
    public AKey.SignPublic createSignPublicKey(byte[] data) {
        return new SodiumKey.SignPublic(data);
    }

    public AKey.SignPrivate createSignPrivateKey(byte[] data) {
        return new SodiumKey.SignPrivate(data);
    }

    public AKey.Symmetric createSymmetricKey(byte[] bytes) {
        return new SodiumKey.Symmetric(bytes);
    }

    @Override
    public String getCryptoLibName() {
        return "SODIUM";
    }


    @Override
    public PairAsymKeys createAsymmetricKeys() {
        // Both buffers are 32 bytes, the libsodium box key size, and crypto_box_keypair fills them
        // with a new random pair.
        byte[] privateKey = new byte[KeySize.SODIUM_CURVE_PRIVATE];
        byte[] publicKey = new byte[KeySize.SODIUM_CURVE25519_PUBLIC];
        sodium.crypto_box_keypair(publicKey, privateKey);
        return new PairAsymKeys(new SodiumKey.AsymmetricPublic(publicKey), new SodiumKey.AsymmetricPrivate(privateKey));
    }

    @Override
    public AKey.Symmetric createSymmetricKey() {
        byte[] key = new byte[KeySize.SODIUM_CHACHA20POLY1305];
        // Fills the 32-byte buffer with a random key for the original ChaCha20-Poly1305 AEAD that
        // SodiumSymmetricEngine uses.
        sodium.crypto_aead_chacha20poly1305_keygen(key);
        return new SodiumKey.Symmetric(key);
    }

    @Override
    public PairSignKeys createSignKeys() {
        try {
            KeyPair keys = lazySodium.cryptoSignKeypair();
            byte[] publicKey = keys.getPublicKey().getAsBytes();
            byte[] privateKey = keys.getSecretKey().getAsBytes();
            return new PairSignKeys(
                    new SodiumKey.SignPublic(publicKey),
                    new SodiumKey.SignPrivate(privateKey)
            );
        } catch (SodiumException e) {
            // A library failure during key generation is raised as EncryptException, with the
            // original exception kept as the cause.
            throw new EncryptException("Failed to generate signing keys", e);
        }
    }

    @Override
    public Signer createSigner(PairSignKeys keys) {
        return createSigner(keys.publicKey, keys.privateKey);
    }

    @Override
    public Signer createSigner(AKey.SignPublic publicKey, AKey.SignPrivate privateKey) {
        // Both keys must come from this provider; a mixed or foreign key type is rejected before
        // any signer is built.
        if (!(publicKey instanceof SodiumKey.SignPublic && privateKey instanceof SodiumKey.SignPrivate)) {
            throw new IllegalArgumentException("Keys must be instances of SodiumKey.SignPublic and SodiumKey.SignPrivate");
        }
        return new SodiumSigner(publicKey, privateKey, lazySodium);
    }

    @Override
    public Signer createSigner(AKey.SignPublic publicKey) {
        if (!(publicKey instanceof SodiumKey.SignPublic)) {
            throw new IllegalArgumentException("Public key must be an instance of SodiumKey.SignPublic");
        }
        // Passes null as the private key, so this signer holds only the public half.
        return new SodiumSigner(publicKey, null, lazySodium);
    }

    @Override
    public CryptoEngine createSymmetricEngine(AKey.Symmetric key) {
        if (!(key instanceof SodiumKey.Symmetric)) {
            throw new IllegalArgumentException("Key must be a SodiumKey.Symmetric instance");
        }
        return new SodiumSymmetricEngine(key);
    }

    @Override
    public CryptoEngine createAsymmetricEngine(AKey.AsymmetricPublic key) {
        if (!(key instanceof SodiumKey.AsymmetricPublic)) {
            throw new IllegalArgumentException("Key must be a SodiumKey.AsymmetricPublic instance");
        }
        return new SodiumAsymmetricEngine(key);
    }

    @Override
    public CryptoEngine createAsymmetricEngine(AKey.AsymmetricPrivate privateKey, AKey.AsymmetricPublic publicKey) {
        if (!(privateKey instanceof SodiumKey.AsymmetricPrivate && publicKey instanceof SodiumKey.AsymmetricPublic)) {
            throw new IllegalArgumentException("Keys must be instances of SodiumKey.AsymmetricPrivate and SodiumKey.AsymmetricPublic");
        }
        return new SodiumAsymmetricEngine(privateKey, publicKey);
    }

    @Override
    public CryptoEngine createAsymmetricEngine(PairAsymKeys keys) {
        // The argument order is the pair's private key first, then its public key, which matches
        // the two-key overload.
        return createAsymmetricEngine(keys.getPrivateKey(), keys.getPublicKey());
    }

    @Override
    public <T extends AKey> T createKey(KeyType keyType, byte[] data) {
        AKey result;
        // Maps each key type to its SodiumKey class; any other type throws
        // UnsupportedOperationException.
        switch (keyType) {
            case SYMMETRIC -> result = new SodiumKey.Symmetric(data);
            case ASYMMETRIC_PUBLIC -> result = new SodiumKey.AsymmetricPublic(data);
            case ASYMMETRIC_PRIVATE -> result = new SodiumKey.AsymmetricPrivate(data);
            case SIGN_PUBLIC -> result = new SodiumKey.SignPublic(data);
            case SIGN_PRIVATE -> result = new SodiumKey.SignPrivate(data);
            default -> throw new UnsupportedOperationException();
        }
        return RU.cast(result);
    }

    @Override
    public <T extends AKey> T createKey(String data) {
        // Expects "SODIUM:<KeyType name>:<hex>". A string that does not split into exactly three
        // parts, or has another prefix, is rejected, and an unknown type name makes
        // KeyType.valueOf throw IllegalArgumentException.
        String[] parts = data.split(":");
        if (parts.length != 3 || !parts[0].equals(getCryptoLibName())) {
            throw new IllegalArgumentException("Invalid key string for this provider.");
        }
        KeyType keyType = KeyType.valueOf(parts[1]);
        byte[] bytes = HexUtils.hexToBytes(parts[2]);
        return createKey(keyType, bytes);
    }

    @Override
    public Sign createSign(String data) {
        // Expects "SODIUM:<hex>", which splits into exactly two parts.
        String[] parts = data.split(":");
        if (parts.length != 2 || !parts[0].equals(getCryptoLibName())) {
            throw new IllegalArgumentException("Invalid sign string for this provider.");
        }
        return new SodiumSign(HexUtils.hexToBytes(parts[1]));
    }

    @Override
    public PairSymKeys deriveSymmetricKeys(AKey.Symmetric masterKey, int serverId, int keyNumber) {
        if (!(masterKey instanceof SodiumKey.Symmetric)) {
            throw new IllegalArgumentException("Key must be a SodiumKey.Symmetric instance");
        }

        byte[] derivedKey = new byte[KeySize.SODIUM_CHACHA20POLY1305 * 2];
        // serverId fills the high 32 bits and keyNumber the low 32 bits. The mask stops a negative
        // keyNumber from sign-extending over serverId: serverId 1 with keyNumber -1 gives
        // 0x00000001FFFFFFFF, but without the mask the OR would give -1 and lose serverId.
        long subkeyId = ((long) serverId << 32) | (keyNumber & 0xFFFFFFFFL);

        // Derives one 64-byte subkey, the largest crypto_kdf allows, and splits it in half below.
        // The same master key, serverId and keyNumber always give the same pair.
        int result = sodium.crypto_kdf_derive_from_key(
                derivedKey,
                derivedKey.length,
                subkeyId,
                SODIUM_KDF_CONTEXT,
                masterKey.getData()
        );

        if (result != 0) {
            throw new RuntimeException("Sodium KDF derivation failed with error code: " + result);
        }

        // The first 32 bytes become the client-to-server key and the remaining 32 bytes the
        // server-to-client key.
        byte[] clientToServerKeyBytes = Arrays.copyOfRange(derivedKey, 0, KeySize.SODIUM_CHACHA20POLY1305);
        byte[] serverToClientKeyBytes = Arrays.copyOfRange(derivedKey, KeySize.SODIUM_CHACHA20POLY1305, derivedKey.length);

        AKey.Symmetric clientToServerKey = new SodiumKey.Symmetric(clientToServerKeyBytes);
        AKey.Symmetric serverToClientKey = new SodiumKey.Symmetric(serverToClientKeyBytes);

        return new PairSymKeys(clientToServerKey, serverToClientKey);
    }

    @Override
    public Sign createSign(byte[] data) {
        // Wraps raw signature bytes directly; unlike the string overload, no prefix is needed.
        return new SodiumSign(data);
    }
}
