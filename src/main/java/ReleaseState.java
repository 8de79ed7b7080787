public final class ReleaseState extends Task {

    public ReleaseState() {
        super(32, 2);
    }

    public final void start() {
    }

    public final void stop() {
        // Release runs only when a unit was thrown. The reference is always cleared afterwards.
        if (this.host.game.thrownUnit == null) return;
        if (this.host.game.thrownUnit.tryAction(13) == 0) {
            this.host.game.thrownUnit.setNeedsRedraw(true);
            this.host.game.thrownUnit.chooseFollowUp();
        }
        this.host.game.thrownUnit = null;
    }

    public final Task step() {
        return null;
    }
}
