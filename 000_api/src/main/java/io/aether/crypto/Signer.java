package io.aether.crypto;

/**
 * Signs with a private key and checks with the matching public key. A signer built without a
 * private key only checks.
 */
public interface Signer extends SignChecker {
    Sign sign(byte[] data);
}
