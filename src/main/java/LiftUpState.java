/**
 * Plays a two-part animation together with the spawned child unit,
 * then switches to state 33.
 */
public final class LiftUpState extends Task {
    /** Current part, 1 or 2. */
    private int phase;
    private boolean started = false;

    /**
     * Task 24.
     */
    public LiftUpState() {
        super(24, 1);
    }

    @Override
    public final void start() {
        int animCode = host.game.pickUpAnim();
        host.game.playAnim(animCode, false);
        // A negative stunAnim leaves the child's animation as it is, but the child is still
        // moved to the parent's X.
        int childAnim = GameUnit.stunAnim(host.game.grabbed);
        if (childAnim >= 0) {
            host.game.grabbed.playAnim(childAnim, false);
        }
        // Only X is copied; the child's Y and Z keep their values.
        host.game.grabbed.worldX = host.game.worldX;
        this.phase = 1;
        // Called every time, whether or not the child's animation was changed.
        World.onUnitHit(host.game.grabbed);
        GameUnit.clearKeys();
        this.started = false;
    }

    @Override
    public final void stop() {
    }

    @Override
    public final Task step() {
        switch (this.phase) {
            case 1:
                // Phase 1 waits for the pick-up animation, then both units move to the carry part.
                if (host.game.isAnimDone()) {
                    int mainAnim = host.game.carryAnim();
                    host.game.playAnim(mainAnim, false);
                    // Gravity stays off on the child from here on, so it is not pulled down while
                    // held at lift heights.
                    host.game.grabbed.setGravityEnabled(false);
                    this.phase = 2;
                }
                break;
            case 2:
                if (host.game.isAnimDone()) {
                    // The guard means holdGrabbed runs here only if no non-zero frame called it
                    // first.
                    if (!this.started) {
                        this.started = true;
                        host.game.holdGrabbed();
                    }
                    // Leaves for task 33 on the step the carry animation ends, after at most one
                    // extra holdGrabbed call.
                    return host.find(33);
                }
                // During frame 0 the child is held at the first GameUnit.liftHeights height.
                switch (host.game.frame.anim.frameIndex) {
                    case 0:
                        host.game.grabbed.depth = -GameUnit.liftHeights[0];
                        break;
                    default:
                        // Every frame past 0 calls holdGrabbed again, so it can run several times
                        // in one dock.
                        host.game.holdGrabbed();
                        this.started = true;
                        break;
                }
                break;
        }
        return null;
    }
}
