package io.aether.crypto;

/**
 * Decryption failed: a wrong key, or data that was changed or cut.
 */
public class DecryptException extends RuntimeException {
    public DecryptException() {
        super();
    }

    public DecryptException(String message) {
        super(message);
    }
}
