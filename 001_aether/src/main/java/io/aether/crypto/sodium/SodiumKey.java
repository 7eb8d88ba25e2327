/*
 * Each leaf fixes a KeyType and the byte length of its libsodium role, and the shared constructor
 * rejects null or wrongly sized data, so any key object that exists has the right size. Equality
 * and hashing use the key type, provider name and bytes. Leaves that offer an engine or checker
 * find their provider through CryptoProviderFactory.
 */
package io.aether.crypto.sodium;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.KeyType;
import io.aether.nativeLib.SodiumLib;

import java.util.Arrays;
import java.util.Objects;

/**
 * Sized wrappers around the raw bytes of a libsodium key, one leaf per key role.
 */
public abstract class SodiumKey implements AKey {
    /**
     * Stored as given, not copied.
     */
    protected final byte[] data;
    protected final KeyType keyType;

    /**
     * @throws NullPointerException if data is null
     * @throws IllegalArgumentException if data.length does not match expectedSize
     */
    protected SodiumKey(byte[] data, KeyType keyType, int expectedSize) {
        if (data == null) throw new NullPointerException("Key data cannot be null");
        if (data.length != expectedSize)
            throw new IllegalArgumentException("Invalid " + keyType + " key size: " + data.length);

        this.data = data;
        this.keyType = keyType;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public KeyType getKeyType() {
        return keyType;
    }

    @Override
    public String getProviderName() {
        return SodiumCryptoProvider.INSTANCE.getCryptoLibName();
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return SodiumCryptoProvider.INSTANCE;
    }

    @Override
    public String toString() {
        return keyToString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AKey akey)) return false;
        return this.keyType == akey.getKeyType()
            && this.getProviderName().equals(akey.getProviderName())
            && Arrays.equals(this.data, akey.getData());
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyType, getProviderName(), Arrays.hashCode(data));
    }

    public static class Symmetric extends SodiumKey implements AKey.Symmetric {
        /** An XSalsa20-Poly1305 secretbox key. */
        public Symmetric(byte[] data) {
            super(data, KeyType.SYMMETRIC, SodiumLib.crypto_secretbox_KEYBYTES);
        }
    }

    public static class AsymmetricPublic extends SodiumKey implements AKey.AsymmetricPublic {
        /** A Curve25519 public key for crypto_box. */
        public AsymmetricPublic(byte[] data) {
            super(data, KeyType.ASYMMETRIC_PUBLIC, SodiumLib.crypto_box_PUBLICKEYBYTES);
        }
    }

    public static class AsymmetricPrivate extends SodiumKey implements AKey.AsymmetricPrivate {
        public AsymmetricPrivate(byte[] data) {
            super(data, KeyType.ASYMMETRIC_PRIVATE, SodiumLib.crypto_box_SECRETKEYBYTES);
        }
    }

    public static class SignPublic extends SodiumKey implements AKey.SignPublic {
        /** An Ed25519 public key. */
        public SignPublic(byte[] data) {
            super(data, KeyType.SIGN_PUBLIC, SodiumLib.crypto_sign_PUBLICKEYBYTES);
        }
    }

    public static class SignPrivate extends SodiumKey implements AKey.SignPrivate {
        /** An Ed25519 secret key: the seed followed by the public key. */
        public SignPrivate(byte[] data) {
            super(data, KeyType.SIGN_PRIVATE, SodiumLib.crypto_sign_SECRETKEYBYTES);
        }
    }
}
