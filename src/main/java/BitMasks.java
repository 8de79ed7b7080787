/**
 * Bit mask helpers for the menu item filters.
 */
public final class BitMasks {
    public static final int[] masks = new int[32];

    static {
        for (int i = 0; i < 32; i++) {
            masks[i] = 1 << i;
        }
    }

    /** The mask of the first n items. */
    public static int maskOf(int n) {
        // n should be 0 to 31. Shifts use n mod 32, so n = 32 gives 0, not all bits.
        return (1 << n) - 1;
    }

    /** Bit i is set when flags[i] is true. */
    public static int pack(boolean[] flags) {
        int mask = 0;
        // Flags past index 31 wrap onto low bits, because int shifts use i mod 32.
        for (int i = 0; i < flags.length; i++) {
            if (flags[i]) {
                mask |= 1 << i;
            }
        }
        return mask;
    }
}
