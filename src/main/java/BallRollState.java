/**
 * Kind 57: the ball boss's style-2 attack, the roll. It rolls at the hero, steering into his lane,
 * strikes him once on contact (100) and rolls on past him or to the edge of the reachable part,
 * then back to where its first roll started. The hero's blows hurt it on the way (22 and 23 lead
 * to 9); a roll cut short by a blow goes on back home after the flinch, so the ball is not left
 * where it would pin the hero. On exit the style is reset like its siblings BallGroundStrikeState and
 * BallLungeState, and the ball faces right again, as it always does.
 */
public final class BallRollState extends Task {
    /**
     * 8192 is eight whole units per tick in 10-bit fixed point. It is also the distance at which
     * the ball snaps home.
     */
    private static final int ROLL_SPEED = 8192;
    private int home = -1;
    private boolean returning;
    private int ticks;
    private int lastX;

    public BallRollState() {
        super(57, 2);
    }

    public final void start() {
        GameUnit ball = host.game;
        // home is set by the first start and is kept for the life of this instance.
        if (home == -1) {
            home = ball.worldX;
        }
        ball.playAnim(13, true);
        ball.newAttackId();
        ticks = 0;
        // -1 keeps the first step from counting as a step with no headway.
        lastX = -1;
        if (returning) {
            ball.velX = home > ball.worldX ? ROLL_SPEED : -ROLL_SPEED;
        } else {
            ball.facing = GameUnit.world.player.worldX > ball.worldX ? 1 : 0;
            ball.velX = ball.facing == 1 ? ROLL_SPEED : -ROLL_SPEED;
        }
    }

    public final void stop() {
        host.game.stopMotion();
        host.game.facing = 1;
        BallBossAi.setBallDefault(host.game);
        if (host.currentId == 9) {
            // Hurt on the way: the roll home follows the flinch.
            returning = true;
            host.game.moveStyle = 2;
            host.game.actionPending = true;
        }
    }

    public final Task step() {
        GameUnit ball = host.game;
        GameUnit hero = GameUnit.world.player;
        // The roll ends after 80 ticks, or while the boss intro is not done. returning is always
        // cleared here, so the next start rolls at the hero.
        if (!GameUnit.world.bossIntroDone || ++ticks > 80) {
            returning = false;
            return host.find(1);
        }
        if (returning) {
            // Within one step of home the ball snaps there, so it cannot overshoot.
            if (Math.abs(home - ball.worldX) <= ROLL_SPEED) {
                ball.worldX = home;
                returning = false;
                return host.find(1);
            }
            return null;
        }
        int dy = hero.worldY - ball.worldY;
        // velY is ±2048 only when the hero is more than 2048 away in Y; otherwise it is 0.
        ball.velY = dy > 2048 ? 2048 : dy < -2048 ? -2048 : 0;
        GameUnit target = ball.findPlayerTarget();
        if (target != null) {
            target.lastAttacker = ball;
            if (target.tryAction(23) != 0) {
                GameUnit.knockBack(target, 1);
                target.takeHit(ball, 100);
                ball.spawnHitEffect(target, false, true);
            }
            // markHit runs for any target found, even one that refused action 23.
            GameUnit.markHit(ball, target);
        }
        // Past the hero, or held at the edge (no headway since the last step): back home.
        if (ball.worldX == lastX || (hero.worldX > ball.worldX) != (ball.velX > 0)) {
            returning = true;
            ball.velY = 0;
            ball.velX = home > ball.worldX ? ROLL_SPEED : -ROLL_SPEED;
        }
        lastX = ball.worldX;
        return null;
    }
}
