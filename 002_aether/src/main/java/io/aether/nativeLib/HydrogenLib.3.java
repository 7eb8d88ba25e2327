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
package io.aether.nativeLib;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;

/**
 * Holds no instance state: every method is static and allocates its own native memory per call, so
 * two calls never share a segment.
 */
public final class HydrogenLib {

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
        if (probe != null && probe.length != 16) {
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
        if (ctx_ != null && ctx_.length != 8) {
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_secretbox_CONTEXTBYTES.");
        }
        // Валидация: masterKey (const uint8_t[hydro_secretbox_KEYBYTES]) -> byte[]
        if (masterKey == null) {
            throw new IllegalArgumentException("Параметр 'key' не может быть null.");
        }
        // The master key is likewise passed as a bare pointer, so its 32-byte length is enforced
        // here.
        if (masterKey != null && masterKey.length != 32) {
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
        if (probe != null && probe.length != 16) {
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
        if (ctx_ != null && ctx_.length != 8) {
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_secretbox_CONTEXTBYTES.");
        }
        // Валидация: masterKey (const uint8_t[hydro_secretbox_KEYBYTES]) -> byte[]
        if (masterKey == null) {
            throw new IllegalArgumentException("Параметр 'key' не может быть null.");
        }
        if (masterKey != null && masterKey.length != 32) {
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
        if (key != null && key.length != 32) {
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
        if (ctx_ != null && ctx_.length != 8) {
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_hash_CONTEXTBYTES.");
        }
        // Валидация размера массива (hydro_hash_KEYBYTES), ключ необязательный
        if (key != null && key.length != 32) {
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
        if (ctx != null && ctx.length != 8) {
            throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер hydro_hash_CONTEXTBYTES.");
        }
        // Валидация размера ключа (hydro_hash_KEYBYTES | const uint8_t*) - допускается null
        if (key != null && key.length != 32) {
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


}
