/*
 * Wraps native key-exchange and password-hashing functions through the Java Foreign Function and
 * Memory API, using one static downcall handle per function. Every public method follows the same
 * path: validate argument presence and fixed lengths, open a confined arena, copy Java arrays and
 * state objects into native segments, call the handle with invokeExact, then copy the native
 * output back into the same Java objects before the arena frees the memory. The class keeps no
 * state between calls; any progress across handshake steps lives only in the caller's state and
 * keypair objects, which each call reads and rewrites.
 */
package io.aether.nativeLib;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

/*
 * Native key exchange and password hashing wrappers. Each wrapper copies Java arrays and
 * state objects into native memory, invokes the native handle, and copies results back.
 */
public final class HydrogenLib {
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
     * Passes state and kp as in/out native structs, peer_static_pk and packet3 as input-only
     * buffers and psk as an optional buffer; state and kp are rewritten from native memory after
     * the call, and the native int is returned without being interpreted.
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
        // psk, 48 for packet3, so a 47-byte packet3 is rejected before any native memory is
        // allocated.
        if (peer_static_pk != null && peer_static_pk.length != 32) {
            throw new IllegalArgumentException("Параметр 'peer_static_pk' должен иметь размер hydro_kx_PUBLICKEYBYTES.");
        }
        if (packet3 == null) {
            throw new IllegalArgumentException("Параметр 'packet3' не может быть null.");
        }
        if (packet3 != null && packet3.length != 48) {
            throw new IllegalArgumentException("Параметр 'packet3' должен иметь размер hydro_kx_XX_PACKET3BYTES.");
        }
        // psk is optional: null becomes MemorySegment.NULL for the native call, while a non-null
        // array must be exactly 32 bytes.
        if (psk != null && psk.length != 32) {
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
        if (packet1 != null && packet1.length != 48) {
            throw new IllegalArgumentException("Параметр 'packet1' должен иметь размер hydro_kx_NK_PACKET1BYTES.");
        }
        if (psk != null && psk.length != 32) {
            throw new IllegalArgumentException("Параметр 'psk' должен иметь размер hydro_kx_PSKBYTES.");
        }
        if (peer_static_pk == null) {
            throw new IllegalArgumentException("Параметр 'peer_static_pk' не может быть null.");
        }
        if (peer_static_pk != null && peer_static_pk.length != 32) {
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
        if (packet2 != null && packet2.length != 48) {
            throw new IllegalArgumentException("Параметр 'packet2' должен иметь размер hydro_kx_NK_PACKET2BYTES.");
        }
        if (packet1 == null) {
            throw new IllegalArgumentException("Параметр 'packet1' не может быть null.");
        }
        if (packet1 != null && packet1.length != 48) {
            throw new IllegalArgumentException("Параметр 'packet1' должен иметь размер hydro_kx_NK_PACKET1BYTES.");
        }
        if (psk != null && psk.length != 32) {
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
        if (packet2 != null && packet2.length != 48) {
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
        if (master_key != null && master_key.length != 32) {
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
}
