/*
 * Binds a set of libsodium functions to Java through the Foreign Function and Memory API. A static
 * initializer loads the native library once, resolves each C symbol and builds one downcall
 * MethodHandle per function. Every public static method then checks its Java arguments, copies
 * them into a confined Arena, invokes the handle with exact types, and copies every native buffer
 * back into the caller's arrays before the arena frees it. Nested classes mirror C structures as
 * Java fields and move them to and from flat native memory with serialize and deserialize. Hashing
 * state lives in a Java object between calls, so init, update and final must be called in that
 * order on the same object.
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
 * Класс-обертка для libsodium.
 * Предоставляет доступ к основным криптографическим функциям.
 */
public final class SodiumLib {

    // --- Константы libsodium ---
    public static final int crypto_box_PUBLICKEYBYTES = 32;
    /**
     * Fixed byte sizes that the wrappers compare array lengths against before any native call, so
     * a wrong length fails in Java before native memory is touched. The nested struct classes use
     * the same sizes for their default arrays.
     */
    public static final int crypto_box_SECRETKEYBYTES = 32;
    public static final int crypto_box_NONCEBYTES = 24;
    public static final int crypto_box_MACBYTES = 16;
    public static final int crypto_secretbox_KEYBYTES = 32;
    public static final int crypto_secretbox_NONCEBYTES = 24;
    public static final int crypto_secretbox_MACBYTES = 16;
    public static final int crypto_auth_KEYBYTES = 32;
    public static final int crypto_auth_BYTES = 32;
    public static final int crypto_sign_PUBLICKEYBYTES = 32;
    public static final int crypto_sign_SECRETKEYBYTES = 64;
    public static final int crypto_sign_BYTES = 64;
    public static final int crypto_sign_SEEDBYTES = 32;
    public static final int crypto_generichash_BYTES = 32;
    public static final int crypto_generichash_BYTES_MIN = 16;
    public static final int crypto_generichash_BYTES_MAX = 64;
    public static final int crypto_generichash_KEYBYTES = 32;
    public static final int crypto_generichash_KEYBYTES_MIN = 16;
    public static final int crypto_generichash_KEYBYTES_MAX = 64;
    public static final int crypto_kdf_CONTEXTBYTES = 8;
    public static final int crypto_kdf_KEYBYTES = 32;
    public static final int crypto_kdf_BYTES_MIN = 16;
    public static final int crypto_kdf_BYTES_MAX = 64;
    public static final int sodium_bin2hex_BUF_LEN = 32;
    public static final int sodium_bin2hex_LEN_MULT = 2;
    public static final int sodium_hex2bin_BUF_LEN = 16;

    // --- Объекты для работы с нативным кодом ---
    private static final Linker LINKER = Linker.nativeLinker();
    /**
     * Assigned in the static initializer only after the library load, because
     * SymbolLookup.loaderLookup resolves symbols from libraries loaded through this class's
     * loader. Every downcall handle below is resolved through it.
     */
    private static final SymbolLookup SYMBOL_LOOKUP;

    // --- Method Handles ---
    private static final MethodHandle CRYPTO_BOX_KEYPAIR_HANDLE;
    /**
     * One downcall handle per C function, built once in the static initializer and shared by all
     * callers. Each wrapper must call invokeExact with argument and return types that match its
     * FunctionDescriptor exactly, or the call throws before it reaches native code.
     */
    private static final MethodHandle CRYPTO_BOX_EASY_HANDLE;
    private static final MethodHandle CRYPTO_BOX_OPEN_EASY_HANDLE;
    private static final MethodHandle CRYPTO_SECRETBOX_KEYGEN_HANDLE;
    private static final MethodHandle CRYPTO_SECRETBOX_EASY_HANDLE;
    private static final MethodHandle CRYPTO_SECRETBOX_OPEN_EASY_HANDLE;
    private static final MethodHandle CRYPTO_KDF_DERIVE_FROM_KEY_HANDLE;
    private static final MethodHandle CRYPTO_SIGN_KEYPAIR_HANDLE;
    private static final MethodHandle CRYPTO_SIGN_HANDLE;
    private static final MethodHandle CRYPTO_SIGN_OPEN_HANDLE;
    private static final MethodHandle CRYPTO_SIGN_DETACHED_HANDLE;
    private static final MethodHandle CRYPTO_SIGN_VERIFY_DETACHED_HANDLE;
    private static final MethodHandle CRYPTO_GENERICHASH_HANDLE;
    private static final MethodHandle CRYPTO_GENERICHASH_INIT_HANDLE;
    private static final MethodHandle CRYPTO_GENERICHASH_UPDATE_HANDLE;
    private static final MethodHandle CRYPTO_GENERICHASH_FINAL_HANDLE;
    private static final MethodHandle CRYPTO_AUTH_KEYGEN_HANDLE;
    private static final MethodHandle CRYPTO_AUTH_HANDLE;
    private static final MethodHandle CRYPTO_AUTH_VERIFY_HANDLE;
    private static final MethodHandle SODIUM_BIN2HEX_HANDLE;
    private static final MethodHandle SODIUM_HEX2BIN_HANDLE;

    // --- Вложенные классы для структур ---

    /**
     * Класс для структуры crypto_box_keypair
     */
    public static class crypto_box_keypair {
        /**
         * Public key and secret key buffers. Their lengths decide how many bytes serialize writes
         * and deserialize reads, so they must stay at 32 bytes each to fit the 64-byte block from
         * getStaticSize. The crypto_box_keypair wrapper checks this before calling native code.
         */
        public byte[] pk;
        public byte[] sk;

        /**
         * Default arrays are allocated at the sizes the wrapper accepts, so a freshly built
         * instance can be passed straight to crypto_box_keypair, which overwrites both arrays.
         */
        public crypto_box_keypair(  ) {
            this.pk = new byte[crypto_box_PUBLICKEYBYTES];
            this.sk = new byte[crypto_box_SECRETKEYBYTES];
        }

        /**
         * Stores the given arrays by reference, so native results later land in these same arrays.
         * A wrong length is caught by the wrapper's length checks, not here.
         */
        public crypto_box_keypair( byte[] pk, byte[] sk ) {
            this.pk = pk;
            this.sk = sk;
        }

        /**
         * Returns the live array, not a copy, so changes made by the caller or by a later native
         * call show through.
         */
        public byte[] getPk( ) {
            return pk;
        }
        public byte[] getSk( ) {
            return sk;
        }

        /**
         * Сериализует объект в MemorySegment
         * @param segment сегмент для записи
         * @param offset начальное смещение в сегменте
         * @param arena арена для выделения памяти под вложенные структуры
         * @return конечное смещение после записи всех данных
         */
        public long serialize(MemorySegment segment, long offset, Arena arena) {
            // Packs the fields back to back with no padding. When offset is 0, pk occupies bytes 0
            // to 31 and sk occupies bytes 32 to 63, which matches the pointer the wrapper passes
            // for sk through asSlice(32).
            long currentOffset = offset;
            // Запись поля 'pk' (массив)
            MemorySegment.copy(this.pk, 0, segment, ValueLayout.JAVA_BYTE, currentOffset, this.pk.length);
            // The multiplier is the element size in bytes, which is one for byte arrays, so the
            // offset advances by the array length. For default-sized arrays the returned value is
            // offset plus 64.
            currentOffset += 1 * this.pk.length;
            // Запись поля 'sk' (массив)
            MemorySegment.copy(this.sk, 0, segment, ValueLayout.JAVA_BYTE, currentOffset, this.sk.length);
            currentOffset += 1 * this.sk.length;

            return currentOffset;
        }

        /**
         * Десериализует данные из MemorySegment в объект
         * @param segment сегмент для чтения
         * @param offset начальное смещение в сегменте
         */
        public void deserialize(MemorySegment segment, long offset) {
            // Reads in the same order and at the same offsets that serialize writes. It fills the
            // existing arrays in place rather than replacing them, so references obtained from
            // getPk or getSk before the call see the new bytes.
            long currentOffset = offset;
            // Чтение поля 'pk' (массив)
            MemorySegment.copy(segment, ValueLayout.JAVA_BYTE, currentOffset, this.pk, 0, this.pk.length);
            currentOffset += 1 * this.pk.length;
            // Чтение поля 'sk' (массив)
            MemorySegment.copy(segment, ValueLayout.JAVA_BYTE, currentOffset, this.sk, 0, this.sk.length);
            currentOffset += 1 * this.sk.length;

        }

        /**
         * Возвращает предполагаемый размер сериализованных данных
         * @return размер в байтах
         */
        public int getSerializedSize() {
            // 64 is pk.length plus sk.length for default arrays, 32 + 32. It is a constant, so it
            // stops matching the real layout if either array is given another length.
            return 64;
        }

        /**
         * Возвращает размер структуры для выделения памяти
         * @return размер в байтах
         */
        public static int getStaticSize() {
            // The wrappers allocate exactly this many bytes before serialize. If the arrays are
            // longer, serialize would run past the segment end and the segment's bounds check
            // would reject the copy.
            return 64;
        }
    }

    /**
     * Класс для структуры crypto_sign_keypair
     */
    public static class crypto_sign_keypair {
        /**
         * The signing pair is asymmetric: pk has 32 bytes but sk has 64, matching
         * crypto_sign_PUBLICKEYBYTES and crypto_sign_SECRETKEYBYTES. In the serialized block sk
         * therefore starts at offset 32 and ends at offset 95.
         */
        public byte[] pk;
        public byte[] sk;

