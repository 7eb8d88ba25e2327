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

import io.aether.utils.RU;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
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
     * Byte-length constants, which also size the struct classes' default arrays: the 32-byte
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
    public static final int hydro_kx_XX_PACKET2BYTES = 96;
    public static final int hydro_kx_XX_PACKET3BYTES = 64;
    public static final int hydro_kx_NK_PACKET1BYTES = 48;
    public static final int hydro_kx_NK_PACKET2BYTES = 48;
    public static final int hydro_pwhash_CONTEXTBYTES = 8;
    public static final int hydro_pwhash_MASTERKEYBYTES = 32;
    public static final int hydro_pwhash_STOREDBYTES = 128;

    // MethodHandle definitions
    /*
     * These are blank static finals, so each must be assigned exactly once during class
     * initialization; an exception there fails initialization of the whole class, not just one
     * function.
     */

    /**
     * Invoked as (probe, c, c_len, ctx, key) returning int; invokeExact requires the handle type
     * to be exactly (MemorySegment, MemorySegment, long, MemorySegment, MemorySegment)int,
     * otherwise the call throws and the wrapper rethrows it as RuntimeException.
     */
    private static final MethodHandle HYDRO_SECRETBOX_PROBE_CREATE_HANDLE;
    /**
     * Has the same exact type as the create handle; the verify wrapper reads nothing from it but
     * the int result.
     */
    private static final MethodHandle HYDRO_SECRETBOX_PROBE_VERIFY_HANDLE;
    /**
     * Typed (MemorySegment)void, which is why the keygen wrapper calls it as a plain statement
     * with no cast.
     */
    private static final MethodHandle HYDRO_HASH_KEYGEN_HANDLE;
    /**
     * Typed (MemorySegment, MemorySegment, MemorySegment)int for state, context and key, where an
     * absent key is passed as MemorySegment.NULL.
     */
    private static final MethodHandle HYDRO_HASH_INIT_HANDLE;
    /**
     * Typed (MemorySegment, MemorySegment, long)int: state, input bytes and the input length
     * widened to long.
     */
    private static final MethodHandle HYDRO_HASH_UPDATE_HANDLE;
    /**
     * Has the same shape as the update handle, with the output buffer and its length in place of
     * the input.
     */
    private static final MethodHandle HYDRO_HASH_FINAL_HANDLE;
    /**
     * Typed (MemorySegment, long, MemorySegment, long, MemorySegment, MemorySegment)int: output
     * and its length, input and its length, context, key.
     */
    private static final MethodHandle HYDRO_HASH_HASH_HANDLE;

    /**
     * Each handle is assigned once, during class initialization. Because the methods use
     * invokeExact, each handle's type must match the call site exactly: MemorySegment parameters,
     * returning void for the two keygen handles and int for the others.
     */
    private static final MethodHandle HYDRO_KX_KEYGEN_HANDLE;
    private static final MethodHandle HYDRO_KX_KEYGEN_DETERMINISTIC_HANDLE;
    private static final MethodHandle HYDRO_KX_N_1_HANDLE;
    private static final MethodHandle HYDRO_KX_KK_1_HANDLE;
    private static final MethodHandle HYDRO_KX_N_2_HANDLE;
    private static final MethodHandle HYDRO_KX_KK_2_HANDLE;

    // --- Handles для нативных функций (Downcall Handles) ---

    private static final MethodHandle HYDRO_KX_KK_3_HANDLE;
    /**
     * Each handle is called with invokeExact, so its type must be exactly the MemorySegment
     * parameters in call order returning int. A mismatch throws WrongMethodTypeException, which
     * the catch blocks wrap like any native failure.
     */
    private static final MethodHandle HYDRO_KX_XX_1_HANDLE;
    private static final MethodHandle HYDRO_KX_XX_2_HANDLE;
    private static final MethodHandle HYDRO_KX_XX_3_HANDLE;

    // Downcall handles for the native functions wrapped below.
    private static final MethodHandle HYDRO_KX_XX_4_HANDLE;
    private static final MethodHandle HYDRO_KX_NK_1_HANDLE;
    private static final MethodHandle HYDRO_KX_NK_2_HANDLE;
    private static final MethodHandle HYDRO_KX_NK_3_HANDLE;
    /**
     * Each handle is called with invokeExact, so its type must match the call site exactly:
     * MemorySegment parameters and an int return, except this one, which is invoked as a statement
     * and so must return void; a mismatch throws WrongMethodTypeException, which the catch blocks
     * wrap in RuntimeException.
     */
    private static final MethodHandle HYDRO_PWHASH_KEYGEN_HANDLE;

    /**
     * The methods call these handles with invokeExact. The cast return type and the static type of
     * every argument (MemorySegment, long, int, byte) must therefore match each handle's type
     * exactly, or the call throws WrongMethodTypeException, which the callers wrap in
     * RuntimeException.
     */
    private static final MethodHandle HYDRO_PWHASH_DETERMINISTIC_HANDLE;
    private static final MethodHandle HYDRO_PWHASH_CREATE_HANDLE;
    private static final MethodHandle HYDRO_PWHASH_VERIFY_HANDLE;
    private static final MethodHandle HYDRO_PWHASH_DERIVE_STATIC_KEY_HANDLE;
    private static final MethodHandle HYDRO_PWHASH_REENCRYPT_HANDLE;

    /**
     * Handles are called with invokeExact, so each call site's argument types and its (int) cast,
     * or lack of one, must match the handle's type exactly; changing a parameter type, such as
     * memlimit from int to long, fails at call time with an exception that the surrounding catch
     * rewraps.
     */
    private static final MethodHandle HYDRO_PWHASH_UPGRADE_HANDLE;
    private static final MethodHandle HYDRO_SECRETBOX_KEYGEN_HANDLE;
    private static final MethodHandle HYDRO_SECRETBOX_ENCRYPT_HANDLE;
    private static final MethodHandle HYDRO_SECRETBOX_DECRYPT_HANDLE;
    private static final MethodHandle HYDRO_KDF_KEYGEN_HANDLE;
    private static final MethodHandle HYDRO_KDF_DERIVE_FROM_KEY_HANDLE;
    private static final MethodHandle HYDRO_SIGN_KEYGEN_HANDLE;
    private static final MethodHandle HYDRO_SIGN_KEYGEN_DETERMINISTIC_HANDLE;

    /**
     * Each handle is called with invokeExact, so the argument types (MemorySegment, and long for
     * lengths) and the int cast must match the handle's type exactly, or the call throws and is
     * rethrown as RuntimeException.
     */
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
        this.pk = new byte[hydro_kx_PUBLICKEYBYTES];  // Initialized to 32 zero bytes
        this.sk = new byte[hydro_kx_SECRETKEYBYTES];  // Initialized to 32 zero bytes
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
        this.rx = new byte[hydro_kx_SESSIONKEYBYTES];  // Initialized to 32 zero bytes
        this.tx = new byte[hydro_kx_SESSIONKEYBYTES];  // Initialized to 32 zero bytes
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
 * Java copy of the native signing state; it holds only a hash state, which is written from and
 * read back to native memory around each streaming call.
 */
public static class hydro_sign_state {

    public hydro_hash_state hash_st;

    public hydro_sign_state() {
    }

    public hydro_sign_state(hydro_hash_state hash_st) {
        this.hash_st = hash_st;
    }

    public hydro_hash_state getHash_st() {
        return hash_st;
    }

    /**
     * Returns the offset just past the written bytes, worked out from hash_st's own serialized
     * size rather than from 52; for example, offset 0 gives back hash_st.getSerializedSize().
     */
    public long serialize(MemorySegment segment, long offset, Arena arena) {
        long currentOffset = offset;
        hash_st.serialize(segment, currentOffset, arena);
        currentOffset += hash_st.getSerializedSize();
        return currentOffset;
    }

    /**
     * Reads the native bytes into the existing hash_st object in place, so the same object
     * given to the earlier calls keeps the updated state.
     */
    public void deserialize(MemorySegment segment, long offset) {
        long currentOffset = offset;
        hash_st.deserialize(segment, currentOffset);
        currentOffset += hash_st.getSerializedSize();
    }

    /**
     * Gives the same 52 as getStaticSize; both must agree with the size the native side
     * expects, because the wrappers allocate exactly this many bytes.
     */
    public int getSerializedSize() {
        return 52;
    }

