package io.aether.crypto;

/**
 * The role of a key; its name is the middle part of a key's text form.
 */
public enum KeyType {
    SYMMETRIC,
    ASYMMETRIC_PUBLIC,
    ASYMMETRIC_PRIVATE,
    SIGN_PUBLIC,
    SIGN_PRIVATE
}