        /**
         * Default sizes match what crypto_sign_keypair accepts, so a new instance needs no further
         * setup before the native call fills it.
         */
        public crypto_sign_keypair(  ) {
            this.pk = new byte[crypto_sign_PUBLICKEYBYTES];
            this.sk = new byte[crypto_sign_SECRETKEYBYTES];
        }

        /**
         * Arrays are kept by reference, not copied. The wrapper rejects them unless pk is 32 bytes
         * and sk is 64 bytes long.
         */
        public crypto_sign_keypair( byte[] pk, byte[] sk ) {
            this.pk = pk;
            this.sk = sk;
        }

        public byte[] getPk( ) {
            return pk;
        }
        public byte[] getSk( ) {
            return sk;
        }

        /**
         * Сериализует объект в MemorySegment
         * @param segment сегмент для записи
         * @param offset начальное смещение в сегменте
         * @param arena арена для выделения памяти под вложенные структуры
         * @return конечное смещение после записи всех данных
         */
        public long serialize(MemorySegment segment, long offset, Arena arena) {
            // Same packing as the box pair: 32 public-key bytes, then 64 secret-key bytes
            // immediately after them, with no gaps.
            long currentOffset = offset;
            // Запись поля 'pk' (массив)
            MemorySegment.copy(this.pk, 0, segment, ValueLayout.JAVA_BYTE, currentOffset, this.pk.length);
            currentOffset += 1 * this.pk.length;
            // Запись поля 'sk' (массив)
            MemorySegment.copy(this.sk, 0, segment, ValueLayout.JAVA_BYTE, currentOffset, this.sk.length);
            currentOffset += 1 * this.sk.length;

            // Returns offset + 96 for default arrays, which is where another structure packed
            // after this one would begin.
            return currentOffset;
        }

        /**
         * Десериализует данные из MemorySegment в объект
         * @param segment сегмент для чтения
         * @param offset начальное смещение в сегменте
         */
        public void deserialize(MemorySegment segment, long offset) {
            // Overwrites pk and sk in place from the same offsets serialize used. The segment must
            // hold at least offset + pk.length + sk.length bytes, or the copy throws.
            long currentOffset = offset;
            // Чтение поля 'pk' (массив)
            MemorySegment.copy(segment, ValueLayout.JAVA_BYTE, currentOffset, this.pk, 0, this.pk.length);
            currentOffset += 1 * this.pk.length;
            // Чтение поля 'sk' (массив)
            MemorySegment.copy(segment, ValueLayout.JAVA_BYTE, currentOffset, this.sk, 0, this.sk.length);
            currentOffset += 1 * this.sk.length;

        }

        /**
         * Возвращает предполагаемый размер сериализованных данных
         * @return размер в байтах
         */
        public int getSerializedSize() {
            // 96 comes from 32 + 64. Like getStaticSize, it is fixed and does not follow the
            // actual array lengths.
            return 96;
        }

        /**
         * Возвращает размер структуры для выделения памяти
         * @return размер в байтах
         */
        public static int getStaticSize() {
            // crypto_sign_keypair allocates this many bytes. It hands native code a pointer to
            // offset 0 for pk and a pointer to offset 32 for sk.
            return 96;
        }
    }

    /**
     * Класс для структуры crypto_generichash_state
     */
    public static class crypto_generichash_state {
        /**
         * libsodium's state is 384 opaque bytes aligned to 64 (crypto_generichash_statebytes()),
         * so the native block for it is allocated with this alignment.
         */
        public static final long ALIGNMENT = 64;
        /**
         * h holds eight longs, which JAVA_LONG writes in native byte order. Together with buf,
         * buflen, buflen_max and pad it forms a flat 384-byte block that is copied to native
         * memory before each hashing call and read back afterwards.
         */
        public long[] h;
        public byte[] buf;
        /**
         * buflen and buflen_max are plain values kept between calls. Native code changes them
         * inside its copy of the block, and deserialize brings the new values back into these
         * fields.
         */
        public long buflen;
        public long buflen_max;
        public long[] pad;

        /**
         * Allocates arrays at the sizes the 384-byte layout assumes: 8 longs for h, 288 bytes for
         * buf (libsodium's counters, flags and 256-byte buffer) and 2 longs for pad. buflen and
         * buflen_max start at zero by Java default.
         */
        public crypto_generichash_state(  ) {
            this.h = new long[8];
            this.buf = new byte[288];
            this.pad = new long[2];
        }

        /**
         * Accepts arrays by reference with no length check. If their lengths differ from 8, 288 and
         * 2, the serialized size no longer equals 384, and the hashing wrappers either fail on the
         * segment's bounds check or pass a shifted layout.
         */
        public crypto_generichash_state( long[] h, byte[] buf, long buflen, long buflen_max, long[] pad ) {
            this.h = h;
            this.buf = buf;
            this.buflen = buflen;
            this.buflen_max = buflen_max;
            this.pad = pad;
        }

        public long[] getH( ) {
            return h;
        }
        public byte[] getBuf( ) {
            return buf;
        }
        public long getBuflen( ) {
            return buflen;
        }
        public long getBuflen_max( ) {
            return buflen_max;
        }
        public long[] getPad( ) {
            return pad;
        }

        /**
         * Сериализует объект в MemorySegment
         * @param segment сегмент для записи
         * @param offset начальное смещение в сегменте
         * @param arena арена для выделения памяти под вложенные структуры
         * @return конечное смещение после записи всех данных
         */
        public long serialize(MemorySegment segment, long offset, Arena arena) {
            // Lays the fields out consecutively relative to offset: h at 0 to 63, buf at 64 to
            // 351, buflen at 352, buflen_max at 360 and pad at 368 to 383. Every long lands on a
            // multiple of 8 from offset because the byte array before buflen is 288 bytes long.
            long currentOffset = offset;
            // Запись поля 'h' (массив)
            for (int i = 0; i < this.h.length; i++) {
                // Element i goes to currentOffset + i * 8. So h[3] lands at offset 24 and h[7] at
                // offset 56, the last slot before buf.
                segment.set(ValueLayout.JAVA_LONG, currentOffset + (i * ValueLayout.JAVA_LONG.byteSize()), this.h[i]);
            }
            // After the loop, the whole h block is skipped at once: 8 longs times 8 bytes advances
            // the offset by 64.
            currentOffset += ValueLayout.JAVA_LONG.byteSize() * this.h.length;
            // Запись поля 'buf' (массив)
            MemorySegment.copy(this.buf, 0, segment, ValueLayout.JAVA_BYTE, currentOffset, this.buf.length);
            currentOffset += 1 * this.buf.length;
            // Запись поля 'buflen'
            segment.set(ValueLayout.JAVA_LONG, currentOffset, this.buflen);
            // Each scalar long advances the offset by 8 bytes, so buflen_max starts right after
            // buflen, at offset 360 when offset is 0.
            currentOffset += ValueLayout.JAVA_LONG.byteSize();
            // Запись поля 'buflen_max'
            segment.set(ValueLayout.JAVA_LONG, currentOffset, this.buflen_max);
            currentOffset += ValueLayout.JAVA_LONG.byteSize();
            // Запись поля 'pad' (массив)
            for (int i = 0; i < this.pad.length; i++) {
                // The two longs of pad fill offsets 368 and 376 when offset is 0, which closes the
                // block at 384.
                segment.set(ValueLayout.JAVA_LONG, currentOffset + (i * ValueLayout.JAVA_LONG.byteSize()), this.pad[i]);
            }
            currentOffset += ValueLayout.JAVA_LONG.byteSize() * this.pad.length;

            // Returns offset + 384 for default arrays, equal to getStaticSize.
            return currentOffset;
        }

        /**
         * Десериализует данные из MemorySegment в объект
         * @param segment сегмент для чтения
         * @param offset начальное смещение в сегменте
         */
        public void deserialize(MemorySegment segment, long offset) {
            // Reverses serialize field by field, writing into the existing arrays and fields. A
            // state object therefore keeps its identity across init, update and final while its
            // contents follow the native copy.
            long currentOffset = offset;
            // Чтение поля 'h' (массив)
            for (int i = 0; i < this.h.length; i++) {
                // Reads h[i] from the same currentOffset + i * 8 position that serialize used.
                // Changing one layout without the other would scramble the state between calls.
                this.h[i] = segment.get(ValueLayout.JAVA_LONG, currentOffset + (i * ValueLayout.JAVA_LONG.byteSize()));
            }
            currentOffset += ValueLayout.JAVA_LONG.byteSize() * this.h.length;
            // Чтение поля 'buf' (массив)
            MemorySegment.copy(segment, ValueLayout.JAVA_BYTE, currentOffset, this.buf, 0, this.buf.length);
            currentOffset += 1 * this.buf.length;
            // Чтение поля 'buflen'
            this.buflen = segment.get(ValueLayout.JAVA_LONG, currentOffset);
            currentOffset += ValueLayout.JAVA_LONG.byteSize();
            // Чтение поля 'buflen_max'
            this.buflen_max = segment.get(ValueLayout.JAVA_LONG, currentOffset);
            currentOffset += ValueLayout.JAVA_LONG.byteSize();
            // Чтение поля 'pad' (массив)
            for (int i = 0; i < this.pad.length; i++) {
                this.pad[i] = segment.get(ValueLayout.JAVA_LONG, currentOffset + (i * ValueLayout.JAVA_LONG.byteSize()));
            }
            currentOffset += ValueLayout.JAVA_LONG.byteSize() * this.pad.length;

        }

