/**
 * Releases the grabbed unit when the task stops. If tryAction(13) returns 0, the unit regains
 * gravity and maybeReact() runs; grabbed is cleared either way, and step() returns null.
 */
public final class ReleaseState extends Task {

    public ReleaseState() {
        super(32, 2);
    }

    public final void start() {
    }

    public final void stop() {
        if (this.host.game.grabbed == null) return;
        if (this.host.game.grabbed.tryAction(13) == 0) {
            this.host.game.grabbed.setGravityEnabled(true);
            this.host.game.grabbed.maybeReact();
        }
        this.host.game.grabbed = null;
    }

    public final Task step() {
        return null;
    }
}
