/**
 * Runs a two-phase attack driven by repeated step calls after start. start caches a spawn offset
 * from the frame rectangle on first use, then plays the wind-up animation. When that animation
 * finishes, step plays the next animation and spawns four particles. It then waits for that
 * animation to finish before handing over to host.find(1).
 */
public final class BarrageState extends Task {

    private int phase;
    private int offsetX;
    private int offsetY;

    public BarrageState() {
        super(63, 3);
    }

    public final void start() {
        // The offset is measured only while both values are still zero, so it is computed once and
        // reused on later starts.
        if (offsetX == 0 && offsetY == 0) {
            host.game.playAnim(11, false);
            host.game.frame.computeFrameRect();
            offsetX = host.game.frame.frameRect[0];
            offsetY = host.game.frame.frameRect[1];
        }
        host.game.playAnim(9, false);
        phase = 1;
    }

    public final void stop() {
    }

    public final Task step() {
        switch (phase) {
            default:
                break;
            case 1:
                if (host.game.isAnimDone()) {
                    host.game.playAnim(10, false);
                    int[] spreadX = { 100, 130, 130, 130 };
                    int[] spreadY = { 100, 130, 130, 130 };
                    // Shifting by 10 divides the fixed-point world position by 1024.
                    int px = host.game.worldX >> 10;
                    int py = host.game.worldY >> 10;
                    int vx = 5120;
                    int vy = -5120;
                    // Taking the absolute value first keeps repeated attacks from flipping the
                    // sign twice.
                    offsetX = Math.abs(offsetX);
                    if (host.game.facing == 0) {
                        vx = -vx;
                        offsetX = -offsetX;
                    }
                    for (int i = 0; i < 4; i++) {
                        // The factors compound, so the speed grows for each particle: 5120, 6656,
                        // 8652, 11247.
                        vx = spreadX[i] * vx / 100;
                        vy = spreadY[i] * vy / 100;
                        int spin = 1706;
                        // Even-indexed particles spin the opposite way, so the spins alternate.
                        if (i % 2 == 0) spin = -spin;
                        GameUnit.world.spawnParticle(Effects.particleSet, px + offsetX, py, offsetY, 983, vx, spin, vy);
                    }
                    phase = 2;
                }
                break;
            case 2:
                // Returning null keeps this task running.
                if (host.game.isAnimDone()) return host.find(1);
                break;
        }
        return null;
    }
}
