/**
 * Spawns four particles on entry, each one faster than the one before.
 */
public final class ExplosionState extends Task {

    public ExplosionState() {
        super(22, 1);
    }

    @Override
    public final void start() {
        GameUnit.world.setCinematic(true);
        this.host.game.playAnim(43, false);
        this.host.game.stopMotion();
        World.triggerEffect();
        // The factors apply cumulatively to the running speed, so layer 0 keeps 5120 and each
        // later layer grows by 30% with integer division: 5120, 6656, 8652, 11247.
        int[] speedXFactor = {100, 130, 130, 130};
        int[] speedYFactor = {100, 130, 130, 130};
        GameUnit unit = this.host.game;
        unit.frame.computeFrameRect();
        int height = unit.frame.frameRect[3];
        int worldX = unit.worldX >> 10;
        int worldY = unit.worldY >> 10;
        int z = -height;
        int speedX = 5120;
        int speedY = -5120;
        // Facing 0 negates the horizontal speed, while the vertical speed starts at -5120 whatever
        // the facing.
        if (unit.facing == 0) {
            speedX = -5120;
        }
        for (int iLayer = 0; iLayer < 4; iLayer++) {
            speedX = (speedXFactor[iLayer] * speedX) / 100;
            speedY = (speedYFactor[iLayer] * speedY) / 100;
            // Alternate the sign of this value between layers.
            int spin = 2048;
            // Even layers 0 and 2 get -2048, and odd layers 1 and 3 get 2048.
            if (iLayer % 2 == 0) {
                spin = -2048;
            }
            GameUnit.world.spawnParticle(Effects.particleSet, worldX, worldY, z, 978, speedX, spin, speedY);
        }
    }

    @Override
    public final void stop() {
        // Clears the cinematic flag that start set.
        GameUnit.world.setCinematic(false);
        this.host.game.stopMotion();
    }

    @Override
    public final Task step() {
        if (this.host.game.isAnimDone()) {
            // Once the animation ends, the state machine switches to the task of kind 1.
            return this.host.find(1);
        }
        return null;
    }
}
