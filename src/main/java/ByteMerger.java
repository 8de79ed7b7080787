public final class ByteMerger {

    // XORs block into data, repeating block; applying it twice restores data.
    public static void merge(byte[] data, byte[] block) {
        // An empty block leaves data unchanged and avoids a modulo by zero.
        if (block.length == 0) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] ^= block[i % block.length];
        }
    }
}
