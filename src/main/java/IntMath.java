public final class IntMath {

    // base to the power exp, exp >= 0.
    public static int power(int base, int exp) {
        // A negative exp gives 1. Results past int range wrap, so power(2, 31) is negative.
        int r = 1;
        for (int i = 0; i < exp; i++) {
            r *= base;
        }
        return r;
    }
}
