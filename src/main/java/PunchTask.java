/**
 * Punch attack: start takes a new attack id and plays the punch animation. Each step until the
 * animation ends hits the unit ahead when its tryAction(22) returns non-zero. A hit knocks back
 * summoner types, deals 40 or 30, and sets the combo fuse to 2500. When the animation is done,
 * control returns to task 1.
 */
public final class PunchTask extends Task {
    private boolean engaged = false;

    public PunchTask() {
        super(2, 3);
    }

    public final void start() {
        super.host.game.newAttackId();
        int anim = super.host.game.punchAnim();
        super.host.game.playAnimRaw(anim, false);
        // Reset on every start: only the first successful hit of each use spawns the hit effect.
        engaged = false;
    }

    public final void stop() {
    }

    public final Task step() {
        // Checked before the hit test, so the step that finds the animation done deals no damage.
        if (super.host.game.isAnimDone()) {
            return super.host.find(1);
        }
        GameUnit target;
        if ((target = super.host.game.pickTargetAhead()) != null) {
            target.lastAttacker = super.host.game;
            // Zero means the target refused the hit, so none of the hit steps below run.
            if (0 != target.tryAction(22)) {
                if (!engaged) {
                    engaged = true;
                    super.host.game.spawnHitEffect(target, true, true);
                }
                if (target.isSummonerType()) {
                    GameUnit.knockBack(target, 1);
                }
                GameUnit.markHit(super.host.game, target);
                super.host.game.fuse = 2500;
                if (super.host.game.isFirstPlayer()) {
                    // The first player deals 40 per hit, the second 30.
                    target.takeHit(super.host.game, 40);
                } else {
                    target.takeHit(super.host.game, 30);
                }
                World.onUnitHit(target);
            }
        }
        // A non-null hitThisTick also resets the fuse, even on steps where this punch hit nothing.
        if (GameUnit.world.hitThisTick() != null) {
            super.host.game.fuse = 2500;
        }
        return null;
    }
}
