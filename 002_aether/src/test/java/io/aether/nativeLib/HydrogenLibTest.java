/*
 * Calls HydrogenLib's native bindings directly, one test per group: secretbox with probes, keyed
 * hashing in one call and streamed, the N, KK, XX and NK key exchanges, key derivation, one-call
 * and streamed signatures, and password hashing with stored records. Most checks first expect 0 on
 * a success path, then change a single input and expect -1 or a different output. That input is a
 * key, context, message id, password, peer keypair or one flipped byte. The helpers build fresh
 * exchange states and keypairs and copy hash states, so a failing step can run on a copy without
 * spoiling the state that a later successful step needs.
 */
package io.aether.nativeLib;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs each group of HydrogenLib's calls on the libhydrogen stand-in from stubs/.
 */
class HydrogenLibTest {
    /**
     * Each context is 8 ASCII bytes. The alternate context "ctx_othr" has the same length, so the
     * failures it causes come from its content and not its size.
     */
    private static final byte[] CTX = bytes("ctx_test");
    private static final byte[] MSG = bytes("the message");

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Inverts the lowest bit of one byte in a copy, leaving the original intact for the success
     * case that follows.
     */
    private static byte[] flipped(byte[] data, int index) {
        byte[] copy = data.clone();
        copy[index] ^= 1;
        return copy;
    }

    /**
     * Builds an empty ephemeral keypair and hash state for a handshake call to fill in.
     */
    private static HydrogenLib.hydro_kx_state kxState() {
        return new HydrogenLib.hydro_kx_state(new HydrogenLib.hydro_kx_keypair(), new HydrogenLib.hydro_hash_state());
    }

    private static HydrogenLib.hydro_kx_keypair kxKeys() {
        HydrogenLib.hydro_kx_keypair kp = new HydrogenLib.hydro_kx_keypair();
        HydrogenLib.hydro_kx_keygen(kp);
        return kp;
    }

    /**
     * Two session keypairs match when each side's tx equals the other's rx. Checking tx against rx
     * rules out a pair of equal keys.
     */
    private static void assertPaired(HydrogenLib.hydro_kx_session_keypair a, HydrogenLib.hydro_kx_session_keypair b) {
        assertArrayEquals(a.tx, b.rx);
        assertArrayEquals(a.rx, b.tx);
        assertFalse(Arrays.equals(a.tx, a.rx));
    }

    @Test
    void secretboxBindsKeyMsgIdAndContext() {
        byte[] key = new byte[32];
        HydrogenLib.hydro_secretbox_keygen(key);
        // The ciphertext is the message plus hydro_secretbox_HEADERBYTES. Message id 7 and CTX are
        // bound into it, so id 8, another context, a different key or a flipped last byte must
        // each give -1.
        byte[] c = new byte[MSG.length + HydrogenLib.hydro_secretbox_HEADERBYTES];
        assertEquals(0, HydrogenLib.hydro_secretbox_encrypt(c, MSG, 7, CTX, key));
        byte[] m = new byte[MSG.length];
        assertEquals(0, HydrogenLib.hydro_secretbox_decrypt(m, c, 7, CTX, key));
        assertArrayEquals(MSG, m);
        assertEquals(-1, HydrogenLib.hydro_secretbox_decrypt(m, c, 8, CTX, key));
        assertEquals(-1, HydrogenLib.hydro_secretbox_decrypt(m, c, 7, bytes("ctx_othr"), key));
        assertEquals(-1, HydrogenLib.hydro_secretbox_decrypt(m, c, 7, CTX, new byte[32]));
        assertEquals(-1, HydrogenLib.hydro_secretbox_decrypt(m, flipped(c, c.length - 1), 7, CTX, key));

        // The probe is checked against the ciphertext, context and key without decrypting.
        // Changing any one of these makes verification fail.
        byte[] probe = new byte[HydrogenLib.hydro_secretbox_PROBEBYTES];
        assertEquals(0, HydrogenLib.hydro_secretbox_probe_create(probe, c, CTX, key));
        assertEquals(0, HydrogenLib.hydro_secretbox_probe_verify(probe, c, CTX, key));
        assertEquals(-1, HydrogenLib.hydro_secretbox_probe_verify(probe, flipped(c, 0), CTX, key));
        assertEquals(-1, HydrogenLib.hydro_secretbox_probe_verify(probe, c, bytes("ctx_othr"), key));
        assertEquals(-1, HydrogenLib.hydro_secretbox_probe_verify(probe, c, CTX, new byte[32]));
    }

