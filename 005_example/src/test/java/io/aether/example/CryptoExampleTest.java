/*
 * Runs CryptoExample.main with the P256_AES_GCM provider and one message, then checks the printed
 * report.
 */
package io.aether.example;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class CryptoExampleTest {

    @Test
    void runsEveryStepWithAProviderFoundByName() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // System.out is swapped for a buffer so the report can be read back, and the finally block
        // restores it even if main throws.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            CryptoExample.main(new String[]{"P256_AES_GCM", "hello there"});
        } finally {
            System.setOut(original);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("symmetric:"));
        // Splitting with limit -1 keeps trailing parts, so the part count minus one counts
        // occurrences. Two are expected: one from the symmetric round trip and one from the
        // asymmetric.
        assertEquals(2, printed.split("decrypted \"hello there\"", -1).length - 1);
        assertTrue(printed.contains("check: true, check of a changed message: false"));
        assertEquals(5, printed.split("\\(read back\\)", -1).length - 1);
    }
}