        /**
         * Возвращает предполагаемый размер сериализованных данных
         * @return размер в байтах
         */
        public int getSerializedSize() {
            // 384 is 8*8 for h, plus 288 for buf, plus 8 each for buflen and buflen_max, plus 2*8
            // for pad: 64 + 288 + 16 + 16.
            return 384;
        }

        /**
         * Возвращает размер структуры для выделения памяти
         * @return размер в байтах
         */
        public static int getStaticSize() {
            // crypto_generichash_init, update and final each allocate a block of this size and
            // fill it through serialize before calling native code.
            return 384;
        }
    }

    /**
     * Класс для структуры crypto_auth_state
     */
    public static class crypto_auth_state {
        /**
         * Has the same fields as crypto_generichash_state with a 64-byte buf, with h, buf, buflen,
         * buflen_max and pad at offsets 0 to 159. A 32-byte k is appended at offsets 160 to 191.
         */
        public long[] h;
        public byte[] buf;
        public long buflen;
        public long buflen_max;
        public long[] pad;
        /**
         * k is packed directly after pad with no padding. Its length sets how many bytes serialize
         * writes at the tail of the block.
         */
        public byte[] k;

        /**
         * Default arrays give the 192-byte layout: the 160 bytes of the hashing fields plus 32 for
         * k. buflen and buflen_max start at zero.
         */
        public crypto_auth_state(  ) {
            this.h = new long[8];
            this.buf = new byte[64];
            this.pad = new long[2];
            this.k = new byte[32];
        }

        /**
         * Keeps every array by reference with no check here, so mismatched lengths move the total
         * away from 192.
         */
        public crypto_auth_state( long[] h, byte[] buf, long buflen, long buflen_max, long[] pad, byte[] k ) {
            this.h = h;
            this.buf = buf;
            this.buflen = buflen;
            this.buflen_max = buflen_max;
            this.pad = pad;
            this.k = k;
        }

        public long[] getH( ) {
            return h;
        }
        public byte[] getBuf( ) {
            return buf;
        }
        public long getBuflen( ) {
            return buflen;
        }
        public long getBuflen_max( ) {
            return buflen_max;
        }
        public long[] getPad( ) {
            return pad;
        }
        public byte[] getK( ) {
            return k;
        }

        /**
         * Сериализует объект в MemorySegment
         * @param segment сегмент для записи
         * @param offset начальное смещение в сегменте
         * @param arena арена для выделения памяти под вложенные структуры
         * @return конечное смещение после записи всех данных
         */
        public long serialize(MemorySegment segment, long offset, Arena arena) {
            // Writes the same sequence as crypto_generichash_state.serialize and then appends k,
            // so for offset 0 k fills bytes 160 to 191.
            long currentOffset = offset;
            // Запись поля 'h' (массив)
            for (int i = 0; i < this.h.length; i++) {
                segment.set(ValueLayout.JAVA_LONG, currentOffset + (i * ValueLayout.JAVA_LONG.byteSize()), this.h[i]);
            }
            currentOffset += ValueLayout.JAVA_LONG.byteSize() * this.h.length;
            // Запись поля 'buf' (массив)
            MemorySegment.copy(this.buf, 0, segment, ValueLayout.JAVA_BYTE, currentOffset, this.buf.length);
            currentOffset += 1 * this.buf.length;
            // Запись поля 'buflen'
            segment.set(ValueLayout.JAVA_LONG, currentOffset, this.buflen);
            currentOffset += ValueLayout.JAVA_LONG.byteSize();
            // Запись поля 'buflen_max'
            segment.set(ValueLayout.JAVA_LONG, currentOffset, this.buflen_max);
            currentOffset += ValueLayout.JAVA_LONG.byteSize();
            // Запись поля 'pad' (массив)
            for (int i = 0; i < this.pad.length; i++) {
                segment.set(ValueLayout.JAVA_LONG, currentOffset + (i * ValueLayout.JAVA_LONG.byteSize()), this.pad[i]);
            }
            currentOffset += ValueLayout.JAVA_LONG.byteSize() * this.pad.length;
            // Запись поля 'k' (массив)
            MemorySegment.copy(this.k, 0, segment, ValueLayout.JAVA_BYTE, currentOffset, this.k.length);
            // Advancing by k.length leaves currentOffset at offset + 192 for default arrays, and
            // that is the value the method returns.
            currentOffset += 1 * this.k.length;

            return currentOffset;
        }

        /**
         * Десериализует данные из MemorySegment в объект
         * @param segment сегмент для чтения
         * @param offset начальное смещение в сегменте
         */
        public void deserialize(MemorySegment segment, long offset) {
            // Reads all six fields back in serialize order into the existing arrays. For default
            // sizes the segment must hold at least 192 bytes past offset.
            long currentOffset = offset;
            // Чтение поля 'h' (массив)
            for (int i = 0; i < this.h.length; i++) {
                this.h[i] = segment.get(ValueLayout.JAVA_LONG, currentOffset + (i * ValueLayout.JAVA_LONG.byteSize()));
            }
            currentOffset += ValueLayout.JAVA_LONG.byteSize() * this.h.length;
            // Чтение поля 'buf' (массив)
            MemorySegment.copy(segment, ValueLayout.JAVA_BYTE, currentOffset, this.buf, 0, this.buf.length);
            currentOffset += 1 * this.buf.length;
            // Чтение поля 'buflen'
            this.buflen = segment.get(ValueLayout.JAVA_LONG, currentOffset);
            currentOffset += ValueLayout.JAVA_LONG.byteSize();
            // Чтение поля 'buflen_max'
            this.buflen_max = segment.get(ValueLayout.JAVA_LONG, currentOffset);
            currentOffset += ValueLayout.JAVA_LONG.byteSize();
            // Чтение поля 'pad' (массив)
            for (int i = 0; i < this.pad.length; i++) {
                this.pad[i] = segment.get(ValueLayout.JAVA_LONG, currentOffset + (i * ValueLayout.JAVA_LONG.byteSize()));
            }
            currentOffset += ValueLayout.JAVA_LONG.byteSize() * this.pad.length;
            // Чтение поля 'k' (массив)
            MemorySegment.copy(segment, ValueLayout.JAVA_BYTE, currentOffset, this.k, 0, this.k.length);
            currentOffset += 1 * this.k.length;

        }

        /**
         * Возвращает предполагаемый размер сериализованных данных
         * @return размер в байтах
         */
        public int getSerializedSize() {
            // 192 is the 160 bytes of the hashing fields plus 32 for k.
            return 192;
        }

        /**
         * Возвращает размер структуры для выделения памяти
         * @return размер в байтах
         */
        public static int getStaticSize() {
            // Fixed at 192 regardless of the actual array lengths, so it matches serialize only
            // while the arrays keep their default sizes.
            return 192;
        }
    }

