/*
 * Supplies successive counter values starting from a random point; the atomic counter lets threads
 * share one instance.
 */
package io.aether.crypto.sodium;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

public class Nonce {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final AtomicLong nonce;

    public Nonce() {
        nonce = new AtomicLong(RANDOM.nextLong());
    }

    public long incAndGet() {
        // Overflow wraps to Long.MIN_VALUE; the first call returns the random seed plus one.
        return nonce.incrementAndGet();
    }
}