    @Test
    void streamedHashEqualsOneCall() {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        byte[] key = new byte[32];
        HydrogenLib.hydro_hash_keygen(key);
        // The hash fills the whole output array, here 100 bytes. Each streamed result is compared
        // with this one.
        byte[] whole = new byte[100];
        assertEquals(0, HydrogenLib.hydro_hash_hash(whole, data, CTX, key));
        // The splits include an empty first part (0) and an empty second part (100), and points on
        // either side of 16 and at 64. Buffering across two update calls must give the same digest
        // as one call.
        for (int split : new int[]{0, 1, 15, 16, 17, 64, 100}) {
            HydrogenLib.hydro_hash_state st = new HydrogenLib.hydro_hash_state();
            assertEquals(0, HydrogenLib.hydro_hash_init(st, CTX, key));
            assertEquals(0, HydrogenLib.hydro_hash_update(st, Arrays.copyOf(data, split)));
            assertEquals(0, HydrogenLib.hydro_hash_update(st, Arrays.copyOfRange(data, split, data.length)));
            byte[] out = new byte[100];
            assertEquals(0, HydrogenLib.hydro_hash_final(st, out));
            assertArrayEquals(whole, out, "split at " + split);
        }
        byte[] other = new byte[100];
        // A null key is accepted and must give a digest different from the keyed one. So must a
        // different context.
        HydrogenLib.hydro_hash_hash(other, data, CTX, null);
        assertFalse(Arrays.equals(whole, other));
        HydrogenLib.hydro_hash_hash(other, data, bytes("ctx_othr"), key);
        assertFalse(Arrays.equals(whole, other));
        // The hash refuses an output of 15 bytes and one of 65536 bytes, which are below and above
        // the lengths it accepts.
        assertEquals(-1, HydrogenLib.hydro_hash_hash(new byte[15], data, CTX, key));
        assertEquals(-1, HydrogenLib.hydro_hash_hash(new byte[65536], data, CTX, key));
    }

