/**
 * Moves the unit by a fixed step each frame until its remaining distance is used up,
 * then starts spawning.
 */
public final class WalkInState extends Task {
    public WalkInState() {
        super(12, 0);
    }

    @Override
    public final void start() {
        host.game.playAnim(1, true);
    }

    @Override
    public final void stop() {
    }

    @Override
    public final Task step() {
        // Positions are fixed-point with 10 fractional bits, so 2048 is two units per frame.
        if (host.game.moveTarget > 0) {
            // worldY drops by the same amount as moveTarget.
            host.game.moveTarget -= 2048;
            host.game.worldY -= 2048;
        }
        // Undoing the overshoot: a moveTarget of -1024 after the step moves worldY back by 1024 and
        // stops exactly on target.
        if (host.game.moveTarget <= 0) {
            host.game.worldY -= host.game.moveTarget;
            host.game.moveTarget = 0;
            // This runs on every step while moveTarget stays at 0 or below, including when it
            // starts at 0.
            host.game.startSpawn();
        }
        return null;
    }
}
