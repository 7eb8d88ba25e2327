package io.aether.crypto.hydrogen;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.KeyType;
import io.aether.crypto.PairAsymKeys;
import io.aether.crypto.PairSignKeys;
import io.aether.crypto.Sign;
import io.aether.crypto.Signer;
import io.aether.nativeLib.HydrogenLib;
import io.aether.utils.HexUtils;
import io.aether.utils.RU;

/**
 * HydrogenCryptoProvider: The entry point and factory for the Hydrogen cryptographic library integration.
 * This class centralizes the creation of all crypto objects for the Hydrogen provider,
 * serving as both the CryptoProvider and the primary Facade for its services.
 */
public class HydrogenCryptoProvider implements CryptoProvider {

    // Singleton instance, as this is a stateless factory.
    public static final HydrogenCryptoProvider INSTANCE = new HydrogenCryptoProvider();

    // Private constructor. Use the INSTANCE constant.
    private HydrogenCryptoProvider() {
    }

    /**
     * Creates a public signing key from a byte array.
     *
     * @param data The byte array representing the public signing key.
     * @return An AKey.SignPublic object.
     */
    public AKey.SignPublic createSignPublicKey(byte[] data) {
        return new HydrogenKey.SignPublic(data);
    }

    /**
     * Creates a private signing key from a byte array.
     *
     * @param data The byte array representing the private signing key.
     * @return An AKey.SignPrivate object.
     */
    public AKey.SignPrivate createSignPrivateKey(byte[] data) {
        return new HydrogenKey.SignPrivate(data);
    }

    /**
     * Gets the name of this cryptographic library.
     *
     * @return The string "HYDROGEN".
     */
    public String getCryptoLibName() {
        return "HYDROGEN";
    }

    /**
     * Creates a Symmetric key from a byte array.
     *
     * @param bytes The byte array representing the key.
     * @return An AKey.Symmetric object.
     */
    public AKey.Symmetric createSymmetricKey(final byte[] bytes) {
        return new HydrogenKey.Symmetric(bytes);
    }

    /**
     * Creates a new set of asymmetric keys (public and private) for encryption.
     *
     * @return A PairAsymKeys containing the new keys.
     */
    public PairAsymKeys createAsymmetricKeys() {
        // keygen fills pk and sk in place; both are then wrapped without further checks.
        final HydrogenLib.hydro_kx_keypair keys = new HydrogenLib.hydro_kx_keypair();
        HydrogenLib.hydro_kx_keygen(keys);
        return new PairAsymKeys(new HydrogenKey.AsymmetricPublic(keys.pk), new HydrogenKey.AsymmetricPrivate(keys.sk));
    }

    /**
     * Creates a new symmetric key for encryption.
     *
     * @return A new AKey.Symmetric containing the key.
     */
    public AKey.Symmetric createSymmetricKey() {
        // Secretbox keys are 32 bytes; hydro_secretbox_keygen fills the buffer with random bytes.
        final byte[] key = new byte[HydrogenLib.hydro_secretbox_KEYBYTES];
        HydrogenLib.hydro_secretbox_keygen(key);
        return new HydrogenKey.Symmetric(key);
    }

    /**
     * Creates a new set of signing keys (public and private).
     *
     * @return A PairSignKeys containing the new keys.
     */
    public PairSignKeys createSignKeys() {
        final HydrogenLib.hydro_sign_keypair keys = new HydrogenLib.hydro_sign_keypair();
        HydrogenLib.hydro_sign_keygen(keys);
        return new PairSignKeys(new HydrogenKey.SignPublic(keys.pk), new HydrogenKey.SignPrivate(keys.sk));
    }

    /**
     * Creates a Signer from a pair of signing keys.
     *
     * @param keys The PairSignKeys containing the keys.
     * @return A Signer object.
     */
    public Signer createSigner(final PairSignKeys keys) {
        return createSigner(keys.publicKey, keys.privateKey);
    }

    /**
     * Creates a Signer from a public and a private key. This signer can sign and verify.
     *
     * @param publicKey  The public signing key.
     * @param privateKey The private signing key.
     * @return A Signer object.
     */
    public Signer createSigner(final AKey.SignPublic publicKey, final AKey.SignPrivate privateKey) {
        // Both keys must be Hydrogen types; a key from another provider is rejected rather than
        // read as raw bytes.
        if (publicKey instanceof HydrogenKey.SignPublic && privateKey instanceof HydrogenKey.SignPrivate) {
            return new HydrogenSigner(publicKey, privateKey);
        }
        throw new IllegalArgumentException(
            "Keys must be instances of HydrogenKey.SignPublic and HydrogenKey.SignPrivate");
    }

    /**
     * Creates a Signer from a public key. This signer can only be used to verify.
     *
     * @param publicKey The public signing key.
     * @return A Signer object.
     */
    @Override
    public Signer createSigner(final AKey.SignPublic publicKey) {
        if (!(publicKey instanceof HydrogenKey.SignPublic)) {
            throw new IllegalArgumentException("Public key must be an instance of HydrogenKey.SignPublic");
        }
        // A null private key leaves this signer able only to verify.
        return new HydrogenSigner(publicKey, null);
    }

