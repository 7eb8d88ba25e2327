/*
 * Mirrors native hydro_* structures as Java objects and declares size constants and method handles
 * for calling native functions through the foreign function API. Each struct class owns Java
 * arrays or nested struct objects. serialize writes them into a MemorySegment in field order, and
 * deserialize reads them back in place. serialize returns the offset just past the written bytes,
 * so several structs can be laid out back to back. Composite structs delegate to their members and
 * advance by each member's fixed getSerializedSize, so the hard-coded sizes only hold while every
 * array keeps its default length.
 */
package io.aether.nativeLib;

import java.lang.foreign.Arena;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

/**
 * Final class used as a static holder; every nested struct class is static, so it can be created
 * without a HydrogenLib instance.
 */
public final class HydrogenLib {

    /**
     * Byte-length constants; the struct classes below hard-code matching values, e.g. the 32-byte
     * kx key arrays equal hydro_kx_PUBLICKEYBYTES and hydro_kx_SECRETKEYBYTES, and the 64-byte
     * sign secret key equals hydro_sign_SECRETKEYBYTES.
     */
    public static final int hydro_secretbox_CONTEXTBYTES = 8;
    public static final int hydro_secretbox_HEADERBYTES = 36;
    public static final int hydro_secretbox_KEYBYTES = 32;
    public static final int hydro_secretbox_PROBEBYTES = 16;
    public static final int hydro_kx_SESSIONKEYBYTES = 32;
    public static final int hydro_kx_PUBLICKEYBYTES = 32;
    public static final int hydro_kx_SECRETKEYBYTES = 32;
    public static final int hydro_kx_PSKBYTES = 32;
    public static final int hydro_kx_SEEDBYTES = 32;
    public static final int hydro_kx_N_PACKET1BYTES = 48;
    public static final int hydro_kx_KK_PACKET1BYTES = 48;
    public static final int hydro_kx_KK_PACKET2BYTES = 48;
    public static final int hydro_hash_BYTES = 32;
    public static final int hydro_hash_BYTES_MAX = 65535;
    public static final int hydro_hash_BYTES_MIN = 16;
    public static final int hydro_hash_CONTEXTBYTES = 8;
    public static final int hydro_hash_KEYBYTES = 32;
    public static final int hydro_sign_BYTES = 64;
    public static final int hydro_sign_CONTEXTBYTES = 8;
    public static final int hydro_sign_PUBLICKEYBYTES = 32;
    public static final int hydro_sign_SECRETKEYBYTES = 64;
    public static final int hydro_sign_SEEDBYTES = 32;
    public static final int hydro_kdf_CONTEXTBYTES = 8;
    public static final int hydro_kdf_KEYBYTES = 32;
    public static final int hydro_kdf_BYTES_MAX = 65535;
    public static final int hydro_kdf_BYTES_MIN = 16;
    public static final int hydro_kx_XX_PACKET1BYTES = 48;
    public static final int hydro_kx_XX_PACKET2BYTES = 80;
    public static final int hydro_kx_XX_PACKET3BYTES = 48;
    public static final int hydro_kx_NK_PACKET1BYTES = 48;
    public static final int hydro_kx_NK_PACKET2BYTES = 48;
    public static final int hydro_pwhash_CONTEXTBYTES = 8;
    public static final int hydro_pwhash_MASTERKEYBYTES = 32;
    public static final int hydro_pwhash_STOREDBYTES = 128;

