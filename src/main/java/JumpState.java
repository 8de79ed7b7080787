/**
 * Kind 7: the player's jump. Fire in the air attacks (52); landing returns to task 1.
 */
public final class JumpState extends Task {
    private boolean falling;

    public JumpState() {
        super(7, 0);
    }

    public final void start() {
        // It starts slightly off the ground with an upward, that is negative, vertical speed
        // scaled for the world.
        host.game.depth = -10;
        host.game.velZ = -World.scaleVelocity(12288);
        host.game.playAnim(host.game.jumpAnim(), false);
        falling = false;
    }

    public final void stop() {
    }

    public final Task step() {
        if (host.game.isOnGround()) {
            return host.find(1);
        }
        // velZ reaching zero or more marks the top of the arc, and the fall animation starts only
        // once per jump.
        if (!falling && host.game.velZ >= 0) {
            falling = true;
            host.game.playAnim(host.game.fallAnim(), false);
        }
        // Landing is tested first, so fire on the landing step does not attack.
        if (SoftKeys.isHeld(16)) {
            return host.find(52);
        }
        return null;
    }
}
