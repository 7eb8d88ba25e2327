/*
 * Binds a set of native functions from the hydrogen library to Java method handles through the
 * foreign function and memory API. All the work happens during class initialization, in textual
 * order: the first static block loads the library, the linker and loader lookup are created, and
 * the second static block resolves each symbol by name. It pairs each symbol with a
 * FunctionDescriptor that fixes the Java-side signature of its handle. Every handle is a static
 * final MethodHandle, immutable and shared by all threads without locking. If any symbol is
 * missing, initialization stops at the first one and the class stays unusable.
 */
package io.aether.nativeLib;

import io.aether.utils.RU;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

/**
 * State lives only in static fields set during class initialization, so the first active use of
 * this class triggers the library load and every symbol lookup at once.
 */
public final class HydrogenLib {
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

    /**
     * Blank static finals: the compiler requires each to be assigned exactly once in a static
     * initializer, so adding a field here without a matching assignment below, or assigning one
     * twice, fails to compile.
     */
    private static final MethodHandle HYDRO_SECRETBOX_PROBE_CREATE_HANDLE;
    private static final MethodHandle HYDRO_SECRETBOX_PROBE_VERIFY_HANDLE;
    /**
     * The hash group's handles. The update and final handles share one descriptor shape (address,
     * address, long) returning int.
     */
    private static final MethodHandle HYDRO_HASH_KEYGEN_HANDLE;
    private static final MethodHandle HYDRO_HASH_INIT_HANDLE;
    private static final MethodHandle HYDRO_HASH_UPDATE_HANDLE;
    private static final MethodHandle HYDRO_HASH_FINAL_HANDLE;
    private static final MethodHandle HYDRO_HASH_HASH_HANDLE;
    /**
     * The kx group's handles, numbered by step within each named variant; their descriptors differ
     * in how many addresses each step takes, from three up to seven.
     */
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
    /**
     * The pwhash group's handles; several of their descriptors end in an int followed by a byte,
     * so callers need a real byte value in that last slot.
     */
    private static final MethodHandle HYDRO_PWHASH_KEYGEN_HANDLE;
    private static final MethodHandle HYDRO_PWHASH_DETERMINISTIC_HANDLE;
    private static final MethodHandle HYDRO_PWHASH_CREATE_HANDLE;
    private static final MethodHandle HYDRO_PWHASH_VERIFY_HANDLE;
    private static final MethodHandle HYDRO_PWHASH_DERIVE_STATIC_KEY_HANDLE;
    private static final MethodHandle HYDRO_PWHASH_REENCRYPT_HANDLE;
    private static final MethodHandle HYDRO_PWHASH_UPGRADE_HANDLE;
    /**
     * The secretbox group's handles; the encrypt and decrypt descriptors have the same shape, two
     * addresses, two longs, two addresses, returning int.
     */
    private static final MethodHandle HYDRO_SECRETBOX_KEYGEN_HANDLE;
    private static final MethodHandle HYDRO_SECRETBOX_ENCRYPT_HANDLE;
    private static final MethodHandle HYDRO_SECRETBOX_DECRYPT_HANDLE;
    private static final MethodHandle HYDRO_KDF_KEYGEN_HANDLE;
    private static final MethodHandle HYDRO_KDF_DERIVE_FROM_KEY_HANDLE;
    /**
     * The sign group's handles, covering both one-shot create and verify calls and the init,
     * update and final sequence.
     */
    private static final MethodHandle HYDRO_SIGN_KEYGEN_HANDLE;
    private static final MethodHandle HYDRO_SIGN_KEYGEN_DETERMINISTIC_HANDLE;
    private static final MethodHandle HYDRO_SIGN_INIT_HANDLE;
    private static final MethodHandle HYDRO_SIGN_UPDATE_HANDLE;
    private static final MethodHandle HYDRO_SIGN_FINAL_CREATE_HANDLE;
    private static final MethodHandle HYDRO_SIGN_FINAL_VERIFY_HANDLE;
    private static final MethodHandle HYDRO_SIGN_CREATE_HANDLE;
    private static final MethodHandle HYDRO_SIGN_VERIFY_HANDLE;

    static {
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

}