    // MethodHandle definitions
    private static final MethodHandle HYDRO_SECRETBOX_PROBE_CREATE_HANDLE;
    /**
     * These are blank static finals, so each must be assigned exactly once during class
     * initialization; an exception there fails initialization of the whole class, not just one
     * function.
     */
    private static final MethodHandle HYDRO_SECRETBOX_PROBE_VERIFY_HANDLE;
    private static final MethodHandle HYDRO_HASH_KEYGEN_HANDLE;
    private static final MethodHandle HYDRO_HASH_INIT_HANDLE;
    private static final MethodHandle HYDRO_HASH_UPDATE_HANDLE;
    private static final MethodHandle HYDRO_HASH_FINAL_HANDLE;
    private static final MethodHandle HYDRO_HASH_HASH_HANDLE;
    private static final MethodHandle HYDRO_KX_KEYGEN_HANDLE;
    private static final MethodHandle HYDRO_KX_KEYGEN_DETERMINISTIC_HANDLE;
    private static final MethodHandle HYDRO_KX_N_1_HANDLE;
    private static final MethodHandle HYDRO_KX_KK_1_HANDLE;
    private static final MethodHandle HYDRO_KX_N_2_HANDLE;
    private static final MethodHandle HYDRO_KX_KK_2_HANDLE;
    private static final MethodHandle HYDRO_KX_KK_3_HANDLE;
    private static final MethodHandle HYDRO_KX_XX_1_HANDLE;
    private static final MethodHandle HYDRO_KX_XX_2_HANDLE;
    private static final MethodHandle HYDRO_KX_XX_3_HANDLE;
    private static final MethodHandle HYDRO_KX_XX_4_HANDLE;
    private static final MethodHandle HYDRO_KX_NK_1_HANDLE;
    private static final MethodHandle HYDRO_KX_NK_2_HANDLE;
    private static final MethodHandle HYDRO_KX_NK_3_HANDLE;
    private static final MethodHandle HYDRO_PWHASH_KEYGEN_HANDLE;
    private static final MethodHandle HYDRO_PWHASH_DETERMINISTIC_HANDLE;
    private static final MethodHandle HYDRO_PWHASH_CREATE_HANDLE;
    private static final MethodHandle HYDRO_PWHASH_VERIFY_HANDLE;
    private static final MethodHandle HYDRO_PWHASH_DERIVE_STATIC_KEY_HANDLE;
    private static final MethodHandle HYDRO_PWHASH_REENCRYPT_HANDLE;
    private static final MethodHandle HYDRO_PWHASH_UPGRADE_HANDLE;
    private static final MethodHandle HYDRO_SECRETBOX_KEYGEN_HANDLE;
    private static final MethodHandle HYDRO_SECRETBOX_ENCRYPT_HANDLE;
    private static final MethodHandle HYDRO_SECRETBOX_DECRYPT_HANDLE;
    private static final MethodHandle HYDRO_KDF_KEYGEN_HANDLE;
    private static final MethodHandle HYDRO_KDF_DERIVE_FROM_KEY_HANDLE;
    private static final MethodHandle HYDRO_SIGN_KEYGEN_HANDLE;
    private static final MethodHandle HYDRO_SIGN_KEYGEN_DETERMINISTIC_HANDLE;
    private static final MethodHandle HYDRO_SIGN_INIT_HANDLE;
    private static final MethodHandle HYDRO_SIGN_UPDATE_HANDLE;
    private static final MethodHandle HYDRO_SIGN_FINAL_CREATE_HANDLE;
    private static final MethodHandle HYDRO_SIGN_FINAL_VERIFY_HANDLE;
    private static final MethodHandle HYDRO_SIGN_CREATE_HANDLE;
    private static final MethodHandle HYDRO_SIGN_VERIFY_HANDLE;

// Structure classes
public static class hydro_kx_keypair {
    /**
     * Must stay exactly 32 bytes: serialize copies pk.length bytes, but hydro_kx_state advances
     * past this struct by the fixed 64 from getSerializedSize.
     */
    public byte[] pk;  // 32 bytes
    public byte[] sk;  // 32 bytes

    /**
     * Allocates zeroed arrays so that deserialize has targets to fill; deserialize never
     * allocates.
     */
    public hydro_kx_keypair() {
        this.pk = new byte[32];  // Initialized to 32 zero bytes
        this.sk = new byte[32];  // Initialized to 32 zero bytes
    }

    /**
     * Stores the given arrays by reference without checking their lengths, so a later deserialize
     * overwrites the caller's arrays.
     */
    public hydro_kx_keypair(byte[] pk, byte[] sk) {
        this.pk = pk;
        this.sk = sk;
    }

    // Getters
    public byte[] getPk() {
        return pk;
    }

    public byte[] getSk() {
        return sk;
    }

    /**
     * Writes pk and then sk as raw bytes. With default arrays it returns offset + 64, e.g. offset
     * 16 returns 80. The segment must have room, or MemorySegment.copy throws
     * IndexOutOfBoundsException.
     */
    public long serialize(MemorySegment segment, long offset, Arena arena) {
        long currentOffset = offset;
        
        // Copy byte array pk
        MemorySegment.copy(
            MemorySegment.ofArray(pk), 0,
            segment, currentOffset,
            pk.length
        );
        currentOffset += 1 * pk.length;
        
        // Copy byte array sk
        MemorySegment.copy(
            MemorySegment.ofArray(sk), 0,
            segment, currentOffset,
            sk.length
        );
        currentOffset += 1 * sk.length;
        
        return currentOffset;
    }

