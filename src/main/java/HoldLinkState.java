/**
 * Serves as the hold tasks' shared companion (kind 31): entering links the held unit to its holder
 * as partner, separates the two and registers it; leaving, if a unit is still held, restores its
 * gravity, unlinks it, sends it to kind 13, resets the combo and sets a 30-step grab cooldown.
 */
public final class HoldLinkState extends Task {

    public HoldLinkState() {
        super(31, 3);
    }

    public final void start() {
        this.host.game.comboStep = 1;
        this.host.game.stopMotion();
        this.host.game.heldUnit.partner = this.host.game;
        this.host.game.separate(this.host.game, this.host.game.heldUnit);
        GameUnit.clearKeys();
        World.registerUnit(this.host.game.heldUnit);
    }

    public final void stop() {
        if (this.host.game.heldUnit == null) return;
        this.host.game.heldUnit.setGravityEnabled(true);
        this.host.game.heldUnit.partner = null;
        this.host.game.heldUnit.changeState(13);
        this.host.game.heldUnit = null;
        this.host.game.comboStep = 1;
        this.host.game.grabCooldown = 30;
    }

    public final Task step() {
        return null;
    }
}
