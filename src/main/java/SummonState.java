/**
 * Kind 47: the heavy calls minions at the end of its rage animation.
 */
public final class SummonState extends Task {

    public SummonState() {
        super(47, 3);
    }

    public final void start() {
        host.game.stopMotion();
        host.game.playAnim(host.game.rageAnim(), false);
    }

    public final void stop() {
    }

    public final Task step() {
        // Minions spawn once, on the step the rage animation ends, and the state then hands over
        // to task 1.
        if (host.game.isAnimDone()) {
            host.game.spawnMinion();
            return host.find(1);
        }
        return null;
    }
}
