/**
 * Kind 57: the ball boss's style-2 attack, a single strike of 100; the style is reset on exit like
 * its siblings ThrowState and ScrollTask.
 */
public final class GameStats extends StrikeState {

    public GameStats() {
        super(57, 2, 13, 100);
    }

    public final void stop() {
        BallState.setBallDefault(host.game);
    }
}
