/*
 * Creates libsodium-backed keys, signers, signatures and encryption engines, and also derives
 * session key pairs and keyed hashes, behind the CryptoProvider interface. Factory methods that
 * take AKey arguments accept only the Sodium key classes and throw IllegalArgumentException for
 * any other implementation, so keys from another provider can't reach these engines. Text forms of
 * keys and signatures are colon-separated strings led by the name getCryptoLibName returns. A
 * single shared instance is exposed through INSTANCE, which both engine classes hand back from
 * getCryptoProvider.
 */
package io.aether.crypto.sodium;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.KeyType;
import io.aether.crypto.PairAsymKeys;
import io.aether.crypto.PairSignKeys;
import io.aether.crypto.PairSymKeys;
import io.aether.crypto.Sign;
import io.aether.crypto.Signer;
import io.aether.nativeLib.SodiumLib;
import io.aether.utils.HexUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Crypto provider implementation based on libsodium.
 * Wraps {@link SodiumLib} bindings to create keys, sign/verify, and encryption engines.
 * Uses XSalsa20-Poly1305 for symmetric encryption and
 * Curve25519 + XSalsa20-Poly1305 (crypto_box) for asymmetric encryption.
 * Uses Ed25519 for signatures.
 */
public class SodiumCryptoProvider implements CryptoProvider {
    /** Size of symmetric key (32 bytes). */
    private static final int CRYPTO_SECRETBOX_KEYBYTES = 32;
    /** Size of public key (32 bytes). */
    private static final int CRYPTO_BOX_PUBLICKEYBYTES = 32;
    /** Size of secret key (32 bytes). */
    private static final int CRYPTO_BOX_SECRETKEYBYTES = 32;
    /** Size of public signing key (32 bytes). */
    private static final int CRYPTO_SIGN_PUBLICKEYBYTES = 32;
    /** Size of secret signing key (64 bytes). */
    private static final int CRYPTO_SIGN_SECRETKEYBYTES = 64;

    /** Global singleton instance of this provider. */
    public final static SodiumCryptoProvider INSTANCE = new SodiumCryptoProvider();

    /**
     * Private so that INSTANCE remains the only instance.
     */
    private SodiumCryptoProvider() {
    }

    /** Creates public signing key from raw data. */
    @Override
    public AKey.SignPublic createSignPublicKey(byte[] data) {
        return new SodiumKey.SignPublic(data);
    }

    /** Creates private signing key from raw data. */
    @Override
    public AKey.SignPrivate createSignPrivateKey(byte[] data) {
        return new SodiumKey.SignPrivate(data);
    }

    /** Creates symmetric key from raw data. */
    @Override
    public AKey.Symmetric createSymmetricKey(byte[] data) {
        return new SodiumKey.Symmetric(data);
    }

    @Override
    public String getCryptoLibName() {
        return "SODIUM";
    }

    /**
     * Generates a pair of asymmetric encryption keys using
     * {@link SodiumLib#crypto_box_keypair}.
     *
     * @return pair of asymmetric keys
     */
    @Override
    public PairAsymKeys createAsymmetricKeys() {
        SodiumLib.crypto_box_keypair keys = new SodiumLib.crypto_box_keypair();
        // The native call fills the pk and sk fields of the holder, which are then wrapped;
        // PairAsymKeys receives the public key first.
        SodiumLib.crypto_box_keypair(keys);
        SodiumKey.AsymmetricPublic publicKey = new SodiumKey.AsymmetricPublic(keys.pk);
        SodiumKey.AsymmetricPrivate privateKey = new SodiumKey.AsymmetricPrivate(keys.sk);
        return new PairAsymKeys(publicKey, privateKey);
    }

    /**
     * Generates a random symmetric encryption key using
     * {@link SodiumLib#crypto_secretbox_keygen}.
     *
     * @return new symmetric encryption key
     */
    @Override
    public AKey.Symmetric createSymmetricKey() {
        byte[] key = new byte[CRYPTO_SECRETBOX_KEYBYTES];
        SodiumLib.crypto_secretbox_keygen(key);
        return new SodiumKey.Symmetric(key);
    }

