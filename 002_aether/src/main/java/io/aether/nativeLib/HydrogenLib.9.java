/*
 * Wraps a set of native signing functions so they can be called with Java byte arrays, using the
 * foreign memory API. Each static method checks argument lengths, copies its inputs into native
 * memory from a confined arena, calls a prebuilt method handle, then copies any outputs back into
 * the caller's arrays or state object before the arena is freed. The streaming calls are meant to
 * run in order (init, then update any number of times, then final_create or final_verify) and
 * share one hydro_sign_state object that goes to native memory and back on every call. The create
 * and verify methods do the whole job in one call and need no state.
 */
package io.aether.nativeLib;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

/**
 * Has only static members, and the class is final, so it is used as a namespace for the native
 * wrappers.
 */
public final class HydrogenLib {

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

    /**
     * Returns the native int result unchanged, so the caller must check it. ctx may be null, in
     * which case MemorySegment.NULL is passed; otherwise it must be exactly 8 bytes.
     */
    public static int hydro_sign_init(hydro_sign_state state, byte[] ctx) {
        if (state == null) {
            throw new IllegalArgumentException("Параметр 'state' не может быть null.");
        }
        if (ctx != null && ctx.length != 8) {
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
        if (csig != null && csig.length != 64) {
            throw new IllegalArgumentException("Параметр 'csig' должен иметь размер hydro_sign_BYTES.");
        }
        if (sk == null) {
            throw new IllegalArgumentException("Параметр 'sk' не может быть null.");
        }
        if (sk != null && sk.length != 64) {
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
        if (csig != null && csig.length != 64) {
            throw new IllegalArgumentException("Параметр 'csig' должен иметь размер hydro_sign_BYTES.");
        }
        if (pk == null) {
            throw new IllegalArgumentException("Параметр 'pk' не может быть null.");
        }
        if (pk != null && pk.length != 32) {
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
        if (csig != null && csig.length != 64) {
            throw new IllegalArgumentException("Параметр 'csig' должен иметь размер hydro_sign_BYTES.");
        }
        if (m_ == null) {
            throw new IllegalArgumentException("Параметр 'm_' не может быть null.");
        }
        if (ctx != null && ctx.length != 8) {
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_sign_CONTEXTBYTES.");
        }
        if (sk == null) {
            throw new IllegalArgumentException("Параметр 'sk' не может быть null.");
        }
        if (sk != null && sk.length != 64) {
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
        if (csig != null && csig.length != 64) {
            throw new IllegalArgumentException("Параметр 'csig' должен иметь размер hydro_sign_BYTES.");
        }
        if (m_ == null) {
            throw new IllegalArgumentException("Параметр 'm_' не может быть null.");
        }
        if (ctx != null && ctx.length != 8) {
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_sign_CONTEXTBYTES.");
        }
        if (pk == null) {
            throw new IllegalArgumentException("Параметр 'pk' не может быть null.");
        }
        if (pk != null && pk.length != 32) {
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
}