    /**
     * Fills the existing pk and sk arrays instead of replacing them, so arrays already returned by
     * getPk and getSk see the new bytes; callers advance by getSerializedSize since nothing is
     * returned.
     */
    public void deserialize(MemorySegment segment, long offset) {
        long currentOffset = offset;
        
        // Copy byte array pk from segment
        MemorySegment.copy(
            segment, currentOffset,
            MemorySegment.ofArray(pk), 0,
            pk.length
        );
        currentOffset += 1 * pk.length;
        
        // Copy byte array sk from segment
        MemorySegment.copy(
            segment, currentOffset,
            MemorySegment.ofArray(sk), 0,
            sk.length
        );
        currentOffset += 1 * sk.length;
        
    }

    /**
     * A fixed value, not computed from the arrays; it equals serialize's return minus offset only
     * while both arrays are 32 bytes.
     */
    public int getSerializedSize() {
        return 64;  // byte pk (32 bytes) + byte sk (32 bytes)
    }

    /**
     * Same 64 as getSerializedSize, available without an instance for sizing an allocation.
     */
    public static int getStaticSize() {
        return 64;  // Sum of all field sizes with alignment
    }
}



/**
 * Same layout rules as hydro_kx_keypair: rx occupies the first 32 bytes and tx the next 32, 64
 * bytes in total.
 */
public static class hydro_kx_session_keypair {
    public byte[] rx;  // 32 bytes
    public byte[] tx;  // 32 bytes

    public hydro_kx_session_keypair() {
        this.rx = new byte[32];  // Initialized to 32 zero bytes
        this.tx = new byte[32];  // Initialized to 32 zero bytes
    }

    /**
     * Keeps the caller's arrays by reference, so deserialize writes into them.
     */
    public hydro_kx_session_keypair(byte[] rx, byte[] tx) {
        this.rx = rx;
        this.tx = tx;
    }

    // Getters
    public byte[] getRx() {
        return rx;
    }

    public byte[] getTx() {
        return tx;
    }

    /**
     * Returns offset + 64 with default arrays, e.g. offset 0 puts rx at bytes 0..31, tx at 32..63
     * and returns 64.
     */
    public long serialize(MemorySegment segment, long offset, Arena arena) {
        long currentOffset = offset;
        
        // Copy byte array rx
        MemorySegment.copy(
            MemorySegment.ofArray(rx), 0,
            segment, currentOffset,
            rx.length
        );
        currentOffset += 1 * rx.length;
        
        // Copy byte array tx
        MemorySegment.copy(
            MemorySegment.ofArray(tx), 0,
            segment, currentOffset,
            tx.length
        );
        currentOffset += 1 * tx.length;
        
        return currentOffset;
    }

    /**
     * Copies into the current rx and tx arrays in place; both must already exist with the intended
     * lengths.
     */
    public void deserialize(MemorySegment segment, long offset) {
        long currentOffset = offset;
        
        // Copy byte array rx from segment
        MemorySegment.copy(
            segment, currentOffset,
            MemorySegment.ofArray(rx), 0,
            rx.length
        );
        currentOffset += 1 * rx.length;
        
        // Copy byte array tx from segment
        MemorySegment.copy(
            segment, currentOffset,
            MemorySegment.ofArray(tx), 0,
            tx.length
        );
        currentOffset += 1 * tx.length;
        
    }

    public int getSerializedSize() {
        return 64;  // byte rx (32 bytes) + byte tx (32 bytes)
    }

    public static int getStaticSize() {
        return 64;  // Sum of all field sizes with alignment
    }
}



/**
 * Composite of an ephemeral keypair followed by a hash state: eph_kp at offset and h_st at offset
 * + 64.
 */
public static class hydro_kx_state {
    public hydro_kx_keypair eph_kp;
    public hydro_hash_state h_st;

    /**
     * Leaves eph_kp and h_st null; both must be assigned before serialize or deserialize, which
     * dereference them.
     */
    public hydro_kx_state() {
        // Empty constructor
    }

    public hydro_kx_state(hydro_kx_keypair eph_kp, hydro_hash_state h_st) {
        this.eph_kp = eph_kp;
        this.h_st = h_st;
    }

    // Getters
    public hydro_kx_keypair getEph_kp() {
        return eph_kp;
    }

    public hydro_hash_state getH_st() {
        return h_st;
    }

