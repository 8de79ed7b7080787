/**
 * Kind 66: a unit that gets up hurt (KnockdownState) retreats: it asks for it, GameUnit.update walks
 * it off while the request lasts (until it has left the view), then it returns to task 1.
 */
public final class RetreatState extends Task {

    public RetreatState() {
        super(66, 0);
    }

    public final void start() {
        host.game.playWalk();
        host.game.requestRetreat();
    }

    public final void stop() {
    }

    public final Task step() {
        // Only the cleared request ends this task; step has no timeout.
        if (!host.game.isRetreatRequested()) {
            return host.find(1);
        }
        return null;
    }
}
