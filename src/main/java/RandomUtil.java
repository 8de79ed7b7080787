public final class RandomUtil {
    /**
     * Returns a pseudo-random value from 0 to 99.
     */
    public static final int randomPercent() {
        // Adding the clock can overflow the int cast into a negative number; the remainder is then
        // negative and abs gives 0 to 99.
        return Math.abs((int) (MathUtil.random(0, Integer.MAX_VALUE) + System.currentTimeMillis()) % 100);
    }

    /**
     * Returns true or false based on whether a random percentage is even.
     */
    public static final boolean coinFlip() {
        int result = randomPercent();
        // Even results return true, so the bias is whatever the evenness of randomPercent gives.
        if ((result & 1) == 0) {
            return true;
        }
        return false;
    }
}
