/**
 * Kind 66: a unit told to retreat walks off (GameUnit.update moves it while the request lasts), then
 * returns to task 1.
 */
public final class Game extends Task {

    public Game() {
        super(66, 0);
    }

    public final void start() {
        host.game.playIdleAnim();
    }

    public final void stop() {
    }

    public final Task step() {
        if (!host.game.isRetreatRequested()) {
            return host.find(1);
        }
        return null;
    }
}
