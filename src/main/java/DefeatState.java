/**
 * Kind 15: defeat of the heavy, the captain and the chooser. Once landed and the death animation
 * has played, the unit is removed.
 */
public final class DefeatState extends Task {

    public DefeatState() {
        super(15, 0);
    }

    public final void start() {
        host.game.playAnim(host.game.getDeathAnimation(), false);
    }

    public final void stop() {
    }

    public final Task step() {
        // Nothing happens until the unit lands. If the animation ends in the air, removal waits
        // for landing.
        if (host.game.isOnGround()) {
            host.game.stopMotion();
            if (host.game.isAnimDone()) {
                host.game.remove();
            }
        }
        return null;
    }
}
