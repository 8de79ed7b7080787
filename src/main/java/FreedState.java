/**
 * Kind 37 of an enemy: released from a hold or broken free. Plays the release animation, then
 * returns to task 1.
 */
public final class FreedState extends Task {

    public FreedState() {
        super(37, 3);
    }

    public final void start() {
        // Motion stops first, so the release anim plays in place.
        host.game.stopMotion();
        host.game.playAnim(GameUnit.releaseAnim(host.game), false);
    }

    public final void stop() {
    }

    public final Task step() {
        if (host.game.isAnimDone()) {
            return host.find(1);
        }
        return null;
    }
}
