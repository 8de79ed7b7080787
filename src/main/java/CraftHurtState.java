/**
 * Plays animation 7 once with vertical speed cleared, steering on each step until it ends, then
 * returns to task 1; stop makes the sprite visible again.
 */
public final class CraftHurtState extends Task {
    private int phase;

    public CraftHurtState() {
        super(9, 0);
    }

    public final void start() {
        host.game.playAnimRaw(7, false);
        host.game.clearVelocityY();
        phase = 1;
    }

    public final void stop() {
        host.game.frame.visible = true;
    }

    public final Task step() {
        switch (phase) {
            case 1:
                if (host.game.isAnimDone()) {
                    return host.find(1);
                }
                break;
        }
        host.game.handleLaneInput();
        return null;
    }
}
