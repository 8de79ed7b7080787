/**
 * An enemy's single strike: plays one animation and hits the player in reach once with action 23,
 * then returns to task 1. Used for the thug's second attack (67); CaptainLightStrikeState is the captain's.
 */
public class StrikeState extends Task {
    private int anim;
    private int damage;

    public StrikeState(int kind, int capacity, int anim, int damage) {
        super(kind, capacity);
        this.anim = anim;
        this.damage = damage;
    }

    public final void start() {
        host.game.stopMotion();
        host.game.playAnim(anim, false);
        host.game.newAttackId();
    }

    public void stop() {
    }

    public final Task step() {
        // The end of the animation returns to task 1 before any hit is tried on that step.
        if (host.game.isAnimDone()) {
            return host.find(1);
        }
        GameUnit target = host.game.findPlayerTarget();
        if (target == null) {
            // With no player in reach, the state keeps running.
            return null;
        }
        target.lastAttacker = host.game;
        // Facing, knock-back, damage and the hit mark apply only when action 23 returns nonzero.
        if (target.tryAction(23) != 0) {
            target.face(host.game);
            GameUnit.knockBack(target, 1);
            target.takeHit(host.game, damage);
            host.game.spawnHitEffect(target, false, true);
            GameUnit.markHit(host.game, target);
        }
        return null;
    }
}