    /**
     * Creates a CryptoEngine for symmetric encryption and decryption.
     *
     * @param key The Symmetric key to use for the engine.
     * @return A CryptoEngine object configured for symmetric encryption.
     */
    @Override
    public CryptoEngine createSymmetricEngine(final AKey.Symmetric key) {
        // Engines are bound to this provider's key class, so foreign keys fail here instead of
        // inside the native call.
        if (!(key instanceof HydrogenKey.Symmetric)) {
            throw new IllegalArgumentException("Key must be a HydrogenKey.Symmetric instance");
        }
        return new HydrogenSymmetricEngine(key);
    }

    /**
     * Creates a CryptoEngine for asymmetric encryption. This engine can only be used for encryption.
     *
     * @param key The public key to use for the engine.
     * @return A CryptoEngine object configured for public key encryption.
     */
    @Override
    public CryptoEngine createAsymmetricEngine(final AKey.AsymmetricPublic key) {
        // The returned engine has no private key, so its decrypt throws
        // UnsupportedOperationException.
        if (!(key instanceof HydrogenKey.AsymmetricPublic)) {
            throw new IllegalArgumentException("Key must be a HydrogenKey.AsymmetricPublic instance");
        }
        return new HydrogenAsymmetricEngine(key);
    }

    /**
     * Creates a CryptoEngine for asymmetric decryption. This engine can also be used for encryption
     * because it holds both the private and public keys.
     *
     * @param privateKey The private key to use for decryption.
     * @param publicKey  The public key to use for encryption.
     * @return A CryptoEngine object configured for private key decryption.
     */
    public CryptoEngine createAsymmetricEngine(final AKey.AsymmetricPrivate privateKey, final AKey.AsymmetricPublic publicKey) {
        // Only this overload yields an engine that can decrypt; both keys must come from this
        // provider.
        if (privateKey instanceof HydrogenKey.AsymmetricPrivate && publicKey instanceof HydrogenKey.AsymmetricPublic) {
            return new HydrogenAsymmetricEngine(privateKey, publicKey);
        }
        throw new IllegalArgumentException(
            "Keys must be instances of HydrogenKey.AsymmetricPrivate and HydrogenKey.AsymmetricPublic");
    }

    /**
     * Creates a CryptoEngine from a PairAsymKeys object.
     *
     * @param keys The PairAsymKeys containing the keys.
     * @return A CryptoEngine object configured with the keys.
     */
    public CryptoEngine createAsymmetricEngine(final PairAsymKeys keys) {
        // Delegates so that the same key type checks apply to a pair.
        return createAsymmetricEngine(keys.getPrivateKey(), keys.getPublicKey());
    }

    /**
     * Recreates a key object from its raw binary data.
     *
     * @param keyType The type of the key to create.
     * @param data    The raw key data as a byte array.
     * @return The strongly-typed key object.
     */
    public <T extends AKey> T createKey(final KeyType keyType, final byte[] data) {
        // Each key type maps to exactly one Hydrogen key class; data is passed on as given, with
        // no length check here.
        final HydrogenKey key;
        switch (keyType) {
            case SYMMETRIC:
                key = new HydrogenKey.Symmetric(data);
                break;
            case ASYMMETRIC_PUBLIC:
                key = new HydrogenKey.AsymmetricPublic(data);
                break;
            case ASYMMETRIC_PRIVATE:
                key = new HydrogenKey.AsymmetricPrivate(data);
                break;
            case SIGN_PUBLIC:
                key = new HydrogenKey.SignPublic(data);
                break;
            case SIGN_PRIVATE:
                key = new HydrogenKey.SignPrivate(data);
                break;
            default:
                // Reached only for a KeyType with no Hydrogen mapping.
                throw new UnsupportedOperationException();
        }
        // The cast is unchecked, so a caller asking for the wrong key type gets a
        // ClassCastException at the call site.
        return RU.cast(key);
    }

    /**
     * Recreates a key object from its string representation.
     *
     * @param data The string representation of the key.
     * @return The strongly-typed key object.
     */
    public <T extends AKey> T createKey(String data) {
        // Expected format is "HYDROGEN:<KeyType name>:<hex>", exactly three colon-separated parts
        // with the library name first.
        final String[] parts = data.split(":");
        if (parts.length != 3 || !parts[0].equals(getCryptoLibName())) {
            throw new IllegalArgumentException("Invalid key string for this provider.");
        }

        // valueOf throws IllegalArgumentException for an unknown type name, and the name must
        // match case exactly.
        final KeyType keyType = KeyType.valueOf(parts[1]);
        final byte[]  bytes   = HexUtils.hexToBytes(parts[2]);

        return createKey(keyType, bytes);
    }

    /**
     * Recreates a Sign object from its string representation.
     *
     * @param data The string representation of the Sign object.
     * @return The reconstructed Sign object.
     */
    public Sign createSign(String data) {
        // Expected format is "HYDROGEN:<hex>"; any other part count or prefix is rejected.
        final String[] parts = data.split(":");
        if (parts.length != 2 || !parts[0].equals(getCryptoLibName())) {
            throw new IllegalArgumentException("Invalid sign string for this provider.");
        }
        return new HydrogenSign(HexUtils.hexToBytes(parts[1]));
    }

    /**
     * Recreates a Sign object from its byte array representation.
     *
     * @param data The byte array representation of the Sign object.
     * @return The reconstructed Sign object.
     */
    public Sign createSign(byte[] data) {
        return new HydrogenSign(data);
    }

}