    @Override
    public PairSignKeys createSignKeys() {
        SodiumLib.crypto_sign_keypair keys = new SodiumLib.crypto_sign_keypair();
        // Produces a signing pair whose secret key is 64 bytes, per CRYPTO_SIGN_SECRETKEYBYTES,
        // returned public key first like createAsymmetricKeys.
        SodiumLib.crypto_sign_keypair(keys);
        SodiumKey.SignPublic publicKey = new SodiumKey.SignPublic(keys.pk);
        SodiumKey.SignPrivate privateKey = new SodiumKey.SignPrivate(keys.sk);
        return new PairSignKeys(publicKey, privateKey);
    }

    @Override
    public Signer createSigner(PairSignKeys keys) {
        return createSigner(keys.publicKey, keys.privateKey);
    }

    @Override
    public Signer createSigner(AKey.SignPublic publicKey, AKey.SignPrivate privateKey) {
        // The pattern variables are bound only when both checks pass, so a mismatch in either key
        // falls to the exception.
        if (publicKey instanceof SodiumKey.SignPublic pk && privateKey instanceof SodiumKey.SignPrivate sk) {
            return new SodiumSigner(pk, sk);
        } else {
            throw new IllegalArgumentException("Keys must be instances of SodiumKey.SignPublic and SodiumKey.SignPrivate");
        }
    }

    @Override
    public Signer createSigner(AKey.SignPublic publicKey) {
        if (publicKey instanceof SodiumKey.SignPublic pk) {
            // Passes null as the private key, so the resulting signer holds only the public key.
            return new SodiumSigner(pk, null);
        } else {
            throw new IllegalArgumentException("Public key must be an instance of SodiumKey.SignPublic");
        }
    }

    @Override
    public CryptoEngine createSymmetricEngine(AKey.Symmetric key) {
        if (key instanceof SodiumKey.Symmetric k) {
            return new SodiumSymmetricEngine(k);
        } else {
            throw new IllegalArgumentException("Key must be a SodiumKey.Symmetric instance");
        }
    }

    @Override
    public CryptoEngine createAsymmetricEngine(AKey.AsymmetricPublic key) {
        if (key instanceof SodiumKey.AsymmetricPublic k) {
            return new SodiumAsymmetricEngine(k);
        }else {
            throw new IllegalArgumentException("Key must be a SodiumKey.AsymmetricPublic instance");
        }
    }

    @Override
    public CryptoEngine createAsymmetricEngine(AKey.AsymmetricPrivate privateKey, AKey.AsymmetricPublic publicKey) {
        if (privateKey instanceof SodiumKey.AsymmetricPrivate pk && publicKey instanceof SodiumKey.AsymmetricPublic pubKey) {
            return new SodiumAsymmetricEngine(pk, pubKey);
        } else {
            throw new IllegalArgumentException("Keys must be instances of SodiumKey.AsymmetricPrivate and SodiumKey.AsymmetricPublic");
        }
    }