    @Test
    void kxExchangesAgree() {
        byte[] seed = new byte[32];
        HydrogenLib.hydro_kx_keypair fromSeed = new HydrogenLib.hydro_kx_keypair();
        HydrogenLib.hydro_kx_keypair again = new HydrogenLib.hydro_kx_keypair();
        // Two deterministic keygens from the same 32-byte seed must give identical public and
        // secret keys.
        HydrogenLib.hydro_kx_keygen_deterministic(fromSeed, seed);
        HydrogenLib.hydro_kx_keygen_deterministic(again, seed);
        assertArrayEquals(fromSeed.pk, again.pk);
        assertArrayEquals(fromSeed.sk, again.sk);

        HydrogenLib.hydro_kx_keypair client = kxKeys(), server = kxKeys();
        byte[] psk = new byte[32];
        // Setting one byte makes psk differ from the new byte[32] that the N case later passes as
        // a mismatched pre-shared key.
        psk[0] = 1;

        // N
        HydrogenLib.hydro_kx_session_keypair nClient = new HydrogenLib.hydro_kx_session_keypair(), nServer = new HydrogenLib.hydro_kx_session_keypair();
        // N takes one 48-byte packet. The client needs only server.pk, and the server derives
        // matching keys from that packet. A different psk or a flipped byte 40 must fail.
        byte[] n1 = new byte[48];
        assertEquals(0, HydrogenLib.hydro_kx_n_1(nClient, n1, psk, server.pk));
        assertEquals(0, HydrogenLib.hydro_kx_n_2(nServer, n1, psk, server));
        assertPaired(nClient, nServer);
        assertEquals(-1, HydrogenLib.hydro_kx_n_2(nServer, n1, new byte[32], server));
        assertEquals(-1, HydrogenLib.hydro_kx_n_2(nServer, flipped(n1, 40), psk, server));

        // KK
        HydrogenLib.hydro_kx_state kkState = kxState();
        // KK: each side knows the other's static public key. The server rejects packet 1 when it
        // is given an unrelated client public key.
        HydrogenLib.hydro_kx_session_keypair kkClient = new HydrogenLib.hydro_kx_session_keypair(), kkServer = new HydrogenLib.hydro_kx_session_keypair();
        byte[] kk1 = new byte[48], kk2 = new byte[48];
        assertEquals(0, HydrogenLib.hydro_kx_kk_1(kkState, kk1, server.pk, client));
        assertEquals(-1, HydrogenLib.hydro_kx_kk_2(kkServer, kk2, kk1, kxKeys().pk, server));
        assertEquals(0, HydrogenLib.hydro_kx_kk_2(kkServer, kk2, kk1, client.pk, server));
        // This failing kk_3 runs on a copy that keeps the same ephemeral pair and clones the hash
        // state. The successful kk_3 that follows therefore still starts from the state kk_1 left.
        assertEquals(-1, HydrogenLib.hydro_kx_kk_3(new HydrogenLib.hydro_kx_state(kkState.eph_kp, copyOf(kkState.h_st)), kkClient, flipped(kk2, 33), client));
        assertEquals(0, HydrogenLib.hydro_kx_kk_3(kkState, kkClient, kk2, client));
        assertPaired(kkClient, kkServer);

        // XX
        HydrogenLib.hydro_kx_state xxClientState = kxState(), xxServerState = kxState();
        HydrogenLib.hydro_kx_session_keypair xxClient = new HydrogenLib.hydro_kx_session_keypair(), xxServer = new HydrogenLib.hydro_kx_session_keypair();
        // The three XX packets are 48, 96 and 64 bytes. serverSeen and clientSeen receive the
        // static public key each side learns from the handshake, which is compared at the end.
        byte[] xx1 = new byte[48], xx2 = new byte[96], xx3 = new byte[64], serverSeen = new byte[32], clientSeen = new byte[32];
        assertEquals(0, HydrogenLib.hydro_kx_xx_1(xxClientState, xx1, psk));
        // The server passes a null psk while the client used one, so the exchange must fail.
        assertEquals(-1, HydrogenLib.hydro_kx_xx_2(kxState(), xx2, xx1, null, server));
        assertEquals(0, HydrogenLib.hydro_kx_xx_2(xxServerState, xx2, xx1, psk, server));
        assertEquals(0, HydrogenLib.hydro_kx_xx_3(xxClientState, xxClient, xx3, serverSeen, xx2, psk, client));
        // As in KK, the failing xx_4 works on a copied state, so the real server state stays
        // usable for the next call.
        assertEquals(-1, HydrogenLib.hydro_kx_xx_4(new HydrogenLib.hydro_kx_state(xxServerState.eph_kp, copyOf(xxServerState.h_st)), xxServer, clientSeen, flipped(xx3, 0), psk));
        assertEquals(0, HydrogenLib.hydro_kx_xx_4(xxServerState, xxServer, clientSeen, xx3, psk));
        assertPaired(xxClient, xxServer);
        assertArrayEquals(server.pk, serverSeen);
        assertArrayEquals(client.pk, clientSeen);

        // NK
        HydrogenLib.hydro_kx_state nkState = kxState();
        HydrogenLib.hydro_kx_session_keypair nkClient = new HydrogenLib.hydro_kx_session_keypair(), nkServer = new HydrogenLib.hydro_kx_session_keypair();
        byte[] nk1 = new byte[48], nk2 = new byte[48];
        // NK: the client knows the server's static key. nk_2 run with a different server keypair
        // fails, and the client completes from nk2 alone with nk_3.
        assertEquals(0, HydrogenLib.hydro_kx_nk_1(nkState, nk1, psk, server.pk));
        assertEquals(-1, HydrogenLib.hydro_kx_nk_2(nkServer, nk2, nk1, psk, kxKeys()));
        assertEquals(0, HydrogenLib.hydro_kx_nk_2(nkServer, nk2, nk1, psk, server));
        assertEquals(0, HydrogenLib.hydro_kx_nk_3(nkState, nkClient, nk2));
        assertPaired(nkClient, nkServer);
    }

