/**
 * Repeats a short animation three times, placing a burst at an offset read
 * from the pose data on each pass.
 */
public final class BurstState extends Task {
    /** Repeat counter, capped at 3. */
    private int bursts;
    /** Burst placement offsets, read once from the pose data and reused. */
    private int offsetX;
    private int offsetY;

    public BurstState() {
        super(2, 1);
    }

    @Override
    public final void start() {
        // Read the burst offset once, while it is still unset.
        if (this.offsetX == this.offsetY && this.offsetX == 0) {
            host.game.playAnimRaw(2, false);
            host.game.frame.computeFrameRect();
            this.offsetX = host.game.frame.frameRect[0];
            this.offsetY = host.game.frame.frameRect[1];
        }
        host.game.playAnimRaw(1, false);
        // The first burst comes on entry, so bursts counts those already placed.
        placeBurst();
        this.bursts = 1;
    }

    @Override
    public final void stop() {
        // Stopping hands the unit to EnemyAi.choose, whatever state comes next.
        EnemyAi.choose(host.game);
    }

    @Override
    public final Task step() {
        if (host.game.isAnimDone()) {
            // With the entry burst and two repeats, three bursts are placed before returning to
            // state 1.
            if (this.bursts >= 3) {
                return host.find(1);
            }
            host.game.playAnimRaw(1, false);
            placeBurst();
            this.bursts++;
        }
        return null;
    }

    // Places a burst at the stored offset from the unit's position.
    private void placeBurst() {
        int py = host.game.worldY >> 10;
        int px = host.game.worldX >> 10;
        // Unlike ClawDropState the Y offset is added; every burst gets the same -20480 parameter.
        GameUnit.world.launch(host.game, px + this.offsetX, py + this.offsetY, -20480);
    }
}
