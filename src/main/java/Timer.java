/**
 * Keeps one countdown in slot 0 of the arrays. start arms it and tick subtracts from it.
 */
public final class Timer {

    private static boolean[] running = new boolean[5];
    private static int[] remaining = new int[5];
    private static int[] reload = new int[5];

    public static boolean isRunning() {
        return running[0];
    }

    public static void start(int time) {
        reload[0] = 0;
        remaining[0] = time;
        running[0] = true;
    }

    /**
     * Because start sets reload to 0, expiry stops the timer: start(10), then three tick(_, 4)
     * calls leave 6, 2, then -2, and the last one returns true.
     */
    public static boolean tick(int slot, int amount) {
        boolean expired = false;
        if (running[0]) {
            remaining[0] -= amount;
            if (remaining[0] <= 0) {
                if (reload[0] > 0) remaining[0] += reload[0];
                else running[0] = false;
                expired = true;
            }
        }
        return expired;
    }
}
