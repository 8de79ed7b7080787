/**
 * Task for id 31. On stop, it drops the held unit and starts a 30-tick timer.
 */
public final class RespawnState extends Task {

    public RespawnState() {
        super(31, 3);
    }

    public final void start() {
        this.host.game.phase = 1;
        this.host.game.resetState();
        // The link is two-way. stop() clears partner before dropping heldUnit.
        this.host.game.heldUnit.partner = this.host.game;
        this.host.game.attach(this.host.game, this.host.game.heldUnit);
        GameUnit.clearInputState();
        MathUtil2.registerUnit(this.host.game.heldUnit);
    }

    public final void stop() {
        // stop() may run with no held unit. In that case it does nothing.
        if (this.host.game.heldUnit == null) return;
        this.host.game.heldUnit.setNeedsRedraw(true);
        this.host.game.heldUnit.partner = null;
        this.host.game.heldUnit.setAnimCode(13);
        this.host.game.heldUnit = null;
        this.host.game.phase = 1;
        this.host.game.timer = 30;
    }

    public final Task step() {
        return null;
    }
}