    /**
     * Clones the state and align arrays and keeps buf_off, so calls on the copy leave the
     * original's arrays unchanged.
     */
    private static HydrogenLib.hydro_hash_state copyOf(HydrogenLib.hydro_hash_state st) {
        return new HydrogenLib.hydro_hash_state(st.state.clone(), st.buf_off, st.align.clone());
    }

    @Test
    void kdfDependsOnKeyIdAndContext() {
        byte[] key = new byte[32];
        HydrogenLib.hydro_kdf_keygen(key);
        byte[] a = new byte[32], b = new byte[32], c = new byte[32], d = new byte[32];
        // Derivation depends only on key, subkey id and context. The same inputs match, while id 2
        // instead of 1, or another context, gives a different subkey.
        assertEquals(0, HydrogenLib.hydro_kdf_derive_from_key(a, 1, CTX, key));
        assertEquals(0, HydrogenLib.hydro_kdf_derive_from_key(b, 1, CTX, key));
        assertEquals(0, HydrogenLib.hydro_kdf_derive_from_key(c, 2, CTX, key));
        assertEquals(0, HydrogenLib.hydro_kdf_derive_from_key(d, 1, bytes("ctx_othr"), key));
        assertArrayEquals(a, b);
        assertFalse(Arrays.equals(a, c));
        assertFalse(Arrays.equals(a, d));
    }

    @Test
    void signOneCallAndStreamed() {
        HydrogenLib.hydro_sign_keypair kp = new HydrogenLib.hydro_sign_keypair(), seeded = new HydrogenLib.hydro_sign_keypair();
        HydrogenLib.hydro_sign_keygen(kp);
        // Two keygens from the same seed must share a public key. seeded also serves as the
        // unrelated keypair in the failing checks below.
        HydrogenLib.hydro_sign_keygen_deterministic(seeded, new byte[32]);
        HydrogenLib.hydro_sign_keypair seededAgain = new HydrogenLib.hydro_sign_keypair();
        HydrogenLib.hydro_sign_keygen_deterministic(seededAgain, new byte[32]);
        assertArrayEquals(seeded.pk, seededAgain.pk);

        byte[] sig = new byte[64];
        // Streamed signing runs init with the context, then update in two pieces, then
        // final_create. The signature must verify both with the one-call hydro_sign_verify and
        // with a streamed final_verify, so the two modes produce interchangeable signatures.
        HydrogenLib.hydro_sign_state st = new HydrogenLib.hydro_sign_state(new HydrogenLib.hydro_hash_state());
        assertEquals(0, HydrogenLib.hydro_sign_init(st, CTX));
        assertEquals(0, HydrogenLib.hydro_sign_update(st, Arrays.copyOf(MSG, 3)));
        assertEquals(0, HydrogenLib.hydro_sign_update(st, Arrays.copyOfRange(MSG, 3, MSG.length)));
        assertEquals(0, HydrogenLib.hydro_sign_final_create(st, sig, kp.sk));
        assertEquals(0, HydrogenLib.hydro_sign_verify(sig, MSG, CTX, kp.pk));
        HydrogenLib.hydro_sign_state check = new HydrogenLib.hydro_sign_state(new HydrogenLib.hydro_hash_state());
        HydrogenLib.hydro_sign_init(check, CTX);
        HydrogenLib.hydro_sign_update(check, MSG);
        assertEquals(0, HydrogenLib.hydro_sign_final_verify(check, sig, kp.pk));

        byte[] oneCall = new byte[64];
        assertEquals(0, HydrogenLib.hydro_sign_create(oneCall, MSG, CTX, seeded.sk));
        assertEquals(0, HydrogenLib.hydro_sign_verify(oneCall, MSG, CTX, seeded.pk));
        assertEquals(-1, HydrogenLib.hydro_sign_verify(sig, bytes("other"), CTX, kp.pk));
        assertEquals(-1, HydrogenLib.hydro_sign_verify(sig, MSG, bytes("ctx_othr"), kp.pk));
        // seeded.pk belongs to a different keypair from kp, so this check must fail.
        assertEquals(-1, HydrogenLib.hydro_sign_verify(sig, MSG, CTX, seeded.pk));
    }

