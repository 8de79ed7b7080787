/**
 * Loops animation 0 and steers each step; input 16 switches to task 42 once the meter is full and
 * specials are not locked.
 */
public final class CraftSteerState extends Task {
    public CraftSteerState() {
        super(1, 1);
    }

    public final void start() {
        host.game.playAnim(0, true);
    }

    public final void stop() {
    }

    public final Task step() {
        host.game.handleLaneInput();
        if (SoftKeys.isActive(16) && !Effects.specialLocked && Effects.isMeterFull()) {
            return host.find(42);
        }
        return null;
    }
}
