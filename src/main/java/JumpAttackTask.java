/**
 * Jump attack: unlike PunchTask it hits every unit in the list from pickTargetAhead, not only the
 * first.
 */
public final class JumpAttackTask extends Task {
    private int hits = 0;
    /**
     * Whether this use has hit anything yet; start resets it, so the hit effect and the stop in
     * motion come once per jump attack.
     */
    private boolean landed = false;

    public JumpAttackTask() {
        super(52, 1);
    }

    public final void start() {
        GameUnit.world.setCooldown(50);
        super.host.game.playAnim(15, false);
        super.host.game.newAttackId();
        this.landed = false;
    }

    public final void stop() {
        // The combo count does not carry over a jump attack.
        super.host.game.comboCount = 0;
    }

    public final Task step() {
        // The animation end is tested first, so no blow lands on the last step.
        if (super.host.game.isAnimDone()) {
            return super.host.find(1);
        }
        SpriteRenderer renderer = super.host.game.frame.anim;
        int frame = renderer.frameIndex;
        if (frame > 0 && this.hits < 3) {
            this.hits++;
        }
        // pickTargetAhead gives a list linked through nextInList; each unit in it that accepts
        // action 23 takes knockback 4 and 60 damage, so one step can strike several, and the scan
        // runs again on every step of the animation.
        GameUnit target = super.host.game.pickTargetAhead();
        while (target != null) {
            target.lastAttacker = super.host.game;
            if (0 != target.tryAction(23)) {
                if (!this.landed) {
                    this.landed = true;
                    super.host.game.spawnHitEffect(target, true, true);
                    // Motion stops only on the first successful hit of each use.
                    super.host.game.stopMotion();
                }
                GameUnit.knockBack(target, 4);
                GameUnit.markHit(super.host.game, target);
                target.takeHit(super.host.game, 60);
                super.host.game.fuse = 2500;
                World.onUnitHit(target);
            }
            target = target.nextInList;
        }
        return null;
    }
}
