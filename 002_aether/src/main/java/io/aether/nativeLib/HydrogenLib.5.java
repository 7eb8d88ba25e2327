/*
 * Wraps four native key-exchange calls as static Java methods that marshal arguments through the
 * FFM API. Each method first checks for nulls and fixed byte lengths, then opens a confined arena.
 * It copies struct objects in with serialize and byte arrays with allocateFrom, then calls a
 * downcall handle with invokeExact. Before the arena closes, it reads changed structs back with
 * deserialize and copies output arrays into the caller's arrays. The native int is returned
 * unchanged, and any throwable from marshalling or the call surfaces as a RuntimeException.
 */
package io.aether.nativeLib;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

/**
 * Класс-обертка над нативными функциями через FFM API.
 */
public final class HydrogenLib {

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
        if(packet2 != null && packet2.length != 48){ throw new IllegalArgumentException("Параметр 'packet2' должен иметь размер hydro_kx_KK_PACKET2BYTES."); }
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
        if(packet1 != null && packet1.length != 48){ throw new IllegalArgumentException("Параметр 'packet1' должен иметь размер hydro_kx_XX_PACKET1BYTES."); }
        // psk is optional: null skips the length check and becomes MemorySegment.NULL, a null
        // pointer on the native side. A non-null psk must be exactly 32 bytes.
        if(psk != null && psk.length != 32){ throw new IllegalArgumentException("Параметр 'psk' должен иметь размер hydro_kx_PSKBYTES."); }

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
        // Here packet2 is the 80-byte array that gets filled, while packet1 is the 48-byte input,
        // the same size that hydro_kx_xx_1 writes.
        if(packet2 != null && packet2.length != 80){ throw new IllegalArgumentException("Параметр 'packet2' должен иметь размер hydro_kx_XX_PACKET2BYTES."); }
        if(packet1 == null){ throw new IllegalArgumentException("Параметр 'packet1' не может быть null."); }
        if(packet1 != null && packet1.length != 48){ throw new IllegalArgumentException("Параметр 'packet1' должен иметь размер hydro_kx_XX_PACKET1BYTES."); }
        if(psk != null && psk.length != 32){ throw new IllegalArgumentException("Параметр 'psk' должен иметь размер hydro_kx_PSKBYTES."); }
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
     * Вызывает нативный метод 'hydro_kx_xx_3'. После вызова state, kp и packet3
     * заполняются значениями из нативной памяти.
     */
    public static int hydro_kx_xx_3(hydro_kx_state state, hydro_kx_session_keypair kp, byte[] packet3, byte[] peer_static_pk, byte[] packet2, byte[] psk, hydro_kx_keypair static_kp) {
        if(state == null){ throw new IllegalArgumentException("Параметр 'state' не может быть null."); }
        if(kp == null){ throw new IllegalArgumentException("Параметр 'kp' не может быть null."); }
        if(packet3 == null){ throw new IllegalArgumentException("Параметр 'packet3' не может быть null."); }
        if(packet3 != null && packet3.length != 48){ throw new IllegalArgumentException("Параметр 'packet3' должен иметь размер hydro_kx_XX_PACKET3BYTES."); }
        if(peer_static_pk == null){ throw new IllegalArgumentException("Параметр 'peer_static_pk' не может быть null."); }
        // peer_static_pk must be a 32-byte array. It is copied into native memory, and nothing is
        // copied back into it after the call.
        if(peer_static_pk != null && peer_static_pk.length != 32){ throw new IllegalArgumentException("Параметр 'peer_static_pk' должен иметь размер hydro_kx_PUBLICKEYBYTES."); }
        if(packet2 == null){ throw new IllegalArgumentException("Параметр 'packet2' не может быть null."); }
        if(packet2 != null && packet2.length != 80){ throw new IllegalArgumentException("Параметр 'packet2' должен иметь размер hydro_kx_XX_PACKET2BYTES."); }
        if(psk != null && psk.length != 32){ throw new IllegalArgumentException("Параметр 'psk' должен иметь размер hydro_kx_PSKBYTES."); }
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
            // Seven segments go in the native parameter order: state, kp and packet3, which are
            // read back afterwards, then peer_static_pk, packet2, psk and static_kp, which are
            // only copied in.
            int result = (int) HYDRO_KX_XX_3_HANDLE.invokeExact(state_segment, kp_segment, packet3_segment, peer_static_pk_segment, packet2_segment, psk_segment, static_kp_segment);
            if (state != null) { state.deserialize(state_segment, 0L); }
            if (kp != null) { kp.deserialize(kp_segment, 0L); }
            // packet3 is copied back last. If deserializing kp throws, state has already been
            // updated but packet3 is left as it was, and the caller sees a RuntimeException.
            if (packet3 != null) { MemorySegment.copy(packet3_segment, 0L, MemorySegment.ofArray(packet3), 0L, packet3.length); }
            return result;

        } catch (Throwable e) {
            // Оборачиваем проверяемое исключение в непроверяемое, чтобы не
            // заставлять пользователя ловить его на каждом вызове.
            throw new RuntimeException("Ошибка вызова нативного метода hydro_kx_xx_3", e);
        }
    }
}