    /**
     * Static so that a buffer can be sized before any instance data is consulted; it must be
     * at least as large as what hash_st writes.
     */
    public static int getStaticSize() {
        return 52;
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
        this.pk = new byte[hydro_sign_PUBLICKEYBYTES];  // Initialized to 32 zero bytes
        this.sk = new byte[hydro_sign_SECRETKEYBYTES];  // Initialized to 64 zero bytes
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


    /*
     * Binds a set of native functions from the hydrogen library to Java method handles through the
     * foreign function and memory API. All the work happens during class initialization, in textual
     * order: the first static block loads the library, the linker and loader lookup are created, and
     * the second static block resolves each symbol by name. It pairs each symbol with a
     * FunctionDescriptor that fixes the Java-side signature of its handle. Every handle is a static
     * final MethodHandle, immutable and shared by all threads without locking. If any symbol is
     * missing, initialization stops at the first one and the class stays unusable.
     */
    /*
     * State lives only in static fields set during class initialization, so the first active use of
     * this class triggers the library load and every symbol lookup at once.
     */
    static {
        // This block runs before the field initializers and the second static block because Java
        // runs static initializers in textual order; the find calls below depend on the library
        // already being visible to this class's loader, so this block must stay above them.
        RU.loadLibrary("hydrogen");
    }

    /**
     * The native linker for the platform's calling convention; every downcall handle below is
     * built from it, so argument passing follows the C ABI of the running platform.
     */
    private static final Linker LINKER = Linker.nativeLinker();
    /**
     * A loader lookup only sees symbols from libraries loaded by this class's own class loader,
     * which is why the library load above has to go through that loader and come first.
     */
    private static final SymbolLookup SYMBOL_LOOKUP = SymbolLookup.loaderLookup();


    static {
        // Blank static finals: the compiler requires each to be assigned exactly once in a static
        // initializer, so adding a field here without a matching assignment below, or assigning one
        // twice, fails to compile.
        // Each find returns an Optional; orElseThrow raises UnsatisfiedLinkError with a message
        // naming the missing symbol. Because that is an Error, Java rethrows it as-is rather than
        // wrapping it in ExceptionInInitializerError. Later uses of the class then get
        // NoClassDefFoundError. The resulting handle type here is (MemorySegment, MemorySegment,
        // long, MemorySegment, MemorySegment) returning int.
        HYDRO_SECRETBOX_PROBE_CREATE_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_secretbox_probe_create").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_secretbox_probe_create не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // Same descriptor as the probe create handle above, so a caller can pass the same argument
        // shapes to both. Only the int result tells the two apart on the Java side.
        HYDRO_SECRETBOX_PROBE_VERIFY_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_secretbox_probe_verify").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_secretbox_probe_verify не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // The hash group's handles. The update and final handles share one descriptor shape (address,
        // address, long) returning int.
        // ofVoid gives a handle with no return value, typed (MemorySegment) returning void;
        // nothing comes back through the handle's result.
        HYDRO_HASH_KEYGEN_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_hash_keygen").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_hash_keygen не найден")),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );

        // Typed (MemorySegment, MemorySegment, MemorySegment) returning int. ADDRESS arguments are
        // passed as the base address of the given segment. A heap segment is rejected for such
        // arguments unless the handle is built with a critical linker option, and none is used
        // here, so callers pass native segments.
        HYDRO_HASH_INIT_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_hash_init").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_hash_init не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // The JAVA_LONG slot maps to a Java long, so with invokeExact a caller holding an int
        // length must widen it first. Passing an int there throws WrongMethodTypeException.
        HYDRO_HASH_UPDATE_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_hash_update").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_hash_update не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG)
        );

        // Same descriptor as the update handle above: (MemorySegment, MemorySegment, long)
        // returning int.
        HYDRO_HASH_FINAL_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_hash_final").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_hash_final не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG)
        );

        // Six parameters in the order address, long, address, long, address, address, giving the
        // type (MemorySegment, long, MemorySegment, long, MemorySegment, MemorySegment) returning
        // int.
        HYDRO_HASH_HASH_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_hash_hash").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_hash_hash не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // The kx group's handles, numbered by step within each named variant; their descriptors differ
        // in how many addresses each step takes, from three up to seven.
        // One address in, no return value; the same shape as the other keygen handles in this
        // block.
        HYDRO_KX_KEYGEN_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_kx_keygen").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_kx_keygen не найден")),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );

        // Two addresses in, no return value; this is the only kx handle whose descriptor returns
        // void besides the plain keygen above.
        HYDRO_KX_KEYGEN_DETERMINISTIC_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_kx_keygen_deterministic").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_kx_keygen_deterministic не найден")),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // Four addresses, returning int; hydro_kx_kk_1 below has the identical descriptor, so a
        // mix-up between the two would compile and run without a type error.
        HYDRO_KX_N_1_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_kx_n_1").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_kx_n_1 не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        HYDRO_KX_KK_1_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_kx_kk_1").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_kx_kk_1 не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // Four addresses, returning int, the same shape as the n_1 and kk_1 handles.
        HYDRO_KX_N_2_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_kx_n_2").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_kx_n_2 не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // Five addresses, returning int.
        HYDRO_KX_KK_2_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_kx_kk_2").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_kx_kk_2 не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // Four addresses, returning int.
        HYDRO_KX_KK_3_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_kx_kk_3").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_kx_kk_3 не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // Three addresses, returning int; the shortest of the xx steps.
        HYDRO_KX_XX_1_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_kx_xx_1").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_kx_xx_1 не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        HYDRO_KX_XX_2_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_kx_xx_2").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_kx_xx_2 не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // Seven addresses, returning int, the widest descriptor in the kx group. With invokeExact
        // all seven arguments must be typed as MemorySegment.
        HYDRO_KX_XX_3_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_kx_xx_3").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_kx_xx_3 не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // Five addresses, returning int.
        HYDRO_KX_XX_4_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_kx_xx_4").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_kx_xx_4 не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // Four addresses, returning int, the same shape as the n and kk first steps.
        HYDRO_KX_NK_1_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_kx_nk_1").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_kx_nk_1 не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        HYDRO_KX_NK_2_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_kx_nk_2").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_kx_nk_2 не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // Three addresses, returning int.
        HYDRO_KX_NK_3_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_kx_nk_3").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_kx_nk_3 не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // The pwhash group's handles; several of their descriptors end in an int followed by a byte,
        // so callers need a real byte value in that last slot.
        // One address in, no return value.
        HYDRO_PWHASH_KEYGEN_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_pwhash_keygen").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_pwhash_keygen не найден")),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );

        // Nine parameters: address, long, address, long, address, address, long, int, byte. The
        // handle type is therefore (MemorySegment, long, MemorySegment, long, MemorySegment,
        // MemorySegment, long, int, byte) returning int. A literal such as 0 must be cast to byte
        // for the last slot, since neither invokeExact nor invoke narrows an int to a byte.
        HYDRO_PWHASH_DETERMINISTIC_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_pwhash_deterministic").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_pwhash_deterministic не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.JAVA_INT, ValueLayout.JAVA_BYTE)
        );

        // Seven parameters ending in long, int, byte. The verify handle below uses the identical
        // descriptor, so argument order is the only guard between them.
        HYDRO_PWHASH_CREATE_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_pwhash_create").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_pwhash_create не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.JAVA_INT, ValueLayout.JAVA_BYTE)
        );

        HYDRO_PWHASH_VERIFY_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_pwhash_verify").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_pwhash_verify не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.JAVA_INT, ValueLayout.JAVA_BYTE)
        );

        // Eleven parameters, the longest descriptor in this block, ending in the same long, int,
        // byte tail as the other pwhash handles; argument count and order must match exactly or
        // the call fails with WrongMethodTypeException.
        HYDRO_PWHASH_DERIVE_STATIC_KEY_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_pwhash_derive_static_key").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_pwhash_derive_static_key не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.JAVA_INT, ValueLayout.JAVA_BYTE)
        );

        // Three addresses, returning int; unlike its neighbours it carries no long, int or byte
        // tail.
        HYDRO_PWHASH_REENCRYPT_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_pwhash_reencrypt").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_pwhash_reencrypt не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // Typed (MemorySegment, MemorySegment, long, int, byte) returning int, sharing the long,
        // int, byte tail with the create and verify handles.
        HYDRO_PWHASH_UPGRADE_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_pwhash_upgrade").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_pwhash_upgrade не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.JAVA_INT, ValueLayout.JAVA_BYTE)
        );

        // The secretbox group's handles; the encrypt and decrypt descriptors have the same shape, two
        // addresses, two longs, two addresses, returning int.
        // One address in, no return value.
        HYDRO_SECRETBOX_KEYGEN_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_secretbox_keygen").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_secretbox_keygen не найден")),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );

        // Two JAVA_LONG slots sit side by side at positions three and four, so swapping the two
        // long arguments still type-checks and goes unnoticed by the handle.
        HYDRO_SECRETBOX_ENCRYPT_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_secretbox_encrypt").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_secretbox_encrypt не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // The same descriptor as the encrypt handle above.
        HYDRO_SECRETBOX_DECRYPT_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_secretbox_decrypt").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_secretbox_decrypt не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        HYDRO_KDF_KEYGEN_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_kdf_keygen").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_kdf_keygen не найден")),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );

        // Typed (MemorySegment, long, long, MemorySegment, MemorySegment) returning int; the two
        // longs are adjacent here too.
        HYDRO_KDF_DERIVE_FROM_KEY_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_kdf_derive_from_key").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_kdf_derive_from_key не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // The sign group's handles, covering both one-shot create and verify calls and the init,
        // update and final sequence.
        // One address in, no return value.
        HYDRO_SIGN_KEYGEN_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_sign_keygen").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_sign_keygen не найден")),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );

        // Two addresses in, no return value, the same shape as the kx deterministic keygen handle.
        HYDRO_SIGN_KEYGEN_DETERMINISTIC_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_sign_keygen_deterministic").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_sign_keygen_deterministic не найден")),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // Two addresses, returning int; the smallest int-returning descriptor in this block.
        HYDRO_SIGN_INIT_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_sign_init").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_sign_init не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // Same shape as the hash update handle: (MemorySegment, MemorySegment, long) returning
        // int.
        HYDRO_SIGN_UPDATE_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_sign_update").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_sign_update не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG)
        );

        // The create and verify final handles share one descriptor of three addresses returning
        // int.
        HYDRO_SIGN_FINAL_CREATE_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_sign_final_create").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_sign_final_create не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        HYDRO_SIGN_FINAL_VERIFY_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_sign_final_verify").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_sign_final_verify не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // Typed (MemorySegment, MemorySegment, long, MemorySegment, MemorySegment) returning int.
        // This matches the probe create and probe verify shape, and the verify handle below has it
        // too.
        HYDRO_SIGN_CREATE_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_sign_create").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_sign_create не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );

        // Last binding in the block; once it returns, class initialization completes and every
        // handle field is set.
        HYDRO_SIGN_VERIFY_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("hydro_sign_verify").orElseThrow(() -> new UnsatisfiedLinkError("Метод hydro_sign_verify не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
    }

    /*
     * Exposes the native hydro_ secretbox probe and hash functions to Java through the Foreign
     * Function and Memory API. Each public method checks its arrays, opens a confined arena, copies
     * the arrays into native memory, invokes one static downcall handle with invokeExact, copies any
     * writable buffer back into the caller's array, and returns the native int result unchanged.
     * Streaming hash state lives in a hydro_hash_state object. It is serialized into native memory
     * before each call and deserialized afterwards, so init, update and final share state only through
     * that Java object. Argument checks throw IllegalArgumentException before any memory is allocated,
     * and failures inside the native section are wrapped in RuntimeException.
     */
    /*
     * Holds no instance state: every method is static and allocates its own native memory per call, so
     * two calls never share a segment.
     */
    /**
     * <h2>hydro_secretbox_probe_create</h2>
     * <p>
     * Создает "зондирующую" строку (probe) для проверки ключа без расшифровки всего сообщения.
     * </p>
     *
     * @param probe      Буфер {@code uint8_t[hydro_secretbox_PROBEBYTES]} для зонда. Должен быть массивом из 16 байт ({@code int8_t[hydro_secretbox_PROBEBYTES]}).
     * @param c          Зашифрованное сообщение ({@code int8_t[]}).
     * @param ctx_       Контекст ({@code const char[hydro_secretbox_CONTEXTBYTES]}). Массив из 8 байт ({@code int8_t[hydro_secretbox_CONTEXTBYTES]}).
     * @param masterKey  Master-ключ ({@code const uint8_t[hydro_secretbox_KEYBYTES]}). Массив из 32 байт ({@code int8_t[hydro_secretbox_KEYBYTES]}).
     * @return Код возврата нативной функции.
     * @throws IllegalArgumentException если любой из параметров равен null или имеет неправильную длину.
     * @throws RuntimeException если вызов нативной функции завершился ошибкой.
     */
    public static int hydro_secretbox_probe_create(byte[] probe,
                                                                byte[] c,
                                                                byte[] ctx_,
                                                                byte[] masterKey) {
        // Валидация: probe (uint8_t[hydro_secretbox_PROBEBYTES]) -> byte[]
        if (probe == null) {
            throw new IllegalArgumentException("Параметр 'probe' не может быть null.");
        }
        // The segment allocated below is exactly as long as this array, so this check is what
        // guarantees the native side a 16-byte probe buffer.
        if (probe != null && probe.length != hydro_secretbox_PROBEBYTES) {
            throw new IllegalArgumentException("Параметр 'probe' должен иметь размер hydro_secretbox_PROBEBYTES.");
        }
        // Валидация: c (int8_t[]) -> byte[]
        if (c == null) {
            // Only null is rejected; a zero-length ciphertext passes and is sent with c_len 0.
            throw new IllegalArgumentException("Параметр 'c' не может быть null.");
        }
        // Валидация: ctx_ (const char[hydro_secretbox_CONTEXTBYTES]) -> byte[]
        if (ctx_ == null) {
            throw new IllegalArgumentException("Параметр 'ctx' не может быть null.");
        }
        // The native side receives only a pointer for the context, so this check alone fixes its
        // length at 8 bytes.
        if (ctx_ != null && ctx_.length != hydro_secretbox_CONTEXTBYTES) {
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_secretbox_CONTEXTBYTES.");
        }
        // Валидация: masterKey (const uint8_t[hydro_secretbox_KEYBYTES]) -> byte[]
        if (masterKey == null) {
            throw new IllegalArgumentException("Параметр 'key' не может быть null.");
        }
        // The master key is likewise passed as a bare pointer, so its 32-byte length is enforced
        // here.
        if (masterKey != null && masterKey.length != hydro_secretbox_KEYBYTES) {
            throw new IllegalArgumentException("Параметр 'key' должен иметь размер hydro_secretbox_KEYBYTES.");
        }

        // The confined arena frees every segment allocated below when the try block exits, even
        // when the call throws, so output must be copied back inside this block; the segments are
        // also usable only from the calling thread.
        try (Arena arena = Arena.ofConfined()) {
            // Конвертация Java byte[] в MemorySegment
            // probe (uint8_t*) -> MemorySegment (простой byte[] -> segment)
            MemorySegment probeSegment = probe == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, probe);
            // c (int8_t*) -> MemorySegment (простой byte[] -> segment)
            MemorySegment cSegment = c == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, c);
            // c_len (const unsigned long long) -> long
            long c_len = (c == null) ? 0L : c.length;
            // ctx_ (const char*) -> MemorySegment (простой byte[] -> segment)
            MemorySegment ctx_Segment = ctx_ == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, ctx_);
            // masterKey (const uint8_t*) -> MemorySegment (простой byte[] -> segment)
            MemorySegment masterKeySegment = masterKey == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, masterKey);

            // Вызов нативного метода
            int result = (int) HYDRO_SECRETBOX_PROBE_CREATE_HANDLE.invokeExact(probeSegment, cSegment, c_len, ctx_Segment, masterKeySegment);

            // Обратная синхронизация: копируем данные из Segment обратно в Java буфер
            if (probe != null) {
                // allocateFrom copied probe into native memory, so the native function wrote into
                // that copy. Copying back into the heap array is the only way the caller sees the
                // probe, and it must happen before the arena closes.
                MemorySegment.copy(probeSegment, 0, MemorySegment.ofArray(probe), 0, probe.length);
            }
            // The native code is returned as is; no value of it is turned into an exception here.
            return result;
        } catch (Throwable e) {
            // Catching Throwable is needed because invokeExact declares it. Anything thrown by
            // allocation, the call or the copy ends up here wrapped, while the
            // IllegalArgumentException checks above run outside the try and reach the caller
            // unwrapped.
            throw new RuntimeException("Ошибка вызова нативного метода hydro_secretbox_probe_create", e);
        }
    }

    /**
     * <h2>hydro_secretbox_probe_verify</h2>
     * <p>
     * Проверяет "зондирующую" строку (probe) для шифротекста {@code c} и заданного ключа.
     * </p>
     *
     * @param probe      Буфер {@code const uint8_t[hydro_secretbox_PROBEBYTES]} для зонда. Должен быть массивом из 16 байт ({@code int8_t[hydro_secretbox_PROBEBYTES]}).
     * @param c          Зашифрованное сообщение ({@code const int8_t[]}).
     * @param ctx_       Контекст ({@code const char[hydro_secretbox_CONTEXTBYTES]}). Массив из 8 байт ({@code int8_t[hydro_secretbox_CONTEXTBYTES]}).
     * @param masterKey  Master-ключ ({@code const uint8_t[hydro_secretbox_KEYBYTES]}). Массив из 32 байт ({@code int8_t[hydro_secretbox_KEYBYTES]}).
     * @return Код возврата нативной функции.
     * @throws IllegalArgumentException если любой из параметров равен null или имеет неправильную длину.
     * @throws RuntimeException если вызов нативной функции завершился ошибкой.
     */
    public static int hydro_secretbox_probe_verify(byte[] probe,
                                                                byte[] c,
                                                                byte[] ctx_,
                                                                byte[] masterKey) {
        // Валидация: probe (const uint8_t[hydro_secretbox_PROBEBYTES]) -> byte[]
        if (probe == null) {
            throw new IllegalArgumentException("Параметр 'probe' не может быть null.");
        }
        // Here the probe is input only, but it is held to the same 16 bytes that create writes.
        if (probe != null && probe.length != hydro_secretbox_PROBEBYTES) {
            throw new IllegalArgumentException("Параметр 'probe' должен иметь размер hydro_secretbox_PROBEBYTES.");
        }
        // Валидация: c (const int8_t[]) -> byte[]
        if (c == null) {
            // An empty ciphertext is accepted and sent with length 0.
            throw new IllegalArgumentException("Параметр 'c' не может быть null.");
        }
        // Валидация: ctx_ (const char[hydro_secretbox_CONTEXTBYTES]) -> byte[]
        if (ctx_ == null) {
            throw new IllegalArgumentException("Параметр 'ctx' не может быть null.");
        }
        if (ctx_ != null && ctx_.length != hydro_secretbox_CONTEXTBYTES) {
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_secretbox_CONTEXTBYTES.");
        }
        // Валидация: masterKey (const uint8_t[hydro_secretbox_KEYBYTES]) -> byte[]
        if (masterKey == null) {
            throw new IllegalArgumentException("Параметр 'key' не может быть null.");
        }
        if (masterKey != null && masterKey.length != hydro_secretbox_KEYBYTES) {
            throw new IllegalArgumentException("Параметр 'key' должен иметь размер hydro_secretbox_KEYBYTES.");
        }

        // Uses the same per-call confined arena as create; nothing is copied back, because every
        // buffer is input.
        try (Arena arena = Arena.ofConfined()) {
            // Конвертация Java byte[] в MemorySegment
            MemorySegment probeSegment = probe == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, probe);
            // The whole ciphertext is copied into native memory, so the copying cost grows with
            // c.length.
            MemorySegment cSegment = c == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, c);
            // Widens int to long: a 100-byte ciphertext gives c_len 100L, which fills the long
            // slot of the handle type.
            long c_len = (c == null) ? 0L : c.length;
            MemorySegment ctx_Segment = ctx_ == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, ctx_);
            MemorySegment masterKeySegment = masterKey == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, masterKey);

            // Вызов нативного метода
            int result = (int) HYDRO_SECRETBOX_PROBE_VERIFY_HANDLE.invokeExact(probeSegment, cSegment, c_len, ctx_Segment, masterKeySegment);

            // Passed through unchanged, so the caller decides how a failed verification is
            // handled.
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_secretbox_probe_verify", e);
        }
    }

    /**
     * <h2>hydro_hash_keygen</h2>
     * <p>
     * Генерирует ключ и сохраняет его в заданном массиве {@code byte[]}.
     * </p>
     *
     * @param key Целевой массив для сгенерированного ключа. Должен иметь размер {@code hydro_hash_KEYBYTES} (32 байта).
     * @throws IllegalArgumentException если массив {@code key} равен null или имеет неправильную длину.
     * @throws RuntimeException         если вызов нативной функции завершился ошибкой.
     */
    public static void hydro_hash_keygen(byte[] key) {
        // Валидация размера массива (hydro_hash_KEYBYTES)
        if (key == null) {
            throw new IllegalArgumentException("Параметр 'key' не может быть null.");
        }
        // Only 32 bytes is accepted; after the call every byte of the array is replaced by the
        // segment contents.
        if (key != null && key.length != hydro_hash_KEYBYTES) {
            throw new IllegalArgumentException("Параметр 'key' должен иметь размер hydro_hash_KEYBYTES.");
        }

        // The arena lives only for this call, so the generated key exists in native memory only
        // until the copy below.
        try (Arena arena = Arena.ofConfined()) {
            // Конвертация Java byte[] в MemorySegment
            MemorySegment keySegment = key == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, key);

            // Вызов нативного метода
            // Возвращаемое значение void, поэтому MethodHandle invokeExact() без возвращаемого значения
            HYDRO_HASH_KEYGEN_HANDLE.invokeExact(keySegment);

            // ⚠️ Синхронизация: Копируем данные из Arena-сегмента обратно в исходный массив Java
            // Это необходимо, поскольку нативная функция записывает данные в аллоцированную память
            if (key != null) {
                // allocateFrom first copied the array's old contents in; this copy replaces all 32
                // array bytes with whatever the native call left in the segment.
                MemorySegment.copy(keySegment, 0, MemorySegment.ofArray(key), 0, key.length);
            }

            // Функция void, возвращаемого значения нет.
        } catch (Throwable e) {
            // Wraps any failure of allocation, the call or the copy; the length checks above are
            // not wrapped.
            throw new RuntimeException("Ошибка вызова нативного метода hydro_hash_keygen", e);
        }
    }

    /**
     * <h2>hydro_hash_init</h2>
     * <p>
     * Сценарий: Инициализация потоковой операции хеширования.
     * </p>
     *
     * @param state Объект состояния. Не может быть null. После вызова обновляется из нативной памяти. (In/Out)
     * @param ctx_  Контекст для хеширования. Должен иметь размер {@code hydro_hash_CONTEXTBYTES} (8 байт). (In)
     * @param key   Необязательный ключ. Может быть {@code null}.
     *              Размер должен быть {@code hydro_hash_KEYBYTES} (32 байта). (In)
     * @return Код возврата нативной функции.
     * @throws IllegalArgumentException если {@code state} или {@code ctx} равны null, или массивы {@code ctx} или {@code key} имеют неправильную длину.
     * @throws RuntimeException         если вызов нативной функции завершился ошибкой.
     */
    public static int hydro_hash_init(hydro_hash_state state, byte[] ctx_, byte[] key) {
        // Валидация объекта состояния
        if (state == null) {
            // The state object is required because it is both the native input and the only place
            // the result is kept.
            throw new IllegalArgumentException("Параметр 'state' не может быть null.");
        }

        // Валидация массивов Java byte[]
        // Валидация размера массива (hydro_hash_CONTEXTBYTES)
        if (ctx_ == null) {
            throw new IllegalArgumentException("Параметр 'ctx' не может быть null.");
        }
        // The context must be exactly 8 bytes, because only a pointer reaches the native side.
        if (ctx_ != null && ctx_.length != hydro_hash_CONTEXTBYTES) {
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_hash_CONTEXTBYTES.");
        }
        // Валидация размера массива (hydro_hash_KEYBYTES), ключ необязательный
        if (key != null && key.length != hydro_hash_KEYBYTES) {
            // The key is optional: null skips this check and becomes MemorySegment.NULL below,
            // while a non-null key must be exactly 32 bytes.
            throw new IllegalArgumentException("Параметр 'key' должен иметь размер hydro_hash_KEYBYTES.");
        }

        // Each call gets a fresh confined arena, so the native state buffer never outlives this
        // method.
        try (Arena arena = Arena.ofConfined()) {
            // --- Конвертация Java-объектов и буферов в MemorySegment ---

            // state (hydro_hash_state* | Объект - (In/Out))
            MemorySegment stateSegment = state == null ? MemorySegment.NULL : arena.allocate(hydro_hash_state.getStaticSize());
            if (state != null) {
                // serialize writes the object's fields into the new segment at offset 0 before the
                // call, so the native side starts from whatever the object currently holds.
                state.serialize(stateSegment, 0, arena);
            }

            // ctx_ (const char* | Массив - (In))
            MemorySegment ctx_Segment = ctx_ == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, ctx_);

            // key (const uint8_t* | Массив - (In), может быть NULL)
            MemorySegment keySegment = key == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, key);

            // --- Вызов нативного метода ---
            int result = (int) HYDRO_HASH_INIT_HANDLE.invokeExact(stateSegment, ctx_Segment, keySegment);

            // --- Обратная синхронизация ---
            // state | Объект: Изменяется Java-объект
            if (state != null) {
                // Reading the segment back into the object carries the initialized state to later
                // update and final calls, since the segment itself is freed when the arena closes.
                state.deserialize(stateSegment, 0);
            }

            // The native code is returned unchanged even though the state has already been read
            // back.
            return result;
        } catch (Throwable e) {
            // The state object has been read back only if the exception came after the native
            // call.
            throw new RuntimeException("Ошибка вызова нативного метода hydro_hash_init", e);
        }
    }

    /**
     * <h2>hydro_hash_update</h2>
     * <p>
     * Сценарий: Обновление состояния потоковой операции хеширования текущим блоком данных.
     * </p>
     *
     * @param state Объект состояния (структура). Передается как указатель, но в Java это объект. Должен быть синхронизирован.
     * @param in    Массив байтов, содержащий блок данных для обновления состояния.
     * @return Код возврата нативной функции.
     * @throws IllegalArgumentException если {@code state} или массив {@code in} является null.
     * @throws RuntimeException         если вызов нативной функции завершился ошибкой.
     */
    public static int hydro_hash_update(hydro_hash_state state, byte[] in) {
        // Валидация объекта состояния
        if (state == null) {
            // Update needs the state produced by an earlier init, carried in this object.
            throw new IllegalArgumentException("Параметр 'state' не может быть null.");
        }
        // Валидация массивов Java byte[]
        if (in == null) {
            // Only null is rejected; an empty array is allowed and passes in_len 0.
            throw new IllegalArgumentException("Параметр 'in_' не может быть null.");
        }

        // The arena holds both the copied state and the input, and frees them at the end of this
        // call.
        try (Arena arena = Arena.ofConfined()) {
            // --- Конвертация Java-объектов и буферов в MemorySegment ---

            // state (hydro_hash_state* | Объект - (In/Out))
            MemorySegment stateSegment = state == null ? MemorySegment.NULL : arena.allocate(hydro_hash_state.getStaticSize());
            if (state != null) {
                // Every update round-trips the full state: object to segment, native call, segment
                // back to object. Skipping either half would lose the data absorbed so far.
                state.serialize(stateSegment, 0, arena);
            }

            // in (const void* | Массив - (In))
            MemorySegment inSegment = in == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, in);

            // Размер входных данных (in_len | size_t - (In))
            long in_len = (in == null) ? 0L : in.length;

            // --- Вызов нативного метода ---
            int result = (int) HYDRO_HASH_UPDATE_HANDLE.invokeExact(stateSegment, inSegment, in_len);

            // --- Обратная синхронизация ---
            // state | Объект: Изменяется Java-объект, его внутреннее состояние должно отражать изменения в MemorySegment
            if (state != null) {
                // Deserializing here is what lets the next update or final continue from this
                // block.
                state.deserialize(stateSegment, 0);
            }

            // The native code is passed through; the state object has been updated whatever its
            // value.
            return result;
        } catch (Throwable e) {
            // Wraps failures from serialization, the call or deserialization.
            throw new RuntimeException("Ошибка вызова нативного метода hydro_hash_update", e);
        }
    }

    /**
     * <h2>hydro_hash_final</h2>
     * <p>
     * Сценарий: Завершение потоковой операции и получение итогового хеша.
     * </p>
     *
     * @param state Объект состояния (структура). Передается как указатель, может быть изменен. Не может быть null.
     * @param out   Массив, в который будет записан результат хеширования (хеш). Не может быть null.
     *              Длина массива передается как длина хеша.
     * @return Код возврата нативной функции.
     * @throws IllegalArgumentException если параметры {@code state} или {@code out} являются null.
     * @throws RuntimeException         если вызов нативной функции завершился ошибкой.
     */
    public static int hydro_hash_final(hydro_hash_state state, byte[] out) {
        // Валидация объекта состояния
        if (state == null) {
            // Final reads the state built by init and update, so it needs the same object.
            throw new IllegalArgumentException("Параметр 'state' не может быть null.");
        }

        // Валидация выходного буфера (он обязательный, так как в него записывается результат)
        if (out == null) {
            // out is required because the result is copied into it; its length becomes out_len
            // below.
            throw new IllegalArgumentException("Параметр 'out' не может быть null.");
        }

        // Примечание: размер 'out' здесь не проверяется.

        try (Arena arena = Arena.ofConfined()) {
            // --- Конвертация Java-объектов и буферов в MemorySegment ---

            // state (hydro_hash_state* | Объект - (In/Out))
            MemorySegment stateSegment = state == null ? MemorySegment.NULL : arena.allocate(hydro_hash_state.getStaticSize());
            // The state is serialized exactly as in update, so final sees everything absorbed so
            // far.
            if (state != null) {
                // Writes the state at offset 0 of a segment of getStaticSize() bytes.
                state.serialize(stateSegment, 0, arena);
            }

            // out (uint8_t* | Массив - (Out))
            MemorySegment outSegment = out == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, out);
            // out_len (size_t | Длина) - Используем out.length для представления размера буфера, как это сделано в hydro_hash_hash
            long out_len = (out == null) ? 0L : out.length;

            // --- Вызов нативного метода ---
            int result = (int) HYDRO_HASH_FINAL_HANDLE.invokeExact(stateSegment, outSegment, out_len);

            // --- Обратная синхронизация ---
            // state | Объект: Изменяется Java-объект (его внутреннее состояние)
            if (state != null) {
                // The state is read back after final as well, so the object reflects whatever the
                // native function left in it.
                state.deserialize(stateSegment, 0);
            }

            // out | Массив: Изменяется Java-массив
            if (out != null) {
                // Copies out.length bytes back: a 32-byte out gives out_len 32, and all 32 bytes
                // of the segment replace the array contents.
                MemorySegment.copy(outSegment, 0, MemorySegment.ofArray(out), 0, out.length);
            }

            // The native code is returned after both the state and out have been synchronized.
            return result;
        } catch (Throwable e) {
            // Wraps any failure in the native section; out may be partly untouched if the failure
            // came before the copy.
            throw new RuntimeException("Ошибка вызова нативного метода hydro_hash_final", e);
        }
    }

    /**
     * <h2>hydro_hash_hash</h2>
     * <p>
     * Сценарий: Вычисляет хеш по заданным данным и контексту в один шаг (без потоковой обработки).
     * </p>
     *
     * @param out Выходной массив ({@code uint8_t* out | Массив - (Out)}), в который будет записан результат хеширования.
     * @param in  Массив входных данных ({@code const void* in_buf | Массив - (In)}), которые необходимо захешировать.
     * @param ctx Контекст ({@code const char* ctx_ | Массив - (In)}). Не может быть null.
     *            Должен иметь длину {@code hydro_hash_CONTEXTBYTES} (8 байт).
     * @param key Опциональный ключ ({@code const uint8_t* key | Массив - (In), Может быть NULL}).
     *            Размер должен быть {@code hydro_hash_KEYBYTES} (32 байта).
     * @return Код возврата нативной функции.
     * @throws IllegalArgumentException если {@code out}, {@code in} или {@code ctx} равны null, или массивы {@code ctx} или {@code key} имеют неправильную длину.
     * @throws RuntimeException         если вызов нативной функции завершился ошибкой.
     */
    public static int hydro_hash_hash(byte[] out,
                                                   byte[] in,
                                                   byte[] ctx,
                                                   byte[] key) {
        // --- ВАЛИДАЦИЯ: ПРОВЕРКА РАЗМЕРОВ ---

        // Валидация: out (uint8_t* | Массив - (Out))
        if (out == null) {
            // out is required; its length, with no size check here, becomes the requested out_len.
            throw new IllegalArgumentException("Параметр 'out' не может быть null.");
        }
        // Валидация: in (const void* | Массив - (In))
        if (in == null) {
            // An empty input array passes and is hashed with in_len 0.
            throw new IllegalArgumentException("Параметр 'in_' не может быть null.");
        }
        // Валидация размера контекста (hydro_hash_CONTEXTBYTES | const char*)
        if (ctx == null) {
            throw new IllegalArgumentException("Параметр 'ctx' не может быть null.");
        }
        // The context must be exactly 8 bytes, because the native side gets only its pointer.
        if (ctx != null && ctx.length != hydro_hash_CONTEXTBYTES) {
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_hash_CONTEXTBYTES.");
        }
        // Валидация размера ключа (hydro_hash_KEYBYTES | const uint8_t*) - допускается null
        if (key != null && key.length != hydro_hash_KEYBYTES) {
            // The key is optional: null becomes MemorySegment.NULL, and any other length than 32
            // is rejected.
            throw new IllegalArgumentException("Параметр 'key' должен иметь размер hydro_hash_KEYBYTES.");
        }

        // One-shot hashing needs no state object: out, in, ctx and key are copied into the arena,
        // and only out is read back.
        try (Arena arena = Arena.ofConfined()) {
            // --- Конвертация Java-значений и массивов в MemorySegment ---

            // out (uint8_t* | Массив - (Out))
            MemorySegment outSegment = out == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, out);
            // out_len (size_t | Длина)
            long out_len = (out == null) ? 0L : out.length;

            // in (const void* | Массив - (In))
            MemorySegment inSegment = in == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, in);
            // in_len (size_t | Длина)
            long in_len = (in == null) ? 0L : in.length;

            // ctx_ (const char* | Массив - (In)) -> byte[]
            MemorySegment ctx_Segment = ctx == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, ctx);

            // key (const uint8_t* | Массив - (In), Может быть NULL) -> byte[]
            MemorySegment keySegment = key == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, key);

            // --- Вызов нативного метода ---

            int result = (int) HYDRO_HASH_HASH_HANDLE.invokeExact(outSegment, out_len, inSegment, in_len, ctx_Segment, keySegment);

            // --- Обратная синхронизация ---

            // out | Массив: Изменяется Java-массив (MemorySegment.copy назад)
            if (out != null) {
                // For example, out of 16 bytes and in of 1000 bytes give out_len 16 and in_len
                // 1000; after the call the 16 bytes in the out segment replace the array contents.
                MemorySegment.copy(outSegment, 0, MemorySegment.ofArray(out), 0, out.length);
            }

            // Остальные массивы (in_buf, const char*, const uint8_t*) не изменяются, обратная синхронизация не требуется.

            return result;
        } catch (Throwable e) {
            // Argument errors never reach this handler because they are thrown before the try
            // block.
            throw new RuntimeException("Ошибка вызова нативного метода hydro_hash_hash", e);
        }
    }

    /*
     * Calls the native hydro_kx key-exchange functions through the Java Foreign Function and Memory
     * API. Every public method follows the same path. It checks argument nulls and lengths, then opens
     * a confined arena and copies each Java struct or byte array into off-heap memory. It then calls
     * one of the shared static method handles with invokeExact and copies the native results back into
     * the caller's objects and arrays. Closing the arena at the end of the try block frees all
     * off-heap memory, so no segment outlives a call.
     */
    /*
     * Holds only static state and static methods, so every thread uses the same six method handles,
     * while each call allocates its own arena.
     */
    /**
     * Fills keyPair in place by serializing it into a native buffer sized by getStaticSize(),
     * calling the native function, and deserializing the buffer back. A null keyPair is rejected
     * before any memory is allocated.
     */
    public static void hydro_kx_keygen(hydro_kx_keypair keyPair) {
        if (keyPair == null) {
            throw new IllegalArgumentException("Параметр 'keyPair' не может быть null.");
        }

        // A confined arena may be used only by the thread that opened it. All segments below are
        // released together when the try block exits, even if the native call throws.
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment keyPairSegment = keyPair == null ? MemorySegment.NULL : arena.allocate(hydro_kx_keypair.getStaticSize());
            if (keyPair != null) {
                keyPair.serialize(keyPairSegment, 0, arena);
            }

            // No result is read here, which matches a handle whose return type is void. Reading a
            // value would make invokeExact throw WrongMethodTypeException at runtime.
            HYDRO_KX_KEYGEN_HANDLE.invokeExact(keyPairSegment);

            if (keyPair != null) {
                // Whatever the native call left in the segment becomes the new contents of
                // keyPair, replacing what was serialized before the call.
                keyPair.deserialize(keyPairSegment, 0);
            }
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_kx_keygen", e);
        }
    }
    /**
     * Works like hydro_kx_keygen, but also passes a caller-supplied seed to the native function.
     * The seed is read only and is never copied back.
     */
    public static void hydro_kx_keygen_deterministic(hydro_kx_keypair keyPair, byte[] seed) {
        if (keyPair == null) {
            throw new IllegalArgumentException("Параметр 'keyPair' не может быть null.");
        }

        if (seed == null) {
            throw new IllegalArgumentException("Параметр 'seed' не может быть null.");
        }
        // The seed must be exactly 32 bytes. For example, a 16-byte array throws here before any
        // arena is opened.
        if (seed != null && seed.length != hydro_kx_SEEDBYTES) {
            throw new IllegalArgumentException("Параметр 'seed' должен иметь размер hydro_kx_SEEDBYTES.");
        }

        try (Arena arena = Arena.ofConfined()) {
            MemorySegment keyPairSegment = keyPair == null ? MemorySegment.NULL : arena.allocate(hydro_kx_keypair.getStaticSize());
            if (keyPair != null) {
                keyPair.serialize(keyPairSegment, 0, arena);
            }
            // allocateFrom copies the array into a new off-heap segment. Later changes to the Java
            // array therefore do not reach the native call.
            MemorySegment seedSegment = seed == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, seed);

            HYDRO_KX_KEYGEN_DETERMINISTIC_HANDLE.invokeExact(keyPairSegment, seedSegment);

            if (keyPair != null) {
                keyPair.deserialize(keyPairSegment, 0);
            }
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_kx_keygen_deterministic", e);
        }
    }
    /**
     * Calls the native N handshake step. It writes a 48-byte packet1 into the caller's array and
     * fills keypair through the serialize, call, deserialize cycle. The native int result is
     * returned unchanged, and a nonzero value does not throw, so the caller must check it.
     */
    public static int hydro_kx_n_1(hydro_kx_session_keypair keypair, byte[] packet1, byte[] psk, byte[] peer_static_pk) {
        if (keypair == null) {
            throw new IllegalArgumentException("Параметр 'keypair' не может быть null.");
        }

        if (packet1 == null) {
            throw new IllegalArgumentException("Параметр 'packet1' не может быть null.");
        }
        if (packet1 != null && packet1.length != hydro_kx_N_PACKET1BYTES) {
            throw new IllegalArgumentException("Параметр 'packet1' должен иметь размер hydro_kx_N_PACKET1BYTES.");
        }

        // psk is optional. A null psk passes MemorySegment.NULL to the native function, while a
        // non-null psk must be exactly 32 bytes.
        if (psk != null && psk.length != hydro_kx_PSKBYTES) {
            throw new IllegalArgumentException("Параметр 'psk' должен иметь размер hydro_kx_PSKBYTES.");
        }

        if (peer_static_pk == null) {
            throw new IllegalArgumentException("Параметр 'peer_static_pk' не может быть null.");
        }
        if (peer_static_pk != null && peer_static_pk.length != hydro_kx_PUBLICKEYBYTES) {
            throw new IllegalArgumentException("Параметр 'peer_static_pk' должен иметь размер hydro_kx_PUBLICKEYBYTES.");
        }

        try (Arena arena = Arena.ofConfined()) {
            MemorySegment keypairSegment = keypair == null ? MemorySegment.NULL : arena.allocate(hydro_kx_session_keypair.getStaticSize());
            if (keypair != null) {
                keypair.serialize(keypairSegment, 0, arena);
            }
            MemorySegment packet1Segment = packet1 == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, packet1);
            MemorySegment pskSegment = psk == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, psk);
            MemorySegment peerstaticpkSegment = peer_static_pk == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, peer_static_pk);

            // The (int) cast is part of the exact call-site type. Without it, invokeExact would
            // see an Object return and fail against an int-returning handle.
            int result = (int) HYDRO_KX_N_1_HANDLE.invokeExact(keypairSegment, packet1Segment, pskSegment, peerstaticpkSegment);

            if (keypair != null) {
                keypair.deserialize(keypairSegment, 0);
            }
            // The native side works on an off-heap copy, so packet1 is copied back over the
            // caller's array in place. All 48 bytes of the array are overwritten with the
            // segment's contents.
            if (packet1 != null) {
                MemorySegment.copy(packet1Segment, 0, MemorySegment.ofArray(packet1), 0, packet1.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_kx_n_1", e);
        }
    }
    /**
     * Calls the native KK first step. It serializes state and static_kp, writes a 48-byte packet1
     * back into the caller's array, and deserializes state so the Java object holds what the
     * native side stored in it. Returns the native int result unchanged.
     */
    public static int hydro_kx_kk_1(hydro_kx_state state, byte[] packet1, byte[] peer_static_pk, hydro_kx_keypair static_kp) {
        if (state == null) {
            throw new IllegalArgumentException("Параметр 'state' не может быть null.");
        }

        if (packet1 == null) {
            throw new IllegalArgumentException("Параметр 'packet1' не может быть null.");
        }
        if (packet1 != null && packet1.length != hydro_kx_KK_PACKET1BYTES) {
            throw new IllegalArgumentException("Параметр 'packet1' должен иметь размер hydro_kx_KK_PACKET1BYTES.");
        }

        // Unlike the other methods, this one has no null check for peer_static_pk. A null value
        // passes MemorySegment.NULL through, while a non-null value must be exactly 32 bytes.
        if (peer_static_pk != null && peer_static_pk.length != hydro_kx_PUBLICKEYBYTES) {
            throw new IllegalArgumentException("Параметр 'peer_static_pk' должен иметь размер hydro_kx_PUBLICKEYBYTES.");
        }

        if (static_kp == null) {
            throw new IllegalArgumentException("Параметр 'static_kp' не может быть null.");
        }

        try (Arena arena = Arena.ofConfined()) {
            MemorySegment stateSegment = state == null ? MemorySegment.NULL : arena.allocate(hydro_kx_state.getStaticSize());
            if (state != null) {
                state.serialize(stateSegment, 0, arena);
            }
            MemorySegment packet1Segment = packet1 == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, packet1);
            MemorySegment peerstaticpkSegment = peer_static_pk == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, peer_static_pk);
            // static_kp is serialized into native memory as input but is not deserialized after
            // the call, so the caller's keypair object is never updated.
            MemorySegment statickpSegment = static_kp == null ? MemorySegment.NULL : arena.allocate(hydro_kx_keypair.getStaticSize());
            if (static_kp != null) {
                static_kp.serialize(statickpSegment, 0, arena);
            }

            int result = (int) HYDRO_KX_KK_1_HANDLE.invokeExact(stateSegment, packet1Segment, peerstaticpkSegment, statickpSegment);

            // Deserializing here carries the native handshake state back into the caller's state
            // object. Skipping it would leave state as it was before the call.
            if (state != null) {
                state.deserialize(stateSegment, 0);
            }
            if (packet1 != null) {
                MemorySegment.copy(packet1Segment, 0, MemorySegment.ofArray(packet1), 0, packet1.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_kx_kk_1", e);
        }
    }
    /**
     * Calls the native N second step. It reads packet1 and the optional psk and fills kp with the
     * resulting session keys. packet1 is only an input here, so unlike hydro_kx_n_1 it is not
     * copied back to the caller's array.
     */
    public static int hydro_kx_n_2(hydro_kx_session_keypair kp, byte[] packet1, byte[] psk, hydro_kx_keypair static_kp) {
        if (kp == null) {
            throw new IllegalArgumentException("Параметр 'kp' не может быть null.");
        }

        if (packet1 == null) {
            throw new IllegalArgumentException("Параметр 'packet1' не может быть null.");
        }
        if (packet1 != null && packet1.length != hydro_kx_N_PACKET1BYTES) {
            throw new IllegalArgumentException("Параметр 'packet1' должен иметь размер hydro_kx_N_PACKET1BYTES.");
        }

        if (psk != null && psk.length != hydro_kx_PSKBYTES) {
            throw new IllegalArgumentException("Параметр 'psk' должен иметь размер hydro_kx_PSKBYTES.");
        }

        if (static_kp == null) {
            throw new IllegalArgumentException("Параметр 'static_kp' не может быть null.");
        }

        try (Arena arena = Arena.ofConfined()) {
            MemorySegment kpSegment = kp == null ? MemorySegment.NULL : arena.allocate(hydro_kx_session_keypair.getStaticSize());
            if (kp != null) {
                kp.serialize(kpSegment, 0, arena);
            }
            MemorySegment packet1Segment = packet1 == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, packet1);
            MemorySegment pskSegment = psk == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, psk);
            MemorySegment statickpSegment = static_kp == null ? MemorySegment.NULL : arena.allocate(hydro_kx_keypair.getStaticSize());
            if (static_kp != null) {
                static_kp.serialize(statickpSegment, 0, arena);
            }

            // The int result is returned as is. Only kp is written back; static_kp and packet1
            // stay unchanged on the Java side.
            int result = (int) HYDRO_KX_N_2_HANDLE.invokeExact(kpSegment, packet1Segment, pskSegment, statickpSegment);

            if (kp != null) {
                kp.deserialize(kpSegment, 0);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_kx_n_2", e);
        }
    }
    /**
     * Calls the native KK second step. It reads the peer's 48-byte packet1 and public key plus the
     * local static keypair, writes a 48-byte packet2 into the caller's array, and fills kp with
     * session keys. Both packets must be exactly 48 bytes, and null is rejected for every
     * parameter.
     */
    public static int hydro_kx_kk_2(hydro_kx_session_keypair kp, byte[] packet2, byte[] packet1, byte[] peer_static_pk, hydro_kx_keypair static_kp) {
        if (kp == null) {
            throw new IllegalArgumentException("Параметр 'kp' не может быть null.");
        }

        if (packet2 == null) {
            throw new IllegalArgumentException("Параметр 'packet2' не может быть null.");
        }
        if (packet2 != null && packet2.length != hydro_kx_KK_PACKET2BYTES) {
            throw new IllegalArgumentException("Параметр 'packet2' должен иметь размер hydro_kx_KK_PACKET2BYTES.");
        }

        if (packet1 == null) {
            throw new IllegalArgumentException("Параметр 'packet1' не может быть null.");
        }
        if (packet1 != null && packet1.length != hydro_kx_KK_PACKET1BYTES) {
            throw new IllegalArgumentException("Параметр 'packet1' должен иметь размер hydro_kx_KK_PACKET1BYTES.");
        }

        if (peer_static_pk == null) {
            throw new IllegalArgumentException("Параметр 'peer_static_pk' не может быть null.");
        }
        if (peer_static_pk != null && peer_static_pk.length != hydro_kx_PUBLICKEYBYTES) {
            throw new IllegalArgumentException("Параметр 'peer_static_pk' должен иметь размер hydro_kx_PUBLICKEYBYTES.");
        }

        if (static_kp == null) {
            throw new IllegalArgumentException("Параметр 'static_kp' не может быть null.");
        }

        try (Arena arena = Arena.ofConfined()) {
            MemorySegment kpSegment = kp == null ? MemorySegment.NULL : arena.allocate(hydro_kx_session_keypair.getStaticSize());
            if (kp != null) {
                kp.serialize(kpSegment, 0, arena);
            }
            // The contents of packet2 are also copied into native memory before the call, even
            // though only the copy made after the call is read back.
            MemorySegment packet2Segment = packet2 == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, packet2);
            MemorySegment packet1Segment = packet1 == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, packet1);
            MemorySegment peerstaticpkSegment = peer_static_pk == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, peer_static_pk);
            MemorySegment statickpSegment = static_kp == null ? MemorySegment.NULL : arena.allocate(hydro_kx_keypair.getStaticSize());
            if (static_kp != null) {
                static_kp.serialize(statickpSegment, 0, arena);
            }

            int result = (int) HYDRO_KX_KK_2_HANDLE.invokeExact(kpSegment, packet2Segment, packet1Segment, peerstaticpkSegment, statickpSegment);

            if (kp != null) {
                kp.deserialize(kpSegment, 0);
            }
            // Only packet2 is copied back. packet1 is an input, so the caller's packet1 array
            // keeps its original bytes.
            if (packet2 != null) {
                MemorySegment.copy(packet2Segment, 0, MemorySegment.ofArray(packet2), 0, packet2.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_kx_kk_2", e);
        }
    }

    /*
     * Wraps four native key-exchange calls as static Java methods that marshal arguments through the
     * FFM API. Each method first checks for nulls and fixed byte lengths, then opens a confined arena.
     * It copies struct objects in with serialize and byte arrays with allocateFrom, then calls a
     * downcall handle with invokeExact. Before the arena closes, it reads changed structs back with
     * deserialize and copies output arrays into the caller's arrays. The native int is returned
     * unchanged, and any throwable from marshalling or the call surfaces as a RuntimeException.
     */
    /*
     * Класс-обертка над нативными функциями через FFM API.
     */
    /**
     * Вызывает нативный метод 'hydro_kx_kk_3'. После вызова state и kp
     * заполняются значениями из нативной памяти.
     */
    public static int hydro_kx_kk_3(hydro_kx_state state, hydro_kx_session_keypair kp, byte[] packet2, hydro_kx_keypair static_kp) {
        // Argument checks run before the arena opens, so an IllegalArgumentException reaches the
        // caller directly instead of being wrapped by the catch below.
        if(state == null){ throw new IllegalArgumentException("Параметр 'state' не может быть null."); }
        if(kp == null){ throw new IllegalArgumentException("Параметр 'kp' не может быть null."); }
        if(packet2 == null){ throw new IllegalArgumentException("Параметр 'packet2' не может быть null."); }
        // packet2 must be exactly 48 bytes long, so a 47- or 49-byte array is rejected here before
        // any native memory is allocated.
        if(packet2 != null && packet2.length != hydro_kx_KK_PACKET2BYTES){ throw new IllegalArgumentException("Параметр 'packet2' должен иметь размер hydro_kx_KK_PACKET2BYTES."); }
        if(static_kp == null){ throw new IllegalArgumentException("Параметр 'static_kp' не может быть null."); }

        // A confined arena ties every segment to this thread and frees them all when the try block
        // ends. Native code must not keep these pointers after returning, and all results must be
        // read back inside the block.
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment state_segment;
            // Space is sized by getStaticSize and the Java object is written at offset 0, because
            // the native call both reads and updates state.
            state_segment = ((state == null) ? MemorySegment.NULL : arena.allocate(hydro_kx_state.getStaticSize()));
            if (state != null) { state.serialize(state_segment, 0L, arena); }
            MemorySegment kp_segment;
            kp_segment = ((kp == null) ? MemorySegment.NULL : arena.allocate(hydro_kx_session_keypair.getStaticSize()));
            if (kp != null) { kp.serialize(kp_segment, 0L, arena); }
            MemorySegment packet2_segment;
            // allocateFrom copies the array into new native memory; packet2 is input only here and
            // is never copied back.
            packet2_segment = ((packet2 == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, packet2));
            MemorySegment static_kp_segment;
            static_kp_segment = ((static_kp == null) ? MemorySegment.NULL : arena.allocate(hydro_kx_keypair.getStaticSize()));
            if (static_kp != null) { static_kp.serialize(static_kp_segment, 0L, arena); }
            // The (int) cast is needed so invokeExact sees the exact return type; without it the
            // call-site type would not match the handle.
            int result = (int) HYDRO_KX_KK_3_HANDLE.invokeExact(state_segment, kp_segment, packet2_segment, static_kp_segment);
            // Read-back happens after the call and before the arena closes. State and kp are
            // refreshed, while static_kp was only serialized and keeps its Java values.
            if (state != null) { state.deserialize(state_segment, 0L); }
            if (kp != null) { kp.deserialize(kp_segment, 0L); }
            // The native status code is passed through as is; the wrapper never checks it, so
            // callers must.
            return result;

        } catch (Throwable e) {
            // Оборачиваем проверяемое исключение в непроверяемое, чтобы не
            // заставлять пользователя ловить его на каждом вызове.
            throw new RuntimeException("Ошибка вызова нативного метода hydro_kx_kk_3", e);
        }
    }

    /**
     * Вызывает нативный метод 'hydro_kx_xx_1'. После вызова state и packet1
     * заполняются значениями из нативной памяти.
     */
    public static int hydro_kx_xx_1(hydro_kx_state state, byte[] packet1, byte[] psk) {
        if(state == null){ throw new IllegalArgumentException("Параметр 'state' не может быть null."); }
        if(packet1 == null){ throw new IllegalArgumentException("Параметр 'packet1' не может быть null."); }
        if(packet1 != null && packet1.length != hydro_kx_XX_PACKET1BYTES){ throw new IllegalArgumentException("Параметр 'packet1' должен иметь размер hydro_kx_XX_PACKET1BYTES."); }
        // psk is optional: null skips the length check and becomes MemorySegment.NULL, a null
        // pointer on the native side. A non-null psk must be exactly 32 bytes.
        if(psk != null && psk.length != hydro_kx_PSKBYTES){ throw new IllegalArgumentException("Параметр 'psk' должен иметь размер hydro_kx_PSKBYTES."); }

        try (Arena arena = Arena.ofConfined()) {
            MemorySegment state_segment;
            state_segment = ((state == null) ? MemorySegment.NULL : arena.allocate(hydro_kx_state.getStaticSize()));
            if (state != null) { state.serialize(state_segment, 0L, arena); }
            MemorySegment packet1_segment;
            // packet1 is filled by the call, but its current contents are still copied in, because
            // allocateFrom both allocates and fills.
            packet1_segment = ((packet1 == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, packet1));
            MemorySegment psk_segment;
            psk_segment = ((psk == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, psk));
            int result = (int) HYDRO_KX_XX_1_HANDLE.invokeExact(state_segment, packet1_segment, psk_segment);
            if (state != null) { state.deserialize(state_segment, 0L); }
            // Copies packet1.length bytes, 48 after the check, from native offset 0 into the
            // caller's array at offset 0, so the caller's own array receives the output.
            if (packet1 != null) { MemorySegment.copy(packet1_segment, 0L, MemorySegment.ofArray(packet1), 0L, packet1.length); }
            return result;

        } catch (Throwable e) {
            // Оборачиваем проверяемое исключение в непроверяемое, чтобы не
            // заставлять пользователя ловить его на каждом вызове.
            throw new RuntimeException("Ошибка вызова нативного метода hydro_kx_xx_1", e);
        }
    }

    /**
     * Вызывает нативный метод 'hydro_kx_xx_2'. После вызова state и packet2
     * заполняются значениями из нативной памяти.
     */
    public static int hydro_kx_xx_2(hydro_kx_state state, byte[] packet2, byte[] packet1, byte[] psk, hydro_kx_keypair static_kp) {
        if(state == null){ throw new IllegalArgumentException("Параметр 'state' не может быть null."); }
        if(packet2 == null){ throw new IllegalArgumentException("Параметр 'packet2' не может быть null."); }
        // Here packet2 is the 96-byte array that gets filled, while packet1 is the 48-byte input,
        // the same size that hydro_kx_xx_1 writes.
        if(packet2 != null && packet2.length != hydro_kx_XX_PACKET2BYTES){ throw new IllegalArgumentException("Параметр 'packet2' должен иметь размер hydro_kx_XX_PACKET2BYTES."); }
        if(packet1 == null){ throw new IllegalArgumentException("Параметр 'packet1' не может быть null."); }
        if(packet1 != null && packet1.length != hydro_kx_XX_PACKET1BYTES){ throw new IllegalArgumentException("Параметр 'packet1' должен иметь размер hydro_kx_XX_PACKET1BYTES."); }
        if(psk != null && psk.length != hydro_kx_PSKBYTES){ throw new IllegalArgumentException("Параметр 'psk' должен иметь размер hydro_kx_PSKBYTES."); }
        if(static_kp == null){ throw new IllegalArgumentException("Параметр 'static_kp' не может быть null."); }

        try (Arena arena = Arena.ofConfined()) {
            MemorySegment state_segment;
            state_segment = ((state == null) ? MemorySegment.NULL : arena.allocate(hydro_kx_state.getStaticSize()));
            if (state != null) { state.serialize(state_segment, 0L, arena); }
            MemorySegment packet2_segment;
            packet2_segment = ((packet2 == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, packet2));
            MemorySegment packet1_segment;
            packet1_segment = ((packet1 == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, packet1));
            MemorySegment psk_segment;
            psk_segment = ((psk == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, psk));
            MemorySegment static_kp_segment;
            static_kp_segment = ((static_kp == null) ? MemorySegment.NULL : arena.allocate(hydro_kx_keypair.getStaticSize()));
            if (static_kp != null) { static_kp.serialize(static_kp_segment, 0L, arena); }
            // Argument order must match the native parameter order exactly. Swapping packet2 and
            // packet1 would still pass invokeExact, because both are MemorySegment.
            int result = (int) HYDRO_KX_XX_2_HANDLE.invokeExact(state_segment, packet2_segment, packet1_segment, psk_segment, static_kp_segment);
            if (state != null) { state.deserialize(state_segment, 0L); }
            // Only packet2 is copied back; packet1, psk and static_kp are passed to the native
            // call but left unchanged on the Java side.
            if (packet2 != null) { MemorySegment.copy(packet2_segment, 0L, MemorySegment.ofArray(packet2), 0L, packet2.length); }
            return result;

        } catch (Throwable e) {
            // Оборачиваем проверяемое исключение в непроверяемое, чтобы не
            // заставлять пользователя ловить его на каждом вызове.
            throw new RuntimeException("Ошибка вызова нативного метода hydro_kx_xx_2", e);
        }
    }

    /**
     * Вызывает нативный метод 'hydro_kx_xx_3'. После вызова state, kp, packet3 и peer_static_pk
     * заполняются значениями из нативной памяти.
     */
    public static int hydro_kx_xx_3(hydro_kx_state state, hydro_kx_session_keypair kp, byte[] packet3, byte[] peer_static_pk, byte[] packet2, byte[] psk, hydro_kx_keypair static_kp) {
        if(state == null){ throw new IllegalArgumentException("Параметр 'state' не может быть null."); }
        if(kp == null){ throw new IllegalArgumentException("Параметр 'kp' не может быть null."); }
        if(packet3 == null){ throw new IllegalArgumentException("Параметр 'packet3' не может быть null."); }
        if(packet3 != null && packet3.length != hydro_kx_XX_PACKET3BYTES){ throw new IllegalArgumentException("Параметр 'packet3' должен иметь размер hydro_kx_XX_PACKET3BYTES."); }
        if(peer_static_pk == null){ throw new IllegalArgumentException("Параметр 'peer_static_pk' не может быть null."); }
        // peer_static_pk must be a 32-byte array. It is copied into native memory, and the
        // responder's static key is copied back into it after the call.
        if(peer_static_pk != null && peer_static_pk.length != hydro_kx_PUBLICKEYBYTES){ throw new IllegalArgumentException("Параметр 'peer_static_pk' должен иметь размер hydro_kx_PUBLICKEYBYTES."); }
        if(packet2 == null){ throw new IllegalArgumentException("Параметр 'packet2' не может быть null."); }
        if(packet2 != null && packet2.length != hydro_kx_XX_PACKET2BYTES){ throw new IllegalArgumentException("Параметр 'packet2' должен иметь размер hydro_kx_XX_PACKET2BYTES."); }
        if(psk != null && psk.length != hydro_kx_PSKBYTES){ throw new IllegalArgumentException("Параметр 'psk' должен иметь размер hydro_kx_PSKBYTES."); }
        if(static_kp == null){ throw new IllegalArgumentException("Параметр 'static_kp' не может быть null."); }

        try (Arena arena = Arena.ofConfined()) {
            MemorySegment state_segment;
            state_segment = ((state == null) ? MemorySegment.NULL : arena.allocate(hydro_kx_state.getStaticSize()));
            if (state != null) { state.serialize(state_segment, 0L, arena); }
            MemorySegment kp_segment;
            kp_segment = ((kp == null) ? MemorySegment.NULL : arena.allocate(hydro_kx_session_keypair.getStaticSize()));
            if (kp != null) { kp.serialize(kp_segment, 0L, arena); }
            MemorySegment packet3_segment;
            packet3_segment = ((packet3 == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, packet3));
            MemorySegment peer_static_pk_segment;
            peer_static_pk_segment = ((peer_static_pk == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, peer_static_pk));
            MemorySegment packet2_segment;
            packet2_segment = ((packet2 == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, packet2));
            MemorySegment psk_segment;
            psk_segment = ((psk == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, psk));
            MemorySegment static_kp_segment;
            static_kp_segment = ((static_kp == null) ? MemorySegment.NULL : arena.allocate(hydro_kx_keypair.getStaticSize()));
            if (static_kp != null) { static_kp.serialize(static_kp_segment, 0L, arena); }
            // Seven segments go in the native parameter order: state, kp, packet3 and
            // peer_static_pk, which are read back afterwards, then packet2, psk and static_kp,
            // which are only copied in.
            int result = (int) HYDRO_KX_XX_3_HANDLE.invokeExact(state_segment, kp_segment, packet3_segment, peer_static_pk_segment, packet2_segment, psk_segment, static_kp_segment);
            if (state != null) { state.deserialize(state_segment, 0L); }
            if (kp != null) { kp.deserialize(kp_segment, 0L); }
            // packet3 is copied back last. If deserializing kp throws, state has already been
            // updated but packet3 is left as it was, and the caller sees a RuntimeException.
            if (packet3 != null) { MemorySegment.copy(packet3_segment, 0L, MemorySegment.ofArray(packet3), 0L, packet3.length); }
            // peer_static_pk is an output: the responder's static key, learnt from packet2.
            if (peer_static_pk != null) { MemorySegment.copy(peer_static_pk_segment, 0L, MemorySegment.ofArray(peer_static_pk), 0L, peer_static_pk.length); }
            return result;

        } catch (Throwable e) {
            // Оборачиваем проверяемое исключение в непроверяемое, чтобы не
            // заставлять пользователя ловить его на каждом вызове.
            throw new RuntimeException("Ошибка вызова нативного метода hydro_kx_xx_3", e);
        }
    }

    /*
     * Wraps native key-exchange and password-hashing functions through the Java Foreign Function and
     * Memory API, using one static downcall handle per function. Every public method follows the same
     * path: validate argument presence and fixed lengths, open a confined arena, copy Java arrays and
     * state objects into native segments, call the handle with invokeExact, then copy the native
     * output back into the same Java objects before the arena frees the memory. The class keeps no
     * state between calls; any progress across handshake steps lives only in the caller's state and
     * keypair objects, which each call reads and rewrites.
     */
    /*
     * Native key exchange and password hashing wrappers. Each wrapper copies Java arrays and
     * state objects into native memory, invokes the native handle, and copies results back.
     */
    /**
     * Passes state and kp as in/out native structs, packet3 as an input-only buffer, peer_static_pk
     * as an output buffer and psk as an optional buffer; state, kp and peer_static_pk are rewritten
     * from native memory after the call, and the native int is returned without being interpreted.
     */
    public static int hydro_kx_xx_4(hydro_kx_state state, hydro_kx_session_keypair kp, final byte[] peer_static_pk, final byte[] packet3, final byte[] psk) {
        if (state == null) {
            throw new IllegalArgumentException("Параметр 'state' не может быть null.");
        }
        if (kp == null) {
            throw new IllegalArgumentException("Параметр 'kp' не может быть null.");
        }
        if (peer_static_pk == null) {
            throw new IllegalArgumentException("Параметр 'peer_static_pk' не может быть null.");
        }
        // Lengths are fixed here rather than taken from the native side: 32 bytes for keys and
        // psk, 64 for packet3, so a 63-byte packet3 is rejected before any native memory is
        // allocated.
        if (peer_static_pk != null && peer_static_pk.length != hydro_kx_PUBLICKEYBYTES) {
            throw new IllegalArgumentException("Параметр 'peer_static_pk' должен иметь размер hydro_kx_PUBLICKEYBYTES.");
        }
        if (packet3 == null) {
            throw new IllegalArgumentException("Параметр 'packet3' не может быть null.");
        }
        if (packet3 != null && packet3.length != hydro_kx_XX_PACKET3BYTES) {
            throw new IllegalArgumentException("Параметр 'packet3' должен иметь размер hydro_kx_XX_PACKET3BYTES.");
        }
        // psk is optional: null becomes MemorySegment.NULL for the native call, while a non-null
        // array must be exactly 32 bytes.
        if (psk != null && psk.length != hydro_kx_PSKBYTES) {
            throw new IllegalArgumentException("Параметр 'psk' должен иметь размер hydro_kx_PSKBYTES.");
        }
        // The confined arena ties every segment to this call and this thread; closing it at the
        // end of the try frees them all, so no segment may escape the method.
        try (Arena arena = Arena.ofConfined()) {
            // getStaticSize fixes the native struct size, and serialize receives the arena so any
            // memory it allocates while filling the segment from offset 0 shares this call's
            // lifetime.
            MemorySegment stateSegment = (state == null) ? MemorySegment.NULL : arena.allocate(hydro_kx_state.getStaticSize());
            if (state != null) {
                state.serialize(stateSegment, 0, arena);
            }
            MemorySegment kpSegment = (kp == null) ? MemorySegment.NULL : arena.allocate(hydro_kx_session_keypair.getStaticSize());
            if (kp != null) {
                kp.serialize(kpSegment, 0, arena);
            }
            MemorySegment peerstaticpkSegment = (peer_static_pk == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, peer_static_pk);
            MemorySegment packet3Segment = (packet3 == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, packet3);
            MemorySegment pskSegment = (psk == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, psk);
            // The (int) cast and the five MemorySegment arguments form the exact call-site type
            // that invokeExact checks against the handle.
            int result = (int) HYDRO_KX_XX_4_HANDLE.invokeExact(stateSegment, kpSegment, peerstaticpkSegment, packet3Segment, pskSegment);
            // Read-back runs only when the native call returns normally; if it throws, state and
            // kp keep their values from before the call.
            if (state != null){
                state.deserialize(stateSegment, 0);
            }
            if (kp != null){
                kp.deserialize(kpSegment, 0);
            }
            // peer_static_pk is an output: the initiator's static key, learnt from packet3.
            if (peer_static_pk != null) {
                MemorySegment.copy(peerstaticpkSegment, 0, MemorySegment.ofArray(peer_static_pk), 0, peer_static_pk.length);
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_kx_xx_4", e);
        }
    }

    /**
     * Первый пакет протокола handshake с паттерном NK.
     *
     * @param state  состояние {@link hydro_kx_state}
     * @param packet1  буфер размером HYDRO_KX_NK_PACKET1BYTES
     * @param psk  буфер размером HYDRO_KX_PSKBYTES или null
     * @param peer_static_pk  буфер размером HYDRO_KX_PUBLICKEYBYTES
     * @return Код выполнения операции.
     */
    public static int hydro_kx_nk_1(hydro_kx_state state, byte[] packet1, final byte[] psk, final byte[] peer_static_pk) {
        if (state == null) {
            throw new IllegalArgumentException("Параметр 'state' не может быть null.");
        }
        if (packet1 == null) {
            throw new IllegalArgumentException("Параметр 'packet1' не может быть null.");
        }
        if (packet1 != null && packet1.length != hydro_kx_NK_PACKET1BYTES) {
            throw new IllegalArgumentException("Параметр 'packet1' должен иметь размер hydro_kx_NK_PACKET1BYTES.");
        }
        if (psk != null && psk.length != hydro_kx_PSKBYTES) {
            throw new IllegalArgumentException("Параметр 'psk' должен иметь размер hydro_kx_PSKBYTES.");
        }
        if (peer_static_pk == null) {
            throw new IllegalArgumentException("Параметр 'peer_static_pk' не может быть null.");
        }
        if (peer_static_pk != null && peer_static_pk.length != hydro_kx_PUBLICKEYBYTES) {
            throw new IllegalArgumentException("Параметр 'peer_static_pk' должен иметь размер hydro_kx_PUBLICKEYBYTES.");
        }
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment stateSegment = (state == null) ? MemorySegment.NULL : arena.allocate(hydro_kx_state.getStaticSize());
            if (state != null) {
                state.serialize(stateSegment, 0, arena);
            }
            // packet1 is copied in even though the native call fills it, so the native side starts
            // from the array's current bytes.
            MemorySegment packet1Segment = (packet1 == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, packet1);
            MemorySegment pskSegment = (psk == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, psk);
            MemorySegment peerstaticpkSegment = (peer_static_pk == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, peer_static_pk);
            final int result = (int) HYDRO_KX_NK_1_HANDLE.invokeExact(stateSegment, packet1Segment, pskSegment, peerstaticpkSegment);
            if (state != null){
                state.deserialize(stateSegment, 0);
            }
            // allocateFrom made a copy, so the native output exists only in packet1Segment;
            // without this copy the caller's packet1 would keep its old contents.
            if (packet1 != null) {
                MemorySegment.copy(packet1Segment, 0, MemorySegment.ofArray(packet1), 0, packet1.length);
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_kx_nk_1", e);
        }
    }

    /**
     * Второй пакет протокола handshake с паттерном NK.
     *
     * @param kp  сессионная пара ключей {@link hydro_kx_session_keypair}
     * @param packet2  буфер размером HYDRO_KX_NK_PACKET2BYTES
     * @param packet1  буфер размером HYDRO_KX_NK_PACKET1BYTES
     * @param psk  буфер размером HYDRO_KX_PSKBYTES или null
     * @param static_kp  статическая пара ключей {@link hydro_kx_keypair}
     * @return Код выполнения операции.
     */
    public static int hydro_kx_nk_2(hydro_kx_session_keypair kp, byte[] packet2, final byte[] packet1, final byte[] psk, hydro_kx_keypair static_kp) {
        if (kp == null) {
            throw new IllegalArgumentException("Параметр 'kp' не может быть null.");
        }
        if (packet2 == null) {
            throw new IllegalArgumentException("Параметр 'packet2' не может быть null.");
        }
        if (packet2 != null && packet2.length != hydro_kx_NK_PACKET2BYTES) {
            throw new IllegalArgumentException("Параметр 'packet2' должен иметь размер hydro_kx_NK_PACKET2BYTES.");
        }
        if (packet1 == null) {
            throw new IllegalArgumentException("Параметр 'packet1' не может быть null.");
        }
        if (packet1 != null && packet1.length != hydro_kx_NK_PACKET1BYTES) {
            throw new IllegalArgumentException("Параметр 'packet1' должен иметь размер hydro_kx_NK_PACKET1BYTES.");
        }
        if (psk != null && psk.length != hydro_kx_PSKBYTES) {
            throw new IllegalArgumentException("Параметр 'psk' должен иметь размер hydro_kx_PSKBYTES.");
        }
        if (static_kp == null) {
            throw new IllegalArgumentException("Параметр 'static_kp' не может быть null.");
        }
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment kpSegment = (kp == null) ? MemorySegment.NULL : arena.allocate(hydro_kx_session_keypair.getStaticSize());
            if (kp != null) {
                kp.serialize(kpSegment, 0, arena);
            }
            MemorySegment packet2Segment = (packet2 == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, packet2);
            MemorySegment packet1Segment = (packet1 == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, packet1);
            MemorySegment pskSegment = (psk == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, psk);
            // static_kp is serialized but never read back, so native changes to it are discarded
            // when the arena closes.
            MemorySegment statickpSegment = (static_kp == null) ? MemorySegment.NULL : arena.allocate(hydro_kx_keypair.getStaticSize());
            if (static_kp != null) {
                static_kp.serialize(statickpSegment, 0, arena);
            }
            final int result = (int) HYDRO_KX_NK_2_HANDLE.invokeExact(kpSegment, packet2Segment, packet1Segment, pskSegment, statickpSegment);
            // Only kp is rewritten after the call; packet1 and psk were inputs and are not copied
            // back.
            if (kp != null){
                kp.deserialize(kpSegment, 0);
            }
            // All 48 bytes of the caller's packet2 are overwritten from the native segment.
            if (packet2 != null) {
                MemorySegment.copy(packet2Segment, 0, MemorySegment.ofArray(packet2), 0, packet2.length);
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_kx_nk_2", e);
        }
    }

    /**
     * Третий шаг протокола handshake с паттерном NK.
     *
     * @param state  состояние {@link hydro_kx_state}
     * @param kp  сессионная пара ключей {@link hydro_kx_session_keypair}
     * @param packet2  буфер размером HYDRO_KX_NK_PACKET2BYTES
     * @return Код выполнения операции.
     */
    public static int hydro_kx_nk_3(hydro_kx_state state, hydro_kx_session_keypair kp, final byte[] packet2) {
        // state and kp are both in/out here, while packet2 is input only and not copied back.
        if (state == null) {
            throw new IllegalArgumentException("Параметр 'state' не может быть null.");
        }
        if (kp == null) {
            throw new IllegalArgumentException("Параметр 'kp' не может быть null.");
        }
        if (packet2 == null) {
            throw new IllegalArgumentException("Параметр 'packet2' не может быть null.");
        }
        if (packet2 != null && packet2.length != hydro_kx_NK_PACKET2BYTES) {
            throw new IllegalArgumentException("Параметр 'packet2' должен иметь размер hydro_kx_NK_PACKET2BYTES.");
        }
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment stateSegment = (state == null) ? MemorySegment.NULL : arena.allocate(hydro_kx_state.getStaticSize());
            if (state != null) {
                state.serialize(stateSegment, 0, arena);
            }
            MemorySegment kpSegment = (kp == null) ? MemorySegment.NULL : arena.allocate(hydro_kx_session_keypair.getStaticSize());
            if (kp != null) {
                kp.serialize(kpSegment, 0, arena);
            }
            MemorySegment packet2Segment = (packet2 == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, packet2);
            // The returned code is passed through unchanged, so callers must check it themselves.
            int result = (int) HYDRO_KX_NK_3_HANDLE.invokeExact(stateSegment, kpSegment, packet2Segment);
            if (state != null){
                state.deserialize(stateSegment, 0);
            }
            if (kp != null){
                kp.deserialize(kpSegment, 0);
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_kx_nk_3", e);
        }
    }

    /**
     * Fills the caller's 32-byte master_key in place through the native call and returns nothing;
     * errors surface only as exceptions.
     */
    public static void hydro_pwhash_keygen(byte[] master_key) {
        if (master_key == null) {
            throw new IllegalArgumentException("Параметр 'master_key' не может быть null.");
        }
        if (master_key != null && master_key.length != hydro_pwhash_MASTERKEYBYTES) {
            throw new IllegalArgumentException("Параметр 'master_key' должен иметь размер hydro_pwhash_MASTERKEYBYTES.");
        }
        try (Arena arena = Arena.ofConfined()) {
            // The array's current contents are copied in first, then replaced by whatever the
            // native call writes.
            MemorySegment masterkeySegment = (master_key == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, master_key);
            HYDRO_PWHASH_KEYGEN_HANDLE.invokeExact(masterkeySegment);
            if (master_key != null) {
                // Copies exactly master_key.length, which the check above fixed at 32, so segment
                // and array sizes always agree.
                MemorySegment.copy(masterkeySegment, 0, MemorySegment.ofArray(master_key), 0, master_key.length);
            }
        } catch (Throwable e) {
            // Wraps every failure after validation, including a handle type mismatch, in
            // RuntimeException with the cause kept.
            throw new RuntimeException("Ошибка вызова нативного метода hydro_pwhash_keygen", e);
        }
    }

    /*
     * Wraps five native password-hashing routines as static Java methods that take and return plain
     * byte arrays. Each method first checks its arguments for null and for fixed sizes. It then opens
     * a confined arena and copies every array into off-heap memory. Next it calls the matching method
     * handle with invokeExact and, for output buffers, copies the native result back into the caller's
     * array before the arena is freed. The int the native routine returns is passed through unchanged.
     * The only shared data are the static handles, so the methods need no particular call order.
     */
    /**
     * Fills h with h.length bytes derived from passwd, the 8-byte ctx and the 32-byte master_key,
     * overwriting h in place. The output length comes from the caller's array, so a 32-byte h
     * passes hLength 32. The native status code is returned unchanged.
     */
    public static int hydro_pwhash_deterministic(byte[] h, byte[] passwd, byte[] ctx, byte[] master_key, long opslimit, int memlimit, byte threads) {
        if (h == null) {
            throw new IllegalArgumentException("Параметр 'h' не может быть null.");
        }
        if (passwd == null) {
            throw new IllegalArgumentException("Параметр 'passwd' не может быть null.");
        }
        if (ctx == null) {
            throw new IllegalArgumentException("Параметр 'ctx' не может быть null.");
        }
        // The length rule: ctx must be exactly 8 bytes. A 16-byte array is rejected here, before
        // any native memory is allocated.
        if (ctx != null && ctx.length != hydro_pwhash_CONTEXTBYTES) {
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_pwhash_CONTEXTBYTES.");
        }
        if (master_key == null) {
            throw new IllegalArgumentException("Параметр 'master_key' не может быть null.");
        }
        if (master_key != null && master_key.length != hydro_pwhash_MASTERKEYBYTES) {
            throw new IllegalArgumentException("Параметр 'master_key' должен иметь размер hydro_pwhash_MASTERKEYBYTES.");
        }
        // Validation runs outside this try, so IllegalArgumentException reaches the caller
        // unwrapped, while anything thrown inside is wrapped. The confined arena frees every
        // segment when the block ends and limits their use to this thread.
        try (Arena arena = Arena.ofConfined()) {
            // allocateFrom copies the array's current contents, so whatever h holds on entry is
            // also visible to the native routine.
            MemorySegment hSegment = (h == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, h);
            // The length is widened to long because the handle's parameter is a long, and
            // invokeExact accepts no implicit conversion.
            long hLength = (h == null) ? 0L : h.length;
            MemorySegment passwdSegment = (passwd == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, passwd);
            long passwdLength = (passwd == null) ? 0L : passwd.length;
            MemorySegment ctxSegment = (ctx == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, ctx);
            MemorySegment masterkeySegment = (master_key == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, master_key);
            int result = (int) HYDRO_PWHASH_DETERMINISTIC_HANDLE.invokeExact(
                    hSegment,
                    hLength,
                    passwdSegment,
                    passwdLength,
                    ctxSegment,
                    masterkeySegment,
                    opslimit,
                    memlimit,
                    threads
            );
            // The native routine writes only to the off-heap copy, so without this step h would
            // keep its old contents. The copy must happen inside the try, because once the arena
            // closes hSegment is freed and reading it throws.
            if (h != null) {
                MemorySegment.copy(hSegment, 0, MemorySegment.ofArray(h), 0, h.length);
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_pwhash_deterministic", e);
        }
    }

    /**
     * Fills the 128-byte stored buffer with a record built from passwd and the 32-byte master_key,
     * using opslimit, memlimit and threads. Returns the native status code.
     */
    public static int hydro_pwhash_create(byte[] stored, byte[] passwd, byte[] master_key, long opslimit, int memlimit, byte threads) {
        if (stored == null) {
            throw new IllegalArgumentException("Параметр 'stored' не может быть null.");
        }
        if (stored != null && stored.length != hydro_pwhash_STOREDBYTES) {
            throw new IllegalArgumentException("Параметр 'stored' должен иметь размер hydro_pwhash_STOREDBYTES.");
        }
        if (passwd == null) {
            throw new IllegalArgumentException("Параметр 'passwd' не может быть null.");
        }
        if (master_key == null) {
            throw new IllegalArgumentException("Параметр 'master_key' не может быть null.");
        }
        if (master_key != null && master_key.length != hydro_pwhash_MASTERKEYBYTES) {
            throw new IllegalArgumentException("Параметр 'master_key' должен иметь размер hydro_pwhash_MASTERKEYBYTES.");
        }
        // Same pattern as above: copy the inputs off-heap, call the handle, copy the output back
        // before the arena closes.
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment storedSegment = (stored == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, stored);
            MemorySegment passwdSegment = (passwd == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, passwd);
            long passwdLength = (passwd == null) ? 0L : passwd.length;
            MemorySegment masterkeySegment = (master_key == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, master_key);
            // No length is passed for stored, so the native side relies on the fixed 128-byte size
            // enforced above.
            int result = (int) HYDRO_PWHASH_CREATE_HANDLE.invokeExact(
                    storedSegment,
                    passwdSegment,
                    passwdLength,
                    masterkeySegment,
                    opslimit,
                    memlimit,
                    threads
            );
            // Copies all 128 bytes back whatever result holds, so the caller's stored array is
            // overwritten even when the status signals failure.
            if (stored != null) {
                MemorySegment.copy(storedSegment, 0, MemorySegment.ofArray(stored), 0, stored.length);
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_pwhash_create", e);
        }
    }

    /**
     * Checks passwd against a 128-byte stored record under the 32-byte master_key, with the *_max
     * arguments bounding the work the check may spend. stored is only read, so nothing is copied
     * back and every caller array stays unchanged. The status is returned as-is for the caller to
     * interpret.
     */
    public static int hydro_pwhash_verify(byte[] stored, byte[] passwd, byte[] master_key, long opslimit_max, int memlimit_max, byte threads_max) {
        if (stored == null) {
            throw new IllegalArgumentException("Параметр 'stored' не может быть null.");
        }
        if (stored != null && stored.length != hydro_pwhash_STOREDBYTES) {
            throw new IllegalArgumentException("Параметр 'stored' должен иметь размер hydro_pwhash_STOREDBYTES.");
        }
        if (passwd == null) {
            throw new IllegalArgumentException("Параметр 'passwd' не может быть null.");
        }
        if (master_key == null) {
            throw new IllegalArgumentException("Параметр 'master_key' не может быть null.");
        }
        if (master_key != null && master_key.length != hydro_pwhash_MASTERKEYBYTES) {
            throw new IllegalArgumentException("Параметр 'master_key' должен иметь размер hydro_pwhash_MASTERKEYBYTES.");
        }
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment storedSegment = (stored == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, stored);
            MemorySegment passwdSegment = (passwd == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, passwd);
            long passwdLength = (passwd == null) ? 0L : passwd.length;
            MemorySegment masterkeySegment = (master_key == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, master_key);
            // All three limits are passed through untouched, so a caller's value such as
            // opslimit_max 0 reaches native code without any Java-side range check.
            int result = (int) HYDRO_PWHASH_VERIFY_HANDLE.invokeExact(
                    storedSegment,
                    passwdSegment,
                    passwdLength,
                    masterkeySegment,
                    opslimit_max,
                    memlimit_max,
                    threads_max
            );
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_pwhash_verify", e);
        }
    }

    /**
     * Writes static_key.length bytes derived from passwd, the 128-byte stored record, the 8-byte
     * ctx and master_key into static_key. Any static_key length is accepted, and it is passed as
     * static_keyLength.
     */
    public static int hydro_pwhash_derive_static_key(byte[] static_key, byte[] stored, byte[] passwd, byte[] ctx, byte[] master_key, long opslimit_max, int memlimit_max, byte threads_max) {
        if (static_key == null) {
            throw new IllegalArgumentException("Параметр 'static_key' не может быть null.");
        }
        if (stored == null) {
            throw new IllegalArgumentException("Параметр 'stored' не может быть null.");
        }
        if (stored != null && stored.length != hydro_pwhash_STOREDBYTES) {
            throw new IllegalArgumentException("Параметр 'stored' должен иметь размер hydro_pwhash_STOREDBYTES.");
        }
        if (passwd == null) {
            throw new IllegalArgumentException("Параметр 'passwd' не может быть null.");
        }
        if (ctx == null) {
            throw new IllegalArgumentException("Параметр 'ctx' не может быть null.");
        }
        if (ctx != null && ctx.length != hydro_pwhash_CONTEXTBYTES) {
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_pwhash_CONTEXTBYTES.");
        }
        // master_key has no null check in this method. A null key skips this size check and
        // reaches native code as MemorySegment.NULL.
        if (master_key != null && master_key.length != hydro_pwhash_MASTERKEYBYTES) {
            throw new IllegalArgumentException("Параметр 'master_key' должен иметь размер hydro_pwhash_MASTERKEYBYTES.");
        }
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment statickeySegment = (static_key == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, static_key);
            long static_keyLength = (static_key == null) ? 0L : static_key.length;
            MemorySegment storedSegment = (stored == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, stored);
            MemorySegment passwdSegment = (passwd == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, passwd);
            long passwdLength = (passwd == null) ? 0L : passwd.length;
            MemorySegment ctxSegment = (ctx == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, ctx);
            // When master_key is null this yields MemorySegment.NULL rather than an allocation, so
            // the handle receives a null address in that position.
            MemorySegment masterkeySegment = (master_key == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, master_key);
            int result = (int) HYDRO_PWHASH_DERIVE_STATIC_KEY_HANDLE.invokeExact(
                    statickeySegment,
                    static_keyLength,
                    storedSegment,
                    passwdSegment,
                    passwdLength,
                    ctxSegment,
                    masterkeySegment,
                    opslimit_max,
                    memlimit_max,
                    threads_max
            );
            // Copies static_key.length bytes back, so a 64-byte static_key receives all 64 bytes
            // the native routine wrote into its off-heap copy.
            if (static_key != null) {
                MemorySegment.copy(statickeySegment, 0, MemorySegment.ofArray(static_key), 0, static_key.length);
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_pwhash_derive_static_key", e);
        }
    }

    /**
     * Rewrites the 128-byte stored record in place, taking it from master_key to new_master_key,
     * both exactly 32 bytes. Returns the native status code.
     */
    public static int hydro_pwhash_reencrypt(byte[] stored, byte[] master_key, byte[] new_master_key) {
        if (stored == null) {
            throw new IllegalArgumentException("Параметр 'stored' не может быть null.");
        }
        if (stored != null && stored.length != hydro_pwhash_STOREDBYTES) {
            throw new IllegalArgumentException("Параметр 'stored' должен иметь размер hydro_pwhash_STOREDBYTES.");
        }
        if (master_key == null) {
            throw new IllegalArgumentException("Параметр 'master_key' не может быть null.");
        }
        if (master_key != null && master_key.length != hydro_pwhash_MASTERKEYBYTES) {
            throw new IllegalArgumentException("Параметр 'master_key' должен иметь размер hydro_pwhash_MASTERKEYBYTES.");
        }
        if (new_master_key == null) {
            throw new IllegalArgumentException("Параметр 'new_master_key' не может быть null.");
        }
        if (new_master_key != null && new_master_key.length != hydro_pwhash_MASTERKEYBYTES) {
            throw new IllegalArgumentException("Параметр 'new_master_key' должен иметь размер hydro_pwhash_MASTERKEYBYTES.");
        }
        // Only stored is an output here; the two key segments are read by native code and never
        // copied back.
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment storedSegment = (stored == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, stored);
            MemorySegment masterkeySegment = (master_key == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, master_key);
            MemorySegment newmasterkeySegment = (new_master_key == null) ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, new_master_key);
            // This handle takes just three address arguments and no lengths. The fixed sizes
            // checked above are all that stands for buffer bounds on the native side.
            int result = (int) HYDRO_PWHASH_REENCRYPT_HANDLE.invokeExact(
                    storedSegment,
                    masterkeySegment,
                    newmasterkeySegment
            );
            // The record is copied back whatever the status. A caller that must keep the old
            // record on failure needs to save a copy of stored before calling.
            if (stored != null) {
                MemorySegment.copy(storedSegment, 0, MemorySegment.ofArray(stored), 0, stored.length);
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_pwhash_reencrypt", e);
        }
    }

    /*
     * Exposes native routines as static Java methods over plain byte arrays. Every method follows one
     * sequence: reject null or wrongly sized arguments with IllegalArgumentException before any native
     * memory is touched, open a confined arena, copy each input array into it, call the matching
     * handle with invokeExact, then copy the output region back into the caller's array while the
     * arena is still open. The native int status is handed back unchanged, so callers must check it
     * themselves. The key-pair methods use a hydro_sign_keypair object that serializes itself into a
     * native segment and reads itself back.
     */
    /*
     * Wraps native password-hash, secret-box, key-derivation and signing calls,
     * copying Java arrays into native memory and back around each call.
     */
    /**
     * Rewrites stored in place: the 128-byte array is copied out, the native call runs with the
     * 32-byte master key, and the possibly changed bytes are copied back. opslimit, memlimit and
     * threads are passed through without any range check.
     */
    public static int hydro_pwhash_upgrade(byte[] stored, byte[] master_key, long opslimit, int memlimit, byte threads) {
        if (stored == null)
            throw new IllegalArgumentException("Параметр 'stored' не может быть null.");
        if (stored != null && stored.length != hydro_pwhash_STOREDBYTES)
            throw new IllegalArgumentException("Параметр 'stored' должен иметь размер hydro_pwhash_STOREDBYTES.");
        if (master_key == null)
            throw new IllegalArgumentException("Параметр 'master_key' не может быть null.");
        if (master_key != null && master_key.length != hydro_pwhash_MASTERKEYBYTES)
            throw new IllegalArgumentException("Параметр 'master_key' должен иметь размер hydro_pwhash_MASTERKEYBYTES.");

        // Every segment lives only until this try block ends, so all reads of native output have
        // to happen inside it.
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment storedSegment =
                    stored == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, stored);
            MemorySegment masterkeySegment =
                    master_key == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, master_key);

            // A nonzero or negative status still leaves the copy-back below to run, so stored is
            // overwritten with whatever the native side left in the buffer.
            int result = (int) HYDRO_PWHASH_UPGRADE_HANDLE.invokeExact(storedSegment, masterkeySegment, opslimit, memlimit, threads);

            // stored is known to be non-null here, so the whole 128 bytes are always copied back
            // into the caller's array.
            if (stored != null) {
                MemorySegment.copy(storedSegment, 0, MemorySegment.ofArray(stored), 0, stored.length);
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_pwhash_upgrade", e);
        }
    }

    /**
     * Fills key with 32 bytes from the native call; the incoming contents are copied in but are
     * only input to a call whose sole job here is producing output.
     */
    public static void hydro_secretbox_keygen(byte[] key) {
        if (key == null)
            throw new IllegalArgumentException("Параметр 'key' не может быть null.");
        if (key != null && key.length != hydro_secretbox_KEYBYTES)
            throw new IllegalArgumentException("Параметр 'key' должен иметь размер hydro_secretbox_KEYBYTES.");

        try (Arena arena = Arena.ofConfined()) {
            MemorySegment keySegment =
                    key == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, key);

            // The handle returns nothing, so success can only be seen in the bytes copied back
            // below.
            HYDRO_SECRETBOX_KEYGEN_HANDLE.invokeExact(keySegment);

            if (key != null) {
                MemorySegment.copy(keySegment, 0, MemorySegment.ofArray(key), 0, key.length);
            }
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_secretbox_keygen", e);
        }
    }

    /**
     * Writes the ciphertext into c, using a 36-byte header plus the message length, and returns
     * the native status. ctx must be 8 bytes and key 32 bytes.
     */
    public static int hydro_secretbox_encrypt(byte[] c, byte[] m_, long msg_id, byte[] ctx, byte[] key) {
        if (c == null)
            throw new IllegalArgumentException("Параметр 'c' не может быть null.");
        if (m_ == null)
            throw new IllegalArgumentException("Параметр 'm_' не может быть null.");
        // The sum is taken as a long so a message near Integer.MAX_VALUE cannot wrap; for example,
        // m_.length of 10 requires c.length of at least 46, while a larger c is accepted.
        if (c.length < (long) m_.length + hydro_secretbox_HEADERBYTES)
            throw new IllegalArgumentException("Параметр 'c' должен иметь размер не меньше m_.length + hydro_secretbox_HEADERBYTES.");
        if (ctx == null)
            throw new IllegalArgumentException("Параметр 'ctx' не может быть null.");
        if (ctx != null && ctx.length != hydro_secretbox_CONTEXTBYTES)
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_secretbox_CONTEXTBYTES.");
        if (key == null)
            throw new IllegalArgumentException("Параметр 'key' не может быть null.");
        if (key != null && key.length != hydro_secretbox_KEYBYTES)
            throw new IllegalArgumentException("Параметр 'key' должен иметь размер hydro_secretbox_KEYBYTES.");

        try (Arena arena = Arena.ofConfined()) {
            MemorySegment cSegment =
                    c == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, c);
            MemorySegment mSegment =
                    m_ == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, m_);
            // The full message array length is sent as the message length, so callers cannot
            // encrypt only part of an array.
            long m_Length = m_ == null ? 0 : m_.length;
            MemorySegment ctxSegment =
                    ctx == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, ctx);
            MemorySegment keySegment =
                    key == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, key);

            // c's original contents are copied into cSegment first, so any bytes past m_.length +
            // 36 that the native call does not write come back unchanged.
            int result = (int) HYDRO_SECRETBOX_ENCRYPT_HANDLE.invokeExact(cSegment, mSegment, m_Length, msg_id, ctxSegment, keySegment);

            // The whole of c, including any unused tail, is copied back rather than just the
            // written prefix.
            if (c != null) {
                MemorySegment.copy(cSegment, 0, MemorySegment.ofArray(c), 0, c.length);
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_secretbox_encrypt", e);
        }
    }

    /**
     * Reverses hydro_secretbox_encrypt: the full length of c is sent as the ciphertext length, so
     * c must hold exactly one ciphertext. The native status decides whether m_ holds a valid
     * plaintext.
     */
    public static int hydro_secretbox_decrypt(byte[] m_, byte[] c, long msg_id, byte[] ctx, byte[] key) {
        if (m_ == null)
            throw new IllegalArgumentException("Параметр 'm_' не может быть null.");
        if (c == null)
            throw new IllegalArgumentException("Параметр 'c' не может быть null.");
        // For example, c.length 100 requires m_.length of at least 64. When c.length is 36 or
        // less, this size check is skipped entirely and the length is left to the native call.
        if (c.length > hydro_secretbox_HEADERBYTES && m_.length < (long) c.length - hydro_secretbox_HEADERBYTES)
            throw new IllegalArgumentException("Параметр 'm_' должен иметь размер не меньше c.length - hydro_secretbox_HEADERBYTES.");
        if (ctx == null)
            throw new IllegalArgumentException("Параметр 'ctx' не может быть null.");
        if (ctx != null && ctx.length != hydro_secretbox_CONTEXTBYTES)
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_secretbox_CONTEXTBYTES.");
        if (key == null)
            throw new IllegalArgumentException("Параметр 'key' не может быть null.");
        if (key != null && key.length != hydro_secretbox_KEYBYTES)
            throw new IllegalArgumentException("Параметр 'key' должен иметь размер hydro_secretbox_KEYBYTES.");

        try (Arena arena = Arena.ofConfined()) {
            MemorySegment mSegment =
                    m_ == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, m_);
            MemorySegment cSegment =
                    c == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, c);
            // Derived from the whole array, so there is no offset or length parameter to decrypt a
            // slice.
            long cLength = c == null ? 0 : c.length;
            MemorySegment ctxSegment =
                    ctx == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, ctx);
            MemorySegment keySegment =
                    key == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, key);

            int result = (int) HYDRO_SECRETBOX_DECRYPT_HANDLE.invokeExact(mSegment, cSegment, cLength, msg_id, ctxSegment, keySegment);

            // m_ is copied back in full even when the returned status reports failure, so its
            // contents should be read only after checking the status.
            if (m_ != null) {
                MemorySegment.copy(mSegment, 0, MemorySegment.ofArray(m_), 0, m_.length);
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_secretbox_decrypt", e);
        }
    }

    /**
     * Same copy-in and copy-back pattern as hydro_secretbox_keygen, but uses the key-derivation
     * handle; both expect a 32-byte array.
     */
    public static void hydro_kdf_keygen(byte[] key) {
        if (key == null)
            throw new IllegalArgumentException("Параметр 'key' не может быть null.");
        if (key != null && key.length != hydro_kdf_KEYBYTES)
            throw new IllegalArgumentException("Параметр 'key' должен иметь размер hydro_kdf_KEYBYTES.");

        try (Arena arena = Arena.ofConfined()) {
            MemorySegment keySegment =
                    key == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, key);

            HYDRO_KDF_KEYGEN_HANDLE.invokeExact(keySegment);

            if (key != null) {
                MemorySegment.copy(keySegment, 0, MemorySegment.ofArray(key), 0, key.length);
            }
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_kdf_keygen", e);
        }
    }

    /**
     * Derives a subkey for subkey_id and ctx from key. Only ctx (8 bytes) and key (32 bytes) have
     * their sizes checked; the output length comes straight from subkey.length.
     */
    public static int hydro_kdf_derive_from_key(byte[] subkey, long subkey_id, byte[] ctx, byte[] key) {
        if (subkey == null)
            throw new IllegalArgumentException("Параметр 'subkey' не может быть null.");
        if (ctx == null)
            throw new IllegalArgumentException("Параметр 'ctx' не может быть null.");
        if (ctx != null && ctx.length != hydro_kdf_CONTEXTBYTES)
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_kdf_CONTEXTBYTES.");
        if (key == null)
            throw new IllegalArgumentException("Параметр 'key' не может быть null.");
        if (key != null && key.length != hydro_kdf_KEYBYTES)
            throw new IllegalArgumentException("Параметр 'key' должен иметь размер hydro_kdf_KEYBYTES.");

        try (Arena arena = Arena.ofConfined()) {
            MemorySegment subkeySegment =
                    subkey == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, subkey);
            // The array length is the requested subkey size, so the caller chooses the output size
            // by how large an array it allocates.
            long subkeyLength = subkey == null ? 0 : subkey.length;
            MemorySegment ctxSegment =
                    ctx == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, ctx);
            MemorySegment keySegment =
                    key == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, key);

            // The status is returned without inspection, and subkey is copied back whatever it is.
            int result = (int) HYDRO_KDF_DERIVE_FROM_KEY_HANDLE.invokeExact(subkeySegment, subkeyLength, subkey_id, ctxSegment, keySegment);

            if (subkey != null) {
                MemorySegment.copy(subkeySegment, 0, MemorySegment.ofArray(subkey), 0, subkey.length);
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_kdf_derive_from_key", e);
        }
    }

    /**
     * kp is both input and output: its fields are serialized into a segment of
     * hydro_sign_keypair.getStaticSize() bytes, the native call fills that segment, and kp is then
     * deserialized from it.
     */
    public static void hydro_sign_keygen(hydro_sign_keypair kp) {
        if (kp == null)
            throw new IllegalArgumentException("Параметр 'kp' не может быть null.");

        try (Arena arena = Arena.ofConfined()) {
            // The segment size comes from the static layout size, not from kp's current field
            // values, so serialize must write within that many bytes at offset 0.
            MemorySegment kpSegment = kp == null ? MemorySegment.NULL : arena.allocate(hydro_sign_keypair.getStaticSize());
            if (kp != null) {
                // Копируем данные из POJO в нативный сегмент
                kp.serialize(kpSegment, 0L, arena);
            }

            // This handle returns no status, so a generated key pair is observable only through kp
            // after deserialize.
            HYDRO_SIGN_KEYGEN_HANDLE.invokeExact(kpSegment);

            if (kp != null) {
                // Копируем данные из нативного сегмента в POJO
                kp.deserialize(kpSegment, 0L);
            }
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_sign_keygen", e);
        }
    }

    /**
     * Like hydro_sign_keygen, but the key pair is derived from a 32-byte seed, so the same seed
     * passed through this method yields the same bytes in kp each time.
     */
    public static void hydro_sign_keygen_deterministic(hydro_sign_keypair kp, byte[] seed) {
        if (kp == null)
            throw new IllegalArgumentException("Параметр 'kp' не может быть null.");
        if (seed == null)
            throw new IllegalArgumentException("Параметр 'seed' не может быть null.");
        if (seed != null && seed.length != hydro_sign_SEEDBYTES)
            throw new IllegalArgumentException("Параметр 'seed' должен иметь размер hydro_sign_SEEDBYTES.");

        try (Arena arena = Arena.ofConfined()) {
            MemorySegment kpSegment = kp == null ? MemorySegment.NULL : arena.allocate(hydro_sign_keypair.getStaticSize());
            if (kp != null) {
                kp.serialize(kpSegment, 0L, arena);
            }

            // The seed is copied only after kp is serialized; both segments share the arena and
            // are freed together when the try block exits.
            MemorySegment seedSegment =
                    seed == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, seed);

            // Argument order must match the handle's type exactly: the key-pair segment first,
            // then the seed segment.
            HYDRO_SIGN_KEYGEN_DETERMINISTIC_HANDLE.invokeExact(kpSegment, seedSegment);

            if (kp != null) {
                kp.deserialize(kpSegment, 0L);
            }
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_sign_keygen_deterministic", e);
        }
    }

    /*
     * Wraps a set of native signing functions so they can be called with Java byte arrays, using the
     * foreign memory API. Each static method checks argument lengths, copies its inputs into native
     * memory from a confined arena, calls a prebuilt method handle, then copies any outputs back into
     * the caller's arrays or state object before the arena is freed. The streaming calls are meant to
     * run in order (init, then update any number of times, then final_create or final_verify) and
     * share one hydro_sign_state object that goes to native memory and back on every call. The create
     * and verify methods do the whole job in one call and need no state.
     */
    /*
     * Has only static members, and the class is final, so it is used as a namespace for the native
     * wrappers.
     */
    /**
     * Returns the native int result unchanged, so the caller must check it. ctx may be null, in
     * which case MemorySegment.NULL is passed; otherwise it must be exactly 8 bytes.
     */
    public static int hydro_sign_init(hydro_sign_state state, byte[] ctx) {
        if (state == null) {
            throw new IllegalArgumentException("Параметр 'state' не может быть null.");
        }
        if (ctx != null && ctx.length != hydro_sign_CONTEXTBYTES) {
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_sign_CONTEXTBYTES.");
        }
        // The confined arena frees every segment when the try block ends and may be used only by
        // the calling thread, so all copying back must finish inside this block.
        try (Arena arena = Arena.ofConfined()) {
            // The buffer is sized by getStaticSize, not by the hash state, and serialize writes
            // hash_st into it, so a state whose hash_st is null fails here with an exception that
            // is rethrown as RuntimeException.
            MemorySegment stateSegment = state == null ? MemorySegment.NULL : arena.allocate(hydro_sign_state.getStaticSize());
            if (state != null) {
                state.serialize(stateSegment, 0L, arena);
            }
            MemorySegment ctxSegment = ctx == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, ctx);
            int result = (int) HYDRO_SIGN_INIT_HANDLE.invokeExact(stateSegment, ctxSegment);
            if (state != null) {
                // Copies what the native call wrote back into the Java state object; without this,
                // the next update would start again from the state as it was before the call.
                state.deserialize(stateSegment, 0L);
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_sign_init", e);
        }
    }

    /**
     * The argument checks throw IllegalArgumentException before the try block, so they are not
     * wrapped in RuntimeException. An empty m_ is allowed and passes a zero length.
     */
    public static int hydro_sign_update(hydro_sign_state state, byte[] m_) {
        if (state == null) {
            throw new IllegalArgumentException("Параметр 'state' не может быть null.");
        }
        if (m_ == null) {
            throw new IllegalArgumentException("Параметр 'm_' не может быть null.");
        }
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment stateSegment = state == null ? MemorySegment.NULL : arena.allocate(hydro_sign_state.getStaticSize());
            if (state != null) {
                state.serialize(stateSegment, 0L, arena);
            }
            MemorySegment mSegment = m_ == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, m_);
            // The array length is widened to long to match the length parameter of the handle.
            long m_Length = m_ == null ? 0L : m_.length;
            int result = (int) HYDRO_SIGN_UPDATE_HANDLE.invokeExact(stateSegment, mSegment, m_Length);
            if (state != null) {
                state.deserialize(stateSegment, 0L);
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_sign_update", e);
        }
    }

    /**
     * csig is an output buffer of exactly 64 bytes and sk must also be 64 bytes. The state must
     * already have been through init and the updates.
     */
    public static int hydro_sign_final_create(hydro_sign_state state, byte[] csig, byte[] sk) {
        if (state == null) {
            throw new IllegalArgumentException("Параметр 'state' не может быть null.");
        }
        if (csig == null) {
            throw new IllegalArgumentException("Параметр 'csig' не может быть null.");
        }
        if (csig != null && csig.length != hydro_sign_BYTES) {
            throw new IllegalArgumentException("Параметр 'csig' должен иметь размер hydro_sign_BYTES.");
        }
        if (sk == null) {
            throw new IllegalArgumentException("Параметр 'sk' не может быть null.");
        }
        if (sk != null && sk.length != hydro_sign_SECRETKEYBYTES) {
            throw new IllegalArgumentException("Параметр 'sk' должен иметь размер hydro_sign_SECRETKEYBYTES.");
        }
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment stateSegment = state == null ? MemorySegment.NULL : arena.allocate(hydro_sign_state.getStaticSize());
            if (state != null) {
                state.serialize(stateSegment, 0L, arena);
            }
            MemorySegment csigSegment = csig == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, csig);
            MemorySegment skSegment = sk == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, sk);
            int result = (int) HYDRO_SIGN_FINAL_CREATE_HANDLE.invokeExact(stateSegment, csigSegment, skSegment);
            if (state != null) {
                state.deserialize(stateSegment, 0L);
            }
            if (csig != null) {
                // The native signature buffer is copied into csig whatever the result code, so on
                // failure csig may still be overwritten and only the returned int says whether it
                // is valid.
                MemorySegment.copy(csigSegment, 0L, MemorySegment.ofArray(csig), 0L, csig.length);
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_sign_final_create", e);
        }
    }

    /**
     * pk must be exactly 32 bytes and csig 64 bytes. csig is only read here, so it is not copied
     * back, but the state is still deserialized after the call.
     */
    public static int hydro_sign_final_verify(hydro_sign_state state, byte[] csig, byte[] pk) {
        if (state == null) {
            throw new IllegalArgumentException("Параметр 'state' не может быть null.");
        }
        if (csig == null) {
            throw new IllegalArgumentException("Параметр 'csig' не может быть null.");
        }
        if (csig != null && csig.length != hydro_sign_BYTES) {
            throw new IllegalArgumentException("Параметр 'csig' должен иметь размер hydro_sign_BYTES.");
        }
        if (pk == null) {
            throw new IllegalArgumentException("Параметр 'pk' не может быть null.");
        }
        if (pk != null && pk.length != hydro_sign_PUBLICKEYBYTES) {
            throw new IllegalArgumentException("Параметр 'pk' должен иметь размер hydro_sign_PUBLICKEYBYTES.");
        }
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment stateSegment = state == null ? MemorySegment.NULL : arena.allocate(hydro_sign_state.getStaticSize());
            if (state != null) {
                state.serialize(stateSegment, 0L, arena);
            }
            MemorySegment csigSegment = csig == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, csig);
            MemorySegment pkSegment = pk == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, pk);
            int result = (int) HYDRO_SIGN_FINAL_VERIFY_HANDLE.invokeExact(stateSegment, csigSegment, pkSegment);
            if (state != null) {
                state.deserialize(stateSegment, 0L);
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_sign_final_verify", e);
        }
    }

    /**
     * Signs the whole message in one call, with no state: csig (64 bytes) receives the signature,
     * sk must be 64 bytes, and ctx is optional, as in init.
     */
    public static int hydro_sign_create(byte[] csig, byte[] m_, byte[] ctx, byte[] sk) {
        if (csig == null) {
            throw new IllegalArgumentException("Параметр 'csig' не может быть null.");
        }
        if (csig != null && csig.length != hydro_sign_BYTES) {
            throw new IllegalArgumentException("Параметр 'csig' должен иметь размер hydro_sign_BYTES.");
        }
        if (m_ == null) {
            throw new IllegalArgumentException("Параметр 'm_' не может быть null.");
        }
        if (ctx != null && ctx.length != hydro_sign_CONTEXTBYTES) {
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_sign_CONTEXTBYTES.");
        }
        if (sk == null) {
            throw new IllegalArgumentException("Параметр 'sk' не может быть null.");
        }
        if (sk != null && sk.length != hydro_sign_SECRETKEYBYTES) {
            throw new IllegalArgumentException("Параметр 'sk' должен иметь размер hydro_sign_SECRETKEYBYTES.");
        }
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment csigSegment = csig == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, csig);
            MemorySegment mSegment = m_ == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, m_);
            long m_Length = m_ == null ? 0L : m_.length;
            MemorySegment ctxSegment = ctx == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, ctx);
            MemorySegment skSegment = sk == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, sk);
            // The argument order is signature, message, message length, context, key, and it must
            // match the handle's parameter order.
            int result = (int) HYDRO_SIGN_CREATE_HANDLE.invokeExact(csigSegment, mSegment, m_Length, ctxSegment, skSegment);
            if (csig != null) {
                // Copies the signature from native memory into the caller's array before the arena
                // closes.
                MemorySegment.copy(csigSegment, 0L, MemorySegment.ofArray(csig), 0L, csig.length);
            }
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_sign_create", e);
        }
    }

    /**
     * Checks a signature over the whole message in one call and only returns the native int;
     * nothing is copied back.
     */
    public static int hydro_sign_verify(byte[] csig, byte[] m_, byte[] ctx, byte[] pk) {
        if (csig == null) {
            throw new IllegalArgumentException("Параметр 'csig' не может быть null.");
        }
        if (csig != null && csig.length != hydro_sign_BYTES) {
            throw new IllegalArgumentException("Параметр 'csig' должен иметь размер hydro_sign_BYTES.");
        }
        if (m_ == null) {
            throw new IllegalArgumentException("Параметр 'm_' не может быть null.");
        }
        if (ctx != null && ctx.length != hydro_sign_CONTEXTBYTES) {
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_sign_CONTEXTBYTES.");
        }
        if (pk == null) {
            throw new IllegalArgumentException("Параметр 'pk' не может быть null.");
        }
        if (pk != null && pk.length != hydro_sign_PUBLICKEYBYTES) {
            throw new IllegalArgumentException("Параметр 'pk' должен иметь размер hydro_sign_PUBLICKEYBYTES.");
        }
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment csigSegment = csig == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, csig);
            MemorySegment mSegment = m_ == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, m_);
            long m_Length = m_ == null ? 0L : m_.length;
            MemorySegment ctxSegment = ctx == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, ctx);
            MemorySegment pkSegment = pk == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, pk);
            int result = (int) HYDRO_SIGN_VERIFY_HANDLE.invokeExact(csigSegment, mSegment, m_Length, ctxSegment, pkSegment);
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода hydro_sign_verify", e);
        }
    }
}
