/**
 * Runs toward the farther end of the world's target range for 25 steps while drifting along Y in a
 * random direction, then plays animation 8 and returns to task 1 when it ends.
 */
public final class EvadeState extends Task {

    private int step;
    private int frames;
    private int facingRight;
    private int flip;

    public EvadeState() {
        super(60, 1);
    }

    public final void start() {
        host.game.playAnimRaw(7, true);
        step = 1;
        frames = 0;
        int px = host.game.worldX >> 10;
        // Example: targetX 100, range 200, px 250 gives left 150 and right 50, so facingRight is 0
        // and the unit runs toward decreasing x.
        int left = Math.abs(px - GameUnit.world.targetX);
        int right = Math.abs(px - (GameUnit.world.targetX + GameUnit.world.targetRange));
        if (left > right) facingRight = 0;
        else facingRight = 1;
        if (RandomUtil.coinFlip()) flip = 2;
        else flip = 3;
    }

    public final void stop() {
    }

    public final Task step() {
        switch (step) {
            case 1:
                if (frames < 25) {
                    if (facingRight == 1) {
                        host.game.velX = World.scaleVelocity(host.game.getRunSpeed());
                        host.game.facing = 1;
                    } else {
                        host.game.velX = -World.scaleVelocity(host.game.getRunSpeed());
                        host.game.facing = 0;
                    }
                    // flip 2 gives negative Y speed and 3 positive; coinFlip picks it once at
                    // start.
                    if (flip == 2) host.game.velY = -World.scaleVelocity(host.game.getLaneSpeed());
                    else host.game.velY = World.scaleVelocity(host.game.getLaneSpeed());
                    frames++;
                } else {
                    host.game.playAnimRaw(8, false);
                    step = 2;
                    host.game.stopMotion();
                }
                break;
            case 2:
                if (host.game.isAnimDone()) return host.find(1);
                break;
        }
        return null;
    }
}
