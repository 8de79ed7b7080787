/**
 * Holds only static state and has no instance members.
 */
public final class Session {
    /** Set when the game is paused; the gameplay screen reads and clears it. */
    public static boolean interrupted;
}
