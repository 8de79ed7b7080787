public final class BallGroundStrikeState extends Task {

    private int step;
    /**
     * Static, so the offset measured by the first instance is shared by every BallGroundStrikeState; -1 marks
     * it unmeasured.
     */
    private static int strikeX = -1;
    private static int strikeY = -1;

    public BallGroundStrikeState() {
        super(58, 2);
    }

    public final void start() {
        if (strikeX == -1) {
            // Anim 4 plays only so its frame rect can be measured; anim 2 replaces it before the
            // state runs.
            host.game.playAnimRaw(4, false);
            host.game.frame.computeFrameRect();
            strikeX = host.game.frame.frameRect[0];
            strikeY = host.game.frame.frameRect[1];
        }
        host.game.playAnim(2, false);
        // Step 1 waits for anim 2 to end, and step 2 waits for anim 3.
        step = 1;
    }

    public final void stop() {
        // Every exit, including an interruption, returns the ball to style 1.
        BallBossAi.setBallDefault(host.game);
    }

    public final Task step() {
        switch (step) {
            case 1:
                if (host.game.isAnimDone()) {
                    host.game.playAnim(3, false);
                    step = 2;
                }
                break;
            case 2:
                if (host.game.isAnimDone()) {
                    // The ground strike starts at the stored offset only after anim 3 ends, then
                    // control returns to task 1.
                    host.game.spawnEffectOffset(strikeX, strikeY);
                    return host.find(1);
                }
                break;
        }
        return null;
    }
}
