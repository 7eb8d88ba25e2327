package io.aether.utils;

/**
 * Reads and writes numbers in byte arrays.
 */
public final class DataUtils {
    private DataUtils() {
    }

    /**
     * Writes the 8 bytes of value at offset, lowest byte first.
     */
    public static void writeLongLE(byte[] data, int offset, long value) {
        for (int i = 0; i < 8; i++) {
            data[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    public static long readLongLE(byte[] data, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value |= (data[offset + i] & 0xFFL) << (8 * i);
        }
        return value;
    }
}