    static {
        // Loading comes first because the lookup created next resolves symbols from libraries
        // loaded through the class loader. An UnsatisfiedLinkError from any missing symbol below
        // is an Error, so it leaves the static initializer as is, and later uses of the class fail
        // with NoClassDefFoundError.
        RU.loadLibrary("sodium");

        // loaderLookup is tied to this class's loader, so all handles below resolve against the
        // sodium library that loader holds.
        SYMBOL_LOOKUP = SymbolLookup.loaderLookup();

        // --- Инициализация Method Handles ---
        CRYPTO_BOX_KEYPAIR_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("crypto_box_keypair")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод crypto_box_keypair не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Each descriptor lists the C return type first, then the parameters in C order. Pointers
        // map to ADDRESS and byte counts map to JAVA_LONG, which the wrappers must supply as long
        // values, not int. Here the order is c, m, message length, n, pk, sk.
        CRYPTO_BOX_EASY_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("crypto_box_easy")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод crypto_box_easy не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        CRYPTO_BOX_OPEN_EASY_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("crypto_box_open_easy")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод crypto_box_open_easy не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        CRYPTO_SECRETBOX_KEYGEN_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("crypto_secretbox_keygen")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод crypto_secretbox_keygen не найден")),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        CRYPTO_SECRETBOX_EASY_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("crypto_secretbox_easy")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод crypto_secretbox_easy не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        CRYPTO_SECRETBOX_OPEN_EASY_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("crypto_secretbox_open_easy")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод crypto_secretbox_open_easy не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Parameter order is subkey pointer, subkey length, subkey id, context pointer, master key
        // pointer. crypto_kdf_derive_from_key below passes its arguments in this order.
        CRYPTO_KDF_DERIVE_FROM_KEY_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("crypto_kdf_derive_from_key")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод crypto_kdf_derive_from_key не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        CRYPTO_SIGN_KEYPAIR_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("crypto_sign_keypair")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод crypto_sign_keypair не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // The second pointer is an output slot for the signed length. The wrapper passes
        // MemorySegment.NULL there, so no length is reported back.
        CRYPTO_SIGN_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("crypto_sign")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод crypto_sign не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        CRYPTO_SIGN_OPEN_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("crypto_sign_open")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод crypto_sign_open не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        CRYPTO_SIGN_DETACHED_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("crypto_sign_detached")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод crypto_sign_detached не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // Takes the signature, the message, the message length and the public key, with no output
        // buffer, so the int result alone carries the verdict.
        CRYPTO_SIGN_VERIFY_DETACHED_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("crypto_sign_verify_detached")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод crypto_sign_verify_detached не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // Three pointer and length pairs, in order: output, input, key.
        CRYPTO_GENERICHASH_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("crypto_generichash")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод crypto_generichash не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG)
        );
        // init, update and final all take the state pointer first. The wrappers pass a fresh
        // native copy of the Java state there on every call.
        CRYPTO_GENERICHASH_INIT_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("crypto_generichash_init")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод crypto_generichash_init не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.JAVA_LONG)
        );
        CRYPTO_GENERICHASH_UPDATE_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("crypto_generichash_update")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод crypto_generichash_update не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG)
        );
        CRYPTO_GENERICHASH_FINAL_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("crypto_generichash_final")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод crypto_generichash_final не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG)
        );
        CRYPTO_AUTH_KEYGEN_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("crypto_auth_keygen")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод crypto_auth_keygen не найден")),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // crypto_auth and crypto_auth_verify share the shape pointer, pointer, length, pointer.
        // The wrappers pass the tag buffer first, then the message and its length, then the key.
        CRYPTO_AUTH_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("crypto_auth")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод crypto_auth не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        CRYPTO_AUTH_VERIFY_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("crypto_auth_verify")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод crypto_auth_verify не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        SODIUM_BIN2HEX_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("sodium_bin2hex")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод sodium_bin2hex не найден")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG)
        );
        // Seven parameters: the bin buffer and its capacity, the hex text and its length, the
        // ignore string, a pointer that receives the decoded length, and a pointer-to-pointer slot
        // for the end position.
        SODIUM_HEX2BIN_HANDLE = LINKER.downcallHandle(
                SYMBOL_LOOKUP.find("sodium_hex2bin")
                        .orElseThrow(() -> new UnsatisfiedLinkError("Метод sodium_hex2bin не найден")),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
    }

    // --- Статические методы-обертки ---

    /**
     * Вызывает нативный метод crypto_box_keypair
     */
    public static int crypto_box_keypair(crypto_box_keypair keypair) {
        // Argument checks sit outside the try, so they surface directly as
        // IllegalArgumentException. Failures inside the native call are instead wrapped in
        // RuntimeException.
        if (keypair == null) throw new IllegalArgumentException("Параметр 'keypair' не может быть null.");
        // Both arrays must have exactly the lengths the 64-byte layout assumes, because the native
        // function writes 32 bytes through each pointer into a block sized by getStaticSize.
        if (keypair.pk == null || keypair.pk.length != crypto_box_PUBLICKEYBYTES) throw new IllegalArgumentException("Поле 'pk' должно иметь размер crypto_box_PUBLICKEYBYTES.");
        if (keypair.sk == null || keypair.sk.length != crypto_box_SECRETKEYBYTES) throw new IllegalArgumentException("Поле 'sk' должно иметь размер crypto_box_SECRETKEYBYTES.");
        
        // A confined arena ties every native allocation to this thread and this call. Closing it
        // at the end of the try frees them all, so no segment may be kept after the method
        // returns.
        try (Arena arena = Arena.ofConfined()) {
            // One contiguous block holds both keys, so the public key pointer is the start of the
            // block and the secret key pointer is the slice at offset 32.
            MemorySegment keypairSegment = keypair == null ? MemorySegment.NULL : arena.allocate(crypto_box_keypair.getStaticSize());
            if (keypair != null) {
                // Copies the current array contents into the block before the native call writes
                // new keys over them.
                keypair.serialize(keypairSegment, 0L, arena);
            }
            // asSlice(32) yields a view starting at byte 32 that shares memory with
            // keypairSegment. What native code writes through the second pointer therefore lands
            // where deserialize reads sk.
            int result = (int) CRYPTO_BOX_KEYPAIR_HANDLE.invokeExact(keypairSegment, keypairSegment.asSlice(crypto_box_PUBLICKEYBYTES));

            if (keypair != null) {
                // Pulls both keys out of the block into the existing arrays while the arena is
                // still open. After the try the segment is closed and can no longer be read.
                keypair.deserialize(keypairSegment, 0L);
            }

            // The native int is returned unchanged. These wrappers do not turn a nonzero result
            // into an exception, so callers must check it.
            return result;
        } catch (Throwable e) {
            // Catches Throwable because invokeExact is declared to throw it. Any failure from the
            // call or the copies, including bounds errors, arrives here wrapped with the function
            // name.
            throw new RuntimeException("Ошибка вызова нативного метода crypto_box_keypair", e);
        }
    }

    /**
     * Вызывает нативный метод crypto_box_easy
     */
    public static int crypto_box_easy(byte[] c, byte[] m, byte[] n, byte[] pk, byte[] sk) {
        // Encrypts m into c. Every array is copied into its own native buffer, the native call
        // writes the ciphertext into c's buffer, and all buffers are then copied back in argument
        // order.
        if (c == null) throw new IllegalArgumentException("Параметр 'c' не может быть null.");
        if (m == null) throw new IllegalArgumentException("Параметр 'm' не может быть null.");
        // The long cast keeps m.length + 16 from overflowing int for arrays near
        // Integer.MAX_VALUE. For a 100-byte message, c needs at least 116 bytes, and any bytes
        // past 116 keep their original values.
        if (c.length < (long) m.length + crypto_box_MACBYTES) throw new IllegalArgumentException("Параметр 'c' должен иметь размер не меньше m.length + crypto_box_MACBYTES.");
        if (n == null) throw new IllegalArgumentException("Параметр 'n' не может быть null.");
        // n, pk and sk must match their constants exactly, because native code reads a fixed
        // number of bytes through each pointer without being given a length.
        if (n != null && n.length != crypto_box_NONCEBYTES) throw new IllegalArgumentException("Параметр 'n' должен иметь размер crypto_box_NONCEBYTES.");
        if (pk == null) throw new IllegalArgumentException("Параметр 'pk' не может быть null.");
        if (pk != null && pk.length != crypto_box_PUBLICKEYBYTES) throw new IllegalArgumentException("Параметр 'pk' должен иметь размер crypto_box_PUBLICKEYBYTES.");
        if (sk == null) throw new IllegalArgumentException("Параметр 'sk' не может быть null.");
        if (sk != null && sk.length != crypto_box_SECRETKEYBYTES) throw new IllegalArgumentException("Параметр 'sk' должен иметь размер crypto_box_SECRETKEYBYTES.");
        
        try (Arena arena = Arena.ofConfined()) {
            // allocateFrom copies the array into new native memory. Native code works on these
            // copies, and the Java arrays change only through the copy-back below.
            MemorySegment cSegment = c == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, c);
            MemorySegment mSegment = m == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, m);
            MemorySegment nSegment = n == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, n);
            MemorySegment pkSegment = pk == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, pk);
            MemorySegment skSegment = sk == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, sk);
            // The message length is taken from m, not from c, and cast to long to fit the
            // JAVA_LONG slot that invokeExact requires.
            int result = (int) CRYPTO_BOX_EASY_HANDLE.invokeExact(cSegment, mSegment, (long) m.length, nSegment, pkSegment, skSegment);

            // Copy-back runs in argument order for every buffer, inputs included. If the same
            // array were passed as c and m, m's unchanged bytes would be written last and the
            // ciphertext would be lost.
            if (c != null) {
                MemorySegment.copy(cSegment, ValueLayout.JAVA_BYTE, 0L, c, 0, c.length);
            }
            if (m != null) {
                MemorySegment.copy(mSegment, ValueLayout.JAVA_BYTE, 0L, m, 0, m.length);
            }
            if (n != null) {
                MemorySegment.copy(nSegment, ValueLayout.JAVA_BYTE, 0L, n, 0, n.length);
            }
            if (pk != null) {
                MemorySegment.copy(pkSegment, ValueLayout.JAVA_BYTE, 0L, pk, 0, pk.length);
            }
            if (sk != null) {
                MemorySegment.copy(skSegment, ValueLayout.JAVA_BYTE, 0L, sk, 0, sk.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода crypto_box_easy", e);
        }
    }

    /**
     * Вызывает нативный метод crypto_box_open_easy
     */
    public static int crypto_box_open_easy(byte[] m, byte[] c, byte[] n, byte[] pk, byte[] sk) {
        // Decrypts c into m. It mirrors crypto_box_easy with the roles of the two buffers swapped
        // and the length taken from c.
        if (m == null) throw new IllegalArgumentException("Параметр 'm' не может быть null.");
        if (c == null) throw new IllegalArgumentException("Параметр 'c' не может быть null.");
        // c must hold at least the 16-byte tag. Otherwise c.length - 16 in the next check would be
        // negative, and that check would accept any m.
        if (c.length < crypto_box_MACBYTES) throw new IllegalArgumentException("Параметр 'c' должен иметь размер не меньше crypto_box_MACBYTES.");
        // For a 116-byte c, m needs at least 100 bytes. Native code writes c.length - 16 bytes
        // into m's buffer and leaves any extra bytes as they were.
        if (m.length < c.length - crypto_box_MACBYTES) throw new IllegalArgumentException("Параметр 'm' должен иметь размер не меньше c.length - crypto_box_MACBYTES.");
        if (n == null) throw new IllegalArgumentException("Параметр 'n' не может быть null.");
        if (n != null && n.length != crypto_box_NONCEBYTES) throw new IllegalArgumentException("Параметр 'n' должен иметь размер crypto_box_NONCEBYTES.");
        if (pk == null) throw new IllegalArgumentException("Параметр 'pk' не может быть null.");
        if (pk != null && pk.length != crypto_box_PUBLICKEYBYTES) throw new IllegalArgumentException("Параметр 'pk' должен иметь размер crypto_box_PUBLICKEYBYTES.");
        if (sk == null) throw new IllegalArgumentException("Параметр 'sk' не может быть null.");
        if (sk != null && sk.length != crypto_box_SECRETKEYBYTES) throw new IllegalArgumentException("Параметр 'sk' должен иметь размер crypto_box_SECRETKEYBYTES.");
        
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment mSegment = m == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, m);
            MemorySegment cSegment = c == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, c);
            MemorySegment nSegment = n == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, n);
            MemorySegment pkSegment = pk == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, pk);
            MemorySegment skSegment = sk == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, sk);
            // The whole of c is treated as ciphertext plus tag, so c must carry no trailing bytes.
            // libsodium returns -1 when the tag does not verify.
            int result = (int) CRYPTO_BOX_OPEN_EASY_HANDLE.invokeExact(mSegment, cSegment, (long) c.length, nSegment, pkSegment, skSegment);

            // m is copied back whatever the result. On failure, the caller's array holds what the
            // native buffer held, so the result must be tested before m is used.
            if (m != null) {
                MemorySegment.copy(mSegment, ValueLayout.JAVA_BYTE, 0L, m, 0, m.length);
            }
            if (c != null) {
                MemorySegment.copy(cSegment, ValueLayout.JAVA_BYTE, 0L, c, 0, c.length);
            }
            if (n != null) {
                MemorySegment.copy(nSegment, ValueLayout.JAVA_BYTE, 0L, n, 0, n.length);
            }
            if (pk != null) {
                MemorySegment.copy(pkSegment, ValueLayout.JAVA_BYTE, 0L, pk, 0, pk.length);
            }
            if (sk != null) {
                MemorySegment.copy(skSegment, ValueLayout.JAVA_BYTE, 0L, sk, 0, sk.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода crypto_box_open_easy", e);
        }
    }

    /**
     * Вызывает нативный метод crypto_secretbox_keygen
     */
    public static int crypto_secretbox_keygen(byte[] key) {
        // The key array's prior contents are copied in first. The native call then writes the key,
        // and the copy-back replaces all 32 bytes of the caller's array.
        if (key == null) throw new IllegalArgumentException("Параметр 'key' не может быть null.");
        if (key != null && key.length != crypto_secretbox_KEYBYTES) throw new IllegalArgumentException("Параметр 'key' должен иметь размер crypto_secretbox_KEYBYTES.");
        
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment keySegment = key == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, key);
            // The C function returns void, so success is reported as 0.
            CRYPTO_SECRETBOX_KEYGEN_HANDLE.invokeExact(keySegment);
            int result = 0;

            if (key != null) {
                MemorySegment.copy(keySegment, ValueLayout.JAVA_BYTE, 0L, key, 0, key.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода crypto_secretbox_keygen", e);
        }
    }

    /**
     * Вызывает нативный метод crypto_secretbox_easy
     */
    public static int crypto_secretbox_easy(byte[] c, byte[] m, byte[] n, byte[] k) {
        // Symmetric counterpart of crypto_box_easy. It uses the same length rule on c with a
        // 16-byte tag and a 24-byte nonce, but a single 32-byte key k instead of the key pair.
        if (c == null) throw new IllegalArgumentException("Параметр 'c' не может быть null.");
        if (m == null) throw new IllegalArgumentException("Параметр 'm' не может быть null.");
        // Casting to long before adding keeps the sum from wrapping. For example, a 10-byte m
        // requires a c of at least 26 bytes.
        if (c.length < (long) m.length + crypto_secretbox_MACBYTES) throw new IllegalArgumentException("Параметр 'c' должен иметь размер не меньше m.length + crypto_secretbox_MACBYTES.");
        if (n == null) throw new IllegalArgumentException("Параметр 'n' не может быть null.");
        if (n != null && n.length != crypto_secretbox_NONCEBYTES) throw new IllegalArgumentException("Параметр 'n' должен иметь размер crypto_secretbox_NONCEBYTES.");
        if (k == null) throw new IllegalArgumentException("Параметр 'k' не может быть null.");
        if (k != null && k.length != crypto_secretbox_KEYBYTES) throw new IllegalArgumentException("Параметр 'k' должен иметь размер crypto_secretbox_KEYBYTES.");
        
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment cSegment = c == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, c);
            MemorySegment mSegment = m == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, m);
            MemorySegment nSegment = n == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, n);
            MemorySegment kSegment = k == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, k);
            // The argument order c, m, message length, n, k must match the handle's descriptor.
            // m.length is passed as the message length, so any surplus bytes in c are left
            // untouched.
            int result = (int) CRYPTO_SECRETBOX_EASY_HANDLE.invokeExact(cSegment, mSegment, (long) m.length, nSegment, kSegment);

            // All four arrays are copied back in order, so c and m must be distinct arrays.
            // Otherwise m's copy would overwrite the ciphertext in the shared array.
            if (c != null) {
                MemorySegment.copy(cSegment, ValueLayout.JAVA_BYTE, 0L, c, 0, c.length);
            }
            if (m != null) {
                MemorySegment.copy(mSegment, ValueLayout.JAVA_BYTE, 0L, m, 0, m.length);
            }
            if (n != null) {
                MemorySegment.copy(nSegment, ValueLayout.JAVA_BYTE, 0L, n, 0, n.length);
            }
            if (k != null) {
                MemorySegment.copy(kSegment, ValueLayout.JAVA_BYTE, 0L, k, 0, k.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода crypto_secretbox_easy", e);
        }
    }

    /**
     * Вызывает нативный метод crypto_secretbox_open_easy
     */
    public static int crypto_secretbox_open_easy(byte[] m, byte[] c, byte[] n, byte[] k) {
        // Decrypts c into m with key k. The length checks mirror crypto_box_open_easy, with
        // crypto_secretbox_MACBYTES as the tag size.
        if (m == null) throw new IllegalArgumentException("Параметр 'm' не может быть null.");
        if (c == null) throw new IllegalArgumentException("Параметр 'c' не может быть null.");
        // A c shorter than 16 bytes is rejected before the subtraction below could go negative.
        // For example, a 26-byte c needs an m of at least 10 bytes.
        if (c.length < crypto_secretbox_MACBYTES) throw new IllegalArgumentException("Параметр 'c' должен иметь размер не меньше crypto_secretbox_MACBYTES.");
        if (m.length < c.length - crypto_secretbox_MACBYTES) throw new IllegalArgumentException("Параметр 'm' должен иметь размер не меньше c.length - crypto_secretbox_MACBYTES.");
        if (n == null) throw new IllegalArgumentException("Параметр 'n' не может быть null.");
        if (n != null && n.length != crypto_secretbox_NONCEBYTES) throw new IllegalArgumentException("Параметр 'n' должен иметь размер crypto_secretbox_NONCEBYTES.");
        if (k == null) throw new IllegalArgumentException("Параметр 'k' не может быть null.");
        if (k != null && k.length != crypto_secretbox_KEYBYTES) throw new IllegalArgumentException("Параметр 'k' должен иметь размер crypto_secretbox_KEYBYTES.");
        
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment mSegment = m == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, m);
            MemorySegment cSegment = c == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, c);
            MemorySegment nSegment = n == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, n);
            MemorySegment kSegment = k == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, k);
            // Ciphertext length comes from c.length, so the whole array, including any trailing
            // bytes, is treated as ciphertext plus tag.
            int result = (int) CRYPTO_SECRETBOX_OPEN_EASY_HANDLE.invokeExact(mSegment, cSegment, (long) c.length, nSegment, kSegment);

            // Check the returned int before using m, because the copy-back happens on both success
            // and failure.
            if (m != null) {
                MemorySegment.copy(mSegment, ValueLayout.JAVA_BYTE, 0L, m, 0, m.length);
            }
            if (c != null) {
                MemorySegment.copy(cSegment, ValueLayout.JAVA_BYTE, 0L, c, 0, c.length);
            }
            if (n != null) {
                MemorySegment.copy(nSegment, ValueLayout.JAVA_BYTE, 0L, n, 0, n.length);
            }
            if (k != null) {
                MemorySegment.copy(kSegment, ValueLayout.JAVA_BYTE, 0L, k, 0, k.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода crypto_secretbox_open_easy", e);
        }
    }

    /**
     * Вызывает нативный метод crypto_kdf_derive_from_key
     */
    public static int crypto_kdf_derive_from_key(byte[] subkey, long subkey_id, byte[] ctx, byte[] key) {
        // Derives a subkey into subkey from key, the context ctx and a numeric id. The length of
        // subkey is passed as the requested output length.
        if (subkey == null) throw new IllegalArgumentException("Параметр 'subkey' не может быть null.");
        if (ctx == null) throw new IllegalArgumentException("Параметр 'ctx' не может быть null.");
        // ctx must be exactly 8 bytes and key exactly 32 bytes, because native code reads them
        // without length arguments.
        if (ctx != null && ctx.length != crypto_kdf_CONTEXTBYTES) throw new IllegalArgumentException("Параметр 'ctx' должен иметь размер crypto_kdf_CONTEXTBYTES.");
        if (key == null) throw new IllegalArgumentException("Параметр 'key' не может быть null.");
        if (key != null && key.length != crypto_kdf_KEYBYTES) throw new IllegalArgumentException("Параметр 'key' должен иметь размер crypto_kdf_KEYBYTES.");
        
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment subkeySegment = subkey == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, subkey);
            // The requested length is subkey.length. Range limits such as crypto_kdf_BYTES_MIN and
            // crypto_kdf_BYTES_MAX apply through the native call and show up in its result code.
            long subkeyLength = subkey == null ? 0L : subkey.length;
            MemorySegment ctxSegment = ctx == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, ctx);
            MemorySegment keySegment = key == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, key);
            // subkey_id goes as a Java long into the JAVA_LONG slot. The order subkey, length, id,
            // ctx, key follows the descriptor built in the static initializer.
            int result = (int) CRYPTO_KDF_DERIVE_FROM_KEY_HANDLE.invokeExact(subkeySegment, subkeyLength, subkey_id, ctxSegment, keySegment);

            if (subkey != null) {
                // Only subkey is copied back, unlike most wrappers here, so ctx and key are left
                // untouched from the caller's view.
                MemorySegment.copy(subkeySegment, ValueLayout.JAVA_BYTE, 0L, subkey, 0, subkey.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода crypto_kdf_derive_from_key", e);
        }
    }

    /**
     * Вызывает нативный метод crypto_sign_keypair
     */
    public static int crypto_sign_keypair(crypto_sign_keypair keypair) {
        // Same flow as crypto_box_keypair, but with a 96-byte block: 32 bytes of public key
        // followed by 64 bytes of secret key.
        if (keypair == null) throw new IllegalArgumentException("Параметр 'keypair' не может быть null.");
        if (keypair.pk == null || keypair.pk.length != crypto_sign_PUBLICKEYBYTES) throw new IllegalArgumentException("Поле 'pk' должно иметь размер crypto_sign_PUBLICKEYBYTES.");
        if (keypair.sk == null || keypair.sk.length != crypto_sign_SECRETKEYBYTES) throw new IllegalArgumentException("Поле 'sk' должно иметь размер crypto_sign_SECRETKEYBYTES.");
        
        try (Arena arena = Arena.ofConfined()) {
            // Allocates getStaticSize bytes, which is 96, enough for pk at bytes 0 to 31 and sk at
            // bytes 32 to 95.
            MemorySegment keypairSegment = keypair == null ? MemorySegment.NULL : arena.allocate(crypto_sign_keypair.getStaticSize());
            if (keypair != null) {
                keypair.serialize(keypairSegment, 0L, arena);
            }
            // The second pointer is a slice at offset 32, so native code writes the 64-byte secret
            // key right after the public key, where deserialize expects it.
            int result = (int) CRYPTO_SIGN_KEYPAIR_HANDLE.invokeExact(keypairSegment, keypairSegment.asSlice(crypto_sign_PUBLICKEYBYTES));

            if (keypair != null) {
                // Copies both keys back into the existing arrays before the arena is closed.
                keypair.deserialize(keypairSegment, 0L);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода crypto_sign_keypair", e);
        }
    }

    /**
     * Вызывает нативный метод crypto_sign
     */
    public static int crypto_sign(byte[] sm, byte[] m, byte[] sk) {
        // Produces a combined signed message in sm from m and the 64-byte secret key. The caller
        // sizes sm; native code does not report the length.
        if (sm == null) throw new IllegalArgumentException("Параметр 'sm' не может быть null.");
        if (m == null) throw new IllegalArgumentException("Параметр 'm' не может быть null.");
        // sm needs room for the message plus the 64-byte signature, so a 100-byte m needs at least
        // 164 bytes. The long cast prevents int overflow in the sum.
        if (sm.length < (long) m.length + crypto_sign_BYTES) throw new IllegalArgumentException("Параметр 'sm' должен иметь размер не меньше m.length + crypto_sign_BYTES.");
        if (sk == null) throw new IllegalArgumentException("Параметр 'sk' не может быть null.");
        if (sk != null && sk.length != crypto_sign_SECRETKEYBYTES) throw new IllegalArgumentException("Параметр 'sk' должен иметь размер crypto_sign_SECRETKEYBYTES.");
        
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment smSegment = sm == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, sm);
            MemorySegment mSegment = m == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, m);
            MemorySegment skSegment = sk == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, sk);
            // Passing NULL for the length output means the produced length is not returned. The
            // caller derives it as m.length + crypto_sign_BYTES.
            int result = (int) CRYPTO_SIGN_HANDLE.invokeExact(smSegment, MemorySegment.NULL, mSegment, (long) m.length, skSegment);

            if (sm != null) {
                // All three arrays are copied back in order, so sm and m must not be the same
                // array.
                MemorySegment.copy(smSegment, ValueLayout.JAVA_BYTE, 0L, sm, 0, sm.length);
            }
            if (m != null) {
                MemorySegment.copy(mSegment, ValueLayout.JAVA_BYTE, 0L, m, 0, m.length);
            }
            if (sk != null) {
                MemorySegment.copy(skSegment, ValueLayout.JAVA_BYTE, 0L, sk, 0, sk.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода crypto_sign", e);
        }
    }

    /**
     * Вызывает нативный метод crypto_sign_open
     */
    public static int crypto_sign_open(byte[] m, byte[] sm, byte[] pk) {
        // Checks the signature in sm with pk and writes the recovered message into m. The message
        // length that native code would report is discarded through the NULL argument.
        if (m == null) throw new IllegalArgumentException("Параметр 'm' не может быть null.");
        if (sm == null) throw new IllegalArgumentException("Параметр 'sm' не может быть null.");
        // An sm shorter than the 64-byte signature is rejected before sm.length - 64 could go
        // negative. A 164-byte sm needs an m of at least 100 bytes.
        if (sm.length < crypto_sign_BYTES) throw new IllegalArgumentException("Параметр 'sm' должен иметь размер не меньше crypto_sign_BYTES.");
        if (m.length < sm.length - crypto_sign_BYTES) throw new IllegalArgumentException("Параметр 'm' должен иметь размер не меньше sm.length - crypto_sign_BYTES.");
        if (pk == null) throw new IllegalArgumentException("Параметр 'pk' не может быть null.");
        if (pk != null && pk.length != crypto_sign_PUBLICKEYBYTES) throw new IllegalArgumentException("Параметр 'pk' должен иметь размер crypto_sign_PUBLICKEYBYTES.");
        
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment mSegment = m == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, m);
            MemorySegment smSegment = sm == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, sm);
            MemorySegment pkSegment = pk == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, pk);
            // The whole sm array is taken as the signed message, so it must contain exactly the
            // signature plus the message, with no trailing bytes.
            int result = (int) CRYPTO_SIGN_OPEN_HANDLE.invokeExact(mSegment, MemorySegment.NULL, smSegment, (long) sm.length, pkSegment);

            // m is copied back even when verification fails, so the result must be checked before
            // m is read.
            if (m != null) {
                MemorySegment.copy(mSegment, ValueLayout.JAVA_BYTE, 0L, m, 0, m.length);
            }
            if (sm != null) {
                MemorySegment.copy(smSegment, ValueLayout.JAVA_BYTE, 0L, sm, 0, sm.length);
            }
            if (pk != null) {
                MemorySegment.copy(pkSegment, ValueLayout.JAVA_BYTE, 0L, pk, 0, pk.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода crypto_sign_open", e);
        }
    }

    /**
     * Вызывает нативный метод crypto_sign_detached
     */
    public static int crypto_sign_detached(byte[] sig, byte[] m, byte[] sk) {
        // Signs m into a separate 64-byte signature sig. sig must be exactly crypto_sign_BYTES
        // long because no length is read back.
        if (sig == null) throw new IllegalArgumentException("Параметр 'sig' не может быть null.");
        if (sig != null && sig.length != crypto_sign_BYTES) throw new IllegalArgumentException("Параметр 'sig' должен иметь размер crypto_sign_BYTES.");
        if (m == null) throw new IllegalArgumentException("Параметр 'm' не может быть null.");
        if (sk == null) throw new IllegalArgumentException("Параметр 'sk' не может быть null.");
        if (sk != null && sk.length != crypto_sign_SECRETKEYBYTES) throw new IllegalArgumentException("Параметр 'sk' должен иметь размер crypto_sign_SECRETKEYBYTES.");
        
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment sigSegment = sig == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, sig);
            MemorySegment mSegment = m == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, m);
            MemorySegment skSegment = sk == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, sk);
            // The second argument, the signature length output, is NULL. The signature size is the
            // fixed 64 bytes checked above.
            int result = (int) CRYPTO_SIGN_DETACHED_HANDLE.invokeExact(sigSegment, MemorySegment.NULL, mSegment, (long) m.length, skSegment);

            // sig receives the signature through this copy, before the arena closes.
            if (sig != null) {
                MemorySegment.copy(sigSegment, ValueLayout.JAVA_BYTE, 0L, sig, 0, sig.length);
            }
            if (m != null) {
                MemorySegment.copy(mSegment, ValueLayout.JAVA_BYTE, 0L, m, 0, m.length);
            }
            if (sk != null) {
                MemorySegment.copy(skSegment, ValueLayout.JAVA_BYTE, 0L, sk, 0, sk.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода crypto_sign_detached", e);
        }
    }

    /**
     * Вызывает нативный метод crypto_sign_verify_detached
     */
    public static int crypto_sign_verify_detached(byte[] sig, byte[] m, byte[] pk) {
        // Checks a detached 64-byte signature over the whole of m with the 32-byte public key. No
        // output buffer is involved; the int result carries the outcome.
        if (sig == null) throw new IllegalArgumentException("Параметр 'sig' не может быть null.");
        if (sig != null && sig.length != crypto_sign_BYTES) throw new IllegalArgumentException("Параметр 'sig' должен иметь размер crypto_sign_BYTES.");
        if (m == null) throw new IllegalArgumentException("Параметр 'm' не может быть null.");
        if (pk == null) throw new IllegalArgumentException("Параметр 'pk' не может быть null.");
        if (pk != null && pk.length != crypto_sign_PUBLICKEYBYTES) throw new IllegalArgumentException("Параметр 'pk' должен иметь размер crypto_sign_PUBLICKEYBYTES.");
        
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment sigSegment = sig == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, sig);
            MemorySegment mSegment = m == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, m);
            MemorySegment pkSegment = pk == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, pk);
            // m.length is used as the signed length, so m must hold exactly the bytes that were
            // signed.
            int result = (int) CRYPTO_SIGN_VERIFY_DETACHED_HANDLE.invokeExact(sigSegment, mSegment, (long) m.length, pkSegment);

            if (sig != null) {
                MemorySegment.copy(sigSegment, ValueLayout.JAVA_BYTE, 0L, sig, 0, sig.length);
            }
            if (m != null) {
                MemorySegment.copy(mSegment, ValueLayout.JAVA_BYTE, 0L, m, 0, m.length);
            }
            if (pk != null) {
                MemorySegment.copy(pkSegment, ValueLayout.JAVA_BYTE, 0L, pk, 0, pk.length);
            }

            // libsodium returns 0 for a valid signature and -1 otherwise. The value is passed
            // through as is, not converted to a boolean.
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода crypto_sign_verify_detached", e);
        }
    }

    /**
     * Вызывает нативный метод crypto_generichash
     */
    public static int crypto_generichash(byte[] out, byte[] in, byte[] key) {
        // Hashes all of in into out with a key, taking every length from the array lengths.
        if (out == null) throw new IllegalArgumentException("Параметр 'out' не может быть null.");
        if (in == null) throw new IllegalArgumentException("Параметр 'in' не может быть null.");
        // A key array is required here, and its length becomes the key length passed to native
        // code.
        if (key == null) throw new IllegalArgumentException("Параметр 'key' не может быть null.");
        
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment outSegment = out == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, out);
            MemorySegment inSegment = in == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, in);
            MemorySegment keySegment = key == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, key);
            // The argument pairs follow the descriptor: out and its length, in and its length, key
            // and its length, each length cast to long for invokeExact.
            int result = (int) CRYPTO_GENERICHASH_HANDLE.invokeExact(outSegment, (long) out.length, inSegment, (long) in.length, keySegment, (long) key.length);

            // out receives the digest through this copy. Its full length is the digest length that
            // was requested above.
            if (out != null) {
                MemorySegment.copy(outSegment, ValueLayout.JAVA_BYTE, 0L, out, 0, out.length);
            }
            if (in != null) {
                MemorySegment.copy(inSegment, ValueLayout.JAVA_BYTE, 0L, in, 0, in.length);
            }
            if (key != null) {
                MemorySegment.copy(keySegment, ValueLayout.JAVA_BYTE, 0L, key, 0, key.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода crypto_generichash", e);
        }
    }

    /**
     * Вызывает нативный метод crypto_generichash_init
     */
    public static int crypto_generichash_init(crypto_generichash_state state, byte[] key, long keylen, long outlen) {
        // Starts a streaming hash. The Java state is written into a native block, the native call
        // initializes that block, and deserialize stores the result back into the same object for
        // update and final.
        if (state == null) throw new IllegalArgumentException("Параметр 'state' не может быть null.");
        if (key == null) throw new IllegalArgumentException("Параметр 'key' не может быть null.");
        // keylen may be any value from 0 to key.length, so a prefix of a longer array can serve as
        // the key. For a 64-byte array with keylen 32, the first 32 bytes are used.
        if (keylen < 0 || keylen > key.length) throw new IllegalArgumentException("Параметр 'keylen' выходит за границы массива 'key'.");
        
        try (Arena arena = Arena.ofConfined()) {
            // The native state lives only for this call. Continuity between init, update and final
            // comes from copying all 384 bytes out to the Java object and back in on the next
            // call.
            MemorySegment stateSegment = state == null ? MemorySegment.NULL : arena.allocate(crypto_generichash_state.getStaticSize(), crypto_generichash_state.ALIGNMENT);
            if (state != null) {
                state.serialize(stateSegment, 0L, arena);
            }
            MemorySegment keySegment = key == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, key);
            // keylen, not key.length, is passed, so only the first keylen bytes of key take part.
            // outlen is part of the BLAKE2b parameters: final must be asked for the same length.
            int result = (int) CRYPTO_GENERICHASH_INIT_HANDLE.invokeExact(stateSegment, keySegment, keylen, outlen);

            if (state != null) {
                // This read-back carries the initialized state to the next update call. Without
                // it, the Java object would keep its prior contents.
                state.deserialize(stateSegment, 0L);
            }
            if (key != null) {
                MemorySegment.copy(keySegment, ValueLayout.JAVA_BYTE, 0L, key, 0, key.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода crypto_generichash_init", e);
        }
    }

    /**
     * Вызывает нативный метод crypto_generichash_update
     */
    public static int crypto_generichash_update(crypto_generichash_state state, byte[] in, long inlen) {
        // Feeds one chunk into a state produced by crypto_generichash_init. It can be called any
        // number of times, and each call round-trips the whole state through native memory.
        if (state == null) throw new IllegalArgumentException("Параметр 'state' не может быть null.");
        if (in == null) throw new IllegalArgumentException("Параметр 'in' не может быть null.");
        // inlen selects a prefix of in. With a 100-byte array and inlen 40, only the first 40
        // bytes are hashed; inlen 0 adds nothing.
        if (inlen < 0 || inlen > in.length) throw new IllegalArgumentException("Параметр 'inlen' выходит за границы массива 'in'.");
        
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment stateSegment = state == null ? MemorySegment.NULL : arena.allocate(crypto_generichash_state.getStaticSize(), crypto_generichash_state.ALIGNMENT);
            if (state != null) {
                state.serialize(stateSegment, 0L, arena);
            }
            MemorySegment inSegment = in == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, in);
            // The state block must be the one serialized from this object, because native code
            // reads and updates its buffered bytes and counters in place.
            int result = (int) CRYPTO_GENERICHASH_UPDATE_HANDLE.invokeExact(stateSegment, inSegment, inlen);

            if (state != null) {
                // Stores the advanced state back, so the next update or final continues from it.
                // Two threads sharing one state object would interleave these copies.
                state.deserialize(stateSegment, 0L);
            }
            if (in != null) {
                MemorySegment.copy(inSegment, ValueLayout.JAVA_BYTE, 0L, in, 0, in.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода crypto_generichash_update", e);
        }
    }

    /**
     * Вызывает нативный метод crypto_generichash_final
     */
    public static int crypto_generichash_final(crypto_generichash_state state, byte[] out, long outlen) {
        // Finishes a hash started with crypto_generichash_init and continued by update. It writes
        // outlen bytes of digest into the start of out.
        if (state == null) throw new IllegalArgumentException("Параметр 'state' не может быть null.");
        if (out == null) throw new IllegalArgumentException("Параметр 'out' не может быть null.");
        // outlen may be smaller than out. For example, an out of 64 bytes with outlen 32 gets
        // bytes 0 to 31 filled and keeps the rest as they were after the copy-back.
        if (outlen < 0 || outlen > out.length) throw new IllegalArgumentException("Параметр 'outlen' выходит за границы массива 'out'.");
        
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment stateSegment = state == null ? MemorySegment.NULL : arena.allocate(crypto_generichash_state.getStaticSize(), crypto_generichash_state.ALIGNMENT);
            if (state != null) {
                state.serialize(stateSegment, 0L, arena);
            }
            MemorySegment outSegment = out == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, out);
            // The state is still copied in from the object, so final must see the state left by
            // the last update on this same object.
            int result = (int) CRYPTO_GENERICHASH_FINAL_HANDLE.invokeExact(stateSegment, outSegment, outlen);

            if (state != null) {
                state.deserialize(stateSegment, 0L);
            }
            if (out != null) {
                // The copy-back covers all of out, but only the first outlen bytes come from the
                // hash.
                MemorySegment.copy(outSegment, ValueLayout.JAVA_BYTE, 0L, out, 0, out.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода crypto_generichash_final", e);
        }
    }

    /**
     * Вызывает нативный метод crypto_auth_keygen
     */
    public static int crypto_auth_keygen(byte[] key) {
        // Fills a 32-byte key array through native code. The array is copied in, the native call
        // writes the key, and the copy-back replaces all 32 bytes.
        if (key == null) throw new IllegalArgumentException("Параметр 'key' не может быть null.");
        if (key != null && key.length != crypto_auth_KEYBYTES) throw new IllegalArgumentException("Параметр 'key' должен иметь размер crypto_auth_KEYBYTES.");
        
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment keySegment = key == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, key);
            // The C function returns void, so success is reported as 0.
            CRYPTO_AUTH_KEYGEN_HANDLE.invokeExact(keySegment);
            int result = 0;

            if (key != null) {
                MemorySegment.copy(keySegment, ValueLayout.JAVA_BYTE, 0L, key, 0, key.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода crypto_auth_keygen", e);
        }
    }

    /**
     * Вызывает нативный метод crypto_auth
     */
    public static int crypto_auth(byte[] out, byte[] in, byte[] k) {
        // Computes a 32-byte authentication tag over all of in with key k into out. out and k must
        // be exactly 32 bytes, because native code reads and writes fixed sizes through them.
        if (out == null) throw new IllegalArgumentException("Параметр 'out' не может быть null.");
        if (out != null && out.length != crypto_auth_BYTES) throw new IllegalArgumentException("Параметр 'out' должен иметь размер crypto_auth_BYTES.");
        if (in == null) throw new IllegalArgumentException("Параметр 'in' не может быть null.");
        if (k == null) throw new IllegalArgumentException("Параметр 'k' не может быть null.");
        if (k != null && k.length != crypto_auth_KEYBYTES) throw new IllegalArgumentException("Параметр 'k' должен иметь размер crypto_auth_KEYBYTES.");
        
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment outSegment = out == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, out);
            MemorySegment inSegment = in == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, in);
            MemorySegment kSegment = k == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, k);
            // in.length is the message length, so the whole array is authenticated, and the tag
            // lands in the native copy of out.
            int result = (int) CRYPTO_AUTH_HANDLE.invokeExact(outSegment, inSegment, (long) in.length, kSegment);

            // out receives the tag here, and in and k are copied back afterwards. out must
            // therefore not be the same array as in or k, or the later copy would replace the tag.
            if (out != null) {
                MemorySegment.copy(outSegment, ValueLayout.JAVA_BYTE, 0L, out, 0, out.length);
            }
            if (in != null) {
                MemorySegment.copy(inSegment, ValueLayout.JAVA_BYTE, 0L, in, 0, in.length);
            }
            if (k != null) {
                MemorySegment.copy(kSegment, ValueLayout.JAVA_BYTE, 0L, k, 0, k.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода crypto_auth", e);
        }
    }

    /**
     * Вызывает нативный метод crypto_auth_verify
     */
    public static int crypto_auth_verify(byte[] h, byte[] in, byte[] k) {
        // Checks a 32-byte tag h over all of in with key k. No output buffer is passed; the
        // verdict is in the int result.
        if (h == null) throw new IllegalArgumentException("Параметр 'h' не может быть null.");
        if (h != null && h.length != crypto_auth_BYTES) throw new IllegalArgumentException("Параметр 'h' должен иметь размер crypto_auth_BYTES.");
        if (in == null) throw new IllegalArgumentException("Параметр 'in' не может быть null.");
        if (k == null) throw new IllegalArgumentException("Параметр 'k' не может быть null.");
        if (k != null && k.length != crypto_auth_KEYBYTES) throw new IllegalArgumentException("Параметр 'k' должен иметь размер crypto_auth_KEYBYTES.");
        
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment hSegment = h == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, h);
            MemorySegment inSegment = in == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, in);
            MemorySegment kSegment = k == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, k);
            // Passing in.length means the tag must cover exactly the bytes of in. libsodium
            // returns 0 on a match and -1 otherwise.
            int result = (int) CRYPTO_AUTH_VERIFY_HANDLE.invokeExact(hSegment, inSegment, (long) in.length, kSegment);

            if (h != null) {
                MemorySegment.copy(hSegment, ValueLayout.JAVA_BYTE, 0L, h, 0, h.length);
            }
            if (in != null) {
                MemorySegment.copy(inSegment, ValueLayout.JAVA_BYTE, 0L, in, 0, in.length);
            }
            if (k != null) {
                MemorySegment.copy(kSegment, ValueLayout.JAVA_BYTE, 0L, k, 0, k.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода crypto_auth_verify", e);
        }
    }

    /**
     * Вызывает нативный метод sodium_bin2hex
     */
    public static byte[] sodium_bin2hex(byte[] hex, byte[] bin) {
        // Both arrays are copied into the arena before the call and back afterwards, hex first.
        // Whatever the native side leaves in the buffer for hex therefore reaches the caller's
        // array.
        if (hex == null) throw new IllegalArgumentException("Параметр 'hex' не может быть null.");
        if (bin == null) throw new IllegalArgumentException("Параметр 'bin' не может быть null.");
        
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment hexSegment = hex == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, hex);
            MemorySegment binSegment = bin == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, bin);
            // hex receives 2 * bin.length digits and a terminating NUL, so it needs
            // 2 * bin.length + 1 bytes. The C function returns its hex pointer, which is hex here.
            MemorySegment written = (MemorySegment) SODIUM_BIN2HEX_HANDLE.invokeExact(hexSegment, (long) hex.length, binSegment, (long) bin.length);
            byte[] result = written.equals(MemorySegment.NULL) ? null : hex;

            if (hex != null) {
                MemorySegment.copy(hexSegment, ValueLayout.JAVA_BYTE, 0L, hex, 0, hex.length);
            }
            if (bin != null) {
                MemorySegment.copy(binSegment, ValueLayout.JAVA_BYTE, 0L, bin, 0, bin.length);
            }

            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода sodium_bin2hex", e);
        }
    }

    /**
     * Вызывает нативный метод sodium_hex2bin
     */
    public static int sodium_hex2bin(byte[] bin, byte[] hex, long hex_len, String ignore, long[] bin_len, String hex_end) {
        // Decodes hex text into bin through native code. Every reference argument is required, and
        // the decoded length comes back through the first element of bin_len.
        if (bin == null) throw new IllegalArgumentException("Параметр 'bin' не может быть null.");
        if (hex == null) throw new IllegalArgumentException("Параметр 'hex' не может быть null.");
        if (ignore == null) throw new IllegalArgumentException("Параметр 'ignore' не может быть null.");
        if (bin_len == null) throw new IllegalArgumentException("Параметр 'bin_len' не может быть null.");
        if (hex_end == null) throw new IllegalArgumentException("Параметр 'hex_end' не может быть null.");
        // hex_len may cover only part of hex; for example, 10 of a 16-byte array decodes the first
        // 10 characters. Values outside 0 to hex.length are rejected.
        if (hex_len < 0 || hex_len > hex.length) throw new IllegalArgumentException("Параметр 'hex_len' выходит за границы массива 'hex'.");
        // Native code writes the decoded byte count into bin_len[0] through a pointer, so the
        // array needs at least one slot. A longer array is copied whole, but the first element is
        // the target.
        if (bin_len.length < 1) throw new IllegalArgumentException("Параметр 'bin_len' должен содержать хотя бы один элемент.");
        
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment binSegment = bin == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, bin);
            MemorySegment hexSegment = hex == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_BYTE, hex);
            // allocateFrom(String) stores ignore as a NUL-terminated UTF-8 C string. Its
            // characters are the ones native code skips between hex digits.
            MemorySegment ignoreSegment = ignore == null ? MemorySegment.NULL : arena.allocateFrom(ignore);
            // bin_len is copied in as JAVA_LONG values, and the address of that segment is handed
            // over as the length output pointer.
            MemorySegment binlenSegment = bin_len == null ? MemorySegment.NULL : arena.allocateFrom(ValueLayout.JAVA_LONG, bin_len);
            MemorySegment hexendSegment = hex_end == null ? MemorySegment.NULL : arena.allocate(ValueLayout.ADDRESS);
            // bin.length is passed as the output capacity, and hex_len, not hex.length, is passed
            // as the input length.
            int result = (int) SODIUM_HEX2BIN_HANDLE.invokeExact(binSegment, (long) bin.length, hexSegment, hex_len, ignoreSegment, binlenSegment, hexendSegment);

            if (bin != null) {
                MemorySegment.copy(binSegment, ValueLayout.JAVA_BYTE, 0L, bin, 0, bin.length);
            }
            if (hex != null) {
                MemorySegment.copy(hexSegment, ValueLayout.JAVA_BYTE, 0L, hex, 0, hex.length);
            }
            if (bin_len != null) {
                // Brings the native length output back into bin_len[0]. The copy covers the whole
                // array, matching the segment allocated from it.
                MemorySegment.copy(binlenSegment, ValueLayout.JAVA_LONG, 0L, bin_len, 0, bin_len.length);
            }

            // libsodium signals failure with -1. bin and bin_len are copied back either way, so
            // check the result before using them.
            return result;
        } catch (Throwable e) {
            throw new RuntimeException("Ошибка вызова нативного метода sodium_hex2bin", e);
        }
    }

}
