// The second player's rush from the hold: it slams the held unit
public final class HoldRushTask extends Task
{
    private int state;

    public HoldRushTask()
    {
        super(53, 1);
    }

    @Override
    public final void start()
    {
        // Anims 24, 25 and 26 run in turn, each waiting for the previous one to end.
        host.game.playAnim(24, false);
        state = 1;
    }

    @Override
    public final void stop()
    {
    }

    @Override
    public final Task step()
    {
        switch (state)
        {
        case 1:
            if (host.game.isAnimDone())
            {
                host.game.playAnim(25, false);
                state = 2;
                // Moves the unit to the midpoint between itself and the held unit, then pushes
                // it at a fixed speed in the direction it faces.
                int midX = host.game.worldX;
                midX += host.game.heldUnit.worldX;
                // For example, with this unit at 1000 and the held unit at 3000, this unit moves
                // to 2000.
                midX /= 2;
                host.game.worldX = midX;
                host.game.velX = 5120;
                // Facing 0 negates the speed, so the rush runs toward decreasing worldX.
                if (host.game.facing == 0)
                    host.game.velX = -host.game.velX;
            }
            break;
        case 2:
            if (host.game.isAnimDone())
            {
                // Damage is applied only if the held unit accepts action 23. heldUnit is cleared
                // after this, so state 3 must not use it.
                if (host.game.heldUnit.tryAction(23) != 0)
                {
                    host.game.heldUnit.lastAttacker = host.game;
                    GameUnit.knockBack(host.game.heldUnit, 9);
                    host.game.heldUnit.takeHit(host.game, 50);
                }
                host.game.playAnim(26, false);
                state = 3;
                // Motion stops at the impact whether or not the hit landed.
                host.game.stopMotion();
                host.game.heldUnit = null;
            }
            break;
        case 3:
            if (host.game.isAnimDone())
            {
                return host.find(1);
            }
            break;
        }
        return null;
    }
}