    @Test
    void pwhashRecordsVerifyMoveAndUpgrade() {
        byte[] master = new byte[32], other = new byte[32];
        HydrogenLib.hydro_pwhash_keygen(master);
        HydrogenLib.hydro_pwhash_keygen(other);
        byte[] password = bytes("correct horse");
        byte[] h1 = new byte[32], h2 = new byte[32], h3 = new byte[32];
        // The deterministic form uses no stored record. The same password, context, master key and
        // trailing parameters give the same 32 bytes, and another password gives different bytes.
        assertEquals(0, HydrogenLib.hydro_pwhash_deterministic(h1, password, CTX, master, 2, 0, (byte) 1));
        assertEquals(0, HydrogenLib.hydro_pwhash_deterministic(h2, password, CTX, master, 2, 0, (byte) 1));
        assertEquals(0, HydrogenLib.hydro_pwhash_deterministic(h3, bytes("wrong"), CTX, master, 2, 0, (byte) 1));
        assertArrayEquals(h1, h2);
        assertFalse(Arrays.equals(h1, h3));

        // The stored record fills 128 bytes and is tied to master. Verification fails for a wrong
        // password or for the other master key.
        byte[] stored = new byte[128];
        assertEquals(0, HydrogenLib.hydro_pwhash_create(stored, password, master, 2, 0, (byte) 1));
        assertEquals(0, HydrogenLib.hydro_pwhash_verify(stored, password, master, 2, 0, (byte) 1));
        assertEquals(-1, HydrogenLib.hydro_pwhash_verify(stored, bytes("wrong"), master, 2, 0, (byte) 1));
        assertEquals(-1, HydrogenLib.hydro_pwhash_verify(stored, password, other, 2, 0, (byte) 1));

        byte[] key1 = new byte[32], key2 = new byte[32];
        // A static key taken from the record and the password is repeatable. A wrong password
        // returns -1 instead of producing some other key.
        assertEquals(0, HydrogenLib.hydro_pwhash_derive_static_key(key1, stored, password, CTX, master, 2, 0, (byte) 1));
        assertEquals(0, HydrogenLib.hydro_pwhash_derive_static_key(key2, stored, password, CTX, master, 2, 0, (byte) 1));
        assertArrayEquals(key1, key2);
        assertEquals(-1, HydrogenLib.hydro_pwhash_derive_static_key(key2, stored, bytes("wrong"), CTX, master, 2, 0, (byte) 1));

        // reencrypt moves the record in place from master to other. Afterwards only other verifies
        // it.
        assertEquals(0, HydrogenLib.hydro_pwhash_reencrypt(stored, master, other));
        assertEquals(0, HydrogenLib.hydro_pwhash_verify(stored, password, other, 2, 0, (byte) 1));
        assertEquals(-1, HydrogenLib.hydro_pwhash_verify(stored, password, master, 2, 0, (byte) 1));

        // upgrade rewrites the record in place with the first parameter raised from 2 to 5. After
        // that, verify succeeds only when it is given the new value.
        assertEquals(0, HydrogenLib.hydro_pwhash_upgrade(stored, other, 5, 0, (byte) 1));
        assertEquals(-1, HydrogenLib.hydro_pwhash_verify(stored, password, other, 2, 0, (byte) 1));
        assertEquals(0, HydrogenLib.hydro_pwhash_verify(stored, password, other, 5, 0, (byte) 1));
    }
}
