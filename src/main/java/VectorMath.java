/**
 * Helpers on int[2] vectors with 10 fraction bits.
 */
public final class VectorMath {
    public static void subtract(int[] out, int[] a, int[] b) {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
    }

    /**
     * Length 1024 (1.0); a zero vector gives 0,0.
     */
    public static void normalize(int[] out, int[] in) {
        long x = in[0];
        long y = in[1];
        // Squares are taken in long to avoid int overflow; an input of (3072, 4096) gives len 5120
        // and an output of (614, 819).
        int len = (int) Math.sqrt(x * x + y * y);
        if (len == 0) {
            out[0] = 0;
            out[1] = 0;
            return;
        }
        out[0] = (int) ((x << 10) / len);
        out[1] = (int) ((y << 10) / len);
    }

    public static void scale(int[] out, int[] in, int s) {
        // The product is taken in long, then >> 10 drops the fraction bits of s: s = 512 halves
        // the vector.
        out[0] = (int) ((long) in[0] * s >> 10);
        out[1] = (int) ((long) in[1] * s >> 10);
    }
}
