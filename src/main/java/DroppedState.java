/**
 * Kind 11 of an enemy: dropped or thrown from overhead. It falls and is knocked down (10) on
 * landing.
 */
public final class DroppedState extends Task {

    public DroppedState() {
        super(11, 0);
    }

    public final void start() {
        // Gravity is turned on at entry, and stop leaves it as it is.
        host.game.setGravityEnabled(true);
    }

    public final void stop() {
    }

    public final Task step() {
        // The state lasts until the unit is on the ground.
        if (host.game.isOnGround()) {
            return host.find(10);
        }
        return null;
    }
}
