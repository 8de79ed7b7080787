public final class BoomerangTask extends Task {
    /**
     * Phase is static, so all BoomerangTask instances share it.
     */
    static int phase;
    public BoomerangTask() {
        super(54, 2);
    }

    public final void start() {
        host.game.playAnim(6, false);
        // Because phase is static, starting any instance resets the shared phase to 1.
        phase = 1;
        host.game.stopMotion();
        // Boomerangs still out are removed first, so the one thrown when phase 1 ends is alone.
        GameUnit.world.removeBoomerangs();
    }

    public final void stop() {
    }

    public final Task step() {
        // Phase 2 only waits; only code that sets phase to 3 lets this state return to state 1.
        switch (phase) {
            case 1:
                if (host.game.isAnimDone()) {
                    host.game.playAnim(7, false);
                    // The throw happens on the tick anim 6 ends, as anim 7 begins.
                    GameUnit.world.throwBoomerang(host.game);
                    phase = 2;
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
}
