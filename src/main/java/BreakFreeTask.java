// Breaking free from the heavy: a charge (first player) or a blow to the holder (second)
public final class BreakFreeTask extends Task
{
    private boolean hitLanded;

    public BreakFreeTask()
    {
        super(37, 1);
    }

    @Override
    public final void start()
    {
        host.game.setGravityEnabled(true);
        int anim = 34;
        // The second player plays its own sequence (39, then 40) that step follows, and knocks down
        // its partner, the heavy that held it (HeavyThrowState).
        if (host.game.isSecondPlayer())
            anim = 39;
        host.game.playAnim(anim, false);
        host.game.stopMotion();
        int speed = host.game.getRunSpeed();
        // Run speed is tripled and negated when facing is 1: a run speed of 2048 gives velX -6144.
        speed *= 3;
        if (host.game.facing == 1)
            speed = -speed;
        host.game.velX = speed;
        // Each start takes a fresh attack id and clears hitLanded, so the first accepted hit of
        // this break-free gets its effect.
        host.game.newAttackId();
        hitLanded = false;
    }

    @Override
    public final void stop()
    {
    }

    @Override
    public final Task step()
    {
        if (host.game.isSecondPlayer())
        {
            // The second player is driven by its animation id: the end of anim 39 triggers the
            // blow to the partner, and the end of anim 40 returns to task 1.
            if (host.game.frame.anim.animId == 39)
            {
                if (host.game.isAnimDone())
                {
                    host.game.playAnimRaw(40, false);
                    host.game.stopMotion();
                    host.game.velX = 0;
                    // The partner is credited the hit, knocked back by 4 and sent to state 10;
                    // this runs once, because anim 40 replaces 39 on the same tick.
                    host.game.partner.lastAttacker = host.game;
                    GameUnit.knockBack(host.game.partner, 4);
                    host.game.partner.changeState(10);
                }
            }
            else if (host.game.frame.anim.animId == 40 && host.game.isAnimDone())
            {
                host.game.stopMotion();
                return host.find(1);
            }
        }
        else
        {
            // The first player stops when grounded and leaves for task 1 only when it is both
            // grounded and its animation has finished.
            if (host.game.isOnGround())
                host.game.stopMotion();
            if (host.game.isOnGround() && host.game.isAnimDone())
                return host.find(1);
            GameUnit target;
            if ((target = host.game.pickTargetAhead()) != null)
            {
                target.lastAttacker = host.game;
                if (target.tryAction(23) != 0)
                {
                    // The hit effect with its third flag true, and the charger's own skip-frame
                    // reset, happen on the first accepted hit only; knockback, markHit and the 50
                    // damage repeat for every accepted hit.
                    if (!hitLanded)
                    {
                        hitLanded = true;
                        host.game.spawnHitEffect(target, true, true);
                        host.game.resetSkipFrames();
                    }
                    target.resetSkipFrames();
                    GameUnit.knockBack(target, 1);
                    GameUnit.markHit(host.game, target);
                    target.takeHit(host.game, 50);
                    World.onUnitHit(target);
                }
                else
                    host.game.spawnHitEffect(target, true, false);
            }
        }
        return null;
    }
}
