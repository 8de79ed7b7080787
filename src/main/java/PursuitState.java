public final class PursuitState extends State {
    private int phase;

    public PursuitState() {
        super(35, 1);
    }

    /**
     * The opponent is given the grabbed animation unless its mode is 120 or 123, or no such
     * animation exists (a negative value).
     */
    public final void start() {
        int grabbedAnim;
        if (super.host.actor.opponent.mode != 123 && super.host.actor.opponent.mode != 120 && (grabbedAnim = super.host.actor.getGrabbedAnimation()) >= 0) {
            super.host.actor.opponent.setAnimation(grabbedAnim, false);
        }
        int grabAnim = super.host.actor.getGrabAnimation();
        super.host.actor.setAnimation(grabAnim, false);
        phase = 1;
    }

    public final void stop() {
    }

    public final State step() {
        int throwAnim;

        switch (phase) {
            case 1:
                Animation animation;
                int offsetX;
                if (super.host.actor.isAnimationDone()) {
                    // When the grab animation ends, the opponent is hit for 50, released, and the
                    // throw animation is queued. Phase 2 then waits for the throw to finish.
                    super.host.actor.opponent.attacker = super.host.actor;
                    View.markHit(super.host.actor.opponent);
                    super.host.actor.opponent.enterState(14);
                    super.host.actor.opponent.takeHit(super.host.actor, 50);
                    super.host.actor.clearGrab();
                    throwAnim = super.host.actor.getThrowAnimation();
                    super.host.actor.queueAnimation(throwAnim, false);
                    phase = 2;
                } else {
                    animation = super.host.actor.sprite.animation;
                    // While the grab animation plays, the opponent is held at a per-frame offset
                    // from the anchor. The offset is shifted into the 10-bit fixed-point units of
                    // positions and mirrored when facing is 0.
                    offsetX = Actor.frameOffsets[animation.frame] << 10;
                    if (super.host.actor.facing == 0) {
                        offsetX = -offsetX;
                    }
                    super.host.actor.opponent.x = super.host.actor.anchorX + offsetX;
                    super.host.actor.opponent.altitude = super.host.actor.anchorAltitude;
                    super.host.actor.opponent.y = super.host.actor.y + 1024;
                }
                break;
            case 2:
                if (super.host.actor.isAnimationDone()) {
                    super.host.actor.stopMoving();
                    return super.host.find(1);
                }
                break;
            default:
                return null;
        }
        return null;
    }
}
