/**
 * Hurt flinch (kind 9) of any unit: plays the hurt animation in place, then returns to task 1. The
 * constructor argument is the capacity of the transition table.
 */
public final class HurtState extends Task {

    /**
     * The players pass 0, so all their actions fall back on the hit table.
     */
    public HurtState(int capacity) {
        super(9, capacity);
    }

    public final void start() {
        host.game.stopMotion();
        host.game.playAnim(host.game.knockdownAnim(), false);
    }

    public final void stop() {
        // The hit mask stays set for the whole flinch and is cleared only on exit.
        host.game.clearHitMask();
    }

    public final Task step() {
        if (host.game.isAnimDone()) {
            return host.find(1);
        }
        return null;
    }
}
