/*
 * Each leaf fixes a KeyType and the byte length of its libhydrogen role, and the shared constructor
 * rejects null or wrongly sized data, so any key object that exists has the right size. Equality
 * and hashing use the key type, provider name and bytes. Leaves that offer an engine or checker
 * find their provider through CryptoProviderFactory.
 */
package io.aether.crypto.hydrogen;

import io.aether.crypto.AKey;
import io.aether.crypto.CryptoProvider;
import io.aether.crypto.KeyType;
import io.aether.nativeLib.HydrogenLib;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

/**
 * Sized wrappers around the raw bytes of a libhydrogen key, one leaf per key role.
 */
public abstract class HydrogenKey implements AKey {
    /**
     * The 8-byte context that the secretbox and sign calls of this provider take; another context
     * gives messages and signatures that these keys do not accept.
     */
    public static final byte[] HYDROGEN_LIB_CTX = "_aether_".getBytes(StandardCharsets.US_ASCII);

    /**
     * Stored as given, not copied.
     */
    protected final byte[] data;
    protected final KeyType keyType;

    /**
     * @throws NullPointerException if data is null
     * @throws IllegalArgumentException if data.length does not match expectedSize
     */
    protected HydrogenKey(byte[] data, KeyType keyType, int expectedSize) {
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
        return HydrogenCryptoProvider.INSTANCE.getCryptoLibName();
    }

    @Override
    public CryptoProvider getCryptoProvider() {
        return HydrogenCryptoProvider.INSTANCE;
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

    public static class Symmetric extends HydrogenKey implements AKey.Symmetric {
        /** A secretbox key. */
        public Symmetric(byte[] data) {
            super(data, KeyType.SYMMETRIC, HydrogenLib.hydro_secretbox_KEYBYTES);
        }
    }

    public static class AsymmetricPublic extends HydrogenKey implements AKey.AsymmetricPublic {
        /** A kx public key that the N exchange is run against. */
        public AsymmetricPublic(byte[] data) {
            super(data, KeyType.ASYMMETRIC_PUBLIC, HydrogenLib.hydro_kx_PUBLICKEYBYTES);
        }
    }

    public static class AsymmetricPrivate extends HydrogenKey implements AKey.AsymmetricPrivate {
        public AsymmetricPrivate(byte[] data) {
            super(data, KeyType.ASYMMETRIC_PRIVATE, HydrogenLib.hydro_kx_SECRETKEYBYTES);
        }
    }

    public static class SignPublic extends HydrogenKey implements AKey.SignPublic {
        /** A signing public key. */
        public SignPublic(byte[] data) {
            super(data, KeyType.SIGN_PUBLIC, HydrogenLib.hydro_sign_PUBLICKEYBYTES);
        }
    }

    public static class SignPrivate extends HydrogenKey implements AKey.SignPrivate {
        /** A signing secret key. */
        public SignPrivate(byte[] data) {
            super(data, KeyType.SIGN_PRIVATE, HydrogenLib.hydro_sign_SECRETKEYBYTES);
        }
    }
}
