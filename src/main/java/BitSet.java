/**
 * A bit buffer: bytes 0-1 the capacity in bits, bytes 2-3 the set-bit count (both big-endian
 * shorts), then bit b at byte 4 + b/8, mask 1 << (b%8).
 */
public final class BitSet {

    // Bits at or past the capacity read as clear.
    public static boolean get(byte[] buf, int bit) {
        // The capacity is read unsigned from bytes 0-1.
        if (bit < 0 || bit >= ((buf[0] & 0xFF) << 8 | buf[1] & 0xFF)) {
            return false;
        }
        // Bit 10 is in byte 5, with mask 1 << 2 = 4.
        return (buf[4 + (bit >> 3)] & 1 << (bit & 7)) != 0;
    }

    // The stored count of bytes 2-3, not a count of the bits.
    public static int cardinality(byte[] buf) {
        return (buf[2] & 0xFF) << 8 | buf[3] & 0xFF;
    }
}
