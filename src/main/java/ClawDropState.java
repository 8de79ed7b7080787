/**
 * Plays a short sequence and drops the claw at an offset read from the pose data.
 */
public final class ClawDropState extends Task {
    /**
     * 1 plays the first animation, 2 plays 7 on units other than the mech, and 3 waits for the
     * last animation before task 1.
     */
    private int phase;
    /** Claw drop offsets read from the pose data. */
    private int anchorX;
    private int anchorY;

    public ClawDropState() {
        super(44, 1);
    }

    @Override
    public final void start() {
        // Read the claw offset once, while it is still unset.
        if (this.anchorX == this.anchorY && this.anchorX == 0) {
            // -1 marks a unit that has no pose to measure.
            int code = -1;
            // Only the mech and the flyer have a pose to read from; other units keep a (0,0)
            // offset and read nothing.
            if (host.game.isMechBoss()) {
                code = 3;
            } else if (host.game.isFlyingBoss()) {
                code = 8;
            }
            if (code >= 0) {
                // The pose must be playing before computeFrameRect, because the offset comes from
                // its current frame. The playAnim below then replaces it.
                host.game.playAnimRaw(code, false);
                host.game.frame.computeFrameRect();
                this.anchorX = host.game.frame.frameRect[0];
                this.anchorY = host.game.frame.frameRect[1];
            }
        }
        int animCode = 6;
        // The mech plays 2 and then drops at once; others play 6, 7 and 9 and drop when 7 ends.
        if (host.game.isMechBoss()) {
            animCode = 2;
        }
        host.game.playAnim(animCode, false);
        this.phase = 1;
        host.game.clearVelocityY();
        host.game.markActiveTick();
    }

    @Override
    public final void stop() {
        host.game.markActiveTick();
        // Stopping always hands the unit to EnemyAi.strike, whatever state comes next.
        EnemyAi.strike(host.game);
    }

    @Override
    public final Task step() {
        switch (this.phase) {
            case 1:
                if (host.game.isAnimDone()) {
                    if (host.game.isMechBoss()) {
                        dropClaw();
                        this.phase = 3;
                    } else {
                        host.game.playAnim(7, false);
                        this.phase = 2;
                    }
                }
                break;
            case 2:
                if (host.game.isAnimDone()) {
                    host.game.playAnim(9, false);
                    this.phase = 3;
                    dropClaw();
                }
                break;
            case 3:
                if (host.game.isAnimDone()) {
                    return host.find(1);
                }
                break;
        }
        return null;
    }

    // Drops the claw at the stored offset from the unit's position.
    private void dropClaw() {
        // Shifting by 10 drops the fractional bits of the fixed-point position.
        int screenY = host.game.worldY >> 10;
        int screenX = host.game.worldX >> 10;
        // The Y offset is subtracted here, so a positive pose offset puts the claw higher on
        // screen.
        GameUnit.world.dropClaw(host.game, screenX + this.anchorX, screenY - this.anchorY);
    }
}
