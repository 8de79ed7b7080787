/**
 * Idle task for lane units. Each step runs EnemyAi and consumes the aiKeys bits. Bit 256 moves by
 * -4096 in Y and bit 128 by +4096, each only when staysInLane allows it. Bit 16 picks the next
 * task: a drone takes task 2 on a coin flip, and other units choose by level.
 */
public final class LaneIdleState extends Task {

    public LaneIdleState() {
        super(1, 1);
    }

    public final void start() {
        host.game.playAnim(1, true);
    }

    public final void stop() {
        EnemyAi.wander(host.game);
    }

    public final Task step() {
        EnemyAi.runState(host.game);
        int triggers = host.game.aiKeys;
        // Cleared right after reading, so each set of triggers acts on one step only.
        host.game.aiKeys = 0;
        if (GameUnit.hasFlag(triggers, 256)) {
            if (host.game.staysInLane(-4096)) host.game.velY = -4096;
            else host.game.clearVelocityY();
        } else if (GameUnit.hasFlag(triggers, 128)) {
            if (host.game.staysInLane(4096)) host.game.velY = 4096;
            else host.game.clearVelocityY();
        } else {
            host.game.clearVelocityY();
        }
        if (GameUnit.hasFlag(triggers, 16)) {
            if (host.game.isDrone()) {
                if (RandomUtil.coinFlip()) return host.find(2);
                EnemyAi.wander(host.game);
            } else {
                // For levels other than 5, 6 and 7, no task is chosen and the unit stays idle.
                switch (host.game.level) {
                    case 5:
                        // At level 5 both branches lead to task 44.
                        if (host.game.isMechBoss()) return host.find(44);
                        return host.find(44);
                    case 6:
                        // At levels 6 and 7, a unit for which isMechBoss is true goes to task 55
                        // through nextAfterIdle.
                        if (host.game.isMechBoss()) return nextAfterIdle();
                        return host.find(50);
                    case 7:
                        if (host.game.isMechBoss()) return nextAfterIdle();
                        return host.find(51);
                }
            }
        }
        return null;
    }

    private Task nextAfterIdle() {
        return host.find(55);
    }
}
