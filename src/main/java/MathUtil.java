import java.util.Random;

/**
 * Sleep and random helpers. Random bounds are inclusive and the span is computed in long, so
 * random(0, Integer.MAX_VALUE) cannot overflow.
 */
public final class MathUtil {

    private static Random rng = new Random();

    public static void sleep(long ms) {
        try {
            // An interrupt is ignored, so the sleep can end early without notice.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static int random(int lo, int hi) {
        long span = (long) hi - lo + 1;
        // Masking the sign bit keeps the operand non-negative, so the remainder lies in 0..span-1;
        // random(3, 5) gives 3, 4 or 5.
        return (int) (lo + (rng.nextLong() & Long.MAX_VALUE) % span);
    }

    /**
     * Searches the ascending a[lo+1..hi] (lo exclusive, hi inclusive); returns the index of key,
     * or a negative value when it is absent.
     */
    public static int binarySearch(int[] a, int key, int lo, int hi) {
        int low = lo + 1;
        while (low <= hi) {
            int mid = (low + hi) >>> 1;
            if (a[mid] < key) {
                low = mid + 1;
            } else if (a[mid] > key) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        // The result is -(insertion point + 1); a key that belongs at index 4 gives -5.
        return -(low + 1);
    }
}
