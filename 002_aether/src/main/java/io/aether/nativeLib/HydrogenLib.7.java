/*
 * Wraps five native password-hashing routines as static Java methods that take and return plain
 * byte arrays. Each method first checks its arguments for null and for fixed sizes. It then opens
 * a confined arena and copies every array into off-heap memory. Next it calls the matching method
 * handle with invokeExact and, for output buffers, copies the native result back into the caller's
 * array before the arena is freed. The int the native routine returns is passed through unchanged.
 * The only shared data are the static handles, so the methods need no particular call order.
 */
package io.aether.nativeLib;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

public final class HydrogenLib {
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
        if (ctx != null && ctx.length != 8) {
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_pwhash_CONTEXTBYTES.");
        }
        if (master_key == null) {
            throw new IllegalArgumentException("Параметр 'master_key' не может быть null.");
        }
        if (master_key != null && master_key.length != 32) {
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
        if (stored != null && stored.length != 128) {
            throw new IllegalArgumentException("Параметр 'stored' должен иметь размер hydro_pwhash_STOREDBYTES.");
        }
        if (passwd == null) {
            throw new IllegalArgumentException("Параметр 'passwd' не может быть null.");
        }
        if (master_key == null) {
            throw new IllegalArgumentException("Параметр 'master_key' не может быть null.");
        }
        if (master_key != null && master_key.length != 32) {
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
        if (stored != null && stored.length != 128) {
            throw new IllegalArgumentException("Параметр 'stored' должен иметь размер hydro_pwhash_STOREDBYTES.");
        }
        if (passwd == null) {
            throw new IllegalArgumentException("Параметр 'passwd' не может быть null.");
        }
        if (master_key == null) {
            throw new IllegalArgumentException("Параметр 'master_key' не может быть null.");
        }
        if (master_key != null && master_key.length != 32) {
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
        if (stored != null && stored.length != 128) {
            throw new IllegalArgumentException("Параметр 'stored' должен иметь размер hydro_pwhash_STOREDBYTES.");
        }
        if (passwd == null) {
            throw new IllegalArgumentException("Параметр 'passwd' не может быть null.");
        }
        if (ctx == null) {
            throw new IllegalArgumentException("Параметр 'ctx' не может быть null.");
        }
        if (ctx != null && ctx.length != 8) {
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_pwhash_CONTEXTBYTES.");
        }
        // master_key has no null check in this method. A null key skips this size check and
        // reaches native code as MemorySegment.NULL.
        if (master_key != null && master_key.length != 32) {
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
        if (stored != null && stored.length != 128) {
            throw new IllegalArgumentException("Параметр 'stored' должен иметь размер hydro_pwhash_STOREDBYTES.");
        }
        if (master_key == null) {
            throw new IllegalArgumentException("Параметр 'master_key' не может быть null.");
        }
        if (master_key != null && master_key.length != 32) {
            throw new IllegalArgumentException("Параметр 'master_key' должен иметь размер hydro_pwhash_MASTERKEYBYTES.");
        }
        if (new_master_key == null) {
            throw new IllegalArgumentException("Параметр 'new_master_key' не может быть null.");
        }
        if (new_master_key != null && new_master_key.length != 32) {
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
}
