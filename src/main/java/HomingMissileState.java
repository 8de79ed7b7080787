/**
 * Runs kind 51: the first start measures an anchor from raw animation 12's frame rectangle, with
 * (0, 0) meaning not yet measured. Each use plays animation 1 and clears vertical velocity; its
 * first step spawns one effect at the anchor and returns to task 1, and stop hands the next choice
 * to EnemyAi.
 */
public final class HomingMissileState extends Task {
    private boolean fired;
    private int anchorX;
    private int anchorY;

    public HomingMissileState() {
        super(51, 1);
    }

    public final void start() {
        if (anchorY == anchorX && 0 == anchorX) {
            super.host.game.playAnimRaw(12, false);
            super.host.game.frame.computeFrameRect();
            anchorX = super.host.game.frame.frameRect[0];
            anchorY = super.host.game.frame.frameRect[1];
        }
        super.host.game.playAnim(1, false);
        fired = false;
        super.host.game.clearVelocityY();
        super.host.game.markActiveTick();
    }

    public final void stop() {
        super.host.game.markActiveTick();
        EnemyAi.choose(super.host.game);
    }

    public final Task step() {
        if (!fired) {
            fired = true;
            GameUnit.world.spawnEffectAt(super.host.game, 3276, anchorX, anchorY);
            return super.host.find(1);
        }
        return null;
    }
}
