/**
 * Firing state that hits the nearest target while the shot animation plays.
 */
public final class DashAttackState extends Task {
    private int phase;
    /** The attack box count of the previous frame. */
    private int lastBoxCount = 1;
    /**
     * Set on the first landed hit of a run, so both units' skip-frame counters are reset only once
     * per dash attack.
     */
    private boolean started = false;

    public DashAttackState() {
        super(34, 2);
    }

    @Override
    public final void start() {
        int animCode = host.game.dashAttackAnim();
        host.game.playAnim(animCode, false);
        host.game.newAttackId();
        lastBoxCount = 1;
        phase = 1;
        started = false;
        host.game.stopMotion();
    }

    @Override
    public final void stop() {
    }

    @Override
    public final Task step() {
        // Vertical speed is cleared on every step in both phases.
        host.game.clearVelocityY();
        switch (phase) {
            case 1:
                // A new attack id is taken whenever attack boxes reappear after a frame with none,
                // so each burst of boxes in the animation gets its own id.
                if (lastBoxCount == 0) {
                    if (host.game.frame.attackBoxCount > 0) {
                        host.game.newAttackId();
                    }
                }
                lastBoxCount = host.game.frame.attackBoxCount;
                // Forward speed is 10240 scaled by World.scaleVelocity, negated when facing is 0,
                // and reapplied on every phase 1 step.
                host.game.velX = World.scaleVelocity(10240);
                if (host.game.facing == 0) {
                    host.game.velX = -host.game.velX;
                }
                GameUnit victim;
                // If tryAction(23) is nonzero the hit lands with knockback 2 and 60 damage;
                // otherwise spawnHitEffect is called with its last flag false and no damage is
                // dealt.
                if ((victim = host.game.pickTargetAhead()) != null) {
                    int extra = 0;
                    victim.lastAttacker = host.game;
                    if (0 != victim.tryAction(23)) {
                        if (!started) {
                            started = true;
                            host.game.resetSkipFrames();
                            victim.resetSkipFrames();
                        }
                        host.game.spawnHitEffect(victim, true, true);
                        GameUnit.knockBack(victim, 2);
                        GameUnit.markHit(host.game, victim);
                        victim.takeHit(host.game, 60);
                        World.onUnitHit(victim);
                    } else {
                        host.game.spawnHitEffect(victim, true, false);
                    }
                }
                if (host.game.isAnimDone()) {
                    int endAnim = host.game.landAnim();
                    host.game.playAnim(endAnim, false);
                    host.game.clearVelocityY();
                    // The second player stops moving as the end animation starts; the first keeps
                    // its speed until it lands.
                    if (host.game.isSecondPlayer()) {
                        host.game.stopMotion();
                    }
                    phase = 2;
                    return null;
                }
                return null;
            case 2:
                // Horizontal motion is kept until the unit is on the ground; task 1 follows once
                // the land animation is done.
                if (host.game.isOnGround()) {
                    host.game.stopMotion();
                }
                if (host.game.isAnimDone()) {
                    return host.find(1);
                }
                return null;
            default:
                return null;
        }
    }
}
