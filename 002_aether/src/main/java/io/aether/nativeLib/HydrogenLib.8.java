/*
 * Exposes native routines as static Java methods over plain byte arrays. Every method follows one
 * sequence: reject null or wrongly sized arguments with IllegalArgumentException before any native
 * memory is touched, open a confined arena, copy each input array into it, call the matching
 * handle with invokeExact, then copy the output region back into the caller's array while the
 * arena is still open. The native int status is handed back unchanged, so callers must check it
 * themselves. The key-pair methods use a hydro_sign_keypair object that serializes itself into a
 * native segment and reads itself back.
 */
package io.aether.nativeLib;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

/**
 * Wraps native password-hash, secret-box, key-derivation and signing calls,
 * copying Java arrays into native memory and back around each call.
 */
public final class HydrogenLib {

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
     * Rewrites stored in place: the 128-byte array is copied out, the native call runs with the
     * 32-byte master key, and the possibly changed bytes are copied back. opslimit, memlimit and
     * threads are passed through without any range check.
     */
    public static int hydro_pwhash_upgrade(byte[] stored, byte[] master_key, long opslimit, int memlimit, byte threads) {
        if (stored == null)
            throw new IllegalArgumentException("Параметр 'stored' не может быть null.");
        if (stored != null && stored.length != 128) // hydro_pwhash_STOREDBYTES
            throw new IllegalArgumentException("Параметр 'stored' должен иметь размер hydro_pwhash_STOREDBYTES.");
        if (master_key == null)
            throw new IllegalArgumentException("Параметр 'master_key' не может быть null.");
        if (master_key != null && master_key.length != 32) // hydro_pwhash_MASTERKEYBYTES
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
        if (key != null && key.length != 32) // hydro_secretbox_KEYBYTES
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
        if (c.length < (long) m_.length + 36) // hydro_secretbox_HEADERBYTES
            throw new IllegalArgumentException("Параметр 'c' должен иметь размер не меньше m_.length + hydro_secretbox_HEADERBYTES.");
        if (ctx == null)
            throw new IllegalArgumentException("Параметр 'ctx' не может быть null.");
        if (ctx != null && ctx.length != 8) // hydro_secretbox_CONTEXTBYTES
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_secretbox_CONTEXTBYTES.");
        if (key == null)
            throw new IllegalArgumentException("Параметр 'key' не может быть null.");
        if (key != null && key.length != 32) // hydro_secretbox_KEYBYTES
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
        if (c.length > 36 && m_.length < (long) c.length - 36) // hydro_secretbox_HEADERBYTES
            throw new IllegalArgumentException("Параметр 'm_' должен иметь размер не меньше c.length - hydro_secretbox_HEADERBYTES.");
        if (ctx == null)
            throw new IllegalArgumentException("Параметр 'ctx' не может быть null.");
        if (ctx != null && ctx.length != 8) // hydro_secretbox_CONTEXTBYTES
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_secretbox_CONTEXTBYTES.");
        if (key == null)
            throw new IllegalArgumentException("Параметр 'key' не может быть null.");
        if (key != null && key.length != 32) // hydro_secretbox_KEYBYTES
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
        if (key != null && key.length != 32) // hydro_kdf_KEYBYTES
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
        if (ctx != null && ctx.length != 8) // hydro_kdf_CONTEXTBYTES
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_kdf_CONTEXTBYTES.");
        if (key == null)
            throw new IllegalArgumentException("Параметр 'key' не может быть null.");
        if (key != null && key.length != 32) // hydro_kdf_KEYBYTES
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
        if (seed != null && seed.length != 32) // hydro_sign_SEEDBYTES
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

}
