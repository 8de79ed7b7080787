/**
 * Repeats effect launches from the offset captured out of anim 5's frame, until shots reaches 10,
 * then hands back to task 1.
 */
public final class MechVolleyState extends Task {

    /**
     * A value above 0 delays the next shot by one step per unit after the animation ends;
     * spawnEffect sets it back to 0.
     */
    private int wait;
    /**
     * start counts the first shot as 1, and step keeps launching until the count reaches 10.
     */
    private int shots;
    /**
     * Captured from anim 5 only while both offsets are 0; a captured rectangle at 0,0 is read
     * again on every start.
     */
    private int offsetX;
    private int offsetY;

    public MechVolleyState() {
        super(55, 1);
    }

    public final void start() {
        if (offsetX == offsetY && offsetX == 0) {
            host.game.playAnim(5, false);
            host.game.frame.computeFrameRect();
            offsetX = host.game.frame.frameRect[0];
            offsetY = host.game.frame.frameRect[1];
        }
        host.game.playAnim(4, false);
        spawnEffect();
        shots = 1;
    }

    public final void stop() {
        EnemyAi.wander(host.game);
    }

    public final Task step() {
        // Any moveStyle other than 1 calls wander on every step.
        if (host.game.moveStyle != 1) {
            EnemyAi.wander(host.game);
        }

        EnemyAi.runState(host.game);
        int triggers = host.game.aiKeys;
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
        if (host.game.isAnimDone()) {
            // This is checked before wait, so the step after the tenth shot's animation ends
            // returns to task 1.
            if (shots >= 10) {
                EnemyAi.idle(host.game);
                return host.find(1);
            }
            if (wait > 0) wait--;
            else {
                host.game.playAnim(4, false);
                spawnEffect();
                shots++;
            }
        }
        return null;
    }

    private void spawnEffect() {
        wait = 0;
        // Shifting right by 10 floor-divides by 1024, for example 5120 becomes 5.
        int px = host.game.worldX >> 10;
        int py = host.game.worldY >> 10;
        GameUnit.world.launch(host.game, px + offsetX, py + offsetY, -20480);
    }
}
