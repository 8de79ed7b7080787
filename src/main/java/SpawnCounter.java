/**
 * Counts the launchers (type 981) that left the top of the screen; the world zeroes it at level start.
 */
public final class SpawnCounter {
    /**
     * Public and static, so any class can read or change it.
     */
    public static int count;
}
