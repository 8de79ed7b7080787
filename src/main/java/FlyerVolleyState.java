/**
 * Runs the flyer's volley (kind 50): it fires a run of launches from a point taken from its own
 * animation frames, then returns to task 1. The launch offsets are measured once per task object:
 * a start with the pair still at zero plays a raw animation, computes its frame rectangle and
 * keeps that corner as an offset from the unit's position. start sets phase 1 and fires the first
 * shot; step fires again each time the animation ends until three have gone.
 */
public final class FlyerVolleyState extends Task {

    private int step;
    private int phase;
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;

    public FlyerVolleyState() {
        super(50, 1);
    }

    public final void start() {
        // A measured corner of exactly (0, 0) reads as not yet measured, so it is measured again
        // on the next start.
        if (startX == startY && startX == 0) {
            host.game.playAnimRaw(3, false);
            host.game.frame.computeFrameRect();
            startX = host.game.frame.frameRect[0];
            startY = host.game.frame.frameRect[1];
        }
        if (targetX == targetY && targetX == 0) {
            host.game.playAnimRaw(5, false);
            host.game.frame.computeFrameRect();
            targetX = host.game.frame.frameRect[0];
            targetY = host.game.frame.frameRect[1];
        }
        RandomUtil.coinFlip();
        phase = 1;
        step = 0;
        if (phase == 1) {
            host.game.playAnim(2, false);
            spawnEffect();
            step = 1;
        } else {
            host.game.playAnim(4, false);
        }
    }

    public final void stop() {
    }

    public final Task step() {
        switch (phase) {
            case 1:
                if (host.game.isAnimDone()) {
                    // Trace: start fires the first shot and sets step 1; the next two animation
                    // ends raise it to 2 and 3 with a launch each, and the end after that returns
                    // to task 1, three launches in all.
                    if (step < 3) {
                        host.game.playAnim(2, false);
                        spawnEffect();
                        step++;
                    } else {
                        return host.find(1);
                    }
                }
                break;
            case 2:
                if (host.game.isAnimDone()) {
                    // Shifting by 10 drops the fractional bits of the fixed-point world position
                    // before the pixel offset is added.
                    int px = host.game.worldX >> 10;
                    int py = host.game.worldY >> 10;
                    // Three launches from one point, differing only in the last argument: 1280, 0
                    // and -1280.
                    GameUnit.world.launch(host.game, px + targetX, py + targetY, -5120, 1280);
                    GameUnit.world.launch(host.game, px + targetX, py + targetY, -5120, 0);
                    GameUnit.world.launch(host.game, px + targetX, py + targetY, -5120, -1280);
                    return host.find(1);
                }
                break;
        }
        return null;
    }

    /**
     * Launches one shot from the measured start offset, relative to the unit's current position.
     */
    private void spawnEffect() {
        int px = host.game.worldX >> 10;
        int py = host.game.worldY >> 10;
        GameUnit.world.launch(host.game, px + startX, py + startY, -20480);
    }
}
