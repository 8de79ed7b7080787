/**
 * Kind 6 of an enemy: held by the player. It plays the held animation; the holder's actions
 * (17, 3, 13, 15) and hits move it on through the table.
 */
public final class HeldState extends Task {

    public HeldState() {
        super(6, 6);
    }

    public final void start() {
        host.game.stopMotion();
        host.game.playAnim(host.game.heldAnim(), false);
    }

    public final void stop() {
    }

    /**
     * Let go (37) once the holder holds this unit no longer, e.g. a throw cut short.
     */
    public final Task step() {
        GameUnit holder = host.game.partner;
        // Both heldUnit and thrownUnit count as holding, so moving the unit to thrownUnit for a
        // throw does not free it.
        if (holder != null && holder.heldUnit != host.game && holder.thrownUnit != host.game) {
            // Clearing partner here also keeps HeldHurtState from returning this unit to 6 later.
            host.game.partner = null;
            return host.find(37);
        }
        return null;
    }
}
