// Pathfind and strike task
public final class PathTask extends Task
{
    /**
     * Counts steps since start; past 100 the task hands off whatever its phase.
     */
    private int timer;
    /**
     * 1 while moving into line with the player, 2 while the attack animation plays.
     */
    private int phase = 0;
    /**
     * attackBoxCount of the previous step, so a new strike is seen only when it rises from zero.
     */
    private int lastBoxCount = 0;
    /**
     * Strikes begun in phase 2; it picks the damage and, at 3, the action.
     */
    private int cycles;
    private int damage;

    public PathTask()
    {
        super(45, 4);
    }

    @Override
    public final void start()
    {
        host.game.clearStuckDirection();
        MobBehavior.syncTargetToPlayer(host.game);
        // Every run restarts at phase 1 with a fresh timer and strike count.
        phase = 1;
        timer = 0;
        lastBoxCount = 0;
        cycles = 0;
        damage = 40;
    }

    @Override
    public final void stop()
    {
        MobBehavior.startWander(host.game);
    }

    @Override
    public final Task step()
    {
        // Pre-increment: the 101st step returns host.find(1) in either phase.
        if (++timer > 100)
        {
            return host.find(1);
        }
        switch (phase)
        {
        case 1:
            MobBehavior.updateOrientation(host.game);
            // aiKeys holds the input flags for this step and is cleared once read. Bits 64 and
            // 32 steer x, and bits 256 and 128 steer y.
            int flags = host.game.aiKeys;
            host.game.aiKeys = 0;
            if (GameUnit.hasFlag(flags, 64))
            {
                host.game.velX = -World.scaleVelocity(host.game.getRunSpeed());
                host.game.playWalk();
            }
            else if (GameUnit.hasFlag(flags, 32))
            {
                host.game.velX = World.scaleVelocity(host.game.getRunSpeed());
                host.game.playWalk();
            }
            else if (host.game.isOnGround())
            {
                // Without input, x velocity is cleared only on the ground; in the air it is kept.
                host.game.clearVelocityX();
            }
            host.game.face(GameUnit.world.player);
            if (GameUnit.hasFlag(flags, 256))
            {
                host.game.velY = -World.scaleVelocity(host.game.getLaneSpeed());
                host.game.playWalk();
            }
            else if (GameUnit.hasFlag(flags, 128))
            {
                host.game.velY = World.scaleVelocity(host.game.getLaneSpeed());
                host.game.playWalk();
            }
            else if (host.game.isOnGround())
            {
                host.game.clearVelocityY();
            }
            boolean aligned = MobBehavior.isAligned(host.game);
            // Once aligned, the unit stops and animation 2 starts; later steps run phase 2.
            if (aligned)
            {
                phase = 2;
                host.game.playAnim(2, false);
                host.game.stopMotion();
            }
            break;
        case 2:
            if (host.game.isAnimDone())
            {
                return host.find(1);
            }
            SpriteState frameState = host.game.frame;
            int trigger = frameState.attackBoxCount;
            // Each rising edge starts a strike with a new attack id. cycles is raised before the
            // checks, so strikes one, two and three deal 50, 60 and 60; later strikes keep 60.
            if (lastBoxCount == 0 && trigger != 0)
            {
                host.game.newAttackId();
                cycles++;
                if (cycles == 0)
                {
                    damage = 40;
                }
                else if (cycles == 1)
                {
                    damage = 50;
                }
                else if (cycles == 2)
                {
                    damage = 60;
                }
            }
            lastBoxCount = trigger;
            GameUnit target;
            // Runs on every phase 2 step while findPlayerTarget returns a target; the hit lands
            // only if tryAction returns nonzero.
            if ((target = host.game.findPlayerTarget()) != null)
            {
                target.lastAttacker = host.game;
                int action = 22;
                // Only the third strike uses action 23, which also knocks the target back by 8.
                if (cycles == 3)
                    action = 23;
                if (target.tryAction(action) != 0)
                {
                    target.face(host.game);
                    if (action == 23)
                    {
                        GameUnit.knockBack(target, 8);
                    }
                    target.takeHit(host.game, damage);
                    host.game.spawnHitEffect(GameUnit.world.player, false, true);
                    GameUnit.markHit(host.game, target);
                }
            }
            break;
        }
        // Null is returned while neither the time-out nor the animation end has handed off.
        return null;
    }
}
