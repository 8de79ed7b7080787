/**
 * Like PunchTask but stronger, at 60 or 40, and stop() resets comboCount only when nothing was
 * hit and no pending event showed up.
 */
public final class KickTask extends Task {
    private boolean landed = false;
    private boolean failed = false;

    public KickTask() {
        super(27, 1);
    }

    /**
     * Both flags are cleared on every use, so the hit effect and the combo reset in stop() depend
     * only on this kick.
     */
    public final void start() {
        GameUnit.world.setCooldown(50);
        int anim = super.host.game.kickAnim();
        super.host.game.playAnim(anim, false);
        super.host.game.newAttackId();
        this.landed = false;
        this.failed = false;
    }

    public final void stop() {
        if (!this.landed && !this.failed) {
            super.host.game.comboCount = 0;
        }
    }

    public final Task step() {
        super.host.game.stopMotion();
        if (super.host.game.isAnimDone()) {
            return super.host.find(1);
        }
        if (super.host.game.isSecondPlayer()) {
            SpriteState spriteFrame = super.host.game.frame;
            // If the frame has no second marker box, the target is chosen again and landed
            // cleared, so the first later hit calls spawnHitEffect again.
            if (spriteFrame.attackBoxCount == 0) {
                super.host.game.newAttackId();
                this.landed = false;
            }
        }
        GameUnit target = super.host.game.pickTargetAhead();
        if (target != null) {
            target.lastAttacker = super.host.game;
            // A non-zero result means the target accepted the hit; on zero there is no damage,
            // effect or fuse refresh.
            if (0 != target.tryAction(22)) {
                if (!this.landed) {
                    this.landed = true;
                    super.host.game.spawnHitEffect(target, true, true);
                }
                if (target.isSummonerType()) {
                    GameUnit.knockBack(target, 1);
                }
                GameUnit.markHit(super.host.game, target);
                if (super.host.game.isFirstPlayer()) {
                    target.takeHit(super.host.game, 60);
                } else {
                    target.takeHit(super.host.game, 40);
                }
                // PlayerIdle resets comboCount once fuse drops to 0 or below, so each landed kick
                // keeps the chain alive.
                super.host.game.fuse = 2500;
                World.onUnitHit(target);
                this.landed = true;
            }
        }
        // Once set, failed stays true for the rest of this use.
        if (GameUnit.world.hitThisTick() != null) {
            this.failed = true;
        }
        return null;
    }
}