    @Override
    public CryptoEngine createAsymmetricEngine(PairAsymKeys keys) {
        // Delegates so the same type checks apply to keys taken from a pair.
        return createAsymmetricEngine(keys.getPrivateKey(), keys.getPublicKey());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends AKey> T createKey(KeyType keyType, byte[] data) {
        // Each branch builds the Sodium key class for the requested type. The cast to T is
        // unchecked, so a caller asking for the wrong T gets a ClassCastException at its own
        // assignment rather than here.
        return (T) switch (keyType) {
            case SYMMETRIC -> new SodiumKey.Symmetric(data);
            case ASYMMETRIC_PUBLIC -> new SodiumKey.AsymmetricPublic(data);
            case ASYMMETRIC_PRIVATE -> new SodiumKey.AsymmetricPrivate(data);
            case SIGN_PUBLIC -> new SodiumKey.SignPublic(data);
            case SIGN_PRIVATE -> new SodiumKey.SignPrivate(data);
        };
    }

    @Override
    public <T extends AKey> T createKey(String data) {
        // The expected form is SODIUM:<KeyType name>:<hex bytes>. split drops trailing empty
        // strings, so a string ending right after the type, such as SODIUM:SYMMETRIC:, yields two
        // parts and is rejected; an unknown type name makes KeyType.valueOf throw
        // IllegalArgumentException.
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
        // The expected form is SODIUM:<hex signature bytes>; an extra colon yields more than two
        // parts and is rejected.
        String[] parts = data.split(":");
        if (parts.length != 2 || !parts[0].equals(getCryptoLibName())) {
            throw new IllegalArgumentException("Invalid sign string for this provider.");
        }
        return new SodiumSign(HexUtils.hexToBytes(parts[1]));
    }

    @Override
    public Sign createSign(byte[] data) {
        return new SodiumSign(data);
    }

    /** Context string for crypto_kdf. Must be exactly 8 bytes for Sodium. */
    private static final byte[] KDF_CONTEXT = "_aether_".getBytes(StandardCharsets.UTF_8);

    @Override
    public PairSymKeys deriveSymmetricKeys(AKey.Symmetric masterKey, int serverId, int keyNumber) {
        if (!(masterKey instanceof SodiumKey.Symmetric)) {
            throw new IllegalArgumentException("Key must be a SodiumKey.Symmetric instance");
        }
        if (masterKey.getData().length != CRYPTO_SECRETBOX_KEYBYTES) {
            throw new IllegalArgumentException("Master key must be exactly " + CRYPTO_SECRETBOX_KEYBYTES + " bytes");
        }

        // Asks the KDF for 64 bytes, enough for two 32-byte secretbox keys from one derivation.
        byte[] derivedKey = new byte[CRYPTO_SECRETBOX_KEYBYTES * 2];
        // Packs serverId into the high 32 bits and keyNumber into the low 32. The mask stops a
        // negative keyNumber from sign-extending over serverId. For example, serverId 1 and
        // keyNumber 2 give 0x0000000100000002, and keyNumber -1 gives 0x00000001FFFFFFFF, so each
        // distinct pair maps to a distinct subkey id.
        long subkeyId = ((long) serverId << 32) | (keyNumber & 0xFFFFFFFFL);

        int result = SodiumLib.crypto_kdf_derive_from_key(derivedKey, subkeyId, KDF_CONTEXT, masterKey.getData());
        if (result != 0) {
            throw new IllegalStateException("Sodium KDF derivation failed with error code: " + result);
        }

        // The first half becomes the client-to-server key and the second the server-to-client key.
        // Both ends must derive with the same master key, serverId and keyNumber and split in this
        // order to agree.
        byte[] clientToServer = Arrays.copyOfRange(derivedKey, 0, CRYPTO_SECRETBOX_KEYBYTES);
        byte[] serverToClient = Arrays.copyOfRange(derivedKey, CRYPTO_SECRETBOX_KEYBYTES, derivedKey.length);

        return new PairSymKeys(
                new SodiumKey.Symmetric(clientToServer),
                new SodiumKey.Symmetric(serverToClient)
        );
    }

    /**
     * Fixed key for the keyed BLAKE2b hash, so results differ from an unkeyed hash of the same
     * input.
     */
    private static final byte[] HASH_KEY = "AETHER_PEER_LOGIN_HASH_KEY_V1".getBytes(StandardCharsets.US_ASCII);

    @Override
    public byte[] hash(byte[] data, int outLen) {
        // Null is hashed as empty input rather than rejected.
        if (data == null) {
            data = new byte[0];
        }
        // Matches crypto_generichash's allowed output range of 16 to 64 bytes.
        if (outLen < 16 || outLen > 64) {
            throw new IllegalArgumentException("outLen must be in 16..64 for SODIUM, got " + outLen);
        }
        byte[] out = new byte[outLen];
        int result = SodiumLib.crypto_generichash(out, data, HASH_KEY);
        if (result != 0) {
            throw new IllegalStateException("Sodium hash failed with code " + result);
        }
        return out;
    }
}