    /**
     * Example: offset 0 writes eph_kp to bytes 0..63 and h_st to bytes 64..115, then returns 116.
     * The nested serialize results are ignored, and the offset advances by getSerializedSize
     * instead.
     */
    public long serialize(MemorySegment segment, long offset, Arena arena) {
        long currentOffset = offset;
        
        // Serialize nested struct eph_kp
        eph_kp.serialize(segment, currentOffset, arena);
        // The hash state's int writes need 4-byte aligned addresses; offset + 64 is aligned only
        // when offset itself is.
        currentOffset += eph_kp.getSerializedSize();
        
        // Serialize nested struct h_st
        h_st.serialize(segment, currentOffset, arena);
        currentOffset += h_st.getSerializedSize();
        
        return currentOffset;
    }

    /**
     * Reads both members in place at the same offsets serialize used, so eph_kp and h_st must be
     * non-null with default-sized arrays.
     */
    public void deserialize(MemorySegment segment, long offset) {
        long currentOffset = offset;
        
        // Deserialize nested struct eph_kp
        eph_kp.deserialize(segment, currentOffset);
        currentOffset += eph_kp.getSerializedSize();
        
        // Deserialize nested struct h_st
        h_st.deserialize(segment, currentOffset);
        currentOffset += h_st.getSerializedSize();
        
    }

    /**
     * 64 for eph_kp plus 52 for h_st; this must change if either nested size changes.
     */
    public int getSerializedSize() {
        return 116;  // Nested struct eph_kp (64 bytes) + nested struct h_st (52 bytes)
    }

    public static int getStaticSize() {
        return 116;  // Sum of all field sizes with alignment
    }
}



/**
 * Twelve ints, then a one-byte buf_off and three padding bytes that bring the total to 52, a
 * multiple of 4.
 */
public static class hydro_hash_state {
    public int[] state;  // 12 ints
    public byte buf_off;  // 1 byte
    public byte[] align;  // 3 bytes

    /**
     * buf_off keeps the Java default of 0, so a fresh state is all zero bytes.
     */
    public hydro_hash_state() {
        this.state = new int[12];  // Initialized to 12 zero ints
        this.align = new byte[3];  // Initialized to 3 zero bytes
    }

    public hydro_hash_state(int[] state, byte buf_off, byte[] align) {
        this.state = state;
        this.buf_off = buf_off;
        this.align = align;
    }

    // Getters
    public int[] getState() {
        return state;
    }

    public byte getBuf_off() {
        return buf_off;
    }

    public byte[] getAlign() {
        return align;
    }

    /**
     * Places the ints at offset..offset+47, buf_off at offset+48 and align at offset+49..51, then
     * returns offset + 52.
     */
    public long serialize(MemorySegment segment, long offset, Arena arena) {
        long currentOffset = offset;
        
        // Copy int array state
        for (int i = 0; i < state.length; i++) {
            // ValueLayout.JAVA_INT uses native byte order and requires a 4-byte aligned address. A
            // misaligned offset makes set throw, and so does a heap segment backed by byte[],
            // which cannot provide that alignment.
            segment.set(ValueLayout.JAVA_INT, currentOffset + i * 4, state[i]);
        }
        // The advance uses state.length, so an array of another length from the constructor moves
        // buf_off and align away from the fixed 52-byte layout.
        currentOffset += 4 * state.length;
        
        // Write byte buf_off
        segment.set(ValueLayout.JAVA_BYTE, currentOffset, buf_off);
        currentOffset += 1;
        
        // Copy byte array align
        MemorySegment.copy(
            MemorySegment.ofArray(align), 0,
            segment, currentOffset,
            align.length
        );
        currentOffset += 1 * align.length;
        
        return currentOffset;
    }

    public void deserialize(MemorySegment segment, long offset) {
        long currentOffset = offset;
        
        // Copy int array state from segment
        for (int i = 0; i < state.length; i++) {
            // Has the same native byte order and alignment requirement as the writes in serialize.
            state[i] = segment.get(ValueLayout.JAVA_INT, currentOffset + i * 4);
        }
        currentOffset += 4 * state.length;
        
        // Read byte buf_off
        buf_off = segment.get(ValueLayout.JAVA_BYTE, currentOffset);
        currentOffset += 1;
        
        // Copy byte array align from segment
        MemorySegment.copy(
            segment, currentOffset,
            MemorySegment.ofArray(align), 0,
            align.length
        );
        currentOffset += 1 * align.length;
        
    }

    /**
     * 12 ints × 4 = 48, plus 1 for buf_off and 3 for align.
     */
    public int getSerializedSize() {
        return 52;  // int state (48 bytes) + byte buf_off (1 byte) + byte align (3 bytes)
    }

