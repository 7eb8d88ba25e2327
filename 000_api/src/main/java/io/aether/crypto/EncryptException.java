package io.aether.crypto;

/**
 * Encryption or key generation failed.
 */
public class EncryptException extends RuntimeException {
    public EncryptException() {
        super();
    }

    public EncryptException(String message) {
        super(message);
    }

    public EncryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
