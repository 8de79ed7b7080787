/**
 * Kind 40: the heavy holds the player it grabbed from its block (HeavyBlockState set target and anim 12)
 * and throws it when the animation ends, unless the player broke free.
 */
public final class HeavyThrowState extends Task {

    public HeavyThrowState() {
        super(40, 1);
    }

    public final void start() {
        host.game.stopMotion();
        // Held (6), the player's partner is its holder: breaking free (BreakFreeTask) strikes it.
        host.game.target.partner = host.game;
    }

    public final void stop() {
    }

    public final Task step() {
        if (host.game.isAnimDone()) {
            // The throw happens only if the target is still held (6). A player who broke free is
            // not thrown.
            if (host.game.target.getStateId() == 6) {
                host.game.heldUnit = host.game.target;
                host.game.throwCarried();
            }
            return host.find(1);
        }
        return null;
    }
}