    public static int getStaticSize() {
        return 52;  // Sum of all field sizes with alignment
    }
}



/**
 * Wraps a single hash state with no other fields, so its memory layout is identical to
 * hydro_hash_state, 52 bytes.
 */
public static class hydro_sign_state {
    public hydro_hash_state hash_st;

    /**
     * Leaves hash_st null; it must be set before serialize or deserialize.
     */
    public hydro_sign_state() {
        // Empty constructor
    }

    public hydro_sign_state(hydro_hash_state hash_st) {
        this.hash_st = hash_st;
    }

    // Getters
    public hydro_hash_state getHash_st() {
        return hash_st;
    }

    /**
     * Returns offset + 52, e.g. offset 8 returns 60; the hash state's 4-byte alignment rule
     * applies to offset.
     */
    public long serialize(MemorySegment segment, long offset, Arena arena) {
        long currentOffset = offset;
        
        // Serialize nested struct hash_st
        hash_st.serialize(segment, currentOffset, arena);
        currentOffset += hash_st.getSerializedSize();
        
        return currentOffset;
    }

    public void deserialize(MemorySegment segment, long offset) {
        long currentOffset = offset;
        
        // Deserialize nested struct hash_st
        hash_st.deserialize(segment, currentOffset);
        currentOffset += hash_st.getSerializedSize();
        
    }

    public int getSerializedSize() {
        return 52;  // Nested struct hash_st (52 bytes)
    }

    public static int getStaticSize() {
        return 52;  // Sum of all field sizes with alignment
    }
}



/**
 * Unlike the kx keypair, the halves differ in size: a 32-byte pk, then a 64-byte sk.
 */
public static class hydro_sign_keypair {
    public byte[] pk;  // 32 bytes
    public byte[] sk;  // 64 bytes

    /**
     * sk is twice the length of pk, so swapping arrays between the two keypair classes breaks
     * their fixed sizes.
     */
    public hydro_sign_keypair() {
        this.pk = new byte[32];  // Initialized to 32 zero bytes
        this.sk = new byte[64];  // Initialized to 64 zero bytes
    }

    public hydro_sign_keypair(byte[] pk, byte[] sk) {
        this.pk = pk;
        this.sk = sk;
    }

    // Getters
    public byte[] getPk() {
        return pk;
    }

    public byte[] getSk() {
        return sk;
    }

    /**
     * Example: offset 0 puts pk at bytes 0..31 and sk at 32..95, then returns 96.
     */
    public long serialize(MemorySegment segment, long offset, Arena arena) {
        long currentOffset = offset;
        
        // Copy byte array pk
        MemorySegment.copy(
            MemorySegment.ofArray(pk), 0,
            segment, currentOffset,
            pk.length
        );
        currentOffset += 1 * pk.length;
        
        // Copy byte array sk
        MemorySegment.copy(
            MemorySegment.ofArray(sk), 0,
            segment, currentOffset,
            sk.length
        );
        currentOffset += 1 * sk.length;
        
        return currentOffset;
    }

    /**
     * Overwrites the existing pk and sk arrays in place; the segment must hold 96 bytes from
     * offset.
     */
    public void deserialize(MemorySegment segment, long offset) {
        long currentOffset = offset;
        
        // Copy byte array pk from segment
        MemorySegment.copy(
            segment, currentOffset,
            MemorySegment.ofArray(pk), 0,
            pk.length
        );
        currentOffset += 1 * pk.length;
        
        // Copy byte array sk from segment
        MemorySegment.copy(
            segment, currentOffset,
            MemorySegment.ofArray(sk), 0,
            sk.length
        );
        currentOffset += 1 * sk.length;
        
    }

    /**
     * A fixed value, correct only while pk is 32 bytes and sk is 64.
     */
    public int getSerializedSize() {
        return 96;  // byte pk (32 bytes) + byte sk (64 bytes)
    }

    public static int getStaticSize() {
        return 96;  // Sum of all field sizes with alignment
    }
}



    /**
     * Linker for the host platform's C calling convention; downcall handles made through it pass
     * values in native layouts such as ValueLayout.JAVA_INT.
     */
    private static final Linker LINKER = Linker.nativeLinker();
    /**
     * A blank static final like the handles, so it must be assigned exactly once during class
     * initialization; it resolves native symbol names to addresses.
     */
    private static final SymbolLookup SYMBOL_LOOKUP;

}
