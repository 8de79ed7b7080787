// Combo finisher task
public final class FinisherTask extends Task
{
    private boolean landed = false;
    /**
     * Counts pushes given to the first player, at most 3 per run; only the first player resets it
     * at start.
     */
    private int pushes = 0;

    public FinisherTask()
    {
        super(28, 1);
    }

    public final void start()
    {
        GameUnit.world.setCooldown(50);
        int anim = host.game.finisherAnim();
        host.game.playAnim(anim, false);
        host.game.newAttackId();
        // landed records whether any target was hit this run. stop uses it to decide whether an
        // enemy's comboCount is cleared.
        landed = false;
        if (host.game.isFirstPlayer())
            pushes = 0;
    }

    public final void stop()
    {
        // The first player always loses its combo count; the second player keeps it only if the
        // finisher landed a hit.
        if (host.game.isFirstPlayer())
        {
            host.game.comboCount = 0;
            return;
        }
        if (host.game.isSecondPlayer() && !landed)
            host.game.comboCount = 0;
    }

    public final Task step()
    {
        host.game.stopMotion();
        if (host.game.isAnimDone())
            return host.find(1);
        if (host.game.isFirstPlayer())
        {
            SpriteRenderer renderer = host.game.frame.anim;
            // Once the animation is past frame 0, the first player is pushed by 2 on each step,
            // for at most three steps.
            if (renderer.frameIndex > 0 && pushes < 3)
            {
                pushes++;
                GameUnit.push(host.game, 2);
            }
        }
        GameUnit target;
        // Walks the targets ahead through nextInList, so one step can hit several units.
        for (target = host.game.pickTargetAhead(); target != null; target = target.nextInList)
        {
            target.lastAttacker = host.game;
            int action = 22;
            // The first player uses action 23 with knockback 4 and 60 damage; any other host uses
            // 22 and deals 40.
            if (host.game.isFirstPlayer())
                action = 23;
            if (target.tryAction(action) != 0)
            {
                // Only the first landed hit spawns the hit effect and stops the host's motion.
                if (!landed)
                {
                    landed = true;
                    host.game.spawnHitEffect(target, true, true);
                    host.game.stopMotion();
                }
                if (action == 23)
                    GameUnit.knockBack(target, 4);
                if (target.isSummonerType())
                    GameUnit.knockBack(target, 1);
                GameUnit.markHit(host.game, target);
                if (host.game.isFirstPlayer())
                    target.takeHit(host.game, 60);
                else
                    target.takeHit(host.game, 40);
                host.game.fuse = 2500;
                World.onUnitHit(target);
            }
        }
        return null;
    }
}
