/*
 * Calls the native hydro_kx key-exchange functions through the Java Foreign Function and Memory
 * API. Every public method follows the same path. It checks argument nulls and lengths, then opens
 * a confined arena and copies each Java struct or byte array into off-heap memory. It then calls
 * one of the shared static method handles with invokeExact and copies the native results back into
 * the caller's objects and arrays. Closing the arena at the end of the try block frees all
 * off-heap memory, so no segment outlives a call.
 */
package io.aether.nativeLib;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

/**
 * Holds only static state and static methods, so every thread uses the same six method handles,
 * while each call allocates its own arena.
 */
public final class HydrogenLib {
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
        if (seed != null && seed.length != 32) {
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
        if (packet1 != null && packet1.length != 48) {
            throw new IllegalArgumentException("Параметр 'packet1' должен иметь размер hydro_kx_N_PACKET1BYTES.");
        }

        // psk is optional. A null psk passes MemorySegment.NULL to the native function, while a
        // non-null psk must be exactly 32 bytes.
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
        if (packet1 != null && packet1.length != 48) {
            throw new IllegalArgumentException("Параметр 'packet1' должен иметь размер hydro_kx_KK_PACKET1BYTES.");
        }

        // Unlike the other methods, this one has no null check for peer_static_pk. A null value
        // passes MemorySegment.NULL through, while a non-null value must be exactly 32 bytes.
        if (peer_static_pk != null && peer_static_pk.length != 32) {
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
        if (packet1 != null && packet1.length != 48) {
            throw new IllegalArgumentException("Параметр 'packet1' должен иметь размер hydro_kx_N_PACKET1BYTES.");
        }

        if (psk != null && psk.length != 32) {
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
        if (packet2 != null && packet2.length != 48) {
            throw new IllegalArgumentException("Параметр 'packet2' должен иметь размер hydro_kx_KK_PACKET2BYTES.");
        }

        if (packet1 == null) {
            throw new IllegalArgumentException("Параметр 'packet1' не может быть null.");
        }
        if (packet1 != null && packet1.length != 48) {
            throw new IllegalArgumentException("Параметр 'packet1' должен иметь размер hydro_kx_KK_PACKET1BYTES.");
        }

        if (peer_static_pk == null) {
            throw new IllegalArgumentException("Параметр 'peer_static_pk' не может быть null.");
        }
        if (peer_static_pk != null && peer_static_pk.length != 32) {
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
}
