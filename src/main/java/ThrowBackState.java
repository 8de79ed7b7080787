/**
 * Throws thrownUnit, the unit the hold handed over; the thrower's facing flips when the state ends.
 */
public final class ThrowBackState extends Task {
    /**
     * Frame 2 can last several ticks, and this flag keeps the move to the thrower's x and the
     * one-step push to the first of those ticks.
     */
    private boolean placed = false;
    /**
     * Forces the first three ticks to act as frames 1, 2 and 3, whatever index the animation
     * reports, so the lift and the release always run; later ticks use the real index.
     */
    private boolean stepOne;
    private boolean stepTwo;
    private boolean stepThree;

    public ThrowBackState() {
        super(41, 1);
    }

    @Override
    public final void start() {
        int animCode = host.game.throwBackAnim();
        host.game.playAnim(animCode, false);
        // Cleared so that each throw replays the forced frames.
        this.placed = false;
        this.stepOne = false;
        this.stepTwo = false;
        this.stepThree = false;
    }

    @Override
    public final void stop() {
        // A unit that was not yet released gets its gravity back and is let go.
        if (host.game.thrownUnit != null) {
            host.game.thrownUnit.setGravityEnabled(true);
            host.game.thrownUnit = null;
        }
        // Toggles the facing on every exit, so the thrower ends the throw turned round.
        if (host.game.facing == 0) {
            host.game.facing = 1;
        } else {
            host.game.facing = 0;
        }
    }

    @Override
    public final Task step() {
        if (host.game.isAnimDone()) {
            return host.find(1);
        }
        int frame = host.game.frame.anim.frameIndex;
        if (!this.stepOne) {
            // First pass through launch (step 1)
            frame = 1;
            this.stepOne = true;
        } else if (!this.stepTwo) {
            // Second pass through launch (step 2)
            frame = 2;
            this.stepTwo = true;
        } else if (!this.stepThree) {
            // Third pass through launch (step 3)
            frame = 3;
            this.stepThree = true;
        }
        switch (frame) {
            default:
                // The release: action 23, 50 damage and knock-back 3, then velX is forced away
                // from the thrower's facing, so a knock-back speed of 3072 with facing 1 becomes
                // -3072; clearing thrownUnit keeps this to once.
                if (frame > 2 && host.game.thrownUnit != null) {
                    host.game.thrownUnit.lastAttacker = host.game;
                    host.game.thrownUnit.tryAction(23);
                    host.game.thrownUnit.setGravityEnabled(true);
                    host.game.thrownUnit.takeHit(host.game, 50);
                    GameUnit.knockBack(host.game.thrownUnit, 3);
                    if (host.game.facing == 1) {
                        host.game.thrownUnit.velX = -Math.abs(host.game.thrownUnit.velX);
                    } else {
                        host.game.thrownUnit.velX = Math.abs(host.game.thrownUnit.velX);
                    }
                    host.game.thrownUnit = null;
                    break;
                }
                break;
            case 1:
                break;
            case 2:
                if (host.game.thrownUnit != null) {
                    int anim = GameUnit.stunAnim(host.game.thrownUnit);
                    host.game.thrownUnit.playAnim(anim, false);
                    host.game.thrownUnit.setGravityEnabled(false);
                    host.game.frame.computeFrameRect();
                    // The * 100 / 100 leaves the height unchanged: a frame height of 40 gives a
                    // depth of -40960, which is 40 px up in 10-bit fixed point.
                    int lift = (host.game.frame.frameRect[3] * 100) / 100;
                    host.game.thrownUnit.depth = -(lift << 10);
                    // A single 13 px step toward the facing side, negative for facing 0; velX is
                    // zeroed after the move so the unit does not drift.
                    int speed = World.scaleVelocity(13312);
                    if (host.game.facing == 0) {
                        speed = -speed;
                    }
                    if (!this.placed) {
                        host.game.thrownUnit.worldX = host.game.worldX;
                        host.game.thrownUnit.velX = speed;
                        host.game.thrownUnit.move(true, 1);
                        host.game.thrownUnit.velX = 0;
                        this.placed = true;
                    }
                    // The second player releases on frame 2 itself, with the same steps as the
                    // later release, which then finds thrownUnit null.
                    if (host.game.isSecondPlayer() && host.game.thrownUnit != null) {
                        host.game.thrownUnit.lastAttacker = host.game;
                        host.game.thrownUnit.tryAction(23);
                        host.game.thrownUnit.setGravityEnabled(true);
                        host.game.thrownUnit.takeHit(host.game, 50);
                        GameUnit.knockBack(host.game.thrownUnit, 3);
                        if (host.game.facing == 1) {
                            host.game.thrownUnit.velX = -Math.abs(host.game.thrownUnit.velX);
                        } else {
                            host.game.thrownUnit.velX = Math.abs(host.game.thrownUnit.velX);
                        }
                        host.game.thrownUnit = null;
                        break;
                    }
                    break;
                }
                break;
        }
        return null;
    }
}
