public final class BitBufferWriter {

    // Writes v as a big-endian short at buf[off], buf[off+1].
    public static void writeShort(byte[] buf, int off, short v) {
        // Only the low 16 bits are written. 0x1234 gives 0x12 then 0x34.
        buf[off] = (byte) (v >> 8);
        buf[off + 1] = (byte) v;
    }
}
