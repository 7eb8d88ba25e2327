/*
 * Each leaf fixes a KeyType and a byte length, and the shared constructor rejects null or wrongly
 * sized data, so any key object that exists has the right size. Equality and hashing use the key
 * type, provider name and bytes. Leaves that offer an engine or checker look up their provider
 * through CryptoProviderFactory and call back into it.
 */
package io.aether.crypto.p256;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoEngine;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.CryptoProviderFactory;
import io.aether.crypto.KeyType;
import io.aether.crypto.SignChecker;

import java.util.Arrays;
import java.util.Objects;

/**
 * Sized wrappers around the raw bytes of a P-256 key: a common abstract base
 * holds the bytes and metadata while concrete leaf classes ({@code Symmetric},
 * {@code SignPublic}, {@code AsymmetricPrivate}, ...) implement the matching
 * marker interface.
 *
 * Because the base implements {@link AKey} (which exposes {@code getData()}),
 * the raw key bytes can be extracted uniformly for any of its leaves.
 */
public abstract class P256AesGcmKey implements AKey {
    /**
     * The array is stored as given, not copied, and getData returns that same array, so the key
     * shares it with whoever built it.
     */
    protected final byte[] data;
    protected final KeyType keyType;

    /**
     * Creates a new key instance.
     * @param data the raw key material
     * @param keyType the category of key (symmetric, public, private, etc.)
     * @param expectedSize the required number of bytes for this key type
     * @throws NullPointerException if data is null
     * @throws IllegalArgumentException if data.length does not match expectedSize
     */
    protected P256AesGcmKey(byte[] data, KeyType keyType, int expectedSize) {
        if (data == null) throw new NullPointerException("Key data cannot be null");
        // For example, a 31-byte array for a Symmetric key fails here with "Invalid SYMMETRIC key
        // size: 31".
        if (data.length != expectedSize)
            throw new IllegalArgumentException("Invalid " + keyType + " key size: " + data.length);

        this.data = data;
        this.keyType = keyType;
    }

    /** {@inheritDoc} */
    @Override
    public byte[] getData() {
        return data;
    }

    /** {@inheritDoc} */
    @Override
    public KeyType getKeyType() {
        return keyType;
    }

    /** {@inheritDoc} */
    @Override
    public String getProviderName() {
        return P256AesGcmCryptoProvider.NAME;
    }

    /** {@inheritDoc} */
    @Override
    public CryptoProvider getCryptoProvider() {
        return P256AesGcmCryptoProvider.INSTANCE;
    }

    /** @return the size of the key data in bytes */
    public int size() {
        return data.length;
    }

    /** Returns a string representation of this key. */
    @Override
    public String toString() {
        return keyToString();
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        // Any AKey is accepted, not only this class, so a key from another implementation with the
        // same type, provider name and bytes counts as equal.
        if (!(o instanceof AKey akey)) return false;
        return this.keyType == akey.getKeyType()
            && this.getProviderName().equals(akey.getProviderName())
            && Arrays.equals(this.data, akey.getData());
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // The hash is built from the same three values as equals, so equal keys get equal hash
        // codes.
        return Objects.hash(keyType, getProviderName(), Arrays.hashCode(data));
    }

    // ------------------------------------------------------------------
    // Concrete leaves, one per key role
    // ------------------------------------------------------------------

    public static class Symmetric extends P256AesGcmKey implements AKey.Symmetric {
        /** Symmetric keys wrap a 32-byte AES-GCM key. */
        public Symmetric(byte[] data) {
            // 32 bytes is the length createSymmetricKey generates and deriveSymmetricKeys splits
            // out.
            super(data, KeyType.SYMMETRIC, 32);
        }

        @Override
        public CryptoEngine toCryptoEngine() {
            // CryptoProviderFactory finds the provider for this key, which then builds a symmetric
            // engine around it.
            return CryptoProviderFactory.getProvider(this).createSymmetricEngine(this);
        }
    }

    public static class AsymmetricPublic extends P256AesGcmKey implements AKey.AsymmetricPublic {
        /** The public key is 64 bytes, shared openly with peers. */
        public AsymmetricPublic(byte[] data) {
            super(data, KeyType.ASYMMETRIC_PUBLIC, 64);
        }

        @Override
        public CryptoEngine toCryptoEngine() {
            // An engine built from a public key alone can encrypt but not decrypt.
            return CryptoProviderFactory.getProvider(this).createAsymmetricEngine(this);
        }
    }

    public static class AsymmetricPrivate extends P256AesGcmKey implements AKey.AsymmetricPrivate {
        /** The private key is 32 bytes and is required to decrypt asymmetric payloads. */
        public AsymmetricPrivate(byte[] data) {
            super(data, KeyType.ASYMMETRIC_PRIVATE, 32);
        }
    }

    public static class SignPublic extends P256AesGcmKey implements AKey.SignPublic {
        /** The public key is 64 bytes and is used to verify signatures. */
        public SignPublic(byte[] data) {
            super(data, KeyType.SIGN_PUBLIC, 64);
        }

        @Override
        public SignChecker toSignChecker() {
            // With this provider the result is a verify-only signer: it holds no private key, so
            // sign throws.
            return CryptoProviderFactory.getProvider(this).createSigner(this);
        }
    }

    public static class SignPrivate extends P256AesGcmKey implements AKey.SignPrivate {
        /** The private key is 32 bytes and is used to produce signatures. */
        public SignPrivate(byte[] data) {
            super(data, KeyType.SIGN_PRIVATE, 32);
        }
    }
}
