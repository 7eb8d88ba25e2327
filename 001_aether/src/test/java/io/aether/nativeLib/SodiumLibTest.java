package io.aether.nativeLib;

import io.aether.utils.HexUtils;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class SodiumLibTest {
    private static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);
    /** BLAKE2b-512 of "abc", RFC 7693 Appendix A. */
    private static final String ABC_BLAKE2B_512 = "ba80a53f981c4d0d6a2797b69f12f6e94c212f14685ac4b74b12bb6fdbffa2d1"
            + "7d87c5392aab792dc252d5de4533cc9518d38aa8dbf1925ab92386edd4009923";

    @Test
    void combinedSignOpens() {
        SodiumLib.crypto_sign_keypair keys = new SodiumLib.crypto_sign_keypair();
        assertEquals(0, SodiumLib.crypto_sign_keypair(keys));
        byte[] signed = new byte[ABC.length + SodiumLib.crypto_sign_BYTES];
        assertEquals(0, SodiumLib.crypto_sign(signed, ABC, keys.sk));
        byte[] opened = new byte[ABC.length];
        assertEquals(0, SodiumLib.crypto_sign_open(opened, signed, keys.pk));
        assertArrayEquals(ABC, opened);
        signed[signed.length - 1] ^= 1;
        assertEquals(-1, SodiumLib.crypto_sign_open(opened, signed, keys.pk));
    }

    @Test
    void blake2bOneCallAndStreamed() {
        byte[] one = new byte[64];
        assertEquals(0, SodiumLib.crypto_generichash(one, ABC, new byte[0]));
        assertEquals(ABC_BLAKE2B_512, HexUtils.toHexString(one));

        byte[] data = new byte[1000];
        Arrays.fill(data, (byte) 7);
        byte[] key = new byte[32];
        byte[] expected = new byte[40];
        SodiumLib.crypto_generichash(expected, data, key);
        SodiumLib.crypto_generichash_state state = new SodiumLib.crypto_generichash_state();
        assertEquals(0, SodiumLib.crypto_generichash_init(state, key, key.length, expected.length));
        assertEquals(0, SodiumLib.crypto_generichash_update(state, Arrays.copyOf(data, 300), 300));
        assertEquals(0, SodiumLib.crypto_generichash_update(state, Arrays.copyOfRange(data, 300, 1000), 700));
        byte[] streamed = new byte[expected.length];
        assertEquals(0, SodiumLib.crypto_generichash_final(state, streamed, streamed.length));
        assertArrayEquals(expected, streamed);
    }

    @Test
    void authTagChecks() {
        byte[] key = new byte[SodiumLib.crypto_auth_KEYBYTES];
        assertEquals(0, SodiumLib.crypto_auth_keygen(key));
        assertFalse(Arrays.equals(new byte[key.length], key));
        byte[] tag = new byte[SodiumLib.crypto_auth_BYTES];
        assertEquals(0, SodiumLib.crypto_auth(tag, ABC, key));
        assertEquals(0, SodiumLib.crypto_auth_verify(tag, ABC, key));
        assertEquals(-1, SodiumLib.crypto_auth_verify(tag, "abd".getBytes(StandardCharsets.US_ASCII), key));
    }

    @Test
    void hexBothWays() {
        byte[] bin = {0x01, (byte) 0xab, (byte) 0xff};
        byte[] hex = new byte[2 * bin.length + 1];
        assertSame(hex, SodiumLib.sodium_bin2hex(hex, bin));
        assertEquals("01abff", new String(hex, 0, 6, StandardCharsets.US_ASCII));
        assertEquals(0, hex[6]);

        byte[] back = new byte[bin.length];
        long[] length = new long[1];
        assertEquals(0, SodiumLib.sodium_hex2bin(back, hex, 6, "", length, ""));
        assertEquals(3, length[0]);
        assertArrayEquals(bin, back);
        assertEquals(-1, SodiumLib.sodium_hex2bin(new byte[1], hex, 6, "", length, ""));
    }
}
