/**
 * Runs kind 36, a held unit taking a blow: it plays its held animation and halts once on the
 * ground, then returns to held (6) while a partner still holds it, or to task 1.
 */
public final class HeldHurtState extends Task {
    public HeldHurtState() {
        super(36, 1);
    }

    public final void start() {
        int anim = host.game.heldAnim();
        host.game.playAnim(anim, false);
        GameUnit.world.resetRespawn();
    }

    public final void stop() {
    }

    public final Task step() {
        if (host.game.isOnGround()) {
            host.game.stopMotion();
        }
        if (host.game.isAnimDone()) {
            if (host.game.partner == null) {
                return host.find(1);
            }
            return host.find(6);
        }
        return null;
    }
}
